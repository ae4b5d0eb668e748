package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.GameHarness.toTitle;

import org.junit.Test;

/**
 * The purchase paths of the real game against the billing stand-in (stubs/unnamed/Menu.java):
 * every request reaches the billing object and comes back "not bought", so nothing is granted
 * and the story gate holds; only a paid answer set by the test grants goods.
 */
public class BillingTest {

    /** Opens the super shop (state 30) the way the system menu does: cursor on row 0, enter(30, 4). */
    private static void openSuperShop(GameHarness h) {
        h.set("modeCursor", 0);
        h.call("enter", (byte) 30, 4);
        h.waitUntil("the super shop (state 30)", () -> h.getInt("currentScene") == 30 && !h.getBoolean("switchingScene"),
                10000);
        // Give the shop one painted frame before any key is pressed.
        h.waitFrames(1);
    }

    private static int menuField(GameHarness h, String name) {
        return ((Number) GameHarness.field(h.get("menu"), name)).intValue();
    }

    @Test
    public void superShopPurchasesComeBackNotBoughtAndGrantNothing() {
        try (GameHarness h = toTitle("FeeMode", "0")) {
            openSuperShop(h);
            int gold = h.getInt("gold");
            // Take a copy now, because get returns the game's own array. A purchase would change
            // that array in place, so comparing against the live array would always pass.
            int[] purchases = ((int[]) h.get("purchases")).clone();
            // Rows 0, 1, 3 and 4 request products 2 (5000 gold), 5 (flying dragon), 7 (40 dragon
            // fruit) and 4 (double experience); row 2 needs story progress 3.
            int[][] rows = {{0, 2}, {1, 5}, {3, 7}, {4, 4}};
            int row = 0;
            for (int[] r : rows) {
                // The cursor only moves down and the rows ascend, so DOWN taps from the last row
                // reach the next one and skip row 2.
                while (row < r[0]) {
                    h.tap(GameHarness.DOWN);
                    row++;
                }
                assertEquals("shop cursor", r[0], h.getInt("modeCursor"));
                // Clear choice and kind before each press so the asserts below see this row's
                // request, not the previous row's.
                GameHarness.setField(h.get("menu"), "choice", 0);
                GameHarness.setField(h.get("menu"), "kind", 0);
                h.tap(GameHarness.FIRE);
                assertEquals("product requested from row " + r[0], r[1], menuField(h, "choice"));
                assertEquals("answer for product " + r[1], 4, menuField(h, "kind"));
                assertEquals("gold after product " + r[1], gold, h.getInt("gold"));
                assertArrayEquals("purchases after product " + r[1], purchases, (int[]) h.get("purchases"));
                assertEquals(30, h.getInt("currentScene"));
                assertEquals(false, h.getBoolean("buyPending"));
            }
        }
    }

    @Test
    public void storyGateHoldsTheScriptForAnyFeeMode() {
        // FeeMode 2 would skip the gate if it were passed through; BillingConfig keeps it on.
        try (GameHarness h = toTitle("FeeMode", "2")) {
            short[] progress = (short[]) h.get("progress");
            int[] purchases = (int[]) h.get("purchases");
            progress[1] = 1;
            progress[2] = 0;
            // Set progress[4] to 1, unlike progress[2], so the last assert shows it was
            // overwritten.
            progress[4] = progress[1];
            // With the full game not bought, the gate has to stop the command.
            purchases[1] = 0;
            int command = h.getInt("commandIndex");
            // Command -1 only advances the script, so an advance would show that the gate let it run.
            h.call("dispatchCommand", (Object) new short[] {-1});
            assertEquals("the gated command did not run", command, h.getInt("commandIndex"));
            assertEquals("the full game was requested", 1, menuField(h, "choice"));
            assertEquals("and not bought", 4, menuField(h, "kind"));
            assertEquals("nothing bought", 0, purchases[1]);
            // The game's answer to "not bought": progress[4] takes progress[2] (the script goes on
            // down its unpaid path).
            assertEquals(0, progress[4]);
        }
    }

    @Test
    public void aPaidAnswerSetByTheTestGrantsProduct2sGold() {
        try (GameHarness h = toTitle("FeeMode", "0")) {
            // Go through gameClass because the test's own unnamed.Menu is a different class from
            // the one the game runs. The static is fresh for each harness.
            GameHarness.setField(h.gameClass("unnamed.Menu"), "answerKind", 3);
            openSuperShop(h);
            int gold = h.getInt("gold");
            h.tap(GameHarness.FIRE); // row 0: 5000 gold
            assertEquals(2, menuField(h, "choice"));
            assertEquals(gold + 5000, h.getInt("gold"));
        }
    }
}
