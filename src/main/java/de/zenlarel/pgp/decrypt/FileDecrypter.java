/*
 * Decrypts an OpenPGP public-key-encrypted file with an RSA private key held in a SmartCard-HSM
 * keystore and writes the literal data to the output file. The constructor copies the alias and
 * the two files out of the option objects. decryptFile then loads the keystore, fetches the entry
 * for the alias, and wraps its certificate key and private key as PGP keys. It parses the packet
 * stream, decrypts the first encrypted data object and pipes out the literal data it contains. The
 * integrity check runs only after the loop has read the whole plaintext.
 */
package de.zenlarel.pgp.decrypt;

import de.zenlarel.pgp.arguments.FileOption;
import de.zenlarel.pgp.arguments.KeyOption;
import de.zenlarel.pgp.arguments.OutputOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPPrivateKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.util.io.Streams;

/**
 * Class to decrypt a given file with a given keystore alias.
 */
public class FileDecrypter {
	
	/**
	 * Name of the keystore entry whose private key and certificate are used for decryption.
	 */
	private String alias;
	
	private File encrypted;
	private File output;

	/**
	 * Constructor
	 * @param ko KeyOption to pass the alias
	 * @param oo OutputOption
	 * @param fo FileOption to pass the encrypted file.
	 */
	public FileDecrypter(KeyOption ko, OutputOption oo, FileOption fo) {
		// All three options must be non-null, since each is dereferenced here.
		this.alias = ko.getValue();
		this.encrypted = fo.getFile();
		this.output = oo.getFile();
	}
	
	/**
	 * Method to actually decrypt the given file-
	 * @param prov is the Provider used for using the SmartCard-HSM.
	 * @throws ClassNotFoundException 
	 * @throws PGPException 
	 * @throws IOException 
	 */
	public void decryptFile(Provider prov) throws ClassNotFoundException, PGPException, IOException {
		KeyStore ks = null;
		
		//Load KeyStore
		try {
			ks = KeyStore.getInstance("SmartCardHSMKeyStore", prov);
			// Load gets no stream and no password.
			ks.load(null, null);
		} catch (CertificateException ce) {
			throw new IOException("Error certificate problem - " + ce.getMessage());
		} catch (KeyStoreException e) {
			throw new IOException("Error accessing the keystore - " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Error algorithm not implemented - " + e.getMessage());
		} catch (IOException e) {
			// Every load failure is rethrown as an IOException carrying only the original message,
			// so callers handle a single exception type.
			throw new IOException("Error input/output - " + e.getMessage());
		}
		
		System.out.println("Getting key for alias " + this.alias + "...");
		
		// An empty char array is passed as the password.
		KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(new char[0]);
		KeyStore.PrivateKeyEntry pkE = null;
	
		try {
			// A non-null entry that is not a PrivateKeyEntry makes this cast throw
			// ClassCastException.
			pkE = (KeyStore.PrivateKeyEntry) ks.getEntry(this.alias, pp);
		} catch (KeyStoreException kse) {
			throw new IOException("Error accessing the keystore on the SmartCard - " + kse.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			throw new IOException("Error using the specified algorithm - " + nsae.getMessage());
		} catch (UnrecoverableEntryException uee) {
			throw new IOException("Error unable to get the entry - " + uee.getMessage());
		}
		
		// getEntry returns null when the card has no key of that alias.
		if (pkE == null) {
			throw new IOException("Error no key for alias " + this.alias);
		}
		Certificate c = pkE.getCertificate();
		//TODO other other algorithms than RSA possible
		int algorithm = PGPPublicKey.RSA_GENERAL;
		// The creation time feeds the OpenPGP v4 fingerprint, so the key ID derived from it
		// changes from run to run. The decryption below passes this private key in directly and
		// never compares it to the recipient ID in the message.
		PGPPublicKey pgppk = new JcaPGPKeyConverter().setProvider(prov).getPGPPublicKey(algorithm, c.getPublicKey(), new Date());
		PGPPrivateKey pgpprk = new JcaPGPPrivateKey(pgppk.getKeyID(), pkE.getPrivateKey());
		InputStream in = new BufferedInputStream(new FileInputStream(this.encrypted));
		
		JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(in);
		PGPEncryptedDataList enc = null;
		
		// Picks the encrypted data list from the first object. A list is used as is, and
		// compressed data has its inner stream parsed as a list. Any other object, for example a
		// marker packet, is skipped and the next object is cast to a list, which throws if it is
		// not one.
		Iterator it = pgpF.iterator();
        Object o = it.next();

        //
        // the first object might be a PGP marker packet.
        //
        if (o instanceof PGPEncryptedDataList) {
            enc = (PGPEncryptedDataList)o;
        } else if (o instanceof PGPCompressedData) {
        	PGPCompressedData pgpcd = (PGPCompressedData) o;
        	InputStream is = pgpcd.getDataStream();
        	enc = new PGPEncryptedDataList(new BCPGInputStream(is));
        } else {
            enc = (PGPEncryptedDataList) it.next();
        }

        //
        // take the first encrypted data object, the private key comes from the SmartCard-HSM
        //
        it = enc.getEncryptedDataObjects();
        PGPPublicKeyEncryptedData pbe = null;

        pbe = (PGPPublicKeyEncryptedData)it.next();
        
        System.out.println("Setup decryption...");
        
        
        // The session key is unwrapped through prov with the card key, while the symmetric content
        // decryption is done by the "BC" provider, which must be registered.
        InputStream clear = pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(prov).setContentProvider("BC").build(pgpprk));
        JcaPGPObjectFactory plainFact = new JcaPGPObjectFactory(clear);
        Object message = null;
        
        // The loop ends when the factory has no further object and returns null.
        while ((message = plainFact.nextObject()) != null) {
        	if (message instanceof PGPCompressedData) {
        		PGPCompressedData cData = (PGPCompressedData) message;
        		// The loop reads on inside the compressed packet, so each of its inner objects is
        		// handled.
        		plainFact = new JcaPGPObjectFactory(cData.getDataStream());
        		message = plainFact.nextObject();
        	}
        	
        	if (message instanceof PGPLiteralData) {
        		System.out.println("Decrypting data...");
        		PGPLiteralData ld = (PGPLiteralData) message;
        		InputStream unc = ld.getInputStream();
        		// The output file is opened without append, so each literal packet truncates it
        		// and replaces what an earlier one wrote.
        		try (OutputStream fOut = new BufferedOutputStream(new FileOutputStream(this.output))) {
        			Streams.pipeAll(unc, fOut);
        		}
        		System.out.println("Data decrypted!");
        	} else if (message instanceof PGPSignatureList) {
	                PGPSignatureList sl = (PGPSignatureList) message;
	                Iterator<PGPSignature> sigs = sl.iterator();
	            while (sigs.hasNext()) {
	                PGPSignature sig = sigs.next();
	                // Signatures are written in binary packet form to standard output.
	                sig.encode(System.out);
	            }
        	} else if (message instanceof PGPOnePassSignatureList) {
                PGPOnePassSignatureList opsl = (PGPOnePassSignatureList) message;
                Iterator<PGPOnePassSignature> opsigs = opsl.iterator();
                int size = opsl.size();
                System.out.print("Size of signature List: " + size);
            while (opsigs.hasNext()) {
                PGPOnePassSignature opsig = opsigs.next();
                // Each one-pass signature is written ASCII-armored to standard output.
                opsig.encode(new ArmoredOutputStream(System.out));
            }
        } else {
                // Any other packet type stops decryption with the packet's class in the message.
                throw new PGPException("message is not a simple encrypted file - " + message.getClass());
        }
     
        }
        // The modification detection code at the end of the data shows whether the message is
        // intact. A message without one is refused.
        if (!pbe.isIntegrityProtected() || !pbe.verify()) {
        	// Reached when the data has no modification detection code or verify finds it does not
        	// match; verify depends on the data stream having been read to its end by the loop
        	// above.
        	throw new PGPException("Error the message failed its integrity check");
        }
        
    }
	
}
