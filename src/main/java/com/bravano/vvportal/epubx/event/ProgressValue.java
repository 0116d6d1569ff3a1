/*
 * Carries one download progress update: the task id and the percentage that EpubDownloader
 * computes.
 */
package com.bravano.vvportal.epubx.event;

public class ProgressValue {
    private int taskId;
    private float progress;

    public ProgressValue(int taskId, float progress) {
        this.taskId = taskId;
        this.progress = progress;
    }

    public int getTaskId() {
        return taskId;
    }

    public float getProgress() {
        return progress;
    }
}
