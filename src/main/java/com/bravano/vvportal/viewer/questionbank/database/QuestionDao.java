/*
 * Loads and stores a book's questions from the question table. Each question is assembled with its
 * answer options and the current member's result. In queryQuestions, each row triggers an
 * AnswerDao call for the options and then buildResult, which reads the member's saved answers
 * through MemberAnswerDao and passes them to PdfQuestionHelper.checkAnswers. These nested queries
 * run on the same db while the outer cursor is still open. insertQuestions and deleteByBook write
 * only the bare question rows.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.viewer.pdf.PdfQuestionHelper;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionResult;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionDao {

    private QuestionDao() {
    }

    private static volatile QuestionDao instance = null;

    public static QuestionDao getInstance() {
        if (instance == null) {
            synchronized (QuestionDao.class) {
                if (instance == null) {
                    instance = new QuestionDao();
                }
            }
        }
        return instance;
    }


    /**
     * Keys the map by the question id as a string, so question 17 is stored under "17". A repeated
     * question_id leaves only the last row read. VVPApplication.instance.member must be set. Each
     * row adds two queries, so 10 questions cost 21 queries.
     */
    public HashMap<String, Question> queryQuestions(TertiaryDatabase db, int bookId) {
        HashMap<String, Question> map = new HashMap<>();
        Cursor cursor = db.query("question",
                new String[]{"question_id", "question_type"}, "book_id =?",
                new String[]{String.valueOf(bookId)},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int questionId = cursor.getInt(cursor.getColumnIndex("question_id"));
                int questionType = cursor.getInt(cursor.getColumnIndex("question_type"));

                ArrayList<AnswerItem> answerList = AnswerDao.getInstance().queryAnswers(db, questionId, bookId);
                QuestionResult result = buildResult(db, questionId, bookId, VVPApplication.instance.member.id, answerList, questionType);

                Question question = new Question(questionId, bookId, questionType, answerList, result);
                map.put(String.valueOf(questionId), question);
            }
        }
        db.closeCursor(cursor);
        return map;
    }

    private QuestionResult buildResult(TertiaryDatabase db, int questionId, int bookId,
                                       int memberId, ArrayList<AnswerItem> answerList, int questionType) {
        ArrayList<MemberAnswerItem> memberAnswerItemList = MemberAnswerDao.getInstance().queryMemberAnswers(db, questionId, bookId, memberId);
        // checks[0] and checks[1] go into QuestionResult in that order, so the returned array
        // needs at least two entries.
        boolean[] checks = PdfQuestionHelper.checkAnswers(questionType, answerList, memberAnswerItemList);

        return new QuestionResult(questionId, checks[0], checks[1], memberAnswerItemList);
    }

    /**
     * A null or empty list writes nothing. The cleared ContentValues gives one insert per
     * question, and answers are not written here.
     */
    public void insertQuestions(TertiaryDatabase db, ArrayList<Question> questionList) {
        if (questionList != null && !questionList.isEmpty()) {
            int count = questionList.size();
            ContentValues cv = new ContentValues();
            for (int i = 0; i < count; i++) {
                Question question = questionList.get(i);
                cv.clear();
                cv.put("book_id", question.bookId);
                cv.put("question_id", question.questionId);
                cv.put("question_type", question.questionType);
                db.insert("question", null, cv);
            }
        }
    }

    /**
     * Deletes only question rows; answer rows for the book need AnswerDao.deleteByBook.
     */
    public void deleteByBook(TertiaryDatabase db, int bookId) {
        db.delete("question", "book_id =?", new String[]{String.valueOf(bookId)});
    }
}
