/*
 * Runs the real MIDlet through the title menu (scene 4) and each entry: new game with its four
 * intro pages, continue from a save, sound, help and about, the game centre, and exit. It also
 * checks the key-code mapping, and that every field saveGame writes reads back the same after
 * loading. Most tests start from GameHarness.toTitle or toMap and read or set game fields by name
 * through the harness. savedFields turns the saved state into text lines, so the state right after
 * saving and the state after loading compare as one string. The two tests that end the MIDlet stop
 * its game thread with endGameThread before the harness closes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.closeScript;
import static unnamed.GameHarness.items;
import static unnamed.GameHarness.num;
import static unnamed.GameHarness.settle;
import static unnamed.GameHarness.toMap;
import static unnamed.GameHarness.toTitle;
import static unnamed.GameHarness.waitForTitle;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The title menu (state 4) and what each of its entries leads to, through the real MIDlet; plus
 * the rules they rest on: the key mapping and the save record read back by 继续游戏.
 */
public class TitleMenuTest {

    // ---- shared helpers (SystemMenuTest uses them too; the routes are in GameHarness) ---------

    static boolean ended(GameHarness h) {
        // A MIDlet counts as ended once MIDletBridge has no context for it.
        return MIDletBridge.getMIDletContext(h.midlet()) == null;
    }

    /**
     * After the MIDlet has ended from inside the loop (QQ游戏中心), the game thread is still in
     * serviceRepaints of the dead display; MicroEmulator interrupts it 5 s later, and with the quit
     * flag that GameHarness.close sets it would then end its loop and call exitGame, which would
     * end whatever MIDlet the next test runs. So the thread is ended here, inside this test.
     */
    static void endGameThread(GameHarness h) throws InterruptedException {
        // The flag is set here, inside this test, so the interrupted loop ends now instead of
        // later, when another test's MIDlet runs.
        h.set("quitRequested", true);
        // The game thread is found by its stack: each thread with GameCanvas.run on it is
        // interrupted and given up to 5 s to finish, and one still alive fails the test.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("run")) {
                    t.getKey().interrupt();
                    t.getKey().join(5000);
                    assertFalse("the game thread has ended", t.getKey().isAlive());
                }
            }
        }
    }

    /**
     * Writes a PNG under target/screens with the given name; SystemMenuTest uses it too.
     */
    static void shot(GameHarness h, String name) {
        h.screenshot(new File("target/screens/" + name + ".png"));
    }

    // ---- key mapping ---------------------------------------------------------------------------

    @Test
    public void everyPhysicalKeyMapsToItsBit() throws Throwable {
        try (GameHarness h = GameHarness.start()) {
            // {key code, bit}: digits and their QWERTY letter twins, * and #, the device's game
            // actions (arrows -1..-4, select -5), soft keys (±6/±22 left, ±7/±21 right, ±20 select).
            int[][] keys = {
                {'4', 1}, {'f', 1}, {'6', 2}, {'h', 2}, {'2', 4}, {'t', 4}, {'8', 8}, {'b', 8},
                {'5', 16}, {'g', 16}, {'1', 4096}, {'r', 4096}, {'3', 8192}, {'y', 8192},
                {'7', 16384}, {'v', 16384}, {'9', 32768}, {'n', 32768}, {'0', 65536}, {'m', 65536},
                {'*', 524288}, {'#', 1048576},
                {GameHarness.LEFT, 1}, {GameHarness.RIGHT, 2}, {GameHarness.UP, 4}, {GameHarness.DOWN, 8},
                {GameHarness.FIRE, 16}, {-20, 16}, {20, 16},
                {GameHarness.SOFT_LEFT, 32}, {6, 32}, {-22, 32}, {22, 32},
                {GameHarness.SOFT_RIGHT, 64}, {7, 64}, {-21, 64}, {21, 64},
                {'x', 0}, {'a', 0}, {-100, 0},
            };
            // A method handle: Method.invoke fails after 15 calls on classes of the MIDlet loader.
            Method m = h.canvas().getClass().getDeclaredMethod("mapKeyCode", int.class);
            // Needed because mapKeyCode is not public; the handle is then bound to the canvas, so
            // each call passes only the key code.
            m.setAccessible(true);
            MethodHandle mapKeyCode = MethodHandles.lookup().unreflect(m).bindTo(h.canvas());
            for (int[] k : keys) {
                // The (int) cast fixes the call's return type to int; codes not mapped, such as
                // 'x', 'a' and -100, must give 0.
                assertEquals("key code " + k[0], k[1], (int) mapKeyCode.invoke(k[0]));
            }
        }
    }

    // ---- 开始游戏 / 继续游戏 ----------------------------------------------------------------------

    @Test
    public void newGamePlaysTheIntroPagesThenOpensTheFirstMap() {
        try (GameHarness h = toTitle()) {
            // With no save the cursor starts on entry 0.
            assertEquals("no save: the cursor starts on 开始游戏", 0, h.getInt("titleCursor"));
            // 继续游戏 without a save only says so.
            h.tap(GameHarness.RIGHT);
            // One RIGHT reaches entry 1, 继续游戏; with no save, FIRE only raises a blocking notice,
            // and the scene stays 4 two frames later.
            h.tap(GameHarness.FIRE);
            assertTrue("the no-save notice", h.getBoolean("popupBlocking"));
            shot(h, "title-no-save");
            h.waitFrames(2);
            assertEquals(4, h.getInt("currentScene"));
            // The notice closes without a key; up to 20 s are allowed.
            h.waitUntil("the notice closes", () -> !h.getBoolean("popupBlocking"), 20000);

            h.tap(GameHarness.LEFT);
            h.tap(GameHarness.FIRE);
            // Scene 100 is the intro; switchingScene false means the switch has finished.
            h.waitUntil("the intro", () -> h.getInt("currentScene") == 100 && !h.getBoolean("switchingScene"), 30000);
            for (int page = 0; page < 4; page++) {
                assertEquals(page, h.getInt("introPage"));
                // The early-press check runs only when the page is caught while fadeLevel is still
                // above 100; fadeLevel 1 is taken as fully shown.
                if (h.getInt("fadeLevel") > 100) {
                    h.tap(GameHarness.FIRE); // pressed while the page still fades in
                    assertEquals("a page turns only after its fade", page, h.getInt("introPage"));
                }
                h.waitUntil("page " + page + " shown", () -> h.getInt("fadeLevel") == 1, 20000);
                h.waitFrames(1);
                shot(h, "intro-" + page);
                // The FIRE on page 3 leaves the intro for the first map.
                h.tap(GameHarness.FIRE);
            }
            h.waitUntil("the first map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 30000);
            h.waitFrames(5);
            shot(h, "first-map");
            // A new game starts on map 0 with a level 1 hero and no gold.
            assertEquals(0, h.getInt("mapId"));
            Object hero = h.get("hero");
            assertNotNull(hero);
            assertEquals(1, num(hero, "level"));
            assertEquals(0, h.getInt("gold"));
            assertEquals(4, num(h.get("player"), "id")); // the hero's sprite (mountType 4: none)
            // The first map starts a script at once; closeScript ends it before the test finishes.
            assertTrue("the welcome script talks", h.getBoolean("scriptRunning"));
            closeScript(h);
        }
    }

    /**
     * Joins the id of each object in a list into one string, each id preceded by a space; for
     * example, ids 3 and 7 give " 3 7".
     */
    private static String ids(Object statusList) {
        StringBuilder s = new StringBuilder();
        for (Object o : items(statusList)) {
            s.append(' ').append(num(o, "id"));
        }
        return s.toString();
    }

    /** The fields saveGame writes, read from the live game objects (and what they decide). */
    private static List<String> savedFields(GameHarness h) {
        // Each line labels its values, so a mismatch in the final comparison shows which part of
        // the save differs.
        List<String> f = new ArrayList<>();
        Object player = h.get("player");
        f.add("map " + h.get("mapId") + " at " + num(player, "x") + "," + num(player, "y"));
        f.add("gold " + h.get("gold") + " petCapacity " + h.get("petCapacity") + " mountType " + h.get("mountType")
                + " riding " + h.get("riding"));
        Object hero = h.get("hero");
        f.add("hero sprite " + num(hero, "spriteId") + " level " + num(hero, "level") + " exp " + num(hero, "exp")
                + " hp " + num(hero, "hp") + "/" + num(hero, "maxHp") + " mana " + num(hero, "mana") + "/"
                + num(hero, "maxMana") + " attack " + num(hero, "attack") + " defense " + num(hero, "defense")
                + " skills" + ids(GameHarness.field(hero, "skills")));
        Object bag = h.get("bag");
        Object[] goods = (Object[]) GameHarness.field(bag, "items");
        StringBuilder b = new StringBuilder("bag");
        // Only the first count slots of the bag array are read; slots past count are not part of
        // the bag.
        for (int i = 0; i < num(bag, "count"); i++) {
            b.append(' ').append(num(goods[i], "id")).append('x').append(num(goods[i], "count"));
        }
        f.add(b.toString());
        f.add("task " + h.get("taskHint") + " equipSerial " + h.get("equipSerial"));
        for (Object e : items(h.get("equipment"))) {
            f.add("equipment " + num(e, "templateId") + " id " + num(e, "id") + " equipped "
                    + GameHarness.field(e, "equipped") + " slot " + num(e, "slot"));
        }
        // Worn items are shown by template and id, so the comparison tells two items of the same
        // template apart.
        for (String worn : new String[] {"weapon", "armor"}) {
            Object e = h.get(worn);
            f.add(worn + " " + (e == null ? "none" : num(e, "templateId") + " id " + num(e, "id")));
        }
        for (Object m : items(h.get("mounts"))) {
            f.add("mount " + num(m, "id") + " level " + num(m, "level") + " exp " + num(m, "exp") + "/" + num(m, "expMax")
                    + " equipped " + GameHarness.field(m, "equipped"));
        }
        for (Object p : items(h.get("pets"))) {
            f.add("pet " + num(p, "kind") + " level " + num(p, "level") + " gender " + num(p, "gender") + " exp "
                    + num(p, "exp") + " growth " + num(p, "growth") + " loyalty " + num(p, "loyalty") + " grade "
                    + num(p, "grade") + " stage " + num(p, "stage") + " breed " + num(p, "breedLevel") + " active "
                    + GameHarness.field(p, "active") + " skills" + ids(GameHarness.field(p, "skills")) + " talents"
                    + ids(GameHarness.field(p, "petSkills")));
        }
        // The whole progress array is compared, so every slot, including the negative value in
        // slot 399, must come back.
        f.add("progress " + Arrays.toString((short[]) h.get("progress")));
        // Only purchase slot 8 is part of the comparison.
        f.add("purchase 8 " + ((int[]) h.get("purchases"))[8]);
        return f;
    }

    @Test
    public void continueRestoresEverythingTheSaveHolds() {
        // Every part of the save below is given a value other than a new game's, so a part that
        // saving or loading drops shows up as a difference.
        try (GameHarness h = toMap()) {
            // A game with something in every part of the save: walk a little, then add gold,
            // levels, a skill, goods, equipment (worn), mounts, pets and story flags.
            h.press(GameHarness.DOWN);
            h.waitFrames(6);
            h.release(GameHarness.DOWN);
            h.waitFrames(2);
            h.call("addMoney", 12345, false);
            h.call("addLevel", 0, 2);
            h.call("addSkill", 4, false);
            h.call("addItem", 1, false, 7);
            h.call("addItem", 4, false, 3);
            h.call("addEquipment", 2, false); // 骨矛 (weapon: attack, life)
            h.call("addEquipment", 3, false); // 骨甲 (armour: defence, magic)
            // The third item stays unworn, so the save holds both worn and unworn equipment.
            h.call("addEquipment", 0, false);
            Object[] equipment = items(h.get("equipment"));
            Object weapon = equipment[0];
            Object armor = equipment[1];
            h.set("weapon", weapon);
            h.call("changeEquip", weapon, null);
            h.set("armor", armor);
            h.call("changeEquip", armor, null);
            Object hero = h.get("hero");
            // hp is set after the worn items changed maxHp, so it stays at the full value that
            // includes them.
            GameHarness.setField(hero, "hp", num(hero, "maxHp")); // full, as after a level-up
            // above what the hero has without the armour's magic (the loader once cut it to that)
            GameHarness.setField(hero, "mana", num(hero, "maxMana") - 3);
            GameHarness.setField(hero, "exp", 17);
            h.call("addMount", 0, false);
            h.call("addMount", 2, false);
            // The second mount is made the ridden one: its level, exp and equipped flag are set
            // directly, and mountType, the hero sprite and riding follow its type.
            Object mount = items(h.get("mounts"))[1];
            GameHarness.setField(mount, "level", 3);
            GameHarness.setField(mount, "expMax", 80);
            GameHarness.setField(mount, "exp", 11);
            GameHarness.setField(mount, "equipped", true);
            h.set("mountType", num(mount, "type"));
            h.call("setHeroSprite", num(mount, "type")); // the hero's battle look follows the mount
            h.set("riding", true);
            h.call("addPet", 0, false, 3);
            h.call("addPet", 14, false, 6);
            // The second pet is made active with non-default values, so each pet field in
            // savedFields differs from its defaults.
            Object pet = items(h.get("pets"))[1];
            GameHarness.setField(pet, "active", true);
            GameHarness.setField(pet, "exp", 23);
            GameHarness.setField(pet, "growth", 7);
            GameHarness.setField(pet, "loyalty", 88);
            GameHarness.setField(pet, "grade", 3);
            GameHarness.setField(pet, "stage", 2);
            GameHarness.setField(pet, "breedLevel", 2);
            // Adds passive effect 5 to the pet's talent list, so the saved talents line is not
            // empty.
            GameHarness.invoke(GameHarness.field(pet, "petSkills"), "add",
                    ((Object[]) h.get("passiveEffects"))[5]);
            h.set("petCapacity", 10);
            h.set("taskHint", "测试任务");
            short[] progress = (short[]) h.get("progress");
            // Slots 0, 30 and 399 get distinct values, one of them negative.
            progress[0] = 14;
            progress[30] = 2;
            progress[399] = -7;
            ((int[]) h.get("purchases"))[8] = 1;

            // The expected lines are read right after saveGame, from the same live objects.
            h.call("saveGame");
            List<String> saved = savedFields(h);

            // Change what the save holds (mount levels live in the shared mount table).
            h.set("gold", 1);
            h.set("taskHint", "");
            Arrays.fill(progress, (short) 3);
            ((int[]) h.get("purchases"))[8] = 0;
            GameHarness.setField(mount, "level", 1);
            GameHarness.setField(items(h.get("mounts"))[0], "exp", 9);

            // Back to the title through the system menu: 回主菜单 asks first.
            h.tap(GameHarness.SOFT_RIGHT);
            settle(h);
            assertEquals(25, h.getInt("currentScene"));
            // UP from entry 0 gives 4, so the menu's entries are 0 to 4.
            h.tap(GameHarness.UP); // wraps from 保存游戏 to 回主菜单
            assertEquals(4, h.getInt("systemMenuIndex"));
            h.tap(GameHarness.FIRE);
            assertTrue("回主菜单 asks first", h.getBoolean("exitDialog"));
            shot(h, "system-back-to-title");
            // The right soft key answers no here too.
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("exitDialog"));
            assertEquals("no: still in the menu", 25, h.getInt("currentScene"));
            // The first FIRE raises the question again and the second answers yes, dropping the
            // game.
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            waitForTitle(h);
            assertNull("the game is dropped", h.get("hero"));
            // With a save, the cursor starts on entry 1.
            assertEquals("a save exists: the cursor starts on 继续游戏", 1, h.getInt("titleCursor"));

            // 开始游戏 over a save asks before clearing it; the right soft key keeps it.
            h.tap(GameHarness.LEFT);
            h.tap(GameHarness.FIRE);
            assertTrue("new game asks before clearing the save", h.getBoolean("optionSelected"));
            h.waitFrames(1);
            shot(h, "title-clear-save");
            // Declining clears nothing and stays on the title.
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("optionSelected"));
            assertEquals(4, h.getInt("currentScene"));
            assertTrue("the save is kept", (Boolean) h.call("hasSaveData"));

            // 继续游戏 loads it with the game's own loader.
            h.tap(GameHarness.RIGHT);
            h.tap(GameHarness.FIRE);
            h.waitUntil("the saved map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 30000);
            h.waitFrames(3);
            shot(h, "continued");
            // Joining with newlines makes a failure print the whole save, line by line, on both
            // sides.
            assertEquals(String.join("\n", saved), String.join("\n", savedFields(h)));
            // Sprite id 6 follows from the restored mountType and riding flag.
            assertEquals("the dragon carries the hero", 6, num(h.get("player"), "id"));
        }
    }

    // ---- 声音 / 帮助 / 关于 -------------------------------------------------------------------------

    @Test
    public void soundHelpAndAboutOpenFromTheTitleAndComeBack() {
        try (GameHarness h = toTitle()) {
            // Two RIGHT taps from entry 0 reach entry 2.
            h.tap(GameHarness.RIGHT);
            h.tap(GameHarness.RIGHT);
            assertEquals(2, h.getInt("titleCursor"));
            h.tap(GameHarness.FIRE); // 声音
            settle(h);
            // Scene 7 is the sound screen; sound is off on arrival, so the first FIRE turns it on
            // and starts music 0.
            assertEquals(7, h.getInt("currentScene"));
            shot(h, "title-sound-off");
            h.tap(GameHarness.FIRE);
            assertTrue("confirm turns the sound on", h.getBoolean("soundEnabled"));
            assertEquals(0, h.getInt("currentMusic"));
            h.waitFrames(1);
            shot(h, "title-sound-on");
            h.tap(GameHarness.FIRE);
            assertFalse("and off again", h.getBoolean("soundEnabled"));
            h.tap(GameHarness.SOFT_RIGHT);
            waitForTitle(h);
            // Returning from the sound screen keeps the cursor where it was.
            assertEquals("back on the same entry", 2, h.getInt("titleCursor"));

            // 帮助 (state 6) shows help.txt line 0, 关于 (state 5) line 1; both scroll upwards.
            String[] help = {"方向键", "RPG"};
            // Pass 0 moves to entry 3 and opens scene 6; pass 1 moves to entry 4 and opens scene
            // 5.
            for (int i = 0; i < 2; i++) {
                int scene = 6 - i;
                h.tap(GameHarness.RIGHT);
                h.tap(GameHarness.FIRE);
                settle(h);
                assertEquals(scene, h.getInt("currentScene"));
                String[] lines = (String[]) h.get("dialogLines");
                // Only the first line's prefix is checked; on failure the message shows all lines.
                assertTrue(Arrays.toString(lines), lines[0].startsWith(help[i]));
                int y = h.getInt("dialogY");
                h.waitFrames(10);
                assertTrue("the text scrolls up", h.getInt("dialogY") < y);
                int held = h.getInt("dialogY");
                // Over 6 frames at 8 px the text moves 48 px, but only 24 at 4 px, so at least 40
                // tells the two speeds apart.
                h.press(GameHarness.DOWN); // DOWN scrolls 8 px a frame instead of 4
                h.waitFrames(6);
                h.release(GameHarness.DOWN);
                assertTrue("DOWN scrolls faster", held - h.getInt("dialogY") >= 40);
                h.waitFrames(20);
                shot(h, scene == 6 ? "title-help" : "title-about");
                h.tap(GameHarness.SOFT_RIGHT);
                waitForTitle(h);
                // Leaving the text screen sets dialogLines back to null.
                assertNull("the text is released", h.get("dialogLines"));
            }
            // After both passes the cursor rests on entry 4.
            assertEquals(4, h.getInt("titleCursor"));
        }
    }

    // ---- QQ游戏中心 / 退出游戏 ------------------------------------------------------------------------

    @Test
    public void gameCentreHandsItsUrlToThePhoneAndEnds() throws InterruptedException {
        try (GameHarness h = toTitle()) {
            // Five RIGHT taps from entry 0 reach entry 5, the game centre.
            for (int i = 0; i < 5; i++) {
                h.tap(GameHarness.RIGHT);
            }
            assertEquals(5, h.getInt("titleCursor"));
            // The expected URL comes from the MIDlet's GameCenterUrl property; it must be the only
            // platform request.
            String url = h.midlet().getAppProperty("GameCenterUrl");
            // The MIDlet ends inside this press, so no frame comes after it.
            h.press(GameHarness.FIRE);
            h.waitUntil("the MIDlet has ended", () -> ended(h), 10000);
            assertEquals(Arrays.asList(url), h.platformRequests());
            // quitRequested is still false, so the MIDlet was ended by exitGame; endGameThread
            // sets the flag only afterwards.
            assertFalse("ended by exitGame, not by the quit flag", h.getBoolean("quitRequested"));
            endGameThread(h);
        }
    }

    @Test
    public void exitAsksFirstThenEnds() throws InterruptedException {
        try (GameHarness h = toTitle()) {
            // LEFT from entry 0 gives 6, so the title menu's entries are 0 to 6.
            h.tap(GameHarness.LEFT); // wraps to 退出游戏
            assertEquals(6, h.getInt("titleCursor"));
            h.tap(GameHarness.FIRE);
            settle(h);
            // Scene 9 is the exit question; the right soft key declines and returns to the title
            // with the cursor unchanged.
            assertEquals(9, h.getInt("currentScene"));
            shot(h, "title-exit");
            h.tap(GameHarness.SOFT_RIGHT);
            waitForTitle(h);
            assertEquals(6, h.getInt("titleCursor"));
            h.tap(GameHarness.FIRE);
            settle(h);
            // The left soft key confirms; the MIDlet ends while the key is still held.
            h.press(GameHarness.SOFT_LEFT);
            h.waitUntil("the MIDlet has ended", () -> ended(h), 10000);
            // This path sets the quit flag, unlike the game centre, which leaves it false.
            assertTrue(h.getBoolean("quitRequested"));
            endGameThread(h);
            // Exiting makes no platform request.
            assertTrue(h.platformRequests().isEmpty());
        }
    }
}
