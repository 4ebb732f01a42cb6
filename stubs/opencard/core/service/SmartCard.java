/*
 * Stand-in for the OpenCard Framework's SmartCard, which no registry serves. The card readers are
 * the PKCS#12 files NAME.p12 in the folder that the system property opencard.cards names
 * (default stubs/cards); each holds a SmartCard-HSM.
 */
package opencard.core.service;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;

public class SmartCard {

	private final CardTerminal terminal;

	private SmartCard(CardTerminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Lists the card folder afresh and registers a terminal for each card file in it, by name.
	 */
	public static void startup() throws OpenCardPropertyLoadingException, ClassNotFoundException, CardTerminalException, CardServiceException {
		File folder = new File(System.getProperty("opencard.cards", "stubs/cards"));
		File[] cards = folder.listFiles((dir, name) -> name.endsWith(".p12"));
		if (cards == null) {
			throw new OpenCardPropertyLoadingException("No card folder " + folder);
		}
		Arrays.sort(cards);
		Vector<CardTerminal> terminals = new Vector<>();
		for (File card : cards) {
			terminals.add(new CardTerminal(card));
		}
		CardTerminalRegistry.getRegistry().setCardTerminals(terminals);
	}

	/**
	 * Never waits and never gives null here, unlike OpenCard, which waits for a card to be
	 * inserted.
	 */
	public static SmartCard waitForCard(CardRequest request) throws CardTerminalException {
		return new SmartCard(request.terminal);
	}

	public <T> T getCardService(Class<T> type, boolean block) {
		return type.cast(new SmartCardHSMCardService(terminal.getCard()));
	}

}
