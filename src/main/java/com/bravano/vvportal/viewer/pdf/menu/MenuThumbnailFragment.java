/*
 * Shows the book's pages as a two-column grid of items, each item holding a left and a right page
 * thumbnail with its page number and a bookmark marker, and reports a tapped page to the host
 * BookActivity. ThumbnailAdapter maps an item position to a page pair, allowing for an optional
 * lone first page, and marks pages found in viewerState.pageList. Each ThumbnailViewHolder first
 * shows a shared placeholder, then either uses a cached bitmap or submits a ThumbnailLoader to the
 * fragment's executor. The loader calls back on a worker thread, and the holder posts the image to
 * the UI-thread handler only if the ImageView's tag still matches. The executor and handler live
 * from onCreate to onDestroy.
 */
package com.bravano.vvportal.viewer.pdf.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.app.R;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.pdf.keys.PageKeys;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuThumbnailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private BookActivity activity;
    private PdfViewState viewerState;
    /**
     * Cached pool created in onCreate; each cache miss submits one task, with threads created as
     * needed.
     */
    private ExecutorService executor;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it run there; it delivers
     * loaded bitmaps to the views.
     */
    private Handler handler;

    //创建缩略图目录Fragment
    public static MenuThumbnailFragment newInstance(){
        return new MenuThumbnailFragment();//另建一个新的对象
    }
    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_menu_thumbnail);
    }
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Two spans with the default span size of one, and each item itself carries two pages, so
        // a grid row shows four pages.
        GridLayoutManager glm = new GridLayoutManager(activity, 2);//控制缩略图的布局
        recyclerView.setLayoutManager(glm);
        //传入总页数、首页偏移、书签页码列表，活动作为点击监听
        final ThumbnailAdapter thumbnailAdapter = new ThumbnailAdapter(activity, viewerState.viewWidth, viewerState.flipRight, viewerState.pageList, activity);
        recyclerView.addOnScrollListener(new ThumbnailScrollListener());//添加滚动监听
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(thumbnailAdapter);
            }
        });
    }
    //取得宿主活动
    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newCachedThreadPool();//缩略图加载线程池
        handler = new Handler();//用于回到UI线程
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewer_fragement_menu_thumbnail, container, false);
        viewerState = activity.pdfViewState;
        bindViews(view);
        setupRecyclerView();
        return view;
    }

    @Override
    public void onDestroy() {
        // Removing queued posts stops loaded bitmaps from being applied after destruction;
        // shutdownNow interrupts running loaders, which then skip their callback.
        handler.removeCallbacksAndMessages(null);//移除未执行的回调
        executor.shutdown();//意味着不接受新的任务，继续执行提交的任务`
        executor.shutdownNow();// 尝试停止所有正在执行的活动任务
        super.onDestroy();
    }
    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    //每行显示左右两页缩略图
    class ThumbnailViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ThumbnailLoader.ThumbnailLoadListener {
        private final int thumbWidth;
        private final int thumbHeight;
        private PageClickListener listener;
        private ImageView leftThumb;
        private ImageView rightThumb;
        private View leftBookmark;
        private View rightBookmark;
        private TextView leftPage;
        private TextView rightPage;
        /**
         * Page count and page pair from the last bind, read by onClick.
         */
        private int pageCount;
        private int leftPageNo;
        private int rightPageNo;

        //构造函数
        public ThumbnailViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
            //获取Thumb的长宽
            Resources resources = VVPApplication.instance.getResources();//从Application取得资源
            // Dimensions are converted to pixels and truncated to int; they become the loader's
            // target size.
            thumbWidth = (int) resources.getDimension(R.dimen.viewer_thumbnail_width);
            thumbHeight = (int) resources.getDimension(R.dimen.viewer_thumbnail_height);

            leftThumb.setOnClickListener(this);
            rightThumb.setOnClickListener(this);
        }
        //绑定左右缩略图、书签和页码
        private void bindViews(View itemView) {
            leftThumb = (ImageView) itemView.findViewById(R.id.iv_viewer_thumbnail_left);
            rightThumb = (ImageView) itemView.findViewById(R.id.iv_viewer_thumbnail_right);
            leftBookmark = itemView.findViewById(R.id.iv_viewer_thumbnail_bookmark_left);
            rightBookmark = itemView.findViewById(R.id.iv_viewer_thumbnail_bookmark_right);
            leftPage = (TextView) itemView.findViewById(R.id.tv_viewer_thumbnail_left);
            rightPage = (TextView) itemView.findViewById(R.id.tv_viewer_thumbnail_right);
        }
        //1.默认的缩列图加载
        private void showDefaultThumb(ImageView thumb) {
            // The placeholder is cached under one fixed key shared by all holders; if ImageUtils
            // returns null nothing is cached, the view is cleared, and the next call tries again.
            Bitmap bm = VVPApplication.instance.memoryCache.get("default_thumbnail_image_key");
            if (bm == null) {
                bm = ImageUtils.getBlankThumbnailBitmap();
                if (bm != null) {
                    VVPApplication.instance.memoryCache.put("default_thumbnail_image_key", bm);
                }
            }
            thumb.setImageBitmap(bm);
            thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        //2.页面缩略图加载，缓存中没有时交给线程池
        private void loadThumb(ImageView thumb, int pageNo) {
            // The tag is set before the cache lookup, so a load still running for this view's
            // previous page no longer matches and is dropped in onThumbnailLoaded.
            String key = PageKeys.buildKey(viewerState.bookId, pageNo);
            thumb.setTag(key);
            Bitmap bm = VVPApplication.instance.memoryCache.get(key);
            if (bm != null) {
                thumb.setImageBitmap(bm);
                thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                return;
            }
            // The string built by DemoTool is handed to the loader as its sourceKey.
            String iv = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34,
                    22, 1, 12, 14, 27, 34});
            // pageLabel serves as a format pattern with the page number to build the loader's
            // pageUrl; until the loader delivers, the placeholder from showDefaultThumb stays
            // shown.
            ThumbnailLoader runnable = new ThumbnailLoader(this, String.format(viewerState.pageLabel, pageNo), pageNo, thumb, thumbWidth, thumbHeight, iv, key);
            executor.execute(runnable);
        }
        /**
         * The left side is empty when leftPageNo is below 1 (the first item in offset mode gives
         * 0), and the right side is empty when rightPageNo exceeds pageCount. Example: 5 pages
         * without offset, position 2 gives pages 5 and 6, so only page 5 is shown. Both markers
         * are reset first because the holder is reused.
         */
        public void bind(int pageCount, int leftPageNo, int rightPageNo, boolean leftMarked, boolean rightMarked) {
            this.leftPageNo = leftPageNo;
            this.rightPageNo = rightPageNo;
            this.pageCount = pageCount;
            leftBookmark.setVisibility(View.INVISIBLE);
            rightBookmark.setVisibility(View.INVISIBLE);
            if (leftPageNo < 1) {//没有左页
                leftPage.setVisibility(View.GONE);
                leftThumb.setImageBitmap(null);
            } else {
                if (leftMarked) {
                    leftBookmark.setVisibility(View.VISIBLE);//显示书签
                }
                leftPage.setVisibility(View.VISIBLE);
                leftPage.setText(String.valueOf(leftPageNo));
                showDefaultThumb(leftThumb);
                loadThumb(leftThumb, leftPageNo);
            }
            if (rightPageNo > pageCount) {
                rightPage.setVisibility(View.GONE);
                rightThumb.setImageBitmap(null);
            } else {
                if (rightMarked) {
                    rightBookmark.setVisibility(View.VISIBLE);
                }
                rightPage.setVisibility(View.VISIBLE);
                rightPage.setText(String.valueOf(rightPageNo));
                showDefaultThumb(rightThumb);
                loadThumb(rightThumb, rightPageNo);
            }
        }

        public void setOnPageClickListener(PageClickListener listener) {
            this.listener = listener;
        }
        //只在ImageView仍对应该页时更新图片
        @Override
        public void onThumbnailLoaded(String key, final Bitmap bitmap, final ImageView target) {
            final String key1 = (String) target.getTag();
            if (bitmap != null && !TextUtils.isEmpty(key1) && key.equals(key1)) {
                handler.post(new Runnable() {//切回UI线程
                    @Override
                    public void run() {
                        target.setImageBitmap(bitmap);
                        target.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });
            }
        }

        //点击左右缩略图跳转到对应页
        @Override
        public void onClick(View v) {
            // pageNo stays 1 for any other view id. Page 0 (the empty left slot in offset mode)
            // and pages past pageCount return early, so tapping an empty slot does nothing.
            int pageNo = 1;
            switch (v.getId()) {
                case R.id.iv_viewer_thumbnail_left:
                    pageNo = leftPageNo;
                    break;
                case R.id.iv_viewer_thumbnail_right:
                    pageNo = rightPageNo;
                    break;
            }
            if (pageNo > pageCount || pageNo == 0) {
                return;
            }
            if (listener != null) {
                listener.onPageClick(pageNo);//回调Bookactivity
            }
        }
    }
    class ThumbnailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ArrayList<Integer> pages;//有书签的页码
        private PageClickListener listener;
        /**
         * Filled with viewerState.viewWidth and used as the total page count for the item count
         * and for the bounds in bind.
         */
        private final int columns;//总页数
        /**
         * When true, page 1 sits alone on the right of the first item.
         */
        private final boolean hasOffset;//首页是否单独显示在右侧

        public ThumbnailAdapter(Context context, int columns, boolean hasOffset, ArrayList<Integer> pages, PageClickListener listener) {
            inflater = LayoutInflater.from(context);
            this.pages = pages;
            this.columns = columns;
            this.hasOffset = hasOffset;
            this.listener = listener;
            if (this.pages == null) {
                this.pages = new ArrayList<>();
            }
        }

        //每行两页，计算行数
        private int getRowCount() {
            int columns = this.columns;
            if (hasOffset) {
                columns += 1;
            }
            int rows;
            if (columns % 2 == 0) {
                rows = columns / 2;
            } else {
                rows = columns / 2 + 1;
            }
            return rows;
        }
        @Override
        public int getItemCount() {
            return getRowCount();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((ThumbnailViewHolder) holder, position);
        }

        //每行两页，所以position*2
        public void bindRow(ThumbnailViewHolder holder, int position) {
            int leftPageNo, rightPageNo;
            if (hasOffset) {
                leftPageNo = 2 * position;
            } else {
                leftPageNo = position * 2 + 1;
            }
            rightPageNo = leftPageNo + 1;
            boolean leftMarked = pages.contains(leftPageNo);//左右页是否有书签
            boolean rightMarked = pages.contains(rightPageNo);
            holder.bind(columns, leftPageNo, rightPageNo, leftMarked, rightMarked);
        }
        public ThumbnailViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.viewer_item_menu_thumbnail, parent, false);//加载一行的布局
            ThumbnailViewHolder vh = new ThumbnailViewHolder(view);//创建左右的缩列图holder
            // Each holder gets the listener once at creation; only the page numbers change on
            // rebinding.
            vh.setOnPageClickListener(listener);
            return vh;
        }
    }

    //滚动监听，目前不做额外处理
    class ThumbnailScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Receives the tapped page number; BookActivity fills this role as the adapter's listener.
     */
    public interface PageClickListener {
        void onPageClick(int page);
    }
}
