package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Assets {
    public static Font font;
    public static final int lineHeight;
    public static final int lineHeight2;
    public static boolean paused;
    public static boolean loaded;
    public static Main game;
    public boolean busy;
    public static int tickCount;
    public static int frameLimit;
    public static boolean soundOn;
    public static HeroData hero;
    public static PetStorage petStorage;
    public static int gold;
    public static Graphics g;
    public static BattleSystem menu;
    public static TextBox[] panels;
    public static int scrollOffset;
    public static boolean showHint;
    public static int fadeLevel;
    public static boolean fadeIn;
    public static byte portraitId;
    public static int menuIndex;
    public static int menuCount;
    public static int subMenuIndex;
    public static MenuScreen dragSprite;
    public static int dragStartX;
    public static int dragStartY;
    public byte equipSide;
    public static Equipment secondSlotItem;
    public static Equipment firstSlotItem;
    public static String[] dialogLines;
    public static byte petCapacity;
    public static boolean confirmDialog;
    public static final short[] gameVars;
    public static Equipment[] equipTable;
    public static int[] flagTable;

    /**
     * Each character is drawn twice, first one pixel to the right and then at its own spot, which
     * thickens the glyph. Characters advance 15 px for a 12 px glyph, so with a = 10 the third
     * character (i = 2) lands at x 41 and then 40.
     */
    public static void drawText(final Graphics g, final String s, final int a,
            final int b, final int n) {
        for (int i = 0; i < s.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyphImage(s.substring(i, i + 1)), g, 12, a + i
                        * 15 + 1, b, n);
                Renderer.drawGlyph(getGlyphImage(s.substring(i, i + 1)), g, 12, a + i
                        * 15, b, n);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + s.substring(i, i + 1));
            }
        }
    }

    /**
     * Same double-draw as drawText, with the 16 px glyph set and a 20 px advance.
     */
    public static void drawBigText(final Graphics g, final String s, final int n,
            final int n2, final int n3) {
        for (int i = 0; i < s.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyphImageBig(s.substring(i, i + 1)), g, 16, n + i
                        * 20 + 1, n2, n3);
                Renderer.drawGlyph(getGlyphImageBig(s.substring(i, i + 1)), g, 16, n + i
                        * 20, n2, n3);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + s.substring(i, i + 1));
            }
        }
    }

    /**
     * n4 is the per-character advance. The first draw is offset one pixel right and down with the
     * fixed last argument 13, and the second uses n3, so it reads as a drop shadow under the
     * glyph.
     */
    private static void drawBigTextSpaced(final Graphics g, final String s, final int n,
            final int n2, final int n3, final int n4) {
        for (int i = 0; i < s.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyphImageBig(s.substring(i, i + 1)), g, 16, n + i
                        * n4 + 1, n2 + 1, 13);
                Renderer.drawGlyph(getGlyphImageBig(s.substring(i, i + 1)), g, 16, n + i
                        * n4, n2, n3);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + s.substring(i, i + 1));
            }
        }
    }

    /**
     * Up wraps from the first entry to the last, and down wraps from the last entry to 0.
     */
    private void updateMenu() {
        if (isKeyPressed(260)) {
            if (--menuIndex < 0) {
                menuIndex = menuCount - 1;
            }
        } else {
            if (isKeyPressed(2056)) {
                // menuCount must be above zero, or the modulo throws ArithmeticException. The byte
                // cast means an index above 127 would come back negative.
                menuIndex = (byte) ((menuIndex + 1) % menuCount);
            } else {
                if (isKeyPressed(176)) {
                    this.handleMenuSelect(menuIndex);
                } else if (isKeyPressed(64)) {
                    switchScreen((byte) 10, 2);
                }
            }
        }
    }

    /** Sub-menu has a sixth entry while the special entry in gameVars[30] is not active yet. */
    private static int getSubMenuCount() {
        int n = 5;
        if (gameVars[30] > 0) {
            if (gameVars[30] == 1) {
                if (flagTable[8] != 1) {
                    n = 6;
                }
            } else if (gameVars[30] == 2) {
                if (flagTable[8] != 2) {
                    n = 6;
                }
            }
        }
        return n;
    }

    /**
     * Clearing the flag brings back the sixth sub-menu entry while gameVars[30] is 1 or 2.
     */
    private static void resetSpecialMenuFlag() {
        flagTable[8] = 0;
    }

    /**
     * The entry count is recomputed on every press because it can change between presses. If it
     * drops from 6 to 5 while subMenuIndex is 5, a down press gives (5 + 1) % 5 = 1.
     */
    private void updateSubMenu() {
        if (isKeyPressed(260)) {
            if (--subMenuIndex < 0) {
                subMenuIndex = getSubMenuCount() - 1;
            }
        } else {
            if (isKeyPressed(2056)) {
                subMenuIndex = (byte) ((subMenuIndex + 1) % getSubMenuCount());
            } else {
                if (isKeyPressed(176)) {
                    switch (subMenuIndex) {
                        case 0: {
                            if (menu.load(2, Assets.menuParams[2], 1, 0, false,
                                    false, 6)) {
                                // Key state is cleared before the menu is started, so the new menu
                                // begins with no keys held.
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 1: {
                            // Entries that return early show a message and leave the sub-menu
                            // index and key state as they are.
                            if (gameVars[0] >= 7 && gameVars[0] <= 8) {
                                showMessage("按9键切换飞行状态");
                                return;
                            }
                            if (menu.load(5, Assets.menuParams[5], 1, 0, true,
                                    true, 3)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 2: {
                            if (gameVars[0] >= 3) {
                                // The checks run in this order: progress gate (gameVars[0] >= 3),
                                // hard cap of 45 pets, then the current capacity. Below the cap
                                // but at capacity, a purchase confirmation opens instead of the
                                // menu.
                                if (petStorage.count < 45) {
                                    if (petStorage.count < GameCanvas.petCapacity) {
                                        if (menu.load(6, Assets.menuParams[6], 1, 0, false, false, 3)) {
                                            this.keyReleased(0);
                                            resetKeys();
                                            menu.start(menu);
                                        }
                                    } else {
                                        confirmDialog = true;
                                        // Text is wrapped to 310 px, with '~' passed as the wrap
                                        // marker.
                                        GameCanvas.dialogLines = wrapText(
                                                "宠物栏已满，无法获得新宠物。开启5个宠物格，共需500金币。是否开启？",
                                                font, 310,
                                                '~');
                                        return;
                                    }
                                } else {
                                    showMessage("已到达最大携带宠物数。无法购买。");
                                    return;
                                }
                            } else {
                                showMessage("此功能稍后开启");
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (menu.load(7, Assets.menuParams[7], 1, 0, false, false, 3)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 4: {
                            if (menu.load(4, Assets.menuParams[4], 1, 0, true, true, 13)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 5: {
                            // gameVars[30] picks both the menu id (1 gives 8, 2 gives 9) and
                            // specialMenuParams[gameVars[30] - 1], so only 1 and 2 open anything.
                            // If flagTable[8] already matches, the entry is not listed by
                            // getSubMenuCount, and selecting it does nothing.
                            if (gameVars[30] > 0) {
                                if (gameVars[30] == 1) {
                                    if (flagTable[8] == 1) {
                                        return;
                                    }
                                    if (menu.load(8, Assets.specialMenuParams[gameVars[30] - 1],
                                            1, 0, false, false, 4)) {
                                        this.keyReleased(0);
                                        resetKeys();
                                        menu.start(menu);
                                    }
                                } else if (gameVars[30] == 2) {
                                    if (flagTable[8] == 2) {
                                        return;
                                    }
                                    if (menu.load(9, Assets.specialMenuParams[gameVars[30] - 1],
                                            1, 0, false, false, 4)) {
                                        this.keyReleased(0);
                                        resetKeys();
                                        menu.start(menu);
                                    }

                                }
                            }
                            break;
                        }
                    }
                } else {
                    if (isKeyPressed(64)) {
                        switchScreen((byte) 25, 2);
                    }
                }
            }
        }
    }

    /** Moves the drag sprite 4 pixels toward the drag target; returns true once it has arrived. */
    private static boolean stepDragSprite() {
        // update() runs before the move on every step, including the one that arrives.
        GameCanvas.dragSprite.update();
        switch (GameCanvas.dragSprite.direction) {
            // Directions 0 and 1 step x by 4 and snap y onto the target. Directions 2 and 3 step y
            // and snap x. The snap only happens when the cross axis lies on one side of the
            // target: below it for 0, above for 1, left for 2, right for 3.
            case 0: {
                if (GameCanvas.dragSprite.x > GameCanvas.dragStartX) {
                    // Each step is clamped so it cannot overshoot. From x = 10 toward 0 the
                    // sequence is 6, 2, 0, arriving on the third call.
                    GameCanvas.dragSprite.x -= 4;
                    if (GameCanvas.dragSprite.x < GameCanvas.dragStartX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    }
                } else if (GameCanvas.dragSprite.x < GameCanvas.dragStartX) {
                    GameCanvas.dragSprite.x += 4;
                    if (GameCanvas.dragSprite.x > GameCanvas.dragStartX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    }
                }
                if (GameCanvas.dragSprite.y < GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                    GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    break;
                }
                break;
            }
            case 1: {
                if (GameCanvas.dragSprite.x > GameCanvas.dragStartX) {
                    GameCanvas.dragSprite.x -= 4;
                    if (GameCanvas.dragSprite.x < GameCanvas.dragStartX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    }
                } else if (GameCanvas.dragSprite.x < GameCanvas.dragStartX) {
                    GameCanvas.dragSprite.x += 4;
                    if (GameCanvas.dragSprite.x > GameCanvas.dragStartX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    }
                }
                if (GameCanvas.dragSprite.y > GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                    GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    break;
                }
                break;
            }
            case 2: {
                if (GameCanvas.dragSprite.y > GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y -= 4;
                    if (GameCanvas.dragSprite.y < GameCanvas.dragStartY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                        // baseY is kept equal to y whenever y is set to the target.
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                } else if (GameCanvas.dragSprite.y < GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y += 4;
                    if (GameCanvas.dragSprite.y > GameCanvas.dragStartY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                }
                if (GameCanvas.dragSprite.x < GameCanvas.dragStartX) {
                    GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    break;
                }
                break;
            }
            case 3: {
                if (GameCanvas.dragSprite.y > GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y -= 4;
                    if (GameCanvas.dragSprite.y < GameCanvas.dragStartY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                } else if (GameCanvas.dragSprite.y < GameCanvas.dragStartY) {
                    GameCanvas.dragSprite.y += 4;
                    if (GameCanvas.dragSprite.y > GameCanvas.dragStartY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragStartY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                }
                if (GameCanvas.dragSprite.x > GameCanvas.dragStartX) {
                    GameCanvas.dragSprite.x = GameCanvas.dragStartX;
                    break;
                }
                break;
            }
        }
        // Arrival needs both coordinates on the target. The action is then lowered by 4, so the
        // sprite must be in an action at least 4 above its resting one while it moves.
        if (GameCanvas.dragSprite.x == GameCanvas.dragStartX && GameCanvas.dragSprite.y == GameCanvas.dragStartY) {
            GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
            GameCanvas.dragSprite.setAction(GameCanvas.dragSprite.getAction() - 4, true);
            return true;
        }
        return false;
    }

    /** Dominant direction from the sprite to the point (0 up, 1 down, 2 left, 3 right), or -1. */
    private static int directionTo(final int n, final int n2, final MenuScreen s) {
        int n3 = -1;
        if (n2 >= s.y && n >= s.x) {
            if (n2 - s.y <= n - s.x) {
                n3 = 3;
            } else {
                n3 = 1;
            }
        } else if (n2 <= s.y && n <= s.x) {
            if (s.y - n2 <= s.x - n) {
                n3 = 2;
            } else {
                n3 = 0;
            }
        } else if (n2 <= s.y && n >= s.x) {
            if (s.y - n2 <= n - s.x) {
                n3 = 3;
            } else {
                n3 = 0;
            }
        } else if (n2 >= s.y && n <= s.x) {
            if (n2 - s.y <= s.x - n) {
                n3 = 2;
            } else {
                n3 = 1;
            }
        }
        return n3;
    }

    /** Dominant direction from (n3, n4) to (n, n2) (0 up, 1 down, 2 left, 3 right), or -1. */
    private static int directionBetween(final int n, final int n2, final int n3, final int n4) {
        int n5 = -1;
        if (n2 >= n4 && n >= n3) {
            if (n2 - n4 <= n - n3) {
                n5 = 3;
            } else {
                n5 = 1;
            }
        } else if (n2 <= n4 && n <= n3) {
            if (n4 - n2 <= n3 - n) {
                n5 = 2;
            } else {
                n5 = 0;
            }
        } else if (n2 <= n4 && n >= n3) {
            if (n4 - n2 <= n - n3) {
                n5 = 3;
            } else {
                n5 = 0;
            }
        } else if (n2 >= n4 && n <= n3) {
            if (n2 - n4 <= n3 - n) {
                n5 = 2;
            } else {
                n5 = 1;
            }
        }
        return n5;
    }

    /**
     * n is the panel content width. The exp bar spans n - 70 px, and the help area spans n - 16
     * px.
     */
    private void drawStatusPanel(final Graphics g, final int n) {
        drawPanel(g, 72, 16, 176, 218, 12893869, 0, 10);
        drawFramedImage(g, getImage(29), 80, 31, 90, 90, 10723207, 0);
        drawFramedImage(g, null, 127, 129, n - 70, 6, 10723207, -1);
        g.setColor(16773120);
        // Multiplying before dividing keeps the integer result from truncating to 0. With n = 170,
        // exp 30 and nextExp 120 the bar is 100 * 30 / 120 = 25 px. nextExp must not be 0.
        g.fillRect(127, 129, hero.exp * (n - 70) / hero.nextExp, 6);
        g.setColor(10723207);
        g.fillRect(178, 100, 50, 20);
        // The two equipment slots sit 25 px apart at x 182 and 207. Item icons are drawn one pixel
        // inside each slot.
        for (int i = 0; i < 2; ++i) {
            g.drawImage(getImage(32), 182 + i * 25, 101, 0);
        }
        // A null slot item leaves that slot showing only its frame.
        if (GameCanvas.firstSlotItem != null) {
            g.drawImage(getImage(Assets.itemIconIds[GameCanvas.equipTable[GameCanvas.firstSlotItem.templateIndex].iconIndex]), 183, 102, 0);
        }
        if (secondSlotItem != null) {
            g.drawImage(getImage(Assets.itemIconIds[GameCanvas.equipTable[secondSlotItem.templateIndex].iconIndex]), 208, 102, 0);
        }
        // equipSide selects which of the two slots, 25 px apart, gets the cursor.
        drawSelectionCursor(g, 182, 101, equipSide, 25, 0);
        drawArrow(g, 0, getImage(120), 172, 106, 0, 0, 5, 7);
        drawArrow(g, 0, getImage(120), 230, 106, 2, 0, 5, 7);
        g.setColor(10723207);
        g.fillRect(80, 141, n - 16, 40);
        g.fillRect(80, 183, n - 16, lineHeight2);
        // The clip limits the help text to its strip. It is reset to the full 320 x 240 screen
        // right after, and everything drawn later depends on that reset.
        g.setClip(80, 183, n - 16, lineHeight2);
        // lineHeight2 / lineHeight2 is 1, so the help text is limited to one line. lineHeight2
        // must not be 0.
        panels[0].drawWrapped(g, "左右键选择装备,确认键更换装备。", 82, 183, GameCanvas.font, n - 16, lineHeight2 / lineHeight2);
        g.setClip(0, 0, 320, 240);
        drawText(g, "等级", 177, 61, 13);
        // "0123456789/+" lists glyph order in the digit image. The last argument is the number of
        // characters to draw.
        drawNumber(g, getImage(8), String.valueOf(hero.level), "0123456789/+", 207, 62, 6, 9, 0, 0, String.valueOf(hero.level).length());
        drawText(g, "装备", 177, 81, 13);
        drawText(g, "经验", 82, 126, 13);
        drawNumber(g, getImage(8),
                new StringBuffer().append(String.valueOf(hero.exp)).append("/").append(String.valueOf(hero.nextExp)).toString(),
                "0123456789/+", 132, 126, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.exp)).append("/").append(String.valueOf(hero.nextExp)).toString()
                .length());
        drawText(g, "生命", 82, 146, 9);
        drawText(g, "魔力", 82, 166, 10);
        g.setColor(0);
        g.drawRect(112, 148, 50, 10);
        g.setColor(16711937);
        // The HP bar is 50 px and the MP bar 40 px wide, scaled the same way as the exp bar. maxHp
        // and maxMp must not be 0.
        g.fillRect(112, 148, hero.hp * 50 / hero.maxHp, 10);
        g.setColor(0);
        g.drawRect(112, 168, 40, 10);
        g.setColor(37119);
        g.fillRect(112, 168, hero.mp * 40 / hero.maxMp, 10);
        drawText(g, "攻击", 172, 146, 1);
        // The attack and defense figures use the unit returned by findSelectedUnit().
        drawNumber(g, getImage(8), String.valueOf(hero.getAttack(findSelectedUnit())), "0123456789/+", 202, 147, 6, 9, 0, 0,
                String.valueOf(hero.getAttack(findSelectedUnit())).length());
        drawText(g, "防御", 172, 166, 1);
        drawNumber(g, getImage(8), String.valueOf(hero.getDefense(findSelectedUnit())), "0123456789/+", 202, 167, 6, 9, 0, 0,
                String.valueOf(hero.getDefense(findSelectedUnit())).length());
        drawNumber(g, getImage(8),
                new StringBuffer().append(String.valueOf(hero.hp)).append("/").append(String.valueOf(hero.maxHp)).toString(),
                "0123456789/+", 112, 146, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.hp)).append("/").append(String.valueOf(hero.maxHp)).toString()
                .length());
        drawNumber(g, getImage(8),
                new StringBuffer().append(String.valueOf(hero.mp)).append("/").append(String.valueOf(hero.maxMp)).toString(),
                "0123456789/+", 112, 166, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.mp)).append("/").append(String.valueOf(hero.maxMp)).toString()
                .length());
        drawText(g, "金币", 152, 208, 15);
        drawNumber(g, getImage(8), String.valueOf(gold), "0123456789/+", 182, 209, 6, 9, 0, 0, String.valueOf(gold).length());
        getSprite(portraitId).draw(g, 127, 101, 7, false, false, false);
        g.setColor(10723207);
        g.fillRect(178, 31, 60, 23);
        drawBigText(g, "狼牙", 192, 34, 1);
    }
}
