/*
 * Caches an activity's EditText and TextView references by view id, fills a fixed set of them with
 * label and hint resources, and copies the registered TextViews' text to and from a Bundle. Views
 * must be registered, after the activity's layout is set, before bindLabels, the getters or
 * saveState can see them. Ids that were never registered are skipped by bindLabels.
 */
package com.nornevo.android.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.nornevo.android.R;

public class ViewRegistry {
	private Activity activity;
	private SparseArray<EditText> editViews;
	private SparseArray<TextView> textViews;

	public ViewRegistry(Activity activity) {
		this.activity = activity;
		
		textViews = new SparseArray<TextView>();
		editViews = new SparseArray<EditText>();
	}
	
	private void setEditLabel(Integer resourceId, Integer labelId, Integer hintId) {
		EditText editText = getEditText(resourceId);
		applyLabel(editText, labelId, hintId);
	}
	
	private void applyLabel(TextView textView, Integer labelId, Integer hintId) {
		if (textView == null) return;
		// A null id leaves the current text or hint as it is.
		if (labelId != null) textView.setText(labelId);
		if (hintId != null) textView.setHint(hintId);
	}

	/**
	 * Looks only in the TextView array; an EditText registered with registerEditText is not found
	 * here.
	 */
	private void setTextLabel(Integer resourceId, Integer labelId, Integer hintId) {
		TextView textView = getTextView(resourceId);
		applyLabel(textView, labelId, hintId);
	}
	
	public void registerEditText(int viewId) {
		if (viewId != 0) {
			try {
				// A missing view stores null. A view of another type throws ClassCastException on
				// assignment, which is caught and logged, so nothing is stored.
				EditText editText = activity.findViewById(viewId);
				editViews.put(viewId, editText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void registerTextView(int viewId) {
		if (viewId != 0) {
			try {
				TextView textView = activity.findViewById(viewId);
				textViews.put(viewId, textView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void bindLabels() {
		setEditLabel(R.id.view_amount, R.string.empty, R.string.label_amount_text);
		setTextLabel(R.id.view_card_number, R.string.empty, R.string.label_start_card_number);
		setTextLabel(R.id.view_exp_month, R.string.empty, R.string.label_expiration_month);
		setTextLabel(R.id.view_exp_year, R.string.empty, R.string.label_expiration_year);
		setTextLabel(R.id.view_zip, R.string.empty, R.string.label_zip);
		setTextLabel(R.id.view_cvv, R.string.empty, R.string.label_cvv);			
		setTextLabel(R.id.view_invoice_number, R.string.empty, null);			
		setTextLabel(R.id.view_description, R.string.empty, null);			
		setTextLabel(R.id.view_item_2_label, R.string.empty, null);			
		setEditLabel(R.id.view_item_2, R.string.empty, null);			
		setTextLabel(R.id.view_first_name, R.string.empty, null);			
		setTextLabel(R.id.view_last_name, R.string.empty, null);			
		setTextLabel(R.id.view_email, R.string.empty, null);			
	}
	
	public EditText getEditText(int viewId) {
		return editViews.get(viewId);
	}

	public TextView getTextView(int viewId) {
		return textViews.get(viewId);		
	}
	
	/**
	 * Keys are positions, not view ids: SparseArray orders values by ascending id, so restore
	 * matches save only when the same ids are registered. A null bundle or a null stored view
	 * throws NullPointerException, which is logged and stops the loop there.
	 */
	public void restoreState(Bundle savedInstanceState) {
		try {
			int length = textViews.size();
			for (int i = 0; i < length; ++i) {
				textViews.valueAt(i).setText(savedInstanceState.getCharSequence("ViewRegistry." + Integer.toString(i)));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same position keys that restoreState reads.
	 */
	public void saveState(Bundle outState) {
		try {
			int length = textViews.size();
			for (int i = 0; i < length; ++i) {
				outState.putCharSequence("ViewRegistry." + Integer.toString(i), textViews.valueAt(i).getText());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}		
	}	
}
