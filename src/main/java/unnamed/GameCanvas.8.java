package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, Assets {
	public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int lineHeight;
    public static final int lineHeight2;
    public static boolean paused;
    public static boolean loaded;
    public static Main game;
    public boolean dirty;
    public boolean busy;
    public static boolean debugMode;
    public static int gold;
    public static TextBlock[] panels;
    public int hitCount;
    public static ItemList dialogText;
    public static Equipment currentUnit;
    public static Equipment armorSlot;
    public static String[] messageLines;
    public boolean finished;
    public static byte cursor;
    public static boolean inAction;
    public static boolean inDetail;
    public static boolean dialogShown;
    public static boolean canTame;
    public static byte sellTarget;
    public byte amount;
    public byte actionCursor;
    public static byte menuMode;
    public static boolean hideCount;
    public static int itemCount;
    public static Equipment[] equipTable;
    public static int[] flags2;


    /**
     * Draws the shop/bag screen: a 5-column grid of 30×25 cells, an info area for the cell under
     * the cursor, the gold count, then any open popup. When finished is false, dialogText holds
     * itemCount Npc entries first and Equipment entries after them; when finished is true, every
     * entry is cast to Equipment. The right argument sets the info-area width as right - 16.
     */
    public final void drawInventory(Graphics graphics, int right) {
        drawPanel(graphics, 72, 16, 176, 213, 12893869, 0, 10);
        int scrollRows;
        // scrollRows is the cursor's grid row, but never less than 2, so rows 0 to 2 show with no
        // offset. Every y below subtracts (scrollRows - 2) * 25. For example, cursor 17 is row 3,
        // which shifts the grid up 25 pixels.
        if ((scrollRows = cursor / 5) < 2) {
            scrollRows = 2;
        }
//选择数量的框
        if (inDetail) {
        	// The quantity box is sized to the label width plus 20 and centred on the 320-wide
        	// screen. The arrows and the total below reuse the same (320 - width) / 2 origin.
        	drawFrame(graphics, getCachedImage(29), (320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2, 36, GameCanvas.font.stringWidth("购买数量") + 20, GameCanvas.lineHeight2 + 9, 10723207, 0);
			drawOutlinedString(graphics, "购买数量", (320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 + 10, 36 + 5);
			// Numbers are drawn from sprite sheet 8 using the glyph order "0123456789/+". Any
			// character outside that set has no glyph.
			drawNumber(graphics, GameCanvas.getCachedImage(8), String.valueOf(amount), "0123456789/+", 152, 36 + 15 + GameCanvas.lineHeight2, 6, 9, 0, 0, String.valueOf(amount).length());
			if (cursor < itemCount) {
				// Frames 0 and 2 of sheet 120 are the arrows on the left and right of the amount.
				// They appear only for Npc entries, not for Equipment.
				drawSpriteFrame(graphics,0,getCachedImage(120),(320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 - 5,  36 + 15 + GameCanvas.lineHeight2,0,0,5,7);
				drawSpriteFrame(graphics,0,getCachedImage(120),(320 - (GameCanvas.font.stringWidth("购买数量") + 20)) / 2 + 15 + GameCanvas.font.stringWidth("购买数量"),  36 + 15 + GameCanvas.lineHeight2,2,0,5,7);
				Npc npc = (Npc) dialogText.get(cursor);
				// The cost is amount * price * 5, e.g. 3 × 10 × 5 = 150. Label and number are
				// measured as one string to centre them, and the number starts right after the
				// label's width.
				drawNumber(graphics, getCachedImage(8), String.valueOf(amount * npc.price * 5), "0123456789/+", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(amount * npc.price * 5))) / 2 + GameCanvas.font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(amount * npc.price * 5).length());
				drawOutlinedString(graphics, "需要金钱：", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(amount * npc.price * 5))) / 2,  86);
			} else if (cursor < dialogText.size) {
				Equipment item = (Equipment) dialogText.get(cursor);
				// For Equipment, the price comes from equipTable via templateId, not from the
				// entry itself.
				drawNumber(graphics, getCachedImage(8), String.valueOf(amount * equipTable[item.templateId].price * 5), "0123456789/+", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(amount * equipTable[item.templateId].price * 5))) / 2 + GameCanvas.font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(amount * item.price * 5).length());
				drawOutlinedString(graphics, "需要金钱：", (320 - GameCanvas.font.stringWidth("需要金钱：" + String.valueOf(amount * equipTable[item.templateId].price * 5))) / 2,  86);
			}
		} else {
			// The clip is 75 pixels tall, which is three 25-pixel rows. Cells scrolled above y 36
			// or below y 111 are cut off.
			graphics.setClip(82, 36, 320, 75);
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 5; col++) {
					graphics.drawImage(getCachedImage(32), 82 + col * 30,
							36 + row * 25 - (scrollRows - 2) * 25, 0);
					// Cells past the end of dialogText keep only their empty background.
					if (row * 5 + col < dialogText.size) {
						if (finished) {
							Equipment item = (Equipment) dialogText
									.get(row * 5 + col);
							// In finished mode the icon comes from the equipTable template. In the
							// Equipment branch further down it comes from the entry's own
							// iconIndex.
							graphics.drawImage(getCachedImage(Assets.valueTableD[equipTable[item.templateId].iconIndex]),82 + col * 30 + 1, 37 + row * 25 - (scrollRows - 2) * 25, 0);
						} else if (row * 5 + col < itemCount) {
							Npc npc = (Npc) dialogText.get(row * 5 + col);
							graphics.drawImage(getCachedImage(Assets.valueTableC[npc.iconIndex]),82 + col * 30 + 1, 37 + row * 25 - (scrollRows - 2) * 25, 0);
							if(!hideCount){
							// The count is right-aligned in an 18-pixel slot at 6 pixels per
							// digit. For example, count 12 starts 18 - 12 = 6 pixels in.
							drawNumber(graphics, getCachedImage(8), String.valueOf(npc.count) , "0123456789/+", 82 + col * 30 + (18 - (6 * String.valueOf(npc.count).length())), 36 + row * 25 - (scrollRows - 2) * 25 + 9, 6, 9, 0, 0, String.valueOf(npc.count).length());
							}
						} else {
							Equipment item = (Equipment) dialogText
									.get(row * 5 + col);
							graphics.drawImage(getCachedImage(Assets.valueTableD[item.iconIndex]),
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
		graphics.fillRect(80, 111, right - 16, 91);
		
		//金额框
		drawSmallText(graphics, "金币", 152, 205, 15);
		// The gold digits start 30 pixels right of the label.
		drawNumber(graphics, getCachedImage(8), String.valueOf(gold) , "0123456789/+", 152 + 30, 206, 6, 9, 0, 0, String.valueOf(gold).length());


		// If the cursor is on an empty cell (cursor >= dialogText.size), the info area is left
		// blank.
		if (cursor < dialogText.size) {
			if (finished) {
				Equipment item = (Equipment) dialogText.get(cursor);
				// Description lines are capped at 90 / lineHeight2. For example, a lineHeight2 of
				// 18 allows 5 lines.
				panels[0].drawWrapped(graphics,equipTable[item.templateId].description, 80, 111,font, right - 16, 90 / lineHeight2);
				// Slot 0 compares attack and magic against armorSlot. Slot 1 compares defense and
				// life against currentUnit. Any other slot shows only the description.
				switch (equipTable[item.templateId].slot) {
				case 0:
					// 攻击
					drawSmallText(graphics, "攻击", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].attack) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].attack).length());
					// 显示比较箭头
					if (armorSlot != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].attack > equipTable[armorSlot.templateId].attack) {
							// The arrow sits past the width of "1000", which leaves room for four
							// digits. Sheet 37 frame 0 means higher than the equipped value, frame
							// 2 means equal and frame 1 means lower.
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == equipTable[armorSlot.templateId].attack) {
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
					if (armorSlot != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].magic > equipTable[armorSlot.templateId].magic) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == equipTable[armorSlot.templateId].magic) {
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
					if (currentUnit != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].defense > equipTable[currentUnit.templateId].defense) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].defense == equipTable[currentUnit.templateId].defense) {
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
					if (currentUnit != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].life > equipTable[currentUnit.templateId].life) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == equipTable[currentUnit.templateId].life) {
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
			} else if (cursor < itemCount) {
				Npc npc = (Npc) dialogText.get(cursor);
				// Npc entries show their name on the first line, and the kind-specific line sits
				// one lineHeight2 below it.
				graphics.drawString(npc.name, 80, 111, 0);
				// Kinds 0 to 3 each show one detail. Any other kind shows only the name.
				switch (npc.kind) {
				case 0:
					// "回血";
					drawSmallText(graphics, "回血", 80, 111 + lineHeight2, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(npc.hpRestore) , "0123456789/+", 120, 111 + lineHeight2 + 2, 6, 9, 0, 0, String.valueOf(npc.hpRestore).length());
					break;
				case 1:
					// "成功率";
					drawSmallText(graphics, "成功率", 80, 111 + lineHeight2, 0);
					String rate = null;
					// successRate is a string. When flags2[8] is 1 or 2, "+20" or "+40" is
					// appended as text, and the '+' glyph in the sprite set draws it. An entry
					// with iconIndex 7 never gets the suffix. If flags2[8] holds any value other
					// than 0, 1 or 2, no rate is drawn.
					if (flags2[8] == 1) {
						rate = (npc.iconIndex != 7) ? npc.successRate + "+20" : npc.successRate;
						drawNumber(graphics, getCachedImage(8), rate , "0123456789/+", 135, 111 + lineHeight2 + 2, 6, 9, 0, 0, rate.length());
					} else if (flags2[8] == 2) {
						rate = (npc.iconIndex != 7) ? npc.successRate + "+40" : npc.successRate;
						drawNumber(graphics, getCachedImage(8), rate , "0123456789/+", 135, 111 + lineHeight2 + 2, 6, 9, 0, 0, rate.length());
					} else if (flags2[8] == 0) {
						drawNumber(graphics, getCachedImage(8), npc.successRate , "0123456789/+", 135, 111 + lineHeight2 + 2, 6, 9, 0, 0, npc.successRate.length());
					}
					break;
				case 2:
					// 绘制简介
					panels[0].drawWrapped(graphics,npc.description, 80, 111 + lineHeight2, font, right - 16, 50 / lineHeight2);
					break;
				case 3:	
					// "回魔";
					drawSmallText(graphics, "回魔", 80, 111 + lineHeight2, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(npc.mpRestore) , "0123456789/+", 120, 111 + lineHeight2 + 2, 6, 9, 0, 0, String.valueOf(npc.mpRestore).length());
					break;
				}
			} else if (cursor < dialogText.size) {
				Equipment item = (Equipment) dialogText.get(cursor);
				// Equipment description text here comes from the entry itself, while its stats
				// still come from equipTable.
				panels[0].drawWrapped(graphics,item.description, 80, 111, font, right - 16, 90 / lineHeight2);
				switch (equipTable[item.templateId].slot) {
				case 0:
					// 攻击
					drawSmallText(graphics, "攻击", 80, 131, 0);
					drawNumber(graphics, getCachedImage(8), String.valueOf(equipTable[item.templateId].attack) , "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(equipTable[item.templateId].attack).length());
					// 显示比较箭头
					if (armorSlot != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].attack > equipTable[armorSlot.templateId].attack) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].attack == equipTable[armorSlot.templateId].attack) {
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
					if (armorSlot != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].magic > equipTable[armorSlot.templateId].magic) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].magic == equipTable[armorSlot.templateId].magic) {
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
					if (currentUnit != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].defense > equipTable[currentUnit.templateId].defense) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].defense == equipTable[currentUnit.templateId].defense) {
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
					if (currentUnit != null) {
						// 当前装备不为空
						if (equipTable[item.templateId].life > equipTable[currentUnit.templateId].life) {
							drawSpriteFrame(graphics,0,getCachedImage(37),130 + GameCanvas.font.stringWidth(String.valueOf(1000)), 131 + 16,0, 0, 10, 10); 
						} else if (equipTable[item.templateId].life == equipTable[currentUnit.templateId].life) {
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
		// highlight moves by actionCursor * 15. Frame height follows the option count: 55 for
		// three options, 40 for two, 25 for one.
		if (finished) {
			if (inAction) {
				// In finished mode, the menu is always use / sell / cancel.
				drawFrame(graphics, getCachedImage(29), 82 + cursor % 5 * 30 + 9, 36 + cursor / 5 * 30 + 9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);
				graphics.setColor(14604995);
				graphics.fillRect(87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + actionCursor * 15 - (scrollRows - 2) * 25, 30, 15);
				drawSmallText(graphics, "使用", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 - (scrollRows - 2) * 25, 13);
				drawSmallText(graphics, "卖出", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + 15  - (scrollRows - 2) * 25, 13);
				drawSmallText(graphics, "取消", 87 + cursor % 5 * 30 + 9, 41 + cursor / 5 * 30 + 9 + 30  - (scrollRows - 2) * 25, 13);
			}
		} else {	
			if (inAction) {	
				if(cursor < itemCount) {
					Npc it = (Npc)dialogText.get(cursor);
					// For kind 0 with count 0, the menu offers only buy or cancel. With a nonzero
					// count, the menu depends on canTame.
					if(it.kind == 0) {
						if(it.count == 0) {
							drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 87+cursor%5*30+9, 41+cursor/5*30+9- (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else {
							// The canTame menu highlights by sellTarget, not actionCursor. The
							// second option appears only when findEnabledItem returns non-null,
							// and the frame shrinks to one row otherwise.
							if(canTame) {
								
								if(findEnabledItem() != null) {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+sellTarget*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
									drawSmallText(graphics, "宠物", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								}
								else {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+sellTarget*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								}
							}
							else {
								drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
								graphics.setColor(14604995);
								graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
								drawSmallText(graphics, "使用", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "卖出", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "取消", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25+30, 13);
							}
						}
					}
					else if(it.kind == 1) {
						// For kind 1 outside menuMode 28, the first option is buy when count is 0
						// and sell otherwise. In menuMode 28, a nonzero count offers use instead
						// of sell.
						if(menuMode != 28) {
							// Popups for kinds 1 to 3 and Equipment are drawn 5 pixels left of and
							// 10 pixels above the ones used for kind 0 and the tame menu.
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);
							if(it.count == 0)
								drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							else
								drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else if(it.count == 0) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);												
						}
						else {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
					}
					else if(it.kind == 2) {			
						// Kind 2 offers buy when loaded is set or flags2[1] is 1. Otherwise the
						// popup holds only cancel.
						if(loaded) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else if(flags2[1] == 1) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);		
						}
						else {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);		
						}
					}	
					else if(it.kind == 3) {
						// Kind 3 follows the same rules as kind 0: buy when count is 0, otherwise
						// the canTame menu or use / sell / cancel.
						if(it.count == 0) {
							drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
							graphics.setColor(14604995);
							graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
							drawSmallText(graphics, "买入", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
							drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
						}
						else {
							if(canTame) {
								if(findEnabledItem() != null) {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 40, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+sellTarget*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
									drawSmallText(graphics, "宠物", 87+cursor%5*30+9, 41+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								}
								else {
									drawFrame(graphics, getCachedImage(29), 82+cursor%5*30+9, 36+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 25, 10723207,0);				
									graphics.setColor(14604995);
									graphics.fillRect(87+cursor%5*30+9, 41+cursor/5*30+9+sellTarget*15 - (scrollRows - 2) * 25, 30, 15);	
									drawSmallText(graphics, "狼牙", 87+cursor%5*30+9, 41+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
								}
							}
							else {
								drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
								graphics.setColor(14604995);
								graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);
								drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);	
								drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
								drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+30 - (scrollRows - 2) * 25, 13);
							}
						}
					} 
				}
				else if (cursor < dialogText.size) {
					dialogText.get(cursor);
					drawFrame(graphics, getCachedImage(29), 77+cursor%5*30+9, 26+cursor/5*30+9 - (scrollRows - 2) * 25, 40, 55, 10723207,0);				
					graphics.setColor(14604995);
					graphics.fillRect(82+cursor%5*30+9, 31+cursor/5*30+9+actionCursor*15 - (scrollRows - 2) * 25, 30, 15);	
					drawSmallText(graphics, "使用", 82+cursor%5*30+9, 31+cursor/5*30+9 - (scrollRows - 2) * 25, 13);
					drawSmallText(graphics, "卖出", 82+cursor%5*30+9, 31+cursor/5*30+9+15 - (scrollRows - 2) * 25, 13);
					drawSmallText(graphics, "取消", 82+cursor%5*30+9, 31+cursor/5*30+9+30 - (scrollRows - 2) * 25, 13);
				}
			}
		}
		// The message box is drawn last so it covers the grid and any popup. Its height is 10 +
		// lineHeight2 * (lines + 1), centred on y 120. For example, 2 lines with lineHeight2 16
		// give a height of 58 and a y of 91.
		if (dialogShown) {
			int height = 0;
			height += 10 + lineHeight2 * (messageLines.length + 1);
			int y = 120 - height / 2;
			drawFrame(graphics, null, 0, y, 320, height,
					15393994, 16711552);
			for (int i = 0; i < messageLines.length; i++) {
				// Each message line is centred on its own width. The >> 1 halves the leftover
				// space.
				int x = (320 - GameCanvas.font.stringWidth(messageLines[i])) >> 1;
				drawOutlinedString(graphics, messageLines[i], x, y + 5 + i * lineHeight2);
			}
			// The two corner icons sit at the bottom edge of the box, one at each side of the
			// screen.
			drawIconRight(graphics,2,y + height - 3);
			drawIconLeftAlt(graphics,320,y + height - 2);
		}
	}


}
