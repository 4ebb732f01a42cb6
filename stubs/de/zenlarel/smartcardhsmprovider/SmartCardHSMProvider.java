/*
 * Stand-in for the SmartCard-HSM's JCA provider, the device's own software. Its key store answers
 * from the card session that SmartCardHSMCardService opened; its signatures and cipher hand on to
 * Bouncy Castle's own implementations, computed with the card's keys.
 */
package de.zenlarel.smartcardhsmprovider;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMCardService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SmartCardHSMProvider extends Provider {

	public SmartCardHSMProvider(SmartCardHSMCardService card) {
		super("SmartCardHSM", "1.0", "Stand-in for the SmartCard-HSM provider");
		putService(new Service(this, "KeyStore", "SmartCardHSMKeyStore", CardKeyStore.class.getName(), null, null) {
			@Override
			public Object newInstance(Object param) {
				return new CardKeyStore(card);
			}
		});
		// Here signing and decryption run in software with the card's private key, unlike the
		// device, whose private keys never leave the card.
		Provider bc = new BouncyCastleProvider();
		for (String hash : new String[] {"SHA1", "SHA256", "SHA384", "SHA512"}) {
			handOn(bc, "Signature", hash + "withRSA");
			handOn(bc, "Signature", hash + "withECDSA");
		}
		handOn(bc, "Cipher", "RSA");
	}

	private void handOn(Provider bc, String type, String algorithm) {
		putService(new Service(this, type, algorithm, bc.getService(type, algorithm).getClassName(), null, null));
	}

	/**
	 * The card's keys and certificates; the card is read-only.
	 */
	private static class CardKeyStore extends KeyStoreSpi {

		private interface Question<T> {
			T ask(KeyStore session) throws KeyStoreException;
		}

		private final SmartCardHSMCardService card;

		CardKeyStore(SmartCardHSMCardService card) {
			this.card = card;
		}

		private <T> T ask(Question<T> question) {
			try {
				return question.ask(card.getSession());
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			if (card.getSession() == null) {
				throw new IOException("PIN not verified");
			}
		}

		/**
		 * A null or empty password uses the verified session; any other must open the key itself.
		 */
		@Override
		public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
			try {
				return card.getSession().getKey(alias, password == null || password.length == 0 ? card.getPin() : password);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return ask(session -> session.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return ask(session -> session.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return ask(session -> session.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return ask(KeyStore::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return ask(session -> session.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return ask(KeyStore::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return ask(session -> session.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return ask(session -> session.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return ask(session -> session.getCertificateAlias(cert));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("The card is read-only");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("The card is read-only");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("The card is read-only");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("The card is read-only");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("The card is read-only");
		}

	}

}
