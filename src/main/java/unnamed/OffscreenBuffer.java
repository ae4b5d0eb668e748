package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Afterimage buffer of script opcode 34: a sprite-sized image that the buffered sprite is drawn
 * into (through GameCanvas.graphics), with the afterimage colour (p5) and the shared afterimage
 * speed (p6). GameCanvas.offscreen holds the current one; opcode 34 with p1 != 0 drops it.
 */
public class OffscreenBuffer {
    public Image image;
    public short color;
    /**
     * Static, so setting the speed for one buffer changes it for every buffer.
     */
    public static short speed;

    public static void setSpeed(short speed) {
        OffscreenBuffer.speed = speed;
    }

    public OffscreenBuffer(Image buffer) {
        // The image is held, not copied; drawing into it changes what this buffer holds.
        image = buffer;
    }
}
