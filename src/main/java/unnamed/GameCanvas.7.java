package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData {

      public static Font font;

      public static final int lineHeight;

      public static boolean paused, loaded;

      public static Main game;

	public static Sprite2 activePet;
	public static StatusList unitList;
	public static StatusList accessoryList;

	public static StatusList world;
	public static int sceneIndex;

	public static Menu menu;
      public static Panel[] panels;

      public static int pageIndex;
      public static Battle battleEngine;
      public static int animTimer;
      public static boolean soundOn;
      public static boolean needsRepaint;

      public int columnCount;
      public static final int[] colorTable;
      public boolean busy, dirty;

      public byte blinkTick;//光标点烁的计时器
      public static byte spriteType;

      public static final int lineHeight2;
      public static boolean inMenu;
      public static byte buyFlag;
      public static byte mountCursor;
      public byte actionCursor;
      public byte skillCursor;//技能光标
      public static byte unlockedSlots;//已开放的宠物格数, 其余格子画成锁住
      public static byte menuState;
      public boolean houseSelected, restMode;
      
      public final void drawPetList(Graphics g, int width, StatusList sl) {
            int scrollRow;
            // The pet grid is 5 columns by 9 rows, and slot index is i * 5 + j. This clip is 60 px
            // tall, so only two 30 px rows show at once.
            drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
            g.setClip(80 + 2, 31, 320, 60);
            // scrollRow is the selected row (buyFlag / 5), raised to at least 1. Rows 0 and 1 both
            // draw unscrolled. From row 2 on, the grid shifts up (scrollRow - 1) * 30. For
            // example, buyFlag 12 is row 2, so the grid shifts 30 px and the selection shows as
            // the lower visible row.
            if((scrollRow = buyFlag / 5) == 0) {
                  scrollRow = 1;
            }
            for (int i = 0; i < 9; i++) {
                  for (int j = 0; j < 5; j++) {
                        g.drawImage(getCachedImage(32), 82 + j * 30, 31 + i * 30 - (scrollRow - 1) * 30, 0);
                        // A slot holding a pet is never drawn locked. Only empty slots at or past
                        // unlockedSlots get the lock image.
                        if (i * 5 + j < sl.count) {
                              Pet p = (Pet) sl.get(i * 5 + j);
                              g.drawImage(getCachedImage(petIconIds[p.typeIndex]), 82 + j * 30 + 1, 31 + i * 30 + 1 - (scrollRow - 1) * 30, 0);
                              if(!houseSelected) {
                                    if(p.fighting) {
                                          // (i * 5 + j) % 5 equals j and (i * 5 + j) / 5 equals i,
                                          // so this badge sits on the same cell as the icon.
                                          g.drawImage(getCachedImage(28), 82 + (i * 5 + j) % 5 * 30 + 10, 31 + ((i * 5 + j) / 5) * 30 - (scrollRow - 1) * 30 + 9, 0);
                                    }
                              }
                        } else if(i * 5 + j >= unlockedSlots){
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
                  // The three skill slots show the skills of the pet at buyFlag. They stay empty
                  // when buyFlag is past the end of sl.
                  if (!sl.isEmpty() && buyFlag < sl.count) {
                        Pet pett = (Pet) sl.get(buyFlag);
                        if(i < pett.skills.count) {
                              PetSkill ps = (PetSkill)pett.skills.get(i);
                              g.drawImage(getCachedImage(skillIconIds[ps.iconIndex]), 152 + i * 30 + 1, 111 + 1,  0);
                        }
                  }
            }
            drawScrollBar(g, 227, 26, 3, 50);
            g.setColor(0x543B1D);
            // The scroll thumb moves 4 px per grid row. For example, buyFlag 12 puts it at y 34 +
            // 2 * 4 = 42.
            g.fillRect(228, 34 + buyFlag / 5 * 4, 7, 5);
            g.setColor(0xA39F87);
            g.fillRect((80), 151, width - 16, 40);
            g.fillRect((80), 193, width - 16, lineHeight2);
            g.setClip((80), 193, width - 16, lineHeight2);
            g.setClip(0, 0, 320, 240);
            
            Pet p = null;
            drawSmallText(g, "等级", 82, 116, 13);
            if(!sl.isEmpty() && buyFlag < sl.count) {
                  p = (Pet) sl.get(buyFlag);
            }
            drawBox(g, null, 127, 139, width - 70, 6, 0xA39F87, -1);
            drawSmallText(g, "经验", 82, 136, 13);
            if(p != null) {
                g.setColor(0xFFF000);
                // The bar width is exp scaled to width - 70 px. With width 176, exp 30 and expMax
                // 120, that gives 106 * 30 / 120 = 26 px. expMax must be nonzero, because integer
                // division throws on zero.
                g.fillRect(127, 139, (p.exp * (width - 70) / p.expMax), 6);
                drawNumber(g, getCachedImage(8), String.valueOf(p.level), "0123456789/+", 117, 118, 6, 9, 0, 0, String.valueOf(p.level).length());
                drawNumber(g, getCachedImage(8), String.valueOf(p.exp) + "/" + String.valueOf(p.expMax), "0123456789/+", 132, 136, 6, 9, 0, 0, (String.valueOf(p.exp) + "/" + String.valueOf(p.expMax)).length());
                drawShadowText(g, p.name, 96, 87, 0, 13);

                drawFrame(g, p.frameIndex, getCachedImage(2), 82, 85, 0, 0, 12, 24);
                // All five star frames are drawn empty first. The next loop then overdraws the
                // first p.stars of them as filled.
                for(int k = 0; k < 5; k++) drawFrame(g, 1, getCachedImage(105), 146 + (k) * 18, 88, 0, 0, 16, 17);
                for(int k = 0; k < p.stars; k++) drawFrame(g, 0, getCachedImage(105), 146 + (k) * 18, 88, 0, 0, 16, 17);
            }

            //宠物属性
            if(!restMode) {
            	drawSmallText(g ,"生命", 82, 156, 9);
            	drawSmallText(g ,"魔力", 82, 176, 10);
            	drawSmallText(g ,"攻击", 82 + 90, 156, 1);
            	drawSmallText(g ,"防御", 82 + 90, 176, 1);
            	if(p != null) {
            		g.setColor(0x000000);
            		g.drawRect(112, 158, 50, 10);
            		g.setColor(0xFF0101);
            		// hpMax and mpMax must be nonzero for these bars. For example, hp 45 of hpMax
            		// 90 fills 25 of 50 px.
            		g.fillRect(112, 158, (p.hp * 50) / p.hpMax, 10);
            		g.setColor(0x000000);
            		g.drawRect(112, 178, 40, 10);
            		g.setColor(0x0090FF);
            		g.fillRect(112, 178, (p.mp * 40) / p.mpMax, 10);
            		//攻防
            		drawNumber(g, getCachedImage(8), String.valueOf(p.attack), "0123456789/+", 112 + 90, 157, 6, 9, 0, 0, String.valueOf(p.attack).length());
            		drawNumber(g, getCachedImage(8), String.valueOf(p.defense), "0123456789/+", 112 + 90, 177, 6, 9, 0, 0, String.valueOf(p.defense).length());
            		//气血
            		drawNumber(g, getCachedImage(8), (String.valueOf(p.hp) + "/" + String.valueOf(p.hpMax)), "0123456789/+", 112, 156, 6, 9, 0, 0, (String.valueOf(p.hp) + "/" + String.valueOf(p.hpMax)).length());
            		drawNumber(g, getCachedImage(8), (String.valueOf(p.mp) + "/" + String.valueOf(p.mpMax)), "0123456789/+", 112, 176, 6, 9, 0, 0, (String.valueOf(p.mp) + "/" + String.valueOf(p.mpMax)).length());
            	}
            	if(inMenu) {
            		// The action popup is anchored on the selected cell and moves with the same
            		// scroll offset as the grid. Its highlight steps 15 px per actionCursor entry.
            		// actionCursor must stay below the entry count: 3 here, 4 when the box is 70
            		// px tall.
            		if(houseSelected) {
						drawBox(g, getCachedImage(29), 77 + buyFlag % 5 * 30 + 9, 26 + buyFlag / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 55, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + actionCursor * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"选择", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
            		} else if(!((Pet)(world.get(buyFlag))).fighting) {
						drawBox(g, getCachedImage(29), 77 + buyFlag % 5 * 30 + 9, 26 + buyFlag / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 70, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + actionCursor * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"出战", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"放生", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 3 * 15 - (scrollRow - 1) * 30, 13);
            		} else {
						drawBox(g, getCachedImage(29), 77 + buyFlag % 5 * 30 + 9, 26 + buyFlag / 5 * 30 + 9 - (scrollRow - 1) * 30, 40, 55, 0xA39F87, 0x000000);
						g.setColor(0xDEDAC3);
						g.fillRect(82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + actionCursor * 15 - (scrollRow - 1) * 30, 30, 15);
						drawSmallText(g ,"休息", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9- (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"天赋", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 1 * 15 - (scrollRow - 1) * 30, 13);
						drawSmallText(g ,"取消", 82 + buyFlag % 5 * 30 + 9, 31 + buyFlag / 5 * 30 + 9 + 2 * 15 - (scrollRow - 1) * 30, 13);
            		}
            	} else {
            		// drawCursor adds (buyFlag / 5) * 30 to y, so the offset passed here cancels
            		// the scroll. For example, buyFlag 12 gives y 31 - 30 + 60 = 61, the lower
            		// visible row, matching scrollRow.
            		if(buyFlag / 5 > 1) {
            			drawCursor(g, 80 + 2, 31 - ((buyFlag / 5) - 1) * 30, buyFlag, 30, 30);
            		} else {
            			drawCursor(g, 80 + 2, 31, buyFlag, 30, 30);
            		}
            	}
                // lineHeight2 / lineHeight2 is 1, which limits the hint to a single line.
                panels[0].drawWrappedText(g, "左右键选择宠物,确认键查看详情。", 82, 193, font, width - 16, lineHeight2 / lineHeight2);
            } else {
            	// h is 0 and skillCursor stays below 5, so the cursor only moves sideways across
            	// the three skill slots, 30 px apart.
            	drawCursor(g, 80 + 72, 31 + 80, skillCursor, 30, 0);
            	if(!sl.isEmpty()) {
            		// This reads sl at buyFlag with only an empty check, unlike the bounded reads
            		// above.
            		p = (Pet)sl.get(buyFlag);
            		if(skillCursor < p.skills.count) {
                		PetSkill ps = (PetSkill)p.skills.get(skillCursor);
                		panels[0].drawWrappedText(g, ps.name + ":" + ps.description, 82, 156, font, width - 16, 40 / lineHeight2);
            		}
            	}
            	drawFrame(g, 0, getCachedImage(120), 82 + 60, 116, 0, 0, 5, 7);
            	drawFrame(g, 0, getCachedImage(120), 82 + 153, 116, 2, 0, 5, 7);
                panels[1].drawWrappedText(g, "左右键查看宠物天赋详情。", 82, 193, font, width - 16, lineHeight2 / lineHeight2);
            }
      }
      
    /**
     * Draws a blinking frame at cell i of a 5-column grid, spaced w by h. Each call advances
     * blinkTick, so calling it more than once per frame speeds up the blink.
     */
    private void drawCursor(Graphics g, int x, int y, int i, int w, int h) {
        // blinkTick cycles 0 to 11. Twelve divides by 4, so the 2-large, 2-small blink pattern
        // stays even across the wrap.
        if (blinkTick > 10) {
            blinkTick = 0;
        } else {
            blinkTick++;
        }
        // For i below 5, i % 5 equals i, so both branches place the frame the same way on row 0.
        if(i / 5 > 0) {
        	if (blinkTick % 4 < 2) {
        		g.setColor(0xFFF000);
        		g.drawRect(x - 2 + i % 5 * w, y - 2 + (i / 5) * h, 21, 21);
        		g.setColor(0xFFA200);
        		g.drawRect(x - 3 + i % 5 * w, y - 3 + (i / 5) * h, 23, 23);
        	} else {
        		g.setColor(0xFFF000);
        		g.drawRect(x - 1 + i % 5 * w, y - 1 + (i / 5) * h, 19, 19);
        		g.setColor(0xFFA200);
        		g.drawRect(x - 2 + i % 5 * w, y - 2 + (i / 5) * h, 21, 21);
        	}
        } else {
            if (blinkTick % 4 < 2) {
                g.setColor(0xFFF000);
                g.drawRect(x - 2 + i * w, y - 2, 21, 21);
                g.setColor(0xFFA200);
                g.drawRect(x - 3 + i * w, y - 3, 23, 23);
        	} else {
                g.setColor(0xFFF000);
                g.drawRect(x - 1 + i * w, y - 1, 19, 19);
                g.setColor(0xFFA200);
                g.drawRect(x - 2 + i * w, y - 2, 21, 21);
        	}
        }
    }
    
	  /**
	   * menuState 28 shows only the mount info and slot row. Any other state shifts the info 50 px
	   * right and draws the sprite for spriteType in a 90 x 90 box.
	   */
	  public final void drawMountList(Graphics g, int width) {
		  drawPanel(g, 72, 16, 176, 208, 12893869, 0, 10);
          //坐骑格子
          for (int i = 0; i < 4; i++) {
                  g.drawImage(getCachedImage(32), 97 + i * 35, 131, 0);
                  // Four mount slots, 35 px apart. mountCursor must stay below 4 to land on one.
                  if(i < accessoryList.count) {
                	  Ability mount = (Ability)accessoryList.get(i);
                	  g.drawImage(getCachedImage(mountIconIds[mount.iconIndex]), 97 + i * 35 + 1, 131 + 1,  0);
	              	if(mount.equipped) {
	              		g.drawImage(getCachedImage(28), 97 + i * 35 + 10, 131 + 9,  0);
	              	}
                  }
          }
      if(menuState == 28) {
    	  drawCursor(g, 80 + 17, 131, mountCursor, 35, 25);
          g.setColor(0xA39F87);
          g.fillRect((80), 156, width - 16, 30);
          g.fillRect((80), 191, width - 16, lineHeight2);
          if(!accessoryList.isEmpty()) {
	          if(mountCursor < accessoryList.count) {
	        	  Ability mount = (Ability)accessoryList.get(mountCursor);
	              panels[1].drawWrappedText(g, "按确认键更换坐骑。", (80), 191, font, width - 16, lineHeight2 / lineHeight2);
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
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusPercent + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 8 :
	              case 20 :
	            	  mount.bonusValue = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusValue, (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 9 :
	              case 21 :
	            	  mount.bonusRate = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusRate + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 10 :
	              case 22 :
	            	  mount.bonusChance = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusChance + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              }
	              g.setColor(0xA39F87);
	              g.fillRect(127 - 5, 31, 65, 23);
	              // In this state the title is picked by displayType, using values 19 to 22. Any
	              // other value leaves the title area blank.
	              switch(mount.displayType) {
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
          g.fillRect((80), 191, width - 16, lineHeight2);
          if(!accessoryList.isEmpty()) {
	          if(mountCursor < accessoryList.count) {
	        	  Ability mount = (Ability)accessoryList.get(mountCursor);
	              panels[1].drawWrappedText(g, "按确认键更换坐骑。", (80), 191, font, width - 16, lineHeight2 / lineHeight2);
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
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusPercent + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 8 :
	              case 20 :
	            	  mount.bonusValue = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusValue, (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 9 :
	              case 21 :
	            	  mount.bonusRate = mount.level * 2;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusRate + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
	            	  break;
	              case 10 :
	              case 22 :
	            	  mount.bonusChance = mount.level * 4;
	            	  panels[0].drawWrappedText(g, mount.description + mount.bonusChance + "%", (80), 156, font, width - 16, lineHeight2 / lineHeight2);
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
  		findSpriteByType(spriteType).draw(g, 127, 101, 7, false, false, false);
      }

    	// Frame columns 0 and 2 of image 120 are drawn as the left and right markers beside the
    	// mount slots, in both states.
    	drawFrame(g, 0, getCachedImage(120), 82, 136, 0, 0, 5, 7);
    	drawFrame(g, 0, getCachedImage(120), 82 + 145, 136, 2, 0, 5, 7);
}

}
