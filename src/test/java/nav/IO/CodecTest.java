package nav.IO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * WebRequest's byte codec and URL text.
 */
public class CodecTest {

	@Test
	public void writesAndReadsLittleEndianNumbersAndText() {
		byte[] data = new byte[20];
		WebRequest.writeShort(data, 0, -32768);
		WebRequest.writeInt(data, 2, 0x12345678);
		WebRequest.writeByte(data, 6, 200);
		WebRequest.writeStringBytes(data, 7, "Grüße", 4);
		assertEquals(-32768, WebRequest.readShort(data, 0));
		assertEquals(0x8000, WebRequest.readUnsignedShort(data, 0));
		assertEquals(0x12345678, WebRequest.readInt(data, 2));
		assertEquals(0x345678, WebRequest.readUnsigned24(data, 2));
		assertEquals(0x785634, WebRequest.readInt24(data, 2));
		assertEquals(-56, WebRequest.readByte(data, 6));
		assertEquals(200, WebRequest.readUnsignedByte(data, 6));
		assertEquals("Grü", WebRequest.readString(data, 7, 4));

		byte[] target = new byte[5];
		WebRequest.copyBytes(target, 1, new byte[] {1, 2});
		WebRequest.copyRange(target, 3, new byte[] {7, 8, 9}, 1, 2);
		assertArrayEquals(new byte[] {0, 1, 2, 8, 9}, target);
	}

	@Test
	public void encodesUrlText() {
		assertEquals("Gr%C3%BC%C3%9Fe+a%2Fb%3D1*", WebRequest.encodeUrlComponent("Grüße a/b=1*"));
		assertEquals("Gr%FC%DFe", WebRequest.urlEncode("Grüße", false));
		assertEquals("host", WebRequest.stripPort("host:8080"));
		assertEquals(8080, WebRequest.parsePort("host:8080"));
		assertEquals("host", WebRequest.stripPort("host"));
		assertEquals(0, WebRequest.parsePort("host"));
	}
}
