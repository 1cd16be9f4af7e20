/*
 * Turns shopping-bag changes into Firebase add_to_cart and remove_from_cart events, logged through
 * the instance held by FirebaseStatsManager. The interface method unpacks a GBVariant into product
 * id, title, section title, variant text and price. It then passes them to the flat
 * trackCartEvent, which stops unless the commerce module is activated and then picks a currency.
 * The bag action routes to trackAddToCart or trackRemoveFromCart, and nothing is logged while
 * FirebaseStatsManager has no analytics instance.
 */
package com.obvizo.v2.externalstats.module.implementations

import android.os.Bundle

import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.data.commerce.models.GBVariant
import com.obvizo.v2.data.Settings
import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager
import com.obvizo.v2.modules.commerce.GBCommerceModuleManager
import com.obvizo.v2.modules.commerce.data.types.BagActionType
import com.obvizo.v2.modules.commerce.interfaces.ICommerceModuleInterface
import com.obvizo.v2.modules.externalStats.interfaces.ICommerceFirebaseStatsInterface
import com.google.firebase.analytics.FirebaseAnalytics

class CommerceFirebaseStatsManager : ICommerceFirebaseStatsInterface {

    override fun trackCartEvent(variant: GBVariant?, quantity: Long, actionType: BagActionType) {
        if (variant == null) return

        // The category is the title of the settings section mapped from the product's first
        // collection id (index 0), so the product's other collections are not reported.
        val title = Settings.getGbsettingsSectionsTitle(
            Settings.getCommerceSectionId(
                variant.product.getCollectionIdFromIndex(0).toString()
            )
        )

        val id = variant.product.id
        val name = variant.product.title
        val variantName = variant.optionsTextStats
        val price = variant.price

        trackCartEvent(id, name, title, variantName, quantity, price, actionType)
    }

    fun trackCartEvent(itemId: String, itemName: String, itemCategory: String, itemVariant: String, quantity: Long, price: Double, actionType: BagActionType) {
        if (!GBCommerceModuleManager.getInstance().isModuleActivated) {
            return
        }

        val commerceInterface: ICommerceModuleInterface? = GBCommerceModuleManager.getInstance().bridgeImplementation

        // Uses the currency from the commerce base infos when it passes Utils.isStringValid. A
        // null base-infos object or an invalid currency both fall back to "$".
        val currency = commerceInterface!!.commerceBaseInfos?.run {
            if (Utils.isStringValid(this.currency)) this.currency else "$"
        } ?: "$"

        when (actionType) {
            BagActionType.ADD -> trackAddToCart(itemId, itemName, itemCategory, itemVariant, quantity, price, currency)
            // A quantity update is routed as an add. trackAddToCart then turns a negative quantity
            // into a removal, so the sign of the quantity decides the event.
            BagActionType.UPDATE_QUANTITY -> trackAddToCart(itemId, itemName, itemCategory, itemVariant, quantity, price, currency)
            BagActionType.REMOVE -> trackRemoveFromCart(itemId, itemName, itemCategory, itemVariant, quantity, price, currency)
        }
    }

    fun trackAddToCart(itemId: String, itemName: String, itemCategory: String, itemVariant: String, quantity: Long, price: Double, currency: String) {
        // The sign of the quantity picks the event. For example, -2 goes to trackRemoveFromCart as
        // a removal of 2, 3 logs an add, and 0 logs nothing.
        if (quantity < 0) {
            trackRemoveFromCart(itemId, FirebaseStatsManager.helperFormatLabelString(itemName), itemCategory, itemVariant, quantity, price, currency)
        } else if (quantity > 0 && FirebaseStatsManager.mFirebaseAnalytics != null) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, FirebaseStatsManager.helperFormatLabelString(itemName))
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
            params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant)
            params.putLong(FirebaseAnalytics.Param.QUANTITY, quantity)
            params.putDouble(FirebaseAnalytics.Param.PRICE, price)
            // The value is the line total; for example, price 4.5 with quantity 3 gives 13.5.
            params.putDouble(FirebaseAnalytics.Param.VALUE, price * quantity)
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
            FirebaseStatsManager.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params)
        }
    }

    fun trackRemoveFromCart(itemId: String, itemName: String?, itemCategory: String, itemVariant: String, quantity: Long, price: Double, currency: String) {
        // The absolute value lets a removal that arrives with a negative quantity, as from
        // trackAddToCart, still report a positive count. For example, -2 logs quantity 2 and value
        // price * 2.
        val transformedQuantity = Math.abs(quantity)

        if (transformedQuantity != 0L && FirebaseStatsManager.mFirebaseAnalytics != null) {
            val params = Bundle()
            params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, FirebaseStatsManager.helperFormatLabelString(itemName))
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory)
            params.putSerializable(FirebaseAnalytics.Param.ITEM_VARIANT, itemVariant)
            params.putLong(FirebaseAnalytics.Param.QUANTITY, transformedQuantity)
            params.putDouble(FirebaseAnalytics.Param.PRICE, price)
            params.putDouble(FirebaseAnalytics.Param.VALUE, price * transformedQuantity)
            params.putString(FirebaseAnalytics.Param.CURRENCY, currency)
            FirebaseStatsManager.mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, params)
        }
    }
}
