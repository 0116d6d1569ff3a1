/*
 * Gathers metadata for a local media source during the request's background run and hands a
 * LocalSourceInfo to the listener through sendSuccessResult. When the source is an existing file,
 * readMetadata fills duration, size, title and cover from MediaMetadataRetriever, preferring the
 * title and cover the caller supplied. Otherwise only the caller's values and a title derived from
 * the path are used. In both cases the source URL and a fixed mp4 format are set afterwards.
 */
package com.aliyun.vodplayer.localsource.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.aliyun.vodplayer.localsource.info.LocalSourceInfo;
import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.utils.BaseRequest;
import com.aliyun.vodplayer.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

public class LocalSourceRequest extends BaseRequest {
	private AliyunLocalSource localSource;
	private LocalSourceInfo info;

	public LocalSourceRequest(Context context, AliyunLocalSource localSource, OnRequestListener listener) {
		super(context, listener);
		this.localSource = localSource;
	}

	@Override public void runInBackground() {
		if(TextUtils.isEmpty(localSource.getSource())){
			return;
		}
		info = new LocalSourceInfo();
		// A path that is not an existing file, such as a remote URL, never reaches the retriever.
		File sourceFile = new File(localSource.getSource());
		if(sourceFile.exists()){
			readMetadata();
		}else{
			info.coverUrl = localSource.getCoverPath();
			info.title = localSource.getTitle();
			if(TextUtils.isEmpty(info.title)){
				// Example: "videos/clip.mp4?t=1" is cut at '?' to "videos/clip.mp4", then after
				// the last '/' to "clip.mp4"; with no '/' at all, the title stays empty.
				String url = localSource.getSource();
				int index = url.indexOf('?');
				String filename;
				if(index <0){
					index= url.length();
				}
				filename = url.substring(0,index);
				index = filename.lastIndexOf('/');
				if(index>=0){
					filename = filename.substring(index+1,filename.length());
					info.title = filename;
				}
			}
		}
		info.sourceUrl= localSource.getSource();
		info.format = "mp4";
		sendSuccessResult(info, "");
	}

	private void readMetadata() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			String source = localSource.getSource();
			mmr.setDataSource(source);
			try {
				// Integer.valueOf throws on a null or non-numeric value, and this catch turns that
				// into a duration of 0.
				info.duration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} catch (Exception e) {
				info.duration = 0;
			}

	
			String heightString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			// An empty value leaves height at its default of 0; only non-numeric text reaches the
			// catch.
			if (!TextUtils.isEmpty(heightString)) {
				try {
					info.height = Integer.valueOf(heightString);
				} catch (Exception e) {
					info.height = 0;
				}
			}
	
			String widthString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			if (!TextUtils.isEmpty(widthString)) {
				try {
					info.width = Integer.valueOf(widthString);
				} catch (Exception e) {
					info.width = 0;
				}
			}
			// Title precedence is the caller's title, then the container's title tag, then the
			// file name.
			String title = localSource.getTitle();
			if (TextUtils.isEmpty(title)) {
				title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			}
			if (TextUtils.isEmpty(title)) {
				title = new File(source).getName();
			}
			
			info.title = title;
	
			String coverPath = localSource.getCoverPath();
			// A cover is generated only when the caller gave none. The frame is written into the
			// source file's directory and named after the resolved title, so the title must be set
			// before this step.
			if (TextUtils.isEmpty(coverPath)) {
				Bitmap frameAtTime = mmr.getFrameAtTime();
				if (frameAtTime != null) {
					File sourceFile = new File(source);
					coverPath = BitmapUtils.bitmap2File(frameAtTime, info.title, sourceFile.getParentFile().
							getAbsolutePath());
				}
			}
			// Stays null when the caller gave no cover and the retriever returned no frame.
			info.coverUrl = coverPath;
		} catch (RuntimeException e) {
			// metadata could not be read; keep what was set so far
		} finally {
			try {
				// Runs on success and failure alike, so the retriever's native resources are freed
				// either way.
				mmr.release();
			} catch (IOException | RuntimeException e) {
				// release failures are ignored
			}
		}
	}
}
