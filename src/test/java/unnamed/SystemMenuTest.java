/*
 * Drives the real MIDlet from the map into the system menu (scene 25) and its entries, into the
 * pause that follows hideNotify, and into the game-over scene 13. After each key press, the tests
 * check scene numbers, flags and save data through GameHarness reflection. Every test starts on
 * its own from GameHarness.toMap. openSystemMenu is the shared way in, and the menu's index is
 * then moved with DOWN and UP taps. settle is called after each key that switches scenes, before
 * the scene number is read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.settle;
import static unnamed.TitleMenuTest.shot;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The system menu (right soft key on the map, state 25), the pause after the canvas was hidden,
 * and the game-over screen, through the real MIDlet.
 */
public class SystemMenuTest {

    /**
     * Opens the menu from the map with the right soft key and requires the cursor on entry 0; the
     * later DOWN and UP taps count from that entry.
     */
    private static void openSystemMenu(GameHarness h) {
        h.tap(GameHarness.SOFT_RIGHT);
        settle(h);
        assertEquals("the system menu", 25, h.getInt("currentScene"));
        assertEquals("opens on 保存游戏", 0, h.getInt("systemMenuIndex"));
    }

    /**
     * The hero's map x, read from the player object; the pause test compares it before and after
     * holding RIGHT.
     */
    private static int playerX(GameHarness h) {
        return GameHarness.num(h.get("player"), "x");
    }

    @Test
    public void saveAsksBeforeOverwritingTheSave() {
        try (GameHarness h = GameHarness.toMap()) {
            // Precondition: no save exists after toMap, so each later hasSaveData result shows
            // which answer wrote one.
            assertFalse((Boolean) h.call("hasSaveData"));
            openSystemMenu(h);
            shot(h, "system-menu");
            h.tap(GameHarness.FIRE);
            assertTrue("保存游戏 asks first", h.getBoolean("saveDialog"));
            shot(h, "system-save-ask");
            // The right soft key answers no: the dialog closes, nothing is written and the menu
            // stays open.
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("saveDialog"));
            assertFalse("no: nothing saved", (Boolean) h.call("hasSaveData"));
            assertEquals(25, h.getInt("currentScene"));

            // Second try: the first FIRE raises the question again and the second confirms it,
            // writing the save and raising the blocking 保存成功 popup.
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            assertTrue("yes: saved", (Boolean) h.call("hasSaveData"));
            assertTrue("保存成功", h.getBoolean("popupBlocking"));
            // Once settled after the popup, the scene is the map, 10.
            settle(h);
            assertEquals("back on the map", 10, h.getInt("currentScene"));
            shot(h, "system-saved");
        }
    }

    @Test
    public void shopSettingsAndHelpOpenFromTheMenuAndComeBack() {
        try (GameHarness h = GameHarness.toMap()) {
            openSystemMenu(h);
            // 超级商店: the shop (state 30); its rows ask the billing stand-in (BillingTest).
            h.tap(GameHarness.DOWN);
            // One DOWN from entry 0 selects entry 1, the shop.
            h.tap(GameHarness.FIRE);
            settle(h);
            assertEquals("超级商店", 30, h.getInt("currentScene"));
            shot(h, "system-shop");
            // Its prices ("5000金") use the 12 px font, whose 0 is closed at the bottom (not an A).
            short[] zero = (short[]) h.call("getGlyph12", "0");
            // The glyph array is scanned in steps of two from each end, past zero entries, to the
            // first non-zero entry at the top and at the bottom; equal values there mean the
            // lowest inked row matches the highest.
            int top = 0, bottom = zero.length - 2;
            while (zero[top] == 0) top += 2;
            while (zero[bottom] == 0) bottom -= 2;
            assertEquals("0 closed at the bottom", zero[top], zero[bottom]);
            // FIRE on row 0; the only outcome checked is the menu's choice field becoming 2.
            h.tap(GameHarness.FIRE);
            assertEquals("row 0 reached the billing stand-in (5000 gold)", 2,
                    GameHarness.num(h.get("menu"), "choice"));
            h.tap(GameHarness.SOFT_RIGHT);
            settle(h);
            assertEquals(25, h.getInt("currentScene"));
            // Leaving the shop brings the menu back with its cursor on the entry it was opened
            // from.
            assertEquals("back on 超级商店", 1, h.getInt("systemMenuIndex"));

            // 游戏设置: the sound screen (state 7) toggles the sound and returns to the menu.
            h.tap(GameHarness.DOWN);
            assertEquals(2, h.getInt("systemMenuIndex"));
            h.tap(GameHarness.FIRE);
            settle(h);
            assertEquals(7, h.getInt("currentScene"));
            // One FIRE must leave the sound on, so it was off on entering this screen.
            h.tap(GameHarness.FIRE);
            assertTrue(h.getBoolean("soundEnabled"));
            h.waitFrames(1);
            shot(h, "system-sound");
            h.tap(GameHarness.SOFT_RIGHT);
            settle(h);
            assertEquals(25, h.getInt("currentScene"));

            // 游戏帮助: the help text (state 6), scrolling; back to the menu, then to the map.
            h.tap(GameHarness.DOWN);
            assertEquals(3, h.getInt("systemMenuIndex"));
            h.tap(GameHarness.FIRE);
            settle(h);
            assertEquals(6, h.getInt("currentScene"));
            // dialogY is the text's vertical position; it falls as the text scrolls up by itself,
            // so 15 frames without keys must lower it.
            int y = h.getInt("dialogY");
            h.waitFrames(15);
            assertTrue("the help scrolls", h.getInt("dialogY") < y);
            shot(h, "system-help");
            h.tap(GameHarness.SOFT_RIGHT);
            settle(h);
            assertEquals(25, h.getInt("currentScene"));
            // Leaving the help releases its lines.
            assertNull(h.get("dialogLines"));
            h.tap(GameHarness.SOFT_RIGHT);
            settle(h);
            assertEquals("right soft key leaves the menu", 10, h.getInt("currentScene"));
            assertEquals("the map is still loaded", 0, h.getInt("mapId"));
        }
    }

    @Test
    public void hidingTheCanvasPausesUntilTheRightSoftKey() {
        try (GameHarness h = GameHarness.toMap()) {
            Display display = Display.getDisplay(h.midlet());
            // Another screen (a call, a message) takes the display: the canvas gets hideNotify.
            display.setCurrent(new Form("call"));
            h.waitUntil("the pause", () -> h.getBoolean("paused"), 5000);
            // The canvas is made current again; this alone must not end the pause.
            display.setCurrent((Displayable) h.canvas());
            h.waitFrames(3);
            shot(h, "paused");
            assertTrue("still paused when the canvas is back", h.getBoolean("paused"));

            // While paused the world takes no keys.
            int x = playerX(h);
            // RIGHT is held for 6 frames, which moves the hero when not paused, as the end of this
            // test shows.
            h.press(GameHarness.RIGHT);
            h.waitFrames(6);
            h.release(GameHarness.RIGHT);
            h.waitFrames(1);
            assertEquals("the hero did not move", x, playerX(h));
            // FIRE does not end the pause either; only the right soft key does.
            h.tap(GameHarness.FIRE);
            assertTrue(h.getBoolean("paused"));

            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse("the right soft key resumes", h.getBoolean("paused"));
            h.waitFrames(3);
            // The key that resumes must not also open the system menu, which the right soft key
            // does on the map.
            assertEquals("and opens nothing else", 10, h.getInt("currentScene"));
            h.press(GameHarness.RIGHT);
            h.waitFrames(6);
            h.release(GameHarness.RIGHT);
            assertTrue("the hero walks again", playerX(h) > x);
        }
    }

    @Test
    public void gameOverReturnsToTheTitle() {
        try (GameHarness h = GameHarness.toMap()) {
            // Saving first means a save exists when the game ends, which decides where the title
            // cursor starts afterwards.
            h.call("saveGame");
            // The hero wears a weapon when the game ends.
            h.call("addEquipment", 2, false);
            // The equipment just added is the only item, at index 0; it is worn by setting weapon
            // and calling changeEquip.
            Object weapon = GameHarness.items(h.get("equipment"))[0];
            h.set("weapon", weapon);
            h.call("changeEquip", weapon, null);
            // Script command 21 is the game-over command (a lost battle of type 0 or 1 leads to
            // the same screen).
            h.call("dispatchCommand", (Object) new short[] {21});
            h.waitUntil("the game-over screen", () -> h.getInt("currentScene") == 13
                    && !h.getBoolean("switchingScene"), 20000);
            h.waitFrames(2);
            shot(h, "game-over");
            h.tap(GameHarness.FIRE);
            GameHarness.waitForTitle(h);
            assertNull("the game is dropped", h.get("hero"));
            assertEquals("the save is kept: cursor on 继续游戏", 1, h.getInt("titleCursor"));

            // Starting over from here asks before clearing that save, then clears it.
            h.tap(GameHarness.LEFT);
            h.tap(GameHarness.FIRE);
            assertTrue(h.getBoolean("optionSelected"));
            h.tap(GameHarness.FIRE);
            assertFalse("the save is cleared", (Boolean) h.call("hasSaveData"));
            h.waitUntil("the intro", () -> h.getInt("currentScene") == 100 && !h.getBoolean("switchingScene"), 30000);
            // introPage is set to 4, past page 3, the last one
            // newGamePlaysTheIntroPagesThenOpensTheFirstMap taps through, so the intro goes on to
            // the first map.
            h.set("introPage", 4);
            h.waitUntil("the first map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 30000);
            // The new hero wears no weapon and has no equipment, so nothing carries over from the
            // game that ended.
            assertNull("the new hero wears nothing", h.get("weapon"));
            assertEquals(0, GameHarness.num(h.get("equipment"), "size"));
        }
    }
}
