/*
 * Asks for a name and creates that directory inside the adapter's current directory on a
 * background thread. Submitting appends the trimmed text to the current directory's full path,
 * starts an AsyncTask that calls mkdir, and dismisses the input dialog right away. When the task
 * ends, an error dialog appears for any result other than OK, and the adapter is reloaded in every
 * case. Special characters are filtered out of the input.
 */
package it.ixdevex.cloud.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemAdapter;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystemException;

public class MkDirDialog extends EditTextDialog {

    /**
     * Result codes passed from doInBackground to onPostExecute. Only DIRECTORY_ALREADY_EXISTS gets
     * its own message; PARENT_DIRECTORY_MISSING and UNKNOWN_ERROR both show the generic one.
     */
    private static final int OK = 0;
    private static final int PARENT_DIRECTORY_MISSING = 1;
    private static final int DIRECTORY_ALREADY_EXISTS = 2;
    private static final int UNKNOWN_ERROR = -1;
    private FileSystemAdapter adapter;
    /**
     * Captured once in the constructor, so the new directory goes where the browser was when the
     * dialog opened.
     */
    private Directory currentDirectory;

    private EditTextDialog.SubmitDialog submitDialog = new SubmitDialog() {

        @Override
        protected void exec(Dialog dialog) {
            final EditText editText = (EditText) dialog.findViewById(R.id.edittext_dialog_textEdit);

            // The name is appended directly, with no separator added; for example a fullPath of
            // "/docs/" and the input "  new " give "/docs/new".
            final String newDirectoryPath = currentDirectory.fullPath() + editText.getText().toString().trim();
            Directory directory = Directory.fromFullPath(newDirectoryPath, currentDirectory.fileSystem());
            new MKDirTask().execute(directory);

            // Dismissed before the task finishes; any failure is reported later through a separate
            // dialog.
            dialog.dismiss();
        }
    };

    private final class MKDirTask extends AsyncTask<Directory, Void, Integer> {
        @Override
        protected void onPostExecute(Integer result) {
            // For example, result 1 (parent missing) keeps the generic message because only code 2
            // replaces it.
            if (result != OK) {
                final int title = R.string.mkdir_error_title;
                int message = R.string.mkdir_error_generic;
                if (result == DIRECTORY_ALREADY_EXISTS) {
                    message = R.string.mkdir_error_directory_already_exists;
                }

                new CloudDialogBuilder(getContext()).setSecondButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle(title).setMessage(message).show();
            }

            // Runs after both success and failure, so the listing is refreshed either way.
            adapter.reload();
        }

        @Override
        protected Integer doInBackground(Directory... dirs) {

            // Stops at the first failure and returns its code, so later directories are not
            // attempted; exec passes just one.
            for (Directory directory : dirs) {
                try {
                    directory.mkdir();
                } catch (FileSystemException.ParentDirectoryMissingException e) {
                    return PARENT_DIRECTORY_MISSING;
                } catch (FileSystemException.DestinationAlreadyExistsException e) {
                    return DIRECTORY_ALREADY_EXISTS;
                } catch (FileSystemException e) {
                    return UNKNOWN_ERROR;
                }
            }
            return OK;
        }
    }

    private DialogInterface.OnClickListener cancelDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };


    public MkDirDialog(FileSystemAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
        this.currentDirectory = adapter.currentDirectory();
    }

    @Override
    protected void onDialogCreating(CloudDialogBuilder cloudDialogBuilder) {
        // First button cancels and third submits; the second is not set here.
        cloudDialogBuilder.setFirstButton(R.string.mkdir_dialog_button_cancel, cancelDialog);
        cloudDialogBuilder.setThirdButton(R.string.mkdir_dialog_button_ok, submitDialog);
        cloudDialogBuilder.setTitleIcon(R.drawable.ico_folder_dialog);
    }

    @Override
    protected void onEditTextCreated(EditText editText, Dialog dialog) {
        // Keeps special characters out of the new directory name.
        addFilter(new DisableSpecialCharacters(), editText);
    }

    @Override
    protected SubmitDialog submitDialog() {
        return submitDialog;
    }

    @Override
    protected CharSequence getTitle() {
        return getContext().getString(R.string.mkdir_dialog__title);
    }

}
