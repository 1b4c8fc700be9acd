package com.prisatec.missionimpossibleringtones;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints what the screen then shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        assertNotNull(host.launch());
        System.out.println(host.describeScreen());
    }
}
