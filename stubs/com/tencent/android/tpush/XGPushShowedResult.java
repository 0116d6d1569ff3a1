// Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushShowedResult (the result of a notification being shown); the app uses the type only.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
