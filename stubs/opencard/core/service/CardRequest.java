/*
 * Stand-in for the OpenCard Framework's CardRequest, which no registry serves: asks for the card
 * in one terminal.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

public class CardRequest {

	final CardTerminal terminal;

	public CardRequest(int wait, CardTerminal terminal, Class<?> cardService) {
		this.terminal = terminal;
	}

}
