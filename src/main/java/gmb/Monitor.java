package gmb;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The phone's screen.
 */
public final class Monitor {

	private static Displayable connecting;
	
	public static void show(Displayable screen){
		display().setCurrent(screen);
	}
	
	public static void beginConnect(){
		connecting = display().getCurrent();
	}
	
	/**
	 * Brings back the screen shown before the connection opened, which the phone's network prompt
	 * may have taken.
	 */
	public static void endConnect(){
		if( connecting != null && display().getCurrent() != connecting ){
			display().setCurrent(connecting);
		}
	}
	
	private static Display display(){
		return Display.getDisplay(CMidlet.instance);
	}

}
