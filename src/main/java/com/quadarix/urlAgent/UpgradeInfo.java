/*
 * Holds the version string, download URL and MD5 that an upgrade service returns as JSON. fetch
 * performs an HTTP GET and hands a 2xx body to parse. parse fills only the keys that are present
 * and leaves "" for the rest.
 */
package com.quadarix.urlAgent;

import android.util.Log;

import com.quadarix.net.http.HttpRequester;
import com.quadarix.net.http.HttpResponse2;

import java.io.IOException;

import org.json.JSONObject;

public class UpgradeInfo
{
	public String version="";
	public String downUrl="";
	public String md5="";
	
	public static UpgradeInfo fetch(String url, int timeout)
	{
		HttpRequester req = new HttpRequester();
	
		UpgradeInfo info = null;
		
		try
		{
			// The request uses a fixed 10000 ms limit.
			HttpResponse2 resp = req.getWithTimeout(url, 10000);
			if (resp != null && resp.getStatusCode() >= 200 && resp.getStatusCode() < 300)
			{
				String content = resp.getBody();
				Log.i("Version","content = "+content);
				if(content!=""){
					info = UpgradeInfo.parse(content);
				}		
			}
		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
		// null when the request throws or the status is outside 200–299.
		return info;
	}
	
	public static UpgradeInfo parse(String data)
	{
		// parse never returns null; on malformed JSON it returns whatever fields were set before
		// the exception, and the rest stay "".
		UpgradeInfo info = new UpgradeInfo();
		try
		{
			JSONObject ver = new JSONObject(data);
			if (ver.has("version"))
				info.version = ver.getString("version"); 
			
			if (ver.has("downUrl"))
				info.downUrl = ver.getString("downUrl"); 
			
			if (ver.has("md5"))
				info.md5 = ver.getString("md5"); 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.i("Version","version = "+info.version+"-"+info.downUrl+ "-"+info.md5);
		
		return info;
	}

	public int compareVersion(String ver)
	{
		// Only an exact string match gives 0; anything else gives -1, whichever side is newer. For
		// example, "1.2" against "1.10" gives -1.
		return version.equals(ver) ? 0 : -1;
	}
}
