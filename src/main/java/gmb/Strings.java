package gmb;

import java.util.Hashtable;

import nav.IO.WebRequest;

/**
 * The program's texts by number, from the language resource /lang/LANGUAGE.txt ("number=text" a
 * line).
 */
public final class Strings {

	private static final String LANGUAGE = "en";
	
	private static Hashtable texts;
	
	public static String get(int id){
		if( texts == null ){
			texts = load();
		}
		String text = (String)texts.get(new Integer(id));
		return text != null ? text : "";
	}
	
	public static String getLanguage(){
		return LANGUAGE;
	}
	
	private static Hashtable load(){
		Hashtable table = new Hashtable();
		byte[] data = WebRequest.readResource("/lang/" + LANGUAGE + ".txt");
		if( data == null ) return table;
		
		String text = Utils.decode(data, 0, data.length, true);
		int start = 0;
		while( start < text.length() ){
			int end = text.indexOf('\n', start);
			if( end < 0 ){
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			int equals = line.indexOf('=');
			if( equals > 0 ){
				table.put(new Integer(Utils.parseInt(line.substring(0, equals))),
					line.substring(equals + 1));
			}
			start = end + 1;
		}
		return table;
	}

}
