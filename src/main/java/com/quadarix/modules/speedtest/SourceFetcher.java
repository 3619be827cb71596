/*
 * Fetches the speed-test source list from a fixed URL and turns its JSON array into a map, sorted
 * by name, from each source to its two play URLs.
 */
package com.quadarix.modules.speedtest;

import com.quadarix.modules.player.HttpClient2;

import java.util.LinkedList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SourceFetcher
{
    private String testUrl = "http://vod.example/user/Service/network-test.jsp";
    public SourceFetcher()
    {
        
    }
    /**
     * Returns an empty map when the fetched text equals "Error" or fails to parse. A parse failure
     * partway keeps the entries already added. Each element needs a source and at least two
     * playUrl items, stored in order in a LinkedList. A repeated source name overwrites the
     * earlier entry.
     */
    public TreeMap fetchSourceList()
    {
        String  jsonData=HttpClient2.getContent(testUrl);
        TreeMap sourceList = new TreeMap();
        if(jsonData.equals("Error")==false)
        {
            try
            {
                JSONArray jsonArray = new JSONArray(jsonData.trim());
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    String source=jsonArray.getJSONObject(i).get("source").toString();
                    LinkedList list=new LinkedList();
                    String playMm=jsonArray.getJSONObject(i).getJSONArray("playUrl").get(0).toString();
                    String playMp4=jsonArray.getJSONObject(i).getJSONArray("playUrl").get(1).toString();
                    list.add(playMm);
                    list.add(playMp4);
                    sourceList.put(source,list);
                }
                return sourceList;
            }
            catch (JSONException e)
            {
                return sourceList;
            }

        }
        return sourceList;

    }
    


}
