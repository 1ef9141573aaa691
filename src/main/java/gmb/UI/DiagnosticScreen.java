package gmb.UI;

import gmb.CMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * Shows the server check line by line.
 */
public class DiagnosticScreen extends Form {

	public DiagnosticScreen(){
		super("Server check");
		this.addCommand(new Command("Back", Command.BACK, 1));
		this.setCommandListener(CMidlet.instance);
	}
	
	public void addLine(String text){
		this.append(text + "\n");
	}

}
