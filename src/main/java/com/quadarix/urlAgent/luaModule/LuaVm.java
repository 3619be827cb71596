/*
 * Wraps one native Lua state, taken from LuaStateFactory by the index given at construction. init
 * reads conf.json under the script directory, which names the module lists and the entrance
 * script, and falls back to built-in lists when that file is missing or unparseable. It loads the
 * base modules, where any failure aborts, then the site modules, where failures are ignored, then
 * the entrance script, using the encrypted loader when flagged. callFunction calls a global Lua
 * function with string arguments and returns one string. The public flags are read and written by
 * LuaEngine, and setPath must run before init or checkConf.
 */
package com.quadarix.urlAgent.luaModule;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaVm {
	private final String TAG = "LuaVm";
	/**
	 * Set by callFunction while it runs and also by LuaEngine when it claims this VM.
	 */
	public boolean running = false;
	public boolean encrypted = false;
	/**
	 * Starts true so the first init loads everything; init returns at once while it is false.
	 */
	public boolean needUpdate = false;
	public boolean ready = false;

	private int index = 0;
	private LuaState luaState;
	private String dirBase = "";
	private String errmsg = "";
	private final String configure = "conf.json";
	/**
	 * Default lists used when conf.json cannot be read or parsed.
	 */
	private final String[] _baseModule = { "json.lua", "conf.lua", "comm.lua", "lxml.lua" };
	private final String[] _bigSiteModule = { "funshion.lua", "letv.lua", "sohu.lua", "youku.lua", "pptv.lua",
			"pps.lua", "ku6.lua", "qq.lua", "iqiyi.lua", "sina.lua" };
	private final String[] _middleSiteModule = { "tudou.lua", "xunlei.lua", "cntv.lua", "lekan.lua", "tv189.lua",
			"m1905.lua", "ifeng.lua", "wuliu.lua" };
	private final String[] _smallSiteModule = { "yinyuetai.lua", "douban.lua", "mtime.lua" };
	private final String _entranceScript = "parse.lua";
	private String entranceScript = "";
	private String[] baseModule = null;
	private String[] bigSite = null;
	private String[] middleSite = null;
	private String[] smallSite = null;
	private String[] liveSite = null;

	LuaVm(int index) {
		this.index = index;
		luaState = LuaStateFactory.getExistingState(index);
		luaState.openLibs();
		needUpdate = true;
	}

	private boolean checkExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Returns false at the first listed file that is missing. An empty array also returns false,
	 * because ret starts false.
	 */
	private boolean checkModule(JSONArray module) {
		boolean ret = false;
		for (int i = 0; i < module.length(); ++i) {
			try {
				String fileName = module.getString(i);
				ret = checkExist(dirBase + fileName);
				if (!ret) {
					Log.e(TAG, "missed lua script: " + fileName);
					return ret;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	private int loadBaseModule() {
		return loadModule(baseModule, true);
	}

	/**
	 * Joins the file's lines without line breaks. Returns "" when the file is absent, or whatever
	 * was read before a failure.
	 */
	private String loadConf() {
		String conf = "";
		try {
			File confFile = new File(dirBase + configure);
			if (!confFile.exists()) {
				Log.e(TAG, "missed configure conf.json!");
				return conf;
			}
			InputStream is = new FileInputStream(confFile);
			if (is != null) {
				InputStreamReader isReader = new InputStreamReader(is);
				BufferedReader buffRead = new BufferedReader(isReader);
				String line = buffRead.readLine();
				while (line != null) {
					conf += line;
					line = buffRead.readLine();
				}
				is.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure leaves the configuration read so far
		}
		return conf;
	}

	private boolean loadLibs() {
		boolean ret = false;
		int err = loadBaseModule();
		if (err != 0)
			return ret;
		// Site module errors never abort, and err is overwritten by the entrance script's status.
		err |= loadSiteModule();
		if (encrypted)
			err = luaState.LdoEncFile(dirBase + entranceScript);
		else
			err = luaState.LdoFile(dirBase + entranceScript);

		if (err != 0) {
			Log.e(TAG, "load entrance lua error, script: " + entranceScript);
			errmsg = "load entrance lua error";
			if (luaState.isString(-1))
				Log.e(TAG, luaState.toString(-1));
			ret = false;
		} else {
			errmsg = "success";
			ready = true;
			ret = true;
		}
		return ret;
	}

	/**
	 * Runs each file into this state. When requireAllSuccess is false it continues past failures
	 * and returns the last file's status; an exception stops the loop and returns the status so
	 * far.
	 */
	private int loadModule(String[] module, boolean requireAllSuccess) {
		int err = 0;
		try {
			for (int i = 0; i < module.length; ++i) {
				String moduleName = module[i];
				if (encrypted)
					err = luaState.LdoEncFile(dirBase + moduleName);
				else
					err = luaState.LdoFile(dirBase + moduleName);

				if (err != 0) {
					Log.e(TAG, "load module error, script: " + moduleName);
					// Pops the error message on top of the stack into the global "result" so it
					// can be read back as a LuaObject.
					luaState.setField(LuaState.LUA_GLOBALSINDEX, "result");
					Log.e("lua err: ", luaState.getLuaObject("result").getString());
					if (requireAllSuccess)
						return err;
				} else {
					Log.i(TAG, "load module success, script: " + moduleName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return err;
	}

	// site modules are optional, so their load errors are not reported
	private int loadSiteModule() {
		loadModule(bigSite, false);
		loadModule(middleSite, false);
		loadModule(smallSite, false);
		loadModule(liveSite, false);
		
		return 0;
	}

	/**
	 * "Encrypted" is optional and only the string "true" enables it. The five module arrays and
	 * "Entrance" are required: a missing one makes this return false, though fields assigned
	 * before it stay changed.
	 */
	private boolean parseConf(String conf) {
		boolean ret = true;
		if (conf.equals(""))
			ret = false;
		else {
			try {
				JSONObject js = new JSONObject(conf);
				if (js.has("Encrypted")) {
					String temp = js.getString("Encrypted");
					if (temp.equals("true")) {
						encrypted = true;
					} else
						encrypted = false;
				}
				JSONArray base = js.getJSONArray("BaseModule");
				JSONArray big = js.getJSONArray("BigSite");
				JSONArray middle = js.getJSONArray("MiddleSite");
				JSONArray small = js.getJSONArray("SmallSite");
				JSONArray live = js.getJSONArray("LiveSite");
				entranceScript = js.getString("Entrance");

				baseModule = setModule(base);
				bigSite = setModule(big);
				middleSite = setModule(middle);
				smallSite = setModule(small);
				liveSite = setModule(live);
			} catch (JSONException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	private String[] setModule(JSONArray a) {
		String sa[] = new String[a.length()];
		for (int i = 0; i < sa.length; ++i)
			try {
				// A non-string entry leaves a null at that position.
				sa[i] = a.getString(i);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		return sa;
	}

	/**
	 * Calls a global Lua function with string arguments and one result. A nil result or a
	 * non-string value becomes an "err#errno:6" string.
	 */
	public String callFunction(String func, String[] args) {
		Log.i(TAG, "callFunction, func => " + func);
		String ret = null;
		running = true;
		// Pushes the global function, then each argument in order, and asks for exactly one
		// result. Every branch pops that result, so the stack stays balanced between calls.
		luaState.getField(LuaState.LUA_GLOBALSINDEX, func);
		if (args != null) {// function has argument
			for (int i = 0; i < args.length; ++i) {
				luaState.pushString(args[i]);
			}
			luaState.call(args.length, 1);
		} else
			luaState.call(0, 1);
		if (luaState.isString(-1)) {
			ret = luaState.toString(-1);
			luaState.pop(1);
		} else {
			if (luaState.isNil(-1)) {
				ret = "Lua call function return nil, func: " + func;
				Log.e(TAG, ret);
				ret = "err" + "#errno:" + 6 + "#errmsg:" + ret;
				luaState.pop(1);
			} else {
				ret = "call lua function err, func: " + func;
				Log.e(TAG, ret);
				ret = "err" + "#errno:" + 6 + "#errmsg:" + ret;
				luaState.pop(1);
			}
		}
		// Runs a deferred reload while running is still true, so LuaEngine cannot claim the VM
		// mid-reload.
		if (needUpdate) {
			init();
			needUpdate = false;
		}
		running = false;
		return ret;
	}

	/**
	 * Only checks that the listed files exist; it loads nothing. LiveSite and the entrance script
	 * are not checked, and it returns false at the first missing file.
	 */
	public boolean checkConf(String path) {
		boolean ret = false;
		setPath(path);
		String conf = loadConf();
		if (conf.equals(""))
			return ret = false;
		else {
			try {
				JSONObject js = new JSONObject(conf);
				if (js.has("Encrypted")) {
					String temp = js.getString("Encrypted");
					if (temp.equals("true")) {
						encrypted = true;
					} else {
						encrypted = false;
					}
				}

				JSONArray base = js.getJSONArray("BaseModule");
				JSONArray big = js.getJSONArray("BigSite");
				JSONArray middle = js.getJSONArray("MiddleSite");
				JSONArray small = js.getJSONArray("SmallSite");
				entranceScript = js.getString("Entrance");
				ret = checkModule(base);
				if (!ret)
					return ret;
				ret = checkModule(big);
				if (!ret)
					return ret;
				ret = checkModule(middle);
				if (!ret)
					return ret;
				ret = checkModule(small);
				if (!ret)
					return ret;

			} catch (JSONException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		return ret;
	}

	public void closeVm() {
		luaState.close();
	}

	public boolean init() {
		boolean ret = false;
		// setPath must have run; until then dirBase holds its initial empty string.
		if (dirBase == "") {
			errmsg = "invalid path";
			return ret;
		}
		if (!needUpdate)
			return true;
		ready = false;
		String conf = loadConf();
		Log.i(TAG, conf);
		// On fallback, liveSite keeps whatever value it already had.
		if (!parseConf(conf)) {
			Log.e(TAG, "parse conf error! use default configuration!");
			baseModule = _baseModule;
			bigSite = _bigSiteModule;
			middleSite = _middleSiteModule;
			smallSite = _smallSiteModule;
			entranceScript = _entranceScript;
		}
		try {
			ret = loadLibs();
		} catch (LuaException e) {
			e.printStackTrace();
			ret = false;
		}
		errmsg = "success";
		needUpdate = false;
		return ret;
	}

	/**
	 * Reruns one file in the existing state, so the globals it defines replace the earlier ones.
	 */
	public boolean reloadScript(String filename) {
		boolean ret = false;
		if (dirBase == "") {
			errmsg = "invalid path";
		} else {
			int err;
			if (encrypted)
				err = luaState.LdoEncFile(dirBase + filename);
			else
				err = luaState.LdoFile(dirBase + filename);
			if (err == 0) {
				errmsg = "success";
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Ensures a trailing slash so dirBase + fileName forms a path; for example, "scripts" becomes
	 * "scripts/".
	 */
	public void setPath(String path) {
		if (path.endsWith("/"))
			dirBase = path;
		else
			dirBase = path + "/";
	}

}
