package com.bravano.vvportal.model;

import com.bravano.vvportal.VVPApplication;

import java.io.Serializable;

// a payment order of the current member for an item (type 1 book, 2 series) and one of its period goods;
// payStatus 2 = paid
public class AlipayOrder implements Serializable {
    public int id;
    public String identifier;
    public int companyId;
    public int type;
    public String name;
    public int goodsType;
    public PeriodGoods periodGoods;
    public String cover;
    public String author;
    public String category;
    public String companyIdentifier;
    public int payType;
    public int payStatus;
    public double price;
    public String orderNo;
    public long time;
    public long startTime;
    public long expirationTime;
    public int payMethod;
    public String partnerId;
    public String signStr;
    public String subject;
    public String body;
    public String service;
    public String charset;
    public String signType;
    public String notifyUrl;
    public String paymentType;
    public String sellerId;
    public String itBPay;
    public String nonceStr;
    public String prepayId;
    public String packageStr;
    public String paramStr;
    public int memberId;

    public AlipayOrder(int id, String identifier, int companyId, int type, String name, int goodsType,
                       PeriodGoods periodGoods, String cover, String author, String category,
                       String companyIdentifier, int payType, int payStatus, double price, String orderNo,
                       long time, long startTime, long expirationTime, int payMethod, String partnerId,
                       String signStr, String subject, String body, String service, String charset,
                       String signType, String notifyUrl, String paymentType, String sellerId, String itBPay,
                       String nonceStr, String prepayId, String packageStr, String paramStr) {
        this.id = id;
        this.identifier = identifier;
        this.companyId = companyId;
        this.type = type;
        this.name = name;
        this.goodsType = goodsType;
        this.periodGoods = periodGoods;
        this.cover = cover;
        this.author = author;
        this.category = category;
        this.companyIdentifier = companyIdentifier;
        this.payType = payType;
        this.payStatus = payStatus;
        this.price = price;
        this.orderNo = orderNo;
        this.time = time;
        this.startTime = startTime;
        this.expirationTime = expirationTime;
        this.payMethod = payMethod;
        this.partnerId = partnerId;
        this.signStr = signStr;
        this.subject = subject;
        this.body = body;
        this.service = service;
        this.charset = charset;
        this.signType = signType;
        this.notifyUrl = notifyUrl;
        this.paymentType = paymentType;
        this.sellerId = sellerId;
        this.itBPay = itBPay;
        this.nonceStr = nonceStr;
        this.prepayId = prepayId;
        this.packageStr = packageStr;
        this.paramStr = paramStr;
        // orders are only made for the logged-in member
        this.memberId = VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
    }
}
