/*
 * Static helpers that load, decrypt, encrypt and save images and small files. Bitmaps are decoded
 * in two passes: a bounds-only decode fills outWidth and outHeight for computeSampleSize, and the
 * real decode uses the resulting power-of-two sample size with RGB_565. Encrypted files go through
 * StsFSCNativeClass, either into a byte array that is decoded in memory or into a plain copy on
 * disk that is reused if it already exists. The static synchronized methods all lock on the
 * ImageUtils class, so those decodes and saves run one at a time across threads.
 */
package com.bravano.vvportal.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.SafetyFile.S_FileInfo;
import com.SafetyFile.StsFSCNativeClass;
import com.android.awsomedemo.DemoTool;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.logs.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ImageUtils {

    /**
     * Doubles the sample size while both half-dimensions, divided by it, stay above half the
     * request, so the decoded image is never smaller than requested. Example: 4000x3000 with a
     * request of 1000x750 gives halves 2000 and 1500; 1 and 2 pass, 4 fails (375 > 375 is false),
     * returning 4 and a 1000x750 decode. A non-positive request, or an image already within
     * bounds, returns 1.
     */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) > reqHeight / 2 && (halfWidth / inSampleSize) > reqWidth / 2) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    public static synchronized Bitmap getBlankPageBitmap() {
        return BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.viewer_bg_blank_page);
    }

    /**
     * Returns null when the file is missing; an undecodable file leaves outWidth and outHeight at
     * -1, which yields a sample size of 1, and the second decode returns null.
     */
    public static synchronized Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // The first decodeFile only reads the header dimensions into options, so the full
            // image is never held at its original size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel and has no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        return bitmap;
    }

    /**
     * Decrypts the whole file into memory on every call and decodes the returned fileInfo bytes up
     * to fileLen; with options set to inJustDecodeBounds, only the dimensions are filled in.
     */
    private static synchronized Bitmap decodeEncryptedBitmap(String key, BitmapFactory.Options options, File file) {
        S_FileInfo fileInfo = StsFSCNativeClass.SimpleDeCrypt(file.getAbsolutePath(), key, 100, 0, true, true);
        if (options != null) {
            return BitmapFactory.decodeByteArray(fileInfo.fileInfo, 0, (int) fileInfo.fileLen, options);
        } else {
            return BitmapFactory.decodeByteArray(fileInfo.fileInfo, 0, (int) fileInfo.fileLen);
        }
    }

    /**
     * Mirrors decodeSampledBitmap but decrypts the file twice, once for the bounds pass and once
     * for the sampled decode.
     */
    public static synchronized Bitmap loadEncryptedBitmap(String path, String key, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeEncryptedBitmap(key, options, file);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            bitmap = decodeEncryptedBitmap(key, options, file);
        }
        return bitmap;
    }

    /**
     * 解密到指定目录
     *
     * @param dirFile 指定目录
     * @param srcPath 源文件路径
     * @param key     解密密钥
     */
    public static File decryptToDirectory(File dirFile, String srcPath, String key) {
        // The name is taken from the last slash onward, so "/a/b/img.jpg" gives "/img.jpg" and the
        // result is dirFile/img.jpg; a path with no slash or with only a leading one returns null.
        if (!TextUtils.isEmpty(srcPath)) {
            int iPos = srcPath.lastIndexOf("/");
            if (iPos <= 0) {
                return null;
            }
            File tempFile;
            tempFile = new File(dirFile, srcPath.substring(iPos));
            /* 如果没有，则解密源文件到指定目录 */
            if (!tempFile.exists() && new File(srcPath).exists()) {
                StsFSCNativeClass.SimpleDeCryptByBigFile(srcPath, tempFile.getAbsolutePath(), key, 0, 0, true, true);
            }
            return tempFile;
        } else {
            return null;
        }
    }

    /**
     * 将加密文件解密成缓存文件
     *
     * @param srcPath 加密文件路径
     * @param key     解密密钥
     * @return 缓存文件路径
     */
    public static String getDecryptedCachePath(int cacheType, String srcPath, String key) {
        // Same naming rule as decryptToDirectory, but the copy goes to the media cache directory
        // for cacheType, and null is returned when neither the cached copy nor the source exists.
        if (!TextUtils.isEmpty(srcPath)) {
            int iPos = srcPath.lastIndexOf("/");
            if (iPos <= 0) {
                return null;
            }
            File tempFile;
            tempFile = new File(CacheFileUtils.getMediaCacheDir(cacheType), srcPath.substring(iPos));
            if (tempFile.exists()) {
                return tempFile.getAbsolutePath();
            }
            /* 如果没有，则解密源文件到缓存 */
            if (new File(srcPath).exists()) {
                StsFSCNativeClass.SimpleDeCryptByBigFile(srcPath, tempFile.getAbsolutePath(), key, 0, 0, true, true);
                return tempFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * 将text文件读成字符串
     */
    public static String readTextFile(File srcFile) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader reader = null;
        try {
            if (srcFile.exists()) {
                reader = new BufferedReader(new FileReader(srcFile));
                // readLine strips line terminators, so lines are joined with no separator between
                // them.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }

    /**
     * 判断{@code path}路径的文件是不是图片
     *
     * @return 如果是图片，就判断文件的头部判断属于哪种图片的格式，返回mimitype；如果不是图片,返回空
     */
    public static String detectImageMimeType(String path) {
        String mimeType = "";
        FileInputStream is = null;
        try {
            is = new FileInputStream(path);
            // Only the first byte is inspected, so any file starting with one of these bytes is
            // reported with that type. An empty file, an unknown first byte or a failed open all
            // return the empty string.
            byte[] buffer = new byte[1];

            if (is.read(buffer) != -1) {
                byte b = buffer[0];
                switch (b) {
                    case (byte) 0xff:
                        mimeType = "image/jpeg";
                        break;
                    case (byte) 0x89:
                        mimeType = "image/png";
                        break;
                    case 'G':
                        mimeType = "image/gif";
                        break;
                    case 'I':
                    case 'M':
                        mimeType = "image/tiff";
                        break;
                }
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mimeType;
    }

    public static void copyStreamToFile(BufferedInputStream is, String path) {
        File filePath = new File(path);
        // Any existing file or directory at the target path is removed before writing.
        CacheFileUtils.deleteRecursively(filePath);

        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(filePath));
            int i;
            // Copies byte by byte, relying on the buffered streams for efficiency. The input
            // stream is not closed here and stays owned by the caller, and I/O errors are logged
            // rather than thrown.
            while ((i = is.read()) != -1) {
                os.write(i);
            }
            os.flush();
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            closeQuietly(os);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ErrorLogger.log(ioe);
        }
    }

    public static synchronized void saveEncryptedBitmap(String path, Bitmap bitmap, String key) {
        // The JPEG is first written to a dot-prefixed sibling of the target path, which becomes
        // the destination only through the rename at the end.
        String tempPath = new File(path).getParent() + "/." + new File(path).getName();
        File outputFile = new File(tempPath);
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        try {
            fos = new FileOutputStream(outputFile);
            baos = new ByteArrayOutputStream();
            // Compresses at JPEG quality 70 into memory before writing the whole array to the temp
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The bitmap is recycled in every case, so the caller must not draw or reuse it after
            // this call.
            bitmap.recycle();
        }

        // The temp file is encrypted with the given key, then renamed to the final path; the
        // rename result is not checked.
        StsFSCNativeClass.SimpleEnCrypt(tempPath, key, 100, 0, true, true);
        outputFile.renameTo(new File(path));

    }

    public static void writeStringToFile(String str, File strFile) {
        BufferedWriter writer = null;
        try {
            // OutputStreamWriter uses the platform default charset, and any existing file content
            // is replaced. Closing the BufferedWriter flushes the text.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFile)));
            writer.write(str);
        } catch (IOException e) {
            ErrorLogger.log(e);
        } finally {
            closeQuietly(writer);
        }
    }

    public static synchronized Bitmap getBlankThumbnailBitmap() {
        return BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.viewer_bg_blank_thumbnail_page);
    }

    public static File decryptToDecodeFile(String path) {
        String decodePath;
        File decodeFile = null;

        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // The decrypted copy sits next to the source with a ".decode" suffix and is reused when it
        // already exists.
        decodePath = path + ".decode";

        if (!new File(path).exists()) {
            return null;
        }

        decodeFile = new File(decodePath);
        if (!decodeFile.exists()) {
            // Unlike the other decrypt helpers, the key comes from this DemoTool call rather than
            // from the caller.
            String decodeKey = DemoTool.socialEIrelia(new int[]{12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34, 12, 34, 1, 25, 34, 22,
                    1, 12, 14, 27, 34});
            StsFSCNativeClass.SimpleDeCryptByBigFile(path, decodeFile.getAbsolutePath(), decodeKey, 0, 0, true, true);
        }

        return decodeFile;
    }

    /**
     * Returns the path of the deepest directory reached by repeatedly following the first listed
     * entry, stopping at a directory whose first entry is a file, at an empty directory, or at a
     * non-directory.
     */
    public static String getFirstFilePath(File file) {
        return findFirstFile(file).getAbsolutePath();
    }

    private static File findFirstFile(File rootFile) {
        if (rootFile.isDirectory()) {
            File[] subFiles = rootFile.listFiles();
            if (subFiles.length > 0) {
                File subFile = subFiles[0];
                if (subFile.isFile()) {
                    return rootFile;
                } else {
                    return findFirstFile(subFile);
                }
            } else {
                return rootFile;
            }
        } else {
            return rootFile;
        }
    }

    /**
     * A null or empty path returns false without touching the file system.
     */
    public static boolean fileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            return new File(path).exists();
        }
    }
}
