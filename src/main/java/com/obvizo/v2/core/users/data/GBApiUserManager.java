/*
 * Base of the user-account API. Subclasses implement the login, signup, profile, password, delete
 * and social calls and report back through the listener interfaces. This class keeps the logged-in
 * flag in a private preferences file and the user's JSON in GBAppUser. A local logout clears both,
 * and a server answer replaces the saved user. instance always creates a GBApiCommerceUserManager,
 * so the whole app shares that one implementation.
 */
package com.obvizo.v2.core.users.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.data.languages.Languages;
import com.obvizo.v2.core.data.sharing.FacebookManager;
import com.obvizo.v2.data.Settings;

import org.json.JSONObject;

public abstract class GBApiUserManager {

    private static final String PREFERENCES      = "user_preferences";
    private static final String KEY_LOGGED_IN    = "logged_in";

    /**
     * Protected so that subclasses can reach it; instance fills it only while it is null.
     */
    protected static GBApiUserManager mInstance;

    public static synchronized GBApiUserManager instance() {
        if (mInstance == null) {
            // The first call fixes the implementation for the rest of the process.
            mInstance = new GBApiCommerceUserManager();
        }
        return mInstance;
    }

    public static boolean isCommerceAPI() {
        // A missing setting reads as an empty string and gives false.
        return "commerce".equals(Settings.getGbsettingsUsersApi());
    }

    public abstract void doInternLogin(Context c, String email, String password, GBApiUserListener listener);

    public abstract void doInternCreate(Context c, String pseudo, String email, String pass, GBApiUserListener listener);

    public abstract void doInternCreateWithAttribs(Context c, String pseudo, String email, String pass, JSONObject attribs, String fName, String sName,
                                                   String photoPath, GBApiUserListener listener);

    public abstract void doIsAvailable(Context context, String pseudo, GBApiUserListener listener);

    public abstract void doUpdatePassword(Context c, String oldPass, String newPass, GBApiUserListener listener);

    public abstract void doLogout(Context c, GBApiUserListener listener);

    public abstract void doSaveProfileSettings(Context c, String firstname, String lastname, GBApiUserListener listener);

    public abstract void doUpdateUserAndUpdatePhoto(Context c, String fName, String lname, String photoPath, JSONObject params, JSONObject files,
                                                    String photoParam, GBApiUserListener listener);

    public abstract void doGetuserAsync(GBApiUserResponseListener listener);

    protected abstract boolean shouldGetUser();

    public abstract void doForgotPassword(Context context, String email, GBApiUserListener listener);

    public abstract void showAndManageForgotPasswordDialog(Context context);

    public abstract void doFacebookSocialLoginWithMandatoryFields(Context c, GBSocialLoginApiUserListener userListener,
                                                                  FacebookManager.GBUserFacebookProfile fbProfile);

    public abstract void doSocialLoginWithMandatoryFieldsSecondStep(Context c, String user_pseudo, String email, String lastName, JSONObject extraFieldsObject,
                                                                    String socialType, GBApiUserListener userListener);

    public abstract void doFacebookSocialLogin(Context c, GBApiUserListener listener, FacebookManager.GBUserFacebookProfile fbProfile);

    public abstract void doTwitterLogin(Context c, GBApiUserListener listener);

    public abstract void doTwitterSocialLoginWithMandatoryFields(Context c, GBSocialLoginApiUserListener userListener);

    public abstract void doDelete(Context context, GBApiUserListener listener);

    private static SharedPreferences preferences() {
        return GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // False until putInLoggedInState runs, and false again after doLocalLogout; the flag
        // survives restarts because it lives in the preferences.
        return preferences().getBoolean(KEY_LOGGED_IN, false);
    }

    protected void putInLoggedInState() {
        preferences().edit().putBoolean(KEY_LOGGED_IN, true).apply();
    }

    public void doLocalLogout() {
        preferences().edit().putBoolean(KEY_LOGGED_IN, false).apply();
        // Saving an empty object clears the stored user, so GBAppUser.isValid becomes false and
        // getEmail returns null.
        GBAppUser.instance().save(new JSONObject());
    }

    // The user as the server answered it
    protected void refreshUserWithJson(JSONObject jsonMessage) {
        // Replaces the stored user as a whole, so any field missing from jsonMessage is gone
        // afterwards.
        GBAppUser.instance().save(jsonMessage);
    }

    protected String getErrorString() {
        // The text from the languages asset, or an empty string when the key is missing.
        return Languages.getSomethingWrongHappened();
    }

    protected void showMessage(String msg) {
        // Uses the application context, so it works from any component; Toast.show must run on a
        // thread with a Looper, usually the main one.
        Toast.makeText(GBApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public interface GBApiUserListener {
        void onRequestSuccess();

        void onRequestFailed(String error);
    }

    /**
     * Adds no methods; its type only marks the listeners given to the social-login calls.
     */
    public interface GBSocialLoginApiUserListener extends GBApiUserListener {
    }

    public interface GBApiUserResponseListener {
        void onRequestSuccess(GBUserAPIResponse response);

        void onRequestFailed(GBUserAPIResponse response);
    }

    // response: the error message, null on success
    public static class GBUserAPIResponse {
        public String response;
        public int    httpCode;
    }
}
