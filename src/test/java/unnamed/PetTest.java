/*
 * Drives the pet grid, marriage, the mount screen and the flying-dragon fruit key through
 * simulated key taps on a GameHarness started on the map, checking the game's fields after each
 * step. The package-level helpers carry the shared order of calls: openCategory opens the category
 * menu from the map, waitScene waits until a state is reached with no scene switch under way, and
 * takeMessage reads and then dismisses a queued message; InventoryTest imports them as well. Story
 * progress in progress[0] is set before a menu is opened, because stages below a threshold keep
 * the pet grid and the mount screen shut.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.items;
import static unnamed.GameHarness.num;
import static unnamed.GameHarness.toMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The pet grid (state 17), marriage (state 39) and mounts (state 18), reached the way the player
 * does: left soft key on the map opens the category menu (state 15), a row is chosen with DOWN and
 * FIRE. Pets and mounts are given with the game's own addPet / addMount, as the scripts do.
 */
public class PetTest {

    /** Left soft key on the map, then row {@code row} of 人物/宠物/坐骑/背包/结婚 with DOWN and FIRE. */
    static void openCategory(GameHarness h, int row) {
        // Only works from the map, since it waits for state 15 right after the left soft key.
        h.tap(GameHarness.SOFT_LEFT);
        waitScene(h, 15);
        for (int i = 0; i < row; i++) {
            h.tap(GameHarness.DOWN);
        }
        // Checks that the DOWN taps landed on the intended row before FIRE commits, so a lost tap
        // fails here rather than opening the wrong screen.
        assertEquals("category cursor", row, h.getInt("menuCursor"));
        h.tap(GameHarness.FIRE);
    }

    static void waitScene(GameHarness h, int state) {
        // A state counts only once the scene switch has finished, so a screen still switching in
        // is not taken as ready; the extra frame then passes before the caller taps.
        h.waitUntil("state " + state, () -> h.getInt("currentScene") == state && !h.getBoolean("switchingScene"), 10000);
        h.waitFrames(1);
    }

    /** Waits for the queued message box, returns its text and dismisses it with FIRE. */
    static String takeMessage(GameHarness h) {
        // The list object is read once and polled, so both waits watch the same queue; the text is
        // taken from entry 0 before FIRE removes it.
        Object list = h.get("messageList");
        h.waitUntil("a message", () -> items(list).length > 0 && h.getBoolean("confirmVisible"), 5000);
        String text = (String) GameHarness.field(items(list)[0], "text");
        h.tap(GameHarness.FIRE);
        h.waitUntil("the message closed", () -> items(list).length == 0 && !h.getBoolean("confirmVisible"), 5000);
        return text;
    }

    static void shot(GameHarness h, String name) {
        h.waitFrames(2);
        h.screenshot(new File("target/screens/pet-" + name + ".png"));
    }

    static Object pet(GameHarness h, int i) {
        return items(h.get("pets"))[i];
    }

    /** Ids of the objects in a StatusList of skills or talents. */
    static List<Integer> ids(Object statusList) {
        // Keeps the list's order, so callers can compare skill lists in order; talent lists are
        // sorted by the caller before comparing.
        List<Integer> ids = new ArrayList<>();
        for (Object o : items(statusList)) {
            ids.add(num(o, "id"));
        }
        return ids;
    }

    @Test
    public void petGridPutsAPetIntoBattleRestsShowsTalentsReleasesAndBuysSlots() {
        try (GameHarness h = toMap()) {
            short[] progress = (short[]) h.get("progress");
            // Stage 2 is below the stage that opens the grid, so choosing 宠物 only queues a message
            // and the state stays 15.
            progress[0] = 2;
            openCategory(h, 1);
            assertEquals("此功能稍后开启", takeMessage(h));
            assertEquals("before story stage 3 the grid stays shut", 15, h.getInt("currentScene"));

            progress[0] = 3;
            h.call("addPet", 1, false, 5);
            h.call("addPet", 3, false, 6);
            Object first = pet(h, 0);
            Object second = pet(h, 1);
            // A new pet is ready to fight: in battle 出战 needs HP above 0.
            assertTrue(num(first, "maxHp") > 0);
            assertEquals(num(first, "maxHp"), num(first, "hp"));
            assertEquals(num(first, "maxMp"), num(first, "mp"));
            // 600 gold pays for one 500-gold slot purchase and leaves 100, too little for the
            // second attempt further down.
            h.set("gold", 600);
            // The category cursor still rests on row 1 after the refusal, so one FIRE opens the
            // grid without reopening the menu.
            h.tap(GameHarness.FIRE);
            waitScene(h, 17);

            h.tap(GameHarness.FIRE); // the action menu of pet 0: 出战 / 天赋 / 放生 / 取消
            assertTrue(h.getBoolean("inMenu"));
            shot(h, "menu");
            h.tap(GameHarness.FIRE); // 出战
            assertTrue("the pet is the battle partner", (Boolean) GameHarness.field(first, "active"));
            assertEquals(0, h.getInt("partnerIndex"));
            assertSame(first, h.call("getPartner"));

            // While the pet is active its menu offers 休息 in place of 出战; after resting the
            // four-entry menu returns, so one DOWN below reaches 天赋.
            h.tap(GameHarness.FIRE); // the active pet's menu: 休息 / 天赋 / 取消
            h.tap(GameHarness.FIRE); // 休息
            assertFalse((Boolean) GameHarness.field(first, "active"));
            assertEquals(-1, h.getInt("partnerIndex"));
            assertNull(h.call("getPartner"));

            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE); // 天赋
            assertTrue(h.getBoolean("skillView"));
            h.tap(GameHarness.RIGHT);
            assertEquals("LEFT/RIGHT go over the three talents", 1, h.getInt("skillCursor"));
            shot(h, "talents");
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("skillView"));
            assertFalse(h.getBoolean("inMenu"));

            // The cursor moves to the second pet; from 出战, two DOWNs reach 放生.
            h.tap(GameHarness.RIGHT);
            assertEquals(1, h.getInt("petCursor"));
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE); // 放生
            Object pets = h.get("pets");
            assertEquals("released", 1, items(pets).length);
            assertSame(first, items(pets)[0]);
            assertNotSame(second, items(pets)[0]);

            // Slot 6 is past the 5 open slots: FIRE offers 5 more for 500 gold, the left soft key pays.
            h.tap(GameHarness.DOWN);
            // DOWN moves the cursor by a row of 5: from 1 to 6 here, and later from 6 to 11.
            assertEquals(6, h.getInt("petCursor"));
            h.tap(GameHarness.FIRE);
            assertTrue("the +5 slots offer", h.getBoolean("buyPending"));
            shot(h, "slots");
            h.tap(GameHarness.SOFT_LEFT);
            assertFalse(h.getBoolean("buyPending"));
            // Capacity goes from 5 to 10 and gold from 600 to 100.
            assertEquals(10, h.getInt("petCapacity"));
            assertEquals(100, h.getInt("gold"));

            h.tap(GameHarness.DOWN); // slot 11, past the 10 now open
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.SOFT_LEFT);
            // A failed payment leaves the offer open; SOFT_RIGHT is what declines it.
            assertEquals("金钱不足", takeMessage(h));
            assertTrue("the offer stays open", h.getBoolean("buyPending"));
            h.tap(GameHarness.SOFT_RIGHT);
            assertFalse(h.getBoolean("buyPending"));
            assertEquals(10, h.getInt("petCapacity"));
            assertEquals(100, h.getInt("gold"));

            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
        }
    }

    /** In the marriage pick (state 17 for state 39) FIRE opens 选择 / 天赋 / 取消 and FIRE picks. */
    private static void pickParent(GameHarness h, int cursor, Object expected, String parentField) {
        h.tap(GameHarness.FIRE);
        waitScene(h, 17);
        assertTrue(h.getBoolean("houseSelected"));
        while (h.getInt("petCursor") < cursor) {
            h.tap(GameHarness.RIGHT);
        }
        h.tap(GameHarness.FIRE);
        h.tap(GameHarness.FIRE); // 选择
        waitScene(h, 39);
        assertSame(expected, h.get(parentField));
    }

    @Test
    public void marriageTakesTheFeeAndGivesAChildWithBothParentsSkillsAndTalents() {
        try (GameHarness h = toMap()) {
            ((short[]) h.get("progress"))[0] = 22;
            // Pet kinds 3 (skill 9, talent 3) and 1 (talent 1); the hidden talent of kinds 3 and 1 is 6.
            h.call("addPet", 3, false, 10);
            h.call("addPet", 1, false, 8);
            h.call("addPet", 2, false, 4);
            Object a = pet(h, 0);
            Object b = pet(h, 1);
            Object c = pet(h, 2);
            // Gender sets the side: a and c (gender 0) are listed on side 0 and b (gender 1) alone
            // on side 1, which is why both picks use cursor 0.
            GameHarness.setField(a, "gender", 0);
            GameHarness.setField(b, "gender", 1);
            GameHarness.setField(c, "gender", 0);
            // Grade 2 on a makes the child's grade 3, which applies the fee's doubling once.
            GameHarness.setField(a, "grade", 2); // a child of an earlier marriage
            Object bSkills = GameHarness.field(b, "skills");
            // b's list is changed to ids 0 and 4, so the child's list can be told apart as a's
            // skills followed by b's extra one.
            GameHarness.invoke(bSkills, "remove", 1);
            GameHarness.invoke(bSkills, "add", ((Object[]) h.get("skillTable"))[4]);
            assertEquals(Arrays.asList(0, 9), ids(GameHarness.field(a, "skills")));
            assertEquals(Arrays.asList(0, 4), ids(bSkills));

            openCategory(h, 4);
            waitScene(h, 39);

            // Side 0 (LEFT/RIGHT choose the side): the grid lists a and c. 取消 on c closes the menu
            // and keeps every pet.
            h.tap(GameHarness.FIRE);
            waitScene(h, 17);
            // Only the two gender-0 pets are listed on side 0.
            assertEquals(2, items(h.get("houseOptions")).length);
            h.tap(GameHarness.RIGHT);
            // On c's menu 选择 / 天赋 / 取消, two DOWNs reach 取消.
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE); // 取消
            assertFalse(h.getBoolean("inMenu"));
            assertEquals("取消 releases no pet", 3, items(h.get("pets")).length);
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 39);

            pickParent(h, 0, a, "firstParent");
            h.tap(GameHarness.RIGHT);
            // RIGHT moves to the second parent slot before the next pick.
            assertEquals(1, h.getInt("parentSlot"));
            pickParent(h, 0, b, "secondParent");
            shot(h, "parents");

            // Fee: child grade 3 (a's 2 + 1) doubles the base 2 once; higher level 10 gives 10*4/5+10.
            h.set("gold", 50);
            h.tap(GameHarness.FIRE);
            assertTrue(h.getBoolean("confirmBreed"));
            h.waitFrames(2);
            assertEquals(4 * 18, h.getInt("dowryAmount"));
            shot(h, "fee");
            h.tap(GameHarness.FIRE);
            assertEquals("金钱不足", takeMessage(h));
            assertEquals(50, h.getInt("gold"));
            assertEquals(3, items(h.get("pets")).length);

            // With 100 gold the same confirm then pays 72 and leaves 28.
            h.set("gold", 100);
            h.tap(GameHarness.FIRE);
            h.waitFrames(2);
            h.tap(GameHarness.FIRE);
            assertEquals(100 - 72, h.getInt("gold"));
            // The child's message is taken only after the wedding effect has cleared.
            h.waitUntil("the wedding animation played", () -> h.get("breedEffect") == null, 20000);
            assertEquals("获得泡泡鱼", takeMessage(h));

            Object pets = h.get("pets");
            assertEquals("both parents leave, the child comes", 2, items(pets).length);
            assertSame(c, items(pets)[0]);
            Object child = items(pets)[1];
            assertEquals("泡泡鱼", GameHarness.field(child, "name")); // copies the higher-level parent
            assertEquals(3, num(child, "grade"));
            assertEquals(10, num(child, "level"));
            assertEquals("a's skills plus b's own", Arrays.asList(0, 9, 4), ids(GameHarness.field(child, "skills")));
            List<Integer> talents = ids(GameHarness.field(child, "petSkills"));
            // Talent order is not asserted, so the ids are sorted first.
            talents.sort(null);
            assertEquals("a's, b's and the hidden talent", Arrays.asList(1, 3, 6), talents);
            // The lower parent grade (1) is the breed bonus: attack * (100 + 15 + 1*15/2) / 100.
            int attack = (Integer) h.call("evaluateScript", child, 6, GameHarness.field(child, "attackFormula"));
            assertEquals(attack * 122 / 100, num(child, "attack"));
            // After the marriage both parent fields and the house selection are cleared.
            assertNull(h.get("firstParent"));
            assertNull(h.get("secondParent"));
            assertFalse(h.getBoolean("houseSelected"));
            shot(h, "child");
        }
    }

    @Test
    public void mountsAreRiddenAndLeftAndGiveTheirBonus() {
        try (GameHarness h = toMap()) {
            short[] progress = (short[]) h.get("progress");
            // Stage 13 still keeps the mount screen shut; stage 14 opens it.
            progress[0] = 13;
            openCategory(h, 2);
            assertEquals("此功能稍后开启", takeMessage(h));
            assertEquals(15, h.getInt("currentScene"));

            progress[0] = 14;
            h.call("addMount", 0, false); // 霸王龙: defence +4% a level (+1)
            h.call("addMount", 2, false); // 剑龙: attack +2% a level (+1)
            Object mounts = h.get("mounts");
            Object rex = items(mounts)[0];
            Object stego = items(mounts)[1];
            Object hero = h.get("hero");
            int attack = num(hero, "attack");
            int defense = num(hero, "defense");
            // The category cursor is still on row 2 after the refusal, so FIRE opens state 18
            // directly.
            h.tap(GameHarness.FIRE);
            waitScene(h, 18);
            shot(h, "mounts");

            h.tap(GameHarness.FIRE); // ride the first
            assertEquals(7, h.getInt("mountType"));
            assertTrue((Boolean) GameHarness.field(rex, "equipped"));
            assertSame(rex, h.call("findEquippedMount"));
            // Worked example: with defense 50 the rex gives 50 + 50*4/100 + 1 = 53, while attack
            // stays unchanged.
            assertEquals(defense + defense * 4 / 100 + 1, GameHarness.invoke(hero, "getDefense", rex));
            assertEquals(attack, GameHarness.invoke(hero, "getAttack", rex));
            // mountType and the map sprite's id move together, 7 for the rex, 9 for the second
            // mount and 4 on foot; the sprite swap comes later, hence the wait.
            h.waitUntil("the rider on the map", () -> num(h.get("player"), "id") == 7, 5000);

            h.tap(GameHarness.RIGHT);
            h.tap(GameHarness.FIRE); // change to the second
            assertEquals(9, h.getInt("mountType"));
            assertFalse((Boolean) GameHarness.field(rex, "equipped"));
            assertTrue((Boolean) GameHarness.field(stego, "equipped"));
            assertEquals(attack + attack * 2 / 100 + 1, GameHarness.invoke(hero, "getAttack", stego));
            h.waitUntil("the new rider", () -> num(h.get("player"), "id") == 9, 5000);
            shot(h, "riding");

            h.tap(GameHarness.FIRE); // the same mount again: get off
            assertEquals(4, h.getInt("mountType"));
            assertFalse((Boolean) GameHarness.field(stego, "equipped"));
            assertNull(h.call("findEquippedMount"));
            h.waitUntil("on foot", () -> num(h.get("player"), "id") == 4, 5000);

            h.tap(GameHarness.RIGHT);
            h.tap(GameHarness.RIGHT);
            // From cursor 1, two RIGHTs reach slot 3, which is empty, and FIRE there leaves the
            // hero on foot.
            h.tap(GameHarness.FIRE); // slot 3 holds no mount
            assertEquals(3, h.getInt("mountCursor"));
            assertEquals(4, h.getInt("mountType"));
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
        }
    }

    @Test
    public void dragonFruitKey1ShootsOnlyFromTheFlyingDragon() {
        try (GameHarness h = toMap()) {
            // On foot, key 1 only queues a hint.
            h.tap('1');
            assertEquals("按9键骑上飞龙时使用火龙果", takeMessage(h));

            // Script opcode 19 (1 = on) puts the hero on the flying dragon.
            h.set("commandPending", true);
            // Opcode 19 with argument 1 puts the hero on the dragon; the sprite id becomes 6 once
            // mountChanged clears.
            h.call("executeCommand", (Object) new short[] {19, 1});
            assertTrue(h.getBoolean("riding"));
            h.waitUntil("the dragon swapped in", () -> !h.getBoolean("mountChanged"), 5000);
            assertEquals(6, num(h.get("player"), "id"));
            shot(h, "dragon");

            // The bag already holds an entry for goods 8, so this object is the one whose count
            // addItem later raises.
            Object fruit = GameHarness.invoke(h.get("bag"), "find", 8);
            h.tap('1');
            // With a count of 0 the key gives a message and fires no projectile.
            assertEquals("火龙果数量不足", takeMessage(h));
            assertNull(h.get("projectileSprite"));

            h.call("addItem", 8, false, 2);
            h.tap('1');
            assertTrue("a shot", h.get("projectileSprite") != null);
            shot(h, "shot");
            h.waitUntil("the shot ended", () -> h.get("projectileSprite") == null, 10000);
            // Two fruit minus one shot leaves 1.
            assertEquals("one fruit a shot", 1, num(fruit, "count"));
        }
    }
}
