package gmb;

/**
 * The phone's and the program's settings that the network layer reads.
 */
public final class Settings {

	/** MIDlet-Version, set by Core.loadSettings */
	public static String version = "";
	public static String language = property("microedition.locale", "en");
	public static String userAgentInfo = property("microedition.platform", "");
	public static String imei = "";
	public static int platform;
	public static String userAgent2 = "";
	public static String userAgent3 = "";
	public static int socketMode;
	public static boolean locationApi;
	public static boolean internalGps;
	public static String internalGpsName = "";
	public static boolean keepOpenOnCancel;
	public static boolean countResourceBytes;
	public static boolean pollSocket;
	
	private static String property(String key, String defaultValue){
		String value = System.getProperty(key);
		return value != null ? value : defaultValue;
	}

}
