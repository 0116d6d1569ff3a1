// Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushClickedResult (the result of a notification being clicked); the app uses the type only.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
