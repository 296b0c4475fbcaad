/*
 * Orders checked through SdkController.orderCheckDone are reported to native according to status:
 * 2 as bought, 10 as bought with delay, 1 as waiting, and 5 with only the leave call. Only the two
 * paid orders are kept and handed to ntConsume, once each when removed, even though o2 is removed
 * twice and o1 was never kept. The order's etc "ab" reaches native Base64-encoded as YWI= with a
 * trailing newline, then URL-encoded.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;

import com.netease.my.SdkController;
import com.netease.neox.NativeInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The billing stand-in answers unpaid; these orders are set paid here, among the tests alone. */
@RunWith(RobolectricTestRunner.class)
public class PaidOrderTest {
    /**
     * Registers p1 on every call before building an order for it; the SDK order id is the order id
     * with an s in front.
     */
    private static OrderInfo order(String id, int status) {
        OrderInfo.regProduct("p1", "Gem", 6f, 1);
        OrderInfo order = new OrderInfo("p1");
        order.setOrderId(id);
        order.setSdkOrderId("s" + id);
        order.setOrderEtc("ab");
        order.setOrderStatus(status, "");
        return order;
    }

    @Test
    public void paidOrdersAreKeptUntilConsumedOnce() {
        NativeInterface.takeCalls();
        SdkMgr.getInst().takeCalls();
        SdkController.orderCheckDone(order("o2", 2));
        SdkController.orderCheckDone(order("o10", 10));
        SdkController.orderCheckDone(order("o1", 1));
        SdkController.orderCheckDone(order("o5", 5));
        SdkController.removeOrderRecord("o2");
        SdkController.removeOrderRecord("o2");
        SdkController.removeOrderRecord("o10");
        SdkController.removeOrderRecord("o1");
        assertEquals(Arrays.asList("SdkControllerNativeLeaveSdkPlatform(recharge, o2)",
                "SdkControllerNativeBuySuccessfully(o2, so2, YWI%3D%0A, , )",
                "SdkControllerNativeLeaveSdkPlatform(recharge, o10)",
                "SdkControllerNativeBuySuccessfullyDelay(o10, so10, YWI%3D%0A, , )",
                "SdkControllerNativeLeaveSdkPlatform(recharge, o1)",
                "SdkControllerNativeBuyWaiting(o1, so1, YWI%3D%0A, , )",
                "SdkControllerNativeLeaveSdkPlatform(recharge, o5)"), NativeInterface.takeCalls());
        assertEquals(Arrays.asList("ntConsume(o2)", "ntConsume(o10)"), SdkMgr.getInst().takeCalls());
    }
}
