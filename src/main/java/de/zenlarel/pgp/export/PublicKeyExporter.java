package de.zenlarel.pgp.export;

import de.zenlarel.pgp.arguments.IDOption;
import de.zenlarel.pgp.arguments.KeyOption;
import de.zenlarel.pgp.arguments.OutputOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPPrivateKey;

/**
 * Class to export a public key, meaning to write the public key to a file. In order to adhere to the PGP standard, the key is encoded in Base 64.
 */
public class PublicKeyExporter {
	
	private String alias;
	private File output;
	private String userID;
	
	/**
	 * 
	 * @param oo OutputOption
	 * @param ko KeyOption
	 * @param ido IDOption
	 */
	public PublicKeyExporter(OutputOption oo, KeyOption ko, IDOption ido) {
		// The key, ID and output options must all be non-null.
		this.alias = ko.getValue();
		this.userID = ido.getValue();
		this.output = oo.getFile();
	}
	
	/**
	 * Method to write the PublicKey to a file.
	 * 
	 * @param prov the SmartCard-HSM provider
	 * 
	 * @throws Exception
	 */
	public void writePublicKeyToFile(Provider prov) throws Exception {
		KeyStore ks = null;
		
		//load key store
		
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
		
		System.out.println("Getting key for alias " + this.alias + "...");
		
		PrivateKey privateKey = null;
	
		try {
			// A null password is passed, so access to the key rests on the provider and its
			// session.
			privateKey = (PrivateKey) ks.getKey(this.alias, null);
		} catch (KeyStoreException kse) {
			throw new IOException("Error accessing the keystore on the SmartCard-HSM - " + kse.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new IOException("Error using the specified algorithm - " + nsae.getMessage());
		} catch (UnrecoverableEntryException uee) {
			throw new IOException("Error unable to get the entry - " + uee.getMessage());
		}

		// Throws later at getPublicKey if the alias has no certificate.
		Certificate c = ks.getCertificate(this.alias);
        
		// getKey returns null when the card has no key of that alias.
		if (privateKey == null) {
			throw new IOException("Error no key for alias " + this.alias);
		}
		String algo = privateKey.getAlgorithm();
		int algorithm = -1;
		if (algo.contentEquals("RSA")) {
			algorithm = PGPPublicKey.RSA_GENERAL;
		} else if (algo.equals("EC")) {
			algorithm = PGPPublicKey.ECDSA;
		} else {
			throw new IOException("Unknown Key Algorithm: " + algo);
		}
		
		// A fixed creation date of 0 keeps the key ID and fingerprint the same on every export of
		// the same key.
		PGPPublicKey pgppk = new JcaPGPKeyConverter().setProvider(prov).getPGPPublicKey(algorithm, c.getPublicKey(), new Date(0));
		PGPPrivateKey pgpprk = new JcaPGPPrivateKey(pgppk.getKeyID(), privateKey);
		
		int hash = -1;
		
		
		// for hash function need to check algorithm and strength in order to use the correct hash function
		if (algo.equals("EC")) {
		
		// For EC the hash follows the curve size, for example 384 bits uses SHA-384, and all other
		// sizes use SHA-256.
		switch(pgppk.getBitStrength()) {
		
			case 384: hash = HashAlgorithmTags.SHA384;
					break;
			case 512: hash = HashAlgorithmTags.SHA512;
					break;
			default: hash = HashAlgorithmTags.SHA256;
					break;
			
		}
		} else {
			hash = HashAlgorithmTags.SHA256;
		}
		
		
		System.out.println("Adding user " + this.userID + " to public key...");
		
		PGPSignature pgps = null;
		
		try {
		// Signing is done on the card and hashing with the BC provider.
		PGPContentSignerBuilder pgpcsb = new JcaPGPContentSignerBuilder(pgppk.getAlgorithm(), hash).setProvider(prov).setDigestProvider("BC");
		PGPSignatureGenerator pgpsg = new PGPSignatureGenerator(pgpcsb);
		
		pgpsg.init(PGPSignature.DEFAULT_CERTIFICATION, pgpprk);
		
		// Self-signs the user ID with the card key to bind it to the public key.
		pgps = pgpsg.generateCertification(this.userID, pgppk);
		} catch (PGPException pgpe) {
			pgpe.printStackTrace();
			throw pgpe;
		}

		//Add User ID
		pgppk = PGPPublicKey.addCertification(pgppk, userID, pgps);
		
		//write public key to file
		System.out.println("Writing public key to " + output.getName() + "...");
		
		PrintWriter pw = null;
		
		try {
			
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// ASCII armor yields the Base64 text form of the key.
			ArmoredOutputStream aOut = new ArmoredOutputStream(bOut);
			
			pgppk.encode(aOut, true);
			
			// Closing the armored stream writes the armor footer, and it must come before the
			// bytes are read.
			aOut.close();
			
			String pk = new String(bOut.toByteArray());
			pw = new PrintWriter(new FileWriter(output), true);
			pw.write(pk);
			
			pw.close();
			bOut.close();
		} catch (IOException ioe) {
			throw new IOException("Error writing the public key - " + ioe.getMessage());
		} finally {
			// Closes the writer again in case the write failed part way through.
			try {pw.close();} catch (Exception f) {}
		}
		
		
		
	}
	
}
