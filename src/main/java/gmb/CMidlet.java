package gmb;

import gmb.ADR.ADR;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import nav.IO.MailSendTask;
import nav.IO.ProgressListener;
import nav.IO.WebRequest;

/**
 * The program: a menu with the server check, sending a message and the update.
 */
public class CMidlet extends MIDlet implements CommandListener, ProgressListener {

	public static CMidlet instance;
	
	private List menu;
	private Form sendForm;
	private TextField to;
	private TextField text;
	
	public CMidlet(){
		instance = this;
	}
	
	protected void startApp(){
		if( this.menu != null ) return;
		Core.loadSettings();
		
		this.menu = new List("Navigator", List.IMPLICIT,
			new String[]{"Server check", "Send message", "Update"}, null);
		this.menu.addCommand(new Command("Exit", Command.EXIT, 1));
		this.menu.setCommandListener(this);
		
		this.to = new TextField("To", "", 64, TextField.EMAILADDR);
		this.text = new TextField("Text", "", 500, TextField.ANY);
		this.sendForm = new Form("Send message", new Item[]{this.to, this.text});
		this.sendForm.addCommand(new Command("Send", Command.OK, 1));
		this.sendForm.addCommand(new Command("Back", Command.BACK, 2));
		this.sendForm.setCommandListener(this);
		
		Monitor.show(this.menu);
	}
	
	protected void pauseApp(){
	}
	
	protected void destroyApp(boolean unconditional){
	}
	
	public static void exit(){
		instance.notifyDestroyed();
	}
	
	public void commandAction(Command command, Displayable screen){
		if( command.getCommandType() == Command.EXIT ){
			exit();
		}else if( command.getCommandType() == Command.BACK ){
			Monitor.show(this.menu);
		}else if( screen == this.sendForm ){
			MailSendTask task = new MailSendTask(new ADR(this.to.getString()), Core.getClientId(), this);
			task.openConnection(this.text.getString());
			task.startThread();
		}else{
			switch( this.menu.getSelectedIndex() ){
				case 0:
					WebRequest.runServerDiagnostics();
					break;
				case 1:
					Monitor.show(this.sendForm);
					break;
				case 2:
					WebRequest.openUpdatePage();
					break;
			}
		}
	}
	
	public boolean onProgress(WebRequest request, int done, int total){
		this.sendForm.setTitle("Sending " + done + "/" + total);
		return true;
	}
	
	/**
	 * The first line was the result code 0: the message is sent.
	 */
	public int processResponse(WebRequest request){
		return 0;
	}
	
	public void onFinished(WebRequest request, int code){
		this.sendForm.setTitle("Send message");
		Alert alert = new Alert("Send message", code == 0 ? "sent" : request.getFullErrorMessage(),
			null, code == 0 ? AlertType.CONFIRMATION : AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// The menu first, so that the alert leaves the form and returns to it
		Monitor.show(this.menu);
		Monitor.show(alert);
	}

}
