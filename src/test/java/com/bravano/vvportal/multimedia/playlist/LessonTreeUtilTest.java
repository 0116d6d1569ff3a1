package com.bravano.vvportal.multimedia.playlist;

import static org.junit.Assert.assertEquals;

import com.bravano.vvportal.multimedia.media.TrackItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LessonTreeUtilTest {

    // course_menu rows: folder 1 > folder 2 > lesson 3; folder 1 > lesson 4; lesson 5 at the top
    private static List<TrackItem> menu() {
        return new ArrayList<>(Arrays.asList(
                new TrackItem(9, 0, 1, "Unit 1", 0, 1, 1, 0, 0),
                new TrackItem(9, 1, 2, "Part A", 1, 1, 1, 0, 0),
                new TrackItem(9, 2, 3, "Greetings", 2, 1, 2, 31, 1),
                new TrackItem(9, 1, 4, "Numbers", 1, 2, 2, 32, 2),
                new TrackItem(9, 0, 5, "Review", 0, 2, 2, 33, 3)));
    }

    private static String titles(List<TrackItem> rows) {
        StringBuilder sb = new StringBuilder();
        for (TrackItem row : rows) sb.append(sb.length() == 0 ? "" : ",").append(row.title);
        return sb.toString();
    }

    @Test
    public void visibleRowsFollowExpandAndCollapse() {
        List<TrackItem> nodes = menu();
        assertEquals("Unit 1,Part A,Greetings,Numbers,Review", titles(LessonTreeUtil.buildTree(nodes)));

        nodes.get(1).setExpanded(false);
        assertEquals("Unit 1,Part A,Numbers,Review", titles(LessonTreeUtil.buildTree(nodes)));

        // collapsing a folder collapses its sub-folders too; expanding it again shows them collapsed
        nodes.get(1).setExpanded(true);
        nodes.get(0).setExpanded(false);
        assertEquals("Unit 1,Review", titles(LessonTreeUtil.buildTree(nodes)));
        nodes.get(0).setExpanded(true);
        assertEquals("Unit 1,Part A,Numbers,Review", titles(LessonTreeUtil.buildTree(nodes)));
    }

    @Test
    public void buildingAgainKeepsEachChildOnce() {
        List<TrackItem> nodes = menu();
        LessonTreeUtil.buildTree(nodes);
        LessonTreeUtil.buildTree(nodes);
        assertEquals(2, nodes.get(0).children.size());
        assertEquals(1, nodes.get(1).children.size());
        assertEquals(nodes.get(1), nodes.get(2).parent);
        assertEquals(true, nodes.get(4).isRoot());
    }
}
