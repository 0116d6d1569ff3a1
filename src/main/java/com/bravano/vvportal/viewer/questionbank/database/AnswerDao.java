/*
 * Reads, deletes and inserts rows of the answer table, which holds the answer options of each
 * question in a book, always through the TertiaryDatabase the caller passes in. The single lazily
 * created instance holds no state of its own. queryAnswers rebuilds AnswerItem objects from the
 * same columns that insertAnswers writes.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;

import java.util.ArrayList;

public class AnswerDao {

    private AnswerDao() {
    }

    private static volatile AnswerDao instance = null;

    /**
     * Double-checked locking: volatile lets the unlocked first read see a fully built object, and
     * the second check inside the lock keeps two racing threads from creating two instances.
     */
    public static AnswerDao getInstance() {
        if (instance == null) {
            synchronized (AnswerDao.class) {
                if (instance == null) {
                    instance = new AnswerDao();
                }
            }
        }
        return instance;
    }

    /**
     * Returns one question's options in one book, sorted by answer_order ascending. It returns an
     * empty list, never null, when nothing matches or the cursor is null. Each item takes its ids
     * from the arguments, not from the row.
     */
    public ArrayList<AnswerItem> queryAnswers(TertiaryDatabase db, int questionId, int bookId) {
        ArrayList<AnswerItem> list = new ArrayList<>();
        Cursor cursor = db.query("answer",
                new String[]{"answer_content", "answer_correct", "answer_order"},
                "question_id =? AND book_id =?",
                new String[]{String.valueOf(questionId), String.valueOf(bookId)},
                null, null, "answer_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String content = cursor.getString(cursor.getColumnIndex("answer_content"));
                // Only a stored 1 counts as correct, so 0 or 2 both give false.
                boolean correct = cursor.getInt(cursor.getColumnIndex("answer_correct")) == 1;
                int order = cursor.getInt(cursor.getColumnIndex("answer_order"));
                AnswerItem answerItem = new AnswerItem(questionId, bookId, content, correct, order);
                list.add(answerItem);
            }
        }
        // Runs after the loop even when the cursor is null.
        db.closeCursor(cursor);
        return list;
    }

    public void deleteByBook(TertiaryDatabase db, int bookId) {
        db.delete("answer", "book_id =?", new String[]{String.valueOf(bookId)});
    }

    /**
     * A null or empty list writes nothing. Each item is a separate insert, and the table has no
     * unique key, so duplicate items become duplicate rows.
     */
    public void insertAnswers(TertiaryDatabase db, ArrayList<AnswerItem> answerList) {
        if (answerList != null && !answerList.isEmpty()) {
            int count = answerList.size();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < count; i++) {
                AnswerItem item = answerList.get(i);
                // The one ContentValues is reused, and clearing it keeps the previous item's
                // values out of this row.
                cv.clear();
                cv.put("book_id", item.bookId);
                cv.put("question_id", item.questionId);
                cv.put("answer_content", item.content);
                cv.put("answer_correct", item.correct);
                cv.put("answer_order", item.order);
                db.insert("answer", null, cv);
            }
        }
    }
}
