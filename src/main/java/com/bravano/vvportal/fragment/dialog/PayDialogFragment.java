package com.bravano.vvportal.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.model.AlipayOrder;
import com.bravano.vvportal.model.PeriodGoods;
import com.bravano.vvportal.pay.PayFlow;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Buy a book (fromType 1) or a series (fromType 2) (DialogHelper.showPayDialog, tag "FRAG_PAY"): the period goods
 * to choose from, then "Pay" asks PayFlow for the order (getPayOrderInfo) and hands it to Alipay. Whatever Alipay
 * answers, the order's state is then taken from the server (consumptionRecord); a bought item is announced with
 * BroadcastHelper.sendPaySuccess. The chosen goods go to PayDialogListener too.
 */
public class PayDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    // Alipay is pay method 1 (WeChat Pay, 2, needs the WeChat app id, which this build leaves unset)
    private static final int PAY_METHOD_ALIPAY = 1;

    private PayDialogListener listener;
    private ArrayList<PeriodGoods> goods;
    private int checked;
    private PayReceiver receiver;

    public interface PayDialogListener {
        void onPayConfirm(int fromType, int bookId, int groupId, PeriodGoods periodGoods);

        void onPayCancel();
    }

    public static PayDialogFragment newInstance(int fromType, int catalogType, int bookId, int groupId, String groupPic, String bookUrl, String bookName,
                                                String groupUrl, boolean hasItemInLib, ArrayList<PeriodGoods> periodGoodsArr, PeriodGoods periodGoods2Pub, String note, String referID) {
        PayDialogFragment f = new PayDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_FROM_TYPE", fromType);
        bundle.putInt("KEY_CATALOG_TYPE", catalogType);
        bundle.putInt("KEY_BOOK_ID", bookId);
        bundle.putInt("KEY_GROUP_ID", groupId);
        bundle.putString("KEY_GROUP_PIC", groupPic);
        bundle.putString("KEY_BOOK_URL", bookUrl);
        bundle.putString("KEY_BOOK_NAME", bookName);
        bundle.putString("KEY_GROUP_URL", groupUrl);
        bundle.putBoolean("KEY_HAS_ITEM_IN_LIB", hasItemInLib);
        bundle.putSerializable("KEY_PERIOD_GOODS_ARR", periodGoodsArr);
        bundle.putSerializable("KEY_PERIOD_GOODS", periodGoods2Pub);
        bundle.putString("KEY_NOTE", note);
        bundle.putString("KEY_REFER_ID", referID);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(PayDialogListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        goods = (ArrayList<PeriodGoods>) args.getSerializable("KEY_PERIOD_GOODS_ARR");
        if (goods == null) goods = new ArrayList<>();
        checked = Math.max(0, goods.indexOf(args.getSerializable("KEY_PERIOD_GOODS")));
        receiver = new PayReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("PAY_BC_GET_ORDER_INFO_SUCCESS");
        filter.addAction("PAY_BC_GET_ORDER_INFO_FAIL");
        filter.addAction("PAY_BC_PAY_SUCCESS");
        filter.addAction("PAY_BC_PAY_FAIL");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String name = args.getInt("KEY_FROM_TYPE") == 2 ? args.getString("KEY_GROUP_URL") : args.getString("KEY_BOOK_NAME");
        String[] labels = new String[goods.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(goods.get(i));
        return new AlertDialog.Builder(getActivity())
                .setTitle(name)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> checked = which)
                .setPositiveButton(R.string.pay_dialog_pay, this)
                .setNegativeButton(R.string.sts_14027, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // the dialog stays while the order is asked for and paid
        Button pay = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        pay.setOnClickListener(v -> onClick(getDialog(), DialogInterface.BUTTON_POSITIVE));
        pay.setEnabled(!goods.isEmpty());
    }

    // the item's price as the store shows it (TextUtil.getPrice): its discount price while the discount runs
    private String label(PeriodGoods g) {
        String price = String.format(java.util.Locale.getDefault(), "%.2f",
                TextUtil.getPrice(g.discountStart, g.discountEnd, g.discountPrice, g.curPrice));
        if (g.status == 1) return getString(R.string.pay_period_days, price, g.days);
        if (g.status == 2) return getString(R.string.pay_period_until, price, DateFormat.getDateInstance().format(new Date(g.endTime * 1000L)));
        return getString(R.string.pay_period_always, price);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Bundle args = getArguments();
        int fromType = args.getInt("KEY_FROM_TYPE");
        if (which != DialogInterface.BUTTON_POSITIVE) {
            if (listener != null) listener.onPayCancel();
            return;
        }
        PeriodGoods period = goods.get(checked);
        if (listener != null) listener.onPayConfirm(fromType, args.getInt("KEY_BOOK_ID"), args.getInt("KEY_GROUP_ID"), period);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        int itemType = fromType == 2 ? 2 : 1;
        int itemId = fromType == 2 ? args.getInt("KEY_GROUP_ID") : args.getInt("KEY_BOOK_ID");
        String name = fromType == 2 ? args.getString("KEY_GROUP_URL") : args.getString("KEY_BOOK_NAME");
        String cover = fromType == 2 ? args.getString("KEY_GROUP_PIC") : args.getString("KEY_BOOK_URL");
        // PayFlow's order of arguments: pay method, item id, identifier, item type, item type, name, charge type,
        // period, cover, author, category, remark, content type (special content types map to their order type)
        PayFlow.startPay(getFragmentManager(), "FRAG_PAY", PAY_METHOD_ALIPAY, itemId, "", itemType, itemType, name,
                period.status, period, cover, args.getString("KEY_NOTE"), "", "", args.getInt("KEY_CATALOG_TYPE"));
    }

    // Alipay runs on a worker thread (it blocks); a payment Alipay confirms is checked with the server
    private void payWithAlipay(AlipayOrder order) {
        Activity activity = getActivity();
        VVPApplication.instance.executor.execute(() -> {
            Map<String, String> result = new PayTask(activity).payV2(order.paramStr + "&sign=" + order.signStr, true);
            if ("9000".equals(result.get("resultStatus"))) {
                PayFlow.broadcastPayConfirm();
                PayFlow.syncOrderState(order.memberId);
            } else {
                PayFlow.broadcastPayFail();
            }
        });
    }

    private void payFinished(boolean paid, AlipayOrder order) {
        PayFlow.dismissPayProgress(getFragmentManager());
        if (paid) {
            Bundle args = getArguments();
            int fromType = args.getInt("KEY_FROM_TYPE");
            BroadcastHelper.sendPaySuccess(fromType == 2 ? args.getInt("KEY_GROUP_ID") : args.getInt("KEY_BOOK_ID"),
                    fromType == 2 ? 2 : 1, order != null ? order.periodGoods : goods.get(checked));
            dismissAllowingStateLoss();
        } else {
            Toast.makeText(getActivity(), R.string.pay_not_paid, Toast.LENGTH_SHORT).show();
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        super.onDestroy();
    }

    class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getDialog() == null) return;
            switch (intent.getAction()) {
                case "PAY_BC_GET_ORDER_INFO_SUCCESS":
                    payWithAlipay((AlipayOrder) intent.getSerializableExtra("KEY_PAY_ENTITY"));
                    break;
                case "PAY_BC_PAY_SUCCESS":
                    payFinished(true, (AlipayOrder) intent.getSerializableExtra("KEY_PAY_ENTITY"));
                    break;
                default:
                    payFinished(false, null);
                    break;
            }
        }
    }
}
