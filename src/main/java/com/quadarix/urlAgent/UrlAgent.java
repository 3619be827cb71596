/*
 * Turns a URL-encoded page address into an address the player can open. getPlayUrl decodes it and
 * looks in a static cache keyed by a hash of the URL. It parses again when the entry is missing or
 * older than five seconds. When auto-update is on it tries the local parser first and reports that
 * outcome, falling back to CloudUrlParser. The JSON result becomes a StreamInfo that is cached.
 * Next, a stream is chosen for the current definition, and media info, bit-type URLs, points and
 * the bit-type list are pushed into PlayerState. The method returns the play URL directly or
 * wrapped in a local agent URL.
 */
package com.quadarix.urlAgent;

import android.os.Handler;
import android.util.Log;

import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.log.LuaLogUploader;
import com.quadarix.modules.ota.OtaInfo;
import com.quadarix.modules.player.PlayerState;
import com.quadarix.modules.player.stream.StreamInfo;
import com.quadarix.modules.player.stream.StreamSelector;
import com.quadarix.proxy.HttpAgent;
import com.quadarix.util.ProductInfo;
import com.quadarix.util.UrlKeyHasher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 地址解析
 * 输入影片标识<path>,身份验证<sessionid>,执行句柄<handel>
 */
public class UrlAgent {
    /**
     * Keyed by the hash of the decoded URL, shared by all callers, and emptied before an insert
     * whenever it holds 10 entries.
     */
    private static HashMap urlCache = new HashMap();
    private static UrlAgent instance = null;

    private UrlAgent() {}

    /**
     * 从缓存中读取URL对应的播放信息，没有时返回null
     */
    private StreamInfo getCached(String path) {
        if (urlCache.containsKey(path)) {
            return (StreamInfo) urlCache.get(path);
        }
        return null;
    }

    public static UrlAgent getInstance() {
        if (instance == null) {
            instance = new UrlAgent();
        }
        return instance;
    }

    private String buildReport(String result, String url) {
        String upLoadStr = "";
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
        // Common tail: -url-OTA version-serial number-model-product serial-product version-time as
        // yyyyMMddHHmmss.
        String reportInfo = "-" + url + "-" + OtaInfo.getVersion() + "-"
                + ServerConfig.getSerialNumber() + "-"
                + ProductInfo.getProductModel() + "-"
                + ProductInfo.getProductSerial() + "-"
                + ProductInfo.getProductVersion() + "-"
                + time;
        try {
            // For "err" results, the code and message are the text after ':' in the second and
            // third '#' parts, so "err#code:3#msg:timeout" yields "3-timeout" plus the tail; a
            // part with no ':' throws, which is caught and leaves "" as the report.
            if (result.startsWith("err")) {
                String depStrs[] = result.split("#");
                for (int i = 0; i < depStrs.length; i++) {
                    Log.i("UrlAgent", "depStrs --------->" + depStrs[i]);

                }
                if (depStrs.length <= 2)
                    upLoadStr = "-2" + "-unknown error" + reportInfo;
                else {
                    upLoadStr = depStrs[1].split(":")[1] + "-" + depStrs[2].split(":")[1] + reportInfo;
                }
            } else {
                // Other results are judged only by length: two characters or fewer count as
                // failure (-1).
                if (result.length() <= 2)
                    upLoadStr = "-1" + "-unknown error" + reportInfo;
                else
                    upLoadStr = "0" + "-success" + reportInfo;
            }
            Log.i("UrlAgent", "upLoadStr------------->" + upLoadStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return upLoadStr;
    }

    /**
     * 获取可播放地址
     * msg: URL编码后的影片页面地址
     * sessionId: 身份验证
     * handler: 执行句柄
     */
    public String getPlayUrl(String msg, String sessionId, Handler handler) {
        //url解码
        String url;
        try {
            url = URLDecoder.decode(msg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        //从缓存中获取数据
        StreamInfo mInfo = getCached(UrlKeyHasher.md5OfString(url));
        // An entry older than 5000 ms is treated as absent and parsed again.
        if (mInfo == null || ((System.currentTimeMillis() - mInfo.getTime()) > 5 * 1000)) {
            Log.i("UrlAgent", " =========> no cache or cache expired,ready to parser : " + url);
            String resultJson = "";
            if (ServerConfig.isAutoUpdate()) {
                //本地解析
                Log.i("UrlAgent", " =========> use local paser ");
                resultJson = UrlAgentFacade.getInstance().resolveUrl(url, 0);
                Log.i("UrlAgent", "urlJson------>" + resultJson);
                if (resultJson.length() <= 2 || resultJson.startsWith("err")){
                    Log.i("UrlAgent", " =========> local paser : err ");
                }
                //上报本地解析结果
                String upLoadStr = buildReport(resultJson, url);
                LuaLogUploader.log(upLoadStr);
            }
            // Cloud parsing runs when local parsing is off (resultJson still ""), or when its
            // result is two characters or fewer or starts with "err".
            if(resultJson.length() <= 2 || resultJson.startsWith("err")){
                //解析失败
                Log.i("UrlAgent", " =========> use cloud paser ");
                //云端解析
                CloudUrlParser parser = new CloudUrlParser();
                resultJson =  parser.parseUrl(url, 0, 0);
            }
            // Only the -9 and -10 codes are rejected here; any other string goes on to
            // parseStreamInfo.
            if(resultJson == "-9" || resultJson == "-10"){
                //解析失败
                PlayerState.setParsedUrl("");
                PlayerState.setPlayCount(0);
                //返回null
                return null;
            }

            mInfo = StreamSelector.parseStreamInfo(resultJson); //构造StreamInfo对象
            // Clearing at size 10 keeps the cache to at most ten entries, dropping all of them at
            // once.
            if (urlCache.size() == 10) {
                urlCache.clear();
            }
            urlCache.put(UrlKeyHasher.md5OfString(url), mInfo);
        }
        PlayerState.setMediaInfo(mInfo);
        Map<String, String> bitTypeMap = new TreeMap<>();
        bitTypeMap = StreamSelector.selectPlayUrl(mInfo.getUrls(), PlayerState.getDefinition());
        PlayerState.setBitTypeUrls((TreeMap<String, String>) bitTypeMap);
        PlayerState.setPointList(mInfo.getPoints());
        String playurl = bitTypeMap.get("playurl");
        // Builds "default|others", e.g. playbittype hd with other keys hd and sd gives "hd|hd,sd";
        // with no other keys, "hd|" is trimmed to "hd".
        String bitTypes = bitTypeMap.get("playbittype") + "|";
        for (Map.Entry entry : bitTypeMap.entrySet()) {
            if (!((String) entry.getKey()).equals("playurl") && !((String) entry.getKey()).equals("playbittype"))
                bitTypes = bitTypes + entry.getKey() + ",";
        }
        System.out.println("bitetypes:" + bitTypes.substring(0, bitTypes.length() - 1));
        PlayerState.setBitTypes(bitTypes.substring(0, bitTypes.length() - 1));
        PlayerState.setCurrentBitRateValue(PlayerState.getBitRateValues().get(bitTypeMap.get("playbittype")));

        String video_url = "";
        // A missing, empty or non-http play URL returns null, after PlayerState has already been
        // updated above.
        if ((playurl == "") || (playurl == null) || (!playurl.contains("http"))) {
            return null;
        } else {
            if (ServerConfig.isUseLocalAgent()) {
                // With the local agent, the player gets the agent's base URL followed by
                // SessionId, an optional curExt and the URL-encoded play address.
                video_url = "&SessionId=" + sessionId + "&url=" + URLEncoder.encode(playurl);
                //获取curext
                String curext = mInfo.getCurext();
                if (curext != null && !curext.equals("")) {
                    video_url = "&SessionId=" + sessionId + "&curExt=" + curext + "&url=" + URLEncoder.encode(playurl);
                }
                //本地代理地址
                video_url = HttpAgent.getInstance().getUrl() + video_url;
                Log.i("video_url 1 :", video_url);
            } else {
                video_url = playurl;
            }
        }
        return video_url;
    }
}
