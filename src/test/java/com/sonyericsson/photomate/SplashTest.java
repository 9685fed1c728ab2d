/*
 * Launches the app without waiting for it to finish starting, presses the right soft key while the
 * splash is still filling, and waits until the app has quit.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {

    @Test
    public void rightSoftKeyOnTheFillingSplashQuits() throws Exception {
        Harness.launch(Harness.home("splash"), "en");
        Harness.waitFor(() -> PhotoMate.getInstance() != null && Harness.current() instanceof PhotoMate.SplashCanvas);
        PhotoMate app = PhotoMate.getInstance();
        // Progress below 175, the value a full start reaches, shows the key comes while loading is
        // still going on.
        assertTrue(app.splashProgress < 175);
        ((PhotoMate.SplashCanvas) Harness.current()).keyPressed(Harness.RIGHT_SOFT);
        Harness.waitFor(() -> Harness.quit(app));
    }
}
