package com.bravano.vvportal.pay;

import com.bravano.vvportal.model.PeriodGoods;

final class RequestPurchaseTask implements Runnable {
    private final String channelName;
    private final int channelId;
    private final int payType;
    private final int legacyType;
    private final PeriodGoods info;
    private final String productCode;
    private final int itemType;
    private final int itemId;
    private final String productName;
    private final int goodsType;
    private final String bookProductUrl;
    private final String channelType;
    private final String corvusUrl;
    private final String corvusCheck;
    private final int productType;

    RequestPurchaseTask(String channelName, int channelId, int payType, int legacyType, PeriodGoods info,
                        String productCode, int itemType, int itemId, String productName, int goodsType,
                        String bookProductUrl, String channelType, String corvusUrl, String corvusCheck,
                        int productType) {
        this.channelName = channelName;
        this.channelId = channelId;
        this.payType = payType;
        this.legacyType = legacyType;
        this.info = info;
        this.productCode = productCode;
        this.itemType = itemType;
        this.itemId = itemId;
        this.productName = productName;
        this.goodsType = goodsType;
        this.bookProductUrl = bookProductUrl;
        this.channelType = channelType;
        this.corvusUrl = corvusUrl;
        this.corvusCheck = corvusCheck;
        this.productType = productType;
    }

    @Override
    public void run() {
        PayFlow.requestPurchase(channelName, channelId, payType, legacyType, info, productCode, itemType, itemId,
                productName, goodsType, bookProductUrl, channelType, corvusUrl, corvusCheck, productType);
    }
}
