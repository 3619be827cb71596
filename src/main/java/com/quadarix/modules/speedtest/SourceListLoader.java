/*
 * Builds a TreeMap, sorted by key, from a fixed service's JSON array, mapping each element's
 * "source" to its first two "playUrl" entries. An "Error" reply or a parse failure gives an empty
 * map without an exception. A repeated source replaces the earlier entry.
 */
package com.quadarix.modules.speedtest;

import com.quadarix.modules.player.HttpClient2;

import java.util.LinkedList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SourceListLoader {
	private String sourceListUrl="http://vod.videoportal.example/user/Service/network-test.jsp";
	
	public SourceListLoader(){
	}
	
	public TreeMap fetchSourceList(){
		String jsonData=HttpClient2.fetch(this.sourceListUrl);
		
		TreeMap sourceList=new TreeMap();

		boolean isError=jsonData.equals("Error");
		try{
			if(!isError){
				JSONArray jsonArray=new JSONArray(jsonData.trim());
				for(int i=0;i<jsonArray.length();i++){
					String source=jsonArray.getJSONObject(i).get("source").toString();
					LinkedList<String> urlList=new LinkedList<String>();
					// An entry with fewer than two playUrl items throws here, and the map returns
					// with only the entries before it.
					urlList.add(jsonArray.getJSONObject(i).getJSONArray("playUrl").get(0).toString());
					urlList.add(jsonArray.getJSONObject(i).getJSONArray("playUrl").get(1).toString());
					sourceList.put(source,urlList);
				}
				return sourceList;
			}
		}catch(JSONException e){
		}
		return sourceList;
	}
}
