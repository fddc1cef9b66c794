/*
 * Builds a state id and name pair from one of three sources: the text file from
 * DbFileManager.getConfigFile, fixed built-in values, or XML read by a pull parser. Fields stay
 * null wherever a source gives no value.
 */
package com.dalsato.dbcontoller;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class StateDetail {
	
	static final String TAG = StateDetail.class.getSimpleName();
	String _id;
	String _name;
	XmlPullParserFactory pullParserFactory;
	
	
	
	public String get_id() {
		return _id;
	}






	public void set_id(String _id) {
		this._id = _id;
	}






	public String get_name() {
		return _name;
	}






	public void set_name(String _name) {
		this._name = _name;
	}






	public StateDetail(String the_id, String the_name){
		_id = the_id;
		_name = the_name;
	}

	public String toString(){
		return _name;
	}
	/**
	 * Reads the whole file and ignores its argument; on IOException it logs the message and
	 * returns an instance with null fields.
	 */
	@Deprecated
	public static StateDetail getStateDetail(String value){

		File f = DbFileManager.getConfigFile();
		StateDetail r = null;

		try {
			
			r = new StateDetail(null, null);
			FileInputStream finn = new FileInputStream(f);
			BufferedReader br = new BufferedReader(new InputStreamReader(finn));
			String line = "";
			String ret = "";

			while((line = br.readLine()) != null) {
				ret += line + "\n";
				
			}
			br.close();
			
			// Limit 3 keeps everything after the second line in data[2], so a name spanning
			// several lines survives; for "h\nid:25\nname:Lagos\n" the id is "25" and the name
			// "Lagos". Fewer than three lines, or no colon, throws an uncaught
			// ArrayIndexOutOfBoundsException.
			String[] data = ret.split("\n", 3);
			
			String id = data[1].split(":", 2)[1];
			String name = data[2].split(":", 2)[1];
			
			String fixedName = name.replace('\n', ' ').trim();
			r.set_id(id);
			r.set_name(fixedName);
			
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		}

		return r;
		
	}


	public static StateDetail getStateDetail(){


		return new StateDetail("25", "Lagos");
		
	}
	
	/**
	 * Needs the parser inside the parent element: it skips non-start events, reads the text of Id
	 * and State, and returns at the first end tag between them or at any other start tag, leaving
	 * the parser on it.
	 */
	public static StateDetail parseXML(XmlPullParser parser) throws XmlPullParserException, IOException{
		
		StateDetail sdt = new StateDetail(null, null);
		int eventType = parser.getEventType();
		
		
		while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
			if(parser.getEventType() != XmlPullParser.START_TAG){
				eventType = parser.next();
				continue;
			} 
			String name = parser.getName();
			if (name.equals("Id")) {
				sdt.set_id(parser.nextText());
				
			}else if (name.equals("State")) {
				sdt.set_name(parser.nextText());
				
			}else{
				break;
			}
			eventType = parser.next();
		}

		return sdt;
		
	}
}
