package com.bravano.vvportal.multimedia.playback;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.aliyun.vodplayer.media.AliyunLocalSource;
import com.aliyun.vodplayer.media.AliyunVidSts;
import com.aliyun.vodplayer.media.AliyunVodPlayer;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.PdfDownloadHelper;
import com.bravano.vvportal.helper.CacheFileUtils;
import com.bravano.vvportal.helper2.BookshelfWorker;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.PlaybackState;
import com.bravano.vvportal.multimedia.playback.player.DualPlayerController;
import com.bravano.vvportal.multimedia.playback.player.Player;
import com.bravano.vvportal.multimedia.player.PlayerError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

/**
 * Plays the lessons of one course: plain audio/video lessons through the Player of a DualPlayerController,
 * Aliyun e-video lessons through the Aliyun VOD player. Lessons past the course's trial lessons play only
 * when the book is bought. The play position is saved per lesson (course_read_record) and restored.
 */
public class MultimediaService extends Service implements DualPlayerController.PlayerListener {

    public interface Callback {
        void onLessonChanged(int index, MultimediaItem item);

        void onPrepared(int duration);

        void onPlayStateChanged(boolean playing);

        void onLessonLocked(MultimediaItem item);

        void onError(int what);

        void onCourseFinished();

        void onBookChanged(Section book);
    }

    public class LocalBinder extends Binder {
        public MultimediaService getService() {
            return MultimediaService.this;
        }
    }

    private static MultimediaService instance;

    private final IBinder binder = new LocalBinder();
    private DualPlayerController controller;
    private Player player;
    private AliyunVodPlayer vodPlayer;
    private boolean vodLesson;
    private Surface surface;

    private Section book;
    private Course course;
    private final PlaybackState state = new PlaybackState();
    private int lessonIndex = -1;
    private boolean prepared;
    private boolean startWhenPrepared;
    private int seekWhenPrepared;
    private Callback callback;

    // the book whose course is playing, null when none
    public static Section getCurrentBook() {
        return instance != null ? instance.book : null;
    }

    // stops the course of this book (its files are being deleted)
    public static void stopBook(int bookId) {
        if (instance != null && instance.book != null && instance.book.type == bookId) {
            instance.stopPlayback();
            instance.stopSelf();
        }
    }

    // a book (type 1) or series was bought: read the playing book again so that its lessons open
    public static void onPaySuccess(int id, int type) {
        if (instance != null && instance.book != null && (type != 1 || instance.book.type == id)) {
            instance.reloadBook();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        controller = new DualPlayerController();
        player = new Player(0, this);
        controller.setPrimaryPlayer(player);
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        stopPlayback();
        player.release();
        if (vodPlayer != null) vodPlayer.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Opens a course. The resume state decides the lesson: the last played lesson when it may be played,
     * otherwise the first. Restricted content starts from the cover: the lesson is prepared, not started.
     */
    public PlaybackState open(Section book, Course course) {
        if (this.course != null && this.course.courseId == course.courseId && lessonIndex >= 0) {
            this.book = book;
            return state;
        }
        stopPlayback();
        this.book = book;
        this.course = course;
        if (course.mediaItems.isEmpty()) return state;
        if (book != null) PlaybackState.updateState(book, course, state);
        int index = course.currentIndex >= 0 && course.currentIndex < course.mediaItems.size() ? course.currentIndex : 0;
        MultimediaItem item = course.mediaItems.get(index);
        state.lastPosition = item.fileType;
        state.playing = !state.fromCover;
        playLesson(index, !state.fromCover, item.fileType);
        return state;
    }

    public Section getBook() {
        return book;
    }

    public Course getCourse() {
        return course;
    }

    public PlaybackState getState() {
        return state;
    }

    public int getLessonIndex() {
        return lessonIndex;
    }

    public MultimediaItem getCurrentItem() {
        return course != null && lessonIndex >= 0 && lessonIndex < course.mediaItems.size()
                ? course.mediaItems.get(lessonIndex) : null;
    }

    // a lesson past the trial lessons of a book that is not bought
    public boolean isLocked(MultimediaItem item) {
        return book != null && course != null && item.rank > course.trial && !BookshelfWorker.canOpenItem(book);
    }

    public boolean playLesson(int index) {
        return playLesson(index, true, 0);
    }

    private boolean playLesson(int index, boolean start, int position) {
        if (course == null || index < 0 || index >= course.mediaItems.size()) return false;
        MultimediaItem item = course.mediaItems.get(index);
        if (isLocked(item)) {
            if (callback != null) callback.onLessonLocked(item);
            return false;
        }
        stopPlayback();
        lessonIndex = index;
        course.currentIndex = index;
        course.currentRank = item.rank;
        prepared = false;
        startWhenPrepared = start;
        seekWhenPrepared = position;
        if (callback != null) callback.onLessonChanged(index, item);
        vodLesson = item.hasBookmark();
        if (vodLesson) {
            prepareVodLesson(item);
        } else {
            prepareLesson(item);
        }
        return true;
    }

    private void prepareLesson(MultimediaItem item) {
        String source = resolveSource(course, item);
        if (source == null) {
            onError(-1, 0);
            return;
        }
        try {
            if (VVPApplication.instance.member != null) {
                controller.setHeaders(String.valueOf(VVPApplication.instance.member.id), null, null,
                        VVPApplication.instance.appInfo.token);
            }
            Uri uri = source.startsWith("/") ? Uri.fromFile(new File(source)) : Uri.parse(source);
            controller.prepareSource(true, this, uri);
        } catch (Exception e) {
            ErrorLogger.log(e);
            onError(-1, 0);
        }
    }

    private static String resolveSource(Course course, MultimediaItem item) {
        return resolveFile(course.courseId, item.url);
    }

    // a course file (lesson media or subtitle): the downloaded copy, else its URL on the file server;
    // absolute paths and URLs as they are
    public static String resolveFile(int courseId, String url) {
        if (TextUtils.isEmpty(url)) return null;
        if (url.startsWith("/") || url.contains("://")) return url;
        File local = CacheFileUtils.getBookFileByName(courseId, url);
        if (local.exists()) return local.getAbsolutePath();
        return VVPApplication.instance.appInfo.fileBaseUrl + "/" + url;
    }

    private void prepareVodLesson(MultimediaItem item) {
        if (vodPlayer == null) {
            vodPlayer = new AliyunVodPlayer(this);
            vodPlayer.setOnPreparedListener(this::onPrepared);
            vodPlayer.setOnCompletionListener(this::onCompletion);
            vodPlayer.setOnErrorListener((code, extra, message) -> onError(code, extra));
        }
        if (surface != null) vodPlayer.setSurface(surface);
        if (item.trackList != null && item.trackList.localSavePath != null
                && new File(item.trackList.localSavePath).exists()) {
            vodPlayer.prepareAsync(new AliyunLocalSource.AliyunLocalSourceBuilder()
                    .setSource(item.trackList.localSavePath).setTitle(item.path).build());
            return;
        }
        final int index = lessonIndex;
        try {
            PdfDownloadHelper.loadPlaybackInfoAsync(credentials -> {
                if (index != lessonIndex || !vodLesson) return;
                if (credentials == null) {
                    onError(-1, 0);
                    return;
                }
                AliyunVidSts sts = new AliyunVidSts();
                sts.setVid(item.label);
                sts.setAcId(credentials.accessKeyId);
                sts.setAkSceret(credentials.accessKeySecret);
                sts.setSecurityToken(credentials.securityToken);
                sts.setTitle(item.path);
                vodPlayer.prepareAsync(sts);
            }, throwable -> onError(-1, 0), item.playMode, item.label);
        } catch (Exception e) {
            ErrorLogger.log(e);
            onError(-1, 0);
        }
    }

    public boolean next() {
        return course != null && lessonIndex + 1 < course.mediaItems.size() && playLesson(lessonIndex + 1);
    }

    public boolean previous() {
        return course != null && lessonIndex > 0 && playLesson(lessonIndex - 1);
    }

    public void start() {
        if (!prepared) {
            startWhenPrepared = true;
            return;
        }
        if (vodLesson) vodPlayer.start();
        else controller.start();
        state.playing = true;
        state.fromCover = false;
        if (callback != null) callback.onPlayStateChanged(true);
    }

    public void pause() {
        startWhenPrepared = false;
        if (!prepared) return;
        if (vodLesson) vodPlayer.pause();
        else controller.pause();
        state.playing = false;
        savePosition();
        if (callback != null) callback.onPlayStateChanged(false);
    }

    public void seekTo(int position) {
        if (!prepared) {
            seekWhenPrepared = position;
            return;
        }
        if (vodLesson) vodPlayer.seekTo(position);
        else controller.seekTo(position);
    }

    public boolean isPlaying() {
        if (!prepared) return false;
        return vodLesson ? vodPlayer.isPlaying() : controller.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getCurrentPosition() {
        if (!prepared) return seekWhenPrepared;
        return vodLesson ? vodPlayer.getCurrentPosition() : controller.getCurrentPosition();
    }

    public int getDuration() {
        if (!prepared) return 0;
        return vodLesson ? vodPlayer.getDuration() : player.getDuration();
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        controller.setSurface(surface);
        if (vodPlayer != null) vodPlayer.setSurface(surface);
    }

    // the play position of the current lesson, kept in the lesson and in its read record
    public void savePosition() {
        MultimediaItem item = getCurrentItem();
        if (item == null || !prepared) return;
        int position = getCurrentPosition();
        item.fileType = position;
        state.lastPosition = position;
        if (VVPApplication.instance.member != null) {
            MediaToolbarUtil.recordPlayPosition(course, position);
        }
    }

    public void stopPlayback() {
        if (prepared) savePosition();
        prepared = false;
        if (vodPlayer != null) vodPlayer.stop();
        controller.stop();
    }

    private void reloadBook() {
        final int bookId = book.type;
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            try {
                Section section = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);
                if (section != null) {
                    new android.os.Handler(getMainLooper()).post(() -> {
                        if (book != null && book.type == bookId) {
                            book = section;
                            if (callback != null) callback.onBookChanged(section);
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
        });
    }

    // another book was opened while this course plays
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerError(PlayerError event) {
        stopPlayback();
        if (callback != null) callback.onPlayStateChanged(false);
    }

    @Override
    public void onPrepared() {
        prepared = true;
        if (seekWhenPrepared > 0) seekTo(seekWhenPrepared);
        seekWhenPrepared = 0;
        if (callback != null) callback.onPrepared(getDuration());
        if (startWhenPrepared) start();
    }

    @Override
    public void onCompletion() {
        // a finished lesson starts again from its beginning
        MultimediaItem item = getCurrentItem();
        prepared = false;
        state.playing = false;
        if (item != null) {
            item.fileType = 0;
            if (VVPApplication.instance.member != null) MediaToolbarUtil.recordPlayPosition(course, 0);
        }
        if (!next()) {
            if (callback != null) {
                callback.onPlayStateChanged(false);
                callback.onCourseFinished();
            }
        }
    }

    @Override
    public void onError(int what, int extra) {
        prepared = false;
        state.playing = false;
        if (callback != null) callback.onError(what);
    }

    @Override
    public void onInfo(int what) {
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onBufferUpdate(int playerIndex, int percent, int what) {
    }

    @Override
    public void onRelease() {
    }
}
