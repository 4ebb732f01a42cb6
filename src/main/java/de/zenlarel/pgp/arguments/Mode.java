/*
 * Wraps a single Modes value and passes it through unchanged for reading and printing.
 */
package de.zenlarel.pgp.arguments;

public class Mode {

	private Modes mode;
	
	public Mode(Modes mode) {
		this.mode = mode;
	}
	
	public String toString() {
		return this.mode.toString();
	}
	
	public Modes getMode() {
		return this.mode;
	}
	
}
