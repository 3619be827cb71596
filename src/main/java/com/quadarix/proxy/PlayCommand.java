/*
 * Base for session commands: execute does the work, and setArgs, isDone and getResult default to
 * no-op, false and null.
 */
package com.quadarix.proxy;

abstract class PlayCommand {
    final PlaySession session;

    PlayCommand(PlaySession session) {
        this.session = session;
    }

    public abstract void execute();

    public void setArgs(Object... args) {
    }

    public boolean isDone() {
        return false;
    }

    public Object getResult() {
        return null;
    }
}
