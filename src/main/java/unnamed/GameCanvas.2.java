package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font font;
    public static final int lineHeight;
    public static final int lineHeight2;
    public static boolean paused;
    public static boolean loaded;
    public static Sprite2 player;
    public static Main game;
    public boolean dirty;
    public boolean busy;
    public static int pageIndex;
    public static int sceneIndex;
    public static boolean debugMode;
    public static boolean levelChanged;
    public boolean needRebuild;
    public boolean confirmed;
    public static boolean soundOn;
    public static boolean dirty2;
    public static boolean busy2;
    public static int fadeStep;
    public static Battle battleEngine;
    public static Sprite2 activePet;
    public static BattleUnit hero;
    public static StatusList unitList;
    public static StatusList accessoryList;
    public static StatusList world;
    public static StatusList messageList;
    public static int cursorIndex;
    public static int loadedCount;
    public static int gold;
    public static Menu menu;
    public static int fadeLevel;
    public static boolean fadeIn;
    public static int fadeMode;
    public static int sceneId;
    public static String[][] menuLabels;
    public int hitCount;
    public int scrollX;
    public int columnCount;
    public int dragY;
    public int scrollY;
    public static String[] labels;
    public int cursorX;
    public int cursorY;
    public boolean optionSelected;
    public static byte iconIndex;
    public static int dragStartX;
    public static Item weaponSlot;
    public static Item armorSlot;
    public static String[] popupLines;
    public static byte profileByte;
    public static int helpIndex;
    public static final short[] progress;
    public static String taskHint;
    public static int coins;
    public static Item[] equipTable;
    public static Bag bag;
    public static Skill[] skillTable;
    public static Pet[] buildingTypes;
    public static Ability[] abilityTable;
    public static PetSkill[] petSkillTable;
    public static final Object[] cache;
    public static int currentMusic;
    public static int[] flags2;

    /**
     * Restores a whole session from the newest record of the "StoneAgeRPG" store. Fields are read
     * strictly in sequence with no tags or lengths per section, so the order here must match the
     * order the save writes them exactly, or every later field is misread.
     */
    private static void loadGame() {
        DataInputStream input = null;

        int index;
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", false);
            byte[] record = null;
            if (store.getNextRecordID() == 1) {
                record = store.getRecord(1);
            } else {
                // IDs are handed out in increasing order, so nextID - 1 is the record added last,
                // which is the one loaded.
                record = store.getRecord(store.getNextRecordID() - 1);
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            input = new DataInputStream(bytes);
            fadeStep = input.readInt();
            cursorIndex = input.readInt();
            loadedCount = input.readInt();
            gold = input.readInt();
            profileByte = input.readByte();
            iconIndex = input.readByte();
            soundOn = input.readBoolean();

            // The hero is rebuilt through initPanel before mana, hp and speed are read, so the
            // saved values are assigned after it and are the ones that remain.
            initPanel(input.readInt(), "狼牙", input.readInt());
            setIconIndex(iconIndex);
            hero.mana = input.readInt();
            hero.hp = input.readInt();
            hero.speed = input.readInt();
            int skillCount = input.readInt();

            int skillId;
            for (index = 0; index < skillCount; ++index) {
                skillId = input.readInt();
                addSkill(skillId, false);
            }

            // The old bag is cleared and then replaced with a fresh one. Each item is added first
            // and then looked up again so the saved quantity lands on the entry the bag holds.
            bag.clear();
            bag = new Bag();
            short bagCount = input.readShort();

            for (index = 0; index < bagCount; ++index) {
                short itemId = input.readShort();
                short quantity = input.readShort();
                bag.add(itemId);
                bag.get(itemId).quantity = quantity;
            }

            taskHint = input.readUTF();
            coins = input.readInt();
            int equipCount = input.readInt();

            for (index = 0; index < equipCount; ++index) {
                Item template = new Item();
                template.itemId = input.readShort();
                // Only the id is taken from the record. The equipped item is a copy of the
                // equipTable entry, and its kind always comes from that table, never from the
                // save.
                Item item = equipTable[template.itemId].copy();
                item.equipped = input.readBoolean();
                item.count = input.readInt();
                item.kind = equipTable[item.itemId].kind;
                // Only kinds 0 and 1 have a slot. An equipped item of any other kind is still
                // added to unitList but is worn nowhere.
                if (item.equipped) {
                    if (item.kind == 0) {
                        armorSlot = item;
                        changeEquip(armorSlot, null);
                    } else if (item.kind == 1) {
                        weaponSlot = item;
                        changeEquip(weaponSlot, null);
                    }
                }

                unitList.add(item);
            }

            int abilityCount = input.readInt();

            for (index = 0; index < abilityCount; ++index) {
                int abilityId = input.readInt();
                new Ability();
                Ability ability;
                (ability = abilityTable[abilityId]).level = input.readInt();
                ability.exp = input.readInt();
                int level = ability.level;

                // maxExp is 10 * 2^level
                int power = 2;
                for (; level > 1; --level) {
                    power = 2 * power;
                }

                ability.maxExp = 10 * power;
                ability.enabled = input.readBoolean();
                accessoryList.add(ability);
            }

            int petCount = input.readInt();

            for (index = 0; index < petCount; ++index) {
                byte petType = input.readByte();
                int level = input.readInt();
                byte gender = input.readByte();
                int exp = input.readInt();
                int growth = input.readInt();
                int loyalty = input.readInt();
                int grade = input.readInt();
                int stage = input.readInt();
                int breed = input.readInt();
                Pet pet;
                (pet = new Pet()).copyFrom(buildingTypes[petType]);
                pet.level = level;
                pet.hp = computeStat(pet, 6, pet.baseHp);
                pet.attack = computeStat(pet, 6, pet.baseAttack);
                pet.defense = computeStat(pet, 6, pet.baseDefense);
                pet.speed = computeStat(pet, 6, pet.baseSpeed);
                pet.magic = computeStat(pet, 6, pet.baseMagic);
                pet.gender = gender;
                pet.exp = exp;
                pet.grade = grade;
                pet.stage = stage;
                pet.maxHp = pet.level * 10;
                applyBreedBonus(breed, pet);
                pet.skills.clear();
                int petSkillCount = input.readInt();

                int slot;
                for (slot = 0; slot < petSkillCount; ++slot) {
                    // Skill indices are stored as single signed bytes. A value outside the table
                    // throws, and the catch block ends the load.
                    byte skillIndex = input.readByte();
                    pet.skills.add(skillTable[skillIndex]);
                }

                pet.petSkills.clear();
                petSkillCount = input.readInt();

                for (slot = 0; slot < petSkillCount; ++slot) {
                    byte petSkillIndex = input.readByte();
                    pet.petSkills.add(petSkillTable[petSkillIndex]);
                }

                applyPetStats(pet);
                // Growth and loyalty are assigned after applyPetStats, so the saved values are the
                // ones left on the pet.
                pet.growth = growth;
                pet.loyalty = loyalty;
                pet.isMain = input.readBoolean();
                world.add(pet);
                // Only pets flagged as main trigger randomInRange with their spawn point and
                // level.
                if (pet.isMain) {
                    randomInRange(pet.spawnX, pet.spawnY, pet.level);
                }
            }

            short progressCount = input.readShort();

            // The saved count is not checked against progress.length. Any extra entry throws and
            // ends the load.
            for (index = 0; index < progressCount; ++index) {
                progress[index] = input.readShort();
            }

            // This is the last field in the record, and the store is closed only after it is read.
            flags2[8] = input.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            logError("load");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }

        }

    }

    /**
     * Resets the progress table to its starting state: entry 1 is 1 and every other entry is 0.
     */
    private static void clearProgress() {
        progress[0] = 0;
        progress[1] = 1;
        progress[2] = 0;

        for (int index = 3; index < progress.length; ++index) {
            progress[index] = 0;
        }

    }

    /**
     * Each command loads the resources for a screen. handleResetCode takes the same codes and
     * releases what is loaded here: 1 with images 93 and 49, 4 with the title images, 100 with the
     * intro.
     */
    private void handleCommand(byte command) {
        switch (command) {
            case 1:
                getCachedImage(93);
                getCachedImage(49);
                return;
            case 3:
                this.openNewGame();
                break;
            case 4:
                this.startLoadedGame();
                return;
            case 5:
                showDialog(readLines("/help.txt")[1], false, false, null);
                return;
            case 6:
                showDialog(readLines("/help.txt")[0], false, false, null);
                return;
            case 10:
                this.rebuildScene();
                return;
            case 13:
                stopMusic(currentMusic, false);
                return;
            case 14:
                return;
            // Resets helpIndex and then falls through to the shared break with no further work.
            case 25:
                helpIndex = 0;
            case 2:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            default:
                break;
            case 28:
                this.applyStatsToWindow();
                return;
            case 99:
                // The pending paint is flushed before loadAssets runs, so the current frame is on
                // screen while the load blocks.
                repaint();
                serviceRepaints();
                this.loadAssets();
                return;
            case 100:
                this.initIntro();
        }

    }

    /**
     * Frees the resources of the screen identified by code. It ends with System.gc() whatever the
     * code is, so the cleared images can be reclaimed before the next screen loads.
     */
    private void handleResetCode(int code) {
        switch (code) {
            case 1:
                clearCachedImage(93);
                clearCachedImage(49);
                break;
            case 4:
                releaseTitleImages();
                break;
            case 5:
            case 6:
                closeDialog();
                break;
            case 10:
                resetGame();
                break;
            case 13:
                // Falls through to the shared break after dropping image 83.
                clearCachedImage(83);
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            default:
                break;
            case 15:
                int index;
                for (index = 0; index < GameData.valueTableA.length; ++index) {
                    clearCachedImage(GameData.valueTableA[index]);
                }

                for (index = 0; index < GameData.valueTableB.length; ++index) {
                    clearCachedImage(GameData.valueTableB[index]);
                }

                for (index = 0; index < GameData.valueTableC.length; ++index) {
                    clearCachedImage(GameData.valueTableC[index]);
                }

                for (index = 0; index < GameData.valueTableD.length; ++index) {
                    clearCachedImage(GameData.valueTableD[index]);
                }

                for (index = 0; index < GameData.valueTableE.length; ++index) {
                    clearCachedImage(GameData.valueTableE[index]);
                }
                break;
            case 28:
                // The battle is ended and dropped before the camera goes back to the player. Both
                // steps are skipped when their objects are absent.
                if (battleEngine != null) {
                    battleEngine.exitBattle();
                    battleEngine = null;
                }

                if (player != null) {
                    setCameraTarget(player, true);
                }
                break;
            case 100:
                releaseIntro();
        }

        System.gc();
    }

    /**
     * Loads the four intro images and wraps each intro text to 310 px with '^' as the line
     * separator. menuLabels must have at least as many rows as there are intro texts.
     */
    private void initIntro() {
        hitCount = 0;
        getCachedImage(109);
        getCachedImage(81);
        getCachedImage(56);
        getCachedImage(33);
        sceneId = 0;

        for (int index = 0; index < GameData.introTexts.length; ++index) {
            menuLabels[index] = wrapText(GameData.introTexts[index], font, 310, '^');
        }

        // fadeMode 1 makes the fade run from an opaque overlay toward clear, so fadeLevel starts
        // at 255.
        fadeMode = 1;
        fadeIn = true;
        if (fadeMode == 0) {
            fadeLevel = 0;
        } else if (fadeMode == 1) {
            fadeLevel = 255;
        }

    }

    private static void releaseIntro() {
        clearCachedImage(109);
        clearCachedImage(81);
        clearCachedImage(56);
        clearCachedImage(33);
        clearAnimations();
    }

    private void updateIntro() {
        if (!isKeyPressed(176)) {
            return;
        }
        // A confirm press advances only after the fade has finished. paintIntro sets fadeLevel to
        // 1 to mark that. After the fourth scene the next press leaves the intro.
        if (sceneId < 4 && fadeLevel == 1) {
            fadeLevel = 255;
            ++sceneId;
        } else if (sceneId >= 4) {
            fadeIn = false;
            enter((byte) 10, 7);
        }

    }

    private void paintIntro(Graphics graphics) {
        fillScreen(graphics, 0);
        if (sceneId < 4) {
            if (fadeMode == 0) {
                if (fadeLevel >= 250) {
                    fadeLevel = 250;
                }
            } else if (fadeMode == 1 && fadeLevel <= 10) {
                fadeLevel = 1;
            }

            switch (sceneId) {
                case 0:
                    graphics.drawImage(getCachedImage(109), 50, 10, 0);
                    break;
                case 1:
                    graphics.drawImage(getCachedImage(81), 50, 10, 0);
                    break;
                case 2:
                    graphics.drawImage(getCachedImage(56), 50, 10, 0);
                    break;
                case 3:
                    graphics.drawImage(getCachedImage(33), 50, 10, 0);
            }

            if (sceneId < 4) {
                for (int line = 0; line < menuLabels[sceneId].length; ++line) {
                    graphics.setColor(16777215);
                    graphics.drawString(menuLabels[sceneId][line], (320 - font.stringWidth(menuLabels[sceneId][line])) / 2, 160 + lineHeight2 + lineHeight2 * line, 0);
                }
            }

            if (fadeIn) {
                // The colour is black with fadeLevel as its alpha byte. For example, 255 gives
                // 0xFF000000, which fully covers the scene.
                fillGradient(graphics, 0, 0, 320, 240, 0 | fadeLevel << 24);
                if (fadeMode == 0) {
                    fadeLevel += 5;
                } else if (fadeMode == 1 && fadeLevel != 1) {
                    fadeLevel -= 5;
                }
            }
        } else {
            fadeIn = false;
            enter((byte) 10, 7);
        }

        // The "press confirm to continue" hint appears only once the fade is nearly done, the same
        // point at which updateIntro accepts a press.
        if (sceneId < 4 && fadeLevel <= 10) {
            drawOutlinedString(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 240 - lineHeight2);
        }

    }

    private void openNewGame() {
        hitCount = 0;
        playMusic(0, -1);
    }

    private void drawTopBar(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 40);
        ++hitCount;
    }

    /**
     * The title menu's cursor starts on option 1 when a save exists and on option 0 otherwise. The
     * animation counters are cleared so drawTitleScene replays from step 0.
     */
    private void startLoadedGame() {
        hitCount = 0;
        scrollY = 0;
        if (hasSaveData()) {
            cursorX = 1;
        } else {
            cursorX = 0;
        }

        dragY = 0;
        columnCount = 0;
        scrollX = 0;
        getCachedImage(86);
        getCachedImage(59);
        getCachedImage(36);
        getCachedImage(13);
        getCachedImage(117);
        getCachedImage(96);
        getCachedImage(70);
        getCachedImage(48);
        getCachedImage(26);
        getCachedImage(4);
        resetPetState();
        stopCurrentMusic();
        playMusic(0, -1);
    }

    private static void releaseTitleImages() {
        clearCachedImage(86);
        clearCachedImage(59);
        clearCachedImage(36);
        clearCachedImage(13);
        clearCachedImage(117);
        clearCachedImage(96);
        clearCachedImage(70);
        clearCachedImage(48);
        clearCachedImage(26);
        clearCachedImage(4);
    }

    /**
     * scrollY is an animation step that advances on every paint. Steps 0, 2 and 4 slide three
     * images in 20 px per frame (to 140, 180 and 140). Steps 1 and 3 flash white for one frame.
     * Steps 5 to 8 flicker image 36. Steps 9 to 12 drop image 86 30 px per frame. Step 13 is the
     * final interactive menu.
     */
    private void drawTitleScene(Graphics graphics) {
        fillScreen(graphics, 0);
        if (scrollY > 8) {
            graphics.drawImage(getCachedImage(59), 0, 0, 0);
        }

        if (scrollY > 7) {
            graphics.drawImage(getCachedImage(13), 5 + pageIndex, 100 + sceneIndex, 0);
        }

        switch (scrollY) {
            case 0:
                if (scrollX < 140) {
                    scrollX += 20;
                } else {
                    scrollY = 1;
                }
                break;
            case 1:
                fillScreen(graphics, 16777215);
                scrollY = 2;
                break;
            case 2:
                if (columnCount < 180) {
                    columnCount += 20;
                } else {
                    scrollY = 3;
                }
                break;
            case 3:
                fillScreen(graphics, 16777215);
                scrollY = 4;
                break;
            case 4:
                if (dragY < 140) {
                    dragY += 20;
                } else {
                    scrollY = 5;
                }
                break;
            case 5:
                graphics.drawImage(getCachedImage(36), 20 + pageIndex, 120 + sceneIndex, 0);
                scrollY = 6;
                break;
            case 6:
                scrollY = 7;
                break;
            case 7:
                graphics.drawImage(getCachedImage(36), 20 + pageIndex, 120 + sceneIndex, 0);
                scrollY = 8;
                break;
            case 8:
                scrollY = 9;
        }

        graphics.drawImage(getCachedImage(48), 30 + scrollX + pageIndex, 70 + sceneIndex + 25, 0);
        if (scrollY > 1) {
            graphics.drawImage(getCachedImage(26), 150 - columnCount + pageIndex, 150 + sceneIndex, 0);
        }

        if (scrollY > 3) {
            graphics.drawImage(getCachedImage(4), 40 + dragY + pageIndex, 200 + sceneIndex - 25, 0);
        }

        if (scrollY >= 9 && scrollY < 13) {
            ++scrollY;
            // At step 13 the top offset is -85 + 4 * 30 + 12 = 47, plus sceneIndex, and image 86
            // stays there.
            graphics.drawImage(getCachedImage(86), 65, -85 + (scrollY - 9) * 30 + sceneIndex + 12, 0);
        }

        if (scrollY == 13) {
            graphics.drawImage(getCachedImage(86), 65, -85 + (scrollY - 9) * 30 + sceneIndex + 12, 0);
            graphics.drawImage(getCachedImage(96), 105, 190 + sceneIndex + 50, 0);
            drawFrame(graphics, 0, getCachedImage(70), 45 + pageIndex, 195 + sceneIndex + 50, 0, 0, 13, 19);
            drawFrame(graphics, 0, getCachedImage(70), 180 + pageIndex, 195 + sceneIndex + 50, 2, 0, 13, 19);
            // Frame height is 112 divided by the label count, so labels must not be empty.
            drawFrame(graphics, cursorX, getCachedImage(117), 114, 195 + sceneIndex + 50, 0, 0, 91, 112 / labels.length);
            if (optionSelected && popupLines != null) {
                // The confirmation panel spans the full width and is centred vertically on y =
                // 120. Its height is one line per popup line plus 10 px padding.
                int panelHeight = lineHeight2 * popupLines.length + 10;
                int panelTop = 120 - panelHeight / 2;
                drawPanel(graphics, null, 0, panelTop, 320, panelHeight, 15393994, 16711552);

                for (int line = 0; line < popupLines.length; ++line) {
                    // The subtraction binds before the shift, so this is (320 - width) / 2, which
                    // centres the line.
                    int x = 320 - font.stringWidth(popupLines[line]) >> 1;
                    drawOutlinedString(graphics, popupLines[line], x, panelTop + 5 + line * lineHeight2);
                }

                drawIconRight(graphics, 0, 240);
                drawIconLeftAlt(graphics, 320, 240);
            } else {
                graphics.drawImage(getCachedImage(100), 280, 211, 0);
            }
        }

    }

    /**
     * Input is ignored until the title animation reaches step 13. cursorY is the option count.
     * Moving left from 0 wraps to the last option, and moving right wraps through the modulo.
     */
    private void handleTitleInput() {
        if (scrollY < 13) {
            return;
        }

        int wrapWidth;
        if (isKeyPressed(513)) {
            --cursorX;
            if (cursorX < 0) {
                cursorX = cursorY - 1;
            }
        } else if (isKeyPressed(1026)) {
            cursorX = (cursorX + 1) % cursorY;
        } else {
            if (isKeyPressed(176)) {
                // With the overwrite prompt open, confirming starts a new game at once.
                if (optionSelected) {
                    resetMenuState();
                    optionSelected = false;
                    GameCanvas.levelChanged = true;
                    this.needRebuild = true;
                    enter((byte) 100, 7);
                    return;
                }

                switch (cursorX) {
                    case 0:
                        String text;
                        if (paused) {
                            // Emulator check: a loadable RuntimePermission class or an 8000000-byte heap is refused
                            try {
                                text = "java.lang.RuntimePermission";
                                Object first = null;
                                Object second = null;
                                Class found;
                                if (!text.equals("XMessage") && !text.equals("XConnection")) {
                                    found = Class.forName(text);
                                } else {
                                    found = null;
                                }

                                Class result = found;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                    this.showSubtitle("不能在手机顽童模拟器上运行");
                                    return;
                                }

                                if (hasSaveData()) {
                                    text = "选择新游戏会清除已有存档，是否继续？";
                                    Font wrapFont = font;
                                    wrapWidth = 310;
                                    char separator = 126;
                                    popupLines = wrapText(text, wrapFont, wrapWidth, separator);
                                    optionSelected = true;
                                    return;
                                }

                                GameCanvas.levelChanged = true;
                                this.needRebuild = true;
                                enter((byte) 100, 7);
                                return;
                            }

                            this.showSubtitle("不能在KE模拟器上运行");
                            return;
                        }

                        // With a save present, a new game first asks for confirmation. The next
                        // confirm press then takes the optionSelected branch above.
                        if (hasSaveData()) {
                            text = "选择新游戏会清除已有存档，是否继续？";
                            Font wrapFont = font;
                            int width = 310;
                            char separator = 126;
                            popupLines = wrapText(text, wrapFont, width, separator);
                            optionSelected = true;
                            return;
                        }

                        GameCanvas.levelChanged = true;
                        this.needRebuild = true;
                        enter((byte) 100, 7);
                        return;
                    case 1:
                        if (paused) {
                            try {
                                text = "java.lang.RuntimePermission";
                                Object first = null;
                                Object second = null;
                                Class found;
                                if (!text.equals("XMessage") && !text.equals("XConnection")) {
                                    found = Class.forName(text);
                                } else {
                                    found = null;
                                }

                                Class result = found;
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                if (Runtime.getRuntime().totalMemory() != 8000000L) {
                                    if (hasSaveData()) {
                                        debugMode = true;
                                    } else {
                                        GameCanvas.levelChanged = true;
                                    }

                                    this.needRebuild = true;
                                    enter((byte) 10, 7);
                                    return;
                                }

                                this.showSubtitle("不能在手机顽童模拟器上运行");
                                return;
                            }

                            this.showSubtitle("不能在KE模拟器上运行");
                            return;
                        }

                        // Continue is allowed only when a save exists. Otherwise a notice is shown
                        // and the screen stays as it is.
                        if (hasSaveData()) {
                            debugMode = true;
                            this.needRebuild = true;
                            enter((byte) 10, 7);
                            return;
                        }

                        this.showSubtitle("当前无可用进度");
                        return;
                    case 2:
                        // Falls through to the shared break.
                        enter((byte) 7, 4);
                    default:
                        break;
                    case 3:
                        enter((byte) 6, 4);
                        break;
                    case 4:
                        enter((byte) 5, 4);
                        break;
                    case 5:
                        try {
                            ((MIDlet) game).platformRequest(((MIDlet) game).getAppProperty("GameCenterUrl"));
                            stopMusic(currentMusic, true);
                            game.exitGame();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 6:
                        enter((byte) 9, 4);
                }

                return;
            }

            if (isKeyPressed(64)) {
                // Back first closes an open prompt. Only a second press leaves through setMode(0).
                if (optionSelected) {
                    optionSelected = false;
                    return;
                }

                setMode(0);
            }
        }

    }
}
