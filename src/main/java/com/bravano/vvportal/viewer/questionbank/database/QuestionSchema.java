/*
 * Creates the question table with question_id, book_id and question_type columns defaulting to 0
 * and no primary key, plus an index over all three in that order. Without IF NOT EXISTS, it throws
 * when the table already exists.
 */
package com.bravano.vvportal.viewer.questionbank.database;

import android.database.sqlite.SQLiteDatabase;

public class QuestionSchema {

    public static void createTable(SQLiteDatabase db) {
        String createTable = "CREATE TABLE question(" +
                "question_id INTEGER DEFAULT 0," +
                "book_id INTEGER DEFAULT 0," +
                "question_type INTEGER DEFAULT 0)";
        db.execSQL(createTable);
        String createIdx = "CREATE INDEX tbl_question_qid_bid_qty ON question(question_id,book_id,question_type)";
        db.execSQL(createIdx);
    }
}
