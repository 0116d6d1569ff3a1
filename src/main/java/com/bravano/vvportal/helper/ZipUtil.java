/*
 * Unpacks an archive with zip4j into a directory, can delete the archive afterwards, and returns a
 * file path that ImageUtils.getFirstFilePath picks from the target directory.
 */
package com.bravano.vvportal.helper;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtil {

    /**
     * 解压文件到指定目录
     *
     * @param zipfile 压缩文件
     */
    public static String extractZipAndRead(File zipfile, File saveFile) throws ZipException {
        // The archive is deleted after a successful extraction.
        return extractZipAndReadDelete(zipfile, saveFile, true);
    }

    public static String extractZipAndReadDelete(File zipfile, File saveFile, boolean delete) throws ZipException {
        // Extraction and deletion happen only for an existing regular file. Otherwise the path
        // lookup still runs on whatever the target directory already holds. If extraction throws,
        // deletion is skipped and the ZipException propagates, and the return value of delete is
        // ignored.
        if (zipfile.exists() && zipfile.isFile()) {
            extractWithPassword(zipfile, saveFile, "");
            if (delete) zipfile.delete();
        }
        return ImageUtils.getFirstFilePath(saveFile);
    }

    /**
     * 解压文件到指定目录
     *
     * @param zipfile       压缩文件
     * @param extractPath   解压目录
     * @param zipFilePasswd 压缩文件解压密码
     */
    private static void extractWithPassword(File zipfile, File extractPath, String zipFilePasswd) throws ZipException {
        ZipFile zipFile = new ZipFile(zipfile);
        // A file that zip4j does not recognize as a valid archive is rejected with a ZipException
        // before the target directory is created.
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        if (!extractPath.exists()) {
            extractPath.mkdirs();
        }
        // The password is applied only when the archive reports encryption.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(zipFilePasswd.toCharArray());
        }
        // Extracts every entry, keeping its directory structure, under the absolute target path.
        zipFile.extractAll(extractPath.getAbsolutePath());
    }

    /**
     * 检查当前的ZIP文件是否正常
     */
    public static boolean isZipValid(File zipfile) throws ZipException {
        // Builds a fresh ZipFile on every call, and only reads the file, never extracting it.
        return new ZipFile(zipfile).isValidZipFile();
    }
}
