/*
 * Holds one station, or a header row, for the list. The element constructor scans every descendant
 * of a station element and keeps the text of the tags it knows. It then defaults image to empty
 * and phones to an empty list, and marks the station complete only if an id, name and url were all
 * found. The context constructor builds a header row whose name comes from string resources and
 * whose other fields stay unset.
 */
package com.dorlerio.radiostation;

import android.content.Context;

import com.dorlerio.R;
import com.dorlerio.log.Log;

import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RadioStation {
	private static final String TAG = "radiostation";
	private String id;
	private String name;
	private String url;
	private String image;
	private ArrayList<String> phones;
	/**
	 * Set by checkComplete; header rows leave it false.
	 */
	private boolean complete=false;
	private boolean featured;
	private boolean defaultStation;
	
	/**
	 * RADIOSTATION for parsed stations, or one of the two header constants for header rows.
	 */
	private int stationType;
	
	public static final int RADIOSTATION=0;
	public static final int FEATUREAD_STATIONS_HEADER=1;
	public static final int OTHER_STATIONS_HEADER=2;
	

	/**
	 * Tag names matched in the list file; flag is the name RadioListLoader gives to image elements
	 * when it saves the file.
	 */
	public static String TAGNAME_STATTION = "station";
	public static String TAGNAME_ID = "id";
	public static String TAGNAME_NAME = "name";
	public static String TAGNAME_URL = "url";
	public static String TAGNAME_IMAGE = "flag";
	public static String TAGNAME_PHONE = "phone";
	public static String TAGNAME_FEATURED = "featured";
	public static String TAGNAME_DEFAULT = "default";
	
	
	
	/**
	 * Only the two header types get a name; any other type leaves name null.
	 */
	public RadioStation(Context context,int stationType){
		this.stationType=stationType;
		if(FEATUREAD_STATIONS_HEADER==stationType){
			name=new String(context.getString(R.string.featuredstations_text));
		}
		if(OTHER_STATIONS_HEADER==stationType){
			name=new String(context.getString(R.string.otherstations_text));
		}
	}

	public RadioStation(Element element){
		stationType=RADIOSTATION;
		// getAllElements includes the element itself and all nested descendants, so a later
		// matching tag overwrites an earlier one and the last url tag wins.
		Elements radiostationElements = element.getAllElements();
		for(Element rse : radiostationElements){
			if(rse.tagName().equals(TAGNAME_ID)){
				id = new String(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_NAME)){
				name = new String(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_URL)){
				url = new String(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_IMAGE)){
				image = new String(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_PHONE)){
				phones = getPhones(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_FEATURED)){
				featured = getFeatured(rse.text());
			}
			if(rse.tagName().equals(TAGNAME_DEFAULT)){
				defaultStation = getDefault(rse.text());
			}
		}
		// These defaults let callers use image and phones without null checks, while id, name and
		// url stay null when absent.
		if(image==null){
			image = new String();
		}
		if(phones==null){
			phones = new ArrayList<String>();
		}
		
		checkComplete();
	}
	

	

	/**
	 * A station is complete when it has an id, a name and a url.
	 */
	private void checkComplete() {
		Log.d(TAG, "-----");
		Log.d(TAG, "id: "+(id==null?"null":id));
		Log.d(TAG, "name: "+(name==null?"null":name));
		Log.d(TAG, "url: "+(url==null?"null":url));
		Log.d(TAG, "image: "+(image==null?"null":image));
		Log.d(TAG, "featured: "+(featured));
		Log.d(TAG, "default: "+(defaultStation));
		
		for(int i=0;i<phones.size();i++){
			Log.d(TAG, "phone: "+phones.get(i));
		}
		
		if(id==null||name==null||url==null){
			complete=false;
		}else{
			complete=true;
		}
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * @param text
	 * @return
	 */
	private boolean getDefault(String text) {
		// Only "yes" in any letter case counts; anything else, including "true", gives false.
		boolean result=false;
		if(text!=null&&text.toLowerCase().equals("yes")){
			result=true;
		}
		
		return result;
	}

	/**
	 * @param text
	 * @return
	 */
	private boolean getFeatured(String text) {
		// Same rule as getDefault: only a case-insensitive "yes" is true.
		boolean result=false;
		if(text!=null&&text.toLowerCase().equals("yes") ){
			result=true;
		}
		return result;
	}

	/**
	 * Collects the digits of the text into numbers of PHONELENGTH digits.
	 * @param text
	 * @return
	 */
	private ArrayList<String> getPhones(String text) {
		// Keeps digits, ignores every other character and closes a number each time PHONELENGTH
		// digits have built up; leftover digits are dropped. "+233 24 412 3456 / 020 000" has 18
		// digits, giving ["2332441234"] and dropping the final eight.
		ArrayList<String> result = null;
		
		if(text==null){
			result=null;
		}else{
			result = new ArrayList<String>();
			String phonenumber = new String();
			
			for(int i=0;i<text.length();i++){
				String token = text.substring(i, i+1);
				if(RadioStation.ALLOWEDPHONECHARS.indexOf(token)!=-1){
					phonenumber=phonenumber+token;
				}else if(token.equals("+")){
					
				}else if(token.equals(" ")){
					
				}
				
				
				if(RadioStation.PHONELENGTH==phonenumber.length()){
					
					result.add(phonenumber);
					phonenumber = new String();
				}
			}
			
		}
		
		return result;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getPhones() {
		return phones;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isDefault() {
		return defaultStation;
	}
	
	public int getStationType(){
		return stationType;
	}
	
	private static final String ALLOWEDPHONECHARS="0123456789";
	/**
	 * Digits per phone number; a shorter group at the end of the text is lost.
	 */
	private static final int PHONELENGTH=10;
}
