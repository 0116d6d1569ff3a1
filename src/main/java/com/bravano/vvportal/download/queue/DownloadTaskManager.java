/*
 * Holds a main task list, a first-priority and a second-priority list of MediaPlayInfo, and saved
 * copies of the two priority lists. selectTaskFor chooses the next task for a download by peeking
 * at list heads and never removes anything; removeTask is what takes a task out of main.
 * saveCurrent snapshots the priority lists, restoreSaved brings them back while emptying main, and
 * the clear methods each empty a different subset. Every method locks the PageLoadManager
 * singleton, the same monitor DownloadQueue uses.
 */
package com.bravano.vvportal.download.queue;

import android.util.Pair;

import com.bravano.vvportal.download.PageLoadManager;
import com.bravano.vvportal.util.ItemTypes;
import com.bravano.vvportal.viewer.pdf.model.DownloadInfo;
import com.bravano.vvportal.viewer.pdf.model.MediaPlayInfo;

import java.util.ArrayList;

/*
功能: 管理主任务列表、第一/第二优先级列表及两者的保存副本。
*/
public class DownloadTaskManager {
    private DownloadTaskManager() {}
    private volatile static DownloadTaskManager instance;
    public static DownloadTaskManager getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskManager.class) {
                if (instance == null) instance = new DownloadTaskManager();
            }
        }
        return instance;
    }

    private ArrayList<MediaPlayInfo> mainTasks = new ArrayList<>();
    private ArrayList<MediaPlayInfo> firstTasks = new ArrayList<>();
    private ArrayList<MediaPlayInfo> secondTasks = new ArrayList<>();
    private ArrayList<MediaPlayInfo> firstTasksSaved = new ArrayList<>();
    private ArrayList<MediaPlayInfo> secondTasksSaved = new ArrayList<>();

    // 返回选中的任务及其来源：0 主任务，1 第一优先级，2 第二优先级
    public Pair<MediaPlayInfo, Integer> selectTaskFor(DownloadInfo info) {
        synchronized (PageLoadManager.getInstance()) {
            // A null info yields null rather than a Pair.
            if (info != null) {
                MediaPlayInfo mediaPlayInfo;
                int from = 0;
                // Priority type zero keeps the main head only when its width is -1, 11, 15 or 1.
                // Otherwise it falls back to the first-priority head (from 1), then the second
                // (from 2). If both lists are empty, the main head, possibly null, is returned
                // with from 0.
                if (ItemTypes.isTypeZero(info.priority)) {
                    mediaPlayInfo = peekMainTask();
                    boolean b = mediaPlayInfo != null && (mediaPlayInfo.width == -1 || mediaPlayInfo.width == 11 || mediaPlayInfo.width == 15 || mediaPlayInfo.width == 1);

                    // 主任务不可用时改取优先级任务
                    if (!b) {
                        if (!isFirstEmpty()) {
                            mediaPlayInfo = peekFirstTask();
                            from = 1;
                        } else if (!isSecondEmpty()) {
                            mediaPlayInfo = peekSecondTask();
                            from = 2;
                        }
                    }
                } else {
                    // Type one always takes the main head, with from 0.
                    if (ItemTypes.isTypeOne(info.priority)) {
                        mediaPlayInfo = peekMainTask();
                    } else {
                        // Any other type prefers the second-priority head when that list has
                        // items, else the main head; the first-priority list is never consulted.
                        mediaPlayInfo = peekMainTask();

                        if (!isSecondEmpty()) {
                            mediaPlayInfo = peekSecondTask();
                            from = 2;
                        }
                    }
                }

                return new Pair<>(mediaPlayInfo, from);
            }
        }
        return null;
    }

    public void removeTask(MediaPlayInfo script) {
        synchronized (PageLoadManager.getInstance()) {
            // Removes only the first equal entry, and only from the main list.
            mainTasks.remove(script);
        }
    }

    public void setMainTasks(ArrayList<MediaPlayInfo> list) {
        synchronized (PageLoadManager.getInstance()) {
            // Keeps the caller's list object itself, so later removeTask and clear calls change
            // that list too.
            this.mainTasks = list;
        }
    }

    public ArrayList<MediaPlayInfo> getMainTasks() {
        synchronized (PageLoadManager.getInstance()) {
            // Returns the live list, not a copy, and getFirstTasks and getSecondTasks do the same.
            return mainTasks;
        }
    }

    public void setSecondTasks(ArrayList<MediaPlayInfo> list) {
        synchronized (PageLoadManager.getInstance()) {
            this.secondTasks = list;
        }
    }

    public ArrayList<MediaPlayInfo> getFirstTasks() {
        synchronized (PageLoadManager.getInstance()) {
            return firstTasks;
        }
    }

    public void addFirstTasks(ArrayList<MediaPlayInfo> scriptList) {
        synchronized (PageLoadManager.getInstance()) {
            // Appends in the given order after any first-priority tasks already present.
            for (MediaPlayInfo script : scriptList) {
                firstTasks.add(script);
            }
        }
    }

    public ArrayList<MediaPlayInfo> getSecondTasks() {
        synchronized (PageLoadManager.getInstance()) {
            return secondTasks;
        }
    }

    public void restoreSaved() {
        synchronized (PageLoadManager.getInstance()) {
            // Main is emptied and not restored. Each priority list is refilled from its saved
            // copy, which is then emptied, so a second call leaves all three empty.
            mainTasks.clear();
            firstTasks.clear();
            secondTasks.clear();

            if (!firstTasksSaved.isEmpty()) {
                this.firstTasks.addAll(firstTasksSaved);
                firstTasksSaved.clear();
            }

            if (!secondTasksSaved.isEmpty()) {
                this.secondTasks.addAll(secondTasksSaved);
                secondTasksSaved.clear();
            }
        }
    }

    public void resetMain() {
        synchronized (PageLoadManager.getInstance()) {
            // Empties all five lists: clearAll covers the priority and saved lists, then main
            // follows.
            clearAll();
            mainTasks.clear();
        }
    }

    public void clearAll() {
        synchronized (PageLoadManager.getInstance()) {
            // Leaves the main list as it is.
            firstTasks.clear();
            secondTasks.clear();
            firstTasksSaved.clear();
            secondTasksSaved.clear();
        }
    }

    public void clearSaved() {
        synchronized (PageLoadManager.getInstance()) {
            firstTasksSaved.clear();
            secondTasksSaved.clear();
        }
    }

    public void saveCurrent() {
        synchronized (PageLoadManager.getInstance()) {
            // When both priority lists are empty, the earlier snapshot is kept. Example: first [a]
            // and second [] give saved first [a] and an empty saved second.
            if (!firstTasks.isEmpty() || !secondTasks.isEmpty()) {
                clearSaved();

                if (!firstTasks.isEmpty())
                    this.firstTasksSaved.addAll(firstTasks);
                if (!secondTasks.isEmpty())
                    this.secondTasksSaved.addAll(secondTasks);
            }
        }
    }

    public void clearLists() {
        synchronized (PageLoadManager.getInstance()) {
            // Keeps the saved copies, unlike resetMain.
            mainTasks.clear();
            firstTasks.clear();
            secondTasks.clear();
        }
    }

    public void clearSecondTasks() {
        synchronized (PageLoadManager.getInstance()) {
            secondTasks.clear();
        }
    }

    public void clearFirstTasks() {
        synchronized (PageLoadManager.getInstance()) {
            firstTasks.clear();
        }
    }

    public MediaPlayInfo peekMainTask() {
        synchronized (PageLoadManager.getInstance()) {
            // Peeks at index 0 without removing it and returns null when the list is empty; the
            // first and second peeks work the same way.
            if (!mainTasks.isEmpty()) {
                return mainTasks.get(0);
            } else
                return null;
        }
    }

    public boolean isFirstEmpty() {
        synchronized (PageLoadManager.getInstance()) {
            return firstTasks.isEmpty();
        }
    }

    public MediaPlayInfo peekFirstTask() {
        synchronized (PageLoadManager.getInstance()) {
            if (!firstTasks.isEmpty()) {
                return firstTasks.get(0);
            } else
                return null;
        }
    }

    public boolean isSecondEmpty() {
        synchronized (PageLoadManager.getInstance()) {
            return secondTasks.isEmpty();
        }
    }

    public MediaPlayInfo peekSecondTask() {
        synchronized (PageLoadManager.getInstance()) {
            if (!secondTasks.isEmpty()) {
                return secondTasks.get(0);
            } else
                return null;
        }
    }

    //检测是否还有下载任务,其中一项有任务就是有
    public boolean hasPendingTasks() {
        synchronized (PageLoadManager.getInstance()) {
            // The main list is not counted.
            return !isFirstEmpty() || !isSecondEmpty();
        }
    }
}
