package com.bravano.vvportal.epubx.event;

// A font download's state: 1 started, 2 failed, 3 done; progress in percent.
public class DownloadStatusEvent {

    private int taskId;
    private int status;
    private int progress;

    public DownloadStatusEvent(int taskId, int status, int progress) {
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
