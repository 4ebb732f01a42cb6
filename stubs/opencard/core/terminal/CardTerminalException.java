/*
 * Stand-in for the OpenCard Framework's CardTerminalException, which no registry serves.
 */
package opencard.core.terminal;

public class CardTerminalException extends Exception {

	public CardTerminalException(String message) {
		super(message);
	}

}
