/*
 * Fetches a user's notices over HTTP and turns the reply's "data" array into Notice objects,
 * copying each known key only when it is present.
 */
package com.quadarix.notice;

import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.player.HttpClient2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeUtils {
    private static String TAG = "NoticeUtils";

    /**
     * Returns an empty list when the reply has no "data" key or has an empty array, and null when
     * the reply cannot be parsed as JSON.
     */
    public static ArrayList<Notice> fetchNotices(String userId) {
    	ArrayList<Notice> list = new ArrayList<Notice>();
		// The user id is concatenated as is, with no URL encoding, after the configured messages
		// URL.
		String url = ServerConfig.getMessagesUrl()+userId+"&token=xx";
		String result = HttpClient2.get(url);
		try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("data")) {
				JSONArray dta = jsonObject.getJSONArray("data");
				if (dta.length() > 0) {
					for (int i = 0; i < dta.length(); i++) {
						JSONObject ob = dta.getJSONObject(i);
						if(ob != null){
							Notice notice = new Notice();
							// A missing key leaves its field at the default: 0 for type and null
							// for the strings.
							if(ob.has("type")){
								notice.setType(ob.getInt("type"));	
							}
							if(ob.has("content")){
								notice.setContent(ob.getString("content"));	
							}
							if(ob.has("url")){
								notice.setUrl(ob.getString("url"));	
							}
							if(ob.has("sid")){
								notice.setSid(ob.getString("sid"));	
							}
							if(ob.has("createTime")){
								notice.setCreateTime(ob.getString("createTime"));	
							}
							if(ob.has("title")){
								notice.setTitle(ob.getString("title"));	
							}
							if(ob.has("icon")){
								notice.setIcon(ob.getString("icon"));	
							}
							list.add(notice);
						}
					}
				}
	        }
        } catch (JSONException e) {
	        e.printStackTrace();
	        // A parse error partway through drops the notices already read, so callers get null
	        // rather than a partial list; NoticePollTask checks for null before iterating.
	        list = null;
        }
        return list;
    }
}
