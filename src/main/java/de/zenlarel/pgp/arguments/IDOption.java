package de.zenlarel.pgp.arguments;

/**
 * Class to represent option "-i (--id)" and its arguments.
 */
public class IDOption extends AOption {
	
	
	/**
	 * Constructor
	 */
	public IDOption(String value) {
		// The raw option argument is stored by AOption and read back through getValue.
		super(value);
	}
	
}
