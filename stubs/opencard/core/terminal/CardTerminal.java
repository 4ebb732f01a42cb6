/*
 * Stand-in for the OpenCard Framework's CardTerminal, which no registry serves: a card reader is
 * a PKCS#12 file NAME.p12, NAME is the reader's name and the file is the card in it.
 */
package opencard.core.terminal;

import java.io.File;

public class CardTerminal {

	private final File card;

	public CardTerminal(File card) {
		this.card = card;
	}

	public String getName() {
		return card.getName().replaceFirst("\\.p12$", "");
	}

	public File getCard() {
		return card;
	}

}
