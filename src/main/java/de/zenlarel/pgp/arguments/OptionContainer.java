package de.zenlarel.pgp.arguments;

/**
 * Class to contain every kind of option for a smaller list of parameters for functions to get and set them.
 */
public class OptionContainer {

	/**
	 * Every option stays null until its setter is called, so callers must check for null before
	 * use.
	 */
	OutputOption outopt = null;
	FileOption fileopt = null;
	IDOption idopt = null;
	PinOption pinopt = null;
	KeyOption keyopt = null;
	/**
	 * The reader option follows the same rule and is null unless a --reader argument was set.
	 */
	ReaderOption readeropt = null;
	
	/**
	 * OutputOption specifies the resulting output
	 * @param outopt
	 */
	public void setOutputOption(OutputOption outopt) {
		this.outopt = outopt;
	}
	
	/**
	 * Getter to get the OutputOption.
	 * @return an OutputOption object
	 */
	public OutputOption getOutputOption() {
		return this.outopt;
	}
	
	/**
	 * FileOption specifies the file to be signed/ verified.
	 * @param fileopt
	 */
	public void setFileOption(FileOption fileopt) {
		this.fileopt = fileopt;
	}
	
	/**
	 * Getter to get the FileOption.
	 * @return a FileOption object
	 */
	public FileOption getFileOption() {
		return this.fileopt;
	}
	
	/**
	 * IDOption is a specifier for the keys to be used.
	 * @param idopt
	 */
	public void setIDOption(IDOption idopt) {
		this.idopt = idopt;
	}
	
	/**
	 * Getter to get the IDOption.
	 * @return an IDOption object
	 */
	public IDOption getIDOption() {
		return this.idopt;
	}
	
	/**
	 * PinOPtion specifies the pin.
	 * @param pinopt
	 */
	public void setPinOption(PinOption pinopt) {
		this.pinopt = pinopt;
	}
	
	/**
	 * Getter to get the PinOption.
	 * @return a PinOption object
	 */
	public PinOption getPinOption() {
		return this.pinopt;
	}
	
	/**
	 * KeyOption adds the name for an existing key to be used for signing.
	 * @param keyopt
	 */
	public void setKeyOption(KeyOption keyopt) {
		this.keyopt = keyopt;
	}
	
	/**
	 * Getter to get the KeyOption.
	 * @return a KeyOption object
	 */
	public KeyOption getKeyOption() {
		return this.keyopt;
	}
	
	/**
	 * Setter to set ReaderOption.
	 * @param readeropt
	 */
	public void setReaderOption(ReaderOption readeropt) {
		this.readeropt = readeropt;
	}
	
	/**
	 * Getter to get a ReaderOption.
	 * @return a ReaderOption object
	 */
	public ReaderOption getReaderOption() {
		return this.readeropt;
	}
	
	
	
}
