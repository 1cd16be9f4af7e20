/*
 * Robolectric tests drive the account manager against a local CommerceApiServer that is started
 * anew for each test, and check what the user, the JWT token, the server's records and the log
 * show afterwards. Each manager call gets a Listener. waitFor idles the main looper until that
 * listener has its answer or another condition holds. The tests cover log-in, sign-up, password
 * change, forgot password, log-out and token renewal, plus the Firebase lines and push tokens that
 * go with them. The manager, GBAppUser and JWTokenManager are reached through instance() calls
 * rather than owned by the test.
 */
package com.obvizo.v2.core.users.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.network.AuthJWTRequests;
import com.obvizo.v2.core.common.utils.network.JWTokenManager;
import com.obvizo.v2.stubs.CommerceApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GBApiCommerceUserManagerTest {

    /**
     * The server keys its customers by e-mail, so the tests use this one value both to seed
     * accounts and to look them up.
     */
    private static final String EMAIL = "ada@example.com";

    private CommerceApiServer server;
    private Activity          activity;
    private GBApiUserManager  manager;

    /**
     * success stays null until a callback runs, which is what await polls for. The fields are
     * volatile so the polling thread sees writes made by whatever thread calls back.
     */
    private static class Listener implements GBApiUserManager.GBApiUserListener {
        volatile Boolean success;
        volatile String  error;

        @Override
        public void onRequestSuccess() {
            success = true;
        }

        @Override
        public void onRequestFailed(String error) {
            this.error = error;
            // error is written before success, so once await sees success set, the failure text is
            // already in place.
            success = false;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new CommerceApiServer();
        // setup() takes the activity through its lifecycle; the manager gets it as the context for
        // its toasts and dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = GBApiUserManager.instance();
    }

    @After
    public void tearDown() {
        // The server binds a fixed port, so it must be stopped here or the next test's setUp
        // cannot bind it again.
        server.stop();
    }

    // Runs the main looper until the condition holds, as the app's main thread would
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, with 10 ms sleeps between passes, and the
        // test fails after 10 s. Idling alone cannot finish the job, because the network answers
        // arrive from elsewhere and must be waited for.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Callbacks posted to the main thread run only when its looper is idled in
            // Robolectric, so each pass flushes them.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns once either callback has fired, so the caller must still check success itself.
     */
    private Listener await(Listener listener) throws InterruptedException {
        waitFor(() -> listener.success != null);
        return listener;
    }

    private void signUp(String password) throws InterruptedException {
        // The assertion makes every test built on signUp stop at once if the account could not be
        // created.
        assertTrue(await(listen(l -> manager.doInternCreate(activity, null, EMAIL, password, l))).success);
    }

    /**
     * Lets listen create the Listener first and hand it to the manager call written as a lambda.
     */
    private interface Call {
        void run(Listener listener);
    }

    private static Listener listen(Call call) {
        Listener listener = new Listener();
        call.run(listener);
        return listener;
    }

    private static void setDeviceToken(String token) {
        // Writes the deviceToken key under the app's sandboxed stats preferences; the tests then
        // expect that value to appear among the customer's push tokens on the server.
        GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + CommonConstants.STAT_SHARED_PREFERENCES, 0)
                     .edit().putString("deviceToken", token).commit();
    }

    private static boolean firebaseLogged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("logEvent " + event + " ")
                                                                                      && log.msg.contains("method=standard"));
    }

    @Test
    public void logInSavesTokenAndUserTracksTheLoginAndSendsThePushToken() throws Exception {
        // The account is put straight into the server's map, so log-in works without a sign-up.
        server.customers.put(EMAIL, new CommerceApiServer.Customer(EMAIL, "s3cret"));
        setDeviceToken("device-42");

        Listener listener = await(listen(l -> manager.doInternLogin(activity, EMAIL, "s3cret", l)));

        assertTrue(listener.success);
        assertTrue(manager.isLoggedIn());
        assertTrue(GBAppUser.instance().isValid());
        assertEquals(EMAIL, GBAppUser.instance().getEmail());
        assertNotNull(JWTokenManager.instance().getCurrentJwToken());
        assertTrue(firebaseLogged("login"));
        // The push token may reach the server after the listener has fired, so it is waited for
        // rather than asserted at once.
        waitFor(() -> server.customers.get(EMAIL).pushTokens.contains("device-42"));
    }

    // The screen that asked may be gone when the answer comes: the account state is kept all the same
    @Test
    public void logInAndSignUpEndLoggedInWhenTheListenerIsCollected() throws Exception {
        setDeviceToken("device-42");
        // Only a WeakReference is kept, and collect fails if the listener is not collected. The
        // test therefore also proves that the manager does not hold it strongly while the request
        // runs.
        WeakReference<Listener> gone = new WeakReference<>(new Listener());
        manager.doInternCreate(activity, null, EMAIL, "s3cret", gone.get());
        collect(gone);
        // With no listener left to await, progress is read from the manager and the server
        // instead.
        waitFor(() -> manager.isLoggedIn() && server.customers.get(EMAIL).pushTokens.contains("device-42"));
        assertTrue(firebaseLogged("sign_up"));

        manager.doLocalLogout();
        gone = new WeakReference<>(new Listener());
        manager.doInternLogin(activity, EMAIL, "s3cret", gone.get());
        collect(gone);
        waitFor(() -> manager.isLoggedIn());
        assertTrue(firebaseLogged("login"));
    }

    private static void collect(WeakReference<?> ref) throws InterruptedException {
        // System.gc is only a request, so it is retried up to 100 times with 10 ms sleeps, about a
        // second, before failing.
        for (int i = 0; ref.get() != null; i++) {
            assertTrue("still referenced", i < 100);
            System.gc();
            Thread.sleep(10);
        }
    }

    @Test
    public void wrongPasswordGivesTheLocalizedMessageAndAToast() throws Exception {
        server.customers.put(EMAIL, new CommerceApiServer.Customer(EMAIL, "s3cret"));

        Listener listener = await(listen(l -> manager.doInternLogin(activity, EMAIL, "guess", l)));

        assertFalse(listener.success);
        // The server answers 403 with wrong_credentials; the listener and the toast both get the
        // localized text instead of that code.
        assertEquals("Wrong e-mail or password.", listener.error);
        assertEquals("Wrong e-mail or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isLoggedIn());
        assertNull(JWTokenManager.instance().getCurrentJwToken());
    }

    @Test
    public void signUpCreatesTheCustomerAndATakenEmailIsRefused() throws Exception {
        signUp("s3cret");

        assertEquals("s3cret", server.customers.get(EMAIL).password);
        assertTrue(manager.isLoggedIn());
        assertTrue(firebaseLogged("sign_up"));

        // A second sign-up with the same e-mail gets a 409 from the server. The unchanged password
        // below shows that nothing was overwritten.
        Listener again = await(listen(l -> manager.doInternCreate(activity, null, EMAIL, "other", l)));
        assertFalse(again.success);
        assertEquals("This e-mail address is already used.", again.error);
        assertEquals("s3cret", server.customers.get(EMAIL).password);
    }

    @Test
    public void getUserOnlyWithAValidUser() throws Exception {
        GBApiUserManager.GBUserAPIResponse[] answer = new GBApiUserManager.GBUserAPIResponse[1];
        GBApiUserManager.GBApiUserResponseListener listener = new GBApiUserManager.GBApiUserResponseListener() {
            @Override
            public void onRequestSuccess(GBApiUserManager.GBUserAPIResponse response) {
                answer[0] = response;
            }

            @Override
            public void onRequestFailed(GBApiUserManager.GBUserAPIResponse response) {
                answer[0] = response;
            }
        };
        // Without a valid user no answer comes, even after the looper is idled, so answer stays
        // null.
        manager.doGetuserAsync(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer[0]);

        signUp("s3cret");
        manager.doGetuserAsync(listener);
        waitFor(() -> answer[0] != null);
        assertEquals(200, answer[0].httpCode);
        // On success the response field is left null, while the customer's data lands in
        // GBAppUser.
        assertNull(answer[0].response);
        assertEquals(EMAIL, GBAppUser.instance().getEmail());
    }

    @Test
    public void changePasswordSavesTheNewTokenAndAWrongOldPasswordIsRefused() throws Exception {
        signUp("s3cret");
        String oldToken = JWTokenManager.instance().getCurrentJwToken();

        assertTrue(await(listen(l -> manager.doUpdatePassword(activity, "s3cret", "n3w", l))).success);
        assertEquals("n3w", server.customers.get(EMAIL).password);
        // The server drops every token of the customer and issues a new one, so the saved token
        // must change.
        assertNotEquals(oldToken, JWTokenManager.instance().getCurrentJwToken());
        assertTrue(manager.isLoggedIn());

        Listener wrong = await(listen(l -> manager.doUpdatePassword(activity, "s3cret", "again", l)));
        // Unlike log-in, this failure gives a generic text ending with the server's error code.
        assertEquals("Something wrong happened - wrong_password", wrong.error);
        assertEquals("n3w", server.customers.get(EMAIL).password);
    }

    @Test
    public void forgotPasswordDirectlyAndThroughTheCommerceDialog() throws Exception {
        server.customers.put(EMAIL, new CommerceApiServer.Customer(EMAIL, "s3cret"));

        assertTrue(await(listen(l -> manager.doForgotPassword(activity, EMAIL, l))).success);
        assertEquals("An e-mail to choose a new password has been sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.customers.get(EMAIL).forgotPasswordMails);

        Listener unknown = await(listen(l -> manager.doForgotPassword(activity, "nobody@example.com", l)));
        assertEquals("No account uses this e-mail address.", unknown.error);
        assertEquals("No account uses this e-mail address.", ShadowToast.getTextOfLatestToast());

        manager.showAndManageForgotPasswordDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(EMAIL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // That path passes no listener, so the server's mail counter is the only sign that the
        // request was sent.
        waitFor(() -> server.customers.get(EMAIL).forgotPasswordMails == 2);
    }

    @Test
    public void logOutDeletesThePushTokenAndClearsUserAndToken() throws Exception {
        setDeviceToken("device-42");
        signUp("s3cret");
        waitFor(() -> server.customers.get(EMAIL).pushTokens.contains("device-42"));

        assertTrue(await(listen(l -> manager.doLogout(activity, l))).success);

        // Log-out must remove the push token on the server as well as clearing the user and token
        // locally.
        assertTrue(server.customers.get(EMAIL).pushTokens.isEmpty());
        assertFalse(manager.isLoggedIn());
        assertFalse(GBAppUser.instance().isValid());
        assertNull(JWTokenManager.instance().getCurrentJwToken());
    }

    @Test
    public void refusedTokensAreRenewedOnceThenTheRequestIsSentAgain() throws Exception {
        // anonymous: a token is fetched for the app, which the customer's page still refuses
        assertEquals(403, AuthJWTRequests.get(GBapiUserCommerceRequestUtils.getGetUserUrl(), null).getHTTPCode());
        // The request fetched an anonymous token as a side effect, even though the page refused
        // it.
        assertNotNull(JWTokenManager.instance().getCurrentJwToken());

        signUp("s3cret");
        String token = JWTokenManager.instance().getCurrentJwToken();
        // Every token now gets a 401, so the 200 below is possible only because the request
        // renewed its token and was sent again.
        server.expireTokens();
        assertEquals(200, AuthJWTRequests.get(GBapiUserCommerceRequestUtils.getGetUserUrl(), null).getHTTPCode());
        assertNotEquals(token, JWTokenManager.instance().getCurrentJwToken());

        // a token the server no longer knows can't be renewed; an anonymous one can always be had
        JWTokenManager.instance().saveJWTToken(token);
        // Renewal removed this token from the server, so refreshing with it fails.
        assertFalse(GBApiCommerceUserManager.instance().doRefreshTokenSync());
        assertTrue(GBApiCommerceUserManager.instance().doRefreshAnonymJWToken());
        assertNotEquals(token, JWTokenManager.instance().getCurrentJwToken());
    }
}
