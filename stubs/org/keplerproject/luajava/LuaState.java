/*
 * Stands in for LuaJava's org.keplerproject.luajava.LuaState (a native Lua 5.1 state), handing on to
 * LuaJ (org.luaj:luaj-jse, Lua 5.2): one LuaJ Globals per state plus a Java-side value stack.
 * Only the members the app calls. Encrypted scripts (LdoEncFile) are not supported: nothing is
 * decoded, an error message is left on the stack and a nonzero status returned.
 */
package org.keplerproject.luajava;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;

public class LuaState {
	public final static int LUA_GLOBALSINDEX = -10002;

	/** Status of a file that could not be read, of a syntax error and of a runtime error (as lua.h). */
	private final static int LUA_ERRRUN = 2;
	private final static int LUA_ERRSYNTAX = 3;
	private final static int LUA_ERRFILE = 6;

	private Globals globals = new Globals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	public void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
	}

	/** Loads and runs a script; on failure pushes the error message and returns nonzero. */
	public int LdoFile(String fileName) {
		InputStream in;
		try {
			in = new FileInputStream(fileName);
		} catch (IOException e) {
			pushString("cannot open " + fileName);
			return LUA_ERRFILE;
		}
		LuaValue chunk;
		try {
			chunk = globals.load(in, "@" + fileName, "bt", globals);
		} catch (LuaError e) {
			pushString(e.getMessage());
			return LUA_ERRSYNTAX;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		try {
			chunk.call();
		} catch (LuaError e) {
			pushString(e.getMessage());
			return LUA_ERRRUN;
		}
		return 0;
	}

	/** Encrypted scripts are not supported: the file is not read. */
	public int LdoEncFile(String fileName) {
		pushString("encrypted scripts not supported: " + fileName);
		return LUA_ERRFILE;
	}

	public boolean isString(int idx) {
		return value(idx).isstring();
	}

	public boolean isNil(int idx) {
		return value(idx).isnil();
	}

	public String toString(int idx) {
		LuaValue v = value(idx);
		return v.isstring() ? v.tojstring() : null;
	}

	/** Pushes the global k (only the globals table is supported as idx). */
	public void getField(int idx, String k) {
		stack.add(globals.get(k));
	}

	/** Pops the top of the stack into the global k (nil when the stack is empty). */
	public void setField(int idx, String k) {
		// idx is ignored here, so the value always goes into a global, whereas Lua's lua_setfield
		// stores it in the table at idx.
		globals.set(k, stack.isEmpty() ? LuaValue.NIL : stack.remove(stack.size() - 1));
	}

	public LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	public void pushString(String str) {
		stack.add(str == null ? LuaValue.NIL : LuaValue.valueOf(str));
	}

	public void pop(int n) {
		for (int i = 0; i < n && !stack.isEmpty(); ++i)
			stack.remove(stack.size() - 1);
	}

	/**
	 * Calls the function below the nArgs arguments on the stack, popping both, and pushes nResults
	 * results. A Lua error is thrown as LuaException.
	 */
	public void call(int nArgs, int nResults) {
		LuaValue[] args = new LuaValue[nArgs];
		for (int i = nArgs - 1; i >= 0; --i)
			args[i] = stack.remove(stack.size() - 1);
		LuaValue func = stack.remove(stack.size() - 1);
		Varargs ret;
		try {
			ret = func.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		for (int i = 1; i <= nResults; ++i)
			stack.add(ret.arg(i));
	}

	public void close() {
		stack.clear();
		globals = null;
	}

	private LuaValue value(int idx) {
		// Pseudo-indices such as LUA_GLOBALSINDEX fall outside the list and give NONE, which tests
		// as nil, whereas Lua resolves them to the globals table.
		int i = idx < 0 ? stack.size() + idx : idx - 1;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NONE;
	}
}
