/*
 * Card brands that the validator can report, each carrying a readable name that getDisplayName
 * returns for display.
 */
package com.nornevo.android.card;

public enum CardBrand {

	AMERICAN_EXPRESS("American Express"), AUSTRALIAN_BANKCARD(
			"Australian Bankcard"), DISCOVER("Discover"), DINERS(
			"Diners Club/Carte Blanche"), ENROUTE(
			"enRoute"), JAPANESE_CREDIT_BUREAU("Japanese Credit Bureau"), MASTERCARD(
			"Mastercard"), VISA("Visa");

	private final String displayName;

	CardBrand(String s) {
		this.displayName = s;
	}

	public String getDisplayName() {
		return displayName;
	}

}
