/*
 * Creates the answer table with five defaulted columns and no primary key, plus an index on
 * (question_id, book_id), the filter used by AnswerDao.queryAnswers. Neither statement uses IF NOT
 * EXISTS, so running this on a database that already has the table throws.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.database.sqlite.SQLiteDatabase;

public class AnswerSchema {

    public static void createTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE answer(" +
                "question_id INTEGER DEFAULT 0," +
                "book_id INTEGER DEFAULT 0," +
                "answer_content TEXT DEFAULT ''," +
                "answer_correct INTEGER DEFAULT 0," +
                "answer_order INTEGER DEFAULT 0)";
        db.execSQL(createTable);
        String createIdx = "CREATE INDEX tbl_answer_qid_bid ON answer(question_id,book_id)";
        db.execSQL(createIdx);
    }

}
