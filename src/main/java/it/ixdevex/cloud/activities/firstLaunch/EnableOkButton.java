/*
 * A TextWatcher that sets the given button's enabled state after every edit of the field it is
 * attached to.
 */
package it.ixdevex.cloud.activities.firstLaunch;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Keeps the OK button enabled only while the device name is not empty.
 */
public final class EnableOkButton implements TextWatcher {
	private final Button okButton;

	public EnableOkButton(Button okButton) {
		this.okButton = okButton;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This runs after each change, so deleting back to length 0 disables the button again. The
		// state before the first edit is not set here.
		okButton.setEnabled(s.length() > 0);
	}
}
