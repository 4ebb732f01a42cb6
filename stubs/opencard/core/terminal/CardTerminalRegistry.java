/*
 * Stand-in for the OpenCard Framework's CardTerminalRegistry, which no registry serves: it holds
 * the card readers that SmartCard.startup() found.
 */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

public class CardTerminalRegistry {

	private static final CardTerminalRegistry REGISTRY = new CardTerminalRegistry();

	private Vector<CardTerminal> terminals = new Vector<>();

	public static CardTerminalRegistry getRegistry() {
		return REGISTRY;
	}

	public Enumeration<CardTerminal> getCardTerminals() {
		return terminals.elements();
	}

	public void setCardTerminals(Vector<CardTerminal> terminals) {
		this.terminals = terminals;
	}

}
