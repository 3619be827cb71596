/*
 * Downloads a JSON document from a fixed URL and copies its optional comment, download, version
 * and name fields into a VersionInfo; a body that does not parse as JSON yields null instead of a
 * partly filled object.
 */
package com.quadarix.c;

import com.quadarix.modules.player.HttpClient2;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	
	String versionUrl="http://live.tvapp.example/data/version.json";
	
	public  VersionInfo fetchVersion(){
		VersionInfo vInfo=new VersionInfo();
		String content= HttpClient2.getString(versionUrl);
		
		try {
			JSONObject json=new JSONObject(content);
			// Each key is optional, so an absent one leaves that field as the VersionInfo
			// constructor set it.
			if(json.has("comment")){
				vInfo.setComment(json.getString("comment"));
			}
			if(json.has("download")){
				vInfo.setDownloadUrl(json.getString("download"));
			}
			if(json.has("version")){
				vInfo.setVersion(json.getString("version"));
			}
			if(json.has("name")){
				vInfo.setName(json.getString("name"));
			}
			
		} catch (JSONException e) {
			vInfo=null;
		}

		return vInfo;
	}
}
