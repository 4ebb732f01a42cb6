package de.zenlarel.pgp.util;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.zenlarel.pgp.arguments.ReaderOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * 
 * builds on OpenCard to handle Smartcard-Related Tasks
 * 
 *
 */
public class SmartCardUtils {

	/**
	 * lets the user choose from the Smartcards available.
	 * 
	 * @param reader the reader named by --reader, taken without asking, or null
	 * @return The Smartcard the user has chosen
	 */
	private static CardTerminal chooseSmartCard(ReaderOption reader) {
		// The reader is left open because closing it would also close System.in.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			// OpenCard must be started before the terminal registry is used. Any startup failure
			// ends the process.
			SmartCard.startup();
		} catch (OpenCardPropertyLoadingException e) {
			System.out.println("Properties cant be loaded - " + e.getMessage());
			System.exit(1);
		} catch (ClassNotFoundException e) {
			System.out.println("Classes to start SmartCard not found - " + e.getMessage());
			System.exit(1);
		} catch (CardTerminalException | CardServiceException e) {
			System.out.println("Error while communicating with SmartCard - " + e.getMessage());
			System.exit(1);
		}
		CardTerminalRegistry ctr = CardTerminalRegistry.getRegistry();
		ArrayList<CardTerminal> terms = Collections.list(ctr.getCardTerminals());
		if (reader != null) {
			for (CardTerminal term : terms) {
				if (term.getName().equals(reader.getValue())) {
					return term;
				}
			}
			System.out.println("No card reader named " + reader.getValue());
			return null;
		}
		System.out.println("Choose the number of the SmartCard: \n");
		
		// With exactly one terminal, it is chosen without reading input.
		if(terms.size() == 1) {
			return terms.get(0);
		}
		
		for(int i=0; i<terms.size(); i++) {
			System.out.println((i+1) + ": " + terms.get(i).getName());
		}
		System.out.print(">>>");
		String input = null;
		try {
			input = in.readLine();
		} catch (IOException e) {
			System.out.println("IOError while reading from command line - " + e.getMessage());
			System.exit(1);
		}
		int sct = -1;
		try {
			// The user types a 1-based number. Non-numeric or out-of-range input returns null
			// instead of asking again.
			sct = Integer.parseInt(input);
		} catch (NumberFormatException nfe) {
			System.out.print("Input must be the number!");
			return null;
		}
		if (sct < 1 || sct > terms.size()) {
			System.out.print("Input must be the number!");
			return null;
		}
		// Converts the 1-based choice to a list index; for example, input 2 selects terms.get(1).
		return terms.get(sct - 1);
	}

	/**
	 * tries to get the Smartcard the user has chosen form the method chooseSmartCard
	 * 
	 * @param reader the reader named by --reader, or null to choose one
	 * @return the SmartCard the user has chosen
	 * @throws CardTerminalException
	 */
	public static SmartCard getSmartCard(ReaderOption reader) throws CardTerminalException {
		CardTerminal ct = chooseSmartCard(reader);
		// Returns null when no valid terminal was chosen.
		if (ct == null) {
			return null;
		}
			CardRequest cr = new CardRequest(1, ct, SmartCardHSMCardService.class);
			// Blocks until the chosen terminal holds a card that SmartCardHSMCardService can
			// serve.
			return SmartCard.waitForCard(cr);
	}
}
