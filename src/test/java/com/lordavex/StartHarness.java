package com.lordavex;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: run with `mvn -B test -Dtest=StartHarness`. Starts the API server stand-in, launches the
 * app from its launcher intent, prints the visible texts of the screen that shows and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness {

    @Rule
    public final AppDriver app = new AppDriver();

    @Test
    public void start() throws Exception {
        app.launch();
        System.out.println("Screen: " + app.current.getClass().getName());
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        app.screenshot(png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
