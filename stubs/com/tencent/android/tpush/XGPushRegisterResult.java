// Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushRegisterResult (the result of registering the device); the app uses the type only.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
