/*
 * Runs one turn-based fight between the player, an optional partner pet and several enemies, from
 * setup to the reward screens. enterBattle builds the sprite list units, keyed by slot, and a
 * BattleUnit with stats for each enemy; handleInput and paint are then called every frame and
 * share the state field as a small state machine. handleInput drives the menus and target pickers,
 * which end by starting an animation in state 1. While animating, paint resolves hits, damage,
 * statuses, captures and items as effect frames fire or finish. advanceTurn then hands control on,
 * checkBattleEnd opens the results (state 8) or the revive prompt (state 15), and exitBattle
 * releases what enterBattle loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Nearly all fight state lives in instance fields; the exceptions are the public statics for the
 * tint fade, the dialog, the confirmation popup and the item and pet choice flags, which code
 * outside this class can also read and set. enterBattle has to run before handleInput or paint,
 * because both index enemies, enemyIds, deathSprites and units, and only enterBattle fills them.
 */
public final class Battle implements GameConstants {
    /**
     * Phase selector shared by handleInput and paint: 0 command menu, 1 an action animating, 4
     * choosing an enemy target, 5 choosing an ally target, 6 capture item list, 7 item list, 8
     * result pages, 9 pet menu, 10 mount menu, 11 skill list, 12 an enemy about to act, 14 dialog
     * box, 15 revive prompt. handleInput dispatches on it and paint picks its overlay and effect
     * handling from it.
     */
    public int state;
    /**
     * State to go back to when a submenu, a target picker or the dialog box closes. It holds one
     * level only: every opener and showDialog overwrite it with the state current at that moment.
     */
    public int prevState;
    /**
     * Player's command index into allyMenuLabels, 1 by default and after every resetMenu.
     * calcDamage tests this cursor and partnerCursor for 0, the instant-win entry, when deciding
     * to deal 99999, so resetMenu putting both back to 1 between actions keeps ordinary attacks
     * ordinary.
     */
    public byte menuCursor = 1;
    /**
     * Partner's command index into partnerMenuLabels (0 instant win, 1 attack or skill, 2 items, 3
     * escape); also reset to 1 by resetMenu.
     */
    public byte partnerCursor = 1;
    /**
     * Owning canvas, used here only for enter calls that leave the battle after an escape or from
     * the result pages.
     */
    public GameCanvas game;
    // sprite slots: 0 player, 1 partner, 2 and up enemies
    public StatusList units = new StatusList();
    /**
     * Short-lived sprites: hit sparks, skill effects, cast effects and thrown items. For these the
     * slot field is a layer, not a unit: slot 1 copies are drawn behind the units each frame, and
     * all other copies are drawn in front during state 1, where they can fire hits and are removed
     * once they finish.
     */
    public StatusList effects = new StatusList();
    public StatusList spareList = new StatusList();
    /**
     * One spark shared by single-target hits; it is moved onto the victim and added to effects
     * again for each hit. Area hits create fresh sprites from its id instead, so every victim gets
     * its own spark playing at the same time.
     */
    public Sprite hitSprite;
    /**
     * One death animation per enemy, created at entry so it can play as soon as an enemy's unit
     * sprite is gone. paint draws it at the enemy's table position unless that enemy was captured,
     * and removeUnit restarts playback for slots 2 and 3.
     */
    public Sprite[] deathSprites;
    /**
     * Skill behind the current action. calcDamage multiplies by skill.power, so it is set before
     * any damage: enemies use skillTable[0] for plain attacks. The paint resolution skips hits
     * while it is null, which is how capture throws and items, which clear it, avoid dealing
     * damage.
     */
    public Skill skill;
    /**
     * Skill whose effect is on screen, set by playSkillEffect and cleared on every idle frame of
     * an ally's wait. While it is set, paint fills the screen with the skill's tint instead of
     * drawing the backdrop.
     */
    public Skill activeSkill;
    /**
     * Per-enemy stats indexed by enemy number; enemy n's sprite lives in slot n + 2. An hp of 0 or
     * less is what every loop uses to skip a dead enemy, because enemyCount never shrinks.
     */
    public BattleUnit[] enemies;
    public byte turnCount;
    /**
     * True when the pending action hits one unit (skill area 0, or any capture or item). It lets
     * the direction keys cycle targets, and makes paint mark one target instead of all of them.
     */
    public boolean singleTarget;
    /**
     * Frames counted by the ally idle branch once allyActed is set; the turn moves on when the
     * count passes 20, on the 21st frame, after which it is reset to 0.
     */
    public int allyWaitFrames;
    /**
     * Enemy counterpart of allyWaitFrames, counted in updateEnemySprite while enemyActed is set.
     */
    public int enemyWaitFrames;
    /**
     * Set when an ally's action has fully resolved; the idle branch of updatePlayerSprite or
     * updatePartnerSprite then counts allyWaitFrames and passes the turn. handleInput reads no
     * keys while it is set, so nothing new can start mid-resolution.
     */
    public boolean allyActed;
    /**
     * Enemy counterpart of allyActed, consumed by updateEnemySprite; it blocks input the same way.
     */
    public boolean enemyActed;
    /**
     * Backdrop image ids indexed by sceneIndex, so sceneIndex has to be 0 to 3. enterBattle loads
     * the chosen one, paint draws it, exitBattle clears it.
     */
    public int[] backgroundImages = {23, 0, 103, 75};
    /**
     * Index into backgroundImages chosen by the caller of enterBattle.
     */
    public int sceneIndex;
    /**
     * Which side acts. calcDamage, rollCritical, playSkillEffect and the paint resolution all
     * branch on it, and it sets draw order: the acting side is drawn after the other, on top, and
     * only its sprites run their per-frame logic.
     */
    public boolean enemyTurn;
    /**
     * Enemy number (not slot) that ally attacks, skills and captures hit; add 2 for its sprite. It
     * survives between turns and nextTarget moves it when its enemy dies.
     */
    public int targetEnemy;
    /**
     * Ally slot, 0 or 1, picked by pickAllyTarget at the start of each enemy action and used for
     * positioning, damage and the spark.
     */
    public int enemyTarget;
    /**
     * Ally slot that supporting skills and items land on; startTargetAlly chooses a default and
     * the direction keys toggle it.
     */
    public int allyTarget;
    /**
     * Acting ally: 0 player, 1 partner. It doubles as the sprite slot and as the argument of
     * getHp, getAttack and the other ally readers.
     */
    public int activeAlly;
    /**
     * Index of the enemy acting now; enemyAct and updateEnemySprite step it through the living
     * enemies and endRound sets it back to 0.
     */
    public int activeEnemy;
    /**
     * Level-up flags read by result page 3; only set during the win branch of checkBattleEnd.
     */
    public boolean[] leveledUp;
    /**
     * 1 or 2, recomputed from GameCanvas.getPartner() whenever a unit is removed or a partner
     * summoned, so it follows whether a partner exists, not whether a partner sprite is on the
     * field.
     */
    public int allyCount;
    /**
     * Number of enemies, set only in enterBattle and never lowered when enemies die; it also picks
     * the row enemyCount - 1 of the enemyX and enemyY position tables.
     */
    public int enemyCount;
    /**
     * Monster definition id per enemy, from the enterBattle rows. calcExp and the drop roll treat
     * ids of 32 and above specially: ten times the experience and gold, and a guaranteed drop.
     */
    public int[] enemyIds;
    /**
     * Levels copied from the enterBattle rows; they feed experience and gold. Capture odds and the
     * instant-win price read the BattleUnit copy in enemies instead.
     */
    public int[] enemyLevels;
    /**
     * Horizontal position of messageText; showMessage sets it to 20 and drawHud then pins short
     * text at 4 or scrolls long text leftwards from there.
     */
    public int messageX = 0;
    public int messageY = 8;
    /**
     * Current HUD line, drawn only when non-null; the result and revive screens set it to a single
     * space so nothing readable shows.
     */
    public String messageText;
    /**
     * 0 while the fight runs, 2 after a win, 3 after a defeat or a forced end. checkBattleEnd only
     * evaluates the fight while it is 0, and the result panel picks its heading from it.
     */
    public int battleResult;
    /**
     * Set together with battleResult; once true, updateEnemyTurn stops starting enemy actions.
     */
    public boolean battleOver;
    /**
     * Encounter kind: 1 forbids capture and escape; 2 turns a wipe straight into the defeat page,
     * from which the player returns to destination 10 with 1 hp instead of the usual defeat
     * destination.
     */
    public int battleType;
    /**
     * Frames spent in the command menu; every 31st one runs checkBattleEnd, so the end of the
     * fight is rechecked while waiting for input.
     */
    public int idleFrames;
    /**
     * Seven commands at fixed indexes: selectAllyCommand switches on the index, and
     * drawCommandMenu lays 1 in the centre, 0 and 2 above, 5 and 6 below, and 3 and 4 to the left
     * and right. The direction keys in handleInput walk that cross.
     */
    public String[] allyMenuLabels = {"秒杀", "攻击", "捕捉", "宠物", "坐骑", "道具", "逃跑"};
    /**
     * Partner's four commands; their indexes drive selectPartnerCommand, and drawCommandMenu gives
     * them ally icon frames 0, 1, 5 and 6.
     */
    public String[] partnerMenuLabels = {"秒杀", "攻击", "道具", "逃跑"};
    /**
     * Alpha of the full-screen skill tint, shifted into the top byte of the fill colour. paint
     * steps it by 50 per frame while a skill is active.
     */
    public static int fadeAlpha;
    /**
     * 0 makes paint raise fadeAlpha by 50 per frame and 1 lowers it; casting sets 0 with alpha 0,
     * and each idle frame of an ally's wait sets 1 with alpha 255.
     */
    public static int fadeDirection;
    /**
     * Fixed at construction. When true the partner gains no experience at the end of a win and its
     * line is left off the experience page.
     */
    public boolean skipPartnerExp;
    /**
     * Partner taken off the field at 0 hp. reviveInPlace compares every pet against it and
     * re-summons the one that matches.
     */
    public Pet fallenPartner;
    /**
     * 10 when an enemy uses sprite 24 to 28, otherwise 1; enterBattle overwrites it for each
     * enemy, so the last enemy's sprite decides. It scales the instant-win price 20 *
     * enemies[0].level * costMultiplier: a level 12 first enemy costs 240, or 2400 with multiplier
     * 10.
     */
    public byte costMultiplier;
    /**
     * Damage of the latest calcDamage, 0 when fully blocked. Poison inflicted right after a hit
     * spreads it over the status length: 90 damage with a 3 turn poison gives 30 per turn.
     */
    public int lastDamage;
    /**
     * Frames of full-screen flashing left; a skill effect sets it from the skill, and paint counts
     * it down by one per frame, alternating two fill colours.
     */
    public int flashFrames = 0;
    /**
     * Hint per ally command, shown in the HUD while the cursor is on it; entry 0 gets the current
     * instant-win price appended by paint.
     */
    public static final String[] ALLY_HINTS = {"直接胜利需金钱：", "攻击", "捕捉", "宠物", "坐骑", "道具", "逃跑"};
    /**
     * Partner counterpart of ALLY_HINTS, indexed by partnerCursor.
     */
    public static final String[] PARTNER_HINTS = {"直接胜利需金钱：", "攻击", "道具", "逃跑"};
    /**
     * Wrapped lines of the state 14 dialog box, filled by showDialog.
     */
    public static String[] dialogLines;
    /**
     * The first press of the instant-win command sets this and shows the price warning; the second
     * press with it set performs the command and clears it. While set, the direction keys do
     * nothing, key 64 clears it, and paint draws the popup with its buttons.
     */
    public static boolean confirmOpen;
    /**
     * Cleared by openPetMenu and after a handled choice; this class never sets it to true and only
     * tests it after the pet list delegate in GameCanvas has run.
     */
    public static boolean petChosen;
    /**
     * Capture counterpart of petChosen: once true after the item delegate runs, updateCaptureItems
     * moves on to enemy targeting; Back in enemy targeting clears it.
     */
    public static boolean itemChosen;
    /**
     * When true, paint fills the screen with colour 0 instead of drawing the backdrop or the skill
     * tint.
     */
    public boolean mapBackground;
    /**
     * One-shot flag raised by the defense-ignoring passive; calcDamage treats the target's defense
     * as 0 for that one hit and clears it.
     */
    public boolean ignoreDefense;
    /**
     * Row in the skill list; wraps at both ends and is reset to 0 whenever the list opens.
     */
    public int skillCursor;
    /**
     * Item-menu counterpart of itemChosen: once true after the delegate runs, updateItemList opens
     * ally targeting.
     */
    public static boolean itemTargetChosen;
    /**
     * Item whose effect is playing; spawnItemEffect and the paint resolution read its category and
     * restore amounts, and this class never assigns it.
     */
    public static Goods usedItem;
    /**
     * Opening progress of the command menu, 0 to 5. drawCommandMenu adds 1 per frame and spreads
     * the buttons by menuAnim times 5 or 10 pixels; handleInput accepts the confirm key only at 5,
     * the point where the icons appear.
     */
    public byte menuAnim;
    /**
     * Damage and restore numbers on screen, newest at index 0; advanceTurn clears them at each
     * change of actor.
     */
    public StatusList floatingTexts = new StatusList();
    /**
     * Result page: 0 becomes 4 on the next input tick, 4 shows experience, 2 drops and gold, 3
     * level-ups, 1 the defeat page.
     */
    public int resultPage;
    /**
     * Experience given to each qualifying member, computed once in checkBattleEnd; the experience
     * page calls calcExp again rather than reading this.
     */
    public int expGained;
    /**
     * Gold from the result screen; it is added to with +=, starting from this object's current
     * value.
     */
    public int goldGained;
    /**
     * Sized enemyCount with at most one entry filled, at the index of the randomly chosen drop
     * source; drawResults skips the null entries.
     */
    public Goods[] droppedItems;
    /**
     * Equipment counterpart of droppedItems, filled when the drop source gives equipment instead
     * of an item.
     */
    public Equipment[] droppedEquips;
    /**
     * Raised whenever a member levels; result page 2 then goes on to page 3 instead of leaving the
     * battle.
     */
    public boolean levelUpPending;

    /**
     * Only stores the partner-experience flag; the fight is set up later by enterBattle.
     */
    public Battle(boolean skipPartnerExp) {
        this.skipPartnerExp = skipPartnerExp;
    }

    /**
     * Sets up a fight. Each enemyData row is {monster definition id, level, sprite id}, one row
     * per enemy. Allies take slots 0 and 1 at diagonal table positions and enemies slots 2 upward
     * at row enemyCount - 1 of the enemy tables, so enemyCount has to fit those tables. Enemy
     * stats come from the monster scripts, effect images are reloaded, and battleResult and
     * battleOver are reset last.
     */
    public final void enterBattle(GameCanvas game, int sceneIndex, int[][] enemyData, int battleType) {
        this.game = game;
        this.sceneIndex = sceneIndex;
        this.battleType = battleType;
        // Only these turn fields are reset; others such as activeAlly, targetEnemy, goldGained and
        // the wait counters keep whatever this object already holds.
        turnCount = 0;
        enemyTurn = false;
        GameCanvas.menuCursor = 0;
        GameCanvas.encounterFlag = false;
        // Preloads the backdrop and the images paint, the command menu and the status bars draw
        // every frame; exitBattle clears the same ids.
        GameCanvas.getCachedImage(backgroundImages[this.sceneIndex]);
        GameCanvas.getCachedImage(71);
        GameCanvas.getCachedImage(45);
        GameCanvas.getCachedImage(22);
        GameCanvas.getCachedImage(114);
        GameCanvas.getCachedImage(10);
        GameCanvas.getCachedImage(88);
        GameCanvas.getCachedImage(89);
        GameCanvas.getCachedImage(8);
        GameCanvas.getCachedImage(113);
        GameCanvas.getCachedImage(91);
        GameCanvas.getCachedImage(65);
        // Partner presence alone decides the ally count here; the partner's hp is not checked.
        allyCount = 1;
        if (GameCanvas.getPartner() != null) {
            allyCount = 2;
        }
        enemyCount = enemyData.length;
        // One flag per leveller: 0 player, 1 partner, 2 mount.
        leveledUp = new boolean[3];
        int slot = 0;
        hitSprite = GameCanvas.createSprite(91, 0, false);
        deathSprites = new Sprite[enemyCount];
        // Every enemy gets its death sprite up front, so paint can play it as soon as that enemy's
        // unit sprite is removed.
        for (int idx = 0; idx < deathSprites.length; idx++) {
            deathSprites[idx] = GameCanvas.createSprite(23, 0, false);
        }
        // Ally 0 is always the player's sprite and ally 1 the current partner's; the slot equals
        // the loop index.
        for (int idx = 0; idx < allyCount; idx++) {
            Sprite sprite;
            if (idx == 0) {
                sprite = GameCanvas.createSprite(GameCanvas.hero.spriteId, 0, false);
            } else {
                sprite = GameCanvas.createSprite(GameCanvas.getPartner().spriteId, 0, false);
            }
            sprite.slot = slot;
            // allyX and allyY are indexed [slot][slot], so only the diagonal entries are used.
            sprite.x = GameConstants.allyX[slot][slot];
            sprite.y = GameConstants.allyY[slot][slot];
            // Width and height are the differences of bounds entries 2 and 0, and 3 and 1; attack
            // positioning, marker placement and spark placement all use them.
            sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
            sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
            slot++;
            units.add(sprite);
        }
        enemies = new BattleUnit[enemyCount];
        enemyIds = new int[enemyCount];
        enemyLevels = new int[enemyCount];
        // idx starts at allyCount, so idx - allyCount is the enemy number 0 to enemyCount - 1
        // throughout the body.
        for (int idx = allyCount; idx < allyCount + enemyCount; idx++) {
            enemyIds[idx - allyCount] = enemyData[idx - allyCount][0];
            enemyLevels[idx - allyCount] = enemyData[idx - allyCount][1];
            Sprite sprite;
            (sprite = GameCanvas.createSprite(enemyData[idx - allyCount][2], 0, false)).setDirection(1, true);
            // The sprite id is kept on the sprite; applyUnitStats and the enemy AI in enemyAct
            // only act for ids 24 to 60.
            sprite.id = enemyData[idx - allyCount][2];
            switch (sprite.id) {
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    costMultiplier = 10;
                    break;
                default:
                    costMultiplier = 1;
                    break;
            }
            sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
            sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
            // Level goes on the unit before applyUnitStats, which evaluates the stat scripts
            // against this unit.
            enemies[idx - allyCount] = new BattleUnit();
            enemies[idx - allyCount].level = enemyLevels[idx - allyCount];
            enemies[idx - allyCount] = applyUnitStats(enemies[idx - allyCount], enemyData[idx - allyCount][2],
                    enemyIds[idx - allyCount]);
            if (GameCanvas.monsterDefs[enemyIds[idx - allyCount]].skill.effectId != -1) {
                GameCanvas.createSprite(GameCanvas.monsterDefs[enemyIds[idx - allyCount]].skill.effectId, 0, false);
            }
            // Enemy n goes to slot n + 2, the offset every enemy lookup adds back.
            sprite.slot = idx - allyCount + 2;
            sprite.x = GameConstants.enemyX[enemyCount - 1][idx - allyCount];
            sprite.y = GameConstants.enemyY[enemyCount - 1][idx - allyCount];
            units.add(sprite);
        }
        // Effect images are reloaded only after all unit sprites exist.
        loadBattleImages();
        // Clearing these lets checkBattleEnd evaluate the new fight from scratch.
        battleResult = 0;
        battleOver = false;
    }

    /**
     * Reloads the effect images of every skill the player and, if present, the partner know. If
     * the sprite cache holds anything, the images of all those effects are dropped first; then the
     * cache is emptied and one sprite per effect is created and cached. Effect ids -1 and 0 are
     * skipped in both passes, for effectId and effectId2 alike.
     */
    private void loadBattleImages() {
        if (!Sprite.isCacheEmpty()) {
            for (int ally = 0; ally < allyCount; ally++) {
                if (ally == 0) {
                    for (int idx = 0; idx < GameCanvas.hero.skills.size; idx++) {
                        Skill known;
                        if ((known = (Skill) GameCanvas.hero.skills.get(idx)).effectId != -1 && known.effectId != 0) {
                            releaseImages(known.effectId);
                        }
                        if (known.effectId2 != -1 && known.effectId2 != 0) {
                            releaseImages(known.effectId2);
                        }
                    }
                } else {
                    for (int idx = 0; idx < GameCanvas.getPartner().skills.size; idx++) {
                        Skill known;
                        if ((known = (Skill) GameCanvas.getPartner().skills.get(idx)).effectId != -1
                                && known.effectId != 0) {
                            releaseImages(known.effectId);
                        }
                        if (known.effectId2 != -1 && known.effectId2 != 0) {
                            releaseImages(known.effectId2);
                        }
                    }
                }
            }
        }
        // Emptied whether or not anything was released above.
        Sprite.clearCache();
        // Second pass: one freshly created and cached sprite per known effect.
        for (int ally = 0; ally < allyCount; ally++) {
            if (ally == 0) {
                for (int idx = 0; idx < GameCanvas.hero.skills.size; idx++) {
                    Skill known;
                    if ((known = (Skill) GameCanvas.hero.skills.get(idx)).effectId != -1 && known.effectId != 0) {
                        Sprite sprite = GameCanvas.createSprite(known.effectId, 0, false);
                        Sprite.cache(sprite);
                    }
                    if (known.effectId2 != -1 && known.effectId2 != 0) {
                        Sprite sprite = GameCanvas.createSprite(known.effectId2, 0, false);
                        Sprite.cache(sprite);
                    }
                }
            } else {
                for (int idx = 0; idx < GameCanvas.getPartner().skills.size; idx++) {
                    Skill known;
                    if ((known = (Skill) GameCanvas.getPartner().skills.get(idx)).effectId != -1 && known.effectId != 0) {
                        Sprite sprite = GameCanvas.createSprite(known.effectId, 0, false);
                        Sprite.cache(sprite);
                    }
                    if (known.effectId2 != -1 && known.effectId2 != 0) {
                        Sprite sprite = GameCanvas.createSprite(known.effectId2, 0, false);
                        Sprite.cache(sprite);
                    }
                }
            }
        }
    }

    /**
     * Drops every image of one effect so it can be reloaded or garbage collected. Does nothing
     * when the effect table, or this effect in it, has not been loaded (the table is rebuilt on
     * every map change, so a later battle finds it without the earlier effects).
     */
    private static void releaseImages(int effectId) {
        if (GameCanvas.animations == null || GameCanvas.animations[effectId] == null) {
            return;
        }
        Animation def = GameCanvas.animations[effectId];
        // Every image id of the effect is nulled in animImages, and System.gc asks the VM to
        // collect them.
        for (int idx = 0; idx < def.imageIds.length; idx++) {
            int imageId = def.imageIds[idx];
            GameCanvas.animImages[imageId] = null;
        }
        System.gc();
    }

    /**
     * Fills attack, defense, maxHp and critRate from the monster definition, evaluating its
     * scripts with mode 5 against the unit, then sets hp to maxHp. Units whose sprite id is
     * outside 24 to 60 come back untouched, with whatever stats BattleUnit starts with. The crit
     * script is evaluated but its result is not stored; critRate is copied straight from the
     * definition.
     */
    private static BattleUnit applyUnitStats(BattleUnit unit, int spriteId, int monsterId) {
        switch (spriteId) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
                try {
                    // Scripts run in the order attack, defense, max hp, crit; an exception stops
                    // the rest, so the later stats keep their previous values.
                    unit.attack = GameCanvas.evaluateScript(unit, 5, GameCanvas.monsterDefs[monsterId].attackFormula);
                    unit.defense = GameCanvas.evaluateScript(unit, 5, GameCanvas.monsterDefs[monsterId].defenseFormula);
                    unit.maxHp = GameCanvas.evaluateScript(unit, 5, GameCanvas.monsterDefs[monsterId].hpFormula);
                    GameCanvas.evaluateScript(unit, 5, GameCanvas.monsterDefs[monsterId].critFormula);
                    unit.critRate = GameCanvas.monsterDefs[monsterId].critRate;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a failed script, so hp copies whatever maxHp holds at that
                // point.
                unit.hp = unit.maxHp;
                break;
            default:
                break;
        }
        return unit;
    }

    /**
     * Undoes enterBattle's loading: clears the animations, the backdrop and the preloaded images,
     * forgets enemyIds and switches the tutorial off. System.gc then asks the VM to reclaim the
     * freed images.
     */
    public final void exitBattle() {
        enemyIds = null;
        GameCanvas.tutorial = false;
        GameCanvas.clearAnimations();
        GameCanvas.clearCachedImage(backgroundImages[sceneIndex]);
        GameCanvas.clearCachedImage(71);
        GameCanvas.clearCachedImage(45);
        GameCanvas.clearCachedImage(22);
        GameCanvas.clearCachedImage(114);
        GameCanvas.clearCachedImage(8);
        GameCanvas.clearCachedImage(10);
        GameCanvas.clearCachedImage(88);
        GameCanvas.clearCachedImage(89);
        GameCanvas.clearCachedImage(8);
        GameCanvas.clearCachedImage(113);
        GameCanvas.clearCachedImage(91);
        GameCanvas.clearCachedImage(65);
        System.gc();
    }

    /**
     * Decides whether the fight is over. With battleResult 0, no enemy sprite left means a win:
     * statuses are cleared, experience is awarded and the results open. No ally sprite left means
     * a defeat, routed by battle type and billing. If a result is already set but the fight not
     * yet marked over, the results open. Callers compare state with 8 and 15 afterwards to learn
     * whether the fight ended.
     */
    private void checkBattleEnd() {
        if (battleResult == 0) {
            if (countEnemies() == 0) {
                battleOver = true;
                battleResult = 2;
                if (battleOver) {
                    if (battleResult == 2) {
                        // Statuses are cleared before experience, so weaken and buff changes to
                        // the stored player and partner stats are undone before the fight ends.
                        clearStatus(0);
                        clearStatus(1);
                        // Every qualifying member receives this whole amount; it is not split.
                        expGained = calcExp();
                        if (GameCanvas.hero != null) {
                            // Only a living player below level 99 gains experience, but the level
                            // loop below runs in either case.
                            if (GameCanvas.hero.hp > 0 && GameCanvas.hero.level < 99) {
                                GameCanvas.hero.exp += expGained;
                            }
                            // A while loop, so one large award can grant several levels. For
                            // example, exp 250 against expToNext 100 levels twice and leaves 50,
                            // provided addLevel raises expToNext.
                            while (GameCanvas.hero.exp >= GameCanvas.hero.expToNext) {
                                // Subtracting expToNext carries the excess into the next level
                                // instead of discarding it.
                                GameCanvas.hero.exp = GameCanvas.hero.exp - GameCanvas.hero.expToNext;
                                GameCanvas.addLevel(0, 1);
                                levelUpPending = true;
                                leveledUp[0] = true;
                            }
                        }
                        // The partner's hp is not tested here; only its presence and
                        // skipPartnerExp decide.
                        if (GameCanvas.getPartner() != null && !skipPartnerExp) {
                            if (GameCanvas.getPartner().level < 99) {
                                GameCanvas.getPartner().exp += expGained;
                            }
                            while (GameCanvas.getPartner().exp >= GameCanvas.getPartner().expToNext) {
                                GameCanvas.getPartner().exp = GameCanvas.getPartner().exp - GameCanvas.getPartner().expToNext;
                                GameCanvas.addLevel(1, 1);
                                levelUpPending = true;
                                leveledUp[1] = true;
                            }
                        }
                        // The mount gains 1 per enemy, or 2 per enemy with purchase 4. It
                        // levels at most once per fight because this is an if, not a loop, and it
                        // stops gaining at level 5.
                        if (GameCanvas.findEquippedMount() != null && GameCanvas.hero.hp > 0) {
                            // The cap is tested before adding, so a mount at level 5 gains
                            // nothing, while the level check below still runs.
                            if (GameCanvas.findEquippedMount().level < 5) {
                                if (GameCanvas.purchases[4] == 1) {
                                    GameCanvas.findEquippedMount().exp += enemyCount * 2;
                                } else {
                                    GameCanvas.findEquippedMount().exp += enemyCount;
                                }
                            }
                            if (GameCanvas.findEquippedMount().exp >= GameCanvas.findEquippedMount().expMax) {
                                GameCanvas.findEquippedMount().exp = GameCanvas.findEquippedMount().exp - GameCanvas.findEquippedMount().expMax;
                                GameCanvas.addLevel(2, 1);
                                leveledUp[2] = true;
                            }
                        }
                    }
                    // resultPage is still 0 here, so updateResults turns it into the experience
                    // page on its next tick.
                    state = 8;
                    return;
                }
            }
            // Enemies remain, so only a wiped ally side ends the fight from here.
            if (countAllies() == 0) {
                // Type 2 defeats skip the revive prompt and go straight to defeat page 1.
                if (battleType == 2) {
                    resetMenu();
                    battleOver = true;
                    resultPage = 1;
                    battleResult = 3;
                    state = 8;
                    return;
                }
                // With billingDisabled set, the defeat screen is skipped and the battle ends at once.
                if (GameCanvas.billingDisabled) {
                    endBattle();
                    return;
                }
                // Otherwise the revive prompt opens; updateRevivePrompt reads its keys and paint
                // draws it.
                state = 15;
                return;
            }
        } else if (!battleOver) {
            battleOver = true;
            if (battleOver) {
                state = 8;
                return;
            }
        }
    }

    /**
     * Revives the party after a defeat: the player's hp and mp are refilled and a new player
     * sprite goes into slot 0; every pet's hp and mp are restored; and the pet that fell as
     * partner is made active and summoned into slot 1. refresh then restarts turn flow.
     */
    public final void reviveInPlace() {
        GameCanvas.hero.refillHp();
        GameCanvas.hero.refillMp();
        Sprite sprite;
        (sprite = GameCanvas.createSprite(GameCanvas.hero.spriteId, 0, false)).slot = 0;
        sprite.x = GameConstants.allyX[sprite.slot][sprite.slot];
        sprite.y = GameConstants.allyY[sprite.slot][sprite.slot];
        sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
        sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
        units.insert(sprite, 0);
        for (int idx = 0; idx < GameCanvas.pets.size; idx++) {
            Pet pet;
            (pet = (Pet) GameCanvas.pets.get(idx)).restoreHp();
            pet.restoreMp();
            // equals decides which pet was the fallen partner; if none matches, no partner is
            // summoned.
            if (pet.equals(fallenPartner)) {
                pet.active = true;
                summonPartner(pet);
            }
        }
    }

    /**
     * Moves play to the next actor. It clears per-action leftovers, rechecks the end of the fight,
     * then either hands over to the enemies (state 12) or prepares the current ally, ticking its
     * status first. A dead or stunned ally gives up its turn by advancing activeAlly and
     * recursing; the recursion ends because the index wraps to the enemy side, whose call returns
     * at state 12.
     */
    private void advanceTurn() {
        floatingTexts.clear();
        skill = null;
        effects.clear();
        checkBattleEnd();
        // States 8 and 15 mean checkBattleEnd just ended the fight, so no new turn starts.
        if (state != 8 && state != 15) {
            if (enemyTurn) {
                state = 12;
                return;
            }
            if (!battleOver && !enemyTurn) {
                // A dead ally is skipped: the next index is tried, wrapping to the enemy turn
                // after the last ally.
                if (getHp(activeAlly) <= 0) {
                    checkBattleEnd();
                    activeAlly++;
                    if (activeAlly > allyCount - 1) {
                        activeAlly = 0;
                        enemyTurn = true;
                    }
                    advanceTurn();
                    return;
                }
                Sprite sprite;
                switch ((sprite = getSprite(activeAlly)).status) {
                    // Stun with turns left uses up this turn. Example: a 1 turn stun drops to 0,
                    // clears the status and passes the turn; a status of 1 with 0 turns falls
                    // through and the ally acts.
                    case 1:
                        if (sprite.statusTurns > 0) {
                            sprite.statusTurns--;
                            if (sprite.statusTurns == 0) {
                                sprite.status = 0;
                            }
                            activeAlly++;
                            if (activeAlly > allyCount - 1) {
                                activeAlly = 0;
                                enemyTurn = true;
                            }
                            advanceTurn();
                            return;
                        }
                        break;
                    // Poison ticks before the ally acts, poisonDamage per turn while turns remain;
                    // the ally then acts normally unless the tick killed it.
                    case 2:
                        if (sprite.statusTurns > 0) {
                            sprite.statusTurns--;
                            changeHp(activeAlly, -sprite.poisonDamage);
                        }
                        // A player killed by poison is removed and skipped; removeUnit rechecks
                        // the end of the fight, which the recursive call then sees through state.
                        if (activeAlly == 0) {
                            if (getHp(activeAlly) <= 0) {
                                removeUnit(activeAlly);
                                activeAlly++;
                                if (activeAlly > allyCount - 1) {
                                    activeAlly = 0;
                                    enemyTurn = true;
                                }
                                advanceTurn();
                                return;
                            }
                        } else if (GameCanvas.getPartner() != null && GameCanvas.getPartner().hp <= 0) {
                            GameCanvas.partnerIndex = -1;
                            clearStatus(1);
                            fallenPartner = GameCanvas.getPartner();
                            GameCanvas.getPartner().active = false;
                            removeUnit(1);
                            activeAlly++;
                            if (activeAlly > allyCount - 1) {
                                activeAlly = 0;
                                enemyTurn = true;
                            }
                            advanceTurn();
                            return;
                        }
                        // A status ends when its count reaches 0, checked after this turn's tick.
                        if (sprite.statusTurns == 0) {
                            sprite.status = 0;
                        }
                        break;
                    // Weaken expiry writes back the whole defense and attack values saved when it
                    // was inflicted. Example: attack 41 was saved and halved to 20; at expiry it
                    // is 41 again.
                    case 3:
                        if (sprite.statusTurns > 0) {
                            sprite.statusTurns--;
                        }
                        if (sprite.statusTurns == 0) {
                            if (activeAlly == 0) {
                                GameCanvas.hero.defense = sprite.defenseMod;
                                GameCanvas.hero.attack = sprite.attackMod;
                            } else {
                                GameCanvas.getPartner().defense = sprite.defenseMod;
                                GameCanvas.getPartner().attack = sprite.attackMod;
                            }
                            sprite.defenseMod = 0;
                            sprite.attackMod = 0;
                            sprite.status = 0;
                        }
                        break;
                    // Defense buff expiry subtracts the stored bonus. Example: defense 80 buffed
                    // with power 25 became 100 with defenseMod 20; expiry brings it back to 80.
                    case 4:
                        if (sprite.statusTurns > 0) {
                            sprite.statusTurns--;
                        }
                        if (sprite.statusTurns == 0) {
                            addDefense(activeAlly, -sprite.defenseMod);
                            sprite.defenseMod = 0;
                            sprite.status = 0;
                        }
                        break;
                    // Attack buff expiry, the same arithmetic on attack with attackMod.
                    case 5:
                        if (sprite.statusTurns > 0) {
                            sprite.statusTurns--;
                        }
                        if (sprite.statusTurns == 0) {
                            addAttack(activeAlly, -sprite.attackMod);
                            sprite.attackMod = 0;
                            sprite.status = 0;
                        }
                        break;
                    default:
                        break;
                }
                // The acting ally steps 15 pixels forward; finished actions put it back at its
                // allyX and allyY entry, and enemies step the opposite way.
                getSprite(activeAlly).x = getSprite(activeAlly).x - 15;
                // Opens the command menu for this ally: state 0, both cursors on 1 and the menu
                // animation from 0.
                resetMenu();
            }
            return;
        }
    }

    /**
     * Changes an ally's hp and floats a number for damage (amount 0 or below). A dead ally is left
     * unchanged, so healing cannot revive it; gains show no number here, which is why the heal and
     * item code adds its own.
     */
    private void changeHp(int ally, int amount) {
        if (ally == 0) {
            if (GameCanvas.hero.hp > 0) {
                GameCanvas.hero.changeHp(amount);
                if (amount <= 0) {
                    addFloatingText(String.valueOf(amount), getSprite(ally).x, getSprite(ally).y, true, 1);
                    return;
                }
            }
        } else if (GameCanvas.getPartner() != null && GameCanvas.getPartner().hp > 0) {
            GameCanvas.getPartner().changeHp(amount);
            if (amount <= 0) {
                addFloatingText(String.valueOf(amount), getSprite(ally).x, getSprite(ally).y, true, 1);
            }
        }
    }

    /**
     * MP counterpart of changeHp: only gains get a floating number, and the player branch tests
     * hp, not mana, so a dead player neither gains nor loses mp.
     */
    private void changeMp(int ally, int amount) {
        if (ally == 0) {
            if (GameCanvas.hero.hp > 0) {
                GameCanvas.hero.changeMp(amount);
                if (amount > 0) {
                    addFloatingText(String.valueOf(amount), getSprite(ally).x, getSprite(ally).y, true, 1);
                    return;
                }
            }
        } else if (GameCanvas.getPartner() != null && GameCanvas.getPartner().hp > 0) {
            GameCanvas.getPartner().changeMp(amount);
            if (amount > 0) {
                addFloatingText(String.valueOf(amount), getSprite(ally).x, getSprite(ally).y, true, 1);
            }
        }
    }

    /**
     * Adds to an ally's stored attack: index 0 is the player, any other index the partner when one
     * exists. Buff application and expiry call it with opposite signs.
     */
    private static void addAttack(int ally, int amount) {
        if (ally == 0) {
            GameCanvas.hero.attack = GameCanvas.hero.attack + amount;
            return;
        }
        if (GameCanvas.getPartner() != null) {
            GameCanvas.getPartner().attack = GameCanvas.getPartner().attack + amount;
        }
    }

    /**
     * Defense counterpart of addAttack, used for defense buff expiry and clearing.
     */
    private static void addDefense(int ally, int amount) {
        if (ally == 0) {
            GameCanvas.hero.defense = GameCanvas.hero.defense + amount;
            return;
        }
        if (GameCanvas.getPartner() != null) {
            GameCanvas.getPartner().defense = GameCanvas.getPartner().defense + amount;
        }
    }

    /**
     * Ally stat readers: index 0 reads the player, any other index the partner, which then has to
     * exist.
     */
    private static int getMaxHp(int ally) {
        if (ally == 0) {
            return GameCanvas.hero.maxHp;
        }
        return GameCanvas.getPartner().maxHp;
    }

    private static int getHp(int ally) {
        if (ally == 0) {
            return GameCanvas.hero.hp;
        }
        return GameCanvas.getPartner().hp;
    }

    private static int getMp(int ally) {
        if (ally == 0) {
            return GameCanvas.hero.mana;
        }
        return GameCanvas.getPartner().mp;
    }

    /**
     * The player's attack and defense include equipment and mount bonuses. The partner's are
     * its raw stats.
     */
    private static int getAttack(int ally) {
        if (ally == 0) {
            return GameCanvas.hero.getAttack(GameCanvas.findEquippedMount());
        }
        return GameCanvas.getPartner().attack;
    }

    /**
     * Same split as getAttack: equipment and mount count for the player, the raw value for the
     * partner.
     */
    private static int getDefense(int ally) {
        if (ally == 0) {
            return GameCanvas.hero.getDefense(GameCanvas.findEquippedMount());
        }
        return GameCanvas.getPartner().defense;
    }

    /**
     * Sets the HUD line; starting at x 20 lets drawHud pin it at 4 if it fits or scroll it if it
     * does not.
     */
    private void showMessage(String text) {
        messageText = text;
        messageX = 20;
    }

    /**
     * Called from paint each frame once no message is queued. Only state 12 starts an enemy; a
     * started enemy leaves state 12 for state 1, while a skipped dead one leaves it at 12 so the
     * next enemy is tried on the following frame.
     */
    private void updateEnemyTurn() {
        if (!battleOver && battleResult == 0) {
            switch (state) {
                case 0:
                    return;
                case 12:
                    enemyAct(activeEnemy);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Starts the action of enemy index, which is always activeEnemy. A dead enemy is skipped, and
     * after the last enemy the round closes. Otherwise its status ticks as an ally's would, the
     * sprite steps 15 pixels, an ally target is picked, and either the monster's own skill or a
     * plain attack begins, leaving state 1.
     */
    private void enemyAct(int index) {
        Sprite sprite = getSprite(index + 2);
        if (enemies[index].hp <= 0) {
            activeEnemy++;
            if (activeEnemy > enemyCount - 1) {
                endRound();
                advanceTurn();
            }
            return;
        }
        switch (sprite.status) {
            // Stun: the turn is lost and the next enemy starts at once by recursion, or the round
            // closes after the last.
            case 1:
                if (sprite.statusTurns > 0) {
                    sprite.statusTurns--;
                    activeEnemy++;
                    if (sprite.statusTurns == 0) {
                        sprite.status = 0;
                    }
                    if (activeEnemy > enemyCount - 1) {
                        endRound();
                        advanceTurn();
                        return;
                    }
                    enemyAct(activeEnemy);
                    return;
                }
                break;
            // Poison: unlike allies, the floating number is the positive poisonDamage. A kill by
            // poison removes the sprite, moves the allies' target cursor and starts the next
            // enemy.
            case 2:
                if (sprite.statusTurns > 0) {
                    sprite.statusTurns--;
                    if (enemies[activeEnemy].hp > 0) {
                        enemies[activeEnemy].changeHp(-sprite.poisonDamage);
                        addFloatingText(String.valueOf(sprite.poisonDamage), getSprite(activeEnemy + 2).x,
                                getSprite(activeEnemy + 2).y, true, 1);
                    }
                    if (enemies[activeEnemy].hp <= 0) {
                        enemies[activeEnemy].hp = 0;
                        removeUnit(activeEnemy + 2);
                        nextTarget();
                        activeEnemy++;
                        if (activeEnemy > enemyCount - 1) {
                            endRound();
                            advanceTurn();
                            return;
                        }
                        enemyAct(activeEnemy);
                        return;
                    }
                }
                if (sprite.statusTurns == 0) {
                    sprite.status = 0;
                }
                break;
            // Weaken expiry restores the saved defense and attack of the enemy.
            case 3:
                if (sprite.statusTurns > 0) {
                    sprite.statusTurns--;
                }
                if (sprite.statusTurns == 0) {
                    enemies[activeEnemy].defense = sprite.defenseMod;
                    enemies[activeEnemy].attack = sprite.attackMod;
                    sprite.defenseMod = 0;
                    sprite.status = 0;
                }
                break;
            case 4:
                if (sprite.statusTurns > 0) {
                    sprite.statusTurns--;
                }
                if (sprite.statusTurns == 0) {
                    enemies[activeEnemy].defense = enemies[activeEnemy].defense - sprite.defenseMod;
                    sprite.defenseMod = 0;
                    sprite.status = 0;
                }
                break;
            case 5:
                if (sprite.statusTurns > 0) {
                    sprite.statusTurns--;
                }
                if (sprite.statusTurns == 0) {
                    enemies[activeEnemy].attack = enemies[activeEnemy].attack - sprite.attackMod;
                    sprite.attackMod = 0;
                    sprite.status = 0;
                }
                break;
            default:
                break;
        }
        // Steps toward the allies; updateEnemySprite returns the sprite to its table position when
        // the attack ends.
        sprite.x += 15;
        if (enemyTurn) {
            // The target is chosen before the move, so either a skill or a plain attack aims at
            // it.
            enemyTarget = pickAllyTarget();
            switch (sprite.id) {
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    {
                        // a roll of 3 uses the monster's own skill, unless it would be pointless
                        int roll;
                        if ((roll = GameCanvas.randomInRange(0, 0, 4)) == 3) {
                            // With no buff (status below 4), skills with targetSide 1 or 4 are
                            // dropped, a heal (2) is dropped at full hp and a cure (3) when there
                            // is no status. With a buff (4 or 5), a heal is still dropped at full
                            // hp and a cure always is. targetSide 0, the offensive case, is never
                            // dropped.
                            if (sprite.status < 4) {
                                switch (GameCanvas.monsterDefs[enemyIds[activeEnemy]].skill.targetSide) {
                                    case 1:
                                        roll = 0;
                                        break;
                                    case 2:
                                        if (enemies[activeEnemy].hp == enemies[activeEnemy].maxHp) {
                                            roll = 0;
                                        }
                                        break;
                                    case 3:
                                        if (sprite.status == 0) {
                                            roll = 0;
                                        }
                                        break;
                                    case 4:
                                        roll = 0;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (GameCanvas.monsterDefs[enemyIds[activeEnemy]].skill.targetSide) {
                                    case 2:
                                        if (enemies[activeEnemy].hp == enemies[activeEnemy].maxHp) {
                                            roll = 0;
                                        }
                                        break;
                                    case 3:
                                        roll = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Monster skill path. casterAction 3 first plays effect 92 at the caster;
                        // when that effect ends, paint switches the caster to action 3, and
                        // updateEnemySprite plays the skill effect once that animation ends.
                        if (roll == 3) {
                            skill = GameCanvas.monsterDefs[enemyIds[activeEnemy]].skill;
                            if (skill.casterAction == 3) {
                                // offsetX -1 keeps the caster where it stands; any other value
                                // first moves it offsetX pixels left of the target's column.
                                if (skill.offsetX == -1) {
                                    spawnEffect(92, sprite.x, sprite.y, sprite.height, 0);
                                } else {
                                    sprite.x = GameConstants.allyX[1][enemyTarget] - skill.offsetX;
                                    spawnEffect(92, sprite.x, sprite.y, sprite.height, 0);
                                }
                            } else {
                                // Without the effect 92 step, the caster walks up to the target,
                                // its own width left of the target's column with offsetX -1,
                                // otherwise offsetX left, one pixel lower, and plays casterAction
                                // directly.
                                if (skill.offsetX == -1) {
                                    sprite.x = GameConstants.allyX[1][enemyTarget] - sprite.width;
                                    sprite.y = GameConstants.allyY[1][enemyTarget] + 1;
                                } else {
                                    sprite.x = GameConstants.allyX[1][enemyTarget] - skill.offsetX;
                                    sprite.y = GameConstants.allyY[1][enemyTarget] + 1;
                                }
                                sprite.setAction(skill.casterAction, true);
                            }
                            // Fade restarts at 0 and rising, so paint brings the skill tint in
                            // from nothing.
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            state = 1;
                            break;
                        }
                        // Plain attack: skillTable[0] supplies the power calcDamage uses, and the
                        // sprite stands 40 pixels left of its target playing action 1, whose hit
                        // updateEnemySprite resolves.
                        skill = GameCanvas.skillTable[0];
                        sprite.x = GameConstants.allyX[1][enemyTarget] - 40;
                        sprite.y = GameConstants.allyY[1][enemyTarget] + 1;
                        sprite.setAction(1, true);
                        break;
                    }
                default:
                    break;
            }
            // Enemies with sprite ids outside 24 to 60 also reach state 1 here, without an action
            // started.
            state = 1;
        }
    }

    /**
     * Closes a round after the last enemy acted. Each living ally gains 10 MP, the mount and
     * armor bonuses apply, and the partner regenerates.
     */
    private void endRound() {
        // Round bookkeeping: enemy turn off, first enemy next, round counter up.
        enemyTurn = false;
        activeEnemy = 0;
        turnCount++;
        // changeMp skips dead allies, so only the living gain the 10 mp.
        for (int ally = 0; ally < allyCount; ally++) {
            changeMp(ally, 10);
        }
        // Mount and armor bonuses apply only to a living player; armor effect 4 heals by its
        // script and effect 3 restores mp by its script, both evaluated with mode 5 against the
        // player.
        if (GameCanvas.hero.hp > 0) {
            if (BattleUnit.getMpBonus(GameCanvas.findEquippedMount()) != 0) {
                GameCanvas.hero.changeMp(BattleUnit.getMpBonus(GameCanvas.findEquippedMount()));
                addFloatingText(String.valueOf(BattleUnit.getMpBonus(GameCanvas.findEquippedMount())), getSprite(0).x,
                        getSprite(0).y, true, 1);
            }
            if (GameCanvas.getArmorEffect(GameCanvas.armor) == 4) {
                try {
                    int amount = GameCanvas.evaluateScript(GameCanvas.hero, 5, GameCanvas.passiveEffects[4].formula);
                    GameCanvas.hero.changeHp(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (GameCanvas.getArmorEffect(GameCanvas.armor) == 3) {
                try {
                    int amount = GameCanvas.evaluateScript(GameCanvas.hero, 5, GameCanvas.passiveEffects[3].formula);
                    GameCanvas.hero.changeMp(amount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Partner regen and its mp passive (effect 3, scripted with mode 6) apply with no hp test.
        if (GameCanvas.getPartner() != null) {
            if (GameCanvas.getPartner().regen != 0) {
                GameCanvas.getPartner().changeHp(GameCanvas.getPartner().regen);
            }
            if (GameCanvas.getPartnerRegenEffect(GameCanvas.getPartner()) == 3) {
                try {
                    int amount = GameCanvas.evaluateScript(GameCanvas.getPartner(), 6, GameCanvas.passiveEffects[3].formula);
                    GameCanvas.getPartner().changeMp(amount);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Picks an ally slot by rerolling until the roll lands on a living ally; with one ally it only
     * checks that the player lives. It therefore has to run only while some ally has hp above 0.
     */
    private int pickAllyTarget() {
        int found = 0;
        int target = -1;
        while (found == 0) {
            switch (allyCount) {
                case 1:
                    target = GameCanvas.randomInRange(0, 0, allyCount);
                    if (GameCanvas.hero.hp > 0) {
                        found = 1;
                    }
                    continue;
                case 2:
                    if ((target = GameCanvas.randomInRange(0, 0, allyCount)) == 0) {
                        if (GameCanvas.hero.hp > 0) {
                            found = 1;
                        }
                        continue;
                    }
                    if (GameCanvas.getPartner().hp > 0) {
                        found = 1;
                    }
                    continue;
                default:
                    continue;
            }
        }
        return target;
    }

    /**
     * Counts unit sprites in slots 0 and 1. Fallen allies are removed from units, so this is the
     * number of allies still on the field, whatever their stored hp.
     */
    private int countAllies() {
        int count = 0;
        for (int idx = 0; idx < units.size; idx++) {
            Sprite sprite;
            if ((sprite = (Sprite) units.get(idx)).slot == 0 || sprite.slot == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Per-frame logic for an enemy sprite during the enemy turn, chosen by its current action:
     * idle (0) waits out enemyWaitFrames after an action and then picks the next living enemy or
     * closes the round; 1 and 6 resolve a plain hit; 2 returns to idle; 3 plays the skill effect
     * once the cast animation ends.
     */
    private void updateEnemySprite(Sprite sprite) {
        switch (sprite.getAction()) {
            case 0:
                if (enemyActed) {
                    enemyWaitFrames++;
                    if (enemyWaitFrames > 20) {
                        enemyActed = false;
                        enemyWaitFrames = 0;
                        // Finds the next living enemy after activeEnemy, or closes the round.
                        // Example with three enemies and enemy 1 dead: after enemy 0, activeEnemy
                        // jumps to 2; after enemy 2 the round ends. advanceTurn below then sees
                        // enemyTurn and either returns to state 12 or gives the allies the menu.
                        switch (enemyCount) {
                            case 1:
                                activeEnemy = 0;
                                endRound();
                                break;
                            case 2:
                                if (activeEnemy == 0) {
                                    if (enemies[1].hp > 0) {
                                        activeEnemy++;
                                        break;
                                    }
                                    activeEnemy = 0;
                                    endRound();
                                    break;
                                }
                                if (activeEnemy == 1) {
                                    activeEnemy = 0;
                                    endRound();
                                }
                                break;
                            case 3:
                                if (activeEnemy == 0) {
                                    if (enemies[1].hp > 0) {
                                        activeEnemy++;
                                        break;
                                    }
                                    if (enemies[2].hp > 0) {
                                        activeEnemy = 2;
                                        break;
                                    }
                                    activeEnemy = 0;
                                    endRound();
                                    break;
                                }
                                if (activeEnemy == 1) {
                                    if (enemies[2].hp > 0) {
                                        activeEnemy++;
                                        break;
                                    }
                                    activeEnemy = 0;
                                    endRound();
                                    break;
                                }
                                if (activeEnemy == 2) {
                                    if (enemies[0].hp > 0) {
                                        activeEnemy = 0;
                                        endRound();
                                        break;
                                    }
                                    if (enemies[1].hp > 0) {
                                        activeEnemy = 1;
                                    }
                                    endRound();
                                }
                                break;
                            default:
                                break;
                        }
                        advanceTurn();
                        return;
                    }
                }
                break;
            case 1:
            case 6:
                // Hit moment: the first tick of any frame whose hitbox is not all zeros. Damage is
                // applied with a critical roll, the number floats over the ally (style 2 for
                // criticals, 1 otherwise) and the shared spark plays at the ally's mid-height.
                if (sprite.getFrameTime() == 0 && (sprite.getHitBox(false)[0] != 0 || sprite.getHitBox(false)[1] != 0
                        || sprite.getHitBox(false)[2] != 0 || sprite.getHitBox(false)[3] != 0)) {
                    if (rollCritical(activeEnemy)) {
                        addFloatingText(String.valueOf(calcDamage(enemyTarget, activeEnemy, true)),
                                getSprite(enemyTarget).x, getSprite(enemyTarget).y, true, 2);
                    } else {
                        addFloatingText(String.valueOf(calcDamage(enemyTarget, activeEnemy, false)),
                                getSprite(enemyTarget).x, getSprite(enemyTarget).y, true, 1);
                    }
                    Sprite hit;
                    (hit = hitSprite).x = getSprite(enemyTarget).x;
                    hit.y = getSprite(enemyTarget).y - getSprite(enemyTarget).height / 2;
                    hit.active = true;
                    effects.add(hit);
                }
                // When the attack ends, the enemy returns to its table position, fallen allies are
                // removed (the partner with the usual fall steps) and enemyActed starts the idle
                // wait.
                if (sprite.finished) {
                    sprite.x = GameConstants.enemyX[enemyCount - 1][activeEnemy];
                    sprite.y = GameConstants.enemyY[enemyCount - 1][activeEnemy];
                    if (GameCanvas.hero.hp <= 0) {
                        removeUnit(0);
                    }
                    if (GameCanvas.getPartner() != null && GameCanvas.getPartner().hp <= 0) {
                        GameCanvas.partnerIndex = -1;
                        clearStatus(1);
                        fallenPartner = GameCanvas.getPartner();
                        GameCanvas.getPartner().active = false;
                        removeUnit(1);
                    }
                    sprite.setAction(0, true);
                    enemyActed = true;
                    return;
                }
                break;
            case 2:
                if (sprite.finished) {
                    sprite.setAction(0, true);
                    return;
                }
                break;
            // Skill cast: its effect plays once the caster animation has finished, and the sprite
            // goes idle.
            case 3:
                if (sprite.finished) {
                    playSkillEffect(skill);
                    sprite.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws a status glyph above the sprite's head for statuses 1 to 5; status 0 draws nothing.
     */
    private static void drawStatus(Sprite sprite, Graphics graphics) {
        switch (sprite.status) {
            case 0:
                return;
            case 1:
                GameCanvas.drawSmallText(graphics, "晕", sprite.x, sprite.y - sprite.height, 7);
                return;
            case 2:
                GameCanvas.drawSmallText(graphics, "毒", sprite.x, sprite.y - sprite.height, 7);
                return;
            case 3:
                GameCanvas.drawSmallText(graphics, "弱", sprite.x, sprite.y - sprite.height, 7);
                return;
            case 4:
                GameCanvas.drawSmallText(graphics, "防", sprite.x, sprite.y - sprite.height, 7);
                return;
            case 5:
                GameCanvas.drawSmallText(graphics, "攻", sprite.x, sprite.y - sprite.height, 7);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame logic for the slot 1 sprite on the allies' turn. Idle waits out allyWaitFrames
     * after an action and then hands the turn on; action 1 is the plain attack, with passives from
     * GameCanvas's partner effect lookups; 2 returns to idle; 3 plays the skill effect when the
     * cast animation ends.
     */
    private void updatePartnerSprite(Sprite sprite) {
        switch (sprite.getAction()) {
            case 0:
                // Each idle frame while allyActed holds clears the active skill and its effects
                // and sets the tint to fade down from 255.
                if (allyActed) {
                    activeSkill = null;
                    effects.clear();
                    fadeDirection = 1;
                    fadeAlpha = 255;
                    allyWaitFrames++;
                    if (allyWaitFrames > 20) {
                        allyActed = false;
                        allyWaitFrames = 0;
                        // After the player, a living partner acts next; after the partner, or when
                        // the partner is dead, the enemies take over. advanceTurn then starts that
                        // actor.
                        switch (allyCount) {
                            case 1:
                                enemyTurn = true;
                                break;
                            case 2:
                                if (activeAlly == 0) {
                                    if (GameCanvas.getPartner().hp > 0) {
                                        activeAlly++;
                                        break;
                                    }
                                    activeAlly = 0;
                                    enemyTurn = true;
                                    break;
                                }
                                if (activeAlly == 1) {
                                    activeAlly = 0;
                                    enemyTurn = true;
                                }
                                break;
                            default:
                                break;
                        }
                        advanceTurn();
                        return;
                    }
                }
                break;
            case 1:
                if (sprite.getFrameTime() == 0 && (sprite.getHitBox(false)[0] != 0 || sprite.getHitBox(false)[1] != 0
                        || sprite.getHitBox(false)[2] != 0 || sprite.getHitBox(false)[3] != 0)) {
                    // The pierce passive is tested before damage, so its ignoreDefense applies to
                    // this very hit.
                    if (activeAlly == 1 && GameCanvas.getPartnerPierceEffect(GameCanvas.getPartner()) == 7
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                        getSprite(targetEnemy + 2).status = 0;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                        ignoreDefense = true;
                    }
                    // A critical shows its number in style 2.
                    if (rollCritical(activeAlly)) {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, true)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 2);
                    } else {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, false)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 1);
                    }
                    Sprite hit;
                    (hit = hitSprite).x = getSprite(targetEnemy + 2).x;
                    hit.y = getSprite(targetEnemy + 2).y - getSprite(targetEnemy + 2).height / 2;
                    hit.active = true;
                    effects.add(hit);
                }
                if (sprite.finished) {
                    sprite.x = GameConstants.allyX[activeAlly][activeAlly];
                    sprite.y = GameConstants.allyY[activeAlly][activeAlly];
                    // Stun, poison and weaken are rolled after the swing ends, each only on a
                    // target with no status, so at most one lands and poison splits this hit's
                    // lastDamage. This stun check does not test activeAlly and always lasts 1
                    // turn.
                    if (GameCanvas.getPartnerStunEffect(GameCanvas.getPartner()) == 5
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                        getSprite(targetEnemy + 2).status = 1;
                        getSprite(targetEnemy + 2).statusTurns = 1;
                    }
                    if (activeAlly == 1 && GameCanvas.getPartnerPoisonEffect(GameCanvas.getPartner()) == 6
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                        getSprite(targetEnemy + 2).status = 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                        // Example: a 60 damage hit with a 3 turn poison gives 20 per turn.
                        getSprite(targetEnemy + 2).poisonDamage = lastDamage / getSprite(targetEnemy + 2).statusTurns;
                    }
                    if (activeAlly == 1 && GameCanvas.getPartnerWeakenEffect(GameCanvas.getPartner()) == 8
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                        getSprite(targetEnemy + 2).status = 3;
                        // Weaken saves whole defense and attack, as shorts, for expiry and halves
                        // attack with integer division: 41 becomes 20.
                        getSprite(targetEnemy + 2).defenseMod = (short) enemies[targetEnemy].defense;
                        getSprite(targetEnemy + 2).attackMod = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                    }
                    // A killed target is removed, which rechecks the end of the fight, and the
                    // target cursor moves to a living enemy.
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTarget();
                    }
                    sprite.setAction(0, true);
                    allyActed = true;
                    return;
                }
                break;
            case 2:
                if (sprite.finished) {
                    sprite.setAction(0, true);
                    return;
                }
                break;
            case 3:
                if (sprite.finished) {
                    playSkillEffect(skill);
                    sprite.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame logic for the slot 0 sprite on the allies' turn. Actions 1 and 5 are melee swings
     * that apply damage and weapon passives at the hit moment; 3 plays its skill effect at the
     * skill's triggerFrame; 6 plays it when the animation ends, after effect 92; 2 and 4 return to
     * idle; idle (0) waits and passes the turn as the partner's version does.
     */
    private void updatePlayerSprite(Sprite sprite) {
        switch (sprite.getAction()) {
            case 0:
                if (allyActed) {
                    activeSkill = null;
                    effects.clear();
                    fadeDirection = 1;
                    fadeAlpha = 255;
                    allyWaitFrames++;
                    if (allyWaitFrames > 20) {
                        allyActed = false;
                        allyWaitFrames = 0;
                        switch (allyCount) {
                            case 1:
                                enemyTurn = true;
                                break;
                            case 2:
                                if (activeAlly == 0) {
                                    if (GameCanvas.getPartner().hp > 0) {
                                        activeAlly++;
                                        break;
                                    }
                                    activeAlly = 0;
                                    enemyTurn = true;
                                    break;
                                }
                                if (activeAlly == 1) {
                                    activeAlly = 0;
                                    enemyTurn = true;
                                }
                                break;
                            default:
                                break;
                        }
                        advanceTurn();
                        return;
                    }
                }
                break;
            case 1:
                if (sprite.getFrameTime() == 0 && (sprite.getHitBox(false)[0] != 0 || sprite.getHitBox(false)[1] != 0
                        || sprite.getHitBox(false)[2] != 0 || sprite.getHitBox(false)[3] != 0)) {
                    // Weapon passives: pierce before damage so it affects this hit; stun, poison
                    // and weaken after it, each only on a target without a status, so at most one
                    // of the three lands per hit.
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 7
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                        getSprite(targetEnemy + 2).status = 0;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                        ignoreDefense = true;
                    }
                    if (rollCritical(activeAlly)) {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, true)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 2);
                    } else {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, false)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 1);
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 5
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                        getSprite(targetEnemy + 2).status = 1;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[5].turns;
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 6
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                        getSprite(targetEnemy + 2).status = 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                        getSprite(targetEnemy + 2).poisonDamage = lastDamage / getSprite(targetEnemy + 2).statusTurns;
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 8
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                        getSprite(targetEnemy + 2).status = 3;
                        getSprite(targetEnemy + 2).defenseMod = (short) enemies[targetEnemy].defense;
                        getSprite(targetEnemy + 2).attackMod = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                    }
                    // Shared spark at the target's mid-height.
                    Sprite hit;
                    (hit = hitSprite).x = getSprite(targetEnemy + 2).x;
                    hit.y = getSprite(targetEnemy + 2).y - getSprite(targetEnemy + 2).height / 2;
                    hit.active = true;
                    effects.add(hit);
                }
                // Swing over: back to the table position, a dead target removed with retargeting,
                // and allyActed starts the idle wait.
                if (sprite.finished) {
                    sprite.x = GameConstants.allyX[activeAlly][activeAlly];
                    sprite.y = GameConstants.allyY[activeAlly][activeAlly];
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTarget();
                    }
                    sprite.setAction(0, true);
                    allyActed = true;
                    return;
                }
                break;
            case 2:
                if (sprite.finished) {
                    sprite.setAction(0, true);
                    return;
                }
                break;
            case 3:
                // Action 3 fires its effect once, on the first tick of the skill's triggerFrame,
                // instead of at the end of the animation.
                if (sprite.getFrame() == skill.triggerFrame && sprite.getFrameTime() == 0) {
                    playSkillEffect(skill);
                }
                if (sprite.finished) {
                    sprite.setAction(0, true);
                    return;
                }
                break;
            case 4:
                if (sprite.finished) {
                    sprite.setAction(0, true);
                    return;
                }
                break;
            // Action 5 repeats action 1's hit logic; only the spark differs, placed at the
            // target's y with the target's height copied onto it.
            case 5:
                if (sprite.getFrameTime() == 0 && (sprite.getHitBox(false)[0] != 0 || sprite.getHitBox(false)[1] != 0
                        || sprite.getHitBox(false)[2] != 0 || sprite.getHitBox(false)[3] != 0)) {
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 7
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                        getSprite(targetEnemy + 2).status = 0;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                        ignoreDefense = true;
                    }
                    if (rollCritical(activeAlly)) {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, true)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 2);
                    } else {
                        addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, false)),
                                getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y, true, 1);
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 5
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                        getSprite(targetEnemy + 2).status = 1;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[5].turns;
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 6
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                        getSprite(targetEnemy + 2).status = 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                        getSprite(targetEnemy + 2).poisonDamage = lastDamage / getSprite(targetEnemy + 2).statusTurns;
                    }
                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 8
                            && getSprite(targetEnemy + 2).status == 0
                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                        getSprite(targetEnemy + 2).status = 3;
                        getSprite(targetEnemy + 2).defenseMod = (short) enemies[targetEnemy].defense;
                        getSprite(targetEnemy + 2).attackMod = (short) enemies[targetEnemy].attack;
                        enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                        getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                    }
                    Sprite hit;
                    (hit = hitSprite).x = getSprite(targetEnemy + 2).x;
                    hit.y = getSprite(targetEnemy + 2).y;
                    hit.height = getSprite(targetEnemy + 2).height;
                    hit.active = true;
                    effects.add(hit);
                }
                if (sprite.finished) {
                    sprite.x = GameConstants.allyX[activeAlly][activeAlly];
                    sprite.y = GameConstants.allyY[activeAlly][activeAlly];
                    if (enemies[targetEnemy].hp <= 0) {
                        removeUnit(targetEnemy + 2);
                        nextTarget();
                    }
                    sprite.setAction(0, true);
                    allyActed = true;
                    return;
                }
                break;
            case 6:
                // Cast after effect 92: paint sets action 6 when that effect finishes, and the
                // skill effect plays when this animation ends.
                if (sprite.finished) {
                    playSkillEffect(skill);
                    sprite.setAction(0, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Damage of one hit, applied to the target as well as returned. Base damage is attack *
     * skill.power / 100 - defense: attack 120, power 150 and defense 40 give 140. A critical
     * replaces attack with the attacker's crit script result; a pending ignoreDefense drops
     * defense; 0 or less deals 0; an ally using the instant-win command deals 99999. lastDamage
     * keeps the result.
     */
    private int calcDamage(int target, int attacker, boolean critical) {
        int attack;
        int defense;
        if (!enemyTurn) {
            // On the allies' turn, activeAlly picks the player or partner branch; the attacker
            // argument picks the attack stat.
            if (activeAlly == 0) {
                attack = getAttack(attacker);
                defense = enemies[target].defense;
                if (critical) {
                    try {
                        attack = GameCanvas.evaluateScript(GameCanvas.hero, 5, GameCanvas.roles[0].critFormula);
                        // Weapon effect 9 adds a percentage of the player's stored attack on
                        // criticals: attack 100 with a scripted bonus of 30 adds 30.
                        if (GameCanvas.getWeaponEffect(GameCanvas.weapon) == 9) {
                            int bonus = GameCanvas.evaluateScript(GameCanvas.hero, 5, GameCanvas.passiveEffects[9].formula);
                            attack += GameCanvas.hero.attack * bonus / 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                attack = getAttack(attacker);
                defense = enemies[target].defense;
                if (critical) {
                    try {
                        attack = GameCanvas.evaluateScript(GameCanvas.getPartner(), 6, GameCanvas.getPartner().critFormula);
                        if (GameCanvas.getPartnerCritEffect(GameCanvas.getPartner()) == 9) {
                            int bonus = GameCanvas.evaluateScript(GameCanvas.getPartner(), 6, GameCanvas.passiveEffects[9].formula);
                            attack += GameCanvas.getPartner().attack * bonus / 100;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Enemy hits use the enemy's stored attack against the ally's defense, which for the
            // player includes equipment and mount.
            attack = enemies[attacker].attack;
            defense = getDefense(target);
            if (critical) {
                try {
                    attack = GameCanvas.evaluateScript(enemies[attacker], 5,
                            GameCanvas.monsterDefs[enemyIds[attacker]].critFormula);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared on use, so the pierce passive affects exactly one call.
        if (ignoreDefense) {
            defense = 0;
            ignoreDefense = false;
        }
        // skill must be set here. Plain attacks use GameCanvas.skillTable[0].
        int damage = attack * skill.power / 100 - defense;
        // the paid instant-win command always kills
        if (!enemyTurn && (partnerCursor == 0 || menuCursor == 0)) {
            damage = 99999;
        }
        if (!enemyTurn) {
            // Non-positive results are floored at 0, and changeHp still runs with 0.
            if (damage > 0) {
                enemies[target].changeHp(-damage);
            } else {
                enemies[target].changeHp(0);
                damage = 0;
            }
        } else if (damage > 0) {
            if (target == 0) {
                GameCanvas.hero.changeHp(-damage);
            } else {
                GameCanvas.getPartner().changeHp(-damage);
            }
        } else {
            if (target == 0) {
                GameCanvas.hero.changeHp(0);
            } else {
                GameCanvas.getPartner().changeHp(0);
            }
            damage = 0;
        }
        lastDamage = damage;
        return damage;
    }

    /**
     * Spawns the effect sprites of a skill and makes it the active skill. effectId sprites go in
     * as slot 0, drawn in front and able to fire hits; effectId2 sprites as slot 1, drawn behind.
     * targetSide 0 aims at the opposing side; other values aim at the caster's own side.
     * flashSource picks which of the two effects starts the flash, and fade 1 restarts the tint
     * fade.
     */
    private void playSkillEffect(Skill used) {
        this.activeSkill = used;
        if (used.targetSide == 0) {
            if (used.area == 0) {
                if (used.effectId != -1) {
                    Sprite sprite;
                    (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                    // Single offensive target: the target enemy on the allies' turn, or the target
                    // ally, with the effect turned to direction 1, on the enemies' turn.
                    if (!enemyTurn) {
                        sprite.x = getSprite(targetEnemy + 2).x;
                        sprite.y = getSprite(targetEnemy + 2).y;
                    } else {
                        sprite.setDirection(1, true);
                        sprite.x = getSprite(enemyTarget).x;
                        sprite.y = getSprite(enemyTarget).y;
                    }
                    if (used.flashSource == 1) {
                        flashFrames = used.flashFrames;
                    }
                    if (used.fade == 1) {
                        fadeAlpha = 0;
                        fadeDirection = 0;
                    }
                    sprite.active = true;
                    sprite.slot = 0;
                    effects.add(sprite);
                }
                // The second effect mirrors the first on the back layer; flashSource 0 lets it
                // start the flash.
                if (used.effectId2 != -1) {
                    Sprite sprite;
                    (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                    if (!enemyTurn) {
                        sprite.x = getSprite(targetEnemy + 2).x;
                        sprite.y = getSprite(targetEnemy + 2).y;
                    } else {
                        sprite.setDirection(1, true);
                        sprite.x = getSprite(enemyTarget).x;
                        sprite.y = getSprite(enemyTarget).y;
                    }
                    if (used.flashSource == 0) {
                        flashFrames = used.flashFrames;
                    }
                    if (used.fade == 1) {
                        fadeAlpha = 0;
                        fadeDirection = 0;
                    }
                    sprite.active = true;
                    sprite.slot = 1;
                    effects.add(sprite);
                    return;
                }
            } else if (!enemyTurn) {
                boolean hitCopy = false;
                for (int idx = 0; idx < enemies.length; idx++) {
                    if (enemies[idx].hp > 0) {
                        if (used.effectId != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                            if (used.flashSource == 1) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx + 2).x;
                            }
                            sprite.y = getSprite(idx + 2).y;
                            // Only the first living enemy's copy triggers the hit. The hit code in
                            // paint loops over every enemy itself.
                            if (!hitCopy) {
                                sprite.active = true;
                                hitCopy = true;
                            }
                            sprite.slot = 0;
                            effects.add(sprite);
                        }
                        if (used.effectId2 != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                            if (enemyTurn) {
                                sprite.setDirection(1, true);
                            }
                            if (used.flashSource == 0) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx + 2).x;
                            }
                            sprite.y = getSprite(idx + 2).y;
                            sprite.active = true;
                            sprite.slot = 1;
                            effects.add(sprite);
                        }
                    }
                }
            } else {
                // Area offensive effects on the enemies' turn cover each living ally. The player's
                // copy is always active, and the partner's only when there is no living player
                // beside it, so exactly one copy fires the shared hit loop in paint.
                for (int idx = 0; idx < allyCount; idx++) {
                    if (idx == 0) {
                        if (GameCanvas.hero.hp > 0) {
                            if (used.effectId != -1) {
                                Sprite sprite;
                                (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction,
                                        true);
                                if (used.flashSource == 1) {
                                    flashFrames = used.flashFrames;
                                }
                                if (used.fade == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                sprite.setDirection(1, true);
                                if (used.centered == 1) {
                                    sprite.x = 160;
                                } else {
                                    sprite.x = getSprite(idx).x;
                                }
                                sprite.y = getSprite(idx).y;
                                sprite.active = true;
                                sprite.slot = 0;
                                effects.add(sprite);
                            }
                            if (used.effectId2 != -1) {
                                Sprite sprite;
                                (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2,
                                        true);
                                if (used.flashSource == 0) {
                                    flashFrames = used.flashFrames;
                                }
                                if (used.fade == 1) {
                                    fadeAlpha = 0;
                                    fadeDirection = 0;
                                }
                                if (enemyTurn) {
                                    sprite.setDirection(1, true);
                                }
                                if (used.centered == 1) {
                                    sprite.x = 160;
                                } else {
                                    sprite.x = getSprite(idx).x;
                                }
                                sprite.y = getSprite(idx).y;
                                sprite.active = true;
                                sprite.slot = 1;
                                effects.add(sprite);
                            }
                        }
                    } else if (GameCanvas.getPartner().hp > 0) {
                        if (used.effectId != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                            if (used.flashSource == 1) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            sprite.setDirection(1, true);
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx).x;
                            }
                            sprite.y = getSprite(idx).y;
                            if (allyCount != 2 || GameCanvas.hero.hp <= 0) {
                                sprite.active = true;
                            }
                            sprite.slot = 0;
                            effects.add(sprite);
                        }
                        if (used.effectId2 != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                            if (used.flashSource == 0) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (enemyTurn) {
                                sprite.setDirection(1, true);
                            }
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx).x;
                            }
                            sprite.y = getSprite(idx).y;
                            sprite.active = true;
                            sprite.slot = 1;
                            effects.add(sprite);
                        }
                    }
                }
            }
        } else if (used.area == 0) {
            if (used.effectId != -1) {
                Sprite sprite;
                (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                if (!enemyTurn) {
                    sprite.x = getSprite(allyTarget).x;
                    sprite.y = getSprite(allyTarget).y;
                } else {
                    sprite.setDirection(1, true);
                    sprite.x = getSprite(activeEnemy + 2).x;
                    sprite.y = getSprite(activeEnemy + 2).y;
                }
                if (used.flashSource == 1) {
                    flashFrames = used.flashFrames;
                }
                if (used.fade == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                sprite.active = true;
                sprite.slot = 0;
                effects.add(sprite);
            }
            if (used.effectId2 != -1) {
                Sprite sprite;
                (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                if (!enemyTurn) {
                    sprite.x = getSprite(allyTarget).x;
                    sprite.y = getSprite(allyTarget).y;
                } else {
                    sprite.setDirection(1, true);
                    sprite.x = getSprite(activeEnemy + 2).x;
                    sprite.y = getSprite(activeEnemy + 2).y;
                }
                if (used.flashSource == 0) {
                    flashFrames = used.flashFrames;
                }
                if (used.fade == 1) {
                    fadeAlpha = 0;
                    fadeDirection = 0;
                }
                sprite.active = true;
                sprite.slot = 1;
                effects.add(sprite);
                return;
            }
        } else if (!enemyTurn) {
            for (int idx = 0; idx < allyCount; idx++) {
                if (idx == 0) {
                    if (GameCanvas.hero.hp > 0) {
                        if (used.effectId != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                            if (used.flashSource == 1) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx).x;
                            }
                            sprite.y = getSprite(idx).y;
                            if (allyCount == 2 && idx == 0) {
                                sprite.active = true;
                            }
                            sprite.slot = 0;
                            effects.add(sprite);
                        }
                        if (used.effectId2 != -1) {
                            Sprite sprite;
                            (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                            if (enemyTurn) {
                                sprite.setDirection(1, true);
                            }
                            if (used.flashSource == 0) {
                                flashFrames = used.flashFrames;
                            }
                            if (used.fade == 1) {
                                fadeAlpha = 0;
                                fadeDirection = 0;
                            }
                            if (used.centered == 1) {
                                sprite.x = 160;
                            } else {
                                sprite.x = getSprite(idx).x;
                            }
                            sprite.y = getSprite(idx).y;
                            sprite.active = true;
                            sprite.slot = 1;
                            effects.add(sprite);
                        }
                    }
                } else if (GameCanvas.getPartner().hp > 0) {
                    if (used.effectId != -1) {
                        Sprite sprite;
                        (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                        if (used.flashSource == 1) {
                            flashFrames = used.flashFrames;
                        }
                        if (used.fade == 1) {
                            fadeAlpha = 0;
                            fadeDirection = 0;
                        }
                        if (used.centered == 1) {
                            sprite.x = 160;
                        } else {
                            sprite.x = getSprite(idx).x;
                        }
                        sprite.y = getSprite(idx).y;
                        if (allyCount == 2 && GameCanvas.hero.hp <= 0) {
                            sprite.active = true;
                        }
                        sprite.slot = 0;
                        effects.add(sprite);
                    }
                    if (used.effectId2 != -1) {
                        Sprite sprite;
                        (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                        if (enemyTurn) {
                            sprite.setDirection(1, true);
                        }
                        if (used.flashSource == 0) {
                            flashFrames = used.flashFrames;
                        }
                        if (used.fade == 1) {
                            fadeAlpha = 0;
                            fadeDirection = 0;
                        }
                        if (used.centered == 1) {
                            sprite.x = 160;
                        } else {
                            sprite.x = getSprite(idx).x;
                        }
                        sprite.y = getSprite(idx).y;
                        sprite.active = true;
                        sprite.slot = 1;
                        effects.add(sprite);
                    }
                }
            }
        } else {
            // Supporting area effects on the enemies' turn: one copy per living enemy.
            for (int idx = 0; idx < enemies.length; idx++) {
                if (enemies[idx].hp > 0) {
                    if (used.effectId != -1) {
                        Sprite sprite;
                        (sprite = GameCanvas.createSprite(used.effectId, 0, false)).setAction(used.effectAction, true);
                        if (used.flashSource == 1) {
                            flashFrames = used.flashFrames;
                        }
                        if (used.fade == 1) {
                            fadeAlpha = 0;
                            fadeDirection = 0;
                        }
                        if (enemyTurn) {
                            sprite.setDirection(1, true);
                        }
                        if (used.centered == 1) {
                            sprite.x = 160;
                        } else {
                            sprite.x = getSprite(idx + 2).x;
                        }
                        sprite.y = getSprite(idx + 2).y;
                        if (countEnemies() == 2 && idx == 0) {
                            sprite.active = true;
                        }
                        sprite.slot = 0;
                        effects.add(sprite);
                    }
                    if (used.effectId2 != -1) {
                        Sprite sprite;
                        (sprite = GameCanvas.createSprite(used.effectId2, 0, false)).setAction(used.effectAction2, true);
                        if (used.flashSource == 0) {
                            flashFrames = used.flashFrames;
                        }
                        if (used.fade == 1) {
                            fadeAlpha = 0;
                            fadeDirection = 0;
                        }
                        if (enemyTurn) {
                            sprite.setDirection(1, true);
                        }
                        if (used.centered == 1) {
                            sprite.x = 160;
                        } else {
                            sprite.x = getSprite(idx + 2).x;
                        }
                        sprite.y = getSprite(idx + 2).y;
                        sprite.active = true;
                        sprite.slot = 1;
                        effects.add(sprite);
                    }
                }
            }
        }
    }

    /**
     * Plays action of sprite spriteId centred vertically on a unit: y is moved up by half the
     * given height. It is marked active and lands in the front layer, where paint resolves it.
     */
    private void spawnEffect(int spriteId, int x, int y, int height, int action) {
        Sprite sprite;
        (sprite = GameCanvas.createSprite(spriteId, 0, false)).setAction(action, true);
        sprite.x = x;
        sprite.y = y - height / 2;
        sprite.active = true;
        effects.add(sprite);
    }

    /**
     * Item effect: category 0 plays action 2 and category 3 action 3 of sprite 91, and paint
     * restores hp for action 2 and mp for action 3 when the effect ends. Other categories spawn
     * nothing.
     */
    private void spawnItemEffect(Sprite target) {
        if (usedItem.category == 0) {
            spawnEffect(91, target.x, target.y, target.height, 2);
            return;
        }
        if (usedItem.category == 3) {
            spawnEffect(91, target.x, target.y, target.height, 3);
        }
    }

    /**
     * Per-frame input, dispatched on state. Nothing is read while GameCanvas has messages queued
     * or an action is settling. In the command menu, key 64 closes the instant-win confirmation,
     * key 176 runs the command under the cursor once the menu is fully open, and four key codes
     * move the cursor around the cross of drawCommandMenu. Other states hand off to their update
     * methods.
     */
    public final void handleInput() {
        if (GameCanvas.messageList.isEmpty() && !allyActed && !enemyActed) {
            switch (state) {
                case 0:
                    if (GameCanvas.isKeyPressed(64)) {
                        confirmOpen = false;
                        return;
                    }
                    if (GameCanvas.isKeyPressed(176) && menuAnim == 5) {
                        // In the tutorial with a required command, only that command runs; any
                        // other shows the tutorial's hint dialog.
                        if (GameCanvas.tutorial) {
                            if (GameCanvas.tutorialCommand != -1) {
                                if (GameCanvas.tutorialCommand == menuCursor) {
                                    if (activeAlly == 0) {
                                        selectAllyCommand(menuCursor);
                                        return;
                                    }
                                    if (activeAlly == 1) {
                                        selectPartnerCommand(partnerCursor);
                                        return;
                                    }
                                    break;
                                }
                                showDialog(GameCanvas.tutorialCommandHint);
                                return;
                            }
                            if (activeAlly == 0) {
                                selectAllyCommand(menuCursor);
                                return;
                            }
                            if (activeAlly == 1) {
                                selectPartnerCommand(partnerCursor);
                                return;
                            }
                            break;
                        }
                        if (activeAlly == 0) {
                            selectAllyCommand(menuCursor);
                            return;
                        }
                        if (activeAlly == 1) {
                            selectPartnerCommand(partnerCursor);
                            return;
                        }
                        break;
                    }
                    // Key 1026 moves the player's cursor from the vertical column to command 4 on
                    // the right arm, and from 3 back to the centre. For the partner it steps
                    // forward, wrapping 3 to 0.
                    if (GameCanvas.isKeyPressed(1026) && !confirmOpen) {
                        if (activeAlly == 0) {
                            if (menuCursor != 0 && menuCursor != 2 && menuCursor != 1 && menuCursor != 5
                                    && menuCursor != 6) {
                                if (menuCursor == 3) {
                                    menuCursor = 1;
                                    return;
                                }
                                break;
                            }
                            menuCursor = 4;
                            return;
                        }
                        if (activeAlly == 1) {
                            partnerCursor = (byte) ((partnerCursor + 1) % partnerMenuLabels.length);
                            return;
                        }
                        break;
                    }
                    // Key 513 mirrors that with command 3 on the left arm: column to 3, 4 back to
                    // 1. For the partner it steps back, wrapping 0 to 3.
                    if (GameCanvas.isKeyPressed(513) && !confirmOpen) {
                        if (activeAlly == 0) {
                            if (menuCursor != 0 && menuCursor != 2 && menuCursor != 1 && menuCursor != 5
                                    && menuCursor != 6) {
                                if (menuCursor == 4) {
                                    menuCursor = 1;
                                    return;
                                }
                                break;
                            }
                            menuCursor = 3;
                            return;
                        }
                        if (activeAlly == 1 && --partnerCursor < 0) {
                            partnerCursor = (byte) (partnerMenuLabels.length - 1);
                            return;
                        }
                        break;
                    }
                    // Key 260 climbs the column: 6 to 5, 5 to 1, 1, 3 and 4 to 2, and 2 to 0. For
                    // the partner it steps back like key 513.
                    if (GameCanvas.isKeyPressed(260) && !confirmOpen) {
                        if (activeAlly == 0) {
                            if (menuCursor == 2) {
                                menuCursor = 0;
                                return;
                            }
                            if (menuCursor != 1 && menuCursor != 4 && menuCursor != 3) {
                                if (menuCursor == 5) {
                                    menuCursor = 1;
                                    return;
                                }
                                if (menuCursor == 6) {
                                    menuCursor = 5;
                                    return;
                                }
                                break;
                            }
                            menuCursor = 2;
                            return;
                        }
                        if (activeAlly == 1 && --partnerCursor < 0) {
                            partnerCursor = (byte) (partnerMenuLabels.length - 1);
                            return;
                        }
                        break;
                    }
                    // Key 2056 descends the column: 0 to 2, 2 to 1, 1, 3 and 4 to 5, and 5 to 6.
                    // For the partner it steps forward like key 1026.
                    if (GameCanvas.isKeyPressed(2056) && !confirmOpen) {
                        if (activeAlly == 0) {
                            if (menuCursor == 0) {
                                menuCursor = 2;
                                return;
                            }
                            if (menuCursor == 2) {
                                menuCursor = 1;
                                return;
                            }
                            if (menuCursor == 5) {
                                menuCursor = 6;
                                return;
                            }
                            if (menuCursor != 1 && menuCursor != 4 && menuCursor != 3) {
                                break;
                            }
                            menuCursor = 5;
                            return;
                        }
                        if (activeAlly == 1) {
                            partnerCursor = (byte) ((partnerCursor + 1) % partnerMenuLabels.length);
                            return;
                        }
                    }
                    break;
                // Remaining states delegate; states 1 and 12 read no keys.
                case 4:
                    updateEnemyTargeting();
                    return;
                case 5:
                    updateAllyTargeting();
                    return;
                case 6:
                    updateCaptureItems();
                    return;
                case 7:
                    updateItemList();
                    return;
                case 8:
                    updateResults();
                    return;
                case 9:
                    updatePetMenu();
                    return;
                case 10:
                    updateMountMenu();
                    return;
                case 11:
                    updateSkillList();
                    return;
                case 14:
                    updateDialog();
                    return;
                case 15:
                    updateRevivePrompt();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Restarts turn flow after a revive: fresh menu, then advanceTurn picks the actor.
     */
    public final void refresh() {
        resetMenu();
        advanceTurn();
    }

    /**
     * Forces a defeat result and opens defeat page 1 directly, skipping the experience page.
     */
    public final void endBattle() {
        resetMenu();
        battleOver = true;
        resultPage = 1;
        battleResult = 3;
        state = 8;
    }

    /**
     * Revive prompt keys. Key 32 revives at once when purchases[1] is 0; otherwise it loads shop
     * entry 3 into GameCanvas.menu, resets the keys and starts that menu. Key 64 gives up and ends
     * the fight as a defeat.
     */
    private void updateRevivePrompt() {
        if (GameCanvas.isKeyPressed(32)) {
            if (GameCanvas.purchases[1] == 0) {
                reviveInPlace();
                refresh();
                return;
            }
            if (GameCanvas.menu.load(3, GameConstants.shopDescriptions[3], 1, 0, false, false, 2)) {
                GameCanvas.getInstance().keyReleased(0);
                GameCanvas.resetKeys();
                GameCanvas.menu.start(GameCanvas.menu);
                return;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            endBattle();
        }
    }

    /**
     * Wraps text to 310 pixels, remembers the current state and opens the dialog (state 14); the
     * confirm key returns to the remembered state.
     */
    private void showDialog(String text) {
        dialogLines = GameCanvas.wrapText(text, GameCanvas.font, 310, '~');
        prevState = state;
        state = 14;
    }

    /**
     * Draws the dialog as a full-width frame centred on y 120, lineHeight per line plus 10 tall.
     * Each line is centred with (320 - width) >> 1, since subtraction binds before the shift: a
     * 100 pixel line starts at x 110.
     */
    private static void drawDialog(Graphics graphics) {
        int height = GameCanvas.lineHeight * dialogLines.length + 10;
        int top = 120 - height / 2;
        GameCanvas.drawFrame(graphics, null, 0, top, 320, height, 15393994, 16711552);
        for (int idx = 0; idx < dialogLines.length; idx++) {
            int x = 320 - GameCanvas.font.stringWidth(dialogLines[idx]) >> 1;
            GameCanvas.drawOutlinedString(graphics, dialogLines[idx], x, top + 5 + idx * GameCanvas.lineHeight);
        }
    }

    private void updateDialog() {
        if (GameCanvas.isKeyPressed(176)) {
            state = prevState;
        }
    }

    /**
     * Runs the player's chosen command. 0: instant win, which asks for confirmation and then sends
     * skillTable[45] to targeting; the gold is taken when the target is confirmed. 1: skill list.
     * 2: capture, subject to the tutorial, pet limits and battle type. 3 and 4: pet and mount
     * menus once story progress allows. 5: item list. 6: escape attempt.
     */
    private void selectAllyCommand(int command) {
        switch (command) {
            case 0:
                // Example: a level 8 first enemy with multiplier 1 needs 160 gold; the price reads
                // enemies[0] whichever enemy is later targeted.
                if (GameCanvas.gold >= 20 * enemies[0].level * costMultiplier) {
                    if (!confirmOpen) {
                        confirmOpen = true;
                        GameCanvas.popupLines = GameCanvas.wrapText("消费与敌人等级相关，是否确认？ ", GameCanvas.font, 310, '~');
                        return;
                    }
                    skill = GameCanvas.skillTable[45];
                    // The instant-win skill still needs its mp cost; area decides single or
                    // multiple targets and targetSide which picker opens.
                    if (skill.mpCost <= getMp(activeAlly)) {
                        if (skill.area == 0) {
                            singleTarget = true;
                        } else {
                            singleTarget = false;
                        }
                        if (skill.targetSide == 0) {
                            startTargetEnemy();
                        } else {
                            startTargetAlly();
                        }
                    } else {
                        skill = null;
                        GameCanvas.showMessage("法力值不足。");
                    }
                    confirmOpen = false;
                    return;
                }
                GameCanvas.showMessage("金钱不足");
                return;
            case 1:
                openSkillList();
                return;
            case 2:
                // The capture list holds the bag's category 1 items, and goodsCount is set to its
                // size.
                GameCanvas.displayList.clear();
                for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                    Goods item;
                    if ((item = GameCanvas.bag.items[idx]).category == 1) {
                        GameCanvas.displayList.add(item);
                    }
                }
                GameCanvas.goodsCount = GameCanvas.displayList.size;
                if (GameCanvas.tutorial) {
                    openCaptureItems();
                    return;
                }
                // Capture is refused at 45 pets or in type 1 fights; below 45 but at petCapacity,
                // a popup offers more space instead, flagged with buyPending.
                if (GameCanvas.pets.size < 45) {
                    if (battleType == 1) {
                        GameCanvas.showMessage("本场战斗无法捕捉.");
                        return;
                    }
                    if (GameCanvas.pets.size < GameCanvas.petCapacity) {
                        openCaptureItems();
                        return;
                    }
                    GameCanvas.buyPending = true;
                    GameCanvas.popupLines = GameCanvas.wrapText(
                            "宠物栏已满，无法再捕捉新宠物。开启5个宠物格，共需500金币。是否开启？", GameCanvas.font, 310, '~');
                    return;
                }
                GameCanvas.showMessage("背包已满无法捕捉.");
                return;
            case 3:
                // progress[0] unlocks the pet menu at 3 and, below, the mount menu at 14.
                if (GameCanvas.progress[0] >= 3) {
                    openPetMenu();
                    return;
                }
                GameCanvas.showMessage("此功能稍后开启");
                return;
            case 4:
                if (GameCanvas.progress[0] >= 14) {
                    openMountMenu();
                    return;
                }
                GameCanvas.showMessage("此功能稍后开启");
                return;
            case 5:
                GameCanvas.displayList.clear();
                for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                    Goods item;
                    if ((item = GameCanvas.bag.items[idx]).category == 0 || item.category == 3) {
                        GameCanvas.displayList.add(item);
                    }
                }
                // goodsCount is the whole inventory count, not the number of filtered items.
                GameCanvas.goodsCount = GameCanvas.bag.count;
                openItemList();
                return;
            case 6:
                if (battleType == 1) {
                    GameCanvas.showMessage("本场战斗无法逃跑.");
                    return;
                }
                // Escape: a roll below 30 succeeds. Statuses are undone, a dead player and dead
                // pets are set to 1 hp, and enter leaves the battle. Failure returns the ally to
                // its position and spends the turn through allyActed.
                if (GameCanvas.randomInRange(0, 0, 100) < 30) {
                    clearStatus(0);
                    clearStatus(1);
                    if (GameCanvas.hero.hp <= 0) {
                        GameCanvas.hero.hp = 1;
                    }
                    for (int idx = 0; idx < GameCanvas.pets.size; idx++) {
                        Creature pet;
                        if ((pet = (Pet) GameCanvas.pets.get(idx)).hp <= 0) {
                            pet.hp = 1;
                        }
                    }
                    game.enter((byte) 10, 7);
                    return;
                }
                getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                allyActed = true;
                GameCanvas.showMessage("逃跑失败.");
                break;
            default:
                break;
        }
    }

    /**
     * Partner version of selectAllyCommand for its four commands: 0 instant win, 1 skill list, 2
     * items of categories 0 and 3, 3 escape, each with the same logic as the player's matching
     * command.
     */
    private void selectPartnerCommand(int command) {
        switch (command) {
            case 0:
                if (GameCanvas.gold >= 20 * enemies[0].level * costMultiplier) {
                    if (!confirmOpen) {
                        confirmOpen = true;
                        GameCanvas.popupLines = GameCanvas.wrapText("消费与敌人等级相关，是否确认？ ", GameCanvas.font, 310, '~');
                        return;
                    }
                    skill = GameCanvas.skillTable[45];
                    if (skill.mpCost <= getMp(activeAlly)) {
                        if (skill.area == 0) {
                            singleTarget = true;
                        } else {
                            singleTarget = false;
                        }
                        if (skill.targetSide == 0) {
                            startTargetEnemy();
                        } else {
                            startTargetAlly();
                        }
                    } else {
                        skill = null;
                        GameCanvas.showMessage("法力值不足。");
                    }
                    confirmOpen = false;
                    return;
                }
                GameCanvas.showMessage("金钱不足");
                return;
            case 1:
                openSkillList();
                return;
            case 2:
                GameCanvas.displayList.clear();
                for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                    Goods item;
                    if ((item = GameCanvas.bag.items[idx]).category == 0 || item.category == 3) {
                        GameCanvas.displayList.add(item);
                    }
                }
                GameCanvas.goodsCount = GameCanvas.bag.count;
                openItemList();
                return;
            case 3:
                if (battleType == 1) {
                    GameCanvas.showMessage("本场战斗无法逃跑.");
                    return;
                }
                if (GameCanvas.randomInRange(0, 0, 100) < 30) {
                    clearStatus(0);
                    clearStatus(1);
                    if (GameCanvas.hero.hp <= 0) {
                        GameCanvas.hero.hp = 1;
                    }
                    for (int idx = 0; idx < GameCanvas.pets.size; idx++) {
                        Creature pet;
                        if ((pet = (Pet) GameCanvas.pets.get(idx)).hp <= 0) {
                            pet.hp = 1;
                        }
                    }
                    game.enter((byte) 10, 7);
                    return;
                }
                getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                allyActed = true;
                GameCanvas.showMessage("逃跑失败.");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the skill list at the top row. A pending tutorial hint is shown once in a dialog and
     * then emptied.
     */
    private void openSkillList() {
        skillCursor = 0;
        prevState = state;
        state = 11;
        if (GameCanvas.tutorial && !GameCanvas.tutorialHint.equals("")) {
            showDialog(GameCanvas.tutorialHint);
            GameCanvas.tutorialHint = "";
        }
    }

    /**
     * Opens the mount list after GameCanvas prepares it; a pending tutorial hint shows once.
     */
    private void openMountMenu() {
        prevState = state;
        GameCanvas.prepareMountList();
        state = 10;
        if (GameCanvas.tutorial && !GameCanvas.tutorialHint.equals("")) {
            showDialog(GameCanvas.tutorialHint);
            GameCanvas.tutorialHint = "";
        }
    }

    /**
     * Mount list keys. In the tutorial with a required mount, only that mount is accepted, ending
     * the turn and showing the done hint. Outside the tutorial GameCanvas handles the press first,
     * then the mount under the cursor is applied and the turn ends. Key 64 goes back and key 3855
     * is passed on to GameCanvas.
     */
    private void updateMountMenu() {
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.tutorial) {
                if (GameCanvas.tutorialTarget != -1) {
                    // The cursor is bounds-checked against the mount list before reading it.
                    if (GameCanvas.mountCursor < GameCanvas.mounts.size) {
                        if (GameCanvas.tutorialTarget == ((Mount) GameCanvas.mounts.get(GameCanvas.mountCursor)).id) {
                            allyActed = true;
                            switchMount((Mount) GameCanvas.mounts.get(GameCanvas.mountCursor));
                            GameCanvas.showPopup("提示", GameCanvas.tutorialDoneHint, 0);
                            return;
                        }
                        showDialog(GameCanvas.tutorialTargetHint);
                        return;
                    }
                } else if (GameCanvas.mountCursor < GameCanvas.mounts.size) {
                    switchMount((Mount) GameCanvas.mounts.get(GameCanvas.mountCursor));
                    return;
                }
            } else {
                GameCanvas.getInstance().updateMountMenu();
                if (GameCanvas.mountCursor < GameCanvas.mounts.size) {
                    switchMount((Mount) GameCanvas.mounts.get(GameCanvas.mountCursor));
                    allyActed = true;
                    return;
                }
            }
        } else {
            if (GameCanvas.isKeyPressed(64)) {
                state = prevState;
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().updateMountMenu();
            }
        }
    }

    /**
     * Opens the pet list at the first entry, clearing any earlier choice; a pending tutorial hint
     * shows once.
     */
    private void openPetMenu() {
        prevState = state;
        petChosen = false;
        GameCanvas.petCursor = 0;
        state = 9;
        if (GameCanvas.tutorial && !GameCanvas.tutorialHint.equals("")) {
            showDialog(GameCanvas.tutorialHint);
            GameCanvas.tutorialHint = "";
        }
    }

    /**
     * Swaps the player's slot 0 sprite for a mount's. Choosing the mount already shown dismounts
     * to sprite 18 with hero sprite type 4. removeUnit runs in state 10 and so skips
     * checkBattleEnd; otherwise, with no partner, the moment without a slot 0 sprite would count
     * zero allies.
     */
    private void switchMount(Mount mount) {
        if (getSprite(0) != null) {
            // choosing the current mount dismounts to the plain player sprite
            if (getSprite(0).id == mount.spriteId) {
                GameCanvas.releaseAnimImages(getSprite(0).id);
                removeUnit(0);
                Sprite sprite;
                (sprite = GameCanvas.createSprite(18, 0, false)).slot = 0;
                sprite.x = GameConstants.allyX[sprite.slot][sprite.slot];
                sprite.y = GameConstants.allyY[sprite.slot][sprite.slot];
                sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
                sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
                units.insert(sprite, 0);
                GameCanvas.setHeroSprite(4);
                GameCanvas.mountType = 4;
                return;
            }
            GameCanvas.releaseAnimImages(getSprite(0).id);
            removeUnit(0);
            // The new sprite takes the slot 0 table position and list index 0, and the mount's
            // type becomes the hero's sprite type.
            if (mount != null) {
                Sprite sprite;
                (sprite = GameCanvas.createSprite(mount.spriteId, 0, false)).slot = 0;
                sprite.x = GameConstants.allyX[sprite.slot][sprite.slot];
                sprite.y = GameConstants.allyY[sprite.slot][sprite.slot];
                sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
                sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
                units.insert(sprite, 0);
                GameCanvas.mountType = (byte) mount.type;
                GameCanvas.setHeroSprite(GameCanvas.mountType);
            }
        }
    }

    /**
     * Replaces the slot 1 sprite with the given pet, or just removes it for null. allyCount is
     * then recomputed from GameCanvas's partner, not from the argument.
     */
    private void summonPartner(Pet pet) {
        if (getSprite(1) != null) {
            GameCanvas.releaseAnimImages(getSprite(1).id);
            removeUnit(1);
        }
        if (pet != null) {
            Sprite sprite;
            (sprite = GameCanvas.createSprite(pet.spriteId, 0, false)).slot = 1;
            sprite.x = GameConstants.allyX[sprite.slot][sprite.slot];
            sprite.y = GameConstants.allyY[sprite.slot][sprite.slot];
            sprite.width = sprite.getBounds(false)[2] - sprite.getBounds(false)[0];
            sprite.height = sprite.getBounds(false)[3] - sprite.getBounds(false)[1];
            units.insert(sprite, 1);
        }
        if (GameCanvas.getPartner() != null) {
            allyCount = 2;
            return;
        }
        allyCount = 1;
    }

    /**
     * Pet list keys. In the tutorial with a required pet, only a pet of that kind is summoned,
     * which ends the turn; any other shows the hint. Otherwise GameCanvas handles the press, and
     * once it reports a choice through petChosen, partnerIndex compared with the cursor decides
     * between summoning the cursor's pet, which ends the turn, and clearing slot 1, which does
     * not.
     */
    private void updatePetMenu() {
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.tutorial) {
                if (GameCanvas.tutorialTarget != -1) {
                    if (GameCanvas.tutorialTarget == ((Pet) GameCanvas.pets.get(GameCanvas.petCursor)).kind) {
                        getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                        getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                        allyActed = true;
                        summonPartner((Pet) GameCanvas.pets.get(GameCanvas.petCursor));
                        GameCanvas.showPopup("提示", GameCanvas.tutorialDoneHint, 0);
                        return;
                    }
                    showDialog(GameCanvas.tutorialTargetHint);
                    return;
                }
                GameCanvas.getInstance().updatePetMenu();
                if (petChosen) {
                    if (GameCanvas.partnerIndex != GameCanvas.petCursor) {
                        getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                        getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                        allyActed = true;
                        summonPartner((Pet) GameCanvas.pets.get(GameCanvas.petCursor));
                    } else {
                        summonPartner((Pet) null);
                    }
                    petChosen = false;
                    return;
                }
            } else {
                GameCanvas.getInstance().updatePetMenu();
                if (petChosen) {
                    if (GameCanvas.partnerIndex == GameCanvas.petCursor) {
                        getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                        getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                        allyActed = true;
                        summonPartner((Pet) GameCanvas.pets.get(GameCanvas.petCursor));
                    } else {
                        summonPartner((Pet) null);
                    }
                    petChosen = false;
                    return;
                }
            }
        } else {
            // Key 64 leaves the list unless GameCanvas has a submenu open, which gets the key
            // instead.
            if (GameCanvas.isKeyPressed(64)) {
                if (!GameCanvas.inMenu) {
                    state = prevState;
                    return;
                }
                GameCanvas.getInstance().updatePetMenu();
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().updatePetMenu();
            }
        }
    }

    /**
     * Opens the capture list filtered to category 1 items and reports whether there is anything to
     * throw.
     */
    private void openCaptureItems() {
        GameCanvas.cursor = 0;
        prevState = state;
        GameCanvas.setItemView(GameCanvas.bag.filter(new int[]{1}));
        if (!GameCanvas.itemView.isEmpty()) {
            showMessage("选择物品");
        } else {
            showMessage("无物品");
        }
        itemChosen = false;
        state = 6;
        if (GameCanvas.tutorial && !GameCanvas.tutorialHint.equals("")) {
            GameCanvas.showPopup("提示", GameCanvas.tutorialHint, 0);
            GameCanvas.tutorialHint = "";
        }
    }

    /**
     * Capture list keys. Confirm goes to the item menu delegate, in the tutorial only for the
     * required item, and once itemChosen is set, enemy targeting opens for a single target. Key 64
     * first closes a GameCanvas confirmation, then leaves the list unless a tutorial target is
     * pending.
     */
    private void updateCaptureItems() {
        if (GameCanvas.isKeyPressed(176) && !GameCanvas.itemView.isEmpty()) {
            if (GameCanvas.tutorial) {
                if (GameCanvas.tutorialTarget != -1) {
                    if (GameCanvas.tutorialTarget == ((Goods) GameCanvas.displayList.get(GameCanvas.cursor)).id) {
                        if (!itemChosen) {
                            GameCanvas.getInstance().updateItemMenu();
                        }
                    } else {
                        showDialog(GameCanvas.tutorialTargetHint);
                    }
                } else if (!itemChosen) {
                    GameCanvas.getInstance().updateItemMenu();
                }
            } else if (!itemChosen) {
                GameCanvas.getInstance().updateItemMenu();
            }
            if (itemChosen) {
                singleTarget = true;
                startTargetEnemy();
                return;
            }
        } else if (GameCanvas.isKeyPressed(64)) {
            if (GameCanvas.confirmMenu || GameCanvas.sellConfirm) {
                GameCanvas.getInstance().updateItemMenu();
                return;
            }
            if (GameCanvas.tutorialTarget == -1) {
                state = prevState;
                return;
            }
        } else if (GameCanvas.isKeyPressed(3855)) {
            GameCanvas.getInstance().updateItemMenu();
        }
    }

    /**
     * Moves targetEnemy to a living enemy, trying the others in a fixed order: from 0 try 1 then
     * 2, from 1 try 2 then 0, from 2 try 0 then 1. If none lives the target stays; with one enemy
     * it never changes.
     */
    private void nextTarget() {
        switch (enemyCount) {
            case 1:
                return;
            case 2:
                if (targetEnemy == 0) {
                    if (enemies[1].hp > 0) {
                        targetEnemy = 1;
                        return;
                    }
                    break;
                }
                if (targetEnemy == 1 && enemies[0].hp > 0) {
                    targetEnemy = 0;
                    return;
                }
                break;
            case 3:
                if (targetEnemy == 0) {
                    if (enemies[1].hp > 0) {
                        targetEnemy = 1;
                        return;
                    }
                    if (enemies[2].hp > 0) {
                        targetEnemy = 2;
                        return;
                    }
                    break;
                }
                if (targetEnemy == 1) {
                    if (enemies[2].hp > 0) {
                        targetEnemy = 2;
                        return;
                    }
                    if (enemies[0].hp > 0) {
                        targetEnemy = 0;
                        return;
                    }
                    break;
                }
                if (enemies[0].hp > 0) {
                    targetEnemy = 0;
                    return;
                }
                if (enemies[1].hp > 0) {
                    targetEnemy = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens enemy targeting; targetEnemy keeps its last value.
     */
    private void startTargetEnemy() {
        state = 4;
    }

    /**
     * Cancel returns to a fresh command menu.
     */
    private void cancelTargetEnemy() {
        resetMenu();
    }

    /**
     * Undoes the stat-changing status of ally slot and clears it: weaken (3) writes the saved
     * defense and attack back, buffs (4 and 5) subtract their bonus. Stun and poison stay, because
     * the default branch continues past the clearing step.
     */
    public final void clearStatus(int ally) {
        for (int idx = 0; idx < units.size; idx++) {
            Sprite sprite;
            if ((sprite = (Sprite) units.get(idx)).slot == ally) {
                switch (sprite.status) {
                    case 3:
                        if (ally == 0) {
                            GameCanvas.hero.defense = getSprite(ally).defenseMod;
                            GameCanvas.hero.attack = getSprite(ally).attackMod;
                            break;
                        }
                        if (GameCanvas.getPartner() != null) {
                            GameCanvas.getPartner().defense = getSprite(ally).defenseMod;
                            GameCanvas.getPartner().attack = getSprite(ally).attackMod;
                        }
                        break;
                    case 4:
                        addDefense(ally, -sprite.defenseMod);
                        break;
                    case 5:
                        addAttack(ally, -sprite.attackMod);
                        break;
                    default:
                        continue;
                }
                sprite.status = 0;
            }
        }
    }

    /**
     * Takes every sprite in slot off the field. Slots 2 and 3 start their death animation; for
     * ally slots the stat-changing status is undone first, so stored stats are not left modified.
     * allyCount follows the partner's presence, and the end of the fight is rechecked unless the
     * mount menu (state 10) is swapping the player sprite.
     */
    private void removeUnit(int slot) {
        for (int idx = 0; idx < units.size; idx++) {
            Sprite sprite;
            if ((sprite = (Sprite) units.get(idx)).slot == slot) {
                if (slot == 2) {
                    deathSprites[0].playAction(0, true, false);
                }
                if (slot == 3) {
                    deathSprites[1].playAction(0, true, false);
                }
                if (slot == 0 || slot == 1) {
                    switch (getSprite(slot).status) {
                        case 3:
                            if (slot == 0) {
                                GameCanvas.hero.defense = getSprite(slot).defenseMod;
                                GameCanvas.hero.attack = getSprite(slot).attackMod;
                                break;
                            }
                            if (GameCanvas.getPartner() != null) {
                                GameCanvas.getPartner().defense = getSprite(slot).defenseMod;
                                GameCanvas.getPartner().attack = getSprite(slot).attackMod;
                            }
                            break;
                        case 4:
                            addDefense(slot, -getSprite(slot).defenseMod);
                            break;
                        case 5:
                            addAttack(slot, -getSprite(slot).attackMod);
                            break;
                        default:
                            break;
                    }
                }
                units.remove(sprite);
            }
        }
        if (GameCanvas.getPartner() != null) {
            allyCount = 2;
        } else {
            allyCount = 1;
        }
        if (state != 10) {
            checkBattleEnd();
        }
    }

    /**
     * Enemy target picker keys. Key 64 returns to the menu unless a tutorial target is pending,
     * and clears a capture choice. Confirm launches the prepared action at targetEnemy: a listed
     * skill, a capture throw or the instant win, ending in state 1. Two keys cycle living targets
     * when the action hits one enemy.
     */
    private void updateEnemyTargeting() {
        if (GameCanvas.isKeyPressed(64)) {
            if (GameCanvas.tutorialTarget == -1) {
                cancelTargetEnemy();
            }
            if (itemChosen) {
                itemChosen = false;
                return;
            }
        } else {
            if (GameCanvas.isKeyPressed(176)) {
                switch (activeAlly) {
                    case 0:
                        // Player skill: casterAction 6 first plays effect 92, at the caster or,
                        // when offsetX is set, after moving offsetX right of the target's column,
                        // and paint later sets action 6. Any other casterAction walks beside the
                        // target and plays directly. MP is deducted and the fade restarts.
                        if (menuCursor == 1) {
                            if (skill.casterAction == 6) {
                                if (skill.offsetX == -1) {
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                }
                            } else {
                                if (skill.offsetX == -1) {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy]
                                            + getSprite(activeAlly).width;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                getSprite(activeAlly).setAction(skill.casterAction, true);
                            }
                            changeMp(activeAlly, -skill.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            state = 1;
                            return;
                        }
                        // Capture throw: the skill is cleared so no damage is dealt, sprite 91
                        // plays action 1 on the target, and one of the selected item is used from
                        // every bag entry with its id. The capture roll happens in paint when that
                        // effect ends.
                        if (menuCursor == 2) {
                            skill = null;
                            spawnEffect(91, getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y,
                                    getSprite(targetEnemy + 2).height, 1);
                            if (GameCanvas.tutorialTarget != -1) {
                                GameCanvas.showPopup("提示", GameCanvas.tutorialDoneHint, 0);
                                GameCanvas.tutorialTarget = -1;
                            }
                            for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                                Goods item;
                                if ((item = GameCanvas.bag.items[idx]).id
                                        == ((Goods) GameCanvas.displayList.get(GameCanvas.cursor)).id) {
                                    item.count--;
                                }
                            }
                            state = 1;
                            return;
                        }
                        // Instant win: casterAction 6 is written into the shared skillTable entry
                        // itself, so the effect 92 route is always taken; the gold is charged
                        // here, at launch.
                        if (menuCursor == 0) {
                            skill.casterAction = 6;
                            if (skill.casterAction == 6) {
                                if (skill.offsetX == -1) {
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                }
                            } else {
                                if (skill.offsetX == -1) {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy]
                                            + getSprite(activeAlly).width;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                getSprite(activeAlly).setAction(skill.casterAction, true);
                            }
                            changeMp(activeAlly, -skill.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            GameCanvas.gold -= 20 * enemies[0].level * costMultiplier;
                            state = 1;
                            return;
                        }
                        break;
                    case 1:
                        // Partner versions: the partner's cast-after-effect action is 3 rather
                        // than 6, and its instant win writes 3 into the same shared skill.
                        if (partnerCursor == 1) {
                            if (skill.casterAction == 3) {
                                if (skill.offsetX == -1) {
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                }
                            } else {
                                if (skill.offsetX == -1) {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy]
                                            + getSprite(activeAlly).width;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                getSprite(activeAlly).setAction(skill.casterAction, true);
                            }
                            changeMp(activeAlly, -skill.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            state = 1;
                            return;
                        }
                        if (partnerCursor == 0) {
                            skill.casterAction = 3;
                            if (skill.casterAction == 3) {
                                if (skill.offsetX == -1) {
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                    spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                            getSprite(activeAlly).height, 0);
                                }
                            } else {
                                if (skill.offsetX == -1) {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy]
                                            + getSprite(activeAlly).width;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                } else {
                                    getSprite(activeAlly).x = GameConstants.enemyX[enemyCount - 1][targetEnemy] + skill.offsetX;
                                    getSprite(activeAlly).y = GameConstants.enemyY[enemyCount - 1][targetEnemy] + 1;
                                }
                                getSprite(activeAlly).setAction(skill.casterAction, true);
                            }
                            changeMp(activeAlly, -skill.mpCost);
                            fadeAlpha = 0;
                            fadeDirection = 0;
                            GameCanvas.gold -= 20 * enemies[0].level * costMultiplier;
                            state = 1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Cycling is only allowed for single-target actions.
            if (GameCanvas.isKeyPressed(260)) {
                if (singleTarget) {
                    nextTarget();
                    return;
                }
            } else if (GameCanvas.isKeyPressed(2056) && singleTarget) {
                nextTarget();
            }
        }
    }

    /**
     * Rolls a critical. On the allies' turn the rate is the player's or partner's critRate; on the
     * enemies' turn it is enemies[0]'s for attacker 0 and enemies[1]'s for attacker 1, and other
     * indexes get rate 0. A roll at or below the rate is a critical.
     */
    private boolean rollCritical(int attacker) {
        byte rate = 0;
        if (!enemyTurn) {
            if (attacker == 0) {
                rate = GameCanvas.hero.critRate;
            } else if (attacker == 1) {
                rate = GameCanvas.getPartner().critRate;
            }
        } else if (attacker == 0) {
            rate = enemies[0].critRate;
        } else if (attacker == 1) {
            rate = enemies[1].critRate;
        }
        if (GameCanvas.randomInRange(0, 0, 100) <= rate) {
            return true;
        }
        return false;
    }

    /**
     * Opens ally targeting with a default target: with two allies, a target of 0 moves to a living
     * partner and a target of 1 moves to a living player; with one ally, a target of 1 moves to a
     * living player. If the chosen ally has no hp, the index moves up by one, wrapping to 0 only
     * once it exceeds allyCount.
     */
    private void startTargetAlly() {
        prevState = state;
        state = 5;
        switch (allyCount) {
            case 1:
                if (allyTarget == 1 && GameCanvas.hero.hp > 0) {
                    allyTarget = 0;
                }
                break;
            case 2:
                if (allyTarget == 0) {
                    if (GameCanvas.getPartner().hp > 0) {
                        allyTarget++;
                        break;
                    }
                    allyTarget = 0;
                    break;
                }
                if (allyTarget == 1 && GameCanvas.hero.hp > 0) {
                    allyTarget = 0;
                }
                break;
            default:
                break;
        }
        if (getHp(allyTarget) <= 0) {
            checkBattleEnd();
            allyTarget++;
            if (allyTarget > allyCount) {
                allyTarget = 0;
            }
        }
    }

    private void cancelTargetAlly() {
        resetMenu();
    }

    /**
     * Ally target picker keys. Key 64 cancels to the menu. Confirm launches a supporting skill,
     * with effect 92 first when casterAction is the cast-after-effect one or the caster animating
     * in place otherwise, and charges its mp; or it uses an item on allyTarget. Either way state 1
     * follows. Two keys toggle between player and partner for single-target actions.
     */
    private void updateAllyTargeting() {
        if (GameCanvas.isKeyPressed(64)) {
            if (itemTargetChosen) {
                itemTargetChosen = false;
            }
            cancelTargetAlly();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            switch (activeAlly) {
                case 0:
                    if (menuCursor == 1) {
                        if (skill.casterAction == 6) {
                            if (skill.offsetX == -1) {
                                spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                        getSprite(activeAlly).height, 0);
                            } else {
                                spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                        getSprite(activeAlly).height, 0);
                            }
                        } else {
                            getSprite(activeAlly).setAction(skill.casterAction, true);
                        }
                        changeMp(activeAlly, -skill.mpCost);
                        break;
                    }
                    // Item: no skill, so paint deals no damage; the item effect at the target does
                    // the restoring, and its count drops for every bag entry with its id.
                    if (menuCursor == 5) {
                        skill = null;
                        spawnItemEffect(getSprite(allyTarget));
                        for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                            Goods item;
                            if ((item = GameCanvas.bag.items[idx]).id == usedItem.id) {
                                item.count--;
                            }
                        }
                        fadeAlpha = 0;
                        fadeDirection = 0;
                        state = 1;
                        return;
                    }
                    return;
                case 1:
                    if (partnerCursor == 1) {
                        if (skill.casterAction == 3) {
                            if (skill.offsetX == -1) {
                                spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                        getSprite(activeAlly).height, 0);
                            } else {
                                spawnEffect(92, getSprite(activeAlly).x, getSprite(activeAlly).y,
                                        getSprite(activeAlly).height, 0);
                            }
                        } else {
                            getSprite(activeAlly).setAction(skill.casterAction, true);
                        }
                        changeMp(activeAlly, -skill.mpCost);
                        break;
                    }
                    if (partnerCursor == 2) {
                        skill = null;
                        spawnItemEffect(getSprite(allyTarget));
                        for (int idx = 0; idx < GameCanvas.bag.count; idx++) {
                            Goods item;
                            if ((item = GameCanvas.bag.items[idx]).id == usedItem.id) {
                                item.count--;
                            }
                        }
                        break;
                    }
                    return;
                default:
                    return;
            }
            fadeAlpha = 0;
            fadeDirection = 0;
            state = 1;
            return;
        }
        // With two allies the toggle moves to the other ally only if that ally is alive; with one
        // ally nothing changes.
        if (GameCanvas.isKeyPressed(2056)) {
            if (singleTarget) {
                switch (allyCount) {
                    case 1:
                        return;
                    case 2:
                        if (allyTarget == 0) {
                            if (GameCanvas.getPartner().hp > 0) {
                                allyTarget++;
                                return;
                            }
                            allyTarget = 0;
                            return;
                        }
                        if (allyTarget == 1 && GameCanvas.hero.hp > 0) {
                            allyTarget = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (GameCanvas.isKeyPressed(260) && singleTarget) {
            switch (allyCount) {
                case 1:
                    return;
                case 2:
                    if (allyTarget == 0) {
                        if (GameCanvas.getPartner().hp > 0) {
                            allyTarget++;
                            return;
                        }
                        break;
                    }
                    if (allyTarget == 1 && GameCanvas.hero.hp > 0) {
                        allyTarget = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void restorePrevState() {
        state = prevState;
    }

    /**
     * Skill list keys. Key 64 returns to the previous state. Confirm takes the acting ally's skill
     * under the cursor; categories 4 to 7 only work while slot 0 shows sprite 19, 20, 21 or 22 in
     * turn. A usable skill with enough mp opens enemy targeting (targetSide 0) or ally targeting,
     * single when area is 0; otherwise a message shows and the skill is cleared.
     */
    private void updateSkillList() {
        if (GameCanvas.isKeyPressed(64)) {
            restorePrevState();
            GameCanvas.resetKeys();
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            if (activeAlly == 0) {
                skill = (Skill) GameCanvas.hero.skills.get(skillCursor);
            } else {
                skill = (Skill) GameCanvas.getPartner().skills.get(skillCursor);
            }
            // mount skills need the matching mount sprite
            if (skill.category >= 4 && skill.category <= 7) {
                switch (skill.category) {
                    case 4:
                        if (getSprite(0).id == 19) {
                            if (skill.mpCost <= getMp(activeAlly)) {
                                if (skill.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (skill.targetSide == 0) {
                                    startTargetEnemy();
                                    return;
                                }
                                startTargetAlly();
                                return;
                            }
                            skill = null;
                            GameCanvas.showMessage("法力值不足。");
                            return;
                        }
                        skill = null;
                        GameCanvas.showMessage("此技能需要选择对应坐骑才能使用。");
                        return;
                    case 5:
                        if (getSprite(0).id == 20) {
                            if (skill.mpCost <= getMp(activeAlly)) {
                                if (skill.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (skill.targetSide == 0) {
                                    startTargetEnemy();
                                    return;
                                }
                                startTargetAlly();
                                return;
                            }
                            skill = null;
                            GameCanvas.showMessage("法力值不足。");
                            return;
                        }
                        skill = null;
                        GameCanvas.showMessage("此技能需要选择对应坐骑才能使用。");
                        return;
                    case 6:
                        if (getSprite(0).id == 21) {
                            if (skill.mpCost <= getMp(activeAlly)) {
                                if (skill.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (skill.targetSide == 0) {
                                    startTargetEnemy();
                                    return;
                                }
                                startTargetAlly();
                                return;
                            }
                            skill = null;
                            GameCanvas.showMessage("法力值不足。");
                            return;
                        }
                        skill = null;
                        GameCanvas.showMessage("此技能需要选择对应坐骑才能使用。");
                        return;
                    case 7:
                        if (getSprite(0).id == 22) {
                            if (skill.mpCost <= getMp(activeAlly)) {
                                if (skill.area == 0) {
                                    singleTarget = true;
                                } else {
                                    singleTarget = false;
                                }
                                if (skill.targetSide == 0) {
                                    startTargetEnemy();
                                    return;
                                }
                                startTargetAlly();
                                return;
                            }
                            skill = null;
                            GameCanvas.showMessage("法力值不足。");
                            return;
                        }
                        skill = null;
                        GameCanvas.showMessage("此技能需要选择对应坐骑才能使用。");
                        break;
                    default:
                        break;
                }
                return;
            }
            // Ordinary skills only need their mp cost.
            if (skill.mpCost <= getMp(activeAlly)) {
                if (skill.area == 0) {
                    singleTarget = true;
                } else {
                    singleTarget = false;
                }
                if (skill.targetSide == 0) {
                    startTargetEnemy();
                    return;
                }
                startTargetAlly();
                return;
            }
            skill = null;
            GameCanvas.showMessage("法力值不足。");
            return;
        }
        // The cursor wraps: with six skills, moving past row 5 returns to 0, and back from 0 goes
        // to 5.
        if (GameCanvas.isKeyPressed(260)) {
            if (activeAlly == 0) {
                if (--skillCursor < 0) {
                    skillCursor = GameCanvas.hero.skills.size - 1;
                    return;
                }
            } else if (--skillCursor < 0) {
                skillCursor = GameCanvas.getPartner().skills.size - 1;
                return;
            }
        } else if (GameCanvas.isKeyPressed(2056)) {
            if (activeAlly == 0) {
                skillCursor = (skillCursor + 1) % GameCanvas.hero.skills.size;
                return;
            }
            skillCursor = (skillCursor + 1) % GameCanvas.getPartner().skills.size;
        }
    }

    /**
     * Opens the item list at the first entry, clearing any earlier target choice.
     */
    private void openItemList() {
        itemTargetChosen = false;
        GameCanvas.cursor = 0;
        prevState = state;
        state = 7;
    }

    /**
     * Item menu panel. GameCanvas draws it; 176 is passed through as is.
     */
    private static void drawItemList(Graphics graphics) {
        GameCanvas.getInstance().drawInventory(graphics, 176);
    }

    /**
     * Item list keys. In the tutorial with a target, confirm is ignored here. Otherwise the item
     * delegate handles it, and once itemTargetChosen is set ally targeting opens for one ally. Key
     * 64 closes a GameCanvas confirmation first, else returns straight to the command menu rather
     * than to prevState.
     */
    private void updateItemList() {
        if (GameCanvas.isKeyPressed(176)) {
            if (GameCanvas.tutorial) {
                if (GameCanvas.tutorialTarget != -1) {
                    return;
                }
            }
            if (!itemTargetChosen) {
                GameCanvas.getInstance().updateItemMenu();
            }
            if (itemTargetChosen) {
                singleTarget = true;
                startTargetAlly();
                return;
            }
        } else {
            if (GameCanvas.isKeyPressed(64)) {
                if (!GameCanvas.sellConfirm && !GameCanvas.confirmMenu) {
                    state = 0;
                    return;
                }
                GameCanvas.getInstance().updateItemMenu();
                return;
            }
            if (GameCanvas.isKeyPressed(3855)) {
                GameCanvas.getInstance().updateItemMenu();
            }
        }
    }

    /**
     * Linear search for the unit sprite in a slot, returning the first match; it is null once the
     * unit has been removed, and callers that dereference it assume the unit is on the field.
     */
    private Sprite getSprite(int slot) {
        for (int idx = 0; idx < units.size; idx++) {
            Sprite sprite;
            if ((sprite = (Sprite) units.get(idx)).slot == slot) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Enemy sprites still on the field: slots 2 to enemyCount + 1 that exist and lack flag 64.
     */
    private int countEnemies() {
        int count = 0;
        for (int slot = 2; slot < 2 + enemyCount; slot++) {
            Sprite sprite;
            if ((sprite = getSprite(slot)) != null && !sprite.hasFlag(64)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the status bars, then the message clipped to x 4 to 316. Text wider than 312 pixels
     * moves 3 pixels left per frame and jumps back to x 320 once x drops below 4 minus its width:
     * a 400 pixel message jumps when x is under -396.
     */
    private void drawHud(Graphics graphics) {
        drawStatusBars(graphics);
        if (messageText != null) {
            // long messages scroll from right to left
            if (GameCanvas.font.stringWidth(messageText) > 312) {
                if (messageX + GameCanvas.font.stringWidth(messageText) < 4) {
                    messageX = 320;
                }
                messageX -= 3;
            } else {
                messageX = 4;
            }
            graphics.setClip(4, 0, 312, 240);
            GameCanvas.drawOutlinedString(graphics, messageText, messageX, messageY);
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Draws one frame and advances the fight: backdrop or skill tint, HUD, flash, back-layer
     * effects, units with their per-sprite logic (the acting side last), death animations; then,
     * when no message is queued, the enemy turn driver and the state's overlay. In state 1 the
     * front-layer effects fire hits and, when they finish, trigger casts, supporting results,
     * captures and items.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(GameCanvas.font);
        // A non-empty tutorial prompt is posted again on each frame that no message is showing.
        if (GameCanvas.tutorial && GameCanvas.tutorialPrompt != null && !GameCanvas.tutorialPrompt.equals("")
                && !GameCanvas.messageActive) {
            GameCanvas.showPopup("提示", GameCanvas.tutorialPrompt, 0);
        }
        if (mapBackground) {
            GameCanvas.fillScreen(graphics, 0);
        } else if (activeSkill != null && !activeSkill.bgColor.equals("0")) {
            if (!effects.isEmpty()) {
                int color = Integer.parseInt(activeSkill.bgColor, 16);
                GameCanvas.fillAlphaRect(graphics, 0, 0, 320, 240,
                        color & Integer.parseInt(activeSkill.bgColor, 16) | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha += 50;
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            } else if (activeSkill.fade == 0) {
                GameCanvas.fillAlphaRect(graphics, 0, 0, 320, 240, 0xffffff & 0xffffff | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha += 50;
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            } else {
                GameCanvas.fillAlphaRect(graphics, 0, 0, 320, 240, 0 & Integer.parseInt(activeSkill.bgColor, 16) | fadeAlpha << 24);
                if (fadeDirection == 0) {
                    fadeAlpha += 50;
                } else if (fadeDirection == 1) {
                    fadeAlpha -= 50;
                }
            }
        } else {
            // No active skill: the scene backdrop with image 88 over it.
            graphics.drawImage(GameCanvas.getCachedImage(backgroundImages[sceneIndex]), 0, 0, 0);
            graphics.drawImage(GameCanvas.getCachedImage(88), 0, 0, 0);
        }
        drawHud(graphics);
        // Example: flashFrames 4 gives fills on four frames, the colour flipping between 0 and the
        // other value each time.
        if (flashFrames > 0) {
            if (--flashFrames % 2 == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 0, 320, 240);
        }
        // Slot 1 effects are drawn before the units so they appear behind them; they never fire
        // hits.
        for (int idx = 0; idx < effects.size; idx++) {
            Sprite sprite;
            if ((sprite = (Sprite) effects.get(idx)).active && sprite.slot == 1) {
                sprite.drawAt(graphics, sprite.x, sprite.y, sprite.hasFlag(1), false, false);
                sprite.nextFrame();
            }
        }
        // A lone enemy's death animation plays at its position once its sprite is gone, unless it
        // was captured.
        switch (enemyCount) {
            case 1:
                if (getSprite(2) == null && !enemies[0].captured) {
                    deathSprites[0].drawAt(graphics, GameConstants.enemyX[0][0], GameConstants.enemyY[0][0], false, false, false);
                    deathSprites[0].nextFrame();
                }
                break;
            default:
                break;
        }
        // The acting side is drawn second so it overlaps the other; only the acting side's sprites
        // run their per-frame logic.
        if (enemyTurn) {
            for (int idx = 0; idx < units.size; idx++) {
                Sprite sprite;
                if ((sprite = (Sprite) units.get(idx)).slot < 2) {
                    sprite.update();
                    sprite.draw(graphics);
                    drawStatus(sprite, graphics);
                }
            }
            for (int idx = 0; idx < units.size; idx++) {
                Sprite sprite;
                if ((sprite = (Sprite) units.get(idx)).slot >= 2) {
                    // With two enemies, death animations are drawn next to slots 3 and 2 so they
                    // layer with the remaining sprite.
                    if (sprite.slot == 3 && enemyCount == 2) {
                        if (getSprite(2) == null && !enemies[0].captured) {
                            deathSprites[0].drawAt(graphics, GameConstants.enemyX[1][0], GameConstants.enemyY[1][0], false,
                                    false, false);
                            deathSprites[0].nextFrame();
                        }
                        if (getSprite(3) == null && !enemies[1].captured) {
                            deathSprites[1].drawAt(graphics, GameConstants.enemyX[1][1], GameConstants.enemyY[1][1], false,
                                    false, false);
                            deathSprites[1].nextFrame();
                        }
                    }
                    sprite.update();
                    updateEnemySprite(sprite);
                    sprite.draw(graphics);
                    drawStatus(sprite, graphics);
                    if (sprite.slot == 2 && enemyCount == 2) {
                        if (getSprite(2) == null && !enemies[0].captured) {
                            deathSprites[0].drawAt(graphics, GameConstants.enemyX[1][0], GameConstants.enemyY[1][0], false,
                                    false, false);
                            deathSprites[0].nextFrame();
                        }
                        if (getSprite(3) == null && !enemies[1].captured) {
                            deathSprites[1].drawAt(graphics, GameConstants.enemyX[1][1], GameConstants.enemyY[1][1], false,
                                    false, false);
                            deathSprites[1].nextFrame();
                        }
                    }
                }
            }
        } else {
            for (int idx = 0; idx < units.size; idx++) {
                Sprite sprite;
                if ((sprite = (Sprite) units.get(idx)).slot >= 2) {
                    if (sprite.slot == 3 && enemyCount == 2) {
                        if (getSprite(2) == null && !enemies[0].captured) {
                            deathSprites[0].drawAt(graphics, GameConstants.enemyX[1][0], GameConstants.enemyY[1][0], false,
                                    false, false);
                            deathSprites[0].nextFrame();
                        }
                        if (getSprite(3) == null && !enemies[1].captured) {
                            deathSprites[1].drawAt(graphics, GameConstants.enemyX[1][1], GameConstants.enemyY[1][1], false,
                                    false, false);
                            deathSprites[1].nextFrame();
                        }
                    }
                    sprite.update();
                    sprite.draw(graphics);
                    drawStatus(sprite, graphics);
                    if (sprite.slot == 2 && enemyCount == 2) {
                        if (getSprite(2) == null && !enemies[0].captured) {
                            deathSprites[0].drawAt(graphics, GameConstants.enemyX[1][0], GameConstants.enemyY[1][0], false,
                                    false, false);
                            deathSprites[0].nextFrame();
                        }
                        if (getSprite(3) == null && !enemies[1].captured) {
                            deathSprites[1].drawAt(graphics, GameConstants.enemyX[1][1], GameConstants.enemyY[1][1], false,
                                    false, false);
                            deathSprites[1].nextFrame();
                        }
                    }
                }
            }
            for (int idx = 0; idx < units.size; idx++) {
                Sprite sprite;
                if ((sprite = (Sprite) units.get(idx)).slot < 2) {
                    sprite.update();
                    switch (sprite.slot) {
                        case 0:
                            updatePlayerSprite(sprite);
                            break;
                        case 1:
                            updatePartnerSprite(sprite);
                            break;
                        default:
                            break;
                    }
                    sprite.draw(graphics);
                    drawStatus(sprite, graphics);
                }
            }
        }
        // Both of two enemies gone: their death animations are drawn here, since the loops found
        // no enemy sprite.
        if (enemyCount == 2 && getSprite(2) == null && getSprite(3) == null) {
            if (!enemies[0].captured) {
                deathSprites[0].drawAt(graphics, GameConstants.enemyX[1][0], GameConstants.enemyY[1][0], false, false, false);
                deathSprites[0].nextFrame();
            }
            if (!enemies[1].captured) {
                deathSprites[1].drawAt(graphics, GameConstants.enemyX[1][1], GameConstants.enemyY[1][1], false, false, false);
                deathSprites[1].nextFrame();
            }
        }
        // While a message is queued, turn logic and overlays wait; units still animate.
        if (!GameCanvas.messageList.isEmpty()) {
            return;
        }
        // Enemy actions start from here, so they pause with everything else during messages.
        updateEnemyTurn();
        if (state == 6) {
            drawCaptureItems(graphics);
        } else if (state == 10) {
            drawMountMenu(graphics);
        } else if (state == 9) {
            drawPetMenu(graphics);
        } else if (state == 11) {
            if (activeAlly == 0) {
                drawSkillList(graphics, GameCanvas.hero.skills);
            } else {
                drawSkillList(graphics, GameCanvas.getPartner().skills);
            }
        } else if (state == 4) {
            // Single target: image 98 beside the target plus its name, level and hp in the HUD;
            // area actions mark every living enemy.
            if (singleTarget) {
                if (enemies[targetEnemy].hp > 0) {
                    graphics.drawImage(GameCanvas.getCachedImage(98), getSprite(targetEnemy + 2).x + 20,
                            getSprite(targetEnemy + 2).y - getSprite(targetEnemy + 2).height / 2, Graphics.TOP | Graphics.LEFT);
                }
                showMessage(GameCanvas.monsterDefs[enemyIds[targetEnemy]].name + "["
                        + GameCanvas.monsterDefs[enemyIds[targetEnemy]].level + "]" + "当前生命："
                        + String.valueOf(enemies[targetEnemy].hp));
            } else {
                for (int idx = 0; idx < enemyCount; idx++) {
                    if (enemies[idx].hp > 0) {
                        graphics.drawImage(GameCanvas.getCachedImage(98), getSprite(idx + 2).x + 20,
                                getSprite(idx + 2).y - getSprite(idx + 2).height / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } else if (state == 5) {
            // Ally markers, 33 pixels left of and 43 above the sprite.
            if (singleTarget) {
                if (getSprite(allyTarget) != null) {
                    GameCanvas.drawImage(graphics, GameCanvas.getCachedImage(98), getSprite(allyTarget).x - 18 - 15,
                            getSprite(allyTarget).y - 43, 2);
                }
            } else {
                for (int idx = 0; idx < 2; idx++) {
                    if (getSprite(idx) != null) {
                        GameCanvas.drawImage(graphics, GameCanvas.getCachedImage(98), getSprite(idx).x - 18 - 15,
                                getSprite(idx).y - 43, 2);
                    }
                }
            }
        } else if (state == 7) {
            drawItemList(graphics);
        } else if (state == 1) {
            if (singleTarget) {
                showMessage(GameCanvas.monsterDefs[enemyIds[targetEnemy]].name + "["
                        + GameCanvas.monsterDefs[enemyIds[targetEnemy]].level + "]" + "当前生命："
                        + String.valueOf(enemies[targetEnemy].hp));
            }
            // Front-layer effects draw and advance; an active copy's firing frame applies the
            // skill's hits, and a finished effect triggers its follow-up.
            for (int idx = 0; idx < effects.size; idx++) {
                Sprite sprite;
                if ((sprite = (Sprite) effects.get(idx)).slot != 1) {
                    sprite.drawAt(graphics, sprite.x, sprite.y, sprite.hasFlag(1), false, false);
                    sprite.nextFrame();
                    // Fires on the first tick of a frame with a non-empty hitbox, only for active
                    // copies and only with a skill set.
                    if (sprite.active && sprite.getFrameTime() == 0 && (sprite.getHitBox(false)[0] != 0
                            || sprite.getHitBox(false)[1] != 0 || sprite.getHitBox(false)[2] != 0
                            || sprite.getHitBox(false)[3] != 0) && skill != null) {
                        // Offensive skills on the allies' turn. Single target: pierce, crit and
                        // damage as for melee, then the skill's own status chance, the partner or
                        // weapon passives and the shared spark. Area: the same for each living
                        // enemy, each with its own spark.
                        if (!enemyTurn) {
                            switch (skill.targetSide) {
                                case 0:
                                    switch (skill.area) {
                                        case 0:
                                            {
                                                if (activeAlly == 1
                                                        && GameCanvas.getPartnerPierceEffect(GameCanvas.getPartner()) == 7
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                                                    getSprite(targetEnemy + 2).status = 0;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                                                    ignoreDefense = true;
                                                }
                                                if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 7
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                                                    getSprite(targetEnemy + 2).status = 0;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                                                    ignoreDefense = true;
                                                }
                                                if (rollCritical(activeAlly)) {
                                                    addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, true)),
                                                            getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y,
                                                            true, 2);
                                                } else {
                                                    addFloatingText(String.valueOf(calcDamage(targetEnemy, activeAlly, false)),
                                                            getSprite(targetEnemy + 2).x, getSprite(targetEnemy + 2).y,
                                                            true, 1);
                                                }
                                                // statusEffect 9 or below indexes passiveEffects for
                                                // its chance; 5 stuns for that entry's turns, 6
                                                // poisons using this hit's lastDamage, 8 weakens,
                                                // and other values roll but set nothing.
                                                if (skill.statusEffect <= 9 && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100)
                                                        < GameCanvas.passiveEffects[skill.statusEffect].chance) {
                                                    switch (skill.statusEffect) {
                                                        case 5:
                                                            getSprite(targetEnemy + 2).status = 1;
                                                            getSprite(targetEnemy + 2).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            break;
                                                        case 6:
                                                            getSprite(targetEnemy + 2).status = 2;
                                                            getSprite(targetEnemy + 2).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            getSprite(targetEnemy + 2).poisonDamage =
                                                                    lastDamage / getSprite(targetEnemy + 2).statusTurns;
                                                            break;
                                                        case 8:
                                                            getSprite(targetEnemy + 2).status = 3;
                                                            getSprite(targetEnemy + 2).defenseMod =
                                                                    (short) enemies[targetEnemy].defense;
                                                            getSprite(targetEnemy + 2).attackMod =
                                                                    (short) enemies[targetEnemy].attack;
                                                            enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                            getSprite(targetEnemy + 2).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                if (activeAlly == 1
                                                        && GameCanvas.getPartnerStunEffect(GameCanvas.getPartner()) == 5
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                                                    getSprite(targetEnemy + 2).status = 1;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[5].turns;
                                                }
                                                if (activeAlly == 1
                                                        && GameCanvas.getPartnerPoisonEffect(GameCanvas.getPartner()) == 6
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                                                    getSprite(targetEnemy + 2).status = 2;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                                                    getSprite(targetEnemy + 2).poisonDamage =
                                                            lastDamage / getSprite(targetEnemy + 2).statusTurns;
                                                }
                                                if (activeAlly == 1
                                                        && GameCanvas.getPartnerWeakenEffect(GameCanvas.getPartner()) == 8
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                                                    getSprite(targetEnemy + 2).status = 3;
                                                    getSprite(targetEnemy + 2).defenseMod = (short) enemies[targetEnemy].defense;
                                                    getSprite(targetEnemy + 2).attackMod = (short) enemies[targetEnemy].attack;
                                                    enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                                                }
                                                if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 5
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                                                    getSprite(targetEnemy + 2).status = 1;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[5].turns;
                                                }
                                                if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 6
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                                                    getSprite(targetEnemy + 2).status = 2;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                                                    getSprite(targetEnemy + 2).poisonDamage =
                                                            lastDamage / getSprite(targetEnemy + 2).statusTurns;
                                                }
                                                if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 8
                                                        && getSprite(targetEnemy + 2).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                                                    getSprite(targetEnemy + 2).status = 3;
                                                    getSprite(targetEnemy + 2).defenseMod = (short) enemies[targetEnemy].defense;
                                                    getSprite(targetEnemy + 2).attackMod = (short) enemies[targetEnemy].attack;
                                                    enemies[targetEnemy].attack = enemies[targetEnemy].attack / 2;
                                                    getSprite(targetEnemy + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                                                }
                                                Sprite hit;
                                                (hit = hitSprite).x = getSprite(targetEnemy + 2).x;
                                                hit.y = getSprite(targetEnemy + 2).y - getSprite(targetEnemy + 2).height / 2;
                                                hit.active = true;
                                                effects.add(hit);
                                                break;
                                            }
                                        case 1:
                                            for (int n = 0; n < enemies.length; n++) {
                                                if (enemies[n].hp > 0) {
                                                    if (activeAlly == 1
                                                            && GameCanvas.getPartnerPierceEffect(GameCanvas.getPartner()) == 7
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                                                        getSprite(n + 2).status = 0;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                                                        ignoreDefense = true;
                                                    }
                                                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 7
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[7].chance) {
                                                        getSprite(n + 2).status = 0;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[7].turns;
                                                        ignoreDefense = true;
                                                    }
                                                    if (rollCritical(activeAlly)) {
                                                        addFloatingText(String.valueOf(calcDamage(n, activeAlly, true)),
                                                                getSprite(n + 2).x, getSprite(n + 2).y, true, 2);
                                                    } else {
                                                        addFloatingText(String.valueOf(calcDamage(n, activeAlly, false)),
                                                                getSprite(n + 2).x, getSprite(n + 2).y, true, 1);
                                                    }
                                                    if (skill.statusEffect <= 9 && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100)
                                                            < GameCanvas.passiveEffects[skill.statusEffect].chance) {
                                                        switch (skill.statusEffect) {
                                                            case 5:
                                                                getSprite(n + 2).status = 1;
                                                                getSprite(n + 2).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                break;
                                                            case 6:
                                                                getSprite(n + 2).status = 2;
                                                                getSprite(n + 2).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                getSprite(n + 2).poisonDamage =
                                                                        lastDamage / getSprite(n + 2).statusTurns;
                                                                break;
                                                            case 8:
                                                                getSprite(n + 2).status = 3;
                                                                getSprite(n + 2).defenseMod = (short) enemies[n].defense;
                                                                getSprite(n + 2).attackMod = (short) enemies[n].attack;
                                                                enemies[n].attack = enemies[n].attack / 2;
                                                                getSprite(n + 2).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if (activeAlly == 1
                                                            && GameCanvas.getPartnerStunEffect(GameCanvas.getPartner()) == 5
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                                                        getSprite(n + 2).status = 1;
                                                        getSprite(n + 2).statusTurns = 1;
                                                    }
                                                    if (activeAlly == 1
                                                            && GameCanvas.getPartnerPoisonEffect(GameCanvas.getPartner()) == 6
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                                                        getSprite(n + 2).status = 2;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                                                        getSprite(n + 2).poisonDamage = lastDamage / getSprite(n + 2).statusTurns;
                                                    }
                                                    if (activeAlly == 1
                                                            && GameCanvas.getPartnerWeakenEffect(GameCanvas.getPartner()) == 8
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                                                        getSprite(n + 2).status = 3;
                                                        getSprite(n + 2).defenseMod = (short) enemies[n].defense;
                                                        getSprite(n + 2).attackMod = (short) enemies[n].attack;
                                                        enemies[n].attack = enemies[n].attack / 2;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                                                    }
                                                    // In area hits the stun passives last 1 turn rather
                                                    // than the passive's turns.
                                                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 5
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[5].chance) {
                                                        getSprite(n + 2).status = 1;
                                                        getSprite(n + 2).statusTurns = 1;
                                                    }
                                                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 6
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[6].chance) {
                                                        getSprite(n + 2).status = 2;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[6].turns;
                                                        getSprite(n + 2).poisonDamage = lastDamage / getSprite(n + 2).statusTurns;
                                                    }
                                                    if (activeAlly == 0 && GameCanvas.getWeaponEffect(GameCanvas.weapon) == 8
                                                            && getSprite(n + 2).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100) < GameCanvas.passiveEffects[8].chance) {
                                                        getSprite(n + 2).status = 3;
                                                        getSprite(n + 2).defenseMod = (short) enemies[n].defense;
                                                        getSprite(n + 2).attackMod = (short) enemies[n].attack;
                                                        enemies[n].attack = enemies[n].attack / 2;
                                                        getSprite(n + 2).statusTurns = GameCanvas.passiveEffects[8].turns;
                                                    }
                                                    // Each area victim gets its own spark made from
                                                    // hitSprite's id.
                                                    Sprite hit;
                                                    (hit = GameCanvas.createSprite(hitSprite.id, 0, false)).x = getSprite(n + 2).x;
                                                    hit.y = getSprite(n + 2).y - getSprite(n + 2).height / 2;
                                                    hit.active = true;
                                                    effects.add(hit);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Offensive skills on the enemies' turn: damage to enemyTarget, or to
                            // each living ally for area skills, then the skill's status chance;
                            // weaken saves the ally's stored defense and attack and halves attack.
                            switch (skill.targetSide) {
                                case 0:
                                    switch (skill.area) {
                                        case 0:
                                            {
                                                if (rollCritical(activeEnemy)) {
                                                    addFloatingText(String.valueOf(calcDamage(enemyTarget, activeEnemy, true)),
                                                            getSprite(enemyTarget).x, getSprite(enemyTarget).y, true, 2);
                                                } else {
                                                    addFloatingText(String.valueOf(calcDamage(enemyTarget, activeEnemy, false)),
                                                            getSprite(enemyTarget).x, getSprite(enemyTarget).y, true, 1);
                                                }
                                                if (skill.statusEffect <= 9 && getSprite(enemyTarget).status == 0
                                                        && GameCanvas.randomInRange(0, 1, 100)
                                                        < GameCanvas.passiveEffects[skill.statusEffect].chance) {
                                                    switch (skill.statusEffect) {
                                                        case 5:
                                                            getSprite(enemyTarget).status = 1;
                                                            getSprite(enemyTarget).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            break;
                                                        case 6:
                                                            getSprite(enemyTarget).status = 2;
                                                            getSprite(enemyTarget).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            getSprite(enemyTarget).poisonDamage =
                                                                    lastDamage / getSprite(enemyTarget).statusTurns;
                                                            break;
                                                        case 8:
                                                            getSprite(enemyTarget).status = 3;
                                                            if (enemyTarget == 0) {
                                                                getSprite(enemyTarget).defenseMod = (short) GameCanvas.hero.defense;
                                                                getSprite(enemyTarget).attackMod = (short) GameCanvas.hero.attack;
                                                                GameCanvas.hero.attack = GameCanvas.hero.attack / 2;
                                                                getSprite(enemyTarget).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                break;
                                                            }
                                                            getSprite(enemyTarget).defenseMod =
                                                                    (short) GameCanvas.getPartner().defense;
                                                            getSprite(enemyTarget).attackMod =
                                                                    (short) GameCanvas.getPartner().attack;
                                                            GameCanvas.getPartner().attack = GameCanvas.getPartner().attack / 2;
                                                            getSprite(enemyTarget).statusTurns =
                                                                    GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                                Sprite hit;
                                                (hit = hitSprite).x = getSprite(enemyTarget).x;
                                                hit.y = getSprite(enemyTarget).y - getSprite(enemyTarget).height / 2;
                                                hit.active = true;
                                                effects.add(hit);
                                                break;
                                            }
                                        case 1:
                                            for (int n = 0; n < allyCount; n++) {
                                                if (n == 0) {
                                                    if (GameCanvas.hero.hp > 0) {
                                                        if (rollCritical(activeEnemy)) {
                                                            addFloatingText(String.valueOf(calcDamage(n, activeEnemy, true)),
                                                                    getSprite(n).x, getSprite(n).y, true, 2);
                                                        } else {
                                                            addFloatingText(String.valueOf(calcDamage(n, activeEnemy, false)),
                                                                    getSprite(n).x, getSprite(n).y, true, 1);
                                                        }
                                                        if (skill.statusEffect <= 9 && getSprite(n).status == 0
                                                                && GameCanvas.randomInRange(0, 1, 100)
                                                                < GameCanvas.passiveEffects[skill.statusEffect].chance) {
                                                            switch (skill.statusEffect) {
                                                                case 5:
                                                                    getSprite(n).status = 1;
                                                                    getSprite(n).statusTurns =
                                                                            GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                    break;
                                                                case 6:
                                                                    getSprite(n).status = 2;
                                                                    getSprite(n).statusTurns =
                                                                            GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                    getSprite(n).poisonDamage =
                                                                            lastDamage / getSprite(n).statusTurns;
                                                                    break;
                                                                case 8:
                                                                    getSprite(n).status = 3;
                                                                    getSprite(n).defenseMod = (short) GameCanvas.hero.defense;
                                                                    getSprite(n).attackMod = (short) GameCanvas.hero.attack;
                                                                    GameCanvas.hero.attack = GameCanvas.hero.attack / 2;
                                                                    getSprite(n).statusTurns =
                                                                            GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                        Sprite hit;
                                                        (hit = GameCanvas.createSprite(hitSprite.id, 0, false)).x = getSprite(n).x;
                                                        hit.y = getSprite(n).y - getSprite(n).height / 2;
                                                        hit.active = true;
                                                        effects.add(hit);
                                                    }
                                                } else if (GameCanvas.getPartner().hp > 0) {
                                                    if (rollCritical(activeEnemy)) {
                                                        addFloatingText(String.valueOf(calcDamage(n, activeEnemy, true)),
                                                                getSprite(n).x, getSprite(n).y, true, 2);
                                                    } else {
                                                        addFloatingText(String.valueOf(calcDamage(n, activeEnemy, false)),
                                                                getSprite(n).x, getSprite(n).y, true, 1);
                                                    }
                                                    if (skill.statusEffect <= 9 && getSprite(n).status == 0
                                                            && GameCanvas.randomInRange(0, 1, 100)
                                                            < GameCanvas.passiveEffects[skill.statusEffect].chance) {
                                                        switch (skill.statusEffect) {
                                                            case 5:
                                                                getSprite(n).status = 1;
                                                                getSprite(n).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                break;
                                                            case 6:
                                                                getSprite(n).status = 2;
                                                                getSprite(n).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                getSprite(n).poisonDamage =
                                                                        lastDamage / getSprite(n).statusTurns;
                                                                break;
                                                            case 8:
                                                                getSprite(n).status = 3;
                                                                getSprite(n).defenseMod = (short) GameCanvas.getPartner().defense;
                                                                getSprite(n).attackMod = (short) GameCanvas.getPartner().attack;
                                                                GameCanvas.getPartner().attack = GameCanvas.getPartner().attack / 2;
                                                                getSprite(n).statusTurns =
                                                                        GameCanvas.passiveEffects[skill.statusEffect].turns;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    Sprite hit;
                                                    (hit = GameCanvas.createSprite(hitSprite.id, 0, false)).x = getSprite(n).x;
                                                    hit.y = getSprite(n).y - getSprite(n).height / 2;
                                                    hit.active = true;
                                                    effects.add(hit);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A front-layer effect has ended. With a skill: effect 92 switches the caster
                    // to its cast action (6 for the player, 3 for the partner or an enemy), and
                    // the skill's main effect applies supporting results, removes the dead and
                    // marks the action done. Without a skill, sprite 91 ends a capture throw
                    // (action 1) or an hp or mp item (actions 2 and 3). The effect is then
                    // removed.
                    if (sprite.finished) {
                        if (skill != null) {
                            if (sprite.id == 92) {
                                if (!enemyTurn) {
                                    if (activeAlly == 0) {
                                        getSprite(activeAlly).setAction(6, true);
                                    } else {
                                        getSprite(activeAlly).setAction(3, true);
                                    }
                                } else {
                                    getSprite(activeEnemy + 2).setAction(3, true);
                                }
                            } else if (sprite.id == skill.effectId) {
                                // Supporting results land when the main effect ends; offensive
                                // skills did their damage at the firing frames and only reach the
                                // cleanup below.
                                if (!enemyTurn) {
                                    switch (skill.targetSide) {
                                        case 1:
                                            switch (skill.area) {
                                                case 0:
                                                    // Defense buff: power percent of stored defense,
                                                    // kept in defenseMod for expiry: defense 80 with
                                                    // power 25 adds 20. A unit already buffed keeps its
                                                    // bonus and only gets its 3 turns renewed.
                                                    addFloatingText(String.valueOf(getDefense(allyTarget) * skill.power / 100),
                                                            getSprite(allyTarget).x, getSprite(allyTarget).y, true, 1);
                                                    if (getSprite(allyTarget).status != 4) {
                                                        if (allyTarget == 0) {
                                                            getSprite(allyTarget).defenseMod =
                                                                    (short) (GameCanvas.hero.defense * skill.power / 100);
                                                            GameCanvas.hero.defense = GameCanvas.hero.defense
                                                                    + getSprite(allyTarget).defenseMod;
                                                        } else {
                                                            getSprite(allyTarget).defenseMod =
                                                                    (short) (GameCanvas.getPartner().defense * skill.power / 100);
                                                            GameCanvas.getPartner().defense = GameCanvas.getPartner().defense
                                                                    + getSprite(allyTarget).defenseMod;
                                                        }
                                                    }
                                                    getSprite(allyTarget).status = 4;
                                                    getSprite(allyTarget).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < allyCount; n++) {
                                                        if (n == 0) {
                                                            if (GameCanvas.hero.hp > 0) {
                                                                addFloatingText(String.valueOf(GameCanvas.hero.defense
                                                                        * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                        true, 1);
                                                                if (getSprite(n).status != 4) {
                                                                    getSprite(n).defenseMod =
                                                                            (short) (GameCanvas.hero.defense * skill.power / 100);
                                                                    GameCanvas.hero.defense = GameCanvas.hero.defense
                                                                            + getSprite(n).defenseMod;
                                                                }
                                                                getSprite(n).status = 4;
                                                                getSprite(n).statusTurns = 3;
                                                            }
                                                        } else if (GameCanvas.getPartner().hp > 0) {
                                                            addFloatingText(String.valueOf(GameCanvas.getPartner().defense
                                                                    * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                    true, 1);
                                                            if (getSprite(n).status != 4) {
                                                                getSprite(n).defenseMod =
                                                                        (short) (GameCanvas.getPartner().defense * skill.power / 100);
                                                                GameCanvas.getPartner().defense = GameCanvas.getPartner().defense
                                                                        + getSprite(n).defenseMod;
                                                            }
                                                            getSprite(n).status = 4;
                                                            getSprite(n).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (skill.area) {
                                                case 0:
                                                    // Heal: power percent of max hp through changeHp, so
                                                    // a dead ally is not healed: max 300 with power 30
                                                    // heals 90.
                                                    addFloatingText(String.valueOf(getMaxHp(allyTarget) * skill.power / 100),
                                                            getSprite(allyTarget).x, getSprite(allyTarget).y, true, 1);
                                                    changeHp(allyTarget, getMaxHp(allyTarget) * skill.power / 100);
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < allyCount; n++) {
                                                        if (n == 0) {
                                                            if (GameCanvas.hero.hp > 0) {
                                                                addFloatingText(String.valueOf(GameCanvas.hero.maxHp
                                                                        * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                        true, 1);
                                                                GameCanvas.hero.changeHp(GameCanvas.hero.maxHp * skill.power / 100);
                                                            }
                                                        } else if (GameCanvas.getPartner().hp > 0) {
                                                            addFloatingText(String.valueOf(GameCanvas.getPartner().maxHp
                                                                    * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                    true, 1);
                                                            GameCanvas.getPartner().changeHp(GameCanvas.getPartner().maxHp
                                                                    * skill.power / 100);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (skill.area) {
                                                case 0:
                                                    // Cure: statuses below 4 (stun, poison, weaken) are
                                                    // cleared, while buffs stay.
                                                    if (getSprite(allyTarget).status < 4) {
                                                        getSprite(allyTarget).status = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < allyCount; n++) {
                                                        if (n == 0) {
                                                            if (GameCanvas.hero.hp > 0 && getSprite(n).status < 4) {
                                                                getSprite(n).status = 0;
                                                            }
                                                        } else if (GameCanvas.getPartner().hp > 0 && getSprite(n).status < 4) {
                                                            getSprite(n).status = 0;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (skill.area) {
                                                case 0:
                                                    // Attack buff: the defense buff's rules applied to
                                                    // attack, with status 5.
                                                    addFloatingText(String.valueOf(getAttack(allyTarget) * skill.power / 100),
                                                            getSprite(allyTarget).x, getSprite(allyTarget).y, true, 1);
                                                    if (getSprite(allyTarget).status != 5) {
                                                        if (allyTarget == 0) {
                                                            getSprite(allyTarget).attackMod =
                                                                    (short) (GameCanvas.hero.attack * skill.power / 100);
                                                            GameCanvas.hero.attack = GameCanvas.hero.attack
                                                                    + getSprite(allyTarget).attackMod;
                                                        } else {
                                                            getSprite(allyTarget).attackMod =
                                                                    (short) (GameCanvas.getPartner().attack * skill.power / 100);
                                                            GameCanvas.getPartner().attack = GameCanvas.getPartner().attack
                                                                    + getSprite(allyTarget).attackMod;
                                                        }
                                                    }
                                                    getSprite(allyTarget).status = 5;
                                                    getSprite(allyTarget).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < allyCount; n++) {
                                                        if (n == 0) {
                                                            if (GameCanvas.hero.hp > 0) {
                                                                addFloatingText(String.valueOf(GameCanvas.hero.attack
                                                                        * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                        true, 1);
                                                                if (getSprite(n).status != 5) {
                                                                    getSprite(n).attackMod =
                                                                            (short) (GameCanvas.hero.attack * skill.power / 100);
                                                                    GameCanvas.hero.attack = GameCanvas.hero.attack
                                                                            + getSprite(n).attackMod;
                                                                }
                                                                getSprite(n).status = 5;
                                                                getSprite(n).statusTurns = 3;
                                                            }
                                                        } else if (GameCanvas.getPartner().hp > 0) {
                                                            addFloatingText(String.valueOf(GameCanvas.getPartner().attack
                                                                    * skill.power / 100), getSprite(n).x, getSprite(n).y,
                                                                    true, 1);
                                                            if (getSprite(n).status != 5) {
                                                                getSprite(n).attackMod =
                                                                        (short) (GameCanvas.getPartner().attack * skill.power / 100);
                                                                GameCanvas.getPartner().attack = GameCanvas.getPartner().attack
                                                                        + getSprite(n).attackMod;
                                                            }
                                                            getSprite(n).status = 5;
                                                            getSprite(n).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // Enemy-side support applies to the acting enemy or every
                                    // living enemy with the same rules as the ally side.
                                    switch (skill.targetSide) {
                                        case 1:
                                            switch (skill.area) {
                                                case 0:
                                                    addFloatingText(String.valueOf(enemies[activeEnemy].defense
                                                            * skill.power / 100), getSprite(activeEnemy + 2).x,
                                                            getSprite(activeEnemy + 2).y, true, 1);
                                                    if (getSprite(activeEnemy + 2).status != 4) {
                                                        getSprite(activeEnemy + 2).defenseMod =
                                                                (short) (enemies[activeEnemy].defense * skill.power / 100);
                                                        enemies[activeEnemy].defense = enemies[activeEnemy].defense
                                                                + getSprite(activeEnemy + 2).defenseMod;
                                                    }
                                                    getSprite(activeEnemy + 2).status = 4;
                                                    getSprite(activeEnemy + 2).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < enemies.length; n++) {
                                                        if (enemies[n].hp > 0) {
                                                            addFloatingText(String.valueOf(enemies[n].defense
                                                                    * skill.power / 100), getSprite(n + 2).x,
                                                                    getSprite(n + 2).y, true, 1);
                                                            if (getSprite(n + 2).status != 4) {
                                                                getSprite(n + 2).defenseMod =
                                                                        (short) (enemies[n].defense * skill.power / 100);
                                                                enemies[n].defense = enemies[n].defense
                                                                        + getSprite(n + 2).defenseMod;
                                                            }
                                                            getSprite(n + 2).status = 4;
                                                            getSprite(n + 2).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            switch (skill.area) {
                                                case 0:
                                                    addFloatingText(String.valueOf(enemies[activeEnemy].maxHp
                                                            * skill.power / 100), getSprite(activeEnemy + 2).x,
                                                            getSprite(activeEnemy + 2).y, true, 1);
                                                    enemies[activeEnemy].changeHp(enemies[activeEnemy].maxHp
                                                            * skill.power / 100);
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < enemies.length; n++) {
                                                        if (enemies[n].hp > 0) {
                                                            addFloatingText(String.valueOf(enemies[n].maxHp
                                                                    * skill.power / 100), getSprite(n + 2).x,
                                                                    getSprite(n + 2).y, true, 1);
                                                            enemies[n].changeHp(enemies[n].maxHp * skill.power / 100);
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            switch (skill.area) {
                                                case 0:
                                                    if (getSprite(activeEnemy + 2).status < 4) {
                                                        getSprite(activeEnemy + 2).status = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < enemies.length; n++) {
                                                        if (enemies[n].hp > 0 && getSprite(n + 2).status < 4) {
                                                            getSprite(n + 2).status = 0;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            switch (skill.area) {
                                                case 0:
                                                    addFloatingText(String.valueOf(enemies[activeEnemy].attack
                                                            * skill.power / 100), getSprite(activeEnemy + 2).x,
                                                            getSprite(activeEnemy + 2).y, true, 1);
                                                    if (getSprite(activeEnemy + 2).status != 5) {
                                                        getSprite(activeEnemy + 2).attackMod =
                                                                (short) (enemies[activeEnemy].attack * skill.power / 100);
                                                        enemies[activeEnemy].attack = enemies[activeEnemy].attack
                                                                + getSprite(activeEnemy + 2).attackMod;
                                                    }
                                                    getSprite(activeEnemy + 2).status = 5;
                                                    getSprite(activeEnemy + 2).statusTurns = 3;
                                                    break;
                                                case 1:
                                                    for (int n = 0; n < enemies.length; n++) {
                                                        if (enemies[n].hp > 0) {
                                                            addFloatingText(String.valueOf(enemies[n].attack
                                                                    * skill.power / 100), getSprite(n + 2).x,
                                                                    getSprite(n + 2).y, true, 1);
                                                            if (getSprite(n + 2).status != 5) {
                                                                getSprite(n + 2).attackMod =
                                                                        (short) (enemies[n].attack * skill.power / 100);
                                                                enemies[n].attack = enemies[n].attack
                                                                        + getSprite(n + 2).attackMod;
                                                            }
                                                            getSprite(n + 2).status = 5;
                                                            getSprite(n + 2).statusTurns = 3;
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Cleanup: on the allies' turn every dead enemy is removed with
                                // retargeting and the caster returns; on the enemies' turn fallen
                                // allies are removed and the enemy returns. The acted flag then
                                // starts the wait before the next turn.
                                if (!enemyTurn) {
                                    for (int n = 0; n < enemies.length; n++) {
                                        if (enemies[n].hp <= 0) {
                                            removeUnit(n + 2);
                                            nextTarget();
                                        }
                                    }
                                    getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                                    getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                                    allyActed = true;
                                } else {
                                    for (int n = 0; n < allyCount; n++) {
                                        if (n == 0) {
                                            if (GameCanvas.hero.hp <= 0) {
                                                removeUnit(n);
                                            }
                                        } else if (GameCanvas.getPartner().hp <= 0) {
                                            GameCanvas.partnerIndex = -1;
                                            clearStatus(1);
                                            fallenPartner = GameCanvas.getPartner();
                                            GameCanvas.getPartner().active = false;
                                            removeUnit(n);
                                        }
                                    }
                                    getSprite(activeEnemy + 2).x = GameConstants.enemyX[enemyCount - 1][activeEnemy];
                                    getSprite(activeEnemy + 2).y = GameConstants.enemyY[enemyCount - 1][activeEnemy];
                                    enemyActed = true;
                                }
                            }
                        } else if (sprite.id == 91) {
                            // Capture roll. Both rates come from the selected item's scripts,
                            // raised by 20 or 40 for purchase level 1 or 2 of entry 8. The chance
                            // is the larger of the base rate and the bonus rate minus the target's
                            // level: base 30, bonus 60, level 20 gives 40. Success marks the enemy
                            // captured at 0 hp, removes it, adds it as a pet of its id and level,
                            // and retargets.
                            if (sprite.getAction() == 1) {
                                try {
                                    int catchRate = GameCanvas.evaluateScript((Goods) GameCanvas.displayList.get(GameCanvas.cursor),
                                            4, ((Goods) GameCanvas.displayList.get(GameCanvas.cursor)).successRate);
                                    int catchBonus = GameCanvas.evaluateScript((Goods) GameCanvas.displayList.get(GameCanvas.cursor),
                                            4, ((Goods) GameCanvas.displayList.get(GameCanvas.cursor)).catchBonus);
                                    if (GameCanvas.purchases[8] == 1) {
                                        catchRate += 20;
                                        catchBonus += 20;
                                    } else if (GameCanvas.purchases[8] == 2) {
                                        catchRate += 40;
                                        catchBonus += 40;
                                    }
                                    if (catchBonus - enemies[targetEnemy].level > catchRate) {
                                        if (GameCanvas.randomInRange(0, 1, 100) <= catchBonus - enemies[targetEnemy].level) {
                                            enemies[targetEnemy].hp = 0;
                                            enemies[targetEnemy].captured = true;
                                            removeUnit(targetEnemy + 2);
                                            GameCanvas.addPet(enemyIds[targetEnemy], true, enemyLevels[targetEnemy]);
                                            nextTarget();
                                        } else {
                                            GameCanvas.showMessage("捕捉失败");
                                        }
                                    } else if (GameCanvas.randomInRange(0, 1, 100) <= catchRate) {
                                        enemies[targetEnemy].hp = 0;
                                        enemies[targetEnemy].captured = true;
                                        removeUnit(targetEnemy + 2);
                                        GameCanvas.addPet(enemyIds[targetEnemy], true, enemyLevels[targetEnemy]);
                                        nextTarget();
                                    } else {
                                        GameCanvas.showMessage("捕捉失败");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Hit or miss, the thrower returns and the turn is spent.
                                getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                                getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                                allyActed = true;
                            } else if (sprite.getAction() == 2) {
                                addFloatingText(String.valueOf(usedItem.hpRestore), getSprite(allyTarget).x,
                                        getSprite(allyTarget).y, true, 1);
                                changeHp(allyTarget, usedItem.hpRestore);
                                getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                                getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                                allyActed = true;
                            } else if (sprite.getAction() == 3) {
                                // MP item: changeMp shows the gain itself.
                                changeMp(allyTarget, usedItem.mpRestore);
                                getSprite(activeAlly).x = GameConstants.allyX[activeAlly][activeAlly];
                                getSprite(activeAlly).y = GameConstants.allyY[activeAlly][activeAlly];
                                allyActed = true;
                            }
                        }
                        sprite.active = false;
                        effects.remove(sprite);
                    }
                }
            }
            for (int idx = 0; idx < floatingTexts.size; idx++) {
                ((FloatingText) floatingTexts.get(idx)).draw(graphics);
            }
        } else if (state == 0) {
            // Command menu, drawn only while both sides have units; the hint follows the cursor
            // and the instant-win hint carries the current price.
            if (countEnemies() != 0 && countAllies() != 0) {
                drawCommandMenu(graphics, GameCanvas.cameraX + 100, GameCanvas.cameraY + 125);
                if (activeAlly == 0) {
                    if (menuCursor == 0) {
                        showMessage(ALLY_HINTS[menuCursor] + String.valueOf(20 * enemies[0].level * costMultiplier));
                    } else {
                        showMessage(ALLY_HINTS[menuCursor]);
                    }
                } else if (partnerCursor == 0) {
                    showMessage(PARTNER_HINTS[partnerCursor] + String.valueOf(20 * enemies[0].level * costMultiplier));
                } else {
                    showMessage(PARTNER_HINTS[partnerCursor]);
                }
            }
            // The end of the fight is rechecked every 31 frames in the menu.
            idleFrames++;
            if (idleFrames > 30) {
                checkBattleEnd();
                idleFrames = 0;
            }
            for (int idx = 0; idx < floatingTexts.size; idx++) {
                ((FloatingText) floatingTexts.get(idx)).draw(graphics);
            }
        } else if (state == 8 && !GameCanvas.messageActive) {
            showMessage(" ");
            GameCanvas.drawPanel(graphics, 40, 16, 240, 168, 12893869, 0, 15);
            if (battleResult == 3) {
                GameCanvas.drawOutlinedString(graphics, "战斗失败", (320 - GameCanvas.font.stringWidth("战斗失败")) / 2, 26);
                drawResults(graphics, 72, 26);
                GameCanvas.drawOutlinedString(graphics, "按确认键继续", (320 - GameCanvas.font.stringWidth("按确认键继续")) / 2,
                        174 - GameCanvas.lineHeight);
            } else if (battleResult == 2) {
                GameCanvas.drawOutlinedString(graphics, "战斗胜利", (320 - GameCanvas.font.stringWidth("战斗胜利")) / 2, 26);
                drawResults(graphics, 72, 26);
                GameCanvas.drawOutlinedString(graphics, "按确认键继续", (320 - GameCanvas.font.stringWidth("按确认键继续")) / 2,
                        174 - GameCanvas.lineHeight);
            }
        }
        if (state == 14) {
            drawDialog(graphics);
        }
        // Revive prompt; the trial lines only appear when revival is free, with purchases[1] at 0.
        if (state == 15 && !GameCanvas.messageActive) {
            showMessage(" ");
            GameCanvas.drawPanel(graphics, 40, 16, 240, 168, 12893869, 0, 15);
            GameCanvas.drawOutlinedString(graphics, "战斗失败", (320 - GameCanvas.font.stringWidth("战斗失败")) / 2, 26);
            GameCanvas.drawOutlinedString(graphics, "是否原地复活？", (320 - GameCanvas.font.stringWidth("是否原地复活？")) / 2, 56);
            if (GameCanvas.purchases[1] == 0) {
                for (int idx = 0; idx < GameConstants.trialLabels.length; idx++) {
                    graphics.setColor(16711680);
                    graphics.drawString(GameConstants.trialLabels[idx],
                            (320 - GameCanvas.font.stringWidth(GameConstants.trialLabels[idx])) / 2,
                            56 + (idx + 1) * GameCanvas.lineHeight, 0);
                }
            }
            GameCanvas.drawOkButton(graphics, 45, 170);
            GameCanvas.drawBackButton(graphics, 277, 170);
        }
        // Instant-win confirmation: popup lines plus one extra line of height for the buttons.
        if (confirmOpen) {
            int height = GameCanvas.lineHeight * (GameCanvas.popupLines.length + 1) + 10;
            int top = 120 - height / 2;
            GameCanvas.drawFrame(graphics, null, 0, top, 320, height, 15393994, 16711552);
            for (int idx = 0; idx < GameCanvas.popupLines.length; idx++) {
                int x = 320 - GameCanvas.font.stringWidth(GameCanvas.popupLines[idx]) >> 1;
                GameCanvas.drawOutlinedString(graphics, GameCanvas.popupLines[idx], x, top + 5 + idx * GameCanvas.lineHeight);
            }
            GameCanvas.drawOkButton(graphics, 2, top + height - 3);
            GameCanvas.drawBackButton(graphics, 320, top + height - 2);
        }
    }

    private static void drawCaptureItems(Graphics graphics) {
        GameCanvas.getInstance().drawInventory(graphics, 176);
    }

    private static void drawPetMenu(Graphics graphics) {
        GameCanvas.getInstance().drawPetList(graphics, 176, GameCanvas.pets);
    }

    private static void drawMountMenu(Graphics graphics) {
        GameCanvas.getInstance().drawMountList(graphics, 176);
    }

    /**
     * Draws the skill list panel for the given list: names and mp costs in rows 20 pixels apart,
     * the highlighted row, a scroll bar and the wrapped description of the skill under the cursor.
     * The list clip holds five rows.
     */
    private void drawSkillList(Graphics graphics, StatusList skillList) {
        GameCanvas.drawPanel(graphics, 72, 16, 176, 208, 12893869, 0, 10);
        graphics.setColor(10723207);
        graphics.fillRect(82, 31, 90, 115);
        graphics.fillRect(175, 31, 50, 115);
        graphics.fillRect(82, 151, 150, 60);
        GameCanvas.drawSmallText(graphics, "名称", 112, 31, 1);
        GameCanvas.drawSmallText(graphics, "消耗", 187, 31, 1);
        graphics.setClip(72, 46, 320, 95);
        for (int idx = 0; idx < skillList.size; idx++) {
            Skill entry = (Skill) skillList.get(idx);
            if (idx == skillCursor) {
                if (skillCursor < 5) {
                    graphics.setColor(14604995);
                    graphics.fillRect(82, 46 + skillCursor * 20, 80, 15);
                    graphics.fillRect(182, 46 + skillCursor * 20, 40, 15);
                } else {
                    graphics.setColor(14604995);
                    graphics.fillRect(82, 126, 80, 15);
                    graphics.fillRect(182, 126, 40, 15);
                }
            }
            // the list scrolls once the cursor passes the fifth row
            if (skillCursor < 5) {
                GameCanvas.drawSmallText(graphics, entry.name, 82, 48 + idx * 20, 13);
                GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(113), String.valueOf(entry.mpCost), "0123456789", 187,
                        48 + idx * 20, 7, 10, 0, 0, String.valueOf(entry.mpCost).length());
            } else {
                // Example: cursor 7 shifts rows up by 60, putting row 7 at y 128, the fifth row,
                // where the highlight is drawn.
                GameCanvas.drawSmallText(graphics, entry.name, 82, 48 + idx * 20 - (skillCursor - 4) * 20, 13);
                GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(113), String.valueOf(entry.mpCost), "0123456789", 187,
                        48 + idx * 20 - (skillCursor - 4) * 20, 7, 10, 0, 0, String.valueOf(entry.mpCost).length());
            }
        }
        graphics.setClip(0, 0, 320, 240);
        GameCanvas.drawScrollBar(graphics, 227, 31, 3, 110);
        graphics.setColor(5520157);
        // Thumb at 41 + cursor * 95 / size and 95 / size tall: with 10 skills and cursor 3 it sits
        // at 69, 9 pixels tall.
        graphics.fillRect(228, 41 + skillCursor * 95 / skillList.size, 7, 95 / skillList.size);
        graphics.setClip(82, 151, 150, 60);
        if (!skillList.isEmpty()) {
            GameCanvas.panels[0].drawWrappedText(graphics, ((Skill) skillList.get(skillCursor)).description, 87, 151,
                    GameCanvas.font, 140, 60 / GameCanvas.lineHeight);
        }
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Back to a fresh command menu: both cursors on 1, the menu animation restarting from 0, state
     * 0.
     */
    private void resetMenu() {
        menuCursor = 1;
        partnerCursor = 1;
        menuAnim = 0;
        state = 0;
    }

    /**
     * Draws the acting ally's command buttons around (x, y). Each button is frame 0 (selected) or
     * 1 of image 71, with its icon from image 45 or 22 once menuAnim reaches 5. Offsets grow with
     * menuAnim; at 5 the player's entries 0 and 6 sit 50 pixels above and below, 2 and 5 25
     * pixels, and 3 and 4 50 pixels to the sides. Icons are 119 / 7, 17 pixels, tall for both
     * allies.
     */
    private void drawCommandMenu(Graphics graphics, int x, int y) {
        if (activeAlly == 0) {
            int[] itemX = new int[allyMenuLabels.length];
            int[] itemY = new int[allyMenuLabels.length];
            for (int idx = 0; idx < allyMenuLabels.length; idx++) {
                // buttons slide out from the centre while menuAnim grows to 5
                switch (idx) {
                    case 0:
                        itemX[idx] = x;
                        itemY[idx] = y - menuAnim * 10;
                        break;
                    case 1:
                        itemX[idx] = x;
                        itemY[idx] = y;
                        break;
                    case 2:
                        itemX[idx] = x;
                        itemY[idx] = y - menuAnim * 5;
                        break;
                    case 3:
                        itemX[idx] = x - menuAnim * 10;
                        itemY[idx] = y;
                        break;
                    case 4:
                        itemX[idx] = x + menuAnim * 10;
                        itemY[idx] = y;
                        break;
                    case 5:
                        itemX[idx] = x;
                        itemY[idx] = y + menuAnim * 5;
                        break;
                    case 6:
                        itemX[idx] = x;
                        itemY[idx] = y + menuAnim * 10;
                        break;
                    default:
                        break;
                }
                if (menuCursor == idx) {
                    GameCanvas.drawSpriteFrame(graphics, 0, GameCanvas.getCachedImage(71), itemX[idx], itemY[idx], 0, 0, 46, 22);
                    if (menuAnim == 5) {
                        GameCanvas.drawSpriteFrame(graphics, menuCursor, GameCanvas.getCachedImage(45), itemX[idx] + 5, itemY[idx] + 2, 0, 0,
                                34, 119 / allyMenuLabels.length);
                    }
                } else {
                    GameCanvas.drawSpriteFrame(graphics, 1, GameCanvas.getCachedImage(71), itemX[idx], itemY[idx], 0, 0, 46, 22);
                    if (menuAnim == 5) {
                        GameCanvas.drawSpriteFrame(graphics, idx, GameCanvas.getCachedImage(22), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                119 / allyMenuLabels.length);
                    }
                }
            }
            if (menuAnim < 5) {
                menuAnim++;
                return;
            }
        } else if (activeAlly == 1) {
            // The partner's four buttons form a column: at full opening 25 above, centre, 25 and
            // 50 below.
            int[] itemX = new int[partnerMenuLabels.length];
            int[] itemY = new int[partnerMenuLabels.length];
            for (int idx = 0; idx < partnerMenuLabels.length; idx++) {
                switch (idx) {
                    case 0:
                        itemX[idx] = x;
                        itemY[idx] = y - menuAnim * 5;
                        break;
                    case 1:
                        itemX[idx] = x;
                        itemY[idx] = y;
                        break;
                    case 2:
                        itemX[idx] = x;
                        itemY[idx] = y + menuAnim * 5;
                        break;
                    case 3:
                        itemX[idx] = x;
                        itemY[idx] = y + menuAnim * 10;
                        break;
                    default:
                        break;
                }
                if (partnerCursor == idx) {
                    GameCanvas.drawSpriteFrame(graphics, 0, GameCanvas.getCachedImage(71), itemX[idx], itemY[idx], 0, 0, 46, 22);
                    if (menuAnim == 5) {
                        if (partnerCursor == 0) {
                            GameCanvas.drawSpriteFrame(graphics, 0, GameCanvas.getCachedImage(45), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (partnerCursor == 1) {
                            GameCanvas.drawSpriteFrame(graphics, 1, GameCanvas.getCachedImage(45), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (partnerCursor == 2) {
                            GameCanvas.drawSpriteFrame(graphics, 5, GameCanvas.getCachedImage(45), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (partnerCursor == 3) {
                            GameCanvas.drawSpriteFrame(graphics, 6, GameCanvas.getCachedImage(45), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        }
                    }
                } else {
                    GameCanvas.drawSpriteFrame(graphics, 1, GameCanvas.getCachedImage(71), itemX[idx], itemY[idx], 0, 0, 46, 22);
                    if (menuAnim == 5) {
                        if (idx == 0) {
                            GameCanvas.drawSpriteFrame(graphics, 0, GameCanvas.getCachedImage(22), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (idx == 1) {
                            GameCanvas.drawSpriteFrame(graphics, 1, GameCanvas.getCachedImage(22), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (idx == 2) {
                            GameCanvas.drawSpriteFrame(graphics, 5, GameCanvas.getCachedImage(22), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        } else if (idx == 3) {
                            GameCanvas.drawSpriteFrame(graphics, 6, GameCanvas.getCachedImage(22), itemX[idx] + 5, itemY[idx] + 2, 0, 0, 34,
                                    119 / allyMenuLabels.length);
                        }
                    }
                }
            }
            if (menuAnim < 5) {
                menuAnim++;
            }
        }
    }

    /**
     * Draws the player's panel and, when a slot 1 sprite exists, the partner's 95 pixels to the
     * right. Bars scale to 50 pixels for hp and 40 for mp: 75 of 300 hp fills 12 pixels. Image 114
     * marks the acting ally.
     */
    private void drawStatusBars(Graphics graphics) {
        graphics.drawImage(GameCanvas.getCachedImage(10), 0, 174, 0);
        graphics.drawImage(GameCanvas.getCachedImage(89), GameCanvas.cameraX + 0, 171, 0);
        GameCanvas.drawSmallText(graphics, "生命", GameCanvas.cameraX + 58, 210, 2);
        GameCanvas.drawSmallText(graphics, "魔力", GameCanvas.cameraX + 58, 225, 10);
        graphics.setColor(6184542);
        graphics.fillRect(GameCanvas.cameraX + 90, 214, 50, 6);
        graphics.fillRect(GameCanvas.cameraX + 90, 229, 40, 6);
        graphics.setColor(0);
        graphics.drawRect(GameCanvas.cameraX + 90, 214, 50, 6);
        graphics.setColor(16711937);
        graphics.fillRect(GameCanvas.cameraX + 90, 214, GameCanvas.hero.hp * 50 / GameCanvas.hero.maxHp, 6);
        graphics.setColor(0);
        graphics.drawRect(GameCanvas.cameraX + 90, 229, 40, 6);
        graphics.setColor(37119);
        graphics.fillRect(GameCanvas.cameraX + 90, 229, GameCanvas.hero.mana * 40 / GameCanvas.hero.maxMana, 6);
        GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(8),
                String.valueOf(GameCanvas.hero.hp) + "/" + String.valueOf(GameCanvas.hero.maxHp), "0123456789/+",
                GameCanvas.cameraX + 90, 210, 6, 9, 0, 0,
                (String.valueOf(GameCanvas.hero.hp) + "/" + String.valueOf(GameCanvas.hero.maxHp)).length());
        GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(8),
                String.valueOf(GameCanvas.hero.mana) + "/" + String.valueOf(GameCanvas.hero.maxMana), "0123456789/+",
                GameCanvas.cameraX + 90, 225, 6, 9, 0, 0,
                (String.valueOf(GameCanvas.hero.mana) + "/" + String.valueOf(GameCanvas.hero.maxMana)).length());
        GameCanvas.drawLargeText(graphics, "狼牙", GameCanvas.cameraX + 90, 188, 13);
        if (activeAlly == 0) {
            graphics.drawImage(GameCanvas.getCachedImage(114), GameCanvas.cameraX + 75, 185, 0);
        }
        if (getSprite(1) != null) {
            GameCanvas.drawSmallText(graphics, "生命", GameCanvas.cameraX + 58 + 95, 210, 2);
            GameCanvas.drawSmallText(graphics, "魔力", GameCanvas.cameraX + 58 + 95, 225, 10);
            graphics.setColor(6184542);
            graphics.fillRect(GameCanvas.cameraX + 185, 214, 50, 6);
            graphics.fillRect(GameCanvas.cameraX + 185, 229, 40, 6);
            graphics.setColor(0);
            graphics.drawRect(GameCanvas.cameraX + 185, 214, 50, 6);
            graphics.setColor(16711937);
            graphics.fillRect(GameCanvas.cameraX + 185, 214, GameCanvas.getPartner().hp * 50 / GameCanvas.getPartner().maxHp, 6);
            graphics.setColor(0);
            graphics.drawRect(GameCanvas.cameraX + 185, 229, 40, 6);
            graphics.setColor(37119);
            graphics.fillRect(GameCanvas.cameraX + 185, 229, GameCanvas.getPartner().mp * 40 / GameCanvas.getPartner().maxMp, 6);
            GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(8),
                    String.valueOf(GameCanvas.getPartner().hp) + "/" + String.valueOf(GameCanvas.getPartner().maxHp),
                    "0123456789/+", GameCanvas.cameraX + 185, 210, 6, 9, 0, 0,
                    (String.valueOf(GameCanvas.getPartner().hp) + "/" + String.valueOf(GameCanvas.getPartner().maxHp)).length());
            GameCanvas.drawNumber(graphics, GameCanvas.getCachedImage(8),
                    String.valueOf(GameCanvas.getPartner().mp) + "/" + String.valueOf(GameCanvas.getPartner().maxMp),
                    "0123456789/+", GameCanvas.cameraX + 185, 225, 6, 9, 0, 0,
                    (String.valueOf(GameCanvas.getPartner().mp) + "/" + String.valueOf(GameCanvas.getPartner().maxMp)).length());
            GameCanvas.drawLargeText(graphics, GameCanvas.getPartner().name, GameCanvas.cameraX + 180, 188, 13);
            if (activeAlly == 1) {
                graphics.drawImage(GameCanvas.getCachedImage(114), GameCanvas.cameraX + 178, 185, 0);
            }
        }
    }

    /**
     * Queues a floating number 5 pixels left of and 45 above the point, lifted 5 more for each
     * number already showing so they stack: with two showing it starts 55 up. The newest goes to
     * index 0.
     */
    private void addFloatingText(String text, int x, int y, boolean animated, int style) {
        FloatingText floating = new FloatingText(this, text, x - 5, y - 45 - floatingTexts.size * 5, animated, style);
        if (floatingTexts.isEmpty()) {
            floatingTexts.add(floating);
            return;
        }
        floatingTexts.insert(floating, 0);
    }

    /**
     * Draws result page resultPage with 30 pixel line spacing: 2 lists drops then gold, 3
     * level-ups on fixed rows for player, partner and mount, 4 experience lines. Page 1 draws
     * nothing here.
     */
    private void drawResults(Graphics graphics, int x, int y) {
        graphics.setColor(0);
        int left = x + 5;
        int top = y + 23;
        switch (resultPage) {
            case 2:
                {
                    int line = 0;
                    for (int idx = 0; idx < droppedItems.length; idx++) {
                        if (droppedItems[idx] != null) {
                            GameCanvas.drawOutlinedString(graphics, "获得", left, top + line * 30);
                            GameCanvas.drawOutlinedString(graphics, droppedItems[idx].name, left + GameCanvas.font.stringWidth("获得"),
                                    top + line * 30);
                            line++;
                        }
                    }
                    for (int idx = 0; idx < droppedEquips.length; idx++) {
                        if (droppedEquips[idx] != null) {
                            GameCanvas.drawOutlinedString(graphics, "获得", left, top + line * 30);
                            GameCanvas.drawOutlinedString(graphics, droppedEquips[idx].name, left + GameCanvas.font.stringWidth("获得"),
                                    top + line * 30);
                            line++;
                        }
                    }
                    GameCanvas.drawOutlinedString(graphics, "金钱", left, top + line * 30);
                    GameCanvas.drawOutlinedString(graphics, "" + goldGained, left + GameCanvas.font.stringWidth("金钱"), top + line * 30);
                    return;
                }
            case 3:
                if (GameCanvas.hero != null && GameCanvas.hero.hp > 0 && leveledUp[0]) {
                    GameCanvas.drawOutlinedString(graphics, GameCanvas.hero.name + "升级到" + GameCanvas.hero.level, left, top + 0);
                }
                if (GameCanvas.getPartner() != null && leveledUp[1]) {
                    GameCanvas.drawOutlinedString(graphics, GameCanvas.getPartner().name + "升级到" + GameCanvas.getPartner().level, left,
                            top + 30);
                }
                if (GameCanvas.findEquippedMount() != null && leveledUp[2]) {
                    GameCanvas.drawOutlinedString(graphics, GameCanvas.findEquippedMount().name + "升级到" + GameCanvas.findEquippedMount().level, left,
                            top + 60);
                }
                break;
            case 4:
                if (GameCanvas.hero != null && GameCanvas.hero.hp > 0) {
                    if (GameCanvas.hero.level < 99) {
                        // The amount shown is recomputed with calcExp, the same value expGained
                        // received.
                        GameCanvas.drawOutlinedString(graphics, GameCanvas.hero.name + "：+" + calcExp() + "经验", left, top + 0);
                    } else {
                        GameCanvas.drawOutlinedString(graphics, GameCanvas.hero.name + "已到达最大等级", left, top + 0);
                    }
                }
                if (GameCanvas.getPartner() != null && !skipPartnerExp) {
                    if (GameCanvas.getPartner().level < 99) {
                        GameCanvas.drawOutlinedString(graphics, GameCanvas.getPartner().name + "：+" + calcExp() + "经验", left, top + 30);
                    } else {
                        GameCanvas.drawOutlinedString(graphics, GameCanvas.getPartner().name + "已到达最大等级", left, top + 30);
                    }
                }
                if (GameCanvas.findEquippedMount() != null && GameCanvas.hero.hp > 0) {
                    if (GameCanvas.findEquippedMount().level < 5) {
                        if (GameCanvas.purchases[4] == 1) {
                            GameCanvas.drawOutlinedString(graphics, GameCanvas.findEquippedMount().name + "：+" + (enemyCount * 2) + "经验",
                                    left, top + 60);
                            return;
                        }
                        GameCanvas.drawOutlinedString(graphics, GameCanvas.findEquippedMount().name + "：+" + enemyCount + "经验", left,
                                top + 60);
                        return;
                    }
                    GameCanvas.drawOutlinedString(graphics, GameCanvas.findEquippedMount().name + "已到达最大等级", left, top + 60);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Experience per member: each enemy gives level / 2 + 5, any enemy id of 32 or more multiplies
     * the total by 10 once, and purchase 4 doubles it. Example: levels 10 and 7 give 10 + 8 = 18,
     * then 180 with such an enemy and 360 with the purchase.
     */
    private int calcExp() {
        int total = 0;
        int hasBoss = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            total += enemyLevels[idx] / 2 + 5;
            if (enemyIds[idx] >= 32) {
                hasBoss = 1;
            }
        }
        if (hasBoss != 0) {
            total *= 10;
        }
        if (GameCanvas.purchases[4] == 1) {
            total *= 2;
        }
        return total;
    }

    /**
     * Result keys. Page 0 becomes 4 at once. On confirm, page 4 rolls drops and gold and goes to
     * 2; page 2 goes to 3 if anyone levelled, else leaves; pages 1 and 3 leave. Defeat page 1
     * leaves with destination 13, or with 10 and 1 hp in type 2 fights; the other pages leave with
     * 10.
     */
    private void updateResults() {
        if (resultPage == 0) {
            resultPage = 4;
            return;
        }
        if (GameCanvas.isKeyPressed(176)) {
            switch (resultPage) {
                case 1:
                    if (battleType == 2) {
                        if (GameCanvas.hero != null && GameCanvas.hero.hp <= 0) {
                            GameCanvas.hero.hp = 1;
                        }
                        game.enter((byte) 10, 7);
                        break;
                    }
                    game.enter((byte) 13, 7);
                    break;
                case 2:
                    if (levelUpPending) {
                        resultPage = 3;
                        levelUpPending = false;
                        break;
                    }
                    game.enter((byte) 10, 7);
                    break;
                case 3:
                    game.enter((byte) 10, 7);
                    break;
                case 4:
                    {
                        // One random enemy is the drop source. Ids of 32 and above always drop,
                        // others on a roll below 15. dropsItem picks item or equipment, and
                        // equipment is only given while bag items plus unequipped equipment number
                        // fewer than 20.
                        droppedItems = new Goods[enemyCount];
                        droppedEquips = new Equipment[enemyCount];
                        int dropIndex = GameCanvas.randomInRange(0, 0, enemyCount);
                        if (enemyIds[dropIndex] >= 32) {
                            if (GameCanvas.dropsItem(enemyIds[dropIndex])) {
                                droppedItems[dropIndex] = GameCanvas.getDropItem(enemyIds[dropIndex]);
                                GameCanvas.addItem(droppedItems[dropIndex].id, false, 1);
                            } else {
                                int equipped = 0;
                                if (GameCanvas.armor != null) {
                                    equipped++;
                                }
                                if (GameCanvas.weapon != null) {
                                    equipped++;
                                }
                                if (GameCanvas.bag.count + GameCanvas.equipment.size - equipped < 20) {
                                    droppedEquips[dropIndex] = GameCanvas.getDropEquip(enemyIds[dropIndex]);
                                    GameCanvas.addEquipment(droppedEquips[dropIndex].templateId, false);
                                }
                            }
                        } else if (GameCanvas.randomInRange(0, 0, 100) < 15) {
                            if (GameCanvas.dropsItem(enemyIds[dropIndex])) {
                                droppedItems[dropIndex] = GameCanvas.getDropItem(enemyIds[dropIndex]);
                                GameCanvas.addItem(droppedItems[dropIndex].id, false, 1);
                            } else {
                                int equipped = 0;
                                if (GameCanvas.armor != null) {
                                    equipped++;
                                }
                                if (GameCanvas.weapon != null) {
                                    equipped++;
                                }
                                if (GameCanvas.bag.count + GameCanvas.equipment.size - equipped < 20) {
                                    droppedEquips[dropIndex] = GameCanvas.getDropEquip(enemyIds[dropIndex]);
                                    GameCanvas.addEquipment(droppedEquips[dropIndex].templateId, false);
                                }
                            }
                        }
                        // Gold is the drop source's level * 4 / 5 + 10, then times 10 for each
                        // enemy id of 32 or more: level 20 gives 26, and one such enemy makes it
                        // 260.
                        goldGained += enemyLevels[dropIndex] * 4 / 5 + 10;
                        for (int idx = 0; idx < enemyCount; idx++) {
                            if (enemyIds[idx] >= 32) {
                                goldGained *= 10;
                            }
                        }
                        GameCanvas.addMoney(goldGained, false);
                        // A dead player and dead pets leave with 1 hp.
                        if (GameCanvas.hero != null && GameCanvas.hero.hp <= 0) {
                            GameCanvas.hero.hp = 1;
                        }
                        for (int idx = 0; idx < GameCanvas.pets.size; idx++) {
                            Creature pet;
                            if ((pet = (Pet) GameCanvas.pets.get(idx)).hp <= 0) {
                                pet.hp = 1;
                            }
                        }
                        resultPage = 2;
                        break;
                    }
                default:
                    break;
            }
            // Keys are reset after each handled confirm.
            GameCanvas.resetKeys();
        }
    }
}
