package com.bridavel.juicessh.connections.transports;

import dratevo.androidterm.emulatorview.TermSession;

/**
 * A terminal session that can be titled, typed (terminal type), resized, closed or disconnected.
 */
public interface TerminalSessionProvider {
    public String getTitle();
    public String getTermType();
    public String getSessionKey();
    public TermSession getTermSession();
    public void close();
    public void disconnect();
    public void resize(int columns, int rows, int w, int h);
}
