/*
 * Returns the Lua engine singleton for type "lua" in any letter case, and null for any other type.
 */
package com.quadarix.urlAgent;

import com.quadarix.urlAgent.luaModule.LuaEngine;

public class ScriptEngineFactory {
	public static ScriptEngine getEngine(String type)
	{
	    if(type.equalsIgnoreCase("lua"))
	    {
	        return LuaEngine.GetInstance();
	    }
	    return null;
	}
}
