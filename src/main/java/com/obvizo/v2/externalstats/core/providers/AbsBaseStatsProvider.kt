/*
 * The contract each analytics provider fulfils. GBApplication calls initProvider in onCreate, then
 * calls start and stop for each activity. The track methods take nullable arguments for page
 * views, shares, events and locations.
 */
package com.obvizo.v2.externalstats.core.providers

import android.app.Activity
import android.location.Location

import com.obvizo.v2.core.data.stats.StatsManager

abstract class AbsBaseStatsProvider {

    abstract fun initProvider()

    abstract fun startTrackingStats(activity: Activity)

    abstract fun stopTrackingStats(activity: Activity)

    abstract fun trackPageView(pageName: String?)

    abstract fun trackSharing(item: StatsManager.SharedStatsItem?)

    abstract fun trackEvent(title: String?, action: String?, label: String?)

    abstract fun trackLocation(location: Location?)
}
