package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.items;
import static unnamed.GameHarness.num;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Battles through the real program: a new game walks up to the village elder, whose script gives
 * the hero his gifts and starts the elder's fight (script opcode 23 -> state 28); keys are fed to
 * the canvas and the results read from the game's own state. Chance (critical hits, procs,
 * capture, escape, drops) is pinned by replacing the game's {@code GameCanvas.random} with
 * {@link Fixed}.
 */
public class BattleTest {

    /** A random source that always draws v: randomInRange(0, min, max) then gives v % (max - min) + min. */
    static final class Fixed extends Random {
        final int v;

        Fixed(int v) {
            this.v = v;
        }

        @Override
        public int nextInt() {
            // Only nextInt() is overridden. Random's bounded and other draws do not go through it
            // and stay random. Example: Fixed(40) over 1..100 gives 40 % 99 + 1 = 41.
            return v << 1;
        }
    }

    /** New game, map 0, talk to the elder (FIRE facing him), through his gifts and shop into his battle. */
    static GameHarness elderBattle() {
        GameHarness h = GameHarness.toMap("FeeMode", "0");
        // Stand under the elder (tile 10,5), facing him, and talk.
        Object player = h.get("player");
        GameHarness.setField(player, "x", 168);
        GameHarness.setField(player, "y", 110);
        GameHarness.setField(player, "baseY", 110);
        GameHarness.setField(player, "facing", 0);
        h.waitFrames(2);
        h.tap(GameHarness.FIRE);
        // Bounded at 80 steps. Scene 10 is the map, where FIRE advances the elder's words; any
        // other scene before the battle (28) is his shop, left with the right soft key.
        for (int i = 0; i < 80 && h.getInt("currentScene") != 28; i++) {
            if (h.getBoolean("switchingScene")) {
                h.waitFrames(2);
            } else if (h.getInt("currentScene") == 10) {
                h.tap(GameHarness.FIRE); // his words
            } else {
                h.tap(GameHarness.SOFT_RIGHT); // out of his shop
            }
        }
        waitMenu(h, 0);
        return h;
    }

    /**
     * Null once the fight is over; the tests check this on return to the map.
     */
    static Object battle(GameHarness h) {
        return h.get("battleEngine");
    }

    static int bs(GameHarness h, String field) {
        return num(battle(h), field);
    }

    static Object enemy(GameHarness h, int i) {
        return ((Object[]) GameHarness.field(battle(h), "enemies"))[i];
    }

    /** Until the command menu is open for ally 0 (hero) or 1 (partner) and takes keys. */
    static void waitMenu(GameHarness h, int ally) {
        // Keys are taken only when the menu has finished opening (menuAnim 5), the ally has not
        // acted yet and no message is queued; a tap sent earlier is lost.
        h.waitUntil("the command menu of ally " + ally, () -> h.getInt("currentScene") == 28 && !h.getBoolean("switchingScene")
                && battle(h) != null && bs(h, "state") == 0 && bs(h, "menuAnim") == 5 && bs(h, "activeAlly") == ally
                && !(Boolean) GameHarness.field(battle(h), "allyActed")
                && num(h.get("messageList"), "size") == 0, 30000);
    }

    /** Until the battle state is state. */
    static void waitState(GameHarness h, int state) {
        h.waitUntil("battle state " + state, () -> battle(h) != null && bs(h, "state") == state, 30000);
    }

    /** Collects the floating numbers shown until cond holds. */
    static List<String> numbersUntil(GameHarness h, String what, BooleanSupplier cond) {
        List<String> seen = new ArrayList<>();
        IdentityHashMap<Object, Boolean> known = new IdentityHashMap<>();
        // A wall-clock limit, so a stalled frame loop still ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Object b = battle(h);
            if (b != null) {
                for (Object t : items(GameHarness.field(b, "floatingTexts"))) {
                    // Identity, not equality: one floating text seen on many frames is counted
                    // once, while two hits with equal numbers are separate objects and both count.
                    if (t != null && known.put(t, true) == null) {
                        seen.add((String) GameHarness.field(t, "text"));
                    }
                }
            }
            // Polled once per frame, so a text that appears and vanishes within one frame is
            // missed.
            h.waitFrames(1);
        }
        return seen;
    }

    /** How many of goods id the bag holds. */
    static int held(GameHarness h, int id) {
        Object bag = h.get("bag");
        Object[] goods = (Object[]) GameHarness.field(bag, "items");
        int count = 0;
        // Only the first count slots of items are filled. Stacks of the same id are summed.
        for (int i = 0; i < num(bag, "count"); i++) {
            if (num(goods[i], "id") == id) {
                count += num(goods[i], "count");
            }
        }
        return count;
    }

    /** Menu -> 攻击 -> skill `index` of the hero's list -> confirm the target (enemy or ally). */
    static void useSkill(GameHarness h, int index) {
        h.tap(GameHarness.FIRE);
        waitState(h, 11);
        // index is the number of DOWN presses from the top of the skill list.
        for (int i = 0; i < index; i++) {
            h.tap(GameHarness.DOWN);
        }
        h.tap(GameHarness.FIRE);
        // State 4 chooses an enemy and 5 an ally, depending on the skill.
        h.waitUntil("a target to choose", () -> bs(h, "state") == 4 || bs(h, "state") == 5, 5000);
        h.tap(GameHarness.FIRE);
    }

    /**
     * The floating numbers of one round: until the hero has the menu again, or the fight is over,
     * and the last action has settled (keys are ignored until then).
     */
    static List<String> round(GameHarness h) {
        // State 8 is the result page and 15 the revive offer; otherwise the hero's menu must be
        // open outside the enemy turn. Both acted flags must also be clear, or the next tap is
        // ignored.
        return numbersUntil(h, "the end of the round", () -> (bs(h, "state") == 8 || bs(h, "state") == 15
                || bs(h, "state") == 0 && bs(h, "menuAnim") == 5 && !(Boolean) GameHarness.field(battle(h), "enemyTurn"))
                && !(Boolean) GameHarness.field(battle(h), "allyActed") && !(Boolean) GameHarness.field(battle(h), "enemyActed"));
    }

    /** The texts of the canvas's message queue (toasts). */
    static List<String> messages(GameHarness h) {
        List<String> out = new ArrayList<>();
        for (Object t : items(h.get("messageList"))) {
            out.add((String) GameHarness.field(t, "text"));
        }
        return out;
    }

    /** Closes the open message box with FIRE once it is shown. */
    static void closeMessage(GameHarness h) {
        // Waits for the box before tapping so that the FIRE lands on it.
        h.waitUntil("the message box", () -> h.getBoolean("confirmVisible"), 5000);
        h.tap(GameHarness.FIRE);
        h.waitUntil("the message box closed", () -> messages(h).isEmpty(), 5000);
    }

    static String skillName(GameHarness h, int index) {
        return (String) GameHarness.field(items(GameHarness.field(h.get("hero"), "skills"))[index], "name");
    }

    /** The battle sprite in a slot (0 hero, 1 partner, 2 the first enemy). */
    static Object unit(GameHarness h, int slot) {
        for (Object u : items(GameHarness.field(battle(h), "units"))) {
            if (num(u, "slot") == slot) {
                return u;
            }
        }
        // Null when no unit holds the slot, as with no partner out.
        return null;
    }

    /** The hero, at 1 HP, attacks; the boar's bite kills him. */
    static void fallInOneRound(GameHarness h) {
        // At 1 HP any bite is fatal, whatever the roll.
        GameHarness.setField(h.get("hero"), "hp", 1);
        useSkill(h, 0);
        round(h);
    }

    @Test
    public void attackThenVictoryPaysExperienceGoldDropAndLevel() {
        try (GameHarness h = elderBattle()) {
            h.waitFrames(5);
            h.screenshot(new File("target/screens/battle-menu.png"));
            Object hero = h.get("hero");
            Object boar = enemy(h, 0);
            // The elder's boar (Enemy.bin kind 14, level 2): its stats are its table formulas run
            // by the game's evaluator: attack 16+level*5, defense 7+level*4, hp 70+level*16.
            assertEquals(26, num(boar, "attack"));
            assertEquals(15, num(boar, "defense"));
            assertEquals(102, num(boar, "hp"));
            int level = num(hero, "level");
            h.set("gold", 500);
            GameHarness.setField(hero, "exp", num(hero, "expToNext") - 5); // the award (6) crosses it
            int potions = held(h, 0);

            // A round without critical hits: each side hits once for attack * 100% - defense.
            h.set("random", new Fixed(50));
            int hp = num(hero, "hp");
            useSkill(h, 0);
            List<String> numbers = round(h);
            int hit = num(hero, "attack") - 15;
            int bite = 26 - num(hero, "defense");
            assertEquals(Arrays.asList(String.valueOf(hit), String.valueOf(bite)), numbers);
            assertEquals(102 - hit, num(boar, "hp"));
            assertEquals(hp - bite, num(hero, "hp"));
            // Then every roll a critical hit: the hero's hit uses his crit formula attack*3/2.
            h.set("random", new Fixed(0));
            // Example: attack 30 gives 30*3/2 - 15 = 30.
            int crit = num(hero, "attack") * 3 / 2 - 15;
            int left = 102 - hit;
            while (bs(h, "state") != 8) {
                useSkill(h, 0);
                List<String> r = round(h);
                assertEquals(String.valueOf(crit), r.get(0));
                // Clamped at 0, because the last hit may exceed the boar's remaining HP.
                left = Math.max(0, left - crit);
                assertEquals(left, num(boar, "hp"));
            }

            // Victory: experience level/2+5 = 6, the level-up, gold level*4/5+10 = 11, and (roll 0
            // < 15) a drop from the boar's list 0,1,4: goods 0. Page 0 turns to 4 by itself.
            h.waitUntil("the experience page", () -> bs(h, "resultPage") == 4, 5000);
            h.waitFrames(3);
            h.screenshot(new File("target/screens/battle-victory.png"));
            assertEquals(6, bs(h, "expGained"));
            assertEquals(level + 1, num(hero, "level"));
            // exp was expToNext - 5, so the award of 6 passes it by 1, and that 1 carries over the
            // level-up.
            assertEquals(1, num(hero, "exp"));
            // Level-up threshold level*10; stats from the Player.bin growth formulas, refilled.
            assertEquals((level + 1) * 10, num(hero, "expToNext"));
            assertEquals(100 + (level + 1) * 20, num(hero, "maxHp"));
            assertEquals(num(hero, "maxHp"), num(hero, "hp"));
            h.tap(GameHarness.FIRE);
            h.waitUntil("the drops and gold page", () -> bs(h, "resultPage") == 2, 5000);
            // Gold for a level 2 boar: 2*4/5 + 10 = 1 + 10 = 11, so 500 + 11 = 511.
            assertEquals(511, h.getInt("gold"));
            assertEquals(potions + 1, held(h, 0));
            h.tap(GameHarness.FIRE);
            h.waitUntil("the level-up page", () -> bs(h, "resultPage") == 3, 5000);
            h.tap(GameHarness.FIRE);
            h.waitUntil("back on the map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 20000);
            assertEquals(null, h.get("battleEngine"));
        }
    }

    @Test
    public void skillsSpendTheirMpOrGoldToStrikeOrHeal() {
        try (GameHarness h = elderBattle()) {
            Object hero = h.get("hero");
            Object boar = enemy(h, 0);
            h.set("random", new Fixed(50)); // no critical hits; the boar just bites
            int bite = 26 - num(hero, "defense");

            // 三连斩: 5 MP, power 150%, one hit of attack*150/100 - defense.
            assertEquals("三连斩", skillName(h, 1));
            int mp = num(hero, "mana");
            useSkill(h, 1);
            assertEquals("MP spent when the target is confirmed", mp - 5, num(hero, "mana"));
            List<String> numbers = round(h);
            // Example: attack 30 gives 30*150/100 - 15 = 30.
            int strike = num(hero, "attack") * 150 / 100 - 15;
            assertEquals(Arrays.asList(String.valueOf(strike), String.valueOf(bite)), numbers);
            assertEquals(102 - strike, num(boar, "hp"));
            // Regeneration is capped at maxMana.
            assertEquals("+10 MP each round", Math.min(num(hero, "maxMana"), mp - 5 + 10), num(hero, "mana"));

            // 回血: 8 MP, heals 60% of max HP on the chosen ally (the hero).
            assertEquals("回血", skillName(h, 2));
            GameHarness.setField(hero, "hp", 40);
            mp = num(hero, "mana");
            h.tap(GameHarness.FIRE);
            waitState(h, 11);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE);
            waitState(h, 5); // an ally to choose
            h.tap(GameHarness.FIRE);
            assertEquals(mp - 8, num(hero, "mana"));
            // Integer share: maxHp 140 heals 140*60/100 = 84.
            int heal = num(hero, "maxHp") * 60 / 100;
            numbers = round(h);
            assertEquals(Arrays.asList(String.valueOf(heal), String.valueOf(bite)), numbers);
            assertEquals(40 + heal - bite, num(hero, "hp"));

            // Too little MP: the skill is refused and the list stays open; back closes it.
            GameHarness.setField(hero, "mana", 3);
            h.tap(GameHarness.FIRE);
            waitState(h, 11);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE);
            assertTrue(messages(h).contains("法力值不足。"));
            assertEquals(11, bs(h, "state"));
            assertEquals(3, num(hero, "mana"));
            closeMessage(h); // the message box ("按确认键继续") holds the keys until closed
            h.tap(GameHarness.SOFT_RIGHT);
            // SOFT_RIGHT leaves the skill list for the command menu (state 0).
            assertEquals(0, bs(h, "state"));

            // 秒杀 (instant win, skill 45) costs 20 gold per enemy level, asks first, then kills.
            h.tap(GameHarness.UP);
            h.tap(GameHarness.UP);
            assertEquals(0, bs(h, "menuCursor"));
            int gold = h.getInt("gold");
            h.tap(GameHarness.FIRE);
            assertEquals(true, h.getStatic("unnamed.Battle", "confirmOpen"));
            h.tap(GameHarness.FIRE);
            waitState(h, 4);
            h.tap(GameHarness.FIRE);
            // 20 gold per enemy level; the boar is level 2, so 40.
            assertEquals(gold - 20 * 2, h.getInt("gold"));
            assertEquals(Arrays.asList("99999"), round(h));
            assertEquals(8, bs(h, "state"));
        }
    }

    @Test
    public void goodsHealTheChosenAlly() {
        try (GameHarness h = elderBattle()) {
            Object hero = h.get("hero");
            h.call("addItem", 0, false, 2); // two 小血瓶 (restore 50), as bought in the elder's shop
            h.set("random", new Fixed(50));
            GameHarness.setField(hero, "hp", 60);
            h.tap(GameHarness.DOWN); // 道具, below 攻击
            assertEquals(5, bs(h, "menuCursor"));
            h.tap(GameHarness.FIRE);
            waitState(h, 7); // the bag's HP and MP goods, drawn by the canvas
            assertEquals("小血瓶", GameHarness.field(items(h.get("displayList"))[h.getInt("cursor")], "name"));
            h.tap(GameHarness.FIRE); // its options
            h.tap(GameHarness.FIRE); // 使用
            waitState(h, 5); // on whom
            h.tap(GameHarness.FIRE);
            assertEquals(1, held(h, 0));
            List<String> numbers = round(h);
            int bite = 26 - num(hero, "defense");
            assertEquals(Arrays.asList("50", String.valueOf(bite)), numbers);
            // 小血瓶 restores a flat 50, not a share of maxHp.
            assertEquals(60 + 50 - bite, num(hero, "hp"));

            // In a tutorial with no target set, the item list takes the confirm all the same.
            h.set("tutorial", true);
            h.set("tutorialHint", "");
            waitMenu(h, 0);
            h.tap(GameHarness.DOWN);
            assertEquals(5, bs(h, "menuCursor"));
            h.tap(GameHarness.FIRE);
            waitState(h, 7);
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            waitState(h, 5);
            h.tap(GameHarness.FIRE);
            // The second bottle is used as well, leaving none.
            assertEquals(0, held(h, 0));
        }
    }

    @Test
    public void anAreaSkillHitsEachLivingEnemyOnce() {
        try (GameHarness h = GameHarness.toMap("FeeMode", "0")) {
            // Three boars (kind 14, level 2: defense 15, hp 102), entered as script opcode 23 does.
            h.set("battleSceneIndex", 1);
            h.set("battleType", 1);
            h.set("enemyCount", 3);
            h.set("enemyIds", new int[] {14, 14, 14});
            h.set("enemyLevels", new int[] {2, 2, 2});
            h.call("enter", (byte) 28, 7);
            waitMenu(h, 0);
            Object hero = h.get("hero");
            GameHarness.setField(hero, "attack", 60);
            GameHarness.setField(hero, "hp", 999);
            GameHarness.setField(hero, "mana", 99);
            // At 1 HP the first boar falls to the first sweep, so the second sweep runs with a
            // fallen enemy in front.
            GameHarness.setField(enemy(h, 0), "hp", 1);
            h.set("random", new Fixed(50)); // no critical hits
            // 旋风: 80% on every enemy, one hit each (its effect fires once); the first boar falls.
            assertEquals("旋风", skillName(h, 3));
            useSkill(h, 3);
            round(h);
            // 60*80/100 - 15 = 48 - 15 = 33 on each boar.
            int hit = 60 * 80 / 100 - 15;
            assertEquals(0, num(enemy(h, 0), "hp"));
            assertEquals(102 - hit, num(enemy(h, 1), "hp"));
            assertEquals(102 - hit, num(enemy(h, 2), "hp"));
            // Two left behind a fallen first one: both are hit.
            waitMenu(h, 0);
            useSkill(h, 3);
            round(h);
            // Two sweeps of 33: 102 - 66 = 36.
            assertEquals(102 - 2 * hit, num(enemy(h, 1), "hp"));
            assertEquals(102 - 2 * hit, num(enemy(h, 2), "hp"));
        }
    }

    @Test
    public void aNetCatchesTheBoarAtItsCaptureRate() {
        try (GameHarness h = elderBattle()) {
            int pets = num(h.get("pets"), "size");
            int nets = held(h, 4); // 捕宠网 from the elder: successRate 40, catchBonus 40
            assertTrue(nets >= 2);
            // Chance: catchBonus - level (38) if above successRate, else successRate (40); a
            // throw catches when randomInRange(0, 1, 100) <= 40. Roll 41 misses, roll 40 catches.
            h.set("random", new Fixed(40)); // -> 41
            // Counts down: first the miss at 41, then the catch at 40.
            for (int roll = 41; roll >= 40; roll--) {
                h.tap(GameHarness.UP); // 捕捉, above 攻击
                assertEquals(2, bs(h, "menuCursor"));
                h.tap(GameHarness.FIRE);
                waitState(h, 6); // the nets, drawn by the canvas
                h.tap(GameHarness.FIRE); // options
                h.tap(GameHarness.FIRE); // 使用
                waitState(h, 4); // at whom
                h.tap(GameHarness.FIRE);
                // Each throw uses one net: roll 41 leaves nets - 1, roll 40 leaves nets - 2.
                assertEquals(nets - (42 - roll), held(h, 4));
                if (roll == 41) {
                    h.waitUntil("the miss", () -> messages(h).contains("捕捉失败"), 10000);
                    closeMessage(h);
                    assertEquals(pets, num(h.get("pets"), "size"));
                    waitMenu(h, 0);
                    // 39 % 99 + 1 = 40, exactly the chance, and a throw catches on <=, so the next
                    // throw succeeds.
                    h.set("random", new Fixed(39)); // -> 40
                }
            }
            // Caught: the boar joins the pets at its level and the fight is won.
            waitState(h, 8);
            assertEquals(pets + 1, num(h.get("pets"), "size"));
            Object pet = items(h.get("pets"))[pets];
            assertEquals("野猪", GameHarness.field(pet, "name"));
            assertEquals(2, num(pet, "level"));
            assertEquals(true, GameHarness.field(enemy(h, 0), "captured"));
        }
    }

    @Test
    public void thePartnerPetJoinsTakesItsTurnAndPoisons() {
        try (GameHarness h = elderBattle()) {
            Object pet = items(h.get("pets"))[0]; // 咕噜牛, the elder's gift: skills 攻击 and 狂暴 (poison)
            assertEquals(1, bs(h, "allyCount"));
            // Roll 16 (< 20, the poison talent's chance) everywhere; no critical hits.
            h.set("random", new Fixed(15));
            h.tap(GameHarness.LEFT); // 宠物, left of 攻击
            assertEquals(3, bs(h, "menuCursor"));
            h.tap(GameHarness.FIRE);
            waitState(h, 9); // the pet grid, drawn by the canvas
            h.tap(GameHarness.FIRE); // the pet's options
            h.tap(GameHarness.FIRE); // 出战
            // Summoning takes the hero's turn; the partner stands in slot 1 and gets its own menu.
            waitMenu(h, 1);
            assertEquals(2, bs(h, "allyCount"));
            assertEquals(true, GameHarness.field(pet, "active"));
            // The partner's battle sprite carries the pet's spriteId.
            assertEquals(num(pet, "spriteId"), num(unit(h, 1), "id"));
            assertEquals(1, bs(h, "partnerCursor")); // 攻击 of 秒杀/攻击/道具/逃跑
            h.tap(GameHarness.FIRE);
            waitState(h, 11);
            h.tap(GameHarness.DOWN); // 狂暴: 120% and status 6 (poison)
            h.tap(GameHarness.FIRE);
            waitState(h, 4);
            h.tap(GameHarness.FIRE);
            List<String> numbers = round(h);
            int hit = num(pet, "attack") * 120 / 100 - 15;
            // Integer division: a hit of 20 ticks for 6.
            int poison = hit / 3; // the hit spread over the poison's 3 turns
            // The partner's hit, then on the boar's turn its poison ticks before it bites
            // (pickAllyTarget draws 1: the partner).
            assertEquals(Arrays.asList(String.valueOf(hit), String.valueOf(poison),
                    String.valueOf(26 - num(pet, "defense"))), numbers);
            Object boar = unit(h, 2);
            assertEquals(2, num(boar, "status"));
            // One of the poison's three turns has ticked, leaving 2.
            assertEquals(2, num(boar, "statusTurns"));
            assertEquals(102 - hit - poison, num(enemy(h, 0), "hp"));
            h.waitFrames(2);
            h.screenshot(new File("target/screens/battle-poisoned.png"));
        }
    }

    @Test
    public void escapeFailsOnAHighRollAndLeavesOnALowOne() {
        try (GameHarness h = elderBattle()) {
            Object hero = h.get("hero");
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN); // 逃跑, the bottom of the cross
            assertEquals(6, bs(h, "menuCursor"));
            // A roll of 50 (not below 30) fails and uses the turn: the boar bites.
            h.set("random", new Fixed(50));
            int hp = num(hero, "hp");
            h.tap(GameHarness.FIRE);
            h.waitUntil("the failure", () -> messages(h).contains("逃跑失败."), 5000);
            closeMessage(h);
            waitMenu(h, 0);
            assertEquals(hp - (26 - num(hero, "defense")), num(hero, "hp"));
            // A roll of 29 gets away: back on the map where the fight began.
            h.set("random", new Fixed(29));
            // The menu reopens on 攻击 after the failed turn, so 逃跑 is two DOWNs again.
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE);
            h.waitUntil("back on the map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 20000);
            assertEquals(null, h.get("battleEngine"));
            // The same position elderBattle gave the player before the fight.
            assertEquals(168, num(h.get("player"), "x"));
            assertEquals(110, num(h.get("player"), "y"));
            // A successful escape costs no HP, because the boar does not bite on that turn.
            assertEquals(hp - (26 - num(hero, "defense")), num(hero, "hp"));
        }
    }

    @Test
    public void defeatReturnsToTheMapOrOffersTheReviveThenGameOver() {
        try (GameHarness h = elderBattle()) {
            h.set("random", new Fixed(50));
            // The elder's fight is battle type 2: a loss shows the defeat page, then the map.
            fallInOneRound(h);
            assertEquals(8, bs(h, "state"));
            assertEquals(1, bs(h, "resultPage"));
            h.waitFrames(3);
            h.screenshot(new File("target/screens/battle-defeat.png"));
            h.tap(GameHarness.FIRE);
            h.waitUntil("back on the map", () -> h.getInt("currentScene") == 10 && !h.getBoolean("switchingScene"), 20000);
            // A type 2 loss leaves the hero on 1 HP rather than 0.
            assertEquals(1, num(h.get("hero"), "hp"));

            // A type 1 fight (no capture, no escape), entered as script opcode 23 does: the
            // canvas's battle fields, then state 28.
            h.set("battleSceneIndex", 1);
            h.set("battleType", 1);
            h.set("enemyCount", 1);
            h.set("enemyIds", new int[] {14});
            h.set("enemyLevels", new int[] {2});
            h.call("enter", (byte) 28, 7);
            waitMenu(h, 0);
            h.tap(GameHarness.UP);
            h.tap(GameHarness.FIRE);
            h.waitUntil("capture refused", () -> messages(h).contains("本场战斗无法捕捉."), 5000);
            closeMessage(h);
            // From 捕捉 (2), three DOWNs pass 攻击 and 道具 to 逃跑 (6).
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.DOWN);
            assertEquals(6, bs(h, "menuCursor"));
            h.tap(GameHarness.FIRE);
            h.waitUntil("escape refused", () -> messages(h).contains("本场战斗无法逃跑."), 5000);
            closeMessage(h);
            // Two UPs go back over 道具 to 攻击 (1).
            h.tap(GameHarness.UP);
            h.tap(GameHarness.UP);
            assertEquals(1, bs(h, "menuCursor"));

            // Before the paid chapter (purchases[1] == 0) the revive is free: left soft key.
            int[] purchases = (int[]) h.get("purchases");
            assertEquals(0, purchases[1]);
            fallInOneRound(h);
            assertEquals(15, bs(h, "state"));
            h.waitFrames(3);
            h.screenshot(new File("target/screens/battle-revive.png"));
            h.tap(GameHarness.SOFT_LEFT);
            Object hero = h.get("hero");
            assertEquals(num(hero, "maxHp"), num(hero, "hp"));
            assertEquals(num(hero, "maxMana"), num(hero, "mana"));
            waitMenu(h, 0);

            // Once the full game is bought the revive is SMS product 3; billing answers "not
            // bought", so the fight is lost and the game-over screen follows.
            purchases[1] = 1;
            fallInOneRound(h);
            assertEquals(15, bs(h, "state"));
            h.tap(GameHarness.SOFT_LEFT);
            Object menu = h.get("menu");
            assertEquals(3, num(menu, "choice"));
            assertEquals(4, num(menu, "kind"));
            // The declined revive leaves the hero at 0 HP and turns to the defeat page (state 8,
            // page 1).
            assertEquals(0, num(hero, "hp"));
            assertEquals(8, bs(h, "state"));
            assertEquals(1, bs(h, "resultPage"));
            h.tap(GameHarness.FIRE);
            h.waitUntil("the game-over screen", () -> h.getInt("currentScene") == 13 && !h.getBoolean("switchingScene"), 20000);
            h.waitFrames(3);
            h.screenshot(new File("target/screens/battle-game-over.png"));
        }
    }
}
