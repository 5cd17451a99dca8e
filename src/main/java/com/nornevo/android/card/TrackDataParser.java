/*
 * Extracts the account number from a track 2 string during construction and looks up its brand in
 * CardValidator. Read and validation failures are printed and swallowed rather than thrown, so the
 * brand stays null when the track does not match or the number is rejected.
 */
package com.nornevo.android.card;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class TrackDataParser {

	private static String track1Pattern = "^%B[^\\^\\W]{0,19}\\^[^\\^]{2,26}\\^\\d{4}\\w{3}[^?]+\\?\\w?$";
	/**
	 * Same track 2 layout as CardSwipeData: account number, year, month and service code groups.
	 */
	private static Pattern track2Pattern = Pattern.compile("^;(\\d{0,19})=(\\d{0,2})(\\d{0,2})(\\w{0,3})[^?]+\\?");
	private String accountNumber = null;

	private String holderName = null;
	private CardBrand brand = null;

	static {
		Pattern.compile(track1Pattern);
	}

	/**
	 * Never throws for a bad read; check getBrand for null instead.
	 */
	public TrackDataParser(String track1, String track2) {
		try {
			parseTrack2(track2);
		} catch (CardReadException ex) {
			ex.printStackTrace();
		}
	}

	private void parseTrack2(String track2) throws CardReadException {
		Matcher m = track2Pattern.matcher(track2);
		if (!m.find()) {
			throw new CardReadException("Bad Read: Decoded data does not have correct format");
		}

		StringUtils.right(m.group(1), 4);

		this.accountNumber = m.group(1);
		String expiryYear = "20" + m.group(2);
		m.group(3);

		// getCardBrand throws the checked InvalidCardException through SneakyThrows, so a broad
		// catch is needed here. accountNumber is already set even when the brand lookup fails.
		try {
			this.brand = CardValidator.getCardBrand(this.accountNumber);
		} catch (Exception ice) {
			ice.printStackTrace();
		}
	}

	public String getHolderName() {
		return this.holderName;
	}

	public CardBrand getBrand() {
		return this.brand;
	}
}
