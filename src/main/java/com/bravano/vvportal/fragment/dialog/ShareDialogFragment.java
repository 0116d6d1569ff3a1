package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.helper2.ConfigChecker;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ApiResponseParser;
import com.bravano.vvportal.net.ResponseCallback;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// share a book or a page (DialogHelper.showShareDialog, tag "FRAG_VVP_SHARE"): the targets the build has app ids
// for (QQ; WeChat friends and moments only with a WeChat app id); the link comes from the server (getShareUrl)
public class ShareDialogFragment extends BaseDialogFragment {

    static final int TARGET_QQ = 0, TARGET_WX_SESSION = 1, TARGET_WX_TIMELINE = 2;

    private final List<Integer> targets = new ArrayList<>();

    // a book or series is shared only where sharing is on and it has a name to show
    public static boolean canShare(boolean isShare, int fromType, int bookId, int groupId, String bookName, int bookRange, int groupRange, String shareName) {
        return isShare && (bookId > 0 || groupId > 0) && !TextUtils.isEmpty(TextUtils.isEmpty(shareName) ? bookName : shareName);
    }

    public static ShareDialogFragment newInstance(boolean isShare, int fromType, int bookId, int groupId, String bookName, int bookRange, int groupRange,
                                                  String bookUrl, String discussUrl, String shareName, int threadId, long shareStartPage, int shareFromWhere, String shareStartTime) {
        ShareDialogFragment f = new ShareDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_FROM_TYPE", fromType);
        bundle.putInt("KEY_BOOK_ID", bookId);
        bundle.putInt("KEY_GROUP_ID", groupId);
        bundle.putString("KEY_BOOK_NAME", bookName);
        bundle.putString("KEY_BOOK_URL", bookUrl);
        bundle.putString("KEY_DISCUSS_URL", discussUrl);
        bundle.putString("KEY_SHARE_NAME", TextUtils.isEmpty(shareName) ? bookName : shareName);
        bundle.putInt("KEY_THREAD_ID", threadId);
        bundle.putLong("KEY_SHARE_START_PAGE", shareStartPage);
        bundle.putInt("KEY_SHARE_FROM_WHERE", shareFromWhere);
        bundle.putString("KEY_SHARE_START_TIME", shareStartTime);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        targets.clear();
        List<String> labels = new ArrayList<>();
        if (ConfigChecker.isQqAppIdSet()) {
            targets.add(TARGET_QQ);
            labels.add(getString(R.string.share_qq));
        }
        if (ConfigChecker.isKeyAndIdSet()) {
            targets.add(TARGET_WX_SESSION);
            labels.add(getString(R.string.share_wx_session));
            targets.add(TARGET_WX_TIMELINE);
            labels.add(getString(R.string.share_wx_timeline));
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("KEY_SHARE_NAME"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> share(targets.get(which)))
                .setNegativeButton(R.string.sts_14027, null)
                .create();
    }

    // asks the server for the item's link, then hands it to the target's SDK
    private void share(final int target) {
        final Activity activity = getActivity();
        final Bundle args = getArguments();
        final boolean series = args.getInt("KEY_BOOK_ID") <= 0 && args.getInt("KEY_GROUP_ID") > 0;
        final String title = args.getString("KEY_SHARE_NAME");
        VVPApplication.instance.executor.execute(() -> {
            try {
                ApiClient.requestShareUrl(false, 0, 0, series ? 2 : 1, series ? args.getInt("KEY_GROUP_ID") : args.getInt("KEY_BOOK_ID"),
                        "", title, null, new ResponseCallback() {
                            @Override
                            public void onSuccess(String json, Map<String, String> params) {
                                String url = null;
                                MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
                                try {
                                    url = ApiResponseParser.loadShareUrl(db, json);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                } finally {
                                    MainDatabaseManager.getInstance().release();
                                }
                                final String link = url;
                                activity.runOnUiThread(() -> {
                                    if (TextUtils.isEmpty(link)) showResult(activity, false);
                                    else shareTo(activity, target, title, link, args.getString("KEY_BOOK_URL"));
                                });
                            }

                            @Override
                            public void onError(Throwable error) {
                                activity.runOnUiThread(() -> showResult(activity, false));
                            }
                        });
            } catch (Exception e) {
                ErrorLogger.log(e);
                activity.runOnUiThread(() -> showResult(activity, false));
            }
        });
    }

    static void shareTo(final Activity activity, int target, String title, String link, String imageUrl) {
        if (target == TARGET_QQ) {
            Bundle params = new Bundle();
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
            Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext()).shareToQQ(activity, params, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    showResult(activity, true);
                }

                @Override
                public void onError(UiError error) {
                    showResult(activity, false);
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            WXWebpageObject page = new WXWebpageObject();
            page.webpageUrl = link;
            WXMediaMessage message = new WXMediaMessage(page);
            message.title = title;
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = message;
            req.scene = target == TARGET_WX_TIMELINE ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            if (!WXAPIFactory.createWXAPI(activity, "-1", true).sendReq(req)) showResult(activity, false);
        }
    }

    static void showResult(Activity activity, boolean shared) {
        Toast.makeText(activity, shared ? R.string.share_done : R.string.share_failed, Toast.LENGTH_SHORT).show();
    }
}
