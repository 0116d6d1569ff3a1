/*
 * Stores a member's response to each question in member_answer, one row per answer option with its
 * content and order, whether the member marked it (answer_check) and a correct flag.
 * saveMemberAnswers replaces a question's rows for the current member by deleting them and then
 * inserting from the Question's result. queryMemberAnswers reads them back ordered by
 * answer_order. resetMemberAnswers clears the marks for a whole book and copies answer order over
 * from the answer list.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.List;

public class MemberAnswerDao {

    private MemberAnswerDao() {
    }

    private static volatile MemberAnswerDao instance = null;


    public static MemberAnswerDao getInstance() {
        if (instance == null) {
            synchronized (MemberAnswerDao.class) {
                if (instance == null)
                    instance = new MemberAnswerDao();
            }
        }
        return instance;
    }

    /**
     * Returns an empty list when nothing matches. Rows are sorted by answer_order, like
     * AnswerDao.queryAnswers, so the two lists line up by order. The ids come from the arguments.
     */
    public ArrayList<MemberAnswerItem> queryMemberAnswers(TertiaryDatabase db, int questionId, int bookId, int memberId) {
        ArrayList<MemberAnswerItem> list = new ArrayList<>();
        Cursor cursor = db.query("member_answer",
                new String[]{"answer_content", "answer_correct", "answer_check", "answer_order"},
                "question_id =? AND book_id =? AND member_id =?",
                new String[]{String.valueOf(questionId), String.valueOf(bookId), String.valueOf(memberId)},
                null, null, "answer_order");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String content = cursor.getString(cursor.getColumnIndex("answer_content"));
                boolean correct = cursor.getInt(cursor.getColumnIndex("answer_correct")) == 1;
                boolean check = cursor.getInt(cursor.getColumnIndex("answer_check")) == 1;
                int order = cursor.getInt(cursor.getColumnIndex("answer_order"));
                MemberAnswerItem memberAnswerItem = new MemberAnswerItem(questionId, bookId, content, correct, order, memberId, check);

                list.add(memberAnswerItem);
            }
        }
        db.closeCursor(cursor);
        return list;
    }

    /**
     * The first update sets answer_check and answer_correct to 0 on every member_answer row of the
     * book, for all members. Then each AnswerItem sets answer_order on rows with the same book,
     * question and exact content, so a reordered option gets its new order. Rows whose content
     * matches no item keep their old order.
     */
    public void resetMemberAnswers(TertiaryDatabase db, int bookId, List<Question> questionList, ArrayList<AnswerItem> answerList) {
        ContentValues cv = new ContentValues();
        cv.put("answer_check", 0);
        cv.put("answer_correct", 0);
        db.update("member_answer", cv, "book_id =?", new String[]{String.valueOf(bookId)});

        ContentValues cv1 = new ContentValues();
        // answerList must not be null, or the for-each throws NullPointerException.
        for (AnswerItem answerItem : answerList) {
            cv1.clear();
            cv1.put("answer_order", answerItem.order);
            db.update("member_answer", cv1, "book_id =? AND question_id =? AND answer_content =?",
                    new String[]{String.valueOf(answerItem.bookId), String.valueOf(answerItem.questionId), answerItem.content});
        }
    }

    /**
     * Needs quest.result.memberAnswers and VVPApplication.instance.member to be non-null. The
     * delete removes the current member's rows for this question before the inserts, so an empty
     * memberAnswers list leaves no rows for that question.
     */
    public void saveMemberAnswers(TertiaryDatabase db, Question quest) {
        String questionId = String.valueOf(quest.questionId);
        String bookId = String.valueOf(quest.bookId);
        String memberId = String.valueOf(VVPApplication.instance.member.id);
        db.delete("member_answer", "question_id =? AND book_id =? AND member_id =?",
                new String[]{questionId, bookId, memberId});

        ContentValues cv = new ContentValues();
        for (MemberAnswerItem item : quest.result.memberAnswers) {
            // The reused ContentValues is cleared so each insert carries only this item's values.
            cv.clear();
            cv.put("question_id", questionId);
            cv.put("book_id", bookId);
            cv.put("answer_content", item.content);
            cv.put("answer_correct", item.correct);
            cv.put("member_id", item.memberId);
            cv.put("answer_check", item.check);
            cv.put("answer_order", item.order);
            db.insert("member_answer", null, cv);
        }
    }
}
