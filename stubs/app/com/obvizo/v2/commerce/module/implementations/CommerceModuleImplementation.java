// Stand-in for the commerce module (bag, checkout, payments, its login screens), which is not in this part of the app:
// the currency from the settings, a forgot-password dialog, and payment services that are only logged.
package com.obvizo.v2.commerce.module.implementations;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.users.data.GBApiUserManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.modules.commerce.interfaces.ICommerceModuleInterface;

public class CommerceModuleImplementation implements ICommerceModuleInterface {

    @Override
    public CommerceBaseInfos getCommerceBaseInfos() {
        return Settings::getGbsettingsCommerceCurrency;
    }

    // Asks for the e-mail, then sends it
    @Override
    public CommerceUserLoginV2 getCommerceUserLoginV2() {
        return context -> {
            EditText email = new EditText(context);
            email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            email.setHint("E-mail");
            new AlertDialog.Builder(context)
                    .setView(email)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> GBApiUserManager.instance()
                                                                                                .doForgotPassword(context, email.getText().toString(), null))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        };
    }

    @Override
    public void loadPaymentServices() {
        GBLog.i("CommerceModule", "loadPaymentServices: payments are not part of this app");
    }
}
