package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.animation.pager.PackageFragmentPagerAdapter;
import com.bravano.vvportal.customview.FlowLayout;
import com.bravano.vvportal.customview.commontitlebar.SuperTitleBar;
import com.bravano.vvportal.customview.commontitlebar.TitleBarClickListener;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.FragmentNavigator;
import com.bravano.vvportal.helper.TextUtil;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.helper2.BookLauncher;
import com.bravano.vvportal.helper2.DialogHelper;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.net.ResponseCallback;
import com.bravano.vvportal.pay.PayFlow;
import com.bravano.vvportal.util.BookViewUtils;
import com.bravano.vvportal.util.UserTypeUtil;

import java.util.Map;

/**
 * A book's detail from the server (getBookInfo through BookDataHelper, which also keeps the book): cover, name,
 * author, price, introduction, labels and the books of its category. The action button follows the book's gate
 * (BookViewUtils: buy when it is paid for and not bought, log in when it is for members, else read); the
 * download button puts the book on the member's shelf and downloads it (the download engine gives a book not
 * bought only its trial), and shows how far the download engine has come. The category opens its books
 * (ItemOpenListener), a related book its own detail (DownloadListener).
 */
public class BookDetailFragment extends BaseFragment {

    public static final int RESULT_LOAD_FAILED = 63;
    private static final int WORKER_BOOK = 1;
    // related books shown a page at a time
    private static final int RELEVANT_PAGE_SIZE = 3;

    private ResultListener resultListener;
    private DownloadListener downloadListener;
    private ItemOpenListener itemOpenListener;
    private RefreshListener refreshListener;

    private String volleyTag;
    private int bookId;
    private Catalog catalog;
    private DetailReceiver receiver;

    private SuperTitleBar titleBar;
    private View content;
    private NetworkImageView ivCover;
    private TextView tvName;
    private TextView tvAuthor;
    private TextView tvPrice;
    private TextView tvPriceLabel;
    private TextView tvCategory;
    private TextView tvSummary;
    private TextView tvLabelTitle;
    private View vLabelDivider;
    private FlowLayout flLabels;
    private ImageView ivAction;
    private TextView tvAction;
    private View btnDownload;
    private View llRelevant;
    private ViewPager vpRelevant;

    public static BookDetailFragment newInstance(int id, int categoryId, String fontColor, String oddLineColor, long time) {
        BookDetailFragment fragment = new BookDetailFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_BOOK_ID", id);
        args.putInt("KEY_CATEGORY_ID", categoryId);
        args.putString("KEY_FONT_COLOR", fontColor);
        args.putString("KEY_ODD_LINE_COLOR", oddLineColor);
        args.putLong("KEY_TAG", time);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListeners(ResultListener resultListener, DownloadListener downloadListener, ItemOpenListener itemOpenListener,
                             RefreshListener refreshListener) {
        this.resultListener = resultListener;
        this.downloadListener = downloadListener;
        this.itemOpenListener = itemOpenListener;
        this.refreshListener = refreshListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        bookId = args.getInt("KEY_BOOK_ID");
        volleyTag = getClass().getSimpleName() + args.getLong("KEY_TAG");

        receiver = new DetailReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("detail_success" + volleyTag);
        filter.addAction("detail_fail" + volleyTag);
        filter.addAction("login_success");
        filter.addAction("logout_success");
        filter.addAction("book_pay_success");
        filter.addAction("series_pay_success");
        for (String state : new String[]{"start", "wait", "update_progress", "ok", "stop", "error"}) filter.addAction("download_" + state);
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_detail, container, false);
        titleBar = (SuperTitleBar) view.findViewById(R.id.stb_book_detail);
        titleBar.setTitleClickListener(new TitleBarClickListener() {
            @Override
            public void onReturnClick() {
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });
        content = view.findViewById(R.id.ll_book_detail_content);
        ivCover = (NetworkImageView) view.findViewById(R.id.iv_book_detail_cover);
        tvName = (TextView) view.findViewById(R.id.tv_book_detail_name);
        tvAuthor = (TextView) view.findViewById(R.id.tv_book_detail_author);
        tvPrice = (TextView) view.findViewById(R.id.tv_book_detail_price);
        tvPriceLabel = (TextView) view.findViewById(R.id.tv_book_detail_price_label);
        tvCategory = (TextView) view.findViewById(R.id.tv_book_detail_category);
        tvSummary = (TextView) view.findViewById(R.id.tv_book_detail_summary);
        tvLabelTitle = (TextView) view.findViewById(R.id.tv_book_detail_label_title);
        vLabelDivider = view.findViewById(R.id.v_book_detail_label_divider);
        flLabels = (FlowLayout) view.findViewById(R.id.fl_book_detail_labels);
        ivAction = (ImageView) view.findViewById(R.id.iv_book_detail_action);
        tvAction = (TextView) view.findViewById(R.id.tv_book_detail_action);
        btnDownload = view.findViewById(R.id.btn_book_detail_download);
        llRelevant = view.findViewById(R.id.ll_book_detail_relevant);
        vpRelevant = (ViewPager) view.findViewById(R.id.vp_book_detail_relevant);

        ivAction.setOnClickListener(v -> onActionClick());
        tvAction.setOnClickListener(v -> onActionClick());
        btnDownload.setOnClickListener(v -> download());
        tvCategory.setOnClickListener(v -> openCategory());
        view.setOnTouchListener((v, event) -> true);

        content.setVisibility(View.INVISIBLE);
        loadBook();
        return view;
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(receiver);
        VVPApplication.instance.cancelRequests(volleyTag);
        super.onDestroy();
    }

    /** Asks the server for the book, with the identifiers the database keeps for it (else the app's company). */
    private void loadBook() {
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tdb = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Section kept = ContentDao.getInstance().loadBookById(db, tdb, bookId);
                int companyId = kept != null ? kept.status : VVPApplication.instance.appInfo.companyId;
                String companyIdentifier = kept != null ? kept.url : VVPApplication.instance.appInfo.companyIdentifier;
                String identifier = kept != null ? kept.title : "";
                BookDataHelper.requestAsyncAlt(false, companyId, companyIdentifier, identifier, bookId, volleyTag, new ResponseCallback() {
                    @Override
                    public void onSuccess(String json, Map<String, String> params) {
                        BookDataHelper.loadBookAsync(volleyTag, WORKER_BOOK, json, memberId(), true);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ApiClient.handleRequestError(throwable);
                        onLoadFailed();
                    }
                });
            } catch (Exception e) {
                ErrorLogger.log(e);
                onLoadFailed();
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    private static int memberId() {
        return VVPApplication.instance.member != null ? VVPApplication.instance.member.id : -1;
    }

    private void onLoadFailed() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            if (resultListener != null && isAdded()) {
                resultListener.onResultReceived(getString(R.string.detail_load_failed), RESULT_LOAD_FAILED);
            }
        });
    }

    private void showBook(Catalog catalog) {
        if (catalog.level != 1 || catalog.section == null) {
            onLoadFailed();
            return;
        }
        this.catalog = catalog;
        Section book = catalog.section;
        content.setVisibility(View.VISIBLE);
        titleBar.setTitle(book.cover);
        BookViewUtils.loadBookCover(catalog, ivCover, getResources());
        tvName.setText(book.cover);
        TextUtil.setTextOrEmpty(tvAuthor, book.author);
        BookViewUtils.setPriceViews(book, getResources(), tvPrice, tvPriceLabel);
        TextUtil.setTextOrEmpty(tvCategory, catalog.label);
        TextUtil.setTextOrEmpty(tvSummary, book.title2);
        // a label searches the store for its text (the search screen over this one)
        BookDataHelper.bindBookMarks(catalog, getActivity(), flLabels, tvLabelTitle, vLabelDivider, v -> FragmentNavigator.showSearch(
                getFragmentManager(), ((TextView) v).getText().toString(), getId(), downloadListener, 0));
        BookViewUtils.setActionButton(UserTypeUtil.isRole1OrRole4(), book, ivAction, false);
        BookViewUtils.setActionText(tvAction, catalog, getResources());

        if (catalog.children != null && !catalog.children.isEmpty()) {
            llRelevant.setVisibility(View.VISIBLE);
            vpRelevant.setAdapter(new PackageFragmentPagerAdapter(getChildFragmentManager(), catalog.children,
                    RELEVANT_PAGE_SIZE, book1 -> {
                        if (downloadListener != null) downloadListener.onBookDownloaded(book1);
                    }));
        } else {
            llRelevant.setVisibility(View.GONE);
        }
    }

    /**
     * What the action button does for the book: 0 buy, 1 log in, 2 read (BookViewUtils.getGridType of the
     * book's charge type, whether it is bought, and its trial).
     */
    public int getAction() {
        Section book = catalog.section;
        return BookViewUtils.getGridType(BookViewUtils.getItemViewType(book.categoryId, book.hidden), book.rows);
    }

    private void onActionClick() {
        if (catalog == null) return;
        switch (getAction()) {
            case 0:
                buy();
                break;
            case 1:
                logIn();
                break;
            default:
                BookLauncher.getInstance().openBook(getActivity(), catalog.section.type, catalog.section.columns);
                break;
        }
    }

    private void buy() {
        Section book = catalog.section;
        DialogHelper.showPayDialog(getFragmentManager(), 1, book.columns, book.type, book.cover, -1, null,
                book.summary, null, null, false, book.items, PayFlow.findDefaultOrder(book.items), book.author, null);
    }

    private void logIn() {
        DialogHelper.showLoginDialog(getFragmentManager(), "FRAG_LOGIN_DIALOG", false, true, true, null);
    }

    /** Puts the book on the member's shelf and downloads it. */
    private void download() {
        if (catalog == null || VVPApplication.instance.member == null) return;
        Section book = catalog.section;
        int member = VVPApplication.instance.member.id;
        VVPApplication.instance.executor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao.getInstance().addBookAndRecord(db, member, book.type, 1);
                BroadcastHelper.sendAddCollToBookshelf();
                DownloadDispatcher.runTaskAsync(book);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    // the download button follows the book's download: its percent while it runs, done once the book is on disk
    private void showDownload(String action, int progress) {
        Button button = (Button) btnDownload;
        if (action.equals("download_ok")) {
            button.setText(R.string.detail_downloaded);
        } else if (action.equals("download_stop") || action.equals("download_error")) {
            button.setText(R.string.detail_download);
        } else {
            button.setText(getString(R.string.detail_download_progress, progress));
        }
    }

    private void openCategory() {
        if (catalog != null && itemOpenListener != null) {
            itemOpenListener.onItemOpened(catalog.flags, catalog.label, 0, null, -1, null, null);
        }
    }

    public Catalog getCatalog() {
        return catalog;
    }

    class DetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("detail_success" + volleyTag)) {
                showBook((Catalog) intent.getSerializableExtra("KEY_WORKER_DATA"));
            } else if (action.equals("detail_fail" + volleyTag)) {
                onLoadFailed();
            } else if (action.startsWith("download_")) {
                if (intent.getIntExtra("KEY_DOWNLOAD_ID", -1) == bookId) showDownload(action, intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0));
            } else {
                // logged in or out, or bought: the gate may have changed
                loadBook();
            }
        }
    }
}
