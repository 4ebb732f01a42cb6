/*
 * Wraps the card's key store for one PIN and hands out keys by alias, either as plain Java keys or
 * as Bouncy Castle OpenPGP keys. The constructor loads the store once. Every getter then checks
 * the alias, throwing IllegalArgumentException when it is absent, and reads the private key entry
 * with the stored PIN. Public halves come from the entry's certificate, and the OpenPGP forms use
 * a zero creation time, as FileSigner does, so both derive the same key ID.
 */
package de.zenlarel.pgp.key;

import de.zenlarel.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPPrivateKey;

public class KeyManager {

	private KeyStore ks;
	/**
	 * Kept as a String and turned into a fresh char array for each entry lookup, so every getter
	 * unlocks entries with the PIN given at construction.
	 */
	private String pin;
	private SmartCardHSMProvider provider;

	public KeyManager(SmartCardHSMProvider provider, String pin) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
		this.pin = pin;
		this.provider = provider;
		// The store type is looked up only in the given provider; a provider that doesn't offer
		// this type makes getInstance throw KeyStoreException.
		ks = KeyStore.getInstance("SmartCardHSMKeyStore",provider);
		// Loading with no stream and no password initialises the store from the provider rather
		// than from a file. It must happen before any alias or entry call, which otherwise throw
		// KeyStoreException.
		ks.load(null, null);
	}

	public PGPPublicKey getPGPPublicKey(String key) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, PGPException {
		if (!ks.containsAlias(key)) {
			throw new IllegalArgumentException("Given doesnt exist on the SmartCard");
		}
		ProtectionParameter pp = new PasswordProtection(pin.toCharArray());
		// The cast assumes the alias holds a private key entry; any other entry type ends in
		// ClassCastException.
		PrivateKeyEntry pkEntry = (PrivateKeyEntry)ks.getEntry(key, pp);
		// The algorithm tag follows the card key, RSA or EC. A fixed creation time of zero keeps the
		// OpenPGP fingerprint and key ID the same on every call, as when signing and exporting.
		int algorithm = pkEntry.getPrivateKey().getAlgorithm().equals("EC") ? PublicKeyAlgorithmTags.ECDSA : PublicKeyAlgorithmTags.RSA_GENERAL;
		return new JcaPGPKeyConverter().setProvider(provider).getPGPPublicKey(algorithm, pkEntry.getCertificate().getPublicKey(), new Date(0));
	}

	public PublicKey getPublicKey(String key) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		if (!ks.containsAlias(key)) {
			throw new IllegalArgumentException("Given doesnt exist on the SmartCard");
		}
		ProtectionParameter pp = new PasswordProtection(pin.toCharArray());
		PrivateKeyEntry pkEntry = (PrivateKeyEntry)ks.getEntry(key, pp);
		return pkEntry.getCertificate().getPublicKey();
	}

	public PrivateKey getPrivateKey(String key) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		if (!ks.containsAlias(key)) {
			throw new IllegalArgumentException("Given doesnt exist on the SmartCard");
		}
		ProtectionParameter pp = new PasswordProtection(pin.toCharArray());
		PrivateKeyEntry pkEntry = (PrivateKeyEntry)ks.getEntry(key, pp);
		return pkEntry.getPrivateKey();
	}
	
	public PGPPrivateKey getPGPPrivateKey(String key) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException, PGPException {
		if (!ks.containsAlias(key)) {
			throw new IllegalArgumentException("Given doesnt exist on the SmartCard");
		}
		// Both halves are fetched through the getters, each repeating the alias check and the
		// entry lookup.
		return new JcaPGPPrivateKey(getPGPPublicKey(key), getPrivateKey(key));
	}

	/**
	 * The list keeps the order in which the store enumerates the aliases; a store without entries
	 * gives an empty list, not null.
	 */
	public ArrayList<String> getKeyNames() throws KeyStoreException {
		Enumeration<String> en = ks.aliases();
		ArrayList<String> names = new ArrayList<String>();
		while (en.hasMoreElements()) {
			names.add(en.nextElement());
		}
		return names;
	}
}
