package nav.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gmb.Core;
import gmb.Utils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The calls the rest of the program makes, against the vendor's stand-in through the proxy.
 */
public class WebRequestTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("--down", "server2.mapvendor.example");
	}

	@Test
	public void getWithoutListenerFillsBodyAndKeepsSessionCookie() throws Exception {
		WebRequest request = new WebRequest("/j2me/J2MECheck.asp", "a=1", false, null);
		request.run();
		assertEquals("0", new String(request.body, "UTF-8"));
		assertEquals("", request.getResultMessage());

		new WebRequest("/j2me/J2MECheck.asp", "a=2", false, null).run();
		assertTrue(Phone.awaitStub("a=2&id=" + Core.getClientId()).contains("cookie ASPSESSIONIDVENDOR="));
	}

	@Test
	public void readsTheResponse() throws Exception {
		final String[] read = new String[4];
		Phone listener = new Phone() {
			public int processResponse(WebRequest request) {
				read[0] = request.readUtf8Line();
				read[1] = String.valueOf(request.readChar());
				read[2] = String.valueOf(request.readNumberFromLine(-1));
				int remaining = request.remainingBytes();
				read[3] = new String(request.readBody());
				return remaining == read[3].length() ? 0 : 1;
			}
		};
		new WebRequest("http://www.mapvendor.example/serverlist/serverlist.txt", null, false, listener).run();
		assertEquals(0, listener.finishedCode);
		assertEquals("s:http://server1.mapvendor.example:80", read[0]);
		assertEquals("s", read[1]);
		assertEquals("-1", read[2]);
		assertTrue(read[3].startsWith("s:http://server4") && read[3].endsWith("p:http://maps.mapvendor.example/mapsite\n"));
	}

	@Test
	public void checksServers() {
		assertTrue(WebRequest.checkMainServer(null));
		assertEquals("http://maps.mapvendor.example/mapsite", WebRequest.mapSiteUrl);
		assertEquals(WebRequest.mapSiteUrl, WebRequest.getBaseUrl());
		assertTrue(WebRequest.checkServerIndex(1, null));
		assertFalse(WebRequest.checkServerIndex(2, "x"));
	}

	@Test
	public void failsOverWhenTheChosenServerIsDown() {
		Core.serverIndex = 2;
		Core.serverFoundTime = Utils.now();
		Phone listener = new Phone();
		WebRequest request = new WebRequest("/j2me/J2MECheck.asp", null, true, listener);
		assertTrue(request.execute());
		assertEquals(0, listener.finishedCode);
		assertNotEquals(2, Core.serverIndex);
	}

	@Test
	public void closesTheConnectionOfTheSecondAttempt() throws Exception {
		// A proxy that answers the request with 503, the server list with 200 and the request's
		// second attempt with 200, then waits for the program to close that last connection.
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final String[] answers = {"503 Busy\r\n\r\n", "200 OK\r\n\r\n", "200 OK\r\nContent-Length: 2\r\n\r\n0\n"};
		final boolean[] closed = new boolean[1];
		new Thread(() -> {
			try {
				for (int i = 0; i < answers.length; i++) {
					Socket socket = proxy.accept();
					InputStream in = socket.getInputStream();
					Phone.readUntil(in, "\r\n\r\n");
					socket.getOutputStream().write(("HTTP/1.1 " + answers[i]).getBytes());
					if (i == answers.length - 1) {
						closed[0] = in.read() < 0;
					}
					socket.close();
				}
			} catch (Exception e) {
			}
		}).start();
		String proxyHost = Core.proxyHost;
		Core.proxyHost = "localhost:" + proxy.getLocalPort();
		try {
			Phone listener = new Phone();
			new WebRequest("http://www.mapvendor.example/x", null, true, listener).run();
			assertEquals(0, listener.finishedCode);
		} finally {
			Core.proxyHost = proxyHost;
			Phone.await(() -> closed[0]);
			proxy.close();
		}
	}

	@Test
	public void notFoundGives10009() {
		Phone listener = new Phone();
		new WebRequest("/nothing/here", null, false, listener).run();
		assertEquals(10009, listener.finishedCode);
	}

	@Test
	public void keepsANonNumericFirstLineAsProviderMessage() {
		Phone listener = new Phone();
		WebRequest request = new WebRequest("http://www.mapvendor.example/serverlist/serverlist.txt", null, true, listener);
		request.run();
		assertEquals(10022, listener.finishedCode);
		assertTrue(request.getFullErrorMessage().startsWith("Server error 6\n\nProvider message:\n\ns:http://server1"));
		assertTrue(request.describeError(10022).endsWith("p:http://maps.mapvendor.example/mapsite"));
	}

	@Test
	public void cancelledRequestFinishesWith10002() {
		Phone listener = new Phone();
		WebRequest request = new WebRequest("/j2me/J2MECheck.asp", null, true, listener);
		request.cancel();
		request.run();
		assertEquals(10002, listener.finishedCode);
	}

	@Test
	public void unreachableProxyFailsTheRequest() throws Exception {
		String proxy = Core.proxyHost;
		Core.proxyHost = "localhost:" + Phone.freePort();
		try {
			Phone listener = new Phone();
			WebRequest request = new WebRequest("/j2me/J2MECheck.asp", null, true, listener);
			request.run();
			assertEquals(10000, listener.finishedCode);
			assertEquals("Connection failed", request.getResultMessage());
			assertNull(request.body);
		} finally {
			Core.proxyHost = proxy;
		}
	}

	@Test
	public void messagesComeFromTheStringsTable() {
		assertEquals("Server error 2", WebRequest.getErrorMessage(10009));
		assertEquals("Network: network access not allowed", WebRequest.getErrorMessage(10012));
		assertEquals("Error code 12345", WebRequest.getErrorMessage(12345));
		assertEquals("Nothing found", WebRequest.describeFailure(30, "x"));
		assertEquals("Error:\n\nbusy", WebRequest.errorMessageFor(7, "busy"));
		assertEquals("No connection possible: network access not allowed.\n\n"
			+ "Allow this program network access in the phone's settings and try again.",
			WebRequest.getDefaultErrorReport());
		assertEquals(" (P:7)", new WebRequest().describeError(7));
	}

	@Test
	public void readsPackedResources() {
		assertTrue(new String(WebRequest.readResource("/lang/en.txt")).startsWith("76="));
		assertNull(WebRequest.readResource("/no/such/file"));
	}

	@Test
	public void handsUrlsToThePhone() throws Exception {
		assertTrue(WebRequest.openUrl("http://www.mapvendor.example/help", false));
		Phone.await(() -> Phone.platformMessages.toString().contains("following URL: http://www.mapvendor.example/help"));
	}
}
