package de.zenlarel.pgp.arguments;

/**
 * Class to represent option "-o (--output)" and its arguments.
 */
public class OutputOption extends FileOption {
	
	/**
	 * Extends FileOption, so the output target is read with getFile like the input file.
	 */
	public OutputOption(String value) {
		super(value);
	}
	
}
