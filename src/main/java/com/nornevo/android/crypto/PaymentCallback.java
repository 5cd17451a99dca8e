/*
 * Callbacks through which a card reader flow reports device status, card events, chip and swipe
 * problems and the transaction outcome to its host. submitTransaction is the single member that
 * returns a value: the host answers the given EMV tag map and encrypted track 2 with an issuer
 * response.
 */
package com.nornevo.android.crypto;

import com.nornevo.android.model.SimcentIssuerResponse;
import com.nornevo.android.model.SimcentMSRCard;

import java.util.ArrayList;
import java.util.Map;

public interface PaymentCallback {
	public void onDeviceNotFound();
	public void onWaitingForCard();
	public void onDeviceConnected();
	public void onDeviceMessage(String message);
	public void onChipReadFailed(boolean canRetryChip, int attempts);
	public void onCardSwiped(SimcentMSRCard msrCard);
	public void onSelectApplication(ArrayList<String> applications);
	public void onDeviceReset();
	public void showMessage(String message);
	public void onReversalData(Map<String, String> declinedEmvTags);
	public SimcentIssuerResponse submitTransaction(Map<String, String> emvTags, String encTrack2);
	public void onBadSwipe();
	public void onTransactionDeclined();
	public void onCardNotDetected();
	public void onCardRemoved();
	public void onProcessing();
	public void onTransactionApproved();
	public void onDeviceDisconnected();
}
