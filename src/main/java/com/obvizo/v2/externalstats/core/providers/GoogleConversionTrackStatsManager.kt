/*
 * Reports page views as Google Ads conversions through AdWordsConversionReporter and ignores all
 * other stats hooks. initProvider loads the conversion id and the page-view label from Settings.
 * trackPageView reports only when both are non-null, and it passes the application context rather
 * than an activity.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location

import com.obvizo.v2.GBApplication
import com.obvizo.v2.core.common.utils.GBLog
import com.obvizo.v2.core.data.stats.StatsManager
import com.obvizo.v2.data.Settings
import com.google.ads.conversiontracking.AdWordsConversionReporter

object GoogleConversionTrackStatsManager : AbsBaseStatsProvider() {
    /**
     * Log tag for the debug line written before each report.
     */
    private var TAG = "GoogleConversionTrackStatsManager"

    private var mGoogleConversionId: String? = null
    private var mGoogleConversionLabelPagesViews: String? = null


    override fun initProvider() {
        mGoogleConversionId = Settings.getGbsettingsGoogleconversionid()
        mGoogleConversionLabelPagesViews = Settings.getGbsettingsGoogleconversionpagesviewsandroid()
    }

    override fun startTrackingStats(activity: Activity) {
        //Do Nothing
    }

    override fun stopTrackingStats(activity: Activity) {
        //Do Nothing
    }

    override fun trackPageView(pageName: String?) {
        // Each page-view call sends one conversion report with a fixed value string. Page views
        // are not deduplicated here, and the page name is not used.
        if (mGoogleConversionId != null && mGoogleConversionLabelPagesViews != null) {
            GBLog.d(TAG, "tracking conversion")
            AdWordsConversionReporter.reportWithConversionId(
                GBApplication.getAppContext(),
                mGoogleConversionId,
                mGoogleConversionLabelPagesViews,
                "0.00",
                true
            )
        }
    }

    override fun trackSharing(item: StatsManager.SharedStatsItem?) {
        //Do Nothing
    }

    override fun trackEvent(title: String?, action: String?, label: String?) {
        //Do Nothing
    }

    override fun trackLocation(location: Location?) {
        //Do Nothing
    }

}
