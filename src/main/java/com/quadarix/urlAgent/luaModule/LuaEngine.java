/*
 * Runs a page-parsing chain over a small pool of Lua VMs. PaserPage passes the page to the Lua
 * function "main", which returns a JSON rule; runRule fetches the rule's URLs over HTTP or Hessian
 * and passes their content to the Lua function named in "nextRule", whose output is the next rule,
 * until a rule yields "". Then "getFinalResult" supplies the answer. Errors travel as strings of
 * the form "err#errno:N#errmsg:text". Init must run first, because the VMs need a script directory
 * before they can load. Update reloads idle VMs and flags busy ones to reload after their current
 * call.
 */
package com.quadarix.urlAgent.luaModule;

import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;
import com.quadarix.urlAgent.ScriptEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaEngine implements ScriptEngine {

	final private String TAG = "LuaEngine";
	/**
	 * Created on the first GetInstance call; its constructor creates the native Lua states.
	 */
	public static LuaEngine instance = null;
	LuaVm[] luaVmList = null;
	/**
	 * Sets both how many native states are created and the modulus PaserPage applies to
	 * curVmIndex.
	 */
	final private int vmCount = 2;
	private boolean encrypted = false;

	private int curVmIndex = 0;
	private boolean ready = false;

	private LuaEngine() {
		initLuaVmList();
	}

	public static LuaEngine GetInstance() {
		if (instance == null)
			instance = new LuaEngine();
		return instance;
	}

	/**
	 * Claims the first idle VM and sets its running flag inside the lock, so a concurrent caller
	 * picks a different VM. Returns "" when no VM is idle or the call throws; the loops in
	 * PaserPage and runRule treat "" as the end of the chain.
	 */
	private String callFunction(String name, String[] args) {
		int index = -1;
		synchronized (this) {
			for (int i = 0; i < luaVmList.length; ++i) {
				if (!luaVmList[i].running) {
					index = i;
					luaVmList[i].running = true;
					break;
				}
			}
		}
		String ret = "";
		try {
			if (index != -1)
				ret = luaVmList[index].callFunction(name, args);
		} catch (LuaException e) {
			e.printStackTrace();
			// The VM's own reset of running was skipped by the exception, so it is cleared here to
			// let the VM be claimed again.
			luaVmList[index].running = false;
		}
		return ret;
	}

	/**
	 * 获取 hessian 数据
	 * 
	 * @param url
	 *            hessian url
	 * @param albumid
	 *            专辑 id
	 * @param tvId
	 *            tv id
	 * @param epiStr
	 *            剧集参数
	 */
	private String getHessianContent(String url, String albumid, String tvId, String epiStr) {
		// Builds a new proxy factory on each call, so no proxy is reused between rules.
		HessianProxyFactory factory = new HessianProxyFactory();
		Object album = null;

		try {
			Log.i(TAG, "url: " + url + ", aid: " + albumid + ", tid: " + tvId + ", epi: " + epiStr);
			factory.setChunkedPost(false);
			// 获取hession协议的对象，可以直接调用
			AlbumInterface albumInterface = (AlbumInterface) factory.create(AlbumInterface.class, url);
			// 调用远程服务，获取专辑信息
			album = albumInterface.getAlbum(albumid, tvId, epiStr, "0");

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String html;
		// A failed or null remote call yields "err", which runRule detects with startsWith("err").
		if (album != null) {
			html = album.toString();
		} else {
			html = "err";
		}
		return html;
	}

	/**
	 * Sent as the User-Agent header on every request made by getHttpContent.
	 */
	private final String UserAgent = "AppleCoreMedia/1.0.0.9A405 (iPad; U; CPU OS 5_0_1 like Mac OS X; zh_cn)";

	/**
	 * 获取 html 内容
	 */
	private String getHttpContent(String movieUrl) {
		String html = null;
		// An empty URL returns "" without making a request.
		if (movieUrl.equals("")) {
			return html = "";
		}
		String err = null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpClientParams.setRedirecting(params, true);
		BasicHeader userAgent = new BasicHeader(HTTP.USER_AGENT, UserAgent);
		// This timeout covers only establishing the connection (8000 ms), not reading the body.
		HttpConnectionParams.setConnectionTimeout(params, 8000);
		try {
			HttpGet httpget = new HttpGet(movieUrl);
			httpget.addHeader(userAgent);
			httpget.addHeader("Accept", "text/html");
			httpget.addHeader("Accept-Charset", "utf-8"); // 字符编码
			httpget.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpClient.execute(httpget);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String responseStr = response.toString();
				if (responseStr == null || responseStr == "") {
					html = "";
					return html;
				}
				
				StringBuilder result = new StringBuilder();
				InputStreamReader insReader = null;
				// The response's Content-Encoding decides decompression: gzip bodies are unzipped
				// and read with the platform default charset, other bodies are read as UTF-8.
				Header header = response.getEntity().getContentEncoding();
				String charSet = "";
				if (header != null) {
					charSet = header.getValue();
				}
				if (charSet != null && charSet.equals("gzip")) {
					InputStream ins = response.getEntity().getContent();
					GZIPInputStream gis = new GZIPInputStream(ins);
					insReader = new InputStreamReader(gis);
				} else {
					insReader = new InputStreamReader(response.getEntity().getContent(), "utf-8");
				}
				BufferedReader buffRead = new BufferedReader(insReader);
				// readLine drops line breaks, so the lines are joined without separators.
				String line = buffRead.readLine();
				while (line != null) {
					result.append(line);
					line = buffRead.readLine();
				}
				html = result.toString();
				insReader.close();
			} else {
				// For example, a 404 gives "err#errno:7#errmsg:http err, code, 404".
				err = String.format("http err, code, %d", response.getStatusLine().getStatusCode());
				Log.e(TAG, err);
				html = "err" + "#errno:" + 7 + "#errmsg:" + err;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure during the request or the read yields "Error".
			html = "Error";
			return html;
		}
		return html;
	}

	/**
	 * Initializes the VMs in order and returns false at the first one that fails, leaving any
	 * later VMs untouched.
	 */
	private boolean init() {
		boolean ret = false;

		Log.i(TAG, "lua init");
		ready = false;
		for (int i = 0; i < luaVmList.length; ++i) {
			if (encrypted)
				luaVmList[i].encrypted = true;
			if (!luaVmList[i].init())
				return ret;
			// Set after the first VM succeeds, even if a later VM fails.
			ready = true;
		}
		ret = true;

		return ret;
	}

	/**
	 * The native states must be registered before the VMs are built, because each LuaVm
	 * constructor fetches the existing state at its own index.
	 */
	private void initLuaVmList() {
		for (int i = 0; i < vmCount; ++i) {
			LuaStateFactory.insertLuaState(LuaStateFactory.newLuaState());
		}

		luaVmList = new LuaVm[vmCount];

		for (int i = 0; i < luaVmList.length; ++i) {
			luaVmList[i] = new LuaVm(i);
		}
		curVmIndex = 0;
	}

	/**
	 * Interprets one rule from Lua. It needs the keys type, urls, protocol and nextRule even when
	 * the chain ends, since a missing key throws and returns "". For example,
	 * {"type":"oneUrlPerCall","urls":["a","b"],"protocol":"http","nextRule":"f"} fetches a and
	 * calls f with the page. If f returns "subloop" or "[]", it fetches b; otherwise that result
	 * becomes the next rule.
	 */
	private String runRule(String ret) {

		String result = "";

		System.gc();
		try {
			JSONObject rule_ = new JSONObject(ret);
			String type = rule_.getString("type");
			JSONArray urlArray = rule_.getJSONArray("urls");
			String protocol = rule_.getString("protocol");
			String nextRule = rule_.getString("nextRule");

			// "" ends the loop in PaserPage, which then asks for the final result.
			if (nextRule == null || nextRule.equals("") || nextRule.equals("end")) {
				result = "";
			} else if (nextRule.equals("err")) {
				result = rule_.getString("errinfo");
				result = "err" + "#errno:" + 6 + "#errmsg:" + result;
			} else if (type.equals("oneUrlPerCall")) {

				for (int i = 0; i < urlArray.length(); ++i) {
					String url = urlArray.getString(i);
					String[] _args = new String[1];

					if (protocol.equals("http")) {
						Log.i(TAG, "url: " + url);
						ret = getHttpContent(url);
						if (ret.startsWith("err")) {
							Log.e(TAG, "http err: " + ret);
							return ret;
						}
						Log.i(TAG, String.format("html len = %d", ret.length()));
						_args[0] = ret;
					} else if (protocol.equals("iqiyiHessian")) {
						JSONObject iqiyiData = rule_.getJSONObject("iqiyiData");
						String albumid = iqiyiData.getString("albumid");
						String tvId = iqiyiData.getString("tvId");
						String epiStr = iqiyiData.getString("epiStr");
						ret = getHessianContent(url, albumid, tvId, epiStr);
						if (ret.startsWith("err")) {
							Log.e(TAG, "hessian err: " + ret);
							// A Hessian failure returns "", which ends the chain instead of
							// reporting an error.
							return "";
						}
						Log.i(TAG, String.format("html len = %d", ret.length()));
						_args[0] = ret;
					} else {
						return "err" + "#errno:" + 9 + "#errmsg:protocol not supported";
					}
					result = callFunction(nextRule, _args);
					if (result.equals("subloop") || result.equals("[]"))
						continue;
					else
						return result;
				}

			} else if (type.equals("AllUrlsOneCall")) {

				// Each URL's content fills the slot at the same index, and all slots are passed to
				// nextRule in one call.
				String[] _args2 = new String[urlArray.length()];
				for (int i = 0; i < urlArray.length(); ++i) {
					String url = urlArray.getString(i);
					if (protocol.equals("http")) {
						ret = getHttpContent(url);
						if (ret.equals("err")) {
							Log.e(TAG, "http err");
							return "";
						}
						_args2[i] = ret;
					}
				}
				result = callFunction(nextRule, _args2);
				return result;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void setPath(String s) {
		for (int i = 0; i < luaVmList.length; ++i)
			luaVmList[i].setPath(s);
	}

	private void useEncrypt(boolean flag) {
		encrypted = flag;
	}

	@Override
	public boolean CheckConf(String dir) {
		// Only the first VM does the check, and the check also sets that VM's path and encrypted
		// flag.
		return luaVmList[0].checkConf(dir);
	}

	public void CloseLua() {
		Log.i(TAG, "close all lua vm");
		for (int i = 0; i < luaVmList.length; ++i) {
			luaVmList[i].closeVm();
			// Removes the factory state at the same index the VM took its state from.
			LuaStateFactory.removeLuaState(i);
		}

	}

	@Override
	public boolean Init(String dir) {
		// The path must be set before loading, because LuaVm.init refuses an empty path.
		setPath(dir);
		return init();
	}

	@Override
	public String PaserPage(String html, int catenum) {
		String result;
		// For example, curVmIndex 3 gives (3 + 2) % 2 = 1. This index only picks whose ready and
		// needUpdate flags are checked; callFunction chooses the VM that does the work.
		int index = (curVmIndex + vmCount) % vmCount;
		if (luaVmList[index].running)
			++curVmIndex;
		if (!luaVmList[index].ready) {
			result = "err" + "#errno:" + 6 + "#errmsg:lua not ready";
			return result;
		}
		String[] params = new String[] { html };
		result = callFunction("main", params);
		// Each non-error result is a rule for runRule, whose output feeds the next pass.
		while (!result.equals("")) {
			if (result.startsWith("err")) {
				Log.e(TAG, result);
				return result;
			} else {
				Log.i(TAG, result);
				result = runRule(result);
			}
		}

		if (result.startsWith("err")) {
			Log.e(TAG, result);
			return result;
		}
		// Called without arguments; callFunction picks the answering VM afresh.
		result = callFunction("getFinalResult", null);
		synchronized (this) {
			// Applies a reload that Update deferred, once this VM is idle.
			if (luaVmList[index].needUpdate && !luaVmList[index].running) {
				luaVmList[index].init();
			}
		}
		Log.i(TAG, result);
		if (result.equals("") || result.equalsIgnoreCase("[]") || result.equals("{}"))
			return "err" + "#errno:" + 6 + "#errmsg:got empty json object!";
		else
			return result;
	}

	/**
	 * Under the engine lock, points every VM at dir. Busy VMs get needUpdate, so they reload after
	 * their current call; idle VMs run init now. It stops at the first failure and returns the
	 * last init result, or false when every VM was busy.
	 */
	public boolean Update(String dir) {
		boolean ret = false;
		synchronized (this) {
			for (int i = 0; i < luaVmList.length; ++i) {
				luaVmList[i].setPath(dir);
				if (luaVmList[i].running) {
					luaVmList[i].needUpdate = true;
				} else {
					ret = luaVmList[i].init();
					if (!ret)
						return ret;
				}
			}
		}
		return ret;
	}

}
