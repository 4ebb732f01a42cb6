/*
 * Drives Main.run end to end on the sample PKCS#12 card through the stubs, and checks each output
 * with Bouncy Castle against keys read straight from the same file. Captured standard output,
 * replaced standard input and the opencard.cards property are process-wide, so the hooks around
 * each test set them and restore them. The checks use the BC provider that Main.run registers.
 */
package de.zenlarel.pgp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.zenlarel.pgp.arguments.ReaderOption;
import de.zenlarel.pgp.key.KeyManager;
import de.zenlarel.pgp.util.SmartCardUtils;
import de.zenlarel.smartcardhsmprovider.SmartCardHSMProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRing;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPPrivateKey;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program through Main on the sample card, stubs/cards/reader1.p12.
 */
class MainTest {

	/**
	 * Opens both the sample card file in card() and the card through the program.
	 */
	private static final String PIN = "123456";
	private static final String USER = "Alice <alice@example.org>";

	@TempDir
	Path dir;

	private final PrintStream stdout = System.out;
	private final InputStream stdin = System.in;
	/**
	 * Collects everything printed during one test, across all its runs, so later contains checks
	 * also see earlier output.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		System.setOut(new PrintStream(printed, true));
	}

	@AfterEach
	void restore() {
		System.setOut(stdout);
		System.setIn(stdin);
		// Without clearing, the folder set by choosesReaderByNameOrNumber would stay in force for
		// later tests, which expect the default stubs/cards.
		System.clearProperty("opencard.cards");
	}

	private static int run(Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = args[i].toString();
		}
		return Main.run(strings);
	}

	private static KeyStore card() throws Exception {
		// Reads the card file directly, without the program, as the reference for its keys.
		KeyStore card = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of("stubs/cards/reader1.p12"))) {
			card.load(in, PIN.toCharArray());
		}
		return card;
	}

	/**
	 * The card key's public key as the program converts it, with creation time 0.
	 */
	private static PGPPublicKey cardKey(String alias, int algorithm) throws Exception {
		// An OpenPGP key ID depends on the creation time and the algorithm as well as the key
		// material, so IDs compare equal only when both sides use time 0 and the same algorithm
		// tag.
		return new JcaPGPKeyConverter().getPGPPublicKey(algorithm, card().getCertificate(alias).getPublicKey(), new Date(0));
	}

	@Test
	void signsFile() throws Exception {
		// Not valid UTF-8: the bytes are signed as they are.
		byte[] content = {(byte) 0xff, 0x00, (byte) 0xc3, 0x28, (byte) 0x80, 0x0a};
		Path file = Files.write(dir.resolve("file.txt"), content);
		Path signed = dir.resolve("file.asc");
		assertEquals(0, run("sign", "-k", "rsakey", "-i", USER, "-f", file, "-o", signed, "--pin", PIN));

		// The signed file is read as armour, then as a compressed packet holding, in this order, a
		// one-pass signature list, the literal data and the signature list.
		PGPCompressedData compressed = (PGPCompressedData) new JcaPGPObjectFactory(new ArmoredInputStream(Files.newInputStream(signed))).nextObject();
		JcaPGPObjectFactory objects = new JcaPGPObjectFactory(compressed.getDataStream());
		PGPOnePassSignature ops = ((PGPOnePassSignatureList) objects.nextObject()).get(0);
		byte[] opened = ((PGPLiteralData) objects.nextObject()).getInputStream().readAllBytes();
		assertArrayEquals(content, opened);
		// The signature is checked with the card's public key, converted independently from its
		// certificate.
		ops.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), cardKey("rsakey", PublicKeyAlgorithmTags.RSA_GENERAL));
		ops.update(opened);
		assertTrue(ops.verify(((PGPSignatureList) objects.nextObject()).get(0)));
	}

	@Test
	void exportsPublicKeys() throws Exception {
		// Map.of has no fixed iteration order; both aliases are checked either way, RSA with
		// RSA_GENERAL and EC with ECDSA.
		for (Map.Entry<String, Integer> entry : Map.of("rsakey", PublicKeyAlgorithmTags.RSA_GENERAL, "eckey", PublicKeyAlgorithmTags.ECDSA).entrySet()) {
			String alias = entry.getKey();
			Path exported = dir.resolve(alias + ".asc");
			assertEquals(0, run("export", "-k", alias, "-i", USER, "-o", exported, "--pin", PIN));

			PGPPublicKey key = new JcaPGPPublicKeyRing(new ArmoredInputStream(Files.newInputStream(exported))).getPublicKey();
			assertEquals(cardKey(alias, entry.getValue()).getKeyID(), key.getKeyID());
			assertEquals(USER, key.getUserIDs().next());
			// The certification on the user ID must use SHA-256 and must verify as a
			// self-signature over USER.
			PGPSignature certification = key.getSignaturesForID(USER).next();
			assertEquals(HashAlgorithmTags.SHA256, certification.getHashAlgorithm());
			certification.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
			assertTrue(certification.verifyCertification(USER, key));
		}
	}

	@Test
	void decryptsSignedAndEncryptedFile() throws Exception {
		byte[] content = "for the card's eyes only\n".getBytes();
		Path decrypted = dir.resolve("file.txt");
		// A file encrypted to the card's RSA key with an integrity packet decrypts back to the
		// original bytes.
		assertEquals(0, run("decrypt", "-k", "rsakey", "-f", encrypt(content, true), "-o", decrypted, "--pin", PIN));
		assertArrayEquals(content, Files.readAllBytes(decrypted));

		// Without an integrity packet nothing shows that the data is intact.
		assertEquals(1, run("decrypt", "-k", "rsakey", "-f", encrypt(content, false), "-o", decrypted, "--pin", PIN));
		// printed still holds the first run's output as well, but only the failed run is expected
		// to mention the integrity check.
		assertTrue(printed.toString().contains("integrity check"));
	}

	private Path encrypt(byte[] content, boolean integrityPacket) throws Exception {
		PGPPublicKey key = cardKey("rsakey", PublicKeyAlgorithmTags.RSA_GENERAL);
		// AES-256, with the integrity packet switched on or off as the caller asks.
		PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(integrityPacket).setProvider("BC"));
		generator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key).setProvider("BC"));
		PGPSignatureGenerator signer = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256).setProvider("BC"));
		// Signs with the private key read straight from the card file, so the decrypting run has a
		// real signature to process.
		signer.init(PGPSignature.BINARY_DOCUMENT, new JcaPGPPrivateKey(key, (PrivateKey) card().getKey("rsakey", PIN.toCharArray())));
		Path encrypted = Files.createTempFile(dir, "file", ".gpg");
		// As gpg --sign --encrypt writes it: a compressed packet with a one-pass signature, the
		// literal data and the signature.
		try (OutputStream out = generator.open(Files.newOutputStream(encrypted), new byte[4096]);
				OutputStream compressed = new PGPCompressedDataGenerator(PGPCompressedData.ZIP).open(out)) {
			// The one-pass header goes before the literal data, and the signature itself follows
			// after that data.
			signer.generateOnePassVersion(false).encode(compressed);
			// The literal stream is closed first so its packet is complete; the signature is
			// computed separately over content, the same bytes the literal packet holds.
			try (OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "file.txt", content.length, new Date())) {
				literal.write(content);
			}
			signer.update(content);
			signer.generate().encode(compressed);
		}
		return encrypted;
	}

	@Test
	void listsKeys() {
		assertEquals(0, run("list", "--pin", PIN));
		// The newline makes each match end at the alias, so a longer alias such as rsakey2 would
		// not satisfy it.
		assertTrue(printed.toString().contains("rsakey\n"));
		assertTrue(printed.toString().contains("eckey\n"));
	}

	@Test
	void refusesBadOptionsWrongPinAndUnknownKey() throws Exception {
		assertEquals(1, run("sign", "-k", "rsakey", "--key", "eckey", "-i", USER, "-f", "in", "-o", "out", "--pin", PIN));
		assertTrue(printed.toString().contains("Option --key given more than once"));
		assertEquals(1, run("export", "-k", "rsakey", "-o", "out", "--pin", PIN));
		assertTrue(printed.toString().contains("Missing option -i (--id)"));
		// 654321 does not open the card file, and the run is expected to report this as Wrong PIN.
		assertEquals(1, run("list", "--pin", "654321"));
		assertTrue(printed.toString().contains("Wrong PIN"));
		// pom.xml is an input file that exists in the working directory, so the failure comes from
		// the unknown alias.
		assertEquals(1, run("sign", "-k", "nokey", "-i", USER, "-f", "pom.xml", "-o", dir.resolve("out"), "--pin", PIN));
		assertTrue(printed.toString().contains("Error no key for alias nokey"));
		Path missing = dir.resolve("missing.txt");
		// A missing input fails inside the mode, and the message printed after the mode name
		// contains the file's path.
		assertEquals(1, run("sign", "-k", "rsakey", "-i", USER, "-f", missing, "-o", dir.resolve("out"), "--pin", PIN));
		assertTrue(printed.toString().contains("SIGN - " + missing));

		// Builds the same chain as Main.run directly on reader1, so that KeyManager can be called
		// on its own.
		SmartCardHSMCardService service = SmartCardUtils.getSmartCard(new ReaderOption("reader1")).getCardService(SmartCardHSMCardService.class, true);
		service.verifyPassword(PIN);
		KeyManager keys = new KeyManager(new SmartCardHSMProvider(service), PIN);
		// getPublicKey rejects an unknown alias with IllegalArgumentException; getPGPPublicKey
		// gives the same key ID as the reference converted with time 0.
		assertThrows(IllegalArgumentException.class, () -> keys.getPublicKey("nokey"));
		assertEquals(cardKey("eckey", PublicKeyAlgorithmTags.ECDSA).getKeyID(), keys.getPGPPublicKey("eckey").getKeyID());
	}

	@Test
	void choosesReaderByNameOrNumber() throws Exception {
		// Reader a holds no card that opens; only reader b lists keys.
		Files.write(dir.resolve("a.p12"), "no card".getBytes());
		Files.copy(Path.of("stubs/cards/reader1.p12"), dir.resolve("b.p12"));
		// The stubs' SmartCard now lists this folder instead of stubs/cards; its files sort as
		// a.p12 then b.p12, and a.p12 is not a key store.
		System.setProperty("opencard.cards", dir.toString());
		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		assertEquals(0, run("list", "--pin", PIN, "--reader", "b"));
		// Without --reader, the answer 2 is expected to pick b, the second reader in sorted order.
		System.setIn(new ByteArrayInputStream("2\n".getBytes()));
		assertEquals(0, run("list", "--pin", PIN));
	}

}
