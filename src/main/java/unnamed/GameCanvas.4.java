package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布。
 */
public final class GameCanvas extends Canvas implements Runnable, Assets {
    /**
     * Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public static final int lineHeight2;
    public static final short[] progress;
    public static final int[] lookupTable;

    public static int pageIndex;
    public static int sceneIndex;
    public static int focusIndex;
    public static int loadedCount;
    public static int gold;
    public static int fadeStep;
    public static int fadeLevel;
    public static int frameCount;
    public static int frameTick;
    public static int pressedX;
    public static int pressedY;
    public static String currentText;
    public static String dialogText2;
    public static String hintText;
    public static int entityCount;
    public static int cameraX;
    public static int cameraY;
    public static int letterboxHeight;
    public static int hitCount2;
    public static int hitTotal;
    public static int currentMusic;
    public static int selectedIndex;
    public static int soundHandle;

    public int scrollX;
    public int scrollY;
    public int cursorY;

    public static byte itemStock;
    public static byte state;
    public static byte battleState;

    public static boolean debugMode;
    public boolean dirty;
    public boolean paused;
    public boolean started;
    public static boolean busy;
    public static boolean busy2;
    public static boolean dirty2;
    public static boolean buyPending;
    public static boolean buyConfirmed;
    public static boolean showPopupB;
    public static boolean soundOn;
    public static boolean flagF;
    public static boolean dragging;
    public static boolean autoMoving;
    public static boolean bannerOn;
    public static boolean scrollOn;
    public static boolean hintOn;
    public static boolean noticeOn;
    public static boolean loaded;
    public static boolean loading;
    public static boolean waitingForSprite;
    public static boolean ready;
    public static boolean saving;
    public static boolean messageActive;
    public static boolean messageBoxOn;
    public static boolean gameOver;
    public static boolean popupBlocking;
    public static boolean fadeIn;
    public static boolean fadeOn;
    public static boolean fadeOn2;
    public boolean fadeOut;
    public static boolean flashOn;
    public static boolean effectActive;
    public static boolean shakeEnabled;
    public static boolean showTip;
    public static boolean cutsceneOn;
    public static boolean soundEnabled;

    public static Sprite2 player;
    public static Sprite2 targetMarker;
    public static Sprite2 confirmDialog;
    public static Sprite2[] sprites;
    public static Sprite2[] unitsB;
    public static Sprite2 activeUnit;
    public static Sprite2 dragSprite;

    public static Graphics graphics;
    public static Main game;
    public static Image backgroundImage;
    public static BattleSystem menu;

    public static Battle battleEngine;
    public static HeroData hero;
    public static QuestLog bag;
    public static ItemList unitList;
    public static ItemList accessoryList;
    public static ItemList world;
    public static ItemList messageList;

    public static TextBlock[] panels;
    public static String[] labels;
    public static String[] popupLines;
    public static int[] entityYs;
    public static int[] keyTable;
    public static int[] flags2;
    public static short[][] animCommands;

    public static int animFrame;
    public static int fadeDir;
    public static int lastY;
    public Pet currentItem;
    public ItemList houseOptions;
    public boolean houseSelected;
    private byte previousState;
    public byte shakeFrame;
    public byte shakeType;
    public byte shakeCount;

    /**
     * The flags are checked in priority order, and only the first one that is set handles input
     * this tick. showTip, fadeOut, flashOn and messageActive swallow all input until they are
     * cleared.
     */
    private void updateState() {
        if (paused) {
            // Key 64 ends the pause and calls setLabelCount with currentMusic and lastY, the same
            // call used when sound is switched back on.
            if (wasPressed(64)) {
                paused = false;
                setLabelCount(currentMusic, lastY);
            }
        } else if (popupBlocking) {
            updateSubtitle();
        } else if (saving) {
            updateMessage();
        } else if (noticeOn) {
            updateHint();
        } else if (hintOn) {
            updateHintBox();
        } else if (showTip) {
            return;
        } else if (fadeOut) {
            return;
        } else if (flashOn) {
            return;
        } else if (messageActive) {
            return;
        } else if (buyPending) {
            // Key 64 always closes the popup. When loading is set it also sets buyConfirmed.
            if (wasPressed(64)) {
                if (!loading) {
                    buyPending = false;
                } else {
                    buyPending = false;
                    buyConfirmed = true;
                }
            } else if (wasPressed(32)) {
                // This costs 500 gold for 5 stock. With less gold the popup stays open and a
                // message is shown.
                if (gold >= 500) {
                    itemStock += 5;
                    gold -= 500;
                    buyPending = false;
                } else {
                    showMessage("金钱不足");
                }
            }
        } else if (showPopupB) {
            if (wasPressed(64)) {
                showPopupB = false;
            } else if (wasPressed(32)) {
                // A progress[30] of 1 or 2 picks specialItems[0] or [1] for slot 8 or 9. The item
                // is skipped when flags2[8] already holds the same value. Key state is reset only
                // if addItem succeeds.
                if (progress[30] > 0) {
                    if (progress[30] == 1) {
                        if (flags2[8] != 1) {
                            if (menu.addItem(8, Assets.specialItems[progress[30] - 1], 1, 0, false, false, 4)) {
                                keyReleased(0);
                                resetKeys();
                                menu.refresh(menu);
                            }
                        }
                    } else if (progress[30] == 2) {
                        if (flags2[8] != 2) {
                            if (menu.addItem(9, Assets.specialItems[progress[30] - 1], 1, 0, false, false, 4)) {
                                keyReleased(0);
                                resetKeys();
                                menu.refresh(menu);
                            }
                        }
                    }
                }

                // The popup closes on key 32 whether or not the item was added.
                showPopupB = false;
            }
        } else {
            switch (state) {
                case 1:
                    break;
                case 3:
                    break;
                case 10:
                    handleInput();
                    break;
                case 13:
                case 14:
                    if (wasPressed(176)) {
                        // The fields are cleared and state 4 is entered before resetGame runs.
                        hero = null;
                        soundOn = false;
                        dirty2 = false;
                        dragging = false;
                        enter((byte) 4, 6);
                        resetGame();
                    }
                    break;
                case 15:
                    handleSlotInput();
                    break;
                case 16:
                    handleEquipInput();
                    break;
                case 17:
                    handlePetListInput();
                    break;
                case 18:
                    handleInput2();
                    break;
                case 19:
                    handleInput3();
                    break;
                case 2:
                    if (wasPressed(32)) {
                        enter((byte) 4, 7); // 开启声音
                        soundEnabled = true;
                    } else if (wasPressed(64)) { // 关闭声音
                        enter((byte) 4, 7);
                        soundEnabled = false;
                    }
                    break;
                case 26:
                    navigateDialog();
                    break;
                case 25:
                    handleMenuInput();
                    break;
                case 27:
                    handleMenuKey();
                    break;
                case 28:
                    if (!messageActive) {
                        battleEngine.update();
                    }
                    break;
                case 30:
                    handleCatchInput();
                    break;
                case 39:
                    handleHouseMenu();
                    break;
                case 100:
                    updateCursor();
                    break;
                case 4:
                    updateTitle();
                    break;
                case 5:
                case 6:
                    if (wasPressed(64)) {
                        // Key 64 returns to the state held in previousState.
                        enter(previousState, 2);
                    }
                    break;
                case 7:
                    handleMenuKeys();
                    break;
                case 9: // 确认退出
                    if (wasPressed(32)) {
                        dirty = true;
                    } else if (wasPressed(64)) {
                        enter(previousState, 2);
                    }
                    break;
            }
        }
    }

    private void paintState(Graphics graphics) {
        graphics.setFont(font);
        if (fadeOut) {
            drawSaveConfirm(graphics);
        } else {
            if (paused) {
                fillScreen(graphics, 0);
                drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
                graphics.setColor(0);
                // Anchor 20 is TOP | LEFT. Subtraction binds tighter than >>, so x is (320 -
                // width) / 2; an 80 px string starts at x 120.
                graphics.drawString("暂停", 320 - graphics.getFont().stringWidth("暂停") >> 1, 120, 20);
                drawIconLeftAlt(graphics, 320, 240);
            } else if (noticeOn) {
                drawWorld(graphics);
                drawSubtitleBox(graphics);
            } else {
                // The head of messageList is started when no animation is running (animFrame -1)
                // and no save dialog is up. It is not removed from the list here.
                if (!messageList.isEmpty() && animFrame == -1 && !saving) {
                    startMessage(((TextHolder) messageList.get(0)).text);
                }

                switch (state) {
                    case 1:
                        drawIntro(graphics);
                        break;
                    case 2:
                        fillScreen(graphics, 0);
                        graphics.setColor(16777215);
                        graphics.drawString("是否开启声音？", 320 - graphics.getFont().stringWidth("是否开启声音？") >> 1, 120, 20);
                        drawIconRight(graphics, 0, 240);
                        drawIconLeftAlt(graphics, 320, 240);
                        break;
                    case 3:
                        drawLoadingScreen(graphics);
                        break;
                    case 4:
                        drawTitle(graphics);
                        break;
                    case 5:
                    case 6:
                        fillScreen(graphics, 0);
                        graphics.setColor(0);
                        drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
                        scrollDialog();
                        if (state == 6) {
                            // labels must not be empty, or the integer division throws
                            // ArithmeticException.
                            drawImageCell(graphics, 3, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
                        } else if (state == 5) {
                            drawImageCell(graphics, 4, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
                        }
                        // The list is clipped below y 40 so it cannot scroll over the header. The
                        // full-screen clip is restored before the key icons are drawn.
                        graphics.setClip(0, 40, 320, 240);
                        drawMenuList(graphics);
                        graphics.setClip(0, 0, 320, 240);
                        drawIconLeftAlt(graphics, 317, 235);
                        break;
                    case 7:
                        drawSoundSetting(graphics);
                        drawIconRight(graphics, 3, 235);
                        drawIconLeftAlt(graphics, 317, 235);
                        break;
                    case 9:
                        drawQuitConfirm(graphics);
                        break;
                    case 10:
                        updateSprites();
                        drawWorld(graphics);
                        if (fadeIn) {
                            // fadeLevel goes into the top byte, with the low 24 bits zero. It
                            // moves by 10 per painted frame while fadeIn is set: fadeDir 0 raises
                            // it, 1 lowers it, and any other value holds it.
                            fillGradient(graphics, 0, 0, 320, 240, 0 | fadeLevel << 24);
                            if (fadeDir == 0) {
                                fadeLevel += 10;
                            } else if (fadeDir == 1) {
                                fadeLevel -= 10;
                            }
                        }
                        if (bannerOn) {
                            drawBanner(graphics);
                        }
                        if (flagF) {
                            drawPanel(graphics, 40, 16, 240, 208, 12893869, 0, 15);
                            drawOutlinedString(graphics, "获得奖励", (320 - font.stringWidth("获得奖励")) / 2, 26);
                            drawRewardText(graphics, 72, 26);
                            drawOutlinedString(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 214 - lineHeight2);
                        }
                        break;
                    case 13:
                        fillScreen(graphics, 0);
                        // Anchor 3 is HCENTER | VCENTER, so the image is centred on the 320 by 240
                        // screen.
                        graphics.drawImage(getCachedImage(83), 160, 120, 3);
                        drawOutlinedString(graphics, "按确认键继续", 320 - graphics.getFont().stringWidth("按确认键继续") >> 1, 240 - 2 * lineHeight2);
                        drawIconRight(graphics, 0, 240);
                        break;
                    case 15:
                        drawWorld(graphics);
                        drawSlotMenu(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 16:
                        drawWorld(graphics);
                        drawStatusPanel(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 17:
                        drawWorld(graphics);
                        if (houseSelected) {
                            drawPetList(graphics, 176, houseOptions);
                        } else {
                            drawPetList(graphics, 176, unitList);
                        }
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 18:
                        drawWorld(graphics);
                        drawMountList(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 19:
                        drawWorld(graphics);
                        drawInventory(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 25:
                        drawWorld(graphics);
                        drawMenuScreen(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 27:
                        drawWorld(graphics);
                        drawSlotMenu(graphics);
                        break;
                    case 28:
                        if (battleEngine != null) {
                            battleEngine.draw(graphics);
                        }
                        break;
                    case 30:
                        drawModeMenu(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 39:
                        drawWorld(graphics);
                        drawMarriage(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawIconRight(graphics, 0, 240);
                            drawIconLeftAlt(graphics, 320, 240);
                        }
                        break;
                    case 100:
                        drawScene(graphics);
                        break;
                }
            }
        }
        // Overlays are drawn after the state screen and in this order, so later ones cover earlier
        // ones. busy2 hides only the first group; the subtitle, popups, dialog, message box and
        // busy screen still draw.
        if (!paused) {
            if (!busy2) {
                if (shakeEnabled) {
                    updateWipe();
                    drawWipe(graphics);
                }
                if (fadeOn && !fadeOut) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                }
                if (messageActive) {
                    advanceTextPage();
                    drawMessage(graphics, false);
                }
                if (scrollOn) {
                    updateScrollText();
                    drawScrollText(graphics);
                }
                if (hintOn) {
                    drawHint(graphics);
                }
                if (fadeOn2) {
                    drawFade(graphics);
                }
                if (showTip) {
                    drawTip(graphics);
                }
            }
            if (popupBlocking) {
                drawSubtitle(graphics);
            }
            if (buyPending && popupLines != null) {
                // One spare line height is kept below the text for the key icons, plus 10 px of
                // padding. With lineHeight2 20 and two lines, the box is 70 px high and starts at
                // y 85, centred on the 240 px screen.
                int boxHeight = lineHeight2 * (popupLines.length + 1) + 10;
                int boxTop = 120 - boxHeight / 2;
                drawFrame(graphics, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);
                for (int i = 0; i < popupLines.length; ++i) {
                    int textX = 320 - font.stringWidth(popupLines[i]) >> 1;
                    drawOutlinedString(graphics, popupLines[i], textX, boxTop + 5 + i * lineHeight2);
                }
                drawIconRight(graphics, 2, boxTop + boxHeight - 3);
                drawIconLeftAlt(graphics, 320, boxTop + boxHeight - 2);
            }
            if (showPopupB && popupLines != null) {
                int boxHeight = lineHeight2 * (popupLines.length + 1) + 10;
                int boxTop = 120 - boxHeight / 2;
                drawFrame(graphics, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);
                for (int i = 0; i < popupLines.length; ++i) {
                    int textX = 320 - font.stringWidth(popupLines[i]) >> 1;
                    int textY = boxTop + 5 + i * lineHeight2;
                    drawOutlinedString(graphics, popupLines[i], textX, textY);
                }
                drawIconRight(graphics, 2, boxTop + boxHeight - 3);
                drawIconLeftAlt(graphics, 320, boxTop + boxHeight - 2);
            }
            if (saving) {
                drawDialog(graphics);
            }
            if (messageBoxOn) {
                drawMessageBox(graphics);
            }
            if (busy) {
                fillScreen(graphics, 0);
                confirmDialog.drawAt(graphics, confirmDialog.x, confirmDialog.y, false, false, false);
                confirmDialog.nextFrame();
                ++frameTick;
                // The busy screen stays up until the dialog animation has finished and more than
                // frameCount frames have been painted. frameTick counts paints, so both conditions
                // must hold.
                if (confirmDialog.animDone && frameTick > frameCount) {
                    busy = false;
                }
            }
        }
    }

    /**
     * Order matters here: the shake translation is set before paintTransition draws, and the flash
     * is advanced before the frame is drawn.
     */
    public final void paint(Graphics graphics) {
        if (effectActive) {
            drawEffect(graphics);
        }
        shakeScreen(graphics);
        if (flashOn) {
            updateFlash();
        }
        paintTransition(graphics);
    }

    private static void drawSoundSetting(Graphics graphics) {
        drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
        drawImageCell(graphics, 2, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
        graphics.setColor(0);
        graphics.drawString("声音:", 320 - graphics.getFont().stringWidth("声音:") >> 1, 120, 20);
        if (soundEnabled) {
            // The value is drawn straight after the label, at the label's centred x plus its
            // width.
            graphics.drawString("开", (320 - graphics.getFont().stringWidth("声音:") >> 1) + font.stringWidth("声音:"),
                    120, 20);
        } else {
            graphics.drawString("关", (320 - graphics.getFont().stringWidth("声音:") >> 1) + font.stringWidth("声音:"),
                    120, 20);
        }
    }

    private void handleMenuKeys() {
        // These key masks are consumed with no effect, so they never reach the toggle below. Key
        // 64 returns to previousState.
        if (wasPressed(260)) {
            return;
        } else if (wasPressed(2056)) {
            return;
        } else if (wasPressed(513)) {
            return;
        } else if (wasPressed(1026)) {
            return;
        } else if (wasPressed(64)) {
            enter(previousState, 2);
            return;
        }

        if (wasPressed(176)) {
            soundEnabled = !soundEnabled;

            // Turning sound on replaces a currentMusic of -1 with 0. Every sound is stopped before
            // setLabelCount is called.
            if (soundEnabled) {
                if (currentMusic == -1)
                    currentMusic = 0;
                stopAllSounds();
                setLabelCount(currentMusic, lastY);
            } else {
                stopAllSounds();
            }
        }
    }

    private void shakeScreen(Graphics graphics) {
        // A shakeCount of 0 means no shake. Types 1 to 3 read indexTable at shakeFrame, so
        // shakeFrame must stay below the table length. Types 4 and 5 leave both offsets at 0 and
        // only set a two-frame round.
        if (this.shakeCount != 0) {
            byte x = 0, y = 0;
            byte[] indexTable = new byte[] { -4, 4, -2, 2, -1, 1 };
            switch (this.shakeType) {
                case 1:
                    x = indexTable[this.shakeFrame];
                    break;
                case 2:
                    indexTable = new byte[] { -4, 4, -2, 2, -1, 1 };
                    y = indexTable[this.shakeFrame];
                    break;
                case 3:
                    indexTable = new byte[] { 1, -1, -1, 0, 0, 0 };
                    x = indexTable[this.shakeFrame];
                    y = indexTable[this.shakeFrame];
                    break;
                case 4:
                    indexTable = new byte[] { 1, -1 };
                    break;
                case 5:
                    indexTable = new byte[] { 1, 0 };
                    break;

            }

            // The offset is applied to the Graphics before paint calls paintTransition, so the
            // whole frame is drawn shifted.
            graphics.translate(x, y);

            // shakeFrame is tested before it is incremented, so every table entry is used once
            // before the wrap. With six entries the frames run 0 to 5, then shakeFrame returns to
            // 0 and one round is counted off shakeCount. A shakeCount of -1 is never counted down,
            // so that shake repeats until shakeCount is changed.
            if (this.shakeFrame++ > indexTable.length - 2) {
                this.shakeFrame = 0;
                if ((this.shakeCount) != -1) {
                    this.shakeCount--;
                    if (this.shakeCount == 0)
                        this.shakeCount = 0;
                }
                graphics.translate(0, 0);
            }
        }
    }

    private static void drawQuitConfirm(Graphics graphics) {
        fillScreen(graphics, 0);
        drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
        graphics.setColor(0);
        graphics.drawString("确认退出？", 320 - graphics.getFont().stringWidth("确认退出？") >> 1, 120, 20);
        drawIconRight(graphics, 0, 240);
        drawIconLeftAlt(graphics, 320, 240);
    }

    public static Image tintImage(Image src, int clr) {
        int width = src.getWidth();
        int height = src.getHeight();
        // 创建临时数据
        int[] tmpData = new int[width * height];
        // 获取图像的ARGB数据
        src.getRGB(tmpData, 0, width, 0, 0, width, height);
        try {
            // 含有clr全部位的像素只保留clr的位
            for (int i = 0; i < tmpData.length; i++) {
                // Only pixels that contain every bit of clr are changed, and they become exactly
                // clr. With clr 0xFFFF0000, pixel 0xFFFF8040 becomes 0xFFFF0000, while 0x80FF0000
                // lacks some alpha bits of clr and is left as is.
                if ((tmpData[i] & clr) == clr) {
                    tmpData[i] &= clr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result also replaces the static backgroundImage, so each call overwrites the
        // previous tinted image. The true flag keeps the alpha channel of the pixel data.
        backgroundImage = Image.createRGBImage(tmpData, width, height, true);
        return backgroundImage;
    }

    private void drawWorld(Graphics graphics) {
        fillScreen(graphics, 0xffffff);

        // Sprites flagged 64 are removed before sorting, so they are neither sorted nor drawn this
        // frame.
        for (int i = 0; i < hitTotal; i++) {
            Sprite2 sprite = sprites[i];
            if (sprite.hasFlag(64)) {
                removeSprite(sprite.index);
            }
        }
        sortSprites(unitsB, hitCount2);
        updateCamera(false);
        drawMap(graphics);
        // soundOn为真时，animId为6的精灵放到最后绘制
        if (!soundOn) {
            for (int i = 0; i < hitCount2; i++) {
                // A sprite without an image is logged by animId and skipped, and drawing continues
                // with the rest.
                if (unitsB[i].image != null) {
                    unitsB[i].draw(graphics);
                } else {
                    logError(unitsB[i].animId + "精灵图片为空");
                }
            }
        } else {
            for (int i = 0; i < hitCount2; i++) {
                if (unitsB[i].animId != 6) {
                    if (unitsB[i].image != null) {
                        unitsB[i].draw(graphics);
                    } else {
                        logError(unitsB[i].animId + "精灵图片为空");
                    }
                }
            }
        }

        // Automatic movement is stepped after the main sprites are drawn and before the animId 6
        // sprites. It stops once moveToTarget reports arrival.
        if (autoMoving && dragSprite != null) {
            boolean arrived = moveToTarget();

            if (arrived) {
                autoMoving = false;
            }
        }

        if (soundOn) {
            for (int i = 0; i < hitCount2; i++) {
                if (unitsB[i].animId == 6) {
                    if (unitsB[i].image != null) {
                        unitsB[i].draw(graphics);
                    } else {
                        logError(unitsB[i].animId + "精灵图片为空");
                    }
                }
            }
        }
        // The HUD shows only in state 10, outside loading and cutscenes.
        if (!loading && !cutsceneOn && state == 10) {
            drawMapHud(graphics, 0, 240);
        }
        // 没有弹窗时，在点击位置（或屏幕边缘）显示目标标记
        if (!loading && !popupBlocking && !showTip && !messageActive && !cutsceneOn && !dragging
                && !autoMoving && !waitingForSprite && pressedX != -1 && pressedY != -1) {
            int direction;
            // The bounds are strict, so a target lying exactly on the view edge is handled as off
            // screen.
            if (pressedX > cameraX && pressedX < cameraX + 320 && pressedY > cameraY && pressedY < cameraY + 240) {
                direction = getDirection(pressedX, pressedY, player);
                if (targetMarker.getAction() != direction) {
                    targetMarker.setAction(direction, true);
                }
                // The marker is hidden only when the target is within 50 px of the player on both
                // axes. Being 50 px or more away on either axis shows it.
                if (Math.abs(player.y - pressedY) < 50) {
                    if (Math.abs(player.x - pressedX) >= 50) {
                        targetMarker.drawAt(graphics, pressedX - cameraX, pressedY - cameraY, false, false, false);
                    }
                } else {
                    targetMarker.drawAt(graphics, pressedX - cameraX, pressedY - cameraY, false, false, false);
                }
                targetMarker.nextFrame();
            } else {
                direction = getDirection(pressedX, pressedY, player);
                int d = 0;
                int d2 = 0;
                int d3 = 0;
                int centerX = Math.abs(cameraX + 320 / 2);
                int centerY = Math.abs(cameraY + 240 / 2);
                if (targetMarker.getAction() != direction) {
                    targetMarker.setAction(direction, true);
                }
                direction = getOffscreenSide(pressedX, pressedY, centerX, centerY);
                switch (direction) {
                    default:
                        break;
                    case 0:
                        if (pressedX - centerX != 0) {
                            // This projects the off-screen target onto the top edge by similar
                            // triangles from the view centre: half the height (120) is scaled by
                            // dx/dy. A target 300 px right of and 240 px above the centre gives d
                            // = 150, so the marker sits at x 310, y 15. d is clamped to half the
                            // width.
                            d = 120 * (pressedX - centerX) / (centerY - pressedY);
                        }
                        if (d < -160) {
                            d = -160;
                        }
                        if (d > 160) {
                            d = 160;
                        }
                        targetMarker.drawAt(graphics, 160 + d, 15, false, false, false);
                        break;
                    case 1:
                        if (pressedX - centerX != 0) {
                            d = -120 * (pressedX - centerX) / (centerY - pressedY);
                        }
                        if (d < -160) {
                            d = -160;
                        }
                        if (d > 160) {
                            d = 160;
                        }
                        targetMarker.drawAt(graphics, 160 + d, 225, false, false, false);
                        break;
                    case 2:
                        if (pressedX - centerX != 0) {
                            // The left and right edges use half the width (160) scaled by dy/dx,
                            // clamped to half the height. A target 400 px right of and 100 px
                            // above the centre gives d3 = 40 in case 3, which draws the marker at
                            // x 305, y 80.
                            d2 = -160 * (centerY - pressedY) / (pressedX - centerX);
                        }
                        if (d2 > 120) {
                            d2 = 120;
                        }
                        if (d2 < -120) {
                            d2 = -120;
                        }
                        targetMarker.drawAt(graphics, 15, 120 - d2, false, false, false);
                        break;
                    case 3:
                        if (pressedX - centerX != 0) {
                            d3 = 160 * (centerY - pressedY) / (pressedX - centerX);
                        }
                        if (d3 > 120) {
                            d3 = 120;
                        }
                        if (d3 < -120) {
                            d3 = -120;
                        }
                        targetMarker.drawAt(graphics, 305, 120 - d3, false, false, false);
                        break;
                }

                targetMarker.nextFrame();
            }
        }

        graphics.setColor(0);
        // The bars are drawn over the world, letterboxHeight px at the top and at the bottom. A
        // value of 0 draws nothing.
        graphics.fillRect(0, 0, 320, letterboxHeight);
        graphics.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);

        if (activeUnit != null) {
            activeUnit.drawAt(graphics, activeUnit.x - cameraX, activeUnit.y - cameraY, false, false, false);
            activeUnit.nextFrame();

            // Actions below 4 play first, and when one finishes, action + 4 follows. When an
            // action of 4 or above finishes, the unit is removed. Finishing action 8 also sets
            // battleState to 0 and turns on the reward panel (flagF) drawn in state 10.
            if (activeUnit.getAction() < 4) {
                if (activeUnit.animDone) {
                    activeUnit.setAction(activeUnit.getAction() + 4, true);
                }
            } else if (activeUnit.animDone) {
                if (activeUnit.getAction() == 8) {
                    battleState = 0;
                    flagF = true;
                }
                // Each time the unit finishes, every NPC of kind 8 has its counter lowered by one,
                // but not below 0.
                for (int i = 0; i < bag.count; i++) {
                    Npc npc = bag.npcs[i];

                    if (npc.kind == 8) {
                        npc.counter--;
                        if (npc.counter < 0) {
                            npc.counter = 0;
                        }
                    }
                }
                // The images are released while activeUnit still supplies the animId.
                releaseAnimImages(activeUnit.animId);
                activeUnit = null;
            }
        }
    }

    private static int sumSpacing() {
        int result = 0;
        for (int i = 0; i < entityCount; i++) {
            // Each entity adds half its y, rounded down, plus 5, and the total doubles when
            // flags2[4] is 1. For ys 20 and 31 this gives 15 + 20 = 35, or 70 when doubled. No
            // entities gives 0.
            result += entityYs[i] / 2 + 5;
        }

        if (flags2[4] == 1) {
            result *= 2;
        }
        return result;
    }

    public static Pet findEnabledItem() {
        // This returns the first enabled entry in list order, or null if none is enabled.
        for (int i = 0; i < unitList.size; i++) {
            Pet item = (Pet) unitList.get(i);
            if (item.enabled)
                return item;
        }

        return null;
    }

    /**
     * This returns 9 if any equip has type 9, and -1 otherwise; a null item gives -1.
     */
    public static int getFlagType(Pet currentItem) {
        int result = -1;

        if (currentItem != null) {
            for (int i = 0; i < currentItem.equips.size; i++) {
                EquipData equip = (EquipData) currentItem.equips.get(i);
                if (equip.type == 9) {
                    result = 9;
                    break;
                }
            }
        }
        return result;
    }
}
