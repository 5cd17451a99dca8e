/*
 * Maps card numbers to brands with a static table of prefix, length and checksum rules built once
 * at class load. findRangeIndex finds the first row whose prefix the number starts with and whose
 * length equals the number's length. getCardBrand and verifyChecksum both build on that lookup.
 * Checked InvalidCardException is thrown through SneakyThrows.
 */
package com.nornevo.android.card;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

import lombok.SneakyThrows;

public class CardValidator {

	/**
	 * Rows must stay grouped by the first digit of their prefix in ascending order, because
	 * findRangeIndex stops at the first row with a greater first digit. Within a group, earlier
	 * rows win: a 14-digit "36…" hits the "36" Diners row, while a 16-digit "36…" falls to the "3"
	 * JCB row.
	 */
	protected static Object[] cardTable;

	static {
		LinkedList<CardRange> cards = new LinkedList<>();
		cards.add(new CardRange("1800", CardBrand.JAPANESE_CREDIT_BUREAU, (short) 15, true));
		cards.add(new CardRange("2014", CardBrand.ENROUTE, (short) 15, false));
		cards.add(new CardRange("2131", CardBrand.JAPANESE_CREDIT_BUREAU, (short) 15, true));
		cards.add(new CardRange("2149", CardBrand.ENROUTE, (short) 15, false));
		cards.add(new CardRange("300", CardBrand.DINERS, (short) 14, true));
		cards.add(new CardRange("301", CardBrand.DINERS, (short) 14, true));
		cards.add(new CardRange("302", CardBrand.DINERS, (short) 15, true));
		cards.add(new CardRange("303", CardBrand.DINERS, (short) 15, true));
		cards.add(new CardRange("304", CardBrand.DINERS, (short) 15, true));
		cards.add(new CardRange("305", CardBrand.DINERS, (short) 15, true));
		cards.add(new CardRange("34", CardBrand.AMERICAN_EXPRESS, (short) 15, true));
		cards.add(new CardRange("36", CardBrand.DINERS, (short) 14, true));
		cards.add(new CardRange("37", CardBrand.AMERICAN_EXPRESS, (short) 15, true));
		cards.add(new CardRange("38", CardBrand.DINERS, (short) 14, true));
		cards.add(new CardRange("39", CardBrand.DINERS, (short) 14, true));
		cards.add(new CardRange("3", CardBrand.JAPANESE_CREDIT_BUREAU, (short) 16, true));
		// Each row fixes one length, so Visa needs separate rows for 13 and 16 digits.
		cards.add(new CardRange("4", CardBrand.VISA, (short) 13, true));
		cards.add(new CardRange("4", CardBrand.VISA, (short) 16, true));
		cards.add(new CardRange("50", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("51", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("52", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("53", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("54", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("55", CardBrand.MASTERCARD, (short) 16, true));
		cards.add(new CardRange("56", CardBrand.AUSTRALIAN_BANKCARD, (short) 16, true));
		cards.add(new CardRange("6011", CardBrand.DISCOVER, (short) 16, true));
		cards.add(new CardRange("62", CardBrand.DISCOVER, (short) 16, true));
		cards.add(new CardRange("638", CardBrand.DISCOVER, (short) 16, true));
		cards.add(new CardRange("649", CardBrand.DISCOVER, (short) 16, true));
		cards.add(new CardRange("65", CardBrand.DISCOVER, (short) 16, true));
		CardValidator.cardTable = cards.toArray();
	}

	/**
	 * Walks from the rightmost digit, doubling every second digit. Characters that are not digits
	 * are skipped without flipping the alternation. An empty string sums to 0 and passes.
	 * "79927398713" sums to 70, so it is valid.
	 */
	public static boolean isLuhnValid(String acctNum) {
		final int MOD = 10;
		char[] digits = acctNum.toCharArray();
		int dlen = digits.length;
		boolean altFlag = false;
		int sum = 0;
		for (int idx = dlen - 1; idx >= 0; --idx) {
			int d = Character.digit(digits[idx], MOD);
			if (d < 0) {
				continue;
			}
			if (altFlag) {
				d <<= 1;
				// Doubled digits of 10 or more become the sum of their digits, e.g. 8 becomes 16,
				// then 7.
				if (d >= MOD)
					d -= (MOD - 1);
			}
			sum += d;
			altFlag = !altFlag;
		}
		return !(sum % MOD != 0);
	}

	protected static CardRange getCardRange(int index) {
		return (CardRange) cardTable[index];
	}

	/**
	 * Empty or null input fails at charAt and is reported as "Error processing card data" by the
	 * generic catch.
	 */
	@SneakyThrows
	protected static int findRangeIndex(String cardNumber) {
		try {
			// save possible matching Prefix indexes
			LinkedList<Integer> idxList = new LinkedList<>();
			char firstDigit = cardNumber.charAt(0);
			for (int index = 0; index < cardTable.length; index++) {
				String prefix = getCardRange(index).getPrefix();
				char firstPrefixDigit = prefix.charAt(0);
				// Rows whose first digit is lower are skipped; the first higher one ends the scan,
				// which relies on the table order.
				if (firstPrefixDigit < firstDigit) {
					continue;
				} else if (firstPrefixDigit > firstDigit) {
					break;
				}
				if (cardNumber.startsWith(prefix)) {
					idxList.add(index);
				}
			}
			// No row's prefix matched.
			if (idxList.size() == 0) {
				throw new InvalidCardException("Invalid card number: bad prefix");
			}
			isLuhnValid(cardNumber);
			int actualLength = cardNumber.length();
			Iterator<Integer> li = idxList.listIterator();
			while (li.hasNext()) {
				int index = li.next();
				CardRange range = getCardRange(index);
				// Candidates are tried in table order, so the first one with a matching length
				// decides the brand.
				if (actualLength != range.getLength()) {
					continue;
				}
				return index;
			}
			throw new InvalidCardException("Invalid card number: Wrong number of digits");
		} catch (InvalidCardException e) {
			throw e;
		} catch (Exception e) {
			Log.e("", "Exception : " + e);
			throw new InvalidCardException("Error processing card data");
		}
	}

	/**
	 * Throws InvalidCardException, undeclared, when no row matches.
	 */
	public static CardBrand getCardBrand(String cardNumber) {
		return getCardRange(findRangeIndex(cardNumber)).getBrand();
	}

	@SneakyThrows
	protected static void verifyChecksum(String cardNumber) {
		CardRange range = getCardRange(findRangeIndex(cardNumber));
		if (!range.isChecksumRequired()) {
			return;
		}
		if (!isLuhnValid(cardNumber)) {
			throw new InvalidCardException("Invalid card number: Bad checksum");
		}
	}
}
