package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Font font2;
    public static final int lineHeight;
    public static boolean paused;
    public static boolean loaded;
    public static Main game;
    public static int pageIndex;
    public static int sceneIndex;
    public static boolean debugMode;
    public static int fadeStep;
    public static Battle battleEngine;
    public static BattleUnit hero;
    public static int loadedCount;
    public static int focusIndex;
    public static int[] keyTable;
    public static int[] expTable;
    public static int gold;
    public static Image backgroundImage;
    public static Graphics graphics;
    public static Menu menu;
    public static short[][] mapData;
    private String[] texts;
    public static int bestScore;
    public static int dragStartX;
    public static int dragStartY;
    public static boolean dragging;
    public byte equipSide;
    public static Item currentUnit;
    public Pet currentItem;
    public static boolean buyPending;
    public static boolean buyConfirmed;
    public static final short[] progress;
    public static boolean loading;
    public static boolean backgrounded;
    public static boolean smallTiles;
    public static final Object[] cache;
    public static byte[] readBuffer;
    public static int animDataSize;
    public static Player[] players;
    public static boolean soundEnabled;
    public static int currentMusic;
    public static int lastY;
    public static long lastMusicTime;
    public static int keyPrev;
    public static int keyNewlyPressed;
    public static int keyReleasedNow;
    public static int keyTapped;
    public static int keyCandidate;
    public static int keyHoldCount;
    public static int keyState;
    public static int[] keyHoldFrames;
    public static int[] flags2;

    // The resource starts with an entry count and a table of 6-byte entries:
    // a 4-byte end offset and a 2-byte alias index (-1 when the entry has its own data)
    private static DataInputStream openSoundStream(String path, int index) throws Exception {
      DataInputStream stream;
      animDataSize = (stream = new DataInputStream(path
         .getClass()
         .getResourceAsStream(path)))
         .readUnsignedShort();
      readBuffer = new byte[animDataSize * 6];
      stream.readFully(readBuffer, 0, animDataSize * 6);
      short alias = (short)readBigEndianInt(readBuffer, index * 6 + 4, 2);
      // The data of entry n starts at the end offset of entry n-1; entry 0 starts at 0.
      int offset;
      if (alias == -1) {
         for (offset = index > 0 ? readBigEndianInt(readBuffer, (index - 1) * 6, 4) : 0; offset == -1; offset = readBigEndianInt(
               readBuffer, index * 6, 4
            )) {
            index--;
         }
      } else {
         // An aliased entry takes the start position of the entry it names, so two indexes share
         // one block of data.
         int entry = alias;
         for (offset = alias > 0 ? readBigEndianInt(readBuffer, (alias - 1) * 6, 4) : 0; offset == -1; offset = readBigEndianInt(
               readBuffer, entry * 6, 4
            )) {
            entry--;
         }
      }

      // Offsets count from the end of the table, which is where the stream stands after readFully.
      // With 10 entries, for example, data starts at byte 62 of the resource.
      stream.skip((long)offset);
      return stream;
   }

   /**
    * Reads the table that openSoundStream left in readBuffer. Example: end offsets 100 and 250
    * give entry 1 a size of 150.
    */
   private static int getResourceSize(int index) {
      int start = 0;
      if (index > 0) {
         start = readBigEndianInt(readBuffer, (index - 1) * 6, 4);
      }

      return readBigEndianInt(readBuffer, index * 6, 4) - start;
   }

   /**
    * Reads up to 4 bytes, high byte first. The & 255 stops sign extension, so bytes 0x01 0x2C give
    * 300 and a 2-byte 0xFFFF gives 65535, which callers cast to short to get -1.
    */
   public static final int readBigEndianInt(byte[] data, int offset, int length) {
      int value = 0;

      for (int i = 0; i < length; i++) {
         value = (value << 8) + (data[offset + i] & 255);
      }

      return value;
   }

   /**
    * Unlike readBigEndianInt, the high byte keeps its sign here, so 0xFF 0xFE gives -2.
    */
   public static short readBigEndianShort(byte[] data, int offset) {
      return (short)((data[offset] << 8) + (data[offset + 1] & 255));
   }

   public static byte readByteAt(byte[] data, int offset) {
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
            stream = openSoundStream(Assets.assetPaths[142], index);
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
         // Stored before the sound check, so these name the requested track even when sound is off
         // or the app is backgrounded.
         lastY = loopCount;
         currentMusic = index;
         if (soundEnabled && !backgrounded) {
            // The array is sized once from the entry count in the resource header; the stream is
            // opened only to read that count.
            if (players == null) {
               try {
                  DataInputStream stream = openSoundStream(Assets.assetPaths[142], 0);
                  stream.close();
                  players = new Player[animDataSize];
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            loadMusic(index);
            // currentMusic already equals index here, so when the requested player is already
            // started (400 is Player.STARTED) this stops that same player. setLoopCount below may
            // only be called on a player that is not started.
            if (players[index] == null || players[index].getState() == 400) {
               stopCurrentMusic();
            }

            try {
               // Starts no sooner than 100 ms after the last load or stop.
               if (System.currentTimeMillis() - lastMusicTime < 100L) {
                  Thread.sleep(100L);
               }

               lastY = loopCount;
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
            // Only a release forgets the current track; a plain stop keeps currentMusic and lastY.
            if (release) {
               players[index].close();
               currentMusic = -1;
               lastY = -1;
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
               case 35:
                  return 1048576;
               case 42:
                  return 524288;
               case 48:
               case 109:
                  return 65536;
               case 49:
               case 114:
                  return 4096;
               case 50:
               case 116:
                  return 4;
               case 51:
               case 121:
                  return 8192;
               case 52:
               case 102:
                  return 1;
               case 53:
               case 103:
                  return 16;
               case 54:
               case 104:
                  return 2;
               case 55:
               case 118:
                  return 16384;
               case 56:
               case 98:
                  return 8;
               case 57:
               case 110:
                  return 32768;
               default:
                  try {
                     // UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to the same bits as keys 2, 4,
                     // 6, 8 and 5; both tables must stay in step. getGameAction throws for invalid
                     // codes, which are caught and fall through to the switch below.
                     switch (this.getGameAction(keyCode)) {
                        case 1:
                        case 50:
                           return 4;
                        case 2:
                        case 52:
                           return 1;
                        case 5:
                        case 54:
                           return 2;
                        case 6:
                        case 56:
                           return 8;
                        case 8:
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
      // anchor 20 (TOP | LEFT) on the draw calls.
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
            20
         );
      } else {
         g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
      }
   }

   public static void drawFrame(Graphics g, int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight) {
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
      if ((anchor & 64) != 0) {
         throw new IllegalArgumentException();
      } else {
         if ((anchor & 1) != 0) {
            offsetX = width >> 1;
         } else if ((anchor & 8) != 0) {
            offsetX = width;
         }

         if ((anchor & 2) != 0) {
            offsetY = height >> 1;
         } else if ((anchor & 32) != 0) {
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

   public static void drawIconRight(Graphics g, int x, int y) {
      // Frames 0 to 2 of a 21 x 14 strip; y - 14 puts the icon's bottom edge at y.
      drawFrame(g, 0, getCachedImage(79), x, y - 14, 0, 20, 21, 14);
   }

   private static void drawIconLeft(Graphics g, int x, int y) {
      // x - 21 puts the icon's right edge at x.
      drawFrame(g, 1, getCachedImage(79), x - 21, y - 14, 0, 20, 21, 14);
   }

   private static void drawIconCenter(Graphics g, int x, int y) {
      drawFrame(g, 2, getCachedImage(79), x, y - 14, 0, 20, 21, 14);
   }

   public static void drawIconLeftAlt(Graphics g, int x, int y) {
      drawFrame(g, 1, getCachedImage(79), x - 21, y - 14, 0, 20, 21, 14);
   }

   private void sortSprites(Sprite2[] sprites, int count) {
      if (count > 1) {
         Sprite2[] left = new Sprite2[count >> 1];
         Sprite2[] right = new Sprite2[count - (count >> 1)];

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
                  int posA = isoScreenIndex(sprites[i].tileX, sprites[i].tileY * sprites[i].scale);
                  short topA = (short)(posA & '\uffff');
                  short leftA = (short)(posA >> 16 & '\uffff');
                  int rightA = leftA + sprites[i].bounds[2];
                  int bottomA = topA + sprites[i].bounds[3];
                  int posB = isoScreenIndex(sprites[j].tileX, sprites[j].tileY * sprites[j].scale);
                  short topB = (short)(posB & '\uffff');
                  short leftB = (short)(posB >> 16 & '\uffff');
                  int rightB = leftB + sprites[j].bounds[2];
                  int bottomB = topB + sprites[j].bounds[3];
                  if (bottomA > topB && rightA > leftB && (topA >= bottomB || leftA >= rightB)) {
                     Sprite2 swap = sprites[j];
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

   private static void mergeSprites(Sprite2[] target, Sprite2[] left, Sprite2[] right, int leftCount, int rightCount) {
      int leftIndex = 0;
      int rightIndex = 0;

      for (int i = 0; i < leftCount + rightCount; i++) {
         // Ties take from the left half, so sprites with equal values keep their input order.
         if (leftIndex < leftCount && rightIndex < rightCount && compareSpriteSize(left[leftIndex], right[rightIndex])) {
            target[i] = left[leftIndex];
            leftIndex++;
         } else if (leftIndex < leftCount && rightIndex < rightCount && !compareSpriteSize(left[leftIndex], right[rightIndex])) {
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

   private static boolean compareSpriteSize(Sprite2 first, Sprite2 second) {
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
            output.writeInt(flags2[i]);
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
         // Opening with false throws when the store does not exist yet; that is logged and flags2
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
               flags2[i] = input.readInt();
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
      // Kind 4 changes only in-memory state. Kinds 3 and 5 grant something and then save flags2;
      // other kinds do nothing.
      if (event.kind == 4) {
         switch (event.choice) {
            case 1:
               progress[4] = progress[2];
               return;
            case 2:
               // buyPending is cleared either way; buyConfirmed is set only while loading.
               if (!loading) {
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
               flags2[1] = 1;
               break;
            case 2:
               addMoney(5000, false);
               break;
            case 3:
               battleEngine.setupBattle();
               battleEngine.refresh();
               flags2[1] = 1;
               break;
            case 4:
               flags2[4] = 1;
               break;
            case 5:
               // flags2[5] makes this grant happen only once.
               if (flags2[5] == 0) {
                  addItem(8, false, 5);
                  flags2[5] = 1;
               }
               break;
            case 6:
               addPet(
                  GameData.valueTableF[randomInRange(0, 0, GameData.valueTableF.length)],
                  true,
                  hero.level
               );
               break;
            case 7:
               addItem(8, false, 40);
               break;
            case 8:
            case 9:
               // Only progress[30] values 1 and 2 grant equipment; bestScore is reset either way.
               if (progress[30] == 1) {
                  addEquipment(19, false);
                  addEquipment(39, false);
                  flags2[8] = 1;
               } else if (progress[30] == 2) {
                  addEquipment(17, false);
                  addEquipment(36, false);
                  flags2[8] = 2;
               }

               bestScore = 0;
         }

         saveRecords();
         // Only kind 3 shows the message.
         if (event.kind == 3) {
            showMessage("购买成功！请注意存盘。");
         }
      }
   }

    public static String[] getTexts(GameCanvas canvas) {
      return canvas.texts;
   }
}
