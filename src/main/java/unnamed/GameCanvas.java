package unnamed;

import game.Main;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its shared state. Almost all state is in static fields, so it is shared by
 * every instance. The canvas also runs its own thread through Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static boolean emulatorCheck;
    public static boolean billingDisabled;
    public static boolean settingsEnabled;
    public static Sprite player;
    public static Main game;
    public boolean paused;
    public boolean quitRequested;
    public static int titleOffsetX;
    public static int titleOffsetY;
    public static boolean continueFromSave;
    public static boolean newGame;
    public boolean needRebuild;
    public boolean releaseHandled;
    public static boolean riding;
    public static boolean mountChanged;
    public static boolean mountReset;
    public static int mapId;
    public static OffscreenBuffer offscreen;
    public static Battle battleEngine;
    public static Sprite targetMarker;
    public static BattleUnit hero;
    public static StatusList equipment;
    public static StatusList mounts;
    public static StatusList pets;
    public static StatusList messageList;
    public static int spawnX;
    public static int spawnY;
    public static int savedPlayerFacing;
    public static int[] posX;
    public static int[] posY;
    public static int gold;
    public static Image backgroundImage;
    public static Graphics graphics;
    public static Menu menu;
    public static short[][] glyphs12;
    public static short[][] glyphs16;
    public static Panel[] panels;
    public static int fadeLevel;
    public static boolean fadeIn;
    public static int fadeMode;
    public static boolean confirmDialog;
    public static Sprite overlaySprite;
    public static boolean busy;
    public static int frameCount;
    public static int frameTick;
    public static int markerX;
    public static int markerY;
    public static int introPage;
    public static String[][] textPages;
    public int titleFrames;
    public int titleSlideTop;
    public int titleSlideMiddle;
    public int titleSlideBottom;
    public int titleStep;
    public static String[] labels;
    public int titleCursor;
    public int titleMenuCount;
    public boolean optionSelected;
    public short[] extraData;
    private Image[] images;
    private String[] portalDescriptions;
    private String[] portalUrls;
    private String[] portalImagePaths;
    private int menuIndex;
    public static final String[] resourceNames;
    public static final int[] promoIds;
    public static int battleType;
    public static int battleSceneIndex;
    public static int enemyCount;
    public static int[] enemyIds;
    public static int[] enemyLevels;
    public static boolean animating;
    public static boolean tutorial;
    public static String tutorialPrompt;
    public static int tutorialCommand;
    public static String tutorialCommandHint;
    public static String tutorialHint;
    public static int tutorialTarget;
    public static String tutorialTargetHint;
    public static String tutorialDoneHint;
    public byte shakeFrame;
    public byte shakeType;
    public byte shakeCount;
    public static byte rewardPage;
    public static boolean rewardShowing;
    public static boolean leveledUp;
    public static boolean[] levelUpFlags;
    public static int rewardGold;
    public Goods[] rewardItems;
    public Equipment[] rewardEquipment;
    public static byte savedMountType;
    public static byte mountType;
    public static byte lastHeroKind;
    public static Sprite projectileSprite;
    public static boolean saveConfirmOn;
    public static int menuCursor;
    public static boolean encounterFlag;
    public static int menuCount;
    public static StatusList displayList;
    public static int modeCursor;
    public static Sprite dragSprite;
    public static int dragTargetX;
    public static int dragTargetY;
    public static boolean dragging;
    public byte equipSide;
    public static Equipment armor;
    public static Equipment weapon;
    public static String[] popupLines;
    public int dowryAmount;
    public boolean choosingEquipment;
    public static byte mountCursor;
    public byte blinkTick;
    public static byte cursor;
    public static boolean confirmMenu;
    public static boolean buyMode;
    public static boolean sellConfirm;
    public static boolean selectingTarget;
    public static byte targetIndex;
    public byte buyCount;
    public byte parentSlot;
    public boolean houseSelected;
    public boolean confirmBreed;
    public StatusList houseOptions;
    public Pet firstParent;
    public static Sprite firstParentSprite;
    public static Sprite secondParentSprite;
    public Pet secondParent;
    public static Sprite breedEffect;
    public int breedLevel;
    public static byte petCursor;
    public static boolean inMenu;
    public byte optionIndex;
    public static byte partnerIndex;
    public boolean skillView;
    public byte skillCursor;
    public static byte petCapacity;
    public static boolean buyPending;
    public static boolean buyConfirmed;
    public static boolean showPopupB;
    public static int systemMenuIndex;
    public int systemMenuCount;
    public boolean saveDialog;
    public boolean exitDialog;
    public static long frameStart;
    public static long targetFps;
    public static final short[] progress;
    public static int scriptCount;
    public static int scriptId;
    public static int commandIndex;
    public static short[][][] scripts;
    public static short[] scriptIds;
    public static boolean scriptRunning;
    public static boolean commandPending;
    public static Sprite targetSprite;
    public static boolean waitingForSprite;
    public static int scriptTarget;
    public static boolean backgrounded;
    public static byte currentScene;
    private byte previousScene;
    public static byte nextScene;
    public static int introFrames;
    public int enterFlags;
    public boolean entered;
    public boolean switchingScene;
    public boolean animated;
    public int animProgress;
    public int animStep;
    public Sprite loadingWidget;
    public String[] loadingLines;
    public static String[] dialogLines;
    public static int dialogHeight;
    public static int dialogY;
    public static int dialogTimer;
    public static boolean dialogDimBg;
    public static Image dialogImage;
    public static boolean dialogAutoClose;
    public static boolean messageActive;
    public static String messageTitle;
    public static int messageIconIndex;
    public static boolean messageDone;
    public static String[] messageParts;
    public static char[][] messageChars;
    public static String messageColors;
    public static final int charsPerLine;
    public static int pageStart;
    public static int pageEnd;
    public static int charIndex;
    public static int charDelay;
    public static int charTick;
    public static boolean lastPage;
    public static int slideMode;
    public static int slideOffset;
    public static boolean slideDone;
    public static int[] palette;
    public static final int panelHeight;
    public static final int panelY;
    public static int titleBoxWidth;
    public static final int titleBoxHeight;
    public static final int titleBoxY;
    public static final int titleY;
    public static final int bodyY;
    public static int titleX;
    public static Image messageIcon;
    public static int[] iconIds;
    public static int animFrame;
    public static int iconTick;
    public static int animSteps;
    public static int iconPos;
    public static int animHeight;
    public static int animPos;
    public static int wipeStepX;
    public static int iconStep;
    public static int wipeRows;
    public static int wipeSpan;
    public static boolean showTip;
    public static String titleText;
    public static int titleX2;
    public static final int confirmHeight;
    public static final int confirmTop;
    public static final int confirmTextY;
    public static boolean confirmVisible;
    public static String[] messageLines;
    public static final int noticeHeight;
    public static boolean popupBlocking;
    public static String subtitleText;
    public static int subtitleTimer;
    public static boolean subtitleDone;
    public static int subtitleX;
    public static final int boxHeight;
    public static final int boxY;
    public static final int dialogTextY;
    public static boolean bannerOn;
    public static String bannerText;
    public static int bannerTimer;
    public static int bannerX;
    public static boolean scrollOn;
    public static boolean scrollDone;
    public static int scrollShown;
    public static String[] scrollLines;
    public static int scrollCount;
    public static int scrollHeight;
    public static int scrollY0;
    public static boolean hintOn;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean hintDone;
    public static boolean hintHasText;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static boolean wipeActive;
    public static boolean wipeDone;
    public static int wipeDir;
    public static int wipeProgress;
    public static boolean ready;
    public static boolean fadeOn;
    public static boolean fadeDone;
    public static int fadeTimer;
    public static int fadeLength;
    public static int flashTimer;
    public static int flashLength;
    public static boolean flashOn;
    public static boolean flashDone;
    public static boolean effectActive;
    public static boolean effectDone;
    public static int effectStep;
    public static int effectLimit;
    public static final int[] shakeX;
    public static final int[] shakeY;
    public static String taskHint;
    public static int equipSerial;
    public static boolean tradeDone;
    public static boolean quickBuy;
    public String[] tradeItemIds;
    public String[] tradeEquipIds;
    public static int goodsCount;
    public static boolean dialogOpen;
    public int optionCount;
    public String[] options;
    public int choiceIndex;
    public static boolean chestPromptOn;
    public static Equipment[] equipTable;
    public static Bag bag;
    public static Bag itemView;
    public static Goods[] goodsTable;
    public static Task[] taskTable;
    public static Skill[] skillTable;
    public static Pet[] monsterDefs;
    public static TextPair[] tradeTable;
    public static Role[] roles;
    public static Mount[] mountTable;
    public static PetSkill[] passiveEffects;
    public static String[] sceneNames;
    public static String[] npcNames;
    public static Drop[] drops;
    public static boolean useBounds;
    public static short[] mapBounds;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int shakeFrames;
    public static Sprite cameraTarget;
    public static boolean cameraArrived;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean useOffscreen;
    public static short[][][] mapLayers;
    public static Image[] tileImages;
    public static byte[] tilesPerRow;
    public static boolean mapDirty;
    public static boolean smallTiles;
    public static int layerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerFlags;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int offscreenWidth;
    public static int offscreenHeight;
    public static int mapRows;
    public static int mapCols;
    public static int cellWidth;
    public static int cellHeight;
    public static int offsetX;
    public static int offsetY;
    public static int offscreenRowTiles;
    public static int offscreenColTiles;
    public static int dirtyX1;
    public static int dirtyX2;
    public static int dirtyY1;
    public static int dirtyY2;
    public static int isoRows;
    public static int isoCols;
    public static int thirdLayerTileW;
    public static int thirdLayerTileH;
    public static Random random;
    public static String[] stringTable;
    public static byte[] sceneData;
    public static int byteTableSize;
    public static byte[] byteTable;
    public static int entityCount;
    public static int shortTableSize;
    public static short[] mapCodes;
    public static int[] entityHp;
    public static int[] entityFlags;
    public static int[] frameOffsets;
    public static short[] frameBoxA;
    public static short[] frameBoxB;
    public static int groupCount;
    public static short[] groupIds;
    public static short[] groupSizes;
    public static short[][] groupFrames;
    public static byte[][][] groupData;
    public static int letterboxHeight;
    public static int collisionHeight;
    public static int collisionLayer;
    public static boolean cutsceneOn;
    public static boolean overlaysHidden;
    public static boolean showItems;
    public static boolean blackScreen;
    public static Image[] animImages;
    public static Animation[] animations;
    public static int animCount;
    public static int[] animFlags;
    public static final Object[] cache;
    public static Sprite[] sprites;
    public static Sprite[] drawList;
    public static int drawCount;
    public static int spriteCount;
    public static int poolSize;
    public static int freeIndex;
    public static int pendingSprites;
    public static byte[] readBuffer;
    public static int entryCount;
    public static Player[] players;
    public static boolean soundEnabled;
    public static int currentMusic;
    public static int musicLoopCount;
    public static long lastMusicTime;
    public static int keyPrev;
    public static int keyNewlyPressed;
    public static int keyReleasedNow;
    public static int keyTapped;
    public static int keyCandidate;
    public static int keyHoldCount;
    public static int keyState;
    public static int[] keyHoldFrames;
    public static int[] purchases;
    public static int pageIndex;

    static {
        // This block runs in order. font must be set before lineHeight is measured, and every
        // layout constant below is derived from lineHeight.
        font = smallFont;
        // The line height is taken from a character's width, not from the font height.
        charWidth = font.charWidth('\u4e2d');
        // Adds 2 pixels of spacing only when that width equals the font height. For example, a
        // width of 12 and a height of 12 give 14, while a height of 14 gives 14 directly.
        lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
        emulatorCheck = false;
        billingDisabled = false;
        settingsEnabled = true;
        titleOffsetX = 40;
        titleOffsetY = -40;
        equipment = new StatusList();
        mounts = new StatusList();
        pets = new StatusList();
        messageList = new StatusList();
        // Selections start at -1, which is outside any list index.
        spawnX = -1;
        spawnY = -1;
        savedPlayerFacing = -1;
        gold = 0;
        new Bootstrap();
        // Both slots stay null until the constructor fills them.
        panels = new Panel[2];
        // One slot per text table, left empty until that table's pages are stored.
        textPages = new String[GameConstants.introTexts.length][];
        labels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
                "\u5173\u4e8e", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"};
        resourceNames = new String[]{"\u5f00\u5fc3MM\u805a\u4f1a\u53f0\u7403", "\u4e09\u56fd-\u82f1\u96c4\u6597\u9b42",
                "\u53cd\u605024\u5c0f\u65f6", "\u53cd\u6050\u7cbe\u82f1-\u88c5\u7532\u6838\u5fc3"};
        promoIds = new int[]{55, 92, 31, 67};
        tutorialCommand = -1;
        tutorialTarget = -1;
        savedMountType = 18;
        mountType = 4;
        lastHeroKind = 0;
        projectileSprite = null;
        menuCursor = 0;
        encounterFlag = false;
        menuCount = GameConstants.categoryNames.length;
        displayList = new StatusList();
        modeCursor = 0;
        partnerIndex = -1;
        petCapacity = 5;
        targetFps = 15L;
        progress = new short[400];
        scriptId = -1;
        commandIndex = -1;
        scriptRunning = false;
        messageDone = true;
        messageParts = new String[4];
        messageChars = new char[2][];
        // Uses integer division. With charWidth 12, this gives 305 / 12 = 25 characters.
        charsPerLine = 305 / charWidth;
        charDelay = 0;
        // dialog box layout on the 240-pixel-high screen
        panelHeight = lineHeight * 2 + 12;
        // With lineHeight = 14, panelHeight is 40 and the dialog starts at y = 200.
        panelY = 240 - panelHeight;
        titleBoxWidth = charWidth * 4 + 20;
        titleBoxHeight = lineHeight + 10;
        // The name box sits 3 pixels above the dialog. With lineHeight = 14 it is 24 high,
        // titleBoxY = 240 - 40 - 3 - 24 = 173, and titleY = 173 + (24 - 14) / 2 = 178.
        titleBoxY = 240 - panelHeight - 3 - titleBoxHeight;
        titleY = titleBoxY + (titleBoxHeight - lineHeight) / 2;
        bodyY = panelY + 5;
        iconIds = new int[]{24, 1, 104, 78, 51};
        confirmHeight = lineHeight + 10;
        // Centres the box on y = 120, half of the 240-pixel screen height. A height of 24 gives
        // confirmTop = 108 and confirmTextY = 113.
        confirmTop = 120 - confirmHeight / 2;
        confirmTextY = confirmTop + 5;
        noticeHeight = lineHeight + 10;
        boxHeight = lineHeight + 10;
        // Centred the same way as the confirm box.
        boxY = 120 - boxHeight / 2;
        dialogTextY = boxY + 5;
        wipeDone = true;
        wipeDir = -1;
        shakeX = new int[]{3, 0};
        shakeY = new int[]{3, 0};
        taskHint = "";
        dialogOpen = false;
        bag = new Bag();
        itemView = new Bag();
        useBounds = false;
        mapBounds = new short[4];
        useOffscreen = true;
        // Seeded from the clock, so random sequences differ from run to run.
        random = new Random(System.currentTimeMillis());
        // One cache slot per entry in ResourcePaths.assetPaths, indexed the same way.
        cache = new Object[ResourcePaths.assetPaths.length];
        poolSize = 240;
        currentMusic = 0;
        musicLoopCount = -1;
        keyHoldFrames = new int[32];
        purchases = new int[9];
    }

    public static GameCanvas getInstance() {
        return Main.canvas;
    }

    /**
     * The order of construction matters. Main is stored first, the menu is built before enter(),
     * and text and glyph tables are loaded before the saved records.
     */
    public GameCanvas(Main m) {
        // One menu entry per label.
        titleMenuCount = labels.length;
        extraData = new short[]{6};
        images = new Image[4];
        portalUrls = new String[4];
        this.shakeType = -1;
        this.shakeCount = 0;
        buyCount = 1;
        houseOptions = new StatusList();
        systemMenuCount = GameConstants.menuNames.length;
        animProgress = 0;
        animStep = 1;
        game = m;

        menu = new Menu(m, this, "sms", 320, 240);
        enter((byte) 1, 6);
        // In MIDP, full-screen mode can change the size that getWidth and getHeight report, so it
        // is switched on before initDisplay.
        setFullScreenMode(true);

        initDisplay();

        loadStringTable();
        loadGlyphTable12(ResourcePaths.assetPaths[61]);
        loadGlyphTable16(ResourcePaths.assetPaths[76]);

        int i;
        for (i = 0; i < panels.length; i++)
            panels[i] = new Panel();

        loadRecords();

        // The game thread is started last, so run() begins only after the tables, panels and
        // records are loaded.
        new Thread(this).start();
    }

    /** Every layout is fixed to 320x240, so the display needs no set-up beyond full-screen mode. */
    private void initDisplay() {
    }

    /**
     * The file format is an int glyph count followed by 12 * 2 shorts for each glyph, in the same
     * order as the characters in getGlyph12's table string. A count of 0 gives an empty table and
     * the inner loop never reads glyphs12[0]. The array is assigned before the glyphs are read, so
     * a failure partway leaves a table that is only partly filled.
     */
    private static void loadGlyphTable12(String path) {
        try {
            // Class.getResourceAsStream resolves a name without a leading slash relative to the
            // java.lang package. A missing resource surfaces as an exception on the first read and
            // is only logged.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            glyphs12 = new short[in.readInt()][12 * 2];

            for (int k = 0; k < glyphs12.length; k++)
                for (int l = 0; l < glyphs12[0].length; l++)
                    glyphs12[k][l] = in.readShort();

            in.close();
        } catch (Exception exception) {
            logError(exception.toString() + "12字库加载错误" + path);
        }
    }

    // 12-pixel glyph bitmap of a character, looked up by its position in the table string
    private static short[] getGlyph12(String character) {
        // A character's position in this string is its row in glyphs12, so the string and the
        // glyph file must be changed together. For a multi-character argument, indexOf gives the
        // position where that whole sequence starts.
        return glyphs12["\u5305\u4e70\u5165\u6548\u679c\u795e\u731b\u518d\u865a\u7a7f\u523a\u6210\u529f\u7387\u5730\u88c2\u77f3\u51c0\u5316\u51b0\u67f1\u6eda\u96ea\u7bad\u52a0\u7206\u70b8\u5899\u65cb\u98ce\u5377\u843d\u96f7\u95ea\u7535\u7403\u6b7b\u4ea1\u70bc\u72f1\u6781\u5ea6\u6df1\u5bd2\u6bc1\u706d\u672b\u65e5\u72c2\u66b4\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u7ed3\u5a5a\u4fdd\u5b58\u6e38\u620f\u8d85\u5546\u5e97\u8bbe\u7f6e\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355\u51fb\u8840\u907f\u6c14\u751f\u547d\u9b54\u529b\u6655\u6bd2\u5f31\u9632\u653b\u7b49\u7ea7\u88c5\u5907\u5fa1\u7ecf\u9a8c\u91d1\u5e01\u4e09\u8fde\u65a9\u540d\u79f0\u6d88\u8017\u65a7\u594b\u4e00\u4f53\u7fa4\u4f7f\u7528\u5356\u51fa\u53d6\u66f4\u6362\u5929\u8d4b\u6218\u4f11\u606f\u9009\u62e9\u9a6f\u98de\u7075\u654f\u65e0\u98de\u706b\u9f99\u72fc\u7259\u653e\u751f50\u9a7e\u9a6d\u730e\u5957\u7ec8\u53cc\u500d"
                .indexOf(character)];
    }

    /**
     * Same layout as loadGlyphTable12, but with 16 * 2 shorts per glyph.
     */
    private static void loadGlyphTable16(String path) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
            glyphs16 = new short[in.readInt()][16 * 2];

            for (int k = 0; k < glyphs16.length; k++)
                for (int l = 0; l < glyphs16[0].length; l++)
                    glyphs16[k][l] = in.readShort();

            in.close();
        } catch (Exception exception) {
            logError(exception.toString() + "16字库加载错误" + path);
        }
    }

    // 16-pixel glyph bitmap of a character, looked up by its position in the table string
    private static short[] getGlyph16(String character) {
        // The position in this string is the row in glyphs16. Keep it in the same order as the
        // glyph file.
        return glyphs16["\u5495\u565c\u725b\u706b\u9e21\u8c61\u9f9f\u9c7c\u6ce1\u9f99\u547c\u7c73\u82b1\u52b2\u7eff\u89d2\u957f\u6bdb\u731b\u72b8\u74dc\u76ae\u86d9\u9ccd\u516b\u4ed9\u80d6\u5934\u6bd4\u76ee\u5438\u6c34\u91ce\u732a\u7360\u7259\u91d1\u94b1\u8c79\u5251\u9f7f\u864e\u70c8\u9e1f\u521a\u5927\u795e\u9762\u5305\u9f13\u841d\u535c\u5154\u8759\u8760\u5c0f\u6076\u98de\u901f\u72fc\u9738\u738b\u6050\u722a\u96f7\u7206\u9b54\u5377\u6c14\u529b"
                .indexOf(character)];
    }

    /**
     * Removes the save record chosen by the same rule saveGame uses to overwrite it. The progress
     * counter is reset only when a record actually existed.
     */
    private void deleteSave() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("StoneAgeRPG", false)).getNumRecords() > 0) {
                if (store.getNextRecordID() == 1) {
                    store.deleteRecord(1);
                } else {
                    store.deleteRecord(store.getNextRecordID() - 1);
                }
                resetProgress();
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            logError("Clear rs");
            return;
        }
    }

    /**
     * Zeroes purchases[8] before handing over to saveRecords, so the stored value starts again
     * from 0.
     */
    private static void resetProgress() {
        purchases[8] = 0;
        saveRecords();
    }

    /**
     * With create set to false, openRecordStore throws when the store does not exist. That case,
     * and any other failure, is reported as no save.
     */
    private static boolean hasSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", false);
            int records = store.getNumRecords();
            store.closeRecordStore();
            if (records <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the whole save as one record. The field order and widths here are the record format,
     * so any reader must consume them in exactly this order; adding, removing or widening a field
     * changes every offset after it. A failure anywhere, including an oversized name, is caught
     * and only logged, and no record is written.
     */
    private static void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("StoneAgeRPG", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(mapId);
            out.writeInt(player.x);
            out.writeInt(player.y);
            out.writeInt(gold);
            out.writeByte(petCapacity);
            out.writeByte(mountType);
            out.writeBoolean(riding);
            out.writeInt(hero.spriteId);
            out.writeInt(hero.level);
            out.writeInt(hero.mana);
            out.writeInt(hero.hp);
            out.writeInt(hero.exp);
            out.writeInt(hero.skills.size);
            for (int n = 0; n < hero.skills.size; n++) {
                out.writeInt(((Skill) hero.skills.get(n)).id);
            }
            // The inventory count, entry IDs and amounts are written as shorts. Values above 32767
            // come back negative if read with readShort, and values above 65535 lose their high
            // bits.
            out.writeShort(bag.count);
            for (int n = 0; n < bag.count; n++) {
                Goods entry = bag.items[n];
                out.writeShort(entry.id);
                out.writeShort(entry.count);
            }
            // writeUTF prefixes the encoded length as an unsigned short and throws if the name
            // encodes to more than 65535 bytes.
            out.writeUTF(taskHint);
            out.writeInt(equipSerial);
            out.writeInt(equipment.size);
            for (int n = 0; n < equipment.size; n++) {
                Equipment item = (Equipment) equipment.get(n);
                out.writeShort(item.templateId);
                out.writeBoolean(item.equipped);
                out.writeInt(item.id);
            }
            out.writeInt(mounts.size);
            for (int n = 0; n < mounts.size; n++) {
                Mount mount = (Mount) mounts.get(n);
                out.writeInt(mount.id);
                out.writeInt(mount.level);
                out.writeInt(mount.exp);
                out.writeBoolean(mount.equipped);
            }
            out.writeInt(pets.size);
            for (int n = 0; n < pets.size; n++) {
                Pet pet = (Pet) pets.get(n);
                out.writeByte(pet.kind);
                out.writeInt(pet.level);
                out.writeByte(pet.gender);
                out.writeInt(pet.exp);
                out.writeInt(pet.growth);
                out.writeInt(pet.loyalty);
                out.writeInt(pet.grade);
                out.writeInt(pet.stage);
                out.writeInt(pet.breedLevel);
                out.writeInt(pet.skills.size);
                for (int k = 0; k < pet.skills.size; k++) {
                    // Pet skill IDs, like trait IDs, species and growth, are written with
                    // writeByte, which keeps only the low 8 bits. Each must fit in a byte, unlike
                    // the hero's skill IDs, which are written as full ints.
                    out.writeByte(((Skill) pet.skills.get(k)).id);
                }
                out.writeInt(pet.petSkills.size);
                for (int k = 0; k < pet.petSkills.size; k++) {
                    out.writeByte(((PetSkill) pet.petSkills.get(k)).id);
                }
                out.writeBoolean(pet.active);
            }
            // Every event flag is written with its count first, so a reader can size the array
            // from the record. With 400 flags that is 802 bytes.
            out.writeShort(progress.length);
            for (int n = 0; n < progress.length; n++) {
                out.writeShort(progress[n]);
            }
            // purchases[8] is the last field; resetProgress zeroes this same counter.
            out.writeInt(purchases[8]);
            byte[] data = bytes.toByteArray();
            // the save game is kept in a single record, overwritten in place
            if (store.getNumRecords() > 0) {
                if (store.getNextRecordID() == 1) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
                }
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            logError("save");
            return;
        }
    }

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
                // IDs are handed out in increasing order, so getNextRecordID() - 1 is the record added last,
                // which is the one loaded.
                record = store.getRecord(store.getNextRecordID() - 1);
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            input = new DataInputStream(bytes);
            mapId = input.readInt();
            spawnX = input.readInt();
            spawnY = input.readInt();
            gold = input.readInt();
            petCapacity = input.readByte();
            mountType = input.readByte();
            riding = input.readBoolean();

            // The hero is rebuilt through initHero before mana, hp and exp are read, so the
            // saved values are assigned after it and are the ones that remain.
            initHero(input.readInt(), "狼牙", input.readInt());
            setHeroSprite(mountType);
            // Kept until the worn equipment is back: changeEquip clamps hp and mana to the maxima
            // of the items put on so far.
            int savedMana = input.readInt();
            int savedHp = input.readInt();
            hero.exp = input.readInt();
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
                bag.find(itemId).count = quantity;
            }

            taskHint = input.readUTF();
            equipSerial = input.readInt();
            int equipCount = input.readInt();

            for (index = 0; index < equipCount; ++index) {
                Equipment template = new Equipment();
                template.templateId = input.readShort();
                // Only the id is taken from the record. The equipped item is a copy of the
                // equipTable entry, and its slot always comes from that table, never from the
                // save.
                Equipment item = equipTable[template.templateId].copy();
                item.equipped = input.readBoolean();
                item.id = input.readInt();
                item.slot = equipTable[item.templateId].slot;
                // Only kinds 0 and 1 have a slot. An equipped item of any other kind is still
                // added to equipment but is worn nowhere.
                if (item.equipped) {
                    if (item.slot == 0) {
                        weapon = item;
                        changeEquip(weapon, null);
                    } else if (item.slot == 1) {
                        armor = item;
                        changeEquip(armor, null);
                    }
                }

                equipment.add(item);
            }

            hero.mana = savedMana;
            hero.hp = savedHp;
            int mountCount = input.readInt();

            for (index = 0; index < mountCount; ++index) {
                int mountId = input.readInt();
                Mount mount;
                (mount = mountTable[mountId]).level = input.readInt();
                mount.exp = input.readInt();
                int level = mount.level;

                // expMax is 10 * 2^level
                int power = 2;
                for (; level > 1; --level) {
                    power = 2 * power;
                }

                mount.expMax = 10 * power;
                mount.equipped = input.readBoolean();
                mounts.add(mount);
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
                (pet = new Pet()).copyFrom(monsterDefs[petType]);
                pet.level = level;
                pet.maxHp = evaluateScript(pet, 6, pet.hpFormula);
                pet.attack = evaluateScript(pet, 6, pet.attackFormula);
                pet.defense = evaluateScript(pet, 6, pet.defenseFormula);
                pet.speed = evaluateScript(pet, 6, pet.speedFormula);
                pet.maxMp = evaluateScript(pet, 6, pet.mpFormula);
                pet.gender = gender;
                pet.exp = exp;
                pet.grade = grade;
                pet.stage = (byte) stage;
                pet.expToNext = pet.level * 10;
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
                    pet.petSkills.add(passiveEffects[petSkillIndex]);
                }

                applyPetStats(pet);
                // The save holds no current HP/MP: a loaded pet comes back at full strength.
                pet.hp = pet.maxHp;
                pet.mp = pet.maxMp;
                // Growth and loyalty are assigned after applyPetStats, so the saved values are the
                // ones left on the pet.
                pet.growth = growth;
                pet.loyalty = loyalty;
                pet.active = input.readBoolean();
                pets.add(pet);
                // Only pets flagged as main trigger randomInRange with their spawn point and
                // level.
                if (pet.active) {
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
            purchases[8] = input.readInt();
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
     * Each command loads the resources for a screen. exitScene takes the same codes and
     * releases what is loaded here: 1 with images 93 and 49, 4 with the title images, 100 with the
     * intro.
     */
    private void loadScene(byte command) {
        switch (command) {
            case 1:
                getCachedImage(93);
                getCachedImage(49);
                return;
            case 3:
                this.openNewGame();
                break;
            case 4:
                this.initTitleScreen();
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
            // Resets systemMenuIndex and then falls through to the shared break with no further work.
            case 25:
                systemMenuIndex = 0;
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
                this.startBattle();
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
    private void exitScene(int code) {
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
                for (index = 0; index < GameConstants.petIcons.length; ++index) {
                    clearCachedImage(GameConstants.petIcons[index]);
                }

                for (index = 0; index < GameConstants.talentIcons.length; ++index) {
                    clearCachedImage(GameConstants.talentIcons[index]);
                }

                for (index = 0; index < GameConstants.goodsIcons.length; ++index) {
                    clearCachedImage(GameConstants.goodsIcons[index]);
                }

                for (index = 0; index < GameConstants.equipIcons.length; ++index) {
                    clearCachedImage(GameConstants.equipIcons[index]);
                }

                for (index = 0; index < GameConstants.mountIcons.length; ++index) {
                    clearCachedImage(GameConstants.mountIcons[index]);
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
     * separator. textPages must have at least as many rows as there are intro texts.
     */
    private void initIntro() {
        titleFrames = 0;
        getCachedImage(109);
        getCachedImage(81);
        getCachedImage(56);
        getCachedImage(33);
        introPage = 0;

        for (int index = 0; index < GameConstants.introTexts.length; ++index) {
            textPages[index] = wrapText(GameConstants.introTexts[index], font, 310, '^');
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
        if (introPage < 4 && fadeLevel == 1) {
            fadeLevel = 255;
            ++introPage;
        } else if (introPage >= 4) {
            fadeIn = false;
            enter((byte) 10, 7);
        }

    }

    private void paintIntro(Graphics graphics) {
        fillScreen(graphics, 0);
        if (introPage < 4) {
            if (fadeMode == 0) {
                if (fadeLevel >= 250) {
                    fadeLevel = 250;
                }
            } else if (fadeMode == 1 && fadeLevel <= 10) {
                fadeLevel = 1;
            }

            switch (introPage) {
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

            if (introPage < 4) {
                for (int line = 0; line < textPages[introPage].length; ++line) {
                    graphics.setColor(16777215);
                    graphics.drawString(textPages[introPage][line], (320 - font.stringWidth(textPages[introPage][line])) / 2, 160 + lineHeight + lineHeight * line, 0);
                }
            }

            if (fadeIn) {
                // The colour is black with fadeLevel as its alpha byte. For example, 255 gives
                // 0xFF000000, which fully covers the scene.
                fillAlphaRect(graphics, 0, 0, 320, 240, 0 | fadeLevel << 24);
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
        if (introPage < 4 && fadeLevel <= 10) {
            drawOutlinedString(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 240 - lineHeight);
        }

    }

    private void openNewGame() {
        titleFrames = 0;
        playMusic(0, -1);
    }

    private void drawTopBar(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 40);
        ++titleFrames;
    }

    /**
     * The title menu's cursor starts on option 1 when a save exists and on option 0 otherwise. The
     * animation counters are cleared so drawTitleScene replays from step 0.
     */
    private void initTitleScreen() {
        titleFrames = 0;
        titleStep = 0;
        if (hasSaveData()) {
            titleCursor = 1;
        } else {
            titleCursor = 0;
        }

        titleSlideBottom = 0;
        titleSlideMiddle = 0;
        titleSlideTop = 0;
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
        resetSpecialMenuFlag();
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
     * titleStep is an animation step that advances on every paint. Steps 0, 2 and 4 slide three
     * images in 20 px per frame (to 140, 180 and 140). Steps 1 and 3 flash white for one frame.
     * Steps 5 to 8 flicker image 36. Steps 9 to 12 drop image 86 30 px per frame. Step 13 is the
     * final interactive menu.
     */
    private void drawTitleScene(Graphics graphics) {
        fillScreen(graphics, 0);
        if (titleStep > 8) {
            graphics.drawImage(getCachedImage(59), 0, 0, 0);
        }

        if (titleStep > 7) {
            graphics.drawImage(getCachedImage(13), 5 + titleOffsetX, 100 + titleOffsetY, 0);
        }

        switch (titleStep) {
            case 0:
                if (titleSlideTop < 140) {
                    titleSlideTop += 20;
                } else {
                    titleStep = 1;
                }
                break;
            case 1:
                fillScreen(graphics, 16777215);
                titleStep = 2;
                break;
            case 2:
                if (titleSlideMiddle < 180) {
                    titleSlideMiddle += 20;
                } else {
                    titleStep = 3;
                }
                break;
            case 3:
                fillScreen(graphics, 16777215);
                titleStep = 4;
                break;
            case 4:
                if (titleSlideBottom < 140) {
                    titleSlideBottom += 20;
                } else {
                    titleStep = 5;
                }
                break;
            case 5:
                graphics.drawImage(getCachedImage(36), 20 + titleOffsetX, 120 + titleOffsetY, 0);
                titleStep = 6;
                break;
            case 6:
                titleStep = 7;
                break;
            case 7:
                graphics.drawImage(getCachedImage(36), 20 + titleOffsetX, 120 + titleOffsetY, 0);
                titleStep = 8;
                break;
            case 8:
                titleStep = 9;
        }

        graphics.drawImage(getCachedImage(48), 30 + titleSlideTop + titleOffsetX, 70 + titleOffsetY + 25, 0);
        if (titleStep > 1) {
            graphics.drawImage(getCachedImage(26), 150 - titleSlideMiddle + titleOffsetX, 150 + titleOffsetY, 0);
        }

        if (titleStep > 3) {
            graphics.drawImage(getCachedImage(4), 40 + titleSlideBottom + titleOffsetX, 200 + titleOffsetY - 25, 0);
        }

        if (titleStep >= 9 && titleStep < 13) {
            ++titleStep;
            // At step 13 the top offset is -85 + 4 * 30 + 12 = 47, plus titleOffsetY, and image 86
            // stays there.
            graphics.drawImage(getCachedImage(86), 65, -85 + (titleStep - 9) * 30 + titleOffsetY + 12, 0);
        }

        if (titleStep == 13) {
            graphics.drawImage(getCachedImage(86), 65, -85 + (titleStep - 9) * 30 + titleOffsetY + 12, 0);
            graphics.drawImage(getCachedImage(96), 105, 190 + titleOffsetY + 50, 0);
            drawSpriteFrame(graphics, 0, getCachedImage(70), 45 + titleOffsetX, 195 + titleOffsetY + 50, 0, 0, 13, 19);
            drawSpriteFrame(graphics, 0, getCachedImage(70), 180 + titleOffsetX, 195 + titleOffsetY + 50, 2, 0, 13, 19);
            // Frame height is 112 divided by the label count, so labels must not be empty.
            drawSpriteFrame(graphics, titleCursor, getCachedImage(117), 114, 195 + titleOffsetY + 50, 0, 0, 91, 112 / labels.length);
            if (optionSelected && popupLines != null) {
                // The confirmation panel spans the full width and is centred vertically on y =
                // 120. Its height is one line per popup line plus 10 px padding.
                int panelHeight = lineHeight * popupLines.length + 10;
                int panelTop = 120 - panelHeight / 2;
                drawFrame(graphics, null, 0, panelTop, 320, panelHeight, 15393994, 16711552);

                for (int line = 0; line < popupLines.length; ++line) {
                    // The subtraction binds before the shift, so this is (320 - width) / 2, which
                    // centres the line.
                    int x = 320 - font.stringWidth(popupLines[line]) >> 1;
                    drawOutlinedString(graphics, popupLines[line], x, panelTop + 5 + line * lineHeight);
                }

                drawOkButton(graphics, 0, 240);
                drawBackButton(graphics, 320, 240);
            } else {
                graphics.drawImage(getCachedImage(100), 280, 211, 0);
            }
        }

    }

    /**
     * Input is ignored until the title animation reaches step 13. titleMenuCount is the option count.
     * Moving left from 0 wraps to the last option, and moving right wraps through the modulo.
     */
    private void handleTitleInput() {
        if (titleStep < 13) {
            return;
        }

        int wrapWidth;
        if (isKeyPressed(513)) {
            --titleCursor;
            if (titleCursor < 0) {
                titleCursor = titleMenuCount - 1;
            }
        } else if (isKeyPressed(1026)) {
            titleCursor = (titleCursor + 1) % titleMenuCount;
        } else {
            if (isKeyPressed(176)) {
                // With the overwrite prompt open, confirming starts a new game at once.
                if (optionSelected) {
                    deleteSave();
                    optionSelected = false;
                    GameCanvas.newGame = true;
                    this.needRebuild = true;
                    enter((byte) 100, 7);
                    return;
                }

                switch (titleCursor) {
                    case 0:
                        String text;
                        if (emulatorCheck) {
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

                                GameCanvas.newGame = true;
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

                        GameCanvas.newGame = true;
                        this.needRebuild = true;
                        enter((byte) 100, 7);
                        return;
                    case 1:
                        if (emulatorCheck) {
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
                                        continueFromSave = true;
                                    } else {
                                        GameCanvas.newGame = true;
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
                            continueFromSave = true;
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
                // Back first closes an open prompt. Only a second press leaves through openPortal(0).
                if (optionSelected) {
                    optionSelected = false;
                    return;
                }

                openPortal(0);
            }
        }

    }

    private void rebuildScene() {
        if (needRebuild) {
            loadEquipData();
            loadItemData();
            loadTaskData();
            loadSkillData();
            loadPetTalentData();
            loadTradeData();
            loadRoleData();
            loadMountsData();
            loadEnemyData();
            loadSceneNameData();
            loadNpcNameData();
            loadDropData();
        }

        int i;
        if (continueFromSave) {
            for (i = 0; i < goodsTable.length; ++i) {
                addItem(i, false, 0);
            }

            equipment.clear();
            pets.clear();
            mounts.clear();
            loadGame();
        }

        int j;
        if (newGame) {
            mapId = 0;
            spawnX = -1;
            spawnY = -1;
            clearProgress();
            addMoney(0, false);
            equipSerial = 0;
            mountType = 4;
        }

        initSprites();
        loadSceneData(mapId);
        // Each parse step takes the result of the one before it, so loadSceneData, parseScene,
        // parseGroups and parseScripts must run in this order.
        i = parseScene();
        j = parseGroups(i);
        parseScripts(j);
        // scene codes followed by the extra codes
        short[] codes = new short[mapCodes.length + extraData.length];

        int k;
        for (k = 0; k < codes.length; ++k) {
            if (k < mapCodes.length) {
                codes[k] = mapCodes[k];
            } else {
                codes[k] = extraData[k - mapCodes.length];
            }
        }

        // Old animations are dropped before the merged codes are loaded.
        animations = null;
        loadAnimations(codes);

        for (i = 0; i < codes.length; ++i) {
            loadAnimationImages(codes[i], false);
        }

        loadMapData(mapId);
        initMapLayout();
        drawCount = 0;
        spriteCount = 0;
        // For any previousScene other than 28, saved entity state starts fresh, with -1 in entityHp
        // meaning "nothing stored". When previousScene is 28, the entityHp and entityFlags from the
        // previous build are reused and must hold at least entityCount entries.
        if (previousScene != 28) {
            entityHp = new int[entityCount];
            entityFlags = new int[entityCount];

            for (k = 0; k < entityCount; ++k) {
                entityHp[k] = -1;
                entityFlags[k] = 0;
            }
        } else {
            for (i = 0; i < pets.size; ++i) {
                Pet pet = (Pet) pets.get(i);
                if (pet.hp <= 0) {
                    pet.hp = 1;
                }
            }

            mountType = savedMountType;
        }

        for (i = 0; i < entityCount; ++i) {
            sprites[i].setIndex(i);
            sprites[i].reset();
            // Only entities with a stored hp, and never type 2, get their hp and position back
            // from posX and posY. All others keep the values reset() gave them.
            if (entityHp[i] != -1 && sprites[i].id != 2) {
                sprites[i].hp = entityHp[i];
                sprites[i].x = posX[i];
                sprites[i].y = posY[i];
                sprites[i].baseY = sprites[i].y;
            }

            collectVisible(i);
            // After this loop, spriteCount equals entityCount.
            ++spriteCount;
        }

        // Requires extraData to have at least one entry.
        createSprite(extraData[0], 0, true).copyFrom(player);
        if (mountType != 4) {
            createSprite(mountType, 0, true).copyFrom(player);
        }

        for (i = 0; i < entityCount; ++i) {
            // spawnX and spawnY are both -1 only when no explicit spawn point was given
            // (a level change sets both to -1). In that case the player starts at the last sprite
            // whose type equals mountType.
            if (spawnX == -1 && spawnY == -1 && sprites[i].id == mountType) {
                player.x = sprites[i].x;
                player.y = sprites[i].baseY;
                player.baseY = sprites[i].y;
            }

            if (sprites[i].id == mountType && !sprites[i].hasFlag(8)) {
                sprites[i].copyFrom(player);
            }

            // If several sprites have type mountType, player ends up as the last one.
            if (sprites[i].id == mountType) {
                player = sprites[i];
            }
        }

        // This pass picks which sprite the player controls. When riding is set, a type 6 sprite
        // takes over; otherwise the mountType sprite does. Each new player copies the old player's
        // state before player is reassigned, so position carries across. Flags 8 and 16 are always
        // set together, on the sprites that are not controlled.
        for (i = 0; i < sprites.length; ++i) {
            if (riding) {
                if (sprites[i].id == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyFrom(player);
                    player = sprites[i];
                } else if (sprites[i].id == mountType) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (sprites[i].id == 4) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            } else {
                if (sprites[i].id == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (mountType != 4) {
                    if (sprites[i].id == mountType) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].copyFrom(player);
                        player = sprites[i];
                    }

                    if (sprites[i].id == 4) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].id == mountType) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyFrom(player);
                    player = sprites[i];
                }
            }
        }

        if (savedPlayerFacing != -1) {
            player.setDirection(savedPlayerFacing, true);
        }

        // An explicit spawn point wins over the position found by type, and it is applied after
        // the facing.
        if (spawnX != -1 && spawnY != -1) {
            player.x = spawnX;
            player.y = spawnY;
            player.baseY = player.y;
        }

        // These lists are cleared only after the player sprite is chosen, because initHero needs
        // player.id.
        if (newGame) {
            equipment.clear();
            pets.clear();
            mounts.clear();
            if (player != null) {
                initHero(player.id, "狼牙", 1);
            }

            bag.clear();

            for (i = 0; i < goodsTable.length; ++i) {
                addItem(i, false, 0);
            }

            gold = 0;
            petCapacity = 5;
        }

        targetMarker = createSprite(117, 0, false);
        markerX = -1;
        markerY = -1;
        setCameraTarget(player, true);
        ready = true;
        // Clearing these flags makes the next rebuild skip the data reload and the level reset
        // unless they are set again.
        newGame = false;
        continueFromSave = false;
        this.needRebuild = false;
        // Does nothing when no mount is selected.
        applyMountBonus(findEquippedMount());
    }

    /**
     * images must not be longer than promoIds, and portalUrls needs at least four slots, because
     * openMenu reads index 3.
     */
    private void loadAssets() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = getCachedImage(promoIds[i]);
        }

        this.portalDescriptions = new String[]{
                "热带比基尼美女带领你体验激情四射的碰撞- DC超华丽3D台球。（免费下载，不含通信费）",
                "年度高端格斗游戏代表作：平衡而不失华丽的必杀技，霸道灵动的无限连击，以及绝对真实的格斗手感、打击感让您爽翻天，独特偷学技能系统更让您玩出百般花样！（免费下载，不含通信费）",
                "24小时全天候反恐作战，多种高破坏力武器粉墨等场。暗杀、突击、公路追杀、密码破译、炸弹拆除等系列行动紧急展开！（免费下载，不含通信费）",
                "年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）"};
        this.portalUrls[0] = buildDownloadUrl(0);
        this.portalUrls[1] = buildDownloadUrl(1);
        this.portalUrls[2] = buildDownloadUrl(2);
        this.portalUrls[3] = buildDownloadUrl(3);
        // The menu is opened with the scene stored by openPortal.
        this.portalImagePaths = resourceNames;
        this.openMenu(this.menuIndex);
    }

    /**
     * The arrays themselves are kept with empty slots, and every promoIds key is dropped from
     * the image cache.
     */
    public final void releaseAssets() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        for (int i = 0; i < this.portalDescriptions.length; ++i) {
            this.portalDescriptions[i] = null;
        }

        for (int i = 0; i < this.portalUrls.length; ++i) {
            this.portalUrls[i] = null;
        }

        for (int i = 0; i < promoIds.length; ++i) {
            clearCachedImage(promoIds[i]);
        }
    }

    private static String buildDownloadUrl(int nID) {
        StringBuffer url = new StringBuffer();
        String brand = "Nokia";

        url.append("http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=");
        // An id outside 0 to 3 adds nothing after resId.
        switch (nID) {
            case 0:
                url.append("RESOURCE_ID_0");
                break;
            case 1:
                url.append("RESOURCE_ID_1");
                break;
            case 2:
                url.append("RESOURCE_ID_2");
                break;
            case 3:
                url.append("RESOURCE_ID_3");
                break;
        }
        url.append("&chargeMethod=S&feeType=F");

        url.append("&brand=");
        url.append(brand);

        // If the descriptor has no "Term" property, StringBuffer.append writes the text "null".
        String s = ((MIDlet) game).getAppProperty("Term");
        url.append(new StringBuffer().append("&series=").append(s).toString());

        return url.toString();
    }

    private void openMenu(int scene) {
        Object data;
        // Scene 0 shows the first three entries. Any other scene shows only the fourth.
        if (scene == 0) {
            data = new String[] { portalDescriptions[0], portalDescriptions[1], portalDescriptions[2] };
            MenuScreen.setDescriptions((String[]) data);
            data = new String[] { portalUrls[0], portalUrls[1], portalUrls[2] };
            MenuScreen.setLinks((String[]) data);
            // When images are missing, the menu gets the resource paths to load instead.
            if (images != null && images[0] != null) {
                MenuScreen.setImages(images);
            } else {
                data = portalImagePaths;
                MenuScreen.setImagePaths((String[]) data);
            }
        } else {
            data = new String[] { portalDescriptions[3] };
            MenuScreen.setDescriptions((String[]) data);
            data = new String[] { portalUrls[3] };
            MenuScreen.setLinks((String[]) data);
            if (images != null && images[3] != null) {
                data = new Image[] { images[3] };
                MenuScreen.setImages((Image[]) data);
            } else {
                data = new String[] { portalImagePaths[3] };
                MenuScreen.setImagePaths((String[]) data);
            }
        }

        Display display = Display.getDisplay(game);
        int width = 320;
        int height = 240;
        boolean paintBg = false;
        boolean progressScreen = false;

        new MenuScreen(display, this, width, height, scene, paintBg, progressScreen,
                new MenuScreen.Listener() {
                    private final int sceneMode;
                    private final GameCanvas canvas;
                    {
                        canvas = GameCanvas.this;
                        sceneMode = scene;
                    }

                    public final void onEnter() {
                        // Assets are released before leaving the menu. enter then runs without
                        // them.
                        canvas.releaseAssets();
                        canvas.enter((byte) 4, 7);
                    }

                    public final void onStart() {
                        String url;
                        if (sceneMode != 0) {
                            url = canvas.portalUrls[3];
                        } else {
                            // Uses the entry chosen on the menu, which must be one of the three
                            // shown in scene 0.
                            url = canvas.portalUrls[MenuScreen.selectedIndex];
                        }
                        DownloadThread thread = new DownloadThread(url);
                        thread.start();
                    }

                    public final void onExit() {
                        // currentScene is set before the exit thread starts.
                        currentScene = -1;
                        ExitThread exitThread = new ExitThread();
                        exitThread.start();
                    }
                });
    }

    private void openPortal(int scene) {
        // loadAssets later reads menuIndex to choose the menu scene.
        this.menuIndex = scene;
        this.enter((byte) 99, 5);
        resetKeys();
    }

    public static void showMessage(String text) {
        TextHolder holder;
        (holder = new TextHolder()).text = text;
        messageList.add(holder);
    }

    /**
     * Returns the first selected mount, or null when none is selected.
     */
    public static Mount findEquippedMount() {
        for (int i = 0; i < mounts.size; ++i) {
            Mount mount;
            if ((mount = (Mount) mounts.get(i)).equipped) {
                return mount;
            }
        }

        return null;
    }

    /**
     * Returns -1 for a null item or for effect 10. item.templateId must index into equipTable.
     */
    public static int getWeaponEffect(Equipment item) {
        byte effect = -1;
        if (item != null && (effect = equipTable[item.templateId].effect) == 10) {
            effect = -1;
        }

        return effect;
    }

    public static int getArmorEffect(Equipment item) {
        byte effect = -1;
        if (item != null && (effect = equipTable[item.templateId].effect) == 10) {
            effect = -1;
        }
        return effect;
    }

    /**
     * Types 4, 7, 8, 9 and 10 map to 18 to 22, and any other value is stored as is.
     */
    public static void setHeroSprite(int type) {
        if (type == 4) {
            hero.spriteId = 18;
        } else if (type == 7) {
            hero.spriteId = 19;
        } else if (type == 8) {
            hero.spriteId = 20;
        } else if (type == 9) {
            hero.spriteId = 21;
        } else if (type == 10) {
            hero.spriteId = 22;
        } else {
            hero.spriteId = type;
        }
    }

    /**
     * For example, a kind 0 mount at level 3 gets an attack bonus of 12. Kinds outside 0 to 3
     * are left unchanged.
     */
    private static void applyMountBonus(Mount mount) {
        if (mount != null) {
            switch (mount.kind) {
                case 0:
                    mount.bonusPercent = mount.level * 4;
                    break;
                case 1:
                    mount.bonusValue = mount.level * 2;
                    break;
                case 2:
                    mount.bonusRate = mount.level * 2;
                    break;
                case 3:
                    mount.bonusChance = mount.level * 4;
            }
        }

    }

    private static void initHero(int type, String name, int level) {
        // Only these types set up the hero. Any other type leaves it untouched.
        switch (type) {
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // The hero and its four starting skills are created only once. Later calls only
                // update level, stats and name.
                if (hero == null) {
                    hero = new BattleUnit();
                    hero.exp = 0;
                    addSkill(0, false);
                    addSkill(1, false);
                    addSkill(2, false);
                    addSkill(3, false);
                }

                hero.level = level;
                hero.expToNext = hero.level * 10;
                // Same type mapping as setHeroSprite: 4, 7, 8, 9 and 10 become 18 to 22, and any
                // other type is kept.
                if (type == 4) {
                    hero.spriteId = 18;
                } else if (type == 7) {
                    hero.spriteId = 19;
                } else if (type == 8) {
                    hero.spriteId = 20;
                } else if (type == 9) {
                    hero.spriteId = 21;
                } else if (type == 10) {
                    hero.spriteId = 22;
                } else {
                    hero.spriteId = type;
                }

                try {
                    // Stats always grow from roles[0], whatever the type.
                    hero.attack = evaluateScript(hero, 5, roles[0].attackGrowth);
                    hero.defense = evaluateScript(hero, 5, roles[0].defenseGrowth);
                    hero.maxMana = evaluateScript(hero, 5, roles[0].manaGrowth);
                    hero.maxHp = evaluateScript(hero, 5, roles[0].hpGrowth);
                    evaluateScript(hero, 5, roles[0].critFormula);
                    hero.critRate = roles[0].critRate;
                } catch (Exception err) {
                    err.printStackTrace();
                }

                // Runs even if a stat computation threw. In that case hp and mana are filled from
                // whatever maxima the hero already had.
                hero.mana = hero.maxMana;
                hero.hp = hero.maxHp;
                hero.name = name;
                break;
            default:
        }
    }

    /**
     * type 0 levels the hero, type 1 every pet in the party, and type 2 every selected mount.
     * Any other type does nothing.
     */
    public static void addLevel(int type, int amount) {
        int i;
        if (type == 0) {
            hero.level += amount;
            hero.expToNext = hero.level * 10;

            try {
                hero.attack = evaluateScript(hero, 5, roles[0].attackGrowth);
                hero.defense = evaluateScript(hero, 5, roles[0].defenseGrowth);
                hero.maxMana = evaluateScript(hero, 5, roles[0].manaGrowth);
                hero.maxHp = evaluateScript(hero, 5, roles[0].hpGrowth);
                evaluateScript(hero, 5, roles[0].critFormula);
                hero.critRate = roles[0].critRate;
                // Equipment is changed only after the base stats have been rewritten.
                changeEquip(armor, (Equipment) null);
                changeEquip(weapon, (Equipment) null);
            } catch (Exception err) {
                err.printStackTrace();
            }

            hero.mana = hero.maxMana;
            hero.hp = hero.maxHp;
            if (hero.level == 99) {
                StringBuffer msg = (new StringBuffer()).append(hero.name);
                showMessage(msg.append("已到达最大等级").toString());
            }
        } else if (type == 1) {
            for (i = 0; i < pets.size; ++i) {
                Pet pet;
                if ((pet = (Pet) pets.get(i)).active) {
                    pet.level += amount;
                    pet.expToNext = pet.level * 10;

                    try {
                        pet.attack = evaluateScript(pet, 6, pet.attackFormula);
                        pet.defense = evaluateScript(pet, 6, pet.defenseFormula);
                        pet.maxHp = evaluateScript(pet, 6, pet.hpFormula);
                        pet.maxMp = evaluateScript(pet, 6, pet.mpFormula);
                        pet.speed = evaluateScript(pet, 6, pet.speedFormula);
                        pet.expToNext = pet.level * 10;
                        // Breed and stat adjustments come after the base stats and before the
                        // refill, so hp and mana are filled to the adjusted maximum.
                        applyPetStats(pet);
                        applyBreedBonus(pet.breedLevel, pet);
                        pet.hp = pet.maxHp;
                        pet.mp = pet.maxMp;
                    } catch (Exception err) {
                        err.printStackTrace();
                    }

                    if (pet.level == 99) {
                        StringBuffer msg = (new StringBuffer()).append(pet.name);
                        showMessage(msg.append("已到达最大等级").toString());
                    }
                }
            }
        } else if (type == 2) {
            for (i = 0; i < mounts.size; ++i) {
                Mount mount;
                if ((mount = (Mount) mounts.get(i)).equipped) {
                    mount.level += amount;
                    int step = mount.level;
                    int power = 2;

                    // Doubles once per level above 1, so power is 2 to the power of the level:
                    // level 3 gives 8 and expMax 80. Levels of 1 or below give 20. The values fit
                    // in an int only up to level 30.
                    for (; step > 1; --step) {
                        power = 2 * power;
                    }

                    mount.expMax = 10 * power;
                    // The message fires only when the level lands exactly on 99. A larger amount
                    // can step past it without a message.
                    if (mount.level == 99) {
                        StringBuffer msg = (new StringBuffer()).append(mount.name);
                        showMessage(msg.append("已到达最大等级").toString());
                    }
                }
            }
        }

    }

    /**
     * System.gc runs last, after every scene reference has been released.
     */
    private static void resetGame() {
        fadeIn = false;
        cutsceneOn = false;
        closeMessage();
        clearCameraState();
        clearSceneTables();
        clearGroups();
        clearAnimations();
        resetSprites();
        clearMapData();
        releaseMapData();
        stopScript();
        System.gc();
    }

    private void startBattle() {
        int[][] stats;
        Pet pet;
        int i;
        if (battleType == 0) {
            stats = new int[enemyIds.length][4];

            for (i = 0; i < stats.length; ++i) {
                (pet = monsterDefs[enemyIds[i]]).level = enemyLevels[i];
                // Each row holds type id, level, spriteId and guard, in that order.
                stats[i][0] = pet.kind;
                stats[i][1] = pet.level;
                stats[i][2] = pet.spriteId;
                stats[i][3] = pet.guard;
            }
        } else {
            stats = new int[enemyIds.length][4];

            for (i = 0; i < stats.length; ++i) {
                (pet = monsterDefs[enemyIds[i]]).level = enemyLevels[i];
                stats[i][0] = pet.kind;
                stats[i][1] = pet.level;
                stats[i][2] = pet.spriteId;
                stats[i][3] = pet.guard;
            }
        }

        // The camera is zeroed before the battle starts.
        cameraX = 0;
        cameraY = 0;
        battleEngine = new Battle(tutorial);
        battleEngine.enterBattle(this, battleSceneIndex, stats, battleType);
    }

    /**
     * The flags are checked in priority order, and only the first one that is set handles input
     * this tick. showTip, switchingScene, flashOn and messageActive swallow all input until they are
     * cleared.
     */
    private void updateState() {
        if (paused) {
            // Key 64 ends the pause and calls playMusic with currentMusic and musicLoopCount, the same
            // call used when sound is switched back on.
            if (isKeyPressed(64)) {
                paused = false;
                playMusic(currentMusic, musicLoopCount);
            }
        } else if (popupBlocking) {
            updateSubtitle();
        } else if (confirmVisible) {
            updateMessage();
        } else if (saveConfirmOn) {
            handleSaveResult();
        } else if (hintOn) {
            updateHint();
        } else if (showTip) {
            return;
        } else if (switchingScene) {
            return;
        } else if (flashOn) {
            return;
        } else if (messageActive) {
            return;
        } else if (buyPending) {
            // Key 64 always closes the popup. When scriptRunning is set it also sets buyConfirmed.
            if (isKeyPressed(64)) {
                if (!scriptRunning) {
                    buyPending = false;
                } else {
                    buyPending = false;
                    buyConfirmed = true;
                }
            } else if (isKeyPressed(32)) {
                // This costs 500 gold for 5 stock. With less gold the popup stays open and a
                // message is shown.
                if (gold >= 500) {
                    petCapacity += 5;
                    gold -= 500;
                    buyPending = false;
                } else {
                    showMessage("金钱不足");
                }
            }
        } else if (showPopupB) {
            if (isKeyPressed(64)) {
                showPopupB = false;
            } else if (isKeyPressed(32)) {
                // A progress[30] of 1 or 2 picks armorDescriptions[0] or [1] for slot 8 or 9. The item
                // is skipped when purchases[8] already holds the same value. Key state is reset only
                // if menu.load succeeds.
                if (progress[30] > 0) {
                    if (progress[30] == 1) {
                        if (purchases[8] != 1) {
                            if (menu.load(8, GameConstants.armorDescriptions[progress[30] - 1], 1, 0, false, false, 4)) {
                                keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                        }
                    } else if (progress[30] == 2) {
                        if (purchases[8] != 2) {
                            if (menu.load(9, GameConstants.armorDescriptions[progress[30] - 1], 1, 0, false, false, 4)) {
                                keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                        }
                    }
                }

                // The popup closes on key 32 whether or not the item was added.
                showPopupB = false;
            }
        } else {
            switch (currentScene) {
                case 1:
                    break;
                case 3:
                    break;
                case 10:
                    handleInput();
                    break;
                case 13:
                case 14:
                    if (isKeyPressed(176)) {
                        // The fields are cleared and state 4 is entered before resetGame runs.
                        hero = null;
                        armor = weapon = null;
                        riding = false;
                        mountChanged = false;
                        confirmDialog = false;
                        enter((byte) 4, 6);
                        resetGame();
                    }
                    break;
                case 15:
                    updateMenu();
                    break;
                case 16:
                    handleEquipInput();
                    break;
                case 17:
                    updatePetMenu();
                    break;
                case 18:
                    updateMountMenu();
                    break;
                case 19:
                    updateItemMenu();
                    break;
                case 2:
                    if (isKeyPressed(32)) {
                        enter((byte) 4, 7); // 开启声音
                        soundEnabled = true;
                    } else if (isKeyPressed(64)) { // 关闭声音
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
                        battleEngine.handleInput();
                    }
                    break;
                case 30:
                    updateSubMenu();
                    break;
                case 39:
                    handleHouseMenu();
                    break;
                case 100:
                    updateIntro();
                    break;
                case 4:
                    handleTitleInput();
                    break;
                case 5:
                case 6:
                    if (isKeyPressed(64)) {
                        // Key 64 returns to the state held in previousScene.
                        enter(previousScene, 2);
                    }
                    break;
                case 7:
                    handleSoundSetting();
                    break;
                case 9: // 确认退出
                    if (isKeyPressed(32)) {
                        quitRequested = true;
                    } else if (isKeyPressed(64)) {
                        enter(previousScene, 2);
                    }
                    break;
            }
        }
    }

    private void paintState(Graphics graphics) {
        graphics.setFont(font);
        if (switchingScene) {
            drawLoading(graphics);
        } else {
            if (paused) {
                fillScreen(graphics, 0);
                drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
                graphics.setColor(0);
                // Subtraction binds tighter than >>, so x is (320 -
                // width) / 2; an 80 px string starts at x 120.
                graphics.drawString("暂停", 320 - graphics.getFont().stringWidth("暂停") >> 1, 120, Graphics.TOP | Graphics.LEFT);
                drawBackButton(graphics, 320, 240);
            } else if (saveConfirmOn) {
                drawWorld(graphics);
                drawSaveConfirm(graphics);
            } else {
                // The head of messageList is started when no animation is running (animFrame -1)
                // and no save dialog is up. It is not removed from the list here.
                if (!messageList.isEmpty() && animFrame == -1 && !confirmVisible) {
                    showMessageLines(((TextHolder) messageList.get(0)).text);
                }

                switch (currentScene) {
                    case 1:
                        drawIntro(graphics);
                        break;
                    case 2:
                        fillScreen(graphics, 0);
                        graphics.setColor(16777215);
                        graphics.drawString("是否开启声音？", 320 - graphics.getFont().stringWidth("是否开启声音？") >> 1, 120, Graphics.TOP | Graphics.LEFT);
                        drawOkButton(graphics, 0, 240);
                        drawBackButton(graphics, 320, 240);
                        break;
                    case 3:
                        drawTopBar(graphics);
                        break;
                    case 4:
                        drawTitleScene(graphics);
                        break;
                    case 5:
                    case 6:
                        fillScreen(graphics, 0);
                        graphics.setColor(0);
                        drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
                        scrollDialog();
                        if (currentScene == 6) {
                            // labels must not be empty, or the integer division throws
                            // ArithmeticException.
                            drawSpriteFrame(graphics, 3, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
                        } else if (currentScene == 5) {
                            drawSpriteFrame(graphics, 4, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
                        }
                        // The list is clipped below y 40 so it cannot scroll over the header. The
                        // full-screen clip is restored before the key icons are drawn.
                        graphics.setClip(0, 40, 320, 240);
                        drawDialog(graphics);
                        graphics.setClip(0, 0, 320, 240);
                        drawBackButton(graphics, 317, 235);
                        break;
                    case 7:
                        drawSoundSetting(graphics);
                        drawOkButton(graphics, 3, 235);
                        drawBackButton(graphics, 317, 235);
                        break;
                    case 9:
                        drawQuitConfirm(graphics);
                        break;
                    case 10:
                        updateSprites();
                        drawWorld(graphics);
                        if (fadeIn) {
                            // fadeLevel goes into the top byte, with the low 24 bits zero. It
                            // moves by 10 per painted frame while fadeIn is set: fadeMode 0 raises
                            // it, 1 lowers it, and any other value holds it.
                            fillAlphaRect(graphics, 0, 0, 320, 240, 0 | fadeLevel << 24);
                            if (fadeMode == 0) {
                                fadeLevel += 10;
                            } else if (fadeMode == 1) {
                                fadeLevel -= 10;
                            }
                        }
                        if (bannerOn) {
                            drawBanner(graphics);
                        }
                        if (rewardShowing) {
                            drawPanel(graphics, 40, 16, 240, 208, 12893869, 0, 15);
                            drawOutlinedString(graphics, "获得奖励", (320 - font.stringWidth("获得奖励")) / 2, 26);
                            drawRewardText(graphics, 72, 26);
                            drawOutlinedString(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 214 - lineHeight);
                        }
                        break;
                    case 13:
                        fillScreen(graphics, 0);
                        // The image is centred on the 320 by 240
                        // screen.
                        graphics.drawImage(getCachedImage(83), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                        drawOutlinedString(graphics, "按确认键继续", 320 - graphics.getFont().stringWidth("按确认键继续") >> 1, 240 - 2 * lineHeight);
                        drawOkButton(graphics, 0, 240);
                        break;
                    case 15:
                        drawWorld(graphics);
                        drawCategoryMenu(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 16:
                        drawWorld(graphics);
                        drawStatusPanel(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 17:
                        drawWorld(graphics);
                        if (houseSelected) {
                            drawPetList(graphics, 176, houseOptions);
                        } else {
                            drawPetList(graphics, 176, pets);
                        }
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 18:
                        drawWorld(graphics);
                        drawMountList(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 19:
                        drawWorld(graphics);
                        drawInventory(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 25:
                        drawWorld(graphics);
                        drawMenuScreen(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 27:
                        drawWorld(graphics);
                        drawCategoryMenu(graphics);
                        break;
                    case 28:
                        if (battleEngine != null) {
                            battleEngine.paint(graphics);
                        }
                        break;
                    case 30:
                        drawModeMenu(graphics);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 39:
                        drawWorld(graphics);
                        drawMarriage(graphics, 176);
                        if (messageList.isEmpty() && !buyPending && !showPopupB) {
                            drawOkButton(graphics, 0, 240);
                            drawBackButton(graphics, 320, 240);
                        }
                        break;
                    case 100:
                        paintIntro(graphics);
                        break;
                }
            }
        }
        // Overlays are drawn after the state screen and in this order, so later ones cover earlier
        // ones. overlaysHidden hides only the first group; the subtitle, popups, dialog, message box and
        // busy screen still draw.
        if (!paused) {
            if (!overlaysHidden) {
                if (wipeActive) {
                    updateWipe();
                    drawWipe(graphics);
                }
                if (blackScreen && !switchingScene) {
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
                if (fadeOn) {
                    drawFade(graphics);
                }
                if (showTip) {
                    drawTitleBar(graphics);
                }
            }
            if (popupBlocking) {
                drawSubtitle(graphics);
            }
            if (buyPending && popupLines != null) {
                // One spare line height is kept below the text for the key icons, plus 10 px of
                // padding. With lineHeight 20 and two lines, the box is 70 px high and starts at
                // y 85, centred on the 240 px screen.
                int boxHeight = lineHeight * (popupLines.length + 1) + 10;
                int boxTop = 120 - boxHeight / 2;
                drawFrame(graphics, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);
                for (int i = 0; i < popupLines.length; ++i) {
                    int textX = 320 - font.stringWidth(popupLines[i]) >> 1;
                    drawOutlinedString(graphics, popupLines[i], textX, boxTop + 5 + i * lineHeight);
                }
                drawOkButton(graphics, 2, boxTop + boxHeight - 3);
                drawBackButton(graphics, 320, boxTop + boxHeight - 2);
            }
            if (showPopupB && popupLines != null) {
                int boxHeight = lineHeight * (popupLines.length + 1) + 10;
                int boxTop = 120 - boxHeight / 2;
                drawFrame(graphics, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);
                for (int i = 0; i < popupLines.length; ++i) {
                    int textX = 320 - font.stringWidth(popupLines[i]) >> 1;
                    int textY = boxTop + 5 + i * lineHeight;
                    drawOutlinedString(graphics, popupLines[i], textX, textY);
                }
                drawOkButton(graphics, 2, boxTop + boxHeight - 3);
                drawBackButton(graphics, 320, boxTop + boxHeight - 2);
            }
            if (confirmVisible) {
                drawMessageBox(graphics);
            }
            if (chestPromptOn) {
                drawChestPrompt(graphics);
            }
            if (busy) {
                fillScreen(graphics, 0);
                overlaySprite.drawAt(graphics, overlaySprite.x, overlaySprite.y, false, false, false);
                overlaySprite.nextFrame();
                ++frameTick;
                // The busy screen stays up until the dialog animation has finished and more than
                // frameCount frames have been painted. frameTick counts paints, so both conditions
                // must hold.
                if (overlaySprite.finished && frameTick > frameCount) {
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
        drawSpriteFrame(graphics, 2, getCachedImage(117), 114, 10, 0, 0, 91, 112 / labels.length);
        graphics.setColor(0);
        graphics.drawString("声音:", 320 - graphics.getFont().stringWidth("声音:") >> 1, 120, Graphics.TOP | Graphics.LEFT);
        if (soundEnabled) {
            // The value is drawn straight after the label, at the label's centred x plus its
            // width.
            graphics.drawString("开", (320 - graphics.getFont().stringWidth("声音:") >> 1) + font.stringWidth("声音:"),
                    120, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("关", (320 - graphics.getFont().stringWidth("声音:") >> 1) + font.stringWidth("声音:"),
                    120, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void handleSoundSetting() {
        // These key masks are consumed with no effect, so they never reach the toggle below. Key
        // 64 returns to previousScene.
        if (isKeyPressed(260)) {
            return;
        } else if (isKeyPressed(2056)) {
            return;
        } else if (isKeyPressed(513)) {
            return;
        } else if (isKeyPressed(1026)) {
            return;
        } else if (isKeyPressed(64)) {
            enter(previousScene, 2);
            return;
        }

        if (isKeyPressed(176)) {
            soundEnabled = !soundEnabled;

            // Turning sound on replaces a currentMusic of -1 with 0. Every sound is stopped before
            // playMusic is called.
            if (soundEnabled) {
                if (currentMusic == -1)
                    currentMusic = 0;
                stopCurrentMusic();
                playMusic(currentMusic, musicLoopCount);
            } else {
                stopCurrentMusic();
            }
        }
    }

    private void shakeScreen(Graphics graphics) {
        // A shakeCount of 0 means no shake. Types 1 to 3 read offsets at shakeFrame, so
        // shakeFrame must stay below the table length. Types 4 and 5 leave both offsets at 0 and
        // only set a two-frame round.
        if (this.shakeCount != 0) {
            byte x = 0, y = 0;
            byte[] offsets = new byte[] { -4, 4, -2, 2, -1, 1 };
            switch (this.shakeType) {
                case 1:
                    x = offsets[this.shakeFrame];
                    break;
                case 2:
                    offsets = new byte[] { -4, 4, -2, 2, -1, 1 };
                    y = offsets[this.shakeFrame];
                    break;
                case 3:
                    offsets = new byte[] { 1, -1, -1, 0, 0, 0 };
                    x = offsets[this.shakeFrame];
                    y = offsets[this.shakeFrame];
                    break;
                case 4:
                    offsets = new byte[] { 1, -1 };
                    break;
                case 5:
                    offsets = new byte[] { 1, 0 };
                    break;

            }

            // The offset is applied to the Graphics before paint calls paintTransition, so the
            // whole frame is drawn shifted.
            graphics.translate(x, y);

            // shakeFrame is tested before it is incremented, so every table entry is used once
            // before the wrap. With six entries the frames run 0 to 5, then shakeFrame returns to
            // 0 and one round is counted off shakeCount. A shakeCount of -1 is never counted down,
            // so that shake repeats until shakeCount is changed.
            if (this.shakeFrame++ > offsets.length - 2) {
                this.shakeFrame = 0;
                if ((this.shakeCount) != -1) {
                    this.shakeCount--;
                }
                graphics.translate(0, 0);
            }
        }
    }

    private static void drawQuitConfirm(Graphics graphics) {
        fillScreen(graphics, 0);
        drawFrame(graphics, null, 0, 0, 320, 240, 15393994, 16711552);
        graphics.setColor(0);
        graphics.drawString("确认退出？", 320 - graphics.getFont().stringWidth("确认退出？") >> 1, 120, Graphics.TOP | Graphics.LEFT);
        drawOkButton(graphics, 0, 240);
        drawBackButton(graphics, 320, 240);
    }

    public static Image tintImage(Image src, int clr) {
        int width = src.getWidth();
        int height = src.getHeight();
        // 创建临时数据
        int[] pixels = new int[width * height];
        // 获取图像的ARGB数据
        src.getRGB(pixels, 0, width, 0, 0, width, height);
        try {
            // 含有clr全部位的像素只保留clr的位
            for (int i = 0; i < pixels.length; i++) {
                // Only pixels that contain every bit of clr are changed, and they become exactly
                // clr. With clr 0xFFFF0000, pixel 0xFFFF8040 becomes 0xFFFF0000, while 0x80FF0000
                // lacks some alpha bits of clr and is left as is.
                if ((pixels[i] & clr) == clr) {
                    pixels[i] &= clr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result also replaces the static backgroundImage, so each call overwrites the
        // previous tinted image. The true flag keeps the alpha channel of the pixel data.
        backgroundImage = Image.createRGBImage(pixels, width, height, true);
        return backgroundImage;
    }

    private void drawWorld(Graphics graphics) {
        fillScreen(graphics, 0xffffff);

        // Sprites flagged 64 are removed before sorting, so they are neither sorted nor drawn this
        // frame.
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[i];
            if (sprite.hasFlag(64)) {
                removeSprite(sprite.slot);
            }
        }
        sortSprites(drawList, drawCount);
        updateCamera(false);
        drawMap(graphics);
        // riding为真时，id为6的精灵放到最后绘制
        if (!riding) {
            for (int i = 0; i < drawCount; i++) {
                // A sprite without an image is logged by id and skipped, and drawing continues
                // with the rest.
                if (drawList[i].frameImages != null) {
                    drawList[i].draw(graphics);
                } else {
                    logError(drawList[i].id + "精灵图片为空");
                }
            }
        } else {
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].id != 6) {
                    if (drawList[i].frameImages != null) {
                        drawList[i].draw(graphics);
                    } else {
                        logError(drawList[i].id + "精灵图片为空");
                    }
                }
            }
        }

        // Automatic movement is stepped after the main sprites are drawn and before the id 6
        // sprites. It stops once stepDragSprite reports arrival.
        if (dragging && dragSprite != null) {
            boolean arrived = stepDragSprite();

            if (arrived) {
                dragging = false;
            }
        }

        if (riding) {
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].id == 6) {
                    if (drawList[i].frameImages != null) {
                        drawList[i].draw(graphics);
                    } else {
                        logError(drawList[i].id + "精灵图片为空");
                    }
                }
            }
        }
        // The HUD shows only in state 10, outside scriptRunning and cutscenes.
        if (!scriptRunning && !cutsceneOn && currentScene == 10) {
            drawIconCenter(graphics, 0, 240);
        }
        // 没有弹窗时，在点击位置（或屏幕边缘）显示目标标记
        if (!scriptRunning && !popupBlocking && !showTip && !messageActive && !cutsceneOn && !confirmDialog
                && !dragging && !waitingForSprite && markerX != -1 && markerY != -1) {
            int direction;
            // The bounds are strict, so a target lying exactly on the view edge is handled as off
            // screen.
            if (markerX > cameraX && markerX < cameraX + 320 && markerY > cameraY && markerY < cameraY + 240) {
                direction = getDirection(markerX, markerY, player);
                if (targetMarker.getAction() != direction) {
                    targetMarker.setAction(direction, true);
                }
                // The marker is hidden only when the target is within 50 px of the player on both
                // axes. Being 50 px or more away on either axis shows it.
                if (Math.abs(player.y - markerY) < 50) {
                    if (Math.abs(player.x - markerX) >= 50) {
                        targetMarker.drawAt(graphics, markerX - cameraX, markerY - cameraY, false, false, false);
                    }
                } else {
                    targetMarker.drawAt(graphics, markerX - cameraX, markerY - cameraY, false, false, false);
                }
                targetMarker.nextFrame();
            } else {
                direction = getDirection(markerX, markerY, player);
                int edgeX = 0;
                int leftEdgeY = 0;
                int rightEdgeY = 0;
                int centerX = Math.abs(cameraX + 320 / 2);
                int centerY = Math.abs(cameraY + 240 / 2);
                if (targetMarker.getAction() != direction) {
                    targetMarker.setAction(direction, true);
                }
                direction = directionBetween(markerX, markerY, centerX, centerY);
                switch (direction) {
                    default:
                        break;
                    case 0:
                        if (markerX - centerX != 0) {
                            // This projects the off-screen target onto the top edge by similar
                            // triangles from the view centre: half the height (120) is scaled by
                            // dx/dy. A target 300 px right of and 240 px above the centre gives edgeX
                            // = 150, so the marker sits at x 310, y 15. edgeX is clamped to half the
                            // width.
                            edgeX = 120 * (markerX - centerX) / (centerY - markerY);
                        }
                        if (edgeX < -160) {
                            edgeX = -160;
                        }
                        if (edgeX > 160) {
                            edgeX = 160;
                        }
                        targetMarker.drawAt(graphics, 160 + edgeX, 15, false, false, false);
                        break;
                    case 1:
                        if (markerX - centerX != 0) {
                            edgeX = -120 * (markerX - centerX) / (centerY - markerY);
                        }
                        if (edgeX < -160) {
                            edgeX = -160;
                        }
                        if (edgeX > 160) {
                            edgeX = 160;
                        }
                        targetMarker.drawAt(graphics, 160 + edgeX, 225, false, false, false);
                        break;
                    case 2:
                        if (markerX - centerX != 0) {
                            // The left and right edges use half the width (160) scaled by dy/dx,
                            // clamped to half the height. A target 400 px right of and 100 px
                            // above the centre gives rightEdgeY = 40 in case 3, which draws the marker at
                            // x 305, y 80.
                            leftEdgeY = -160 * (centerY - markerY) / (markerX - centerX);
                        }
                        if (leftEdgeY > 120) {
                            leftEdgeY = 120;
                        }
                        if (leftEdgeY < -120) {
                            leftEdgeY = -120;
                        }
                        targetMarker.drawAt(graphics, 15, 120 - leftEdgeY, false, false, false);
                        break;
                    case 3:
                        if (markerX - centerX != 0) {
                            rightEdgeY = 160 * (centerY - markerY) / (markerX - centerX);
                        }
                        if (rightEdgeY > 120) {
                            rightEdgeY = 120;
                        }
                        if (rightEdgeY < -120) {
                            rightEdgeY = -120;
                        }
                        targetMarker.drawAt(graphics, 305, 120 - rightEdgeY, false, false, false);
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

        if (projectileSprite != null) {
            projectileSprite.drawAt(graphics, projectileSprite.x - cameraX, projectileSprite.y - cameraY, false, false, false);
            projectileSprite.nextFrame();

            // Actions below 4 play first, and when one finishes, action + 4 follows. When an
            // action of 4 or above finishes, the projectileSprite is removed. Finishing action 8 also sets
            // rewardPage to 0 and turns on the reward panel (rewardShowing) drawn in state 10.
            if (projectileSprite.getAction() < 4) {
                if (projectileSprite.finished) {
                    projectileSprite.setAction(projectileSprite.getAction() + 4, true);
                }
            } else if (projectileSprite.finished) {
                if (projectileSprite.getAction() == 8) {
                    rewardPage = 0;
                    rewardShowing = true;
                }
                // Each time the projectileSprite finishes, every Goods of id 8 has its count lowered by one,
                // but not below 0.
                for (int i = 0; i < bag.count; i++) {
                    Goods item = bag.items[i];

                    if (item.id == 8) {
                        item.count--;
                        if (item.count < 0) {
                            item.count = 0;
                        }
                    }
                }
                // The images are released while projectileSprite still supplies the id.
                releaseAnimImages(projectileSprite.id);
                projectileSprite = null;
            }
        }
    }

    private static int getBattleExp() {
        int result = 0;
        for (int i = 0; i < enemyCount; i++) {
            // Each enemy adds half its level, rounded down, plus 5, and the total doubles when
            // purchases[4] is 1. For levels 20 and 31 this gives 15 + 20 = 35, or 70 when doubled. No
            // enemies gives 0.
            result += enemyLevels[i] / 2 + 5;
        }

        if (purchases[4] == 1) {
            result *= 2;
        }
        return result;
    }

    public static Pet getPartner() {
        // This returns the first enabled entry in list order, or null if none is enabled.
        for (int i = 0; i < pets.size; i++) {
            Pet pet = (Pet) pets.get(i);
            if (pet.active)
                return pet;
        }

        return null;
    }

    /**
     * This returns 9 if any skill has id 9, and -1 otherwise; a null pet gives -1.
     */
    public static int getPartnerCritEffect(Pet pet) {
        int result = -1;

        if (pet != null) {
            for (int i = 0; i < pet.petSkills.size; i++) {
                PetSkill skill = (PetSkill) pet.petSkills.get(i);
                if (skill.id == 9) {
                    result = 9;
                    break;
                }
            }
        }
        return result;
    }

	
	/**
	 * Returns 3 if any skill has id 3, otherwise -1, including for a null pet. The other
	 * findKind methods work the same for their own kind.
	 */
	public static int getPartnerRegenEffect(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.petSkills.size) {
				if (((PetSkill)pet.petSkills.get(i)).id == 3) {
					return 3;
				}
				++i;
			}
		}
		return -1;
	}
	public static int getPartnerStunEffect(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.petSkills.size) {
				if (((PetSkill)pet.petSkills.get(i)).id == 5) {
					return 5;
				}
				++i;
			}
		}
		return -1;
	}
	public static int getPartnerPierceEffect(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.petSkills.size) {
				if (((PetSkill)pet.petSkills.get(i)).id == 7) {
					return 7;
				}
				++i;
			}
		}
		return -1;
	}
	public static int getPartnerPoisonEffect(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.petSkills.size) {
				if (((PetSkill)pet.petSkills.get(i)).id == 6) {
					return 6;
				}
				++i;
			}
		}
		return -1;
	}
	
	public static int getPartnerWeakenEffect(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.petSkills.size) {
				if (((PetSkill)pet.petSkills.get(i)).id == 8) {
					return 8;
				}
				++i;
			}
		}
		return -1;
	}

	private static void grantRewards() {
		rewardGold = 0;
		// A fresh array each battle. Slot 0 is the hero, 1 the enabled pet and 2 the selected
		// mount; drawRewardText state 2 reads the same slots.
		levelUpFlags = new boolean[3];
		if(hero != null) {
			if(hero.hp > 0 && hero.level < 99) {
				hero.exp += getBattleExp();
			}
			// This loop has no level guard, so repeated level-ups continue while exp stays at or
			// above expToNext. The next line subtracts rather than zeroing, keeping the surplus.
			while (hero.exp >= hero.expToNext) {
				hero.exp = hero.exp - hero.expToNext;
				addLevel(0, 1);
				leveledUp = true;
				levelUpFlags[0] = true;
			}
		}
		if(getPartner() != null) {
			if(getPartner().level < 99) {
				getPartner().exp += getBattleExp();
			}
			while (getPartner().exp >= getPartner().expToNext) {
				getPartner().exp = getPartner().exp - getPartner().expToNext;
				addLevel(1, 1);
				leveledUp = true;
				levelUpFlags[1] = true;
			}
		}
		if(findEquippedMount() != null) {
			if(findEquippedMount().level < 5) {
				if(purchases[4] == 1) {
					findEquippedMount().exp += enemyCount * 2;
				} else {
					findEquippedMount().exp += enemyCount;
				}
			}
			// Unlike the hero and pet loops above, this is a single check, so one battle raises
			// the selected mount by at most one level even when its exp covers several.
			if (findEquippedMount().exp >= findEquippedMount().expMax) {
				findEquippedMount().exp = findEquippedMount().exp - findEquippedMount().expMax;
				addLevel(2, 1);
				leveledUp = true;
				levelUpFlags[2] = true;
			}
		}
		// Integer arithmetic, so the division truncates before the flat bonus is added: an
		// enemyLevels[0] of 7 gives 28 / 5 = 5, plus 10 = 15 gold; 50 gives 40 + 10 = 50. Only the
		// first enemy's value counts.
		rewardGold += enemyLevels[0] * 4 / 5 + 10;
		addMoney(rewardGold, false);
		// State 0 is the exp page. updateReward moves to 1 (drops and gold) and, only if something
		// leveled up, to 2.
		rewardPage = 0;
		rewardShowing = true;
	}
	
	/**
	 * The first entry whose key matches and whose mode is 0 or 1 decides. Matching entries with
	 * any other mode are skipped. With no decision, drops[0] decides, and a drops[0] mode other
	 * than 0 or 1 gives false. drops must not be empty.
	 */
	public static boolean dropsItem(int monsterId) {
		boolean result = false;
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == monsterId) {
				if (GameCanvas.drops[i].mode == 0) {
					return true;
				}
				if (GameCanvas.drops[i].mode == 1) {
					return false;
				}
			}
		}
		if (GameCanvas.drops[0].mode == 0) {
			result = true;
		} else if (GameCanvas.drops[0].mode == 1) {
			result = false;
		}
		return result;
	}
	
	public static Goods getDropItem(int monsterId) {
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == monsterId) {
				String[] candidates;
				// One comma-separated entry of args is picked, using the entry count as the random
				// bound, and parsed as a goodsTable index.
				int itemIndex = Integer.parseInt((candidates = wrapText(GameCanvas.drops[i].args, GameCanvas.font,
				    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, candidates.length)]);
				// The pick is made even when the mode is not 0, and the scan then goes on to later
				// entries.
				if (GameCanvas.drops[i].mode == 0) {
					// If the picked entry's level is above the hero's, the fallback index is used
					// instead. hero must be non-null here.
					if (GameCanvas.goodsTable[itemIndex].level <= GameCanvas.hero.level) {
						return GameCanvas.goodsTable[itemIndex];
					}
					return GameCanvas.goodsTable[GameCanvas.drops[i].fallback];
				}
			}
		}
		String[] candidates;
		int itemIndex = Integer.parseInt((candidates = wrapText(GameCanvas.drops[0].args, GameCanvas.font,
		    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, candidates.length)]);
		if (GameCanvas.drops[0].mode == 0) {
			if (GameCanvas.goodsTable[itemIndex].level <= GameCanvas.hero.level) {
				return GameCanvas.goodsTable[itemIndex];
			}
			return GameCanvas.goodsTable[GameCanvas.drops[0].fallback];
		}
		return null;
	}
	
	public static Equipment getDropEquip(int monsterId) {
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == monsterId) {
				String[] candidates;
				int equipIndex = Integer.parseInt((candidates = wrapText(GameCanvas.drops[i].args, GameCanvas.font,
				    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, candidates.length)]);
				// The two tests reduce to mode == 1, the equipment counterpart of getDropItem's
				// mode 0.
				if (GameCanvas.drops[i].mode != 0
				    && GameCanvas.drops[i].mode == 1) {
					if (GameCanvas.equipTable[equipIndex].requiredLevel <= GameCanvas.hero.level) {
						return GameCanvas.equipTable[equipIndex];
					}
					return GameCanvas.equipTable[GameCanvas.drops[i].fallback];
				}
			}
		}
		String[] candidates;
		int equipIndex = Integer.parseInt((candidates = wrapText(GameCanvas.drops[0].args, GameCanvas.font,
		    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, candidates.length)]);
		// Returns null unless drops[0].mode is 1.
		if (GameCanvas.drops[0].mode == 0 || GameCanvas.drops[0].mode != 1) {
			return null;
		}
		if (GameCanvas.equipTable[equipIndex].requiredLevel <= GameCanvas.hero.level) {
			return GameCanvas.equipTable[equipIndex];
		}
		return GameCanvas.equipTable[GameCanvas.drops[0].fallback];
	}
	
	private void updateReward() {
		if (isKeyPressed(176)) {
			switch (GameCanvas.rewardPage) {
				case 0: {
					// Both arrays are sized per enemy, but only the one randomly chosen slot can
					// be filled. drawRewardText skips null slots.
					this.rewardItems = new Goods[GameCanvas.enemyCount];
					this.rewardEquipment = new Equipment[GameCanvas.enemyCount];
					int enemyIndex = randomInRange(0, 0, GameCanvas.enemyCount);
					// With 100 as the bound, only values below 15 produce a drop.
					if (randomInRange(0, 0, 100) < 15) {
						// dropsItem picks the kind: a Goods goes into the bag by id, while an
						// equipment item only raises a notice here.
						if (dropsItem(GameCanvas.enemyIds[enemyIndex])) {
							this.rewardItems[enemyIndex] = getDropItem(GameCanvas.enemyIds[enemyIndex]);
							GameCanvas.addItem(this.rewardItems[enemyIndex].id, false, 1);
						} else {
							this.rewardEquipment[enemyIndex] = getDropEquip(GameCanvas.enemyIds[enemyIndex]);
							addEquipment(this.rewardEquipment[enemyIndex].templateId, false);
						}
					}
					GameCanvas.rewardPage = 1;
					return;
				}
				case 1:
					// leveledUp is cleared on entering state 2, so that page is shown once per
					// battle.
					if (GameCanvas.leveledUp) {
						GameCanvas.rewardPage = 2;
						GameCanvas.leveledUp = false;
						return;
					}
					GameCanvas.animating = false;
					GameCanvas.rewardShowing = false;
					return;
				case 2:
					GameCanvas.animating = false;
					GameCanvas.rewardShowing = false;
					break;
			}
		}
	}
	
	
	private void drawRewardText(Graphics graphics, int textX, int textY) {
		graphics.setColor(3355443);
		textX += 5;
		textY += 23;
		switch (GameCanvas.rewardPage) {
			case 0:
				if(GameCanvas.hero != null ) {
					if(GameCanvas.hero.hp > 0) {
						if(GameCanvas.hero.level < 99) {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.hero.name) + "\uff1a+" + getBattleExp() + "\u7ecf\u9a8c", textX, textY + 0);
						} else {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.hero.name) + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7", textX, textY + 0);
						}
					}
				}
				if(GameCanvas.getPartner() != null ) {
					if(GameCanvas.getPartner().level < 99) {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.getPartner().name) + "\uff1a+" + getBattleExp() + "\u7ecf\u9a8c", textX, textY + 30);
					} else {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.getPartner().name) + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7", textX, textY + 30);
					}
				}
				
				if(GameCanvas.findEquippedMount() != null) {
					if(GameCanvas.findEquippedMount().level < 5) {
						if(purchases[4] == 1) {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.findEquippedMount().name) + "\uff1a+" + GameCanvas.enemyCount * 2 + "\u7ecf\u9a8c", textX, textY + 60);
						} else {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.findEquippedMount().name) + "\uff1a+" + GameCanvas.enemyCount + "\u7ecf\u9a8c", textX, textY + 60);
						}
					} else {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.findEquippedMount().name) + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7", textX, textY + 60);
					}
				}
				break;
			case 1:
				int row = 0;
				for (int i = 0; i < this.rewardItems.length; ++i) {
					if (this.rewardItems[i] != null) {
						drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + row * 30);
						drawOutlinedString(graphics, this.rewardItems[i].name, textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + row * 30);
						++row;
					}
				}
				for (int j = 0; j < this.rewardEquipment.length; ++j) {
					if (this.rewardEquipment[j] != null) {
						drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + row * 30);
						drawOutlinedString(graphics, this.rewardEquipment[j].name, textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + row * 30);
						++row;
					}
				}
				drawOutlinedString(graphics, "\u91d1\u94b1", textX, textY + row * 30);
				drawOutlinedString(graphics, new StringBuffer().append("").append(GameCanvas.rewardGold).toString(), textX + GameCanvas.font.stringWidth("\u91d1\u94b1"), textY + row * 30);
				return;
			case 2:
				if(GameCanvas.hero != null && GameCanvas.hero.hp > 0 && GameCanvas.levelUpFlags[0]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.hero.name).append("\u5347\u7ea7\u5230").append(GameCanvas.hero.level).toString(), textX, textY + 0);
				}
				if(GameCanvas.getPartner() != null && GameCanvas.levelUpFlags[1]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.getPartner().name).append("\u5347\u7ea7\u5230").append(GameCanvas.getPartner().level).toString(), textX, textY + 30);
				}
				if(GameCanvas.findEquippedMount() != null && GameCanvas.levelUpFlags[2]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.findEquippedMount().name).append("\u5347\u7ea7\u5230").append(GameCanvas.findEquippedMount().level).toString(), textX, textY + 60);
				}
				break;
		}
	}

	
	private static void updateSprites() {
		if (GameCanvas.pendingSprites > 0) {
			for (int i = 0; i < GameCanvas.pendingSprites; ++i) {
				// Pending sprites sit from freeIndex onward. Each is swapped into the first slot
				// past spriteCount and takes that slot as its slot, and the slot it left is reset.
				int slot = i + GameCanvas.spriteCount;
				swapSprites(GameCanvas.sprites, slot, GameCanvas.freeIndex);
				GameCanvas.sprites[slot].slot = slot;
				GameCanvas.sprites[GameCanvas.freeIndex].reset();
				collectVisible(slot);
				++GameCanvas.freeIndex;
			}
			// spriteCount grows only after the loop, so each new slot index above is spriteCount +
			// i.
			GameCanvas.spriteCount += GameCanvas.pendingSprites;
			GameCanvas.pendingSprites = 0;
		}
		for (int j = 0; j < GameCanvas.spriteCount; ++j) {
			// Sprites matched here are also updated by the final loop, so they advance twice per
			// call.
			if (GameCanvas.sprites[j].id == 2 && GameCanvas.sprites[j].getAction() == 2 && GameCanvas.sprites[j] != null) {
				try {
					if (GameCanvas.sprites[j].slot != -1) {
						GameCanvas.sprites[j].update();
					}
				} catch (Exception ex) {}
			}
		}
		if (GameCanvas.riding && GameCanvas.mountChanged) {
			for (int k = 0; k < GameCanvas.spriteCount; ++k) {
				if (GameCanvas.sprites[k].id == GameCanvas.mountType) {
					GameCanvas.lastHeroKind = (byte) GameCanvas.sprites[k].id;
					GameCanvas.sprites[k].setFlag(8, true);
					GameCanvas.sprites[k].setFlag(16, true);
				}
				if (GameCanvas.sprites[k].id == 6) {
					// Target and state are copied from the old player before player is reassigned
					// below. Reordering would make the mount follow itself.
					GameCanvas.sprites[k].setTarget(GameCanvas.player);
					GameCanvas.sprites[k].setFlag(8, false);
					GameCanvas.sprites[k].setFlag(16, false);
					GameCanvas.sprites[k].setAction(GameCanvas.player.getAction(), true);
					if (!GameCanvas.scriptRunning) {
						setCameraTarget(GameCanvas.sprites[k], true);
					}
					GameCanvas.player = GameCanvas.sprites[k];
				}
			}
			GameCanvas.mountChanged = false;
		}
		if (GameCanvas.mountChanged && !GameCanvas.riding) {
			for (int l = 0; l < GameCanvas.spriteCount; ++l) {
				if (GameCanvas.sprites[l].id == GameCanvas.mountType) {
					if (GameCanvas.sprites[l].id == GameCanvas.mountType) {
						GameCanvas.sprites[l].setFlag(8, false);
						GameCanvas.sprites[l].setFlag(16, false);
						// Needs a kind 6 sprite in sprites, or the lookups below get null.
						GameCanvas.sprites[l].setTarget(findSpriteByType(6));
						if(findSpriteByType(6).getAction() < 4) {
							GameCanvas.sprites[l].setAction(findSpriteByType(6).getAction(), true);
						} else {
							// Indices 4 and up fold into the four directions, e.g. 6 becomes 2.
							GameCanvas.sprites[l].setAction(findSpriteByType(6).getAction() % 4, true);
						}
					}
					if (GameCanvas.sprites[l].id == GameCanvas.mountType) {
						GameCanvas.player = GameCanvas.sprites[l];
					}
				}
			}
			for (int i = 0; i < GameCanvas.spriteCount; ++i) {
				if (GameCanvas.sprites[i].id == 6) {
					GameCanvas.sprites[i].setFlag(8, true);
					GameCanvas.sprites[i].setFlag(16, true);
				}
			}
			if (!GameCanvas.scriptRunning) {
				setCameraTarget(GameCanvas.player, true);
			}
			GameCanvas.mountChanged = false;
		}
		if (GameCanvas.mountReset) {
			for (int i = 0; i < GameCanvas.spriteCount; ++i) {
				if (GameCanvas.sprites[i].id == GameCanvas.player.id) {
					GameCanvas.sprites[i].setFlag(8, true);
					GameCanvas.sprites[i].setFlag(16, true);
					// Kind 4 keeps its animation images when reset.
					if (GameCanvas.sprites[i].id != 4) {
						releaseAnimImages(GameCanvas.sprites[i].id);
					}
				}
			}
			for (int i = 0; i < GameCanvas.spriteCount; ++i) {
				if (GameCanvas.sprites[i].id == GameCanvas.mountType) {
					if (GameCanvas.sprites[i].id == GameCanvas.mountType) {
						GameCanvas.sprites[i].setFlag(8, false);
						GameCanvas.sprites[i].setFlag(16, false);
						// Uses the player from before the loop; player becomes the hero-kind
						// sprite on the following lines.
						GameCanvas.sprites[i].setTarget(GameCanvas.player);
						GameCanvas.sprites[i].setAction(GameCanvas.player.getAction(), true);
					}
					if (GameCanvas.sprites[i].id == GameCanvas.mountType) {
						GameCanvas.player = GameCanvas.sprites[i];
					}
				}
			}
			if (!GameCanvas.scriptRunning) {
				setCameraTarget(GameCanvas.player, true);
			}
			GameCanvas.mountReset = false;
		}
		for(int i = 0; i < GameCanvas.spriteCount; ++i) {
			if(GameCanvas.sprites[i] != null){
				try {
					if(GameCanvas.sprites[i].slot != -1) {
						GameCanvas.sprites[i].update();
					}
				} catch (Exception e) {
					
				}
			}
		}
	}


	/**
	 * Scans the full array, not just spriteCount, so every slot must be non-null. The last match
	 * wins, and null is returned if none matches.
	 */
	public static Sprite findSpriteByType(int type) {
		Sprite found = null;
		for(int i = 0; i < GameCanvas.sprites.length; ++i) {
			if(GameCanvas.sprites[i].id == type) {
				found = GameCanvas.sprites[i];
			}
		}
		return found;
	}
	
	private void handleInput() {
		
		// While the reward screen is up, every key goes to updateReward.
		if (GameCanvas.confirmVisible || GameCanvas.cutsceneOn || GameCanvas.scriptRunning) {
			return;
		}
		if (GameCanvas.rewardShowing) {
			updateReward();
			// The key that pages the panel must not also reach the player's talk check this frame.
			resetKeys();
			return;
		}
		if (isKeyPressed(64)) {
			enter((byte)25, 4);			
		} else if (GameCanvas.scriptRunning) {
			return;
		} else if (isKeyPressed(32)) {
			// This branch and the task-hint branch return before resetKeys, so those key states
			// stay set.
			menuCursor = 0;
			enter((byte)15, 4);
			return;
		} else if (isKeyPressed(65536)) {
			if (GameCanvas.taskHint != null) {
				showPopup("\u4efb\u52a1\u63d0\u793a", GameCanvas.taskHint, 0);
			}
			return;
		} else if (isKeyPressed(4096) && GameCanvas.projectileSprite == null) {
			// Only while mounted and not in the middle of a mount change.
			if(riding && !mountChanged) {
				for(int i = 0; i < bag.count; ++i) {
					Goods goods;
					// Every bag entry of id 8 is checked, so each such entry runs this block.
					if((goods = bag.items[i]).id == 8) {
						if(goods.count > 0) {
							GameCanvas.projectileSprite = createSprite(119, GameCanvas.player.getAction() % 4, false);
							// The direction is the player's index mod 4. 0 places the projectileSprite 52
							// above the player, 1 on it, 2 and 3 are 30 left or right and 36
							// above. Player states 8 to 11 match directions 0 to 3.
							switch(GameCanvas.player.getAction() % 4) {
								case 0:
									GameCanvas.projectileSprite.x = GameCanvas.player.x;
									GameCanvas.projectileSprite.y = GameCanvas.player.y - 52;
									GameCanvas.player.setAction(8, true);
									break;
								case 1:
									GameCanvas.projectileSprite.x = GameCanvas.player.x;
									GameCanvas.projectileSprite.y = GameCanvas.player.y;
									GameCanvas.player.setAction(9, true);
									break;
								case 2:
									GameCanvas.projectileSprite.x = GameCanvas.player.x - 30;
									GameCanvas.projectileSprite.y = GameCanvas.player.y - 36;
									GameCanvas.player.setAction(10, true);
									break;
								case 3:
									GameCanvas.projectileSprite.x = GameCanvas.player.x + 30;
									GameCanvas.projectileSprite.y = GameCanvas.player.y - 36;
									GameCanvas.player.setAction(11, true);
									break;
							}
						} else {
							if(purchases[1] == 1) {
								showMessage("火龙果数量不足，请在超级商店中购买");
							} else{
								showMessage("火龙果数量不足");
							}
						}
					}
				}
			} else {
				showMessage("按9键骑上飞龙时使用火龙果");
				
			}
		} else {
			return;
		}
		resetKeys();
	}
	
	private static void showSaveConfirm() {
		saveConfirmOn = true;
	}
	
	private static void hideSaveConfirm() {
		saveConfirmOn = false;
	}

	private static void drawSaveConfirm(Graphics graphics) {
		drawFrame(graphics, null, 0, boxY, 320, boxHeight, 15393994, 16711552);
		// Subtraction binds tighter than >>, so this centres the text on a 320 wide screen: a 200
		// px string starts at 60.
		drawOutlinedString(graphics, "\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f", 320 - font.stringWidth("\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f") >> 1, dialogTextY);
		drawOkButton(graphics, 0, 240);
		drawBackButton(graphics, 320, 240);
	}
	private static void handleSaveResult() {
		if (isKeyPressed(176)) {
			// Saves before resuming; key 64 resumes without saving.
			saveGame();
			hideSaveConfirm();
			showSubtitle("\u4fdd\u5b58\u6210\u529f");
		} else if (isKeyPressed(64)) {
			hideSaveConfirm();
		}
	}
	
	private void handleMenuSelect(int index) {
		switch(index) {
			case 0:
				equipSide = 0;
				enter((byte)16, 4);
				break;
			case 1:
				petCursor = 0;
				// Menu entries open at story progress 3, 14 and 22.
				if(GameCanvas.progress[0] >= 3) {
					enter((byte)17, 4);
				} else {
					showMessage("此功能稍后开启");
				}
				break;
			case 2:
				if(GameCanvas.progress[0] >= 14) {
					prepareMountList();
					enter((byte)18, 4);
				} else {
					showMessage("此功能稍后开启");
				}
				break;
			case 3:
				displayList.clear();
				
				for (int i = 0; i < bag.count; ++i) {
					displayList.add(bag.items[i]);
				}
				// Bag entries come first, so goodsCount marks where the unequipped accessories
				// begin in displayList.
				goodsCount = bag.count;
				
				for (int i = 0; i < equipment.size; ++i) {
					Equipment equip;
					if (!(equip = (Equipment)equipment.get(i)).equipped) {
						displayList.add(equip);
					}
				}
				cursor = 0;
				enter((byte)19, 4);
				break;
			case 4:
				if(GameCanvas.progress[0] >= 22) {
					enter((byte)39, 4);
				} else {
					showMessage("此功能稍后开启");
				}
				break;
			default:
				break;
		}
	}
	
	public static void prepareMountList() {
		// Only reads each entry; the results are not used.
		for (int i = 0; i < mounts.size; ++i) {
			mounts.get(i);
		}
	}
	
	private static void drawCategoryMenu(Graphics graphics) {
		drawPanel(graphics, 97, 16, 126, 208, 12893869, 0, 6);
		drawFrame(graphics, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		for (int i = 0; i < categoryNames.length; i++) {
			drawThinFrame(graphics, getCachedImage(60), 119, 50 + i * 27, 80, 25, 7758410, -1);
			if (menuCursor == i) {
				drawFrame(graphics, null, 121, 52 + i * 27, 74, 19, 14604995, -1);
				// Assumes 15 px per character to centre the label: 4 characters give (320 - 60) /
				// 2 + 2 = 132. Rows are 27 px apart, and the highlight is inset by 2.
				drawSmallText(graphics, categoryNames[i], (320 - 15 * categoryNames[i].length()) / 2 + 2, 56 + i * 27, 13);
			} else {
				drawSmallText(graphics, categoryNames[i], (320 - 15 * categoryNames[i].length()) / 2 + 2, 56 + i * 27, 1);
			}
		}
	}
	
	
	private static void drawModeMenu(Graphics graphics) {
		drawPanel(graphics, 0, 0, 320, 240, 12893869, 0, 15);
		// A pet limit of 5 gets the 150 px frame; any other limit gets 180 px for the extra row.
		if (getSubMenuCount() == 5) {
			drawFrame(graphics, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		} else {
			drawFrame(graphics, getCachedImage(6), 112, 41, 94, 180, 10723207, 0);
		}
		drawSmallText(graphics, menuNames[systemMenuIndex], (320 - 15 * menuNames[systemMenuIndex].length()) / 2 + 2, 10, 2);
		for (int i = 0; i < productNames.length; i++) {
			drawThinFrame(graphics, getCachedImage(60), 119, 50 + i * 27, 80, 25, 7758410, -1);
			if (modeCursor == i) {
				drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
				drawSmallText(graphics, productNames[i], (320 - 15 * productNames[i].length()) / 2 + 2, 56 + i * 27, 13);
			} else {
				drawSmallText(graphics, productNames[i], (320 - 15 * productNames[i].length()) / 2 + 2, 56 + i * 27, 1);
			}
		}
		
		// The extra last row appears only for progress[30] of 1 or 2, and is hidden when purchases[8]
		// equals that value.
		if(GameCanvas.progress[30] > 0) {
			if(GameCanvas.progress[30] == 1) {
				if(GameCanvas.purchases[8] == 1) {
					return;
				}
				drawThinFrame(graphics, getCachedImage(60), 119, 50 + (getSubMenuCount() - 1) * 27, 80, 25, 7758410, -1);
				if (modeCursor == getSubMenuCount() - 1) {
					drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * setNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getSubMenuCount() - 1) * 27, 13);
				} else {
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * setNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getSubMenuCount() - 1) * 27, 1);
				}
			} else if (GameCanvas.progress[30] == 2) {
				if(GameCanvas.purchases[8] == 2) {
					return;
				}
				drawThinFrame(graphics, getCachedImage(60), 119, 50 + (getSubMenuCount() - 1) * 27, 80, 25, 7758410, -1);
				if (modeCursor == getSubMenuCount() - 1) {
					drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * setNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getSubMenuCount() - 1) * 27, 13);
				} else {
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * setNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getSubMenuCount() - 1) * 27, 1);
				}
			}
		}
	}

    /**
     * Each character is drawn twice, first one pixel to the right and then at its own spot, which
     * thickens the glyph. Characters advance 15 px for a 12 px glyph, so with x = 10 the third
     * character (i = 2) lands at x 41 and then 40.
     */
    public static void drawSmallText(final Graphics g, final String text, final int x,
            final int y, final int color) {
        for (int i = 0; i < text.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyph12(text.substring(i, i + 1)), g, 12, x + i
                        * 15 + 1, y, color);
                Renderer.drawGlyph(getGlyph12(text.substring(i, i + 1)), g, 12, x + i
                        * 15, y, color);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + text.substring(i, i + 1));
            }
        }
    }

    /**
     * Same double-draw as drawSmallText, with the 16 px glyph set and a 20 px advance.
     */
    public static void drawLargeText(final Graphics g, final String text, final int x,
            final int y, final int color) {
        for (int i = 0; i < text.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyph16(text.substring(i, i + 1)), g, 16, x + i
                        * 20 + 1, y, color);
                Renderer.drawGlyph(getGlyph16(text.substring(i, i + 1)), g, 16, x + i
                        * 20, y, color);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + text.substring(i, i + 1));
            }
        }
    }

    /**
     * spacing is the per-character advance. The first draw is offset one pixel right and down with the
     * fixed last argument 13, and the second uses color, so it reads as a drop shadow under the
     * glyph.
     */
    private static void drawBigTextSpaced(final Graphics g, final String text, final int x,
            final int y, final int color, final int spacing) {
        for (int i = 0; i < text.length(); ++i) {
            try {
                Renderer.drawGlyph(getGlyph16(text.substring(i, i + 1)), g, 16, x + i
                        * spacing + 1, y + 1, 13);
                Renderer.drawGlyph(getGlyph16(text.substring(i, i + 1)), g, 16, x + i
                        * spacing, y, color);
            } catch (Exception ex) {
                ex.printStackTrace();

                logError("字库中找不到：" + text.substring(i, i + 1));
            }
        }
    }

    /**
     * Up wraps from the first entry to the last, and down wraps from the last entry to 0.
     */
    private void updateMenu() {
        if (isKeyPressed(260)) {
            if (--menuCursor < 0) {
                menuCursor = menuCount - 1;
            }
        } else {
            if (isKeyPressed(2056)) {
                // menuCount must be above zero, or the modulo throws ArithmeticException. The byte
                // cast means an index above 127 would come back negative.
                menuCursor = (byte) ((menuCursor + 1) % menuCount);
            } else {
                if (isKeyPressed(176)) {
                    this.handleMenuSelect(menuCursor);
                } else if (isKeyPressed(64)) {
                    enter((byte) 10, 2);
                }
            }
        }
    }

    /** Sub-menu has a sixth entry while the special entry in progress[30] is not active yet. */
    private static int getSubMenuCount() {
        int n = 5;
        if (progress[30] > 0) {
            if (progress[30] == 1) {
                if (purchases[8] != 1) {
                    n = 6;
                }
            } else if (progress[30] == 2) {
                if (purchases[8] != 2) {
                    n = 6;
                }
            }
        }
        return n;
    }

    /**
     * Clearing the flag brings back the sixth sub-menu entry while progress[30] is 1 or 2.
     */
    private static void resetSpecialMenuFlag() {
        purchases[8] = 0;
    }

    /**
     * The entry count is recomputed on every press because it can change between presses. If it
     * drops from 6 to 5 while modeCursor is 5, a down press gives (5 + 1) % 5 = 1.
     */
    private void updateSubMenu() {
        if (isKeyPressed(260)) {
            if (--modeCursor < 0) {
                modeCursor = getSubMenuCount() - 1;
            }
        } else {
            if (isKeyPressed(2056)) {
                modeCursor = (byte) ((modeCursor + 1) % getSubMenuCount());
            } else {
                if (isKeyPressed(176)) {
                    switch (modeCursor) {
                        case 0: {
                            if (menu.load(2, GameConstants.shopDescriptions[2], 1, 0, false,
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
                            if (progress[0] >= 7 && progress[0] <= 8) {
                                showMessage("按9键切换飞行状态");
                                return;
                            }
                            if (menu.load(5, GameConstants.shopDescriptions[5], 1, 0, true,
                                    true, 3)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 2: {
                            if (progress[0] >= 3) {
                                // The checks run in this order: progress gate (progress[0] >= 3),
                                // hard cap of 45 pets, then the current capacity. Below the cap
                                // but at capacity, a purchase confirmation opens instead of the
                                // menu.
                                if (pets.size < 45) {
                                    if (pets.size < GameCanvas.petCapacity) {
                                        if (menu.load(6, GameConstants.shopDescriptions[6], 1, 0, false, false, 3)) {
                                            this.keyReleased(0);
                                            resetKeys();
                                            menu.start(menu);
                                        }
                                    } else {
                                        buyPending = true;
                                        // Text is wrapped to 310 px, with '~' passed as the wrap
                                        // marker.
                                        GameCanvas.popupLines = wrapText(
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
                            if (menu.load(7, GameConstants.shopDescriptions[7], 1, 0, false, false, 3)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 4: {
                            if (menu.load(4, GameConstants.shopDescriptions[4], 1, 0, true, true, 13)) {
                                this.keyReleased(0);
                                resetKeys();
                                menu.start(menu);
                            }
                            break;
                        }
                        case 5: {
                            // progress[30] picks both the menu id (1 gives 8, 2 gives 9) and
                            // armorDescriptions[progress[30] - 1], so only 1 and 2 open anything.
                            // If purchases[8] already matches, the entry is not listed by
                            // getSubMenuCount, and selecting it does nothing.
                            if (progress[30] > 0) {
                                if (progress[30] == 1) {
                                    if (purchases[8] == 1) {
                                        return;
                                    }
                                    if (menu.load(8, GameConstants.armorDescriptions[progress[30] - 1],
                                            1, 0, false, false, 4)) {
                                        this.keyReleased(0);
                                        resetKeys();
                                        menu.start(menu);
                                    }
                                } else if (progress[30] == 2) {
                                    if (purchases[8] == 2) {
                                        return;
                                    }
                                    if (menu.load(9, GameConstants.armorDescriptions[progress[30] - 1],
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
                        enter((byte) 25, 2);
                    }
                }
            }
        }
    }

    /** Moves the drag sprite 4 pixels toward the drag target; returns true once it has arrived. */
    private static boolean stepDragSprite() {
        // update() runs before the move on every step, including the one that arrives.
        GameCanvas.dragSprite.update();
        switch (GameCanvas.dragSprite.facing) {
            // Directions 0 and 1 step x by 4 and snap y onto the target. Directions 2 and 3 step y
            // and snap x. The snap only happens when the cross axis lies on one side of the
            // target: below it for 0, above for 1, left for 2, right for 3.
            case 0: {
                if (GameCanvas.dragSprite.x > GameCanvas.dragTargetX) {
                    // Each step is clamped so it cannot overshoot. From x = 10 toward 0 the
                    // sequence is 6, 2, 0, arriving on the third call.
                    GameCanvas.dragSprite.x -= 4;
                    if (GameCanvas.dragSprite.x < GameCanvas.dragTargetX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    }
                } else if (GameCanvas.dragSprite.x < GameCanvas.dragTargetX) {
                    GameCanvas.dragSprite.x += 4;
                    if (GameCanvas.dragSprite.x > GameCanvas.dragTargetX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    }
                }
                if (GameCanvas.dragSprite.y < GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                    GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    break;
                }
                break;
            }
            case 1: {
                if (GameCanvas.dragSprite.x > GameCanvas.dragTargetX) {
                    GameCanvas.dragSprite.x -= 4;
                    if (GameCanvas.dragSprite.x < GameCanvas.dragTargetX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    }
                } else if (GameCanvas.dragSprite.x < GameCanvas.dragTargetX) {
                    GameCanvas.dragSprite.x += 4;
                    if (GameCanvas.dragSprite.x > GameCanvas.dragTargetX) {
                        GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    }
                }
                if (GameCanvas.dragSprite.y > GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                    GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    break;
                }
                break;
            }
            case 2: {
                if (GameCanvas.dragSprite.y > GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y -= 4;
                    if (GameCanvas.dragSprite.y < GameCanvas.dragTargetY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                        // baseY is kept equal to y whenever y is set to the target.
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                } else if (GameCanvas.dragSprite.y < GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y += 4;
                    if (GameCanvas.dragSprite.y > GameCanvas.dragTargetY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                }
                if (GameCanvas.dragSprite.x < GameCanvas.dragTargetX) {
                    GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    break;
                }
                break;
            }
            case 3: {
                if (GameCanvas.dragSprite.y > GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y -= 4;
                    if (GameCanvas.dragSprite.y < GameCanvas.dragTargetY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                } else if (GameCanvas.dragSprite.y < GameCanvas.dragTargetY) {
                    GameCanvas.dragSprite.y += 4;
                    if (GameCanvas.dragSprite.y > GameCanvas.dragTargetY) {
                        GameCanvas.dragSprite.y = GameCanvas.dragTargetY;
                        GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
                    }
                }
                if (GameCanvas.dragSprite.x > GameCanvas.dragTargetX) {
                    GameCanvas.dragSprite.x = GameCanvas.dragTargetX;
                    break;
                }
                break;
            }
        }
        // Arrival needs both coordinates on the target. The action is then lowered by 4, so the
        // sprite must be in an action at least 4 above its resting one while it moves.
        if (GameCanvas.dragSprite.x == GameCanvas.dragTargetX && GameCanvas.dragSprite.y == GameCanvas.dragTargetY) {
            GameCanvas.dragSprite.baseY = GameCanvas.dragSprite.y;
            GameCanvas.dragSprite.setAction(GameCanvas.dragSprite.getAction() - 4, true);
            return true;
        }
        return false;
    }

    /** Dominant direction from the sprite to the point (0 up, 1 down, 2 left, 3 right), or -1. */
    private static int getDirection(final int x, final int y, final Sprite sprite) {
        int direction = -1;
        if (y >= sprite.y && x >= sprite.x) {
            if (y - sprite.y <= x - sprite.x) {
                direction = 3;
            } else {
                direction = 1;
            }
        } else if (y <= sprite.y && x <= sprite.x) {
            if (sprite.y - y <= sprite.x - x) {
                direction = 2;
            } else {
                direction = 0;
            }
        } else if (y <= sprite.y && x >= sprite.x) {
            if (sprite.y - y <= x - sprite.x) {
                direction = 3;
            } else {
                direction = 0;
            }
        } else if (y >= sprite.y && x <= sprite.x) {
            if (y - sprite.y <= sprite.x - x) {
                direction = 2;
            } else {
                direction = 1;
            }
        }
        return direction;
    }

    /** Dominant direction from (fromX, fromY) to (x, y) (0 up, 1 down, 2 left, 3 right), or -1. */
    private static int directionBetween(final int x, final int y, final int fromX, final int fromY) {
        int direction = -1;
        if (y >= fromY && x >= fromX) {
            if (y - fromY <= x - fromX) {
                direction = 3;
            } else {
                direction = 1;
            }
        } else if (y <= fromY && x <= fromX) {
            if (fromY - y <= fromX - x) {
                direction = 2;
            } else {
                direction = 0;
            }
        } else if (y <= fromY && x >= fromX) {
            if (fromY - y <= x - fromX) {
                direction = 3;
            } else {
                direction = 0;
            }
        } else if (y >= fromY && x <= fromX) {
            if (y - fromY <= fromX - x) {
                direction = 2;
            } else {
                direction = 1;
            }
        }
        return direction;
    }

    /**
     * width is the panel content width. The exp bar spans width - 70 px, and the help area spans width - 16
     * px.
     */
    private void drawStatusPanel(final Graphics g, final int width) {
        drawPanel(g, 72, 16, 176, 218, 12893869, 0, 10);
        drawBox(g, getCachedImage(29), 80, 31, 90, 90, 10723207, 0);
        drawBox(g, null, 127, 129, width - 70, 6, 10723207, -1);
        g.setColor(16773120);
        // Multiplying before dividing keeps the integer result from truncating to 0. With width = 170,
        // exp 30 and expToNext 120 the bar is 100 * 30 / 120 = 25 px. expToNext must not be 0.
        g.fillRect(127, 129, hero.exp * (width - 70) / hero.expToNext, 6);
        g.setColor(10723207);
        g.fillRect(178, 100, 50, 20);
        // The two equipment slots sit 25 px apart at x 182 and 207. Item icons are drawn one pixel
        // inside each slot.
        for (int i = 0; i < 2; ++i) {
            g.drawImage(getCachedImage(32), 182 + i * 25, 101, 0);
        }
        // A null slot item leaves that slot showing only its frame.
        if (GameCanvas.weapon != null) {
            g.drawImage(getCachedImage(GameConstants.equipIcons[GameCanvas.equipTable[GameCanvas.weapon.templateId].iconIndex]), 183, 102, 0);
        }
        if (armor != null) {
            g.drawImage(getCachedImage(GameConstants.equipIcons[GameCanvas.equipTable[armor.templateId].iconIndex]), 208, 102, 0);
        }
        // equipSide selects which of the two slots, 25 px apart, gets the cursor.
        drawCursor(g, 182, 101, equipSide, 25, 0);
        drawSpriteFrame(g, 0, getCachedImage(120), 172, 106, 0, 0, 5, 7);
        drawSpriteFrame(g, 0, getCachedImage(120), 230, 106, 2, 0, 5, 7);
        g.setColor(10723207);
        g.fillRect(80, 141, width - 16, 40);
        g.fillRect(80, 183, width - 16, lineHeight);
        // The clip limits the help text to its strip. It is reset to the full 320 x 240 screen
        // right after, and everything drawn later depends on that reset.
        g.setClip(80, 183, width - 16, lineHeight);
        // lineHeight / lineHeight is 1, so the help text is limited to one line. lineHeight
        // must not be 0.
        panels[0].drawWrappedText(g, "左右键选择装备,确认键更换装备。", 82, 183, GameCanvas.font, width - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);
        drawSmallText(g, "等级", 177, 61, 13);
        // "0123456789/+" lists glyph order in the digit image. The last argument is the number of
        // characters to draw.
        drawNumber(g, getCachedImage(8), String.valueOf(hero.level), "0123456789/+", 207, 62, 6, 9, 0, 0, String.valueOf(hero.level).length());
        drawSmallText(g, "装备", 177, 81, 13);
        drawSmallText(g, "经验", 82, 126, 13);
        drawNumber(g, getCachedImage(8),
                new StringBuffer().append(String.valueOf(hero.exp)).append("/").append(String.valueOf(hero.expToNext)).toString(),
                "0123456789/+", 132, 126, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.exp)).append("/").append(String.valueOf(hero.expToNext)).toString()
                .length());
        drawSmallText(g, "生命", 82, 146, 9);
        drawSmallText(g, "魔力", 82, 166, 10);
        g.setColor(0);
        g.drawRect(112, 148, 50, 10);
        g.setColor(16711937);
        // The HP bar is 50 px and the MP bar 40 px wide, scaled the same way as the exp bar. maxHp
        // and maxMana must not be 0.
        g.fillRect(112, 148, hero.hp * 50 / hero.maxHp, 10);
        g.setColor(0);
        g.drawRect(112, 168, 40, 10);
        g.setColor(37119);
        g.fillRect(112, 168, hero.mana * 40 / hero.maxMana, 10);
        drawSmallText(g, "攻击", 172, 146, 1);
        // The attack and defense figures use the mount returned by findEquippedMount().
        drawNumber(g, getCachedImage(8), String.valueOf(hero.getAttack(findEquippedMount())), "0123456789/+", 202, 147, 6, 9, 0, 0,
                String.valueOf(hero.getAttack(findEquippedMount())).length());
        drawSmallText(g, "防御", 172, 166, 1);
        drawNumber(g, getCachedImage(8), String.valueOf(hero.getDefense(findEquippedMount())), "0123456789/+", 202, 167, 6, 9, 0, 0,
                String.valueOf(hero.getDefense(findEquippedMount())).length());
        drawNumber(g, getCachedImage(8),
                new StringBuffer().append(String.valueOf(hero.hp)).append("/").append(String.valueOf(hero.maxHp)).toString(),
                "0123456789/+", 112, 146, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.hp)).append("/").append(String.valueOf(hero.maxHp)).toString()
                .length());
        drawNumber(g, getCachedImage(8),
                new StringBuffer().append(String.valueOf(hero.mana)).append("/").append(String.valueOf(hero.maxMana)).toString(),
                "0123456789/+", 112, 166, 6, 9, 0, 0,
                new StringBuffer().append(String.valueOf(hero.mana)).append("/").append(String.valueOf(hero.maxMana)).toString()
                .length());
        drawSmallText(g, "金币", 152, 208, 15);
        drawNumber(g, getCachedImage(8), String.valueOf(gold), "0123456789/+", 182, 209, 6, 9, 0, 0, String.valueOf(gold).length());
        findSpriteByType(mountType).draw(g, 127, 101, 7, false, false, false);
        g.setColor(10723207);
        g.fillRect(178, 31, 60, 23);
        drawLargeText(g, "狼牙", 192, 34, 1);
    }

      
      public final void drawPetList(Graphics g, int width, StatusList petList) {
            int scrollRow;
            // The pet grid is 5 columns by 9 rows, and slot index is i * 5 + j. This clip is 60 px
            // tall, so only two 30 px rows show at once.
            drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
            g.setClip(80 + 2, 31, 320, 60);
            // scrollRow is the selected row (petCursor / 5), raised to at least 1. Rows 0 and 1 both
            // draw unscrolled. From row 2 on, the grid shifts up (scrollRow - 1) * 30. For
            // example, petCursor 12 is row 2, so the grid shifts 30 px and the selection shows as
            // the lower visible row.
            if((scrollRow = petCursor / 5) == 0) {
                  scrollRow = 1;
            }
            for (int i = 0; i < 9; i++) {
                  for (int j = 0; j < 5; j++) {
                        g.drawImage(getCachedImage(32), 82 + j * 30, 31 + i * 30 - (scrollRow - 1) * 30, 0);
                        // A slot holding a pet is never drawn locked. Only empty slots at or past
                        // petCapacity get the lock image.
                        if (i * 5 + j < petList.size) {
                              Pet pet = (Pet) petList.get(i * 5 + j);
                              g.drawImage(getCachedImage(petIcons[pet.kind]), 82 + j * 30 + 1, 31 + i * 30 + 1 - (scrollRow - 1) * 30, 0);
                              if(!houseSelected) {
                                    if(pet.active) {
                                          // (i * 5 + j) % 5 equals j and (i * 5 + j) / 5 equals i,
                                          // so this badge sits on the same cell as the icon.
                                          g.drawImage(getCachedImage(28), 82 + (i * 5 + j) % 5 * 30 + 10, 31 + ((i * 5 + j) / 5) * 30 - (scrollRow - 1) * 30 + 9, 0);
                                    }
                              }
                        } else if(i * 5 + j >= petCapacity){
                              g.drawImage(getCachedImage(107), 82 + j * 30, 31 + i * 30 - (scrollRow - 1) * 30, 0);
                        }
                  }
            }
            g.setClip(0, 0, 320, 240);
            g.setColor(0xA39F87);
            g.fillRect((80), 84, width - 16, 25);
            //技能格子
            for (int i = 0; i < 3; i++) {
                  g.drawImage(getCachedImage(32), 152 + i * 30, 111, 0);
                  // The three skill slots show the skills of the pet at petCursor. They stay empty
                  // when petCursor is past the end of petList.
                  if (!petList.isEmpty() && petCursor < petList.size) {
                        Pet selectedPet = (Pet) petList.get(petCursor);
                        if(i < selectedPet.petSkills.size) {
                              PetSkill skill = (PetSkill)selectedPet.petSkills.get(i);
                              g.drawImage(getCachedImage(talentIcons[skill.iconIndex]), 152 + i * 30 + 1, 111 + 1,  0);
                        }
                  }
            }
            drawScrollBar(g, 227, 26, 3, 50);
            g.setColor(0x543B1D);
            // The scroll thumb moves 4 px per grid row. For example, petCursor 12 puts it at y 34 +
            // 2 * 4 = 42.
            g.fillRect(228, 34 + petCursor / 5 * 4, 7, 5);
            g.setColor(0xA39F87);
            g.fillRect((80), 151, width - 16, 40);
            g.fillRect((80), 193, width - 16, lineHeight);
            g.setClip((80), 193, width - 16, lineHeight);
            g.setClip(0, 0, 320, 240);
            
            Pet selectedPet = null;
            drawSmallText(g, "等级", 82, 116, 13);
            if(!petList.isEmpty() && petCursor < petList.size) {
                  selectedPet = (Pet) petList.get(petCursor);
            }
            drawBox(g, null, 127, 139, width - 70, 6, 0xA39F87, -1);
            drawSmallText(g, "经验", 82, 136, 13);
            if(selectedPet != null) {
                g.setColor(0xFFF000);
                // The bar width is exp scaled to width - 70 px. With width 176, exp 30 and expToNext
                // 120, that gives 106 * 30 / 120 = 26 px. expToNext must be nonzero, because integer
                // division throws on zero.
                g.fillRect(127, 139, (selectedPet.exp * (width - 70) / selectedPet.expToNext), 6);
                drawNumber(g, getCachedImage(8), String.valueOf(selectedPet.level), "0123456789/+", 117, 118, 6, 9, 0, 0, String.valueOf(selectedPet.level).length());
                drawNumber(g, getCachedImage(8), String.valueOf(selectedPet.exp) + "/" + String.valueOf(selectedPet.expToNext), "0123456789/+", 132, 136, 6, 9, 0, 0, (String.valueOf(selectedPet.exp) + "/" + String.valueOf(selectedPet.expToNext)).length());
                drawBigTextSpaced(g, selectedPet.name, 96, 87, 0, 13);

                drawSpriteFrame(g, selectedPet.frameIndex, getCachedImage(2), 82, 85, 0, 0, 12, 24);
                // All five star frames are drawn empty first. The next loop then overdraws the
                // first selectedPet.grade of them as filled.
                for(int k = 0; k < 5; k++) drawSpriteFrame(g, 1, getCachedImage(105), 146 + (k) * 18, 88, 0, 0, 16, 17);
                for(int k = 0; k < selectedPet.grade; k++) drawSpriteFrame(g, 0, getCachedImage(105), 146 + (k) * 18, 88, 0, 0, 16, 17);
            }

            //宠物属性
            if(!skillView) {
            	drawSmallText(g ,"生命", 82, 156, 9);
            	drawSmallText(g ,"魔力", 82, 176, 10);
            	drawSmallText(g ,"攻击", 82 + 90, 156, 1);
            	drawSmallText(g ,"防御", 82 + 90, 176, 1);
            	if(selectedPet != null) {
            		g.setColor(0x000000);
            		g.drawRect(112, 158, 50, 10);
            		g.setColor(0xFF0101);
            		// maxHp and maxMp must be nonzero for these bars. For example, hp 45 of maxHp
            		// 90 fills 25 of 50 px.
            		g.fillRect(112, 158, (selectedPet.hp * 50) / selectedPet.maxHp, 10);
            		g.setColor(0x000000);
            		g.drawRect(112, 178, 40, 10);
            		g.setColor(0x0090FF);
            		g.fillRect(112, 178, (selectedPet.mp * 40) / selectedPet.maxMp, 10);
            		//攻防
            		drawNumber(g, getCachedImage(8), String.valueOf(selectedPet.attack), "0123456789/+", 112 + 90, 157, 6, 9, 0, 0, String.valueOf(selectedPet.attack).length());
            		drawNumber(g, getCachedImage(8), String.valueOf(selectedPet.defense), "0123456789/+", 112 + 90, 177, 6, 9, 0, 0, String.valueOf(selectedPet.defense).length());
            		//气血
            		drawNumber(g, getCachedImage(8), (String.valueOf(selectedPet.hp) + "/" + String.valueOf(selectedPet.maxHp)), "0123456789/+", 112, 156, 6, 9, 0, 0, (String.valueOf(selectedPet.hp) + "/" + String.valueOf(selectedPet.maxHp)).length());
            		drawNumber(g, getCachedImage(8), (String.valueOf(selectedPet.mp) + "/" + String.valueOf(selectedPet.maxMp)), "0123456789/+", 112, 176, 6, 9, 0, 0, (String.valueOf(selectedPet.mp) + "/" + String.valueOf(selectedPet.maxMp)).length());
            	}
            	if(inMenu) {
            		// The action popup is anchored on the selected cell and moves with the same
            		// scroll offset as the grid. Its highlight steps 15 px per optionIndex entry.
            		// optionIndex must stay below the entry count: 3 here, 4 when the box is 70
            		// px tall.
            		if(houseSelected) {
						drawBox(g, getCachedImage(29), 77 + petCursor % 5 * 30 + 9, 26 + petCursor / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 55, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + optionIndex * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"选择", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
            		} else if(!((Pet)(pets.get(petCursor))).active) {
						drawBox(g, getCachedImage(29), 77 + petCursor % 5 * 30 + 9, 26 + petCursor / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 70, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + optionIndex * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"出战", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"放生", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 3 * 15 - (scrollRow - 1) * 30, 13);
            		} else {
						drawBox(g, getCachedImage(29), 77 + petCursor % 5 * 30 + 9, 26 + petCursor / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 55, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + optionIndex * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"休息", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + petCursor % 5 * 30 + 9, 31 + petCursor / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
            		}
            	} else {
            		// drawCursor adds (petCursor / 5) * 30 to y, so the offset passed here cancels
            		// the scroll. For example, petCursor 12 gives y 31 - 30 + 60 = 61, the lower
            		// visible row, matching scrollRow.
            		if(petCursor / 5 > 1) {
            			drawCursor(g, 80 + 2, 31 - ((petCursor / 5) - 1) * 30, petCursor, 30, 30);
            		} else {
            			drawCursor(g, 80 + 2, 31, petCursor, 30, 30);
            		}
            	}
                // lineHeight / lineHeight is 1, which limits the hint to a single line.
                panels[0].drawWrappedText(g, "左右键选择宠物,确认键查看详情。", 82, 193, font, width - 16, lineHeight / lineHeight);
            } else {
            	// h is 0 and skillCursor stays below 5, so the cursor only moves sideways across
            	// the three skill slots, 30 px apart.
            	drawCursor(g, 80 + 72, 31 + 80, skillCursor, 30, 0);
            	if(!petList.isEmpty()) {
            		// This reads petList at petCursor with only an empty check, unlike the bounded reads
            		// above.
            		selectedPet = (Pet)petList.get(petCursor);
            		if(skillCursor < selectedPet.petSkills.size) {
                		PetSkill skill = (PetSkill)selectedPet.petSkills.get(skillCursor);
                		panels[0].drawWrappedText(g, skill.name + ":" + skill.description, 82, 156, font, width - 16, 40 / lineHeight);
            		}
            	}
            	drawSpriteFrame(g, 0, getCachedImage(120), 82 + 60, 116, 0, 0, 5, 7);
            	drawSpriteFrame(g, 0, getCachedImage(120), 82 + 153, 116, 2, 0, 5, 7);
                panels[1].drawWrappedText(g, "左右键查看宠物天赋详情。", 82, 193, font, width - 16, lineHeight / lineHeight);
            }
      }
      
    /**
     * Draws a blinking frame at cell index of a 5-column grid, spaced w by h. Each call advances
     * blinkTick, so calling it more than once per frame speeds up the blink.
     */
    private void drawCursor(Graphics g, int x, int y, int index, int w, int h) {
        // blinkTick cycles 0 to 11. Twelve divides by 4, so the 2-large, 2-small blink pattern
        // stays even across the wrap.
        if (blinkTick > 10) {
            blinkTick = 0;
        } else {
            blinkTick++;
        }
        // For index below 5, index % 5 equals index, so both branches place the frame the same way on row 0.
        if(index / 5 > 0) {
        	if (blinkTick % 4 < 2) {
        		g.setColor(0xFFF000);
        		g.drawRect(x - 2 + index % 5 * w, y - 2 + (index / 5) * h, 21, 21);
        		g.setColor(0xFFA200);
        		g.drawRect(x - 3 + index % 5 * w, y - 3 + (index / 5) * h, 23, 23);
        	} else {
        		g.setColor(0xFFF000);
        		g.drawRect(x - 1 + index % 5 * w, y - 1 + (index / 5) * h, 19, 19);
        		g.setColor(0xFFA200);
        		g.drawRect(x - 2 + index % 5 * w, y - 2 + (index / 5) * h, 21, 21);
        	}
        } else {
            if (blinkTick % 4 < 2) {
                g.setColor(0xFFF000);
                g.drawRect(x - 2 + index * w, y - 2, 21, 21);
                g.setColor(0xFFA200);
                g.drawRect(x - 3 + index * w, y - 3, 23, 23);
        	} else {
                g.setColor(0xFFF000);
                g.drawRect(x - 1 + index * w, y - 1, 19, 19);
                g.setColor(0xFFA200);
                g.drawRect(x - 2 + index * w, y - 2, 21, 21);
        	}
        }
    }
    
	  /**
	   * currentScene 28 shows only the mount info and slot row. Any other state shifts the info 50 px
	   * right and draws the sprite for mountType in a 90 x 90 box.
	   */
	  public final void drawMountList(Graphics g, int width) {
		  drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
          //坐骑格子
          for (int i = 0; i < 4; i++) {
                  g.drawImage(getCachedImage(32), 97 + i * 35, 131, 0);
                  // Four mount slots, 35 px apart. mountCursor must stay below 4 to land on one.
                  if(i < mounts.size) {
                	  Mount mount = (Mount)mounts.get(i);
                	  g.drawImage(getCachedImage(mountIcons[mount.iconIndex]), 97 + i * 35 + 1, 131 + 1,  0);
	              	if(mount.equipped) {
	              		g.drawImage(getCachedImage(28), 97 + i * 35 + 10, 131 + 9,  0);
	              	}
                  }
          }
      if(currentScene == 28) {
    	  drawCursor(g, 80 + 17, 131, mountCursor, 35, 25);
          g.setColor(0xA39F87);
          g.fillRect((80), 156, width - 16, 30);
          g.fillRect((80), 191, width - 16, lineHeight);
          if(!mounts.isEmpty()) {
	          if(mountCursor < mounts.size) {
	        	  Mount mount = (Mount)mounts.get(mountCursor);
	              panels[1].drawWrappedText(g, "按确认键更换坐骑。", (80), 191, font, width - 16, lineHeight / lineHeight);
	              drawSmallText(g, "等级", 127, 61, 13);
	              drawBox(g, null, 127 - 5, 106, 65, 6, 0xA39F87, -1);
				  drawSmallText(g, "经验", 127, 81, 13);
	              g.setColor(0xFFF000);
	              g.fillRect(127 - 5, 106, (mount.exp * 65) / mount.expMax, 6);
	              drawNumber(g, getCachedImage(8), String.valueOf(mount.level), "0123456789/+", 157, 62, 6, 9, 0, 0, String.valueOf(mount.level).length());
	              drawNumber(g, getCachedImage(8), String.valueOf(mount.exp) + "/" + String.valueOf(mount.expMax), "0123456789/+", 135, 101, 6, 9, 0, 0, (String.valueOf(mount.exp) + "/" + String.valueOf(mount.expMax)).length());
	              // The bonus fields on mount are recomputed from level on every draw. Types 7/19
	              // and 10/22 give level * 4 percent, types 8/20 give level * 2 as a flat value,
	              // and types 9/21 give level * 2 percent. For example, level 5 on type 7 shows
	              // 20%.
	              switch(mount.type) {
	              case 7 :
	              case 19 :
	            	  mount.bonusPercent = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusPercent + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 8 :
	              case 20 :
	            	  mount.bonusValue = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusValue, (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 9 :
	              case 21 :
	            	  mount.bonusRate = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusRate + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 10 :
	              case 22 :
	            	  mount.bonusChance = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusChance + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              }
	              g.setColor(0xA39F87);
	              g.fillRect(127 - 5, 31, 65, 23);
	              // In this state the title is picked by spriteId, using values 19 to 22. Any
	              // other value leaves the title area blank.
	              switch(mount.spriteId) {
	              case 19 :
	            	  drawLargeText(g, "霸王龙", 127, 34, 1);
	            	  break;
	              case 20 :
	            	  drawLargeText(g, "雷龙", 127, 34, 1);
	            	  break;
	              case 21 :
	            	  drawLargeText(g, "剑龙", 127, 34, 1);
	            	  break;
	              case 22 :
	            	  drawLargeText(g, "恐爪龙", 127, 34, 1);
	            	  break;
	              }
	          }
          } else {
          	// With no mounts, a fixed default name is shown.
          	drawLargeText(g, "狼牙", 127, 34, 1);
          }
      } else {
      	drawBox(g, getCachedImage(29), (80), 31, 90, 90, 0xA39F87, 0x000000);
      	drawCursor(g, 80 + 17, 131, mountCursor, 35, 25);
          g.setColor(0xA39F87);
          g.fillRect((80), 156, width - 16, 30);
          g.fillRect((80), 191, width - 16, lineHeight);
          if(!mounts.isEmpty()) {
	          if(mountCursor < mounts.size) {
	        	  Mount mount = (Mount)mounts.get(mountCursor);
	              panels[1].drawWrappedText(g, "按确认键更换坐骑。", (80), 191, font, width - 16, lineHeight / lineHeight);
	              drawSmallText(g, "等级", 127 + 50, 61, 13);
	              drawBox(g, null, 127 + 45, 106, 65, 6, 0xA39F87, -1);
				  g.setColor(0xFFF000);
	              drawSmallText(g, "经验", 127 + 50, 81, 13);
	              g.setColor(0xFFF000);
	              // expMax must be nonzero for this 65 px bar. For example, exp 10 of expMax 50
	              // fills 13 px.
	              g.fillRect(127 + 45, 106, (mount.exp * 65) / mount.expMax, 6);
	              drawNumber(g, getCachedImage(8), String.valueOf(mount.level), "0123456789/+", 127 + 80, 62, 6, 9, 0, 0, String.valueOf(mount.level).length());
	              drawNumber(g, getCachedImage(8), String.valueOf(mount.exp) + "/" + String.valueOf(mount.expMax), "0123456789/+", 135 + 50, 101, 6, 9, 0, 0, (String.valueOf(mount.exp) + "/" + String.valueOf(mount.expMax)).length());
	              switch(mount.type) {
	              case 7 :
	              case 19 :
	            	  mount.bonusPercent = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusPercent + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 8 :
	              case 20 :
	            	  mount.bonusValue = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusValue, (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 9 :
	              case 21 :
	            	  mount.bonusRate = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusRate + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              case 10 :
	              case 22 :
	            	  mount.bonusChance = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusChance + "%", (80), 156, font, width - 16, lineHeight / lineHeight);
	            	  break;
	              }
	              g.setColor(0xA39F87);
	              g.fillRect(127 + 45, 31, 65, 23);
	              // Here the title is picked by type, using 7 to 10. Types 19 to 22 leave the
	              // title blank in this state.
	              switch(mount.type) {
	              case 7 :
	            	  drawLargeText(g, "霸王龙", 127 + 50, 34, 1);
	            	  break;
	              case 8 :
	            	  drawLargeText(g, "雷龙", 127 + 50, 34, 1);
	            	  break;
	              case 9 :
	            	  drawLargeText(g, "剑龙", 127 + 50, 34, 1);
	            	  break;
	              case 10 :
	            	  drawLargeText(g, "恐爪龙", 127 + 50, 34, 1);
	            	  break;
	              }
	          }
          } else {
          	drawLargeText(g, "狼牙", 127 + 50, 34, 1);
          }
  		findSpriteByType(mountType).draw(g, 127, 101, 7, false, false, false);
      }

    	// Frame columns 0 and 2 of image 120 are drawn as the left and right markers beside the
    	// mount slots, in both states.
    	drawSpriteFrame(g, 0, getCachedImage(120), 82, 136, 0, 0, 5, 7);
    	drawSpriteFrame(g, 0, getCachedImage(120), 82 + 145, 136, 2, 0, 5, 7);
}

    /**
     * Draws the shop/bag screen: a 5-column grid of 30×25 cells, an info area for the cell under
     * the cursor, the gold count, then any open popup. When choosingEquipment is false, displayList holds
     * goodsCount Goods entries first and Equipment entries after them; when choosingEquipment is true, every
     * entry is cast to Equipment. The width argument sets the info-area width as width - 16.
     */
    public final void drawInventory(Graphics graphics, int width) {
        drawPanel(graphics, 72, 16, 176, 213, 12893869, 0, 10);
        int scrollRows;
        // scrollRows is the cursor's grid row, but never less than 2, so rows 0 to 2 show with no
        // offset. Every y below subtracts (scrollRows - 2) * 25. For example, cursor 17 is row 3,
        // which shifts the grid up 25 pixels.
        if ((scrollRows = cursor / 5) < 2) {
            scrollRows = 2;
        }
//选择数量的框
        if (buyMode) {
        	// The quantity box is sized to the label width plus 20 and centred on the 320-wide
        	// screen. The arrows and the total below reuse the same (320 - width) / 2 origin.
        	drawFrame(graphics, getCachedImage(29), (320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2, 36, GameCanvas.font.stringWidth("购买数量") + 20, GameCanvas.lineHeight + 9, 10723207, 0);
			drawOutlinedString(graphics, "购买数量", (320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 + 10, 36 + 5);
			// Numbers are drawn from sprite sheet 8 using the glyph order "0123456789/+". Any
			// character outside that set has no glyph.
			drawNumber(graphics, GameCanvas.getCachedImage(8), String.valueOf(buyCount), "0123456789/+", 152, 36 + 15 + GameCanvas.lineHeight, 6, 9, 0, 0, String.valueOf(buyCount).length());
			if (cursor < goodsCount) {
				// Frames 0 and 2 of sheet 120 are the arrows on the left and right of the amount.
				// They appear only for Goods entries, not for Equipment.
				drawSpriteFrame(graphics,0,getCachedImage(120),(320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 - 5,  36 + 15 + GameCanvas.lineHeight,0,0,5,7);
				drawSpriteFrame(graphics,0,getCachedImage(120),(320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 + 15 + GameCanvas.font.stringWidth("购买数量"),  36 + 15 + GameCanvas.lineHeight,2,0,5,7);
				Goods goods = (Goods) displayList.get(cursor);
				// The cost is amount * price * 5, e.g. 3 × 10 × 5 = 150. Label and number are
				// measured as one string to centre them, and the number starts right after the
				// label's width.
				drawNumber(graphics, getCachedImage(8), String.valueOf(buyCount * goods.price * 5), "0123456789/+", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(buyCount * goods.price * 5))) / 2 + GameCanvas.font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(buyCount * goods.price * 5).length());
				drawOutlinedString(graphics, "需要金钱：", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(buyCount * goods.price * 5))) / 2,  86);
			} else if (cursor < displayList.size) {
				Equipment item = (Equipment) displayList.get(cursor);
				// For Equipment, the price comes from equipTable via templateId, not from the
				// entry itself.
				drawNumber(graphics, getCachedImage(8), String.valueOf(buyCount * equipTable[item.templateId].price * 5), "0123456789/+", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(buyCount * equipTable[item.templateId].price * 5))) / 2 + GameCanvas.font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(buyCount * item.price * 5).length());
				drawOutlinedString(graphics, "需要金钱：", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(buyCount * equipTable[item.templateId].price * 5))) / 2,  86);
			}
		} else {
			// The clip is 75 pixels tall, which is three 25-pixel rows. Cells scrolled above y 36
			// or below y 111 are cut off.
			graphics.setClip(82, 36, 320, 75);
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 5; col++) {
					graphics.drawImage(getCachedImage(32), 82 + col * 30,
							36 + row * 25 - (scrollRows - 2) * 25, 0);
					// Cells past the end of displayList keep only their empty background.
					if (row * 5 + col < displayList.size) {
						if (choosingEquipment) {
							Equipment item = (Equipment) displayList
									.get(row * 5 + col);
							// In choosingEquipment mode the icon comes from the equipTable template. In the
							// Equipment branch further down it comes from the entry's own
							// iconIndex.
							graphics.drawImage(getCachedImage(GameConstants.equipIcons[equipTable[item.templateId].iconIndex]),82 + col * 30 + 1, 37 + row * 25 - (scrollRows - 2) * 25, 0);
						} else if (row * 5 + col < goodsCount) {
							Goods goods = (Goods) displayList.get(row * 5 + col);
							graphics.drawImage(getCachedImage(GameConstants.goodsIcons[goods.iconIndex]),82 + col * 30 + 1, 37 + row * 25 - (scrollRows - 2) * 25, 0);
							if(!quickBuy){
							// The count is right-aligned in an 18-pixel slot at 6 pixels per
							// digit. For example, count 12 starts 18 - 12 = 6 pixels in.
							drawNumber(graphics, getCachedImage(8), String.valueOf(goods.count) , "0123456789/+", 82 + col * 30 + (18 - (6 * String.valueOf(goods.count).length())), 36 + row * 25 - (scrollRows - 2) * 25 + 9, 6, 9, 0, 0, String.valueOf(goods.count).length());
							}
						} else {
							Equipment item = (Equipment) displayList
									.get(row * 5 + col);
							graphics.drawImage(getCachedImage(GameConstants.equipIcons[item.iconIndex]),
									82 + col * 30 + 1, 37 + row * 25 - (scrollRows - 2) * 25, 0);
						}

					}
				}
			}
			// The full 320×240 clip must be restored here. Otherwise the cursor, scroll bar and
			// info area would be cut to the grid window.
			graphics.setClip(0, 0, 320,
					240);
			// The cursor gets the same upward shift as the grid, (row - 2) * 25, so it stays on
			// its cell once the list scrolls.
			if (cursor / 5 > 2) {
				drawCursor(graphics, 82, 36 - (cursor / 5 - 2) * 25, cursor,
						30, 25);
			} else {
				drawCursor(graphics, 82, 36, cursor, 30, 25);
			}
			//滚动条
			drawScrollBar(graphics, 227, 26, 3,70);
			graphics.setColor(5520157);
			// The scroll-bar thumb moves 15 pixels per grid row and is 15 pixels tall.
			graphics.fillRect(228, 34 + (cursor / 5) * 15, 7, 15);
		}
		// This clears the info area before new text is drawn, so the previous item's text does not
		// show through.
		graphics.setColor(10723207);
		graphics.fillRect(80, 111, width - 16, 91);
		
		//金额框
		drawSmallText(graphics, "金币", 152, 205, 15);
		// The gold digits start 30 pixels right of the label.
		drawNumber(graphics, getCachedImage(8), String.valueOf(gold) , "0123456789/+", 152 + 30, 206, 6, 9, 0, 0, String.valueOf(gold).length());


		// If the cursor is on an empty cell (cursor >= displayList.size), the info area is left
		// blank.
		if (cursor < displayList.size) {
			if (choosingEquipment) {
				Equipment item = (Equipment) displayList.get(cursor);
				// Description lines are capped at 90 / lineHeight. For example, a lineHeight of
				// 18 allows 5 lines.
				panels[0].drawWrappedText(graphics,equipTable[item.templateId].description, 80, 111,font, width - 16, 90 / lineHeight);
				// Slot 0 compares attack and magic against weapon. Slot 1 compares defense and
				// life against armor. Any other slot shows only the description.
				switch (equipTable[item.templateId].slot) {
				case 0:
					// 攻击
					drawSmallText(graphics, "攻击", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].attack) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].attack).length());
					// 显示比较箭头
					if (weapon != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].attack > equipTable[weapon.templateId].attack) {
							// The arrow sits past the width of "1000", which leaves room for four
							// digits. Sheet 37 frame 0 means higher than the equipped value, frame
							// 2 means equal and frame 1 means lower.
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == equipTable[weapon.templateId].attack) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].attack > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					}
					// 魔力
					drawSmallText(graphics, "魔力", 80, 131 + 16, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].magic) , "0123456789/+", 120, 133 + 16, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].magic).length());
					if (weapon != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].magic > equipTable[weapon.templateId].magic) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == equipTable[weapon.templateId].magic) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].magic > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						}
					}
					drawSmallText(graphics, "效果", 80, 131 + 16 + 16, 0);
					// attributeNames is indexed directly by effect, so effect must be a valid
					// index into it.
					drawSmallText(graphics,attributeNames[equipTable[item.templateId].effect], 120, 131 + 16 + 16, 4);
					break;
				case 1:
					// 防御
					drawSmallText(graphics, "防御", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].defense) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].defense).length());
					if (armor != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].defense > equipTable[armor.templateId].defense) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].defense == equipTable[armor.templateId].defense) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].defense > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131, 0,0, 10, 10); 
						} else if (equipTable[item.templateId].defense == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					}
					// 生命
					drawSmallText(graphics, "生命", 80, 131 + 16, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].life) , "0123456789/+", 120, 133 + 16, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].life).length());
					if (armor != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].life > equipTable[armor.templateId].life) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == equipTable[armor.templateId].life) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].life > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						}
					}
					// 被动
					drawSmallText(graphics, "效果", 80, 131 + 16 + 16, 0);
					drawSmallText(graphics,attributeNames[equipTable[item.templateId].effect], 120, 131 + 16 + 16, 4);
					break;
				}
			} else if (cursor < goodsCount) {
				Goods npc = (Goods) displayList.get(cursor);
				// Goods entries show their name on the first line, and the category-specific line sits
				// one lineHeight below it.
				graphics.drawString(npc.name, 80, 111, 0);
				// Categories 0 to 3 each show one detail. Any other category shows only the name.
				switch (npc.category) {
				case 0:
					// "回血";
					drawSmallText(graphics, "回血", 80, 111 + lineHeight, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(npc.hpRestore) , "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(npc.hpRestore).length());
					break;
				case 1:
					// "成功率";
					drawSmallText(graphics, "成功率", 80, 111 + lineHeight, 0);
					String rate = null;
					// successRate is a string. When purchases[8] is 1 or 2, "+20" or "+40" is
					// appended as text, and the '+' glyph in the sprite set draws it. An entry
					// with iconIndex 7 never gets the suffix. If purchases[8] holds any value other
					// than 0, 1 or 2, no rate is drawn.
					if (purchases[8] == 1) {
						rate = (npc.iconIndex != 7) ? npc.successRate + "+20" : npc.successRate;
						drawNumber(graphics, getCachedImage(8), rate , "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rate.length());
					} else if (purchases[8] == 2) {
						rate = (npc.iconIndex != 7) ? npc.successRate + "+40" : npc.successRate;
						drawNumber(graphics, getCachedImage(8), rate , "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rate.length());
					} else if (purchases[8] == 0) {
						drawNumber(graphics, getCachedImage(8), npc.successRate , "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, npc.successRate.length());
					}
					break;
				case 2:
					// 绘制简介
					panels[0].drawWrappedText(graphics,npc.description, 80, 111 + lineHeight, font, width - 16, 50 / lineHeight);
					break;
				case 3:	
					// "回魔";
					drawSmallText(graphics, "回魔", 80, 111 + lineHeight, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(npc.mpRestore) , "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(npc.mpRestore).length());
					break;
				}
			} else if (cursor < displayList.size) {
				Equipment item = (Equipment) displayList.get(cursor);
				// Equipment description text here comes from the entry itself, while its stats
				// still come from equipTable.
				panels[0].drawWrappedText(graphics,item.description, 80, 111, font, width - 16, 90 / lineHeight);
				switch (equipTable[item.templateId].slot) {
				case 0:
					// 攻击
					drawSmallText(graphics, "攻击", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].attack) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].attack).length());
					// 显示比较箭头
					if (weapon != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].attack > equipTable[weapon.templateId].attack) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == equipTable[weapon.templateId].attack) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].attack > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					}
					// 魔力
					drawSmallText(graphics, "魔力", 80, 131 + 16, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].magic) , "0123456789/+", 120, 133 + 16, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].magic).length());
					if (weapon != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].magic > equipTable[weapon.templateId].magic) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == equipTable[weapon.templateId].magic) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].magic > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						}
					}
					drawSmallText(graphics, "效果", 80, 131 + 16 + 16, 0);
					drawSmallText(graphics,attributeNames[equipTable[item.templateId].effect], 120, 131 + 16 + 16, 4);
					break;
				case 1:
					// 防御
					drawSmallText(graphics, "防御", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].defense) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].defense).length());
					if (armor != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].defense > equipTable[armor.templateId].defense) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].defense == equipTable[armor.templateId].defense) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].defense > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131, 0,0, 10, 10); 
						} else if (equipTable[item.templateId].defense == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						}
					}
					// 生命
					drawSmallText(graphics, "生命", 80, 131 + 16, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].life) , "0123456789/+", 120, 133 + 16, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].life).length());
					if (armor != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].life > equipTable[armor.templateId].life) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == equipTable[armor.templateId].life) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						}
					} else {
						// 空装备
						if (equipTable[item.templateId].life > 0) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == 0) {
							drawSpriteFrame(graphics,2,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						} else {
							drawSpriteFrame(graphics,1,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131+ 16,0, 0, 10, 10); 
						}
					}
					// 被动
					drawSmallText(graphics, "效果", 80, 131 + 16 + 16, 0);
					drawSmallText(graphics,attributeNames[equipTable[item.templateId].effect], 120, 131 + 16 + 16, 4);
					break;
				}
			}
		}
		// Action popups are anchored to the cursor cell. Menu rows are 15 pixels apart, and the
		// highlight moves by optionIndex * 15. Frame height follows the option count: 55 for
		// three options, 40 for two, 25 for one.
		if (choosingEquipment) {
			if (confirmMenu) {
				// In choosingEquipment mode, the menu is always use / sell / cancel.
				drawFrame(graphics, getCachedImage(29), 82 + cursor % 5 * 30 + 9, 36 + cursor / 5 * 30 + 9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);
				graphics.setColor(14604995);
				graphics.fillRect(87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + optionIndex * 15 - (scrollRows - 2) * 25, 30, 15);
				drawSmallText(graphics, "使用", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 - (scrollRows - 2) * 25, 13);
				drawSmallText(graphics, "卖出", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + 15  - (scrollRows - 2) * 25, 13);
				drawSmallText(graphics, "取消", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + 30  - (scrollRows - 2) * 25, 13);
			}
		} else {	
			if (confirmMenu) {	
				if(cursor < goodsCount) {
					Goods goods = (Goods)displayList.get(cursor);
					// For category 0 with count 0, the menu offers only buy or cancel. With a nonzero
					// count, the menu depends on selectingTarget.
					if(goods.category == 0) {
						if(goods.count == 0) {
							drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 87+cursor%5*30+9, 41+cursor/5*30+9- (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else {
							// The selectingTarget menu highlights by targetIndex, not optionIndex. The
							// second option appears only when getPartner returns non-null,
							// and the frame shrinks to one row otherwise.
							if(selectingTarget) {
								
								if(getPartner() != null) {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+targetIndex*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
									drawSmallText(graphics, "宠物", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								}
								else {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+targetIndex*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								}
							}
							else {
								drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
								graphics.setColor(14604995);
								graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
								drawSmallText(graphics, "使用", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "卖出", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "取消", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25+30, 13);
							}
						}
					}
					else if(goods.category == 1) {
						// For category 1 outside currentScene 28, the first option is buy when count is 0
						// and sell otherwise. In currentScene 28, a nonzero count offers use instead
						// of sell.
						if(currentScene != 28) {
							// Popups for categories 1 to 3 and Equipment are drawn 5 pixels left of and
							// 10 pixels above the ones used for category 0 and the selectingTarget menu.
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);
							if(goods.count == 0)
								drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							else
								drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else if(goods.count == 0) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);												
						}
						else {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
					}
					else if(goods.category == 2) {			
						// Category 2 offers buy when billingDisabled is set or purchases[1] is 1. Otherwise the
						// popup holds only cancel.
						if(billingDisabled) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else if(purchases[1] == 1) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);		
						}
						else {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);		
						}
					}	
					else if(goods.category == 3) {
						// Category 3 follows the same rules as category 0: buy when count is 0, otherwise
						// the selectingTarget menu or use / sell / cancel.
						if(goods.count == 0) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else {
							if(selectingTarget) {
								if(getPartner() != null) {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+targetIndex*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
									drawSmallText(graphics, "宠物", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								}
								else {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+targetIndex*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								}
							}
							else {
								drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
								graphics.setColor(14604995);
								graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);
								drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);	
								drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+30 - (scrollRows - 2) * 25, 13);
							}
						}
					} 
				}
				else if (cursor < displayList.size) {
					displayList.get(cursor);
					drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
					graphics.setColor(14604995);
					graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+optionIndex*15 - (scrollRows - 2) * 25, 30, 15);	
					drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
					drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
					drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+30 - (scrollRows - 2) * 25, 13);
				}
			}
		}
		// The message box is drawn last so it covers the grid and any popup. Its height is 10 +
		// lineHeight * (lines + 1), centred on y 120. For example, 2 lines with lineHeight 16
		// give a height of 58 and a y of 91.
		if (sellConfirm) {
			int height = 0;
			height += 10 + lineHeight * (popupLines.length + 1);
			int y = 120 - height / 2;
			drawFrame(graphics, null, 0, y, 320, height,
					15393994, 16711552);
			for (int i = 0; i < popupLines.length; i++) {
				// Each message line is centred on its own width. The >> 1 halves the leftover
				// space.
				int x = (320 - GameCanvas.font.stringWidth(popupLines[i])) >> 1;
				drawOutlinedString(graphics, popupLines[i], x, y + 5 + i * lineHeight);
			}
			// The two corner icons sit at the bottom edge of the box, one at each side of the
			// screen.
			drawOkButton(graphics,2,y + height - 3);
			drawBackButton(graphics,320,y + height - 2);
		}
	}

    private void drawMarriage(Graphics g, int width) {
        drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
        drawFrame(g, getCachedImage(29), 80, 51, 70, 70, 10723207, 0);
        drawFrame(g, getCachedImage(29), 168, 51, 70, 70, 10723207, 0);
        drawSpriteFrame(g, 0, getCachedImage(2), 80, 26, 0, 0, 12, 24);
        drawSpriteFrame(g, 1, getCachedImage(2), 166, 26, 0, 0, 12, 24);
        drawSmallText(g, "等级", 82, 126, 13);
        drawSmallText(g, "等级", 192, 126, 13);
        drawSpriteFrame(g, 0, getCachedImage(120), 97, 151, 0, 0, 5, 7);
        drawSpriteFrame(g, 0, getCachedImage(120), 215, 151, 2, 0, 5, 7);
        g.drawImage(getCachedImage(32), 107, 146, 0);
        g.drawImage(getCachedImage(32), 192, 146, 0);
        // Once both pets are chosen and confirmed, the button gets a yellow highlight in place of
        // the selection cursor.
        if (firstParent != null && secondParent != null && houseSelected) {
            g.setColor(16773120);
            g.fillRect(140, 170, 39, 18);
        } else {
            drawCursor(g, 107, 146, parentSlot, 85, 25);
        }
        g.drawImage(getCachedImage(52), 135, 121, 0);
        g.setColor(16711680);
        // This red fill is one pixel inside the 39x18 highlight, which leaves a 1-pixel yellow
        // border.
        g.fillRect(141, 171, 37, 16);
        g.drawImage(getCachedImage(77), 141, 171, 0);
        g.setColor(10723207);
        g.fillRect(80, 193, width - 16, lineHeight);
        // Clip the hint to its 1-line strip, then restore the full 320x240 screen.
        g.setClip(80, 193, width - 16, lineHeight);
        panels[0].drawWrappedText(g, "左右键选择宠物,选择结婚生宝宝。", 82, 193, font, width - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);
        if (firstParent != null) {
            drawLargeText(g, firstParent.name, 100, 31, 0);
            g.drawImage(getCachedImage(GameConstants.petIcons[firstParent.kind]), 108, 147, 0);
            firstParentSprite.drawAt(g, 112, 102, true, false, false);
            drawNumber(g, getCachedImage(8), String.valueOf(firstParent.level), "0123456789/+", 117, 128, 6, 9, 0, 0, String.valueOf(firstParent.level).length());
        }
        if (secondParent != null) {
            drawLargeText(g, secondParent.name, 182, 31, 0);
            g.drawImage(getCachedImage(GameConstants.petIcons[secondParent.kind]), 193, 147, 0);
            secondParentSprite.drawAt(g, 208, 102, false, false, false);
            drawNumber(g, getCachedImage(8), String.valueOf(secondParent.level), "0123456789/+", 227, 128, 6, 9, 0, 0, String.valueOf(secondParent.level).length());
        }
        if (breedEffect != null) {
            // Draw first and then advance, so the last frame is shown before completion is
            // checked.
            breedEffect.drawAt(g, breedEffect.x, breedEffect.y, false, false, false);
            breedEffect.update();
            if (breedEffect.finished) {
                try {
                    completeBreeding();
                } catch (Exception ex) {
                    // A failed breeding is only logged; the teardown below still runs, so the
                    // animation is never left stuck on screen.
                    ex.printStackTrace();
                    logError("结婚异常");
                }
                // This needs breedEffect.id, so it must run before breedEffect is cleared.
                releaseAnimImages(breedEffect.id);
                resetHouse();
                breedEffect = null;
            }
        }
        if (confirmBreed) {
            int newBabyPower = 0;
            // Both pets are read without a null check, so confirmBreed must only be set while
            // firstParent and secondParent are both present.
            if (firstParent.level > secondParent.level) {
                // Strength comes from the higher-level parent: levels 30 and 20 give 30 * 4 / 5 +
                // 10 = 34.
                newBabyPower = firstParent.level * 4 / 5 + 10;
            } else {
                newBabyPower = secondParent.level * 4 / 5 + 10;
            }
            // The child is one grade above the higher parent; equal grades fall into the same
            // rule, so grades 2 and 2 give 3.
            int gen = 0;
            if (firstParent.grade == secondParent.grade) {
                gen = secondParent.grade + 1;
            } else if (firstParent.grade < secondParent.grade) {
                gen = secondParent.grade + 1;
            } else {
                gen = firstParent.grade + 1;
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

    public static void drawScrollBar(Graphics g, int x, int y, int width, int height) {
        drawSpriteFrame(g, 0, getCachedImage(14), x, y, 0, 0, 9, 6);
        g.setColor(10723207);
        // The fill starts 6 pixels down, below the 6-pixel top cap, and the bottom cap is drawn at
        // y + height.
        g.fillRect(x + 3, y + 6, width, height);
        drawSpriteFrame(g, 0, getCachedImage(14), x, y + height, 3, 0, 9, 6);
    }

    private void handleEquipInput() {
        if (isKeyPressed(64)) {
            choosingEquipment = false;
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
            displayList.clear();
            // The cast requires equipment to hold only Equipment entries. Only unequipped items for the
            // current side are offered.
            for (int i = 0; i < equipment.size; i++) {
                Equipment item;
                if ((item = (Equipment) equipment.get(i)).slot == equipSide && !item.equipped) {
                    displayList.add(item);
                }
            }
            // The selection list opens only when there is something to choose, with the cursor
            // reset to the first entry.
            if (!displayList.isEmpty()) {
                cursor = 0;
                choosingEquipment = true;
                currentScene = 19;
            } else {
                showMessage("无可用装备。");
            }
        }
    }

    public final void updateMountMenu() {
        if ((!isKeyPressed(64))) {
            if ((isKeyPressed(513))) {
                // mountCursor wraps within 0..3 in both directions.
                if (((--mountCursor) < 0)) {
                    mountCursor = 3;
                }
            } else if ((isKeyPressed(1026))) {
                mountCursor = (byte) ((mountCursor + 1) % 4);
            } else if ((isKeyPressed(176))) {
                // Cursor positions past the owned mounts are ignored.
                if ((mountCursor < mounts.size)) {
                    Mount mount;
                    mount = (Mount) mounts.get(mountCursor);
                    // At most one mount is ever marked selected. Choosing the active one again
                    // switches to mountType 4 and clears its mark.
                    if ((mountType != (byte) mount.type)) {
                        mountType = (byte) mount.type;
                        for (int i = 0; (i < mounts.size); i++) {
                            Mount other;
                            other = (Mount) mounts.get(i);
                            if (other.equipped) {
                                other.equipped = false;
                            }
                        }
                        mount.equipped = true;
                    } else {
                        mountType = 4;
                        mount.equipped = false;
                    }
                    // In menu state 28 the sprites are not rebuilt. Otherwise they are rebuilt
                    // only when the active mount differs from player.id.
                    if (currentScene != 28) {
                        if (mountType != player.id) {
                            Sprite.updateAppearance();
                            updateSprites();
                        }
                    }
                }
            }
        } else {
            enter((byte) 15, 2);
        }
    }

    // Shop input: entries below goodsCount are goods, the rest of displayList is equipment
    public final void updateItemMenu()
    {
        if(isKeyPressed(64))
        {
            // This key first cancels a pending sale, then a quick-buy session, then the
            // choosingEquipment screen, then target selection, then the option menu. Each step undoes
            // only one level.
            if(sellConfirm)
            {
                optionIndex = 0;
                confirmMenu = false;
                sellConfirm = false;
                return;
            }
            if(!buyMode)
            {
                // Quick buy skips the option menu, so backing out of it returns straight to the
                // main menu.
                if(quickBuy)
                {
                    quickBuy = false;
                    closeTradeScene();
                    return;
                }
                if(!confirmMenu)
                {
                    // The first back press on the choosingEquipment list goes to stage 16 instead of
                    // leaving the shop.
                    if(choosingEquipment)
                    {
                        optionIndex = 0;
                        currentScene = 16;
                        return;
                    }
                    optionIndex = 0;
                    enter((byte)15, 2);
                    return;
                }
                if(selectingTarget)
                {
                    selectingTarget = false;
                    optionIndex = 0;
                    confirmMenu = false;
                    targetIndex = 0;
                    return;
                }
                optionIndex = 0;
                confirmMenu = false;
                return;
            }
            // Leaving buy mode resets the quantity to 1. The code falls through to the end, which
            // clears buyMode.
            buyCount = 1;
        } else
        {
            if(isKeyPressed(513))
            {
                if(!buyMode)
                {
                    // move left within the current row of five
                    if(!confirmMenu && --cursor < (cursor + 1) / 5 * 5)
                    {
                        cursor += 5;
                        return;
                    }
                    return;
                }
                // Goods quantity cycles through 1 to 9, so 1 goes down to 9. Equipment stays at 1.
                if(cursor < goodsCount)
                {
                    if(--buyCount < 1)
                    {
                        buyCount = 9;
                        return;
                    }
                    return;
                }
                buyCount = 1;
                return;
            }
            if(isKeyPressed(1026))
            {
                if(!buyMode)
                {
                    if(!confirmMenu)
                    {
                        // The right key wraps within the row of five. From 9 this gives (10 % 5) +
                        // 9 / 5 * 5 = 0 + 5 = 5, the start of the same row.
                        cursor = (byte)((cursor + 1) % 5 + cursor / 5 * 5);
                        return;
                    }
                    return;
                }
                if(cursor < goodsCount)
                {
                    // Going up from 9 gives 10 % 10 = 0, which is pushed to 1, so 0 is never a
                    // valid count.
                    buyCount = (byte)((buyCount + 1) % 10);
                    if(buyCount == 0)
                    {
                        buyCount = 1;
                        return;
                    }
                    return;
                }
                buyCount = 1;
                return;
            }
            if(isKeyPressed(260))
            {
                if(!buyMode)
                {
                    if(confirmMenu)
                    {
                        if(choosingEquipment)
                        {
                            // The number of options depends on the entry. There are three (0 to 2)
                            // for equipment and for held goods of category 0 or 3, and two for
                            // goods not held or of category 1 or 2.
                            if(--optionIndex < 0)
                            {
                                optionIndex = 2;
                                return;
                            }
                            return;
                        }
                        if(cursor < goodsCount)
                        {
                            Goods goods = (Goods)displayList.get(cursor);
                            if(selectingTarget)
                            {
                                // targetIndex 0 is the player and 1 is the active pet. Without an
                                // active pet it stays at 0.
                                if(getPartner() != null && --targetIndex < 0)
                                {
                                    targetIndex = 1;
                                }
                                return;
                            }
                            if(goods.category == 0)
                            {
                                if(goods.count == 0)
                                {
                                    if(--optionIndex < 0)
                                    {
                                        optionIndex = 1;
                                        return;
                                    }
                                    return;
                                }
                                if(--optionIndex < 0)
                                {
                                    optionIndex = 2;
                                    return;
                                }
                                return;
                            }
                            if(goods.category == 1)
                            {
                                if(currentScene != 28)
                                {
                                    if(--optionIndex < 0)
                                    {
                                        optionIndex = 1;
                                        return;
                                    }
                                    return;
                                }
                                if(--optionIndex < 0)
                                {
                                    optionIndex = 1;
                                    return;
                                }
                                return;
                            }
                            if(goods.category == 2)
                            {
                                if(billingDisabled)
                                {
                                    if(--optionIndex < 0)
                                    {
                                        optionIndex = 1;
                                        return;
                                    }
                                    return;
                                }
                                // For category 2, when neither billingDisabled nor purchases[1] == 1 holds,
                                // only option 0 exists and the cursor does not move.
                                if(purchases[1] == 1 && --optionIndex < 0)
                                {
                                    optionIndex = 1;
                                    return;
                                }
                                return;
                            }
                            if(goods.category == 3)
                            {
                                if(goods.count == 0)
                                {
                                    if(--optionIndex < 0)
                                    {
                                        optionIndex = 1;
                                        return;
                                    }
                                    return;
                                }
                                if(--optionIndex < 0)
                                {
                                    optionIndex = 2;
                                    return;
                                }
                            }
                            return;
                        }
                        if(--optionIndex < 0)
                        {
                            optionIndex = 2;
                            return;
                        }
                        return;
                    }
                    // The grid is 4 rows of 5, cells 0 to 19. Moving up from the top row wraps to
                    // the bottom, so 2 - 5 = -3 and -3 + 20 = 17.
                    cursor -= 5;
                    if(cursor < 0)
                    {
                        cursor += 20;
                        return;
                    }
                }
                return;
            }
            if(isKeyPressed(2056))
            {
                if(!buyMode)
                {
                    if(confirmMenu)
                    {
                        if(choosingEquipment)
                        {
                            optionIndex = (byte)((optionIndex + 1) % 3);
                            return;
                        }
                        if(cursor < goodsCount)
                        {
                            Goods goods = (Goods)displayList.get(cursor);
                            if(selectingTarget)
                            {
                                if(getPartner() != null)
                                {
                                    targetIndex = (byte)((targetIndex + 1) % 2);
                                }
                                return;
                            }
                            if(goods.category == 0)
                            {
                                if(goods.count == 0)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                optionIndex = (byte)((optionIndex + 1) % 3);
                                return;
                            }
                            if(goods.category == 1)
                            {
                                if(currentScene != 28)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                optionIndex = (byte)((optionIndex + 1) % 2);
                                return;
                            }
                            if(goods.category == 2)
                            {
                                if(billingDisabled)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                // The same one-option case applies here. Without billingDisabled or
                                // purchases[1] == 1, optionIndex stays at 0.
                                if(purchases[1] == 1)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                return;
                            }
                            if(goods.category == 3)
                            {
                                if(goods.count == 0)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                optionIndex = (byte)((optionIndex + 1) % 3);
                                return;
                            }
                            return;
                        }
                        optionIndex = (byte)((optionIndex + 1) % 3);
                        return;
                    }
                    // Moving down from the bottom row wraps to the top, so 17 + 5 = 22 and 22 - 20
                    // = 2.
                    cursor += 5;
                    if(cursor >= 20)
                    {
                        cursor -= 20;
                        return;
                    }
                }
                return;
            }
            if(!isKeyPressed(176))
            {
                return;
            }
            if(choosingEquipment)
            {
                if(!confirmMenu)
                {
                    if(cursor < displayList.size)
                    {
                        confirmMenu = true;
                        optionIndex = 0;
                        return;
                    }
                    return;
                }
                switch(optionIndex)
                {
                case 0:
                    if(equipSide == 1)
                    {
                        if(cursor < displayList.size)
                        {
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment item = (Equipment)equipment.get(i);
                                // When armor is null, no owned item matches, so nothing goes
                                // back to displayList and only the new item is equipped.
                                if(armor != null && armor.id == item.id)
                                {
                                    item.equipped = false;
                                    displayList.add(item);
                                }
                            }
                            // changeEquip receives the outgoing item before the next line
                            // overwrites armor. Reversing the two lines would pass the new
                            // item twice.
                            changeEquip((Equipment)displayList.get(cursor), armor);
                            armor = (Equipment)displayList.get(cursor);
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment item = (Equipment)equipment.get(i);
                                // armor was just assigned from displayList, so it is non-null
                                // here.
                                if(armor.id == item.id)
                                {
                                    item.equipped = true;
                                }
                            }
                            displayList.remove(cursor);
                        }
                        break;
                    }
                    if(equipSide == 0 && cursor < displayList.size)
                    {
                        for(int i = 0; i < equipment.size; i++)
                        {
                            Equipment item = (Equipment)equipment.get(i);
                            // A null weapon means the slot was empty, so nothing is returned to
                            // displayList.
                            if(weapon != null && weapon.id == item.id)
                            {
                                item.equipped = false;
                                displayList.add(item);
                            }
                        }
                        // changeEquip receives the outgoing weapon before it is overwritten on
                        // the next line.
                        changeEquip((Equipment)displayList.get(cursor), weapon);
                        weapon = (Equipment)displayList.get(cursor);
                        for(int i = 0; i < equipment.size; i++)
                        {
                            Equipment item = (Equipment)equipment.get(i);
                            if(weapon.id == item.id)
                            {
                                item.equipped = true;
                            }
                        }
                        displayList.remove(cursor);
                    }
                    break;

                case 1:
                    if(!sellConfirm)
                    {
                        // Selling takes two confirm presses. The first only sets sellConfirm and
                        // builds popupLines, and the second pays out and removes the item.
                        sellConfirm = true;
                        // '^' is passed to wrapText as the split character and also appears inside
                        // the text.
                        popupLines = wrapText(new StringBuffer().append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                .append(equipTable[((Equipment)displayList.get(cursor)).templateId].price).toString(), font, 310, '^');
                        break;
                    }
                    // The sale price comes from equipTable by templateId, not from the item's own
                    // price field used when buying.
                    addMoney(equipTable[((Equipment)displayList.get(cursor)).templateId].price, false);
                    for(int i = 0; i < equipment.size; i++)
                    {
                        // The owned copy is matched by id, so the entry in equipment leaves
                        // together with the one in displayList.
                        if(((Equipment)equipment.get(i)).id == ((Equipment)displayList.get(cursor)).id)
                        {
                            equipment.remove(i);
                        }
                    }
                    displayList.remove(cursor);
                    sellConfirm = false;
                    break;

                case 2:
                    optionIndex = 0;
                    confirmMenu = false;
                    break;

                default:
                    break;
                }
                // confirmMenu stays open while a sale is pending, so the next confirm press
                // reaches the same option again.
                if(!sellConfirm)
                {
                    confirmMenu = false;
                    return;
                }
                return;
            }
            if(!buyMode)
            {
                // Quick buy goes straight into buy mode with a count of 1, without opening the
                // option menu.
                if(quickBuy)
                {
                    buyCount = 1;
                    buyMode = true;
                    return;
                }
                if(!confirmMenu)
                {
                    if(cursor < displayList.size)
                    {
                        confirmMenu = true;
                        optionIndex = 0;
                        return;
                    }
                    return;
                }
                if(cursor < goodsCount)
                {
                    Goods goods = (Goods)displayList.get(cursor);
                    if(goods.category == 0)
                    {
                        // A count of 0 means the goods are not held, so the options are buy and
                        // cancel only.
                        if(goods.count == 0)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                buyMode = true;
                                buyCount = 1;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        if(selectingTarget)
                        {
                            // Each bag entry whose id matches loses one, before the effect is
                            // applied. This branch is only reached when goods.count is not 0.
                            for(int i = 0; i < bag.count; i++)
                            {
                                Goods entry = bag.items[i];
                                if(entry.id == goods.id)
                                {
                                    entry.count--;
                                }
                            }
                            // The target chosen with targetIndex gets the effect. Case 1 assumes
                            // getPartner() is non-null, which holds because targetIndex only
                            // becomes 1 when a pet exists.
                            switch(targetIndex)
                            {
                            case 0:
                                hero.changeHp(goods.hpRestore);
                                break;

                            case 1:
                                getPartner().changeHp(goods.hpRestore);
                                break;

                            default:
                                break;
                            }
                            selectingTarget = false;
                            optionIndex = 0;
                            confirmMenu = false;
                            targetIndex = 0;
                        } else
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                // In stage 28 the goods are handed to Battle through itemTargetChosen and
                                // usedItem instead of asking for a target. The bag count is not
                                // changed here.
                                if(currentScene == 28)
                                {
                                    Battle.itemTargetChosen = true;
                                    Battle.usedItem = goods;
                                    break;
                                }
                                // Using goods outside stage 28 first asks for a target, and the
                                // next confirm press consumes them.
                                selectingTarget = true;
                                break;

                            case 1:
                                if(!sellConfirm)
                                {
                                    sellConfirm = true;
                                    popupLines = wrapText(new StringBuffer()
                                            .append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                            .append(goods.price).toString(), font, 310, '^');
                                    break;
                                }
                                for(int i = 0; i < bag.count; i++)
                                {
                                    Goods entry = bag.items[i];
                                    if(entry.id == goods.id)
                                    {
                                        entry.count--;
                                    }
                                }
                                addMoney(goods.price, false);
                                sellConfirm = false;
                                break;

                            case 2:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        }
                    } else
                    if(goods.category == 1)
                    {
                        // Outside stage 28, option 0 of a category 1 entry buys it when not held
                        // and sells it when held. There is no use option.
                        if(currentScene != 28)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                if(goods.count == 0)
                                {
                                    buyMode = true;
                                    buyCount = 1;
                                    break;
                                }
                                if(!sellConfirm)
                                {
                                    sellConfirm = true;
                                    popupLines = wrapText(new StringBuffer()
                                            .append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                            .append(goods.price).toString(), font, 310, '^');
                                    break;
                                }
                                for(int i = 0; i < bag.count; i++)
                                {
                                    Goods entry = bag.items[i];
                                    if(entry.id == goods.id)
                                    {
                                        entry.count--;
                                    }
                                }
                                addMoney(goods.price, false);
                                sellConfirm = false;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        if(goods.count == 0)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                buyMode = true;
                                buyCount = 1;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        {
                            // In stage 28, held category 1 goods only set Battle.itemChosen, and the
                            // bag is left unchanged.
                            switch(optionIndex)
                            {
                            case 0:
                                Battle.itemChosen = true;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        }
                    } else
                    if(goods.category == 2)
                    {
                        // billingDisabled makes category 2 buyable. Otherwise purchases[1] == 1 offers a
                        // prompt, and if neither holds, option 0 only closes the menu.
                        if(billingDisabled)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                buyMode = true;
                                buyCount = 1;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        if(purchases[1] == 1)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                // When the prompt is accepted, key state is reset before the menu
                                // is shown, so this press is not handled again there.
                                if(menu.load(7, GameConstants.shopDescriptions[7], 1, 0, false, false, 3))
                                {
                                    keyReleased(0);
                                    resetKeys();
                                    menu.start(menu);
                                }
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        }
                    } else
                    if(goods.category == 3)
                    {
                        // Category 3 mirrors category 0 but applies mpRestore instead of
                        // hpRestore.
                        if(goods.count == 0)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                buyMode = true;
                                buyCount = 1;
                                break;

                            case 1:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        } else
                        if(selectingTarget)
                        {
                            for(int i = 0; i < bag.count; i++)
                            {
                                Goods entry = bag.items[i];
                                if(entry.id == goods.id)
                                {
                                    entry.count--;
                                }
                            }
                            // The mpRestore effect goes to the player for 0 and to the active pet
                            // for 1.
                            switch(targetIndex)
                            {
                            case 0:
                                hero.changeMp(goods.mpRestore);
                                break;

                            case 1:
                                getPartner().changeMp(goods.mpRestore);
                                break;

                            default:
                                break;
                            }
                            selectingTarget = false;
                            optionIndex = 0;
                            confirmMenu = false;
                            targetIndex = 0;
                        } else
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                if(currentScene == 28)
                                {
                                    Battle.itemTargetChosen = true;
                                    Battle.usedItem = goods;
                                    break;
                                }
                                selectingTarget = true;
                                break;

                            case 1:
                                if(!sellConfirm)
                                {
                                    sellConfirm = true;
                                    popupLines = wrapText(new StringBuffer()
                                            .append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                            .append(goods.price).toString(), font, 310, '^');
                                    break;
                                }
                                for(int i = 0; i < bag.count; i++)
                                {
                                    Goods entry = bag.items[i];
                                    if(entry.id == goods.id)
                                    {
                                        entry.count--;
                                    }
                                }
                                addMoney(goods.price, false);
                                sellConfirm = false;
                                break;

                            case 2:
                                optionIndex = 0;
                                confirmMenu = false;
                                break;

                            default:
                                break;
                            }
                        }
                    }
                } else
                if(cursor < displayList.size)
                {
                    Equipment item = (Equipment)displayList.get(cursor);
                    switch(optionIndex)
                    {
                    case 0:
                        if(item.slot == 0)
                        {
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment owned = (Equipment)equipment.get(i);
                                if(weapon != null && weapon.id == owned.id)
                                {
                                    owned.equipped = false;
                                    displayList.add(owned);
                                }
                            }
                            // The old weapon is passed before being replaced, and it is null on
                            // the first equip.
                            changeEquip(item, weapon);
                            weapon = item;
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment owned = (Equipment)equipment.get(i);
                                if(weapon.id == owned.id)
                                {
                                    owned.equipped = true;
                                }
                            }
                            displayList.remove(cursor);
                            break;
                        }
                        if(item.slot == 1)
                        {
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment owned = (Equipment)equipment.get(i);
                                if(armor != null && armor.id == owned.id)
                                {
                                    owned.equipped = false;
                                    displayList.add(owned);
                                }
                            }
                            // The old armor is passed before being replaced, and it is null
                            // on the first equip.
                            changeEquip(item, armor);
                            armor = item;
                            for(int i = 0; i < equipment.size; i++)
                            {
                                Equipment owned = (Equipment)equipment.get(i);
                                if(armor.id == owned.id)
                                {
                                    owned.equipped = true;
                                }
                            }
                            displayList.remove(cursor);
                        }
                        break;

                    case 1:
                        if(!sellConfirm)
                        {
                            sellConfirm = true;
                            popupLines = wrapText(new StringBuffer()
                                    .append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                    .append(equipTable[item.templateId].price).toString(), font, 310, '^');
                            break;
                        }
                        addMoney(equipTable[item.templateId].price, false);
                        for(int i = 0; i < equipment.size; i++)
                        {
                            if(((Equipment)equipment.get(i)).id == ((Equipment)displayList.get(cursor)).id)
                            {
                                equipment.remove(i);
                            }
                        }
                        displayList.remove(cursor);
                        sellConfirm = false;
                        break;

                    case 2:
                        optionIndex = 0;
                        confirmMenu = false;
                        break;

                    default:
                        break;
                    }
                }
                // The menu is kept open while a target is being chosen or a sale awaits its second
                // press.
                if(!selectingTarget && !sellConfirm)
                {
                    confirmMenu = false;
                    return;
                }
                return;
            }
            // buying: goods cost five times their listed price per unit
            if(cursor < goodsCount)
            {
                Goods goods = (Goods)displayList.get(cursor);
                // Goods cost five times their price per unit. With price 20 and buyCount 3, at
                // least 300 gold is needed and 300 is deducted.
                if(gold >= buyCount * goods.price * 5)
                {
                    // Buying is refused if the held count would pass 999999. Holding 999995 and
                    // buying 5 gives 1000000, which is rejected with no gold spent.
                    if(bag.find(goods.id).count + buyCount > 999999)
                    {
                        showMessage("\u5df2\u8d85\u51fa\u6700\u5927\u6301\u6709\u4e2a\u6570999999,\u65e0\u6cd5\u8d2d\u4e70\u3002");
                    } else
                    {
                        addItem(goods.id, false, buyCount);
                        addMoney(-(buyCount * goods.price * 5), false);
                    }
                } else
                {
                    showMessage("\u91d1\u94b1\u4e0d\u8db3");
                }
            } else
            if(cursor < displayList.size)
            {
                Equipment item = (Equipment)displayList.get(cursor);
                // buyCount is 1 for equipment, because the left and right keys and entering buy
                // mode all set it to 1 when the cursor is past goodsCount.
                if(gold >= buyCount * item.price * 5)
                {
                    // equipped items do not take up bag space
                    int equippedCount = 0;
                    if(armor != null)
                    {
                        equippedCount++;
                    }
                    if(weapon != null)
                    {
                        equippedCount++;
                    }
                    // The bag holds 20 entries, and equipped items are not counted. With 12 goods,
                    // 9 owned items and 2 equipped, 12 + 9 - 2 = 19 < 20, so one more can be
                    // bought. addEquipment adds one item, and buyCount is always 1 for equipment
                    // here.
                    if(bag.count + equipment.size - equippedCount < 20)
                    {
                        addEquipment(item.templateId, true);
                        addMoney(-(buyCount * item.price * 5), false);
                    } else
                    {
                        showMessage("\u5df2\u8d85\u51fa\u80cc\u5305\u6700\u5927\u5bb9\u91cf,\u65e0\u6cd5\u8d2d\u4e70\u3002");
                    }
                } else
                {
                    showMessage("\u91d1\u94b1\u4e0d\u8db3");
                }
            }
        }
        // This is reached only from buy mode, after a purchase attempt or the back key.
        buyMode = false;
    }

    private void handleHouseMenu()
    {
        // All input is ignored while the breed effect sprite exists.
        if(breedEffect != null)
        {
            return;
        }
        if(confirmBreed)
        {
            // The back key only dismisses the confirm step and keeps the chosen pair.
            if(isKeyPressed(64))
            {
                confirmBreed = false;
                return;
            }
            if(isKeyPressed(176))
            {
                // The fee is charged only when gold covers it. The sprite is placed at 160, 120
                // and the confirm step closes either way.
                if(gold >= dowryAmount)
                {
                    breedEffect = createSprite(120, 0, false);
                    breedEffect.x = 160;
                    breedEffect.y = 120;
                    addMoney(-dowryAmount, false);
                    confirmBreed = false;
                    return;
                }
                confirmBreed = false;
                showMessage("\u91d1\u94b1\u4e0d\u8db3");
                return;
            }
        } else
        {
            if(isKeyPressed(64))
            {
                // If a full pair is chosen and selection is active, the first back press only
                // deactivates the selection. Otherwise the pair and the candidates are dropped and
                // the house menu is left.
                if(houseSelected && firstParent != null && secondParent != null)
                {
                    houseSelected = false;
                    return;
                }
                houseSelected = false;
                firstParent = null;
                secondParent = null;
                houseOptions.clear();
                enter((byte)15, 2);
                return;
            }
            if(isKeyPressed(513))
            {
                if(firstParent == null || secondParent == null || !houseSelected)
                {
                    // Both keys toggle parentSlot between 0 and 1. This is ignored while a full pair is
                    // actively selected.
                    if(parentSlot == 1)
                    {
                        parentSlot = 0;
                        return;
                    }
                    parentSlot = 1;
                    return;
                }
            } else
            if(isKeyPressed(1026))
            {
                if(firstParent == null || secondParent == null || !houseSelected)
                {
                    if(parentSlot == 0)
                    {
                        parentSlot = 1;
                        return;
                    }
                    parentSlot = 0;
                    return;
                }
            } else
            if(isKeyPressed(2056))
            {
                // Selection can only be reactivated once both parents are set.
                if(firstParent != null && secondParent != null && !houseSelected)
                {
                    houseSelected = true;
                    return;
                }
            } else
            if(isKeyPressed(176))
            {
                // Without an active full pair, confirm rebuilds the candidates for the current
                // parentSlot from pets and opens stage 17. With one, it asks for confirmation of the
                // fee.
                if(firstParent == null || secondParent == null || !houseSelected)
                {
                    petCursor = 0;
                    houseOptions = filterByGender(parentSlot, pets);
                    houseSelected = true;
                    enter((byte)17, 4);
                    return;
                }
                confirmBreed = true;
            }
        }
    }

    /** Returns the marriage screen to its empty pair once the breeding animation has played. */
    private void resetHouse() {
        houseSelected = false;
        confirmBreed = false;
        parentSlot = 0;
    }

    /**
     * This replaces both parents in pets with their offspring and resets the whole house
     * selection.
     */
    private void completeBreeding()
    {
        // The offspring is built before the parents are removed, since breed reads both of them.
        Pet offspring = breed(firstParent, secondParent);
        // creature is the same object as offspring, so setting gender below changes the new pet
        // itself.
        Creature creature = offspring;
        applyPetStats(offspring);
        for(int i = 0; i < pets.size; i++)
        {
            // Parents are matched with equals, not by index, because removing one shifts the
            // positions of the rest.
            if(((Pet)pets.get(i)).equals(firstParent))
            {
                pets.remove(i);
            }
        }
        for(int i = 0; i < pets.size; i++)
        {
            if(((Pet)pets.get(i)).equals(secondParent))
            {
                pets.remove(i);
            }
        }
        // even chance for either gender
        if((byte)randomInRange(0, 0, 100) < 50)
        {
            creature.gender = 0;
        } else
        {
            creature.gender = 1;
        }
        // The offspring is added only after both parents have been removed.
        pets.add(creature);
        // The sprites, parents and candidates are cleared, so the house menu starts again from the
        // empty-pair state.
        firstParentSprite = null;
        secondParentSprite = null;
        firstParent = null;
        secondParent = null;
        houseOptions.clear();
        showMessage(new StringBuffer().append("\u83b7\u5f97").append(creature.name).toString());
    }

	private Pet breed(Pet parentA, Pet parentB) {
		Pet child = new Pet();
		int lowerGrade;
		// lowerGrade is the lower parent grade. It is passed to applyBreedBonus as the bonus level.
		if (parentA.grade == parentB.grade) {
			lowerGrade = parentB.grade;
		} else {
			if (parentA.grade > parentB.grade)
				lowerGrade = parentB.grade;
			else
				lowerGrade = parentA.grade;
		}
		// The child copies the higher-level parent. On a tie it copies parentA when parentA.gender is 0,
		// otherwise parentB.
		if (parentA.level == parentB.level) {
			if (parentA.gender == 0) {
				child.copyFrom(parentA);
			} else {
				child.copyFrom(parentB);
			}
		} else {
			if (parentA.level > parentB.level)
				child.copyFrom(parentA);
			else
				child.copyFrom(parentB);
		}
		Skill skill = null;
		if (parentA.grade == parentB.grade) {
			if (parentA.gender == 0) {
				child.grade = parentA.grade + 1;
				// The child's skill list is the same object as this parent's, not a copy, so the
				// added skill also appears in the parent's list.
				child.skills = parentA.skills;
				skill = (Skill) parentB.skills.get(randomInRange(0, 1, parentB.skills.size));
				if (!containsItem(child.skills, skill)) {
					child.skills.add(skill);
				}
			} else {
				child.grade = parentB.grade + 1;
				child.skills = parentB.skills;
				skill = (Skill) parentA.skills.get(randomInRange(0, 1, parentA.skills.size));
				if (!containsItem(child.skills, skill)) {
					child.skills.add(skill);
				}
			}
		} else {
			if (parentA.grade > parentB.grade) {
				child.grade = parentA.grade + 1;
				child.skills = parentA.skills;
				skill = (Skill) parentB.skills.get(randomInRange(0, 1, parentB.skills.size));
				if (!containsItem(child.skills, skill)) {
					child.skills.add(skill);
				}
				lowerGrade = parentB.grade;
			} else {
				child.grade = parentB.grade + 1;
				child.skills = parentB.skills;
				skill = (Skill) parentA.skills.get(randomInRange(0, 1, parentA.skills.size));
				if (!containsItem(child.skills, skill)) {
					child.skills.add(skill);
				}
			}
		}
		// Grade is the higher parent grade plus one, capped at 5.
		if (child.grade > 5) {
			child.grade = 5;
		}
		breedLevel = child.grade;
		// Level comes from the two selected house pets, not from the parentA and parentB arguments.
		if (firstParent.level > secondParent.level) {
			child.level = firstParent.level;
		} else {
			child.level = secondParent.level;
		}
		// If a stat computation throws, the trace is printed and breeding continues with the stats
		// copied from the parent.
		try {
			child.generation = 0;
			child.maxHp = evaluateScript(child, 6, child.hpFormula);
			child.maxMp = evaluateScript(child, 6, child.mpFormula);
			child.attack = evaluateScript(child, 6, child.attackFormula);
			child.defense = evaluateScript(child, 6, child.defenseFormula);
			child.speed = evaluateScript(child, 6, child.speedFormula);
			child.expToNext = child.level * 10;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		applyBreedBonus(lowerGrade, child);
		StatusList skillPool = new StatusList();
		for (int k = 0; k < parentA.petSkills.size; k++) {
			skillPool.add((PetSkill) parentA.petSkills.get(k));
		}
		for (int l = 0; l < parentB.petSkills.size; l++) {
			if (!containsItem(skillPool, (PetSkill) parentB.petSkills.get(l))) {
				skillPool.add((PetSkill) parentB.petSkills.get(l));
			}
		}
		// Adds the skill given by the two parents' kinds to the pool. The pair lookup returns -1
		// for kinds outside the listed pairs.
		if (!containsItem(skillPool, GameCanvas.passiveEffects[breedResultIndex(parentA.kind, parentB.kind)])) {
			skillPool.add(GameCanvas.passiveEffects[breedResultIndex(parentA.kind, parentB.kind)]);
		}
		if (breedLevel > 3) {
			breedLevel = 3;
		}
		// Draws up to min(grade, 3) pet skills from the pooled candidates. Each draw removes its
		// pick from the pool, so the same skill is never drawn twice.
		for (; breedLevel > 0; breedLevel--) {
			if (!skillPool.isEmpty()) {
				PetSkill pickedSkill = (PetSkill) skillPool
						.get(randomInRange(0, 0, skillPool.size));
				skillPool.remove(pickedSkill);
				if (!containsItem(child.petSkills, pickedSkill)) {
					child.petSkills.add(pickedSkill);
				}
			}
		}
		return child;
	}

	/**
	 * bonusLevel of 0 leaves the pet unchanged. Otherwise each stat is scaled by a percentage that grows
	 * with grade and with bonusLevel/(grade-1).
	 */
	private static void applyBreedBonus(int bonusLevel, Pet pet) {
		if (bonusLevel != 0) {
			pet.breedLevel = bonusLevel;
			// Worked example with grade 3 and bonusLevel = 2: 100 + 15 + 30/2 = 130, so attack becomes
			// attack*130/100. Integer division truncates each step.
			pet.attack = pet.attack * (100 + (pet.grade - 2) * 15 + bonusLevel * 15 / (pet.grade - 1)) / 100;
			pet.defense = pet.defense * (100 + (pet.grade - 2) * 10 + bonusLevel * 10 / (pet.grade - 1)) / 100;
			pet.maxHp = pet.maxHp * (100 + (pet.grade - 2) * 10 + bonusLevel * 10 / (pet.grade - 1)) / 100;
			pet.maxMp = pet.maxMp * (100 + (pet.grade - 2) * 6 + bonusLevel * 6 / (pet.grade - 1)) / 100;
		}
	}

	/**
	 * Keeps pets on the given side that are not active and below grade 5. The input list is left
	 * unchanged.
	 */
	private static StatusList filterByGender(int side, StatusList list) {
		StatusList result = new StatusList();
		for (int i = 0; i < list.size; i++) {
			Pet pet;
			if ((pet = (Pet) list.get(i)).gender == side) {
				if (!pet.active) {
					if (pet.grade != 5) {
						result.add(pet);
					}
				}
			}
		}
		return result;
	}

	public final void updatePetMenu() {
		if (houseSelected && isKeyPressed(64)) {
			// The back key leaves the skill view or the action menu first. Only from the grid does
			// it return to state 39.
			if (skillView) {
				skillView = false;
				inMenu = false;
				optionIndex = 0;
				skillCursor = 0;
			} else if (inMenu) {
				skillView = false;
				inMenu = false;
				optionIndex = 0;
				skillCursor = 0;
			} else {
				skillView = false;
				inMenu = false;
				optionIndex = 0;
				skillCursor = 0;
				currentScene = 39;
			}
		} else if (skillView) {
			if (isKeyPressed(64)) {
				skillView = false;
				inMenu = false;
				optionIndex = 0;
				skillCursor = 0;
			} else if (isKeyPressed(513)) {
				// The skill cursor wraps over 0..2.
				if (--skillCursor < 0) {
					skillCursor = 2;
				}
			} else if (isKeyPressed(1026)) {
				if (++skillCursor > 2) {
					skillCursor = 0;
				}
			}
		} else if (inMenu) {
			if (isKeyPressed(64)) {
				skillView = false;
				inMenu = false;
				optionIndex = 0;
				skillCursor = 0;
			} else if (isKeyPressed(260)) {
				if (houseSelected) {
					if (--optionIndex < 0) {
						optionIndex = 2;
					}
				} else {
					if (!((Pet) pets.get(GameCanvas.petCursor)).active) {
						if (--optionIndex < 0) {
							optionIndex = 3;
						}
					} else {
						if (--optionIndex < 0) {
							optionIndex = 2;
						}
					}
				}
			} else if (isKeyPressed(2056)) {
				if (houseSelected) {
					optionIndex = (byte) ((optionIndex + 1) % 3);
				} else {
					if (!((Pet) pets.get(GameCanvas.petCursor)).active) {
						optionIndex = (byte) ((optionIndex + 1) % 4);
					} else {
						optionIndex = (byte) ((optionIndex + 1) % 3);
					}
				}
			} else if (isKeyPressed(176)) {
				if (houseSelected) {
					switch (optionIndex) {
						case 0: {
							skillView = false;
							inMenu = false;
							skillCursor = 0;
							optionIndex = 0;
							if (parentSlot == 0) {
								firstParent = (Pet) houseOptions.get(GameCanvas.petCursor);
								firstParentSprite = createSprite(firstParent.spriteId, 0, false);
							} else {
								secondParent = (Pet) houseOptions.get(GameCanvas.petCursor);
								secondParentSprite = createSprite(secondParent.spriteId, 0, false);
							}
							currentScene = 39;
						}
							break;
						case 1: {
							skillView = true;
							skillCursor = 0;
						}
							break;
						case 2:
						// 取消, the last of the three labels 选择 / 天赋 / 取消, only closes the menu
						// (petCursor indexes houseOptions here, not pets).
						case 3: {
							inMenu = false;
						}
							break;
						default:
							break;
					}
				} else {
					// An inactive pet gets a 4-entry action menu. An active pet or house mode gets
					// 3, matching the cursor wrap above.
					if (!((Pet) pets.get(GameCanvas.petCursor)).active) {
						switch (optionIndex) {
							case 0: {
								// Outside screen state 28 any pet can be made active. In state 28
								// the pet needs hp > 0.
								if (currentScene != 28) {
									// Only one pet is active at a time: all are cleared before the
									// chosen one is set.
									for (int i = 0; i < pets.size; i++) {
										Pet pet;
										if ((pet = (Pet) pets.get(i)).active) {
											pet.active = false;
										}
									}
									((Pet) pets.get(GameCanvas.petCursor)).active = true;
									partnerIndex = GameCanvas.petCursor;
								} else {
									battleEngine.clearStatus(1);
									if (((Pet) pets.get(GameCanvas.petCursor)).hp > 0) {
										for (int i = 0; i < pets.size; i++) {
											Pet pet;
											if ((pet = (Pet) pets.get(i)).active) {
												pet.active = false;
											}
										}
										((Pet) pets.get(GameCanvas.petCursor)).active = true;
										Battle.petChosen = true;
										partnerIndex = GameCanvas.petCursor;
									} else {
										showMessage("血量不足无法出战。");
									}
								}
								skillView = false;
								inMenu = false;
								skillCursor = 0;
								optionIndex = 0;
							}
								break;
							case 1: {
								skillView = true;
								skillCursor = 0;
							}
								break;
							case 2: {
								pets.remove(GameCanvas.petCursor);
							}
							case 3: {
								inMenu = false;
							}
								break;
							default:
								break;
						}
					} else {
						switch (optionIndex) {
							case 0: {
								if (currentScene != 28) {
									for (int i = 0; i < pets.size; i++) {
										Pet pet;
										if ((pet = (Pet) pets.get(i)).active) {
											pet.active = false;
										}
									}
								} else {
									battleEngine.clearStatus(1);
									for (int i = 0; i < pets.size; i++) {
										Pet pet;
										if ((pet = (Pet) pets.get(i)).active) {
											pet.active = false;
										}
									}
									Battle.petChosen = true;
								}
								// -1 records that no pet is active after this one is withdrawn.
								partnerIndex = -1;
								skillView = false;
								inMenu = false;
								skillCursor = 0;
								optionIndex = 0;
							}
								break;
							case 1: {
								skillView = true;
								skillCursor = 0;
							}
								break;
							case 2: {
								inMenu = false;
							}
								break;
							default:
								break;
						}
					}
				}
			}
		} else if (!buyPending) {
			if (isKeyPressed(64)) {
				if (currentScene != 28) {
					enter((byte) 15, 2);
				}
			} else if (isKeyPressed(513)) {
				// Slots form a 5-wide, 45-slot grid; this wraps within the row. From 5 it goes to
				// 4, and since (4+1)/5*5 = 5, adding 5 gives 9, the end of the same row. From 0 it
				// goes to -1, which becomes 4.
				if (--GameCanvas.petCursor < (GameCanvas.petCursor + 1) / 5 * 5) {
					GameCanvas.petCursor += 5;
				}
			} else if (isKeyPressed(1026)) {
				// Moves right and wraps within the row. For 9: (10 % 5) + 9/5*5 = 0 + 5 = 5, the
				// start of that row.
				GameCanvas.petCursor = (byte) ((GameCanvas.petCursor + 1) % 5 + GameCanvas.petCursor / 5 * 5);
			} // 上下左右
			else if (isKeyPressed(260)) {
				// Moves up and wraps to the last row by adding 45. For 2: 2 - 5 = -3, then -3 + 45
				// = 42.
				if ((GameCanvas.petCursor = (byte) (GameCanvas.petCursor - 5)) < 0) {
					GameCanvas.petCursor = (byte) (GameCanvas.petCursor + 45);
				}
			} else if (isKeyPressed(2056)) {
				if ((GameCanvas.petCursor = (byte) (GameCanvas.petCursor + 5)) >= 45) {
					GameCanvas.petCursor = (byte) (GameCanvas.petCursor - 45);
				}
			} // 扩充
			else if (isKeyPressed(176)) {
				if (houseSelected) {
					if (GameCanvas.petCursor < houseOptions.size) {
						inMenu = true;
						optionIndex = 0;
					}
				} else {
					if (GameCanvas.petCursor < pets.size) {
						inMenu = true;
						optionIndex = 0;
					} else if (petCapacity != 45 && GameCanvas.petCursor >= petCapacity) {
						buyPending = true;
						popupLines = wrapText("宠物格不够用？开启5个宠物格，共需500金币。使你获得更大空间。是否现在开启？", GameCanvas.font,
								310, '~');
					}
				}
			}
		} else {
			if (isKeyPressed(64)) {
				buyPending = false;
			} else if (isKeyPressed(176)) {
				// Gold is checked before the deduction, so this path never takes gold below zero.
				if (gold >= 500) {
					petCapacity += 5;
					gold -= 500;
					buyPending = false;
				} else {
					showMessage("金钱不足");
				}
			}
		}
	}

	/**
	 * Maps an unordered pair of kinds in 1..4 to a passiveEffects index, so (1,2) and (2,1) both
	 * give 4. Any other pair gives -1.
	 */
	private static int breedResultIndex(int kind1, int kind2) {
		int index = -1;
		if (kind1 == 1 && kind2 == 2) {
			index = 4;
		} else if (kind1 == 1 && kind2 == 3) {
			index = 6;
		} else if (kind1 == 4 && kind2 == 3) {
			index = 7;
		} else if (kind1 == 2 && kind2 == 3) {
			index = 9;
		} else if (kind1 == 1 && kind2 == 4) {
			index = 8;
		} else if (kind1 == 2 && kind2 == 4) {
			index = 5;
		} else if (kind2 == 1 && kind1 == 2) {
			index = 4;
		} else if (kind2 == 1 && kind1 == 3) {
			index = 6;
		} else if (kind2 == 4 && kind1 == 3) {
			index = 7;
		} else if (kind2 == 2 && kind1 == 3) {
			index = 9;
		} else if (kind2 == 1 && kind1 == 4) {
			index = 8;
		} else if (kind2 == 2 && kind1 == 4) {
			index = 5;
		} else if (kind1 == 2 && kind2 == 2) {
			index = 1;
		} else if (kind1 == 4 && kind2 == 4) {
			index = 3;
		} else if (kind1 == 3 && kind2 == 3) {
			index = 2;
		} else if (kind1 == 1 && kind2 == 1) {
			index = 0;
		}
		return index;
	}

	/*
	 * 用于hero装备改变时
	 */
	private static void changeEquip(Equipment newEquip, Equipment oldEquip) {
		// These hold the current mana and hp, not ratios. They are only clamped down to the new
		// maximums and never raised.
		int currentMana = hero.mana;
		int currentHp = hero.hp;
		// Old bonuses are removed before new ones are added, so an item swapped for itself nets to
		// zero.
		if (oldEquip != null) {
			// 更新魔法
			if (oldEquip.slot == 1) {
				hero.defense = hero.defense - GameCanvas.equipTable[oldEquip.templateId].defense;
				hero.maxMana = hero.maxMana - GameCanvas.equipTable[oldEquip.templateId].magic;
			}
			// 更新攻击
			else if (oldEquip.slot == 0) {
				hero.attack = hero.attack - GameCanvas.equipTable[oldEquip.templateId].attack;
				hero.maxHp = hero.maxHp - GameCanvas.equipTable[oldEquip.templateId].life;
			}
			for (int i = 0; i < equipment.size; i++) {
				Equipment item;
				// Matches by id, so every list entry sharing the id gets its equipped flag
				// changed.
				if (oldEquip.id == (item = (Equipment) equipment.get(i)).id) {
					item.equipped = false;
				}
			}
		}
		if (newEquip != null) {
			// 更新魔法
			if (newEquip.slot == 1) {
				hero.defense = hero.defense + GameCanvas.equipTable[newEquip.templateId].defense;
				hero.maxMana = hero.maxMana + GameCanvas.equipTable[newEquip.templateId].magic;
			}
			// 更新攻击
			else if (newEquip.slot == 0) {
				hero.attack = hero.attack + GameCanvas.equipTable[newEquip.templateId].attack;
				hero.maxHp = hero.maxHp + GameCanvas.equipTable[newEquip.templateId].life;
			}
			for (int i = 0; i < equipment.size; i++) {
				Equipment item;
				if (newEquip.id == (item = (Equipment) equipment.get(i)).id) {
					item.equipped = true;
				}
			}
		}
		if (currentMana > hero.maxMana) {
			hero.mana = hero.maxMana;
		}
		if (currentHp > hero.maxHp) {
			hero.hp = hero.maxHp;
		}
	}

	private void drawMenuScreen(Graphics g) {
		drawPanel(g, 97, 16, 126, 208, 12893869, 0, 6);
		drawFrame(g, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		for (int i = 0; i < GameConstants.menuNames.length; i++) {
			drawThinFrame(g, getCachedImage(60), 119, 50 + i * 27, 80, 25,
					7758410, -1);
			if (systemMenuIndex == i) {
				drawFrame(g, null, 121, 52 + i * 27, 74, 19, 14604995, -1);
				// Entry 1 uses colours 2 (focused) or 12 instead of 13 or 1.
				if (GameConstants.menuNames[i].equals(GameConstants.menuNames[1])) {
					// Labels are centred assuming 15 px per character. A 4-character name gives
					// (320-60)/2+2 = 132.
					drawSmallText(g, GameConstants.menuNames[i], (320 - 15 * GameConstants.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 2);
				} else {
					drawSmallText(g, GameConstants.menuNames[i], (320 - 15 * GameConstants.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 13);
				}
			} else {
				if (GameConstants.menuNames[i].equals(GameConstants.menuNames[1])) {
					drawSmallText(g, GameConstants.menuNames[i], (320 - 15 * GameConstants.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 12);
				} else {
					drawSmallText(g, GameConstants.menuNames[i], (320 - 15 * GameConstants.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 1);
				}
			}
		}
		if (saveDialog) {
			drawFrame(g, null, 0, boxY, 320, boxHeight, 15393994, 16711552);
			drawOutlinedString(g, "是否保存并替换原有存档？",
					(320 - GameCanvas.font.stringWidth("是否保存并替换原有存档？")) / 2, GameCanvas.dialogTextY);
		}
		if (exitDialog) {
			drawFrame(g, null, 0, boxY, 320, boxHeight, 15393994, 16711552);
			drawOutlinedString(g, "是否返回主菜单?", (320 - GameCanvas.font.stringWidth("是否返回主菜单?")) / 2,
					GameCanvas.dialogTextY);
		}
	}

	private static void drawImageClipped(Graphics g, Image img, int x, int y, int regionX, int regionY, int regionWidth,
			int regionHeight) {
		g.setClip(x, y, regionWidth, regionHeight);
		g.drawImage(img, x - regionX, y - regionY, 0);
		// Resets the clip to the full 320x240 screen rather than restoring any earlier clip.
		g.setClip(0, 0, 320, 240);
	}

	private void handleMenuInput() {
		if (saveDialog || exitDialog) {
			if (isKeyPressed(64)) {
				saveDialog = exitDialog = false;
			} else if (isKeyPressed(176)) {
				// State is cleared before entering state 4 and resetting the game.
				if (exitDialog) {
					hero = null;
					armor = weapon = null;
					riding = false;
					mountChanged = false;
					savedPlayerFacing = -1;
					mountType = 4;
					confirmDialog = exitDialog = false;
					enter((byte) 4, 7);
					resetGame();
				}
				if (saveDialog) {
					saveGame();
					showSubtitle("保存成功");
					saveDialog = false;
					enter((byte) 10, 2);
				}
			}
		} else if (isKeyPressed(260)) {
			// Moving up from the first entry wraps to the last one.
			if (--systemMenuIndex < 0) {
				systemMenuIndex = systemMenuCount - 1;
			}
		} else {
			if (isKeyPressed(2056)) {
				systemMenuIndex = (byte) ((systemMenuIndex + 1) % systemMenuCount);
			} else {
				if (isKeyPressed(176)) {
					// The menu has 5, 4, 4 or 3 entries depending on billingDisabled and settingsEnabled.
					// systemMenuCount must match the case that applies, or the cursor wrap reaches
					// missing entries.
					if (!billingDisabled) {
						if (settingsEnabled) {
							switch (systemMenuIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									GameCanvas.modeCursor = 0;
									enter((byte) 30, 4);
								}
									break;
								case 2: {
									enter((byte) 7, 4);
								}
									break;
								case 3: {
									enter((byte) 6, 4);
								}
									break;
								case 4: {
									exitDialog = true;
								}
									break;
								default:
									break;
							}
						} else {
							switch (systemMenuIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									GameCanvas.modeCursor = 0;
									enter((byte) 30, 4);
								}
									break;
								case 2: {
									enter((byte) 6, 4);
								}
									break;
								case 3: {
									exitDialog = true;
								}
									break;
								default:
									break;
							}
						}
					} else {
						if (settingsEnabled) {
							switch (systemMenuIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									enter((byte) 7, 4);
								}
									break;
								case 2: {
									enter((byte) 6, 4);
								}
									break;
								case 3: {
									exitDialog = true;
								}
									break;
								default:
									break;
							}
						} else {
							switch (systemMenuIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									enter((byte) 6, 4);
								}
									break;
								case 2: {
									exitDialog = true;
								}
									break;
								default:
									break;
							}
						}
					}
				}
				else if (isKeyPressed(64)) {
					enter((byte) 10, 2);
				}
			}
		}
	}

	private void drawIntro(Graphics g) {
		introFrames++;
		// Frames 1 to 29 show the first image and 30 to 59 the second. Frame 60 is blank white,
		// and the next call leaves the intro.
		if (introFrames > 60) {
			enter((byte) 2, 6);
			return;
		}
		fillScreen(g, 16748544);
		if (introFrames < 30) {
			// (160, 120) centres the image on the 320x240 screen.
			g.drawImage(GameCanvas.getCachedImage(93), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			if (introFrames < 60) {
				fillScreen(g, 16777215);
				g.drawImage(getCachedImage(49), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				fillScreen(g, 16777215);
			}
		}
	}

	public final void run() {
		while (!quitRequested) {
			try {
				updateKeyState();
				updateState();
				// The time is taken after input and state updates, so only painting counts toward
				// the frame budget.
				frameStart = System.currentTimeMillis();
				if (switchingScene) {
					updateScene();
				} else {
					repaint();
					serviceRepaints();
					long currentTime = System.currentTimeMillis();
					// Frame pacing: with targetFps 20 a frame gets 50 ms, and if painting took 30
					// ms the thread sleeps 20 ms.
					long frameTime = 1000L / GameCanvas.targetFps;
					long elapsed;
					if (frameTime > (elapsed = (currentTime - GameCanvas.frameStart))) {
						try {
							Thread.sleep(frameTime - elapsed);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				}
			} catch (Exception exception2) {
				exception2.printStackTrace();
			}
		}
		// Music stops before the midlet quits.
		stopMusic(GameCanvas.currentMusic, true);
		game.exitGame();
	}

	private static void drawScrollingImage(Graphics g, Image img, int x, int y) {
		if (animPos < animHeight) {
			animPos++;
			// The pre-decrement draws strips animSteps-2 down to 0. With animSteps 3, that is i =
			// 1 and i = 0.
			for (int i = animSteps - 1; --i >= 0;) {
				// Each strip is clipped to animPos rows, so the image unrolls one row per frame.
				drawImageClipped(g, img, x, y + i * animHeight, 0, i * animHeight, img.getWidth(), animPos);
			}
		} else {
			// -1 marks the animation finished. The full image is drawn from then on.
			animFrame = -1;
			g.drawImage(img, x, y, 0);
		}
	}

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
                    && purchases[1] == 0) {
                if (menu.load(1, shopDescriptions[1], 2, 0, true, false, 1)) {
                    menu.start(menu);
                }
                return;
            }
        } else if (Integer.parseInt(appMode) == 1) {
            if (progress[4] == progress[1]
                    && purchases[1] == 0) {
                if (menu.load(1, "\u65b0\u5947\u7684\u5192\u9669\u5df2\u7ecf\u5f00\u59cb\uff0c\u6355\u6349\u5404\u79cd\u5ba0\u7269\uff0c\u9a6f\u670d\u5f3a\u5927\u5750\u9a91\uff0c\u6210\u4e3a\u771f\u6b63\u7684\u9a6f\u9f99\u5e08\uff0c\u5728\u77f3\u5668\u65f6\u4ee3\u4eab\u53d7\u65e0\u9650\u4e50\u8da3\u5427\uff01\u53e6\u8d60\u90015\u4e2a\u9ad8\u7ea7\u6355\u5ba0\u7f51\u3002\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67614\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u65e0\u9700\u518d\u4ed8\u8d39\u3002", 1, 0, true, false, 1)) {
                    menu.start(menu);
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
                    showPopup(loadString(instruction[1]) // title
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
                    if (messageDone) {
                        closeMessage();

                        advanceCommand();
                    }
                    break;

                case 1:
                    if (!subtitleDone) {
                        break;
                    }
                    hideSubtitle();
                    advanceCommand();
                    break;

                case 2:
                    if (scrollDone) {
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
                    showBanner(sceneNames[mapId]);
                }
                commandPending = false;
            } else if (wipeDone) {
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
                    if (!fadeDone) {
                        break;
                    }
                    stopFade();
                    advanceCommand();
                    break;

                case 1:
                    if (!effectDone) {
                        break;
                    }
                    stopEffect();
                    advanceCommand();
                    break;

                case 2:
                    if (!flashDone) {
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
            // old markerX and markerY.
            advanceCommand();
            markerX = instruction[1];
            markerY = instruction[2];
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
                short musicId = instruction[1];

                if (instruction[2] == 0) { // play
                    stopCurrentMusic();

                    playMusic(musicId, -1);
                } else { // stop
                    stopCurrentMusic();
                }
            }
            advanceCommand();
            break;

        case 13:
            targetSprite = findSpriteById(instruction[1]); // sprite id

            // Sprite ids -1 and 4 fall back to the player. This test needs findSpriteById to
            // return a sprite rather than null.
            if (targetSprite.id == -1
                    || targetSprite.id == 4) {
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
                Sprite cameraTarget;
                if ((cameraTarget = findSpriteById(instruction[1])).id == -1
                        || cameraTarget.id == 4) {
                    cameraTarget = player;
                }
                setCameraTarget(cameraTarget, instruction[2] == 1);

                commandPending = false;
                mapDirty = true;
            } else { // (Waited)
                if (!cameraArrived) {
                    break;
                }
                advanceCommand();
            }
            break;

        case 15:
            targetSprite = findSpriteById(instruction[1]);

            if (targetSprite.id == -1
                    || targetSprite.id == 4) {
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
            Sprite positionedSprite;
            if ((positionedSprite = findSpriteById(instruction[1])).id == -1 // sprite id
                    || positionedSprite.id == 4) {
                positionedSprite = player;

            }
            if (commandPending) { // First run of this command: start it
                positionedSprite.x = instruction[2]; // x
                positionedSprite.y = instruction[3]; // y

                // Keeps baseY equal to the new y.
                positionedSprite.baseY = positionedSprite.y;
                commandPending = false; // Start it waiting
            } else { // (Waited)
                advanceCommand();
            }
            break;

        case 17:
            if (commandPending) { // First run of this command: start it
                dragSprite = findSpriteById(instruction[1]); // sprite id

                if (dragSprite.id == -1
                        || dragSprite.id == 4) {
                    dragSprite = player;

                }
                dragTargetX = instruction[2]; // x
                dragTargetY = instruction[3]; // y

                // Turn the sprite towards the point
                dragSprite.facing = getDirection(dragTargetX, dragTargetY, dragSprite);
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

                if (targetSprite.id == -1
                        || targetSprite.id == 4) {
                    targetSprite = player;

                }
                // Cleared first so that the wait below ends only when flag 16 is set again for the
                // new action.
                targetSprite.animator.setFlag(16, false);

                targetSprite.animator.setAction(instruction[2]
                        , true);
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (targetSprite.animator.hasFlag(16)) {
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
                    // mountChanged is set only when the riding state actually changes. If the state was
                    // already as requested, the next call advances at once. Otherwise the command
                    // waits until mountChanged is cleared elsewhere.
                    if (!riding) {
                        break;
                    }
                    riding = false;

                    mountChanged = true;
                    break;

                case 1:
                    if (riding) {
                        break;
                    }
                    riding = true;

                    mountChanged = true;
                    break;
                }
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (mountChanged) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 20:
            if (commandPending) { // First run of this command: start it
                showSaveConfirm();

                commandPending = false; // Start it waiting
            } else { // (Waited)
                // Waits while saveConfirmOn is set.
                if (saveConfirmOn) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 21:
            // This returns without advancing, so the script remains on this entry.
            getInstance().enter((byte) 13, 6);
            return;

        case 22:
            if (commandPending) { // First run of this command: start it
                showHint(instruction[1]
                        , instruction[2] == 0
                        , loadString(instruction[3]) // hint
                );
                commandPending = false; // Start it waiting
            } else { // (Waited)
                if (!hintDone) {
                    break;
                }

                advanceCommand();
            }
            break;

        case 23:
            // Advancing first means that following commands which finish at once run before the
            // state below is stored.
            advanceCommand();

            savedMountType = mountType;
            tutorial = false;

            // Save current positions
            spawnX = player.x;
            spawnY = player.y;
            // Both arrays are sized by entityCount, so sprites must hold at least that many
            // entries.
            posX = new int[entityCount];
            posY = new int[entityCount];
            for (int i = 0; i < entityCount; ++i) {
                posX[i] = sprites[i].x;
                posY[i] = sprites[i].baseY;
            }
            savedPlayerFacing = player.getFacing();

            battleSceneIndex = instruction[1];
            battleType = instruction[2];

            // Initialize enemies
            enemyCount = instruction[3]; // count
            // X values come from entries 4 onward and Y values from entries 6 onward, so count
            // must be at most 2. With count 2, X uses 4 and 5 and Y uses 6 and 7. With count 3,
            // entry 6 would be read as both the last X and the first Y.
            enemyIds = new int[instruction[3]];
            enemyLevels = new int[instruction[3]];
            for (int i = 0; i < enemyIds.length; ++i) {
                enemyIds[i] = instruction[4 + i];
            }
            for (int i = 0; i < enemyLevels.length; ++i) {
                enemyLevels[i] = instruction[6 + i];
            }

            // While animating, rewards are granted directly and the change to state 28 is skipped.
            if (animating) {
                grantRewards();
                return;
            }
            if (battleType == 0) {
                player.companion.setFlag(16, true);
            }
            Main.canvas.enter((byte) 28, 7);
            return;

        case 24:
            advanceCommand();

            savedMountType = mountType;
            tutorial = true;

            // Save current positions
            spawnX = player.x;
            spawnY = player.y;
            posX = new int[entityCount];
            posY = new int[entityCount];
            for (int i = 0; i < entityCount; ++i) {
                posX[i] = sprites[i].x;
                posY[i] = sprites[i].baseY;
            }
            savedPlayerFacing = player.getFacing();

            battleSceneIndex = instruction[1];
            battleType = instruction[2];

            // Initialize enemies
            enemyCount = instruction[3]; // count
            enemyIds = new int[instruction[3]];
            enemyLevels = new int[instruction[3]];
            for (int i = 0; i < enemyIds.length; ++i) {
                enemyIds[i] = instruction[4 + i];
            }
            for (int i = 0; i < enemyLevels.length; ++i) {
                enemyLevels[i] = instruction[6 + i];
            }
            // This variant also reads entries 8 to 14, so its command needs at least 15 shorts.
            tutorialPrompt = loadString(instruction[8]);
            tutorialCommand = instruction[9];
            tutorialCommandHint = loadString(instruction[10]);
            tutorialHint = loadString(instruction[11]);
            tutorialTarget = instruction[12];
            tutorialTargetHint = loadString(instruction[13]);
            tutorialDoneHint = loadString(instruction[14]);
            Main.canvas.enter((byte) 28, 7);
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
            if (pets.size == petCapacity) {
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
            addMount(instruction[1], true);

            advanceCommand();
            break;

        case 29:
            if (commandPending) {
                switch (instruction[1]) {
                case 0:
                    mountType = 4;
                    break;

                case 1:
                    mountType = 7;
                    break;

                case 2:
                    mountType = 8;
                    break;

                case 3:
                    mountType = 9;
                    break;

                case 4:
                    mountType = 10;
                    break;
                }

                // mountType 4 only unequips. Other types unequip everything and then equip each mount
                // whose type matches. Values of instruction[1] outside 0 to 4 keep the previous
                // mountType.
                if (mountType != 4) {
                    // Unequip all, then equip the matching mount
                    for (int i = 0; i < mounts.size; ++i) {
                        Mount mount;
                        if ((mount = (Mount) mounts.get(i)).equipped) {
                            mount.equipped = false;
                        }
                    }

                    for (int i = 0; i < mounts.size; ++i) {
                        Mount mount = (Mount) mounts.get(i);
                        if (mountType == (byte) mount.type) {
                            mountType = (byte) mount.type;
                            mount.equipped = true;
                        }
                    }
                } else {
                    for (int i = 0; i < mounts.size; ++i) {
                        Mount mount;
                        if ((mount = (Mount) mounts.get(i)).equipped) {
                            mount.equipped = false;
                        }
                    }
                }
                // Appearance is rebuilt only when the chosen mountType differs from the player's id.
                if (mountType != player.id) {
                    Sprite.updateAppearance();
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
            } else if (subtitleDone) {
                hideSubtitle();
                advanceCommand();
            }
            break;

        case 31:
            if (commandPending) {
                addEquipment(instruction[1], true);
                commandPending = false;
            } else if (subtitleDone) {
                hideSubtitle();
                advanceCommand();
            }
            break;

        case 32:
            if (commandPending) {
                getInstance().loadTradeScene(instruction[1]);
                commandPending = false;
            } else if (tradeDone) {
                advanceCommand();
            }
            break;

        case 33:
            advanceCommand();
            break;

        case 34:
            advanceCommand();

            Sprite sprite;
            if ((sprite = findSpriteById(instruction[2])).id == -1
                    || sprite.id == 4) {
                sprite = player;

            }
            if (instruction[1] == 0) {
                sprite.buffered = true;
                // Example: instruction[3] of 10 and instruction[4] of 5 give bufferLimit 15 and
                // bufferOffset 5.
                sprite.bufferLimit = instruction[3] + instruction[4];
                try {
                    backgroundImage = Image.createImage(sprite.width, sprite.height);
                    graphics = backgroundImage.getGraphics();
                    offscreen = new OffscreenBuffer(backgroundImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sprite.bufferOffset = instruction[4];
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
                sprite.buffered = false;
            }
            break;

        case 35:
            advanceCommand();
            overlaySprite = createSprite(instruction[1], 0, false);
            overlaySprite.setAction(instruction[2], true);
            frameCount = instruction[3];

            // The pet sprite is placed at the fixed point 160, 120.
            overlaySprite.x = 160;
            overlaySprite.y = 120;

            frameTick = 0;
            busy = true;
            break;

        case 36:
            advanceCommand();

            if (instruction[1] == 0) {
                cutsceneOn = true;
            } else {
                cutsceneOn = false;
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
                short slot = instruction[1];
                short operation = instruction[2];
                int dataType = instruction[3];

                switch (dataType) {
                case 0:
                    // Same arithmetic as flow-control opcode 0, followed by a popup whose text
                    // comes from instruction[6].
                    progress[slot] = compute(progress[slot], operation, instruction[4]);
                    break;

                case 1:
                    progress[slot] = compute(progress[slot], operation, progress[instruction[5]]);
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
    private static int parseScripts(int offset) {

        // An offset of 0 parses nothing and returns 1, and scripts keeps its previous contents.
        if (offset == 0) {
            return offset + 1;
        }
        // Layout: a count byte, then for each script a big-endian id and a command count, then for
        // each command an opcode byte, a parameter count byte and that many big-endian shorts.
        // Example: a parameter count of 3 gives a 4-short command and uses 2 + 6 bytes.
        scriptCount = readByte(sceneData, offset);
        ++offset;

        scripts = new short[scriptCount][][];
        scriptIds = new short[scriptCount];
        for (int global = 0; global < scripts.length; ++global) {
            scriptIds[global] = readBigEndianShort(sceneData, offset);
            offset += 2;

            // This local shadows the static progress array inside the loop.
            short progress = readBigEndianShort(sceneData, offset);    // Get command count of global
            offset += 2;  // readShort

            scripts[global] = new short[progress][];
            for (int j = 0; j < progress; ++j) {
                byte opcode = readByte(sceneData, offset);    // Get command opcode
                ++offset;  // readByte

                int length = readByte(sceneData, offset) + 1;    // Get command length
                ++offset;  // readByte

                scripts[global][j] = new short[length];

                // Set fields
                scripts[global][j][0] = opcode;
                for (int k = 1; k < length; ++k) {
                    scripts[global][j][k] = readBigEndianShort(sceneData, offset);    // Get command parameters
                    offset += 2;  // readShort
                }
            }
        }
        return offset;
    }

    /**
     * <code>globalIndex</code> is index of {@link #scripts}, not real id.
     * <code>targetIndex</code> is passed to {@link #findSpriteById(int)}.
     */
    public static void startScript(int globalIndex, int targetIndex) {
        // globalIndex must be below scriptCount, and the script must hold at least one entry,
        // because updateScript reads entry 0 without a bounds check.
        scriptRunning = true;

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
        scriptRunning = false;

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
        if (!scriptRunning) { // Not running; do nothing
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
        // advancing, so the script holds on the same entry each update until purchases[1] is nonzero
        // or progress[4] no longer equals progress[1].
        if (BillingConfig.getFeeMode() == 0) {
            if (progress[4] == progress[1]
                    && purchases[1] == 0) {
                if (menu.load(1, shopDescriptions[1], 2, 0, true, false, 1)) {
                    menu.start(menu);
                }
                return;
            }
        } else if (BillingConfig.getFeeMode() == 1) {
            if (progress[4] == progress[1]
                    && purchases[1] == 0) {
                if (menu.load(1, "\u65b0\u5947\u7684\u5192\u9669\u5df2\u7ecf\u5f00\u59cb\uff0c\u6355\u6349\u5404\u79cd\u5ba0\u7269\uff0c\u9a6f\u670d\u5f3a\u5927\u5750\u9a91\uff0c\u6210\u4e3a\u771f\u6b63\u7684\u9a6f\u9f99\u5e08\uff0c\u5728\u77f3\u5668\u65f6\u4ee3\u4eab\u53d7\u65e0\u9650\u4e50\u8da3\u5427\uff01\u53e6\u8d60\u90015\u4e2a\u9ad8\u7ea7\u6355\u5ba0\u7f51\u3002\u53ea\u9700\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c\u6bcf\u67614\u5143\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u8d2d\u4e70\u6210\u529f\u540e\uff0c\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u65e0\u9700\u518d\u4ed8\u8d39\u3002", 1, 0, true, false, 1)) {
                    menu.start(menu);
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
                short slot = instruction[1];

                short operation = instruction[2];

                switch (instruction[3]) {
                // instruction[3] selects the operand source. Any other value leaves the slot
                // unchanged, but the script still advances.
                case 0: // operand given in the command
                    progress[slot] =
                            compute(progress[slot]
                                    , operation
                                    , instruction[4]
                            );
                    break;

                case 1: // operand taken from another progress slot
                    progress[slot] =
                            compute(progress[slot]
                                    , operation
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
                short relation = instruction[2];

                switch (instruction[3]) {
                case 0: // operand given in the command
                    isConditionTrue = compare(
                            progress[instruction[1]]
                            , relation
                            , instruction[4]
                    );
                    break;

                case 1: // operand taken from another progress slot
                    isConditionTrue = compare(
                            progress[instruction[1]]
                            , relation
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

    /*隐藏游戏主画面画布*/
    public final void hideNotify() {
        backgrounded = true;
        // The paused flag makes resetKeys run only once across repeated hides until it is cleared.
        // Music is stopped on every hide.
        if (!paused) {
            paused = true;
            resetKeys();
        }
        stopMusic(currentMusic, false);
    }

    /*显示游戏主画面画布*/
    public final void showNotify() {
        backgrounded = false;
    }

    /**
     * 开始切换场景
     */
    public final void enter(byte scene, int flags) {
        resetKeys();
        this.enterFlags = flags;
        if ((flags & 8) != 0) {
            stopCurrentMusic();
        }
        introFrames = 0;
        nextScene = scene;
        // previousScene must be captured here, before currentScene changes, because updateScene
        // passes it to exitScene.
        previousScene = currentScene;
        animated = (flags & 1) != 0;
        initScene();
    }

    private void initScene() {
        this.entered = false;
        // 打开加载动画
        this.switchingScene = true;
        this.animProgress = 0;
        this.animStep = 1;
        if (this.animated) {
            this.loadingWidget = createSprite(lastHeroKind, 0, false);
            this.loadingWidget.setAction(7, true);
            // The tip text is wrapped to 310 px, with '^' as the line break marker. This leaves a
            // margin, since lines are drawn from x = 5.
            this.loadingLines = wrapText(GameConstants.tipTexts[randomInRange(0, 0, GameConstants.tipTexts.length)], font, 310, '^');
            new Thread() {
                private final GameCanvas canvas;

                {
                    this.canvas = GameCanvas.this;
                }

                // This background loop drives the loading widget's x position (animProgress) and
                // repaints every 30 ms. It runs alongside updateScene, which reads the same fields
                // from the paint path.
                public final void run() {
                    while (this.canvas.animProgress != 336) {
                        this.canvas.animProgress += this.canvas.animStep;
                        if (this.canvas.entered) {
                            if (!this.canvas.animated) {
                                this.canvas.animProgress = 336;
                            } else {
                                // Once the new scene is loaded, the step jumps from 1 to the cap
                                // of 10 (1 + 10 = 11, clamped). This lets the widget finish its
                                // 336-pixel run in about 34 more frames.
                                this.canvas.animStep += 10;
                                if (this.canvas.animStep > 10) {
                                    this.canvas.animStep = 10;
                                }
                            }
                        }
                        // The clamp is needed because the loop only stops when animProgress equals
                        // 336 exactly. If a 10-pixel step overshot to, say, 340, the thread would
                        // never end.
                        if (this.canvas.animProgress > 336) {
                            this.canvas.animProgress = 336;
                        }
                        try {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void clearWidget() {
        this.loadingWidget = null;
    }

    /**
     * 执行场景切换并在动画结束后收尾
     */
    private void updateScene() {
        // The entered flag makes exitScene and loadScene run only once per switch, even though
        // updateScene is called on every frame while switchingScene is set.
        if (!this.entered) {
            if ((this.enterFlags & 2) != 0) {
                exitScene(this.previousScene);
            }
            if ((this.enterFlags & 4) != 0) {
                loadScene(nextScene);
            }
            if (!this.animated) {
                this.animProgress = 334;
            }
            this.entered = true;
        }
        // This runs once loading has happened and the widget has reached 336, or at once when the
        // switch is not animated. Only then does currentScene take the new value.
        if (this.entered && this.animProgress >= 336 || !this.animated) {
            // 关闭加载动画
            this.switchingScene = false;
            resetKeys();
            currentScene = nextScene;
            this.animProgress = 336;
            // Setting the progress to exactly 336 keeps the loading thread's loop condition, which
            // tests for equality, satisfied once the switch is done.
            resetWipe();
            clearWidget();
            if ((this.enterFlags & 16) != 0) {
                playMusic(currentMusic, musicLoopCount);
            }
        }
    }

    /**
     * 绘制切换动画
     */
    private void drawLoading(Graphics graphics) {
        if (!this.animated) {
            return;
        }
        fillScreen(graphics, 0);
        this.loadingWidget.drawAt(graphics, this.animProgress, 190, false, false, false);
        this.loadingWidget.nextFrame();
        for (int i = 0; i < this.loadingLines.length; i++) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.loadingLines[i], 5, 20 + i * lineHeight, 0);
        }
    }

    private static void showDialog(String text, boolean dimBg, boolean autoClose, Image image) {
        dialogLines = wrapText(text, font, 320, '^');
        dialogHeight = dialogLines.length * lineHeight;
        if (nextScene != 6 && nextScene != 5) {
            dialogY = 240;
        } else {
            dialogY = 240;
        }
        dialogTimer = 0;
        dialogDimBg = dimBg;
        dialogImage = image;
        dialogAutoClose = autoClose;
    }

    private static void scrollDialog() {
        // 对话框滚动
        if (currentScene == 6 || currentScene == 5) {
            // While key 260 is held, the text moves back down 8 px per frame, but only while
            // dialogY is below 40.
            if (isKeyHeld(260)) {
                if (dialogY < 40) {
                    dialogY += 8;
                }
                return;
            }
            if (isKeyHeld(2056)) {
                dialogY -= 8;
                // dialogY + dialogHeight < 0 means the whole text has scrolled off the top, so it
                // restarts from the bottom edge at 240.
                if (dialogY + dialogHeight + 240 < 240) {
                    dialogY = 240;
                }
                return;
            }
            if (dialogY + dialogHeight + 240 < 240) {
                dialogY = 240;
                return;
            }
            dialogY -= 4;
            return;
        }
        // The bottom edge is measured before the 2-pixel move. Once the text has fully risen above
        // 240, the move is undone and the text holds in place.
        int bottom = dialogY + dialogHeight;
        dialogY -= 2;
        if (bottom < 240) {
            dialogY += 2;
            // Auto-close fires on the 42nd call at rest, when the timer value 41 passes the > 40
            // test.
            if (dialogAutoClose && dialogTimer++ > 40) {
                closeDialog();
            }
        }
    }

    private static void closeDialog() {
        dialogLines = null;
        removeCachedImage(dialogImage);
        dialogImage = null;
    }

    private static void drawDialog(Graphics graphics) {
        if (dialogDimBg) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }
        if (dialogImage != null) {
            graphics.drawImage(dialogImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
        }
        // dialogLines must be non-null here; closeDialog clears it.
        for (int i = 0; i < dialogLines.length; i++) {
            graphics.setColor(dialogDimBg ? 0xFFFFFF : 0);
            graphics.drawString(dialogLines[i], 160, i * lineHeight + dialogY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 显示描述信息框与调出动画状态初始化
    public static void showPopup(String title, String message, int iconIndex) {
        // iconIds is indexed from iconIndex - 1, so 0 means no icon. In that case messageIcon
        // keeps whatever value it already had.
        if (iconIndex != 0) {
            messageIcon = getCachedImage(iconIds[iconIndex - 1]);
        }
        if (player != null && player.getAction() >= 4) {
            player.setAction(player.getAction() - 4, true);
        }
        slideOffset = 0;
        slideMode = randomInRange(0, 1, 2);
        slideDone = false;
        if (messageIcon != null) {
            animFrame = 1;
            animHeight = 6;
            // The icon is stepped in 6-pixel bands, so a 60-pixel-high icon gives 10 steps.
            animSteps = messageIcon.getHeight() / 6;
            animPos = 0;
            iconPos = 0;
            iconTick = 0;
            iconStep = 1;
        }

        messageActive = true;
        messageDone = false;
        messageTitle = title;
        messageIconIndex = iconIndex;
        titleBoxWidth = charWidth * title.length() + 20;
        // This centers the title inside a box that starts at x = 5. For example, with charWidth
        // 12, 4 characters and a string width of 48, the box is 68 wide and titleX is 5 + 10 = 15.
        titleX = 5 + (titleBoxWidth - font.stringWidth(title)) / 2;
        messageParts = new String[4];
        messageChars = new char[2][];
        pageIndex = 0;
        pageEnd = 0;
        lastPage = false;
        splitTextPages(message);
        loadNextPageChunk();

        // messageParts is newly allocated just above, so splitTextPages must fill index 2 with a
        // non-null string. If it is empty, palette keeps its previous contents.
        if (!messageParts[2].equals("")) {
            palette = new int[messageParts[2].length() / 8];
            for (int j = 0; j < palette.length; j++) {
                // Each 8-character group makes one palette entry: its first two characters are
                // skipped, and the last six are parsed as hex. A 16-character string gives 2
                // entries.
                palette[j] = Integer.parseInt(messageParts[2].substring(j * 8 + 2, (j + 1) * 8), 16);
            }
        }
        resetKeys();
    }

    private static void closeMessage() {
        messageActive = false;
        messageDone = true;
        messageTitle = null;
        messageIcon = null;
        // This releases the same cached image showPopup fetched. It must run before
        // messageIconIndex is overwritten by the next message.
        if (messageIconIndex != 0) {
            clearCachedImage(iconIds[messageIconIndex - 1]);
        }
        messageParts = null;
        messageChars = (char[][]) null;
        messageColors = null;
    }

    /*---绘图函数-----*/

    // 填充矩形：不透明色直接填充，半透明色用 RGB 图像绘制
    public static final void fillAlphaRect(Graphics graphics, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }

        if ((color & 0xFF000000) == 0xFF000000) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
            return;
        }
        // A fully transparent color (alpha 0) draws nothing. Any partial alpha is blended by
        // drawing an RGB image made with processAlpha set to true (the emulator's drawRGB copies
        // the pixels without blending).
        if ((color & 0xFF000000) != 0) {
            int[] buffer = new int[w * h];
            buffer[0] = color;
            int chunk;
            // Each pass copies the already-filled prefix onto the next stretch, so the filled
            // length doubles each time. With w*h = 10, the copies are 1, 2, 4 and then 2 pixels.
            for (int i = 1; i < buffer.length; i += chunk) {
                chunk = i;
                if (i + chunk > buffer.length) {
                    chunk = buffer.length - i;
                }
                System.arraycopy(buffer, 0, buffer, i, chunk);
            }
            graphics.drawImage(Image.createRGBImage(buffer, w, h, true), x, y, 0);
        }
    }

    // 带四角装饰的三线边框
    public static void drawFrame(Graphics graphics, Image image, int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        if (borderColor != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
            graphics.setColor(0x171402);
            graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (image != null) {
            // Each corner uses the image's top-left quarter. The right and bottom corners are
            // offset by half the image size so they end at the frame edge, with the bottom ones
            // shifted down 1 px.
            drawSpriteFrame(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 1, image, (x + w) - (image.getWidth() / 2), y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 2, image, x, ((y + h) + 1) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 3, image, (x + w) - (image.getWidth() / 2), ((y + h) + 1) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    // 带四角装饰的双线边框
    private static void drawThinFrame(Graphics graphics, Image image, int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        if (borderColor != -1) {
            graphics.setColor(0);
            graphics.drawRect(x, y, w - 1, h - 1);
            graphics.setColor(borderColor);
            graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
        drawSpriteFrame(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawSpriteFrame(graphics, 1, image, (x + w) - (image.getWidth() / 2), y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawSpriteFrame(graphics, 2, image, x, (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawSpriteFrame(graphics, 3, image, (x + w) - (image.getWidth() / 2), (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
    }

    // 带花边和角饰的面板
    public static void drawPanel(Graphics graphics, int x, int y, int w, int h, int fillColor, int borderColor, int offset) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xDEDAC3);
        graphics.fillRect(x + 6, y + 6, w - 12, h - 12);
        if (borderColor != -1) {
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, w - 1, h - 1);
        }
        int tileCount = 6;
        // The number of middle border tiles grows with panel width: 6 up to 126, 10 up to 176, 15
        // up to 240, and 25 beyond that.
        if (w > 126) {
            tileCount = 10;
            if (w > 176) {
                tileCount = 15;
                if (w > 240) {
                    tileCount = 25;
                }
            }
        }
        drawBottomBorder(graphics, getCachedImage(87), getCachedImage(111), x + 4, (y + h) - 7 - 2, tileCount);
        drawTopBorder(graphics, getCachedImage(87), getCachedImage(111), x + 4, y + 2, tileCount);
        fillRect(graphics, x + 4, y + 5, 2, h - 10, 0x543B1D);
        fillRect(graphics, (x + w) - 7, y + 5, 2, h - 10, 0x543B1D);
        drawSpriteFrame(graphics, 0, getCachedImage(53), x + 1, y + 2, 0, 0, 7, 7);
        drawSpriteFrame(graphics, 1, getCachedImage(53), (x - 2) + w - 7, y + 2, 0, 0, 7, 7);
        drawSpriteFrame(graphics, 2, getCachedImage(53), x + 1, (y - 2) + h - 7, 0, 0, 7, 7);
        drawSpriteFrame(graphics, 3, getCachedImage(53), (x - 2) + w - 7, (y - 2) + h - 7, 0, 0, 7, 7);
    }

    private static void fillRect(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * The border is a left cap, then tileCount middle tiles, then a closing cap placed right after the
     * last tile. The whole run starts 5 px right of startX.
     */
    private static void drawBottomBorder(Graphics graphics, Image capImage, Image tileImage, int startX, int y, int tileCount) {
        int x = startX + 5;
        drawSpriteFrame(graphics, 0, capImage, x, y, 0, 0, capImage.getWidth(), capImage.getHeight());
        for (int i = 0; i < tileCount; i++) {
            drawSpriteFrame(graphics, 0, tileImage, x + capImage.getWidth() + (i * tileImage.getWidth()), y, 0, 0, tileImage.getWidth(), tileImage.getHeight());
        }
        drawSpriteFrame(graphics, 0, capImage, x + capImage.getWidth() + (tileCount * tileImage.getWidth()), y, 2, 0, capImage.getWidth(), capImage.getHeight());
    }

    private static void drawTopBorder(Graphics graphics, Image capImage, Image tileImage, int startX, int y, int tileCount) {
        int x = startX + 5;
        drawSpriteFrame(graphics, 0, capImage, x, y, 1, 0, capImage.getWidth(), capImage.getHeight());
        for (int i = 0; i < tileCount; i++) {
            drawSpriteFrame(graphics, 0, tileImage, x + capImage.getWidth() + (i * tileImage.getWidth()), y, 3, 0, tileImage.getWidth(), tileImage.getHeight());
        }
        drawSpriteFrame(graphics, 0, capImage, x + capImage.getWidth() + (tileCount * tileImage.getWidth()), y, 3, 0, capImage.getWidth(), capImage.getHeight());
    }

    public static void drawBox(Graphics graphics, Image image, int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, w - 1, h - 1);
        if (borderColor != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
            graphics.setColor(0x171402);
            graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (image != null) {
            drawSpriteFrame(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 1, image, (x + w) - (image.getWidth() / 2), y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 2, image, x, (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 3, image, (x + w) - (image.getWidth() / 2), (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    private static void drawButton(Graphics graphics, Image image, int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        if (borderColor != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(x, y, w, h);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(0x171402);
            graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        }
        if (image != null) {
            drawSpriteFrame(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 1, image, (x + w) - (image.getWidth() / 2), y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 2, image, x, (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawSpriteFrame(graphics, 3, image, (x + w) - (image.getWidth() / 2), (y + h) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    private static void drawMessage(Graphics graphics, boolean slideIn) {
        if (!messageActive) {
            return;
        }
        if (slideIn) {
            if (slideMode == 0) {
                // In mode 0 the panel widens 40 px per frame, so 320 px takes 8 frames. In mode 1
                // it grows upward from the bottom edge by 10 px per frame until it reaches
                // panelHeight.
                fillAlphaRect(graphics, 0, panelY, slideOffset, panelHeight, 0x500C5AFA);
                if (slideOffset < 320) {
                    slideOffset += 40;
                } else if (slideOffset >= 320) {
                    slideDone = true;
                }
            } else if (slideMode == 1) {
                fillAlphaRect(graphics, 0, 240 - slideOffset, 320, slideOffset, 0x500C5AFA);
                if (slideOffset < panelHeight) {
                    slideOffset += 10;
                } else if (slideOffset >= panelHeight) {
                    slideDone = true;
                }
            }
            if (slideDone) {
                if (messageIconIndex != 0) {
                    drawScrollingImage(graphics, messageIcon, 320 - messageIcon.getWidth(), (panelY - messageIcon.getHeight()) + 5);
                }
                drawOutlinedString(graphics, messageTitle, titleX, titleY);
                // Characters wrap by index: character i goes in column i % charsPerLine and row i
                // / charsPerLine.
                for (int i = 0; i < charIndex; i++) {
                    // A '&' in row 0 marks a colored character. The glyph comes from row 1, and
                    // its palette index is the single digit at the same position in messageColors,
                    // so only indices 0–9 can be chosen.
                    if (messageChars[0][i] == '&') {
                        drawChar(graphics, messageChars[1][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, palette[Integer.parseInt(messageColors.substring(i, i + 1))]);
                    } else {
                        drawChar(graphics, messageChars[0][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, 0xFFFFFF);
                    }
                }
                // With charDelay d, one more character is revealed every d + 2 calls. For example,
                // d = 0 reveals one every second frame.
                if (charTick++ > charDelay && charIndex < messageChars[0].length) {
                    charIndex++;
                    charTick = 0;
                }
            }
            return;
        }
        if (messageIconIndex != 0) {
            drawScrollingImage(graphics, messageIcon, 320 - messageIcon.getWidth(), (panelY - messageIcon.getHeight()) + 5);
        }
        drawButton(graphics, null, 0, panelY, 320, panelHeight, 0xDFDAC4, 0xFEFF80);
        // A title of "提示" is shown without the title box.
        if (!messageTitle.equals("提示")) {
            drawBox(graphics, getCachedImage(29), 5, titleBoxY, titleBoxWidth, titleBoxHeight, 0xA39F87, 0xFEFF80);
            drawOutlinedString(graphics, messageTitle, titleX, titleY + 2);
        }
        for (int i = 0; i < charIndex; i++) {
            if (messageChars[0][i] == '&') {
                drawChar(graphics, messageChars[1][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, palette[Integer.parseInt(messageColors.substring(i, i + 1))]);
            } else {
                drawChar(graphics, messageChars[0][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, 0);
            }
        }
        if (charTick++ > charDelay && charIndex < messageChars[0].length) {
            charIndex++;
            charTick = 0;
        }
    }

    /* 主绘制 */
    private void paintBody(Graphics graphics) {
        paintState(graphics);
    }

    /**
     * relation selects the relation to test between value and operand. An unknown code yields false.
     */
    private static boolean compare(int value, int relation, int operand) {
        switch (relation) {
            case 0:
                return value < operand;
            case 1:
                return value <= operand;
            case 2:
                return value > operand;
            case 3:
                return value >= operand;
            case 4:
                return value == operand;
            case 5:
                return value != operand;
            default:
                return false;
        }
    }

    /**
     * operation selects the operation applied to value with operand. An unknown code leaves value unchanged.
     */
    private static short compute(int value, int operation, int operand) {
        switch (operation) {
            case 0:
                value = operand;
                break;
            case 1:
                value += operand;
                break;
            case 2:
                value -= operand;
                break;
            case 3:
                value *= operand;
                break;
            case 4:
                value /= operand;
                break;
            case 5:
                value %= operand;
                break;
            case 6:
                value += operand;
                break;
            case 7:
                value = Math.abs(operand);
                break;
            case 8:
                value &= operand;
                break;
            case 9:
                value |= operand;
                break;
            case 10:
                value ^= operand;
                break;
            case 11:
                value = ~operand;
                break;
            case 12:
                value <<= operand;
                break;
            case 13:
                value >>= operand;
                break;
        }
        // Only results above 32767 throw. Lower values are narrowed by the short cast, and codes 4
        // and 5 throw ArithmeticException when operand is 0.
        if (value > 32767) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) value;
    }

    // Reveals the next screen through growing clip regions, one style per animFrame value.
    private void paintTransition(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // Each style runs until its size counter reaches the limit, then sets animFrame to -1, so
        // later frames go straight to paintState.
        switch (animFrame) {
            case -1:
                paintState(g);
                return;
            case 0:
                if (iconPos < iconTick) {
                    // The step grows by one every frame, so the reveal speeds up. Starting from
                    // step s, after n frames it has grown by n*s + n(n-1)/2 pixels; with s=1, 5
                    // frames give 15.
                    iconPos += wipeStepX++;
                    for (int i = animSteps; --i >= 0; ) {
                        g.setClip(i * iconTick, 0, iconPos, 240);
                        paintBody(g);
                        // setClip replaces the clip, so the full screen is restored after each
                        // region. Without this, the next region or any later drawing would stay
                        // confined.
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 1:
                // While a message is active this style freezes and paints the whole body, without
                // advancing.
                if (!messageActive) {
                    if (animPos < animHeight) {
                        animPos += iconStep++;
                        for (int i = animSteps; --i >= 0; ) {
                            g.setClip(0, i * animHeight, 320, animPos);
                            paintBody(g);
                            g.setClip(0, 0, 320, 240);
                        }
                    } else {
                        animFrame = -1;
                    }
                } else {
                    paintBody(g);
                }
                return;
            case 2:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    for (int i = animSteps; --i >= 0; ) {
                        for (int j = animSteps; --j >= 0; ) {
                            g.setClip(j * iconTick, i * animHeight, iconPos,
                                      animPos);
                            paintBody(g);
                            g.setClip(0, 0, 320, 240);
                        }
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 3:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    // The rectangle is centred on 160,120 and grows outward by animPos and iconPos
                    // on each side.
                    g.setClip(160 - iconPos, 120 - animPos, iconPos << 1,
                              animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 4:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    // The side bands cover the middle height between the growing top and bottom
                    // bands: (120 - animPos) * 2, because shift binds looser than minus.
                    g.setClip(0, animPos, iconPos, 120 - animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, animPos, iconPos,
                              120 - animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 5:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 6:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(320 - iconPos, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 7:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 8:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 9:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 10:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    // The band grows up and down from the line y = animHeight.
                    g.setClip(0, animHeight - animPos, 320, animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 11:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 12:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(iconTick - iconPos, 0, iconPos << 1, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 13:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, animHeight - animPos, 320, animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(iconTick - iconPos, 0, iconPos << 1,
                              animHeight - animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(iconTick - iconPos, animHeight + animPos,
                              iconPos << 1, animHeight - animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 14:
                if (iconPos < iconTick) {
                    // Only iconPos decides when this style ends, even though animPos grows too.
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    int clipW = iconPos;
                    int clipH = animPos;
                    g.setClip(0, 0, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, 0, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 320);
                    g.setClip(320 - iconPos, 240 - animPos, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 15:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 240 - animPos, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 16:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(iconTick - iconPos, animHeight - animPos, iconPos,
                              animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 17:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 18:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(320 - iconPos, 0, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 19:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    for (int i = wipeRows; --i >= 0; ) {
                        // Even rows are revealed from the left edge and odd rows from the right
                        // edge.
                        if ((i & 1) == 0) {
                            g.setClip(0, i * animHeight, iconPos, animHeight);
                        } else {
                            g.setClip(320 - iconPos, i * animHeight, iconPos,
                                      animHeight);
                        }

                        paintBody(g);
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 20:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    for (int i = wipeSpan; --i >= 0; ) {
                        // Even columns are revealed from the top and odd columns from the bottom.
                        if ((i & 1) == 0) {
                            g.setClip(i * iconTick, 0, iconTick, animPos);
                        } else {
                            g.setClip(i * iconTick, animHeight - animPos,
                                      iconTick, animPos);
                        }

                        paintBody(g);
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            default:
                return;
        }
    }

    private static void advanceTextPage() {
        if (isKeyPressed(144)) {
            if (animFrame != -1) {
                animFrame = -1;
            }
            // The first confirm press finishes typing the current page. Only a later press moves
            // to the next page or closes the message.
            if (charIndex < messageChars[0].length) {
                charIndex = messageChars[0].length;
            } else if (lastPage) {
                messageDone = true;
                // In scene state 28 the text is also cleared after closing.
                if (currentScene == 28) {
                    closeMessage();

                    tutorialPrompt = null;
                }
                if (!scriptRunning) {
                    closeMessage();
                }
            } else {
                loadNextPageChunk();
            }
            resetKeys();
        }
    }

    // Splits text with @...@ markup into plain text, per-char codes, colors and segment tags.
    private static void splitTextPages(String text) {
        StringBuffer src = new StringBuffer(text);
        StringBuffer plain = new StringBuffer();
        StringBuffer codes = new StringBuffer();
        StringBuffer colors = new StringBuffer();
        StringBuffer tags = new StringBuffer();
        int segment = 0;
        int inTag = 0;
        int colorSet = 0;
        for (int pos = 0; pos < src.length(); ++pos) {
            char ch = src.charAt(pos);
            if (inTag == 0) {
                if (ch == '@') {
                    inTag = 1;
                    continue;
                }
            } else {
                if (ch == '@') {
                    inTag = 0;
                    colorSet = 0;
                    ++segment;
                    continue;
                }
            }
            if (inTag == 0) {
                plain.append(ch);
                tags.append(ch);
                // A fixed marker char stands in for plain characters, so codes keeps one entry per
                // character of plain.
                codes.append('\u6211');

            } else {
                // A tag whose first character is '0' supplies its own color. Otherwise the default
                // color is added for it.
                if (ch == '0') {
                    colorSet = 1;
                }
                if (colorSet != 0) {
                    // Each earlier segment has put exactly 8 characters into colors, either the
                    // default or an explicit color. So colors.length()/8 equals segment only while
                    // this tag's own color is still being copied. An explicit color must therefore
                    // be 8 characters long, like the default, or every later segment reads the
                    // wrong color.
                    if (colors.length() / 8 == segment) {
                        colors.append(ch);
                    } else {
                        // StringBuffer.append(int) writes the segment number as decimal digits.
                        tags.append(segment);
                        // Each tag character after the color becomes one '&' placeholder in the
                        // plain text, and its real code goes into codes at the same index.
                        plain.append('&');
                        codes.append(ch);
                    }
                } else {
                    colors.append("0xff0000");
                    tags.append(segment);
                    plain.append('&');
                    codes.append(ch);
                    colorSet = 1;
                }
            }
        }
        messageParts[0] = plain.toString();
        messageParts[1] = codes.toString();
        messageParts[2] = colors.toString();
        messageParts[3] = tags.toString();
    }

    private static void loadNextPageChunk() {
        charIndex = 0;
        // This array is only used for its length, which is the page size of two lines. For
        // example, with charsPerLine 20 a 100-character text is paged as 0-40, 40-80 and 80-100,
        // and the last page sets lastPage.
        messageChars[0] = new char[charsPerLine * 2];

        pageStart = pageEnd;

        pageEnd += messageChars[0].length;
        if (pageEnd >= messageParts[0].length()) {
            pageEnd = messageParts[0].length();
            lastPage = true;
        }
        messageChars[0] = messageParts[0].substring(pageStart, pageEnd)
            .toCharArray();

        messageChars[1] = messageParts[1].substring(pageStart, pageEnd)
            .toCharArray();

        // The slice comes from messageParts[3], the tag string, so per-character segment numbers
        // line up with messageChars.
        messageColors = messageParts[3].substring(pageStart, pageEnd);
    }

    private static void drawChar(Graphics g, char ch, int x, int y, int color) {
        g.setColor(color);
        g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawOutlinedString(Graphics g, String text, int x,
                                          int y) {
        // Four white copies offset by one pixel, with black drawn over them, give a one-pixel
        // white outline.
        g.setColor(0xffffff);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Maps a sprite transform code to the Nokia DirectGraphics manipulation value.
    public static void drawImage(Graphics g, Image img, int x, int y,
                                        int transform) {
        switch (transform) {
            case 1:
                // These Nokia DirectGraphics values are FLIP_VERTICAL (16384), FLIP_HORIZONTAL
                // (8192), and rotations in degrees. Any other code is passed to drawImage
                // unchanged.
                transform = 16384;
                break;
            case 2:
                transform = 8192;
                break;
            case 3:
                transform = 180;
                break;
            case 5:
                transform = 270;
                break;
            case 6:
                transform = 90;
                break;
            default:
                break;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // DirectGraphics.drawImage takes the manipulation value as its last argument.
        dg.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP,
                     transform);
    }

    private static void drawTitleBar(Graphics g) {
        drawOutlinedString(g, titleText, titleX2, confirmTextY);
    }

    private static void showMessageLines(String text) {
        confirmVisible = true;
        messageLines = wrapText(text, font, 310,
                                '~');
        resetKeys();
    }

    private static void dismissMessage() {
        confirmVisible = false;
        // A lone message with exactly this text, when purchases[1] is 1, triggers a load call on
        // menu when it is dismissed.
        if (messageLines.length == 1 &&
            messageLines[0].equals("\u91d1\u94b1\u4e0d\u8db3")) {

            if (purchases[1] == 1) {
                if (menu.load(2, GameConstants.shopDescriptions[2], 1, 0, false,
                                false, 6)) {
                    getInstance().keyReleased(0);
                    resetKeys();
                    menu.start(menu);
                }
            }
        }

        messageLines = null;
        messageList.remove(0);
    }

    private static void drawMessageBox(Graphics g) {
        // The extra line holds the continue prompt, and 10 adds 5 pixels of padding above and
        // below. The box is centred on y = 120.
        int boxH = lineHeight * (messageLines.length + 1) + 10;
        int boxY = 120 - boxH / 2;
        drawFrame(g, null, 0, boxY, 320, boxH,
                  15393994, 16711552);
        for (int i = 0; i < messageLines.length; ++i) {
            // Shift binds looser than minus, so this is (320 - width) / 2, which centres the line
            // horizontally.
            int lineX = 320 - font.stringWidth(messageLines[i]) >> 1;
            drawOutlinedString(g, messageLines[i], lineX,
                               boxY + 5 + i * lineHeight);
        }

        drawOutlinedString(g, "按确认键继续",
                           320 - font.stringWidth("按确认键继续") >> 1,
                           boxY + 5 + messageLines.length * lineHeight);
    }

    private static void updateMessage() {
        if (isKeyPressed(144)) {
            dismissMessage();
            resetKeys();
        }
    }

    public static void showSubtitle(String text) {
        popupBlocking = true;
        subtitleText = text;
        subtitleDone = false;
        subtitleTimer = 0;
        subtitleX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideSubtitle() {
        popupBlocking = false;
        subtitleText = null;
        subtitleDone = true;
        subtitleTimer = 0;
    }

    private static void drawSubtitle(Graphics g) {
        drawFrame(g, null, 0, boxY, 320, boxHeight,
                  15393994, 16711552);
        drawOutlinedString(g, subtitleText, subtitleX, dialogTextY);
    }

    private static void updateSubtitle() {
        if (isKeyPressed(144)) {
            resetKeys();

            hideSubtitle();
        } else {
            // The post-increment means the subtitle hides on the 32nd update without a key press.
            if (subtitleTimer++ > 30) {
                hideSubtitle();
            }
        }
    }

    private static void showBanner(String text) {
        bannerOn = true;
        bannerText = text;
        bannerTimer = 0;

        bannerX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideBanner() {
        bannerOn = false;
        bannerText = null;
        bannerTimer = 0;
    }

    private static void drawBanner(Graphics g) {
        drawBox(g, getCachedImage(29), bannerX - 10, 0,
                font.stringWidth(bannerText) + 20, titleBoxHeight,
                10723207, 16711552);
        drawOutlinedString(g, bannerText, bannerX, 5);
        // The timer advances only when the banner is drawn, so it hides after 47 drawn frames.
        if (bannerTimer++ > 45) {
            hideBanner();
        }
    }

    private static void showScrollText(String text) {
        scrollLines = wrapText(text, font, 294,
                               '^');
        // (240 - total height) / 2 centres the block vertically, with each line taking lineHeight + 2
        // pixels.
        scrollY0 = 240 - scrollLines.length * (lineHeight + 2) >> 1;
        scrollHeight = scrollLines.length * (lineHeight + 2);
        scrollCount = scrollLines.length;
        scrollShown = 0;
        scrollOn = true;
        scrollDone = false;
        resetKeys();
    }

    private static void hideScrollText() {
        scrollOn = false;
        scrollDone = true;
        scrollShown = 0;
        scrollLines = null;
        scrollY0 = 0;
    }

    private static void drawScrollText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xffffff);
        // The clip height scrollShown grows one pixel per update, so the lines are revealed
        // top-down.
        g.setClip(0, scrollY0, 320, scrollShown);
        for (int i = 0; i < scrollCount; ++i) {
            g.drawString(scrollLines[i], 12, scrollY0 + (lineHeight + 2) * i,
                         0);
        }
        g.setClip(0, 0, 320, 240);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first confirm press reveals everything at once. A press after that only sets
            // scrollDone and does not hide the text.
            if (scrollShown < scrollHeight) {
                scrollShown = scrollHeight;
            } else {
                scrollDone = true;
            }
            resetKeys();
        } else {
            if (scrollShown < scrollHeight) {
                ++scrollShown;
            }
        }
    }

    private static void showHint(int imageIndex, boolean hasText,
                                 String text) {
        hintOn = true;
        hintDone = false;
        hintTimer = 0;
        if (imageIndex != -1) {
            hintImage = null;
            try {
                // If loading fails, the IOException is ignored and hintImage stays null, so the
                // text is centred on its own instead.
                hintImage = Image.createImage("/hint" + imageIndex + ".png");
            } catch (IOException e) {}
            if (hintImage != null) {
                hintImageX = 320 - hintImage.getWidth() >> 1;
                hintImageY = 240 - hintImage.getHeight() >> 1;
            }
        }
        hintHasText = hasText;
        if (hintHasText) {
            hintLines = wrapText(text, font, 294,
                                 '^');
            if (hintImage != null) {
                // The text starts 5 pixels below the centred image.
                hintTextY = hintImageY + hintImage.getHeight() + 5;
            } else {
                hintTextY = 240 - hintLines.length * (lineHeight + 2) >> 1;
            }
        }
    }

    private static void hideHint() {
        // A finished wipe (progress 10 or more) is reset to 0 when the hint closes.
        if (wipeProgress >= 10) {
            wipeProgress = 0;
        }

        hintImage = null;
        hintTextY = 0;
        hintImageX = 0;
        hintImageY = 0;
        hintLines = null;
        hintDone = true;
        hintOn = false;
        // Closing a hint in scene state 14 also clears hero and these flags, then enters state 4.
        if (currentScene == 14) {
            hero = null;
            riding = false;
            mountChanged = false;
            confirmDialog = false;
            getInstance().enter((byte) 4, 6);
        }
    }

    private static void drawHint(Graphics g) {
        fillScreen(g, 0);
        if (hintImage != null) {
            g.drawImage(hintImage, hintImageX, hintImageY, Graphics.TOP | Graphics.LEFT);
        }

        if (hintHasText) {
            g.setColor(0xffffff);
            for (int i = 0; i < hintLines.length; ++i) {
                g.drawString(hintLines[i], 10, hintTextY + (lineHeight + 2) * i,
                             Graphics.TOP | Graphics.LEFT);
            }

        }
        hintTimer++;
        // The hint closes by itself after more than 60 drawn frames.
        if (hintTimer > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        // Confirm is ignored for the first 21 drawn frames, so the press that opened the hint
        // cannot also close it at once.
        if (hintTimer > 20 && isKeyPressed(144)) {

            hideHint();
        }
    }

    private static void resetWipe() {
        wipeDir = -1;
        wipeProgress = 0;
        wipeActive = true;
        wipeDone = false;
    }

    // Odd directions close the screen to black, even ones open it again.
    private static void startWipe(int dir) {
        // Only direction 0 clears ready. Only a finished odd-direction wipe sets it again, in
        // updateWipe.
        if (dir == 0) {
            ready = false;
        }
        wipeDir = dir;
        wipeProgress = 10;
        // A closing wipe counts up from 0, and an opening wipe counts down from 10.
        if (dir % 2 == 1) {
            wipeProgress = 0;
        }
        wipeActive = true;
        wipeDone = false;
    }

    private static void updateWipe() {
        if (wipeActive) {
            if (wipeDir % 2 == 1) {
                wipeProgress++;
                // Progress is clamped to 10 and the wipe stops here, so drawWipe switches to its
                // finished branch on the next frame.
                if (wipeProgress >= 10) {
                    wipeDone = true;
                    wipeActive = false;
                    wipeProgress = 10;
                    ready = true;
                    return;
                }
            } else {
                wipeProgress--;
                // An opening wipe ends after it passes below 0 and is clamped back to 0. It never
                // touches ready.
                if (wipeProgress < 0) {
                    wipeDone = true;
                    wipeActive = false;
                    wipeProgress = 0;
                }
            }
        }
    }

    // Draws a grid of black cells whose size grows with the wipe progress (16.16 fixed point).
    private static void drawWipe(Graphics g) {
        if (wipeDir == -1) {
            return;
        }
        g.setColor(0);

        // wipeProgress 0..10 is scaled to 16.16 fixed point, where 65536 means a full cell. For
        // example, progress 5 gives 32768, so a cell at x or y 0 is drawn at half its width and
        // height.
        int progress = Math.min(wipeProgress * 65536 / 10, 65536);
        if (!wipeDone) {
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 15; ++x) {
                    // Cell edges come from integer division of 320/15 and 240/20, so cell widths
                    // alternate between 21 and 22 pixels and still tile the full width with no
                    // gaps.
                    int sx = x * 320 / 15;
                    int sy = y * 240 / 20;
                    int sw = (x + 1) * 320 / 15 - sx;
                    int sh = (y + 1) * 240 / 20 - sy;
                    // Cells with a larger x*y grow faster, so the black spreads from the
                    // bottom-right toward the top-left. At full progress the largest x*y is
                    // 14*19=266, and 2*65536*266 still fits in an int before the divide, so the
                    // sum cannot overflow.
                    int scale = Math.min(progress +
                                         (2 * progress * (y * x)) / 64,
                                         65536);

                    g.fillRect(sx + 0, sy + 0, sw * scale / 65536,
                               sh * scale / 65536);
                }
            }
        } else {
            if (wipeDir % 2 == 1) {
                g.fillRect(0, 0, 320, 240);
            }
        }

    }

    private static void startFade(int duration) {
        fadeOn = true;
        fadeDone = false;
        fadeTimer = 0;
        fadeLength = duration;
    }

    private static void stopFade() {
        fadeOn = false;
        fadeDone = true;
        fadeTimer = -1;
        fadeLength = -1;
    }

    private static void drawFade(Graphics g) {
        // White is drawn only on odd ticks, so the screen flickers every other frame.
        if (fadeTimer % 2 != 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 240);
        }
        // fadeDone becomes true once the timer passes fadeLength, but fadeOn stays set until
        // stopFade is called.
        if (fadeTimer++ > fadeLength) {
            fadeDone = true;
        }
    }

    private static void startFlash(int duration) {
        flashOn = true;
        flashDone = false;
        flashTimer = 0;
        flashLength = duration;
    }

    private static void stopFlash() {
        flashOn = false;
        flashDone = true;
        flashTimer = -1;
        flashLength = -1;
    }

    private static void updateFlash() {
        // As with the fade, flashDone turns true after flashLength, while flashOn stays set until
        // stopFlash.
        if (flashTimer++ > flashLength) {
            flashDone = true;
        }
    }

    public static void startEffect(int limit)
    {
		effectActive = true;
		effectDone = false;
		effectStep = 0;
		effectLimit = limit;
    }

    public static void stopEffect()
    {
		effectActive = false;
		effectDone = true;
		effectStep = -1;
		effectLimit = -1;
    }

    //屏幕震动 shake the screen until the limit is reached
    private static void drawEffect(Graphics g)
    {
		// Offsets alternate between entries 0 and 1 on even and odd steps, so shakeX and shakeY
		// need at least two entries.
		g.translate(shakeX[effectStep % 2], shakeY[effectStep % 2]);
		// The step is compared before it is incremented, so with a limit of 3 the frames at steps
		// 0 to 3 shake and movement comes back on the fifth call. effectActive stays set here;
		// only stopEffect clears it.
		if (effectStep++ > effectLimit)
		{
			effectDone = true;
			g.translate(0, 0);
		}
    }

	private static boolean showTaskUpdate(int taskIndex)
    {
		taskHint = taskTable[taskIndex].text;
		showSubtitle("\u4efb\u52a1\u66f4\u65b0,0\u952e\u67e5\u770b\u3002");
        return true;
    }

	private static void requestScreen(int newMapId, int x, int y,
			int facing)
    {
		mapId = newMapId;
		spawnX = x;
		spawnY = y;
		savedPlayerFacing = facing;
		Main.canvas.enter((byte) 10, 7);
    }

    //道具系统 new equip is received
	public static boolean addEquipment(int index, boolean showMsg)
    {
		int equippedCount = 0;
		if (armor != null)
			equippedCount++;
		if (weapon != null)
			equippedCount++;
		// Capacity is 20, counted over the bag and the equipment list together, minus the items held in
		// weapon and armor. For example, bag 12 plus list 9 minus 2 held gives 19, so one
		// more item fits.
		if (bag.count + equipment.size - equippedCount < 20)
		{

			if (showMsg)
			{
				showSubtitle(new StringBuffer().append("\u83b7\u5f97")
						.append(equipTable[index].name).toString());
			}
			Equipment item = equipTable[index].copy();
			item.templateId = (short) index;
			item.slot = equipTable[index].slot;
			// Each new equipment copy takes the next serial. The first one gets the current equipSerial
			// value plus one.
			equipSerial++;
			item.id = equipSerial;
			equipment.add(item);
		}
		// Checked after the add, so the message appears when this call fills the last slot. The
		// method returns true whether or not the item was added.
		if (bag.count + equipment.size - equippedCount == 20)
			showMessage("\u80cc\u5305\u5df2\u6ee1\u3002");
        return true;
    }

	public static boolean addItem(int itemId, boolean showMsg, int count)
    {
        boolean success = false;
        try
		{
			if (showMsg)
			{
				showSubtitle(new StringBuffer().append("\u83b7\u5f97")
						.append(new Goods(itemId).name).append("\u00d7")
						.append(String.valueOf(count)).toString());
			}
			bag.add(itemId);
			if (bag.find(itemId) != null)
			{
				bag.find(itemId).count += count;
				if (bag.find(itemId).count > 999)
					bag.find(itemId).count = 999;
			}

            success = true;
        } catch(Exception e)
        {
			logError("\u8be5\u7269\u54c1\u4e0d\u5b58\u5728");
        }
        return success;
    }

    //玩家和宠物加经验函数
	private static void addExperience(int amount, boolean showMsg)
    {
		// purchases[4] equal to 1 doubles every award, including the amount shown in the message.
		if (purchases[4] == 1)
			amount *= 2;
		if (showMsg && amount != 0)
			showMessage(new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c")
					.append(amount).toString());
        boolean wolfLevelUp = false;
        boolean petLevelUp = false;

		if (hero != null)
		{
			hero.exp += amount;
			// One award can give several levels, and the leftover carries over. expToNext is read
			// again on each pass, so a threshold changed by addLevel applies from the next pass
			// on.
			while (hero.exp >= hero.expToNext)
			{
				hero.exp -= hero.expToNext;
				addLevel(0, 1);
				wolfLevelUp = true;
			}
		}

		if (getPartner() != null)
		{
			// getPartner is called again on every access. The loop relies on it returning the
			// same pet each time.
			getPartner().exp += amount;
			while (getPartner().exp >= getPartner().expToNext)
			{
				getPartner().exp -= getPartner().expToNext;
				addLevel(1, 1);
				petLevelUp = true;
			}
		}
		// The hero level message is shown once after the loop, with the final level, not once per
		// level gained.
		if (hero.exp < hero.expToNext && wolfLevelUp)
			showMessage(new StringBuffer().append("\u72fc\u7259\u7b49\u7ea7\u63d0\u5347\u5230")
					.append(hero.level).toString());

		if (petLevelUp)
			showMessage(new StringBuffer().append(getPartner().name)
					.append("\u7b49\u7ea7\u63d0\u5347\u5230")
					.append(getPartner().level).toString());
    }
    //加钱函数
	public static void addMoney(int amount, boolean showMsg) // add money <value>  
    {
		gold += amount;
		// Gold is clamped to the range 0 to 9999999. A negative amount deducts gold and still
		// shows the gain message with the negative number.
		if (gold > 9999999)
			gold = 9999999;
		if (gold < 0)
			gold = 0;

		if (showMsg && amount != 0)
			showMessage(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1")
					.append(amount).toString());
    }

	private static void addMount(int index, boolean showMsg)
    {
		Mount mount = mountTable[index];
		if (mounts.size == 0)
		{
			// Price is 10 times 2 to the power of the level: level 1 gives 20 and level 3 gives
			// 80. A level of 1 or less also gives 20.
			int i = mount.level;
			int factor = 2;
			while (i > 1)
			{
				factor = 2 * factor;
				i--;
			}
			mount.expMax = 10 * factor;
			mounts.add(mount);
			if (showMsg)
				showMessage(new StringBuffer().append("\u83b7\u5f97")
						.append(mount.name).toString());
		} else
		{
			// Duplicates are detected with equals, so the same table entry is never added twice.
			if (!containsItem(mounts, mount))
			{
				int i = mount.level;
				int factor = 2;
				while (i > 1)
				{
					factor = 2 * factor;
					i--;
				}
				mount.expMax = 10 * factor;
				mounts.add(mount);
				if (showMsg)
					showMessage(new StringBuffer().append("\u83b7\u5f97")
							.append(mount.name).toString());
			} else if (showMsg)
				showMessage(new StringBuffer().append("\u5df2\u7ecf\u5b58\u5728")
						.append(mount.name).toString());
		}
    }

	private static void addSkill(int index, boolean showMsg)
    {
		Skill skill = skillTable[index];
		if (hero.skills.size == 0)
		{
			hero.skills.add(skill);
			if (showMsg)
				showMessage(new StringBuffer().append("\u83b7\u5f97")
						.append(skill.name).toString());
		} else
		{
			// A skill already held is not added again; only the message changes.
			if (!containsItem(hero.skills, skill))
			{
				hero.skills.add(skill);
				if (showMsg)
					showMessage(new StringBuffer().append("\u83b7\u5f97")
							.append(skill.name).toString());
			} else if (showMsg)
				showMessage(new StringBuffer().append("\u5df2\u7ecf\u5b58\u5728")
						.append(skill.name).toString());
		}
    }

	public static void addPet(int petId, boolean showMsg, int level)
    {
		try
		{
            Pet pet = new Pet();
			pet.copyFrom(monsterDefs[petId]);
			// Level must be set before the stat formulas run, since they are evaluated against
			// this pet.
			pet.level = level;
			pet.maxHp = evaluateScript(pet, 6, pet.hpFormula);
			pet.maxMp = evaluateScript(pet, 6, pet.mpFormula);
			pet.attack = evaluateScript(pet, 6, pet.attackFormula);
			pet.defense = evaluateScript(pet, 6, pet.defenseFormula);
			pet.speed = evaluateScript(pet, 6, pet.speedFormula);
			// Level 5 gives 50 experience to the next level.
			pet.expToNext = pet.level * 10;
			pet.skills.clear();
			// Skill table entry 0 always comes first, followed by the pet's own base skill.
			pet.skills.add(skillTable[0]);
			pet.skills.add(skillTable[pet.skill.id]);
			pet.petSkills.clear();
			// Talents are rebuilt before applyPetStats, which reads them to add bonuses.
			pet.petSkills.add(passiveEffects[pet.baseTalent.id]);

			applyPetStats(pet);
			// A new pet comes at full strength (the template copied above holds no current HP).
			pet.hp = pet.maxHp;
			pet.mp = pet.maxMp;

			byte roll = (byte) randomInRange(0, 0, 100);
			// Values below 50 give gender 0; all other values give gender 1.
			if (roll < 50)
				pet.gender = 0;
			else
				pet.gender = 1;
			// Taken before the add, so slotIndex equals the pet's position in the world list.
			pet.slotIndex = pets.size;
			if (pets.isEmpty())
			{
				// A first pet is made active only when tutorial is on.
				if (tutorial)
					pet.active = true;
			}
			pets.add(pet);
			if (showMsg)
				showMessage(new StringBuffer().append("\u83b7\u5f97")
						.append(pet.name).toString());

		} catch(Exception e)
        {
			logError(new StringBuffer().append(e.toString()).append("\u6dfb\u52a0\u5ba0\u7269")
					.toString());
        }
    }

	/**
	 * Adds talent bonuses for talent ids 0, 1, 2 and 9. Id 4 replaces regen instead of adding
	 * to it. Other ids change nothing. Base attack and defense are recorded after the bonuses.
	 */
	private static void applyPetStats(Pet pet)
    {
		for (int i = 0; i < pet.petSkills.size; i++)
		{
			try
			{
				PetSkill petSkill = (PetSkill) pet.petSkills.get(i);
				switch (petSkill.id)
				{
                case 0:
					pet.attack += evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

					break;
				case 1:
					pet.defense += evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

					break;
				case 2:
					pet.maxHp += evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

					break;
				case 3:
					int bonus = evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

                    break;
				case 4:
					pet.regen = evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

					break;
                case 9:
					pet.speed += evaluateScript(pet, 6, passiveEffects[petSkill.id].formula);

					break;
				}
			} catch(Exception e)
            {
                e.printStackTrace();
            }
        }
		pet.baseAttack = pet.attack;
		pet.baseDefense = pet.defense;
    }

    //包含测试
    private static boolean containsItem(StatusList list, Object item)
    {
		boolean exists = false;
		// Scans the whole list even after a match.
		for (int i = 0; i < list.size; i++)
        {
			if (list.get(i).equals(item))
                exists = true;
        }
        return exists;
    }

	private static void setTradeDone()
    {
		tradeDone = true;
    }

	private void loadTradeScene(int tradeIndex)
    {
		displayList.clear();
		tradeItemIds = wrapText(tradeTable[tradeIndex].itemIds, font,
				font.stringWidth("00"), ',');
		// goodsCount marks the boundary in displayList: the first goodsCount entries are items, and
		// the rest are equipment.
		goodsCount = tradeItemIds.length;
		tradeEquipIds = wrapText(tradeTable[tradeIndex].equipIds, font,
				font.stringWidth("00"), ',');
		for (int i = 0; i < tradeItemIds.length; i++)
		{
			// Each id must parse as an integer and index the table, or an exception ends the scene
			// setup.
			displayList.add(goodsTable[Integer.parseInt(tradeItemIds[i])]);
		}
		for (int i = 0; i < tradeEquipIds.length; i++)
		{
			displayList.add(equipTable[Integer.parseInt(tradeEquipIds[i])]);
		}
		cursor = 0;
		quickBuy = true;
		tradeDone = false;
		enter((byte) 19, 4);
		resetKeys();
    }

	private void closeTradeScene()
    {
		setTradeDone();
		enter((byte) 10, 2);
		resetKeys();
    }

	private void handleMenuKey()
    {
		if (isKeyPressed(64))
		{
			closeTradeScene();
			resetKeys();
			return;
		}
    }

	public final void showOptionDialog(int count, String option1, String option2,
			String option3, String option4)
    {
		optionCount = count;
		options = new String[optionCount];
		if ((!option1.equals("") || option1 != null) && count >= 1)
		{
			options[0] = option1;
		}
		if ((!option2.equals("") || option2 != null) && count >= 2)
		{
			options[1] = option2;
		}
		if ((!option3.equals("") || option3 != null) && count >= 3)
		{
			options[2] = option3;
		}
		if ((!option4.equals("") || option4 != null) && count >= 4)
		{
			options[3] = option4;
		}
		choiceIndex = 0;
		dialogOpen = true;
		enter((byte) 26, 4);
    }

	private void closeOptionDialog()
    {
		options = null;
		dialogOpen = false;
		enter((byte) 10, 2);
    }

	private void navigateDialog()
    {
		if (isKeyPressed(176))
		{
			closeOptionDialog();
			return;
		}
		if (isKeyPressed(260))
		{
			choiceIndex--;
			if (choiceIndex < 0)
				choiceIndex = optionCount - 1;
		} else if (isKeyPressed(2056))
		{
			choiceIndex++;
			// Selection wraps around at both ends of the option list.
			if (choiceIndex > optionCount - 1)
				choiceIndex = 0;
		}

    }

	private static void drawChestPrompt(Graphics g)
    {
		String prompt = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
		// Centered on a 320-pixel-wide screen: a prompt 200 wide starts at x 60.
		int x = (320 - font.stringWidth(prompt)) >> 1;
		drawOutlinedString(g, prompt, x, dialogTextY);
		drawOkButton(g, 2, 238);
		drawBackButtonAlt(g, 318, 238);
    }

	public static int evaluateScript(Object target, int mode, String script)
			throws ScriptException
    {
		// The evaluator result is cast to int, so any fraction is dropped.
		return (int) new Evaluator(target, mode).evaluate(script);
    }

	public static void setItemView(Bag items)
    {
		itemView = items;
    }

    //装备数据加载
	private static void loadEquipData()
    {
		// File layout: a byte count followed by that many skipped header bytes, then an unsigned
		// short record count, then the records. Fields must be read in exactly the stored order.
		DataInputStream stream = openResource(ResourcePaths.assetPaths[134]);
		try
		{
			//跳过文件头 skip the header
			int attrCount = stream.readUnsignedByte();
			for (int i = 0; i < attrCount; i++)
				stream.readByte();

			int totalCount = stream.readUnsignedShort();
			// If a read fails partway, the table keeps its full length and the entries not yet
			// read stay null.
			equipTable = new Equipment[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Equipment item = new Equipment();
				item.templateId = (short) i;
				item.name = stream.readUTF();
				item.description = stream.readUTF();
				item.price = stream.readShort();
				item.requiredLevel = stream.readShort();
				item.slot = stream.readByte();
				item.iconIndex = stream.readByte();
				item.attack = stream.readShort();
				item.defense = stream.readShort();
				item.life = stream.readShort();
				item.magic = stream.readShort();
				item.effect = stream.readByte();
				equipTable[i] = item;
			}
		} catch(Exception e)
        {
			logError("loadEquipData");
			e.printStackTrace();
        } finally
        {
            // The stream is closed on both success and failure, and a failing close is ignored.
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
				{
                }
            }
        }
    }

	private static void loadItemData()
    {
		DataInputStream stream = openResource(ResourcePaths.assetPaths[138]);
		try
		{
			int total = stream.readUnsignedByte();
			for (int i = 0; i < total; i++)
			{
				stream.readByte();
			}
			total = stream.readUnsignedShort();
			goodsTable = new Goods[total];
			for (int i = 0; i < total; i++)
			{
                Goods goods = new Goods();
				goods.id = (short) i;
				goods.name = stream.readUTF();
				goods.description = stream.readUTF();
				goods.price = stream.readShort();
				goods.category = stream.readByte();
				goods.iconIndex = stream.readByte();
				goods.effect = stream.readByte();
				goods.hpRestore = stream.readShort();
				goods.mpRestore = stream.readShort();
				goods.successRate = stream.readUTF();
				goods.catchBonus = stream.readUTF();
				goods.usable = stream.readByte();
				goods.sellable = stream.readByte();
				goods.level = stream.readByte();
				goodsTable[i] = goods;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
			logError("loadItemData");
		} finally
		{
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
				{
                }
            }
        }
    }

	private static void loadTaskData()
    {
		DataInputStream stream = openResource(ResourcePaths.assetPaths[132]);
		try
		{
			int attrCount = stream.readUnsignedByte();
			for (int i = 0; i < attrCount; i++)
				stream.readByte();
			int totalCount = stream.readUnsignedShort();
			taskTable = new Task[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Task task = new Task();
				// The first string of each record is read and discarded.
				stream.readUTF();
				task.text = stream.readUTF();
				taskTable[i] = task;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
			logError("loadTaskData");
		} finally
		{
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
				{
                }
            }
        }
    }

	private static void loadSkillData()
    {
		DataInputStream stream = openResource(ResourcePaths.assetPaths[136]);
		try
		{
			int attrCount = stream.readUnsignedByte();
			for (int i = 0; i < attrCount; i++)
				stream.readByte();
			int totalCount = stream.readUnsignedShort();
			skillTable = new Skill[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Skill skill = new Skill();
				skill.id = (byte) i;
				skill.name = stream.readUTF();
				skill.description = stream.readUTF();
				stream.readByte();
				skill.category = stream.readByte();
				skill.targetSide = stream.readByte();
				skill.mpCost = stream.readShort();
				skill.flashSource = stream.readByte();
				skill.area = stream.readByte();
				skill.power = stream.readShort();
				skill.effectId = stream.readShort();
				skill.effectId2 = stream.readShort();
				stream.readByte();
				skill.effectAction = stream.readShort();
				skill.effectAction2 = stream.readShort();
				skill.statusEffect = stream.readByte();
				skill.casterAction = stream.readShort();
				skill.fade = stream.readByte();
				skill.bgColor = stream.readUTF();
				skill.offsetX = stream.readShort();
				skill.centered = stream.readShort();
				skill.flashFrames = stream.readShort();
				stream.readShort();
				skill.triggerFrame = stream.readByte();
				skillTable[i] = skill;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
			logError("loadSkillData");
		} finally
		{
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
				{
                }
            }
        }
    }

	/**
	 * Indexes skillTable and passiveEffects, so both must be loaded before this runs.
	 */
	private static void loadEnemyData()
    {
		DataInputStream stream = openResource(ResourcePaths.assetPaths[128]);
		try
		{
			int attrCount = stream.readUnsignedByte();
			for (int i = 0; i < attrCount; i++)
				stream.readByte();
			int totalCount = stream.readUnsignedShort();
			monsterDefs = new Pet[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Pet pet = new Pet();
				pet.kind = (byte) i;
				pet.name = stream.readUTF();
				pet.description = stream.readUTF();
				pet.race = stream.readByte();
				pet.element = stream.readByte();
				pet.spriteId = stream.readShort();
				pet.baseHpFormula = stream.readUTF();
				// Formulas are evaluated in mode 1 in read order, so each one sees only the fields
				// set before it.
				pet.maxHp = evaluateScript(pet, 1, pet.baseHpFormula);
				pet.baseMpFormula = stream.readUTF();
				pet.maxMp = evaluateScript(pet, 1, pet.baseMpFormula);
				pet.baseAttackFormula = stream.readUTF();
				pet.baseAttack = evaluateScript(pet, 1, pet.baseAttackFormula);
				pet.critRateFormula = stream.readUTF();
				// Crit and oppose rates are stored as bytes, so results outside the byte range
				// wrap.
				pet.critRate = (byte) evaluateScript(pet, 1, pet.critRateFormula);
				pet.critFormula = stream.readUTF();
				pet.opposeRate = (byte) evaluateScript(pet, 1, pet.critFormula);
				pet.speedFormula = stream.readUTF();
				pet.speed = evaluateScript(pet, 1, pet.speedFormula);
				byte skillId = stream.readByte();
				byte petSkillId = stream.readByte(); //skill
				pet.skill = skillTable[skillId];
				pet.baseTalent = passiveEffects[petSkillId];
				pet.petSkills.add(pet.baseTalent);
				pet.skills.add(pet.skill);
				pet.defenseFormula = stream.readUTF();
				pet.baseDefense = evaluateScript(pet, 1, pet.defenseFormula);
				pet.hpFormula = stream.readUTF();
				pet.mpFormula = stream.readUTF();
				pet.attackFormula = stream.readUTF();
				monsterDefs[i] = pet;
			}
		} catch(Exception e)
		{
			logError("loadEnemyData");
			e.printStackTrace();
		} finally
		{
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

	private static void loadTradeData()
    {
		DataInputStream stream = openResource(ResourcePaths.assetPaths[131]);
		try
		{
			int attrCount = stream.readUnsignedByte();
			for (int i = 0; i < attrCount; i++)
				stream.readByte();
			int totalCount = stream.readUnsignedShort();
			tradeTable = new TextPair[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                TextPair pair = new TextPair();
				// The first string of each record is discarded. The two id lists stay
				// comma-separated text until loadTradeScene splits them.
				stream.readUTF();
				pair.itemIds = stream.readUTF();
				pair.equipIds = stream.readUTF();
				tradeTable[i] = pair;
			}
		} catch(Exception e)
		{
			logError("loadTrade");
			e.printStackTrace();
		} finally
		{
            if(stream != null)
            {
                try
				{
					stream.close();
                } catch(IOException e)
				{
                }
            }
        }
    }

    
        /**
         * All loaders share one header: an unsigned byte N, then N skipped bytes, then an
         * unsigned-short record count. The read order below must match the file field by field.
         */
        private static void loadRoleData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[130]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte();
            }

            count = in.readUnsignedShort();
            roles = new Role[count];
            for (int i = 0; i < count; i++) {
                Role role = new Role();
                in.readUTF();
                in.readUTF();
                in.readByte();
                in.readShort();
                role.attackGrowth = in.readUTF();
                role.defenseGrowth = in.readUTF();
                role.manaGrowth = in.readUTF();
                role.hpGrowth = in.readUTF();
                in.readByte();
                role.critRate = in.readByte();
                role.critFormula = in.readUTF();
                evaluateScript(role, 0, role.critFormula);
                in.readInt();
                roles[i] = role;
            }
        } catch (Exception e) {
            // On error the table keeps its full length, with entries after the failing record left
            // null.
            logError("loadRoleData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {}
        }
    }

    /**
     * Loads the mount records.
     * Reads the records of the resource and fills mountTable.
     */
    private static void loadMountsData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[137]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte();
            }

            count = in.readUnsignedShort();
            mountTable = new Mount[count];
            for (int i = 0; i < count; i++) {
                Mount mount = new Mount();
                // The byte cast wraps indexes above 127, so record 200 gets index -56.
                mount.id = (byte) i;
                mount.type = 7 + i;
                mount.kind = i;
                mount.spriteId = 19 + i;
                mount.iconIndex = i;
                mount.name = in.readUTF();
                mount.description = in.readUTF();
                in.readByte();                   // unused byte
                mount.level = in.readShort();
                in.readUTF();                    // unused string
                mount.bonus = in.readShort();
                mountTable[i] = mount;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadMountsData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Loads the pet talent records.
     * Reads each talent's record from the resource and fills passiveEffects.
     */
    private static void loadPetTalentData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[133]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte();
            }

            count = in.readUnsignedShort();
            passiveEffects = new PetSkill[count];
            for (int i = 0; i < count; i++) {
                PetSkill skill = new PetSkill();
                skill.id = (byte) i;        // talent index
                skill.iconIndex = i;
                skill.name = in.readUTF();
                skill.description = in.readUTF();
                in.readByte();                // unused byte
                in.readByte();                // unused byte
                in.readByte();                // unused byte
                skill.formula = in.readUTF();
                skill.turns = in.readByte();
                skill.chance = in.readByte();
                in.readByte();                // unused byte
                passiveEffects[i] = skill;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadPetTalentData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Loads the scene names.
     * Reads the scene names from the resource and fills the sceneNames array.
     */
    private static void loadSceneNameData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[127]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte();
            }

            count = in.readUnsignedShort();
            sceneNames = new String[count];
            for (int i = 0; i < count; i++) {
                sceneNames[i] = in.readUTF();
                // Each name is followed by one unused byte, so skipping it keeps the next readUTF
                // aligned.
                in.readByte();                         // unused byte
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError("loadScene_nameData");
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                // ignored in the finally block
            }
        }
    }
    
    /**
     * Loads the NPC names by id.
     * Reads strings from the resource and fills npcNames.
     */
    private static void loadNpcNameData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[135]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte();
            }

            count = in.readUnsignedShort();
            npcNames = new String[count];
            for (int i = 0; i < count; i++) {
                npcNames[i] = in.readUTF();
            }
        } catch (Exception e) {
            logError("loadNpc_nameData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Loads the drop records.
     * Reads the drop entries from the resource and fills the drops table.
     */
    private static void loadDropData() {
        DataInputStream in = openResource(ResourcePaths.assetPaths[129]);
        try {
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                in.readByte(); // unused byte
            }

            count = in.readUnsignedShort();
            drops = new Drop[count];
            for (int i = 0; i < count; i++) {
                Drop drop = new Drop();
                in.readUTF();                            // unused string
                drop.key = in.readByte();
                drop.mode = in.readByte();
                drop.args = in.readUTF();
                drop.fallback = in.readByte();
                drops[i] = drop;
            }
        } catch (Exception e) {
            logError("loadDropData");
            e.printStackTrace();
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ioe) {
                // ignored
            }
        }
    }

        
       /**
        * Only the position and the followed object are reset. The target point and shake stay as
        * they are.
        */
       private static void clearCameraState() {

        cameraX = cameraY = 0;
        cameraTarget = null;

    }

    public static void setCameraTarget(Sprite obj, boolean instant) {
        cameraTarget = obj;
        // An instant move also forces drawMap to redraw the whole buffer and sets cameraArrived at
        // once.
        mapDirty = instant;
        cameraArrived = instant;
        updateCamera(instant);
    }

    private static void updateCamera(boolean snap) {
        
        if (cameraTarget != null) {
            targetX = cameraTarget.x;
            targetY = cameraTarget.y;
        }
        
        // Subtracting half the 320x240 screen centres the target.
        int newX = targetX - 160;
        int min = useBounds ? mapBounds[0] : 0;
        // Without bounds, the limits keep the screen inside the map's pixel size (offsetX by
        // offsetY).
        int max = useBounds ? mapBounds[2] : offsetX - 320;
        if (newX < min) newX = min;
        else if (newX >= max && (newX = max - 1) < 0) newX = 0;

        int newY = targetY - 120;
        min = useBounds ? mapBounds[1] : 0;
        max = useBounds ? mapBounds[3] : offsetY - 240;
        if (newY < min) newY = min;
        else if (newY >= max && (newY = max - 1) < 0) newY = 0;

        
        // Shake alternates cameraY by +4 and -4 per frame. In snap mode the change is overwritten
        // by newY below.
        if (shakeFrames > 0) {
            cameraY += (shakeFrames % 2) == 1 ? 4 : -4;
            shakeFrames--;
        }
        
        if (snap) {
            cameraX = newX;
            cameraY = newY;
            // The target is re-derived from the clamped position, so later updates without a
            // cameraTarget start from a reachable point.
            targetX = cameraX + 160;
            targetY = cameraY + 120;
        } else {
            int dx = newX - cameraX;
            int dy = newY - cameraY;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);

            // limits the camera's step to 30 pixels on the dominant axis
            if (adx > ady) {
                if (adx > 30) {
                    // The slope is kept in 8.8 fixed point so the minor axis scales with the
                    // clamped major axis. For dx=100 and dy=50, factor = 128, dx becomes 30 and dy
                    // = 30*128>>8 = 15.
                    int factor = (dy << 8) / dx;
                    dx = dx > 0 ? 30 : -30;
                    dy = (dx * factor) >> 8;
                }
            } else if (adx < ady) {
                if (ady > 30) {
                    int factor = (dx << 8) / dy;
                    dy = dy > 0 ? 30 : -30;
                    dx = (dy * factor) >> 8;
                }
            }
            // The camera moves half the remaining (limited) gap each call, so at most 15 pixels on
            // the dominant axis. Integer division means a 1-pixel gap gives a step of 0.
            cameraX += dx / 2;
            cameraY += dy / 2;
        }

        // cameraArrived is set once the camera's x falls within one 4-pixel bucket of its goal.
        // Vertical distance plays no part.
        if ((newX >> 2) == (cameraX >> 2) ||
            ((newX >> 2) - 1) == (cameraX >> 2) ||
             (newX >> 2) == ((cameraX >> 2) - 1)) {
            cameraArrived = true;
        }
    }
    
    /**
     * Keeps tileImages and layerFlags, so loadMapImages will not reload while tileImages is set.
     */
    private static void clearMapData() { 
        tilesPerRow = null;
        layerRows = layerCols = null;
        tileW= tileH = null;
        mapLayers= null;
    }

    private static void loadMapData(int mapId) {
        DataInputStream dis = null ;
        try {
            dis = openEntry(ResourcePaths.assetPaths[140], mapId );
            layerCount = dis.readUnsignedByte();

            layerFlags = new byte[layerCount];
            layerRows = new short[layerCount];
            layerCols = new short[layerCount];
            tileW= new byte[layerCount];
            tileH = new byte[layerCount];

            mapLayers = new short[layerCount][][];
            
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = dis.readByte();
                layerCols[layer] = dis.readShort();
                layerRows[layer] = dis.readShort();
                tileW[layer] = dis.readByte();
                tileH[layer] = dis.readByte();
                // Rows are stored as [row][col], although the file gives the column count first.
                mapLayers[layer] = new short[layerRows[layer]][layerCols[layer]];
                // the last layer is stored with one byte per cell
                if (layer + 1 == layerCount) {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            // readByte is signed, so cells of the last layer range from -128 to
                            // 127.
                            mapLayers[layer][row][col] = dis.readByte();
                        }
                    }
                } else {
                    for (int row = 0; row < layerRows[layer]; ++row) {
                        for (int col = 0; col < layerCols[layer]; ++col) {
                            mapLayers[layer][row][col] = dis.readShort();
                        }
                    }
                }
            }
            
        } catch (Exception e) {
           // On failure the arrays stay allocated and partly filled, and no stack trace is
           // printed.
           logError( "plfd");
        } finally {
            try {
                if( dis != null ) dis.close();
            }catch (IOException ioe){}
        }
    }
    
    private static void loadMapImages(boolean fromStream) {
        int i;
        int imageId;
                
        if (tileImages == null) {
            // Images load only while tileImages is null. releaseMapData sets it to null to force a
            // reload. mapId selects the row of ResourceNames.mapTileImages.
            tileImages = new Image[ResourceNames.mapTileImages[mapId].length];                
            tilesPerRow = new byte[tileImages.length];
            
            for (i = 0; i < tileImages.length; i++) {
                try {
                    imageId = ResourceNames.mapTileImages[mapId][i];
                    // Only adjacent equal ids share one Image instance.
                    if (i > 0 && ResourceNames.mapTileImages[mapId][i - 1] == imageId) {
                        tileImages[i] = tileImages[i - 1];
                    } else if( fromStream ){
                    DataInputStream dis = null;
                    try {
                        byte[] data;
                        dis = openEntry(ResourcePaths.assetPaths[144], imageId);
                        // The stream holds an unsigned-short length followed by the image bytes,
                        // so each image is at most 65535 bytes.
                        data = new byte[dis.readUnsignedShort()];
                        dis.readFully(data);
                        tileImages[i] = Image.createImage(data, 0, data.length);
                    } catch (Exception e) {
                        logError("!!! " + ResourcePaths.assetPaths[144] + " " + imageId);
                    } finally {
                        try {
                            if( dis != null )
                                dis.close();
                        } catch (IOException ioe) {}
                    }                    
                    } else if( (mapId >= 43 && mapId <= 47) || mapId == 50 || mapId == 51
                                || mapId == 53 || mapId == 59 || mapId == 62  || mapId == 68 ) {
                        // These mapId values load the file through invertImage, and only when
                        // fromStream is false.
                        tileImages[i] = invertImage( Image.createImage( "/" + ResourceNames.mapImageFiles[imageId] ) );
                    } else {
                        tileImages[i] = Image.createImage( "/" + ResourceNames.mapImageFiles[imageId] );
                    }
                } catch (IOException e) {
                    logError("!!! /" + ResourceNames.mapImageFiles[ResourceNames.mapTileImages[mapId][i]]);
                }
                // Image i is split by tile width i, so image and layer indexes must line up.
                tilesPerRow[i] = (byte)(tileImages[i].getWidth() / tileW[i]); 
            }
        }
    }

    private static void initMapLayout() {
        // smallTiles comes from the last layer's flag. initMapLayout needs at least three layers,
        // because layer 2 is read below.
        smallTiles = layerFlags[layerCount - 1] == 1;
        
        mapRows = layerRows[0];
        mapCols = layerCols[0];
        cellWidth = tileW[0];
        cellHeight = tileH[0];
        offsetX = mapCols * cellWidth;
        offsetY = mapRows * cellHeight;

        isoRows = layerRows[2];
        isoCols = layerCols[2];
        thirdLayerTileW = tileW[2];
        thirdLayerTileH = tileH[2];
                
        // The buffer is the screen size plus its remainder, rounded down to whole tiles, plus one
        // spare tile. With cellWidth 16, 320 becomes 336 (21 columns). With cellWidth 24, 320 + 8
        // = 328 becomes 312 + 24 = 336.
        offscreenWidth = 320 + 320 % cellWidth;
        offscreenWidth = (offscreenWidth / cellWidth) * cellWidth + cellWidth;
        offscreenHeight = 240 + 240 % cellHeight;
        offscreenHeight = (offscreenHeight / cellHeight) * cellHeight + cellHeight;
        offscreenRowTiles = offscreenHeight / cellHeight;
        offscreenColTiles = offscreenWidth / cellWidth;

        if (useOffscreen) {
            offscreenImage = Image.createImage( offscreenWidth, offscreenHeight );
            offscreenGraphics = offscreenImage.getGraphics();
        }
        
        loadMapImages( true );
        
        // The shifts stand in for multiplying and dividing by the tile size. They match cellWidth
        // and cellHeight only when tiles are 16 wide and 16 high, or 8 high for smallTiles.
        if( smallTiles ){
            tileShiftX = 4;
            tileShiftY = 3;
        } else {
            tileShiftX = 4;
            tileShiftY = 4;            
        }
        
        mapDirty = true;
        
    }
    
    /**
     * Unlike clearMapData, this also drops images and the offscreen buffer, so initMapLayout must
     * run before drawing with useOffscreen.
     */
    private static void releaseMapData() {
        mapLayers = null;
        tileImages = null;
        layerRows = layerCols = null;
        tileW = tileH = null;
        offscreenImage = null;
        offscreenGraphics = null;
        System.gc();
    }

    private static void drawMap( Graphics g ) {
        
        if( tileImages == null ){
            return;
        }
        

        int tileX1, tileY1, tileX2, tileY2, viewX, viewY;
        int clipW, clipH;
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        viewX = cameraX;
        viewY = cameraY;
        // A camera coordinate of -1 is drawn as 0.
        if(( viewY ) == -1 ) viewY = 0;
        if(( viewX ) == -1 ) viewX = 0;
        

        // Tile ranges are inclusive. The far edge uses camera + screen size so that partly visible
        // tiles are included.
        tileX1 =  viewX >> tileShiftX;
        tileX2 = ( viewX + 320 ) >> tileShiftX;
        tileY1 = viewY / cellHeight;
        tileY2 = ( viewY + 240 ) >> tileShiftY;
                
        if( tileY1 < 0 ) tileY1 = 0;
        if( tileY2 >= mapRows ) tileY2 = mapRows - 1;
        if( tileX1 < 0 ) tileX1 = 0;
        if( tileX2 >= mapCols ) tileX2 = mapCols - 1;

        if( useOffscreen ){
            // mapDirty works as a full-redraw flag. It is set by initMapLayout and by
            // setCameraTarget with instant true.
            if ( mapDirty ){
                dirtyX1 = tileX1;
                dirtyX2 = tileX2;
                dirtyY1 = tileY1;
                dirtyY2 = tileY2;
                drawTiles( offscreenGraphics, dirtyX1, dirtyY1, dirtyX2, dirtyY2, true, 0, 0 );
                mapDirty = false;
            } else {
                
                // Only the strip between the old and new range is drawn. A jump larger than the
                // buffer should go through a full redraw.
                if( tileX1 != dirtyX1 || tileX2 != dirtyX2 ){

                    if( tileX2 > dirtyX2 ){
                        // Column strips are drawn over the new row range, and row strips then over
                        // the new column range, so the corner is covered.
                        drawTiles( offscreenGraphics, dirtyX2 + 1, tileY1, tileX2, tileY2, true, 0, 0 );
                    } else {
                        drawTiles( offscreenGraphics, tileX1, tileY1, dirtyX1 - 1, tileY2, true, 0, 0 );
                    }
                    dirtyX1 = tileX1;
                    dirtyX2 = tileX2;
                }
                
                if( tileY1 != dirtyY1 || tileY2 != dirtyY2 ){

                    if( tileY2 > dirtyY2 ){
                        drawTiles( offscreenGraphics, tileX1, dirtyY2 + 1, tileX2, tileY2, true, 0, 0 );
                    } else {
                        drawTiles( offscreenGraphics, tileX1, tileY1, tileX2, dirtyY1 - 1, true, 0, 0 );
                    }
                    dirtyY1 = tileY1;
                    dirtyY2 = tileY2;
                }
            }

            // the offscreen buffer is circular: it is copied in up to four pieces
            int cX1, cY1, cX2, cY2;
            
            // The offscreen image is a ring buffer: world pixel x sits at column x %
            // offscreenWidth, matching tile j being drawn at (j % offscreenColTiles) * cellWidth.
            // For example, with offscreenWidth 336 and cameraX 400, cX1 = 64 and cX2 = 720 % 336 =
            // 48, so the view wraps horizontally.
            cX1 = viewX % offscreenWidth;
            cY1 = viewY % offscreenHeight;
            cX2 = ( viewX + 320 ) % offscreenWidth;
            cY2 = ( viewY + 240 ) % offscreenHeight;

            // cX2 > cX1 means the 320-pixel view does not cross the buffer's right edge, so one
            // horizontal piece is enough. Otherwise the left part comes from cX1 to the buffer end
            // and the rest from column 0.
            if ( cX2 > cX1 ) {
                if ( cY2 > cY1 ) {
                    g.drawRegion( offscreenImage, cX1, cY1, 320, 240, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 0, 0 );
                } else {
                    // When the view wraps vertically, 240 - cY2 equals offscreenHeight - cY1. The
                    // first piece runs from cY1 to the bottom of the buffer, and rows 0..cY2 are
                    // placed below it on screen.
                    g.drawRegion( offscreenImage, cX1, cY1, 320, 240 - cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, cX1, 0, 320, cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 240 - cY2, 0 );
                }
            } else {
                if ( cY2 > cY1 ) {
                    g.drawRegion( offscreenImage, cX1, cY1, 320 - cX2, 240, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, 0, cY1, cX2, 240, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 320 - cX2, 0, 0 );
                } else {
                    g.drawRegion( offscreenImage, cX1, cY1, 320 - cX2, 240 - cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 0, 0 );
                    g.drawRegion( offscreenImage, cX1, 0, 320 - cX2, cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 0, 240 - cY2, 0 );
                    g.drawRegion( offscreenImage, 0, cY1, cX2, 240 - cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 320 - cX2, 0, 0 );
                    g.drawRegion( offscreenImage, 0, 0, cX2, cY2, javax.microedition.lcdui.game.Sprite.TRANS_NONE, 320 - cX2, 240 - cY2, 0 );
                }
            }
        } else {
            drawTiles( g, tileX1, tileY1, tileX2, tileY2, false, viewX, viewY );
        }
        
        // Restores a clip starting at 0,0 with the width and height read on entry.
        g.setClip( 0, 0, clipW, clipH );
    }

    // Each cell: low 12 bits = tile index + 1, high 4 bits = transform.
    private static void drawTiles( Graphics g, int firstCol, int firstRow, int lastCol, int lastRow, boolean clamp, int viewX, int viewY ) {
        
        int i, j;
        int id, tx, ty, flip;
        short cell;
        int cellW, cellH;
        cellW = cellWidth;
        cellH = cellHeight;
        
        if( clamp ){
            for (i = firstRow; i <= lastRow; i++) {
                for (j = firstCol; j <= lastCol; j++) {
                    // layer 0
                    cell = mapLayers[0][i][j];
                    // For example, cell 0x2005 gives id 4 and transform 2 (Sprite.TRANS_MIRROR). A
                    // low value of 0 gives id -1, which is skipped. cX and cY are computed before
                    // that check but are only used when id >= 0.
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    // In ring mode the tile is placed at its wrapped slot in the buffer, not
                    // relative to the camera.
                    tx = j % offscreenColTiles;
                    ty = i % offscreenRowTiles;
                    tx = tx << tileShiftX;
                    ty = ty << tileShiftY;
                    int cX, cY;
                    cX = id % tilesPerRow[0];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[0];
                    cY = cY << tileShiftY;
                    if (id >= 0) {
                        g.drawRegion(tileImages[0], cX, cY, cellW, cellH, flip, tx, ty, 0 );
                    }
                    // layer 1
                    cell = mapLayers[1][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    tx = j % offscreenColTiles;
                    ty = i % offscreenRowTiles;
                    tx = tx << tileShiftX;
                    ty = ty << tileShiftY;
                    cX = id % tilesPerRow[1];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[1];
                    cY = cY << tileShiftY;
                    if( id >= 0 ) g.drawRegion( tileImages[1], cX, cY, cellW, cellH, flip, tx, ty, 0 );
                }
            }
        } else {
        
            for (i = firstRow; i <= lastRow; i++) {
                for (j = firstCol; j <= lastCol; j++) {
                    // layer 0
                    cell = mapLayers[0][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;

                    // In direct mode the position is relative to the camera offset passed in.
                    tx = j * cellWidth - viewX;
                    ty = i * cellHeight - viewY;
                    int cX, cY;
                    cX = id % tilesPerRow[0];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[0];
                    cY = cY << tileShiftY;
                    if (id >= 0) {
                        g.drawRegion(tileImages[0], cX, cY, cellW, cellH, flip, tx, ty, 0 );
                    }
                    // layer 1
                    cell = mapLayers[1][i][j];
                    id = (cell & 0x0FFF) - 1;
                    flip = (cell & 0xF000) >> 12;
                    tx = (j << tileShiftX) - viewX;
                    ty = (i << tileShiftY) - viewY;
                    cX = id % tilesPerRow[1];
                    cX = cX << tileShiftX;
                    cY = id / tilesPerRow[1];
                    cY = cY << tileShiftY;
                    if( id >= 0 ) g.drawRegion( tileImages[1], cX, cY, cellW, cellH, flip, tx, ty, 0 );
                }
            }
       }
       
    }

   /**
    * Convert world coordinates to cell index for layer 3 (diamond/isometric).
    */
   private static int toDiamondCell(int x, int y) {
      int col = 0;
      int row = 0;
      int centerX = x / thirdLayerTileW * thirdLayerTileW + thirdLayerTileW / 2;
      int centerY = y / thirdLayerTileH * thirdLayerTileH + thirdLayerTileH / 2;
      int dx = (x - centerX) * thirdLayerTileH / 2;
      int dy = (y - centerY) * thirdLayerTileW / 2;
      // A point is inside the diamond inscribed in its rectangular cell when |x-cx|/(W/2) +
      // |y-cy|/(H/2) <= 1. Both sides are scaled by W*H/4 to stay in integers. With W=32 and H=16,
      // the point (24,8) gives 64+0 <= 128, so it is inside: col 0, row 0.
      if (Math.abs(dx) + Math.abs(dy) <= thirdLayerTileW * thirdLayerTileH / 4) {
         col = x / thirdLayerTileW;
         row = y / thirdLayerTileH * 2;
      } else {
         int shiftedX = x - thirdLayerTileW / 2;
         int shiftedY = y - thirdLayerTileH / 2;
         col = shiftedX / thirdLayerTileW;
         row = shiftedY / thirdLayerTileH * 2 + 1;
      }
      // The column is packed in the high 16 bits and the row in the low 16 bits. getTileId unpacks
      // them, so a row must fit in 16 bits.
      return col << 16 | row;
   }

   /**
    * Convert screen coordinates, shifted by the view offset, to an isometric cell index.
    */
   private static int screenToIsoCell(int x, int y) {
      x += offsetX;
      y += offsetY + (thirdLayerTileH >> 1);
      int halfTileW = thirdLayerTileW >> 1;
      int halfX = x >> 1;
      // Adding and subtracting x/2 gives the two diagonal axes of a 2:1 diamond grid. Each is
      // divided by half the tile width. The sums are joined with +, not |, so a negative low part
      // changes the high part.
      return ((y + halfX) / halfTileW << 16) + (y - halfX) / halfTileW;
   }

   /**
    * Convert world coordinates to a grid cell index.
    */
   private static int toGridCell(int x, int y) {
      return x / cellWidth << 16 | y / cellHeight;
   }

   public static int getTileId(int x, int y, int layer, boolean isometric, boolean raw) {
      if (raw) {
         // In raw mode, x and y are already cell indices.
         if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            // Tiles are stored one-based, so a stored 0 returns -1, the same as an out-of-range
            // cell.
            return mapLayers[layer][y][x] - 1;
         } else {
            return -1;
         }
      }

      if (layer == 2) {
         int index = toGridCell(x, y);
         if (isometric) {
            index = toDiamondCell(x, y);
         }

         int col = (index & -65536) >> 16;
         int row = index & '\uffff';
         // Layer 2 has its own dimensions, isoCols by isoRows.
         if (col >= 0 && row >= 0 && col < isoCols && row < isoRows) {
            return mapLayers[layer][row][col] - 1;
         } else {
            return -1;
         }
      }

      int index = toGridCell(x, y);
      int col = (index & -65536) >> 16;
      int row = index & '\uffff';
      if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
         return mapLayers[layer][row][col] - 1;
      } else {
         return -1;
      }
   }

   public static void drawDigits(Graphics g, Image img, String text, int startX, int y, int w, int gap) {
      int clipHeight = 0;
      int clipWidth = 0;
      int clipY = 0;
      int clipX = 0;

      for (int index = 0; index < text.length(); ++index) {
         // A one-character String's hashCode equals that character's code, so ch is the character
         // code.
         int ch = text.substring(index, index + 1).hashCode();
         int dstX = startX + index * (w + gap);
         int dstY = y;
         // symbols follow the digits '0'..'9' in the strip image
         if (ch == 47) {
            ch = 58;
         } else if (ch == 43) {
            ch = 59;
         } else if (ch == 45) {
            ch = 60;
         } else if (ch == 37) {
            ch = 61;
         }

         clipHeight = img.getHeight();
         clipWidth = w;
         clipX = dstX;
         clipY = dstY;
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         // The strip is drawn shifted left so that only glyph (ch-48) falls inside the clip. For
         // '7' with w=8, the image starts at x-56.
         g.drawImage(img, dstX - (ch - 48) * w, dstY, Graphics.TOP | Graphics.LEFT);
      }

      // Restores a 320x240 clip so later drawing is not confined to the last glyph cell.
      g.setClip(0, 0, 320, 240);
   }

   public static int randomInRange(int quality, int min, int max) {
      if ((min <= 0) & (max <= 0)) {
         return 0;
      } else {
         int value = 0;
         // The unsigned shift makes bits non-negative, so the % results below keep a known sign.
         int bits = random.nextInt() >>> 1;
         switch (quality) {
            case 0: {
               // Gives min..max-1. With min=5 and max=10, the result is 5..9. max must differ from
               // min, or % throws ArithmeticException.
               value = bits % (max - min) + min;
               break;
            }
            case 1: {
               // -bits % d lies in (-d,0], so the result is -min-d+1..-min. With min=5 and max=10,
               // the result is -9..-5.
               value = -bits % (max - min) - min;
               break;
            }
            case 2: {
               value = random.nextInt();
               // The sign of a fresh draw picks the range. A negative draw gives the mirrored
               // range of case 1, a non-negative one the range of case 0.
               value = value < 0 ? value % (max - min) - min : value % (max - min) + min;
               break;
            }
            case 3: {
               // Draws three separate values: one only for the sign and another for the result.
               // Any other quality value returns 0.
               value = random.nextInt() < 0
                  ? random.nextInt() % (max - min) - min
                  : random.nextInt() % (max - min) + min;
            }
         }

         return value;
      }
   }

   public static String loadString(int index) {
      if (stringTable != null) {
         return stringTable[index];
      } else {
         DataInputStream dis = null;
         String value = "";
         dis = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.assetPaths[139]));

         try {
            // Skips the string count at the head of the file.
            dis.readUnsignedShort();

            // Without the loaded table, each call rereads the file from the start and skips index
            // strings. On failure it returns "".
            for (int i = 0; i < index; ++i) {
               dis.readUTF();
            }

            value = dis.readUTF();
         } catch (Exception ex) {
            logError("s");
         } finally {
            try {
               dis.close();
               readBuffer = null;
               // Releases the read buffer and asks for a collection to keep the heap small between
               // loads.
               System.gc();
            } catch (IOException ignored) {
            }
         }

         return value;
      }
   }

   private static void loadStringTable() {
      DataInputStream dis = null;
      dis = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.assetPaths[139]));

      try {
         int count = dis.readUnsignedShort();
         // If reading fails partway, the later entries stay null.
         stringTable = new String[count];

         for (int i = 0; i < count; ++i) {
            stringTable[i] = dis.readUTF();
         }
      } catch (Exception ex) {
         logError("s");
      } finally {
         try {
            dis.close();
            readBuffer = null;
            System.gc();
         } catch (IOException ignored) {
         }
      }
   }

   private static void loadSceneData(int sceneId) {
      DataInputStream dis = null;

      try {
         dis = openEntry(ResourcePaths.assetPaths[141], sceneId);
         sceneData = new byte[getResourceSize(sceneId)];
         dis.readFully(sceneData, 0, sceneData.length);
      } catch (Exception ex) {
         logError("scene");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }
   }

   private static int parseScene() {
      byte[] data = sceneData;
      int offset = 0;
      byteTableSize = readByte(data, offset);
      ++offset;
      byteTable = new byte[byteTableSize];

      int count;
      for (count = 0; count < byteTableSize; ++count) {
         byteTable[count] = readByte(data, offset);
         ++offset;
      }

      shortTableSize = readValue(data, offset, 2);
      offset += 2;
      mapCodes = new short[shortTableSize];

      // The counter is incremented in the body while offset advances in the header. Each pass
      // consumes 2 bytes.
      for (count = 0; count < shortTableSize; offset += 2) {
         mapCodes[count] = (short)readValue(data, offset, 2);
         ++count;
      }

      entityCount = readValue(data, offset, 2);
      offset += 2;
      frameOffsets = new int[entityCount];
      frameBoxA = new short[entityCount * 4];
      frameBoxB = new short[entityCount * 4];

      // each entry starts with its length; the two boxes follow a 16-byte header
      for (count = 0; count < entityCount; offset += 16 + readValue(data, offset, 2)) {
         frameOffsets[count] = offset;
         frameBoxA[count * 4] = (short)readValue(data, offset + 12 + 3 + 1, 2);
         frameBoxA[count * 4 + 1] = (short)readValue(data, offset + 14 + 3 + 1, 2);
         frameBoxA[count * 4 + 2] = (short)readValue(data, offset + 16 + 3 + 1, 2);
         frameBoxA[count * 4 + 3] = (short)readValue(data, offset + 18 + 3 + 1, 2);
         frameBoxB[count * 4] = (short)readValue(data, offset + 20 + 3 + 1, 2);
         frameBoxB[count * 4 + 1] = (short)readValue(data, offset + 22 + 3 + 1, 2);
         frameBoxB[count * 4 + 2] = (short)readValue(data, offset + 24 + 3 + 1, 2);
         frameBoxB[count * 4 + 3] = (short)readValue(data, offset + 26 + 3 + 1, 2);
         ++count;
      }

      // The first entityCount sprite slots belong to scene entities. removeSprite treats indices
      // below entityCount differently from later ones.
      spriteCount = entityCount;
      // The returned offset is where the group section begins, for parseGroups.
      return offset;
   }

   private static void clearSceneTables() {
      if (nextScene == 10) {
         player = null;
      }

      byteTableSize = 0;
      byteTable = null;
      entityCount = 0;
      shortTableSize = 0;
      mapCodes = null;
      frameOffsets = null;
      frameBoxA = null;
   }

   private static void clearGroups() {
      groupCount = 0;
      groupIds = null;
      groupSizes = null;
      groupFrames = (short[][])null;
      groupData = (byte[][][])null;
   }

   private static int parseGroups(int offset) {
      byte[] data = sceneData;
      groupCount = readByte(data, offset);
      // An empty section is one zero byte. The group arrays are left untouched in that case.
      if (groupCount == 0) {
         return offset + 1;
      } else {
         ++offset;
         groupIds = new short[groupCount];
         groupSizes = new short[groupCount];
         groupFrames = new short[groupCount][];
         groupData = new byte[groupCount][][];

         for (int index = 0; index < groupCount; ++index) {
            groupIds[index] = readBigEndianShort(data, offset);
            offset += 2;
            // Counts are read as signed bytes, so a frame count and a record count must stay below
            // 128.
            byte size = readByte(data, offset);
            ++offset;
            groupSizes[index] = size;
            groupFrames[index] = new short[groupSizes[index]];
            groupData[index] = new byte[groupSizes[index]][];

            for (int fi = 0; fi < groupSizes[index]; ++fi) {
               groupFrames[index][fi] = readBigEndianShort(data, offset);
               offset += 2;
               byte count = readByte(data, offset);
               ++offset;
               // Each record is 10 bytes, so 3 records take 30 bytes.
               groupData[index][fi] = new byte[count * 10];
               copyBytes(data, offset, groupData[index][fi]);
               offset += groupData[index][fi].length;
            }
         }

         return offset;
      }
   }

   public static void clearAnimations() {
      animImages = null;
      animations = null;
      animCount = 0;
      animFlags = null;
   }

   /**
    * Load a single animation, reading the animation count first if needed.
    */
   private static Animation loadAnimation(int index) {
      DataInputStream dis = null;
      // The first call reads only the animation count from the file header. Later calls reuse the
      // arrays.
      if (animations == null) {
         try {
            dis = openResource(ResourcePaths.assetPaths[143]);
            animCount = dis.readShort();
            animations = new Animation[animCount];
            animFlags = new int[animCount];
         } catch (Exception ex) {
         } finally {
            if (dis != null) {
               try {
                  dis.close();
                  dis = null;
                  readBuffer = null;
                  System.gc();
               } catch (IOException ignored) {
               }
            }
         }
      }

      try {
         // An animation is loaded once and then served from the array.
         if (animations[index] == null) {
            dis = openEntry(ResourcePaths.assetPaths[143], index);
            // Skips the entry's length prefix.
            dis.readUnsignedShort();
            Animation animation = new Animation();
            animation.load(dis);
            animations[index] = animation;
            animFlags[index] = animation.flags;
         }
      } catch (Exception ex) {
         logError("anim");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }

      return animations[index];
   }

   /**
    * Load several animations in one pass over the animation file.
    */
   private static Animation[] loadAnimations(short[] ids) {
      DataInputStream dis = null;
      int last = ids.length - 1;

      // sort the ids ascending
      for (int i = 0; i < ids.length - 1; ++i) {
         for (int j = 0; j < last - i; ++j) {
            if (ids[j] > ids[j + 1]) {
               short temp = ids[j];
               ids[j] = ids[j + 1];
               ids[j + 1] = temp;
            }
         }
      }

      // number of entries to skip before each wanted id
      int[] gaps = new int[ids.length];
      // gaps[0] is how many entries come before the first id. With ids {3,4,7}, gaps is {3,0,2}.
      // The array must hold at least one id. A duplicate id gives a gap of -1 and is passed over.
      gaps[0] = ids[0];
      for (int i = 0; i < gaps.length - 1; ++i) {
         gaps[i + 1] = ids[i + 1] - ids[i] - 1;
      }

      try {
         dis = openResource(ResourcePaths.assetPaths[143]);
         animCount = dis.readShort();
         if (animations == null) {
            animations = new Animation[animCount];
            animFlags = new int[animCount];
         }
         entryCount = animCount;
         // This reads past the count and the 6-byte-per-entry table after it, so the stream sits at
         // the first entry.
         readBuffer = new byte[entryCount * 6];
         dis.readFully(readBuffer, 0, entryCount * 6);

         for (int i = 0; i < gaps.length; ++i) {
            if (gaps[i] == 0) {
               if (animations[ids[i]] == null) {
                  dis.readUnsignedShort();
                  Animation animation = new Animation();
                  animation.load(dis);
                  animations[ids[i]] = animation;
                  animFlags[ids[i]] = animation.flags;
               } else {
                  dis.skip(dis.readUnsignedShort());
               }
            } else if (gaps[i] > 0) {
               for (int j = 0; j < gaps[i]; ++j) {
                  // Each entry begins with its unsigned 16-bit length, so one skip passes over a
                  // whole entry.
                  dis.skip(dis.readUnsignedShort());
               }

               dis.readUnsignedShort();
               Animation animation = new Animation();
               animation.load(dis);
               animations[ids[i]] = animation;
               animFlags[ids[i]] = animation.flags;
            }
         }
      } catch (Exception ex) {
         logError(ex.toString() + "anim");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }

      return animations;
   }

   public static void loadAnimationImages(int animIndex, boolean packed) {
      if (animImages == null) {
         animImages = new Image[ResourceNames.imageFiles.length];
      }

      Animation animation = animations[animIndex];
      // Bit 1 of the flags marks an animation with no images.
      if ((animation.flags & 1) == 0) {
         for (int i = 0; i < animation.imageIds.length; ++i) {
            int imgIndex = animation.imageIds[i];
            // Images are shared between animations through their image index.
            if (animImages[imgIndex] == null) {
               if (packed) {
                  DataInputStream dis = null;

                  try {
                     dis = openEntry("/ai.bin", imgIndex);
                     int length = dis.readUnsignedShort();
                     byte[] bytes = new byte[length];
                     dis.read(bytes);
                     animImages[imgIndex] = Image.createImage(bytes, 0, bytes.length);
                  } catch (Exception ex) {
                  } finally {
                     if (dis != null) {
                        try {
                           dis.close();
                           readBuffer = null;
                           System.gc();
                        } catch (IOException ignored) {
                        }
                     }
                  }
               } else {
                  try {
                     animImages[imgIndex] = loadImage(replaceSubstring("/" + ResourceNames.imageFiles[imgIndex], ".png", ".dat"));
                  } catch (Exception ex) {
                     logError("   error animation image");
                  }
               }
            }
         }

         // Rebinds the frame arrays of every sprite using this animation, so they point at the
         // shared images.
         for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] != null && sprites[i].animation != null && sprites[i].id == animIndex) {
               sprites[i].frameImages = new Image[animation.imageIds.length];

               for (int j = 0; j < animation.imageIds.length; ++j) {
                  sprites[i].frameImages[j] = animImages[animation.imageIds[j]];
               }
            }
         }

         for (int i = 0; i < drawCount; ++i) {
            if (drawList[i] != null && drawList[i].animation != null && drawList[i].id == animIndex) {
               drawList[i].frameImages = new Image[animation.imageIds.length];

               for (int j = 0; j < animation.imageIds.length; ++j) {
                  drawList[i].frameImages[j] = animImages[animation.imageIds[j]];
               }
            }
         }
      }
   }

   /**
    * Replaces every occurrence. For example, "/a.png" becomes "/a.dat".
    */
   private static String replaceSubstring(String source, String find, String replace) {
      StatusList parts = splitString(source, find);
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < parts.size; ++i) {
         sb.append(parts.get(i));
         if (i != parts.size - 1) {
            sb.append(replace);
         }
      }

      logError(sb.toString());
      return sb.toString();
   }

   private static StatusList splitString(String source, String delimiter) {
      StatusList parts = new StatusList();

      String temp;
      // The delimiter must be non-empty. indexOf("") is always 0, so the loop would never end.
      for (temp = source; temp.indexOf(delimiter) != -1; temp = temp.substring(temp.indexOf(delimiter) + delimiter.length())) {
         parts.add(temp.substring(0, temp.indexOf(delimiter)));
      }

      parts.add(temp);
      return parts;
   }

   /**
    * Load an image whose file holds the PNG data without its signature.
    */
   private static Image loadImage(String path) {
      DataInputStream dis = null;
      byte[] imgData = null;

      try {
         String p = path;
         InputStream is = "".getClass().getResourceAsStream(p);
         dis = new DataInputStream(is);
         int length = dis.readInt();
         // The file holds a 4-byte length and then the image bytes. The fixed signature is
         // prepended in memory.
         imgData = new byte[length + GameConstants.pngSignature.length];

         for (int i = 0; i < GameConstants.pngSignature.length; ++i) {
            imgData[i] = GameConstants.pngSignature[i];
         }

         for (int i = 0; i < length; ++i) {
            imgData[i + GameConstants.pngSignature.length] = dis.readByte();
         }

         dis.close();
      } catch (Exception ex) {
         logError(ex.toString() + "图片加载错误" + path);
      }

      return Image.createImage(imgData, 0, imgData.length);
   }

   public static void releaseAnimImages(int aniIndex) {
      if (animations != null) {
         Animation animation = animations[aniIndex];

         for (int i = 0; i < animation.imageIds.length; ++i) {
            int imgIndex = animation.imageIds[i];
            animImages[imgIndex] = null;

            for (int j = 0; j < spriteCount; ++j) {
               // Flag 16 is set, and frameImages is dropped, on every sprite in use with this
               // animation.
               if (sprites[j].id == aniIndex) {
                  sprites[j].setFlag(16, true);
                  sprites[j].frameImages = null;
               }
            }
         }

         System.gc();
      }
   }

   public static Image getCachedImage(int index) {
      if (cache[index] == null) {
         try {
            // cache entries share their indices with ResourcePaths.assetPaths. If the load fails,
            // the entry stays null and null is returned.
            cache[index] = loadImage(replaceSubstring(ResourcePaths.assetPaths[index], ".png", ".dat"));
         } catch (Exception ex) {
            logError("!!! " + ResourcePaths.assetPaths[index]);
         }
      }

      return (Image)cache[index];
   }

   private static void removeCachedImage(Image image) {
      if (image != null) {
         for (int i = 0; i < cache.length; ++i) {
            // Only the first slot holding this image is cleared.
            if (image.equals(cache[i])) {
               cache[i] = null;
               break;
            }
         }
      }
   }

   public static void clearCachedImage(int index) {
      cache[index] = null;
   }

   private static void resetSprites() {
      drawCount = 0;
      spriteCount = 0;

      for (int i = 0; i < poolSize; ++i) {
         sprites[i].reset();
         sprites[i].frameImages = null;
         sprites[i].slot = -1;
      }
   }

   private static void initSprites() {
      drawCount = 0;
      spriteCount = 0;
      sprites = new Sprite[poolSize];
      drawList = new Sprite[poolSize];

      for (int i = 0; i < poolSize; ++i) {
         sprites[i] = new Sprite();
         sprites[i].slot = -1;
      }

      // Pooled sprites are handed out downward from the end. At most poolSize can be taken before
      // the pool is rebuilt.
      freeIndex = poolSize;
      pendingSprites = 0;
   }

   public static Sprite createSprite(int spriteId, int imgId, boolean isPooled) {
      loadAnimation(spriteId);
      loadAnimationImages(spriteId, false);
      Sprite sprite = null;
      if (isPooled) {
         // pooled sprites are taken from the end of the pool
         --freeIndex;
         sprite = sprites[freeIndex].setup(freeIndex, spriteId, imgId);
         sprites[freeIndex].start();
         ++pendingSprites;
      } else {
         sprite = new Sprite();
         // A non-pooled sprite reuses the current freeIndex without consuming it.
         sprite.setup(freeIndex, spriteId, imgId);
      }

      return sprite;
   }

   private static void swapSprites(Sprite[] list, int indexA, int indexB) {
      Sprite temp = list[indexB];
      list[indexB] = list[indexA];
      list[indexA] = temp;
   }

   public static Sprite findSpriteById(int id) {
      // Searches the whole pool by id and returns null if none matches.
      for (int i = 0; i < sprites.length; ++i) {
         if (id == sprites[i].entityId) {
            return sprites[i];
         }
      }

      return null;
   }

   private static void removeSprite(int index) {
      Sprite tempSprite;
      int i;
      // Scene-entity slots keep their position. They are only reset and flagged, so the indices
      // held in frameOffsets still line up.
      if (index < entityCount) {
         i = index;
         sprites[index].reset();
         sprites[index].slot = i;
         sprites[index].setFlag(28, true);
      } else {
         // Dynamic sprites are kept contiguous after the scene entities. The removed one (slot -1
         // after its first step) is swapped toward the end, and each sprite moved down gets its
         // slot decremented to match its new index.
         for (i = index; i < spriteCount && index < spriteCount; ++i) {
            if (i == index || sprites[i].slot == -1) {
               --sprites[i + 1].slot;
               sprites[i].slot = -1;
               sprites[i].reset();
               tempSprite = sprites[i + 1];
               sprites[i + 1] = sprites[i];
               sprites[i] = tempSprite;
            }
         }

         --spriteCount;
      }

      // The visible list holds references by position, so it is rebuilt after any reordering.
      refreshVisibleList();
   }

   private static void collectVisible(int index) {
      Sprite sprite = sprites[index];
      // Only sprites in use, without flag 80 and with images are collected. drawCount is the count
      // of valid entries in drawList.
      if (sprite.slot > -1
         && !sprite.hasFlag(80)
         && sprite.animation != null
         && (sprite.animation.flags & 1) == 0) {
         drawList[drawCount] = sprite;
         ++drawCount;
      }
   }

   public static void refreshVisibleList() {
      drawCount = 0;

      for (int i = 0; i < spriteCount; ++i) {
         collectVisible(i);
      }
   }

   private static void logError(String message) {
      System.out.println(message);
   }

   private static DataInputStream openResource(String path) {
      // A missing resource wraps a null stream, which throws on the first read. The callers' catch
      // blocks absorb that.
      return new DataInputStream(path.getClass().getResourceAsStream(path));
   }

    // The resource starts with an entry count and a table of 6-byte entries:
    // a 4-byte end offset and a 2-byte alias index (-1 when the entry has its own data)
    private static DataInputStream openEntry(String path, int index) throws Exception {
      DataInputStream stream;
      entryCount = (stream = new DataInputStream(path
         .getClass()
         .getResourceAsStream(path)))
         .readUnsignedShort();
      readBuffer = new byte[entryCount * 6];
      stream.readFully(readBuffer, 0, entryCount * 6);
      short alias = (short)readValue(readBuffer, index * 6 + 4, 2);
      // The data of entry n starts at the end offset of entry n-1; entry 0 starts at 0.
      int offset;
      if (alias == -1) {
         for (offset = index > 0 ? readValue(readBuffer, (index - 1) * 6, 4) : 0; offset == -1; offset = index > 0 ? readValue(
               readBuffer, (index - 1) * 6, 4
            ) : 0) {
            index--;
         }
      } else {
         // An aliased entry takes the start position of the entry it names, so two indexes share
         // one block of data.
         int entry = alias;
         for (offset = alias > 0 ? readValue(readBuffer, (alias - 1) * 6, 4) : 0; offset == -1; offset = entry > 0 ? readValue(
               readBuffer, (entry - 1) * 6, 4
            ) : 0) {
            entry--;
         }
      }

      // Offsets count from the end of the table, which is where the stream stands after readFully.
      // With 10 entries, for example, data starts at byte 62 of the resource.
      stream.skip(offset);
      return stream;
   }

   /**
    * Reads the table that openEntry left in readBuffer. Example: end offsets 100 and 250
    * give entry 1 a size of 150.
    */
   private static int getResourceSize(int index) {
      int start = 0;
      if (index > 0) {
         start = readValue(readBuffer, (index - 1) * 6, 4);
      }

      return readValue(readBuffer, index * 6, 4) - start;
   }

   /**
    * Reads up to 4 bytes, high byte first. The & 255 stops sign extension, so bytes 0x01 0x2C give
    * 300 and a 2-byte 0xFFFF gives 65535, which callers cast to short to get -1.
    */
   public static final int readValue(byte[] data, int offset, int length) {
      int value = 0;

      for (int i = 0; i < length; i++) {
         value = (value << 8) + (data[offset + i] & 255);
      }

      return value;
   }

   /**
    * Unlike readValue, the high byte keeps its sign here, so 0xFF 0xFE gives -2.
    */
   public static short readBigEndianShort(byte[] data, int offset) {
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByte(byte[] data, int offset) {
      return data[offset];
   }

   private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
      System.arraycopy(source, offset, target, 0, target.length);
      return target;
   }

   private static void loadMusic(int index) {
      // Each track is loaded once and kept. If loading fails the slot stays null, and the next
      // call tries again.
      if (players[index] == null) {
         DataInputStream stream = null;

         try {
            stream = openEntry(ResourcePaths.assetPaths[142], index);
            // The size must be read before the finally block clears readBuffer, because
            // getResourceSize reads that table.
            byte[] data = new byte[getResourceSize(index)];
            stream.readFully(data);
            InputStream input = new ByteArrayInputStream(data);
            players[index] = Manager.createPlayer(input, "audio/midi");
            players[index].realize();
            input.close();
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (stream != null) {
               try {
                  stream.close();
                  readBuffer = null;
                  System.gc();
               } catch (IOException e) {
               }
            }
         }

         // Set after every load attempt, so playMusic waits before starting a freshly created
         // player.
         lastMusicTime = System.currentTimeMillis();
      }
   }

   private static void playMusic(int index, int loopCount) {
      if (index >= 0) {
         // A different track that is still playing is stopped before currentMusic forgets it.
         if (currentMusic != index) {
            stopCurrentMusic();
         }
         // Stored before the sound check, so these name the requested track even when sound is off
         // or the app is backgrounded.
         musicLoopCount = loopCount;
         currentMusic = index;
         if (soundEnabled && !backgrounded) {
            // The array is sized once from the entry count in the resource header; the stream is
            // opened only to read that count.
            if (players == null) {
               try {
                  DataInputStream stream = openEntry(ResourcePaths.assetPaths[142], 0);
                  stream.close();
                  players = new Player[entryCount];
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            loadMusic(index);
            // currentMusic already equals index here, so when the requested player is already
            // started this stops that same player. setLoopCount below may
            // only be called on a player that is not started.
            if (players[index] == null || players[index].getState() == Player.STARTED) {
               stopCurrentMusic();
            }

            try {
               // Starts no sooner than 100 ms after the last load or stop.
               if (System.currentTimeMillis() - lastMusicTime < 100L) {
                  Thread.sleep(100L);
               }

               musicLoopCount = loopCount;
               currentMusic = index;
               players[index].setLoopCount(loopCount);
               players[index].start();
            } catch (Exception e) {
               logError("pSd");
            }
         }
      }
   }

   private static void stopMusic(int index, boolean release) {
      if (index >= 0 && players != null && players[index] != null) {
         try {
            players[index].stop();
            // Only a release forgets the current track; a plain stop keeps currentMusic and musicLoopCount.
            if (release) {
               players[index].close();
               currentMusic = -1;
               musicLoopCount = -1;
               System.gc();
            }

            lastMusicTime = System.currentTimeMillis();
         } catch (Exception e) {
            logError("sSd");
         }
      }
   }

   private static void stopCurrentMusic() {
      stopMusic(currentMusic, false);
   }

   public static void resetKeys() {
      // Keys newly pressed this frame are reported as released. All state, including keys still
      // physically held, is cleared until the next key event.
      keyReleasedNow |= keyNewlyPressed;
      keyNewlyPressed = keyPrev = keyCandidate = keyTapped = keyHoldCount = keyState = 0;

      for (int i = 0; i < 32; i++) {
         keyHoldFrames[i] = 0;
      }
   }

   private static int getKeyState() {
      return keyState;
   }

   private static void updateKeyState() {
      int state = getKeyState();
      // Edge detection on bit masks. Example: previous 0b0100 and now 0b0110 give newly pressed
      // 0b0010 and released 0.
      keyNewlyPressed = ~keyPrev & state;
      keyReleasedNow = keyPrev & ~state;
      keyPrev = state;
      keyHoldCount++;
      if (keyNewlyPressed != 0) {
         // the same key pressed again within a few frames counts as a tap
         if (keyCandidate != 0 && keyHoldCount < 4 && keyCandidate == keyNewlyPressed) {
            keyTapped = keyNewlyPressed;
            keyCandidate = 0;
         } else {
            // A press that does not repeat the candidate becomes the new candidate and restarts
            // the frame count.
            keyHoldCount = 0;
            keyTapped = 0;
            keyCandidate = keyNewlyPressed;
         }
      } else if (keyTapped != 0) {
         // keyTapped lasts one frame; the next update without a new press clears it.
         keyTapped = 0;
      }
   }

   public static boolean isKeyHeld(int mask) {
      return (keyPrev & mask) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      return (keyNewlyPressed & mask) != 0;
   }

   public final void keyPressed(int keyCode) {
      pressKey(this.mapKeyCode(keyCode));
   }

   public final void keyReleased(int keyCode) {
      releaseKey(this.mapKeyCode(keyCode));
   }

   private static void pressKey(int mask) {
      keyState |= mask;
   }

   private static void releaseKey(int mask) {
      keyState &= ~mask;
   }

   /**
    * Returns one bit per key, or 0 for unknown keys so that press and release change nothing.
    * Digit keys (48 to 57, '#' 35, '*' 42) and their letter twins are checked before
    * getGameAction. Where a device also maps a digit to a game action, the digit table wins.
    */
   private int mapKeyCode(int keyCode) {
      // Math.abs lets negative device-specific codes match the same cases.
      switch (Math.abs(keyCode)) {
         case 5:
         case 20:
            return 16;
         case 6:
         case 22:
            return 32;
         case 7:
         case 21:
            return 64;
         default:
            switch (keyCode) {
               case Canvas.KEY_POUND:
                  return 1048576;
               case Canvas.KEY_STAR:
                  return 524288;
               case Canvas.KEY_NUM0:
               case 109:
                  return 65536;
               case Canvas.KEY_NUM1:
               case 114:
                  return 4096;
               case Canvas.KEY_NUM2:
               case 116:
                  return 4;
               case Canvas.KEY_NUM3:
               case 121:
                  return 8192;
               case Canvas.KEY_NUM4:
               case 102:
                  return 1;
               case Canvas.KEY_NUM5:
               case 103:
                  return 16;
               case Canvas.KEY_NUM6:
               case 104:
                  return 2;
               case Canvas.KEY_NUM7:
               case 118:
                  return 16384;
               case Canvas.KEY_NUM8:
               case 98:
                  return 8;
               case Canvas.KEY_NUM9:
               case 110:
                  return 32768;
               default:
                  try {
                     // UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to the same bits as keys 2, 4,
                     // 6, 8 and 5; both tables must stay in step. getGameAction throws for invalid
                     // codes, which are caught and fall through to the switch below.
                     switch (this.getGameAction(keyCode)) {
                        case Canvas.UP:
                        case 50:
                           return 4;
                        case Canvas.LEFT:
                        case 52:
                           return 1;
                        case Canvas.RIGHT:
                        case 54:
                           return 2;
                        case Canvas.DOWN:
                        case 56:
                           return 8;
                        case Canvas.FIRE:
                        case 53:
                           return 16;
                     }
                  } catch (Exception e) {
                  }

                  switch (Math.abs(keyCode)) {
                     case 5:
                     case 20:
                        return 16;
                     case 6:
                     case 22:
                        return 32;
                     case 7:
                     case 21:
                        return 64;
                     default:
                        return 0;
                  }
            }
      }
   }

   public static void drawRegionScaled(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor, boolean toBackground, int originX, int originY) {
      // Subtracting the packed offset turns the anchored point into a top-left corner, hence
      // the TOP | LEFT anchor on the draw calls.
      int anchorOffset = computeAnchor(anchor, transform, width, height);
      int drawX = x - ((short)(anchorOffset >> 16) & '\uffff');
      int drawY = y - (short)(anchorOffset & '\uffff');
      // Draws into the static graphics with (originX, originY) moved to the middle of the bottom
      // edge of backgroundImage.
      if (toBackground) {
         graphics.drawRegion(
            image,
            srcX,
            srcY,
            width,
            height,
            transform,
            drawX - originX + backgroundImage.getWidth() / 2,
            drawY - originY + backgroundImage.getHeight(),
            Graphics.TOP | Graphics.LEFT
         );
      } else {
         g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawSpriteFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
      // Frame -1 draws nothing.
      if (frame != -1) {
         // Frames are numbered row by row. A 63-pixel sheet with 21-pixel frames has 3 columns, so
         // frame 4 is column 1 of row 1.
         int columns = image.getWidth() / frameWidth;
         drawRegionScaled(
            g,
            image,
            frame % columns * frameWidth,
            frame / columns * frameHeight,
            frameWidth,
            frameHeight,
            transform,
            x,
            y,
            anchor,
            false,
            x,
            y
         );
      }
   }

   public static void drawNumber(Graphics g, Image digits, String text, String charset, int x, int y, int digitWidth, int digitHeight, int anchor, int spacing, int minDigits) {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(text);

      // Pads with leading zeros, e.g. "7" with minDigits 3 becomes "007".
      for (int length = buffer.length(); length < minDigits; length++) {
         buffer.insert(0, "0");
      }

      int count = (text = buffer.toString()).length();
      // The anchor box adds one spacing to the digit widths, not one spacing per gap.
      int anchorOffset = computeAnchor(anchor, 0, count * digitWidth + spacing, digitHeight);
      x -= (anchorOffset & -65536) >> 16;
      y -= anchorOffset & '\uffff';

      for (int i = 0; i < count; i++) {
         int glyph;
         // Characters missing from charset draw nothing but still take a slot. The glyph strip is
         // one row, indexed by position in charset.
         if ((glyph = charset.indexOf(text.charAt(i))) != -1) {
            drawRegionScaled(g, digits, glyph * digitWidth, 0, digitWidth, digitHeight, 0, x, y, 0, false, 0, 0);
         }

         x += digitWidth + spacing;
      }
   }

   public static void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // Always fills the fixed 320 x 240 area, whatever the canvas size.
      g.fillRect(0, 0, 320, 240);
   }

   // Returns the anchor offset packed as x << 16 | y
   private static int computeAnchor(int anchor, int transform, int width, int height) {
      int offsetX = 0;
      int offsetY = 0;
      // Transforms with bit 4 set (the 90 and 270 degree rotations) swap the drawn width and
      // height.
      if ((transform & 4) != 0) {
         int swap = width;
         width = height;
         height = swap;
      }

      // 64 is Graphics.BASELINE, which has no meaning for images; this throws just as
      // Graphics.drawImage does.
      if ((anchor & Graphics.BASELINE) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & Graphics.HCENTER) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & Graphics.RIGHT) != 0) {
            offsetX = width;
         }

         if ((anchor & Graphics.VCENTER) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & Graphics.BOTTOM) != 0) {
            offsetY = height;
         }

         // Example: width 40, height 30 and anchor HCENTER | BOTTOM (33) give 20 << 16 | 30.
         return offsetX << 16 | offsetY;
      }
   }

   public static String[] wrapText(String text, Font font, int maxWidth, char separator) {
      Vector lines = new Vector();

      try {
         // The trailing separator makes the last line get flushed like any other.
         String padded = new StringBuffer().append(text).append(separator).toString();
         int breakAt = 0;
         int lineStart = 0;

         for (int i = 0; i < padded.length(); i++) {
            char ch;
            boolean atSeparator = (ch = padded.charAt(i)) == separator;
            // A break point follows a space or comma, a separator, or any wide char, because wide
            // text may break between any two chars.
            if ((ch == ' ' || ch == ',') && isSingleByteChar(ch) || atSeparator || !isSingleByteChar(ch)) {
               breakAt = i;
            }

            boolean tooWide = font.stringWidth(padded.substring(lineStart, i + 1)) > maxWidth;
            if (tooWide || atSeparator) {
               // On overflow the cut falls at the current char, which then opens the next line,
               // replacing any earlier break point.
               if (tooWide) {
                  breakAt = i;
               }

               lines.addElement(padded.substring(lineStart, breakAt));
               // A separator is dropped; a char that overflowed is kept for the next line.
               if (atSeparator) {
                  lineStart = breakAt + 1;
               } else {
                  lineStart = breakAt;
               }
            }
         }
      } catch (Exception e) {
         logError("subS");
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static boolean isSingleByteChar(char ch) {
      // The short cast makes chars at 0x8000 and above negative, so they count as single-byte
      // here.
      return (short)ch < 255;
   }

   private static String[] readLines(String path) {
      StringBuffer buffer = new StringBuffer();
      Vector lines = new Vector();

      try {
         DataInputStream stream;
         (stream = new DataInputStream(path.getClass().getResourceAsStream(path)))
            .skip(2L);

         char ch;
         // A char never equals -1, so the loop ends only when readChar throws, normally
         // EOFException at the end of data.
         while ((ch = stream.readChar()) != -1) {
            if (ch == '\n') {
               // Removes the char before each newline, as with CRLF line ends.
               buffer.deleteCharAt(buffer.length() - 1);
               lines.addElement(buffer.toString());
               buffer.delete(0, buffer.length());
            } else {
               buffer.append(ch);
            }
         }

         stream.close();
      } catch (EOFException e) {
      } catch (IOException e) {
         logError(path);
      }

      // Keeps a last line that has no newline.
      if (buffer.length() > 0) {
         lines.addElement(buffer.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawOkButton(Graphics g, int x, int y) {
      // Frames 0 to 2 of a 21 x 14 strip; y - 14 puts the icon's bottom edge at y.
      drawSpriteFrame(g, 0, getCachedImage(79), x, y - 14, 0, Graphics.TOP | Graphics.LEFT, 21, 14);
   }

   private static void drawBackButtonAlt(Graphics g, int x, int y) {
      // x - 21 puts the icon's right edge at x.
      drawSpriteFrame(g, 1, getCachedImage(79), x - 21, y - 14, 0, Graphics.TOP | Graphics.LEFT, 21, 14);
   }

   private static void drawIconCenter(Graphics g, int x, int y) {
      drawSpriteFrame(g, 2, getCachedImage(79), x, y - 14, 0, Graphics.TOP | Graphics.LEFT, 21, 14);
   }

   public static void drawBackButton(Graphics g, int x, int y) {
      drawSpriteFrame(g, 1, getCachedImage(79), x - 21, y - 14, 0, Graphics.TOP | Graphics.LEFT, 21, 14);
   }

   private void sortSprites(Sprite[] sprites, int count) {
      if (count > 1) {
         Sprite[] left = new Sprite[count >> 1];
         Sprite[] right = new Sprite[count - (count >> 1)];

         for (int i = 0; i < count >> 1; i++) {
            left[i] = sprites[i];
         }

         for (int i = count >> 1; i < count; i++) {
            right[i - (count >> 1)] = sprites[i];
         }

         this.sortSprites(left, count >> 1);
         this.sortSprites(right, count - (count >> 1));
         // With small tiles, the screen boxes of each pair are compared. B moves ahead of A when A
         // reaches past B's top and left edges but lies wholly below or wholly right of it.
         if (smallTiles) {
            for (int i = 0; i < count; i++) {
               for (int j = i + 1; j < count; j++) {
                  // The packed result is read back as x in the high 16 bits and y in the low 16.
                  int posA = screenToIsoCell(sprites[i].tileX, sprites[i].tileY * sprites[i].scale);
                  short topA = (short)(posA & '\uffff');
                  short leftA = (short)(posA >> 16 & '\uffff');
                  int rightA = leftA + sprites[i].bounds[2];
                  int bottomA = topA + sprites[i].bounds[3];
                  int posB = screenToIsoCell(sprites[j].tileX, sprites[j].tileY * sprites[j].scale);
                  short topB = (short)(posB & '\uffff');
                  short leftB = (short)(posB >> 16 & '\uffff');
                  int rightB = leftB + sprites[j].bounds[2];
                  int bottomB = topB + sprites[j].bounds[3];
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Sprite swap = sprites[j];
                     sprites[j] = sprites[i];
                     sprites[i] = swap;
                  }
               }
            }
         } else {
            // Otherwise the halves are merged by depth * scale, smaller values drawn first.
            mergeSprites(sprites, left, right, count >> 1, count - (count >> 1));
         }
      }
   }

   private static void mergeSprites(Sprite[] target, Sprite[] left, Sprite[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for (int i = 0; i < leftCount + rightCount; i++) {
         // Ties take from the left half, so sprites with equal values keep their input order.
         if (leftIndex < leftCount && rightIndex < rightCount && compareSpriteDepth(left[leftIndex], right[rightIndex])) {
            target[i] = left[leftIndex];
            leftIndex++;
         } else if (leftIndex < leftCount && rightIndex < rightCount && !compareSpriteDepth(left[leftIndex], right[rightIndex])) {
            target[i] = right[rightIndex];
            rightIndex++;
         } else if (leftIndex >= leftCount) {
            target[i] = right[rightIndex];
            rightIndex++;
         } else if (rightIndex >= rightCount) {
            target[i] = left[leftIndex];
            leftIndex++;
         }
      }
   }

   private static int[] getPixels(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      return pixels;
   }

   private static Image createImageFromPixels(int[] pixels, int width, int height) {
      return Image.createRGBImage(pixels, width, height, true);
   }

   private static Image invertImage(Image image) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = getPixels(image);
      int x = 0;
      int y = 0;

      for (y = 0; y < height; y++) {
         for (x = 0; x < width; x++) {
            // Opaque white (-1) is made fully transparent first, so it ends as transparent black.
            // Other pixels keep their alpha.
            if (pixels[y * width + x] == -1) {
               pixels[y * width + x] = 16777215;
            }

            int pixel = pixels[y * width + x];
            // Example: 0xFF102030 becomes 0xFFEFDFCF.
            pixels[y * width + x] = pixel & -16777216
               | 255 - ((pixel & 16711680) >> 16) << 16
               | 255 - ((pixel & '\uff00') >> 8) << 8
               | 255 - (pixel & 255);
         }
      }

      return createImageFromPixels(pixels, width, height);
   }

   private static boolean compareSpriteDepth(Sprite first, Sprite second) {
      return first.depth * first.scale <= second.depth * second.scale ? true : false;
   }

   private static void saveRecords() {
      try {
         // The store holds one record of eight ints, 32 bytes. Record ids start at 1, so the first
         // record added is id 1.
         RecordStore store = RecordStore.openRecordStore("StoneAgeRPG_SMS", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         for (int i = 0; i < 8; i++) {
            output.writeInt(purchases[i]);
         }

         byte[] record = bytes.toByteArray();
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }

         store.closeRecordStore();
         output.close();
      } catch (Exception e) {
      }
   }

   private static void loadRecords() {
      DataInputStream input = null;

      try {
         RecordStore store;
         // Opening with false throws when the store does not exist yet; that is logged and purchases
         // is left unchanged.
         if ((store = RecordStore.openRecordStore("StoneAgeRPG_SMS", false))
               .getNumRecords()
            > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            input = new DataInputStream(bytes);

            // A record shorter than 32 bytes stops with EOFException, keeping the values read so
            // far.
            for (int i = 0; i < 8; i++) {
               purchases[i] = input.readInt();
            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         logError("无短信存档");
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException e) {
               logError("无短信存档");
            }
         }
      }
   }

   public static void handleEvent(Menu event) {
      // Kind 4 changes only in-memory state. Kinds 3 and 5 grant something and then save purchases;
      // other kinds do nothing.
      if (event.kind == 4) {
         switch (event.choice) {
            case 1:
               progress[4] = progress[2];
               return;
            case 2:
               // buyPending is cleared either way; buyConfirmed is set only while scriptRunning.
               if (!scriptRunning) {
                  buyPending = false;
               } else {
                  buyPending = false;
                  buyConfirmed = true;
               }

               return;
            case 3:
               battleEngine.endBattle();
               return;
            default:
               return;
         }
      } else if (event.kind == 3 || event.kind == 5) {
         switch (event.choice) {
            case 1:
               purchases[1] = 1;
               break;
            case 2:
               addMoney(5000, false);
               break;
            case 3:
               battleEngine.reviveInPlace();
               battleEngine.refresh();
               purchases[1] = 1;
               break;
            case 4:
               purchases[4] = 1;
               break;
            case 5:
               // purchases[5] makes this grant happen only once.
               if (purchases[5] == 0) {
                  addItem(8, false, 5);
                  purchases[5] = 1;
               }
               break;
            case 6:
               addPet(
                  GameConstants.valueTableF[randomInRange(0, 0, GameConstants.valueTableF.length)],
                  true,
                  hero.level
               );
               break;
            case 7:
               addItem(8, false, 40);
               break;
            case 8:
            case 9:
               // Only progress[30] values 1 and 2 grant equipment; modeCursor is reset either way.
               if (progress[30] == 1) {
                  addEquipment(19, false);
                  addEquipment(39, false);
                  purchases[8] = 1;
               } else if (progress[30] == 2) {
                  addEquipment(17, false);
                  addEquipment(36, false);
                  purchases[8] = 2;
               }

               modeCursor = 0;
         }

         saveRecords();
         // Only kind 3 shows the message.
         if (event.kind == 3) {
            showMessage("购买成功！请注意存盘。");
         }
      }
   }

    public static String[] getTexts(GameCanvas canvas) {
      return canvas.portalUrls;
   }
}
