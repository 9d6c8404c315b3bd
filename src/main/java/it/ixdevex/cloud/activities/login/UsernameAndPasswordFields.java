/*
 * Adapts the login form's two text fields and its save checkbox to UpdateUsernameAndPassword and
 * GetAccount. This lets LoginService fill and read the form without touching the views.
 */
package it.ixdevex.cloud.activities.login;

import android.widget.CheckBox;
import android.widget.EditText;

import it.ixdevex.cloud.domain.Account;

///////////////////////////////////////////////////////////////////////////
// UsernameAndPasswordFields
///////////////////////////////////////////////////////////////////////////

public class UsernameAndPasswordFields implements UpdateUsernameAndPassword, GetAccount {
    private final EditText usernameEdit;
    private final EditText passwordEdit;
    private final CheckBox saveCredentials;

    public UsernameAndPasswordFields(EditText usernameEdit, EditText passwordEdit, CheckBox saveCredentials) {
        this.usernameEdit = usernameEdit;
        this.passwordEdit = passwordEdit;
        this.saveCredentials = saveCredentials;
    }

    @Override
    public void update(String username, String password, boolean saveUsernameAndPassword) {
        usernameEdit.setText(username);
        passwordEdit.setText(password);
        // The flag sets the checkbox, which later decides whether a successful login is saved.
        saveCredentials.setChecked(saveUsernameAndPassword);
    }

    ///////////////////////////////////////////////////////////////////////////
    // GetAccount
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Account account() {
        // A new Account is built from the fields' current text on every call, so edits made after
        // the call do not change it.
        return new Account(usernameEdit.getText().toString(), passwordEdit.getText().toString());
    }
}
