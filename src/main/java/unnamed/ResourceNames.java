/*
 * Holds fixed tables of resource filenames, plus pairs of indices into the map filename list. All
 * three arrays are public static and read directly, and the class has no methods.
 */
package unnamed;

/**
 * Resource filenames used by the game.
 */
public final class ResourceNames {

    /**
     * Names carry no directory part and are grouped by prefix (battle_, logic_, npc, enemy,
     * player, scene, boss, ui_); every entry is a .png except the last, waker.gif.
     */
    public static final String imageFiles[] = {
        "battle_skill10.png", "battle_skill02.png", "battle_skill11.png", "battle_skill03.png", "ui_jiehun.png", "logic_fly_h.png", "logic_chudiguai.png", "player00_yingzi.png",
        "logic_lubiao1.png", "logic_lubiao0.png", "logic_baoxiang.png", "battle_skill12.png", "battle_texiao_1.png", "battle_skill13.png", "battle_skill09.png", "battle_skill05.png",
        "battle_skill06.png", "battle_feifu.png", "battle_skill01.png", "battle_skill00.png", "battle_skill04.png", "player00_wuqi.png", "battle_texiao.png", "scene1_xueren.png",
        "logic_fly.png", "npc_yingzi.png", "boss04.png", "boss04_1.png", "npc04.png", "npc03.png", "npc02.png", "npc01.png",
        "npc23.png", "npc22.png", "npc21.png", "npc18.png", "npc17.png", "npc16.png", "npc14.png", "npc13.png",
        "npc12.png", "npc11.png", "npc10.png", "npc09_1.png", "npc09.png", "npc08.png", "npc07.png", "npc06.png",
        "npc05.png", "scene2_huotai.png", "scene2_fangzi.png", "scene0_fangzi1.png", "scene1_shu2.png", "scene1_shu1.png", "enemy31.png", "enemy30.png",
        "npc_yingzi_1.png", "enemy29.png", "enemy28.png", "enemy27.png", "enemy26.png", "enemy25.png", "enemy24.png", "enemy23.png",
        "enemy22.png", "enemy21.png", "enemy20.png", "enemy19.png", "enemy18.png", "enemy17.png", "enemy16.png", "enemy15.png",
        "enemy14.png", "enemy13.png", "enemy12.png", "enemy11.png", "enemy10.png", "enemy09.png", "enemy08.png", "enemy07.png",
        "enemy06.png", "enemy05.png", "enemy04.png", "enemy03.png", "enemy02.png", "enemy01.png", "enemy00.png", "player04.png",
        "player03.png", "player02.png", "player01.png", "battle_siwang.png", "battle_yanwu.png", "player00.png", "player00_1.png", "scene3_yanshi.png",
        "scene3_shu.png", "scene0_shizhu.png", "scene0_shu.png", "scene0_paizi.png", "scene0_fangzi0.png", "scene0_diaoxiang.png", "player00_ditu.png", "logic_biaoqing.png",
        "waker.gif"
    };
    /**
     * Every value in mapTileImages lies within 0 to 6, this array's index range, so reordering entries
     * here would change what those values name if they are read as indices.
     */
    public static final String mapImageFiles[] = {
        "map2_yanjiang.png", "cover0_shulin.png", "map0_shulin.png", "cover3_huangyuan.png", "map3_huangyuan.png", "cover1_bingshan.png", "map1_bingshan.png"
    };
    /**
     * Each of its 39 rows holds two values in mapImageFiles' index range. Read that way, the first
     * names a map file and the second the cover file with the same suffix, so {6, 5} gives
     * map1_bingshan.png and cover1_bingshan.png and {4, 3} gives map3_huangyuan.png and
     * cover3_huangyuan.png. Rows of {0, 0} name map2_yanjiang.png twice, since that list has no
     * cover entry for it. Rows that share a pair share both images, so editing one row affects
     * only that row's position.
     */
    public static final int mapTileImages[][] = {
        {
            2, 1
        }, {
            2, 1
        }, {
            0, 0
        }, {
            2, 1
        }, {
            2, 1
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            6, 5
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            2, 1
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            4, 3
        }, {
            2, 1
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }, {
            0, 0
        }
    };

}
