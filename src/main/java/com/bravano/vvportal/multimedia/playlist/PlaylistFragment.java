/*
 * Shows a course's lessons in a RecyclerView through CourseMenuAdapter and forwards lesson actions
 * to a MediaListener. Course, section, detail-page flag and current lesson come from the factory
 * arguments in onCreate and are replaced by the saved bundle in onCreateView before the views are
 * built. On a detail page the header is hidden, and between onCreateView and onDestroyView the
 * fragment turns download broadcasts and EventBus events into status and progress updates through
 * MediaToolbarUtil. Otherwise it shows the course title and selects the current lesson. The last
 * fully visible row is recorded through setScrollPosition and restored after layout.
 */
package com.bravano.vvportal.multimedia.playlist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.download.model.DownloadEntry;
import com.bravano.vvportal.download.model.DownloadEvent;
import com.bravano.vvportal.fragment.pagelist.ScrollPositionFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.listener.MediaListener;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.multimedia.MediaSelector;
import com.bravano.vvportal.multimedia.media.Course;
import com.bravano.vvportal.multimedia.media.TrackItem;
import com.bravano.vvportal.recyclerview.adapter.CourseMenuAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlaylistFragment extends ScrollPositionFragment implements View.OnClickListener, CourseMenuAdapter.UpdateCallback {

    private Context context;

    private View headerView;
    private TextView titleView;
    private View backButton;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private CourseMenuAdapter adapter;
    private MediaListener listener;

    private Course courseData;
    private Section bookData;
    private boolean isDetailPage;
    /**
     * Holds a lesson number, not an adapter position; it defaults to -1 when no value was given.
     */
    private int currentLessonPos;

    private DownloadReceiver receiver;
    private Handler handler;

    public static PlaylistFragment newInstance(Course course, Section bookData, int lessonPos, boolean isDetailPage) {
        PlaylistFragment fragment = new PlaylistFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("KEY_COURSE_DATA", course);
        arguments.putSerializable("KEY_BOOK_DATA", bookData);
        arguments.putBoolean("KEY_IS_DETAIL_PAGE", isDetailPage);
        arguments.putInt("KEY_CURRENT_LESSON_POS", lessonPos);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void onAttachContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
        handler = new Handler();
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            courseData = (Course) arguments.getSerializable("KEY_COURSE_DATA");
            bookData = (Section) arguments.getSerializable("KEY_BOOK_DATA");
            isDetailPage = arguments.getBoolean("KEY_IS_DETAIL_PAGE");
            currentLessonPos = arguments.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multimedia_playlist, container, false);

        // Saved state takes priority over the arguments read in onCreate, so a recreated fragment
        // keeps the lesson chosen after creation.
        restoreState(savedInstanceState);

        bindViews(rootView);

        initViews();

        if (isDetailPage) {
            registerReceiver();

            // Registered only on a detail page and unregistered under the same condition in
            // onDestroyView, so the flag must not change in between.
            EventBus.getDefault().register(this);
        }

        // 消费触摸事件，防止点击穿透到下层视图
        rootView.setOnTouchListener((v, e) -> true);

        return rootView;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            courseData = (Course) savedInstanceState.getSerializable("KEY_COURSE_DATA");
            bookData = (Section) savedInstanceState.getSerializable("KEY_BOOK_DATA");
            isDetailPage = savedInstanceState.getBoolean("KEY_IS_DETAIL_PAGE");
            currentLessonPos = savedInstanceState.getInt("KEY_CURRENT_LESSON_POS", -1);
        }
    }

    private void bindViews(View parent) {
        backButton = parent.findViewById(R.id.btn_multimedia_playlist_back);
        titleView = parent.findViewById(R.id.tv_multimedia_playlist_title);

        recyclerView = parent.findViewById(R.id.rv_multimedia_playlist);
        headerView = parent.findViewById(R.id.rl_multimedia_playlist_header);
    }

    private void initViews() {
        backButton.setOnClickListener(this);

        if (isDetailPage) {
            headerView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            // On a non-detail page, courseData must be non-null here.
            titleView.setText(courseData.courseName);
        }

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the listener as it is at this moment, so setListener must be called
        // before the view is created; the back button instead reads the field when clicked.
        adapter = new CourseMenuAdapter(context, bookData, courseData, isDetailPage, listener, this);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    setScrollPosition(layoutManager.findLastCompletelyVisibleItemPosition());
                }
            }
        });

        // Both run after the first layout pass, when rows exist: the selection comes first, then
        // the recorded scroll position is restored.
        if (!isDetailPage) recyclerView.post(() -> selectLesson(currentLessonPos));
        recyclerView.post(() -> recyclerView.scrollToPosition(takeScrollPosition()));
    }

    private void registerReceiver() {
        receiver = new DownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadReceiver.LESSON_DOWNLOAD_START);
        intentFilter.addAction(DownloadReceiver.LESSON_DOWNLOAD_STOP);
        intentFilter.addAction(DownloadReceiver.LESSON_DOWNLOAD_UPDATE_PROGRESS);
        intentFilter.addAction(DownloadReceiver.LESSON_DOWNLOAD_WAIT);
        intentFilter.addAction(DownloadReceiver.LESSON_DOWNLOAD_ERROR);
        BroadcastHelper.registerReceiver(receiver, intentFilter);
    }

    /**
     * Returns the adapter's own list, not a copy; valid only after the view has been created.
     */
    public ArrayList<TrackItem> getLessons() {
        return adapter.items;
    }

    /**
     * A null argument keeps the current value; if the view does not exist yet, the stored values
     * are used when initViews builds the adapter.
     */
    public void setData(Section bookData, Course courseData) {
        if (bookData != null) this.bookData = bookData;
        if (courseData != null) this.courseData = courseData;
        if (adapter != null) adapter.updateData(this.bookData, this.courseData);
    }

    /**
     * Maps the lesson number to its index in courseData.mediaItems; when findLessonIndex returns
     * -1, nothing is selected and currentLessonPos stays unchanged.
     */
    public void selectLesson(int lessonNo) {
        if (courseData != null) {
            int lessonPos = MediaSelector.findLessonIndex(courseData.mediaItems, lessonNo);
            if (lessonPos != -1) {
                adapter.selectLesson(lessonPos);
                currentLessonPos = lessonNo;
            }
        }
    }

    public void setListener(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUpdated() {
        // Example: with 12 items and row 9 last visible, the list scrolls to row 10, bringing the
        // next row into view after an adapter update.
        int scrollPos = layoutManager.findLastVisibleItemPosition();
        if (adapter.items.size() > scrollPos) recyclerView.scrollToPosition(scrollPos + 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_multimedia_playlist_back && listener != null) {
            listener.onReset();
        }
    }

    public void refreshLesson(int lessonNo) {
        adapter.refreshItem(lessonNo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLessonDownloadOK(DownloadEntry entry) {
        // A finished download for this course sets that lesson's progress to 100 and its status to
        // 3.
        if (DownloadEntry.matchesMedia(entry, courseData)) {
            notifyBookLesson(entry.lessonNo, 100);
            updateLessonStatus(entry.lessonNo, 3);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBookDownloadEvent(DownloadEvent event) {
        if (bookData == null) return;

        // Events are matched by comparing the event's bookId with the section's type; states 5 and
        // 2 reset the marks on courseData's items through markListState with false.
        if (event.bookId == bookData.type) {
            switch (event.state) {
                case 5:
                case 2:
                    MediaToolbarUtil.markListState(courseData.mediaItems, adapter, false);
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("KEY_COURSE_DATA", courseData);
        outState.putSerializable("KEY_BOOK_DATA", bookData);
        outState.putSerializable("KEY_IS_DETAIL_PAGE", isDetailPage);
        outState.putInt("KEY_CURRENT_LESSON_POS", currentLessonPos);
    }

    @Override
    public void onDestroyView() {
        if (isDetailPage) {
            BroadcastHelper.unregisterReceiver(receiver);

            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        listener = null;

        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }

    /**
     * Reads the outer fragment's courseData, so it acts only while that field is set.
     */
    class DownloadReceiver extends BroadcastReceiver {
        public static final String LESSON_DOWNLOAD_START = "lesson_download_start";
        public static final String LESSON_DOWNLOAD_STOP = "lesson_download_stop";
        public static final String LESSON_DOWNLOAD_UPDATE_PROGRESS = "lesson_download_update_progress";
        public static final String LESSON_DOWNLOAD_WAIT = "lesson_download_wait";
        public static final String LESSON_DOWNLOAD_ERROR = "lesson_download_error";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            int courseId = intent.getIntExtra("KEY_PARAM_COURSE_ID", -1);
            int lessonNo = intent.getIntExtra("KEY_PARAM_LESSON_NO", -1);

            // Broadcasts with no course id or lesson number, or for a different course, are
            // ignored.
            if (courseId == -1 || courseData == null) return;
            if (courseId != courseData.courseId || lessonNo == -1) return;

            // Each action maps to a fixed status code for the lesson; progress updates pass the
            // percent, which defaults to 0.
            switch (action) {
                case LESSON_DOWNLOAD_START:
                    updateLessonStatus(lessonNo, 1);
                    break;
                case LESSON_DOWNLOAD_STOP:
                    updateLessonStatus(lessonNo, 2);
                    break;
                case LESSON_DOWNLOAD_UPDATE_PROGRESS:
                    int percent = intent.getIntExtra("KEY_PARAM_LESSON_PROGRESS", 0);
                    notifyBookLesson(lessonNo, percent);
                    break;
                case LESSON_DOWNLOAD_WAIT:
                    updateLessonStatus(lessonNo, 4);
                    break;
                case LESSON_DOWNLOAD_ERROR:
                    updateLessonStatus(lessonNo, 5);
                    break;
            }
        }
    }

    private void updateLessonStatus(int lessonNo, int status) {
        MediaToolbarUtil.setItemStatus(lessonNo, status, courseData, this);
    }

    private void notifyBookLesson(int lessonNo, int progress) {
        MediaToolbarUtil.updateMediaProgress(lessonNo, progress, bookData, courseData, this);
    }
}
