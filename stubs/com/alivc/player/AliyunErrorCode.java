// Stand-in for com.alivc.player.AliyunErrorCode of the Aliyun player SDK (not served by any registry):
// the error codes the SDK's requests and downloader report, with an English description.
package com.alivc.player;

import android.content.Context;

public enum AliyunErrorCode {
    ALIVC_SUCCESS(0, "Success"),
    ALIVC_ERR_NO_NETWORK(4016, "The network is unavailable"),
    ALIVC_ERR_REQUEST_ERROR(4500, "The server refused the request"),
    ALIVC_ERR_DATA_ERROR(4501, "The server answered with data that could not be read"),
    ALIVC_ERR_QEQUEST_MTS_SERVER_ERROR(4503, "The media transcoding server failed");

    private final int code;
    private final String description;

    AliyunErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription(Context context) {
        return description;
    }
}
