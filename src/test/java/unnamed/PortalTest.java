package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/**
 * The "more games" portal (state 99, stand-in stubs/unnamed/MenuScreen.java) opened from the
 * title: the game's listener gets the chosen game's link to platformRequest and comes back to the
 * title. While the portal is current the game paints nothing, so keys here are pressed and released
 * without waiting for frames.
 */
public class PortalTest {

    /**
     * The portal is its own Displayable, so the current screen tells the portal apart from the
     * game canvas.
     */
    private static Displayable current(GameHarness h) {
        return Display.getDisplay(h.midlet()).getCurrent();
    }

    @Test
    public void downloadsTheChosenGameAndGoesBackToTheTitle() {
        try (GameHarness h = GameHarness.start("FeeMode", "0")) {
            h.waitUntil("the sound prompt (state 2)", () -> h.getInt("currentScene") == 2, 30000);
            h.tap(GameHarness.SOFT_RIGHT);
            h.waitUntil("the title menu", () -> h.getInt("currentScene") == 4 && !h.getBoolean("switchingScene")
                    && h.getInt("titleStep") >= 13, 30000);

            // Press and release are split by a wait for the portal. A tap would wait for frames
            // after the press, and none come once the portal is current.
            h.press(GameHarness.SOFT_RIGHT);
            h.waitUntil("the portal", () -> current(h).getClass().getName().equals("unnamed.MenuScreen"), 20000);
            h.release(GameHarness.SOFT_RIGHT);
            h.waitUntil("state 99", () -> h.getInt("currentScene") == 99, 10000);

            h.press(GameHarness.RIGHT);
            h.release(GameHarness.RIGHT);
            // selectedIndex is static on MenuScreen. One RIGHT moves it from 0 to 1.
            h.waitUntil("the second game chosen",
                    () -> ((Number) h.getStatic("unnamed.MenuScreen", "selectedIndex")).intValue() == 1, 5000);
            h.screenshot(new File("target/screens/portal.png"));
            h.press(GameHarness.FIRE);
            h.release(GameHarness.FIRE);
            h.waitUntil("a platform request", () -> !h.platformRequests().isEmpty(), 5000);
            List<String> urls = h.platformRequests();
            assertEquals(1, urls.size());
            // The trailing & keeps a longer id that starts the same way, such as RESOURCE_ID_10,
            // from passing.
            assertTrue(urls.get(0), urls.get(0).contains("resId=RESOURCE_ID_1&"));

            h.press(GameHarness.SOFT_RIGHT);
            h.release(GameHarness.SOFT_RIGHT);
            // The canvas must be current again before the title state means anything.
            h.waitUntil("the game canvas current again", () -> current(h) == h.canvas(), 5000);
            h.waitUntil("the title again", () -> h.getInt("currentScene") == 4 && !h.getBoolean("switchingScene"), 20000);
        }
    }
}
