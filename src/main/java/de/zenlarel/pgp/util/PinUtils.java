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
		char[] pin = console.readPassword("PIN: ");
		// readPassword returns null at the end of the console's input.
		if (pin == null) {
			throw new IOException("No PIN given");
		}
		return new String(pin);
	}

}
