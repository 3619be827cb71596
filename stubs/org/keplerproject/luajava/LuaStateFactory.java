/*
 * Stands in for LuaJava's org.keplerproject.luajava.LuaStateFactory: the process-wide table of Lua
 * states, each kept at a slot index (only the members the app calls).
 */
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

public final class LuaStateFactory {
	private static final List<LuaState> states = new ArrayList<LuaState>();

	private LuaStateFactory() {
	}

	/** Makes a state and registers it at the next free slot. */
	public synchronized static LuaState newLuaState() {
		LuaState L = new LuaState();
		insertLuaState(L);
		return L;
	}

	/** Registers a state at the next free slot and returns the slot; a state already held keeps its own. */
	public synchronized static int insertLuaState(LuaState L) {
		int i = states.indexOf(L);
		if (i >= 0)
			return i;
		i = states.indexOf(null);
		if (i < 0) {
			states.add(L);
			return states.size() - 1;
		}
		states.set(i, L);
		return i;
	}

	public synchronized static LuaState getExistingState(int index) {
		return index < states.size() ? states.get(index) : null;
	}

	public synchronized static void removeLuaState(int index) {
		if (index < states.size())
			states.set(index, null);
	}
}
