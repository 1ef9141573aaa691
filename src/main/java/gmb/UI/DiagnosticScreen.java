package gmb.UI;

import javax.microedition.lcdui.Form;

/**
 * Shows the server check line by line.
 */
public class DiagnosticScreen extends Form {

	public DiagnosticScreen(){
		super("Server check");
	}
	
	public void addLine(String text){
		this.append(text + "\n");
	}

}
