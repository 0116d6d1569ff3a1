package com.bravano.vvportal.customview.pullrefreshlayout;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pull down past the trigger and let go: refreshing until refreshComplete; a short pull springs back. */
@RunWith(RobolectricTestRunner.class)
public class PullRefreshLayoutTest {

    private PullRefreshRecyclerView layout;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void page() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new PullRefreshRecyclerView(activity);
        RecyclerView list = (RecyclerView) layout.getRefreshView();
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setText("row");
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        layout.setOnRefreshListener(new PullRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onPull(float curY) {
            }

            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onRefreshReset() {
                calls.add("reset");
            }
        });
        activity.setContentView(layout);
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 480);
        shadowOf(getMainLooper()).idle();
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    private void pull(float distance) {
        touch(MotionEvent.ACTION_DOWN, 0);
        for (float y = 20; y <= distance; y += 20) {
            touch(MotionEvent.ACTION_MOVE, y);
        }
    }

    private String title() {
        return ((TextView) layout.findViewById(R.id.tv_ptr_title)).getText().toString();
    }

    private int contentTop() {
        return layout.contentContainer.getTop();
    }

    @Test
    public void pullingPastTheTriggerRefreshesUntilComplete() {
        int hidden = contentTop();
        assertTrue(hidden < 0);

        pull(600);
        assertEquals("Release to refresh", title());
        touch(MotionEvent.ACTION_UP, 600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[refresh]", calls.toString());
        assertEquals("Refreshing…", title());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.pb_ptr).getVisibility());
        assertEquals(0, contentTop());
        // a layout pass while refreshing (the list's data changing) keeps the header shown
        layout.requestLayout();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, contentTop());

        // pulling while refreshing does nothing
        pull(600);
        touch(MotionEvent.ACTION_UP, 600);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[refresh]", calls.toString());

        layout.refreshComplete();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[refresh, reset]", calls.toString());
        assertEquals("Refresh complete", title());
        assertEquals(View.GONE, layout.findViewById(R.id.pb_ptr).getVisibility());
        assertEquals(hidden, contentTop());
    }

    @Test
    public void aShortPullSpringsBackWithoutRefreshing() {
        int hidden = contentTop();
        pull(140);
        assertEquals("Pull down to refresh", title());
        assertTrue(contentTop() > hidden);
        touch(MotionEvent.ACTION_UP, 140);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.isEmpty());
        assertEquals(hidden, contentTop());
        assertEquals("Refresh complete", title());
    }
}
