package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the shared game state and rebuilds a scene from the loaded tables.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
    /**
     * The system face, plain style, small size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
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
    public static int focusIndex;
    public static int[] keyTable;
    public static int[] expTable;
    public static int gold;
    public static Graphics graphics;
    public static Menu menu;
    public static short[][] mapData;
    public static boolean fadeIn;
    public static int pressedX;
    public static int pressedY;
    public static String[][] menuLabels;
    public int hitCount;
    public int columnCount;
    public int dragY;
    public short[] extraData;
    private Image[] images;
    private String[] textsA;
    private String[] texts;
    private String[] textsC;
    private int menuIndex;

    public static final String[] resourceNames;
    public static final int[] colorTable;
    public static int animTimer;
    public static int levelDifficulty;
    public static int[] entityXs;
    public static int[] entityYs;
    public static boolean autoCatch;
    public static String footerText;
    public byte byteA;
    public byte byteB;
    public byte byteC;
    public static byte battleState;
    public static boolean flagF;
    public static boolean flagG;
    public static boolean[] flags;
    public static int gold2;
    public Sprite[] rewardItems;
    public Item[] items;
    public static byte byteL;
    public static byte byteM;
    public static byte byteN;
    public static Sprite2 activeUnit;
    public static boolean cameraMoved;
    public static boolean flagR;
    public static int indexS;
    public static StatusList dialogText;
    public static int bestScore;
    public static Sprite2 dragSprite;
    public static Item currentUnit;
    public static Item armorSlot;
    public static byte byteE;
    public static byte byteCa;
    private byte byteHa;
    public static boolean ready;
    public static int coins;
    public static Item[] equipTable;
    public static Bag bag;
    public static Sprite[] itemTable;
    public static Pet[] buildingTypes;
    public static Role[] roles;
    public static int cameraX;
    public static int cameraY;
    public static int entityCount2;
    public static short[] mapCodes;
    public static int[] entityHp;
    public static int[] entityFlags;
    public static boolean gameOver2;
    public static Animation[] animations;
    public static Sprite2[] sprites;
    public static int hitCount2;
    public static int hitTotal;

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
        if (debugMode) {
            for (i = 0; i < itemTable.length; ++i) {
                addItem(i, false, 0);
            }

            unitList.clear();
            world.clear();
            accessoryList.clear();
            clearEntities();
        }

        int j;
        if (levelChanged) {
            fadeStep = 0;
            cursorIndex = -1;
            loadedCount = -1;
            resetScene();
            addMoney(0, false);
            coins = 0;
            byteM = 4;
        }

        initSprites();
        loadScene(fadeStep);
        // Each parse step takes the result of the one before it, so loadScene, parseScene,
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
            loadAnimImages(codes[i], false);
        }

        loadMapData(fadeStep);
        initMapLayout();
        hitCount2 = 0;
        hitTotal = 0;
        // For any byteHa other than 28, saved entity state starts fresh, with -1 in entityHp
        // meaning "nothing stored". When byteHa is 28, the entityHp and entityFlags from the
        // previous build are reused and must hold at least entityCount2 entries.
        if (byteHa != 28) {
            entityHp = new int[entityCount2];
            entityFlags = new int[entityCount2];

            for (k = 0; k < entityCount2; ++k) {
                entityHp[k] = -1;
                entityFlags[k] = 0;
            }
        } else {
            for (i = 0; i < world.count; ++i) {
                Pet pet = (Pet) world.get(i);
                if (pet.hp <= 0) {
                    pet.hp = 1;
                }
            }

            byteM = byteL;
        }

        for (i = 0; i < entityCount2; ++i) {
            sprites[i].setIndex(i);
            sprites[i].reset();
            // Only entities with a stored hp, and never type 2, get their hp and position back
            // from keyTable and expTable. All others keep the values reset() gave them.
            if (entityHp[i] != -1 && sprites[i].type != 2) {
                sprites[i].hp = entityHp[i];
                sprites[i].posX = keyTable[i];
                sprites[i].posY = expTable[i];
                sprites[i].baseY = sprites[i].posY;
            }

            collectVisible(i);
            // After this loop, hitTotal equals entityCount2.
            ++hitTotal;
        }

        // Requires extraData to have at least one entry.
        createSprite(extraData[0], 0, true).copyFrom(player);
        if (byteM != 4) {
            createSprite(byteM, 0, true).copyFrom(player);
        }

        for (i = 0; i < entityCount2; ++i) {
            // cursorIndex and loadedCount are both -1 only when no explicit spawn point was given
            // (a level change sets both to -1). In that case the player starts at the last sprite
            // whose type equals byteM.
            if (cursorIndex == -1 && loadedCount == -1 && sprites[i].type == byteM) {
                player.posX = sprites[i].posX;
                player.posY = sprites[i].baseY;
                player.baseY = sprites[i].posY;
            }

            if (sprites[i].type == byteM && !sprites[i].hasFlag(8)) {
                sprites[i].copyFrom(player);
            }

            // If several sprites have type byteM, player ends up as the last one.
            if (sprites[i].type == byteM) {
                player = sprites[i];
            }
        }

        // This pass picks which sprite the player controls. When soundOn is set, a type 6 sprite
        // takes over; otherwise the byteM sprite does. Each new player copies the old player's
        // state before player is reassigned, so position carries across. Flags 8 and 16 are always
        // set together, on the sprites that are not controlled.
        for (i = 0; i < sprites.length; ++i) {
            if (soundOn) {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyFrom(player);
                    player = sprites[i];
                } else if (sprites[i].type == byteM) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (sprites[i].type == 4) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }
            } else {
                if (sprites[i].type == 6) {
                    sprites[i].setFlag(8, true);
                    sprites[i].setFlag(16, true);
                }

                if (byteM != 4) {
                    if (sprites[i].type == byteM) {
                        sprites[i].setFlag(8, false);
                        sprites[i].setFlag(16, false);
                        sprites[i].copyFrom(player);
                        player = sprites[i];
                    }

                    if (sprites[i].type == 4) {
                        sprites[i].setFlag(8, true);
                        sprites[i].setFlag(16, true);
                    }
                } else if (sprites[i].type == byteM) {
                    sprites[i].setFlag(8, false);
                    sprites[i].setFlag(16, false);
                    sprites[i].copyFrom(player);
                    player = sprites[i];
                }
            }
        }

        if (focusIndex != -1) {
            player.setFacing(focusIndex, true);
        }

        // An explicit spawn point wins over the position found by type, and it is applied after
        // the facing.
        if (cursorIndex != -1 && loadedCount != -1) {
            player.posX = cursorIndex;
            player.posY = loadedCount;
            player.baseY = player.posY;
        }

        // These lists are cleared only after the player sprite is chosen, because initPanel needs
        // player.type.
        if (levelChanged) {
            unitList.clear();
            world.clear();
            accessoryList.clear();
            if (player != null) {
                initPanel(player.type, "狼牙", 1);
            }

            bag.reset();

            for (i = 0; i < itemTable.length; ++i) {
                addItem(i, false, 0);
            }

            gold = 0;
            byteE = 5;
        }

        activePet = createSprite(117, 0, false);
        pressedX = -1;
        pressedY = -1;
        setCameraTarget(player, true);
        ready = true;
        // Clearing these flags makes the next rebuild skip the data reload and the level reset
        // unless they are set again.
        levelChanged = false;
        debugMode = false;
        this.needRebuild = false;
        // Does nothing when no ability is selected.
        updateUnitStats(findSelectedUnit());
    }

    /**
     * images must not be longer than colorTable, and texts needs at least four slots, because
     * openMenu reads index 3.
     */
    private void loadAssets() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = getCachedImage(colorTable[i]);
        }

        this.textsA = new String[]{
                "热带比基尼美女带领你体验激情四射的碰撞- DC超华丽3D台球。（免费下载，不含通信费）",
                "年度高端格斗游戏代表作：平衡而不失华丽的必杀技，霸道灵动的无限连击，以及绝对真实的格斗手感、打击感让您爽翻天，独特偷学技能系统更让您玩出百般花样！（免费下载，不含通信费）",
                "24小时全天候反恐作战，多种高破坏力武器粉墨等场。暗杀、突击、公路追杀、密码破译、炸弹拆除等系列行动紧急展开！（免费下载，不含通信费）",
                "年度反恐战争火爆大戏，顶级投资带来震撼享受，在丰富曲折的剧情中，握起手中的操作杆，开火击破敌军吧。（免费下载，不含通信费）"};
        this.texts[0] = buildDownloadUrl(0);
        this.texts[1] = buildDownloadUrl(1);
        this.texts[2] = buildDownloadUrl(2);
        this.texts[3] = buildDownloadUrl(3);
        // The menu is opened with the scene stored by setMode.
        this.textsC = resourceNames;
        this.openMenu(this.menuIndex);
    }

    /**
     * The arrays themselves are kept with empty slots, and every colorTable key is dropped from
     * the image cache.
     */
    public final void releaseAssets() {
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }

        for (int i = 0; i < this.textsA.length; ++i) {
            this.textsA[i] = null;
        }

        for (int i = 0; i < this.texts.length; ++i) {
            this.texts[i] = null;
        }

        for (int i = 0; i < colorTable.length; ++i) {
            clearCachedImage(colorTable[i]);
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
            data = new String[] { textsA[0], textsA[1], textsA[2] };
            MenuScreen.setDescriptions((String[]) data);
            data = new String[] { texts[0], texts[1], texts[2] };
            MenuScreen.setLinks((String[]) data);
            // When images are missing, the menu gets the resource paths to load instead.
            if (images != null && images[0] != null) {
                MenuScreen.setImages(images);
            } else {
                data = textsC;
                MenuScreen.setImagePaths((String[]) data);
            }
        } else {
            data = new String[] { textsA[3] };
            MenuScreen.setDescriptions((String[]) data);
            data = new String[] { texts[3] };
            MenuScreen.setLinks((String[]) data);
            if (images != null && images[3] != null) {
                data = new Image[] { images[3] };
                MenuScreen.setImages((Image[]) data);
            } else {
                data = new String[] { textsC[3] };
                MenuScreen.setImagePaths((String[]) data);
            }
        }

        Display display = Display.getDisplay(game);
        int width = 320;
        int height = 240;
        boolean paintBg = false;
        boolean progressScreen = false;

        new MenuScreen(display, this, width, height, scene, paintBg, progressScreen,
                new Object() {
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
                            url = canvas.texts[3];
                        } else {
                            // Uses the entry chosen on the menu, which must be one of the three
                            // shown in scene 0.
                            url = canvas.texts[MenuScreen.selectedIndex];
                        }
                        DownloadThread thread = new DownloadThread(url);
                        thread.start();
                    }

                    public final void onExit() {
                        // byteCa is set before the exit thread starts.
                        byteCa = -1;
                        ExitThread exitThread = new ExitThread();
                        exitThread.start();
                    }
                });
    }

    private void setMode(int scene) {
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
     * Returns the first selected ability, or null when none is selected.
     */
    public static Ability findSelectedUnit() {
        for (int i = 0; i < accessoryList.count; ++i) {
            Ability ability;
            if ((ability = (Ability) accessoryList.get(i)).selected) {
                return ability;
            }
        }

        return null;
    }

    /**
     * Returns -1 for a null item or for kind 10. item.templateId must index into equipTable.
     */
    public static int getItemKind(Item item) {
        byte kind = -1;
        if (item != null && (kind = equipTable[item.templateId].kind) == 10) {
            kind = -1;
        }

        return kind;
    }

    public static int getItemKindCode(Item item) {
        byte code = -1;
        if (item != null && (code = equipTable[item.templateId].kind) == 10) {
            code = -1;
        }
        return code;
    }

    /**
     * Types 4, 7, 8, 9 and 10 map to 18 to 22, and any other value is stored as is.
     */
    public static void setIconIndex(int type) {
        if (type == 4) {
            hero.experience = 18;
        } else if (type == 7) {
            hero.experience = 19;
        } else if (type == 8) {
            hero.experience = 20;
        } else if (type == 9) {
            hero.experience = 21;
        } else if (type == 10) {
            hero.experience = 22;
        } else {
            hero.experience = type;
        }
    }

    /**
     * For example, a kind 0 ability at level 3 gets an attack bonus of 12. Kinds outside 0 to 3
     * are left unchanged.
     */
    private static void updateUnitStats(Ability ability) {
        if (ability != null) {
            switch (ability.kind) {
                case 0:
                    ability.attackBonus = ability.level * 4;
                    break;
                case 1:
                    ability.defenseBonus = ability.level * 2;
                    break;
                case 2:
                    ability.speedBonus = ability.level * 2;
                    break;
                case 3:
                    ability.hpBonus = ability.level * 4;
            }
        }

    }

    private static void initPanel(int type, String name, int level) {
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
                    hero.speed = 0;
                    addSkill(0, false);
                    addSkill(1, false);
                    addSkill(2, false);
                    addSkill(3, false);
                }

                hero.level = level;
                hero.range = hero.level * 10;
                // Same type mapping as setIconIndex: 4, 7, 8, 9 and 10 become 18 to 22, and any
                // other type is kept.
                if (type == 4) {
                    hero.experience = 18;
                } else if (type == 7) {
                    hero.experience = 19;
                } else if (type == 8) {
                    hero.experience = 20;
                } else if (type == 9) {
                    hero.experience = 21;
                } else if (type == 10) {
                    hero.experience = 22;
                } else {
                    hero.experience = type;
                }

                try {
                    // Stats always grow from roles[0], whatever the type.
                    hero.attack = computeStat(hero, 5, roles[0].attackGrowth);
                    hero.magicPower = computeStat(hero, 5, roles[0].magicGrowth);
                    hero.maxMana = computeStat(hero, 5, roles[0].manaGrowth);
                    hero.maxHp = computeStat(hero, 5, roles[0].hpGrowth);
                    computeStat(hero, 5, roles[0].extraGrowth);
                    hero.type = roles[0].typeId;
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
     * type 0 levels the hero, type 1 every pet in the party, and type 2 every selected ability.
     * Any other type does nothing.
     */
    public static void addLevel(int type, int amount) {
        int i;
        if (type == 0) {
            hero.level += amount;
            hero.range = hero.level * 10;

            try {
                hero.attack = computeStat(hero, 5, roles[0].attackGrowth);
                hero.magicPower = computeStat(hero, 5, roles[0].magicGrowth);
                hero.maxMana = computeStat(hero, 5, roles[0].manaGrowth);
                hero.maxHp = computeStat(hero, 5, roles[0].hpGrowth);
                computeStat(hero, 5, roles[0].extraGrowth);
                hero.type = roles[0].typeId;
                // Equipment is changed only after the base stats have been rewritten.
                changeEquip(currentUnit, (Item) null);
                changeEquip(armorSlot, (Item) null);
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
            for (i = 0; i < world.count; ++i) {
                Pet pet;
                if ((pet = (Pet) world.get(i)).inParty) {
                    pet.level += amount;
                    pet.nextExp = pet.level * 10;

                    try {
                        pet.attack = computePetStat(pet, 6, pet.attackBase);
                        pet.magicPower = computePetStat(pet, 6, pet.magicBase);
                        pet.maxHp = computePetStat(pet, 6, pet.hpBase);
                        pet.maxMana = computePetStat(pet, 6, pet.manaBase);
                        pet.bonusStat = computePetStat(pet, 6, pet.bonusBase);
                        pet.nextExp = pet.level * 10;
                        // Breed and stat adjustments come after the base stats and before the
                        // refill, so hp and mana are filled to the adjusted maximum.
                        applyPetStats(pet);
                        applyBreedBonus(pet.breed, pet);
                        pet.hp = pet.maxHp;
                        pet.mana = pet.maxMana;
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
            for (i = 0; i < accessoryList.count; ++i) {
                Ability ability;
                if ((ability = (Ability) accessoryList.get(i)).selected) {
                    ability.level += amount;
                    int step = ability.level;
                    int power = 2;

                    // Doubles once per level above 1, so power is 2 to the power of the level:
                    // level 3 gives 8 and nextExp 80. Levels of 1 or below give 20. The values fit
                    // in an int only up to level 30.
                    for (; step > 1; --step) {
                        power = 2 * power;
                    }

                    ability.nextExp = 10 * power;
                    // The message fires only when the level lands exactly on 99. A larger amount
                    // can step past it without a message.
                    if (ability.level == 99) {
                        StringBuffer msg = (new StringBuffer()).append(ability.name);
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
        gameOver2 = false;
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

    private void applyStatsToWindow() {
        int[][] stats;
        Pet pet;
        int i;
        if (animTimer == 0) {
            stats = new int[entityXs.length][4];

            for (i = 0; i < stats.length; ++i) {
                (pet = buildingTypes[entityXs[i]]).level = entityYs[i];
                // Each row holds type id, level, power and guard, in that order.
                stats[i][0] = pet.typeId;
                stats[i][1] = pet.level;
                stats[i][2] = pet.power;
                stats[i][3] = pet.guard;
            }
        } else {
            stats = new int[entityXs.length][4];

            for (i = 0; i < stats.length; ++i) {
                (pet = buildingTypes[entityXs[i]]).level = entityYs[i];
                stats[i][0] = pet.typeId;
                stats[i][1] = pet.level;
                stats[i][2] = pet.power;
                stats[i][3] = pet.guard;
            }
        }

        // The camera is zeroed before the battle starts.
        cameraX = 0;
        cameraY = 0;
        battleEngine = new Battle(autoCatch);
        battleEngine.start(this, levelDifficulty, stats, animTimer);
    }
}
