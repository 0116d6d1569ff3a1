package com.bravano.vvportal.viewer.epub.pagination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.model.Member;
import com.bravano.vvportal.viewer.epub.TestEpub;
import com.bravano.vvportal.viewer.epub.model.EpubPageData;
import com.bravano.vvportal.viewer.epub.state.EpubState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubPagerHolderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EpubPagerHolder holder;

    private EpubState open(boolean trial, int freeSections) throws Exception {
        VVPApplication.instance.member = new Member(7, 1, 0, 0, 0, "m7", "t", "reader", "reader", "", "", "", 0, 1, 0);
        EpubState state = new EpubState();
        state.bookPath = TestEpub.write(tmp.getRoot()).getPath();
        state.pageWidth = 480;
        state.pageHeight = 800;
        state.borderLeftRight = 20;
        state.borderTopBottom = 30;
        state.fontSize = 18;
        state.fontSizeFactor = 1;
        state.trialMode = trial;
        state.trialPageLimit = freeSections;
        holder = EpubPagerHolder.getInstance();
        holder.setReaderSettings(state);
        assertTrue(holder.open());
        return state;
    }

    @After
    public void release() {
        if (holder != null) {
            holder.release();
        }
    }

    @Test
    public void pagesAndContentsComeFromTheBook() throws Exception {
        EpubState state = open(false, 0);
        holder.loadToc();
        assertEquals(3, holder.getSectionSum());
        assertEquals(3, state.menuItems.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(TestEpub.TITLES[i], state.menuItems.get(i).title);
            assertEquals(i + 1, state.menuItems.get(i).pageNo);
        }

        int[] counts = new int[4];
        for (int section = 1; section <= 3; section++) {
            holder.loadSectionPageCount(section);
            counts[section] = holder.sectionStart(section).pageCount;
        }
        assertTrue(counts[2] > counts[3]);
        int total = holder.computeCachedPageTotal();
        assertEquals(counts[1] + counts[2] + counts[3], total);
        for (int page = 1; page <= total; page++) {
            assertEquals(page, holder.getAbsolutePageNumber(holder.positionAtAbsolutePage(page)));
        }

        // the loaded window numbers its pages across sections; each keeps its section's own page count
        holder.loadAround(holder.positionAtProgress(2, 0F), 3);
        EpubPageData second = holder.positionAtPageIndex(counts[1] + 1);
        assertEquals(2, second.section);
        assertEquals(1, second.page);
        assertEquals(counts[2], second.pageCount);
        assertEquals(counts[1] + 1, holder.getPageIndex(second));
        assertTrue(holder.getPageText(1).startsWith("Chapter One"));
    }

    @Test
    public void trialBookEndsAtItsFreeSections() throws Exception {
        open(true, 2);
        assertEquals(2, holder.getSectionSum());
        assertFalse(holder.isSectionInRange(3));

        EpubPageData end = holder.nextSectionStart(2);
        assertEquals(2, end.section);
        assertEquals(end.pageCount, end.page);
        holder.loadAround(end, 3);
        assertEquals(holder.getTotalPages(), holder.getLastPageIndex());
        assertTrue(holder.isLastPage(holder.positionAtPageIndex(holder.getLastPageIndex())));
    }
}
