/*
 * Turns a terminal type name into a TerminalType and returns a table of twelve escape sequences
 * for that type. The constructor maps the name and passes the result to setTerminalType, which
 * stores LINUX in place of null, so an unknown name ends up as LINUX. getSequences fills a fresh
 * array on every call, so callers can change it freely.
 */
package com.bridavel;

public class TerminalSequences {
	public enum TerminalType {
		LINUX,
		XTERM,
		XTERM_COLOR,
		XTERM_256COLOR,
		VT100
	}

	public TerminalType terminalType;

	/**
	 * term must not be null, because equals is called on it. Matching is exact and case-sensitive:
	 * for example, "XTERM" matches no case, yields null and becomes LINUX.
	 */
	public TerminalSequences(String term) {
		setTerminalType(
				term.equals("linux") ? TerminalType.LINUX :
				term.equals("xterm") ? TerminalType.XTERM :
				term.equals("xterm-color") ? TerminalType.XTERM_COLOR :
				term.equals("xterm-256color") ? TerminalType.XTERM_256COLOR :
				term.equals("vt100") ? TerminalType.VT100 : null );
	}

	public String[] getSequences() {
		String[] ret = new String[12];

		switch(this.terminalType) {
			case LINUX:
				ret[0] = "\033[[A";
				ret[1] = "\033[[B";
				ret[2] = "\033[[C";
				ret[3] = "\033[[D";
				ret[4] = "\033[[E";
				ret[5] = "\033[17~";
				ret[6] = "\033[18~";
				ret[7] = "\033[19~";
				ret[8] = "\033[20~";
				ret[9] = "\033[21~";
				ret[10] = "\033[23~";
				ret[11] = "\033[24~";
				break;

			// This table is identical to the XTERM_256COLOR table below.
			case XTERM:
				ret[0] = "\033OP";
				ret[1] = "\033OQ";
				ret[2] = "\033OR";
				ret[3] = "\033OS";
				ret[4] = "\033[15~";
				ret[5] = "\033[17~";
				ret[6] = "\033[18~";
				ret[7] = "\033[19~";
				ret[8] = "\033[20~";
				ret[9] = "\033[21~";
				ret[10] = "\033[23~";
				ret[11] = "\033[24~";
				break;

			// This table differs from XTERM only in entries 0 to 3.
			case XTERM_COLOR:
				ret[0] = "\033[11~";
				ret[1] = "\033[12~";
				ret[2] = "\033[13~";
				ret[3] = "\033[14~";
				ret[4] = "\033[15~";
				ret[5] = "\033[17~";
				ret[6] = "\033[18~";
				ret[7] = "\033[19~";
				ret[8] = "\033[20~";
				ret[9] = "\033[21~";
				ret[10] = "\033[23~";
				ret[11] = "\033[24~";
				break;

			case XTERM_256COLOR:
				ret[0] = "\033OP";
				ret[1] = "\033OQ";
				ret[2] = "\033OR";
				ret[3] = "\033OS";
				ret[4] = "\033[15~";
				ret[5] = "\033[17~";
				ret[6] = "\033[18~";
				ret[7] = "\033[19~";
				ret[8] = "\033[20~";
				ret[9] = "\033[21~";
				ret[10] = "\033[23~";
				ret[11] = "\033[24~";
				break;

			// VT100 uses its own forms for entries 0 to 9; entries 10 and 11 are the same in all
			// five tables.
			case VT100:
				ret[0] = "\033OP";
				ret[1] = "\033OQ";
				ret[2] = "\033OR";
				ret[3] = "\033OS";
				ret[4] = "\033Ot";
				ret[5] = "\033Ou";
				ret[6] = "\033Ov";
				ret[7] = "\033Ol";
				ret[8] = "\033Ow";
				ret[9] = "\033Ox";
				ret[10] = "\033[23~";
				ret[11] = "\033[24~";
				break;

		}

		return ret;
	}

	/**
	 * Set the terminalType type with a default of LINUX if null gets passed
	 * @param terminalType terminalType type constant from this class
	 */
	public void setTerminalType(TerminalType terminalType) {
		if(terminalType == null) {
			this.terminalType = TerminalType.LINUX;
		} else {
			this.terminalType = terminalType;
		}
	}
}
