package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game screen and its shared state. Almost all state is in static fields, so it is shared by
 * every instance. The canvas also runs its own thread through Runnable.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font font = Font.getFont(0, 0, 8);
    public static Font fontS;
    public static final int lineHeight;
    public static final int lineHeight2;
    public static boolean paused;
    public static boolean loaded;
    public static boolean lowMemory;
    public static Sprite player;
    public static Main game;
    public boolean initialized;
    public boolean repaintPending;
    public static int maxOffset;
    public static int minOffset;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public boolean pressHandled;
    public boolean releaseHandled;
    public static boolean storyFlag;
    public static boolean battleActive;
    public static boolean menuOpen;
    public static int mapId;
    public static World world;
    public static Dialog dialog;
    public static Sprite target;
    public static HeroData heroData;
    public static StatusList itemList;
    public static StatusList taskList;
    public static StatusList petList;
    public static StatusList effectList;
    public static int itemSelection;
    public static int taskSelection;
    public static int petSelection;
    public static int[] keyCodes;
    public static int[] keyStates;
    public static int stepCount;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static Menu menu;
    public static short[][] glyphs12;
    public static short[][] glyphs16;
    public static Panel[] panels;
    public static int panelIndex;
    public static boolean panelVisible;
    public static int frameCount;
    public static boolean frozen;
    public static Sprite talkTarget;
    public static boolean talking;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollStep;
    public static String[][] textPages;
    public int animIndex;
    public int scrollX;
    public int level;
    public int scrollSpeed;
    public int columnCount;
    public static String[] labels;
    public int selectedIndex;
    public int menuCount;
    public boolean needHint;
    public short[] animationSpeeds;
    private Image[] images;
    private String[] texts;
    private String[] textsC;
    private String[] subTexts;
    private int index;
    public static final String[] resourceNames;
    public static final int[] promoIds;
    public static int promoIndex;
    public static int promoX;
    public static int promoY;
    public static int[] listX;
    public static int[] listY;
    public static boolean promoShown;
    public static boolean promoLoaded;
    public static String message;
    public static int messageTimer;
    public static String title;
    public static String subtitle;
    public static int choice;
    public static String confirmText;
    public static String cancelText;
    public byte menuState;
    public byte cursor;
    public byte atkmode;
    public static byte gameState;
    public static boolean stateChanged;
    public static boolean loading;
    public static boolean[] unlocked;
    public static int unlockCount;
    public InventoryEntry[] shopEntries;
    public Item[] shopItems;
    public static byte battleSpeed;
    public static byte textSpeed;
    public static byte difficulty;
    public static Sprite leader;
    public static boolean autoBattle;
    public static int battleRound;
    public static boolean battleOver;
    public static int featureCount;
    public static StatusList battleList;
    public static int battleTurn;
    public static Sprite attacker;
    public static int damage;
    public static int damageTimer;
    public static boolean critical;
    public byte actionType;
    public static Item heldItem;
    public static Item swapItem;
    public static String[] battleLog;
    public int logIndex;
    public boolean logVisible;
    public static byte enemyCount;
    public byte targetIndex;
    public static byte allyCount;
    public static boolean escaped;
    public static boolean captured;
    public static boolean victory;
    public static boolean defeat;
    public static byte rewardType;
    public byte pageCount;
    public byte pageIndex;
    public boolean confirming;
    public boolean canceling;
    public StatusList optionList;
    public Pet currentPet;
    public static Sprite petSprite;
    public static Sprite enemySprite;
    public Pet enemyPet;
    public static Sprite riderSprite;
    public int petIndex;
    public static byte rideState;
    public static boolean riding;
    public byte shopTab;
    public static byte shopMode;
    public boolean shopOpen;
    public byte shopCursor;
    public static byte volume;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int musicId;
    public int menuNameCount;
    public boolean helpOpen;
    public boolean aboutOpen;
    public static long lastFrameTime;
    public static long frameDelay;
    public static final short[] eventFlags;
    public static int eventIndex;
    public static int eventTarget;
    public static int eventSource;
    public static short[][][] mapLayers;
    public static short[] mapTiles;
    public static boolean mapReady;
    public static boolean mapDirty;
    public static Sprite followSprite;
    public static boolean scrolling;
    public static int scrollTimer;
    public static boolean shaking;
    public static byte shakeLevel;
    private byte shakeStep;
    public static byte weather;
    public static int weatherTimer;
    public int inputValue;
    public boolean inputActive;
    public boolean inputDone;
    public boolean inputCancelled;
    public int inputMin;
    public int inputMax;
    public Sprite talkSprite;
    public String[] talkLines;
    public static String[] helpLines;
    public static int helpPage;
    public static int helpLineCount;
    public static int helpScroll;
    public static boolean splashDone;
    public static Image splashImage;
    public static boolean logoShown;
    public static boolean titleShown;
    public static String tipText;
    public static int tipTimer;
    public static boolean tipVisible;
    public static String[] choiceTexts;
    public static char[][] inputChars;
    public static String inputText;
    public static final int charsPerLine;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textOffset;
    public static int textLength;
    public static boolean textWaiting;
    public static int textLine;
    public static int textLineCount;
    public static boolean textFinished;
    public static int[] textColors;
    public static final int dialogHeight;
    public static final int dialogTop;
    public static int nameBoxWidth;
    public static final int nameBoxHeight;
    public static final int nameBoxTop;
    public static final int nameTextY;
    public static final int dialogTextY;
    public static int portraitId;
    public static Image portraitImage;
    public static int[] portraitFrame;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static int popupStyle;
    public static int popupColor;
    public static int popupLines;
    public static int popupScroll;
    public static int popupResult;
    public static boolean popupVisible;
    public static String popupText;
    public static int popupType;
    public static final int confirmHeight;
    public static final int confirmTop;
    public static final int confirmTextY;
    public static boolean confirmVisible;
    public static String[] confirmLines;
    public static final int noticeHeight;
    public static boolean noticeVisible;
    public static String noticeText;
    public static int noticeTimer;
    public static boolean hintVisible;
    public static int hintTimer;
    public static final int hintHeight;
    public static final int hintTop;
    public static final int hintTextY;
    public static boolean tipShown;
    public static String tipMessage;
    public static int tipX;
    public static int tipY;
    public static boolean scriptRunning;
    public static boolean scriptPaused;
    public static int scriptIndex;
    public static String[] scriptArgs;
    public static int scriptLine;
    public static int scriptWait;
    public static int scriptResult;
    public static boolean scriptWaiting;
    public static String[] scriptTexts;
    public static int scriptTimer;
    public static boolean fadeIn;
    public static boolean fadeOut;
    public static Image fadeImage;
    public static int fadeLevel;
    public static int fadeStep;
    public static int fadeColor;
    public static boolean movieActive;
    public static boolean movieSkippable;
    public static int movieId;
    public static int movieFrame;
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean moveLock;
    public static int moveX;
    public static int moveY;
    public static int moveTargetX;
    public static int moveTargetY;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static int lastKey;
    public static int keyHoldTime;
    public static final int[] softKeyLeft;
    public static final int[] softKeyRight;
    public static String playerName;
    public static int playerScore;
    public static boolean nameEntered;
    public static boolean nameEditing;
    public String[] shopNames;
    public String[] shopInfos;
    public static int shopPrice;
    public static boolean shopDirty;
    public int listOffset;
    public String[] listTexts;
    public int listCount;
    public static boolean listChanged;
    public static Item[] itemTable;
    public static Inventory inventory;
    public static Inventory storage;
    public static InventoryEntry[] entryTable;
    public static Monster[] monsterTable;
    public static Skill[] skillTable;
    public static Pet[] petTable;
    public static Npc[] npcTable;
    public static Equipment[] equipTable;
    public static Task[] taskTable;
    public static Trait[] traitTable;
    public static String[] mapNames;
    public static String[] mapMusic;
    public static Effect[] effectTable;
    public static boolean tablesLoaded;
    public static short[] equipSlots;
    public static int statAttack;
    public static int statDefense;
    public static int statAgility;
    public static int statHealth;
    public static int statMana;
    public static Sprite mount;
    public static boolean encounterPending;
    public static int encounterRate;
    public static int encounterSteps;
    public static boolean encounterEnabled;
    public static short[][][] animFrames;
    public static Image[] animImages;
    public static byte[] animData;
    public static boolean animLoop;
    public static boolean animDone;
    public static int animFrame;
    public static short[] frameX;
    public static short[] frameY;
    public static byte[] frameFlags;
    public static byte[] frameWidths;
    public static byte[] frameHeights;
    public static Image miniMap;
    public static Graphics miniMapGraphics;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int drawStartCol;
    public static int drawStartRow;
    public static int drawEndCol;
    public static int drawEndRow;
    public static int offsetX;
    public static int offsetY;
    public static int spawnX;
    public static int spawnY;
    public static Random random;
    public static String[] itemNames;
    public static byte[] itemTypes;
    public static int itemCount;
    public static byte[] itemLevels;
    public static int itemPage;
    public static int itemCursor;
    public static short[] itemPrices;
    public static int[] itemAttack;
    public static int[] itemDefense;
    public static int[] itemBonus;
    public static short[] itemHeal;
    public static short[] itemMana;
    public static int itemTotal;
    public static short[] dropIds;
    public static short[] dropRates;
    public static short[][] dropTables;
    public static byte[][][] collisionData;
    public static int collisionWidth;
    public static int collisionHeight;
    public static int collisionLayer;
    public static boolean showGrid;
    public static boolean showNpcs;
    public static boolean showItems;
    public static boolean showDoors;
    public static Image[] tileImages;
    public static TileSet[] tileSets;
    public static int tileSetCount;
    public static int[] tileColors;
    public static final Object[] resourceCache;
    public static Sprite[] npcSprites;
    public static Sprite[] enemySprites;
    public static int npcCount;
    public static int foeCount;
    public static int screenHeight;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static byte[] soundData;
    public static int soundId;
    public static Player[] soundPlayers;
    public static boolean soundPlaying;
    public static int musicTrack;
    public static int nextTrack;
    public static long musicStart;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadX;
    public static int loadY;
    public static int loadWidth;
    public static int loadHeight;
    public static int[] timers;
    public static int[] counters;

    static {
        // This block runs in order. fontS must be set before lineHeight is measured, and every
        // layout constant below is derived from lineHeight or lineHeight2.
        Font.getDefaultFont();
        fontS = font;
        // The line height is taken from a character's width, not from the font height.
        lineHeight = fontS.charWidth('\u4e2d');
        fontS.charWidth('A');
        // Adds 2 pixels of spacing only when that width equals the font height. For example, a
        // width of 12 and a height of 12 give 14, while a height of 14 gives 14 directly.
        lineHeight2 = lineHeight == fontS.getHeight() ? lineHeight + 2 : fontS.getHeight();
        paused = false;
        loaded = false;
        lowMemory = true;
        maxOffset = 40;
        minOffset = -40;
        itemList = new StatusList();
        taskList = new StatusList();
        petList = new StatusList();
        new StatusList();
        new StatusList();
        effectList = new StatusList();
        // Selections start at -1, which is outside any list index.
        itemSelection = -1;
        taskSelection = -1;
        petSelection = -1;
        stepCount = 0;
        new Bootstrap();
        // Both slots stay null until the constructor fills them.
        panels = new Panel[2];
        // One slot per text table, left empty until that table's pages are stored.
        textPages = new String[GameData.textTables.length][];
        labels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3", "\u5e2e\u52a9",
                "\u5173\u4e8e", "QQ\u6e38\u620f\u4e2d\u5fc3", "\u9000\u51fa\u6e38\u620f"};
        resourceNames = new String[]{"\u5f00\u5fc3MM\u805a\u4f1a\u53f0\u7403", "\u4e09\u56fd-\u82f1\u96c4\u6597\u9b42",
                "\u53cd\u605024\u5c0f\u65f6", "\u53cd\u6050\u7cbe\u82f1-\u88c5\u7532\u6838\u5fc3"};
        String[] emptyTexts = {"", "", ""};
        promoIds = new int[]{55, 92, 31, 67};
        messageTimer = -1;
        choice = -1;
        battleSpeed = 18;
        textSpeed = 4;
        difficulty = 0;
        leader = null;
        battleRound = 0;
        battleOver = false;
        featureCount = GameData.featureNames.length;
        battleList = new StatusList();
        battleTurn = 0;
        int[][] pairs = {{14, 3}, {26, 2}, {6, 0}, {7, 3}};
        shopMode = -1;
        volume = 5;
        frameDelay = 15L;
        eventFlags = new short[400];
        eventTarget = -1;
        eventSource = -1;
        mapReady = false;
        tipVisible = true;
        choiceTexts = new String[4];
        inputChars = new char[2][];
        // Uses integer division. With lineHeight 12, this gives 305 / 12 = 25 characters.
        charsPerLine = 305 / lineHeight;
        textOffset = 0;
        // dialog box layout on the 240-pixel-high screen
        dialogHeight = lineHeight2 * 2 + 12;
        // With lineHeight2 = 14, dialogHeight is 40 and the dialog starts at y = 200.
        dialogTop = 240 - dialogHeight;
        nameBoxWidth = lineHeight * 4 + 20;
        nameBoxHeight = lineHeight2 + 10;
        // The name box sits 3 pixels above the dialog. With lineHeight2 = 14 it is 24 high,
        // nameBoxTop = 240 - 40 - 3 - 24 = 173, and nameTextY = 173 + (24 - 14) / 2 = 178.
        nameBoxTop = 240 - dialogHeight - 3 - nameBoxHeight;
        nameTextY = nameBoxTop + (nameBoxHeight - lineHeight2) / 2;
        dialogTextY = dialogTop + 5;
        portraitFrame = new int[]{24, 1, 104, 78, 51};
        new Random();
        confirmHeight = lineHeight2 + 10;
        // Centres the box on y = 120, half of the 240-pixel screen height. A height of 24 gives
        // confirmTop = 108 and confirmTextY = 113.
        confirmTop = 120 - confirmHeight / 2;
        confirmTextY = confirmTop + 5;
        noticeHeight = lineHeight2 + 10;
        hintHeight = lineHeight2 + 10;
        // Centred the same way as the confirm box.
        hintTop = 120 - hintHeight / 2;
        hintTextY = hintTop + 5;
        movieSkippable = true;
        movieId = -1;
        softKeyLeft = new int[]{3, 0};
        softKeyRight = new int[]{3, 0};
        System.currentTimeMillis();
        playerName = "";
        shopDirty = false;
        inventory = new Inventory();
        storage = new Inventory();
        tablesLoaded = false;
        equipSlots = new short[4];
        encounterEnabled = true;
        // Seeded from the clock, so random sequences differ from run to run.
        random = new Random(System.currentTimeMillis());
        // One cache slot per entry in Resources.paths, indexed the same way.
        resourceCache = new Object[Resources.paths.length];
        screenHeight = 240;
        musicTrack = 0;
        nextTrack = -1;
        timers = new int[32];
        counters = new int[9];
    }

    public static GameCanvas getCanvas() {
        return Main.canvas;
    }

    /**
     * The order of construction matters. Main is stored first, the menu is built before enter(),
     * and text and glyph tables are loaded before the saved records.
     */
    public GameCanvas(Main m) {
        new StatusList();
        final int[] x = { 156, 0, 69, 165, 82, 81 }, y = { 199,
                101, 295, 295, 0, 0 };
        // One menu entry per label.
        menuCount = labels.length;
        animationSpeeds = new short[]{6};
        final short[] frameOrder = { 6, 7, 8, 9, 10 };
        images = new Image[4];
        textsC = new String[4];
        final byte[] offsets = { -4, 4, -2, 2, -1, 1 };
        this.cursor = -1;
        this.atkmode = 0;
        pageCount = 1;
        optionList = new StatusList();
        fontS.stringWidth(GameData.menuNames[0]);
        menuNameCount = GameData.menuNames.length;
        inputMin = 0;
        inputMax = 1;
        game = m;

        menu = new Menu(m, this, "sms", 320, 240);
        enter((byte) 1, 6);
        // In MIDP, full-screen mode can change the size that getWidth and getHeight report, so it
        // is switched on before initDisplay.
        setFullScreenMode(true);

        initDisplay();

        loadStringTable();
        loadGlyphTable12(Resources.paths[61]);
        loadGlyphTable16(Resources.paths[76]);

        int j1;
        for (j1 = 0; j1 < panels.length; j1++)
            panels[j1] = new Panel();

        loadRecords();

        // The game thread is started last, so run() begins only after the tables, panels and
        // records are loaded.
        new Thread(this).start();
    }

    /**
     * The file format is an int glyph count followed by 12 * 2 shorts for each glyph, in the same
     * order as the characters in getGlyph12's table string. A count of 0 gives an empty table and
     * the inner loop never reads glyphs12[0]. The array is assigned before the glyphs are read, so
     * a failure partway leaves a table that is only partly filled.
     */
    private static void loadGlyphTable12(String s) {
        try {
            // Class.getResourceAsStream resolves a name without a leading slash relative to the
            // java.lang package. A missing resource surfaces as an exception on the first read and
            // is only logged.
            DataInputStream d = new DataInputStream("".getClass().getResourceAsStream(s));
            glyphs12 = new short[d.readInt()][12 * 2];

            for (int k = 0; k < glyphs12.length; k++)
                for (int l = 0; l < glyphs12[0].length; l++)
                    glyphs12[k][l] = d.readShort();

            d.close();
        } catch (Exception exception) {
            logError(exception.toString() + "12字库加载错误" + s);
        }
    }

    // 12-pixel glyph bitmap of a character, looked up by its position in the table string
    private static short[] getGlyph12(String s) {
        // A character's position in this string is its row in glyphs12, so the string and the
        // glyph file must be changed together. For a multi-character argument, indexOf gives the
        // position where that whole sequence starts.
        return glyphs12["\u5305\u4e70\u5165\u6548\u679c\u795e\u731b\u518d\u865a\u7a7f\u523a\u6210\u529f\u7387\u5730\u88c2\u77f3\u51c0\u5316\u51b0\u67f1\u6eda\u96ea\u7bad\u52a0\u7206\u70b8\u5899\u65cb\u98ce\u5377\u843d\u96f7\u95ea\u7535\u7403\u6b7b\u4ea1\u70bc\u72f1\u6781\u5ea6\u6df1\u5bd2\u6bc1\u706d\u672b\u65e5\u72c2\u66b4\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u7ed3\u5a5a\u4fdd\u5b58\u6e38\u620f\u8d85\u5546\u5e97\u8bbe\u7f6e\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355\u51fb\u8840\u907f\u6c14\u751f\u547d\u9b54\u529b\u6655\u6bd2\u5f31\u9632\u653b\u7b49\u7ea7\u88c5\u5907\u5fa1\u7ecf\u9a8c\u91d1\u5e01\u4e09\u8fde\u65a9\u540d\u79f0\u6d88\u8017\u65a7\u594b\u4e00\u4f53\u7fa4\u4f7f\u7528\u5356\u51fa\u53d6\u66f4\u6362\u5929\u8d4b\u6218\u4f11\u606f\u9009\u62e9\u9a6f\u98de\u7075\u654f\u65e0\u98de\u706b\u9f99\u72fc\u7259\u653e\u751f50\u9a7e\u9a6d\u730e\u5957\u7ec8\u53cc\u500d"
                .indexOf(s)];
    }

    /**
     * Same layout as loadGlyphTable12, but with 16 * 2 shorts per glyph.
     */
    private static void loadGlyphTable16(String s) {
        try {
            DataInputStream d = new DataInputStream("".getClass().getResourceAsStream(s));
            glyphs16 = new short[d.readInt()][16 * 2];

            for (int k = 0; k < glyphs16.length; k++)
                for (int l = 0; l < glyphs16[0].length; l++)
                    glyphs16[k][l] = d.readShort();

            d.close();
        } catch (Exception exception) {
            logError(exception.toString() + "16字库加载错误" + s);
        }
    }

    // 16-pixel glyph bitmap of a character, looked up by its position in the table string
    private static short[] getGlyph16(String s) {
        // The position in this string is the row in glyphs16. Keep it in the same order as the
        // glyph file.
        return glyphs16["\u5495\u565c\u725b\u706b\u9e21\u8c61\u9f9f\u9c7c\u6ce1\u9f99\u547c\u7c73\u82b1\u52b2\u7eff\u89d2\u957f\u6bdb\u731b\u72b8\u74dc\u76ae\u86d9\u9ccd\u516b\u4ed9\u80d6\u5934\u6bd4\u76ee\u5438\u6c34\u91ce\u732a\u7360\u7259\u91d1\u94b1\u8c79\u5251\u9f7f\u864e\u70c8\u9e1f\u521a\u5927\u795e\u9762\u5305\u9f13\u841d\u535c\u5154\u8759\u8760\u5c0f\u6076\u98de\u901f\u72fc\u9738\u738b\u6050\u722a\u96f7\u7206\u9b54\u5377\u6c14\u529b"
                .indexOf(s)];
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
                store.closeRecordStore();
            }
            return;
        } catch (Exception e) {
            logError("Clear rs");
            return;
        }
    }

    /**
     * Zeroes counters[8] before handing over to storeProgress, so the stored value starts again
     * from 0.
     */
    private static void resetProgress() {
        counters[8] = 0;
        storeProgress();
    }

    /**
     * With create set to false, openRecordStore throws when the store does not exist. That case,
     * and any other failure, is reported as no save.
     */
    private static boolean hasSave() {
        try {
            if (RecordStore.openRecordStore("StoneAgeRPG", false).getNumRecords() <= 0) {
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
            out.writeInt(player.posX);
            out.writeInt(player.posY);
            out.writeInt(stepCount);
            out.writeByte(volume);
            out.writeByte(textSpeed);
            out.writeBoolean(storyFlag);
            out.writeInt(heroData.level);
            out.writeInt(heroData.exp);
            out.writeInt(heroData.gold);
            out.writeInt(heroData.hp);
            out.writeInt(heroData.mp);
            out.writeInt(heroData.skills.size);
            for (int n = 0; n < heroData.skills.size; n++) {
                out.writeInt(((Skill) heroData.skills.get(n)).id);
            }
            // The inventory count, entry IDs and amounts are written as shorts. Values above 32767
            // come back negative if read with readShort, and values above 65535 lose their high
            // bits.
            out.writeShort(inventory.count);
            for (int n = 0; n < inventory.count; n++) {
                InventoryEntry entry = inventory.entries[n];
                out.writeShort(entry.id);
                out.writeShort(entry.amount);
            }
            // writeUTF prefixes the encoded length as an unsigned short and throws if the name
            // encodes to more than 65535 bytes.
            out.writeUTF(playerName);
            out.writeInt(playerScore);
            out.writeInt(itemList.size);
            for (int n = 0; n < itemList.size; n++) {
                Item item = (Item) itemList.get(n);
                out.writeShort(item.id);
                out.writeBoolean(item.equipped);
                out.writeInt(item.count);
            }
            out.writeInt(taskList.size);
            for (int n = 0; n < taskList.size; n++) {
                Task task = (Task) taskList.get(n);
                out.writeInt(task.id);
                out.writeInt(task.progress);
                out.writeInt(task.stage);
                out.writeBoolean(task.finished);
            }
            out.writeInt(petList.size);
            for (int n = 0; n < petList.size; n++) {
                Pet pet = (Pet) petList.get(n);
                out.writeByte(pet.species);
                out.writeInt(pet.exp);
                out.writeByte(pet.growth);
                out.writeInt(pet.level);
                out.writeInt(pet.hp);
                out.writeInt(pet.mp);
                out.writeInt(pet.attack);
                out.writeInt(pet.defense);
                out.writeInt(pet.agility);
                out.writeInt(pet.skills.size);
                for (int k = 0; k < pet.skills.size; k++) {
                    // Pet skill IDs, like trait IDs, species and growth, are written with
                    // writeByte, which keeps only the low 8 bits. Each must fit in a byte, unlike
                    // the hero's skill IDs, which are written as full ints.
                    out.writeByte(((Skill) pet.skills.get(k)).id);
                }
                out.writeInt(pet.traits.size);
                for (int k = 0; k < pet.traits.size; k++) {
                    out.writeByte(((Trait) pet.traits.get(k)).id);
                }
                out.writeBoolean(pet.inBattle);
            }
            // Every event flag is written with its count first, so a reader can size the array
            // from the record. With 400 flags that is 802 bytes.
            out.writeShort(eventFlags.length);
            for (int n = 0; n < eventFlags.length; n++) {
                out.writeShort(eventFlags[n]);
            }
            // counters[8] is the last field; resetProgress zeroes this same counter.
            out.writeInt(counters[8]);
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
}
