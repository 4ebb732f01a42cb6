package de.zenlarel.pgp.arguments;

/**
 * Class to represent option "--pin" and its arguments.
 */
public class PinOption extends AOption {
	
	/**
	 * The PIN text is kept as given and read back through getValue.
	 */
	public PinOption(String value) {
		super(value);
	}
	
}
