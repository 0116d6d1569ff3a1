/*
 * Holds every argument of a pay reply so it can be processed later on an executor thread; run()
 * passes them unchanged and in order to PayFlow.processPayResult. PayFlow.executePayResult creates
 * it and queues it on the network executor.
 */
package com.bravano.vvportal.pay;

import com.bravano.vvportal.model.PeriodGoods;

import java.util.Map;

/**
 * Fields are final and set only in the constructor, so each task carries a fixed snapshot of the
 * reply and order details.
 */
final class PayResultTask implements Runnable {
    private final String result;
    private final int channelId;
    private final String key;
    private final int lgs;
    private final int itemType;
    private final String productName;
    private final int itemId;
    private final PeriodGoods info;
    private final String bookProductUrl;
    private final String channelType;
    private final String corvusUrl;
    private final String corvusCheck;
    private final int productType;
    private final Map headers;

    PayResultTask(String result, int channelId, String key, int lgs, int itemType,
                  String productName, int itemId, PeriodGoods info, String bookProductUrl,
                  String channelType, String corvusUrl, String corvusCheck, int productType,
                  Map headers) {
        this.result = result;
        this.channelId = channelId;
        this.key = key;
        this.lgs = lgs;
        this.itemType = itemType;
        this.productName = productName;
        this.itemId = itemId;
        this.info = info;
        this.bookProductUrl = bookProductUrl;
        this.channelType = channelType;
        this.corvusUrl = corvusUrl;
        this.corvusCheck = corvusCheck;
        this.productType = productType;
        this.headers = headers;
    }

    /**
     * Exceptions are caught and reported inside processPayResult, so nothing escapes to the
     * executor.
     */
    @Override
    public void run() {
        PayFlow.processPayResult(result, channelId, key, lgs, itemType, productName, itemId, info,
                bookProductUrl, channelType, corvusUrl, corvusCheck, productType, headers);
    }
}
