package gmb;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class Utils {

	private static Random random = new Random();
	
	public static byte[] toBytes(String text){
		if( text == null ) return null;
		return encode(text, true);
	}
	
	/**
	 * UTF-8, or one byte a character (ISO-8859-1).
	 */
	public static byte[] encode(String text, boolean utf8){
		if( utf8 ){
			try{
				return text.getBytes("UTF-8");
			}catch(UnsupportedEncodingException e){
			}
		}
		byte[] data = new byte[text.length()];
		for(int i=0; i<data.length; i++){
			data[i] = (byte)text.charAt(i);
		}
		return data;
	}
	
	public static String decode(byte[] data, int offset, int length, boolean utf8){
		if( utf8 ){
			try{
				return new String(data, offset, length, "UTF-8");
			}catch(UnsupportedEncodingException e){
			}
		}
		char[] chars = new char[length];
		for(int i=0; i<length; i++){
			chars[i] = (char)(data[offset + i] & 255);
		}
		return new String(chars);
	}
	
	/**
	 * The low digits hex digits of value, zero-padded.
	 */
	public static String toHex(int value, int digits){
		String hex = "00000000" + Integer.toHexString(value);
		return hex.substring(hex.length() - digits);
	}
	
	public static String truncate(String text, int start, int maxLength){
		int end = start + maxLength;
		if( end > text.length() ){
			end = text.length();
		}
		return text.substring(start, end);
	}
	
	public static int parseInt(String text){
		return parseIntOr(text, 0);
	}
	
	public static int parseIntOr(String text, int defaultValue){
		try{
			return Integer.parseInt(text);
		}catch(Throwable t){
			return defaultValue;
		}
	}
	
	/**
	 * A number from min to max, both included.
	 */
	public static int random(int min, int max){
		return min + random.nextInt(max - min + 1);
	}
	
	public static int now(){
		return (int)System.currentTimeMillis();
	}
	
	public static void sleep(int ms){
		try{
			Thread.sleep(ms);
		}catch(InterruptedException e){
		}
	}

}
