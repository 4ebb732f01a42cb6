package de.zenlarel.pgp.arguments;

import java.io.File;

/**
 * Class to represent option "-f (--file)" and its arguments.
 */
public class FileOption extends AOption {
	
	public FileOption(String value) {
		super(value);
	}
	
	public File getFile() {
		// A new File each call; nothing checks that it exists.
		return new File(getValue());
	}
	
}
