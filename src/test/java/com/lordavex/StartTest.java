/*
 * Checks that starting from the launcher intent, with no user stored, shows the login screen.
 */
package com.lordavex;

import com.lordavex.activities.LoginActivityType1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void launcherOpensLoginWhenNoUserIsStored() {
        app.launch();
        // On failure the message names the screen that opened instead.
        assertTrue(app.current.getClass().getName(), app.current instanceof LoginActivityType1);
    }
}
