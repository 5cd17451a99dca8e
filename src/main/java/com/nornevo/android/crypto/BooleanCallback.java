package com.nornevo.android.crypto;

public interface BooleanCallback {
	public void onResult(Boolean result);
}
