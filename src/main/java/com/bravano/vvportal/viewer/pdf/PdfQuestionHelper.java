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
        if (oldPageIndex.page == newPageIndex) {
            Flowable.fromIterable(pdfLinkViews)
                    .subscribeOn(Schedulers.computation())
                    .filter(new Predicate<LinkViewBase>() {
                        @Override
                        public boolean test(LinkViewBase linkViewBase) throws Exception {
                            return linkViewBase.link.type == 7;
                        }
                    })
                    .map(new Function<LinkViewBase, LinkViewBase>() {
                        @Override
                        public LinkViewBase apply(LinkViewBase linkViewBase) throws Exception {
                            Question question = linkViewBase.link.question;

                            checkQuestion(question);

                            saveAnswerRecord(question);

                            return linkViewBase;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<LinkViewBase>() {
                        @Override
                        public void accept(LinkViewBase linkViewBase) throws Exception {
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
        if (switchEvent.pageIndex == newPageIndex) {
            final int[] linkPageArr = {-1, -1};

            Flowable.create(new FlowableOnSubscribe<LinkViewBase>() {
                @Override
                public void subscribe(FlowableEmitter<LinkViewBase> emitter) throws Exception {
                    for (LinkViewBase linkViewBase : pdfLinkViews) {
                        if (linkViewBase.link.type == 7) {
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
        int linkPage = pdfLinkView.link.page;

        //第一个链接
        if (linkPageArr[0] == -1) {
            linkPageArr[0] = linkPage;
            return;
        }

        //第一个链接 这个链接
        if (linkPageArr[0] != linkPage) {
            //第二个链接为空
            if (linkPageArr[1] == -1) {
                linkPageArr[1] = linkPage;
                return;
            }

            //第二个链接 这个链接
            if (linkPageArr[1] != linkPage) {
                throw new IllegalArgumentException("一页的 link 有 3 个页码");
            }
        }
    }

    public static void checkQuestion(Question question) {
        if (null != question && !question.answerRecord.checked) {
            boolean[] status = checkAnswers(question.type, question.answers, question.answerRecord.memberAnswers);
            question.answerRecord.checked = status[0];
            question.answerRecord.correct = status[1];
        }
    }

    public static void addUserAnswer(Question question, String inputAnswer) {
        String inputAnswerFormatted = inputAnswer.trim();
        //用户答案
        MemberAnswerItem member = new MemberAnswerItem(question.id, question.groupId, inputAnswerFormatted, false, 0, VVPApplication.instance.member.id, true);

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

        question.answerRecord.memberAnswers.add(member);
        question.answerRecord.checked = true;
        question.answerRecord.correct = member.correct;
    }

    public static void applySelections(Question question, ArrayList<QuestionSelectionItem> statuses) {
        int commonQS = 0; //正确选项数

        MemberAnswerItem member;
        AnswerItem answer;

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

                member = new MemberAnswerItem(question.id, question.groupId, st.answer.content, answer.correct, answer.index, VVPApplication.instance.member.id, true);

                question.answerRecord.memberAnswers.add(member);
            }
        }

        int userAnswerCount = question.answerRecord.memberAnswers.size();
        int selectionCorrectCount = 0;

        for (MemberAnswerItem item : question.answerRecord.memberAnswers) {
            if (item.correct) {
                selectionCorrectCount++;
            }
        }

        boolean isAllCorrect = commonQS != 0 && selectionCorrectCount == commonQS && userAnswerCount == commonQS;

        question.answerRecord.checked = true;
        question.answerRecord.correct = isAllCorrect;
    }

    /**
     * 更新对应的 link
     */
    public static void updateQuestionLinks(QuestionUpdateEvent event, ArrayList<LinkViewBase> views) {
        for (LinkViewBase view : views) {
            if (null != view.link.question && view.link.question.equals(event.question)) {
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
                        return view.link.type == 7 && null != view.link.question && view.link.question.id == event.questionId;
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
                && PageLayout.isValidPageTarget(state.pageCount, state.rightPage, state.pageConfig)) {

            state.pageCorrectMap.put(state.rightPage, isCorrect);

            //存入数据库
            saveAnswerAsync(state.bookId, state.rightPage, VVPApplication.instance.member.id, isCorrect);
        }

        state.pageCorrectMap.put(state.leftPage, isCorrect);

        //存入数据库
        saveAnswerAsync(state.bookId, state.leftPage, VVPApplication.instance.member.id, isCorrect);

        EventBus.getDefault().post(new PageIndex(state.leftPage));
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
            if (mit.checked) {
                continue;
            }

            if (correctAnswerItems.isEmpty()) {
                mit.correct = false;
            } else {
                try {
                    if (questionType == 4) {
                        AnswerItem it = correctAnswerItems.get(0);

                        if (it.correct) {
                            mit.correct = it.content.trim().equalsIgnoreCase(mit.content.trim());

                            //核对后直接结束遍历
                            break;
                        } else {
                            mit.correct = false;
                        }
                    } else {
                        mit.correct = correctAnswerItems.get(mit.index).correct;
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    mit.correct = false;
                }
            }

            mit.checked = true;
        }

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

        boolean noLinks = linkPageArr[0] == -1 && linkPageArr[1] == -1;

        if (!noLinks) {
            //横屏非双页模式下，链接不在当前页时使用左页答题记录
            if (DisplayUtils.isLandscape() && !state.doublePageMode
                    && switchEvent.page != linkPageArr[0]
                    && switchEvent.page != linkPageArr[1]) {

                if (switchEvent.page == state.rightPage) {
                    Boolean b = state.pageCorrectMap.get(state.leftPage);
                    if (null != b) {
                        //noinspection UnboxingLocalsWarning
                        isCorrect = b;
                    }
                }
            } else {
                Boolean b = state.pageCorrectMap.get(switchEvent.page);
                if (null != b) {
                    //noinspection UnboxingLocalsWarning
                    isCorrect = b;
                }
            }
        }

        EventBus.getDefault().post(new PageState(switchEvent.pageIndex, !noLinks, isCorrect));
    }
}
