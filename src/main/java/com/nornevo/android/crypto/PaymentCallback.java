package com.nornevo.android.crypto;

import com.nornevo.android.model.SimcentIssuerResponse;
import com.nornevo.android.model.SimcentMSRCard;

import java.util.ArrayList;
import java.util.Map;

public interface PaymentCallback {
	public void disableInput();
	public void enableInput();
	public void onPaymentComplete();
	public void showToast(String message);
	public void updateStatus(boolean hasAudio, int resourceId);
	public void onCardSwiped(SimcentMSRCard result);
	public void showChoices(ArrayList<String> choices);
	public void startCardReader();
	public void showMessage(String string);
	public void showResponse(Map<String, String> result);
	public SimcentIssuerResponse submitTransaction(Map<String, String> params, String actionUrl);
	public void onDismiss2();
	public void onCancel2();
	public void resetForm();
	public void clearFields();
	public void hideProgress();
	public void showProgress();
	public void showReceipt();
}
