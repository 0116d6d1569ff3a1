/*
 * Serializable holder for a QR result, with a result type, the target item, company and page, an
 * open type, text and two flags.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class QrResult implements Serializable {
    public int resultType;
    public int itemId;
    public int itemType;
    public String itemIdentifier;
    public int companyId;
    public String companyIdentifier;
    public int openType;
    public String text;
    public int pageNo;
    public PeriodGoods item;

    public boolean valid;
    public boolean checked;

    /**
     * Only resultType comes from the caller; ids and types start at -1, strings start empty, item
     * starts null and valid starts false, so unset values can be told apart.
     */
    public QrResult(int resultType) {
        this.resultType = resultType;
        itemId = -1;
        itemType = -1;
        itemIdentifier = "";
        companyId = -1;
        companyIdentifier = "";
        openType = -1;
        text = "";
        pageNo = -1;
        item = null;
        valid = false;
    }

    /**
     * Leaves out resultType, text, pageNo, item and the two flags.
     */
    @Override
    public String toString() {
        return "QRResult{"+
                "itemId=" + itemId +
                ", itemType=" + itemType +
                ", itemIdentifier='" + itemIdentifier + '\'' +
                ", companyId=" + companyId +
                ", companyIdentifier='" + companyIdentifier + '\'' +
                ", openType=" + openType +
                '}';
    }
}
