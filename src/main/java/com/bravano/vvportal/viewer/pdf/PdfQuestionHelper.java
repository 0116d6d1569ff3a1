/*
 * Static helpers that grade answers to question links on PDF pages, save answers and per-page
 * correctness to the tertiary database, and broadcast page and answer state over the default
 * EventBus. Question links are the link views whose media type is 7; refreshQuestionItems grades
 * and saves them off the main thread, then refreshes them on it. collectLinkPages gathers the
 * distinct page sequences of those links, then calls postLinkState. postLinkState reads the
 * correctness flags that saveAndPostState stored in state.pageFlags. The grading helpers
 * checkAnswers, applySelections and addUserAnswer each write the checked and correct flags on a
 * question's result.
 */
package com.bravano.vvportal.viewer.pdf;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.db.core.databases.TertiaryDatabase;
import com.bravano.vvportal.db.core.databases.TertiaryDatabaseManager;
import com.bravano.vvportal.helper.PageLayout;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.viewer.pdf.state.PageIndex;
import com.bravano.vvportal.viewer.pdf.state.PagePair;
import com.bravano.vvportal.viewer.pdf.state.PageState;
import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.database.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.database.MemberAnswerDao;
import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;
import com.bravano.vvportal.viewer.questionbank.event.QuestionAnswerEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionUpdateEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PdfQuestionHelper {

    public static void postPageEvent(int newPage, int oldPageIndex) {
        EventBus.getDefault().post(new PagePair(newPage, oldPageIndex));
    }

    /**
     * <p>
     * 核对题目并刷新题目链接的状态视图
     * </p>
     *
     * @param newPageIndex 新页码
     * @param oldPageIndex 原页码
     */
    @SuppressLint("CheckResult")
    public static void refreshQuestionItems(int newPageIndex, PageIndex oldPageIndex,
                                            final ArrayList<LinkViewBase> pdfLinkViews, final PdfViewState state) {
        // Runs only when the stored old index equals the new page index; in every other case
        // nothing is done.
        if (oldPageIndex.index == newPageIndex) {
            Flowable.fromIterable(pdfLinkViews)
                    .subscribeOn(Schedulers.computation())
                    .filter(new Predicate<LinkViewBase>() {
                        @Override
                        public boolean test(LinkViewBase linkViewBase) throws Exception {
                            return linkViewBase.mediaItem.mediaType == 7;
                        }
                    })
                    .map(new Function<LinkViewBase, LinkViewBase>() {
                        @Override
                        public LinkViewBase apply(LinkViewBase linkViewBase) throws Exception {
                            // checkQuestion and saveAnswerRecord run on the computation thread, so
                            // the blocking database write stays off the main thread.
                            Question question = linkViewBase.mediaItem.questionData;

                            checkQuestion(question);

                            saveAnswerRecord(question);

                            return linkViewBase;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LinkViewBase>() {
                        @Override
                        public void accept(LinkViewBase linkViewBase) throws Exception {
                            // observeOn moves this call to the main thread, where the view is
                            // redrawn with its updated result.
                            linkViewBase.refresh();
                        }
                    }, ErrorLogger::logError);
        }
    }

    /**
     * <p>
     * 检测视图的答题状态
     * </p>
     *
     * @param newPageIndex 新页码
     */
    @SuppressLint("CheckResult")
    public static void collectLinkPages(final int newPageIndex, final PagePair switchEvent,
                                        final ArrayList<LinkViewBase> pdfLinkViews, final PdfViewState state) {
        // Runs only when the pair's second value equals the new page index.
        if (switchEvent.second == newPageIndex) {
            // Two slots for distinct link page sequences, with -1 meaning empty. The consumer
            // fills them, and the completion action reads them after every link has been emitted.
            final int[] linkPageArr = {-1, -1};

            Flowable.create(new FlowableOnSubscribe<LinkViewBase>() {
                @Override
                public void subscribe(FlowableEmitter<LinkViewBase> emitter) throws Exception {
                    for (LinkViewBase linkViewBase : pdfLinkViews) {
                        if (linkViewBase.mediaItem.mediaType == 7) {
                            emitter.onNext(linkViewBase);
                        }
                    }

                    emitter.onComplete();
                }
            }, BackpressureStrategy.BUFFER)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Consumer<LinkViewBase>() {
                        @Override
                        public void accept(LinkViewBase linkViewBase) throws Exception {
                            // If recordLinkPage throws on a third distinct page, the error handler
                            // runs instead of the completion action, so no PageState is posted.
                            recordLinkPage(linkViewBase, linkPageArr);
                        }
                    }, ErrorLogger::logError, new Action() {
                        @Override
                        public void run() throws Exception {
                            postLinkState(linkPageArr, state, switchEvent);
                        }
                    });
        }
    }

    /**
     * <p>
     * 记录链接的页码
     * </p>
     *
     * @param pdfLinkView
     * @param linkPageArr
     */
    private static void recordLinkPage(LinkViewBase pdfLinkView, int[] linkPageArr) {
        //本链接的页码
        int linkPage = pdfLinkView.mediaItem.sequence;

        //第一个链接
        if (linkPageArr[0] == -1) {
            // The first link's sequence fills slot 0.
            linkPageArr[0] = linkPage;
            return;
        }

        //第一个链接 这个链接
        if (linkPageArr[0] != linkPage) {
            //第二个链接为空
            if (linkPageArr[1] == -1) {
                // A second distinct sequence fills slot 1; a value equal to one already stored
                // falls through and changes nothing.
                linkPageArr[1] = linkPage;
                return;
            }

            //第二个链接 这个链接
            if (linkPageArr[1] != linkPage) {
                // For example, links with sequences 3, 4 and 5 fill the slots with 3 and 4, then
                // throw on 5.
                throw new IllegalArgumentException("一页的 link 有 3 个页码");
            }
        }
    }

    public static void checkQuestion(Question question) {
        // An already checked question is left as it is; checkAnswers always returns true in
        // status[0], so checked becomes true.
        if (null != question && !question.result.checked) {
            boolean[] status = checkAnswers(question.questionType, question.answers, question.result.memberAnswers);
            question.result.checked = status[0];
            question.result.correct = status[1];
        }
    }

    public static void addUserAnswer(Question question, String inputAnswer) {
        // The trimmed input is compared, ignoring case, only against the first answer marked
        // correct; with no such answer, member.correct keeps its constructor value. For example, "
        // paris " against a correct "Paris" is right.
        String inputAnswerFormatted = inputAnswer.trim();
        //用户答案
        MemberAnswerItem member = new MemberAnswerItem(question.questionId, question.bookId, inputAnswerFormatted, false, 0, VVPApplication.instance.member.id, true);

        //标志是否答对
        if (!question.answers.isEmpty()) {
            for (int ai = 0; ai < question.answers.size(); ai++) {
                AnswerItem answer = question.answers.get(ai);

                if (answer.correct) {
                    member.correct = answer.content.equalsIgnoreCase(member.content);

                    break;
                }
            }
        }

        // The answer is appended, so earlier member answers stay in the list.
        question.result.memberAnswers.add(member);
        question.result.checked = true;
        question.result.correct = member.correct;
    }

    public static void applySelections(Question question, ArrayList<QuestionSelectionItem> statuses) {
        int commonQS = 0; //正确选项数

        MemberAnswerItem member;
        AnswerItem answer;

        // statuses must line up index by index with question.answers; a selected item whose
        // content differs from the answer at its index throws IllegalStateException.
        for (int qi = 0, size = statuses.size(); qi < size; qi++) {
            QuestionSelectionItem st = statuses.get(qi);
            answer = question.answers.get(qi);

            if (answer.correct) {
                commonQS++;
            }

            if (st.selected) {
                if (!answer.content.equalsIgnoreCase(st.answer.content)) {
                    throw new IllegalStateException();
                }

                member = new MemberAnswerItem(question.questionId, question.bookId, st.answer.content, answer.correct, answer.order, VVPApplication.instance.member.id, true);

                question.result.memberAnswers.add(member);
            }
        }

        // The counts cover every member answer in the list, including any present before this
        // call.
        int userAnswerCount = question.result.memberAnswers.size();
        int selectionCorrectCount = 0;

        for (MemberAnswerItem item : question.result.memberAnswers) {
            if (item.correct) {
                selectionCorrectCount++;
            }
        }

        // Example: answers A and B correct, C wrong. Selecting A and B gives 2, 2 and 2, so the
        // result is correct; selecting all three gives a count of 3, so it is wrong. A question
        // with no correct option is never correct.
        boolean isAllCorrect = commonQS != 0 && selectionCorrectCount == commonQS && userAnswerCount == commonQS;

        question.result.checked = true;
        question.result.correct = isAllCorrect;
    }

    /**
     * 更新对应的 link
     */
    public static void updateQuestionLinks(QuestionUpdateEvent event, ArrayList<LinkViewBase> views) {
        for (LinkViewBase view : views) {
            // Matches on equals and refreshes only the first matching view.
            if (null != view.mediaItem.questionData && view.mediaItem.questionData.equals(event.question)) {
                view.refresh();

                break;
            }
        }
    }

    @SuppressLint("CheckResult")
    public static void dispatchPageAnswer(final QuestionAnswerEvent event, ArrayList<LinkViewBase> views) {
        Flowable.fromIterable(views)
                .subscribeOn(Schedulers.computation())
                .filter(new Predicate<LinkViewBase>() {
                    @Override
                    public boolean test(LinkViewBase view) throws Exception {
                        // The question id decides which links receive the answer; updateAnswer
                        // then runs on the main thread.
                        return view.mediaItem.mediaType == 7 && null != view.mediaItem.questionData && view.mediaItem.questionData.questionId == event.questionId;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LinkViewBase>() {
                    @Override
                    public void accept(LinkViewBase dd) throws Exception {
                        dd.updateAnswer(event.answer);
                    }
                }, ErrorLogger::logError);
    }

    public static void saveAndPostState(boolean hasChangedPage, boolean isCoverPage, PdfViewState state, boolean isCorrect) {
        //第二页也记录答题结果
        if (hasChangedPage && !isCoverPage
                && PageLayout.isValidPageTarget(state.viewWidth, state.rowCount, state.fitWidth)) {

            state.pageFlags.put(state.rowCount, isCorrect);

            //存入数据库
            saveAnswerAsync(state.bookId, state.rowCount, VVPApplication.instance.member.id, isCorrect);
        }

        // The columnCount page is always recorded, and a PageIndex for it is posted after both
        // save requests are queued.
        state.pageFlags.put(state.columnCount, isCorrect);

        //存入数据库
        saveAnswerAsync(state.bookId, state.columnCount, VVPApplication.instance.member.id, isCorrect);

        EventBus.getDefault().post(new PageIndex(state.columnCount));
    }


    /**
     * 根据题型设置正误
     *
     * @param questionType         题型
     * @param correctAnswerItems   标准答案
     * @param userAnswerItemsClone 用户答案
     */
    public static boolean[] checkAnswers(int questionType, ArrayList<AnswerItem> correctAnswerItems, ArrayList<MemberAnswerItem> userAnswerItemsClone) {
        boolean isAllCorrect = false;     //是否答对

        int at = 0;

        //题型 4 只比对第一个标准答案，其他题型统计正确选项数
        if (questionType != 4) {
            for (AnswerItem it : correctAnswerItems) {
                if (it.correct) {
                    at++;
                }
            }
        }

        for (MemberAnswerItem mit : userAnswerItemsClone) {
            //若已核过答案，跳过核对
            if (mit.check) {
                continue;
            }

            if (correctAnswerItems.isEmpty()) {
                mit.correct = false;
            } else {
                try {
                    if (questionType == 4) {
                        // For type 4, the loop stops at the first unchecked member answer when the
                        // first standard answer is correct, and that answer is left without its
                        // check flag set.
                        AnswerItem it = correctAnswerItems.get(0);

                        if (it.correct) {
                            mit.correct = it.content.trim().equalsIgnoreCase(mit.content.trim());

                            //核对后直接结束遍历
                            break;
                        } else {
                            mit.correct = false;
                        }
                    } else {
                        // Other types grade by position: the member answer's order indexes the
                        // standard answers, and an out-of-range order is caught and counts as
                        // wrong.
                        mit.correct = correctAnswerItems.get(mit.order).correct;
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    mit.correct = false;
                }
            }

            mit.check = true;
        }

        // Example: two correct options and member answers with orders 0 and 2, where only answer 0
        // is correct, gives ct 1 and a wrong result. For type 4, any correct member answer is
        // enough.
        int ut = userAnswerItemsClone.size();
        int ct = 0;

        for (MemberAnswerItem mit : userAnswerItemsClone) {
            if (mit.correct) {
                if (questionType == 4) {
                    isAllCorrect = true;
                    break;
                }

                ct++;
            }
        }

        if (questionType != 4) {
            isAllCorrect = at != 0 && ct == at && ut == at;
        }

        return new boolean[]{true, isAllCorrect};
    }

    /**
     * 异步存储页面答题状态
     *
     * @param userId    : 用户ID
     * @param isCorrect : 是否答对
     */
    private static void saveAnswerAsync(final int pageIndex, final int pageId, final int userId, final boolean isCorrect) {
        // Runs on the application executor; the database is taken and released on each call, and
        // failures are only printed.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                TertiaryDatabase tertiary = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();

                try {
                    CheckStatusDao.getInstance().savePageCheck(tertiary, pageIndex, pageId, userId, isCorrect);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    TertiaryDatabaseManager.getInstance().release();
                }
            }
        });
    }

    /**
     * Blocks the caller while it writes; exceptions are not caught here and reach the caller after
     * the release.
     */
    public static void saveAnswerRecord(Question question) {
        TertiaryDatabase db = TertiaryDatabaseManager.getInstance().getTertiaryDatabase();
        try {
            MemberAnswerDao.getInstance().saveMemberAnswers(db, question);
        } finally {
            TertiaryDatabaseManager.getInstance().release();
        }
    }

    /**
     * 发送本页链接的答题状态
     */
    private static void postLinkState(final int[] linkPageArr, PdfViewState state, PagePair switchEvent) {
        boolean isCorrect = false;

        // True when the page has no question links; the PageState then reports no links and false.
        boolean noLinks = linkPageArr[0] == -1 && linkPageArr[1] == -1;

        if (!noLinks) {
            //横屏非双页模式下，链接不在当前页时使用左页答题记录
            if (DisplayUtils.isLandscape() && !state.isDoublePage
                    && switchEvent.first != linkPageArr[0]
                    && switchEvent.first != linkPageArr[1]) {

                if (switchEvent.first == state.rowCount) {
                    Boolean b = state.pageFlags.get(state.columnCount);
                    if (null != b) {
                        //noinspection UnboxingLocalsWarning
                        isCorrect = b;
                    }
                }
            } else {
                // A page with no stored flag counts as not correct.
                Boolean b = state.pageFlags.get(switchEvent.first);
                if (null != b) {
                    //noinspection UnboxingLocalsWarning
                    isCorrect = b;
                }
            }
        }

        EventBus.getDefault().post(new PageState(switchEvent.second, !noLinks, isCorrect));
    }
}
