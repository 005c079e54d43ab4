package com.tordenex.main.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import apiserver.ApiServer;

import com.tordenex.common.BookStorage;
import com.tordenex.common.SessionManager;
import com.tordenex.main.DataManager;
import com.tordenex.main.core.ServiceLocator;
import com.tordenex.testing.TestServer;
import com.tordenex.testing.TestSupport;

import java.io.File;

import org.a.a.a.b.e_2;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {

	private ApiServer server;
	private DataManager dm;
	private UserProxy proxy;
	private TestSupport.Recorder recorder;

	@Before
	public void setUp() throws Exception {
		Activity activity = TestSupport.activity();
		server = TestServer.start(activity);
		dm = TestSupport.freshDataManager();
		ServiceLocator facade = TestSupport.freshFacade();
		proxy = new UserProxy("USER_PROXY");
		facade.a(proxy);
		recorder = new TestSupport.Recorder("SUCCESSFUL LOGIN", "LOGIN_STATE_FETCHED", "INITIALIZE_EXCEPTION_HANLDER",
				"SIGNUP_SUCCESSFUL", "SIGNUP_FAILED", "PASSWORD_RECOVERY_SUCCESSFUL", "USER_IMAGE_DOWNLOADED", "LOGIN_FAILED");
	}

	private void login(String email, String password) {
		UserModel user = new UserModel();
		user.setEmail(email);
		user.setPassword(password);
		proxy.login(user, false, false);
	}

	@Test
	public void loginStoresTheUserAndTheTokenForLaterRequests() throws Exception {
		login("ann@example.org", "reader1");
		recorder.await("SUCCESSFUL LOGIN");
		assertEquals(Boolean.TRUE, recorder.await("LOGIN_STATE_FETCHED").b());
		assertEquals("7", proxy.getUserModel().getUserId());
		assertEquals(server.user("7").getString("accessToken"), SessionManager.getInstance().getAccessToken());
		assertEquals("1", proxy.getUserModel().getRole());
	}

	@Test
	public void aWrongPasswordReportsTheServersMessage() {
		login("ann@example.org", "wrong");
		e_2 error = recorder.await("INITIALIZE_EXCEPTION_HANLDER");
		assertEquals("401", error.b());
		assertEquals("The email or password is not correct.", error.c());
	}

	@Test
	public void anotherUsersLoginClearsTheFormerUsersData() throws Exception {
		login("ann@example.org", "reader1");
		recorder.await("SUCCESSFUL LOGIN");
		dm.saveBookmarks(new JSONArray().put(new JSONObject().put("id", "b1")), "101", true);
		recorder.await("USER_IMAGE_DOWNLOADED");

		login("ben@example.org", "teacher1");
		recorder.await("SUCCESSFUL LOGIN");
		assertTrue(proxy.isUserChanged());
		assertEquals(0, dm.getBookmarks("101").length());
		assertEquals("8", proxy.getUserModel().getUserId());
	}

	@Test
	public void sessionRestoreFindsTheStoredUserOrNone() {
		proxy.refreshSession();
		assertEquals(Boolean.FALSE, recorder.await("LOGIN_STATE_FETCHED").b());

		login("ann@example.org", "reader1");
		recorder.await("SUCCESSFUL LOGIN");
		recorder.received.clear();
		SessionManager.getInstance().setAccessToken(null);

		UserProxy restarted = new UserProxy("USER_PROXY");
		ServiceLocator.getInstance().a(restarted);
		restarted.refreshSession();
		assertEquals(Boolean.TRUE, recorder.await("LOGIN_STATE_FETCHED").b());
		assertEquals("ann@example.org", restarted.getUserModel().getEmail());
		assertTrue(SessionManager.getInstance().hasAccessToken());
	}

	@Test
	public void signUpThenLogInAndARepeatedEmailIsRefused() throws Exception {
		JSONObject registration = new JSONObject().put("email", "cy@example.org").put("password", "pw-cy").put("name", "Cy New");
		proxy.signUp(registration, "ORG1");
		recorder.await("SIGNUP_SUCCESSFUL");
		login("cy@example.org", "pw-cy");
		recorder.await("SUCCESSFUL LOGIN");

		proxy.signUp(new JSONObject(registration.toString()), "ORG1");
		assertEquals("409", recorder.await("INITIALIZE_EXCEPTION_HANLDER").b());
	}

	@Test
	public void passwordRecoveryForAKnownAndAnUnknownEmail() throws Exception {
		proxy.requestPasswordRecovery(new JSONObject().put("email", "ann@example.org"));
		recorder.await("PASSWORD_RECOVERY_SUCCESSFUL");
		proxy.requestPasswordRecovery(new JSONObject().put("email", "nobody@example.org"));
		assertEquals("No account has this email.", recorder.await("INITIALIZE_EXCEPTION_HANLDER").c());
	}

	@Test
	public void logoutMarksTheStoredUserAndTellsTheServer() {
		login("ann@example.org", "reader1");
		recorder.await("SUCCESSFUL LOGIN");
		assertTrue(new File((String) recorder.await("USER_IMAGE_DOWNLOADED").b()).isFile());
		recorder.received.clear();
		proxy.setLoggedInStatus(false);
		assertEquals(Boolean.FALSE, recorder.await("LOGIN_STATE_FETCHED").b());
		TestSupport.idleUntil(() -> server.requests.contains("POST /api/user/7/sync"), "the logout sync");

		proxy.refreshSession();
		assertEquals(Boolean.FALSE, recorder.await("LOGIN_STATE_FETCHED").b());
		assertFalse(proxy.getUserModel().isLoggedIn());
	}
}
