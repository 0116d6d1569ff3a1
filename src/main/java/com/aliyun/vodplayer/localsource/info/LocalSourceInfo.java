/*
 * Public-field holder that LocalSourceRequest fills and LocalVodSource reads for media info and
 * playback.
 */
package com.aliyun.vodplayer.localsource.info;

public class LocalSourceInfo {

	public String sourceId = "loal_S00000001-100000";
	public String sourceUrl;
	public String title;
	public String coverUrl;
	public String format;
	public int duration;
	public int width;
	public int height;

}
