/*
 * Keeps the installed Lua script version and an "old version" marker with its path in the "luas"
 * shared preferences, and checks the installed scripts against the Lua engine. Each getter and
 * setter opens the preferences through the application context, and each write uses commit.
 * validateLuaFiles reads the stored version and builds the script directory from it. If the
 * engine's CheckConf rejects that directory, it deletes the whole script tree and clears both the
 * luas and ScriptFileUtils preference stores.
 */
package com.quadarix.urlAgent;

import android.content.SharedPreferences;
import android.util.Log;

import com.quadarix.tvapp.MyApplication;
import com.quadarix.urlAgent.script.ScriptFileUtils;

import java.io.File;

public class LuaConfigStore
{
	public String componentUrl = "http://api.vendor.example/upgrade/Service/component";
	/**
	 * Names the directory under the app files dir that holds one subdirectory per script version.
	 * The preference lookups below use the literal "luas", so changing this field moves the
	 * directory but not the stored settings.
	 */
	public String prefsName = "luas";
	//GET 获取luas存储的版本
	public String getLuaVersion(){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		// Returns "" when no version was ever stored; validateLuaFiles treats that as nothing
		// installed.
		return settings.getString("luaVersion", "");
	}
	
	//SET设置luas的版本
	public void setLuaVersion(String viersion){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously; its boolean result is not checked.
		editor.putString("luaVersion", viersion).commit();
	}
	
	//SET设置是否有旧版本
	public void setHasOldVersion(boolean hasOld){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The key is spelled "hasOldVerion" here and in hasOldVersion, so both must change
		// together.
		editor.putBoolean("hasOldVerion", hasOld).commit();
	}
	
	//SET设置旧版本的路径
	public void setOldVerPath(String oldPath){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("oldVerPath", oldPath).commit();
	}
	
	//GET获取是否有旧版本
	public boolean hasOldVersion(){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		return settings.getBoolean("hasOldVerion", false);
	}
	
	//GET获取旧版本的路径
	public String getOldVerPath(){
		SharedPreferences settings = MyApplication.getInstance()
				.getApplicationContext().getSharedPreferences("luas", 0);
		return settings.getString("oldVerPath","");
	}
	
	/**
	 * 验证Lua配置，不通过时删除Lua文件及相关配置
	 */
	public void validateLuaFiles() {
		String luaVersion = getLuaVersion();

		// With no stored version, nothing is checked or deleted.
		if (!luaVersion.equals("")) {

			String luaPath = MyApplication.getInstance().getApplicationContext()
					.getFilesDir().getPath()
					+ File.separator + prefsName;

			// The path checked is <filesDir>/luas/<version>, for example <filesDir>/luas/3 when
			// the stored version is "3".
			boolean luaCheck = ScriptEngineFactory
					.getEngine("lua")
					.CheckConf(
							luaPath + File.separator
									+ getLuaVersion());
			Log.i("Version", "checkLuaConfig is-------------------->" + luaCheck);

			// On failure the whole luas directory is removed, not only the failing version's
			// folder.
			if (!luaCheck) {
				File luaPathDir = new File(luaPath);
				if (luaPathDir.exists()) {
					try {
						// A deletion error is printed and ignored, and the preference clearing
						// below still runs.
						ScriptFileUtils.deleteRecursive(luaPathDir);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Deleting the XML file and clearing through the editor are both done, because a
				// loaded SharedPreferences object keeps its values in memory.
				File luaDataFile = new File(
						"data/data/com.quadarix.tvapp/shared_prefs/ScriptFileUtils.xml");
				if (luaDataFile.exists()) {
					luaDataFile.delete();
				}
				MyApplication.getInstance().getApplicationContext()
						.getSharedPreferences("ScriptFileUtils", 0).edit().clear().commit();

				File luaFile = new File(
						"data/data/com.quadarix.tvapp/shared_prefs/luas.xml");
				if (luaFile.exists()) {
					luaFile.delete();
				}
				MyApplication.getInstance().getApplicationContext()
						.getSharedPreferences("luas", 0).edit().clear().commit();
			}
		}
	}
}
