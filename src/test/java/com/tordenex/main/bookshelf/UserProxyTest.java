/*
 * Exercises the account operations of the user proxy under Robolectric: logging in, switching to
 * another user, signing up and recovering a password. Each test starts a fresh set of app parts
 * with a fake server. It drives one operation through the proxy or through the shelf screen, then
 * waits on a recorder for the notification that operation raises before it checks the stored user,
 * the session token, the bookmarks or the error. The work runs asynchronously, so every check that
 * depends on a notification comes after the matching await.
 */
package com.tordenex.main.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordenex.common.SessionManager;
import com.tordenex.testing.AppParts;
import com.tordenex.testing.TestSupport;

import java.io.File;

import org.puremvc.java.multicore.interfaces.INotification;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account's jobs through the USER_PROXY that the start registered. */
@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {

	private AppParts app;
	private TestSupport.Recorder recorder;

	@Before
	public void setUp() throws Exception {
		// A new app per test keeps each test's users, session and bookmarks from reaching the next
		// test.
		app = AppParts.start();
		// The recorder is built before any test acts, so each notification it later awaits is
		// raised after it already exists.
		recorder = new TestSupport.Recorder("SUCCESSFUL LOGIN", "LOGIN_STATE_FETCHED", "INITIALIZE_EXCEPTION_HANLDER",
				"SIGNUP_SUCCESSFUL", "PASSWORD_RECOVERY_SUCCESSFUL", "USER_IMAGE_DOWNLOADED");
	}

	@Test
	public void loginStoresTheUserTheTokenAndTheImage() throws Exception {
		app.logIn("ann@example.org", "reader1");
		assertEquals("7", app.users().getUserModel().getUserId());
		// The session must hold the very token the fake server keeps for user 7, not just any
		// token.
		assertEquals(app.server.user("7").getString("accessToken"), SessionManager.getInstance().getAccessToken());
		assertEquals("1", app.users().getUserModel().getRole());
		// The image arrives after the login itself, so the test awaits its notification; that
		// notification's body is a path that must name a real file.
		assertTrue(new File((String) recorder.await("USER_IMAGE_DOWNLOADED").getBody()).isFile());

		TestSupport.Events events = new TestSupport.Events();
		app.dm().addObserver(events);
		// Setting the status publishes LOGIN_STATE_FETCHED to the data manager's observers,
		// carrying the value that was set.
		app.users().setLoggedInStatus(true);
		assertEquals(Boolean.TRUE, events.await("LOGIN_STATE_FETCHED").value);
	}

	@Test
	public void anotherUsersLoginClearsTheFormerUsersData() throws Exception {
		app.logIn("ann@example.org", "reader1");
		// One saved bookmark for book 101 under the first user makes the later empty result prove
		// clearing rather than mere absence.
		app.dm().saveBookmarks(new JSONArray().put(new JSONObject().put("id", "b1")), "101", true);
		// Waits for the first login's image download to finish before logging out.
		recorder.await("USER_IMAGE_DOWNLOADED");
		app.shelf.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(co.uk.dynamicreader.R.id.action_logout));
		TestSupport.idleUntil(() -> app.shelf.findViewById(co.uk.dynamicreader.R.id.login_form).isShown(), "the login form");

		app.logIn("ben@example.org", "teacher1");
		// A login by a different account marks the user as changed, which is what drops the former
		// user's bookmarks.
		assertTrue(app.users().isUserChanged());
		assertEquals(0, app.dm().getBookmarks("101").length());
		assertEquals("8", app.users().getUserModel().getUserId());
		assertEquals("[Birds of the Marsh, A Short Course in Tides]", AppParts.rows(app.shelf.findViewById(co.uk.dynamicreader.R.id.shelf_list)).toString());
	}

	@Test
	public void signUpThenLogInAndARepeatedEmailIsRefused() throws Exception {
		JSONObject registration = new JSONObject().put("email", "eve@example.org").put("password", "pw-eve").put("name", "Eve New");
		app.users().signUp(registration, "ORG1");
		recorder.await("SIGNUP_SUCCESSFUL");
		AppParts.type(app.shelf, co.uk.dynamicreader.R.id.edt_email, "eve@example.org");
		AppParts.type(app.shelf, co.uk.dynamicreader.R.id.edt_password, "pw-eve");
		app.shelf.findViewById(co.uk.dynamicreader.R.id.btn_login).performClick();
		recorder.await("SUCCESSFUL LOGIN");

		// A copy of the same registration is sent again, and the refusal arrives as an exception
		// notification whose body is 409.
		app.users().signUp(new JSONObject(registration.toString()), "ORG1");
		assertEquals("409", recorder.await("INITIALIZE_EXCEPTION_HANLDER").getBody());
	}

	@Test
	public void passwordRecoveryForAKnownAndAnUnknownEmail() throws Exception {
		app.users().requestPasswordRecovery(new JSONObject().put("email", "ann@example.org"));
		recorder.await("PASSWORD_RECOVERY_SUCCESSFUL");
		app.users().requestPasswordRecovery(new JSONObject().put("email", "nobody@example.org"));
		INotification error = recorder.await("INITIALIZE_EXCEPTION_HANLDER");
		// For a failed recovery the exception notification carries the message in its type, not in
		// its body.
		assertEquals("No account has this email.", error.getType());
	}
}
