package de.zenlarel.pgp.arguments;

/**
 * Class to represent option "-k (--key)" and its arguments.
 */
public class KeyOption extends AOption {
	
	/**
	 * The argument is passed unchanged to AOption.
	 */
	public KeyOption(String value) {
		super(value);
	}
	
}
