package de.zenlarel.pgp.arguments;

/**
 * The modes the program runs in.
 */
public enum Modes {
	/**
	 * Main upper-cases args[0] and matches it against these names, so renaming one changes the
	 * command line.
	 */
	SIGN, DECRYPT, EXPORT, LIST
}
