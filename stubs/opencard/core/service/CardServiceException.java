/*
 * Stand-in for the OpenCard Framework's CardServiceException, which no registry serves.
 */
package opencard.core.service;

public class CardServiceException extends Exception {

	public CardServiceException(String message) {
		super(message);
	}

}
