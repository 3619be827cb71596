/*
 * Resolves a page URL into a playable result, trying a local resolver when auto update is enabled
 * and otherwise falling back to a remote parsing service. The service answers with a JSON array
 * whose first object decides the outcome. playFlag 0 returns it as is. playFlag 1 evaluates the
 * rules in param into variables and fills ${name} placeholders. playFlag 2 evaluates the rules and
 * parses the page named in the response again. Variables and fetched page bodies live in instance
 * maps across that recursion and are cleared on success, while a cancel flag is checked between
 * network steps.
 */
package com.quadarix.modules.player;

import android.util.Log;

import com.quadarix.modules.DebugLog;
import com.quadarix.modules.ServerConfig;
import com.quadarix.modules.log.LuaLogUploader;
import com.quadarix.modules.ota.OtaInfo;
import com.quadarix.util.DeviceUtils;
import com.quadarix.util.ProductInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解释
 */
public class PlayUrlParser
{
    /**
     * Base of the remote parsing request; the page URL is UTF-8 encoded and appended to it.
     */
    private String apiUrl = "http://api.video-service.example/getUrl?page=";
    
    /**
     * Attempt number in the current parse chain: set to retryTime + 1 on each call and reset to 0
     * on success or when it reaches 5.
     */
    private int retryCount = 0;
    
    /**
     * Result for failure: retries used up, an Error body, status 404 or 999, failed playFlag-1
     * rules, an empty array or an encoding failure.
     */
    private String errorResult = "-9";
    
    /**
     * Result for responses that are not JSON arrays, lack param, carry an unknown playFlag or
     * leave a placeholder unfilled.
     */
    private String parseFailResult = "-10";
    
    /**
     * Returned whenever a cancellation is detected.
     */
    private String stopState = "STOPED";
    
    /**
     * Rule values keyed by rule name, substituted as ${name} and sent with the remote request as
     * parameters.
     */
    private HashMap variables = new HashMap();
    
    /**
     * Fetched page bodies keyed by source URL, so rules sharing a source fetch it once per parse
     * chain.
     */
    private HashMap sourceCache = new HashMap();
    
    /**
     * Set by setCancelled; each check that sees true clears it before aborting, so one cancel
     * stops one parse.
     */
    private boolean cancelled = false;
    
    /**
     * Page parsed next when playFlag is 2; taken from the response's page field and kept from
     * earlier responses when absent.
     */
    private String currentPage = "";
    
    /**
     * Value stored for rule 0 when its value is UA.
     */
    private String userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
    
    private int requestMode = 1;
    
    private int delay = 0;
    
    private void resetCancel()
    {
        cancelled = false;
    }
    
    /**
     * Linear scan of sourceCache for an exact key match; returns the cached body, or the string
     * "0" for an unfetched URL, which parseRule tests for.
     */
    private String lookupSource(String url)
    {
        String source = "0";
        Iterator iterator = sourceCache.entrySet().iterator();
        while (iterator.hasNext())
        {
            java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
            if (entry.getKey().toString().equals(url))
            {
                source = entry.getValue().toString();
                break;
            }
        }
        return source;
    }
    
    /**
     * Builds a log line: an outcome prefix, then -url-OTA info-serial number-model-product
     * serial-version-time (yyyyMMddHHmmss). For err#x:1#y:abc the prefix is 1-abc, the text after
     * the first colon of the second and third #-fields.
     */
    private String buildReport(String result, String url)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String now = sdf.format(new Date(System.currentTimeMillis()));
        String upLoadStr = "-" + url;
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + OtaInfo.getInfo();
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + ServerConfig.getSerialNumber();
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + ProductInfo.getProductModel();
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + ProductInfo.getProductSerial();
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + ProductInfo.getProductVersion();
        upLoadStr = upLoadStr + "-";
        upLoadStr = upLoadStr + now;
        String report = "";
        try
        {
            if (result.startsWith("err"))
            {
                String[] depStrs = result.split("#");
                for (int i = 0; i < depStrs.length; i++)
                {
                    Log.i("ParsePlayUrl", "depStrs --------->" + depStrs[i]);
                }
                // An err result with two or fewer #-fields gives -2-unknown error; other results
                // of two characters or fewer give -1-unknown error, and anything else gives
                // 0-success. If a field lacks a colon, the exception is printed and an empty
                // string is returned.
                if (depStrs.length <= 2)
                {
                    report = "-2" + "-" + "unknown error" + upLoadStr;
                }
                else
                {
                    String playFlag = depStrs[1].split(":")[1];
                    String result2 = depStrs[2].split(":")[1];
                    report = playFlag + "-" + result2 + upLoadStr;
                }
            }
            else if (result.length() <= 2)
            {
                report = "-1" + "-" + "unknown error" + upLoadStr;
            }
            else
            {
                report = "0-success" + upLoadStr;
            }
            Log.i("ParsePlayUrl", "upLoadStr------------->" + report);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return report;
    }
    
    /**
     * Returns the key names in iterator order, or null for an empty object, which parseRules
     * treats as no rules.
     */
    public static String[] getKeys(JSONObject json)
    {
        if (json.length() == 0)
        {
            return null;
        }
        Iterator<String> nameItr = json.keys();
        String[] keys = new String[json.length()];
        int i = 0;
        while (nameItr.hasNext())
        {
            keys[i] = nameItr.next();
            i++;
        }
        return keys;
    }
    
    /**
     * Replaces each ${name} with the value stored for name, e.g. with vid=42 "a${vid}" becomes
     * "a42"; placeholders with no variable stay, and parsePlayUrl checks for them.
     */
    public String replaceVariables(String template)
    {
        for (Iterator it = variables.entrySet().iterator(); it.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            template = template.replace(
                    "${" + entry.getKey().toString() + "}", entry
                            .getValue().toString());
        }
        
        return template;
    }
    
    public String parsePlayUrl(String url, int retryTime, int curRtnCode)
    {
        if (cancelled)
        {
            resetCancel();
            return stopState;
        }
        // Attempts count from 1 and each playFlag-2 recursion passes the current count on, so
        // starting from retryTime 0 the fifth call returns -9 and the chain stops.
        retryCount = retryTime + 1;
        if (retryCount >= 5)
        {
            retryCount = 0;
            return errorResult;
        }
        String result = "";
        try
        {
            if (cancelled)
            {
                resetCancel();
                return stopState;
            }
            // With auto update off, result stays empty, so the remote service is used.
            if(ServerConfig.isAutoUpdate())
            {
                Log.i("ParsePlayUrl", " =========> use local paser ");
                result = com.quadarix.urlAgent.UrlAgentFacade.getInstance().resolveUrl(url,0);
            }
            // An empty, err- or Err-prefixed, or two-character-or-shorter local result is logged
            // via buildReport and uploaded, then replaced by the remote service's answer.
            if (result == "" || (result.startsWith("err")) || result.startsWith("Err") || result.length() <= 2)
            {
                if (cancelled)
                {
                    resetCancel();
                    return stopState;
                }
                result = buildReport(result, url);
                LuaLogUploader.log(result);
                Log.i("ParsePlayUrl", " =========> use cloud paser ");
                // The current variables go along as request parameters, which matters on
                // playFlag-2 recursion.
                result = HttpClient2.fetchWithParams(
                        apiUrl + URLEncoder.encode(url, "UTF-8"),
                        variables, requestMode);
            }
        }
        catch (UnsupportedEncodingException e)
        {
            return errorResult;
        }
        if (cancelled)
        {
            resetCancel();
            return stopState;
        }
        DebugLog.log("parseflow===", result);
        // A literal Error body from the request is treated as failure.
        if (result.equals("Error"))
        {
            return errorResult;
        }
        try
        {
            // Every branch below returns during the first iteration, so only the first object
            // counts, and an empty array falls through to -9.
            JSONArray jsonArray = new JSONArray(result);
            if (cancelled)
            {
                resetCancel();
                return stopState;
            }
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject json = jsonArray.getJSONObject(i);
                if (json.has("page"))
                {
                    currentPage = json.getString("page");
                }
                if (json.has("status"))
                {
                    int status = json.getInt("status");
                    // Status 404 or 999 ends parsing with the -9 result.
                    if (status == 404 || status == 999)
                    {
                        return errorResult;
                    }
                }
                // Objects without playFlag are returned unchanged as final results.
                if (!json.has("playFlag"))
                {
                    retryCount = 0;
                    return result;
                }
                int playFlag = json.getInt("playFlag");
                if (playFlag == 0)
                {
                    DebugLog.log("parseflow--0:", result);
                    retryCount = 0;
                    variables.clear();
                    sourceCache.clear();
                    return result;
                }
                // playFlag 1 needs every rule to succeed; any ${ left after substitution means a
                // variable was never set.
                if (playFlag == 1)
                {
                    if (!json.has("param"))
                        return parseFailResult;
                    if (!parseRules(json.getJSONObject("param")))
                        return errorResult;
                    result = replaceVariables(result);
                    System.out.println("replace:" + result);
                    if (result.contains("${"))
                        return parseFailResult;
                    DebugLog.log("parseflow--1:", result);
                    retryCount = 0;
                    variables.clear();
                    sourceCache.clear();
                    return result;
                }
                // playFlag 2 evaluates rules only to grow variables and sourceCache, ignores their
                // failure, then parses currentPage again.
                if (playFlag != 2)
                    return parseFailResult;
                if (json.has("param"))
                {
                    parseRules(json.getJSONObject("param"));
                    return parsePlayUrl(currentPage, retryCount, delay);
                }
                return parseFailResult;
            }
        }
        catch (JSONException jsone)
        {
            return parseFailResult;
        }
        return errorResult;
    }
    
    /**
     * Returns "" when nothing matches; the expression needs at least one capturing group, e.g.
     * text a1b2 with (\d) yields 2.
     */
    public String extractRegex(String text, String expr)
    {
        DebugLog.log("parseflow", "regex:" + expr);
        String value = "";
        Matcher matcher = Pattern.compile(expr).matcher(text);
        // 取最后一次匹配的第一个分组
        while (matcher.find())
        {
            value = matcher.group(1);
        }
        DebugLog.log("parseflow", "regex value:" + value);
        return value;
    }
    
    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }
    
    /**
     * Evaluates the named rules in key order and stops with false at the first failing one. A
     * param value that is not an object raises JSONException, which is printed and still yields
     * true.
     */
    public boolean parseRules(JSONObject rules)
    {
        String keys[] = getKeys(rules);
        try
        {
            for (int i = 0; keys != null && i < keys.length; i++)
            {
                JSONObject jobj = rules.getJSONObject(keys[i]);
                if (!parseRule(jobj, keys[i]))
                    return false;
            }
            
        }
        catch (JSONException jsone)
        {
            jsone.printStackTrace();
        }
        return true;
    }
    
    /**
     * A missing rule key fails. Rule 1 extracts a value from a fetched page, rule 2 stores value
     * literally, and rule 0 maps MAC or UA to the device MAC address or userAgent. Other rule
     * numbers succeed without storing anything.
     */
    public boolean parseRule(JSONObject rule, String varName)
    {
        try
        {
            if (!rule.has("rule"))
                return false;
            int rul = rule.getInt("rule");
            String value;
            String html;
            String bakupHtml;
            if (rul == 1)
            {
                // Missing source or valueMode throws JSONException, which returns false.
                String source = rule.getString("source");
                String valueMode = rule.getString("valueMode");
                if (valueMode.equals("json"))
                    return false;
                if (valueMode.equals("reg"))
                {
                    String regex = rule.getString("value");
                    if (cancelled)
                    {
                        resetCancel();
                        return false;
                    }
                    // A cache hit avoids a second download when several rules read the same
                    // source.
                    html = lookupSource(source);
                    if (html.equals("0"))
                    {
                        if (cancelled)
                        {
                            resetCancel();
                            return false;
                        }
                        html = HttpClient2.fetch(source);
                        if (cancelled)
                        {
                            resetCancel();
                            return false;
                        }
                        value = extractRegex(html, regex);
                        if (value == "" || value == null)
                        {
                            // The backup page is fetched only when the primary yields nothing, and
                            // only the primary body is cached.
                            if (rule.has("sourceBakup"))
                            {
                                String bakupUrl = rule.getString("sourceBakup");
                                bakupHtml = HttpClient2.fetch(bakupUrl);
                                value = extractRegex(bakupHtml, regex);
                            }
                        }
                        // The value is stored even when empty, but an empty value fails the rule.
                        sourceCache.put(source, html);
                        variables.put(varName, value);
                        if (value.equals(""))
                            return false;
                    }
                    else
                    {
                        value = extractRegex(html, regex);
                        if (value == "" || value == null && rule.has("sourceBakup"))
                        {
                            String bakupUrl = rule.getString("sourceBakup");
                            bakupHtml = HttpClient2.fetch(bakupUrl);
                            value = extractRegex(bakupHtml, regex);
                        }
                        variables.put(varName, value);
                        if (value.equals(""))
                            return false;
                    }
                }
                else
                if (valueMode.equals("all"))
                {
                    // In all mode the whole page body becomes the value, without reading or
                    // filling the cache.
                    variables.put(varName, HttpClient2.fetch(source));
                } else
                {
                    return false;
                }
            }
            if (rul == 2)
            {
                value = rule.getString("value");
                variables.put(varName, value);
            }
            if (rul == 0)
            {
                value = rule.getString("value");
                if (value.equals("MAC"))
                {
                    variables.put(varName, DeviceUtils.getMacAddress());
                }
                if (value.equals("UA"))
                {
                    variables.put(varName, userAgent);
                }
                if (value.equals("IP"))
                {
                }
            }
        }
        catch (JSONException jsone)
        {
            return false;
        }
        return true;
    }
}
