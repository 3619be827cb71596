/*
 * Turns a page URL into a playable video URL and publishes the play state to PlayerState. resolve
 * decodes the URL and looks up cached play info by a hashed key. On a miss, or once the entry is
 * older than five minutes, it tries the local Lua parser when enabled and logs a report of that
 * outcome, then falls back to the cloud parser. The parsed info is cached and expanded into play
 * parameters, from which the bitrate list, current bitrate index and play URL are set. The URL may
 * then be wrapped for the local HTTP proxy.
 */
package com.quadarix.urlAgent;

import android.os.Handler;
import android.util.Log;

import com.quadarix.modules.ConfigStore;
import com.quadarix.modules.log.LuaLogUploader;
import com.quadarix.modules.ota.DeviceIdentity;
import com.quadarix.modules.player.PlayerState;
import com.quadarix.modules.player.info.CachedPlayInfo;
import com.quadarix.modules.player.info.PlayInfoParser;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.UrlKeyHasher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PlayUrlResolver {
	/**
	 * Static and shared by all calls; keys are UrlKeyHasher.hash of the decoded URL. It holds at
	 * most 10 entries and is emptied entirely when a new entry would exceed that.
	 */
	private static HashMap cache = new HashMap();
	private static PlayUrlResolver instance = null;
	
	public static PlayUrlResolver getInstance()
	{
		if(instance == null) instance = new PlayUrlResolver();
		return instance;
	}
	
	private PlayUrlResolver(){};
	
	private CachedPlayInfo getCached(String url){
		if(cache.containsKey(url)){
			return (CachedPlayInfo) cache.get(url);
		}else{
			return null;
		}
	}
	
	/**
	 * Builds a dash-separated report: a code and a message, then the URL, device and product
	 * identifiers, and a 14-digit timestamp. Input starting "err" is split on "#", and
	 * "err#code:5#info:timeout" gives "5-timeout-<postfix>". Fewer than three parts give
	 * "-2-unknown error". Other input of two characters or fewer gives "-1-unknown error";
	 * anything else gives "0-success".
	 */
	private String buildErrorReport(String urlJson, String url){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
		Date curTime = new Date(System.currentTimeMillis());
		
		String postfix = "-" + url
				+ "-" + DeviceIdentity.getDeviceId()
				+ "-" + ConfigStore.getSerialNum()
				+ "-" + ProductInfo.getProductModel()
				+ "-" + ProductInfo.getProductSerial()
				+ "-" + ProductInfo.getProductVersion()
				+ "-" + df.format(curTime);
		String upLoadStr = "";
		
		try{
			if(urlJson.startsWith("err")){
				String[] depStrs = urlJson.split("#");
				for(int i=0;i<depStrs.length;i++){
					Log.i("UrlAgent", "depStrs --------->"+depStrs[i]);
				}
				if(depStrs.length<=2){
					upLoadStr = "-2-unknown error" + postfix;
				}else{
					// Takes the text between the first and second colon. A part with no colon
					// throws, which is caught and leaves "" as the report.
					String err = depStrs[1].split(":")[1];
					String info = depStrs[2].split(":")[1];
					upLoadStr = err + "-" 
							+ info
							+ postfix;
				}
			}else{
				if(urlJson.length()<=2){
					upLoadStr = "-1-unknown error" + postfix;
				}else{
					upLoadStr = "0-success" + postfix;
				}
			}
			
			Log.i("UrlAgent", "upLoadStr------------->"+upLoadStr);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return upLoadStr;
	}
	
	/*
    * 解析播放地址，先本地解析再云端解析，结果缓存5分钟
    */
    public String resolve(String url, String sessionId, Handler handler){
		String decodedUrl = "";
		try {
			 // A decode failure returns null before any cache or parser is touched.
			 decodedUrl = URLDecoder.decode(url,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		}
    	
    	//获取缓存
    	CachedPlayInfo cpi = getCached(UrlKeyHasher.hash(decodedUrl));
		String videoUrl = "";
		//获取视频信息
		if(cpi == null || (System.currentTimeMillis() - cpi.getCacheTime())>5*60*1000){
			Log.i("UrlAgent", " =========> no cache or cache expired,ready to parser : " + decodedUrl);
			String urlJson = "";

			//本地解析
			if(ConfigStore.isUseLocalUrlAgent()){
				Log.i("UrlAgent", " =========> use local paser ");
				urlJson = UrlAgentFacade.getInstance().resolveUrl(decodedUrl,0);

				Log.i("UrlAgent", "urlJson------>" + urlJson);
				if(urlJson.length()<=2||urlJson.startsWith("err")){
					Log.i("UrlAgent", " =========> local paser : err ");
				}
				LuaLogUploader.log(buildErrorReport(urlJson,decodedUrl));
			}
			
			// A result of two characters or fewer, or one starting "err", counts as a failure.
			// When local parsing is disabled, urlJson is still "", so the cloud parser always
			// runs.
			if (urlJson.length()<=2||urlJson.startsWith("err")){
				//云端解析
				Log.i("UrlAgent", " =========> use cloud paser ");
				CloudUrlParser parser = new CloudUrlParser();
				urlJson = parser.requestPlayUrl(decodedUrl,0, 0);
			}
			
			if (urlJson=="-9" ||urlJson=="-10"){
				PlayerState.setPlayUrl("");
				PlayerState.setStatus(0);
				return null;
			}
			
			cpi = PlayInfoParser.parse(urlJson);

			// Once 10 entries exist, the whole cache is dropped before the new entry is added.
			if (cache.size() == 10){
				cache.clear();
			}
			cache.put(UrlKeyHasher.hash(decodedUrl), cpi);
		}

		PlayerState.setPlayInfo(cpi);
		
		TreeMap tmpMap = new TreeMap();
		tmpMap = PlayInfoParser.parse(cpi.getPlayInfo(), PlayerState.getPlayConfig());
		PlayerState.setPlayParams(tmpMap);
		videoUrl = (String) tmpMap.get("playurl");
		
		//设置码率列表
	    String bitetypes = (String) tmpMap.get("playbittype")+"|";
	    Set set = tmpMap.entrySet();
	    Iterator it = set.iterator();
	    while(it.hasNext()){
	    	Map.Entry entry = (Map.Entry)it.next();
			if(!((String)entry.getKey()).equals("playurl") && !((String)entry.getKey()).equals("playbittype"))
			bitetypes = bitetypes + ((String)entry.getKey()).toString()+",";
	    }
	    System.out.println("bitetypes:"+bitetypes.substring(0, bitetypes.length()-1));
		PlayerState.setBitTypes(bitetypes.substring(0, bitetypes.length()-1));
		PlayerState.setBitTypeIndex((Integer) PlayerState.getBitTypeMap().get(tmpMap.get("playbittype")));
		
		//获取视频地址，并处理需要代理转发的情况
	    if(videoUrl == null || videoUrl.equals("") || !videoUrl.contains("http")){
	    	return null;
	    }else{
	    	if(ConfigStore.isUseLocalAgent()){
	    		// In proxy mode the real URL travels encoded as the url parameter, appended to
	    		// HttpAgent's base URL after SessionId, with curExt placed in between when it is
	    		// non-empty.
	    		String params = "&SessionId=" + sessionId + "&url="
						+ URLEncoder.encode(videoUrl);
				
				String curExt = cpi.getCurExt();
				//带curExt参数时一并传递
				if(curExt != null && !curExt.equals("")){
					params = "&SessionId=" + sessionId + "&curExt=" + curExt + "&url="
					+ URLEncoder.encode(videoUrl);
				}
				videoUrl = HttpAgent
						.getInstance().getUrl() + params;		
								
				Log.i("video_url 1 :", videoUrl);
			}
	    }
	    
		return videoUrl;
    }
}
