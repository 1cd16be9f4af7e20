/*
 * Sends app analytics to Firebase Analytics as one of the AbsBaseStatsProvider providers.
 * initProvider must run first. It creates the shared FirebaseAnalytics instance only when
 * isFirebaseConfigured accepts the app's google_app_id resource. Each tracking method returns
 * quietly while that instance is null. Share, login, search, sign-up and generic events become
 * Firebase events with parameter bundles, while the session, page-view and location hooks do
 * nothing. CommerceFirebaseStatsManager reads the instance and helperFormatLabelString directly
 * for its cart events.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location
import android.os.Bundle

import com.obvizo.myweathernj.R
import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.stats.StatsManager
import com.obvizo.v2.core.users.data.GBApiUserManager
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseStatsManager : AbsBaseStatsProvider() {
    /**
     * Written into a share parameter whose source field fails Utils.isStringValid, so all four
     * share keys are always present in the bundle.
     */
    private var VALUE_NOTSET = "Not Set"

    /**
     * Stays null until initProvider succeeds. The public getter lets other trackers log through
     * this same instance, and the private setter leaves initProvider as the only writer.
     */
    var mFirebaseAnalytics: FirebaseAnalytics? = null
        private set

    override fun initProvider() {
        // Repeated initProvider calls keep the first instance. If Firebase is not configured, the
        // field stays null and the next call checks again.
        if (mFirebaseAnalytics == null) {
            if (isFirebaseConfigured()) {
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(GBApplication.getAppContext())
            }
        }
    }

    override fun startTrackingStats(activity: Activity) {
        // Do Nothing
    }

    override fun stopTrackingStats(activity: Activity) {
        // Do Nothing
    }

    override fun trackPageView(pageName: String?) {
        // Do Nothing
    }

    override fun trackSharing(item: StatsManager.SharedStatsItem?) {
        if (mFirebaseAnalytics == null || item == null) return

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, if (Utils.isStringValid(item.contentType)) item.contentType else VALUE_NOTSET)
        params.putString(FirebaseAnalytics.Param.ITEM_ID, if (Utils.isStringValid(item.itemId)) item.itemId else VALUE_NOTSET)
        // Only the item name is shortened through helperFormatLabelString; the other three fields
        // pass through unchanged.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, if (Utils.isStringValid(item.itemName)) helperFormatLabelString(item.itemName) else VALUE_NOTSET)
        params.putString(FirebaseAnalytics.Param.METHOD, if (Utils.isStringValid(item.method)) item.method else VALUE_NOTSET)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SHARE, params)
    }

    override fun trackEvent(title: String?, action: String?, label: String?) {
        // Returns early for commerce API users and when title or label fails validation. Action is
        // not checked, so it may be stored as null. The title becomes the Firebase event name, and
        // the !! below relies on this check.
        if (mFirebaseAnalytics == null || GBApiUserManager.isCommerceAPI() || !Utils.areStringValid(title, label)) return

        val params = Bundle()
        params.putString("label", helperFormatLabelString(label))
        params.putString("action", action)
        mFirebaseAnalytics?.logEvent(title!!, params)
    }

    override fun trackLocation(location: Location?) {
        // Do nothing
    }

    fun trackLogin(method: String) {
        if (mFirebaseAnalytics == null) return

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.METHOD, method)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.LOGIN, params)
    }

    fun trackSearch(searchTerms: String) {
        if (mFirebaseAnalytics == null) return

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerms)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SEARCH, params)
    }

    fun trackSignUp(method: String) {
        if (mFirebaseAnalytics == null) return

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.METHOD, method)
        mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)
    }

    // An app id made only of zeros means Firebase is not set up for this app
    private fun isFirebaseConfigured(): Boolean {
        val googleAppId = GBApplication.getAppContext().resources.getString(R.string.google_app_id)

        // An id that fails Utils.isStringValid counts as not configured, so initProvider leaves
        // analytics off.
        return if (Utils.isStringValid(googleAppId)) {
            !googleAppId!!.contentEquals("000000000")
        } else {
            false
        }
    }

    // Cuts labels down to at most 100 characters
    fun helperFormatLabelString(originalString: String?): String? {
        var result: String? = originalString
        if (Utils.isStringValid(originalString)) {
            // Smart-casts the parameter to non-null for the length check below.
            originalString ?: throw NullPointerException()

            // For example, a 150-character label returns its first 100 characters (indices 0
            // through 99). Input rejected by Utils.isStringValid is returned as it came in.
            if (originalString.length > 100) {
                result = originalString.substring(0..99)
            }
        }

        return result
    }
}
