/*
 * Checks under Robolectric how AdvertU3d.trackEvent turns a JSON detail string into calls on
 * AppsFlyerLib, whose recorded calls the tests read back through takeCalls. One test traces each
 * accepted input to the call it makes; the other feeds inputs that must send nothing.
 */
package com.netease.advertSdk;

import static org.junit.Assert.assertEquals;

import com.appsflyer.AppsFlyerLib;
import com.netease.advertSdk.base.AdvertU3d;
import com.netease.my.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
    @Test
    public void adEventsReachAppsFlyer() {
        // Drained before setup, so the list asserted below begins with the three calls Client's
        // setup makes.
        AppsFlyerLib.takeCalls();
        Robolectric.buildActivity(Client.class).setup();
        AdvertU3d.trackEvent("PURCHASE", "{\"appsflyer\":\"6\"}");
        AdvertU3d.trackEvent("REGISTRATION", "{\"appsflyer\":\"mail\"}");
        // An empty value still sends here, because ON_RESUME becomes onActivityResume, unlike
        // LEVEL in the next test.
        AdvertU3d.trackEvent("ON_RESUME", "{\"appsflyer\":\"\"}");
        AdvertU3d.trackEvent("share", "{\"appsflyer\":{\"to\":\"friend\"}}");
        // An object value goes out as a trackEvent map, while a plain string goes through
        // sendTrackingWithEvent instead.
        AdvertU3d.trackEvent("share", "{\"appsflyer\":\"friend\"}");
        assertEquals(Arrays.asList("setAppsFlyerKey(placeholder-dev-key)",
                "sendTracking(placeholder-dev-key)", "setCurrencyCode(USD)",
                "trackEvent(af_purchase, {af_revenue=6})",
                "trackEvent(af_complete_registration, {af_registration_method=mail})",
                "onActivityResume(Client)", "trackEvent(share, {to=friend})",
                "sendTrackingWithEvent(share, friend)"), AppsFlyerLib.takeCalls());
    }

    @Test
    public void otherNetworksEmptyValuesAndMalformedDetailsSendNothing() {
        Robolectric.buildActivity(Client.class).setup();
        // Drained after setup, so only the tracked events below could appear in the list.
        AppsFlyerLib.takeCalls();
        AdvertU3d.trackEvent("LEVEL", "{\"facebook\":\"3\"}");
        AdvertU3d.trackEvent("LEVEL", "appsflyer");
        AdvertU3d.trackEvent("LEVEL", "");
        AdvertU3d.trackEvent("LEVEL", "{\"appsflyer\":\"\"}");
        assertEquals(Collections.emptyList(), AppsFlyerLib.takeCalls());
    }
}
