package com.quadarix.urlAgent;

public class ParseTaskManager {

	private static ParseTaskManager instance = null;
	LuaConfigStore luaStore = null;
	ParseTask currentTask = null;
	
	private ParseTaskManager() {
	}
	
	public static ParseTaskManager getInstance() {
		if(instance == null) {
			instance = new ParseTaskManager();
		}
		return instance;
	}
	
	public String parseUrl(String url,int time) {
		
		synchronized(this) {
			if(currentTask != null) {
				currentTask.stop();
				currentTask = null;
			}
			currentTask = new ParseTask(url,time);
		}
		
		String parserResult = "";
		if(currentTask != null) {
			currentTask.start3();
			if(!currentTask.waitForResult()) {
				return parserResult;
			} else {
				parserResult = currentTask.getResult();
			}
		}
				
		return parserResult;
	}
	
	public void setLuaStore(LuaConfigStore ls){
		luaStore = ls;
	}
}
