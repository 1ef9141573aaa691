package gmb;

import gmb.ADR.ADR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The program's state that the network layer shares.
 */
public final class Core {

	private static final String STORE = "settings";
	
	/** Index into WebRequest.serverUrls, 0 for none chosen */
	public static int serverIndex;
	/** Utils.now() when serverIndex was found working */
	public static int serverFoundTime;
	public static int forcedServer;
	public static boolean alternateServers;
	public static boolean proxyEnabled;
	/** host:port of the HTTP proxy */
	public static String proxyHost = "";
	public static ADR owner = new ADR("");
	public static ADR userAddress = owner;
	public static String baseUrl;
	public static boolean useMapSite = true;
	public static boolean showErrorDetails;
	public static boolean debugMode;
	public static boolean delayResults;
	public static String bluetoothAddress;
	public static int deviceClass;
	public static String commPort;
	public static boolean altLocationApi;
	public static int gpsSelection;
	private static String clientId;
	
	/**
	 * Reads the settings from the app descriptor and the record store.
	 */
	static void loadSettings(){
		CMidlet midlet = CMidlet.instance;
		Settings.version = midlet.getAppProperty("MIDlet-Version");
		String proxy = midlet.getAppProperty("AppProxy");
		if( proxy != null ){
			proxyHost = proxy;
			proxyEnabled = true;
		}
		String email = midlet.getAppProperty("AppOwner");
		if( email != null ){
			owner = userAddress = new ADR(email);
		}
		
		try{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if( store.getNumRecords() > 0 ){
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				serverIndex = in.readInt();
				serverFoundTime = in.readInt();
				clientId = in.readUTF();
			}
			store.closeRecordStore();
		}catch(Exception e){
			logEvent(1, 1, "load settings " + e);
		}
		if( clientId == null ){
			clientId = String.valueOf(Utils.random(100000, 999999999));
			saveSettings();
		}
	}
	
	/**
	 * Keeps the server choice and the client id in the record store.
	 */
	public static void saveSettings(){
		try{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(serverIndex);
			out.writeInt(serverFoundTime);
			out.writeUTF(clientId);
			byte[] data = bytes.toByteArray();
			
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if( store.getNumRecords() == 0 ){
				store.addRecord(data, 0, data.length);
			}else{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}catch(Exception e){
			logEvent(1, 1, "save settings " + e);
		}
	}
	
	public static String getClientId(){
		return clientId;
	}
	
	/** The X-Ident the server knows this client by */
	public static String getIdent(){
		return clientId;
	}
	
	public static void logEvent(int type, int status, String text){
		System.out.println("event " + type + " " + status + ": " + text);
	}

}
