package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that keeps the shared game state in static fields: map layers, scene tables, the
 * animation and image caches, and the sprite pool.
 */
public final class GameCanvas extends Canvas implements Runnable, GameData {
   public static Font font;
   public static final int lineHeight;
   public static boolean stopFlag;
   public static boolean loaded;
   public static Sprite2 player;
   public static Main midlet;
   public boolean running;
   public boolean paused;
   public static int pageLimit;
   public static int pageTotal;
   public static StatusList unitList;
   public static StatusList accessoryList;
   public static StatusList world;
   public static StatusList messageList;
   public static int itemCount;
   public static int waveTimer;
   public static short[][] positions;
   public static int fadeLevel;
   public int scrollY;
   public static int messageIndex;
   public static int subIndex;
   public static boolean messageFlag;
   public static int selectedIndex;
   public static StatusList dialogText;
   public static int bestScore;
   public static Sprite2 dragSprite;
   public GameState gameState;
   public static byte nextScene;
   /**
    * Indexed as [layer][row][col]. Values are one-based tile ids, and 0 means empty.
    */
   public static short[][][] tileLayers;
   public static int mapRows;
   public static int mapCols;
   public static int cellWidth;
   public static int cellHeight;
   public static int offsetX;
   public static int offsetY;
   public static int isoRows;
   public static int isoCols;
   public static int thirdLayerTileW;
   public static int thirdLayerTileH;
   public static Random random;
   public static String[] stringTable;
   public static byte[] sceneData;
   public static int byteTableSize;
   public static byte[] byteTable;
   public static int entityCount2;
   public static int shortTableSize;
   public static short[] mapCodes;
   public static int[] frameOffsets;
   public static short[] frameBoxA;
   public static short[] frameBoxB;
   public static int groupCount;
   public static short[] groupIds;
   public static short[] groupSizes;
   public static short[][] groupFrames;
   public static byte[][][] groupData;
   public static Image[] animImages;
   public static Animation[] animations;
   public static int animCount;
   public static int[] animFlags;
   public static final Object[] cache;
   /**
    * sprites is the pool. Its first hitTotal entries are in use, led by the scene entities. unitsB
    * holds the visible subset, with hitCount2 valid entries.
    */
   public static Sprite2[] sprites;
   public static Sprite2[] unitsB;
   public static int hitCount2;
   public static int hitTotal;
   public static int poolSize;
   public static int freeIndex;
   public static int pendingSprites;
   public static byte[] readBuffer;
   public static int animDataSize;

   /**
    * Convert world coordinates to cell index for layer 3 (diamond/isometric).
    */
   private static int toDiamondCell(int x, int y) {
      int col = 0;
      int row = 0;
      int centerX = x / thirdLayerTileW * thirdLayerTileW + thirdLayerTileW / 2;
      int centerY = y / thirdLayerTileH * thirdLayerTileH + thirdLayerTileH / 2;
      int dx = (x - centerX) * thirdLayerTileH / 2;
      int dy = (y - centerY) * thirdLayerTileW / 2;
      // A point is inside the diamond inscribed in its rectangular cell when |x-cx|/(W/2) +
      // |y-cy|/(H/2) <= 1. Both sides are scaled by W*H/4 to stay in integers. With W=32 and H=16,
      // the point (24,8) gives 64+0 <= 128, so it is inside: col 0, row 0.
      if (Math.abs(dx) + Math.abs(dy) <= thirdLayerTileW * thirdLayerTileH / 4) {
         col = x / thirdLayerTileW;
         row = y / thirdLayerTileH * 2;
      } else {
         int offsetX = x - thirdLayerTileW / 2;
         int offsetY = y - thirdLayerTileH / 2;
         col = offsetX / thirdLayerTileW;
         row = offsetY / thirdLayerTileH * 2 + 1;
      }
      // The column is packed in the high 16 bits and the row in the low 16 bits. getTileId unpacks
      // them, so a row must fit in 16 bits.
      return col << 16 | row;
   }

   /**
    * Convert screen coordinates, shifted by the view offset, to an isometric cell index.
    */
   private static int screenToIsoCell(int cellX, int cellY) {
      cellX += offsetX;
      cellY += offsetY + (thirdLayerTileH >> 1);
      int w = thirdLayerTileW >> 1;
      int h = cellX >> 1;
      // Adding and subtracting x/2 gives the two diagonal axes of a 2:1 diamond grid. Each is
      // divided by half the tile width. The sums are joined with +, not |, so a negative low part
      // changes the high part.
      return ((cellY + h) / w << 16) + (cellY - h) / w;
   }

   /**
    * Convert world coordinates to a grid cell index.
    */
   private static int toGridCell(int x, int y) {
      return x / cellWidth << 16 | y / cellHeight;
   }

   public static int getTileId(int x, int y, int layer, boolean isometric, boolean raw) {
      if (raw) {
         // In raw mode, x and y are already cell indices.
         if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            // Tiles are stored one-based, so a stored 0 returns -1, the same as an out-of-range
            // cell.
            return tileLayers[layer][y][x] - 1;
         } else {
            return -1;
         }
      }

      if (layer == 2) {
         int index = toGridCell(x, y);
         if (isometric) {
            index = toDiamondCell(x, y);
         }

         int col = (index & -65536) >> 16;
         int row = index & '\uffff';
         // Layer 2 has its own dimensions, isoCols by isoRows.
         if (col >= 0 && row >= 0 && col < isoCols && row < isoRows) {
            return tileLayers[layer][row][col] - 1;
         } else {
            return -1;
         }
      }

      int index = toGridCell(x, y);
      int col = (index & -65536) >> 16;
      int row = index & '\uffff';
      if (col >= 0 && row >= 0 && col < mapCols && row < mapRows) {
         return tileLayers[layer][row][col] - 1;
      } else {
         return -1;
      }
   }

   public static void drawDigits(Graphics g, Image img, String text, int startX, int y, int w, int gap) {
      int preHeight = 0;
      int preWidth = 0;
      int preY = 0;
      int preX = 0;

      for (int index = 0; index < text.length(); ++index) {
         // A one-character String's hashCode equals that character's code, so ch is the character
         // code.
         int ch = text.substring(index, index + 1).hashCode();
         int dstX = startX + index * (w + gap);
         int dstY = y;
         // symbols follow the digits '0'..'9' in the strip image
         if (ch == 47) {
            ch = 58;
         } else if (ch == 43) {
            ch = 59;
         } else if (ch == 45) {
            ch = 60;
         } else if (ch == 37) {
            ch = 61;
         }

         preHeight = img.getHeight();
         preWidth = w;
         preX = dstX;
         preY = dstY;
         g.setClip(preX, preY, preWidth, preHeight);
         // The strip is drawn shifted left so that only glyph (ch-48) falls inside the clip. For
         // '7' with w=8, the image starts at x-56. Anchor 20 is TOP|LEFT.
         g.drawImage(img, dstX - (ch - 48) * w, dstY, 20);
      }

      // Restores a 320x240 clip so later drawing is not confined to the last glyph cell.
      g.setClip(0, 0, 320, 240);
   }

   public static int randomInRange(int quality, int min, int max) {
      if ((min <= 0) & (max <= 0)) {
         return 0;
      } else {
         int value = 0;
         // The unsigned shift makes bits non-negative, so the % results below keep a known sign.
         int bits = random.nextInt() >>> 1;
         switch (quality) {
            case 0: {
               // Gives min..max-1. With min=5 and max=10, the result is 5..9. max must differ from
               // min, or % throws ArithmeticException.
               value = bits % (max - min) + min;
               break;
            }
            case 1: {
               // -bits % d lies in (-d,0], so the result is -min-d+1..-min. With min=5 and max=10,
               // the result is -9..-5.
               value = -bits % (max - min) - min;
               break;
            }
            case 2: {
               value = random.nextInt();
               // The sign of a fresh draw picks the range. A negative draw gives the mirrored
               // range of case 1, a non-negative one the range of case 0.
               value = value < 0 ? value % (max - min) - min : value % (max - min) + min;
               break;
            }
            case 3: {
               // Draws three separate values: one only for the sign and another for the result.
               // Any other quality value returns 0.
               value = random.nextInt() < 0
                  ? random.nextInt() % (max - min) - min
                  : random.nextInt() % (max - min) + min;
            }
         }

         return value;
      }
   }

   public static String loadString(int index) {
      if (stringTable != null) {
         return stringTable[index];
      } else {
         DataInputStream dis = null;
         String value = "";
         dis = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.assetPaths[139]));

         try {
            // Skips the string count at the head of the file.
            dis.readUnsignedShort();

            // Without the loaded table, each call rereads the file from the start and skips index
            // strings. On failure it returns "".
            for (int i = 0; i < index; ++i) {
               dis.readUTF();
            }

            value = dis.readUTF();
         } catch (Exception ex) {
            log("s");
         } finally {
            try {
               dis.close();
               readBuffer = null;
               // Releases the read buffer and asks for a collection to keep the heap small between
               // loads.
               System.gc();
            } catch (IOException ignored) {
            }
         }

         return value;
      }
   }

   private static void loadStringTable() {
      DataInputStream dis = null;
      dis = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.assetPaths[139]));

      try {
         int number = dis.readUnsignedShort();
         // If reading fails partway, the later entries stay null.
         stringTable = new String[number];

         for (int i = 0; i < number; ++i) {
            stringTable[i] = dis.readUTF();
         }
      } catch (Exception ex) {
         log("s");
      } finally {
         try {
            dis.close();
            readBuffer = null;
            System.gc();
         } catch (IOException ignored) {
         }
      }
   }

   private static void loadScene(int sceneId) {
      DataInputStream dis = null;

      try {
         dis = openEntry(ResourcePaths.assetPaths[141], sceneId);
         sceneData = new byte[getResourceSize(sceneId)];
         dis.readFully(sceneData, 0, sceneData.length);
      } catch (Exception ex) {
         log("scene");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }
   }

   private static int parseScene() {
      byte[] data = sceneData;
      int offset = 0;
      byteTableSize = readByte(data, offset);
      ++offset;
      byteTable = new byte[byteTableSize];

      int count;
      for (count = 0; count < byteTableSize; ++count) {
         byteTable[count] = readByte(data, offset);
         ++offset;
      }

      shortTableSize = readValue(data, offset, 2);
      offset += 2;
      mapCodes = new short[shortTableSize];

      // The counter is incremented in the body while offset advances in the header. Each pass
      // consumes 2 bytes.
      for (count = 0; count < shortTableSize; offset += 2) {
         mapCodes[count] = (short)readValue(data, offset, 2);
         ++count;
      }

      entityCount2 = readValue(data, offset, 2);
      offset += 2;
      frameOffsets = new int[entityCount2];
      frameBoxA = new short[entityCount2 * 4];
      frameBoxB = new short[entityCount2 * 4];

      // each entry starts with its length; the two boxes follow a 16-byte header
      for (count = 0; count < entityCount2; offset += 16 + readValue(data, offset, 2)) {
         frameOffsets[count] = offset;
         frameBoxA[count * 4] = (short)readValue(data, offset + 12 + 3 + 1, 2);
         frameBoxA[count * 4 + 1] = (short)readValue(data, offset + 14 + 3 + 1, 2);
         frameBoxA[count * 4 + 2] = (short)readValue(data, offset + 16 + 3 + 1, 2);
         frameBoxA[count * 4 + 3] = (short)readValue(data, offset + 18 + 3 + 1, 2);
         frameBoxB[count * 4] = (short)readValue(data, offset + 20 + 3 + 1, 2);
         frameBoxB[count * 4 + 1] = (short)readValue(data, offset + 22 + 3 + 1, 2);
         frameBoxB[count * 4 + 2] = (short)readValue(data, offset + 24 + 3 + 1, 2);
         frameBoxB[count * 4 + 3] = (short)readValue(data, offset + 26 + 3 + 1, 2);
         ++count;
      }

      // The first entityCount2 sprite slots belong to scene entities. removeSprite treats indices
      // below entityCount2 differently from later ones.
      hitTotal = entityCount2;
      // The returned offset is where the group section begins, for parseGroups.
      return offset;
   }

   private static void clearSceneTables() {
      if (nextScene == 10) {
         player = null;
      }

      byteTableSize = 0;
      byteTable = null;
      entityCount2 = 0;
      shortTableSize = 0;
      mapCodes = null;
      frameOffsets = null;
      frameBoxA = null;
   }

   private static void clearGroups() {
      groupCount = 0;
      groupIds = null;
      groupSizes = null;
      groupFrames = (short[][])null;
      groupData = (byte[][][])null;
   }

   private static int parseGroups(int offset) {
      byte[] data = sceneData;
      groupCount = readByte(data, offset);
      // An empty section is one zero byte. The group arrays are left untouched in that case.
      if (groupCount == 0) {
         return offset + 1;
      } else {
         ++offset;
         groupIds = new short[groupCount];
         groupSizes = new short[groupCount];
         groupFrames = new short[groupCount][];
         groupData = new byte[groupCount][][];

         for (int index = 0; index < groupCount; ++index) {
            groupIds[index] = readShort(data, offset);
            offset += 2;
            // Counts are read as signed bytes, so a frame count and a record count must stay below
            // 128.
            byte size = readByte(data, offset);
            ++offset;
            groupSizes[index] = size;
            groupFrames[index] = new short[groupSizes[index]];
            groupData[index] = new byte[groupSizes[index]][];

            for (int fi = 0; fi < groupSizes[index]; ++fi) {
               groupFrames[index][fi] = readShort(data, offset);
               offset += 2;
               byte count = readByte(data, offset);
               ++offset;
               // Each record is 10 bytes, so 3 records take 30 bytes.
               groupData[index][fi] = new byte[count * 10];
               copyBytes(data, offset, groupData[index][fi]);
               offset += groupData[index][fi].length;
            }
         }

         return offset;
      }
   }

   public static void clearAnimations() {
      animImages = null;
      animations = null;
      animCount = 0;
      animFlags = null;
   }

   /**
    * Load a single animation, reading the animation count first if needed.
    */
   private static Animation loadAnimation(int index) {
      DataInputStream dis = null;
      // The first call reads only the animation count from the file header. Later calls reuse the
      // arrays.
      if (animations == null) {
         try {
            dis = openResource(ResourcePaths.assetPaths[143]);
            animCount = dis.readShort();
            animations = new Animation[animCount];
            animFlags = new int[animCount];
         } catch (Exception ex) {
         } finally {
            if (dis != null) {
               try {
                  dis.close();
                  dis = null;
                  readBuffer = null;
                  System.gc();
               } catch (IOException ignored) {
               }
            }
         }
      }

      try {
         // An animation is loaded once and then served from the array.
         if (animations[index] == null) {
            dis = openEntry(ResourcePaths.assetPaths[143], index);
            // Skips the entry's length prefix.
            dis.readUnsignedShort();
            Animation animation = new Animation();
            animation.load(dis);
            animations[index] = animation;
            animFlags[index] = animation.flags;
         }
      } catch (Exception ex) {
         log("anim");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }

      return animations[index];
   }

   /**
    * Load several animations in one pass over the animation file.
    */
   private static Animation[] loadAnimations(short[] ids) {
      DataInputStream dis = null;
      int last = ids.length - 1;

      // sort the ids ascending
      for (int i = 0; i < ids.length - 1; ++i) {
         for (int j = 0; j < last - i; ++j) {
            if (ids[j] > ids[j + 1]) {
               short temp = ids[j];
               ids[j] = ids[j + 1];
               ids[j + 1] = (short)temp;
            }
         }
      }

      // number of entries to skip before each wanted id
      int[] gaps = new int[ids.length];
      // gaps[0] is how many entries come before the first id. With ids {3,4,7}, gaps is {3,0,2}.
      // The array must hold at least one id. A duplicate id gives a gap of -1 and is passed over.
      gaps[0] = ids[0];
      for (int i = 0; i < gaps.length - 1; ++i) {
         gaps[i + 1] = ids[i + 1] - ids[i] - 1;
      }

      try {
         dis = openResource(ResourcePaths.assetPaths[143]);
         if (animations == null) {
            animCount = dis.readShort();
            animations = new Animation[animCount];
            animFlags = new int[animCount];
            animDataSize = animCount;
            // This reads past the count and the 6-byte-per-entry table after it, so the stream
            // sits at the first entry.
            readBuffer = new byte[animDataSize * 6];
            dis.readFully(readBuffer, 0, animDataSize * 6);
         }

         for (int i = 0; i < gaps.length; ++i) {
            if (gaps[i] == 0) {
               if (animations[ids[i]] == null) {
                  dis.readUnsignedShort();
                  Animation animation = new Animation();
                  animation.load(dis);
                  animations[ids[i]] = animation;
                  animFlags[ids[i]] = animation.flags;
               }
            } else if (gaps[i] > 0) {
               for (int j = 0; j < gaps[i]; ++j) {
                  // Each entry begins with its unsigned 16-bit length, so one skip passes over a
                  // whole entry.
                  dis.skip(dis.readUnsignedShort());
               }

               dis.readUnsignedShort();
               Animation animation = new Animation();
               animation.load(dis);
               animations[ids[i]] = animation;
               animFlags[ids[i]] = animation.flags;
            }
         }
      } catch (Exception ex) {
         log(ex.toString() + "anim");
      } finally {
         if (dis != null) {
            try {
               dis.close();
               readBuffer = null;
               System.gc();
            } catch (IOException ignored) {
            }
         }
      }

      return animations;
   }

   public static void loadAnimationImages(int animIndex, boolean packed) {
      if (animImages == null) {
         animImages = new Image[ResourceNames.imageFiles.length];
      }

      Animation animation = animations[animIndex];
      // Bit 1 of the flags marks an animation with no images.
      if ((animation.flags & 1) == 0) {
         for (int imge = 0; imge < animation.imageIds.length; ++imge) {
            int imgIndex = animation.imageIds[imge];
            // Images are shared between animations through their image index.
            if (animImages[imgIndex] == null) {
               if (packed) {
                  DataInputStream dis = null;

                  try {
                     dis = openEntry("/ai.bin", imgIndex);
                     int length = dis.readUnsignedShort();
                     byte[] bytes = new byte[length];
                     dis.read(bytes);
                     animImages[imgIndex] = Image.createImage(bytes, 0, bytes.length);
                  } catch (Exception ex) {
                  } finally {
                     if (dis != null) {
                        try {
                           dis.close();
                           readBuffer = null;
                           System.gc();
                        } catch (IOException ignored) {
                        }
                     }
                  }
               } else {
                  try {
                     animImages[imgIndex] = loadImage(replaceSubstring("/" + ResourceNames.imageFiles[imgIndex], ".png", ".dat"));
                  } catch (Exception ex) {
                     log("   error animation image");
                  }
               }
            }
         }

         // Rebinds the frame arrays of every sprite using this animation, so they point at the
         // shared images.
         for (int itemp = 0; itemp < hitTotal; ++itemp) {
            if (sprites[itemp] != null && sprites[itemp].animation != null && sprites[itemp].animIndex == animIndex) {
               sprites[itemp].frameImages = new Image[animation.imageIds.length];

               for (int aingIndex = 0; aingIndex < animation.imageIds.length; ++aingIndex) {
                  sprites[itemp].frameImages[aingIndex] = animImages[animation.imageIds[aingIndex]];
               }
            }
         }

         for (int indexSize = 0; indexSize < hitCount2; ++indexSize) {
            if (unitsB[indexSize] != null && unitsB[indexSize].animation != null && unitsB[indexSize].animIndex == animIndex) {
               unitsB[indexSize].frameImages = new Image[animation.imageIds.length];

               for (int aIndex = 0; aIndex < animation.imageIds.length; ++aIndex) {
                  unitsB[indexSize].frameImages[aIndex] = animImages[animation.imageIds[aIndex]];
               }
            }
         }
      }
   }

   /**
    * Replaces every occurrence. For example, "/a.png" becomes "/a.dat".
    */
   private static String replaceSubstring(String source, String find, String replace) {
      StatusList parts = splitString(source, find);
      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < parts.size; ++i) {
         sb.append(parts.elementAt(i));
         if (i != parts.size - 1) {
            sb.append(replace);
         }
      }

      log(sb.toString());
      return sb.toString();
   }

   private static StatusList splitString(String source, String delimiter) {
      StatusList parts = new StatusList();

      String temp;
      // The delimiter must be non-empty. indexOf("") is always 0, so the loop would never end.
      for (temp = source; temp.indexOf(delimiter) != -1; temp = temp.substring(temp.indexOf(delimiter) + delimiter.length())) {
         String str = temp.substring(0, temp.indexOf(delimiter));
         parts.add(str);
      }

      parts.add(temp);
      return parts;
   }

   /**
    * Load an image whose file holds the PNG data without its signature.
    */
   private static Image loadImage(String path) {
      DataInputStream dis = null;
      byte[] imgData = null;

      try {
         String p = path;
         InputStream is = "".getClass().getResourceAsStream(p);
         dis = new DataInputStream(is);
         int length = dis.readInt();
         // The file holds a 4-byte length and then the image bytes. The fixed signature is
         // prepended in memory.
         imgData = new byte[length + GameData.pngSignature.length];

         for (int i = 0; i < GameData.pngSignature.length; ++i) {
            imgData[i] = GameData.pngSignature[i];
         }

         for (int i = 0; i < length; ++i) {
            imgData[i + GameData.pngSignature.length] = dis.readByte();
         }

         dis.close();
      } catch (Exception ex) {
         log(ex.toString() + "图片加载错误" + path);
      }

      return Image.createImage(imgData, 0, imgData.length);
   }

   public static void releaseAnimImages(int aniIndex) {
      if (animations != null) {
         Animation animation = animations[aniIndex];

         for (int i = 0; i < animation.imageIds.length; ++i) {
            int imgIndex = animation.imageIds[i];
            animImages[imgIndex] = null;

            for (int j = 0; j < hitTotal; ++j) {
               // Flag 16 is set, and frameImages is dropped, on every sprite in use with this
               // animation.
               if (sprites[j].animIndex == aniIndex) {
                  sprites[j].setFlag(16, true);
                  sprites[j].frameImages = null;
               }
            }
         }

         System.gc();
      }
   }

   public static Image getCachedImage(int index) {
      if (cache[index] == null) {
         try {
            // cache entries share their indices with ResourcePaths.assetPaths. If the load fails,
            // the entry stays null and null is returned.
            cache[index] = loadImage(replaceSubstring(ResourcePaths.assetPaths[index], ".png", ".dat"));
         } catch (Exception ex) {
            log("!!! " + ResourcePaths.assetPaths[index]);
         }
      }

      return (Image)cache[index];
   }

   private static void removeCachedImage(Image image) {
      if (image != null) {
         for (int i = 0; i < cache.length; ++i) {
            // Only the first slot holding this image is cleared.
            if (image.equals(cache[i])) {
               cache[i] = null;
               break;
            }
         }
      }
   }

   public static void clearCachedImage(int index) {
      cache[index] = null;
   }

   private static void resetSprites() {
      hitCount2 = 0;
      hitTotal = 0;

      for (int i = 0; i < poolSize; ++i) {
         sprites[i].reset();
         sprites[i].frameImages = null;
         sprites[i].slot = -1;
      }
   }

   private static void initSprites() {
      hitCount2 = 0;
      hitTotal = 0;
      sprites = new Sprite2[poolSize];
      unitsB = new Sprite2[poolSize];

      for (int i = 0; i < poolSize; ++i) {
         sprites[i] = new Sprite2();
         sprites[i].slot = -1;
      }

      // Pooled sprites are handed out downward from the end. At most poolSize can be taken before
      // the pool is rebuilt.
      freeIndex = poolSize;
      pendingSprites = 0;
   }

   public static Sprite2 createSprite(int spriteId, int imgId, boolean isPooled) {
      loadAnimation(spriteId);
      loadAnimationImages(spriteId, false);
      Sprite2 sprite = null;
      if (isPooled) {
         // pooled sprites are taken from the end of the pool
         --freeIndex;
         sprite = sprites[freeIndex].setup(freeIndex, spriteId, imgId);
         sprites[freeIndex].start();
         ++pendingSprites;
      } else {
         sprite = new Sprite2();
         // A non-pooled sprite reuses the current freeIndex without consuming it.
         sprite.setup(freeIndex, spriteId, imgId);
      }

      return sprite;
   }

   private static void swapSprites(Sprite2[] arr, int substractIndex, int addIndex) {
      Sprite2 temp = arr[addIndex];
      arr[addIndex] = arr[substractIndex];
      arr[substractIndex] = temp;
   }

   public static Sprite2 selfDeadSprite(int index) {
      // Searches the whole pool by id and returns null if none matches.
      for (int i = 0; i < sprites.length; ++i) {
         if (index == sprites[i].id) {
            return sprites[i];
         }
      }

      return null;
   }

   private static void removeSprite(int index) {
      Sprite2 tempSprite;
      int i;
      // Scene-entity slots keep their position. They are only reset and flagged, so the indices
      // held in frameOffsets still line up.
      if (index < entityCount2) {
         i = index;
         sprites[index].reset();
         sprites[index].slot = i;
         sprites[index].setFlag(28, true);
      } else {
         // Dynamic sprites are kept contiguous after the scene entities. The removed one is
         // swapped toward the end, and each sprite moved down gets its slot decremented to match
         // its new index.
         for (i = index; i < hitTotal && index < hitTotal; ++i) {
            if (sprites[i].slot > -1) {
               --sprites[i + 1].slot;
               sprites[i].slot = -1;
               sprites[i].reset();
               tempSprite = sprites[i + 1];
               sprites[i + 1] = sprites[i];
               sprites[i] = tempSprite;
            }
         }

         --hitTotal;
      }

      // The visible list holds references by position, so it is rebuilt after any reordering.
      refreshVisibleList();
   }

   private static void collectVisible(int index) {
      Sprite2 tempSprite = sprites[index];
      // Only sprites in use, without flag 80 and with images are collected. hitCount2 is the count
      // of valid entries in unitsB.
      if (tempSprite.slot > -1
         && !tempSprite.hasFlag(80)
         && tempSprite.animation != null
         && (tempSprite.animation.flags & 1) == 0) {
         unitsB[hitCount2] = tempSprite;
         ++hitCount2;
      }
   }

   public static void refreshVisibleList() {
      hitCount2 = 0;

      for (int i = 0; i < hitTotal; ++i) {
         collectVisible(i);
      }
   }

   private static void log(String message) {
      System.out.println(message);
   }

   private static DataInputStream openResource(String path) {
      // A missing resource wraps a null stream, which throws on the first read. The callers' catch
      // blocks absorb that.
      DataInputStream res = new DataInputStream(path.getClass().getResourceAsStream(path));
      return res;
   }
}
