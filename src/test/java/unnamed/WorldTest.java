package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The world map (state 10) of a new game, driven by keys: walking against the collision layer,
 * the camera, the exit to the second map, talking to the village elder (his scene script) and
 * the category menu of the left soft key. Map 0 (data/content.py): the hero starts at (120, 124);
 * trees fill the border; the elder stands at (168, 92); the path at the right edge of row 13 is
 * the touch exit to map 1, which puts the hero at (40, 220) facing right.
 */
public class WorldTest {

    static int px(GameHarness h) {
        // Read as Number, so the check holds whichever numeric type the field has.
        return ((Number) GameHarness.field(h.get("player"), "x")).intValue();
    }

    static int py(GameHarness h) {
        return ((Number) GameHarness.field(h.get("player"), "y")).intValue();
    }

    /** Holds a key until {@code until} holds or the hero has not moved for 4 frames. */
    static void walk(GameHarness h, int key, BooleanSupplier until) {
        h.press(key);
        try {
            int still = 0;
            // The cap of 200 frames ends the walk even if the hero keeps moving and the condition
            // never holds.
            for (int i = 0; i < 200 && still < 4 && !until.getAsBoolean(); i++) {
                int x = px(h), y = py(h);
                h.waitFrames(1);
                // Any movement resets the count. Only 4 frames in a row without a change in x or y
                // count as being blocked.
                still = x == px(h) && y == py(h) ? still + 1 : 0;
            }
        } finally {
            // Released in finally, so a failing supplier or harness call never leaves the key held
            // into later steps.
            h.release(key);
        }
        // Lets the last step and the key release take effect before the caller reads the position.
        h.waitFrames(2);
    }

    /** Texts queued in messageList (the "…按确认键继续" boxes), oldest first. */
    static List<String> queued(GameHarness h) {
        Object list = h.get("messageList");
        List<String> texts = new ArrayList<>();
        for (Object t : GameHarness.items(list)) {
            texts.add((String) GameHarness.field(t, "text"));
        }
        return texts;
    }

    /** The characters of the message box page on screen. */
    static String page(GameHarness h) {
        // Row 0 holds the page's text.
        return new String(((char[][]) h.get("messageChars"))[0]);
    }

    /** The camera eases half the gap a frame, so it comes to rest within a pixel of its goal. */
    static void cameraSettlesOn(GameHarness h, int x, int y) {
        // Twelve halvings shrink a gap of up to 480 px to under a pixel (480 / 4096).
        h.waitFrames(12);
        int cx = h.getInt("cameraX"), cy = h.getInt("cameraY");
        assertTrue("camera " + cx + "," + cy + " on " + x + "," + y, Math.abs(cx - x) <= 1 && Math.abs(cy - y) <= 1);
    }

    @Test
    public void theHeroWalksIsStoppedByTheCollisionLayerAndTheExitTakesHimToTheOtherMap() {
        try (GameHarness h = GameHarness.toMap()) {
            assertEquals(0, h.getInt("mapId"));
            assertEquals(120, px(h));
            assertEquals(124, py(h));
            // Row 7 is free up to the tree in column 29 (x 464): the 12 px wide body stops at x 458.
            walk(h, GameHarness.RIGHT, () -> false);
            // x is the body's centre: 464 - 12 / 2 = 458.
            assertEquals(458, px(h));
            assertEquals(124, py(h));
            // The camera centres the hero, kept inside the 480x320 map (x at most 160 - 1).
            cameraSettlesOn(h, 159, 4);
            h.screenshot(new File("target/screens/world-east.png"));
            // Down the free column 28 to the path of row 13, then right into the exit.
            walk(h, GameHarness.DOWN, () -> py(h) >= 220);
            assertEquals(220, py(h));
            cameraSettlesOn(h, 159, 79);
            walk(h, GameHarness.RIGHT, () -> h.getInt("mapId") == 1);
            // The map change completes over later frames. Positions are read only once state 10 is
            // back and no switch is in progress.
            h.waitUntil("map 1", () -> h.getInt("mapId") == 1 && h.getInt("currentScene") == 10
                    && !h.getBoolean("switchingScene"), 20000);
            h.waitFrames(5);
            assertEquals(40, px(h));
            assertEquals(220, py(h));
            assertEquals(3, ((Number) GameHarness.field(h.get("player"), "facing")).intValue());
            // Hero x 40 is left of the centre, so the camera is held at the map's left edge.
            cameraSettlesOn(h, 0, 79);
            h.screenshot(new File("target/screens/world-map1.png"));
            // On map 1 the hero walks again: west along row 13 is the way back.
            walk(h, GameHarness.UP, () -> py(h) <= 200);
            assertEquals(200, py(h));
        }
    }

    @Test
    public void onAMapNarrowerThanTheScreenTheCameraStaysAtItsLeftEdge() {
        try (GameHarness h = GameHarness.toMap()) {
            // Map 0 taken as 300 px wide (offsetX, its pixel width): the hero right of its middle.
            GameHarness.setField(h.get("player"), "x", 200);
            h.set("offsetX", 300);
            // The centred goal 200 - 160 = 40 is not used. The map is narrower than the 320 px
            // view, so x stays 0.
            cameraSettlesOn(h, 0, 4);
        }
    }

    @Test
    public void aRemovedSpriteLeavesTheOtherDynamicSpritesInPlace() {
        try (GameHarness h = GameHarness.toMap()) {
            int id = ((Number) GameHarness.field(h.get("player"), "id")).intValue();
            Object[] made = new Object[3];
            for (int i = 0; i < made.length; i++) {
                made[i] = h.call("createSprite", id, 0, true);
                // Each sprite must join before the next is made, and spriteCount is read only
                // after all three have joined.
                h.waitUntil("the sprite joins", () -> h.getInt("pendingSprites") == 0, 5000);
            }
            int count = h.getInt("spriteCount");
            GameHarness.invoke(made[0], "setFlag", 64, true); // removed on the next drawn frame
            h.waitUntil("the sprite is removed", () -> h.getInt("spriteCount") == count - 1, 5000);
            Object[] sprites = (Object[]) h.get("sprites");
            for (int i = 1; i < made.length; i++) {
                int slot = ((Number) GameHarness.field(made[i], "slot")).intValue();
                // After the removal every remaining sprite must report a slot below the new count.
                assertTrue("sprite " + i + " in use at slot " + slot, slot >= 0 && slot < count - 1);
                // Identity check: the slot must hold this same sprite object, not just some
                // sprite.
                assertTrue(sprites[slot] == made[i]);
            }
        }
    }

    @Test
    public void talkingToTheElderRunsHisScript() {
        try (GameHarness h = GameHarness.toMap()) {
            // Right to his column, then up until his body box stops the hero just below him.
            walk(h, GameHarness.RIGHT, () -> px(h) >= 168);
            walk(h, GameHarness.UP, () -> false);
            assertEquals(168, px(h));
            assertEquals(98, py(h));
            h.tap(GameHarness.FIRE);
            h.waitUntil("the elder's message", () -> h.getBoolean("messageActive"), 5000);
            assertTrue(h.getBoolean("scriptRunning"));
            assertEquals("村长", h.get("messageTitle"));
            // 63 characters: a first page of two lines, then the rest.
            int perPage = 2 * h.getInt("charsPerLine");
            String text = "你好，年轻的猎人！我是绿谷村的村长。最近村子附近常有野兽出没，大家都很担心。"
                    + "你来得正好！这些东西都送给你吧，在路上一定用得着。";
            assertEquals(text.substring(0, perPage), page(h));
            assertFalse(h.getBoolean("lastPage"));
            // The first FIRE on a page that is still typing completes it. Only a second FIRE turns
            // to the next page.
            h.tap(GameHarness.FIRE); // the whole page at once
            assertEquals(perPage, h.getInt("charIndex"));
            h.screenshot(new File("target/screens/world-elder-page1.png"));
            h.tap(GameHarness.FIRE); // next page
            assertEquals(text.substring(perPage), page(h));
            assertTrue(h.getBoolean("lastPage"));
            assertTrue(h.getBoolean("messageActive"));
            // As on the first page, one tap completes the page and the next closes the box.
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE); // closes the box; the task update follows as a subtitle
            h.waitUntil("the task subtitle", () -> h.getBoolean("popupBlocking"), 5000);
            assertFalse(h.getBoolean("messageActive"));
            assertEquals("任务更新,0键查看。", h.get("subtitleText"));
            assertEquals("听村长的话，去东边的草原看看。", h.get("taskHint"));
            h.screenshot(new File("target/screens/world-elder-task.png"));
            h.tap(GameHarness.FIRE);
            h.waitUntil("the hint", () -> h.getBoolean("hintOn"), 5000);
            assertArrayEquals(new String[] {"按0键可以随时查看当前任务。", "按左软键打开菜单。"}, (String[]) h.get("hintLines"));
            h.screenshot(new File("target/screens/world-elder-hint.png"));
            // 22 frames rather than 20, so the FIRE is not sent before the hint accepts keys.
            h.waitFrames(22); // the hint takes a key after 20 frames
            h.tap(GameHarness.FIRE);
            // Then, one box at a time: the op-25 reward (gold and experience, with the level-up),
            // the new skill, pet and mount, the goods and equipment subtitles, and his next words;
            // his shop (state 19) opens after them.
            List<String> shown = new ArrayList<>();
            // A wall-clock limit, so a script that never reaches the shop fails instead of tapping
            // forever.
            long end = System.currentTimeMillis() + 30000;
            while (h.getInt("currentScene") == 10) {
                String now = !queued(h).isEmpty() ? queued(h).get(0)
                        : h.getBoolean("popupBlocking") ? (String) h.get("subtitleText")
                        : h.getBoolean("messageActive") ? page(h) : null;
                // A box stays on screen over several FIRE taps while it types out, so a text is
                // recorded only when it differs from the last one.
                if (now != null && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
                    shown.add(now);
                    if (now.startsWith("获得金钱")) {
                        h.screenshot(new File("target/screens/world-elder-reward.png"));
                    }
                }
                h.tap(GameHarness.FIRE);
                assertTrue("the shop opens", System.currentTimeMillis() < end);
            }
            assertEquals(Arrays.asList("获得金钱500", "获得经验30", "狼牙等级提升到3", "获得闪电球", "获得咕噜牛", "获得霸王龙",
                    "获得捕宠网×5", "获得骨矛", "缺什么就在我这里买吧。"), shown);
            assertEquals(500, h.getInt("gold"));
            assertEquals(14, ((short[]) h.get("progress"))[0]);
            assertEquals(1, ((Number) GameHarness.field(h.get("pets"), "size")).intValue());
            assertEquals(1, ((Number) GameHarness.field(h.get("mounts"), "size")).intValue());
            assertEquals(1, ((Number) GameHarness.field(h.get("equipment"), "size")).intValue());
            assertEquals(-1, h.getInt("markerX")); // the marker over him is gone
            h.waitUntil("the shop", () -> h.getInt("currentScene") == 19 && !h.getBoolean("switchingScene"), 5000);
            h.tap(GameHarness.SOFT_RIGHT); // leave the shop: the script goes on
            h.waitUntil("his last words", () -> h.getInt("currentScene") == 10 && h.getBoolean("messageActive"), 5000);
            assertEquals("附近有野猪出没，去教训它一下吧！", page(h));
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            // The fight (op 23); attacking with FIRE until it is over brings the hero back.
            h.waitUntil("the battle", () -> h.getInt("currentScene") == 28, 10000);
            end = System.currentTimeMillis() + 90000;
            // Waits for the switch to finish as well, because state 10 is already set while it is
            // still in progress.
            while (h.getInt("currentScene") != 10 || h.getBoolean("switchingScene")) {
                h.tap(GameHarness.FIRE);
                assertTrue("the battle ends", System.currentTimeMillis() < end);
            }
            h.waitFrames(5);
            assertFalse(h.getBoolean("scriptRunning"));
            // Key 0 on the map shows the task.
            h.tap('0');
            assertTrue(h.getBoolean("messageActive"));
            assertEquals("任务提示", h.get("messageTitle"));
            h.waitFrames(40);
            assertEquals("听村长的话，去东边的草原看看。", page(h));
            h.screenshot(new File("target/screens/world-task-key0.png"));
        }
    }

    @Test
    public void aDragonFruitBurstOnTheWildAnimalGrantsItsRewardsWithoutABattle() {
        try (GameHarness h = GameHarness.toMap()) {
            // Put into map 0's exit (touch area around (472, 220)), the hero is taken to map 1.
            GameHarness.setField(h.get("player"), "y", 220);
            GameHarness.setField(h.get("player"), "x", 472);
            h.waitUntil("map 1", () -> h.getInt("mapId") == 1 && h.getInt("currentScene") == 10
                    && !h.getBoolean("switchingScene"), 20000);
            h.set("commandPending", true);
            // The cast passes the array as the single argument.
            h.call("executeCommand", (Object) new short[] {19, 1}); // onto the flying dragon
            h.waitUntil("the dragon swapped in", () -> !h.getBoolean("mountChanged"), 5000);
            // Map 1's wild animal (entity 2) stands at (360, 76), talk area (-26, -30, 26, 16); its script is
            // one op 23 (monster kind 1, level 3). The dragon goes 36 px right of it and turns to it, close
            // enough that FIRE would talk to it (the point 12 px ahead is in its area).
            GameHarness.setField(h.get("player"), "y", 76);
            // 396 is 360 + 36. Facing left, the point 12 px ahead is x 384, 24 px right of the
            // animal and inside the area's right bound of 26.
            GameHarness.setField(h.get("player"), "x", 396);
            // One LEFT tap turns the hero without leaving the talk area; facing 2 is left, where 3
            // was right on arrival at map 1.
            h.tap(GameHarness.LEFT);
            assertEquals(2, ((Number) GameHarness.field(h.get("player"), "facing")).intValue());
            h.call("addItem", 8, false, 1);
            Object hero = h.get("hero");
            int gold = h.getInt("gold");
            int exp = ((Number) GameHarness.field(hero, "exp")).intValue();
            // A one-element array, so the lambda can set it. Every poll ORs into it, so a battle
            // that starts and ends between two checks is still caught.
            boolean[] battle = {false};
            h.tap('1');
            h.waitUntil("the burst ended", () -> {
                battle[0] |= h.getInt("currentScene") == 28;
                return h.get("projectileSprite") == null;
            }, 10000);
            // 获得奖励: 3 * 4 / 5 + 10 gold, 3 / 2 + 5 experience.
            assertTrue(h.getBoolean("rewardShowing"));
            assertTrue(h.getBoolean("animating"));
            assertEquals(gold + 12, h.getInt("gold"));
            assertEquals(exp + 6, ((Number) GameHarness.field(hero, "exp")).intValue());
            h.waitFrames(2);
            h.screenshot(new File("target/screens/world-fruit-reward.png"));
            long end = System.currentTimeMillis() + 10000;
            while (h.getBoolean("rewardShowing")) {
                h.tap(GameHarness.FIRE);
                battle[0] |= h.getInt("currentScene") == 28;
                assertTrue("the reward pages end", System.currentTimeMillis() < end);
            }
            // The FIRE that closed the panel did not also talk to the animal.
            h.waitFrames(5);
            battle[0] |= h.getInt("currentScene") == 28;
            assertFalse(h.getBoolean("animating"));
            assertFalse(h.getBoolean("scriptRunning"));
            assertEquals(10, h.getInt("currentScene"));
            assertFalse(h.getBoolean("switchingScene"));
            assertFalse("no battle", battle[0]);
        }
    }

    /** In the category menu (state 15): moves the cursor with DOWN to {@code row} and picks it. */
    static void pick(GameHarness h, int row) {
        // Five rows that wrap, so at most 4 DOWN taps reach any row. The limit of 5 only keeps a
        // stuck cursor from looping forever.
        for (int i = 0; i < 5 && h.getInt("menuCursor") != row; i++) {
            h.tap(GameHarness.DOWN);
        }
        assertEquals(row, h.getInt("menuCursor"));
        h.tap(GameHarness.FIRE);
    }

    static void waitScene(GameHarness h, int scene) {
        h.waitUntil("state " + scene, () -> h.getInt("currentScene") == scene && !h.getBoolean("switchingScene"), 10000);
        h.waitFrames(2);
    }

    /** Picks a row that the story has not opened: a message box, and the menu stays. */
    static void notYet(GameHarness h, int row) {
        pick(h, row);
        assertEquals(Arrays.asList("此功能稍后开启"), queued(h));
        // The locked row leaves the menu open. One FIRE dismisses the box and empties the queue.
        assertEquals(15, h.getInt("currentScene"));
        h.tap(GameHarness.FIRE);
        assertTrue(queued(h).isEmpty());
    }

    @Test
    public void theCategoryMenuShowsTheHeroAndTheBagAndOpensFeaturesWithTheStory() {
        try (GameHarness h = GameHarness.toMap()) {
            short[] progress = (short[]) h.get("progress");
            // A new game starts at stage 0, below every gate in the loop further down.
            assertEquals(0, progress[0]);
            h.tap(GameHarness.SOFT_LEFT);
            waitScene(h, 15);
            assertEquals(0, h.getInt("menuCursor"));
            h.screenshot(new File("target/screens/menu.png"));
            // 人物: the hero's panel; LEFT/RIGHT switch the armour / weapon slot, FIRE lists the
            // free pieces for it (a new game has none).
            pick(h, 0);
            waitScene(h, 16);
            h.screenshot(new File("target/screens/menu-hero.png"));
            assertEquals(0, h.getInt("equipSide"));
            h.tap(GameHarness.RIGHT);
            assertEquals(1, h.getInt("equipSide"));
            h.tap(GameHarness.FIRE);
            assertEquals(Arrays.asList("无可用装备。"), queued(h));
            h.tap(GameHarness.FIRE);
            // With a stone axe (weapon, slot 0, attack +8) in hand, FIRE on slot 0 opens the
            // chooser, and its first option puts the axe on.
            h.call("addEquipment", 0, false);
            Object hero = h.get("hero");
            int attack = ((Number) GameHarness.field(hero, "attack")).intValue();
            h.tap(GameHarness.LEFT);
            assertEquals(0, h.getInt("equipSide"));
            h.tap(GameHarness.FIRE);
            // The chooser uses state 19, the same state as the bag and the shop.
            waitScene(h, 19);
            h.tap(GameHarness.FIRE); // its options: 使用 (put on) / 卖出 / 取消
            assertTrue(h.getBoolean("confirmMenu"));
            assertEquals(0, h.getInt("optionIndex"));
            h.screenshot(new File("target/screens/menu-hero-chooser.png"));
            h.tap(GameHarness.FIRE);
            Object axe = h.get("weapon");
            assertEquals("石斧", GameHarness.field(axe, "name"));
            assertTrue((Boolean) GameHarness.field(axe, "equipped"));
            assertEquals(attack + 8, ((Number) GameHarness.field(hero, "attack")).intValue());
            h.tap(GameHarness.SOFT_RIGHT); // back to the panel, then to the menu
            waitScene(h, 16);
            h.screenshot(new File("target/screens/menu-hero-equipped.png"));
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
            // 宠物 and 坐骑 are not open at the start of the story.
            notYet(h, 1);
            notYet(h, 2);
            // 背包: the bag grid, with the goods a new game gives.
            pick(h, 3);
            waitScene(h, 19);
            h.screenshot(new File("target/screens/menu-bag.png"));
            assertEquals(9, ((Number) GameHarness.field(h.get("bag"), "count")).intValue());
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
            notYet(h, 4);
            // From the last row, 4, DOWN goes back to row 0.
            h.tap(GameHarness.DOWN); // wraps to the top
            assertEquals(0, h.getInt("menuCursor"));
            // Each feature opens at its story stage: pets at 3, mounts at 14, marriage at 22.
            int[][] gates = {{1, 3, 17}, {2, 14, 18}, {4, 22, 39}};
            for (int[] g : gates) {
                // One stage below the gate the row must still be locked, and at the gate it must
                // open. Together these pin the gate to exactly g[1].
                progress[0] = (short) (g[1] - 1);
                notYet(h, g[0]);
                progress[0] = (short) g[1];
                pick(h, g[0]);
                waitScene(h, g[2]);
                h.screenshot(new File("target/screens/menu-" + g[2] + ".png"));
                h.tap(GameHarness.SOFT_RIGHT);
                waitScene(h, 15);
                // Leaving a feature returns to the menu with the cursor still on its row.
                assertEquals(g[0], h.getInt("menuCursor"));
            }
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 10);
        }
    }
}
