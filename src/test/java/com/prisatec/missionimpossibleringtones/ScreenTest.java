package com.prisatec.missionimpossibleringtones;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen's jobs, run from the app's start as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AndroidHost host;
    private Audio444457 activity;

    @Before
    public void launch() {
        host = new AndroidHost();
        activity = host.launch();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void launchShowsTheTracksAndNoTrack() {
        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        assertEquals(3, list().getChildCount());
        assertEquals("Theme", ((TextView) list().getChildAt(0)).getText().toString());
        assertEquals("Briefing", ((TextView) list().getChildAt(2)).getText().toString());
        assertEquals("no track", AndroidHost.text(activity, R.id.track_title));
    }
}
