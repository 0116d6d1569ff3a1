package com.bravano.vvportal.viewer.epub.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EpubPageMathTest {

    @Test
    public void singlePagesAreOnePerPagerItem() {
        assertEquals(0, EpubPageMath.getPhysicalPage(false, false, 5, 1));
        assertEquals(4, EpubPageMath.getPhysicalPage(false, true, 5, 5));
        assertArrayEquals(new int[]{3, 4}, EpubPageMath.getVirtualPages(false, true, 2));
    }

    @Test
    public void spreadsPairPagesAndShiftByOne() {
        // pairs (1,2) (3,4) (5,_): five pages need three items
        assertEquals(2, EpubPageMath.getPhysicalPage(true, false, 5, 5));
        assertEquals(1, EpubPageMath.getPhysicalPage(true, false, 5, 4));
        assertArrayEquals(new int[]{3, 4}, EpubPageMath.getVirtualPages(true, false, 1));
        // shifted: (_,1) (2,3) (4,5): the first item shows page 1 alone on the right
        assertArrayEquals(new int[]{0, 1}, EpubPageMath.getVirtualPages(true, true, 0));
        assertEquals(1, EpubPageMath.getPhysicalPage(true, true, 5, 3));
        assertEquals(2, EpubPageMath.getPhysicalPage(true, true, 5, 4));
        for (int item = 0; item < 3; item++) {
            for (int page : EpubPageMath.getVirtualPages(true, true, item)) {
                if (page >= 1 && page <= 5) {
                    assertEquals(item, EpubPageMath.getPhysicalPage(true, true, 5, page));
                }
            }
        }
    }

    @Test
    public void pagesOutsideTheWindowGoToTheNearestItem() {
        assertEquals(0, EpubPageMath.getPhysicalPage(true, false, 5, 0));
        assertEquals(2, EpubPageMath.getPhysicalPage(true, false, 5, 9));
        assertEquals(0, EpubPageMath.getPhysicalPage(false, false, 0, 0));
    }
}
