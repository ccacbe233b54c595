package com.lordavex;

import com.lordavex.activities.LoginActivityType1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void launcherOpensLoginWhenNoUserIsStored() {
        app.launch();
        assertTrue(app.current.getClass().getName(), app.current instanceof LoginActivityType1);
    }
}
