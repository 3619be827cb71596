/*
 * Stands in for LuaJava's org.keplerproject.luajava.LuaObject: a Lua value read from a LuaState
 * (only the member the app calls).
 */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/** The value as a string (numbers too, as in Lua), null for any other type. */
	public String getString() {
		return value.isstring() ? value.tojstring() : null;
	}
}
