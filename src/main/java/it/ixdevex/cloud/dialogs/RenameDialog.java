/*
 * Edits a file's name and renames the file by moving it to the new name on a background thread.
 * The text field starts with the current name, and the OK button (dialog_button3) stays disabled
 * while the text is empty or equal to that name. On submit, all three buttons and the text field
 * are disabled so the rename cannot start twice. When the task finishes, the dialog is dismissed,
 * the caller's onPostExecute runnable runs, and an error dialog follows for any result other than
 * OK.
 */
package it.ixdevex.cloud.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;

public class RenameDialog extends EditTextDialog {

    private static final int OK = 0;
    /**
     * Here this code marks a rename whose target name already exists.
     */
    private static final int DIRECTORY_ALREADY_EXISTS = 2;
    private static final int UNKNOWN_ERROR = -1;
    private File file;
    private Runnable onPostExecute;

    public RenameDialog(File file, Context context, Runnable onPostExecute) {
        super(context);
        this.file = file;
        this.onPostExecute = onPostExecute;
    }

    @Override
    protected void onEditTextCreated(final EditText editText, final Dialog dialog) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                View okButton = dialog.findViewById(R.id.dialog_button3);
                setOkButtonEnabled(s, okButton);
            }
        });

        // Only prefills when the field is empty, so text already present is kept.
        if (editText.getText().toString().isEmpty()) {
            editText.setText(file.name());
        }

        // Sets the initial state because the watcher only fires on later changes; with the name
        // prefilled, OK starts disabled.
        setOkButtonEnabled(editText.getText(), dialog.findViewById(R.id.dialog_button3));

        addFilter(new DisableSpecialCharacters(), editText);
    }

    private void setOkButtonEnabled(Editable s, View okButton) {
        // Compares the untrimmed text while the rename trims it; for example "report " against the
        // name "report" enables OK.
        okButton.setEnabled(!s.toString().isEmpty() && !s.toString().equals(file.name()));
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(R.string.browser_rename);
    }

    @Override
    protected SubmitDialog submitDialog() {
        return new SubmitDialog() {
            @Override
            protected void exec(final Dialog dialog) {
                final EditText editText = (EditText) dialog.findViewById(R.id.edittext_dialog_textEdit);
                disableButtons(dialog);
                // Blocks further edits, since doInBackground reads this field's text later.
                dialog.findViewById(R.id.edittext_dialog_textEdit).setFocusable(false);

                new AsyncTask<File, Void, Integer>() {
                    @Override
                    protected void onPostExecute(Integer result) {
                        dialog.dismiss();
                        // Runs on success and on failure, before any error dialog is built.
                        RenameDialog.this.onPostExecute.run();

                        final int title = R.string.rename_error_title;
                        // Starts as the generic message; only DIRECTORY_ALREADY_EXISTS swaps in
                        // the conflict message.
                        int message = R.string.rename_error_generic;
                        if (result != OK) {
                            if (result == DIRECTORY_ALREADY_EXISTS) {
                                message = R.string.rename_error_conflict;
                            }

                            new CloudDialogBuilder(getContext()).setSecondButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setTitle(title).setMessage(message).show();
                        }
                    }

                    @Override
                    protected Integer doInBackground(File... params) {
                        try {
                            // Reads the trimmed text when the task runs; params[0] is the file
                            // passed to execute.
                            String newName = editText.getEditableText().toString().trim();
                            params[0].move(newName);
                        } catch (FileSystemException e) {
                            CloudLog.d(this, "Exception renaming file: ", e);
                            if (e instanceof FileSystemException.DestinationAlreadyExistsException) {
                                return DIRECTORY_ALREADY_EXISTS;
                            } else {
                                return UNKNOWN_ERROR;
                            }
                        } catch (OperationAbortedException e) {
                            CloudLog.d(this, "Exception renaming file: ", e);
                        }

                        return OK;
                    }

                }.execute(file);

            }

            // Disables all three dialog buttons so the rename cannot be submitted or cancelled
            // again while it runs.
            private void disableButtons(final Dialog dialog) {
                preventMultipleClick(dialog.findViewById(R.id.dialog_button3));
                preventMultipleClick(dialog.findViewById(R.id.dialog_button2));
                preventMultipleClick(dialog.findViewById(R.id.dialog_button1));
            }

            private void preventMultipleClick(View button) {
                button.setEnabled(false);
                button.setClickable(false);
            }
        };
    }


}
