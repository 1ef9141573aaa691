package nav.IO;

import gmb.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/**
 * Minimal HTTP/1.1 client over a raw socket. Nothing is sent until getResponseCode or
 * openOutputStream first calls connect.
 */
public final class MiniHttpConnection implements HttpConnection {

	private SocketConnection socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String connectAddress;
	
	private String url;
	private String host;
	private String path;
	
	private String requestMethod = "GET";
	
	private Vector requestPropertyNames = new Vector();
	private Vector requestPropertyValues = new Vector();
	
	private boolean opened;
	private int responseCode;
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	
	public MiniHttpConnection(String url, String connectAddress)
		throws IOException
	{
		this.url = url;
		this.connectAddress = connectAddress;
		
		if( !this.url.startsWith("http://") ){
			throw new IOException();
		}
		int offset = this.url.indexOf('/', 7);
		if( offset < 0 ){
			throw new IOException();
		}
		this.host = this.url.substring(7, offset);
		this.path = this.url.substring(offset);
			
		// Headers go out in insertion order. Host keeps any port taken from the URL.
		this.setRequestProperty("User-Agent",
			"Nav4all (" + Settings.userAgentInfo + ")");
		this.setRequestProperty("Connection", "Keep-Alive");
		this.setRequestProperty("Content-Language", Settings.language);
		this.setRequestProperty("Accept", "*/*");
		this.setRequestProperty("Host", this.host);
	}
	
	public final void close()
		throws IOException
	{
		this.closeStreams();
	}
	
	// Opens the socket once and sends the request line and headers
	private void connect()
		throws IOException
	{
		// The flag is set before the socket opens, so a failed open is never retried. readResponse
		// then sees a null socket and leaves responseCode at 0.
		if( this.opened ) return;
		this.opened = true;
		
		String connectAddress, connectPath;
		// Through connectAddress the full URL becomes the request target; a direct connection
		// sends only the path.
		if( this.connectAddress != null ){
			connectAddress = this.connectAddress;
			connectPath = this.url;
		}else{
			connectAddress = this.host;
			connectPath = this.path;
		}
		
		// Port 80 is the default, so "a.b" becomes "a.b:80".
		if( connectAddress.indexOf(':') < 0 ){
			connectAddress += ":80";
		}

		this.socket = (SocketConnection)Connector.open(
			"socket://" + connectAddress, Connector.READ_WRITE, true);
		this.inputStream = this.socket.openInputStream();
		this.outputStream = this.socket.openOutputStream();
		
		// The request head is written but not flushed here; readResponse flushes it.
		this.outputStream.write((this.requestMethod + " "
			+ connectPath + " HTTP/1.1\r\n").getBytes());
		for(int i=0; i<this.requestPropertyNames.size(); i++){
			this.outputStream.write(
				(this.requestPropertyNames.elementAt(i)
				+ ": "
				+ this.requestPropertyValues.elementAt(i)
				+ "\r\n").getBytes());
		}
		this.outputStream.write("\r\n".getBytes());
	}
	
	/**
	 * Stream close errors are swallowed so the socket still gets closed; a socket close error
	 * propagates.
	 */
	private void closeStreams()
		throws IOException
	{
		try{
			if( this.inputStream != null ){
				this.inputStream.close();
			}
		}catch(Throwable t){
		}
		try{
			if( this.outputStream != null ){
				this.outputStream.close();
			}
		}catch(Throwable t){
		}
		if( this.socket != null ){
			this.socket.close();
		}
	}
	
	public final long getDate()
		throws IOException
	{
		return 0L;
	}
	
	public final String getEncoding(){
		try{
			return this.getHeaderField("content-encoding");
		}catch(IOException e){
			return null;
		}
	}
	
	public final long getExpiration()
		throws IOException
	{
		return 0L;
	}
	
	public final String getFile(){
		return "";
	}
	
	public final String getHeaderField(int offset)
		throws IOException
	{
		if( offset >= this.headerNames.size() ){
			return null;
		}
		return (String)this.headerValues.elementAt(offset);
	}
	
	public final String getHeaderField(String name)
		throws IOException
	{
		// Names are stored lowercased, so lookup ignores case. With duplicate headers the first
		// one wins.
		name = name.toLowerCase();
		
		for(int i=0; i<this.headerNames.size(); i++){
			if( ((String)this.headerNames.elementAt(i)).equals(name) ){
				return (String)this.headerValues.elementAt(i);
			}
		}
		return null;
	}
	
	public final long getHeaderFieldDate(String name, long defaultValue)
		throws IOException
	{
		return 0L;
	}
	
	public final int getHeaderFieldInt(String name, int defaultValue)
		throws IOException
	{
		try{
			// A missing header makes parseInt(null) throw, which returns defaultValue.
			return Integer.parseInt(this.getHeaderField(name));
		}catch(Throwable t){
			return defaultValue;
		}
	}
	
	public final String getHeaderFieldKey(int offset)
		throws IOException
	{
		if( offset >= this.headerNames.size() ){
			return null;
		}
		return (String)this.headerNames.elementAt(offset);
	}
	
	public final String getHost(){
		return "";
	}
	
	public final long getLastModified()
		throws IOException
	{
		return 0L;
	}
	
	/**
	 * Returns 0 when content-length is absent or not a number.
	 */
	public final long getLength(){
		try{
			return this.getHeaderFieldInt("content-length", 0);
		}catch(IOException e){
			return 0L;
		}
	}
	
	public final int getPort(){
		return 0;
	}
	
	public final String getProtocol(){
		return "http";
	}
	
	public final String getQuery(){
		return "";
	}
	
	public final String getRef(){
		return "";
	}
	
	public final String getRequestMethod(){
		return this.requestMethod;
	}
	
	public final String getRequestProperty(String key){
		return "";
	}
	
	public final int getResponseCode()
		throws IOException
	{
		this.connect();
		this.readResponse();
		return this.responseCode;
	}
	
	public final String getResponseMessage()
		throws IOException
	{
		return "";
	}
	
	public final String getType(){
		try{
			return this.getHeaderField("content-type");
		}catch(IOException e){
			return null;
		}
	}
	
	public final String getURL(){
		return this.url;
	}
	
	public final DataInputStream openDataInputStream()
		throws IOException
	{
		return null;
	}
	
	public final DataOutputStream openDataOutputStream()
		throws IOException
	{
		return null;
	}
	
	/**
	 * Null until connect has run. Call after getResponseCode so the stream is positioned at the
	 * body.
	 */
	public final InputStream openInputStream()
		throws IOException
	{
		return this.inputStream;
	}

	public final OutputStream openOutputStream()
		throws IOException
	{
		// Headers are already written when this returns, so a request property set afterwards is
		// never sent.
		this.connect();
		return this.outputStream;
	}
	
	private void parseHeader(String line)
		throws IOException
	{
		/*
		 * Warning: Field values can span multiple lines:
		 * header = field NL
		 * field = name : value
		 * name = non-whitespace+
		 * value = char+ (NL [ WS not NL ] value)*
		 */
		int offs = line.indexOf(':');
		if( offs < 0 ){
			throw new IOException(line);
		}
		// Splits at the first colon, so values may contain colons. "Content-Type : text/html" is
		// stored as "content-type" / "text/html".
		String name = line.substring(0, offs).trim().toLowerCase();
		String value = line.substring(offs+1).trim();
		
		this.headerNames.addElement(name);
		this.headerValues.addElement(value);
	}
	
	private void parseStatusLine(String line)
		throws IOException
	{
		// First http version
		if( line.length() < 12 || !line.startsWith("HTTP/1.1") ){
			throw new IOException(line);
		}
		try{
			this.responseCode = Integer.parseInt(line.substring(9, 12));
		}catch(Throwable t){
			throw new IOException(line);
		}
	}
	
	// Called once the connection is open
	private void readResponse()
		throws IOException
	{
		int state = 0;
		StringBuffer buf = new StringBuffer();
		
		if( this.socket == null ) return;
		
		try{
			// Flushing before reading sends the buffered request; a flush failure is ignored.
			this.outputStream.flush();
		}catch(Throwable t){
		}
		
		while( state < 2 ){
			int c = inputStream.read();
			// End of stream or a NUL byte stops parsing, and responseCode keeps whatever was
			// parsed.
			if( c <= 0 ) return;
			
			// Dropping CR lets both CRLF and bare LF end a line.
			if( c == '\r' ) continue;
			if( c == '\n' ){
				switch( state ){
					case 0:
						this.parseStatusLine(buf.toString());
						state++;
						break;
					case 1:
						if( buf.length() == 0 ){
							// A 100 response is skipped and the next status line is parsed.
							// Headers already read from it stay in the lists.
							if( this.responseCode == 100 ){
								// Continue
								this.responseCode = 0;
								state = 0;
								break;
							}
							
							// The blank line ends the head, leaving the stream at the body.
							state++;
							break;
						}
						this.parseHeader(buf.toString());
						break;
				}
			
				buf.setLength(0);
			}else{
				buf.append((char)c);
			}
		}
	}
	
	public final void setRequestMethod(String requestMethod)
		throws IOException
	{
		this.requestMethod = requestMethod;
	}
	
	public final void setRequestProperty(String key, String value){
		for(int i=0; i<this.requestPropertyNames.size(); i++){
			// Keys match case-sensitively. A match is replaced in place, keeping its send
			// position.
			if( this.requestPropertyNames.elementAt(i).equals(key) ){
				this.requestPropertyNames.setElementAt(key, i);
				this.requestPropertyValues.setElementAt(value, i);
				return;
			}
		}
		this.requestPropertyNames.addElement(key);
		this.requestPropertyValues.addElement(value);
	}

}
