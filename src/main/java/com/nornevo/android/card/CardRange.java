/*
 * One row of the brand table: the leading digits a number must start with, the brand they map to,
 * the exact digit count required, and whether the Luhn checksum applies.
 */
package com.nornevo.android.card;

public class CardRange {
	protected String prefix;
	protected CardBrand brand;
	protected short length;
	protected boolean checksumRequired;

	public CardRange(String prefix, CardBrand brand, short length, boolean checksumRequired) {
		this.prefix = prefix;
		this.brand = brand;
		this.length = length;
		this.checksumRequired = checksumRequired;
	}

	public CardBrand getBrand() {
		return brand;
	}

	public boolean isChecksumRequired() {
		return checksumRequired;
	}

	public short getLength() {
		return length;
	}

	public String getPrefix() {
		return prefix;
	}

}
