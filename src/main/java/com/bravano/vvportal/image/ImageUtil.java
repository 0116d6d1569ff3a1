/*
 * Static helpers that build image URLs under the app's fileBaseUrl, decode local image files at a
 * reduced size, create an image-pick intent and set placeholder or network images on views. Most
 * URL builders follow fileBaseUrl + "/files/" + operator or path + folder + names, and many end in
 * a t1, t2 or t3 suffix chosen from a full-size flag, a detail flag, the item type and whether
 * DisplayUtils reports a pad. The three Section-based builders all go through buildItemUrlInternal
 * into buildResourceUrlWithType, differing only in the two flags they pass.
 */
package com.bravano.vvportal.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.helper.ImageUtils;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.util.ItemTypes;

import java.io.File;

public class ImageUtil {

    // 创建选择图片的意图对象
    public static Intent createImagePickIntent() {
        // API 24 and up pick from the MediaStore external images collection; 19 to 23 use the
        // document picker; older versions use GET_CONTENT, and CATEGORY_OPENABLE limits results to
        // content that can be opened as a stream.
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= 24) {
            intent.setAction(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        } else {
            intent.setAction((Build.VERSION.SDK_INT >= 19) ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        return intent;
    }

    // 根据文件路径和尺寸解码出位图
    public static Bitmap decodeSampledBitmap(String filePath, int width, int height) {
        Bitmap bitmap;
        // 首先判断文件是否存在
        if (!new File(filePath).exists()) {
            // Callers get null for a missing path, the same value BitmapFactory returns when a
            // decode fails.
            return null;
        }
        if (width == 0 || height == 0) {
            // 宽高未指定时直接解码出原图
            bitmap = BitmapFactory.decodeFile(filePath);
        } else {
            // Two passes: the first, with inJustDecodeBounds, only fills outWidth and outHeight
            // without allocating pixels; those sizes and the requested width and height go to
            // ImageUtils.computeSampleSize, and the second pass decodes with the resulting sample
            // size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // Must be reset before the second decode, otherwise decodeFile would again return no
            // bitmap.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = ImageUtils.computeSampleSize(options.outWidth, options.outHeight, width, height);
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;
    }

    // 根据资源ID和终端类型构建图片文件名
    private static String buildImageFileName(int resourceId) {
        // Example: id 7 gives "7.jpg" on a pad and "7_t1.jpg" otherwise.
        String baseName = String.valueOf(resourceId);
        if (DisplayUtils.isPad()) {
            return baseName + ".jpg";
        }
        return baseName + "_t1.jpg";
    }

    // 构建资源文件的完整URL
    public static String buildResourceUrl(int itemType, String basePath, String subPath, String fileName, boolean needFullSize) {
        // Passes isDetailUrl as false, so on a pad a request that is not full size gets the t2
        // suffix.
        return buildResourceUrlWithType(itemType, basePath, subPath, fileName, needFullSize, false);
    }

    // 按条目类型和尺寸构建资源文件URL
    public static String buildResourceUrlWithType(int suffixType, String path1, String path2, String path3, boolean needFullSize, boolean isDetailUrl) {
        // Suffix choice: full size gives 3 (t3); otherwise a non-detail request on a pad gives 2
        // (t2); else 1 (t1). Example: an unmatched item type with path1 "op", path2 "12", path3
        // "34" and full size yields fileBaseUrl + "/files/op/12/34/t3.jpg".
        int baseSuffix = 1;
        if (needFullSize) {
            baseSuffix = 3;
        } else if (!isDetailUrl && DisplayUtils.isPad()) {
            baseSuffix = 2;
        }

        String filePrefix;
        // Checks run in this order and the first match wins, so a type accepted by both isTypeOne
        // and isZeroOrOne gets "/epub/".
        if (ItemTypes.isTypeOne(suffixType)) {
            filePrefix = "/epub/";
        } else if (ItemTypes.isZeroOrOne(suffixType)) {
            filePrefix = "/pdf/";
        } else if (ItemTypes.isTypeFour(suffixType)) {
            // Type four always ends in t1, overriding the full-size and pad choice made above.
            baseSuffix = 1;
            filePrefix = "/media/";
        } else if (ItemTypes.isTypeEleven(suffixType)) {
            filePrefix = "//";
        } else if (ItemTypes.isTypeThirteen(suffixType)) {
            filePrefix = "/column/";
        } else {
            filePrefix = "/";
        }

        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + path1 + filePrefix + path2 + "/" + path3 + getThumbSuffix(baseSuffix);
    }

    // 构建条目资源URL
    public static String buildItemUrl(Section section) {
        return buildItemUrlInternal(section, true, false);
    }

    // 构建条目资源URL的内部实现
    private static String buildItemUrlInternal(Section section, boolean needFullSize, boolean isDetailUrl) {
        // Maps Section fields onto URL parts: columns is the item type, url the first path
        // segment, title the second and summary the file name segment.
        return buildResourceUrlWithType(section.columns, section.url, section.title, section.summary, needFullSize, isDetailUrl);
    }

    // 构建微课列表图片URL
    public static String buildWeikuListImageUrl(String operatorCode, String weikuId, String gradeCode) {
        // No thumbnail suffix is added; weikuId is the final path segment.
        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/weikulist/" + gradeCode + "/" + weikuId;
    }

    // 构建分类图片URL
    public static String buildCategoryImageUrl(String operatorCode, String categoryId, String subCategoryId, int imageType) {
        // The int argument only feeds the file name, e.g. 5 ends the URL in "/5.jpg" on a pad or
        // "/5_t1.jpg" otherwise.
        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/category/" + categoryId + "/" + subCategoryId + "/" + buildImageFileName(imageType);
    }

    // 构建频道图片URL
    public static String buildChannelImageUrl(String operatorCode, String channelId, String categoryId, String imageName) {
        // The suffix reflects device type and orientation at call time, so the same channel image
        // can map to a different URL after rotation.
        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/channel/" + channelId + "/" + categoryId + "/" + imageName + getChannelThumbSuffix();
    }

    // 构建微课频道图片URL
    public static String buildWeikuChannelImageUrl(String operatorCode, String channelId, String categoryId, String imageName, boolean needFullSize, boolean isDetailUrl) {
        // The size is chosen before the needFullSize check but only used by the non-detail URL at
        // the end.
        int baseSuffix = 1;
        if (DisplayUtils.isPad()) {
            baseSuffix = 2;
        }

        // Callers must handle null: no URL is built unless full size is requested.
        if (!needFullSize) {
            return null;
        }

        if (isDetailUrl) {
            // Detail URLs point at the category's logo folder and carry no thumbnail suffix.
            return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/weikuchannel/" + categoryId + "/logo/" + channelId;
        }
        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/weikuchannel/" + categoryId + "/" + imageName + "/" + channelId + getThumbSuffix(baseSuffix);
    }

    // 设置图片视图的占位图
    public static void setPlaceholderImage(int itemType, ImageView imageView) {
        // Type checks run in this order; here type eleven shares the column placeholder, while
        // loadNetworkImageWithDefault gives it the book image.
        if (ItemTypes.isZeroOrOne(itemType)) {
            imageView.setImageResource(R.mipmap.bg_def_book);
        } else if (ItemTypes.isTypeThirteen(itemType)) {
            imageView.setImageResource(R.mipmap.bg_def_columns);
        } else if (ItemTypes.isTypeFour(itemType)) {
            imageView.setImageResource(R.mipmap.bg_def_multimedia);
        } else if (ItemTypes.isTypeEleven(itemType)) {
            imageView.setImageResource(R.mipmap.bg_def_columns);
        } else {
            imageView.setImageDrawable(VVPApplication.instance.getResources().getDrawable(R.drawable.bg_channel));
        }
    }

    // 加载网络图片
    public static void loadNetworkImage(NetworkImageView imageView, String url) {
        // Uses -1 as the item type, so the images come from whichever branch of
        // loadNetworkImageWithDefault accepts -1.
        loadNetworkImageWithDefault(imageView, url, -1);
    }

    // 按条目类型设置默认图和错误图后加载网络图片
    public static void loadNetworkImageWithDefault(NetworkImageView imageView, String url, int itemType) {
        // Error and default images are always the same resource; a type matching no check falls
        // back to the bg_series_def color resource.
        int errorImage;
        int defaultImage;
        if (ItemTypes.isZeroOrOne(itemType)) {
            errorImage = R.mipmap.bg_def_book;
            defaultImage = R.mipmap.bg_def_book;
        } else if (ItemTypes.isTypeFour(itemType)) {
            errorImage = R.mipmap.bg_def_multimedia;
            defaultImage = R.mipmap.bg_def_multimedia;
        } else if (ItemTypes.isTypeThirteen(itemType)) {
            errorImage = R.mipmap.bg_def_columns;
            defaultImage = R.mipmap.bg_def_columns;
        } else if (ItemTypes.isTypeEleven(itemType)) {
            errorImage = R.mipmap.bg_def_book;
            defaultImage = R.mipmap.bg_def_book;
        } else {
            defaultImage = R.color.bg_series_def;
            errorImage = R.color.bg_series_def;
        }
        // Both ids are set before setImageUrl because NetworkImageView begins loading, and may
        // show the default image, from inside that call.
        imageView.setErrorImageResId(errorImage);
        imageView.setDefaultImageResId(defaultImage);
        imageView.setImageUrl(url, VVPApplication.instance.imageLoader);
    }

    // 获取用户头像URL
    public static String getUserAvatarUrl() {
        // A logoUrl that already starts with http (https included) is returned as is; anything
        // else is treated as a name appended to the fixed users path.
        if (VVPApplication.instance.member.logoUrl.startsWith("http")) {
            return VVPApplication.instance.member.logoUrl;
        }
        return "http://api.portal.example/files/html/users/" + VVPApplication.instance.member.logoUrl;
    }

    // 获取缩略图后缀
    private static String getThumbSuffix(int size) {
        // Maps 1, 2 and 3 to t1, t2 and t3; any other value falls back to t1.
        switch (size) {
            case 1:
                return "/t1.jpg";
            case 2:
                return "/t2.jpg";
            case 3:
                return "/t3.jpg";
            default:
                return "/t1.jpg";
        }
    }

    // 构建条目缩略图URL
    public static String buildItemThumbUrl(Section section) {
        // Detail mode without full size: the suffix is t1 on phone and pad alike.
        return buildItemUrlInternal(section, false, true);
    }

    // 构建书单图片URL
    public static String buildBookListImageUrl(String operatorCode, String bookListId, String imageName) {
        // No suffix is added; imageName is used as the last path segment exactly as given.
        return VVPApplication.instance.appInfo.fileBaseUrl + "/files/" + operatorCode + "/image/booklist/" + bookListId + "/" + imageName;
    }

    // 获取频道缩略图后缀
    private static String getChannelThumbSuffix() {
        // Pad in landscape gets t3, pad in portrait t2, anything else t1.
        if (DisplayUtils.isPad()) {
            if (DisplayUtils.isLandscape()) {
                return "/t3.jpg";
            }
            return "/t2.jpg";
        }
        return "/t1.jpg";
    }

    // 构建按终端类型选择尺寸的条目图片URL
    public static String buildItemOriginalUrl(Section section) {
        // Neither full size nor detail: t2 on a pad, t1 otherwise, except type four which stays
        // t1.
        return buildItemUrlInternal(section, false, false);
    }
}
