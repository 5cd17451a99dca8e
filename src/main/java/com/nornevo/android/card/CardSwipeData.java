/*
 * Turns a decoded swipe into an account number and expiry by matching a track 2 layout, then
 * checks the number against CardValidator. decode rejects empty input, parses the fields, verifies
 * the checksum where the brand needs one and looks up the brand. A returned object therefore holds
 * a number with a known prefix and length. InvalidCardException can also escape decode without
 * being declared, because the validator methods use SneakyThrows.
 */
package com.nornevo.android.card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import magstripe.audio.reader.monitor.decode.DecodeResult;

public class CardSwipeData {

	/**
	 * Groups are the account number (up to 19 digits after ';'), two-digit year, two-digit month
	 * and up to three word characters; e.g. ";4111111111111111=2512101x?" gives 4111111111111111,
	 * 25 and 12.
	 */
	private static Pattern track2Pattern = Pattern.compile("^;(\\d{0,19})=(\\d{0,2})(\\d{0,2})(\\w{0,3})[^?]+\\?");

	private String accountNumber;
	private String expiryMonth;
	private String expiryYear;

	private DecodeResult rawData;

	public static CardSwipeData decode(DecodeResult rawData) throws CardReadException {
		CardSwipeData cardSwipeData = new CardSwipeData();
		cardSwipeData.rawData = rawData;

		cardSwipeData.checkNotEmpty();
		cardSwipeData.parseFields();
		CardValidator.verifyChecksum(cardSwipeData.accountNumber);

		CardValidator.getCardBrand(cardSwipeData.accountNumber);

		return cardSwipeData;
	}

	protected void checkNotEmpty() throws CardReadException {
		if (rawData.isEmpty()) {
			throw new CardReadException("Bad Read: No data extracted");
		}
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	protected void parseFields() throws CardReadException {
		Matcher m = track2Pattern.matcher(rawData.data);
		if (!m.find()) {
			throw new CardReadException("Bad Read: Decoded data does not have correct format");
		}

		final String last4 = StringUtils.right(m.group(1), 4);

		this.accountNumber = m.group(1);
		// A year group of "25" becomes "2025"; an empty group leaves just "20".
		this.expiryYear = "20" + m.group(2);
		this.expiryMonth = m.group(3);
	}
}
