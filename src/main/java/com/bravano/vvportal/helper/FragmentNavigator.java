/*
 * Static helpers that put fragments into a FragmentManager's container, each added on top of what
 * is already there and recorded on the back stack, using a fade, slide-right or slide-up
 * animation. Detail-style screens get a new instance on every call, tagged with a prefix plus the
 * current millisecond time, and return that tag. Single-instance screens look up a fixed or
 * caller-given tag and add a fragment only when none is found. Listeners are handed over by setter
 * calls, and refreshFragmentListeners uses saved tags to pass new listener objects to fragments
 * that already exist.
 */
package com.bravano.vvportal.helper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.BaseDialogFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.config.DisplayUtils;
import com.bravano.vvportal.fragment.ActivateFragment;
import com.bravano.vvportal.fragment.BookDetailFragment;
import com.bravano.vvportal.fragment.CategoryDetailFragment;
import com.bravano.vvportal.fragment.ChooseFragment;
import com.bravano.vvportal.fragment.HintFragment;
import com.bravano.vvportal.fragment.IndependentMessageFragment;
import com.bravano.vvportal.fragment.MoreBookFragment;
import com.bravano.vvportal.fragment.NoticeFragment;
import com.bravano.vvportal.fragment.OptionFragment;
import com.bravano.vvportal.fragment.SearchFragment2;
import com.bravano.vvportal.fragment.SecondaryChannelFragment;
import com.bravano.vvportal.fragment.SeriesDetailFragment;
import com.bravano.vvportal.fragment.SpecialDetailFragment;
import com.bravano.vvportal.fragment.SpecialMoreFragment;
import com.bravano.vvportal.fragment.SwitchFragment;
import com.bravano.vvportal.fragment.TipFragment;
import com.bravano.vvportal.fragment.WebUrlDetailFragment;
import com.bravano.vvportal.fragment.dialog.ConfirmDialogFragment2;
import com.bravano.vvportal.fragment.dialog.InputDialogFragment;
import com.bravano.vvportal.listener.ActionListener;
import com.bravano.vvportal.listener.BookSelectListener;
import com.bravano.vvportal.listener.DownloadListener;
import com.bravano.vvportal.listener.ItemActionListener;
import com.bravano.vvportal.listener.ItemOpenListener;
import com.bravano.vvportal.listener.PageListener;
import com.bravano.vvportal.listener.RefreshListener;
import com.bravano.vvportal.listener.ResultListener;
import com.bravano.vvportal.microlib.favorite.FavoriteFragment;
import com.bravano.vvportal.model.Group;
import com.bravano.vvportal.model.Channel;
import com.bravano.vvportal.model.Series;
import com.bravano.vvportal.statistic.StatisticRecorder;

import java.util.ArrayList;

public class FragmentNavigator {

    /**
     * Passes the same pair of animators for enter/exit and for popEnter/popExit, so back
     * navigation fades just like the forward add. The transaction is returned uncommitted; the
     * caller must add operations and commit it.
     */
    public static FragmentTransaction beginAlphaTransaction(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.alpha_in, R.animator.alpha_out, R.animator.alpha_in, R.animator.alpha_out);
        return transaction;
    }

    /**
     * Same pattern as beginAlphaTransaction but with the slide-right animators, which also play
     * when the entry is popped.
     */
    public static FragmentTransaction beginSlideRightTransaction(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_right_in, R.animator.slide_right_out, R.animator.slide_right_in, R.animator.slide_right_out);
        return transaction;
    }

    /**
     * Same pattern with the slide-from-bottom animators.
     */
    public static FragmentTransaction beginSlideBottomTransaction(FragmentManager fragmentManager) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_bot_in, R.animator.slide_bot_out, R.animator.slide_bot_in, R.animator.slide_bot_out);
        return transaction;
    }

    /**
     * True when the fragment's own child FragmentManager has no back stack entries, i.e. nothing
     * nested can be popped.
     */
    public static boolean isChildStackEmpty(Fragment fragment) {
        return fragment.getChildFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * Series screens slide in from the right and other channels fade. The same time value goes
     * into both the tag and newInstance, so the fragment and the returned tag carry the same
     * number: time 1234 gives tag "FRAG_SECONDARY_CHANNEL1234". Two calls in the same millisecond
     * would build the same tag.
     */
    public static String showSecondaryChannelFragment(FragmentManager fragmentManager, int id, int anchor_id, int channelType, int container, RefreshListener refreshListener, PageListener pageListener, ItemOpenListener itemOpenListener, BookSelectListener bookSelectListener, ItemActionListener itemActionListener, SecondaryChannelFragment.SecondaryChannelCallback callback, ActionListener actionListener, boolean isSeries, int layoutResId) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_SECONDARY_CHANNEL" + time;

        FragmentTransaction transaction = isSeries ? beginSlideRightTransaction(fragmentManager) : beginAlphaTransaction(fragmentManager);

        SecondaryChannelFragment fragment = SecondaryChannelFragment.newInstance(time, id, anchor_id, channelType, layoutResId);
        // Listeners are set before commit, and commit only schedules the transaction, so they are
        // in place before the fragment's lifecycle callbacks run.
        fragment.setListeners(refreshListener, pageListener, itemOpenListener, bookSelectListener, callback, itemActionListener, actionListener);

        // With a back stack entry, a back press undoes this add, removing the fragment and playing
        // the pop animators chosen above.
        transaction.addToBackStack(null);
        // add rather than replace keeps the screens below in the container, and the new fragment
        // is drawn over them.
        transaction.add(container, fragment, tag);
        transaction.commit();

        return tag;
    }

    /**
     * Fades in a new SpecialDetailFragment under a time-based tag, then records a detail view for
     * the given id.
     */
    public static String showSpecialDetail(FragmentManager fragmentManager, int id, int categoryId, String fontColor, String oddLineColor, int container) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_SPECIAL_DETAIL" + time;

        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        SpecialDetailFragment fragment = SpecialDetailFragment.newInstance(id, categoryId, fontColor, oddLineColor, time);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        // Reads VVPApplication.instance.member.id, so a member must be set before this runs. The
        // last argument is 1 here and in showBookDetail, and 2 in showSeriesDetail.
        StatisticRecorder.recordDetailView(id, VVPApplication.instance.member.id, 1);

        return tag;
    }

    /**
     * Same flow as showSpecialDetail, plus four listeners set on the new BookDetailFragment before
     * commit.
     */
    public static String showBookDetail(FragmentManager fragmentManager, int id, int categoryId, String fontColor, String oddLineColor, int container, ResultListener resultListener, DownloadListener downloadListener, ItemOpenListener itemOpenListener, RefreshListener refreshListener) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_BOOK_DETAIL" + time;

        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        BookDetailFragment fragment = BookDetailFragment.newInstance(id, categoryId, fontColor, oddLineColor, time);
        fragment.setListeners(resultListener, downloadListener, itemOpenListener, refreshListener);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        StatisticRecorder.recordDetailView(id, VVPApplication.instance.member.id, 1);

        return tag;
    }

    /**
     * The fragment is created before the transaction is begun; both are ready before commit, so
     * the order has no effect.
     */
    public static String showCategoryDetail(FragmentManager fragmentManager, int container, Group group, RefreshListener refreshListener, PageListener pageListener, ResultListener resultListener, Channel lastSubChannel) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_CATEGORY_DETAIL" + time;

        CategoryDetailFragment fragment = CategoryDetailFragment.newInstance(group, time, lastSubChannel);
        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        // Listener order here (page, refresh, result) differs from the parameter order;
        // refreshFragmentListeners passes them in this same order.
        fragment.setListeners(pageListener, refreshListener, resultListener);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        return tag;
    }

    /**
     * Fades in a SpecialMoreFragment for the channel under a time-based tag; it takes no
     * listeners.
     */
    public static String showMoreColumn(FragmentManager fragmentManager, int container, Channel channel) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_MORE_COLUMN" + time;

        SpecialMoreFragment fragment = SpecialMoreFragment.newInstance(time, channel);
        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        return tag;
    }

    /**
     * Uses one fixed tag, so at most one of these screens is added through this method. If one is
     * already found, channel, series and listeners are ignored and the existing fragment stays as
     * it is. The tag is returned either way.
     */
    public static String showWebUrlDetail(FragmentManager fragmentManager, int container, RefreshListener refreshListener, ItemActionListener itemActionListener, Channel channel, Series series) {
        String tag = "FRAG_WEB_URL_DETAIL";
        WebUrlDetailFragment fragment = (WebUrlDetailFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = WebUrlDetailFragment.newInstance(channel, series);
            fragment.setListeners(refreshListener, itemActionListener);
            FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
            transaction.addToBackStack(null);
            transaction.add(container, fragment, tag);
            transaction.commit();
        }
        return tag;
    }

    /**
     * Builds a MoreBookFragment from the catalog arguments and the saved channel, sets three
     * listeners and fades it in under a time-based tag.
     */
    public static String showMoreBook(FragmentManager fragmentManager, int lvIndex, String catalogName, int cateId, String fontColor, int bookType, String oddLineColor, int container, DownloadListener downloadListener, ResultListener resultListener, RefreshListener refreshListener, Channel channelSaved) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_MORE_BOOK" + time;

        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        MoreBookFragment fragment = MoreBookFragment.newInstance(lvIndex, catalogName, cateId, fontColor, bookType, oddLineColor, time, channelSaved);
        fragment.setListeners(resultListener, downloadListener, refreshListener);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        return tag;
    }

    /**
     * lvIndex is passed both to the fragment and as the id recorded for the detail view, with type
     * 2 rather than the 1 used by the other detail screens.
     */
    public static String showSeriesDetail(FragmentManager fragmentManager, int lvIndex, String catalogName, int categoryId, String fontColor, String oddLineColor, int container, DownloadListener downloadListener, ResultListener resultListener, RefreshListener refreshListener) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_SERIES_DETAIL" + time;

        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);

        SeriesDetailFragment fragment = SeriesDetailFragment.newInstance(lvIndex, catalogName, categoryId, fontColor, oddLineColor, time);
        fragment.setListeners(downloadListener, resultListener, refreshListener);

        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();

        StatisticRecorder.recordDetailView(lvIndex, VVPApplication.instance.member.id, 2);

        return tag;
    }

    /**
     * The tag is built first because the fragment takes it as a constructor argument along with
     * the key and time.
     */
    public static String showSearch(FragmentManager fragmentManager, String key, int container, DownloadListener downloadListener, int configColorId) {
        long time = System.currentTimeMillis();
        String tag = "FRAG_SEARCH" + time;

        SearchFragment2 fragment2 = SearchFragment2.newInstance(key, time, tag, configColorId);
        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        // Only a download listener applies to this screen, which matches the SearchFragment2
        // branch in refreshFragmentListeners.
        fragment2.setDownloadListener(downloadListener);

        transaction.addToBackStack(null);
        transaction.add(container, fragment2, tag);
        transaction.commit();

        return tag;
    }

    /**
     * Fixed-tag single instance, created with arguments (true, false). showDismissableMessage uses
     * the same class with false as the first argument and a caller-chosen second one.
     */
    public static String showIndependentMessage(FragmentManager fragmentManager, int container, RefreshListener refreshListener) {
        String tag = "FRAG_INDEPENDENT_MESSAGE";
        IndependentMessageFragment fragment = (IndependentMessageFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = IndependentMessageFragment.newInstance(true, false);
            fragment.setRefreshListener(refreshListener);
            FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
            transaction.addToBackStack(null);
            transaction.add(container, fragment, tag);
            transaction.commit();
        }
        return tag;
    }

    /**
     * Shared path for the tag-guarded helpers: always fades, always adds a back stack entry,
     * commits at once.
     */
    private static void addFragment(FragmentManager fragmentManager, Fragment fragment, String tag, int container){
        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        transaction.addToBackStack(null);
        transaction.add(container, fragment, tag);
        transaction.commit();
    }

    // On pads the fragment is shown as a dialog, elsewhere it is added to the container.
    private static void addDialogFragment(FragmentManager fragmentManager, Fragment fragment, String tag, int container){
        // The back stack entry is added before the branch, so it applies whether the fragment is
        // shown as a dialog or added to the container.
        FragmentTransaction transaction = beginAlphaTransaction(fragmentManager);
        transaction.addToBackStack(null);
        // On pads the fragment must be a BaseDialogFragment or the cast throws. show is given the
        // uncommitted transaction, and this branch makes no commit call of its own.
        if (DisplayUtils.isPad()) {
            ((BaseDialogFragment) fragment).show(transaction, tag);
        }else {
            // On other devices it takes the same add-and-commit path as addFragment.
            transaction.add(container, fragment, tag).commit();
        }
    }

    /**
     * The caller picks the tag, and the lookup means a second call with the same tag adds nothing
     * and leaves the first callback and listener in place.
     */
    public static void showOptionFragment(FragmentManager fragmentManager, String tag, OptionFragment.Callback callback, RefreshListener refreshListener, int container) {
        OptionFragment f = (OptionFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = OptionFragment.newInstance();
            f.setCallback(callback);
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Same guard pattern for ChooseFragment, wiring its callback and refresh listener only on
     * first creation.
     */
    public static void showActionFragment(FragmentManager fragmentManager, String tag, ChooseFragment.Callback callback, RefreshListener refreshListener, int container) {
        ChooseFragment f = (ChooseFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = ChooseFragment.newInstance();
            f.setCallback(callback);
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Same guard for ConfirmDialogFragment2, which is always added to the container through
     * addFragment, never shown as a dialog.
     */
    public static void showConfirmDialog(FragmentManager fragmentManager, String tag, ConfirmDialogFragment2.Callback callback, int container) {
        ConfirmDialogFragment2 f = (ConfirmDialogFragment2) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = ConfirmDialogFragment2.newInstance();
            f.setCallback(callback);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * The lookup result is typed as Fragment because any fragment may hold the tag; the cast
     * happens only on a newly made instance.
     */
    public static void showInputDialog(FragmentManager fragmentManager, String tag, InputDialogFragment.Callback callback, int container) {
        Fragment f = fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = InputDialogFragment.newInstance();
            ((InputDialogFragment) f).setCallback(callback);
            // The only helper that goes through addDialogFragment, so on pads the input screen
            // appears as a dialog.
            addDialogFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Tag-guarded add of a TipFragment that carries only a refresh listener.
     */
    public static void showTipFragment(FragmentManager fragmentManager, String tag, RefreshListener refreshListener, int container) {
        TipFragment f = (TipFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = TipFragment.newInstance();
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * is_open is passed to newInstance only on first creation; a later call with another value
     * does not change an existing SwitchFragment.
     */
    public static void showSwitchFragment(FragmentManager fragmentManager, String tag, boolean is_open, RefreshListener refreshListener, int container) {
        SwitchFragment f = (SwitchFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = SwitchFragment.newInstance(is_open);
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Tag-guarded add of a HintFragment that carries only a refresh listener.
     */
    public static void showHintFragment(FragmentManager fragmentManager, String tag, RefreshListener refreshListener, int container) {
        HintFragment f = (HintFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = HintFragment.newInstance();
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Tag-guarded add of a NoticeFragment that carries only a refresh listener.
     */
    public static void showNoticeFragment(FragmentManager fragmentManager, String tag, RefreshListener refreshListener, int container) {
        NoticeFragment f = (NoticeFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = NoticeFragment.newInstance();
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * The count is read once, and each popBackStackImmediate removes one entry before returning.
     * So with 3 entries the loop pops three times and leaves the stack empty; with 0 nothing runs.
     */
    public static void popAllBackStack(FragmentManager fragmentManager){
        int cnt = fragmentManager.getBackStackEntryCount();
        if(cnt != 0){
            for(int i = 0; i < cnt; ++i){
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    /**
     * Fixed-tag single instance created with newInstance(true); showSecondaryActivate uses a
     * caller-given tag and false.
     */
    public static String showIndependentActivate(FragmentManager fragmentManager, int container, RefreshListener refreshListener) {
        String tag = "FRAG_INDEPENDENT_ACTIVATE";
        ActivateFragment f = (ActivateFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = ActivateFragment.newInstance(true);
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
        return tag;
    }

    /**
     * Same guard as the other helpers; refreshListener is declared final, but nothing here
     * captures it.
     */
    public static void showSecondaryActivate(FragmentManager fragmentManager, String tag, final RefreshListener refreshListener, int container) {
        ActivateFragment fragment = (ActivateFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = ActivateFragment.newInstance(false);
            fragment.setRefreshListener(refreshListener);

            addFragment(fragmentManager, fragment, tag, container);
        }
    }

    /**
     * isDismissable is passed only when the fragment is first created; an existing fragment under
     * the tag keeps its own setting.
     */
    public static void showDismissableMessage(FragmentManager fragmentManager, String tag, boolean isDismissable, RefreshListener refreshListener, int container) {
        IndependentMessageFragment f = (IndependentMessageFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = IndependentMessageFragment.newInstance(false, isDismissable);
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Tag-guarded add of a FavoriteFragment that carries only a refresh listener.
     */
    public static void showFavoriteFragment(FragmentManager fragmentManager, String tag, RefreshListener refreshListener, int container) {
        FavoriteFragment f = (FavoriteFragment) fragmentManager.findFragmentByTag(tag);
        if (f == null) {
            f = FavoriteFragment.newInstance();
            f.setRefreshListener(refreshListener);
            addFragment(fragmentManager, f, tag, container);
        }
    }

    /**
     * Walks the saved tags and gives each found fragment the listener set matching its type, in
     * the order its show method used. Null or empty tags and tags with no fragment are skipped,
     * and types with no branch here get nothing. The tags list itself must not be null. Example:
     * tags ["FRAG_BOOK_DETAIL1234", "", "FRAG_INDEPENDENT_MESSAGE"] gives the book detail four
     * listeners, skips the empty entry and gives the message screen its refresh listener.
     */
    public static void refreshFragmentListeners(FragmentManager fragmentManager, ArrayList<String> tags, ResultListener resultListener, ItemOpenListener itemOpenListener, DownloadListener downloadListener, RefreshListener refreshListener, PageListener pageListener, BookSelectListener bookSelectListener, ItemActionListener itemActionListener, SecondaryChannelFragment.SecondaryChannelCallback secondaryChannelCallback, ActionListener actionListener) {
        int len = tags.size();
        for (int i = 0; i < len; ++i) {
            String tag = tags.get(i);
            if (!TextUtils.isEmpty(tag)) {
                Fragment fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    // Only the first matching instanceof branch runs, so each fragment is given
                    // one listener set.
                    if(fragment instanceof MoreBookFragment){
                        ((MoreBookFragment) fragment).setListeners(resultListener, downloadListener, refreshListener);
                    }
                    else if(fragment instanceof SeriesDetailFragment){
                        ((SeriesDetailFragment) fragment).setListeners(downloadListener, resultListener, refreshListener);
                    }
                    else if(fragment instanceof BookDetailFragment){
                        ((BookDetailFragment) fragment).setListeners(resultListener, downloadListener, itemOpenListener, refreshListener);
                    }
                    else if(fragment instanceof SearchFragment2){
                        ((SearchFragment2) fragment).setDownloadListener(downloadListener);
                    }
                    else if(fragment instanceof IndependentMessageFragment) {
                        ((IndependentMessageFragment) fragment).setRefreshListener(refreshListener);
                    }
                    else if(fragment instanceof CategoryDetailFragment) {
                        ((CategoryDetailFragment) fragment).setListeners(pageListener, refreshListener, resultListener);
                    }
                    else if(fragment instanceof SecondaryChannelFragment) {
                        ((SecondaryChannelFragment) fragment).setListeners(refreshListener, pageListener, itemOpenListener, bookSelectListener, secondaryChannelCallback, itemActionListener, actionListener);
                    }
                    else if(fragment instanceof ActivateFragment) {
                        ((ActivateFragment) fragment).setRefreshListener(refreshListener);
                    }
                    else if(fragment instanceof WebUrlDetailFragment) {
                        ((WebUrlDetailFragment) fragment).setListeners(refreshListener, itemActionListener);
                    }
                }
            }
        }
    }
}
