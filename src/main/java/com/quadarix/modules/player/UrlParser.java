/*
 * Turns a page URL into a playable stream. The fetcher returns a JSON result, StreamSelector picks
 * the URLs for the current definition, and PlayerState receives the media info, the per-definition
 * URLs, the points, the available definitions and the current bit rate. The outcome goes to
 * PlayerCallback and, on errors, also to the page through JsCallBack event type 9.
 */
package com.quadarix.modules.player;

import java.util.Map;
import java.util.TreeMap;

import com.quadarix.modules.player.stream.StreamInfo;
import com.quadarix.modules.player.stream.StreamSelector;

public class UrlParser implements Runnable {
	private String sourceUrl = "";//page request url
	private String result;//parse infoSource result
	private boolean cancelled = false;
	private PlayerCallback callback;
	PlayUrlParser fetcher;
	
	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;		
	}
	public UrlParser(PlayerCallback callback){
		this.callback = callback;
		this.fetcher = new PlayUrlParser();
	}
	
	public void setFetcherFlag(boolean cancelled) {
		fetcher.setCancelled(cancelled);
	}

	@Override
	public void run() {
		//infoSource:json
		result = fetcher.parsePlayUrl(sourceUrl, 0, 0); 
		
	if(result=="-9"||(result=="-10")){
			// Clears the parsed URL and the retry count before telling the page and the callback
			// that parsing failed.
			PlayerState.setParsedUrl("");
			PlayerState.setPlayCount(0);			
			JsCallBack.onMoreTVMediaPlayerEvent(9, -10, 0, 0);
			callback.callback_parseErr();
			
		}else if(result!="STOPED"){		
			
			StreamInfo stream = StreamSelector.parseStreamInfo(result);
			PlayerState.setMediaInfo(stream);
			TreeMap<String,String> urlMap = StreamSelector.selectPlayUrl(stream.getUrls(), PlayerState.getDefinition());			
			PlayerState.setBitTypeUrls(urlMap);
			PlayerState.setPointList(stream.getPoints());

		    		String playurl = urlMap.get("playurl");
		    		String ext2= stream.getCurext();
		    		// Builds a "current|others" string, and because a TreeMap iterates its keys in
		    		// sorted order, playbittype hd with keys hd and sd gives hd|hd,sd once the
		    		// trailing comma is cut below. When there are no other keys, only the bar is
		    		// cut, which gives hd.
		    		String types = urlMap.get("playbittype")+"|";
		    		for(Map.Entry<String,String> entry : urlMap.entrySet()){
		    		    if(!entry.getKey().equals("playurl")&&!entry.getKey().equals("playbittype")){
		    		    	types += entry.getKey()+",";
		    		    }
		    		}
		    		System.out.println("bitetypes:"+types.substring(0, types.length() - 1));
		    		// set definition exists in this air
		    		PlayerState.setBitTypes(types.substring(0, types.length() - 1));
		    		// reset playing definition according urlMap playbittype
		    		PlayerState.setCurrentBitRateValue(PlayerState.getBitRateValues().get(urlMap.get("playbittype")));

		// A URL that does not contain http is treated as a parse error.
		if(playurl==null||playurl.equals("")||!playurl.contains("http")){
			JsCallBack.onMoreTVMediaPlayerEvent(9, -10, 0, 0);
			callback.callback_parseErr();
		}
		else{
			callback.callback_setPlayUrl(sourceUrl, playurl,ext2);
		}
	}else{
		callback.callback_stopParse();
	}
		
	
	}
}
