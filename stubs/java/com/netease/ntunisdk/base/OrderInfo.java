package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the channel SDK's order (a billing SDK, not rebuilt). Products are registered by
 * id first; an order can be made only for a registered product. Status: 1 checking, 2 paid,
 * 3 failed, 10 paid and told later; SdkMgr sets it when it answers.
 */
public class OrderInfo {
    private static final Map<String, String> products = new HashMap<String, String>();

    private final String productId;
    private String orderId = "";
    private String sdkOrderId = "";
    private String orderEtc = "";
    private String orderDesc = "";
    private String orderCurrency = "";
    private int orderStatus = 0;
    private String orderErrReason = "";

    public static void regProduct(String pid, String name, float price, int count) {
        products.put(pid, name + " " + price + " x" + count);
    }

    public OrderInfo(String productId) {
        if (!products.containsKey(productId)) {
            throw new IllegalArgumentException("product not registered: " + productId);
        }
        this.productId = productId;
    }

    void setOrderStatus(int status, String errReason) {
        orderStatus = status;
        orderErrReason = errReason;
    }

    public void setOrderId(String id) {
        orderId = id;
    }

    public void setSdkOrderId(String id) {
        sdkOrderId = id;
    }

    public void setOrderEtc(String etc) {
        orderEtc = etc;
    }

    public void setOrderDesc(String desc) {
        orderDesc = desc;
    }

    public void setOrderCurrency(String currency) {
        orderCurrency = currency;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSdkOrderId() {
        return sdkOrderId;
    }

    public String getOrderEtc() {
        return orderEtc;
    }

    /** The billing service's signature of a paid order; no order is paid here. */
    public String getSignature() {
        return "";
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public String getOrderErrReason() {
        return orderErrReason;
    }

    @Override
    public String toString() {
        return "OrderInfo(" + orderId + ", " + productId + " " + products.get(productId) + ", "
                + orderDesc + ", " + orderEtc + ", " + orderCurrency + ")";
    }
}
