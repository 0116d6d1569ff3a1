package com.bravano.vvportal.util;

import android.content.res.AssetManager;

import com.bravano.vvportal.VVPApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies files bundled in the app's assets
 */
public class AssetFileCopier {

    /**
     * copy asset file into the target folder, keeping its name
     * @param targetPath target folder
     * @param fileResName asset file name
     * @throws IOException
     */
    public static void copyAssetToFile(File targetPath, String fileResName) throws IOException {
        // Needs VVPApplication.instance to be set before this is called.
        AssetManager assetManager = VVPApplication.instance.getResources().getAssets();
        BufferedOutputStream fOut = null;
        BufferedInputStream inputStream = null;

        try {
            // Opening the target creates the file, or truncates it if it already exists.
            fOut = new BufferedOutputStream(new FileOutputStream(new File(targetPath, fileResName)));
            inputStream = new BufferedInputStream(assetManager.open(fileResName));

            int value;
            // Copies one byte per call; the buffered wrappers keep this from reaching the
            // underlying streams byte by byte.
            while ((value = inputStream.read()) != -1) {
                fOut.write(value);
            }
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrows after logging so the caller still sees the failure as an IOException.
            throw e;
        } finally {
            if (fOut != null) {
                fOut.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
