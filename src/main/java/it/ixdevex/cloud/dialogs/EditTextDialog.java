/*
 * Base for dialogs that ask for one line of text. show builds a CloudDialogBuilder with the
 * edittext_dialog layout, Cancel in the first slot and OK in the third, and shows it as a retained
 * fragment tagged "editText". Subclasses supply the title and the SubmitDialog to run. They may
 * adjust the builder in onDialogCreating, or the text field in onEditTextCreated. OK starts
 * disabled and is enabled only while the text is non-empty; Enter also submits.
 */
package it.ixdevex.cloud.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixdevex.cloud.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class EditTextDialog {

	private Context context;

	public EditTextDialog(Context context) {
		this.context = context;
	}

	final class CancelOnClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			dialog.cancel();
		}
	}

	protected void onDialogCreating(CloudDialogBuilder builder) {

	}

	/**
	 * The context must be a SherlockFragmentActivity, because its fragment manager hosts the
	 * dialog; any other context fails the cast. onDialogCreating runs after the builder's own
	 * settings, so it can replace them. The creation listener runs on every build, so OK is
	 * disabled again each time.
	 */
	public void show() {
		final SubmitDialog submitDialog = submitDialog();
		CloudDialogBuilder editTextDialogBuilder = new CloudDialogBuilder(
				getContext())
				.setContent(R.layout.edittext_dialog)
				.setFirstButton(android.R.string.cancel, new CancelOnClick())
				.setThirdButton(android.R.string.ok, submitDialog)
				.setTitle(getTitle())
				.setOnDialogCreationCompletedListener(
						new CloudDialogBuilder.OnDialogCreatedListener() {

							@Override
							public void onDialogCreated(Dialog dialog) {
								dialog.findViewById(R.id.dialog_button3)
										.setEnabled(false);
								EditText editText = (EditText) dialog
										.findViewById(R.id.edittext_dialog_textEdit);
								editText.setOnKeyListener(new SubmitDialogOnEnter(
										submitDialog, dialog));
								editText.addTextChangedListener(new DisableOkButtonIfEditTextIsEmpty(
										dialog));
								onEditTextCreated(editText, dialog);
							}
						});
		onDialogCreating(editTextDialogBuilder);
		editTextDialogBuilder.showFragment(((SherlockFragmentActivity) context)
				.getSupportFragmentManager(), "editText");
	}

	/**
	 * Keeps the filters already on the text and appends the new one, so a limit set earlier still
	 * applies.
	 */
	protected void addFilter(InputFilter filter, EditText editText) {
		List<InputFilter> filters = new ArrayList<InputFilter>();
		filters.addAll(Arrays.asList(editText.getEditableText().getFilters()));
		filters.add(filter);
		editText.getEditableText().setFilters(
				filters.toArray(new InputFilter[0]));
	}

	protected Context getContext() {
		return context;
	}

	protected void onEditTextCreated(EditText editText, Dialog dialog) {

	}

	protected abstract CharSequence getTitle();

	protected abstract SubmitDialog submitDialog();

	final class SubmitDialogOnEnter implements View.OnKeyListener {

		private final SubmitDialog submitDialog;
		private final Dialog dialog;

		SubmitDialogOnEnter(SubmitDialog submitDialog, Dialog dialog) {
			this.submitDialog = submitDialog;
			this.dialog = dialog;
		}

		/**
		 * Fires only on key-up of Enter, so one press submits once. The dialog is dismissed before
		 * exec runs, whereas the OK button calls exec with the dialog still showing.
		 */
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
			boolean result = false;
			if (keyEvent.getAction() == KeyEvent.ACTION_UP
					&& keyCode == KeyEvent.KEYCODE_ENTER) {
				dialog.dismiss();
				submitDialog.exec(dialog);
				result = true;
			}
			return result;
		}
	}

	abstract class SubmitDialog implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int i) {
			exec((Dialog) dialog);
		}

		protected abstract void exec(Dialog dialog);
	}

	protected final class DisableOkButtonIfEditTextIsEmpty implements
			TextWatcher {

		private final Dialog dialog;

		DisableOkButtonIfEditTextIsEmpty(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			View okButton = dialog.findViewById(R.id.dialog_button3);
			okButton.setEnabled(s.length() > 0);
		}
	}
}
