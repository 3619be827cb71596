/*
 * Singleton entry point for local URL parsing. On first getInstance it installs the bundled Lua
 * scripts when the "hasLuas" flag reports them absent, then hands the given store to
 * VersionManager and ParseTaskManager. resolveUrl delegates to ParseTaskManager, and stop starts
 * VersionManager's update.
 */
package com.quadarix.urlAgent;

import com.quadarix.tvapp.MyApplication;
import com.quadarix.urlAgent.script.ScriptFileUtils;

public class UrlAgentFacade {

	private static UrlAgentFacade instance = null;
	
	private UrlAgentFacade() {
	};
	
	public static UrlAgentFacade getInstance() {
		if(instance == null) {
			instance = new UrlAgentFacade();
			// init receives null here, so a real LuaConfigStore must come from a later init call
			// before ParseTask.run reads it.
			instance.init(null);
		}
		return instance;
	}
	
	/**
	 * 解析url，返回播放地址
	 */
	public String resolveUrl(String url,int time) {
		
		return ParseTaskManager.getInstance().parseUrl(url,time);
	}
	
	//初始化
	public void init(LuaConfigStore store){

		String flagStr = "hasLuas";
		if (!ScriptFileUtils.isInstalled(MyApplication.getInstance().getApplicationContext(), flagStr)) {
			//未安装  需要安装luas
			ScriptFileUtils.installScripts(MyApplication.getInstance().getApplicationContext(),"moretv_cfg/lua_config.xml", flagStr);
		}
		
		VersionManager.getInstance().setConfig(store);			
		//app初始化调用 解析模块设置管理器
		ParseTaskManager.getInstance().setLuaStore(store);
		
	}
	
	public void stop(){
		
		VersionManager.getInstance().startUpdate();
	}
	

}
