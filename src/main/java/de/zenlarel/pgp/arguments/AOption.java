package de.zenlarel.pgp.arguments;

/**
 * Abstract base of every option class: keeps the raw option argument.
 */
public abstract class AOption {
	
	private String value;
	
	/**
	 * Constructor
	 * @param value the raw option argument
	 */
	public AOption(String value) {
		// Kept exactly as given: no trimming, no null check.
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
}
