/*
 * Screen that asks for a name for this device before the app goes on. Typing in the name field
 * lets EnableOkButton update the OK button. OK hands the typed name to SaveNameAndExit, along with
 * the remote file system and this device's backup directory. Cancel ends the screen with
 * RESULT_CANCELED, and the back key does nothing.
 */
package it.ixdevex.cloud.activities.firstLaunch;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;

public class FirstLaunch extends SherlockActivity {
	private Button cancelButton;
	private Button okButton;
	private EditText deviceName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_first_launch);

		cancelButton = (Button) findViewById(R.id.firstLaunch__cancel);
		okButton = (Button) findViewById(R.id.firstLaunch__ok);
		deviceName = (EditText) findViewById(R.id.firstLaunch__deviceName);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		deviceName.addTextChangedListener(new EnableOkButton(okButton));
		
		
		// Needs a session created beforehand; session() returns null otherwise.
		Directory myDeviceDirectory = Directory.fromRelativePath(
				CloudSession.session().myBackupRootPath(),
				CloudSession.session().remoteFileSystem());
		// The name is read through the inner class when OK is clicked, not here, so later edits
		// are included.
		okButton.setOnClickListener(new SaveNameAndExit(//
				new GetDeviceNameFromTextEdit(), //
				CloudSession.session().remoteFileSystem(), myDeviceDirectory,
				FirstLaunch.this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_first_launch, menu);
		return true;
	}

	/**
	 * The empty body leaves out the call to super, so the back key does not close the screen.
	 */
	@Override
	public void onBackPressed() {
		// Don't allowing back without completing action.
	}

	public interface GetDeviceName {
		String name();
	}

	/**
	 * Reads the field's current text each time it is called.
	 */
	private final class GetDeviceNameFromTextEdit implements
			GetDeviceName {
		@Override
		public String name() {
			return deviceName.getText().toString();
		}
	}

}
