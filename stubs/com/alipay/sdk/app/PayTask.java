// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask), a billing service that no registry serves and that
// can't be reached here: it takes the signed order string and answers that nothing was paid (resultStatus 6001,
// the user left the payment). It never reports a payment; an order can only become paid on the server's side.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", orderInfo == null || orderInfo.isEmpty() ? "4000" : "6001");
        result.put("result", "");
        result.put("memo", "Alipay is not available on this device");
        return result;
    }
}
