/*
 * Implements the user-account API for commerce apps: login, registration, logout, password change
 * and reset, fetching the current user, and JWT refresh, all against endpoints built by
 * GBapiUserCommerceRequestUtils. Most public operations hand off to a private AsyncTask that shows
 * a non-cancelable ProgressDialog, does the HTTP call in doInBackground and reports on the main
 * thread. There a null or invalid string result means success and a valid string is a localized
 * error message. Responses carrying "token" are saved through JWTokenManager, and those carrying
 * "id" refresh the shared GBAppUser through refreshUserWithJson. After login, registration or a
 * user fetch, the stored push device token is sent to the server; logout deletes it first, then
 * always clears local state.
 */
package com.obvizo.v2.core.users.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.common.utils.network.AuthJWTRequests;
import com.obvizo.v2.core.common.utils.network.GBNetworkManager;
import com.obvizo.v2.core.common.utils.network.HttpResult;
import com.obvizo.v2.core.common.utils.network.HttpResultAuth;
import com.obvizo.v2.core.common.utils.network.JWTokenManager;
import com.obvizo.v2.core.data.languages.Languages;
import com.obvizo.v2.core.data.sharing.FacebookManager;
import com.obvizo.v2.core.data.stats.StatsManager;
import com.obvizo.v2.modules.commerce.GBCommerceModuleManager;
import com.obvizo.v2.modules.externalStats.ExternalStatsModuleManager;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class GBApiCommerceUserManager extends GBApiUserManager {

    private final static String TAG = "GBApiCommerceUserManager";

    /**
     * Returns the shared GBApiUserManager singleton as this type. It throws IllegalStateException
     * when that singleton is another subclass, with a message naming the actual class and whether
     * isCommerceAPI() reports a commerce API, so callers may use it only once a commerce manager
     * has been installed.
     */
    public static synchronized GBApiCommerceUserManager instance() {
        if (GBApiCommerceUserManager.class.isInstance(GBApiUserManager.instance()) == false)
            throw new IllegalStateException("The instance of the current api is not GBApiCommerceUserManager, current instance:" + GBApiUserManager.instance().getClass().getSimpleName() + "\nAPI " + (GBApiUserManager.isCommerceAPI() ? "is" : "isn't ") + " commerce");
        return (GBApiCommerceUserManager) mInstance;
    }

    @Override
    public void doInternLogin(Context c, String email, String password, GBApiUserListener listener) {
        // Email and password are passed positionally, and LoginAsyncTask reads them back as
        // params[0] and params[1], so this order must match.
        new LoginAsyncTask(c, listener).execute(email, password);
    }

    @Override
    public void doInternCreate(Context c, String pseudo, String email, String pass, GBApiUserListener listener) {
        // The pseudo argument is dropped; only email then password reach the register request,
        // read back as params[0] and params[1].
        new RegisterAsyncTask(c, listener).execute(email, pass);
    }


    @Override
    public void doInternCreateWithAttribs(Context c, String pseudo, String email, String pass, JSONObject attribs, String fName, String sName, String photoPath,
                                          GBApiUserListener listener) {
        // Not handled for commerce
    }

    @Override
    public void doIsAvailable(Context context, String pseudo, final GBApiUserListener listener) {
        // ISN'T AVAILABLE FOR COMMERCE
    }

    @Override
    public void doUpdatePassword(Context c, String oldPass, String newPass, GBApiUserListener listener) {
        // Old password first, new password second; ChangePasswordAsyncTask hands them to
        // getJsonParamsForPasswordChange in that order.
        new ChangePasswordAsyncTask(c, listener).execute(oldPass, newPass);
    }

    @Override
    public void doLogout(Context c, GBApiUserListener listener) {
        // When no user is logged in, nothing runs: no dialog is shown and the listener is not
        // called.
        if (isLoggedIn()) {
            // The logout request body is built from the user's email (params[0]) and the current
            // JWT (params[1]), read here on the calling thread before the task starts.
            new LogoutAsyncTask(c, listener).execute(GBAppUser.instance().getEmail(), JWTokenManager.instance().getCurrentJwToken());
        }
    }

    @Override
    public void doLocalLogout() {
        // The base local logout runs first, then the stored JWT is cleared, so the token does not
        // outlive the local session.
        super.doLocalLogout();
        JWTokenManager.instance().cleanToken();
    }

    @Override
    public void doSaveProfileSettings(Context c, String firstname, String lastname, GBApiUserListener listener) {
        // NOT IMPLEMENTED YET
    }

    @Override
    public void doUpdateUserAndUpdatePhoto(Context c, String fName, String lname, String photoPath, JSONObject params, JSONObject files, String photoParam,
            GBApiUserListener listener) {
        // NOT IMPLEMENTED YET
    }

    @Override
    public void doGetuserAsync(GBApiUserResponseListener listener) {
        // When shouldGetUser is false the method returns without starting a task and without
        // calling the listener.
        if (!shouldGetUser()) {
            return;
        }
        new GetUserAsyncTask(listener).execute();
    }

    @Override
    protected boolean shouldGetUser() {
        // A user fetch needs both a locally valid user and an available network; either missing
        // makes doGetuserAsync a no-op.
        if (!GBAppUser.instance().isValid()) {
            return false;
        }

        return GBNetworkManager.isNetworkAvailable();
    }

    @Override
    public void doForgotPassword(Context context, String email, GBApiUserListener listener) {
        // The email becomes params[0] of the task, the only value used to build the reset-mail
        // request.
        new SendForgotPasswordMailAsyncTask(context, listener).execute(email);
    }

    @Override
    public void showAndManageForgotPasswordDialog(Context context) {
        // Only acts when the commerce module is activated; otherwise no dialog is shown.
        if (GBCommerceModuleManager.getInstance().isModuleActivated()) {
            GBCommerceModuleManager.getInstance().getBridgeImplementation().getCommerceUserLoginV2().showForgotPasswordDialog(context);
        }
    }

    //region Facebook login

    @Override
    public void doFacebookSocialLoginWithMandatoryFields(Context c, GBSocialLoginApiUserListener userListener, FacebookManager.GBUserFacebookProfile fbProfile) {
        // NO Social login on commerce apps for the moment
    }

    @Override
    public void doSocialLoginWithMandatoryFieldsSecondStep(Context c, String user_pseudo, String email, String lastName, JSONObject extraFieldsObject, String socialType,
            GBApiUserListener userListener) {
        // NO Social login on commerce apps for the moment
    }

    @Override
    public void doFacebookSocialLogin(Context c, GBApiUserListener listener, FacebookManager.GBUserFacebookProfile fbProfile) {
        // NO Social login on commerce apps for the moment
    }

    //endregion

    //region twitter login

    @Override
    public void doTwitterLogin(Context c, GBApiUserListener listener) {
        // NO Social login on commerce apps for the moment
    }

    @Override
    public void doTwitterSocialLoginWithMandatoryFields(Context c, GBSocialLoginApiUserListener userListener) {
        // NO Social login on commerce apps for the moment
    }

    //endregion

    /**
     * //--------------------------------------
     * // CUSTOM APP PRIVATES USE
     * //--------------------------------------
     */

    private class GetUserAsyncTask extends AsyncTask<String, Void, GBUserAPIResponse> {

        /**
         * Held weakly so the pending request does not keep the listener alive; if it has been
         * collected by the time the result arrives, the result is dropped.
         */
        private WeakReference<GBApiUserResponseListener> listenerRef;

        GetUserAsyncTask(GBApiUserResponseListener listener) {
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected GBUserAPIResponse doInBackground(String... params) {
            // The whole fetch, including token saving and user refresh, runs on the background
            // thread.
            return doGetUserAndGetError();
        }

        @Override
        protected void onPostExecute(GBUserAPIResponse apiResponse) {
            if (listenerRef.get() != null) {
                // doGetUserAndGetError clears response only on full success, so an empty or null
                // response routes to onRequestSuccess and any text routes to onRequestFailed.
                if (!Utils.isStringValid(apiResponse.response)) {
                    listenerRef.get().onRequestSuccess(apiResponse);
                } else {
                    listenerRef.get().onRequestFailed(apiResponse);
                }
            }
        }
    }

    protected String doUpdateGeoloc() {
        return null;
    }

    /**
     * Fetches the current user synchronously and returns the outcome instead of throwing. response
     * starts as the generic error string and is set to null only when a 2xx body contains "id", so
     * every other path reports failure. For example, a 200 body with a "token" but no "id" still
     * saves the token yet returns the generic error.
     */
    protected GBUserAPIResponse doGetUserAndGetError() {

        GBUserAPIResponse apiResponse = new GBUserAPIResponse();
        apiResponse.response = getErrorString();

        try {
            // Authenticated GET with no parameters; the JWT handling is left to AuthJWTRequests.
            HttpResultAuth result = AuthJWTRequests.get(GBapiUserCommerceRequestUtils.getGetUserUrl(), null);
            // The HTTP code is recorded before any status check, so failed responses still carry
            // it to the listener.
            apiResponse.httpCode = result.getHTTPCode();
            if (!result.is2XX()) {
                // For a non-2xx reply the error text comes from the server body through
                // createLocalizedErrorMessage instead of the generic string.
                apiResponse.response = createLocalizedErrorMessage(result.getJsonBody());
                return apiResponse;
            }
            try {
                JSONObject jsonMessage = result.getJsonBody();

                // try to refresh jwtoken
                String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                // The token is saved only when the key is present; a reply without it leaves the
                // current token in place.
                if (newToken != null) {
                    JWTokenManager.instance().saveJWTToken(newToken);
                }

                if (jsonMessage.has("id")) {
                    // it's not an error user is connected
                    // user is connected we can set user as valid
                    refreshUserWithJson(jsonMessage);

                    //update push token
                    updatePushToken();
                    // A null response is what marks this call as successful for GetUserAsyncTask.
                    apiResponse.response = null;
                }


            } catch (Exception e) {
                GBLog.e(TAG, "error while parsing json while doInternCreate", e);
                // Parsing or refresh failures keep the generic error set at the start.
                return apiResponse;
            }
        } catch (Exception e) {
            GBLog.e(TAG, "Error while doInternCreate ", e);
            return apiResponse;
        }
        return apiResponse;
    }

    private class SendForgotPasswordMailAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Both the dialog and the listener are held weakly, so every use checks get() for null
         * first.
         */
        private WeakReference<ProgressDialog> progressDialogRef;
        private WeakReference<GBApiUserListener> listenerRef;

        /**
         * The dialog is built here on the caller's thread with the given Context, and it is shown
         * only once the task starts.
         */
        SendForgotPasswordMailAsyncTask(Context context, GBApiUserListener listener) {
            this.listenerRef = new WeakReference<>(listener);
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Languages.getPullToRefreshLoading());
            progressDialog.setCancelable(false);

            this.progressDialogRef = new WeakReference<>(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialogRef.get() != null) {
                progressDialogRef.get().show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the email supplied by doForgotPassword; it is the only value in the
                // JSON body.
                HttpResult result = GBNetworkManager.instance().postWithJson(GBapiUserCommerceRequestUtils.getSendForgotMailUrl(),
                        GBapiUserCommerceRequestUtils.getJsonParamsForSendForgotMailUrl(params[0]));
                if (!result.is2XX()) {
                    GBLog.w(TAG, "Impossible to do SendForgotPasswordMailAsyncTask");
                    try {
                        JSONObject jsonMessage = null;
                        try {
                            //Try to parse json
                            String content = Utils.getTextFromStream(result.getDownloadStream());
                            // The error body is read as text and parsed; any failure falls to the
                            // catch below.
                            jsonMessage = new JSONObject(content);
                        } catch (Exception e) {
                            // A body that is not JSON is replaced by an object holding only
                            // "stat":"ko". It has no error_language_var or error_code, so
                            // createLocalizedErrorMessage builds its lookup from an empty key and
                            // an empty code.
                            jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                        }

                        GBLog.d(TAG, jsonMessage.toString());
                        return createLocalizedErrorMessage(jsonMessage);
                    } catch (Exception e) {
                        GBLog.e(TAG, "error while parsing json while send forgot", e);
                        return getErrorString();
                    }
                }
            } catch (Exception e) {
                GBLog.e(TAG, "Error while send forgot ", e);
                return getErrorString();
            }
            // On a 2xx reply the body is not read; null tells onPostExecute the mail was sent.
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            if (progressDialogRef.get() != null) {
                progressDialogRef.get().dismiss();
            }
            // A valid string is an error: it is shown as a toast and passed to onRequestFailed.
            // Otherwise the shop success text is shown and onRequestSuccess is called.
            if (Utils.isStringValid(response)) {
                Toast.makeText(GBApplication.getAppContext(), response, Toast.LENGTH_SHORT).show();
                // Toasts use the application context, so they appear even after the listener is
                // gone.
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onRequestFailed(response);
                }
            } else {
                Toast.makeText(GBApplication.getAppContext(), Languages.getShopSuccessSendPassword(), Toast.LENGTH_SHORT).show();
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onRequestSuccess();
                }
            }
        }
    }

    private class LoginAsyncTask extends AsyncTask<String, Void, String> {

        private WeakReference<ProgressDialog> progressDialogRef;
        private WeakReference<GBApiUserListener> listenerRef;

        LoginAsyncTask(Context context, GBApiUserListener listener) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Languages.getPullToRefreshLoading());
            progressDialog.setCancelable(false);

            this.progressDialogRef = new WeakReference<>(progressDialog);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {
            progressDialogRef.get().show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpResult result = GBNetworkManager.instance().postWithJson(GBapiUserCommerceRequestUtils.getLoginUrl(),
                                                    GBapiUserCommerceRequestUtils.getJsonParamsForLogin(params[0], params[1]));
                if (!result.is2XX()) {
                    GBLog.w(TAG, "Impossible to do login");
                    try {
                        JSONObject jsonMessage = null;
                        try {
                            //Try to parse json
                            String content = Utils.getTextFromStream(result.getDownloadStream());
                            // Same fallback as the error path: unparsable bodies become an object
                            // with only "stat":"ko".
                            jsonMessage = new JSONObject(content);
                        } catch (Exception e) {
                            jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                        }
                        return createLocalizedErrorMessage(jsonMessage);
                    } catch (Exception e) {
                        GBLog.e(TAG, "error while parsing json while login", e);
                        return getErrorString();
                    }
                }
                try {
                    JSONObject jsonMessage = null;
                    try {
                        //Try to parse json
                        String content = Utils.getTextFromStream(result.getDownloadStream());
                        jsonMessage = new JSONObject(content);
                    } catch (Exception e) {
                        jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    // try to refresh jwtoken
                    String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                    // A returned token is saved before the "id" check, so a reply with a token but
                    // no "id" still replaces the stored JWT even though login is then reported as
                    // failed.
                    if (newToken != null) {
                        JWTokenManager.instance().saveJWTToken(newToken);
                    }

                    // Success requires "id" in the reply; refreshUserWithJson updates GBAppUser
                    // here on the background thread.
                    if (jsonMessage.has("id")) {
                        // it's not an error user is connected
                        // user is connected we can set user as valid
                        refreshUserWithJson(jsonMessage);
                    } else {
                        return getErrorString();
                    }
                } catch (Exception e) {
                    GBLog.e(TAG, "error while parsing json while login", e);
                    return getErrorString();
                }

            } catch (Exception e) {
                GBLog.e(TAG, "Error while doInternCreate ", e);
                return getErrorString();
            }
            // Null means success; onPostExecute then puts the manager in the logged-in state.
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            if (progressDialogRef.get() != null) {
                progressDialogRef.get().dismiss();
            }

            GBApiUserListener listener = listenerRef.get();
            // On success the logged-in state is set before the listener is notified, so listener
            // code sees a logged-in user. The stats login event and the push token update follow.
            if (!Utils.isStringValid(msg)) {
                putInLoggedInState();
                if (ExternalStatsModuleManager.INSTANCE.isModuleActivated()) {
                    ExternalStatsModuleManager.INSTANCE.getBridgeImplementation().trackLogin(StatsManager.LoginOrSignupMethod.STANDARD.name);
                }
                if (listener != null) {
                    listener.onRequestSuccess();
                }
                // Sends the stored device token for the newly logged-in user; updatePushToken does
                // nothing when no token is stored.
                updatePushToken();
            } else if (listener != null) {
                showMessage(msg);
                listener.onRequestFailed(msg);
            }
        }
    }

    private class RegisterAsyncTask extends AsyncTask<String, Void, String> {

        private WeakReference<ProgressDialog> progressDialogRef;
        private WeakReference<GBApiUserListener> listenerRef;
        /**
         * When set, this JSON object is posted as the whole registration body instead of the one
         * built from email and password.
         */
        private JSONObject jsonParams;

        RegisterAsyncTask(Context context, GBApiUserListener listener) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Languages.getPullToRefreshLoading());
            progressDialog.setCancelable(false);

            this.progressDialogRef = new WeakReference<>(progressDialog);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {
            if (progressDialogRef != null && progressDialogRef.get() != null) {
                progressDialogRef.get().show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the email and params[1] the password, as passed by doInternCreate;
                // they are used only when jsonParams is null.
                HttpResult result = GBNetworkManager.instance()
                                                                                                                   .postWithJson(
                                                                                                                           GBapiUserCommerceRequestUtils
                                                                                                                                   .getRegisterUrl(),
                                                                                                                           jsonParams != null ? jsonParams : GBapiUserCommerceRequestUtils.getJsonParamsForRegister(
                                                                                                                                   params[0], params[1]));
                if (!result.is2XX()) {
                    GBLog.w(TAG, "Impossible to do register");
                    try {
                        JSONObject jsonMessage = null;
                        try {
                            //Try to parse json
                            String content = Utils.getTextFromStream(result.getDownloadStream());
                            jsonMessage = new JSONObject(content);
                        } catch (Exception e) {
                            jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                        }
                        return createLocalizedErrorMessage(jsonMessage);
                    } catch (Exception e) {
                        GBLog.e(TAG, "error while parsing json while register", e);
                        return getErrorString();
                    }
                }
                try {
                    JSONObject jsonMessage = null;
                    try {
                        //Try to parse json
                        String content = Utils.getTextFromStream(result.getDownloadStream());
                        jsonMessage = new JSONObject(content);
                    } catch (Exception e) {
                        jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                    // try to refresh jwtoken
                    String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                    // As with login, the token is saved even if the reply then lacks "id" and
                    // registration is reported as failed.
                    if (newToken != null) {
                        JWTokenManager.instance().saveJWTToken(newToken);
                    }

                    // A 2xx reply without "id" counts as failure with the generic error string.
                    if (jsonMessage.has("id")) {
                        // it's not an error user is connected
                        // user is connected we can set user as valid
                        refreshUserWithJson(jsonMessage);
                    } else {
                        return getErrorString();
                    }
                } catch (Exception e) {
                    GBLog.e(TAG, "error while parsing json while register", e);
                    return getErrorString();
                }
            } catch (Exception e) {
                GBLog.e(TAG, "Error while register ", e);
                return getErrorString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            if (progressDialogRef != null && progressDialogRef.get() != null) {
                progressDialogRef.get().dismiss();
            }

            GBApiUserListener listener = listenerRef.get();
            // Same success sequence as login, except that the stats event is a sign-up rather than
            // a login.
            if (!Utils.isStringValid(msg)) {
                putInLoggedInState();
                if (ExternalStatsModuleManager.INSTANCE.isModuleActivated()) {
                    ExternalStatsModuleManager.INSTANCE.getBridgeImplementation().trackSignUp(StatsManager.LoginOrSignupMethod.STANDARD.name);
                }
                if (listener != null) {
                    listener.onRequestSuccess();
                }
                updatePushToken();
            } else if (listener != null) {
                showMessage(msg);
                listener.onRequestFailed(msg);
            }
        }
    }

    /**
     * Turns a server error body into display text. A null body gives the generic error string.
     * Otherwise error_description is logged, and error_language_var is used as a language key with
     * a fallback of the generic "something wrong" text, a dash and error_code. For example, with
     * error_code "E42" and error_language_var "shop_bad_pass", the call is
     * getLanguageByKey("shop_bad_pass", "<something wrong> - E42").
     */
    private String createLocalizedErrorMessage(JSONObject jsonMessage) {
        String text = getErrorString();
            if (jsonMessage != null) {
                GBLog.e(TAG, "error description " + jsonMessage.optString("error_description", "no description"));
                String errorLangVar = jsonMessage.optString("error_language_var");

                String defaultMessage = Languages.getSomethingWrongHappened() + " - " + jsonMessage.optString("error_code");

                return getLocalizedMessage(errorLangVar, defaultMessage);
            }
        return text;
    }

    private String getLocalizedMessage(String msgKey, String defaultMessage) {
        // If the fallback text is not a valid string, the generic error string is used as the
        // fallback instead.
        return Languages.getLanguageByKey(msgKey, Utils.isStringValid(defaultMessage) ? defaultMessage : getErrorString() );
    }

    private class LogoutAsyncTask extends AsyncTask<String, Void, String> {

        private WeakReference<ProgressDialog> progressDialogRef;
        private WeakReference<GBApiUserListener> listenerRef;

        LogoutAsyncTask(Context context, GBApiUserListener listener) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Languages.getPullToRefreshLoading());
            progressDialog.setCancelable(false);

            this.progressDialogRef = new WeakReference<>(progressDialog);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {
            progressDialogRef.get().show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The push token is deleted first, while the current JWT is still stored:
                // doLocalLogout only clears it later, in onPostExecute, and the DELETE is an
                // authenticated request. Its failures are swallowed, so logout always proceeds.
                deletePushTokenSynchronously();

                HttpResult result = GBNetworkManager.instance().postWithJson(GBapiUserCommerceRequestUtils.getLogoutUrl(),
                                                    GBapiUserCommerceRequestUtils.getJsonParamsForLogout(params[0], params[1]));
                if (!result.is2XX()) {
                    GBLog.w(TAG, "Impossible to do login");
                    try {
                        JSONObject jsonMessage = null;
                        try {
                            //Try to parse json
                            String content = Utils.getTextFromStream(result.getDownloadStream());
                            jsonMessage = new JSONObject(content);
                        } catch (Exception e) {
                            jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                        }
                        // Logs the parsed error body, or the "stat":"ko" object when the body was
                        // not JSON.
                        GBLog.d(TAG, jsonMessage.toString());
                        return createLocalizedErrorMessage(jsonMessage);
                    } catch (Exception e) {
                        GBLog.e(TAG, "error while parsing json while Logout", e);
                        return getErrorString();
                    }
                }
                try {
                    JSONObject jsonMessage = null;
                    try {
                        //Try to parse json
                        String content = Utils.getTextFromStream(result.getDownloadStream());
                        jsonMessage = new JSONObject(content);
                    } catch (Exception e) {
                        jsonMessage = new JSONObject("{\"stat\" : \"ko\"}");
                    }

                } catch (Exception e) {
                    GBLog.e(TAG, "error while parsing json while Logout", e);
                    return getErrorString();
                }

            } catch (Exception e) {
                GBLog.e(TAG, "Error while Logout ", e);
                return getErrorString();
            }
            // Null reports success; the logout reply body is read but no field of it is needed.
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Local logout runs first and whatever the server result, so even a failed server
            // logout leaves the app logged out locally before the listener is told.
            doLocalLogout();
            if (progressDialogRef.get() != null) {
                progressDialogRef.get().dismiss();
            }

            // The result is delivered only when the listener still exists.
            if (listenerRef.get() != null) {
                if (!Utils.isStringValid(msg)) {
                    listenerRef.get().onRequestSuccess();
                } else {
                    listenerRef.get().onRequestFailed(msg);
                }
            }
        }
    }

    private class ChangePasswordAsyncTask extends AsyncTask<String, Void, String> {

        private WeakReference<ProgressDialog> progressDialogRef;
        private WeakReference<GBApiUserListener> listenerRef;

        ChangePasswordAsyncTask(Context context, GBApiUserListener listener) {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(Languages.getPullToRefreshLoading());
            progressDialog.setCancelable(false);

            this.progressDialogRef = new WeakReference<>(progressDialog);
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        protected void onPreExecute() {
            progressDialogRef.get().show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Authenticated POST whose body is built from params[0] (old password) and
                // params[1] (new password).
                HttpResultAuth result = AuthJWTRequests.post(GBapiUserCommerceRequestUtils.getPasswordChangeUrl(),
                                                    GBapiUserCommerceRequestUtils.getJsonParamsForPasswordChange(params[0], params[1]));
                if (!result.is2XX()) {
                    GBLog.w(TAG, "Impossible to do ChangePasswordAsyncTask");
                    try {
                        // getJsonBody is used directly here; if it throws or returns null, the
                        // catch returns the generic error string.
                        GBLog.d(TAG, result.getJsonBody().toString());
                        return createLocalizedErrorMessage(result.getJsonBody());
                    } catch (Exception e) {
                        GBLog.e(TAG, "error while parsing json while ChangePasswordAsyncTask" , e);
                        return getErrorString();
                    }
                }
                JSONObject jsonMessage = result.getJsonBody();

                // try to refresh jwtoken
                String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                // The server may return a fresh JWT for the new password. If it does, that token
                // is saved. If it does not, the user is logged out locally, and the task still
                // returns null, so the listener gets onRequestSuccess in both cases.
                if (newToken != null) {
                    JWTokenManager.instance().saveJWTToken(newToken);
                } else {
                    doLocalLogout();
                }

            } catch (Exception e) {
                GBLog.e(TAG, "Error while ChangePasswordAsyncTask ", e);
                return getErrorString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            if (progressDialogRef.get() != null) {
                progressDialogRef.get().dismiss();
            }

            if (listenerRef.get() != null) {
                if (!Utils.isStringValid(msg)) {
                    listenerRef.get().onRequestSuccess();
                } else {
                    listenerRef.get().onRequestFailed(msg);
                }
            }
        }
    }

    /**
     * Refreshes the JWT synchronously, so it blocks on the network and belongs on a background
     * thread. It form-posts the user's email and current JWT, and returns true only when the reply
     * is 2xx and contains "token", which is then saved. Every error, parse failure or missing
     * token returns false, leaving the old token stored.
     */
    public boolean doRefreshTokenSync() {
        try {
            HttpResult result = GBNetworkManager.instance().post(GBapiUserCommerceRequestUtils.getRefreshTokenUrl(),
                    GBapiUserCommerceRequestUtils.getHttpParamsForRefreshToken(GBAppUser.instance().getEmail(), JWTokenManager.instance().getCurrentJwToken()));
            if (!result.is2XX()) {
                GBLog.w(TAG, "Impossible to doRefreshTokenSync");
                return false;
            } else {
                try {
                    String content = Utils.getTextFromStream(result.getDownloadStream());
                    JSONObject jsonMessage = new JSONObject(content);

                    // try to refresh jwtoken
                    String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                    if (newToken != null) {
                        JWTokenManager.instance().saveJWTToken(newToken);
                    } else {
                        return false;
                    }

                } catch (Exception e) {
                    GBLog.e(TAG, "error while parsing json while doRefreshTokenSync" , e);
                    return false;
                }
            }

        } catch (Exception e) {
            GBLog.e(TAG, "Error while doRefreshTokenSync ", e);
            return false;
        }

        return true;
    }

    /**
     * Fetches a token without a logged-in user through a GET with the headers from
     * getRefreshTokenAnonymHeaders. The body is read before the status check, and true is returned
     * only for a 2xx reply containing "token", which is then saved; any other case returns false.
     */
    public boolean doRefreshAnonymJWToken() {
        try {
            String refreshTokenAnonymUrl = GBapiUserCommerceRequestUtils.getRefreshTokenAnonymUrl();
            Map<String, String> refreshTokenAnonymHeaders = GBapiUserCommerceRequestUtils.getRefreshTokenAnonymHeaders();
            HttpResult result = GBNetworkManager.instance().get(refreshTokenAnonymUrl, null, refreshTokenAnonymHeaders, -1);
            String response = Utils.getTextFromStream(result.getDownloadStream());

            if (!result.is2XX()) {
                GBLog.w(TAG, "Impossible to doRefreshTokenSync");
                return false;
            } else {
                try {
                    JSONObject jsonMessage = new JSONObject(response);

                    // try to refresh jwtoken
                    String newToken = jsonMessage.has("token") ? jsonMessage.optString("token") : null;
                    if (newToken != null) {
                        JWTokenManager.instance().saveJWTToken(newToken);
                    } else {
                        return false;
                    }

                } catch (Exception e) {
                    GBLog.e(TAG, "error while parsing json while doRefreshTokenSync" , e);
                    return false;
                }
            }

        } catch (Exception e) {
            GBLog.e(TAG, "Error while doRefreshTokenSync ", e);
            return false;
        }

        return true;
    }

    /**
     * Sends the device push token with an authenticated POST and only logs the outcome; nothing
     * waits for its result.
     */
    private class UpdatePushTokenAsyncTask extends AsyncTask<String, Void, Void> {

        UpdatePushTokenAsyncTask() {

        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpResultAuth result = AuthJWTRequests.post(GBapiUserCommerceRequestUtils.getUpdatePushTokenUrl(),
                                                         GBapiUserCommerceRequestUtils.getJsonParamsForUpdatePushToken(params[0]));
                if (!result.is2XX()) {
                    GBLog.e(TAG, "error while updating communication");
                } else {
                    GBLog.i(TAG, "Communication mode updated successfully");
                }
            } catch (Exception e) {
                GBLog.e(TAG, "Impossible to do request for updating token", e);
            }
            return null;
        }
    }

    /**
     * Reads the device token from the stats preferences file under the sandbox prefix. It is
     * called both from background work (doGetUserAndGetError) and from onPostExecute, so the task
     * is started through the main looper, the thread AsyncTask.execute must be called on. An empty
     * or missing token skips the update.
     */
    private void updatePushToken() {

        //we pick up the device token from the preferences
        SharedPreferences sharedPrefs = GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + CommonConstants.STAT_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String deviceToken = sharedPrefs.getString("deviceToken", "");

        if (Utils.isStringValid(deviceToken)) {
            new Handler(Looper.getMainLooper()).post(() -> new UpdatePushTokenAsyncTask().execute(deviceToken));

        }
    }

    /**
     * Mirror of updatePushToken, but synchronous and using DELETE. It must run off the main
     * thread, as LogoutAsyncTask does. A missing token returns at once, and every exception is
     * logged and swallowed so that the logout which follows is never blocked.
     */
    private void deletePushTokenSynchronously() {
        try {
            //we pick up the device token from the preferences
            SharedPreferences sharedPrefs = GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + CommonConstants.STAT_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String deviceToken = sharedPrefs.getString("deviceToken", "");

            if (!Utils.isStringValid(deviceToken)) {
                return;
            }

            HttpResultAuth result = AuthJWTRequests.delete(GBapiUserCommerceRequestUtils.getUpdatePushTokenUrl(),
                    GBapiUserCommerceRequestUtils.getJsonParamsForUpdatePushToken(deviceToken));
            if (!result.is2XX()) {
                GBLog.e(TAG, "error while removing communication");
            } else {
                GBLog.i(TAG, "Communication mode removed successfully");
            }
        } catch (Exception e) {
            GBLog.e(TAG, "Impossible to do request for removing token", e);
        }
    }

    @Override
    public void doDelete(Context context, GBApiUserListener listener) {
        // not implemented
    }

    /**
     * After the base class updates the user from the JSON, payment services are reloaded when the
     * commerce module is active. The tasks in this class call it from their background threads.
     */
    @Override
    protected void refreshUserWithJson(JSONObject jsonMessage) {
        super.refreshUserWithJson(jsonMessage);
        if (GBCommerceModuleManager.getInstance().isModuleActivated()) {
            GBCommerceModuleManager.getInstance().getBridgeImplementation().loadPaymentServices();
        }
    }
}
