package com.bravano.vvportal.viewer.questionbank.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;
import com.bravano.vvportal.viewer.questionbank.data.model.QuestionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QuestionBankDaoTest {

    private TertiaryDatabase db;

    @Before
    public void open() {
        VVPApplication.instance.member = new Member(8, 1, 0, 0L, 0, "u8", "t", "n", "a", "", "", "", 0, 1, 0L);
        db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        for (String table : new String[]{"question", "answer", "member_answer", "check_status"}) {
            db.delete(table, null, null);
        }
    }

    @After
    public void close() {
        TertiaryDatabaseManager.getInstance().release();
    }

    @Test
    public void questionsOfABookComeBackWithAnswersAndTheMembersResult() {
        ArrayList<AnswerItem> answers = new ArrayList<>(Arrays.asList(
                new AnswerItem(1, 50, "B", false, 2), new AnswerItem(1, 50, "A", true, 1)));
        Question question = new Question(1, 50, 1, answers, new QuestionResult(1, false, false, new ArrayList<>()));
        QuestionDao.getInstance().insertQuestions(db, new ArrayList<>(Arrays.asList(question)));
        AnswerDao.getInstance().insertAnswers(db, answers);

        question.result.memberAnswers.add(new MemberAnswerItem(1, 50, "A", true, 1, 8, true));
        MemberAnswerDao.getInstance().saveMemberAnswers(db, question);

        HashMap<String, Question> map = QuestionDao.getInstance().queryQuestions(db, 50);
        Question loaded = map.get("1");
        assertEquals(1, loaded.questionType);
        assertEquals("A", loaded.answers.get(0).content);
        assertTrue(loaded.answers.get(0).correct);
        assertEquals(1, loaded.result.memberAnswers.size());
        assertTrue(loaded.result.checked);
        assertTrue(loaded.result.correct);

        MemberAnswerDao.getInstance().resetMemberAnswers(db, 50, Arrays.asList(question), answers);
        assertFalse(MemberAnswerDao.getInstance().queryMemberAnswers(db, 1, 50, 8).get(0).check);

        QuestionDao.getInstance().deleteByBook(db, 50);
        AnswerDao.getInstance().deleteByBook(db, 50);
        assertTrue(QuestionDao.getInstance().queryQuestions(db, 50).isEmpty());
        assertTrue(AnswerDao.getInstance().queryAnswers(db, 1, 50).isEmpty());
    }

    @Test
    public void pageCheckIsStoredOncePerBookPageAndMember() {
        CheckStatusDao dao = CheckStatusDao.getInstance();
        dao.savePageCheck(db, 50, 3, 8, true);
        dao.savePageCheck(db, 50, 3, 8, false);
        dao.savePageCheck(db, 50, 4, 8, true);
        dao.savePageCheck(db, 50, 3, 9, true);

        HashMap<Integer, Boolean> checks = dao.queryPageChecks(db, 50, 8);
        assertEquals(2, checks.size());
        assertFalse(checks.get(3));
        assertTrue(checks.get(4));
        assertTrue(dao.isPageChecked(db, 50, 3, 9));
    }
}
