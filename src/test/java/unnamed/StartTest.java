package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Starts the real MIDlet and follows it from the splash logos through the sound prompt to the title. */
public class StartTest {
    @Test
    public void startsWithTheSplashThenAsksForSoundThenShowsTheTitle() {
        try (GameHarness h = GameHarness.start()) {
            assertNotNull(h.canvas());
            // The constructor schedules enter(1, 6): the splash (state 1) is current once it is loaded.
            h.waitUntil("the splash (state 1)", () -> h.getInt("currentScene") == 1, 10000);
            // One frame with the splash is seen before waiting for it to pass.
            h.waitFrames(1);
            // After its frames the splash switches to the sound prompt (state 2).
            h.waitUntil("the sound prompt (state 2)", () -> h.getInt("currentScene") == 2, 20000);
            // Two frames so that the prompt has been painted into the screenshot.
            h.waitFrames(2);
            h.screenshot(new File("target/screens/sound-prompt.png"));
            assertEquals(2, h.getInt("currentScene"));
            // Frames are counted, so the game loop is running.
            assertTrue(h.frames() > 0);

            // The left soft key turns the sound on and opens the title menu (its music plays);
            // the right soft key (off) is what GameHarness.toTitle uses.
            h.tap(GameHarness.SOFT_LEFT);
            GameHarness.waitForTitle(h);
            assertTrue("sound on", h.getBoolean("soundEnabled"));
            // Music 0 starts with the title once the sound is on.
            assertEquals("the title music", 0, h.getInt("currentMusic"));
            h.screenshot(new File("target/screens/title.png"));
        }
    }
}
