/*
 * Checked exception raised when swiped data is empty or does not match the expected track layout.
 */
package com.nornevo.android.card;

@SuppressWarnings("serial")
public class CardReadException extends Exception {
	public CardReadException(String message) {
		super(message);
	}

}
