package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also holds the game-wide state as statics, plus the loaders that fill the item,
 * equipment, task, skill, pet and trade tables from resources.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData
{

    //绘图
    public static Font font;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean loaded;
    public static Main game;
    public boolean dirty;
    public boolean busy;
    public static int pageIndex;
    public static int sceneIndex;
    public static boolean debugMode;

    public boolean confirmed;

    public static boolean soundOn;

    public static boolean busy2;

    public static int fadeStep;

    //这里开始是整个游戏使用的数据 below are game data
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
    public static Image backgroundImage;

    public static Graphics graphics;
    public static Menu menu;

    public int scrollX;
    public int scrollY;
    public int scrollStep;
    public int scrollMax;
    public boolean scrolling;

    public static final int[] colorTable;

    public static int animTimer;

    public static boolean autoCatch;
    public static int opponentLevel;
    public static String dialogTitle;
    public static String dialogText2;
    public static int bonusValue;

    public static String hintText;
    public static String footerText;

    public byte battleResult;
    public byte battleChoice;
    public byte battleStep;

    public static byte battleState;
    public static boolean battleFlag;
    public static StatusList dialogText;

    public static Item currentUnit;

    public static Item armorSlot;

    public static byte cursor;

    public static final int dialogTextY;
    public static boolean effectActive;
    public static boolean canMove;
    public static int effectStep;
    public static int effectLimit;
    public static final int[] shakeX;
    public static final int[] shakeY;

    public static String taskHint;

    public static int coins;
    public static boolean canUseItem;
    public static boolean hideCount;

    public String[] tradeItemIds;
    public String[] tradeEquipIds;

    public static int itemCount;
    public static boolean dialogOpen;

    public int optionCount;

    public String[] options;

    public int optionIndex;

	//物品相关数据 item related data
	public static Item[] equipTable;
	public static Bag bag;

	public static Bag shop;
	public static Sprite[] itemTable;
	public static Task[] taskTable;
	public static Skill[] skillTable;
	public static Pet[] buildingTypes;
	public static TextPair[] tradeTable;
	public static Ability[] abilityTable;
	public static PetSkill[] petSkillTable;
	public static int[] flags2;

    public static void startEffect(int limit)
    {
		effectActive = true;
		canMove = false;
		effectStep = 0;
		effectLimit = limit;
    }

    public static void stopEffect()
    {
		effectActive = false;
		canMove = true;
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
			canMove = true;
			g.translate(0, 0);
		}
    }

	private static boolean showTaskUpdate(int taskIndex)
    {
		taskHint = taskTable[taskIndex].text;
		showSubtitle("\u4efb\u52a1\u66f4\u65b0,0\u952e\u67e5\u770b\u3002");
        return true;
    }

	private static void requestScreen(int screenId, int cursorPos, int loadedValue,
			int loadedPos)
    {
		fadeStep = screenId;
		cursorIndex = cursorPos;
		loadedCount = loadedValue;
		focusIndex = loadedPos;
		Main.canvas.enter((byte) 10, 7);
    }

    //道具系统 new equip is received
	public static boolean addEquipment(int index, boolean showMsg)
    {
		int equippedCount = 0;
		if (currentUnit != null)
			equippedCount++;
		if (armorSlot != null)
			equippedCount++;
		// Capacity is 20, counted over the bag and the unit list together, minus the items held in
		// currentUnit and armorSlot. For example, bag 12 plus list 9 minus 2 held gives 19, so one
		// more item fits.
		if (bag.size + unitList.size - equippedCount < 20)
		{

			if (showMsg)
			{
				showSubtitle(new StringBuffer().append("\u83b7\u5f97")
						.append(equipTable[index].name).toString());
			}
            Item temp = new Item();
			temp = null;
			Item item = equipTable[index].copy();
			item.id = (short) index;
			item.type = equipTable[index].type;
			// Each new equipment copy takes the next serial. The first one gets the current coins
			// value plus one.
			coins++;
			item.serial = coins;
			unitList.add(item);
		}
		// Checked after the add, so the message appears when this call fills the last slot. The
		// method returns true whether or not the item was added.
		if (bag.size + unitList.size - equippedCount == 20)
			showMessage("\u80cc\u5305\u5df2\u6ee1\u3002");
        return true;
    }

	public static boolean addItem(int itemId, boolean showMsg, int count)
    {
        boolean success = false;
		int l = 0;
        try
		{
			if (showMsg)
			{
				showSubtitle(new StringBuffer().append("\u83b7\u5f97")
						.append(new Sprite(itemId).name).append("\u00d7")
						.append(String.valueOf(count)).toString());
			}
			bag.add(itemId);
			if (bag.find(itemId) != null)
			{
				bag.find(itemId).count += count;
				if (bag.find(itemId).count < 999)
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
		// flags2[4] equal to 1 doubles every award, including the amount shown in the message.
		if (flags2[4] == 1)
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

		if (findEnabledItem() != null)
		{
			// findEnabledItem is called again on every access. The loop relies on it returning the
			// same pet each time.
			findEnabledItem().exp += amount;
			while (findEnabledItem().exp >= findEnabledItem().expToNext)
			{
				findEnabledItem().exp -= findEnabledItem().expToNext;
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
			showMessage(new StringBuffer().append(findEnabledItem().name)
					.append("\u7b49\u7ea7\u63d0\u5347\u5230")
					.append(findEnabledItem().level).toString());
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

	private static void addAbility(int index, boolean showMsg)
    {
		Ability ability = abilityTable[index];
		if (accessoryList.size == 0)
		{
			// Price is 10 times 2 to the power of the level: level 1 gives 20 and level 3 gives
			// 80. A level of 1 or less also gives 20.
			int i = ability.level;
			int num = 2;
			while (i > 1)
			{
				num = 2 * num;
				i--;
			}
			ability.price = 10 * num;
			accessoryList.add(ability);
			if (showMsg)
				showMessage(new StringBuffer().append("\u83b7\u5f97")
						.append(ability.name).toString());
		} else
		{
			// Duplicates are detected with equals, so the same table entry is never added twice.
			if (!containsItem(accessoryList, ability))
			{
				int i = ability.level;
				int num = 2;
				while (i > 1)
				{
					num = 2 * num;
					i--;
				}
				ability.price = 10 * num;
				accessoryList.add(ability);
				if (showMsg)
					showMessage(new StringBuffer().append("\u83b7\u5f97")
							.append(ability.name).toString());
			} else if (showMsg)
				showMessage(new StringBuffer().append("\u5df2\u7ecf\u5b58\u5728")
						.append(ability.name).toString());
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
			pet.copyFrom(buildingTypes[petId]);
			// Level must be set before the stat formulas run, since they are evaluated against
			// this pet.
			pet.level = level;
			pet.hp = evaluateScript(pet, 6, pet.hpFormula);
			pet.mp = evaluateScript(pet, 6, pet.mpFormula);
			pet.attack = evaluateScript(pet, 6, pet.attackFormula);
			pet.defense = evaluateScript(pet, 6, pet.defenseFormula);
			pet.speed = evaluateScript(pet, 6, pet.speedFormula);
			// Level 5 gives 50 experience to the next level.
			pet.expToNext = pet.level * 10;
			pet.skills.clear();
			// Skill table entry 0 always comes first, followed by the pet's own base skill.
			pet.skills.add(skillTable[0]);
			pet.skills.add(skillTable[pet.baseSkill.id]);
			pet.talents.clear();
			// Talents are rebuilt before applyPetStats, which reads them to add bonuses.
			pet.talents.add(petSkillTable[pet.baseTalent.id]);

			applyPetStats(pet);

			byte b = (byte) randomInRange(0, 0, 100);
			// Values below 50 give gender 0; all other values give gender 1.
			if (b < 50)
				pet.gender = 0;
			else
				pet.gender = 1;
			// Taken before the add, so slotIndex equals the pet's position in the world list.
			pet.slotIndex = world.size;
			if (world.isEmpty())
			{
				// A first pet is made active only when autoCatch is on.
				if (autoCatch)
					pet.active = true;
			}
			world.add(pet);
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
	 * Adds talent bonuses for talent ids 0, 1, 2 and 9. Id 4 replaces critRate instead of adding
	 * to it. Other ids change nothing. Base attack and defense are recorded after the bonuses.
	 */
	private static void applyPetStats(Pet pet)
    {
		for (int i = 0; i < pet.talents.size; i++)
		{
			try
			{
				PetSkill petSkill = (PetSkill) pet.talents.get(i);
				switch (petSkill.id)
				{
                case 0:
					pet.attack += evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

					break;
				case 1:
					pet.defense += evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

					break;
				case 2:
					pet.hp += evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

					break;
				case 3:
					int as = evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

                    break;
				case 4:
					pet.critRate = evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

					break;
                case 9:
					pet.speed += evaluateScript(pet, 6, petSkillTable[petSkill.id].formula);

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
    private static boolean containsItem(StatusList list, Object obj)
    {
		boolean exists = false;
		// Scans the whole list even after a match.
		for (int i = 0; i < list.size; i++)
        {
			if (list.get(i).equals(obj))
                exists = true;
        }
        return exists;
    }

	private static void setLoadPending()
    {
		canUseItem = true;
    }

	private void loadTradeScene(int tradeIndex)
    {
		dialogText.clear();
		tradeItemIds = wrapText(tradeTable[tradeIndex].itemIds, font,
				font.stringWidth("00"), ',');
		// itemCount marks the boundary in dialogText: the first itemCount entries are items, and
		// the rest are equipment.
		itemCount = tradeItemIds.length;
		tradeEquipIds = wrapText(tradeTable[tradeIndex].equipIds, font,
				font.stringWidth("00"), ',');
		for (int i = 0; i < tradeItemIds.length; i++)
		{
			// Each id must parse as an integer and index the table, or an exception ends the scene
			// setup.
			dialogText.add(itemTable[Integer.parseInt(tradeItemIds[i])]);
		}
		for (int i = 0; i < tradeEquipIds.length; i++)
		{
			dialogText.add(equipTable[Integer.parseInt(tradeEquipIds[i])]);
		}
		cursor = 0;
		hideCount = true;
		canUseItem = false;
		enter((byte) 19, 4);
		resetKeys();
    }

	private void showMainMenu()
    {
		setLoadPending();
		enter((byte) 10, 2);
		resetKeys();
    }

	private void handleMenuKey()
    {
		if (isKeyPressed(64))
		{
			showMainMenu();
			resetKeys();
			return;
		}
    }

	public final void showDialog(int count, String option1, String option2,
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
		optionIndex = 0;
		dialogOpen = true;
		enter((byte) 26, 4);
    }

	private void closeDialog2()
    {
		options = null;
		dialogOpen = false;
		enter((byte) 10, 2);
    }

	private void navigateDialog()
    {
		if (isKeyPressed(176))
		{
			closeDialog2();
			return;
		}
		if (isKeyPressed(260))
		{
			optionIndex--;
			if (optionIndex < 0)
				optionIndex = optionCount - 1;
		} else if (isKeyPressed(2056))
		{
			optionIndex++;
			// Selection wraps around at both ends of the option list.
			if (optionIndex > optionCount - 1)
				optionIndex = 0;
		}

    }

	private static void drawChestPrompt(Graphics g)
    {
		String prompt = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
		// Centered on a 320-pixel-wide screen: a prompt 200 wide starts at x 60.
		int x = (320 - font.stringWidth(prompt)) >> 1;
		drawOutlinedString(g, prompt, x, dialogTextY);
		drawIconRight(g, 2, 238);
		drawIconLeft(g, 318, 238);
    }

	public static int evaluateScript(Object target, int mode, String script)
			throws ScriptException
    {
		// The evaluator result is cast to int, so any fraction is dropped.
		return (int) new Evaluator(target, mode).evaluate(script);
    }

	public static void setShop(Bag newShop)
    {
		shop = newShop;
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
			equipTable = new Item[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Item item = new Item();
				item.id = (short) i;
				item.name = stream.readUTF();
				item.description = stream.readUTF();
				item.price = stream.readShort();
				item.level = stream.readShort();
				item.type = stream.readByte();
				item.quality = stream.readByte();
				item.attack = stream.readShort();
				item.defense = stream.readShort();
				item.hp = stream.readShort();
				item.mp = stream.readShort();
				item.rarity = stream.readByte();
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
			itemTable = new Sprite[total];
			for (int i = 0; i < total; i++)
			{
                Sprite sprite = new Sprite();
				sprite.id = (short) i;
				sprite.name = stream.readUTF();
				sprite.description = stream.readUTF();
				sprite.price = stream.readShort();
				sprite.type = stream.readByte();
				sprite.target = stream.readByte();
				sprite.effect = stream.readByte();
				sprite.value = stream.readShort();
				sprite.duration = stream.readShort();
				sprite.iconName = stream.readUTF();
				sprite.useText = stream.readUTF();
				sprite.usable = stream.readByte();
				sprite.sellable = stream.readByte();
				sprite.droppable = stream.readByte();
				itemTable[i] = sprite;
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
				skill.type = stream.readByte();
				skill.target = stream.readByte();
				skill.cost = stream.readShort();
				skill.element = stream.readByte();
				skill.range = stream.readByte();
				skill.power = stream.readShort();
				skill.accuracy = stream.readShort();
				skill.critRate = stream.readShort();
				stream.readByte();
				skill.minDamage = stream.readShort();
				skill.maxDamage = stream.readShort();
				skill.statusType = stream.readByte();
				skill.statusValue = stream.readShort();
				skill.statusTurns = stream.readByte();
				skill.effectName = stream.readUTF();
				skill.effectX = stream.readShort();
				skill.effectY = stream.readShort();
				skill.effectFrames = stream.readShort();
				stream.readShort();
				skill.learnLevel = stream.readByte();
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
	 * Indexes skillTable and petSkillTable, so both must be loaded before this runs.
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
			buildingTypes = new Pet[totalCount];
			for (int i = 0; i < totalCount; i++)
			{
                Pet pet = new Pet();
				pet.id = (byte) i;
				pet.name = stream.readUTF();
				pet.description = stream.readUTF();
				pet.race = stream.readByte();
				pet.element = stream.readByte();
				pet.imageId = stream.readShort();
				pet.baseHpFormula = stream.readUTF();
				// Formulas are evaluated in mode 1 in read order, so each one sees only the fields
				// set before it.
				pet.hp = evaluateScript(pet, 1, pet.baseHpFormula);
				pet.baseMpFormula = stream.readUTF();
				pet.mp = evaluateScript(pet, 1, pet.baseMpFormula);
				pet.baseAttackFormula = stream.readUTF();
				pet.baseAttack = evaluateScript(pet, 1, pet.baseAttackFormula);
				pet.birthFormula = stream.readUTF();
				// Birth and oppose rates are stored as bytes, so results outside the byte range
				// wrap.
				pet.birthRate = (byte) evaluateScript(pet, 1, pet.birthFormula);
				pet.opposeFormula = stream.readUTF();
				pet.opposeRate = (byte) evaluateScript(pet, 1, pet.opposeFormula);
				pet.speedFormula = stream.readUTF();
				pet.speed = evaluateScript(pet, 1, pet.speedFormula);
				byte skillId = stream.readByte();
				byte petSkillId = stream.readByte(); //skill
				pet.baseSkill = skillTable[skillId];
				pet.baseTalent = petSkillTable[petSkillId];
				pet.talents.add(pet.baseTalent);
				pet.skills.add(pet.baseSkill);
				pet.defenseFormula = stream.readUTF();
				pet.baseDefense = evaluateScript(pet, 1, pet.defenseFormula);
				pet.hpFormula = stream.readUTF();
				pet.mpFormula = stream.readUTF();
				pet.attackFormula = stream.readUTF();
				buildingTypes[i] = pet;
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

}
