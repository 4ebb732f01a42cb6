/*
 * Stand-in for the OpenCard Framework's OpenCardPropertyLoadingException, which no registry serves.
 */
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception {

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}

}
