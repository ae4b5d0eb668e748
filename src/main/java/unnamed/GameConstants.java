/*
 * Shared constant tables: battle formation coordinates, a byte signature, Chinese UI texts for
 * menus, intro, tips and shop offers, and numeric icon tables. Interface fields are implicitly
 * static and final, so any class implementing or naming the interface reads the same arrays. Only
 * the array references are final, though: any code can still overwrite their elements, and every
 * reader would see the change.
 */
package unnamed;

public interface GameConstants
{
    /**
     * Row n of each formation table (allyX, allyY, enemyX, enemyY) holds n+1 entries, so the row
     * index matches the entry count minus one.
     */
    public final short[][] allyX = { { 262 }, { 262, 286 }, { 182, 206, 173 } };

    /**
     * Each y row pairs by index with the x row of the same size, so allyX[2][1] and allyY[2][1]
     * give one point.
     */
    public final short[][] allyY = { { 120 }, { 120, 160 }, { 128, 180, 233 } };

    public final short[][] enemyX = { { 42 }, { 42, 33 }, { 42, 33, 42 } };

    /**
     * enemyY holds the same values as allyY; they are separate arrays, so changing one
     * leaves the other as it is.
     */
    public final short[][] enemyY = { { 120 }, { 120, 160 }, { 128, 180, 233 } };

    /**
     * Eight bytes written as signed Java byte literals, so values above 127 appear negative.
     */
    public final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

    public final String[] categoryNames = { "人物", "宠物", "坐骑", "背包", "结婚" };

    /**
     * Eleven entries; the last is the "none" label, after ten named attributes.
     */
    public final String[] attributeNames = { "强壮", "活力", "勇猛", "回魔", "再生", "击晕", "猛毒", "穿刺", "虚弱", "神力", "无" };

    public final String[] menuNames = { "保存游戏", "超级商店", "游戏设置", "游戏帮助", "回主菜单" };

    public final String[] introTexts = { "很久以前尼斯大陆由四个岛屿组成。", "岛上的部落分别供奉他们的守护精灵。", "人们与动物和谐共处，一片繁荣景象。", "一天火山突然爆发，故事由此开始。" };

    public final String[] trialLabels = { "关卡收费前", "可免费使用" };

    /**
     * Holds 23 tips; an index picking one must stay below that count.
     */
    public final String[] tipTexts = { "关闭音乐可以使游戏更加流畅。", "游戏中按0键可以快速查看任务。", "游戏中按9键召唤飞龙，高速飞行，穿越路障，不触敌", "驾驭飞龙时，按1键发射火龙果，可以直接消灭地图上的怪兽，并获得经验和物品。", "自由行走时，可以随时保存游戏。", "游戏中的紫色箭头会指引你到达剧情发展的地方，不用担心迷路。", "坐骑升级后可以获得更多的属性加成。", "打败一个敌人，坐骑可以得到1点经验。", "每个坐骑都有一个强大的必杀技，只有选择该坐骑才可使用。", "两个等级相差很大的宠物结婚，生下的宝宝等级只能取他们的平均值。", "任何两种不同天赋的宠物结婚，都有可能生出隐藏天赋的宝宝。", "宠物每次结婚后都提升一个星级，五星级的宠物无法再结婚。", "宝宝可以获得父母中星级最高的全部技能，并随机获得另一方的其中一个技能。", "父母中等级高的一方，决定结婚后宝宝的名称和性别。", "每一次的结婚，宝宝都会有大幅度的属性加成。", "父母的星级相同时，宝宝获得的属性加成最大。", "魔力在每回合行动前可以自动恢复一部分。", "药品不足时，在背包中点击该药品可以直接购买。", "战斗中宠物死亡后，只要主角没有死亡，就可以替换宠物栏中的宠物参战。", "每个村都有商人提供最新装备助你一臂之力，还有附加各种效果的高级装备供你选购。", "宠物结婚后会自动保存游戏。", "打开菜单中的超级商店，时刻关注最新商品，尊享最佳游戏体验。", "超级商店的套装可以最大降低游戏难度，更轻松的消灭敌人。" };

    /**
     * Eight entries, and entry 0 is the empty string, so real descriptions run from index 1 to 7.
     */
    public final String[] shopDescriptions = { "", "新奇的冒险已经开始，捕捉各种宠物，驯服强大坐骑，成为真正的驯龙师，在石器时代享受无限乐趣吧！另赠送5个高级捕宠网。只需信息费4元，需发送2条短信，每条2元，不含通信费。购买成功后，重新开始游戏无需再付费。", "无需拼命打怪就能得到一笔不小的财富，高级装备想买就买，立刻兑换5000金币吧。只需信息费2元，需发送1条短信，每条2元，不含通信费。", "石器时代的大英雄，绝不能就此倒下。立刻原地复活，你和你的全部宠物均满血复活！只需信息费2元，需发送1条短信，每条2元，不含通信费。", "宠物太多，升级太慢，影响了结婚生宝宝的速度？现在就享受双倍经验带来的极限吧，事半功倍，升级加速！只需信息费2元，需发送1条短信，每条2元，不含通信费。", "驾驭石器时代特有的飞龙，最速飞行，不会遇敌！立刻购买，赠送5个火龙果，在地图上直接射杀小怪。只需信息费2元，需发送1条短信，每条2元，不含通信费。购买成功后，重新开始游戏无需再付费。", "石器时代超级宠物火热发布！这里的每一只宠物拥有最强大的超级属性，购买后随机获得一只。只需信息费2元，需发送1条短信，每条2元，不含通信费。购买前请注意宠物格的容量。", "骑着飞龙即可使用火龙果消灭地图上的怪物，直接获得经验，金币和物品。让你体验飞龙射击的爽快感和优越感。超值40个火龙果。只需信息费2元，需发送1条短信，每条2元，不含通信费。火龙果上限为999，请注意背包容量。" };

    /**
     * The two texts name the sets found at setNames 1 and 2, in that order, so an index into this
     * array is one lower than the matching setNames index.
     */
    public final String[] armorDescriptions =
    { "想轻松打怪捉宠物？立刻购买猎人套装2件套，捕捉成功率+20%，换装后仍有效！属性更强，战斗更轻松，捉宠爽不停。只需信息费2元，需发送1条短信，每条2元，不含通信费。购买前请注意背包容量。", "终极套装火热发卖！此套装为石器时代的终极装备，捕捉成功率+40%，换装后仍有效！属性更强，战斗更轻松，捉宠爽不停。只需信息费2元，需发送1条短信，每条2元，不含通信费。购买前请注意背包容量。" };

    public final String[] productNames =
    { "5000金", "驾驭飞龙", "超级宠物", "火龙果", "双倍经验" };

    public final String[] setNames =
    { "", "猎人套装", "终极套装" };

    /**
     * Thirty-two entries. The other icon arrays below hold 10, 9, 8 and 4 entries, so each needs
     * its own bounds check.
     */
    public final short[] petIcons =
    { 44, 21, 126, 101, 74, 50, 27, 5, 110, 82, 64, 40, 17, 123, 99, 73, 47, 25, 3, 106, 84, 57, 34, 11, 115, 94, 68, 42, 19, 125, 108, 80 };

    public final short[] talentIcons =
    { 54, 30, 7, 112, 90, 63, 39, 16, 122, 102 };

    public final short[] goodsIcons =
    { 85, 58, 35, 12, 116, 95, 69, 43, 20 };

    public final short[] equipIcons =
    { 66, 41, 18, 124, 119, 97, 72, 46 };

    public final short[] mountIcons =
    { 62, 38, 15, 121 };

    /**
     * Eight values in ascending order.
     */
    public final short[] valueTableF =
    { 16, 19, 22, 23, 24, 27, 30, 31 };
}
