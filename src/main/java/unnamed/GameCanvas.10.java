package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData
{

    public static Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static boolean isInitialized;
    public static boolean loaded;
    public static Main game;
    public static int gameMode;
    public static boolean soundMode;
    public static BattleUnit player;
    public static StatusList unitList;
    public static StatusList petList;
    public static int gold;
    public static Graphics g;
    public static Menu menu;
    public static boolean serializedScore;
    public static int frameCount;
    public int shakeCounter;
    public int bloodAngle;
    public static String[] itemNames;
    public static String next;
    public static StatusList shopList;
    /**
     * A value of 1 targets currentUnit and 0 targets armorSlot on the final-confirm list.
     */
    public byte equipSide;
    public static Item currentUnit;
    public static Item armorSlot;
    public static String[] pageText;
    public int houseUpgradeFee;
    public boolean gotoFinalConfirm;
    /**
     * This is a grid cell from 0 to 19 in rows of five. Cells below goodsCount are goods, and the
     * rest of shopList is equipment.
     */
    public static byte cursorPos;
    public static boolean confirmMenu;
    public static boolean buyMode;
    public static boolean sellConfirm;
    public static boolean selectingTarget;
    /**
     * A value of 0 is the player and 1 is the active pet.
     */
    public static byte targetIndex;
    /**
     * This is 1 to 9 for goods and always 1 for equipment.
     */
    public byte buyCount;
    /**
     * This is the house level filter, always 0 or 1, and it is passed to filterByLevel.
     */
    public byte level;
    public boolean selectionActive;
    public boolean confirmBreed;
    public StatusList candidateList;
    public Pet firstParent;
    public static Sprite firstParentSprite;
    public static Sprite secondParentSprite;
    public Pet secondParent;
    /**
     * While this is non-null, handleHouseMenu ignores all input.
     */
    public static Sprite breedEffect;
    public static byte breedStep;
    public byte optionIndex;
    public static byte stage;
    public static boolean quickBuy;
    public static int goodsCount;
    public static Item[] equipTable;
    public static Bag bag;
    public static int[] flags;

    // Shop input: entries below goodsCount are goods, the rest of shopList is equipment
    public final void update()
    {
        if(isKeyPressed(64))
        {
            // This key first cancels a pending sale, then a quick-buy session, then the
            // final-confirm screen, then target selection, then the option menu. Each step undoes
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
                    showMainMenu();
                    return;
                }
                if(!confirmMenu)
                {
                    // The first back press on the final-confirm list goes to stage 16 instead of
                    // leaving the shop.
                    if(gotoFinalConfirm)
                    {
                        optionIndex = 0;
                        stage = 16;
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
                    if(!confirmMenu && --cursorPos < (cursorPos + 1) / 5 * 5)
                    {
                        cursorPos += 5;
                        return;
                    }
                    return;
                }
                // Goods quantity cycles through 1 to 9, so 1 goes down to 9. Equipment stays at 1.
                if(cursorPos < goodsCount)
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
                        cursorPos = (byte)((cursorPos + 1) % 5 + cursorPos / 5 * 5);
                        return;
                    }
                    return;
                }
                if(cursorPos < goodsCount)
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
                        if(gotoFinalConfirm)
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
                        if(cursorPos < goodsCount)
                        {
                            Goods goods = (Goods)shopList.get(cursorPos);
                            if(selectingTarget)
                            {
                                // targetIndex 0 is the player and 1 is the active pet. Without an
                                // active pet it stays at 0.
                                if(getActivePet() != null && --targetIndex < 0)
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
                                if(stage != 28)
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
                                if(loaded)
                                {
                                    if(--optionIndex < 0)
                                    {
                                        optionIndex = 1;
                                        return;
                                    }
                                    return;
                                }
                                // For category 2, when neither loaded nor flags[1] == 1 holds,
                                // only option 0 exists and the cursor does not move.
                                if(flags[1] == 1 && --optionIndex < 0)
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
                    cursorPos -= 5;
                    if(cursorPos < 0)
                    {
                        cursorPos += 20;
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
                        if(gotoFinalConfirm)
                        {
                            optionIndex = (byte)((optionIndex + 1) % 3);
                            return;
                        }
                        if(cursorPos < goodsCount)
                        {
                            Goods goods = (Goods)shopList.get(cursorPos);
                            if(selectingTarget)
                            {
                                if(getActivePet() != null)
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
                                if(stage != 28)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                optionIndex = (byte)((optionIndex + 1) % 2);
                                return;
                            }
                            if(goods.category == 2)
                            {
                                if(loaded)
                                {
                                    optionIndex = (byte)((optionIndex + 1) % 2);
                                    return;
                                }
                                // The same one-option case applies here. Without loaded or
                                // flags[1] == 1, optionIndex stays at 0.
                                if(flags[1] == 1)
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
                    cursorPos += 5;
                    if(cursorPos >= 20)
                    {
                        cursorPos -= 20;
                        return;
                    }
                }
                return;
            }
            if(!isKeyPressed(176))
            {
                return;
            }
            if(gotoFinalConfirm)
            {
                if(!confirmMenu)
                {
                    if(cursorPos < shopList.size)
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
                        if(cursorPos < shopList.size)
                        {
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item item = (Item)unitList.get(i);
                                // When currentUnit is null, no owned item matches, so nothing goes
                                // back to shopList and only the new item is equipped.
                                if(currentUnit != null && currentUnit.id == item.id)
                                {
                                    item.equipped = false;
                                    shopList.add(item);
                                }
                            }
                            // changeEquip receives the outgoing item before the next line
                            // overwrites currentUnit. Reversing the two lines would pass the new
                            // item twice.
                            changeEquip((Item)shopList.get(cursorPos), currentUnit);
                            currentUnit = (Item)shopList.get(cursorPos);
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item item = (Item)unitList.get(i);
                                // currentUnit was just assigned from shopList, so it is non-null
                                // here.
                                if(currentUnit.id == item.id)
                                {
                                    item.equipped = true;
                                }
                            }
                            shopList.remove(cursorPos);
                        }
                        break;
                    }
                    if(equipSide == 0 && cursorPos < shopList.size)
                    {
                        for(int i = 0; i < unitList.size; i++)
                        {
                            Item item = (Item)unitList.get(i);
                            // A null armorSlot means the slot was empty, so nothing is returned to
                            // shopList.
                            if(armorSlot != null && armorSlot.id == item.id)
                            {
                                item.equipped = false;
                                shopList.add(item);
                            }
                        }
                        // changeEquip receives the outgoing armorSlot before it is overwritten on
                        // the next line.
                        changeEquip((Item)shopList.get(cursorPos), armorSlot);
                        armorSlot = (Item)shopList.get(cursorPos);
                        for(int i = 0; i < unitList.size; i++)
                        {
                            Item item = (Item)unitList.get(i);
                            if(armorSlot.id == item.id)
                            {
                                item.equipped = true;
                            }
                        }
                        shopList.remove(cursorPos);
                    }
                    break;

                case 1:
                    if(!sellConfirm)
                    {
                        // Selling takes two confirm presses. The first only sets sellConfirm and
                        // builds pageText, and the second pays out and removes the item.
                        sellConfirm = true;
                        // '^' is passed to wrapText as the split character and also appears inside
                        // the text.
                        pageText = wrapText(new StringBuffer().append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                .append(equipTable[((Item)shopList.get(cursorPos)).typeIndex].price).toString(), font, 310, '^');
                        break;
                    }
                    // The sale price comes from equipTable by typeIndex, not from the item's own
                    // price field used when buying.
                    addMoney(equipTable[((Item)shopList.get(cursorPos)).typeIndex].price, false);
                    for(int i = 0; i < unitList.size; i++)
                    {
                        // The owned copy is matched by id, so the entry in unitList leaves
                        // together with the one in shopList.
                        if(((Item)unitList.get(i)).id == ((Item)shopList.get(cursorPos)).id)
                        {
                            unitList.remove(i);
                        }
                    }
                    shopList.remove(cursorPos);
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
                    if(cursorPos < shopList.size)
                    {
                        confirmMenu = true;
                        optionIndex = 0;
                        return;
                    }
                    return;
                }
                if(cursorPos < goodsCount)
                {
                    Goods goods = (Goods)shopList.get(cursorPos);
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
                            // getActivePet() is non-null, which holds because targetIndex only
                            // becomes 1 when a pet exists.
                            switch(targetIndex)
                            {
                            case 0:
                                player.applyPrimaryEffect(goods.primaryEffect);
                                break;

                            case 1:
                                getActivePet().applyPrimaryEffect(goods.primaryEffect);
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
                                // In stage 28 the goods are handed to Battle through itemUsed and
                                // usedItem instead of asking for a target. The bag count is not
                                // changed here.
                                if(stage == 28)
                                {
                                    Battle.itemUsed = true;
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
                                    pageText = wrapText(new StringBuffer()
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
                        if(stage != 28)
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
                                    pageText = wrapText(new StringBuffer()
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
                            // In stage 28, held category 1 goods only set Battle.toolUsed, and the
                            // bag is left unchanged.
                            switch(optionIndex)
                            {
                            case 0:
                                Battle.toolUsed = true;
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
                        // loaded makes category 2 buyable. Otherwise flags[1] == 1 offers a
                        // prompt, and if neither holds, option 0 only closes the menu.
                        if(loaded)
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
                        if(flags[1] == 1)
                        {
                            switch(optionIndex)
                            {
                            case 0:
                                // When the prompt is accepted, key state is reset before the menu
                                // is shown, so this press is not handled again there.
                                if(menu.prompt(7, GameData.shopDescriptions[7], 1, 0, false, false, 3))
                                {
                                    keyReleased(0);
                                    resetKeys();
                                    menu.show(menu);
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
                        // Category 3 mirrors category 0 but applies secondaryEffect instead of
                        // primaryEffect.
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
                            // The secondary effect goes to the player for 0 and to the active pet
                            // for 1.
                            switch(targetIndex)
                            {
                            case 0:
                                player.applySecondaryEffect(goods.secondaryEffect);
                                break;

                            case 1:
                                getActivePet().applySecondaryEffect(goods.secondaryEffect);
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
                                if(stage == 28)
                                {
                                    Battle.itemUsed = true;
                                    Battle.usedItem = goods;
                                    break;
                                }
                                selectingTarget = true;
                                break;

                            case 1:
                                if(!sellConfirm)
                                {
                                    sellConfirm = true;
                                    pageText = wrapText(new StringBuffer()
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
                if(cursorPos < shopList.size)
                {
                    Item item = (Item)shopList.get(cursorPos);
                    switch(optionIndex)
                    {
                    case 0:
                        if(item.slot == 0)
                        {
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item owned = (Item)unitList.get(i);
                                if(armorSlot != null && armorSlot.id == owned.id)
                                {
                                    owned.equipped = false;
                                    shopList.add(owned);
                                }
                            }
                            // The old armorSlot is passed before being replaced, and it is null on
                            // the first equip.
                            changeEquip(item, armorSlot);
                            armorSlot = item;
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item owned = (Item)unitList.get(i);
                                if(armorSlot.id == owned.id)
                                {
                                    owned.equipped = true;
                                }
                            }
                            shopList.remove(cursorPos);
                            break;
                        }
                        if(item.slot == 1)
                        {
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item owned = (Item)unitList.get(i);
                                if(currentUnit != null && currentUnit.id == owned.id)
                                {
                                    owned.equipped = false;
                                    shopList.add(owned);
                                }
                            }
                            // The old currentUnit is passed before being replaced, and it is null
                            // on the first equip.
                            changeEquip(item, currentUnit);
                            currentUnit = item;
                            for(int i = 0; i < unitList.size; i++)
                            {
                                Item owned = (Item)unitList.get(i);
                                if(currentUnit.id == owned.id)
                                {
                                    owned.equipped = true;
                                }
                            }
                            shopList.remove(cursorPos);
                        }
                        break;

                    case 1:
                        if(!sellConfirm)
                        {
                            sellConfirm = true;
                            pageText = wrapText(new StringBuffer()
                                    .append("\u786e\u8ba4\u5356\u51fa\uff1f^\u5356\u51fa\u4ef7\uff1a")
                                    .append(equipTable[item.typeIndex].price).toString(), font, 310, '^');
                            break;
                        }
                        addMoney(equipTable[item.typeIndex].price, false);
                        for(int i = 0; i < unitList.size; i++)
                        {
                            if(((Item)unitList.get(i)).id == ((Item)shopList.get(cursorPos)).id)
                            {
                                unitList.remove(i);
                            }
                        }
                        shopList.remove(cursorPos);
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
            if(cursorPos < goodsCount)
            {
                Goods goods = (Goods)shopList.get(cursorPos);
                // Goods cost five times their price per unit. With price 20 and buyCount 3, at
                // least 300 gold is needed and 300 is deducted.
                if(gold >= buyCount * goods.price * 5)
                {
                    // Buying is refused if the held count would pass 999999. Holding 999995 and
                    // buying 5 gives 1000000, which is rejected with no gold spent.
                    if(bag.findById(goods.id).count + buyCount > 999999)
                    {
                        showMessage("\u5df2\u8d85\u51fa\u6700\u5927\u6301\u6709\u4e2a\u6570999999,\u65e0\u6cd5\u8d2d\u4e70\u3002");
                    } else
                    {
                        addGoods(goods.id, false, buyCount);
                        addMoney(-(buyCount * goods.price * 5), false);
                    }
                } else
                {
                    showMessage("\u91d1\u94b1\u4e0d\u8db3");
                }
            } else
            if(cursorPos < shopList.size)
            {
                Item item = (Item)shopList.get(cursorPos);
                // buyCount is 1 for equipment, because the left and right keys and entering buy
                // mode all set it to 1 when the cursor is past goodsCount.
                if(gold >= buyCount * item.price * 5)
                {
                    // equipped items do not take up bag space
                    int equippedCount = 0;
                    if(currentUnit != null)
                    {
                        equippedCount++;
                    }
                    if(armorSlot != null)
                    {
                        equippedCount++;
                    }
                    // The bag holds 20 entries, and equipped items are not counted. With 12 goods,
                    // 9 owned items and 2 equipped, 12 + 9 - 2 = 19 < 20, so one more can be
                    // bought. addEquipment adds one item, and buyCount is always 1 for equipment
                    // here.
                    if(bag.count + unitList.size - equippedCount < 20)
                    {
                        addEquipment(item.typeIndex, true);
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
                if(gold >= houseUpgradeFee)
                {
                    breedEffect = createSprite(120, 0, false);
                    breedEffect.x = 160;
                    breedEffect.y = 120;
                    addMoney(-houseUpgradeFee, false);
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
                if(selectionActive && firstParent != null && secondParent != null)
                {
                    selectionActive = false;
                    return;
                }
                selectionActive = false;
                firstParent = null;
                secondParent = null;
                candidateList.clear();
                enter((byte)15, 2);
                return;
            }
            if(isKeyPressed(513))
            {
                if(firstParent == null || secondParent == null || !selectionActive)
                {
                    // Both keys toggle level between 0 and 1. This is ignored while a full pair is
                    // actively selected.
                    if(level == 1)
                    {
                        level = 0;
                        return;
                    }
                    level = 1;
                    return;
                }
            } else
            if(isKeyPressed(1026))
            {
                if(firstParent == null || secondParent == null || !selectionActive)
                {
                    if(level == 0)
                    {
                        level = 1;
                        return;
                    }
                    level = 0;
                    return;
                }
            } else
            if(isKeyPressed(2056))
            {
                // Selection can only be reactivated once both parents are set.
                if(firstParent != null && secondParent != null && !selectionActive)
                {
                    selectionActive = true;
                    return;
                }
            } else
            if(isKeyPressed(176))
            {
                // Without an active full pair, confirm rebuilds the candidates for the current
                // level from petList and opens stage 17. With one, it asks for confirmation of the
                // fee.
                if(firstParent == null || secondParent == null || !selectionActive)
                {
                    breedStep = 0;
                    candidateList = filterByLevel(level, petList);
                    selectionActive = true;
                    enter((byte)17, 4);
                    return;
                }
                confirmBreed = true;
            }
        }
    }

    /**
     * This replaces both parents in petList with their offspring and resets the whole house
     * selection.
     */
    private void completeHouseTrade()
    {
        // The offspring is built before the parents are removed, since breed reads both of them.
        Pet offspring = breed(firstParent, secondParent);
        // creature is the same object as offspring, so setting variant below changes the new pet
        // itself.
        Creature creature = offspring;
        applyPetStats(offspring);
        for(int i = 0; i < petList.size; i++)
        {
            // Parents are matched with equals, not by index, because removing one shifts the
            // positions of the rest.
            if(((Pet)petList.get(i)).equals(firstParent))
            {
                petList.remove(i);
            }
        }
        for(int i = 0; i < petList.size; i++)
        {
            if(((Pet)petList.get(i)).equals(secondParent))
            {
                petList.remove(i);
            }
        }
        // even chance for either variant
        if((byte)randomInRange(0, 0, 100) < 50)
        {
            creature.variant = 0;
        } else
        {
            creature.variant = 1;
        }
        // The offspring is added only after both parents have been removed.
        petList.add(creature);
        // The sprites, parents and candidates are cleared, so the house menu starts again from the
        // empty-pair state.
        firstParentSprite = null;
        secondParentSprite = null;
        firstParent = null;
        secondParent = null;
        candidateList.clear();
        showMessage(new StringBuffer().append("\u83b7\u5f97").append(creature.name).toString());
    }

}
