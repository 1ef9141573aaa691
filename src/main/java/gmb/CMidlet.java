package gmb;

import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

	public static CMidlet instance;
	
	public CMidlet(){
		instance = this;
	}
	
	protected void startApp(){
		Core.loadSettings();
	}
	
	protected void pauseApp(){
	}
	
	protected void destroyApp(boolean unconditional){
	}
	
	public static void exit(){
		instance.notifyDestroyed();
	}

}
