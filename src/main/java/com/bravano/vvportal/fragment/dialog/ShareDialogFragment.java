package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravano.vvportal.BaseDialogFragment;

// share a book or a page (DialogHelper.showShareDialog, tag "FRAG_VVP_SHARE")
public class ShareDialogFragment extends BaseDialogFragment {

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
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("KEY_SHARE_NAME"))
                .setMessage(getArguments().getString("KEY_BOOK_URL"))
                .create();
    }
}
