/*
 * Viewer fragment that shows page images in leftImage, and in two-page mode also rightImage, and
 * renders cropped page regions on request. Two AsyncTasks run on the application executor:
 * ThumbnailLoadTask loads page images for currentPage and, in two-page mode, the page after it,
 * substituting a shared blank image and flagging missing pages; PageRenderTask renders a crop
 * rectangle through PdfPageRenderer, splitting or redirecting it across left and right pages, and
 * hands the result to a RenderCallback. Starting either task cancels the previous one of its kind,
 * and onDestroyView cancels both and recycles the images. Two-page mode means landscape with
 * pageInfo.isCropMode false.
 */
package com.bravano.vvportal.viewer.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.error.SdCardNotMountedException;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper.FontSizeCalculator;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.viewer.pdf.PdfPageRenderer;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

import java.io.File;

public class PageImageView extends ViewerFragment {

    /**
     * 每页加载的bitmap的View（用于显示的砖头view）
     */
    protected ImageView leftImage;
    /**
     * May be null; recycleImages and showBitmap skip it then.
     */
    protected ImageView rightImage;

    //预载刷新用的task
    protected ThumbnailLoadTask loadTask;

    //区域渲染用的task
    protected PageRenderTask renderTask;

    /**
     * 缓存过的图的page标记
     */
    protected int currentPage = -1;

    //存储页面信息的对象
    protected PdfViewState pageInfo;

    //视图容器
    protected RelativeLayout container;

    //是否有丢失的page
    protected boolean missingPage;
    /**
     * Receiver of the next render result; replaced by each renderPages call and read on the main
     * thread when a render task finishes.
     */
    private RenderCallback callback;

    public void recycleImages() {
        //加载任务不为空且未结束
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            //关闭任务
            loadTask.cancel(true);

            //释放引用
            loadTask = null;
        }
        //取消渲染任务
        cancelRender();
        FontSizeCalculator.recycle(leftImage);
        if (rightImage != null)
            FontSizeCalculator.recycle(rightImage);
    }

    /**
     * pageNumbers must hold the eight values that follow the page number, in the order listed
     * above loadPageBitmap(int[]), because currentPage is prepended and any array whose total
     * length is not 9 yields no bitmap; a null or empty array only cancels the pending render.
     */
    public void renderPages(RenderCallback callback, int[] pageNumbers) {
        cancelRender();

        if (pageNumbers == null || pageNumbers.length == 0) {
            return;
        }

        int[] all = new int[pageNumbers.length + 1];
        all[0] = currentPage;

        for (int i = 0; i < pageNumbers.length; i++) {
            all[i + 1] = pageNumbers[i];
        }

        this.callback = callback;

        renderTask = new PageRenderTask();
        //渲染任务使用全局线程池
        renderTask.executeOnExecutor(VVPApplication.instance.executor, all);
    }

    /**
     * Nulled here because a cancelled AsyncTask never reaches onPostExecute, which is where a
     * finished task clears the field.
     */
    public void cancelRender() {
        if (renderTask != null && renderTask.getStatus() != AsyncTask.Status.FINISHED) {
            renderTask.cancel(true);
            renderTask = null;
        }
    }

    /**
     * Renders one crop rectangle of a page at a zoom in the background; the fields hold the
     * arguments of the current run so onPostExecute can report them.
     */
    class PageRenderTask extends AsyncTask<int[], Void, Bitmap> {
        private int pageNo;
        private int pageWidth;
        private int zoom;
        private int offsetX;
        private int offsetY;
        private int cropX, cropY, cropWidth, cropHeight;

        @Override
        protected Bitmap doInBackground(int[]... params) {
            int[] paramArgs = params[0];

            // Early check so a task cancelled before it started skips all loading.
            if (isCancelled()) {
                return null;
            }

            return loadPageBitmap(paramArgs);
        }

        /*
         *  paramArgs[0] - pageNo
         *  paramArgs[1] - pageWidth
         *  paramArgs[2] - zoom
         *  paramArgs[3] - offsetX
         *  paramArgs[4] - offsetY
         *  paramArgs[5] - cropX
         *  paramArgs[6] - cropY
         *  paramArgs[7] - cropWidth
         *  paramArgs[8] - cropHeight
         *  */
        private Bitmap loadPageBitmap(int[] paramArgs) {
            if (paramArgs == null || paramArgs.length != 9) {
                return null;
            }

            pageNo = paramArgs[0];
            pageWidth = paramArgs[1];
            zoom = paramArgs[2];
            offsetX = paramArgs[3];
            offsetY = paramArgs[4];
            cropX = paramArgs[5];
            cropY = paramArgs[6];
            cropWidth = paramArgs[7];
            cropHeight = paramArgs[8];

            // In two-page mode pageNo is the left page and pageNo + 1 the right page, and crop
            // coordinates span both pages side by side, each singleWidth wide.
            int targetPage = pageNo;
            if (DisplayUtils.isLandscape() && !pageInfo.isCropMode) {
                int secondPage = pageNo + 1;
                //区分左右页
                int fixCropWidth, fixCropX;
                fixCropWidth = cropWidth;
                fixCropX = cropX;

                // Example with pageWidth 1000: singleWidth 500, so x 0 to 499 belongs to the left
                // page and 500 onward to the right.
                int singleWidth = pageWidth / 2;
                boolean leftMiss = isPageUnavalible(targetPage);
                boolean rightMiss = isPageUnavalible(secondPage);
                // Three cases: the crop ends inside the left page, straddles the middle, or begins
                // at or past the middle.
                if (fixCropX + fixCropWidth > singleWidth) {
                    // Example: cropX 400, cropWidth 300 reaches x 700, crossing the middle at 500.
                    // With only the right page missing the width becomes 500 - 400 = 100, keeping
                    // the left part; with both missing the result is null.
                    if (fixCropX < singleWidth && fixCropX + fixCropWidth > singleWidth) {
                        //截取范围跨越左右页
                        if (leftMiss && !rightMiss) {
                            //跨越后左页空白裁去左半边，改取右页
                            fixCropWidth = fixCropWidth - (singleWidth - fixCropX);
                            // Left page missing: the 100-pixel left part is dropped, so the width
                            // becomes 200, the right page is read from its x 0, and offsetX grows
                            // by 100 so the caller learns where the kept part begins.
                            offsetX = offsetX + (singleWidth - fixCropX);
                            fixCropX = 0;
                            targetPage = secondPage;
                        } else if (!leftMiss && rightMiss) {
                            //跨越后右页空白裁去右半边
                            fixCropWidth = singleWidth - fixCropX;
                        } else if (!leftMiss && !rightMiss) {
                            //左右页都存在，需要绘制两个碎片
                            Bitmap bitmap1 = loadPageBitmap(pageInfo.bookId, pageInfo.bookPath, pageInfo.bookKey, pageNo, singleWidth, zoom, fixCropX, cropY, singleWidth - fixCropX, cropHeight);
                            Bitmap bitmap2 = loadPageBitmap(pageInfo.bookId, pageInfo.bookPath, pageInfo.bookKey, secondPage, singleWidth, zoom, 0, cropY, fixCropWidth - (singleWidth - fixCropX), cropHeight);

                            if (bitmap1 != null && bitmap2 != null) {
                                // The composite is cropWidth wide and cropHeight tall; if either
                                // piece failed the whole render returns null.
                                Bitmap bitmap = Bitmap.createBitmap(fixCropWidth, cropHeight, Bitmap.Config.ARGB_4444);

                                Canvas canvas = new Canvas(bitmap);

                                Rect src1 = new Rect(0, 0, bitmap1.getWidth(), bitmap1.getHeight());
                                Rect dst1 = new Rect(src1);
                                canvas.drawBitmap(bitmap1, src1, dst1, null);
                                FontSizeCalculator.recycle(bitmap1);

                                Rect src2 = new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
                                // The second piece starts where the first ends, at singleWidth -
                                // cropX, which is 100 in the example.
                                Rect dst2 = new Rect(singleWidth - cropX, 0, singleWidth - cropX + bitmap2.getWidth(), bitmap2.getHeight());
                                canvas.drawBitmap(bitmap2, src2, dst2, null);
                                FontSizeCalculator.recycle(bitmap2);

                                return bitmap;
                            } else {
                                return null;
                            }
                        } else {
                            //左右页都缺失
                            return null;
                        }
                    } else {
                        //截取范围在右页
                        if (cropX <= singleWidth || rightMiss) {
                            // cropX equal to singleWidth also lands here and returns null, as does
                            // a missing right page.
                            return null;
                        }
                        // Translates to right-page coordinates: cropX 650 becomes 150 on page
                        // pageNo + 1.
                        fixCropX = cropX - singleWidth;
                        targetPage = secondPage;
                    }
                } else {
                    // The crop lies wholly on the left page, which must be available.
                    if (leftMiss) {
                        return null;
                    }
                }

                // Rendered at single-page width, since each page occupies half of pageWidth.
                return loadPageBitmap(pageInfo.bookId, pageInfo.bookPath, pageInfo.bookKey, targetPage, singleWidth, zoom, fixCropX, cropY, fixCropWidth, cropHeight);
            } else {
                // Single-page mode renders the requested crop unchanged at the full pageWidth.
                if (isPageUnavalible(targetPage)) {
                    return null;
                }
                return loadPageBitmap(pageInfo.bookId, pageInfo.bookPath, pageInfo.bookKey, targetPage, pageWidth, zoom, cropX, cropY, cropWidth, cropHeight);
            }
        }

        private boolean isPageUnavalible(int pageNo) {
            // Pages outside 1 to pageInfo.viewWidth are unavailable, as is the last one when
            // fitWidth is set.
            boolean b = pageNo < 1 || pageNo > pageInfo.viewWidth;

            if (pageInfo.fitWidth && pageNo == pageInfo.viewWidth) {
                b = true;
            }

            File file = null;
            try {
                // A page also counts as unavailable when its merged cache file cannot be resolved
                // or does not exist.
                file = CacheFileUtils.getMergeFile(pageInfo.bookId, pageNo, pageInfo.bookKey);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //文件不存在，认为是缺页
            if (file == null || !file.exists()) {
                b = true;
            }

            return b;
        }

        /**
         * Returns null when cancelled or when resolving files or rendering throws.
         */
        private Bitmap loadPageBitmap(int bookId, String bookPath, String bookKey, int pageNo, int pageWidth, int zoom, int cropX, int cropY, int cropWidth, int cropHeight) {
            if (isCancelled()) {
                return null;
            }

            Bitmap pageBitmap = null;

            MainDatabase mainDb = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase ter_db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                String path = CacheFileUtils.getMergeFile(bookId, pageNo, bookKey).getAbsolutePath();

                //打开对应图书的资源显示
                String bookFile = CacheFileUtils.getBookFileByName(bookId, bookPath).getAbsolutePath();
                pageBitmap = new PdfPageRenderer().renderPageBitmap(mainDb, ter_db, bookId, pageNo, path, bookFile, pageWidth, zoom, cropX, cropY, cropWidth, cropHeight, bookPath);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both database managers are released in finally once per call, whether rendering
                // succeeded or not.
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();

            }

            return pageBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Cleared first so a later cancelRender does not act on this finished task.
            renderTask = null;

            if (isCancelled()) {
                return;
            }

            if (bitmap != null) {
                //获取到了bitmap，返回之
                if (callback != null) {
                    // offsetX may have been shifted in the left-page-missing case; pageWidth and
                    // zoom are the requested values, not the halved width.
                    callback.onPageRendered(offsetX, offsetY, pageWidth, zoom, bitmap);
                }
            }
        }
    }

    /**
     * Implemented by the caller of renderPages; invoked on the main thread only when rendering
     * produced a bitmap and the task was not cancelled.
     */
    public interface RenderCallback {
        void onPageRendered(int offsetX, int offsetY, int pageWidth, int zoom, Bitmap bitmap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancels both background tasks and recycles the page bitmaps before the views go away.
        recycleImages();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    //=========显示相关方法==============

    public void loadPageImages() {
        // Any previous load task is cancelled whatever its status, so only the latest page request
        // updates the views.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        //开始缓存新的图片
        loadTask = new ThumbnailLoadTask();
        //使用全局线程池
        loadTask.executeOnExecutor(VVPApplication.instance.executor, currentPage);
    }

    /**
     * 用于每页读取对应图片的AsyncTask
     */
    class ThumbnailLoadTask extends AsyncTask<Integer, Void, Bitmap[]> {
        /**
         * leftPage and rightPage let loadPageBitmap tell which slot a failed page belongs to; both
         * missing flags are reset at the start of doInBackground.
         */
        private int leftPage = -1;//取页时使用的多个page其中之一
        private int rightPage = -1;//取页时使用的多个page其中另一个page
        private boolean leftMissing = false;//分别标识该页的状态
        private boolean rightMissing = false;//分别标识该页的状态

        //==========
        //显示函数
        //==========

        private Bitmap loadPageBitmap(int pageNumber, int width, int height) {
            if (isCancelled()) {
                return null;
            }

            // pageInfo.pageLabel is a format string that receives the page number to name the
            // image, which is loaded at the requested width and height.
            Bitmap bitmap = ImageUtils.loadEncryptedBitmap(String.format(pageInfo.pageLabel, Integer.valueOf(pageNumber)),
                    DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22, 1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34}), width, height);

            // A page whose image fails to load is flagged missing and replaced by the shared blank
            // page image, so the result is null only if that blank image cannot be created.
            if (bitmap == null) {
                //照片不存在
                if (pageNumber == leftPage) {
                    //标记为缺失页
                    leftMissing = true;
                } else if (pageNumber == rightPage) {
                    //标记为缺失页
                    rightMissing = true;
                }

                //不存在时使用缓存的默认页图
                bitmap = VVPApplication.instance.memoryCache.get("default_page_image_key");

                //缓存都没有了自己就地绘制一个
                if (bitmap == null) {
                    bitmap = ImageUtils.getBlankPageBitmap();
                    // Caching the blank image lets later missing pages reuse one bitmap.
                    if (bitmap != null) {
                        //成功创建后加入缓存
                        VVPApplication.instance.memoryCache.put("default_page_image_key", bitmap);
                    }
                }
            }


            return bitmap;
        }

        /**
         * 绘制页面的bitmap
         *
         * @param isExchangePage 是否替换页
         */
        private void showBitmap(ImageView iv, Bitmap bitmap, boolean isExchangePage) {
            if (iv != null) {
                if (bitmap != null) {
                    //图片存在

                    ImageView.ScaleType sc;
                    // Missing pages, which hold the blank fallback, are centered on white instead
                    // of stretched to fill the view.
                    if (isExchangePage) {
                        //替换页以白色背景居中显示
                        iv.setBackgroundColor(getResources().getColor(R.color.white));
                        sc = ImageView.ScaleType.CENTER;
                    } else {
                        sc = ImageView.ScaleType.FIT_XY;
                    }

                    iv.setScaleType(sc);

                    //设置bitmap
                    iv.setImageBitmap(bitmap);
                } else {
                    //图片不存在
                    //回收砖头的bitmap
                    FontSizeCalculator.recycle(iv);
                    //显示空白页背景色
                    iv.setBackgroundColor(getResources().getColor(R.color.viewer_blank_page_color));
                }
            }
        }

        //======
        //执行任务
        //======

        @Override
        protected Bitmap[] doInBackground(Integer... params) {
            int pageNo = params[0];

            if (isCancelled()) {
                return null;
            }

            // Slot 0 is the left or only page, slot 1 the right page; a slot stays null when its
            // page is outside 1 to pageInfo.viewWidth.
            Bitmap[] loadedBitmaps = new Bitmap[2];
            //横屏双页显示时分别加载左右页
            if (DisplayUtils.isLandscape() && !pageInfo.isCropMode) {

                this.leftPage = pageNo;
                this.rightPage = this.leftPage + 1;
                this.leftMissing = false;
                this.rightMissing = false;

                // Each page gets half the screen width and the full screen height.
                int w = (int) pageInfo.screenWidth / 2;
                //看看当前阅览的页面是否在本书有效范围内（范围内取对应图，否则为空）
                //左，有效资源
                if (leftPage > 0 && leftPage < pageInfo.viewWidth + 1) {
                    // Example: currentPage 9 with viewWidth 10 loads pages 9 and 10; currentPage
                    // 10 loads only page 10 and leaves slot 1 null.
                    loadedBitmaps[0] = loadPageBitmap(leftPage, w, (int) pageInfo.screenHeight);
                }
                //右，有效资源
                if (rightPage > 0 && rightPage < pageInfo.viewWidth + 1) {
                    loadedBitmaps[1] = loadPageBitmap(rightPage, w, (int) pageInfo.screenHeight);
                }

                //检查分别加载这两页时，相关的页面是否有一页无资源
                if (leftMissing || rightMissing) {
                    //有缺失的页面
                    missingPage = true;
                } else {
                    missingPage = false;
                }
            } else {
                this.leftPage = pageNo;
                this.leftMissing = false;
                // Reset before loading; only a failed load of this single page sets it again.
                missingPage = false;

                boolean hasLeftImage = leftPage > 0 && leftPage < pageInfo.viewWidth + 1;

                int w = (int) pageInfo.screenWidth;


                if (hasLeftImage) {
                    loadedBitmaps[0] = loadPageBitmap(leftPage, w, (int) pageInfo.screenHeight);
                }

                if (leftMissing) {//在单页情况下，missing的情况只来自于leftMissing
                    missingPage = true;
                }
            }

            // Two slots whenever the task was not cancelled; a null slot makes showBitmap recycle
            // that view and show the blank page colour.
            return loadedBitmaps;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Bitmap[] bitmaps) {
            super.onCancelled(bitmaps);
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps) {
            super.onPostExecute(bitmaps);

            // Cleared first so loadPageImages and recycleImages see no running task.
            loadTask = null;

            if (isCancelled()) {
                return;
            }

            //从后台获取到bitmap
            //在主线程显示bitmap
            if (bitmaps != null) {
                //获取到了bitmap，显示之

                if (DisplayUtils.isLandscape() && !pageInfo.isCropMode) {
                    if (bitmaps.length != 2) {
                        return;
                    }
                    showBitmap(leftImage, bitmaps[0], leftMissing);
                    showBitmap(rightImage, bitmaps[1], rightMissing);
                } else {
                    showBitmap(leftImage, bitmaps[0], leftMissing);
                }
            }
        }


    }
}
