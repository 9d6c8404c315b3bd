/*
 * Toggles whether the password field shows its text, driven by a compound button's checked state.
 */
package it.ixdevex.cloud.activities.login;

import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;

public class ShowHidePassword implements CompoundButton.OnCheckedChangeListener {
    private final EditText passwordEdit;

    public ShowHidePassword(EditText passwordEdit) {
        this.passwordEdit = passwordEdit;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // setInputType replaces the whole input type, so the text class is combined with the
            // chosen variation each time.
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                    InputType.TYPE_CLASS_TEXT);
        } else {
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT);
        }
    }
}
