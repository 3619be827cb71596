/*
 * Stands in for LuaJava's org.keplerproject.luajava.LuaException (LuaJava is served by no registry).
 * Unchecked here: the app only catches it, around calls that declare nothing.
 */
package org.keplerproject.luajava;

public class LuaException extends RuntimeException {

	public LuaException(String msg) {
		super(msg);
	}
}
