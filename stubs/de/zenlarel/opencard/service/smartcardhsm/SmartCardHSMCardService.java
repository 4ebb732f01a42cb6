/*
 * Stand-in for the SmartCard-HSM's card service, the device's own software: the card is a PKCS#12
 * file, and verifying the PIN opens it as the session that SmartCardHSMProvider works on.
 */
package de.zenlarel.opencard.service.smartcardhsm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import opencard.core.service.CardServiceException;

public class SmartCardHSMCardService {

	private final File card;
	private KeyStore session;
	private char[] pin;

	public SmartCardHSMCardService(File card) {
		this.card = card;
	}

	/**
	 * Unlike a real card, this one has no retry counter, so wrong PINs never block it.
	 */
	public void verifyPassword(String pin) throws CardServiceException {
		try (InputStream in = new FileInputStream(card)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pin.toCharArray());
			this.session = ks;
			this.pin = pin.toCharArray();
		} catch (IOException | GeneralSecurityException e) {
			throw new CardServiceException(e.getCause() instanceof UnrecoverableKeyException ? "Wrong PIN" : e.getMessage());
		}
	}

	/**
	 * The opened card, or null while no PIN is verified.
	 */
	public KeyStore getSession() {
		return session;
	}

	/**
	 * The verified PIN, which opens the card's keys.
	 */
	public char[] getPin() {
		return pin;
	}

}
