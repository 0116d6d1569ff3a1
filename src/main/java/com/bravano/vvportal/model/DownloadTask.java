/*
 * Serializable state of one download: source and local paths, progress, retries, priority, error
 * code, speed, checksum, token, timing marks, and links to the owning BaseItem and a PeriodGoods
 * entry. Tasks sort newest first by creation time. Equality checks id, retry count, state,
 * progress and the linked entry's id, while hashing uses only the first four.
 */
package com.bravano.vvportal.model;

import java.io.Serializable;

public class DownloadTask implements Serializable, Comparable {
    /**
     * 任务ID
     */
    public int taskId;
    /**
     * 名称
     */
    public String fileName;
    /**
     * 状态
     */
    public int state;

    /**
     * 下载路径
     */
    public String url;
    /**
     * 进度
     */
    public int progress;

    /**
     * 重试
     */
    public int retryCount;

    /**
     * 优先级
     */
    public int priority;
    /**
     * 错误码
     */
    public int errorCode;

    /**
     * 本地路径
     */
    public String localPath;
    /**
     * 速度
     */
    public double speed;

    /**
     * md5
     */
    public String md5;

    /**
     * 凭证
     */
    public String token;

    /**
     * 扩展字段
     */
    public String extra;
    /**
     * 页码
     */
    public int pageIndex;
    /**
     * 父项
     */
    public BaseItem parent;
    /**
     * 开始下载时间
     */
    public long startTime;
    /**
     * 创建时间
     */
    public long createdTime;
    /**
     * 完成下载时间
     */
    public long finishTime;
    /**
     * 关联项
     */
    public PeriodGoods channelRef;

    public boolean paused;

    public DownloadTask(int taskId, String fileName, int state,
                 String url, int progress, int retryCount, int priority, int errorCode,
                 String localPath, double speed, String md5, String token,
                 String extra, int pageIndex, BaseItem parent, long startTime,
                 long createdTime, long finishTime, PeriodGoods channelRef, boolean paused) {
        this.taskId = taskId;
        this.fileName = fileName;
        this.state = state;
        this.url = url;
        this.progress = progress;
        this.retryCount = retryCount;
        this.priority = priority;
        this.errorCode = errorCode;
        this.localPath = localPath;
        this.speed = speed;
        this.md5 = md5;
        this.token = token;
        this.extra = extra;
        this.pageIndex = pageIndex;
        this.parent = parent;
        this.startTime = startTime;
        this.createdTime = createdTime;
        this.finishTime = finishTime;
        this.channelRef = channelRef;
        this.paused = paused;
    }

    /**
     * Returns 1 when this task was created earlier, -1 when it was created later and 0 when the
     * times are equal, so an ascending sort puts the newest task first; for example, times 100 and
     * 200 give 1, which places this task after the other.
     */
    public int compareCreatedTime(DownloadTask downloadTask) {
        if (this.createdTime - downloadTask.createdTime < 0) {
            return 1;
        } else if (this.createdTime - downloadTask.createdTime == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Raw Comparable: the argument is cast to DownloadTask, and any other type throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        DownloadTask d = (DownloadTask) o;
        return compareCreatedTime(d);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadTask that = (DownloadTask) o;

        if (taskId != that.taskId) return false;
        if (retryCount != that.retryCount) return false;
        if (state != that.state) return false;
        // Reads channelRef.id on both tasks, so both must have channelRef set before equals is
        // called.
        if (channelRef.id != that.channelRef.id) return false;
        return progress == that.progress;
    }

    /**
     * Leaves out channelRef, yet equal tasks still hash alike, because equals only adds a further
     * condition on top of these four fields.
     */
    @Override
    public int hashCode() {
        int result = taskId;
        result = 31 * result + retryCount;
        result = 31 * result + state;
        result = 31 * result + progress;
        return result;
    }
}
