/*
 * Checks how `PlaylistResult.parse` reads a stream status page: comma-separated fields, optionally
 * wrapped in html and body tags. Missing trailing fields default to 0 or an empty title, and text
 * without numbers or with a non-numeric field gives null.
 */
package com.mivorio.dev695794.app748930;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** How a stream's status page is read. */
public class StatusPageTest {

    @Test
    public void statusPageRules() {
        // Everything after the sixth comma is the title, so the title keeps its own comma.
        PlaylistResult online = PlaylistResult.parse("<html><body>3,1,7,32,5,128,Song, with comma</body></html>");
        assertEquals(3, online.currentListeners);
        assertEquals(1, online.online);
        assertEquals(7, online.peakListeners);
        assertEquals(32, online.maxListeners);
        assertEquals(5, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Song, with comma", online.getSongTitle());

        PlaylistResult offline = PlaylistResult.parse("<html><body>0,0,2,32,0,0,</body></html>");
        assertEquals(0, offline.online);
        assertEquals("", offline.getSongTitle());

        // A bare two-field line parses too, and the absent fields default.
        PlaylistResult shortPage = PlaylistResult.parse("1,1");
        assertEquals(1, shortPage.currentListeners);
        assertEquals(0, shortPage.bitrate);
        assertEquals("", shortPage.getSongTitle());

        assertNull(PlaylistResult.parse("<html><body>Not found</body></html>"));
        assertNull(PlaylistResult.parse("4,x,1"));
    }
}
