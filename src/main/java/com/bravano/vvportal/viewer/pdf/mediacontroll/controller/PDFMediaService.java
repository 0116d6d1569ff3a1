package com.bravano.vvportal.viewer.pdf.mediacontroll.controller;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;

/**
 * Plays the PDF reader's link audio and background music: a file from a start to an end second, and reports the
 * playing second each second (broadcast com.bravano.vvportal.viewer.media.audio.progress.response) for the
 * reader's audio progress popup.
 */
public class PDFMediaService extends Service {

    public static final String ACTION_PLAY = "com.bravano.vvportal.viewer.media.audio.PLAY";
    public static final String ACTION_SEEK = "com.bravano.vvportal.viewer.media.audio.SEEK";
    public static final String ACTION_PAUSE = "com.bravano.vvportal.viewer.media.audio.PAUSE";
    public static final String ACTION_PROGRESS = "com.bravano.vvportal.viewer.media.audio.progress.response";
    public static final String KEY_FILE_PATH = "KEY_FILE_PATH";
    public static final String KEY_START_TIME = "KEY_START_TIME";
    public static final String KEY_END_TIME = "KEY_END_TIME";
    public static final String KEY_SEEK_TIME = "KEY_SEEK_TIME";
    public static final String KEY_LINK_ID = "KEY_LINK_ID";
    public static final String KEY_URL_INDEX = "KEY_URL_INDEX";

    // what plays now (seconds), read by the reader's audio popup
    private static int startTime;
    private static int endTime;
    private static int currentTime;
    private static int linkId;
    private static int urlIndex;
    private static boolean playing;

    private MediaPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player == null || !playing) return;
            currentTime = player.getCurrentPosition() / 1000;
            if (endTime > startTime && currentTime >= endTime) {
                stopPlayer();
                stopSelf();
                return;
            }
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra("KEY_AUDIO_PARAM_CURRENT_TIME", currentTime);
            intent.putExtra("KEY_AUDIO_PARAM_LINK_ID", linkId);
            intent.putExtra("KEY_AUDIO_PARAM_URL_INDEX", urlIndex);
            BroadcastHelper.sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    public static String[] getAudioParams() {
        int duration = endTime > startTime ? endTime : currentTime;
        float ratio = duration > startTime ? (float) (currentTime - startTime) / (duration - startTime) : 0f;
        return new String[]{String.valueOf(startTime), String.valueOf(currentTime), String.valueOf(duration),
                String.valueOf(ratio), String.valueOf(linkId), String.valueOf(urlIndex)};
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(KEY_FILE_PATH), intent.getIntExtra(KEY_START_TIME, 0), intent.getIntExtra(KEY_END_TIME, 0),
                    intent.getIntExtra(KEY_LINK_ID, 0), intent.getIntExtra(KEY_URL_INDEX, 0));
        } else if (ACTION_SEEK.equals(action)) {
            if (player != null && intent.getIntExtra(KEY_LINK_ID, 0) == linkId && intent.getIntExtra(KEY_URL_INDEX, 0) == urlIndex) {
                currentTime = intent.getIntExtra(KEY_SEEK_TIME, currentTime);
                player.seekTo(currentTime * 1000);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null && player.isPlaying()) player.pause();
            playing = false;
        }
        return START_NOT_STICKY;
    }

    private void play(String path, int start, int end, int link, int index) {
        stopPlayer();
        startTime = start;
        endTime = end;
        currentTime = start;
        linkId = link;
        urlIndex = index;
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> {
                stopPlayer();
                stopSelf();
            });
            player.prepare();
            player.seekTo(start * 1000);
            player.start();
            playing = true;
            handler.post(ticker);
        } catch (Exception e) {
            ErrorLogger.log(e);
            stopPlayer();
        }
    }

    private void stopPlayer() {
        playing = false;
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
