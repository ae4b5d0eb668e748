package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.items;
import static unnamed.GameHarness.num;
import static unnamed.PetTest.openCategory;
import static unnamed.PetTest.takeMessage;
import static unnamed.PetTest.waitScene;

import java.io.File;

import org.junit.Test;

/**
 * Equipment (人物, state 16 and its chooser in state 19), the bag (背包, state 19) and the NPC shop
 * (script opcode 32, Trade.bin 0: goods 0-5 and equipment 0-3), and the purchase points of the bag
 * and the armour-set popup, which must reach the billing stand-in and come back unpaid.
 * A new game's bag holds one entry for each of the 9 goods, all with count 0.
 */
public class InventoryTest {

    /**
     * Two frames let the last key press be drawn before the capture. The "inv-" prefix keeps these
     * files apart from the pet screenshots in the same folder.
     */
    private static void shot(GameHarness h, String name) {
        h.waitFrames(2);
        h.screenshot(new File("target/screens/inv-" + name + ".png"));
    }

    /**
     * Every goods id 0-8 has a bag entry from the start, so this finds the entry even when its
     * count is 0.
     */
    private static Object goods(GameHarness h, int id) {
        return GameHarness.invoke(h.get("bag"), "find", id);
    }

    /**
     * The popup lines are joined with no separator, so a text broken across two lines still
     * matches.
     */
    private static boolean popupShows(GameHarness h, String text) {
        return String.join("", (String[]) h.get("popupLines")).contains(text);
    }

    @Test
    public void equipmentIsChangedAndSoldAndItsBonusFollowsTheHero() {
        try (GameHarness h = GameHarness.toMap()) {
            h.call("addEquipment", 2, false); // 骨矛: attack 18, life 20
            h.call("addEquipment", 0, false); // 石斧: attack 8, life 10
            h.call("addEquipment", 3, false); // 骨甲: defence 14, magic 20
            // These indices follow the add order: spear first, axe second. The armour is listed on
            // the other side.
            Object spear = items(h.get("equipment"))[0];
            Object axe = items(h.get("equipment"))[1];
            Object hero = h.get("hero");
            // The base stats are read before anything is worn, so each later check is base plus
            // bonus.
            int attack = num(hero, "attack");
            int maxHp = num(hero, "maxHp");
            int defense = num(hero, "defense");
            int maxMana = num(hero, "maxMana");

            openCategory(h, 0);
            waitScene(h, 16);
            assertEquals("the weapon side first", 0, h.getInt("equipSide"));
            h.tap(GameHarness.FIRE); // the free weapons
            assertEquals(19, h.getInt("currentScene"));
            assertEquals(2, items(h.get("displayList")).length);
            // This opens the menu of the first free weapon, the spear.
            h.tap(GameHarness.FIRE);
            shot(h, "equip-menu"); // 更换 / 卖出 / 取消
            h.tap(GameHarness.FIRE); // 更换
            assertSame(spear, h.get("weapon"));
            assertTrue((Boolean) GameHarness.field(spear, "equipped"));
            assertEquals(attack + 18, num(hero, "attack"));
            assertEquals(maxHp + 20, num(hero, "maxHp"));

            // The worn spear is no longer listed, so the three presses below reopen the chooser on
            // the axe and swap it in.
            h.tap(GameHarness.SOFT_RIGHT);
            assertEquals(16, h.getInt("currentScene"));
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE); // 更换 to the axe: the spear's bonus leaves, the axe's comes
            assertSame(axe, h.get("weapon"));
            assertFalse((Boolean) GameHarness.field(spear, "equipped"));
            assertEquals(attack + 8, num(hero, "attack"));
            assertEquals(maxHp + 10, num(hero, "maxHp"));
            assertTrue("hp is cut to the new maximum", num(hero, "hp") <= maxHp + 10);

            // The spear is back in the chooser; sell it: two presses, at Equip.bin's price.
            assertSame(spear, items(h.get("displayList"))[0]);
            // With zero gold, the 60 asserted below is the sale price alone.
            h.set("gold", 0);
            h.tap(GameHarness.FIRE);
            // DOWN moves from 更换 to 卖出. The first FIRE only asks, the second sells.
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE); // 卖出
            assertTrue(h.getBoolean("sellConfirm"));
            assertTrue(popupShows(h, "卖出价：60"));
            shot(h, "equip-sell");
            h.tap(GameHarness.FIRE);
            assertEquals(60, h.getInt("gold"));
            // The axe and the armour are left. The chooser becomes empty because the worn axe is
            // not listed.
            assertEquals(2, items(h.get("equipment")).length);
            assertEquals(0, items(h.get("displayList")).length);

            h.tap(GameHarness.SOFT_RIGHT);
            // RIGHT switches to the armour side.
            h.tap(GameHarness.RIGHT);
            assertEquals("the armour side", 1, h.getInt("equipSide"));
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE); // 更换
            assertEquals(defense + 14, num(hero, "defense"));
            assertEquals(maxMana + 20, num(hero, "maxMana"));
            h.tap(GameHarness.SOFT_RIGHT);
            // The only armour is now worn, so a message comes instead of the chooser.
            h.tap(GameHarness.FIRE);
            assertEquals("无可用装备。", takeMessage(h));
            shot(h, "equip-worn");
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);

            // A level-up recomputes the base stats and adds the worn pieces once again.
            h.call("addLevel", 0, 1);
            // The expected attack is the level script's result for role 0's growth plus the worn
            // axe's 8. The armour adds no attack.
            int base = (Integer) h.call("evaluateScript", hero, 5,
                    GameHarness.field(((Object[]) h.get("roles"))[0], "attackGrowth"));
            assertEquals(base + 8, num(hero, "attack"));
        }
    }

    @Test
    public void theBagUsesSellsAndBuysGoods() {
        try (GameHarness h = GameHarness.toMap()) {
            // Three potions: one use and one sale leave a single potion.
            h.call("addItem", 0, false, 3); // 小血瓶: +50 HP, price 10
            Object potion = goods(h, 0);
            Object hero = h.get("hero");
            int maxHp = num(hero, "maxHp");
            // At 60 below the maximum, a 50-point potion leaves hp at maxHp - 10 and does not
            // reach the cap.
            GameHarness.setField(hero, "hp", maxHp - 60);
            h.set("gold", 1000);

            openCategory(h, 3);
            waitScene(h, 19);
            assertEquals(0, h.getInt("cursor"));
            h.tap(GameHarness.FIRE); // 使用 / 卖出 / 取消
            h.tap(GameHarness.FIRE); // 使用: choose 狼牙 or the pet
            assertTrue(h.getBoolean("selectingTarget"));
            shot(h, "bag-target");
            h.tap(GameHarness.FIRE); // 狼牙
            assertEquals(maxHp - 10, num(hero, "hp"));
            assertEquals(2, num(potion, "count"));

            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.FIRE); // 卖出
            assertTrue(popupShows(h, "卖出价：10"));
            h.tap(GameHarness.FIRE);
            assertEquals(1, num(potion, "count"));
            assertEquals(1010, h.getInt("gold"));

            // Goods not held offer 买入 / 取消; LEFT/RIGHT set 1-9; each costs 5 times its price.
            h.tap(GameHarness.RIGHT); // 大血瓶, price 30
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE); // 买入
            assertTrue(h.getBoolean("buyMode"));
            // The count starts at 1, so two RIGHT presses give 3.
            h.tap(GameHarness.RIGHT);
            h.tap(GameHarness.RIGHT);
            assertEquals(3, h.getInt("buyCount"));
            shot(h, "bag-buy");
            h.tap(GameHarness.FIRE);
            assertEquals(3, num(goods(h, 1), "count"));
            // 3 * 30 * 5 = 450, so 1010 drops to 560.
            assertEquals(1010 - 3 * 30 * 5, h.getInt("gold"));

            // 49 is one short of the 50 a single 小魔瓶 costs. The purchase must fail and leave the
            // gold unchanged.
            h.set("gold", 49);
            h.tap(GameHarness.RIGHT); // 小魔瓶, price 10: 50 gold for one
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            // The third FIRE confirms a count of 1.
            h.tap(GameHarness.FIRE);
            assertEquals("金钱不足", takeMessage(h));
            assertEquals(0, num(goods(h, 2), "count"));
            assertEquals(49, h.getInt("gold"));
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
        }
    }

    @Test
    public void theNpcShopSellsForGoldAndRefusesWhenGoldIsShortOrTheBagIsFull() {
        try (GameHarness h = GameHarness.toMap()) {
            h.set("gold", 200);
            // The merchant's script: a greeting, then opcode 32 with Trade.bin 0.
            h.call("startScript", 2, -1);
            // FIRE steps through the greeting until the shop state is up and no transition is
            // running.
            while (h.getInt("currentScene") != 19 || h.getBoolean("switchingScene")) {
                h.tap(GameHarness.FIRE);
            }
            h.waitFrames(1);
            // In quick-buy mode FIRE skips the 使用/卖出 menu and goes straight to the quantity.
            assertTrue(h.getBoolean("quickBuy"));
            assertEquals("goods 0-5, then equipment 0-3", 10, items(h.get("displayList")).length);
            assertEquals(6, h.getInt("goodsCount"));

            h.tap(GameHarness.FIRE); // straight to the quantity
            h.tap(GameHarness.RIGHT);
            shot(h, "shop-buy");
            // 2 * 10 * 5 = 100, so 200 drops to 100.
            h.tap(GameHarness.FIRE); // 2 小血瓶 at 10 * 5
            assertEquals(2, num(goods(h, 0), "count"));
            assertEquals(100, h.getInt("gold"));

            h.tap(GameHarness.FIRE);
            // LEFT from 1 wraps to 9. 9 * 50 = 450 is more than the 100 gold held.
            h.tap(GameHarness.LEFT); // 9
            h.tap(GameHarness.FIRE);
            assertEquals("金钱不足", takeMessage(h));
            assertEquals(2, num(goods(h, 0), "count"));
            assertEquals(100, h.getInt("gold"));

            // Equipment: one piece at 5 times its price, while bag + unequipped pieces stay under 20.
            h.tap(GameHarness.DOWN);
            h.tap(GameHarness.RIGHT); // cell 6: 石斧, price 20
            h.tap(GameHarness.FIRE);
            // 20 * 5 = 100 takes all of the gold.
            h.tap(GameHarness.FIRE);
            assertEquals("获得石斧", h.get("subtitleText"));
            h.tap(GameHarness.FIRE); // closes the subtitle
            assertEquals(1, items(h.get("equipment")).length);
            assertEquals(0, h.getInt("gold"));

            // Fill the bag: 9 goods entries + 11 pieces = 20.
            for (int i = 0; i < 10; i++) {
                h.call("addEquipment", 1, false);
            }
            assertEquals("背包已满。", takeMessage(h));
            h.call("addEquipment", 1, false);
            assertEquals("背包已满。", takeMessage(h));
            assertEquals("the 21st piece is refused", 11, items(h.get("equipment")).length);
            // There is now enough gold that only capacity can refuse. Unchanged gold shows nothing
            // was charged.
            h.set("gold", 1000);
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            assertEquals("已超出背包最大容量,无法购买。", takeMessage(h));
            assertEquals(11, items(h.get("equipment")).length);
            assertEquals(1000, h.getInt("gold"));

            // A stack stops at 999.
            h.call("addItem", 0, false, 1500);
            assertEquals(999, num(goods(h, 0), "count"));

            h.tap(GameHarness.SOFT_RIGHT); // leave: the script goes on and ends
            h.waitUntil("back on the map, script done", () -> h.getInt("currentScene") == 10
                    && !h.getBoolean("switchingScene") && !h.getBoolean("scriptRunning"), 10000);
            assertTrue(h.getBoolean("tradeDone"));
        }
    }

    @Test
    public void bagDragonFruitAndTheArmourSetPopupReachBillingAndComeBackUnpaid() {
        try (GameHarness h = GameHarness.toMap()) {
            Object menu = h.get("menu");
            // The starting gold, to show the unpaid request charges nothing.
            int gold = h.getInt("gold");
            Object fruit = goods(h, 8);
            openCategory(h, 3);
            waitScene(h, 19);
            // LEFT from cell 0 gives 4, then 3, and DOWN gives 3 + 5 = 8.
            h.tap(GameHarness.LEFT); // 0 wraps to 4 in its row
            h.tap(GameHarness.LEFT);
            h.tap(GameHarness.DOWN); // cell 8: 火龙果
            assertEquals(8, h.getInt("cursor"));

            // Not yet bought the full game: the fruit's only option closes the menu, nothing is asked.
            h.tap(GameHarness.FIRE);
            h.tap(GameHarness.FIRE);
            assertFalse(h.getBoolean("confirmMenu"));
            // Choice 0: no product was asked for.
            assertEquals(0, num(menu, "choice"));

            // With the full game bought, the fruit is offered by SMS: product 7, answered unpaid.
            ((int[]) h.get("purchases"))[1] = 1;
            h.tap(GameHarness.FIRE);
            shot(h, "bag-fruit");
            h.tap(GameHarness.FIRE);
            assertEquals(7, num(menu, "choice"));
            assertEquals(4, num(menu, "kind"));
            // Unpaid: the fruit count and the gold stay as they were.
            assertEquals(0, num(fruit, "count"));
            assertEquals(gold, h.getInt("gold"));
            assertFalse(h.getBoolean("confirmMenu"));
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 15);
            h.tap(GameHarness.SOFT_RIGHT);
            waitScene(h, 10);

            // Script opcode 38 sets progress[30] to 1 and opens the set popup; the left soft key
            // asks for product 8 (猎人套装), answered unpaid.
            h.set("commandPending", true);
            h.call("executeCommand", (Object) new short[] {38, 30, 0, 0, 1, 0, 0});
            assertTrue(h.getBoolean("showPopupB"));
            assertEquals(1, ((short[]) h.get("progress"))[30]);
            shot(h, "set-popup");
            h.tap(GameHarness.SOFT_LEFT);
            assertFalse(h.getBoolean("showPopupB"));
            assertEquals(8, num(menu, "choice"));
            assertEquals(4, num(menu, "kind"));
            // The set was not granted: no purchase is recorded and no equipment is added.
            assertEquals(0, ((int[]) h.get("purchases"))[8]);
            assertEquals(0, items(h.get("equipment")).length);
        }
    }
}
