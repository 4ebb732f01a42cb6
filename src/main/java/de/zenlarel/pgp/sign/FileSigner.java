/*
 * Produces an ASCII-armoured OpenPGP signed message for one file, using a key held on the card.
 * signFile reads the file into memory, loads the card key store through the given provider, and
 * fetches the entry for the alias. It derives the OpenPGP algorithm and key ID from that entry. It
 * then writes a ZLIB-compressed packet holding a one-pass header, the file as literal data and the
 * SHA-256 signature, buffering the armoured text and writing it to the output file at the end.
 */
package de.zenlarel.pgp.sign;

import de.zenlarel.pgp.arguments.FileOption;
import de.zenlarel.pgp.arguments.IDOption;
import de.zenlarel.pgp.arguments.KeyOption;
import de.zenlarel.pgp.arguments.OutputOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPPrivateKey;

/**
 * 
 * Signs a given file with the given Smartcard key
 * 
 */
public class FileSigner {

	private String alias;
	private File toSign;
	private File output;
	private String userid;

	public FileSigner(KeyOption ko, OutputOption oo, FileOption fo, IDOption io) {
		this.alias = ko.getValue();
		this.toSign = fo.getFile();
		this.output = oo.getFile();
		this.userid = io.getValue();
	}

	public void signFile(Provider prov) throws PGPException, ClassNotFoundException, IOException{
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		OutputStream out = new ArmoredOutputStream(baOut); 
		byte[] msg = Files.readAllBytes(toSign.toPath());
		KeyStore ks = null;
		// Each checked failure while loading the store is rethrown as an IOException with a
		// prefix, so callers only see IOException from this step.
		try {
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", prov);
			ks.load(null, null);
		} catch (CertificateException ce) {
			throw new IOException("Error certificate problem - " + ce.getMessage());
		} catch (KeyStoreException e) {
			throw new IOException("Error accessing the keystore - " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Error algorithm not implemented - " + e.getMessage());
		} catch (IOException e) {
			throw new IOException("Error input/outpu - " + e.getMessage());
		}

		System.out.println("Getting key for alias "+alias+"...");
		ProtectionParameter pp = new PasswordProtection(new char[0]);
		PrivateKeyEntry pkE = null;
		try {
			pkE = (PrivateKeyEntry) ks.getEntry(alias, pp);
		} catch (KeyStoreException kse) {
			throw new IOException("Error accessing the keystore on the SmartCard - " + kse.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new IOException("Error using the specified algorithm - " + nsae.getMessage());
		} catch (UnrecoverableEntryException uee) {
			throw new IOException("Error unable to get the entry - " + uee.getMessage());
		}
		// getEntry returns null when the card has no key of that alias.
		if (pkE == null) {
			throw new IOException("Error no key for alias " + alias);
		}
		Certificate c = pkE.getCertificate();
		String algo = pkE.getPrivateKey().getAlgorithm();
		int algorithm = -1;
		if (algo.contentEquals("RSA")) {
			algorithm = PublicKeyAlgorithmTags.RSA_GENERAL;
		} else if (algo.equals("EC")) {
			algorithm = PublicKeyAlgorithmTags.ECDSA;
		} else {
			out.close();
			throw new IOException("Unknown Key Algorithm: " + algo);
		}
		// A creation time of zero matches KeyManager, so the key ID used below equals the ID of
		// the public key it exports. Any other date gives a different ID, and verifiers would not
		// find the key.
		PGPPublicKey pgppk = new JcaPGPKeyConverter().setProvider(prov).getPGPPublicKey(algorithm, c.getPublicKey(), new Date(0));
		// The private key object comes from the card provider; only the key ID is taken from the
		// converted public key.
		PGPPrivateKey pgpprk = new JcaPGPPrivateKey(pgppk.getKeyID(), pkE.getPrivateKey());

		System.out.println("Generate Signature...");
		// The signature itself runs in the card provider, while digests come from the provider
		// registered as "BC". SHA-256 is used for both RSA and EC keys.
		PGPSignatureGenerator pgpsg = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(algorithm, HashAlgorithmTags.SHA256).setProvider(prov).setDigestProvider("BC"));
		pgpsg.init(PGPSignature.BINARY_DOCUMENT, pgpprk);

		PGPSignatureSubpacketGenerator sig = new PGPSignatureSubpacketGenerator();
		// The signer's user ID goes into the hashed area as a non-critical subpacket, so the
		// signature covers it.
		sig.setSignerUserID(false, this.userid);
		pgpsg.setHashedSubpackets(sig.generate());

		System.out.println("Compress data...");
		PGPCompressedDataGenerator pgpcdg = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
		// The order inside the compressed stream is fixed. The one-pass header must precede the
		// literal data and the signature must follow it, so a reader can hash while parsing.
		BCPGOutputStream bOut = new BCPGOutputStream(pgpcdg.open(out));
		pgpsg.generateOnePassVersion(false).encode(bOut);

		PGPLiteralDataGenerator pgpldg = new PGPLiteralDataGenerator();
		// The literal packet carries the file name and byte count; its date is the time of
		// signing, not the file's modification time.
		OutputStream lOut = pgpldg.open(bOut, PGPLiteralData.BINARY, toSign.getName(), msg.length, new Date());

		for (byte b : msg) {
			lOut.write(b);
			pgpsg.update(b);
		}
		// Streams are finished from the inside out: literal data first, then the signature is
		// encoded, then compression and armour are closed. Each layer is complete before the layer
		// around it ends.
		lOut.close();
		pgpldg.close();
		pgpsg.generate().encode(bOut);
		pgpcdg.close();
		out.close();
		System.out.println("Writing signed data to "+output.getName()+"...");
		PrintWriter pw = new PrintWriter(new FileWriter(output));
		pw.write(baOut.toString());
		pw.close();
	}

}
