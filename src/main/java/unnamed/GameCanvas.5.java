package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static, so menus, battle rewards and sprite handling all share these same fields.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int configValue;
	public static boolean soundOn;
	public static boolean loaded;
	public static Sprite2 player;
	public static Main game;
	public boolean confirmed;
	public boolean selecting;
	public static int sceneIndex;
	public static int pageIndex;
	public boolean active;
	public static boolean riding;
	public static boolean mountChanged;
	public static boolean mountReset;
	public static BattleUnit hero;
	public static StatusList accessoryList;
	public static StatusList storageList;
	public static int cursorIndex;
	public static int[] posX;
	public static int[] posY;
	public static int entityCount;
	public static Image backgroundImage;
	public static Graphics bufferGraphics;
	public static Menu menu;
	public static short[][] animCommands;
	public static short[][] mapData;
	public static int fadeLevel;
	public int hitCount;
	public static final int[] colorTable;
	public static int enemyCount;
	public static int[] enemyIds;
	public static int[] enemyValues;
	public static boolean animating;
	public static byte battleState;
	public static boolean rewardShowing;
	public static boolean leveledUp;
	public static boolean[] levelUpFlags;
	public static int rewardGold;
	public Sprite[] rewardItems;
	public Item[] items;
	public static byte heroKind;
	public static byte lastHeroKind;
	public static Sprite2 activeUnit;
	public static boolean paused;
	public static int menuCursor;
	public static StatusList displayList;
	public static int modeCursor;
	public byte equipSide;
	public static byte cursor;
	public static byte buyFlag;
	public static int helpIndex;
	public static final short[] progress;
	public static boolean loading;
	public static boolean gameOver;
	public static final int boxHeight;
	public static final int boxY;
	public static final int dialogTextY;
	public static String taskHint;
	public static int itemCount;
	public static Item[] equipTable;
	public static Bag bag;
	public static Sprite[] itemTable;
	public static Drop[] drops;
	public static boolean gameOver2;
	public static Sprite2[] sprites;
	public static int spriteCount;
	public static int freeIndex;
	public static int pendingSprites;
	public static int[] flags2;
	
	/**
	 * Returns 3 if any skill has kind 3, otherwise -1, including for a null pet. The other
	 * findKind methods work the same for their own kind.
	 */
	public static int findKind3(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.skills.size) {
				if (((PetSkill)pet.skills.get(i)).kind == 3) {
					return 3;
				}
				++i;
			}
		}
		return -1;
	}
	public static int findKind5(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.skills.size) {
				if (((PetSkill)pet.skills.get(i)).kind == 5) {
					return 5;
				}
				++i;
			}
		}
		return -1;
	}
	public static int findKind7(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.skills.size) {
				if (((PetSkill)pet.skills.get(i)).kind == 7) {
					return 7;
				}
				++i;
			}
		}
		return -1;
	}
	public static int findKind6(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.skills.size) {
				if (((PetSkill)pet.skills.get(i)).kind == 6) {
					return 6;
				}
				++i;
			}
		}
		return -1;
	}
	
	public static int findKind8(Pet pet) {
		int i = 0;
		if (pet != null) {
			while (i < pet.skills.size) {
				if (((PetSkill)pet.skills.get(i)).kind == 8) {
					return 8;
				}
				++i;
			}
		}
		return -1;
	}

	private static void grantRewards() {
		rewardGold = 0;
		// A fresh array each battle. Slot 0 is the hero, 1 the enabled item and 2 the selected
		// unit; drawRewardText state 2 reads the same slots.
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
		if(findEnabledItem() != null) {
			if(findEnabledItem().level < 99) {
				findEnabledItem().exp += getBattleExp();
			}
			while (findEnabledItem().exp >= findEnabledItem().expToNext) {
				findEnabledItem().exp = findEnabledItem().exp - findEnabledItem().expToNext;
				addLevel(1, 1);
				leveledUp = true;
				levelUpFlags[1] = true;
			}
		}
		if(findSelectedUnit() != null) {
			if(findSelectedUnit().level < 5) {
				if(flags2[4] == 1) {
					findSelectedUnit().exp += enemyCount * 2;
				} else {
					findSelectedUnit().exp += enemyCount;
				}
			}
			// Unlike the hero and item loops above, this is a single check, so one battle raises
			// the selected unit by at most one level even when its exp covers several.
			if (findSelectedUnit().exp >= findSelectedUnit().expToNext) {
				findSelectedUnit().exp = findSelectedUnit().exp - findSelectedUnit().expToNext;
				addLevel(2, 1);
				leveledUp = true;
				levelUpFlags[2] = true;
			}
		}
		// Integer arithmetic, so the division truncates before the flat bonus is added: an
		// enemyValues[0] of 7 gives 28 / 5 = 5, plus 10 = 15 gold; 50 gives 40 + 10 = 50. Only the
		// first enemy's value counts.
		rewardGold += enemyValues[0] * 4 / 5 + 10;
		addMoney(rewardGold, false);
		// State 0 is the exp page. updateReward moves to 1 (drops and gold) and, only if something
		// leveled up, to 2.
		battleState = 0;
		rewardShowing = true;
	}
	
	/**
	 * The first entry whose key matches and whose mode is 0 or 1 decides. Matching entries with
	 * any other mode are skipped. With no decision, drops[0] decides, and a drops[0] mode other
	 * than 0 or 1 gives false. drops must not be empty.
	 */
	public static boolean checkFlag(int n) {
		boolean b = false;
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == n) {
				if (GameCanvas.drops[i].mode == 0) {
					return true;
				}
				if (GameCanvas.drops[i].mode == 1) {
					return false;
				}
			}
		}
		if (GameCanvas.drops[0].mode == 0) {
			b = true;
		} else if (GameCanvas.drops[0].mode == 1) {
			b = false;
		}
		return b;
	}
	
	public static Sprite findEventStage(int n) {
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == n) {
				String[] split2;
				// One comma-separated entry of args is picked, using the entry count as the random
				// bound, and parsed as an itemTable index.
				int n4 = Integer.parseInt((split2 = wrapText(GameCanvas.drops[i].args, GameCanvas.font,
				    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, split2.length)]);
				// The pick is made even when the mode is not 0, and the scan then goes on to later
				// entries.
				if (GameCanvas.drops[i].mode == 0) {
					// If the picked entry's level is above the hero's, the fallback index is used
					// instead. hero must be non-null here.
					if (GameCanvas.itemTable[n4].level <= GameCanvas.hero.level) {
						return GameCanvas.itemTable[n4];
					}
					return GameCanvas.itemTable[GameCanvas.drops[i].fallback];
				}
			}
		}
		String[] split4;
		int n7 = Integer.parseInt((split4 = wrapText(GameCanvas.drops[0].args, GameCanvas.font,
		    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, split4.length)]);
		if (GameCanvas.drops[0].mode == 0) {
			if (GameCanvas.itemTable[n7].level <= GameCanvas.hero.level) {
				return GameCanvas.itemTable[n7];
			}
			return GameCanvas.itemTable[GameCanvas.drops[0].fallback];
		}
		return null;
	}
	
	public static Item findEventItem(int n) {
		for (int i = 0; i < GameCanvas.drops.length; ++i) {
			if (GameCanvas.drops[i].key == n) {
				String[] split2;
				int n4 = Integer.parseInt((split2 = wrapText(GameCanvas.drops[i].args, GameCanvas.font,
				    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, split2.length)]);
				// The two tests reduce to mode == 1, the equipment counterpart of findEventStage's
				// mode 0.
				if (GameCanvas.drops[i].mode != 0
				    && GameCanvas.drops[i].mode == 1) {
					if (GameCanvas.equipTable[n4].requiredLevel <= GameCanvas.hero.level) {
						return GameCanvas.equipTable[n4];
					}
					return GameCanvas.equipTable[GameCanvas.drops[i].fallback];
				}
			}
		}
		String[] split4;
		int n7 = Integer.parseInt((split4 = wrapText(GameCanvas.drops[0].args, GameCanvas.font,
		    GameCanvas.font.stringWidth("00"), ','))[randomInRange(0, 0, split4.length)]);
		// Returns null unless drops[0].mode is 1.
		if (GameCanvas.drops[0].mode == 0 || GameCanvas.drops[0].mode != 1) {
			return null;
		}
		if (GameCanvas.equipTable[n7].requiredLevel <= GameCanvas.hero.level) {
			return GameCanvas.equipTable[n7];
		}
		return GameCanvas.equipTable[GameCanvas.drops[0].fallback];
	}
	
	private void updateReward() {
		if (isKeyPressed(176)) {
			switch (GameCanvas.battleState) {
				case 0: {
					// Both arrays are sized per enemy, but only the one randomly chosen slot can
					// be filled. drawRewardText skips null slots.
					this.rewardItems = new Sprite[GameCanvas.enemyCount];
					this.items = new Item[GameCanvas.enemyCount];
					int randomInRange = randomInRange(0, 0, GameCanvas.enemyCount);
					// With 100 as the bound, only values below 15 produce a drop.
					if (randomInRange(0, 0, 100) < 15) {
						// checkFlag picks the kind: a stage goes into the bag by type, while an
						// equipment item only raises a notice here.
						if (checkFlag(GameCanvas.enemyIds[randomInRange])) {
							this.rewardItems[randomInRange] = findEventStage(GameCanvas.enemyIds[randomInRange]);
							GameCanvas.addItem(this.rewardItems[randomInRange].type, false, 1);
						} else {
							this.items[randomInRange] = findEventItem(GameCanvas.enemyIds[randomInRange]);
							showNotice(this.items[randomInRange].name, false);
						}
					}
					GameCanvas.battleState = 1;
					return;
				}
				case 1:
					// leveledUp is cleared on entering state 2, so that page is shown once per
					// battle.
					if (GameCanvas.leveledUp) {
						GameCanvas.battleState = 2;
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
		switch (GameCanvas.battleState) {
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
				if(GameCanvas.findEnabledItem() != null ) {
					if(GameCanvas.findEnabledItem().level < 99) {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.findEnabledItem().name) + "\uff1a+" + getBattleExp() + "\u7ecf\u9a8c", textX, textY + 30);
					} else {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.findEnabledItem().name) + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7", textX, textY + 30);
					}
				}
				
				if(GameCanvas.findSelectedUnit() != null) {
					if(GameCanvas.findSelectedUnit().level < 5) {
						if(flags2[4] == 1) {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.findSelectedUnit().name) + "\uff1a+" + GameCanvas.enemyCount * 2 + "\u7ecf\u9a8c", textX, textY + 60);
						} else {
							drawOutlinedString(graphics, String.valueOf(GameCanvas.findSelectedUnit().name) + "\uff1a+" + GameCanvas.enemyCount + "\u7ecf\u9a8c", textX, textY + 60);
						}
					} else {
						drawOutlinedString(graphics, String.valueOf(GameCanvas.findSelectedUnit().name) + "\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7", textX, textY + 60);
					}
				}
				break;
			case 1:
				int n = 0;
				for (int i = 0; i < this.rewardItems.length; ++i) {
					if (this.rewardItems[i] != null) {
						drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + n * 30);
						drawOutlinedString(graphics, this.rewardItems[i].name, textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + n * 30);
						++n;
					}
				}
				for (int j = 0; j < this.items.length; ++j) {
					if (this.items[j] != null) {
						drawOutlinedString(graphics, "\u83b7\u5f97", textX, textY + n * 30);
						drawOutlinedString(graphics, this.items[j].label, textX + GameCanvas.font.stringWidth("\u83b7\u5f97"), textY + n * 30);
						++n;
					}
				}
				drawOutlinedString(graphics, "\u91d1\u94b1", textX, textY + n * 30);
				drawOutlinedString(graphics, new StringBuffer().append("").append(GameCanvas.rewardGold).toString(), textX + GameCanvas.font.stringWidth("\u91d1\u94b1"), textY + n * 30);
				return;
			case 2:
				if(GameCanvas.hero != null && GameCanvas.hero.hp > 0 && GameCanvas.levelUpFlags[0]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.hero.name).append("\u5347\u7ea7\u5230").append(GameCanvas.hero.level).toString(), textX, textY + 0);
				}
				if(GameCanvas.findEnabledItem() != null && GameCanvas.levelUpFlags[1]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.findEnabledItem().name).append("\u5347\u7ea7\u5230").append(GameCanvas.findEnabledItem().level).toString(), textX, textY + 30);
				}
				if(GameCanvas.findSelectedUnit() != null && GameCanvas.levelUpFlags[2]) {
					drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.findSelectedUnit().name).append("\u5347\u7ea7\u5230").append(GameCanvas.findSelectedUnit().level).toString(), textX, textY + 60);
				}
				break;
		}
	}

	
	private static void updateSprites() {
		if (GameCanvas.pendingSprites > 0) {
			for (int i = 0; i < GameCanvas.pendingSprites; ++i) {
				// Pending sprites sit from freeIndex onward. Each is swapped into the first slot
				// past spriteCount and takes that slot as its id, and the slot it left is reset.
				int n24 = i + GameCanvas.spriteCount;
				swapSprites(GameCanvas.sprites, n24, GameCanvas.freeIndex);
				GameCanvas.sprites[n24].id = n24;
				GameCanvas.sprites[GameCanvas.freeIndex].reset();
				collectVisible(n24);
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
			if (GameCanvas.sprites[j].kind == 2 && GameCanvas.sprites[j].getIndex() == 2 && GameCanvas.sprites[j] != null) {
				try {
					if (GameCanvas.sprites[j].id != -1) {
						GameCanvas.sprites[j].update();
					}
				} catch (Exception ex) {}
			}
		}
		if (GameCanvas.riding && GameCanvas.mountChanged) {
			for (int k = 0; k < GameCanvas.spriteCount; ++k) {
				if (GameCanvas.sprites[k].kind == GameCanvas.heroKind) {
					GameCanvas.lastHeroKind = (byte) GameCanvas.sprites[k].kind;
					GameCanvas.sprites[k].setFlag(8, true);
					GameCanvas.sprites[k].setFlag(16, true);
				}
				if (GameCanvas.sprites[k].kind == 6) {
					// Target and state are copied from the old player before player is reassigned
					// below. Reordering would make the mount follow itself.
					GameCanvas.sprites[k].setTarget(GameCanvas.player);
					GameCanvas.sprites[k].setFlag(8, false);
					GameCanvas.sprites[k].setFlag(16, false);
					GameCanvas.sprites[k].setState(GameCanvas.player.getIndex(), true);
					if (!GameCanvas.loading) {
						setCameraTarget(GameCanvas.sprites[k], true);
					}
					GameCanvas.player = GameCanvas.sprites[k];
				}
			}
			GameCanvas.mountChanged = false;
		}
		if (GameCanvas.mountChanged && !GameCanvas.riding) {
			for (int l = 0; l < GameCanvas.spriteCount; ++l) {
				if (GameCanvas.sprites[l].kind == GameCanvas.heroKind) {
					if (GameCanvas.sprites[l].kind == GameCanvas.heroKind) {
						GameCanvas.sprites[l].setFlag(8, false);
						GameCanvas.sprites[l].setFlag(16, false);
						// Needs a kind 6 sprite in sprites, or the lookups below get null.
						GameCanvas.sprites[l].setTarget(findSpriteByType(6));
						if(findSpriteByType(6).getIndex() < 4) {
							GameCanvas.sprites[l].setState(findSpriteByType(6).getIndex(), true);
						} else {
							// Indices 4 and up fold into the four directions, e.g. 6 becomes 2.
							GameCanvas.sprites[l].setState(findSpriteByType(6).getIndex() % 4, true);
						}
					}
					if (GameCanvas.sprites[l].kind == GameCanvas.heroKind) {
						GameCanvas.player = GameCanvas.sprites[l];
					}
				}
			}
			for (int n3 = 0; n3 < GameCanvas.spriteCount; ++n3) {
				if (GameCanvas.sprites[n3].kind == 6) {
					GameCanvas.sprites[n3].setFlag(8, true);
					GameCanvas.sprites[n3].setFlag(16, true);
				}
			}
			if (!GameCanvas.loading) {
				setCameraTarget(GameCanvas.player, true);
			}
			GameCanvas.mountChanged = false;
		}
		if (GameCanvas.mountReset) {
			for (int n5 = 0; n5 < GameCanvas.spriteCount; ++n5) {
				if (GameCanvas.sprites[n5].kind == GameCanvas.player.kind) {
					GameCanvas.sprites[n5].setFlag(8, true);
					GameCanvas.sprites[n5].setFlag(16, true);
					// Kind 4 keeps its animation images when reset.
					if (GameCanvas.sprites[n5].kind != 4) {
						releaseAnimImages(GameCanvas.sprites[n5].kind);
					}
				}
			}
			for (int n7 = 0; n7 < GameCanvas.spriteCount; ++n7) {
				if (GameCanvas.sprites[n7].kind == GameCanvas.heroKind) {
					if (GameCanvas.sprites[n7].kind == GameCanvas.heroKind) {
						GameCanvas.sprites[n7].setFlag(8, false);
						GameCanvas.sprites[n7].setFlag(16, false);
						// Uses the player from before the loop; player becomes the hero-kind
						// sprite on the following lines.
						GameCanvas.sprites[n7].setTarget(GameCanvas.player);
						GameCanvas.sprites[n7].setState(GameCanvas.player.getIndex(), true);
					}
					if (GameCanvas.sprites[n7].kind == GameCanvas.heroKind) {
						GameCanvas.player = GameCanvas.sprites[n7];
					}
				}
			}
			if (!GameCanvas.loading) {
				setCameraTarget(GameCanvas.player, true);
			}
			GameCanvas.mountReset = false;
		}
		for(int i = 0; i < GameCanvas.spriteCount; ++i) {
			if(GameCanvas.sprites[i] != null){
				try {
					if(GameCanvas.sprites[i].id != -1) {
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
	public static Sprite2 findSpriteByType(int type) {
		Sprite2 newSprite = null;
		for(int i = 0; i < GameCanvas.sprites.length; ++i) {
			if(GameCanvas.sprites[i].kind == type) {
				newSprite = GameCanvas.sprites[i];
			}
		}
		return newSprite;
	}
	
	private void handleInput() {
		
		// While the reward screen is up, every key goes to updateReward.
		if (GameCanvas.gameOver || GameCanvas.gameOver2 || GameCanvas.loading) {
			return;
		}
		if (GameCanvas.rewardShowing) {
			updateReward();
			return;
		}
		if (isKeyPressed(64)) {
			enter((byte)25, 4);			
		} else if (GameCanvas.loading) {
			return;
		} else if (isKeyPressed(32)) {
			// This branch and the task-hint branch return before resetKeys, so those key states
			// stay set.
			menuCursor = 0;
			enter((byte)15, 4);
			return;
		} else if (isKeyPressed(65536)) {
			if (GameCanvas.taskHint != null) {
				showDialog("\u4efb\u52a1\u63d0\u793a", GameCanvas.taskHint, 0);
			}
			return;
		} else if (isKeyPressed(4096) && GameCanvas.activeUnit == null) {
			// Only while mounted and not in the middle of a mount change.
			if(riding && !mountChanged) {
				for(int i = 0; i < bag.size; ++i) {
					Sprite s;
					// Every bag entry of type 8 is checked, so each such entry runs this block.
					if((s = bag.entries[i]).type == 8) {
						if(s.count > 0) {
							GameCanvas.activeUnit = createSprite(119, GameCanvas.player.getIndex() % 4, false);
							// The direction is the player's index mod 4. 0 places the unit 52
							// above the player, 1 on it, 2 and 3 are 30 left or right and 36
							// above. Player states 8 to 11 match directions 0 to 3.
							switch(GameCanvas.player.getIndex() % 4) {
								case 0:
									GameCanvas.activeUnit.posX = GameCanvas.player.posX;
									GameCanvas.activeUnit.posY = GameCanvas.player.posY - 52;
									GameCanvas.player.setState(8, true);
									break;
								case 1:
									GameCanvas.activeUnit.posX = GameCanvas.player.posX;
									GameCanvas.activeUnit.posY = GameCanvas.player.posY;
									GameCanvas.player.setState(9, true);
									break;
								case 2:
									GameCanvas.activeUnit.posX = GameCanvas.player.posX - 30;
									GameCanvas.activeUnit.posY = GameCanvas.player.posY - 36;
									GameCanvas.player.setState(10, true);
									break;
								case 3:
									GameCanvas.activeUnit.posX = GameCanvas.player.posX + 30;
									GameCanvas.activeUnit.posY = GameCanvas.player.posY - 36;
									GameCanvas.player.setState(11, true);
									break;
							}
						} else {
							if(flags2[1] == 1) {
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
	
	private static void pause() {
		paused = true;
	}
	
	private static void resume() {
		paused = false;
	}

	private static void drawSaveConfirm(Graphics graphics) {
		drawFrame(graphics, null, 0, boxY, 320, boxHeight, 15393994, 16711552);
		// Subtraction binds tighter than >>, so this centres the text on a 320 wide screen: a 200
		// px string starts at 60.
		drawOutlinedString(graphics, "\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f", 320 - font.stringWidth("\u662f\u5426\u4fdd\u5b58\u5e76\u66ff\u6362\u539f\u6709\u5b58\u6863\uff1f") >> 1, dialogTextY);
		drawIconRight(graphics, 0, 240);
		drawIconLeftAlt(graphics, 320, 240);
	}
	private static void handleSaveResult() {
		if (isKeyPressed(176)) {
			// Saves before resuming; key 64 resumes without saving.
			commitSave();
			resume();
			showSubtitle("\u4fdd\u5b58\u6210\u529f");
		} else if (isKeyPressed(64)) {
			resume();
		}
	}
	
	private void handleMenuSelect(int index) {
		switch(index) {
			case 0:
				equipSide = 0;
				enter((byte)16, 4);
				break;
			case 1:
				buyFlag = 0;
				// Menu entries open at story progress 3, 14 and 22.
				if(GameCanvas.progress[0] >= 3) {
					enter((byte)17, 4);
				} else {
					showMessage("此功能稍后开启");
				}
				break;
			case 2:
				if(GameCanvas.progress[0] >= 14) {
					clearStorage();
					enter((byte)18, 4);
				} else {
					showMessage("此功能稍后开启");
				}
				break;
			case 3:
				displayList.clear();
				
				for (int i = 0; i < bag.size; ++i) {
					Sprite e;
					displayList.add(e = bag.entries[i]);
				}
				// Bag entries come first, so itemCount marks where the unequipped accessories
				// begin in displayList.
				itemCount = bag.size;
				
				for (int i = 0; i < accessoryList.size; ++i) {
					Item e;
					if (!(e = (Item)accessoryList.get(i)).equipped) {
						displayList.add(e);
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
	
	public static void clearStorage() {
		// Only reads each entry; the results are not used.
		for (int i = 0; i < storageList.size; ++i) {
			storageList.get(i);
		}
	}
	
	private static void drawSlotMenu(Graphics graphics) {
		drawPanel(graphics, 97, 16, 126, 208, 12893869, 0, 6);
		drawFrame(graphics, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		for (int i = 0; i < categoryNames.length; i++) {
			drawFrameNoCorners(graphics, getCachedImage(60), 119, 50 + i * 27, 80, 25, 7758410, -1);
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
		if (getPetLimit() == 5) {
			drawFrame(graphics, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		} else {
			drawFrame(graphics, getCachedImage(6), 112, 41, 94, 180, 10723207, 0);
		}
		drawSmallText(graphics, menuNames[helpIndex], (320 - 15 * menuNames[helpIndex].length()) / 2 + 2, 10, 2);
		for (int i = 0; i < productNames.length; i++) {
			drawFrameNoCorners(graphics, getCachedImage(60), 119, 50 + i * 27, 80, 25, 7758410, -1);
			if (modeCursor == i) {
				drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
				drawSmallText(graphics, productNames[i], (320 - 15 * productNames[i].length()) / 2 + 2, 56 + i * 27, 13);
			} else {
				drawSmallText(graphics, productNames[i], (320 - 15 * productNames[i].length()) / 2 + 2, 56 + i * 27, 1);
			}
		}
		
		// The extra last row appears only for progress[30] of 1 or 2, and is hidden when flags2[8]
		// equals that value.
		if(GameCanvas.progress[30] > 0) {
			if(GameCanvas.progress[30] == 1) {
				if(GameCanvas.flags2[8] == 1) {
					return;
				}
				drawFrameNoCorners(graphics, getCachedImage(60), 119, 50 + (getPetLimit() - 1) * 27, 80, 25, 7758410, -1);
				if (modeCursor == getPetLimit() - 1) {
					drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * productNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getPetLimit() - 1) * 27, 13);
				} else {
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * productNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getPetLimit() - 1) * 27, 1);
				}
			} else if (GameCanvas.progress[30] == 2) {
				if(GameCanvas.flags2[8] == 2) {
					return;
				}
				drawFrameNoCorners(graphics, getCachedImage(60), 119, 50 + (getPetLimit() - 1) * 27, 80, 25, 7758410, -1);
				if (modeCursor == getPetLimit() - 1) {
					drawFrame(graphics, null, 121, 52 + modeCursor * 27, 74, 19, 14604995, -1);
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * productNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getPetLimit() - 1) * 27, 13);
				} else {
					drawSmallText(graphics, setNames[GameCanvas.progress[30]], (320 - 15 * productNames[GameCanvas.progress[30]].length()) / 2 + 2, 56 + (getPetLimit() - 1) * 27, 1);
				}
			}
		}
	}
}
