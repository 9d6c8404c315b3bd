/*
 * Robolectric tests of the Login activity. A saved account fills the fields and logs in by itself.
 * Otherwise the fields are filled from the account service, and a login with the save box checked
 * stores the typed account. The tests also cover the error toasts, the button that needs both
 * fields, the password visibility switch, the two links, and LoginService.prepopulateAccount when
 * the service cannot be reached. The start helper must run first, because field and checkBox read
 * the activity it stores.
 */
package it.ixdevex.cloud.activities.login;

import static it.ixdevex.cloud.StandIns.PASSWORD;
import static it.ixdevex.cloud.StandIns.USER;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.ServiceClient;
import it.ixdevex.cloud.services.rest.AccessClientJSON;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Login login;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		// Every test here has a device id set as well as a clean start.
		StandIns.setDeviceId();
	}

	private Login start() {
		login = Robolectric.buildActivity(Login.class).setup().get();
		return login;
	}

	private EditText field(int id) {
		return (EditText) login.findViewById(id);
	}

	private CheckBox checkBox(int id) {
		return (CheckBox) login.findViewById(id);
	}

	@Test
	public void savedAccountIsFilledAndLogsInByItself() {
		new AndroidConfiguration(app()).save(new Account(USER, PASSWORD));
		start();

		// With a saved account the username is filled, the save box is checked and the activity
		// finishes by itself.
		assertEquals(USER, field(R.id.login__username_input).getText().toString());
		assertTrue(checkBox(R.id.login__save_credentials).isChecked());
		waitFor(login::isFinishing);
		assertTrue(CloudSession.isLoggedIn());
		assertEquals(USER, CloudSession.session().getLoginUser().getAccount().getUsername());
	}

	@Test
	public void masterAccountFillsTheFieldsThenLoginSavesTheCheckedAccount() {
		start();
		// With no saved account the fields are filled asynchronously from the account service, the
		// save box stays unchecked and nothing logs in by itself.
		waitFor(() -> field(R.id.login__username_input).length() > 0);
		assertEquals("luigi.verdi@esempio.it", field(R.id.login__username_input).getText().toString());
		assertFalse(checkBox(R.id.login__save_credentials).isChecked());
		assertFalse(login.isFinishing());

		// A password with an accented letter travels as the JSON's UTF-8.
		Account typed = new Account("sara.galli@esempio.it", "perché");
		field(R.id.login__username_input).setText(typed.getUsername());
		field(R.id.login__password_input).setText(typed.getPassword());
		checkBox(R.id.login__save_credentials).setChecked(true);
		login.findViewById(R.id.login__login).performClick();
		waitFor(login::isFinishing);

		assertTrue(CloudSession.isLoggedIn());
		// Because the save box was checked, the configuration now holds exactly the typed account.
		assertEquals(typed, new AndroidConfiguration(app()).getAccount());
	}

	@Test
	public void failedLoginsShowTheirMessages() {
		start();
		waitFor(() -> field(R.id.login__username_input).length() > 0);
		// Each case holds a username, a password and a piece of text that the resulting toast must
		// contain.
		String[][] cases = {
				{ USER, "sbagliata", "La mail alice o la password non sono corrette" },
				{ "carlo.neri@esempio.it", "scaduta", "e' terminato" },
				{ "giulia.conti@esempio.it", "scaduta", "e' terminato" } };
		for (String[] each : cases) {
			// Clearing the toasts first makes the wait below see only the toast from this attempt.
			ShadowToast.reset();
			field(R.id.login__username_input).setText(each[0]);
			field(R.id.login__password_input).setText(each[1]);
			login.findViewById(R.id.login__login).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(each[2]));
		}
		// After every failure the activity is still open and no session exists.
		assertFalse(login.isFinishing());
		assertNull(CloudSession.session());
	}

	@Test
	public void loginButtonNeedsBothFieldsAndTheSwitchShowsThePassword() {
		start();
		waitFor(() -> field(R.id.login__username_input).length() > 0);
		field(R.id.login__password_input).setText("");
		// The login button is enabled only while both fields are non-empty.
		assertFalse(login.findViewById(R.id.login__login).isEnabled());
		field(R.id.login__password_input).setText(PASSWORD);
		assertTrue(login.findViewById(R.id.login__login).isEnabled());
		field(R.id.login__username_input).setText("");
		assertFalse(login.findViewById(R.id.login__login).isEnabled());

		checkBox(R.id.login__plain_password_switch).setChecked(true);
		// The switch turns the password field into visible-password text.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT,
				field(R.id.login__password_input).getInputType());
	}

	@Test
	public void linksOpenTheirPages() {
		start();
		// The handlers take the clicked view, which they do not need here, so null is passed.
		login.openBuyLink(null);
		Intent buy = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(login.getString(R.string.login_buy_url), buy.getDataString());
		login.openForgotPassword(null);
		// Each link starts a view intent whose data is the URL in its string resource.
		assertEquals(login.getString(R.string.login_forgot_password_url), shadowOf(login).getNextStartedActivity().getDataString());
	}

	/** No answer from the account service: the fields stay empty and nothing logs in. */
	@Test
	public void masterAccountFailureLeavesTheFieldsEmpty() {
		// Every call to this client fails with a WebServiceException.
		ServiceClient offline = new ServiceClient() {
			@Override
			public Message<JSONObject> post(String url, Message<JSONObject> input) throws ServiceClient.WebServiceException {
				throw new ServiceClient.WebServiceException(new IOException("offline"));
			}

			@Override
			public Message<JSONObject> get(String url) throws ServiceClient.WebServiceException {
				throw new ServiceClient.WebServiceException(new IOException("offline"));
			}
		};
		// One-element arrays let the lambdas record what they receive, since captured locals must
		// be effectively final.
		String[] filled = { null };
		Account[] prefilled = { null };
		new LoginService(new AccessClientJSON(offline, app()), new AndroidConfiguration(app())).prepopulateAccount(
				(username, password, save) -> filled[0] = username,
				(account, shouldAutoLogin, secondRun) -> prefilled[0] = account,
				false);
		// The wait is on the second callback, which is called even on failure. It gets an account
		// that is not valid, while the first callback is never called.
		waitFor(() -> prefilled[0] != null);
		assertFalse(prefilled[0].isValid());
		assertNull(filled[0]);
	}
}
