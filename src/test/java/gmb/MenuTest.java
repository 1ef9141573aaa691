package gmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gmb.ADR.ADR;
import gmb.UI.DiagnosticScreen;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import nav.IO.Phone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's jobs, chosen from the MIDlet's menu as the user does.
 */
public class MenuTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("--down", "server2.mapvendor.example");
	}

	static void choose(int entry) throws Exception {
		Phone.await(() -> Phone.current() instanceof javax.microedition.lcdui.List);
		javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Phone.current();
		menu.setSelectedIndex(entry, true);
		Phone.press(javax.microedition.lcdui.List.SELECT_COMMAND);
	}

	private static List<String> lines(Form form) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < form.size(); i++) {
			lines.add(((StringItem) form.get(i)).getText().trim());
		}
		return lines;
	}

	@Test
	public void serverCheckListsEachServer() throws Exception {
		choose(0);
		Phone.await(() -> Phone.current() instanceof DiagnosticScreen
			&& lines((Form) Phone.current()).contains("DONE!"));
		List<String> lines = lines((Form) Phone.current());
		assertEquals("[MainServer:, OK, Server1:, OK, Server2:, FAILED, Server3:, OK, Server4:, OK]",
			lines.subList(0, 10).toString());
		assertEquals(18, lines.size());
		assertTrue(lines.get(16).startsWith("M[6] "));
		Phone.press(new Command("Back", Command.BACK, 1));
		Phone.await(() -> Phone.current() instanceof javax.microedition.lcdui.List);
	}

	private static String send(String to, String text) throws Exception {
		choose(1);
		Phone.await(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		((TextField) form.get(0)).setString(to);
		((TextField) form.get(1)).setString(text);
		Phone.press(new Command("Send", Command.OK, 1));
		Phone.await(() -> Phone.current() instanceof Alert);
		String shown = ((Alert) Phone.current()).getString();
		Phone.press(Alert.DISMISS_COMMAND);
		return shown;
	}

	@Test
	public void sendsMessagesAndShowsTheWrongOwnerEmail() throws Exception {
		assertEquals("sent", send("alice@example.org", "Grüße, Alice"));
		assertEquals("sent", send("bob@example.net", "second"));
		String account = "message account=" + Core.getClientId() + " from=owner@example.com";
		assertTrue(Phone.awaitStub("to=[alice@example.org]").startsWith(account));
		assertTrue(Phone.awaitStub("to=[alice@example.org]").endsWith("body=Grüße, Alice"));
		assertTrue(Phone.awaitStub("to=[bob@example.net]").endsWith("body=second"));

		Core.userAddress = new ADR("nobody");
		assertEquals("Wrong email, see settings->addresses->owner", send("carol@example.com", "third"));
	}
}
