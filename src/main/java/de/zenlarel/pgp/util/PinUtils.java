package de.zenlarel.pgp.util;

import java.io.Console;
import java.io.IOException;

/**
 * 
 * provides utility methods for Pin-handling
 *
 */
public class PinUtils {
	
	public static String askForPin() throws IOException {
		Console console = System.console();
		// System.console() returns null when there is no interactive terminal, for example when
		// input is redirected.
		if (console == null) { 
			throw new IOException("Cant get console to read pin from"); 
		}
		String password = new String(console.readPassword("PIN: "));
		return password;
	}

}
