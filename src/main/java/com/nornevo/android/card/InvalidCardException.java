/*
 * Checked exception for an account number that fits no prefix or length row, fails a required
 * checksum, or could not be processed.
 */
package com.nornevo.android.card;

@SuppressWarnings("serial")
public class InvalidCardException extends Exception {
	public InvalidCardException(String message) {
		super(message);
	}
}
