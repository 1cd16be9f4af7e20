/*
 * Forwards session, page-view, share and event stats to the Flurry SDK through FlurryAgent.
 * initProvider reads the Flurry key from Settings, and every other method does nothing while that
 * key is null. So initProvider must run before startTrackingStats for anything to be recorded.
 * startTrackingStats configures and initialises the agent with the given activity, and
 * stopTrackingStats ends the session for that activity.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location
import android.util.Log

import com.flurry.android.FlurryAgent
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.stats.StatsManager
import com.obvizo.v2.data.Settings

object FlurryStatsManager : AbsBaseStatsProvider() {
    private var mFlurryKey: String? = null
    /**
     * Map key under which the shared item's name is logged in the "item" event.
     */
    private var ACTION_SHARED = "Shared"


    override fun initProvider() {
        mFlurryKey = Settings.getGbsettingsFlurry()
    }

    override fun startTrackingStats(activity: Activity) {
        if (mFlurryKey != null) {
            FlurryAgent.setReportLocation(false)
            FlurryAgent.setCaptureUncaughtExceptions(false)
            FlurryAgent.setLogEvents(true)
            FlurryAgent.setLogEnabled(true)
            FlurryAgent.setLogLevel(Log.VERBOSE)
            FlurryAgent.init(activity, mFlurryKey)
        }
    }

    override fun stopTrackingStats(activity: Activity) {
        if (mFlurryKey != null) {
            FlurryAgent.onEndSession(activity)
        }
    }

    override fun trackPageView(pageName: String?) {
        if (mFlurryKey != null) {
            FlurryAgent.onPageView()
        }
    }

    override fun trackSharing(item: StatsManager.SharedStatsItem?) {
        if (mFlurryKey != null && item != null) {
            val sharedSection: MutableMap<String, String> = HashMap()
            sharedSection[ACTION_SHARED] = item.itemName
            FlurryAgent.logEvent("item", sharedSection)
        }
    }

    override fun trackEvent(title: String?, action: String?, label: String?) {
        if (mFlurryKey != null && Utils.areStringValid(title, action, label)) {
            val eventInfos: MutableMap<String, String> = HashMap()
            // The parameter map holds one entry, keyed by action with label as its value. For
            // example, trackEvent("Menu", "Open", "Weather") logs event Menu with {Open=Weather}.
            eventInfos[action!!] = label!!
            FlurryAgent.logEvent(title, eventInfos)
        }
    }

    override fun trackLocation(location: Location?) {
        // Do nothing
    }

}
