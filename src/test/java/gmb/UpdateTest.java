package gmb;

import static org.junit.Assert.assertNotEquals;

import nav.IO.Phone;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Update, from the menu: ends the MIDlet, so it has a JVM of its own.
 */
public class UpdateTest {

	@Test
	public void handsTheUpdatePageToThePhoneAndEnds() throws Exception {
		Phone.start();
		MenuTest.choose(2);
		Phone.await(() -> Phone.platformMessages.toString().contains("following URL: "
			+ "http://www.mapvendor.example/install/update?id=" + Core.getClientId() + "&ver=1.0.0&lan=en&imei="));
		assertNotEquals(CMidlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
