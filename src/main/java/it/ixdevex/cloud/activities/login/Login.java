/*
 * Login screen activity that wires the form fields, a LoginService and their callbacks together in
 * onCreate. The form is filled either from stored settings or from a background lookup. The
 * stored-settings path can start an automatic login through DoLogin; otherwise DoLogin runs when
 * the login button is clicked. Each login shows a progress dialog, and its cancel listener is
 * later given a runnable that cancels the running task. LoginResultMessages closes the dialog and
 * reports the outcome.
 */
package it.ixdevex.cloud.activities.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;

import it.ixdevex.cloud.R;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.dialogs.CloudDialogBuilder;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.AccessClient;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.services.rest.HTTPServiceClient;

/**
 * Activity which displays a login screen to the user.
 */
public class Login extends SherlockFragmentActivity {

	private EditText usernameEdit;
	private EditText passwordEdit;
	private Button loginButton;
	
	/**
	 * Opens the URL held in a string resource with ACTION_VIEW; the View argument is not used.
	 */
	public void openBuyLink(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_buy_url)));
		startActivity(browserIntent);
	}

	public void openForgotPassword(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_forgot_password_url)));
		startActivity(browserIntent);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		usernameEdit = (EditText) findViewById(R.id.login__username_input);
		passwordEdit = (EditText) findViewById(R.id.login__password_input);
		// Defaults to false when the extra is absent; when true, DoLogin skips auto-login even for
		// a valid stored account.
		boolean secondRun = getIntent().getBooleanExtra("it.ixdevex.cloud.activities.home.second_run", false);

		CompoundButton plainPasswordSwitch = (CompoundButton) findViewById(R.id.login__plain_password_switch);
		plainPasswordSwitch.setOnCheckedChangeListener(new ShowHidePassword(passwordEdit));

		loginButton = (Button) findViewById(R.id.login__login);

		CheckBox saveCredentials = (CheckBox) findViewById(R.id.login__save_credentials);
		UsernameAndPasswordFields usernameAndPasswordFields = new UsernameAndPasswordFields(usernameEdit,
				passwordEdit, saveCredentials);
		// The service chain is built here: a JSON access client over HTTP plus settings-backed
		// configuration. It is shared by prepopulation and by every login started from this
		// screen.
		AccessClient accessClient = new AccessClientJSON(new HTTPServiceClient(), this);
		LoginService loginService = new LoginService(accessClient, new AndroidConfiguration(this));
		Login.DoLogin doLogin = new Login.DoLogin(usernameAndPasswordFields, loginService);
		EnableLoginButtonIfBothUsernameAndPasswordAreNotEmpty enableLoginButtonIfBothUsernameAndPasswordAreNotEmpty = new EnableLoginButtonIfBothUsernameAndPasswordAreNotEmpty(usernameAndPasswordFields, loginButton);

		// Listeners are attached before prepopulation, so the text set while filling the fields
		// also reaches the listener.
		usernameEdit.addTextChangedListener(enableLoginButtonIfBothUsernameAndPasswordAreNotEmpty);
		passwordEdit.addTextChangedListener(enableLoginButtonIfBothUsernameAndPasswordAreNotEmpty);
		// May complete synchronously and even start a login right here, when a valid stored
		// account exists and secondRun is false; otherwise the fields are filled later by a
		// background task.
		loginService.prepopulateAccount(usernameAndPasswordFields, doLogin, secondRun);
		
		// Runs the listener's check once by hand with a null Editable, so it applies to the
		// fields' current contents even when prepopulation has not changed them yet.
		enableLoginButtonIfBothUsernameAndPasswordAreNotEmpty.afterTextChanged(null);
		// The click handler is set after prepopulation; an auto-login started above does not go
		// through it.
		loginButton.setOnClickListener(doLogin);
		
		ActionBar ab = getSherlock().getActionBar();
		ab.setIcon(R.drawable.logo_telecom);
		ab.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// ShouldSaveConfiguration
	///////////////////////////////////////////////////////////////////////////

	public class ReadSaveUsernameAndPasswordCheckbox implements ShouldSaveConfiguration {
		@Override
		public boolean shouldSave() {
			// The checkbox is looked up on every call, so its state when the login succeeds
			// counts, not its state at click time. As an inner class it can use the activity's
			// findViewById.
			CheckBox saveCredentials = (CheckBox) findViewById(R.id.login__save_credentials);
			return saveCredentials.isChecked();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// LoginCancelListener
	///////////////////////////////////////////////////////////////////////////

	public class LoginCancelListener implements DialogInterface.OnCancelListener {
		/**
		 * Starts as a no-op, so cancelling the dialog does nothing until LoginService registers
		 * its runnable. It stays a no-op if the login never starts because the account is invalid.
		 */
		private Runnable runnable = new Runnable() {
			@Override
			public void run() { }
		};

		@Override
		public void onCancel(DialogInterface dialogInterface) {
			runnable.run();
		}

		/**
		 * Called through LoginResult.setOnCancelListener before the login task executes, replacing
		 * the no-op runnable.
		 */
		public void setRunnable(Runnable runnable) {
			this.runnable = runnable;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// DoLogin
	///////////////////////////////////////////////////////////////////////////

	public final class DoLogin implements View.OnClickListener, AfterPrepopulate {
		private final UsernameAndPasswordFields usernameAndPasswordFields;
		private final LoginService loginService;

		private DoLogin(UsernameAndPasswordFields usernameAndPasswordFields, LoginService loginService) {
			this.usernameAndPasswordFields = usernameAndPasswordFields;
			this.loginService = loginService;
		}

		@Override
		public void onClick(View view) {
			login();
		}

		@Override
		public void afterPrepopulate(Account account, boolean shouldAutoLogin, boolean secondRun) {
			// All three conditions are needed. Only the stored-settings path passes
			// shouldAutoLogin true, so a valid account found by the background lookup never logs
			// in by itself. Example: a valid stored account with secondRun false gives a login
			// straight from onCreate.
			if (account.isValid() && shouldAutoLogin && ! secondRun) {
				login();
			}
		}

		private void login() {
			String title = getString(R.string.login__login_in_progress_title);
			View progressDialogView = getLayoutInflater().inflate(R.layout.progressdialog_layout, null);
			TextView msg = (TextView) progressDialogView.findViewById(R.id.progress_dialog_textview);
			msg.setText( R.string.login__login_in_progress);
			// A new listener is made per attempt, so each dialog cancels only its own login task.
			LoginCancelListener onCancelListener = new LoginCancelListener();
			// The tagged dialog fragment is shown before the request starts and is closed only
			// through the DismissDialog wrapper below.
			final DialogFragment progressDialog = (new CloudDialogBuilder(Login.this)).setTitle(title).setOnCancelListener(onCancelListener).setContent(progressDialogView).showFragment(getSupportFragmentManager(),"loginDialogFragment");

			// Adapts the DialogFragment to DismissDialog, so LoginResultMessages can close it
			// without depending on the fragment type.
			LoginService.LoginResult loginResult = new LoginResultMessages(new LoginResultMessages.DismissDialog() {
				@Override
				public void dismiss() {
					progressDialog.dismiss();
				}
			},Login.this,onCancelListener);

			// The fields supply the account at this moment. The checkbox reader is passed instead
			// of its value, so the save decision is made when the result arrives.
			loginService.login(usernameAndPasswordFields, new ReadSaveUsernameAndPasswordCheckbox(), loginResult,Login.this.getBaseContext());
		}

	}
}
