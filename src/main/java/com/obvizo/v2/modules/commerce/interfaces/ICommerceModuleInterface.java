/*
 * The bridge the commerce module implements: the currency info, the forgot-password dialog and a
 * call that loads payment services.
 */
package com.obvizo.v2.modules.commerce.interfaces;

import android.content.Context;

// What the app asks of the commerce module
public interface ICommerceModuleInterface {

    CommerceBaseInfos getCommerceBaseInfos();

    CommerceUserLoginV2 getCommerceUserLoginV2();

    void loadPaymentServices();

    interface CommerceBaseInfos {
        String getCurrency();
    }

    interface CommerceUserLoginV2 {
        void showForgotPasswordDialog(Context context);
    }
}
