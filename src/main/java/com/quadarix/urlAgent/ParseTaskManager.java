/*
 * Singleton that keeps at most one current parse. Each parseUrl stops the previous task, so a
 * caller still waiting on it gets "", then starts a new ParseTask and blocks on it for the result.
 * luaStore is set through setLuaStore and read by ParseTask.run, so it must be set before a parse
 * runs.
 */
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
		ParseTask task;
		
		synchronized(this) {
			if(currentTask != null) {
				currentTask.stop();
				currentTask = null;
			}
			currentTask = new ParseTask(url,time);
			task = currentTask;
		}
		
		String parserResult = "";
		if(task != null) {
			task.start();
			if(!task.waitForResult()) {
				return parserResult;
			} else {
				parserResult = task.getResult();
			}
		}
				
		return parserResult;
	}
	
	public void setLuaStore(LuaConfigStore ls){
		luaStore = ls;
	}
}
