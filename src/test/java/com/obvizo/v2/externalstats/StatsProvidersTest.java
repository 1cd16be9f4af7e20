package com.obvizo.v2.externalstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obvizo.v2.core.data.commerce.models.GBProduct;
import com.obvizo.v2.core.data.commerce.models.GBVariant;
import com.obvizo.v2.core.data.stats.StatsManager;
import com.obvizo.v2.externalstats.core.providers.FirebaseStatsManager;
import com.obvizo.v2.externalstats.core.providers.FlurryStatsManager;
import com.obvizo.v2.externalstats.core.providers.GoogleConversionTrackStatsManager;
import com.obvizo.v2.modules.commerce.data.types.BagActionType;
import com.obvizo.v2.modules.externalStats.ExternalStatsModuleManager;
import com.obvizo.v2.modules.externalStats.interfaces.ICommerceFirebaseStatsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StatsProvidersTest {

    // What a stand-in SDK wrote to the log, in order
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> !log.msg.startsWith("set")).map(log -> log.msg).collect(Collectors.toList());
    }

    private static void assertLogged(String tag, String... fragments) {
        List<String> logs = logged(tag);
        // Only the latest line is checked. If nothing was logged under the tag, this throws
        // instead of failing an assertion.
        String last = logs.get(logs.size() - 1);
        for (String fragment : fragments) {
            assertTrue(last + " lacks " + fragment, last.contains(fragment));
        }
    }

    @Test
    public void firebaseLogsSharingLoginSearchAndSignUpButNoEventOnTheCommerceApi() {
        StatsManager.SharedStatsItem item = new StatsManager.SharedStatsItem();
        item.contentType = "article";
        item.itemId = "77";
        // The 150-character name is expected back cut to its first 100 characters. The comma after
        // it in the expected text marks where the value ends in the Bundle's string form.
        item.itemName = "x".repeat(150);
        item.method = "mail";
        FirebaseStatsManager.INSTANCE.trackSharing(item);
        assertLogged("FirebaseAnalytics", "logEvent share ", "content_type=article", "item_id=77", "method=mail", "item_name=" + "x".repeat(100) + ",");

        FirebaseStatsManager.INSTANCE.trackLogin("standard");
        assertLogged("FirebaseAnalytics", "logEvent login ", "method=standard");
        FirebaseStatsManager.INSTANCE.trackSearch("storm");
        assertLogged("FirebaseAnalytics", "logEvent search ", "search_term=storm");
        FirebaseStatsManager.INSTANCE.trackSignUp("standard");
        assertLogged("FirebaseAnalytics", "logEvent sign_up ", "method=standard");

        FirebaseStatsManager.INSTANCE.trackEvent("video", "play", "forecast");
        // trackEvent writes nothing to Firebase, so the count stays at the four events above.
        assertEquals(4, logged("FirebaseAnalytics").size());
    }

    @Test
    public void flurrySessionFollowsTheActivityAndLogsPagesSharesAndEvents() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Only building the activity is needed to start Flurry, and stopping it ends the session.
        assertLogged("FlurryAgent", "init FLRY5X2M8Q9NJ3W7K4ZT");
        controller.stop();
        assertLogged("FlurryAgent", "onEndSession");

        FlurryStatsManager.INSTANCE.trackPageView("radar");
        assertLogged("FlurryAgent", "onPageView");
        StatsManager.SharedStatsItem item = new StatsManager.SharedStatsItem();
        item.itemName = "Hurricane watch";
        FlurryStatsManager.INSTANCE.trackSharing(item);
        assertLogged("FlurryAgent", "logEvent item {Shared=Hurricane watch}");
        FlurryStatsManager.INSTANCE.trackEvent("video", "play", "forecast");
        assertLogged("FlurryAgent", "logEvent video {play=forecast}");

        FlurryStatsManager.INSTANCE.trackEvent("video", "play", null);
        // The event with a null value logs nothing, so the five are init, end of session, page
        // view, share and the first event.
        assertEquals(5, logged("FlurryAgent").size());
    }

    @Test
    public void aPageViewReportsAGoogleConversion() {
        GoogleConversionTrackStatsManager.INSTANCE.trackPageView("radar");
        // A page view alone reports a conversion, with value 0.00 and marked repeatable.
        assertLogged("AdWordsConversionReporter", "conversion 971234567 pG7xCKm2n8EQ9uXfyAM 0.00 repeatable=true");
    }

    @Test
    public void cartEventsReachFirebaseWithTheSectionAndTheCurrency() {
        GBVariant variant = new GBVariant();
        variant.product = new GBProduct();
        variant.product.id = "p9";
        variant.product.title = "Rain jacket";
        variant.product.collectionIds.add("502");
        variant.optionsTextStats = "Blue / M";
        variant.price = 49.5;
        ICommerceFirebaseStatsInterface cartStats = ExternalStatsModuleManager.INSTANCE.getBridgeImplementation().getCommerceFirebaseStats();

        cartStats.trackCartEvent(variant, 2, BagActionType.ADD);
        assertLogged("FirebaseAnalytics", "logEvent add_to_cart ", "item_id=p9", "item_name=Rain jacket", "item_category=Shop",
                     "item_variant=Blue / M", "quantity=2", "price=49.5", "value=99.0", "currency=€");

        // A negative change under UPDATE_QUANTITY is logged as remove_from_cart with the absolute
        // quantity: 1 × 49.5 = 49.5.
        cartStats.trackCartEvent(variant, -1, BagActionType.UPDATE_QUANTITY);
        assertLogged("FirebaseAnalytics", "logEvent remove_from_cart ", "quantity=1", "value=49.5");
        cartStats.trackCartEvent(variant, 3, BagActionType.REMOVE);
        assertLogged("FirebaseAnalytics", "logEvent remove_from_cart ", "quantity=3", "item_category=Shop");

        // A zero quantity and a null variant log nothing, so the three events above are all that
        // Firebase received.
        cartStats.trackCartEvent(variant, 0, BagActionType.ADD);
        cartStats.trackCartEvent(null, 1, BagActionType.ADD);
        assertEquals(3, logged("FirebaseAnalytics").size());
    }
}
