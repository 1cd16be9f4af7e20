package com.obvizo.v2.externalstats.module.implementations

import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager
import com.obvizo.v2.modules.externalStats.interfaces.ICommerceFirebaseStatsInterface

// The external stats module as the app reaches it through ExternalStatsModuleManager
class ExternalStatsModuleImplementation {

    /**
     * Created with the module, one per instance.
     */
    val commerceFirebaseStats: ICommerceFirebaseStatsInterface = CommerceFirebaseStatsManager()

    /**
     * Login and signup events go to Firebase only.
     */
    fun trackLogin(method: String) = FirebaseStatsManager.trackLogin(method)

    fun trackSignUp(method: String) = FirebaseStatsManager.trackSignUp(method)
}
