package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * {@link GameCanvas} is the main canvas of game.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {

    /** The font used for game text. */
    public static Font font;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean active;
    public static Sprite2 player;
    public static Main game;
    public boolean busy;
    public boolean busy2;
    public static int sceneIndex;
    public static boolean soundOn;
    /** Set when {@link #soundOn} was changed by a script. */
    public static boolean dirty2;
    public static boolean ready;
    public static int fadeStep;
    public static OffscreenBuffer offscreen;
    public static GameScene scene;
    public static Sprite2 cameraSprite;
    public static ObjectList accessoryList;
    public static ObjectList world;
    public static ObjectList messageList;
    public static int cursorIndex;
    public static int loadedCount;
    public static int savedPlayerFacing;
    public static int[] keyTable;
    public static int[] expTable;
    public static Image backgroundImage;
    public static Graphics graphics;
    public static Menu menu;
    public static short[][] mapData;
    public static int fadeLevel;
    public static boolean fadeIn;
    public static int fadeMode;
    public static boolean confirmDialog;
    public static Sprite2 currentPetSprite;
    public static boolean saving;
    public static int frameCount;
    public static int frameTick;
    public static int pressedX;
    public static int pressedY;
    public int dragY;
    public int columnCount;
    public boolean optionSelected;
    public static final int[] colorTable;
    public static int animTimer;
    public static int levelDifficulty;
    public static int entityCount;
    public static int[] entityXs;
    public static int[] entityYs;
    public static boolean animating;
    public static boolean autoCatch;
    public static String currentText;
    public static int opponentLevel;
    public static String dialogTitle;
    public static String dialogText2;
    public static int bonusValue;
    public static String hintText;
    public static String footerText;
    public static byte savedAccessoryId;
    public static byte accessoryId;
    public static boolean cameraMoved;
    public static Sprite2 dragSprite;
    public static int dragStartX;
    public static int dragStartY;
    public static boolean dragging;
    public static String[] popupLines;
    public static byte petCapacity;
    public static boolean buyPending;
    public static boolean buyConfirmed;
    public static boolean showPopupB;
    public static final short[] progress;
    public static int scriptCount;
    public static int scriptId;
    public static int commandIndex;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static boolean loading;
    public static boolean commandPending;
    public static Sprite2 targetSprite;
    public static boolean waitingForSprite;
    public static int scriptTarget;
    public static boolean canSave;
    public static boolean popupBlocking;
    public static boolean canPrompt;
    public static boolean canOpenMenu;
    public static boolean canTrade;
    public static boolean canHeal;
    public static boolean canRest;
    public static boolean canFight;
    public static boolean canMove;
    public static boolean canUseItem;
    public static String[] sceneNames;
    public static boolean canEquip;
    public static boolean battleEnded;
    public static byte[] sceneData;
    public static int entityCount2;
    public static boolean showHud;
    public static Sprite2[] sprites;
    public static int[] flags2;

    /**
     * Runs a script command whose opcode is not handled by {@link #dispatchCommand(short[])}.
     * Nothing runs while the canvas is not shown or a popup is open.
     */
    private static void executeCommand(short[] instruction) {

        // None of these early returns advances the script. The same command is retried on a later
        // update once the canvas is current, no popup blocks and the message list is empty.
        Display display = Display.getDisplay(game);
        if (display.getCurrent() != Main.canvas) {
            return;
        } else if (buyPending || popupBlocking) {
            return;
        } else if (!messageList.isEmpty()) {
            return;
        }
        // FeeMode must be an integer application property, because Integer.parseInt throws
        // NumberFormatException when it is missing or not numeric. Modes other than 0 and 1 skip
        // the gate.
        String appMode = ((MIDlet) game).getAppProperty("FeeMode");
        if (Integer.parseInt(appMode) == 0) {
            if (progress[4] == progress[1]
                    && flags2[1] == 0) {
                if (menu.show(1, shopDescriptions[1], 2, 0, true, false, 1)) {
                    menu.open(menu);
                }
                return;
            }
        } else if (Integer.parseInt(appMode) == 1) {
            if (progress[4] == progress[1]
                    && flags2[1] == 0) {
                if (menu.show(1, "\u65b0\u5947\u7684\u5192\u9669\u5df2\u7ecf\u5f00\u59cb\uff0c\u6355\u6349\u5404\u79cd\u5ba0\u7269\uff0c\u9a6f\u670d\u5f3a\u5927\u5750\u9a91\uff0c\u6210\u4e3a\u771f\u6b63\u7684\u9a6f\u9f99\u5e08\uff0c\u5728\u77f3\u5668\u65f6\u4ee3\u4eab\u53d7\u65e0\u9650\u4e50\u8da3\u5427\uff01\u53e6\u8d60\u90015\u4e2a\u9ad8\u7ea7\u6355\u5ba0\u7f51\u3002\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67614\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u65e0\u9700\u518d\u4ed8\u8d39\u3002", 1, 0, true, false, 1)) {
                    menu.open(menu);
                }
                return;
            }
        }
        // Waiting commands use commandPending in two phases. The first call starts the action and
        // clears the flag. Later calls poll until the action is done and then advance, and
        // advanceCommand sets the flag again for the next command.
        switch (instruction[0]) {
        case 5:
            short action = instruction[4];
            if (commandPending) { // First run of this command: start it
                switch (action) {
                case 0:
                    showMessage(loadString(instruction[1]) // title
                            , loadString(instruction[2]) // msg
                            , instruction[3]
                    );
                    break;

                case 1:
                    showSubtitle(loadString(instruction[2]));
                    break;

                case 2:
                    showScrollText(loadString(instruction[2]));
                    break;
                }
                commandPending = false; // Start it waiting
            } else { // (Waited)
                switch (action) {
                case 0:
                    if (canSave) {
                        closeMessage();

                        advanceCommand();
                    }
                    break;

                case 1:
                    if (!canPrompt) {
                        break;
                    }
                    hideSubtitle();
                    advanceCommand();
                    break;

                case 2:
                    if (canOpenMenu) {
                        hideScrollText();

                        advanceCommand();
                    }
                    break;
                }
            }
            break;

        case 6:
            if (isKeyPressed(1 << instruction[1])) {
                advanceCommand();
            }
            break;

        case 7:
            if (commandPending) {
                startWipe(instruction[1]);

                if (instruction[1] == 0) {
                    showBanner(sceneNames[fadeStep]);
                }
                commandPending = false;
            } else if (canHeal) {
                advanceCommand();
            }
            break;

        case 8:
            action = instruction[1];
            if (commandPending) { // First run of this command: start it
                switch (action) {
                case 0:
                    startFade(instruction[2]);
                    break;

                case 1:
                    startEffect(instruction[2]);
                    break;

                case 2:
                    startFlash(instruction[2]);
                    break;
                }
                commandPending = false;
            } else { // (Waited)
                switch (action) {
                case 0:
                    if (!canRest) {
                        break;
                    }
                    stopFade();
                    advanceCommand();
                    break;

                case 1:
                    if (!canMove) {
                        break;
                    }
                    stopEffect();
                    advanceCommand();
                    break;

                case 2:
                    if (!canFight) {
                        break;
                    }
                    stopFlash();
                    advanceCommand();
                    break;
                }
            }
            break;

        case 9:
            if (showTaskUpdate(instruction[1])) {
                advanceCommand();
            }
            break;

        case 10:
            // The index advances first, so any following commands that run at once still see the
            // old pressedX and pressedY.
            advanceCommand();
            pressedX = instruction[1];
            pressedY = instruction[2];
            break;

        case 11:
            confirmDialog = false;

            // As with the coordinates command, following commands may run before requestScreen is
            // called.
            advanceCommand();
            requestScreen(instruction[1]
                    , instruction[2]
                    , instruction[3]
                    , instruction[4]
            );
            break;

        case 12:
            if (!animating) {
                short i = instruction[1];

                if (instruction[2] == 0) { // play
                    stopCurrentMusic();

                    playMusic(i, -1);
                } else { // stop
                    stopCurrentMusic();
                }
            }
            advanceCommand();
            break;

        case 13:
            targetSprite = findSpriteById(instruction[1]); // sprite id

            // Sprite types -1 and 4 fall back to the player. This test needs findSpriteById to
            // return a sprite rather than null.
            if (targetSprite.typeId == -1
                    || targetSprite.typeId == 4) {
                targetSprite = player;

            }
            targetSprite.setFlag(8, instruction[2] != 0);

            // The tests differ: flag 16 is set when instruction[3] is zero, while flag 8 is set
            // when instruction[2] is nonzero.
            targetSprite.setFlag(16, instruction[3] == 0);
            advanceCommand();
            break;

        case 14:
            if (commandPending) { // First run of this command: start it
                Sprite2 cameraTarget;
                if ((cameraTarget = findSpriteById(instruction[1])).typeId == -1
                        || cameraTarget.typeId == 4) {
                    cameraTarget = player;
                }
                setCameraTarget(cameraTarget, instruction[2] == 1);

                commandPending = false;
                battleEnded = true;
            } else { // (Waited)
                if (!canEquip) {
                    break;
                }
                advanceCommand();
            }
            break;

        case 15:
            targetSprite = findSpriteById(instruction[1]);

            if (targetSprite.typeId == -1
                    || targetSprite.typeId == 4) {
                targetSprite = player;

            }
            if (commandPending) { // First run of this command: start it
                waitingForSprite = true;

                if (instruction[3] == 0) {
                    // The third argument is true only when instruction[3] is zero.
                    targetSprite.startMove(instruction[2], true, true);
                } else {
                    targetSprite.startMove(instruction[2], true, false);
                }

                commandPending = false;
            } else { // (Waited)
                // The waited branch advances on the next call without checking the sprite.
                waitingForSprite = false;
                advanceCommand();
            }
            break;

        case 16:
            Sprite2 positionedSprite;
            if ((positionedSprite = findSpriteById(instruction[1])).typeId == -1 // sprite id
                    || positionedSprite.typeId == 4) {
                positionedSprite = player;

            }
            if (commandPending) { // First run of this command: start it
                positionedSprite.posX = instruction[2]; // x
                positionedSprite.posY = instruction[3]; // y

                // Keeps baseY equal to the new posY.
                positionedSprite.baseY = positionedSprite.posY;
                commandPending = false; // Start it waiting
            } else { // (Waited)
                advanceCommand();
            }
            break;

        case 17:
            if (commandPending) { // First run of this command: start it
                dragSprite = findSpriteById(instruction[1]); // sprite id

                if (dragSprite.typeId == -1
                        || dragSprite.typeId == 4) {
                    dragSprite = player;

                }
                dragStartX = instruction[2]; // x
                dragStartY = instruction[3]; // y

                // Turn the sprite towards the point
                dragSprite.facing = getDirection(dragStartX, dragStartY, dragSprite);
                dragSprite.setAction(dragSprite.facing + 4, true);

                dragging = true;

                commandPending = false; // Start it waiting
            } else { // (Waited)
                // dragging is cleared outside this method, and the command waits until then.
                if (!dragging) {
                    // Reset record
                    dragging = false;
                    dragSprite = null;

                    advanceCommand();
                }
            }
            break;

        case 18:
            if (commandPending) { // First run of this command: start it
                waitingForSprite = true;
                targetSprite = findSpriteById(instruction[1]); // sprite id

                if (targetSprite.typeId == -1
                        || targetSprite.typeId == 4) {
                    targetSprite = player;

                }
                // Cleared first so that the wait below ends only when flag 16 is set again for the
                // new action.
                targetSprite.animation.setFlag(16, false);

                targetSprite.animation.setAction(instruction[2]
                        , true);
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (targetSprite.animation.hasFlag(16)) {
                    // Go on executing
                    advanceCommand();

                    waitingForSprite = false;
                }
            }
            break;

        case 19:
            if (commandPending) { // First run of this command: start it
                switch (instruction[1]) {
                case 0:
                    // dirty2 is set only when the sound state actually changes. If the state was
                    // already as requested, the next call advances at once. Otherwise the command
                    // waits until dirty2 is cleared elsewhere.
                    if (!soundOn) {
                        break;
                    }
                    soundOn = false;

                    dirty2 = true;
                    break;

                case 1:
                    if (soundOn) {
                        break;
                    }
                    soundOn = true;

                    dirty2 = true;
                    break;
                }
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (dirty2) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 20:
            if (commandPending) { // First run of this command: start it
                pause();

                commandPending = false; // Start it waiting
            } else { // (Waited)
                // Waits while cameraMoved is set.
                if (cameraMoved) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 21:
            // This returns without advancing, so the script remains on this entry.
            getInstance().setState((byte) 13, 6);
            return;

        case 22:
            if (commandPending) { // First run of this command: start it
                showHint(instruction[1]
                        , instruction[2] == 0
                        , loadString(instruction[3]) // hint
                );
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (!canTrade) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 23:
            // Advancing first means that following commands which finish at once run before the
            // state below is stored.
            advanceCommand();

            savedAccessoryId = accessoryId;
            autoCatch = false;

            // Save current positions
            cursorIndex = player.posX;
            loadedCount = player.posY;
            // Both arrays are sized by entityCount2, so sprites must hold at least that many
            // entries.
            keyTable = new int[entityCount2];
            expTable = new int[entityCount2];
            for (int i = 0; i < entityCount2; ++i) {
                keyTable[i] = sprites[i].posX;
                expTable[i] = sprites[i].baseY;
            }
            savedPlayerFacing = player.getFacing();

            levelDifficulty = instruction[1];
            animTimer = instruction[2];

            // Initialize enemies
            entityCount = instruction[3]; // count
            // X values come from entries 4 onward and Y values from entries 6 onward, so count
            // must be at most 2. With count 2, X uses 4 and 5 and Y uses 6 and 7. With count 3,
            // entry 6 would be read as both the last X and the first Y.
            entityXs = new int[instruction[3]];
            entityYs = new int[instruction[3]];
            for (int i = 0; i < entityXs.length; ++i) {
                entityXs[i] = instruction[4 + i];
            }
            for (int i = 0; i < entityYs.length; ++i) {
                entityYs[i] = instruction[6 + i];
            }

            // While animating, rewards are granted directly and the change to state 28 is skipped.
            if (animating) {
                grantRewards();
                return;
            }
            if (animTimer == 0) {
                player.companion.setFlag(16, true);
            }
            Main.canvas.setState((byte) 28, 7);
            return;

        case 24:
            advanceCommand();

            savedAccessoryId = accessoryId;
            autoCatch = true;

            // Save current positions
            cursorIndex = player.posX;
            loadedCount = player.posY;
            keyTable = new int[entityCount2];
            expTable = new int[entityCount2];
            for (int i = 0; i < entityCount2; ++i) {
                keyTable[i] = sprites[i].posX;
                expTable[i] = sprites[i].baseY;
            }
            savedPlayerFacing = player.getFacing();

            levelDifficulty = instruction[1];
            animTimer = instruction[2];

            // Initialize enemies
            entityCount = instruction[3]; // count
            entityXs = new int[instruction[3]];
            entityYs = new int[instruction[3]];
            for (int i = 0; i < entityXs.length; ++i) {
                entityXs[i] = instruction[4 + i];
            }
            for (int i = 0; i < entityYs.length; ++i) {
                entityYs[i] = instruction[6 + i];
            }
            // This variant also reads entries 8 to 14, so its command needs at least 15 shorts.
            currentText = loadString(instruction[8]);
            opponentLevel = instruction[9];
            dialogTitle = loadString(instruction[10]);
            dialogText2 = loadString(instruction[11]);
            bonusValue = instruction[12];
            hintText = loadString(instruction[13]);
            footerText = loadString(instruction[14]);
            Main.canvas.setState((byte) 28, 7);
            return;

        case 25:
            addMoney(instruction[1], true);
            addExperience(instruction[2], true);
            advanceCommand();
            break;

        case 26:
            addSkill(instruction[1], true);

            advanceCommand();
            break;

        case 27:
            // When the pet list is full, the first call sets buyPending and fills popupLines,
            // which makes executeCommand return early on later updates. Once buyConfirmed is set
            // elsewhere, the command clears both flags and advances without adding the pet.
            if (world.size == petCapacity) {
                if (!buyConfirmed) {
                    buyPending = true;

                    popupLines = wrapText("\u5ba0\u7269\u680f\u5df2\u6ee1\uff0c\u65e0\u6cd5\u83b7\u5f97\u65b0\u5ba0\u7269\u3002\u5f00\u542f5\u4e2a\u5ba0\u7269\u683c\uff0c\u5171\u9700500\u91d1\u5e01\u3002\u662f\u5426\u5f00\u542f\uff1f", font, 310, '~');
                } else {
                    buyConfirmed = false;
                    buyPending = false;

                    advanceCommand();
                }
            } else {
                addPet(instruction[1], true, instruction[2]);

                advanceCommand();
            }
            break;

        case 28:
            addAbility(instruction[1], true);

            advanceCommand();
            break;

        case 29:
            if (commandPending) {
                switch (instruction[1]) {
                case 0:
                    accessoryId = (byte) 4;
                    break;

                case 1:
                    accessoryId = (byte) 7;
                    break;

                case 2:
                    accessoryId = (byte) 8;
                    break;

                case 3:
                    accessoryId = (byte) 9;
                    break;

                case 4:
                    accessoryId = (byte) 10;
                    break;
                }

                // Id 4 only unequips. Other ids unequip everything and then equip each accessory
                // whose id matches. Values of instruction[1] outside 0 to 4 keep the previous
                // accessoryId.
                if (accessoryId != 4) {
                    // Unequip all, then equip the matching accessory
                    for (int i = 0; i < accessoryList.size; ++i) {
                        Ability acc;
                        if ((acc = (Ability) accessoryList.get(i)).equipped) {
                            acc.equipped = false;
                        }
                    }

                    for (int i = 0; i < accessoryList.size; ++i) {
                        Ability acc = (Ability) accessoryList.get(i);
                        if (accessoryId == (byte) acc.id) {
                            accessoryId = (byte) acc.id;
                            acc.equipped = true;
                        }
                    }
                } else {
                    for (int i = 0; i < accessoryList.size; ++i) {
                        Ability acc;
                        if ((acc = (Ability) accessoryList.get(i)).equipped) {
                            acc.equipped = false;
                        }
                    }
                }
                // Appearance is rebuilt only when the chosen id differs from the player's typeId.
                if (accessoryId != player.typeId) {
                    Sprite2.updateAppearance();
                }
                commandPending = false;
            } else {
                advanceCommand();
            }
            break;

        case 30:
            if (commandPending) {
                addItem(instruction[1], true, instruction[2]);
                commandPending = false;
            } else if (canPrompt) {
                hideSubtitle();
                advanceCommand();
            }
            break;

        case 31:
            if (commandPending) {
                addEquipment(instruction[1], true);
                commandPending = false;
            } else if (canPrompt) {
                hideSubtitle();
                advanceCommand();
            }
            break;

        case 32:
            if (commandPending) {
                getInstance().loadTradeScene(instruction[1]);
                commandPending = false;
            } else if (canUseItem) {
                advanceCommand();
            }
            break;

        case 33:
            advanceCommand();
            break;

        case 34:
            advanceCommand();

            Sprite2 targetSprite1;
            if ((targetSprite1 = findSpriteById(instruction[2])).typeId == -1
                    || targetSprite1.typeId == 4) {
                targetSprite1 = player;

            }
            if (instruction[1] == 0) {
                targetSprite1.buffered = true;
                // Example: instruction[3] of 10 and instruction[4] of 5 give bufferLimit 15 and
                // bufferOffset 5.
                targetSprite1.bufferLimit = instruction[3] + instruction[4];
                try {
                    backgroundImage = Image.createImage(targetSprite1.width, targetSprite1.height);
                    graphics = backgroundImage.getGraphics();
                    offscreen = new OffscreenBuffer(backgroundImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                targetSprite1.bufferOffset = instruction[4];
                offscreen.color = instruction[5];
                OffscreenBuffer.setSpeed(instruction[6]);
            } else {
                // Release offscreen graphics
                if (backgroundImage != null) {
                    backgroundImage = null;
                }
                if (offscreen != null) {
                    offscreen = null;
                }
                if (graphics != null) {
                    graphics = null;
                }
                targetSprite1.buffered = false;
            }
            break;

        case 35:
            advanceCommand();
            currentPetSprite = createSprite(instruction[1], 0, false);
            currentPetSprite.setAction(instruction[2], true);
            frameCount = instruction[3];

            // The pet sprite is placed at the fixed point 160, 120.
            currentPetSprite.posX = 160;
            currentPetSprite.posY = 120;

            frameTick = 0;
            saving = true;
            break;

        case 36:
            advanceCommand();

            if (instruction[1] == 0) {
                showHud = true;
            } else {
                showHud = false;
            }
            break;

        case 37:
            if (commandPending) {
                if (instruction[1] == 0) {
                    fadeIn = true;
                } else {
                    fadeIn = false;
                }
                fadeMode = instruction[2];

                // Mode 0 starts at 0 and finishes at 250 or more, and mode 1 starts at 255 and
                // finishes at 10 or less. These margins let a fade step pass the end value and
                // still finish. Any other mode never advances.
                if (fadeMode == 0) {
                    fadeLevel = 0;
                } else if (fadeMode == 1) {
                    fadeLevel = 255;
                }
                commandPending = false;
            } else {
                if (fadeMode == 0) {
                    if (fadeLevel >= 250) {
                        advanceCommand();
                    }
                } else if (fadeMode == 1) {
                    if (fadeLevel <= 10) {
                        advanceCommand();
                    }
                }
            }
            break;

        case 38:
            if (commandPending) {
                short b1 = instruction[1];
                short n = instruction[2];
                int dataType = instruction[3];

                switch (dataType) {
                case 0:
                    // Same arithmetic as flow-control opcode 0, followed by a popup whose text
                    // comes from instruction[6].
                    progress[b1] = compute(progress[b1], n, instruction[4]);
                    break;

                case 1:
                    progress[b1] = compute(progress[b1], n, progress[instruction[5]]);
                    break;
                }
                showPopupB = true;

                popupLines = wrapText(loadString(instruction[6]), font, 310, '~');
                commandPending = false;
            } else {

                // Waits until showPopupB is cleared elsewhere. Here return and break have the same
                // effect.
                if (showPopupB) {
                    return;
                }
                advanceCommand();
            }
            break;

        }
    }

    /**
     * Parses the scripts stored in {@link #sceneData} starting at the given offset.
     * Returns the offset after the parsed data.
     */
    private static int parseScripts(int i) {

        // An offset of 0 parses nothing and returns 1, and scripts keeps its previous contents.
        if (i == 0) {
            return i + 1;
        }
        // Layout: a count byte, then for each script a big-endian id and a command count, then for
        // each command an opcode byte, a parameter count byte and that many big-endian shorts.
        // Example: a parameter count of 3 gives a 4-short command and uses 2 + 6 bytes.
        scriptCount = readByteAt(sceneData, i);
        ++i;

        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int global = 0; global < scripts.length; ++global) {
            scriptIds[global] = readBigEndianShort(sceneData, i);
            i += 2;

            // This local shadows the static progress array inside the loop.
            short progress = readBigEndianShort(sceneData, i);    // Get command count of global
            i += 2;  // readShort

            scripts[global] = new short[progress][];
            for (int j = 0; j < progress; ++j) {
                byte progress_orig = readByteAt(sceneData, i);    // Get command opcode
                ++i;  // readByte

                int length = readByteAt(sceneData, i) + 1;    // Get command length
                ++i;  // readByte

                scripts[global][j] = new short[length];

                // Set fields
                scripts[global][j][0] = progress_orig;
                for (int i2 = 1; i2 < length; ++i2) {
                    scripts[global][j][i2] = readBigEndianShort(sceneData, i);    // Get command parameters
                    i += 2;  // readShort
                }
            }
        }
        return i;
    }

    /**
     * <code>globalIndex</code> is index of {@link #scripts}, not real id.
     * <code>targetIndex</code> is passed to {@link #findSpriteById(int)}.
     */
    public static void startScript(int globalIndex, int targetIndex) {
        // globalIndex must be below scriptCount, and the script must hold at least one entry,
        // because updateScript reads entry 0 without a bounds check.
        loading = true;

        scriptId = globalIndex;
        commandIndex = 0; // Init command index
        commandPending = // Reset pending state
                true;

        // Set script target
        scriptTarget = targetIndex;
    }

    /**
     * Clear state variables.
     */
    private static void stopScript() {
        loading = false;

        // Reset fields
        commandIndex = // Reset command index
                // Reset <code>scriptId</code> field
                scriptId = -1;
        commandPending = // Reset pending state
                false;

        // Reset script target
        scriptTarget = -1;
    }

    /**
     * Runs the current command of the running script, if any.
     */
    public static void updateScript() {
        // Only the current command is started here, but advanceCommand may chain further ones in
        // the same call.
        if (!loading) { // Not running; do nothing
            return;
        }
        // Get instruction stream
        short[] instructions = scripts[scriptId][commandIndex];

        // Execute instruction stream
        dispatchCommand(instructions);
    }

    /**
     * Handles the flow-control commands of a script and passes all others to
     * {@link #executeCommand(short[])}.
     */
    private static void dispatchCommand(short[] instruction) {

        // This gate runs before every command, flow control included. It returns without
        // advancing, so the script holds on the same entry each update until flags2[1] is nonzero
        // or progress[4] no longer equals progress[1].
        if (BillingConfig.getFeeMode() == 0) {
            if (progress[4] == progress[1]
                    && flags2[1] == 0) {
                if (menu.show(1, shopDescriptions[1], 2, 0, true, false, 1)) {
                    menu.open(menu);
                }
                return;
            }
        } else if (BillingConfig.getFeeMode() == 1) {
            if (progress[4] == progress[1]
                    && flags2[1] == 0) {
                if (menu.show(1, "\u65b0\u5947\u7684\u5192\u9669\u5df2\u7ecf\u5f00\u59cb\uff0c\u6355\u6349\u5404\u79cd\u5ba0\u7269\uff0c\u9a6f\u670d\u5f3a\u5927\u5750\u9a91\uff0c\u6210\u4e3a\u771f\u6b63\u7684\u9a6f\u9f99\u5e08\uff0c\u5728\u77f3\u5668\u65f6\u4ee3\u4eab\u53d7\u65e0\u9650\u4e50\u8da3\u5427\uff01\u53e6\u8d60\u90015\u4e2a\u9ad8\u7ea7\u6355\u5ba0\u7f51\u3002\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67614\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u65e0\u9700\u518d\u4ed8\u8d39\u3002", 1, 0, true, false, 1)) {
                    menu.open(menu);
                }
                return;
            }
        }
        switch (instruction[0]) {
        case -1:
            // Do nothing, just execute next instruction stream
            advanceCommand();
            break;

        case 0:
            {
                short i = instruction[1];

                short determine = instruction[2];

                switch (instruction[3]) {
                // instruction[3] selects the operand source. Any other value leaves the slot
                // unchanged, but the script still advances.
                case 0: // operand given in the command
                    progress[i] =
                            compute(progress[i]
                                    , determine
                                    , instruction[4]
                            );
                    break;

                case 1: // operand taken from another progress slot
                    progress[i] =
                            compute(progress[i]
                                    , determine
                                    , progress[instruction[5]]
                            );
                    break;
                }
                // Go on dispatching
                advanceCommand();
            }
            break;

        case 1:
            {
                boolean isConditionTrue = false;
                short determine = instruction[2];

                switch (instruction[3]) {
                case 0: // operand given in the command
                    isConditionTrue = compare(
                            progress[instruction[1]]
                            , determine
                            , instruction[4]
                    );
                    break;

                case 1: // operand taken from another progress slot
                    isConditionTrue = compare(
                            progress[instruction[1]]
                            , determine
                            , progress[instruction[5]]
                    );
                    break;
                }
                // Check result
                if (isConditionTrue) {
                    // Go on dispatching
                    advanceCommand();
                } else {
                    // The same one-below rule as the jump applies here: a false condition
                    // continues at the stored index plus one. An operand type other than 0 or 1
                    // leaves the condition false, so the script branches.
                    commandIndex = instruction[instruction.length - 1];    // Branch to the index stored last
                    advanceCommand();
                }
            }
            break;

        case 2:
            // Jump
            commandIndex = instruction[1]; // index
            advanceCommand();
            break;

        case 3:
            // Opcode 3, like -1, only advances.
            advanceCommand();
            break;

        case 4:
            // This command never advances, so setTimer is called again on each update while the
            // script stays here.
            findSpriteById(scriptTarget).setTimer(
                    instruction[1]
            );
            break;

        default:
            // Opcodes with no case in executeCommand do nothing and never advance, so the script
            // stays on that entry.
            executeCommand(instruction);
            break;
        }
    }

    /**
     * Go on executing, update fields.
     */
    private static void advanceCommand() {
        // Set before the index moves, so the next command takes its first-call branch.
        commandPending = true;
        ++commandIndex;
        // Check index
        if (commandIndex < scripts[scriptId].length - 1) {
            // This recurses through dispatchCommand, so a chain of commands that finish at once
            // all run within one update. A jump loop that contains no waiting command never
            // returns to the caller.
            dispatchCommand(scripts[scriptId][commandIndex]);    // <code>length - 1</code> is terminator
        } else {
            stopScript();
        }
    }

}
