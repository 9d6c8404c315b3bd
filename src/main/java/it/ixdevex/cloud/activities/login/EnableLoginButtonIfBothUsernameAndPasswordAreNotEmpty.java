/*
 * A TextWatcher meant to be shared by the username and password fields. Any edit in either field
 * re-checks the whole account that GetAccount builds from both, so the button follows the pair
 * rather than the field that changed.
 */
package it.ixdevex.cloud.activities.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Keeps the login button enabled only while both fields are filled. It reads the fields, not the
 * Editable, so Login may call afterTextChanged(null) to set the initial state.
 */
public class EnableLoginButtonIfBothUsernameAndPasswordAreNotEmpty implements TextWatcher {
	private final GetAccount usernameAndPasswordFields;
	private final Button loginButton;

	public EnableLoginButtonIfBothUsernameAndPasswordAreNotEmpty(GetAccount usernameAndPasswordFields, Button loginButton) {
		this.usernameAndPasswordFields = usernameAndPasswordFields;
		this.loginButton = loginButton;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Account.isValid needs both strings to be non-null and non-empty. The Editable argument
		// is never read.
		loginButton.setEnabled(usernameAndPasswordFields.account().isValid());
	}
}
