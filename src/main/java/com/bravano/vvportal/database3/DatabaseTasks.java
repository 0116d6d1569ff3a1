/*
 * Runs single database operations and delegates each one to ContentDao, BookShelfDao or
 * LocalDataDao. Methods without a database parameter post a task to the application's ioExecutor
 * and return at once. Each such task takes the shared MainDatabase from MainDatabaseManager and
 * releases it in finally. Methods that take a MainDatabase run on the caller's thread and leave
 * getting and releasing it to the caller. Caught exceptions are logged through ErrorLogger or
 * printed, not rethrown.
 */
package com.bravano.vvportal.database3;

import android.text.TextUtils;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.MainDatabase;
import com.bravano.vvportal.db.core.databases.MainDatabaseManager;
import com.bravano.vvportal.database.BookShelfDao;
import com.bravano.vvportal.database.ContentDao;
import com.bravano.vvportal.database.LocalDataDao;
import com.bravano.vvportal.helper2.BookDataHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.model.ItemRecord;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.model.QrResult;
import com.bravano.vvportal.model.Section;
import com.bravano.vvportal.model.Series;

import java.util.ArrayList;

public class DatabaseTasks {
    /**
     * Adds the channel through addToShelf. Only when the result is not -1 does it record the
     * channel as marked on the application object. A failure leaves both fields untouched and is
     * printed rather than sent to ErrorLogger.
     */
    public static void markCurrentChannel(final int channelId) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                long rtn = ContentDao.getInstance().addToShelf(mainDB, channelId);
                if (rtn != -1) {
                    VVPApplication.instance.channelMarked = true;
                    VVPApplication.instance.markedChannelId = channelId;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Runs on the caller's thread with the caller's database and catches nothing, so exceptions
     * from saveShelfEntry reach the caller.
     */
    public static long insertRecord(MainDatabase mainDatabase, int appId, int bookId, int isUnzip) {
        return ContentDao.getInstance().saveShelfEntry(mainDatabase, appId, bookId, isUnzip);
    }

    /**
     * Returns the result of addBookAndRecord, or -66666 when three things hold: the insert gave
     * something other than -1, verifyItemPermission returned false, and isPosBook is false.
     * verifyItemPermission runs after every successful insert, even when isPosBook is true,
     * because it is tested before isPosBook. On an exception the error is logged and rtn is
     * returned as it stood: -1 if addBookAndRecord threw, or the insert result if
     * verifyItemPermission threw.
     */
    public static long insertWithSync(MainDatabase mainDatabase, int appId, int bookId, int isUnzip, int permissionTargetType, String appIdentifier, String companyIdentifier, QrResult result, boolean isPosBook) {
        long rtn = -1;
        try {
            rtn = ContentDao.getInstance().addBookAndRecord(mainDatabase, appId, bookId, isUnzip);
            if (rtn != -1 && !BookDataHelper.verifyItemPermission(mainDatabase, bookId, isUnzip, permissionTargetType, appIdentifier, companyIdentifier, result, isPosBook) && !isPosBook) {
                // -66666 signals a failed permission check
                return -66666L;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return rtn;
    }

    /**
     * Synchronous; a failure in saveReadRecord is logged and otherwise ignored.
     */
    public static void updateRecord(MainDatabase mainDatabase, int bookId, int pageNo) {
        try {
            ContentDao.getInstance().saveReadRecord(mainDatabase, bookId, pageNo);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Returns true only when updateCategoryOpenCount completes and bookId equals 1; any other
     * bookId, or an exception, gives false. The update runs whatever bookId is, and its arguments
     * go in as seriesId, isUnzip, bookId, an order different from this method's own parameters.
     */
    public static boolean applyChoice(MainDatabase mainDatabase, int seriesId, int bookId, int isUnzip) {
        try {
            ContentDao.getInstance().updateCategoryOpenCount(mainDatabase, seriesId, isUnzip, bookId);
            if (bookId == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return false;
        }
    }

    /**
     * Returns without scheduling anything for a null or empty list. Otherwise the task passes the
     * same list object to saveSearchKeywords later, so changes made to it after this call may be
     * seen by the task.
     */
    public static void deleteByKeys(final ArrayList<String> containerRetMsg) {
        if (containerRetMsg == null || containerRetMsg.isEmpty()) {
            return;
        }
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao.getInstance().saveSearchKeywords(mainDB, containerRetMsg);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static void saveSearchWord(final String searchWord) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao.getInstance().saveSearchWord(db, searchWord);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static void deleteAll() {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao.getInstance().clearSearchRecords(db);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Builds equality tests joined by or. For group "3,5" and orderId "id", the loop yields " id =
     * 3 or id = 5 or", and trimming leaves " id = 3 or id = 5 " with a trailing space. A null or
     * empty group gives an empty builder. Fields are appended as raw text, not bound as arguments.
     */
    public static StringBuilder buildOrClause(String group, String orderId) {
        StringBuilder sb = new StringBuilder();
        if (group == null) {
            return sb;
        }
        String[] fsr = group.split(",");
        // Without this check, "".split(",") yields one empty field, and the result would be " id =
        // " with no value.
        if (TextUtils.isEmpty(group)) {
            return sb;
        }
        for (String field : fsr) {
            sb.append(" ");
            sb.append(orderId);
            sb.append(" = ");
            sb.append(field);
            sb.append(" or");
        }
        // strip the trailing "or"
        sb.deleteCharAt(sb.length() - 1);
        sb.deleteCharAt(sb.length() - 1);
        return sb;
    }

    public static void deleteById(final int id) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                BookShelfDao.getInstance().resetItemAddBookCount(db, id);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static void updateFlag(final int clientVer, final int msRealId) {
        VVPApplication.instance.ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
                try {
                    ContentDao.getInstance().setMessageRead(mainDB, clientVer, msRealId);
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                } finally {
                    MainDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Failures here are printed with printStackTrace rather than sent to ErrorLogger.
     */
    public static void updateStatus(final int type, final int realId, final int bt) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase db = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ContentDao.getInstance().savePraise(db, type, realId, bt);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Background form of insertWithSync with isPosBook fixed to true, so the -66666 result cannot
     * occur; the return value is discarded anyway. The database is fetched inside the try, so the
     * release in finally runs even when getMainDatabase itself throws.
     */
    public static void insertAndSync(final int appId, final int bookId, final int isUnzip, final int permissionTargetType, final String appIdentifier, final String companyIdentifier, final QrResult qrResult) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            try {
                MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
                insertWithSync(mainDB, appId, bookId, isUnzip, permissionTargetType, appIdentifier, companyIdentifier, qrResult, true);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * The task reads the same Member object after this returns, so changes made to it in the
     * meantime may reach saveMember.
     */
    public static void saveItem(final Member member) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                LocalDataDao.getInstance().saveMember(mainDB, member);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    public static void updateItem(final Member member) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                LocalDataDao.getInstance().updateMemberProfile(mainDB, member);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * The adapter list is read on the io thread after this returns, so later changes the caller
     * makes to it may be seen by the task.
     */
    public static void deleteShelfItems(final ArrayList<ItemRecord> adapterList) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                BookShelfDao.getInstance().deleteShelfItems(mainDB, adapterList);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Collects the book ids to delete. Kind 1 takes the owner's type as the one id; any other kind
     * treats the owner as a Series and takes the type of each section in bookList. An owner that
     * is not a Series throws ClassCastException, which is logged, and nothing is deleted. An empty
     * bookList passes an empty list to deleteReadRecords.
     */
    public static void deleteReadRecords(final ItemRecord readRecordItem) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                ArrayList<Integer> bookIds = new ArrayList<>();
                if (readRecordItem.kind == 1) {
                    bookIds.add(Integer.valueOf(readRecordItem.owner.type));
                } else {
                    Series s = (Series) readRecordItem.owner;
                    for (Section section : s.bookList) {
                        bookIds.add(Integer.valueOf(section.type));
                    }
                }
                ContentDao.getInstance().deleteReadRecords(mainDB, bookIds);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }

    /**
     * Passes the member to LocalDataDao.updateMemberDetails on the io thread; no delete call is
     * made here.
     */
    public static void removeItem(final Member member) {
        VVPApplication.instance.ioExecutor.execute(() -> {
            MainDatabase mainDB = MainDatabaseManager.getInstance().getMainDatabase();
            try {
                LocalDataDao.getInstance().updateMemberDetails(mainDB, member);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            } finally {
                MainDatabaseManager.getInstance().release();
            }
        });
    }
}
