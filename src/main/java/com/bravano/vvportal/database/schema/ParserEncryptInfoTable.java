/*
 * Creates parser_encrypt_info, storing one integer value per book page, indexed on book id and
 * page number so a page's value is found directly. Nothing prevents duplicate rows.
 */
package com.bravano.vvportal.database.schema;

import android.database.sqlite.SQLiteDatabase;

public class ParserEncryptInfoTable {
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE parser_encrypt_info("
                + "parser_book_id INTEGER DEFAULT 0,"
                + "parser_page_no INTEGER DEFAULT 0,"
                + "parser_value INTEGER DEFAULT 0"
                + ")");

        db.execSQL("CREATE INDEX tbl_parser_encrypt_info_pbi_ppn ON "
                + "parser_encrypt_info("
                + "parser_book_id,parser_page_no"
                + ")");
    }
}
