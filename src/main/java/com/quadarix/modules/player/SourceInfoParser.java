/*
 * Reads a source-info JSON array and returns a list whose index 0 is the first entry's curext, or
 * unknow, and whose index 1 is the first dullist URL of the chosen urllist item. On any JSON
 * error, "Error" is inserted at index 0, which pushes an extension already added to index 1. An
 * empty urllist or dullist also ends in that error path.
 */
package com.quadarix.modules.player;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceInfoParser {
	public static boolean isEnabled = false;
	/*return urllist
	 * [0]:ext
	 * [1]:url
	 * */
public static ArrayList parseUrlList(String infoSource){
	
	ArrayList urlList = new ArrayList();
	
	JSONArray jArray;
	JSONObject jObj ,chosenItem;
	int chosenBitrate = 0;
	
	try {
		jArray = new JSONArray(infoSource);
		jObj = jArray.getJSONObject(0);
		if(jObj.has("curext")) {
			urlList.add(0, jObj.getString("curext"));
		} else {
			urlList.add(0, "unknow");
		}
		JSONArray urllist = jObj.getJSONArray("urllist");
	
		// The search starts from the first item, and the strict comparisons keep the earliest item
		// on ties. With bitrates 500, 1000 and 300, a bit-rate setting of 1 picks 1000 and any
		// other setting picks 300.
		chosenBitrate = urllist.getJSONObject(0).getInt("bitrate");
		
		chosenItem = urllist.getJSONObject(0);
		
		// pick the highest bitrate when 1 is set, otherwise the lowest
		if(PlayerState.getBitRate() ==1){

			for(int k = 0 ;k<urllist.length();k++){
			
		    	if(urllist.getJSONObject(k).getInt("bitrate")>chosenBitrate){
		    		
	    			chosenBitrate=urllist.getJSONObject(k).getInt("bitrate");
	    			
	    			chosenItem = urllist.getJSONObject(k);
	    			
	    		}
			}			
		}else{
			
			for(int k = 0 ;k<urllist.length();k++){
				
		    	if(urllist.getJSONObject(k).getInt("bitrate")<chosenBitrate){
		    		
	    			chosenBitrate=urllist.getJSONObject(k).getInt("bitrate");
	    			
	    			chosenItem =urllist.getJSONObject(k);
	    			
	    		}
			}
			
		}
	    JSONArray durlList = chosenItem.getJSONArray("dullist");
	    
	    urlList.add(1, durlList.getJSONObject(0).getString("url"));
    
    } catch(JSONException e) {
    	//to return the error url
    	urlList.add(0, "Error");
    }
    
	return urlList;
}
}
