/*
 * Serves search suggestions through a ContentProvider. query takes the first selection argument as
 * the search text, and search sends it to one of two endpoints with a synchronous HTTP GET.
 * parseResults turns the JSON items into SearchSuggestion objects, and buildCursor lays them out
 * as rows of a MatrixCursor. insert, delete, update and getType do nothing and return null or 0.
 */
package com.quadarix.modules.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.quadarix.modules.player.HttpClient2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProvider extends ContentProvider {
    /**
     * The column order must match the array built in toRow; the last column always carries a fixed
     * package name.
     */
    String[] columns = new String[]{
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            "packName" };
    String keywordUrl = "http://openapi.videoservice.example/openApi/Service/keyword";
    String fullSearchUrl = "http://openapi.videoservice.example/openApi/Service/fullSearch";

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri, projection, selection and sort order are ignored, and selectionArgs must hold
        // at least one element or this throws. The network request runs on the calling thread.
        System.out.println(selectionArgs[0]);
       return buildCursor(parseResults(search(selectionArgs[0])));
    }
    
    private Cursor buildCursor(ArrayList values){
    	MatrixCursor mc = new MatrixCursor(columns);
    	// Row ids are the list positions, 0 to n-1.
    	for(int i=0;i<values.size();i++) {
    		mc.addRow(toRow(i, (SearchSuggestion) values.get(i)));
    	}
    	return mc;
    }

    // True if any character lies in the CJK unified ideographs range
    public static final boolean containsChinese(String str){
        // An empty string returns false.
        boolean hasChinese = false;
        char[] chars = str.toCharArray();
        for(int i=0;i<chars.length;i++){
            if(chars[i] >= '\u4e00' && chars[i] <= '\u9fbb'){
                hasChinese = true;
                break;
            }
        }
        return hasChinese;
    }
    
    private String search(String key) {
		String url = keywordUrl;
		// Text containing CJK characters goes to the full-search endpoint as Base64 of its bytes
		// in the platform default charset; other text goes to the keyword endpoint, URL-encoded as
		// is.
		if (SearchProvider.containsChinese(key)) {
			url = fullSearchUrl;

			try {
				key = Base64.encodeToString(key.getBytes(), Base64.DEFAULT);
				// URL-encoding is needed because Base64.DEFAULT output can contain '+', '/', '='
				// and line breaks.
				key = URLEncoder.encode(key, "UTF-8");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.i("SearchProvider", key);
		} else {
			try {
				key = URLEncoder.encode(key, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Log.i("SearchProvider", url + "?key=" + key);
		return HttpClient2.doGet(url + "?key=" + key);
	}
    
    private ArrayList parseResults(String response) {
    	ArrayList<SearchSuggestion> values = new ArrayList<SearchSuggestion>();
    	System.out.println("response:" + response);
		try {
			JSONObject bodyJson = new JSONObject(response);
			// A body without items returns an empty list, and any JSONException returns the
			// suggestions parsed so far.
			if (!bodyJson.has("items")) return values;
			JSONArray contentarray = bodyJson.getJSONArray("items");
			
			for (int index = 0; index < contentarray.length(); index++) {
				SearchSuggestion value = new SearchSuggestion();
				JSONObject content = contentarray.getJSONObject(index);
				if (content.has("item_contentType")){
					String type = content.getString("item_contentType");
					// mv, hot and xiqu items are left out entirely; items without a content type
					// are kept with no type set.
					if (type.equals("mv") || type.equals("hot") || type.equals("xiqu")) continue;
					value.setType(translateType(type));
				}
				if (content.has("item_title"))
					value.setTitle(content.getString("item_title"));
				if (content.has("link_data"))
					value.setIntentData(content.getString("link_data").replace(",", "&") + "&ReturnMode=0");
				values.add(value);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return values;
		}
    	return values;	
    }
    
    /**
     * Maps known content-type codes to Chinese category labels; an unknown code is returned
     * unchanged.
     */
    private String translateType(String word) {
		String newWord = word;
		if (word.equals("movie")) newWord = "电影";
		if (word.equals("zongyi")) newWord = "综艺";
		if (word.equals("tv")) newWord = "电视剧";
		if (word.equals("kids")) newWord = "少儿";
		if (word.equals("hot")) newWord = "热门视频";
		if (word.equals("comic")) newWord = "动漫";
		if (word.equals("mv")) newWord = "音乐";
		if (word.equals("jilu")) newWord = "纪实";
		if (word.equals("xiqu")) newWord = "戏曲";
		return newWord;
	}
    
    private String[] toRow(int id, SearchSuggestion value) {
    	// Fields that were never set go into the row as null cells.
    	return new String[] {Integer.toString(id), value.getTitle(), value.getType(), value.getIntentData(), "com.quadarix.tvapp"};
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

}
