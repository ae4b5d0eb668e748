package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData {

    public static Font font;

    public static final int lineHeight;

    public static boolean paused;

    public static boolean loaded;

    public static Sprite2 player;

    public static Main game;

    public static int pageIndex;

    public static int sceneIndex;

    public boolean confirmed;

    public static boolean soundOn;

    public static boolean invincible;

    public static StatusList unitList;

    public static StatusList accessoryList;

    public static Image backgroundImage;

    public static Graphics graphics;

    public static Menu menu;

    public static Panel[] panels;

    public static Sprite2 overlaySprite;

    public static int frameCount;

    public int hitCount;

    public int columnCount;

    public static byte activeAccessory;

    public static StatusList dialogText;

    public byte equipSide;

    public int dowryAmount;

    public boolean finished;

    public static byte mountCursor;

    public static byte cursor;

    public byte dotIndex;

    public boolean houseSelected;

    public boolean houseMode;

    public Pet currentItem;

    public static Sprite2 currentPetSprite;

    public static Sprite2 pendingB;

    public Pet houseSecond;

    public static Sprite2 newHouse;

    public static byte menuState;

    public static final int boxHeight;

    public static final int boxY;

    public static final int dialogTextY;

    private void drawMarriage(Graphics g, int canvasW) {
        drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
        drawFrame(g, getCachedImage(29), 80, 51, 70, 70, 10723207, 0);
        drawFrame(g, getCachedImage(29), 168, 51, 70, 70, 10723207, 0);
        drawRegion(g, 0, getCachedImage(2), 80, 26, 0, 0, 12, 24);
        drawRegion(g, 1, getCachedImage(2), 166, 26, 0, 0, 12, 24);
        drawSmallText(g, "等级", 82, 126, 13);
        drawSmallText(g, "等级", 192, 126, 13);
        drawRegion(g, 0, getCachedImage(120), 97, 151, 0, 0, 5, 7);
        drawRegion(g, 0, getCachedImage(120), 215, 151, 2, 0, 5, 7);
        g.drawImage(getCachedImage(32), 107, 146, 0);
        g.drawImage(getCachedImage(32), 192, 146, 0);
        // Once both pets are chosen and confirmed, the button gets a yellow highlight in place of
        // the selection cursor.
        if (currentItem != null && houseSecond != null && houseSelected) {
            g.setColor(16773120);
            g.fillRect(140, 170, 39, 18);
        } else {
            drawCursor(g, 107, 146, dotIndex, 85, 25);
        }
        g.drawImage(getCachedImage(52), 135, 121, 0);
        g.setColor(16711680);
        // This red fill is one pixel inside the 39x18 highlight, which leaves a 1-pixel yellow
        // border.
        g.fillRect(141, 171, 37, 16);
        g.drawImage(getCachedImage(77), 141, 171, 0);
        g.setColor(10723207);
        g.fillRect(80, 193, canvasW - 16, lineHeight);
        // Clip the hint to its 1-line strip, then restore the full 320x240 screen.
        g.setClip(80, 193, canvasW - 16, lineHeight);
        panels[0].drawText(g, "左右键选择宠物,选择结婚生宝宝。", 82, 193, font, canvasW - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);
        if (currentItem != null) {
            drawLargeText(g, currentItem.name, 100, 31, 0);
            g.drawImage(getCachedImage(GameData.valueTableA[currentItem.kind]), 108, 147, 0);
            currentPetSprite.drawSprite(g, 112, 102, true, false, false);
            drawNumber(g, getCachedImage(8), String.valueOf(currentItem.level), "0123456789/+", 117, 128, 6, 9, 0, 0, String.valueOf(currentItem.level).length());
        }
        if (houseSecond != null) {
            drawLargeText(g, houseSecond.name, 182, 31, 0);
            g.drawImage(getCachedImage(GameData.valueTableA[houseSecond.kind]), 193, 147, 0);
            pendingB.drawSprite(g, 208, 102, false, false, false);
            drawNumber(g, getCachedImage(8), String.valueOf(houseSecond.level), "0123456789/+", 227, 128, 6, 9, 0, 0, String.valueOf(houseSecond.level).length());
        }
        if (newHouse != null) {
            // Draw first and then advance, so the last frame is shown before completion is
            // checked.
            newHouse.drawSprite(g, newHouse.posX, newHouse.posY, false, false, false);
            newHouse.update();
            if (newHouse.done) {
                try {
                    completeHouseTrade();
                } catch (Exception ex) {
                    // A failed trade is only logged; the teardown below still runs, so the
                    // animation is never left stuck on screen.
                    ex.printStackTrace();
                    logError("结婚异常");
                }
                // This needs newHouse.type, so it must run before newHouse is cleared.
                releaseAnimImages(newHouse.type);
                resetHouse();
                newHouse = null;
            }
        }
        if (houseMode) {
            int newBabyPower = 0;
            // Both pets are read without a null check, so houseMode must only be set while
            // currentItem and houseSecond are both present.
            if (currentItem.level > houseSecond.level) {
                // Strength comes from the higher-level parent: levels 30 and 20 give 30 * 4 / 5 +
                // 10 = 34.
                newBabyPower = currentItem.level * 4 / 5 + 10;
            } else {
                newBabyPower = houseSecond.level * 4 / 5 + 10;
            }
            // The child is one grade above the higher parent; equal grades fall into the same
            // rule, so grades 2 and 2 give 3.
            int gen = 0;
            if (currentItem.grade == houseSecond.grade) {
                gen = houseSecond.grade + 1;
            } else if (currentItem.grade < houseSecond.grade) {
                gen = houseSecond.grade + 1;
            } else {
                gen = currentItem.grade + 1;
            }
            // fee multiplier doubles with each generation above the second
            int basePrice = 2;
            // For gen 3 the loop runs once, so basePrice is 4 and the fee for the example above is
            // 4 * 34 = 136. For gen 1 or 2 it stays 2.
            int i = gen - 1;
            while (i > 1) {
                basePrice *= 2;
                i--;
            }
            dowryAmount = basePrice * newBabyPower;
            drawFrame(g, null, 0, boxY, 320, boxHeight, 15393994, 16711552);
            drawOutlinedString(g, ("需要婚礼费:" + dowryAmount), (320 - font.stringWidth("需要婚礼费:")) / 2, dialogTextY);
        }
    }

    public static void drawBar(Graphics g, int x, int y, int width, int height) {
        drawRegion(g, 0, getCachedImage(14), x, y, 0, 0, 9, 6);
        g.setColor(10723207);
        // The fill starts 6 pixels down, below the 6-pixel top cap, and the bottom cap is drawn at
        // y + height.
        g.fillRect(x + 3, y + 6, width, height);
        drawRegion(g, 0, getCachedImage(14), x, y + height, 3, 0, 9, 6);
    }

    private void handleEquipInput() {
        if (isKeyPressed(64)) {
            finished = false;
            enter((byte) 15, 2);
            return;
        }
        // Left and right both just toggle equipSide between 0 and 1.
        if (isKeyPressed(513)) {
            if (equipSide == 1) {
                equipSide = 0;
            } else {
                equipSide = 1;
            }
        } else if (isKeyPressed(1026)) {
            if (equipSide == 0) {
                equipSide = 1;
            } else {
                equipSide = 0;
            }
        } else if (isKeyPressed(176)) {
            dialogText.clear();
            // The cast requires unitList to hold only Item entries. Only unequipped items for the
            // current side are offered.
            for (int i = 0; i < unitList.count; i++) {
                Item item;
                if ((item = (Item) unitList.get(i)).slot == equipSide && !item.equipped) {
                    dialogText.add(item);
                }
            }
            // The selection list opens only when there is something to choose, with the cursor
            // reset to the first entry.
            if (!dialogText.isEmpty()) {
                cursor = 0;
                finished = true;
                menuState = 19;
            } else {
                showMessage("无可用装备。");
            }
        }
    }

    public final void handleInput2() {
        if ((!isKeyPressed(64))) {
            if ((isKeyPressed(513))) {
                // mountCursor wraps within 0..3 in both directions.
                if (((--mountCursor) < 0)) {
                    mountCursor = 3;
                }
            } else if ((isKeyPressed(1026))) {
                mountCursor = (byte) ((mountCursor + 1) % 4);
            } else if ((isKeyPressed(176))) {
                // Cursor positions past the owned accessories are ignored.
                if ((mountCursor < accessoryList.count)) {
                    Ability accessory;
                    accessory = (Ability) accessoryList.get(mountCursor);
                    // At most one accessory is ever marked selected. Choosing the active one again
                    // switches to kind 4 and clears its mark.
                    if ((activeAccessory != (byte) accessory.kind)) {
                        activeAccessory = (byte) accessory.kind;
                        for (int i = 0; (i < accessoryList.count); i++) {
                            Ability other;
                            other = (Ability) accessoryList.get(i);
                            if (other.selected) {
                                other.selected = false;
                            }
                        }
                        accessory.selected = true;
                    } else {
                        activeAccessory = (byte) 4;
                        accessory.selected = false;
                    }
                    // In menu state 28 the sprites are not rebuilt. Otherwise they are rebuilt
                    // only when the active accessory differs from player.type.
                    if (menuState != 28) {
                        if (activeAccessory != player.type) {
                            Sprite2.reset();
                            updateSprites();
                        }
                    }
                }
            }
        } else {
            enter((byte) 15, 2);
        }
    }

}
