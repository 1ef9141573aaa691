package nav.IO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MiniHttpConnection and WebRequest's socket stream, against small servers on loopback.
 */
public class ConnectionTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void miniHttpConnectionSendsTheHeadAndReadsTheAnswerDirectly() throws Exception {
		String[] request = new String[1];
		int port = Phone.serve("HTTP/1.1 100 Continue\r\nX-Early: 1\r\n\r\n"
			+ "HTTP/1.1 200 OK\r\nX-Kind: first\r\nx-kind: second\r\nContent-Length: 5\r\n\r\nhello",
			"\r\n\r\nbody", request);
		MiniHttpConnection connection = new MiniHttpConnection("http://127.0.0.1:" + port + "/a/b?c=d", null);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Length", "4");
		connection.openOutputStream().write("body".getBytes());
		assertEquals(200, connection.getResponseCode());
		assertTrue(request[0], request[0].startsWith("POST /a/b?c=d HTTP/1.1\r\n"));
		assertTrue(request[0], request[0].contains("\r\nHost: 127.0.0.1:" + port + "\r\nContent-Length: 4\r\n\r\nbody"));
		assertEquals("first", connection.getHeaderField("X-KIND"));
		assertEquals(5, connection.getLength());
		InputStream in = connection.openInputStream();
		byte[] body = new byte[5];
		assertEquals(5, in.read(body));
		assertEquals("hello", new String(body));
		connection.close();
	}

	@Test
	public void miniHttpConnectionGoesThroughTheProxy() throws Exception {
		MiniHttpConnection connection = new MiniHttpConnection(
			"http://server1.mapvendor.example:80/j2me/J2MECheck.asp", "localhost:" + Phone.stubPort);
		assertEquals(200, connection.getResponseCode());
		assertEquals("close", connection.getHeaderField("connection"));
		assertEquals('0', connection.openInputStream().read());
		Phone.awaitStub("GET http://server1.mapvendor.example:80/j2me/J2MECheck.asp");
		connection.close();
	}

	@Test(expected = IOException.class)
	public void miniHttpConnectionFailsOnAnUnreachableProxy() throws Exception {
		new MiniHttpConnection("http://server1.mapvendor.example/", "localhost:" + Phone.freePort()).getResponseCode();
	}

	@Test
	public void socketStreamRoundTrip() throws Throwable {
		String[] request = new String[1];
		int port = Phone.serve("pong\nrest", "ping\n", request);
		WebRequest stream = WebRequest.connect("socket://127.0.0.1:" + port);
		assertTrue(stream.writeString("pi"));
		assertTrue(stream.writeBytesNoFlush("xng\n".getBytes(), 1, 3));
		assertTrue(stream.flushOutput());
		assertEquals("pong", stream.readChunk(5000));
		byte[] buffer = new byte[10];
		assertEquals(4, stream.readBytesInto(5000, false, buffer, 4));
		assertEquals("rest", new String(buffer, 0, 4));
		assertEquals("ping\n", request[0]);
		assertEquals(-1, stream.readBytesInto(5000, false, buffer, 1));
		stream.disconnect();
		assertTrue(!stream.writeString("late"));
	}

	@Test
	public void socketReadEndsWhenItsTimerRunsOut() throws Throwable {
		int port = Phone.serve("", "never", new String[1]);
		WebRequest stream = WebRequest.connect("socket://127.0.0.1:" + port);
		long start = System.currentTimeMillis();
		assertEquals(null, stream.readChunk(500));
		assertTrue(System.currentTimeMillis() - start < 5000);
	}
}
