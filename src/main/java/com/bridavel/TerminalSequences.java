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

	public TerminalSequences(String term) {
		setTerminalType(
				term.equals("") ? TerminalType.LINUX :
				term.equals("") ? TerminalType.XTERM :
				term.equals("") ? TerminalType.XTERM_COLOR :
				term.equals("") ? TerminalType.XTERM_256COLOR :
				term.equals("") ? TerminalType.VT100 : null );
	}

	public String[] getSequences() {
		String[] ret = new String[12];

		switch(this.terminalType) {
			case LINUX:
				ret[0] = "";
				ret[1] = "";
				ret[2] = "";
				ret[3] = "";
				ret[4] = "";
				ret[5] = "";
				ret[6] = "";
				ret[7] = "";
				ret[8] = "";
				ret[9] = "";
				ret[10] = "";
				ret[11] = "";
				break;

			case XTERM:
				ret[0] = "";
				ret[1] = "";
				ret[2] = "";
				ret[3] = "";
				ret[4] = "";
				ret[5] = "";
				ret[6] = "";
				ret[7] = "";
				ret[8] = "";
				ret[9] = "";
				ret[10] = "";
				ret[11] = "";
				break;

			case XTERM_COLOR:
				ret[0] = "";
				ret[1] = "";
				ret[2] = "";
				ret[3] = "";
				ret[4] = "";
				ret[5] = "";
				ret[6] = "";
				ret[7] = "";
				ret[8] = "";
				ret[9] = "";
				ret[10] = "";
				ret[11] = "";
				break;

			case XTERM_256COLOR:
				ret[0] = "";
				ret[1] = "";
				ret[2] = "";
				ret[3] = "";
				ret[4] = "";
				ret[5] = "";
				ret[6] = "";
				ret[7] = "";
				ret[8] = "";
				ret[9] = "";
				ret[10] = "";
				ret[11] = "";
				break;

			case VT100:
				ret[0] = "";
				ret[1] = "";
				ret[2] = "";
				ret[3] = "";
				ret[4] = "";
				ret[5] = "";
				ret[6] = "";
				ret[7] = "";
				ret[8] = "";
				ret[9] = "";
				ret[10] = "";
				ret[11] = "";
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
