/*
 * Static entry points that move book and lesson downloads between callers, the PageLoadManager
 * singleton, the ContentDao2 status tables in the tertiary database, and UI listeners. Methods
 * that take a TertiaryDatabase run on the caller's thread: they write a status or progress row,
 * then announce it as a local broadcast Intent and, for book downloads, also as an EventBus
 * DownloadEvent. Methods without a database argument queue work on the application executor, get
 * the main and/or tertiary database from their managers and release them in a finally block, so
 * each get is paired with a release even when the work throws. Several background jobs lock on the
 * PageLoadManager instance so their database work does not interleave.
 */
package com.bravano.vvportal.download;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.model.DownloadEntry;
import com.bravano.vvportal.download.model.DownloadEvent;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.loading.model.PageSpan;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.BaseItem;
import com.bravano.vvportal.model.DownloadTask;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.multimedia.video.model.VideoItem;
import com.bravano.vvportal.net.ApiClient;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import java.util.ArrayList;

public class DownloadDispatcher {

	/**
	 * Only queues applyDownloadPolicy(false), so the manager's setConnected(false) runs later on
	 * the executor.
	 */
	public static void refreshDownloads() {
		applyDownloadPolicy(false);
	}

	/**
	 * Runs setPageActive on the executor; an exception is logged and not rethrown, so callers get
	 * no signal of failure.
	 */
	public static void resumeDownload(final int downloadBookId) {
		VVPApplication.instance.executor.execute(() -> {
			MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
			TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
			try {
				PageLoadManager.getInstance().setPageActive(mainDatabase, tertiaryDatabase, downloadBookId);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				MainDatabaseManager.getInstance().release();
				TertiaryDatabaseManager.getInstance().release();
			}
		});
	}

	/**
	 * Only values above 100 are clamped, so 130 becomes 100 while -5 passes through unchanged; the
	 * leading 0 in PageSpan is what sets this apart from postDownloadFinish, which posts 1.
	 */
	public static void postDownloadProgress(int bookId, int percent) {
		percent = (percent > 100) ? 100 : percent;
		org.greenrobot.eventbus.EventBus.getDefault().post(new PageSpan(0, bookId, percent));
	}

	/**
	 * Does nothing when no member is signed in. The flags go to openPageFull as false, true,
	 * isSpecialList, whereas restartDownload passes true, false, false.
	 */
	public static void startDownloadTask(final int downloadType, final int downloadId, final boolean isSpecialList) {
		VVPApplication.instance.executor.execute(() -> {
			MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
			TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
			try {
				if (VVPApplication.instance.member != null) {
					PageLoadManager.getInstance().openPageFull(mainDatabase, tertiaryDatabase, downloadType, downloadId,
						VVPApplication.instance.member.id, false, true, isSpecialList);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				MainDatabaseManager.getInstance().release();
				TertiaryDatabaseManager.getInstance().release();
			}
		});
	}

	/**
	 * Acts only when ContentDao2 reports the download is not yet complete: it writes status 2,
	 * applies the offline update, then sends the download_stop broadcast and a DownloadEvent with
	 * code 2, both with progress 0.
	 */
	public static void stopDownload(TertiaryDatabase tertiaryDatabase, final int downloadType, final int downloadId) {
		if (!ContentDao2.getInstance().isBookDownloaded(tertiaryDatabase, downloadType)) {
			ContentDao2.getInstance().updateDownloadPdfStatus(tertiaryDatabase, downloadType, downloadId, 2);
			ContentDao2.getInstance().updateDownloadOffline(tertiaryDatabase, downloadType, downloadId);
			broadcastDownloadEvent("download_stop", downloadType, 0);
			org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, downloadType, 0));
		}
	}

	/**
	 * Requires both a cached page in the manager and i other than 3; it then writes status 4 and
	 * broadcasts download_wait, but posts no EventBus event, unlike start and stop.
	 */
	public static void waitDownload(TertiaryDatabase tertiaryDatabase, int i, final int downloadType, final int downloadId) {
		if (PageLoadManager.getInstance().hasCachedPage(downloadType) && i != 3) {
			ContentDao2.getInstance().updateDownloadPdfStatus(tertiaryDatabase, downloadType, downloadId, 4);
			broadcastDownloadEvent("download_wait", downloadType, 0);
		}
	}

	/**
	 * Skipped whenever i is 3, the same guard used by waitDownload and markDownloadStart; progress
	 * is stored and sent as given, with no clamping.
	 */
	public static void updateDownloadProgress(TertiaryDatabase tertiaryDatabase, int i, final int downloadType, final int downloadId, final int progress) {
		if (i != 3) {
			ContentDao2.getInstance().updateDownloadPdfProgress(tertiaryDatabase, downloadType, downloadId, progress);
			broadcastDownloadEvent("download_update_progress", downloadType, progress);
			org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(3, downloadType, progress));
		}
	}

	/**
	 * Writes lesson status 3 and progress 100 before posting, so a subscriber that reads the table
	 * sees the finished state. The DownloadEntry carries -1 in its second slot, while
	 * dispatchLessonStatus case 3 puts -1 in the third.
	 */
	public static void markVideoFinished(TertiaryDatabase tertiaryDatabase, int courseId, int lessonNo, VideoItem videoItem) {
		ContentDao2.getInstance().updateLessonStatus(tertiaryDatabase, 3, courseId, lessonNo);
		ContentDao2.getInstance().updateLessonProgress(tertiaryDatabase, courseId, lessonNo, 100);
		org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEntry(courseId, -1, lessonNo, videoItem, false));
	}

	/**
	 * Acts only while endPage is 0. endPage is set to 3 before the database write, so the
	 * in-memory value stays 3 even if the write throws; the exception is only printed.
	 */
	public static void markPaused(TertiaryDatabase tertiaryDatabase, DownloadInfo info) {
		if (info.endPage == 0) {
			try {
				info.endPage = 3;
				ContentDao2.getInstance().updateDownloadPdfProgress(tertiaryDatabase, info.bookId, info.orientation, 3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the completed flag from the database and lets handleTaskState decide.
	 */
	public static void resumeTask(TertiaryDatabase tertiaryDatabase, DownloadInfo info, boolean isBookDownloading) {
		handleTaskState(tertiaryDatabase, info, isBookDownloading, ContentDao2.getInstance().isBookDownloaded(tertiaryDatabase, info.bookId));
	}

	/**
	 * A completed download takes priority: progress becomes 3, endPage 100, and the row is marked
	 * done. Otherwise a running download is stopped; stopDownload checks the completed flag again,
	 * which is false here, so it goes ahead. If the download is neither complete nor running,
	 * nothing changes.
	 */
	private static void handleTaskState(TertiaryDatabase tertiaryDatabase, DownloadInfo info, boolean isBookDownloading, boolean isBookDownloaded) {
		if (isBookDownloaded) {
			info.progress = 3;
			info.endPage = 100;
			markDownloadOk(tertiaryDatabase, info.bookId, info.orientation);
			return;
		}

		if (isBookDownloading) {
			stopDownload(tertiaryDatabase, info.bookId, info.orientation);
		}
	}

	/**
	 * Passes 4 and 1 as the two status arguments, with sectionId in between, to the DAO's
	 * status-by-status update.
	 */
	public static void markWaiting(TertiaryDatabase tertiaryDatabase, int sectionId) {
		ContentDao2.getInstance().updateLessonStatusByStatus(tertiaryDatabase, 4, sectionId, 1);
	}


	/**
	 * Synchronous counterpart of applyDownloadPolicy, using the caller's database.
	 */
	public static void setDownloadAllowed(TertiaryDatabase tertiaryDatabase, boolean isBookDownloading) {
		PageLoadManager.getInstance().setConnected(tertiaryDatabase, isBookDownloading);
	}

	/**
	 * Only section.type reaches the manager; the caller owns both databases and their release.
	 */
	private static void downloadSingle(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, Section section) {
		PageLoadManager.getInstance().openPage(mainDatabase, tertiaryDatabase, section.type);
	}

	/**
	 * Without a signed-in member the list is ignored.
	 */
	private static void downloadList(MainDatabase mainDatabase, TertiaryDatabase tertiaryDatabase, ArrayList<Section> section) {
		if (VVPApplication.instance.member != null) {
			PageLoadManager.getInstance().removePages(mainDatabase, tertiaryDatabase, section, VVPApplication.instance.member.id);
		}
	}

	/**
	 * Only the tertiary database is acquired here, so only its manager is released.
	 */
	public static void applyDownloadPolicy(final boolean isBookDownloading) {
		VVPApplication.instance.executor.execute(() -> {
			TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
			try {
				PageLoadManager.getInstance().setConnected(tertiaryDatabase, isBookDownloading);
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				TertiaryDatabaseManager.getInstance().release();
			}
		});
	}

	/**
	 * The lock on the manager instance is taken before the databases are acquired, so this job
	 * runs one at a time with runTaskAsync and onLessonTaskRequest.
	 */
	public static void runSingleTask(Section section) {
		VVPApplication.instance.executor.execute(() -> {
			synchronized (PageLoadManager.getInstance()) {
				MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
				TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
				try {
					downloadSingle(mainDatabase, tertiaryDatabase, section);
				} catch (Exception e) {
					ErrorLogger.log(e);
				} finally {
					MainDatabaseManager.getInstance().release();
					TertiaryDatabaseManager.getInstance().release();
				}
			}
		});
	}

	/**
	 * category 1 means the item is cast to Section; any other value is cast to Series, so a
	 * mismatched category throws ClassCastException, which the outer catch only prints. A Series
	 * is skipped when ItemTypes reports a one-type item or its book list is empty. Database
	 * handling happens inside restartDownload or downloadListSafely, while the lock is held.
	 */
	public static void runTaskAsync(BaseItem item) {
		VVPApplication.instance.executor.execute(() -> {
			try {
				synchronized (PageLoadManager.getInstance()) {
					if (item.category == 1) {
						Section section = (Section) item;
						restartDownload(section.type, section.columns);
					} else {
						Series series = (Series) item;
						ArrayList<Section> columnList = series.bookList;
						if (!ItemTypes.isOneTypeItem(item) && !columnList.isEmpty()) {
							downloadListSafely(columnList);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Checks the network before queueing; offline, it shows a short toast and queues nothing.
	 */
	public static void onCourseDownloadRequest(DownloadTask showDownloadDialogEvent) {
		if (ApiClient.isNetworkAvailable()) {
			runTaskAsync(showDownloadDialogEvent.parent);
		} else {
			Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same network gate as onCourseDownloadRequest, but the item comes from the record's owner.
	 */
	public static void onLessonDownloadRequest(ItemRecord itemRecord) {
		if (ApiClient.isNetworkAvailable()) {
			runTaskAsync(itemRecord.owner);
		} else {
			Toast.makeText(VVPApplication.instance, R.string.sts_14022, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills KEY_BOOK_ID from pageCount and KEY_MEDIA_ID from sectionNo. It shares an action name
	 * with updateLessonProgress, which sends KEY_PARAM_* extras instead, so receivers must check
	 * which keys are present.
	 */
	public static void broadcastVideoProgress(MediaPlayInfo mediaPlayInfo, float progress) {
		Intent progressIntent = new Intent("lesson_download_update_progress");
		progressIntent.putExtra("KEY_BOOK_ID", mediaPlayInfo.pageCount);
		progressIntent.putExtra("KEY_MEDIA_ID", mediaPlayInfo.sectionNo);
		progressIntent.putExtra("KEY_SINGLE_VIDEO_PROGRESS", progress);
		BroadcastHelper.sendBroadcast(progressIntent);
	}

	/**
	 * The first int is sent under KEY_DOWNLOAD_ID, so receivers read the download type from that
	 * key.
	 */
	private static void broadcastDownloadEvent(String action, int downloadType, int progress) {
		Intent intent = new Intent(action);
		intent.putExtra("KEY_DOWNLOAD_ID", downloadType);
		intent.putExtra("KEY_DOWNLOAD_PROGRESS", progress);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * Expects the caller to hold the manager lock. If loadPages throws, the error is logged and
	 * removePages is called instead; an exception from removePages goes on to runTaskAsync, after
	 * the finally has released both databases.
	 */
	private static void downloadListSafely(ArrayList<Section> sectionList) {
		MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
		TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
		try {
			if (VVPApplication.instance.member != null) {
				PageLoadManager manager = PageLoadManager.getInstance();
				try {
					manager.loadPages(mainDatabase, tertiaryDatabase, sectionList);
				} catch (Exception e) {
					ErrorLogger.log(e);
					manager.removePages(mainDatabase, tertiaryDatabase, sectionList, VVPApplication.instance.member.id);
				}
			}
		} finally {
			MainDatabaseManager.getInstance().release();
			TertiaryDatabaseManager.getInstance().release();
		}
	}

	/**
	 * The 500 ms sleep blocks the executor thread; an interrupt is logged and the loop still runs.
	 * Only sections with pageCount 1 or 4 are stopped, each using section.type with the shared
	 * orientation as the id. For example, pageCounts 1, 2 and 4 stop the first and third. One
	 * exception ends the loop for the remaining sections.
	 */
	public static void startDownloadAfterDelay(ArrayList<Section> sectionList, int orientation) {
		VVPApplication.instance.executor.execute(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				ErrorLogger.log(e);
			}
			TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
			try {
				for (Section section : sectionList) {
					if (section.pageCount != 1 && section.pageCount != 4) {
						continue;
					}
					stopDownload(tertiaryDatabase, section.type, orientation);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				TertiaryDatabaseManager.getInstance().release();
			}
		});
	}

	/**
	 * Needs no database; closePage runs on the executor, and errors are only printed.
	 */
	public static void cancelDownload(int downloadType) {
		VVPApplication.instance.executor.execute(() -> {
			try {
				PageLoadManager.getInstance().closePage(downloadType);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Clamps values above 100, as postDownloadProgress does, and tags the PageSpan with 1.
	 */
	public static void postDownloadFinish(int bookId, int percent) {
		percent = (percent > 100) ? 100 : percent;
		//<哪本书下载, 百分之多少>
		org.greenrobot.eventbus.EventBus.getDefault().post(new PageSpan(1, bookId, percent));
	}

	/**
	 * kind 1 means the owner is treated as a single Section; any other value casts it to Series,
	 * and a non-empty list goes to downloadList. Unlike runTaskAsync, there is no one-type check,
	 * and cast failures are logged through ErrorLogger while the databases are still released.
	 */
	public static void onLessonTaskRequest(ItemRecord itemRecord) {
		VVPApplication.instance.executor.execute(() -> {
			synchronized (PageLoadManager.getInstance()) {
				MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
				TertiaryDatabase tertiaryDatabaseManager = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
				try {
					if (itemRecord.kind == 1) {
						Section section = (Section) itemRecord.owner;
						downloadSingle(mainDatabase, tertiaryDatabaseManager, section);
					} else {
						Series series = (Series) itemRecord.owner;
						ArrayList<Section> columnList = series.bookList;
						if (!columnList.isEmpty())
							downloadList(mainDatabase, tertiaryDatabaseManager, columnList);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				} finally {
					MainDatabaseManager.getInstance().release();
					TertiaryDatabaseManager.getInstance().release();
				}
			}
		});
	}

	/**
	 * The autoPlay flag alone chooses which of the two DAO calls runs for the book id; errors are
	 * printed, not rethrown.
	 */
	public static void toggleTaskPause(TertiaryDatabase tertiaryDatabase, DownloadInfo info) {
		try {
			if (info.autoPlay) {
				ContentDao2.getInstance().pauseAudioDownloads(tertiaryDatabase, info.bookId);
			} else {
				ContentDao2.getInstance().markAudioDownloadsStopped(tertiaryDatabase, info.bookId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes status 3 and then progress 100, so any later reader sees both; listeners get
	 * download_ok and a DownloadEvent with code 4.
	 */
	public static void markDownloadOk(TertiaryDatabase tertiaryDatabase, int downloadType, int downloadId) {
		ContentDao2.getInstance().updateDownloadPdfStatus(tertiaryDatabase, downloadType, downloadId, 3);
		ContentDao2.getInstance().updateDownloadPdfProgress(tertiaryDatabase, downloadType, downloadId, 100);
		broadcastDownloadEvent("download_ok", downloadType, 0);
		org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(4, downloadType, 0));
	}

	/**
	 * Has the same guard as waitDownload: a cached page is required and i must not be 3. It writes
	 * status 1 and sends both the download_start broadcast and a DownloadEvent with code 1.
	 */
	public static void markDownloadStart(TertiaryDatabase tertiaryDatabase, int i, final int downloadType, final int downloadId) {
		if (PageLoadManager.getInstance().hasCachedPage(downloadType) && i != 3) {
			ContentDao2.getInstance().updateDownloadPdfStatus(tertiaryDatabase, downloadType, downloadId, 1);
			broadcastDownloadEvent("download_start", downloadType, 0);
			org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(1, downloadType, 0));
		}
	}

	/**
	 * Resets lesson status only when ItemTypes classes the priority as type four or thirteen; any
	 * other priority leaves the database untouched.
	 */
	public static void cancelTask(TertiaryDatabase tertiaryDatabase, DownloadInfo info) {
		try {
			if (ItemTypes.isTypeFour(info.priority) || ItemTypes.isTypeThirteen(info.priority)) {
				ContentDao2.getInstance().resetCourseLessonStatus(tertiaryDatabase, info.bookId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes nothing to the database. It posts DownloadEvent code 2, the same code as
	 * stopDownload, so EventBus subscribers cannot tell an error from a stop; only the broadcast
	 * action differs.
	 */
	public static void notifyDownloadError(int downloadType) {
		broadcastDownloadEvent("download_error", downloadType, 0);
		org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, downloadType, 0));
	}

	/**
	 * section.columns arrives as downloadId. There is no catch here, so an exception from
	 * openPageFull goes to runTaskAsync after both databases are released.
	 */
	private static void restartDownload(final int downloadType, final int downloadId) {
		TertiaryDatabase tertiaryDatabase = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
		MainDatabase mainDatabase = MainDatabaseManager.getInstance().getMainDatabase();
		try {
			if (VVPApplication.instance.member != null) {
				PageLoadManager.getInstance().openPageFull(mainDatabase, tertiaryDatabase, downloadType, downloadId,
					VVPApplication.instance.member.id, true, false, false);
			}
		} finally {
			TertiaryDatabaseManager.getInstance().release();
			MainDatabaseManager.getInstance().release();
		}
	}

	/**
	 * Writes lesson status 1. Its extras use the KEY_PARAM_COURSE_ID/LESSON_NO keys, while
	 * dispatchLessonStatus sends the same action with KEY_BOOK_ID/KEY_MEDIA_ID.
	 */
	public static void markLessonStart(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId) {
		ContentDao2.getInstance().updateLessonStatus(tertiaryDatabase, 1, sectionId, mediaId);
		Intent intent = new Intent("lesson_download_start");
		intent.putExtra("KEY_PARAM_COURSE_ID", sectionId);
		intent.putExtra("KEY_PARAM_LESSON_NO", mediaId);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * The media file state is written for every type before the switch. Type 3 posts a
	 * DownloadEntry and returns without a broadcast, and an unlisted type leaves the action empty,
	 * so only the write happens. For example, type 2 sends lesson_download_stop with KEY_BOOK_ID
	 * set to sectionId.
	 */
	public static void dispatchLessonStatus(TertiaryDatabase tertiaryDatabase, int type, int sectionId, int mediaId) {
		ContentDao2.getInstance().updateMediaFileState(tertiaryDatabase, type, sectionId, mediaId);

		String action = "";
		switch (type) {
			case 1:
				action = "lesson_download_start";
				break;
			case 2:
				action = "lesson_download_stop";
				break;
			case 3:
				org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEntry(sectionId, mediaId, -1, null, true));
				return;
			case 4:
				action = "lesson_download_wait";
				break;
			case 5:
				action = "lesson_download_error";
				break;
		}

		if (!TextUtils.isEmpty(action)) {
			Intent intent = new Intent(action);
			intent.putExtra("KEY_BOOK_ID", sectionId);
			intent.putExtra("KEY_MEDIA_ID", mediaId);
			BroadcastHelper.sendBroadcast(intent);
		}
	}

	/**
	 * Writes lesson status 4 and sends the wait broadcast with the KEY_PARAM_* extras.
	 */
	public static void markLessonWait(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId) {
		ContentDao2.getInstance().updateLessonStatus(tertiaryDatabase, 4, sectionId, mediaId);
		Intent intent = new Intent("lesson_download_wait");
		intent.putExtra("KEY_PARAM_COURSE_ID", sectionId);
		intent.putExtra("KEY_PARAM_LESSON_NO", mediaId);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * The percent is stored and broadcast as given; nothing limits it to 0 through 100.
	 */
	public static void updateLessonProgress(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId, int percent) {
		ContentDao2.getInstance().updateLessonProgress(tertiaryDatabase, sectionId, mediaId, percent);
		Intent intent = new Intent("lesson_download_update_progress");
		intent.putExtra("KEY_PARAM_COURSE_ID", sectionId);
		intent.putExtra("KEY_PARAM_LESSON_NO", mediaId);
		intent.putExtra("KEY_PARAM_LESSON_PROGRESS", percent);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * Writes lesson status 2 and sends the stop broadcast with the KEY_PARAM_* extras.
	 */
	public static void markLessonStop(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId) {
		ContentDao2.getInstance().updateLessonStatus(tertiaryDatabase, 2, sectionId, mediaId);
		Intent intent = new Intent("lesson_download_stop");
		intent.putExtra("KEY_PARAM_COURSE_ID", sectionId);
		intent.putExtra("KEY_PARAM_LESSON_NO", mediaId);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * Writes lesson status 5 and sends the error broadcast with the KEY_PARAM_* extras.
	 */
	public static void markLessonError(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId) {
		ContentDao2.getInstance().updateLessonStatus(tertiaryDatabase, 5, sectionId, mediaId);
		Intent intent = new Intent("lesson_download_error");
		intent.putExtra("KEY_PARAM_COURSE_ID", sectionId);
		intent.putExtra("KEY_PARAM_LESSON_NO", mediaId);
		BroadcastHelper.sendBroadcast(intent);
	}

	/**
	 * Only sectionId reaches the DAO, so the call covers the whole section.
	 */
	public static void clearLessonRecord(TertiaryDatabase tertiaryDatabase, int sectionId, int mediaId) {
		ContentDao2.getInstance().pauseCourseDownloads(tertiaryDatabase, sectionId);
	}
}
