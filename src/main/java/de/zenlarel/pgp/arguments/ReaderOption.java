package de.zenlarel.pgp.arguments;

/**
 * Class to represent option "--reader" and its arguments.
 */
public class ReaderOption extends AOption {
	
	
	/**
	 * Constructor
	 * @param value
	 */
	public ReaderOption(String value) {
		// The reader name is kept as given.
		super(value);
		
	}
	
	
}
