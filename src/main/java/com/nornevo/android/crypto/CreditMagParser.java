/*
 * Validates a decoded track laid out as ';', card number, '=', YYMM, further fields and '?', and
 * splits out the card number, a two-digit month and a four-digit year. The constructor checks the
 * frame, then extractCardNumber, parseExpiry and parseDiscretionary run in turn on the shared
 * trackData. The first failed check calls clearFields, which leaves all four fields empty.
 * saveToBundle and fromBundle carry the fields across a Bundle.
 */
package com.nornevo.android.crypto;

import android.os.Bundle;

import magstripe.audio.reader.monitor.decode.DecodeResult;

public class CreditMagParser {
	public CharSequence trackData = "";
	public CharSequence cardNumber = "";
	public CharSequence expMonth = "";
	public CharSequence expYear = "";

	/**
	 * Each break in the do-while(false) block falls through to the clearFields call after it.
	 * Example: ';4111111111111111=25121010000?' yields cardNumber '4111111111111111', expYear
	 * '2025' and expMonth '12'.
	 */
	public CreditMagParser(DecodeResult result) {
		do {
			if (result == null || result.isFailed()) break;
			this.trackData = result.data;
			if (trackData == null) break;
			int length = trackData.length();
			if (length == 0) break;
			if (trackData.charAt(0) != ';') break;
			if (trackData.charAt(length - 1) != '?') break;
			int index = result.data.indexOf('=');
			if (index == -1) {
				clearFields();
				return;
			}
			if (!extractCardNumber(index)) return;
			parseExpiry(index);
			return;
		} while (false);
		clearFields();
	}
	
	/**
	 * Only fromBundle calls this; values for keys that are absent from the Bundle arrive as null,
	 * not empty.
	 */
	private CreditMagParser(CharSequence trackData, CharSequence cardNumber,
			CharSequence expMonth, CharSequence expYear) {
		super();
		this.trackData = trackData;
		this.cardNumber = cardNumber;
		this.expMonth = expMonth;
		this.expYear = expYear;
	}

	public void saveToBundle(Bundle bundle) {
		bundle.putCharSequence("CreditMagParser.TrackData", trackData);
		bundle.putCharSequence("CreditMagParser.CardNumber", cardNumber);
		bundle.putCharSequence("CreditMagParser.ExpMonth", expMonth);
		bundle.putCharSequence("CreditMagParser.ExpYear", expYear);
	}
	
	public static CreditMagParser fromBundle(Bundle bundle) {
		return new CreditMagParser(
				bundle.getCharSequence("CreditMagParser.TrackData"),
				bundle.getCharSequence("CreditMagParser.CardNumber"),
				bundle.getCharSequence("CreditMagParser.ExpMonth"),
				bundle.getCharSequence("CreditMagParser.ExpYear")
				);
	}
	
    /**
     * An empty sequence counts as all digits, so callers that need content check its length
     * separately.
     */
    private static boolean isDigits(final CharSequence str){
    		try {
	          final int len = str.length();
	          for(int i=0;i<len;i++)
	                  if(!Character.isDigit(str.charAt(i)))
	                          return false;
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    		}
          return true;
    }
     

    /**
     * Reversing puts the check digit at index 0; odd indexes are doubled, minus 9 when the double
     * exceeds 9. Example: '18' reversed is '81', and 8 + 2 = 10, so it passes.
     */
    public static boolean isValidLuhn(String acct){
        String ccNum = new StringBuffer(acct).reverse().toString();
    	// reversed
        int totalSum = 0;
        for (int i = 0 ; i < ccNum.length() ; i++){
            int currentDigit = Character.digit(ccNum.charAt(i) , 10);
            if (i%2 == 0) // none doubled
                 totalSum += currentDigit;
            else if(currentDigit < 5) // doubled but < 5
                  totalSum += currentDigit * 2;
            else // doubled and >= 5
              totalSum += (currentDigit * 2) -  9;
        }
        return (totalSum % 10 == 0) ;
   } // end luhn method


	private boolean extractCardNumber(int index) {
		// Extracts and validates the credit card number
		// Returns true if successful and all fields set accordingly
		// Returns false if failed and all fields reset

		try {
			cardNumber = trackData.subSequence(1, index);
			final int numLen = cardNumber.length();
	
			// ';=' gives an empty number here and is rejected; so is a number of more than 19
			// digits.
			if (
					(numLen == 0) ||
					(numLen > 19) ||
					(!isDigits(cardNumber)) ||
					(!isValidLuhn(cardNumber.toString()))
				) {
				clearFields();
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	
	private void parseExpiry(int equalSignIndex) {
		// Reads the YYMM expiration date that follows the separator, then checks the rest of the track

		expMonth = "";
		expYear = "";

		// A second separator right after the first: no expiration date
		if (trackData.charAt(equalSignIndex + 1) == '=') {
			parseDiscretionary(equalSignIndex + 2);
			return;
		}

		try {
			final int yymmIndex = equalSignIndex + 1;
			final int charsAfterEqualSign = trackData.length() - equalSignIndex - 1;

			// The count includes the closing '?', so '=251?' passes here and is then rejected by
			// the digit check on '251?'.
			if (charsAfterEqualSign < 4) {
				clearFields();
				return;
			}

			// Four digits in YYMM order
			final int expiryLength = 4;
			final int firstFourAfterIndex = yymmIndex + expiryLength;

			final CharSequence likelyExpiry = trackData.subSequence(yymmIndex, firstFourAfterIndex);
			if (!isDigits(likelyExpiry)) {
				clearFields();
				return;
			}

			expYear = "20" + likelyExpiry.subSequence(0, 2);
			expMonth = likelyExpiry.subSequence(2, 4);

			parseDiscretionary(firstFourAfterIndex);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
	}


	private void clearFields() {
		trackData = "";
		cardNumber = "";
		expMonth = "";
		expYear = "";
	}


	private void parseDiscretionary(int fromIndex) {
		if (trackData == null) return;
		final int len = trackData.length();

		// Nothing left after the expiration date: treat the track as invalid
		if (fromIndex >= len) {
			clearFields();
			return;
		}

		int toIndex = fromIndex + 3;	// Three-digit field
		if (trackData.charAt(fromIndex) == '=') {
			toIndex = fromIndex + 1;	// Separator in place of the three-digit field
		} else {
			// Example: ';18=2512?' arrives here at the '?' with one character left, so an expiry
			// followed directly by '?' is rejected.
			if (len - fromIndex < 3) {
				clearFields();
				return;
			}
			CharSequence serviceCode = trackData.subSequence(fromIndex, toIndex);
			if (!isDigits(serviceCode)) {
				clearFields();
				return;
			}
		}

		// Early exit if there's no more
		if (toIndex == len - 1) return;

		// Ending at len - 1 leaves out the closing '?'; only digits may come before it.
		CharSequence discretionaryData = trackData.subSequence(toIndex, len - 1);
		if (!isDigits(discretionaryData)) {
			clearFields();
			return;
		}
	}
}
