/*
 * Fetches a JSON version document from a fixed URL through HttpClient2.fetch and copies its
 * comment, download, version and name strings into a VersionInfo; absent keys leave fields null,
 * and unparsable JSON yields null.
 */
package com.quadarix.update;

import com.quadarix.modules.player.HttpClient2;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {
	String versionUrl="http://live.update-host.example/data/version.json";
	public VersionInfo checkVersion(){
		VersionInfo data=new VersionInfo();
		String json =HttpClient2.fetch(versionUrl);
		try{
			JSONObject obj=new JSONObject(json);
			if(obj.has("comment")){
				data.setComment(obj.getString("comment"));
			}
			if(obj.has("download")){
				data.setDownload(obj.getString("download"));
			}
			if(obj.has("version")){
				data.setVersion(obj.getString("version"));
			}
			if(obj.has("name")){
				data.setName(obj.getString("name"));
			}
		}catch(JSONException e){
			data=null;
		}
		return data;
	}
}
