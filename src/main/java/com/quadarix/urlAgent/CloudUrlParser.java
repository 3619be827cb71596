/*
 * Resolves a page identifier into a play address by calling a remote service whose reply is a JSON
 * array. The first element decides the outcome. playFlag 0 returns the reply as it is. playFlag 1
 * fills ${name} placeholders from rules. playFlag 2 applies rules and repeats the request with the
 * page that was returned. Rules write values into the shared params map: constants, device values,
 * or regex matches on fetched pages, which are kept in sourceCache. The cancelled flag is checked
 * between steps and reset by the check that sees it, ending the task with stoppedState. failCount
 * lives on the instance, so it spans calls.
 */
package com.quadarix.urlAgent;

import com.quadarix.modules.DebugLog;
import com.quadarix.modules.player.HttpClient2;
import com.quadarix.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云再解析类
 * 云端播放地址解析实现类
 */
public class CloudUrlParser {
	/**
	 * parseUrl appends the URL-encoded page here, so a page "a b" is sent as page=a+b.
	 */
	private static String baseUrl = "http://api.tvplatform.example/getUrl?page=";
	/**
	 * Counts attempts since the last success, across separate parseUrl calls and nested playFlag 2
	 * calls alike.
	 */
	private int failCount = 0; //解析失败计数
	private String defaultErrorResult = "-10"; //解析时错误或异常时返回值
	private String stoppedState = "STOPED"; //解析任务停止后返回的状态
	/**
	 * Placeholder name to value: filled by applyRule, sent with each request, read by
	 * replaceParams, and emptied only when a playFlag 0 or 1 reply succeeds.
	 */
	private HashMap params = new HashMap(); //解析规则参数集合
	/**
	 * Page text per rule source URL, so several reg rules on one source fetch it only once;
	 * cleared together with params.
	 */
	private HashMap sourceCache = new HashMap(); //源地址对应的页面文本缓存
	/**
	 * Checked between network steps; whichever check sees it resets it, so one cancellation stops
	 * one chain of steps.
	 */
	private boolean cancelled = false; //解析时是否取消当前任务
	private String lastPage = ""; //上次返回结果中的page
	private String userAgent = "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.12 (KHTML, like Gecko) Maxthon/3.0 Chrome/18.0.966.0 Safari/535.12";
	private int fetchMode = 1; //网络请求模式
	private int depth = 0;
	
	/**
	 * 重置是否取消当前任务
	 */ 
	private void resetCancel(){
		this.cancelled = false;
	}
	
	/**
	 * 从缓存中获取地址的源页面文本，没有时返回"0"
	 */ 
	private String getCachedSource(String key){
		// Linear scan comparing the keys' string forms; "0" is the miss marker, so a cached page
		// whose text is exactly "0" reads as a miss.
		String result = "0";
		Iterator it = this.sourceCache.entrySet().iterator(); 
    	while (it.hasNext()) { 
    		Map.Entry entry = (Map.Entry) it.next();   
    		if(entry.getKey().toString().equals(key)){
    			result = entry.getValue().toString();
    			break;
    		}
    	}
    	return result;
	}
	
	/**  
	 * JSONObject 到key数组，没有key时返回null  
	 */  
	public static String[] keysOf(JSONObject json) {  
	    // Returns null rather than an empty array for an object with no keys; callers must test
	    // for null, as applyRules does.
	    int len = json.length();  
	    if (len == 0) {  
	        return null;  
	    }  
	    Iterator<String> iterator = json.keys();  
	    String[] keys = new String[len];  
	    int i = 0;  
	    while (iterator.hasNext()) {  
	        String key = iterator.next();  
	        keys[i] = key;  
	        i++;  
	    }  
	    return keys;  
	}  
	
	/**
	 * 使用当前解析参数替换掉输入地址中的变量部分
	 */ 
	public String replaceParams(String s) {
    	// Each ${key} is replaced by its value, e.g. params {vid=42} turns "id=${vid}" into
    	// "id=42"; placeholders with no param stay as they are.
    	Iterator it = this.params.entrySet().iterator(); 
    	while (it.hasNext()) { 
    	    Map.Entry entry = (Map.Entry) it.next();   
    	    s = s.replace("${" + entry.getKey().toString() + "}", entry.getValue().toString());
    	}
    	return s;
    }  
	
	/**
	 * 解析地址信息流程
	 * page：输入pageHash
	 * 请求模式与嵌套层数使用当前对象的设置
	 */ 
	public String parseUrl(String page, int fetchMode, int depth){
		// A cancellation raised before this call ends it at once and clears the flag.
		if(cancelled){
    		resetCancel();
    		return stoppedState;
    	}
		// Counted before the attempt: calls 1 to 4 since the last reset go ahead, and the fifth
		// returns -9 and sets the count back to 0.
		failCount ++; //解析失败计数+1
		if(failCount >= 5){
			//累计失败5次以上
			//本次解析不再进行
			failCount = 0;
			return "-9";
		}
		//获取地址
		String requestUrl;
		try {
			requestUrl = baseUrl + URLEncoder.encode(page, "UTF-8"); //拼成请求串
		} catch (UnsupportedEncodingException e1) {
			return "-9";
		}
		String result = "-9";
    	try {
    		// params travels with the request, so values from earlier rules, including those kept
    		// through playFlag 2 rounds, reach the service.
    		result = HttpClient2.request(requestUrl, this.params, this.fetchMode);
    		if(cancelled){
	    		resetCancel();
	    		return stoppedState;
	    	}
    		DebugLog.log("parseflow===", result);
    		if(result.equals("Error")){
    			//请求失败，返回-9
    			return "-9";
    		}
    		JSONArray jsonArray = new JSONArray(result);// 组数组
    		if(cancelled){
	    		resetCancel();
	    		return stoppedState;
	    	}
    		// Every path in the loop body returns, so only the first element decides the result;
    		// an empty array falls through to -9.
    		for(int i=0;i<jsonArray.length();i++){
    			JSONObject f = jsonArray.getJSONObject(i);
    			if(f.has("page")){
    				lastPage = f.getString("page");
    			}
    			if(f.has("status")){
    				int status = f.getInt("status");
    				if(status == 404 || status == 999){
    					//地址不存在或此视频云端解析已经全部失败
    					//返回错误值-9
    					return "-9";
    				}
    			}
    			if(f.has("playFlag")){
    				int playFlag = f.getInt("playFlag");
    				if(playFlag == 0){
    					DebugLog.log("parseflow--0:", result);
    					//无后续，返回的数据已为播放地址，直接返回
    					failCount = 0; //解析成功才对失败计数清0
    					this.params.clear(); //解析完成后清空解析规则参数
    					this.sourceCache.clear(); //清空源地址缓存
    					return result;
    				}else if(playFlag == 1){
    					//有后续，根据规则作其他处理
    					if(!f.has("param")){
    						//查找到将解析后续规则，但是没有给出规则
    						//解析异常，返回错误值-10
    						return defaultErrorResult;
    					}
    					//解析规则解析
    					if(!applyRules(f.getJSONObject("param"))){
    						//解析规则解析失败，返回-9
    						return "-9";
    					}
    					//使用解析规则解析得到的参数替换上次返回结果中的参数部分
    					result = replaceParams(result);
    					System.out.println("replace:" + result);
    					//判断处理后的结果是否包含未替换的变量，可能返回结果中含有而解析规则中不包含的参数，认为错误
    					if(result.contains("${")){
    						return defaultErrorResult;
    					}
    					DebugLog.log("parseflow--1:", result);
    					failCount = 0; //解析成功才对失败计数清0
    					this.params.clear(); //解析完成后清空解析规则参数
    					this.sourceCache.clear(); //清空源地址缓存
    					return result;
    				}else if(playFlag == 2){
    					// The reply's page, saved in lastPage, is requested again while params
    					// keep growing; each nested call counts toward failCount, so a chain of
    					// playFlag 2 replies ends with -9 on the fifth call.
    					if(f.has("param")){
        					//根据解析规则调整参数
        					applyRules(f.getJSONObject("param"));
        					//递归，使用lastPage作为参数继续解析，返回其结果
        					return this.parseUrl(this.lastPage, this.fetchMode, this.depth);
        				}else{
        					return defaultErrorResult;
        				}	
    				}else{
    					//异常
    					//返回错误值-10
    					return defaultErrorResult;
    				}
    			}else{
    				//没有playFlag字段，直接返回
    				failCount = 0; //解析成功才对失败计数清0
    				return result;
    			}
    		}
		} catch (JSONException e) {
			//其它异常
			//没有给出解析规则等，解析异常
			return defaultErrorResult;
		}
    	return "-9";
	}
	
	/**
	 * 正则匹配
	 */
	public String matchRegex(String s, String regex){
		DebugLog.log("parseflow", "regex:" + regex);
		String result = "";
		Pattern pattern =  Pattern.compile(regex);
		Matcher matcher = pattern.matcher(s);
		// Keeps group 1 of the last match, e.g. "id=1 id=2" with id=(\d) gives "2"; no match
		// yields "", and a pattern with no capture group makes group(1) throw.
		while (matcher.find()) {
			//group(1)获取第一个括号内的值
		    result = matcher.group(1);
		}
		DebugLog.log("parseflow", "regex value:" + result);
		return result;
	}
	
	/**
	 * 应用解析规则
	 * 批量应用规则
	 */
	public boolean applyRules(JSONObject rules){
		String[] keys = keysOf(rules);
		try {
			// A false from any rule stops the batch. A JSONException, e.g. a rule value that is
			// not an object, is printed, and the method still returns true with the rules applied
			// so far kept in params.
			for(int i = 0;keys != null && i < keys.length;i++){
	    		if(!applyRule(rules.getJSONObject(keys[i]), keys[i])){
	    			return false;
	    		}
	    	}
		} catch (JSONException e) {
			//异常
			e.printStackTrace();
		}
    	return true;
	}
	
	/**
	 * 解析规则解析
	 * 每条规则一个JSON对象
	 */
	public boolean applyRule(JSONObject o, String key){
		int ruleType = 0; //规则类型
		try {
			if(!o.has("rule")){
				//规则数据异常
				return false;
			}
			// Type 1 reads a page (reg or all), type 2 stores a constant, and type 0 stores a
			// device value; any other number adds nothing and returns true.
			ruleType = o.getInt("rule");
			if(ruleType == 1){
				String source = o.getString("source"); //规则源地址
				String valueMode = o.getString("valueMode"); //获取方式，正则或所有文本或JSON格式提取
				if(valueMode.equals("json")){
					//JSON格式提取暂不支持
					return false;
				}else if(valueMode.equals("reg")){
					String regex = o.getString("value"); //正则表达式
					if(cancelled){
			    		resetCancel();
			    		return false;
			    	}
					// A cache hit skips the primary fetch. On a miss the primary page is cached
					// even when the backup supplies the value, and backup text is never cached.
					String src = getCachedSource(source);
					if(src.equals("0")){
						if(cancelled){
				    		resetCancel();
				    		return false;
				    	}
						String sourcePageText = HttpClient2.getPage(source); //规则源页面
						if(cancelled){
				    		resetCancel();
				    		return false;
				    	}
						String v = matchRegex(sourcePageText, regex);
						if(v == "" || v == null){
							//尝试使用源备用地址解析
							if(o.has("sourceBakup")){
								String sourceBakup = o.getString("sourceBakup"); //规则源备用地址
								String bakupPageText = HttpClient2.getPage(sourceBakup); //规则源备用页面
								v = matchRegex(bakupPageText, regex);
							}
						}
						//参数添加到全局参数集
						//添加源地址到缓存
						sourceCache.put(source, sourcePageText); //原地址对应的页面文本缓存
						// The key is stored even when both matches fail, so its placeholder
						// becomes "" and passes parseUrl's ${ check.
						params.put(key, v);
					}else{
						String v = matchRegex(src, regex);
						if(v == "" || v == null){
							//尝试使用源备用地址解析
							if(o.has("sourceBakup")){
								String sourceBakup = o.getString("sourceBakup"); //规则源备用地址
								String sourcePageText = HttpClient2.getPage(sourceBakup); //规则源页面
								v = matchRegex(sourcePageText, regex);
							}
						}
						//参数添加到全局参数集
						params.put(key, v);
					}
				}else if(valueMode.equals("all")){
					//所有文本
					String v = HttpClient2.getPage(source);
					//参数添加到全局参数集
					params.put(key, v);
				}else{
					return false;
				}
			}
			if(ruleType == 2){
				//常量
				String v = o.getString("value");
				//参数添加到全局参数集
				params.put(key, v);
			}
			if(ruleType == 0){
				//系统直接调用
				String sysName = o.getString("value");
				// An unknown name or IP leaves the key unset, so a ${key} for it stays in a
				// playFlag 1 reply and parseUrl then returns -10.
				if(sysName.equals("MAC")){
					//获取机顶盒mac地址,直接调用系统方法
					params.put(key,  DeviceUtils.getMacAddress());
				}
				if(sysName.equals("UA")){
					//使用固定的user-agent
					params.put(key,  userAgent);
				}
				if(sysName.equals("IP")){
					//IP暂未处理
				}
			}
		} catch (JSONException e) {
			return false;
		}
		
    	return true;
	}
}
