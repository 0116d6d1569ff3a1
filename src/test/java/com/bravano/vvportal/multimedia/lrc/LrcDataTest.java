package com.bravano.vvportal.multimedia.lrc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LrcDataTest {

    @Test
    public void parsesTimedLinesInTimeOrder() {
        LrcData data = LrcData.parse(31, 5, "\uFEFF[ti:Greetings]\n[ar:Teacher]\n"
                + "[00:05.5]Hello\r\n"
                + "[00:01.20][01:02.345]Again\n"
                + "no time here\n"
                + "[00:10]\n", false);

        assertEquals(31, data.groupId);
        assertEquals(5, data.mediaId);
        assertEquals(4, data.lines.size());
        assertEquals(1200, data.lines.get(0).time);
        assertEquals("Again", data.lines.get(0).text);
        assertEquals(5500, data.lines.get(1).time);
        assertEquals("Hello", data.lines.get(1).text);
        assertEquals(10000, data.lines.get(2).time);
        assertEquals("", data.lines.get(2).text);
        assertEquals(62345, data.lines.get(3).time);
    }

    @Test
    public void offsetMovesLinesAndNeverBeforeZero() {
        LrcData earlier = LrcData.parse(1, 1, "[offset:+500]\n[00:00.20]a\n[00:03.00]b", false);
        assertEquals(0, earlier.lines.get(0).time);
        assertEquals(2500, earlier.lines.get(1).time);

        LrcData later = LrcData.parse(1, 1, "[offset:-250]\n[00:03.00]b", false);
        assertEquals(3250, later.lines.get(0).time);
    }

    @Test
    public void findsTheLineThatHasStarted() {
        LrcData data = LrcData.parse(1, 1, "[00:02.00]a\n[00:04.00]b\n[00:06.00]c", false);
        assertEquals(-1, data.findLine(1999));
        assertEquals(0, data.findLine(2000));
        assertEquals(0, data.findLine(3999));
        assertEquals(1, data.findLine(4000));
        assertEquals(2, data.findLine(600000));
        assertEquals(-1, LrcData.parse(1, 1, "", false).findLine(100));
    }
}
