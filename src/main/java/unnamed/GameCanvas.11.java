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

	public static boolean lowMemory;

	public static Main game;

	public boolean dirty;

	public boolean busy;

	public static int pageIndex;

	public static int sceneIndex;

	public static boolean debugMode;

	public boolean confirmed;

	public static boolean soundOn;

	public static boolean dirty2;

	public static int fadeStep;

	public static Battle battleEngine;

	public static Sprite2 activePet;

	public static BattleUnit hero;

	public static StatusList unitList;

	public static StatusList world;

	public static StatusList messageList;

	public static int loadedCount;

	public static int focusIndex;

	public static int gold;

	public static Menu menu;

	public static boolean confirmDialog;

	public static int frameTick;

	public static String[][] menuLabels;

	public int hitCount;

	public static final int[] colorTable;

	public static int animTimer;

	public static byte gameMode;

	public static int bestScore;

	public static boolean dragging;

	public static Item currentUnit;

	public static Item armorSlot;

	public static String[] popupLines;

	public byte dotIndex;

	public boolean houseSelected;

	public StatusList houseOptions;

	public Pet currentItem;

	public static Sprite2 leftRoot;

	public static Sprite2 pendingB;

	public Pet houseSecond;

	public int breedLevel;

	public static byte buyFlag;

	public static boolean inMenu;

	public byte actionCursor;

	public static byte lastSlot;

	public boolean restMode;

	public byte skillCursor;

	public static byte petSlotCount;

	public static boolean buyPending;

	public static int helpIndex;

	public int menuCount;

	public boolean saveDialog;

	public boolean exitDialog;

	public static long frameStart;

	public static long targetFps;

	public static byte screenState;

	public static int introFrames;

	public boolean fadeOut;

	public static int animFrame;

	public static int animSteps;

	public static int animHeight;

	public static int animPos;

	public static final int boxHeight;

	public static final int boxY;

	public static final int dialogTextY;

	public static Item equipTable[];

	public static PetSkill[] petSkillTable;

	public static int currentMusic;

	private Pet breed(Pet pet, Pet pet2) {
		Pet pet3 = new Pet();
		int i = 0;
		int j;
		// j is the lower parent grade. It is passed to applyBreedBonus as the bonus level.
		if (pet.grade == pet2.grade) {
			j = pet2.grade;
		} else {
			if (pet.grade > pet2.grade)
				j = pet2.grade;
			else
				j = pet.grade;
		}
		// The child copies the higher-level parent. On a tie it copies pet when pet.side is 0,
		// otherwise pet2.
		if (pet.level == pet2.level) {
			if (pet.side == 0) {
				pet3.copyFrom(pet);
			} else {
				pet3.copyFrom(pet2);
			}
		} else {
			if (pet.level > pet2.level)
				pet3.copyFrom(pet);
			else
				pet3.copyFrom(pet2);
		}
		Skill skill = null;
		if (pet.grade == pet2.grade) {
			if (pet.side == 0) {
				pet3.grade = pet.grade + 1;
				// The child's skill list is the same object as this parent's, not a copy, so the
				// added skill also appears in the parent's list.
				pet3.skillList = pet.skillList;
				skill = (Skill) pet2.skillList.get(randomInRange(0, 1, pet2.skillList.size));
				if (!containsItem(pet3.skillList, skill)) {
					pet3.skillList.add(skill);
				}
			} else {
				pet3.grade = pet2.grade + 1;
				pet3.skillList = pet2.skillList;
				skill = (Skill) pet.skillList.get(randomInRange(0, 1, pet.skillList.size));
				if (!containsItem(pet3.skillList, skill)) {
					pet3.skillList.add(skill);
				}
			}
		} else {
			if (pet.grade > pet2.grade) {
				pet3.grade = pet.grade + 1;
				pet3.skillList = pet.skillList;
				skill = (Skill) pet2.skillList.get(randomInRange(0, 1, pet2.skillList.size));
				if (!containsItem(pet3.skillList, skill)) {
					pet3.skillList.add(skill);
				}
				j = pet2.grade;
			} else {
				pet3.grade = pet2.grade + 1;
				pet3.skillList = pet2.skillList;
				skill = (Skill) pet.skillList.get(randomInRange(0, 1, pet.skillList.size));
				if (!containsItem(pet3.skillList, skill)) {
					pet3.skillList.add(skill);
				}
			}
		}
		// Grade is the higher parent grade plus one, capped at 5.
		if (pet3.grade > 5) {
			pet3.grade = 5;
		}
		breedLevel = pet3.grade;
		// Level comes from the two selected house pets, not from the pet and pet2 arguments.
		if (currentItem.level > houseSecond.level) {
			pet3.level = currentItem.level;
		} else {
			pet3.level = houseSecond.level;
		}
		// If a stat computation throws, the trace is printed and breeding continues with the stats
		// copied from the parent.
		try {
			pet3.generation = 0;
			pet3.hp = computeStat(pet3, 6, pet3.baseHp);
			pet3.mana = computeStat(pet3, 6, pet3.baseMana);
			pet3.attack = computeStat(pet3, 6, pet3.baseAttack);
			pet3.defense = computeStat(pet3, 6, pet3.baseDefense);
			pet3.speed = computeStat(pet3, 6, pet3.baseSpeed);
			pet3.maxExp = pet3.level * 10;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		applyBreedBonus(j, pet3);
		StatusList vector2 = new StatusList();
		for (int k = 0; k < pet.petSkills.size; k++) {
			vector2.add((PetSkill) pet.petSkills.get(k));
		}
		for (int l = 0; l < pet2.petSkills.size; l++) {
			if (!containsItem(vector2, (PetSkill) pet2.petSkills.get(l))) {
				vector2.add((PetSkill) pet2.petSkills.get(l));
			}
		}
		// Adds the skill given by the two parents' kinds to the pool. The pair lookup returns -1
		// for kinds outside the listed pairs.
		if (!containsItem(vector2, GameCanvas.petSkillTable[breedResultIndex(pet.kind, pet2.kind)])) {
			vector2.add(GameCanvas.petSkillTable[breedResultIndex(pet.kind, pet2.kind)]);
		}
		if (breedLevel > 3) {
			breedLevel = 3;
		}
		// Draws up to min(grade, 3) pet skills from the pooled candidates. Each draw removes its
		// pick from the pool, so the same skill is never drawn twice.
		for (; breedLevel > 0; breedLevel--) {
			if (!vector2.isEmpty()) {
				PetSkill skill2 = (PetSkill) vector2
						.get(randomInRange(0, 0, vector2.size));
				vector2.remove(skill2);
				if (!containsItem(pet3.petSkills, skill2)) {
					pet3.petSkills.add(skill2);
				}
			}
		}
		return pet3;
	}

	/**
	 * k of 0 leaves the pet unchanged. Otherwise each stat is scaled by a percentage that grows
	 * with grade and with k/(grade-1).
	 */
	private static void applyBreedBonus(int k, Pet pet) {
		if (k != 0) {
			pet.breedLevel = k;
			// Worked example with grade 3 and k = 2: 100 + 15 + 30/2 = 130, so attack becomes
			// attack*130/100. Integer division truncates each step.
			pet.attack = pet.attack * (100 + (pet.grade - 2) * 15 + k * 15 / (pet.grade - 1)) / 100;
			pet.defense = pet.defense * (100 + (pet.grade - 2) * 10 + k * 10 / (pet.grade - 1)) / 100;
			pet.hp = pet.hp * (100 + (pet.grade - 2) * 10 + k * 10 / (pet.grade - 1)) / 100;
			pet.mana = pet.mana * (100 + (pet.grade - 2) * 6 + k * 6 / (pet.grade - 1)) / 100;
		}
	}

	/**
	 * Keeps pets on the given side that are not active and below grade 5. The input list is left
	 * unchanged.
	 */
	private static StatusList filterByLevel(int side, StatusList v) {
		StatusList v2 = new StatusList();
		for (int i = 0; i < v.size; i++) {
			Pet pet;
			if ((pet = (Pet) v.get(i)).side == side) {
				if (!pet.active) {
					if (pet.grade != 5) {
						v2.add(pet);
					}
				}
			}
		}
		return v2;
	}

	public final void handlePetStorageInput() {
		if (houseSelected && isKeyPressed(64)) {
			// The back key leaves the skill view or the action menu first. Only from the grid does
			// it return to state 39.
			if (restMode) {
				restMode = false;
				inMenu = false;
				actionCursor = 0;
				skillCursor = 0;
			} else if (inMenu) {
				restMode = false;
				inMenu = false;
				actionCursor = 0;
				skillCursor = 0;
			} else {
				restMode = false;
				inMenu = false;
				actionCursor = 0;
				skillCursor = 0;
				screenState = 39;
			}
		} else if (restMode) {
			if (isKeyPressed(64)) {
				restMode = false;
				inMenu = false;
				actionCursor = 0;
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
				restMode = false;
				inMenu = false;
				actionCursor = 0;
				skillCursor = 0;
			} else if (isKeyPressed(260)) {
				if (houseSelected) {
					if (--actionCursor < 0) {
						actionCursor = 2;
					}
				} else {
					if (!((Pet) world.get(GameCanvas.buyFlag)).active) {
						if (--actionCursor < 0) {
							actionCursor = 3;
						}
					} else {
						if (--actionCursor < 0) {
							actionCursor = 2;
						}
					}
				}
			} else if (isKeyPressed(2056)) {
				if (houseSelected) {
					actionCursor = (byte) ((actionCursor + 1) % 3);
				} else {
					if (!((Pet) world.get(GameCanvas.buyFlag)).active) {
						actionCursor = (byte) ((actionCursor + 1) % 4);
					} else {
						actionCursor = (byte) ((actionCursor + 1) % 3);
					}
				}
			} else if (isKeyPressed(176)) {
				if (houseSelected) {
					switch (actionCursor) {
						case 0: {
							restMode = false;
							inMenu = false;
							skillCursor = 0;
							actionCursor = 0;
							if (dotIndex == 0) {
								currentItem = (Pet) houseOptions.get(GameCanvas.buyFlag);
								leftRoot = createSprite(currentItem.spriteId, 0, false);
							} else {
								houseSecond = (Pet) houseOptions.get(GameCanvas.buyFlag);
								pendingB = createSprite(houseSecond.spriteId, 0, false);
							}
							screenState = 39;
						}
							break;
						case 1: {
							restMode = true;
							skillCursor = 0;
						}
							break;
						case 2: {
							world.removeAt(GameCanvas.buyFlag);
						}
						// Case 2 has no break: removal falls into case 3, which also closes the
						// menu.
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
					if (!((Pet) world.get(GameCanvas.buyFlag)).active) {
						switch (actionCursor) {
							case 0: {
								// Outside screen state 28 any pet can be made active. In state 28
								// the pet needs bloodAmount > 0.
								if (screenState != 28) {
									// Only one pet is active at a time: all are cleared before the
									// chosen one is set.
									for (int i = 0; i < world.size; i++) {
										Pet pet;
										if ((pet = (Pet) world.get(i)).active) {
											pet.active = false;
										}
									}
									((Pet) world.get(GameCanvas.buyFlag)).active = true;
									lastSlot = GameCanvas.buyFlag;
								} else {
									battleEngine.resetAfterDeath(1);
									if (((Pet) world.get(GameCanvas.buyFlag)).bloodAmount > 0) {
										for (int i = 0; i < world.size; i++) {
											Pet pet2;
											if ((pet2 = (Pet) world.get(i)).active) {
												pet2.active = false;
											}
										}
										((Pet) world.get(GameCanvas.buyFlag)).active = true;
										Battle.pendingAction = true;
										lastSlot = GameCanvas.buyFlag;
									} else {
										showMessage("血量不足无法出战。");
									}
								}
								restMode = false;
								inMenu = false;
								skillCursor = 0;
								actionCursor = 0;
							}
								break;
							case 1: {
								restMode = true;
								skillCursor = 0;
							}
								break;
							case 2: {
								world.removeAt(GameCanvas.buyFlag);
							}
							case 3: {
								inMenu = false;
							}
								break;
							default:
								break;
						}
					} else {
						switch (actionCursor) {
							case 0: {
								if (screenState != 28) {
									for (int i = 0; i < world.size; i++) {
										Pet pet3;
										if ((pet3 = (Pet) world.get(i)).active) {
											pet3.active = false;
										}
									}
								} else {
									battleEngine.resetAfterDeath(1);
									for (int i = 0; i < world.size; i++) {
										Pet pet4;
										if ((pet4 = (Pet) world.get(i)).active) {
											pet4.active = false;
										}
									}
									Battle.pendingAction = true;
								}
								// -1 records that no pet is active after this one is withdrawn.
								lastSlot = -1;
								restMode = false;
								inMenu = false;
								skillCursor = 0;
								actionCursor = 0;
							}
								break;
							case 1: {
								restMode = true;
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
				if (screenState != 28) {
					enter((byte) 15, 2);
				}
			} else if (isKeyPressed(513)) {
				// Slots form a 5-wide, 45-slot grid; this wraps within the row. From 5 it goes to
				// 4, and since (4+1)/5*5 = 5, adding 5 gives 9, the end of the same row. From 0 it
				// goes to -1, which becomes 4.
				if (--GameCanvas.buyFlag < (GameCanvas.buyFlag + 1) / 5 * 5) {
					GameCanvas.buyFlag += 5;
				}
			} else if (isKeyPressed(1026)) {
				// Moves right and wraps within the row. For 9: (10 % 5) + 9/5*5 = 0 + 5 = 5, the
				// start of that row.
				GameCanvas.buyFlag = (byte) ((GameCanvas.buyFlag + 1) % 5 + GameCanvas.buyFlag / 5 * 5);
			} // 上下左右
			else if (isKeyPressed(260)) {
				// Moves up and wraps to the last row by adding 45. For 2: 2 - 5 = -3, then -3 + 45
				// = 42.
				if ((GameCanvas.buyFlag = (byte) (GameCanvas.buyFlag - 5)) < 0) {
					GameCanvas.buyFlag = (byte) (GameCanvas.buyFlag + 45);
				}
			} else if (isKeyPressed(2056)) {
				if ((GameCanvas.buyFlag = (byte) (GameCanvas.buyFlag + 5)) >= 45) {
					GameCanvas.buyFlag = (byte) (GameCanvas.buyFlag - 45);
				}
			} // 扩充
			else if (isKeyPressed(176)) {
				if (houseSelected) {
					if (GameCanvas.buyFlag < houseOptions.size) {
						inMenu = true;
						actionCursor = 0;
					}
				} else {
					if (GameCanvas.buyFlag < world.size) {
						inMenu = true;
						actionCursor = 0;
					} else if (petSlotCount != 45 && GameCanvas.buyFlag >= petSlotCount) {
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
					petSlotCount += 5;
					gold -= 500;
					buyPending = false;
				} else {
					showMessage("金钱不足");
				}
			}
		}
	}

	/**
	 * Maps an unordered pair of kinds in 1..4 to a petSkillTable index, so (1,2) and (2,1) both
	 * give 4. Any other pair gives -1.
	 */
	private static int breedResultIndex(int x, int y) {
		int z = -1;
		if (x == 1 && y == 2) {
			z = 4;
		} else if (x == 1 && y == 3) {
			z = 6;
		} else if (x == 4 && y == 3) {
			z = 7;
		} else if (x == 2 && y == 3) {
			z = 9;
		} else if (x == 1 && y == 4) {
			z = 8;
		} else if (x == 2 && y == 4) {
			z = 5;
		} else if (y == 1 && x == 2) {
			z = 4;
		} else if (y == 1 && x == 3) {
			z = 6;
		} else if (y == 4 && x == 3) {
			z = 7;
		} else if (y == 2 && x == 3) {
			z = 9;
		} else if (y == 1 && x == 4) {
			z = 8;
		} else if (y == 2 && x == 4) {
			z = 5;
		} else if (x == 2 && y == 2) {
			z = 1;
		} else if (x == 4 && y == 4) {
			z = 3;
		} else if (x == 3 && y == 3) {
			z = 2;
		} else if (x == 1 && y == 1) {
			z = 0;
		}
		return z;
	}

	/*
	 * 用于hero装备改变时
	 */
	private static void changeEquip(Item leftNew, Item leftOld) {
		// These hold the current mana and hp, not ratios. They are only clamped down to the new
		// maximums and never raised.
		int manaRatio = hero.mana;
		int hpRatio = hero.hp;
		// Old bonuses are removed before new ones are added, so an item swapped for itself nets to
		// zero.
		if (leftOld != null) {
			// 更新魔法
			if (leftOld.slotType == 1) {
				hero.magicPower = hero.magicPower - GameCanvas.equipTable[leftOld.equipIndex].magicBonus;
				hero.maxMana = hero.maxMana - GameCanvas.equipTable[leftOld.equipIndex].manaBonus;
			}
			// 更新攻击
			else if (leftOld.slotType == 0) {
				hero.attack = hero.attack - GameCanvas.equipTable[leftOld.equipIndex].attackBonus;
				hero.maxHp = hero.maxHp - GameCanvas.equipTable[leftOld.equipIndex].hpBonus;
			}
			for (int i = 0; i < unitList.size; i++) {
				Item item;
				// Matches by uid, so every list entry sharing the uid gets its equipped flag
				// changed.
				if (leftOld.uid == (item = (Item) unitList.get(i)).uid) {
					item.equipped = false;
				}
			}
		}
		if (leftNew != null) {
			// 更新魔法
			if (leftNew.slotType == 1) {
				hero.magicPower = hero.magicPower + GameCanvas.equipTable[leftNew.equipIndex].magicBonus;
				hero.maxMana = hero.maxMana + GameCanvas.equipTable[leftNew.equipIndex].manaBonus;
			}
			// 更新攻击
			else if (leftNew.slotType == 0) {
				hero.attack = hero.attack + GameCanvas.equipTable[leftNew.equipIndex].attackBonus;
				hero.maxHp = hero.maxHp + GameCanvas.equipTable[leftNew.equipIndex].hpBonus;
			}
			for (int i = 0; i < unitList.size; i++) {
				Item item2;
				if (leftNew.uid == (item2 = (Item) unitList.get(i)).uid) {
					item2.equipped = true;
				}
			}
		}
		if (manaRatio > hero.maxMana) {
			hero.mana = hero.maxMana;
		}
		if (hpRatio > hero.maxHp) {
			hero.hp = hero.maxHp;
		}
	}

	private void drawPetList(Graphics g) {
		drawPanel(g, 97, 16, 126, 208, 12893869, 0, 6);
		drawFrame(g, getCachedImage(6), 112, 41, 94, 150, 10723207, 0);
		for (int i = 0; i < GameData.menuNames.length; i++) {
			drawFrameNoCorners(g, getCachedImage(60), 119, 50 + i * 27, 80, 25,
					7758410, -1);
			if (helpIndex == i) {
				drawFrame(g, null, 121, 52 + i * 27, 74, 19, 14604995, -1);
				// Entry 1 uses colours 2 (focused) or 12 instead of 13 or 1.
				if (GameData.menuNames[i].equals(GameData.menuNames[1])) {
					// Labels are centred assuming 15 px per character. A 4-character name gives
					// (320-60)/2+2 = 132.
					drawSmallText(g, GameData.menuNames[i], (320 - 15 * GameData.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 2);
				} else {
					drawSmallText(g, GameData.menuNames[i], (320 - 15 * GameData.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 13);
				}
			} else {
				if (GameData.menuNames[i].equals(GameData.menuNames[1])) {
					drawSmallText(g, GameData.menuNames[i], (320 - 15 * GameData.menuNames[i].length()) / 2 + 2, 56 + i
							* 27, 12);
				} else {
					drawSmallText(g, GameData.menuNames[i], (320 - 15 * GameData.menuNames[i].length()) / 2 + 2, 56 + i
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
					currentUnit = armorSlot = null;
					soundOn = false;
					dirty2 = false;
					focusIndex = -1;
					gameMode = 4;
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
			if (--helpIndex < 0) {
				helpIndex = menuCount - 1;
			}
		} else {
			if (isKeyPressed(2056)) {
				helpIndex = (byte) ((helpIndex + 1) % menuCount);
			} else {
				if (isKeyPressed(176)) {
					// The menu has 5, 4, 4 or 3 entries depending on loaded and lowMemory.
					// menuCount must match the case that applies, or the cursor wrap reaches
					// missing entries.
					if (!loaded) {
						if (lowMemory) {
							switch (helpIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									GameCanvas.bestScore = 0;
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
							switch (helpIndex) {
								case 0: {
									saveDialog = true;
								}
									break;
								case 1: {
									GameCanvas.bestScore = 0;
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
						if (lowMemory) {
							switch (helpIndex) {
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
							switch (helpIndex) {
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
			// Anchor 3 is HCENTER|VCENTER, so (160, 120) centres the image on the 320x240 screen.
			g.drawImage(GameCanvas.getCachedImage(93), 160, 120, 3);
		} else {
			if (introFrames < 60) {
				fillScreen(g, 16777215);
				g.drawImage(getCachedImage(49), 160, 120, 3);
			} else {
				fillScreen(g, 16777215);
			}
		}
	}

	public final void run() {
		while (!busy) {
			try {
				updateKeyState();
				updateState();
				// The time is taken after input and state updates, so only painting counts toward
				// the frame budget.
				frameStart = System.currentTimeMillis();
				if (fadeOut) {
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
		game.quit();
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

}
