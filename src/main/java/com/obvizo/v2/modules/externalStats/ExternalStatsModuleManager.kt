/*
 * Activation is read from settings on each access; the implementation is built once, whether or
 * not the module is activated.
 */
package com.obvizo.v2.modules.externalStats

import com.obvizo.v2.data.Settings
import com.obvizo.v2.externalstats.module.implementations.ExternalStatsModuleImplementation

object ExternalStatsModuleManager {

    val isModuleActivated: Boolean
        get() = Settings.getGbsettingsExternalstatsActivated()

    val bridgeImplementation = ExternalStatsModuleImplementation()
}
