package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Sprite {
    public int x;
    public int y;
    public int baseY;
    public int width;
    public int height;
    public int id;
    public int entityId;
    public int slot;
    public boolean active;
    public boolean finished;
    public int status;
    public int statusTurns;
    public int poisonDamage;
    public short attackMod;
    public short defenseMod;
    public int hp;
    public int facing;
    public Image[] frameImages;
    public Animation animation;
    public Sprite animator;
    public Sprite companion;
    public int[] bounds;
    public int depth;
    public int scale;
    public int tileX;
    public int tileY;
    public boolean buffered;
    public int bufferLimit;
    public short bufferOffset;
    public void setAction(int action, boolean restart) {}
    public void setDirection(int dir, boolean apply) {}
    public int getFacing() {return 0;}
    public void playAction(int action, boolean a1, boolean a2) {}
    public int getAction() {return 0;}
    public int getFrame() {return 0;}
    public int getFrameTime() {return 0;}
    public void nextFrame() {}
    public void update() {}
    public void draw(Graphics g) {}
    public void drawAt(Graphics g, int x, int y, boolean flipX, boolean a4, boolean a5) {}
    public void draw(Graphics g, int x, int y, int action, boolean a4, boolean a5, boolean a6) {}
    public int[] getBounds(boolean mirrored) {return null;}
    public int[] getHitBox(boolean mirrored) {return null;}
    public boolean hasFlag(int mask) {return false;}
    public void setFlag(int mask, boolean on) {}
    public void setTarget(Sprite target) {}
    public void reset() {}
    public Sprite setup(int slot, int spriteId, int imageId) {return null;}
    public void start() {}
    public void setIndex(int entity) {}
    public void copyFrom(Sprite other) {}
    public void startMove(int dir, boolean a1, boolean a2) {}
    public void setTimer(int ticks) {}
    public static void cache(Sprite s) {}
    public static void clearCache() {}
    public static boolean isCacheEmpty() {return false;}
    public static void updateAppearance() {}
    public Sprite() {}
}
