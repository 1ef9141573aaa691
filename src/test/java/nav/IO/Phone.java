package nav.IO;

import gmb.CMidlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the program as its user does: the vendor's stand-in from stubs/ on a free loopback port,
 * and gmb.CMidlet in MicroEmulator's Headless host with a descriptor whose AppProxy points at it.
 */
public class Phone implements ProgressListener {

	/** What the stand-in printed, and what the host showed as messages */
	public static final List<String> stubLines = new Vector<String>();
	public static final List<String> platformMessages = new Vector<String>();
	public static int stubPort;

	public static void start(String... stubArgs) throws Exception {
		stubPort = freePort();
		String[] command = new String[3 + stubArgs.length];
		command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		command[1] = "stubs/VendorServers.java";
		command[2] = String.valueOf(stubPort);
		System.arraycopy(stubArgs, 0, command, 3, stubArgs.length);
		final Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					stubLines.add(line);
				}
			} catch (Exception e) {
			}
		}).start();
		awaitStub("vendor servers on port");

		File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Navigator, , gmb.CMidlet\nMIDlet-Name: Navigator\nMIDlet-Version: 1.0.0\n"
				+ "MIDlet-Vendor: Test\nAppProxy: localhost:" + stubPort + "\nAppOwner: owner@example.com\n");
		}
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				platformMessages.add(text);
			}
		});
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "gmb.CMidlet",
			"--propertiesjad", jad.getPath()});
		await(() -> current() != null);
	}

	public static Displayable current() {
		return CMidlet.instance == null ? null : Display.getDisplay(CMidlet.instance).getCurrent();
	}

	/** The user gives the command on the screen shown, as the host hands it on */
	public static void press(Command command) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current());
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void await(Condition condition) throws Exception {
		for (int i = 0; i < 200 && !condition.holds(); i++) {
			Thread.sleep(100);
		}
		if (!condition.holds()) {
			throw new AssertionError("not within 20 s");
		}
	}

	/** The last line of the stand-in's output that holds text */
	public static String awaitStub(final String text) throws Exception {
		final String[] found = new String[1];
		await(() -> {
			for (String line : stubLines.toArray(new String[0])) {
				if (line.contains(text)) {
					found[0] = line;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A one-connection server on loopback: reads the request until its text ends with end, keeps
	 * it in request[0], answers with answer and closes. Returns its port.
	 */
	public static int serve(final String answer, final String end, final String[] request) throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				request[0] = readUntil(socket.getInputStream(), end);
				OutputStream out = socket.getOutputStream();
				out.write(answer.getBytes("UTF-8"));
				out.flush();
				server.close();
			} catch (Exception e) {
			}
		}).start();
		return server.getLocalPort();
	}

	/** Reads the stream until its text ends with end, or to its end */
	public static String readUntil(InputStream in, String end) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int c; !text.toString().endsWith(end) && (c = in.read()) >= 0;) {
			text.append((char) c);
		}
		return text.toString();
	}

	// A caller's listener: keeps the code it finished with, reading nothing more.
	public volatile int finishedCode = -1;

	public boolean onProgress(WebRequest request, int done, int total) {
		return true;
	}

	public int processResponse(WebRequest request) {
		return 0;
	}

	public void onFinished(WebRequest request, int code) {
		this.finishedCode = code;
	}
}
