/*
 * Robolectric test that the manifest starts GBApplication and that onCreate stores the application
 * itself as the shared context. It also checks that the Firebase provider has an analytics object
 * afterwards.
 */
package com.obvizo.v2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GBApplicationTest {

    @Test
    public void theManifestStartsGBApplicationWhichSetsUpTheProviders() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GBApplication);
        // The same object, not just an equal one: the stored context is the running Application.
        assertSame(RuntimeEnvironment.getApplication(), GBApplication.getAppContext());
        // google_app_id is configured, so Firebase is set up
        assertNotNull(FirebaseStatsManager.INSTANCE.getMFirebaseAnalytics());
    }
}
