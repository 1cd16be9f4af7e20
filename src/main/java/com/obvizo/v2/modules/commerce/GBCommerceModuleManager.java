/*
 * Lazily created singleton giving access to the commerce module. It answers whether the settings
 * turn the module on, and it builds one CommerceModuleImplementation on first request and returns
 * that same object afterwards.
 */
package com.obvizo.v2.modules.commerce;

import com.obvizo.v2.commerce.module.implementations.CommerceModuleImplementation;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.modules.commerce.interfaces.ICommerceModuleInterface;

public class GBCommerceModuleManager {

    private static GBCommerceModuleManager instance;

    private ICommerceModuleInterface mBridgeImplementation;

    public static synchronized GBCommerceModuleManager getInstance() {
        if (instance == null) {
            instance = new GBCommerceModuleManager();
        }
        return instance;
    }

    public boolean isModuleActivated() {
        // Read from settings on each call, so the answer does not depend on the bridge having been
        // created.
        return Settings.getGbsettingsCommerceActivated();
    }

    public synchronized ICommerceModuleInterface getBridgeImplementation() {
        // Created whatever isModuleActivated returns.
        if (mBridgeImplementation == null) {
            mBridgeImplementation = new CommerceModuleImplementation();
        }
        return mBridgeImplementation;
    }
}
