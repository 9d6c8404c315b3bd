package it.ixdevex.cloud.services.dav;

import static it.ixdevex.cloud.StandIns.USER;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.expireSessions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.services.LoginUser;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A listing answered 401 logs the same account in again and is retried once. */
@RunWith(RobolectricTestRunner.class)
public class SessionRenewalTest {

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.seed("cloud/nota.txt", "ciao");
		StandIns.logIn();
	}

	@Test
	public void aListingAnswered401LogsInAgainAndIsRetried() throws Exception {
		String expired = CloudSession.session().getSessionId();
		expireSessions();

		List<File> listing = CloudSession.session().cloudAreaRootDirectory().ls();
		assertEquals("nota.txt", listing.get(listing.size() - 1).name());
		assertNotEquals(expired, CloudSession.session().getSessionId());
		assertTrue(CloudSession.isLoggedIn());
	}

	@Test
	public void aSecond401GivesTheUnauthorizedError() throws Exception {
		// The password changed elsewhere: logging in again gets no session the DAV check accepts.
		LoginUser user = CloudSession.session().getLoginUser();
		CloudSession.createSession(LoginUser.ok(new Account(USER, "vecchia"), user.getService(), user.getExpiryDate(),
				user.getDiskSpace(), user.getSessionId(), user.getFullName(), user.getStatus()), app());
		expireSessions();

		assertThrows(FileSystemException.UnauthorizedException.class, () -> CloudSession.session().cloudAreaRootDirectory().ls());
	}
}
