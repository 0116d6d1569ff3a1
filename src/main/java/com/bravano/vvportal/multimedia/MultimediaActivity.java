package com.bravano.vvportal.multimedia;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.animation.pager.MediaPagerAdapter;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.ContentDao2;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.download.DownloadDispatcher;
import com.bravano.vvportal.helper.ScreenHelper;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.MediaListener;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.Catalog;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.fragment.MultimediaCoverFragment;
import com.bravano.vvportal.multimedia.lrc.LrcData;
import com.bravano.vvportal.multimedia.lrc.LrcFragment;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.MultimediaItem;
import com.bravano.vvportal.multimedia.media.PlaybackState;
import com.bravano.vvportal.multimedia.playback.MultimediaService;
import com.bravano.vvportal.multimedia.playlist.PlaylistFragment;
import com.bravano.vvportal.multimedia.video.VideoToolbarFragment;
import com.bravano.vvportal.preference.MultimediaPrefs;
import com.bravano.vvportal.viewer.ViewerState;
import com.bravano.vvportal.viewer.callback.ViewerCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The course player: the cover or the synced lyrics of the lesson (with the video surface and its toolbar for
 * video lessons), the play controls, and the course pages (details and lesson tree). Playback runs in
 * MultimediaService. Started with the extras KEY_BOOK_ID, KEY_BOOK_TYPE and optionally KEY_BOOK_LESSON_ID
 * (lesson id to start), KEY_OPEN_MEDIA_PLAYLIST, KEY_BOOK_DATA (Section) and KEY_COURSE_DATA (Course); the
 * book and course are read from the database when not handed over.
 */
public class MultimediaActivity extends BaseActivity implements MultimediaService.Callback, MediaListener,
        DownloadListener, ServiceConnection, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        SurfaceHolder.Callback {

    private static final String TAG_MAIN = "FRAG_MULTIMEDIA_MAIN";
    private static final String TAG_PLAYLIST = "FRAG_MULTIMEDIA_PLAYLIST";

    // course id of the lyrics that belong to the playing lesson (LrcData.mediaId)
    public int currentMediaId = -1;

    private int bookId;
    private int bookType;
    private int lessonId;
    private boolean openPlaylist;
    private Section book;
    private Course course;
    private MultimediaService service;
    private boolean bound;
    private ViewerCallback viewerCallback;
    private LrcData lrcData;
    private boolean lrcShown;
    private boolean seeking;
    private boolean fullscreen;
    private final Handler handler = new Handler();
    // the course's open and close for the statistics
    private final ViewerState viewerState = new ViewerState();

    private TextView titleView;
    private TextView playButton;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private SurfaceView surfaceView;
    private View controlsView;
    private ViewPager pager;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (service != null && service.isPlaying()) handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia);
        ScreenHelper.applyPortraitLock(this);
        bindViews();

        Intent intent = getIntent();
        bookId = intent.getIntExtra("KEY_BOOK_ID", -1);
        bookType = intent.getIntExtra("KEY_BOOK_TYPE", 4);
        lessonId = intent.getIntExtra("KEY_BOOK_LESSON_ID", -1);
        openPlaylist = intent.getBooleanExtra("KEY_OPEN_MEDIA_PLAYLIST", false);
        book = (Section) intent.getSerializableExtra("KEY_BOOK_DATA");
        course = (Course) intent.getSerializableExtra("KEY_COURSE_DATA");
        if (book == null || course == null) {
            loadCourse();
        } else {
            bookId = book.type;
            startPlayer();
        }
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_multimedia_title);
        playButton = findViewById(R.id.btn_multimedia_play);
        positionView = findViewById(R.id.tv_multimedia_position);
        durationView = findViewById(R.id.tv_multimedia_duration);
        seekBar = findViewById(R.id.sb_multimedia_progress);
        surfaceView = findViewById(R.id.sv_multimedia_video);
        controlsView = findViewById(R.id.ll_multimedia_controls);
        pager = findViewById(R.id.vp_multimedia);

        findViewById(R.id.btn_multimedia_back).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_previous).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_next).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_lrc).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_playlist).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_tab_detail).setOnClickListener(this);
        findViewById(R.id.btn_multimedia_tab_lessons).setOnClickListener(this);
        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        surfaceView.getHolder().addCallback(this);
    }

    // the book and its course, when not handed over, from the local database (saved when the book was loaded)
    private void loadCourse() {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            TertiaryDatabase tertiaryDB = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
            Section loadedBook = book;
            Course loadedCourse = course;
            try {
                if (loadedBook == null) loadedBook = ContentDao.getInstance().loadBookWithDetail(mainDB, tertiaryDB, bookId);
                if (loadedCourse == null) loadedCourse = ContentDao2.getInstance().queryCourseDetail(tertiaryDB, bookId, bookType);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                MainDatabaseManager.getInstance().release();
                TertiaryDatabaseManager.getInstance().release();
            }
            final Section b = loadedBook;
            final Course c = loadedCourse;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (b == null || c == null) {
                    Toast.makeText(this, R.string.multimedia_course_not_found, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                book = b;
                course = c;
                startPlayer();
            });
        });
    }

    private void startPlayer() {
        Intent intent = new Intent(this, MultimediaService.class);
        startService(intent);
        bound = bindService(intent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((MultimediaService.LocalBinder) binder).getService();
        if (lessonId != -1) {
            for (int i = 0; i < course.mediaItems.size(); i++) {
                if (course.mediaItems.get(i).groupId == lessonId) {
                    course.currentIndex = i;
                    course.currentRank = course.mediaItems.get(i).rank;
                    break;
                }
            }
        }
        currentMediaId = course.courseId;
        titleView.setText(course.courseName);
        setupPages();
        PlaybackState state = service.open(book, course);
        viewerState.bookId = bookId;
        viewerState.trialMode = state.fromCover;
        viewerState.recordOpenClose(service.getLessonIndex(), true);
        service.setCallback(this);
        course = service.getCourse();
        book = service.getBook();
        MultimediaItem item = service.getCurrentItem();
        if (item != null) onLessonChanged(service.getLessonIndex(), item);
        if (service.isPrepared()) onPrepared(service.getDuration());
        onPlayStateChanged(service.isPlaying());
        // restricted content starts from the cover; otherwise the lyrics when the lesson has them
        showMainPage(!state.fromCover && item != null && hasLyrics(item));
        if (openPlaylist) showPlaylist();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private void setupPages() {
        Catalog catalog = new Catalog(book, book.title, book.description, book.timestamp, null, 0, null, 0, 0,
                new ArrayList<>(), 1, 0, 0, course, 0, null, null);
        pager.setAdapter(new MediaPagerAdapter(getFragmentManager(), true, catalog, course, book, this, this, null, null));
    }

    private static boolean hasLyrics(MultimediaItem item) {
        return item.isPrimary() && !TextUtils.isEmpty(item.cover) && MultimediaPrefs.isSubtitleEnable();
    }

    private static boolean isVideo(MultimediaItem item) {
        return item.isTrackGroup() || item.hasBookmark();
    }

    // the cover page or the lyrics page over the player
    private void showMainPage(boolean lyrics) {
        lrcShown = lyrics;
        Fragment page = lyrics ? LrcFragment.newInstance() : MultimediaCoverFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.frag_container_multimedia_main, page, TAG_MAIN).commit();
    }

    private void showPlaylist() {
        if (course == null) return;
        PlaylistFragment playlist = PlaylistFragment.newInstance(course, book, course.currentRank, false);
        playlist.setListener(this);
        getFragmentManager().beginTransaction().replace(R.id.frag_container_multimedia_playlist, playlist, TAG_PLAYLIST).commit();
    }

    private LrcFragment findLrcFragment() {
        Fragment f = getFragmentManager().findFragmentByTag(TAG_MAIN);
        return f instanceof LrcFragment ? (LrcFragment) f : null;
    }

    private PlaylistFragment findPlaylist() {
        return (PlaylistFragment) getFragmentManager().findFragmentByTag(TAG_PLAYLIST);
    }

    // ---- members the cover, lyrics and toolbar pages call ----

    public void setViewerCallback(ViewerCallback callback) {
        viewerCallback = callback;
    }

    public void loadCover() {
        if (viewerCallback == null) return;
        MultimediaItem item = getCurrentItem();
        String url = item != null && !TextUtils.isEmpty(item.name) ? item.name : course != null ? course.coverUrl : null;
        if (TextUtils.isEmpty(url) || VVPApplication.instance.imageLoader == null) {
            viewerCallback.onPageSelected(R.mipmap.bg_def_multimedia);
        } else {
            if (!url.contains("://")) url = VVPApplication.instance.appInfo.fileBaseUrl + (url.startsWith("/") ? "" : "/") + url;
            VVPApplication.instance.imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    if (bitmap != null && viewerCallback != null) viewerCallback.onPageRendered(bitmap);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (viewerCallback != null) viewerCallback.onPageSelected(R.mipmap.bg_def_multimedia);
                }
            });
        }
        if (item != null && isVideo(item) && service != null && service.isPrepared()) {
            viewerCallback.onRefresh();
        } else {
            viewerCallback.onDone();
        }
    }

    // titles of the lesson before, the playing one and the next one
    public void loadTrackInfo() {
        if (viewerCallback == null || service == null || course == null) return;
        int index = service.getLessonIndex();
        viewerCallback.onResourceReady(lessonTitle(index - 1), lessonTitle(index), lessonTitle(index + 1));
    }

    private String lessonTitle(int index) {
        return index >= 0 && index < course.mediaItems.size() ? course.mediaItems.get(index).path : null;
    }

    public LrcData getLrcData() {
        return lrcData;
    }

    public MultimediaItem getCurrentItem() {
        return service != null ? service.getCurrentItem() : null;
    }

    // the position shows the target at once (the player reports it when its seek is done)
    public void seekTo(int time) {
        if (service == null) return;
        service.seekTo(time);
        if (!seeking) seekBar.setProgress(time);
        MediaToolbarUtil.setDurationText(positionView, time);
        syncLyrics(time);
    }

    public void togglePlay() {
        if (service == null) return;
        if (service.isPlaying()) service.pause();
        else service.start();
    }

    public void toggleFullscreen() {
        fullscreen = !fullscreen;
        setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int visibility = fullscreen ? View.GONE : View.VISIBLE;
        controlsView.setVisibility(visibility);
        pager.setVisibility(visibility);
        titleView.setVisibility(visibility);
    }

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }

    // audio lessons keep the portrait screen
    public boolean canLockOrientation() {
        MultimediaItem item = getCurrentItem();
        return item == null || !isVideo(item);
    }

    public void restoreScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    // ---- progress and lyrics ----

    private void updateProgress() {
        if (service == null) return;
        int position = service.getCurrentPosition();
        if (!seeking) seekBar.setProgress(position);
        MediaToolbarUtil.setDurationText(positionView, position);
        syncLyrics(position);
    }

    private void syncLyrics(int position) {
        LrcFragment lrc = findLrcFragment();
        if (lrcData == null || lrc == null || !lrc.isAdded()) return;
        int index = lrcData.findLine(position);
        if (index >= 0) lrc.highlightLine(index);
    }

    private void loadLyrics(MultimediaItem item) {
        final String path = MultimediaService.resolveFile(course.courseId, item.cover);
        final int groupId = item.groupId;
        final int courseId = course.courseId;
        VVPApplication.instance.ioExecutor.execute(() -> {
            try {
                LrcData data = LrcData.parse(groupId, courseId, readText(path), false);
                runOnUiThread(() -> onLyricsLoaded(data));
            } catch (IOException e) {
                ErrorLogger.log(e);
            }
        });
    }

    private static String readText(String path) throws IOException {
        InputStream in;
        HttpURLConnection conn = null;
        if (path.contains("://")) {
            conn = (HttpURLConnection) new URL(path).openConnection();
            in = conn.getInputStream();
        } else {
            in = new FileInputStream(path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
            if (conn != null) conn.disconnect();
        }
    }

    private void onLyricsLoaded(LrcData data) {
        MultimediaItem item = getCurrentItem();
        if (item == null || item.groupId != data.groupId || data.mediaId != currentMediaId) return;
        lrcData = data;
        LrcFragment lrc = findLrcFragment();
        if (lrc != null) {
            lrc.resetIndexes();
            lrc.setLessonData(data);
        }
        if (service != null) syncLyrics(service.getCurrentPosition());
    }

    // ---- MultimediaService.Callback ----

    @Override
    public void onLessonChanged(int index, MultimediaItem item) {
        lrcData = null;
        LrcFragment lrc = findLrcFragment();
        if (lrc != null) {
            lrc.clearLines();
            lrc.resetIndexes();
        }
        seekBar.setProgress(0);
        seekBar.setMax(Math.max(item.flags, 0));
        MediaToolbarUtil.setDurationText(positionView, 0);
        MediaToolbarUtil.setDurationText(durationView, Math.max(item.flags, 0));
        boolean video = isVideo(item);
        surfaceView.setVisibility(video ? View.VISIBLE : View.GONE);
        FragmentManager fm = getFragmentManager();
        VideoToolbarFragment toolbar = MediaToolbarUtil.findVideoToolbar(fm);
        if (video && toolbar == null) {
            toolbar = VideoToolbarFragment.newInstance();
            MediaToolbarUtil.addVideoToolbar(fm.beginTransaction(), toolbar);
        } else if (!video && toolbar != null) {
            fm.beginTransaction().remove(toolbar).commit();
            toolbar = null;
        }
        if (toolbar != null) toolbar.setTitle(item.path);
        PlaylistFragment playlist = findPlaylist();
        if (playlist != null) playlist.selectLesson(item.rank);
        loadTrackInfo();
        loadCover();
        if (hasLyrics(item)) loadLyrics(item);
    }

    @Override
    public void onPrepared(int duration) {
        seekBar.setMax(duration);
        MediaToolbarUtil.setDurationText(durationView, duration);
        updateProgress();
        loadCover();
    }

    @Override
    public void onPlayStateChanged(boolean playing) {
        playButton.setText(playing ? R.string.multimedia_pause : R.string.multimedia_play);
        VideoToolbarFragment toolbar = MediaToolbarUtil.findVideoToolbar(getFragmentManager());
        if (toolbar != null) toolbar.setPlaying(playing);
        handler.removeCallbacks(progressTask);
        if (playing) handler.post(progressTask);
    }

    @Override
    public void onLessonLocked(MultimediaItem item) {
        Toast.makeText(this, R.string.multimedia_lesson_locked_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int what) {
        Toast.makeText(this, R.string.multimedia_play_error, Toast.LENGTH_SHORT).show();
        onPlayStateChanged(false);
    }

    @Override
    public void onCourseFinished() {
        onPlayStateChanged(false);
    }

    @Override
    public void onBookChanged(Section book) {
        this.book = book;
        PlaylistFragment playlist = findPlaylist();
        if (playlist != null) playlist.setData(book, null);
    }

    // ---- MediaListener (lesson lists) ----

    @Override
    public void onItemPlayed(Section section, MultimediaItem item) {
        if (service == null || course == null) return;
        int index = MediaSelector.findLessonIndex(course.mediaItems, item.rank);
        if (index >= 0 && service.playLesson(index)) onReset();
    }

    // the back button of the lesson list over the player
    @Override
    public void onReset() {
        PlaylistFragment playlist = findPlaylist();
        if (playlist != null) getFragmentManager().beginTransaction().remove(playlist).commit();
    }

    @Override
    public void onItemAdded(MultimediaItem item) {
    }

    @Override
    public void onItemRemoved(MultimediaItem item) {
    }

    @Override
    public void onItemUpdated(MultimediaItem item) {
    }

    @Override
    public void onPlaybackStarted() {
    }

    @Override
    public void onPlaybackStopped() {
    }

    // the download button of the course page
    @Override
    public void onBookDownloaded(Section book) {
        if (book != null) DownloadDispatcher.runSingleTask(book);
    }

    // ---- views ----

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_multimedia_back) {
            finish();
        } else if (id == R.id.btn_multimedia_play) {
            togglePlay();
        } else if (id == R.id.btn_multimedia_previous) {
            if (service != null) service.previous();
        } else if (id == R.id.btn_multimedia_next) {
            if (service != null) service.next();
        } else if (id == R.id.btn_multimedia_lrc) {
            if (service != null) showMainPage(!lrcShown);
        } else if (id == R.id.btn_multimedia_playlist) {
            showPlaylist();
        } else if (id == R.id.btn_multimedia_tab_detail) {
            pager.setCurrentItem(0);
        } else if (id == R.id.btn_multimedia_tab_lessons) {
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) MediaToolbarUtil.setDurationText(positionView, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seeking = false;
        seekTo(seekBar.getProgress());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (service != null) service.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (service != null) service.setSurface(null);
    }

    @Override
    public void onBackPressed() {
        if (findPlaylist() != null) {
            onReset();
        } else if (fullscreen) {
            toggleFullscreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        if (service != null) service.savePosition();
        if (isFinishing()) viewerState.recordOpenClose(service == null ? 0 : service.getLessonIndex(), false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (service != null) {
            service.setCallback(null);
            if (!service.isPlaying()) {
                service.stopPlayback();
                stopService(new Intent(this, MultimediaService.class));
            }
        }
        if (bound) unbindService(this);
        service = null;
        super.onDestroy();
    }
}
