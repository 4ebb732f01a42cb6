/*
 * Turns the command line into a mode and options, checks that the mode's required options are
 * present, then chooses the card, verifies the PIN and runs the mode's worker with a provider
 * built on the card service. Argument errors print their message and the usage text, and later
 * exceptions print the mode and the message; both give status 1, and success gives 0.
 */
package de.zenlarel.pgp;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.zenlarel.pgp.arguments.AOption;
import de.zenlarel.pgp.arguments.FileOption;
import de.zenlarel.pgp.arguments.IDOption;
import de.zenlarel.pgp.arguments.KeyOption;
import de.zenlarel.pgp.arguments.Mode;
import de.zenlarel.pgp.arguments.Modes;
import de.zenlarel.pgp.arguments.OptionContainer;
import de.zenlarel.pgp.arguments.OutputOption;
import de.zenlarel.pgp.arguments.PinOption;
import de.zenlarel.pgp.arguments.ReaderOption;
import de.zenlarel.pgp.decrypt.FileDecrypter;
import de.zenlarel.pgp.export.PublicKeyExporter;
import de.zenlarel.pgp.key.KeyManager;
import de.zenlarel.pgp.sign.FileSigner;
import de.zenlarel.pgp.util.ArrayUtils;
import de.zenlarel.pgp.util.PinUtils;
import de.zenlarel.pgp.util.SmartCardUtils;
import de.zenlarel.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.Security;

import opencard.core.service.SmartCard;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Reads the command line, opens the SmartCard-HSM and runs the chosen mode.
 */
public class Main {

	private static final String USAGE = String.join("\n",
			"Usage: java -jar security.jar MODE [options] [--pin PIN] [--reader NAME]",
			"  sign    -k ALIAS -i USERID -f FILE -o OUTPUT",
			"  decrypt -k ALIAS -f FILE -o OUTPUT",
			"  export  -k ALIAS -i USERID -o OUTPUT",
			"  list");

	public static void main(String[] args) {
		// run returns the status instead of exiting, so MainTest can call it many times in one
		// JVM.
		System.exit(run(args));
	}

	/**
	 * Runs the program.
	 * @param args the command line
	 * @return the exit status
	 */
	public static int run(String[] args) {
		// Declared before the try because the second catch prints it; the first catch returns, so
		// mode is assigned whenever the second block runs.
		Mode mode;
		OptionContainer oc = new OptionContainer();
		try {
			if (args.length == 0) {
				throw new IllegalArgumentException("No mode given");
			}
			try {
				// valueOf needs the exact constant name, so upper-casing lets sign select SIGN; an
				// unknown name gets a clearer message.
				mode = new Mode(Modes.valueOf(args[0].toUpperCase()));
			} catch (IllegalArgumentException iae) {
				throw new IllegalArgumentException("Unknown mode " + args[0]);
			}
			String value;
			// The value is the argument right after the option; an absent option leaves its slot
			// in oc null.
			if ((value = getOptionValue(args, "-k", "--key")) != null) {
				oc.setKeyOption(new KeyOption(value));
			}
			if ((value = getOptionValue(args, "-i", "--id")) != null) {
				oc.setIDOption(new IDOption(value));
			}
			if ((value = getOptionValue(args, "-f", "--file")) != null) {
				oc.setFileOption(new FileOption(value));
			}
			if ((value = getOptionValue(args, "-o", "--output")) != null) {
				oc.setOutputOption(new OutputOption(value));
			}
			if ((value = getOptionValue(args, "--pin", "--pin")) != null) {
				oc.setPinOption(new PinOption(value));
			}
			if ((value = getOptionValue(args, "--reader", "--reader")) != null) {
				oc.setReaderOption(new ReaderOption(value));
			}
			Modes m = mode.getMode();
			// Per these four calls, SIGN needs -k, -i, -f and -o, DECRYPT needs -k, -f and -o,
			// EXPORT needs -k, -i and -o, and LIST needs none; options a mode does not need are
			// ignored.
			require(m != Modes.LIST, oc.getKeyOption(), "-k (--key)");
			require(m == Modes.SIGN || m == Modes.EXPORT, oc.getIDOption(), "-i (--id)");
			require(m == Modes.SIGN || m == Modes.DECRYPT, oc.getFileOption(), "-f (--file)");
			require(m != Modes.LIST, oc.getOutputOption(), "-o (--output)");
		} catch (IllegalArgumentException iae) {
			System.out.println(iae.getMessage());
			System.out.println(USAGE);
			return 1;
		}

		try {
			// addProvider does nothing when a provider of the same name is installed already, so
			// repeated runs add Bouncy Castle once.
			Security.addProvider(new BouncyCastleProvider());
			SmartCard sc = SmartCardUtils.getSmartCard(oc.getReaderOption());
			if (sc == null) {
				System.out.println("Error no SmartCard chosen");
				return 1;
			}
			// The --pin value wins; otherwise the PIN is asked for only now, after a card has been
			// chosen.
			String pin = oc.getPinOption() != null ? oc.getPinOption().getValue() : PinUtils.askForPin();
			SmartCardHSMCardService service = sc.getCardService(SmartCardHSMCardService.class, true);
			// A rejected PIN throws here and ends in the catch below, so no mode runs without a
			// verified PIN.
			service.verifyPassword(pin);
			SmartCardHSMProvider provider = new SmartCardHSMProvider(service);
			switch (mode.getMode()) {
			case SIGN:
				new FileSigner(oc.getKeyOption(), oc.getOutputOption(), oc.getFileOption(), oc.getIDOption()).signFile(provider);
				break;
			case DECRYPT:
				new FileDecrypter(oc.getKeyOption(), oc.getOutputOption(), oc.getFileOption()).decryptFile(provider);
				break;
			case EXPORT:
				new PublicKeyExporter(oc.getOutputOption(), oc.getKeyOption(), oc.getIDOption()).writePublicKeyToFile(provider);
				break;
			case LIST:
				new KeyManager(provider, pin).getKeyNames().forEach(System.out::println);
				break;
			}
		} catch (Exception e) {
			System.out.println("Error in mode " + mode + " - " + e.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * @return the argument after the option, or null when the option is not given
	 */
	private static String getOptionValue(String[] args, String shortName, String longName) {
		// Duplicates are checked first, so -k rsakey --key eckey is refused rather than letting
		// one value win.
		if (ArrayUtils.appearsMultipleTimes(args, shortName, longName)) {
			throw new IllegalArgumentException("Option " + longName + " given more than once");
		}
		int i = ArrayUtils.appearsAt(args, shortName);
		if (i < 0) {
			i = ArrayUtils.appearsAt(args, longName);
		}
		if (i < 0) {
			return null;
		}
		// The option was the last argument, with nothing after it.
		if (i + 1 >= args.length) {
			throw new IllegalArgumentException("Option " + longName + " needs a value");
		}
		return args[i + 1];
	}

	private static void require(boolean required, AOption option, String name) {
		if (required && option == null) {
			throw new IllegalArgumentException("Missing option " + name);
		}
	}

}
