/*
 * Tests the card parsing rules against track 2 strings pushed through the audio-jack decoder. read
 * turns a track into a DecodeResult by recording a swipe of it with AudioMonitor, collecting the
 * first sample list posted on the main looper and decoding it. CreditMagParser and
 * CardSwipeData.decode take that result. CreditMagParser marks a bad track by leaving every field
 * empty, while CardSwipeData throws CardReadException for an unreadable track and
 * InvalidCardException for a number that fails its checks. TrackDataParser and CardValidator are
 * checked on their own for brand lookup and the Luhn check.
 */
package com.nornevo.android.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nornevo.android.crypto.CreditMagParser;

import java.util.ArrayList;
import java.util.List;

import magstripe.audio.reader.monitor.AudioMonitor;
import magstripe.audio.reader.monitor.decode.DecodeResult;
import magstripe.audio.reader.monitor.decode.DecoderBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card parsers' rules: track 2 format, Luhn check, expiry and service code, brand table. */
@RunWith(RobolectricTestRunner.class)
public class CardParsersTest {
    /**
     * Track layout: start sentinel, account, separator, YYMM expiry 3012 read as month 12 of 2030,
     * further digits, end sentinel.
     */
    private static final String VISA = ";4111111111111111=3012101123?";

    @Test
    public void creditMagParserReadsTheAccountAndTheYymmExpiry() {
        assertParsed(VISA, "4111111111111111", "12", "2030");
        // An empty expiry field is accepted: month and year stay empty while the account is still
        // read.
        assertParsed(";4111111111111111==101?", "4111111111111111", "", "");
        // A second separator right after the expiry still parses.
        assertParsed(";4111111111111111=3012=?", "4111111111111111", "12", "2030");
    }

    @Test
    public void creditMagParserClearsEverythingForABadTrack() {
        // In order: no track, no separator, a Luhn failure, a 20-digit account, a two-digit
        // expiry, a non-digit inside the expiry, nothing after the expiry, a non-digit in the
        // digits after it, and a non-digit before the end sentinel.
        String[] bad = {null, ";4111111111111111?", ";4111111111111112=3012101?", ";41111111111111111111=3012101?",
                ";4111111111111111=30?", ";4111111111111111=3<12101?", ";4111111111111111=3012?",
                ";4111111111111111=30121:1?", ";4111111111111111=3012101<?"};
        for (String track : bad) {
            assertParsed(track, "", "", "");
            // The raw track data is cleared as well, not only the parsed fields.
            assertEquals(track, "", new CreditMagParser(read(track)).trackData.toString());
        }
    }

    @Test
    public void cardSwipeDataChecksFormatChecksumAndBrand() throws Exception {
        CardSwipeData card = CardSwipeData.decode(read(VISA));
        assertEquals(List.of("4111111111111111", "12", "2030"),
                List.of(card.getAccountNumber(), card.getExpiryMonth(), card.getExpiryYear()));
        // This 15-digit number starting 2014 is accepted and returned unchanged.
        assertEquals("201400000000001", CardSwipeData.decode(read(";201400000000001=3012101?")).getAccountNumber());
        assertRejected(null, CardReadException.class);
        assertRejected(";4111111111111111?", CardReadException.class);
        // These digits end in 2 and fail Luhn. For 4111111111111111 the doubled and plain digits
        // sum to 30, and raising the last digit to 2 makes 31.
        assertRejected(";4111111111111112=3012101?", InvalidCardException.class);
        assertRejected(";9111111111111111=3012101?", InvalidCardException.class);
    }

    @Test
    public void trackDataParserFindsTheBrandOrNone() {
        assertEquals(CardBrand.VISA, new TrackDataParser(null, VISA).getBrand());
        assertNull(new TrackDataParser(null, ";4111111111111111?").getBrand());
        // A five-digit account yields no brand.
        assertNull(new TrackDataParser(null, ";41111=3012101?").getBrand());
    }

    @Test
    public void cardValidatorChecksLuhnAndMatchesPrefixAndLength() {
        // The dashes do not stop the Luhn check from passing.
        assertTrue(CardValidator.isLuhnValid("4111-1111-1111-1111"));
        assertFalse(CardValidator.isLuhnValid("4111111111111112"));
        // Prefix 36 is resolved by length: 14 digits give Diners and 16 digits give JCB.
        assertEquals(CardBrand.DINERS, CardValidator.getCardBrand("36000000000008"));
        assertEquals(CardBrand.JAPANESE_CREDIT_BUREAU, CardValidator.getCardBrand("3600000000000008"));
        assertEquals(CardBrand.AMERICAN_EXPRESS, CardValidator.getCardBrand("378282246310005"));
        assertEquals(CardBrand.DISCOVER, CardValidator.getCardBrand("6011111111111117"));
        assertEquals(CardBrand.MASTERCARD, CardValidator.getCardBrand("5555555555554444"));
        // Neither an unknown prefix nor a five-digit number has a brand, and both must throw
        // InvalidCardException.
        for (String number : new String[] {"9111111111111111", "41111"}) {
            try {
                CardValidator.getCardBrand(number);
                fail(number);
            } catch (Exception e) {
                assertTrue(e instanceof InvalidCardException);
            }
        }
    }

    private static void assertParsed(String track, String number, String month, String year) {
        // The track serves as the assertion message, so a failing case names its input.
        CreditMagParser parsed = new CreditMagParser(read(track));
        assertEquals(track, List.of(number, month, year),
                List.of(parsed.cardNumber.toString(), parsed.expMonth.toString(), parsed.expYear.toString()));
    }

    private static void assertRejected(String track, Class<? extends Exception> expected) {
        try {
            CardSwipeData.decode(read(track));
            fail(track);
        } catch (Exception e) {
            assertEquals(track, expected, e.getClass());
        }
    }

    /** What the audio-jack reader decodes when a card with this track 2 (null: a bad swipe) goes through it. */
    @SuppressWarnings("unchecked")
    private static DecodeResult read(String track) {
        // Collects every non-null sample list the monitor posts to the handler.
        List<List<Integer>> heard = new ArrayList<>();
        AudioMonitor monitor = new AudioMonitor(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.obj != null) heard.add((List<Integer>) message.obj);
            }
        });
        monitor.startRecording();
        // swipe feeds this track to the recording monitor, and idling the main looper then
        // delivers its messages to the handler before recording stops.
        AudioMonitor.swipe(track);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stopRecording();
        // The same decoder settings are used for every case. Only the first captured list is
        // decoded, so a swipe that posts nothing makes get(0) throw.
        DecoderBuilder decoder = new DecoderBuilder();
        decoder.setSmoothing(0.1);
        decoder.setMinLevelCoeff(0.1);
        return decoder.decode(heard.get(0));
    }
}
