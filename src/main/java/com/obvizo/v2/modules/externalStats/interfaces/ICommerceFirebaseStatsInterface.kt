/*
 * Reports a cart change: which variant, how many units, and whether they were added, updated or
 * removed.
 */
package com.obvizo.v2.modules.externalStats.interfaces

import com.obvizo.v2.core.data.commerce.models.GBVariant
import com.obvizo.v2.modules.commerce.data.types.BagActionType

interface ICommerceFirebaseStatsInterface {
    fun trackCartEvent(variant: GBVariant?, quantity: Long, actionType: BagActionType)
}
