package com.bravano.vvportal.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// the PDF reader's page and spread maths: the pager's spreads and the pages each shows
@RunWith(RobolectricTestRunner.class)
public class PageLayoutSpreadTest {

    @Test
    public void singlePagesMapOneSpreadPerPageAndClampToTheBook() {
        assertEquals(0, PageLayout.getSpreadIndex(false, true, false, 5, 1));
        assertEquals(4, PageLayout.getSpreadIndex(false, true, false, 5, 9));
        assertArrayEquals(new int[]{3, 4}, PageLayout.getSpreadPagePair(false, true, false, 2));
        assertFalse(PageLayout.isSpreadTargetValid(false, true, false, 5, 6));
    }

    @Test
    public void landscapeSpreadsPairPagesAndTheBookStartStandsAlone() {
        // spreads 1-2, 3-4, 5-6
        assertArrayEquals(new int[]{3, 4}, PageLayout.getSpreadPagePair(true, false, false, 1));
        assertEquals(1, PageLayout.getSpreadIndex(true, false, false, 6, 4));
        // book start alone on the right: spreads 0-1, 2-3, 4-5
        assertArrayEquals(new int[]{2, 3}, PageLayout.getSpreadPagePair(true, false, true, 1));
        assertEquals(1, PageLayout.getSpreadIndex(true, false, true, 6, 3));
        assertTrue(PageLayout.canMovePages(true, true, false, false, 6, 3));
        assertFalse(PageLayout.canMovePages(true, true, false, false, 6, 5));
    }
}
