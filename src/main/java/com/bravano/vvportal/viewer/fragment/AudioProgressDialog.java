/*
 * Transparent dialog that shows and controls the playback progress of one audio track of the
 * hosting BookActivity. On view creation it reads six string parameters from the activity, stores
 * times relative to a start offset, registers for progress broadcasts and dismisses itself after
 * three seconds without touch. Broadcasts move the seek bar only when they match its link id and
 * URL index and no drag is under way; releasing a user drag sends an absolute seek time back to
 * the activity. While the dialog exists, pdfViewState.isLoaded is true.
 */
package com.bravano.vvportal.viewer.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.DialogLayoutHelper;
import com.bravano.vvportal.helper2.MediaToolbarUtil;
import com.bravano.vvportal.pdf.BookActivity;

public class AudioProgressDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener{
    /**
     * Milliseconds of inactivity before the dialog dismisses itself; touching the seek bar cancels
     * the countdown and releasing it restarts it.
     */
    private static final int DELAY_AUTO_HIDE = 3000;

    private AutoHideTask hideTask;
    private Handler handler;
    private BookActivity activity;

    /**
     * Seek bar scale read from resources; currentTime and durationSeconds below are relative to
     * startOffset, not absolute track times.
     */
    private int maxProgress;

    private TextView curTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    /**
     * Set only after all six parameters parse; until then progress changes, broadcasts and seeks
     * are ignored.
     */
    private boolean ready;

    private int currentTime;
    private int startOffset;
    private int durationSeconds;
    /**
     * tracking is true while a finger is on the seek bar; fromUser records whether the last
     * progress change during that touch came from the user.
     */
    private boolean tracking;
    private boolean fromUser;
    private float progressRatio;

    private int linkId;
    private int urlIndex;

    private ProgressReceiver receiver;

    class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.bravano.vvportal.viewer.media.audio.progress.response")) {
                int currentTime = intent.getIntExtra("KEY_AUDIO_PARAM_CURRENT_TIME", AudioProgressDialog.this.currentTime);
                int linkId = intent.getIntExtra("KEY_AUDIO_PARAM_LINK_ID", 0);
                int urlIndex = intent.getIntExtra("KEY_AUDIO_PARAM_URL_INDEX", 0);
                // Broadcasts for another link or URL index, or arriving during a drag, must not
                // move the bar.
                if (!tracking && ready && AudioProgressDialog.this.linkId == linkId && AudioProgressDialog.this.urlIndex == urlIndex) {
                    AudioProgressDialog.this.currentTime = currentTime - startOffset;
                    // Example: startOffset 30, broadcast time 60, durationSeconds 60 gives
                    // currentTime 30 and ratio 0.5, so if maxProgress were 1000 the bar would be
                    // set to 500.
                    float ratio = (float) AudioProgressDialog.this.currentTime / (float) durationSeconds;
                    progressBar.setProgress((int) (ratio * (float) maxProgress));
                }
            }
        }
    }

    class AutoHideTask implements Runnable {
        @Override
        public void run() {
            // Dismissal that tolerates running after the fragment state was saved, since the timer
            // can fire at any time.
            dismissAllowingStateLoss();
        }
    }

    public static AudioProgressDialog newInstance() {
        return new AudioProgressDialog();
    }

    public AudioProgressDialog() {
    }

    private void bindViews(View v) {
        curTimeView = (TextView) v.findViewById(R.id.tv_audio_prg_cur_time);
        progressBar = (SeekBar) v.findViewById(R.id.sb_audio_progress);
        totalTimeView = (TextView) v.findViewById(R.id.tv_audio_prg_total_time);
    }

    // 参数依次为：起始偏移、当前时间、总时长、比例、链接ID、URL序号
    private void applyParams(String[] args) {
        // Any other length leaves all fields untouched and ready false.
        if (args == null || args.length != 6)
            return;
        int current;
        int duration;
        try {
            startOffset = TextUtils.isEmpty(args[0]) ? 0 : Integer.parseInt(args[0]);
            current = TextUtils.isEmpty(args[1]) ? 0 : Integer.parseInt(args[1]);
            duration = TextUtils.isEmpty(args[2]) ? 0 : Integer.parseInt(args[2]);
            progressRatio = TextUtils.isEmpty(args[3]) ? 0 : Float.parseFloat(args[3]);
            linkId = TextUtils.isEmpty(args[4]) ? 0 : Integer.parseInt(args[4]);
            urlIndex = TextUtils.isEmpty(args[5]) ? 0 : Integer.parseInt(args[5]);
            // Reached only when every field parsed; a NumberFormatException leaves earlier fields
            // set but ready false.
            ready = true;
            // Example: start 30, current 45, duration 90 gives currentTime 15 and durationSeconds
            // 60, shown as the elapsed and total texts.
            currentTime = current - startOffset;
            durationSeconds = duration - startOffset;
            MediaToolbarUtil.setDurationText(curTimeView, currentTime);
            MediaToolbarUtil.setDurationText(totalTimeView, durationSeconds);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void initState() {
        // The handler and hide task are created here, so this must run before any scheduleAutoHide
        // or cancelAutoHide call.
        maxProgress = getResources().getInteger(R.integer.seek_bar_max);
        ready = false;
        handler = new Handler();
        hideTask = new AutoHideTask();
    }

    private void registerReceiver() {
        receiver = new ProgressReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravano.vvportal.viewer.media.audio.progress.response");
        BroadcastHelper.registerReceiver(receiver, filter);
    }

    private void setSeekListener() {
        progressBar.setOnSeekBarChangeListener(this);
    }

    private void scheduleAutoHide() {
        cancelAutoHide();
        handler.postDelayed(hideTask, DELAY_AUTO_HIDE);
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(hideTask);
    }

    @Override
    protected void onAttachContext(Context context) {
        activity = (BookActivity) getActivity();
    }

    public void hideDialog() {
        cancelAutoHide();
        dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DialogLayoutHelper.setTransparentDialog(getDialog(), true);
        View v = inflater.inflate(R.layout.fragment_audio_progress, container, false);
        // Order matters: state is initialized before the handler is used, and views are bound
        // before applyParams writes their texts.
        initState();
        bindViews(v);
        setSeekListener();
        registerReceiver();
        applyParams(activity.getAudioParams());
        scheduleAutoHide();
        activity.pdfViewState.isLoaded = true;
        return v;
    }

    @Override
    public void onDestroy() {
        // activity is still set here because onDetach, which clears it, runs after onDestroy.
        BroadcastHelper.unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);
        activity.pdfViewState.isLoaded = false;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!ready)
            return;
        this.fromUser = fromUser;
        // Drags and broadcast updates both pass through here, so the elapsed text follows either;
        // fromUser tells them apart.
        currentTime = MediaToolbarUtil.computeProportionalValue(progress, maxProgress, durationSeconds);
        MediaToolbarUtil.setDurationText(curTimeView, currentTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogLayoutHelper.setAudioProgressLayout(getDialog(), getResources());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        // Reset so that a touch with no user-driven movement does not trigger a seek on release.
        fromUser = false;
        cancelAutoHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!ready)
            return;
        tracking = false;
        if (fromUser) {
            currentTime = MediaToolbarUtil.computeProportionalValue(progressBar.getProgress(), maxProgress, durationSeconds);
            // The seek time is made absolute again by adding startOffset, and sent with the link
            // id and URL index the dialog was opened for.
            activity.seekAudio(startOffset + currentTime, linkId, urlIndex);
        }
        scheduleAutoHide();
    }
}
