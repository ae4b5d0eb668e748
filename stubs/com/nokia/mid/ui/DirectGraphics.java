/*
 * Stand-in for the Nokia UI API's DirectGraphics (a device library no registry serves):
 * only drawImage with a manipulation value, done with MIDP 2.0 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Rotations are counter-clockwise; a flip is applied before the rotation. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation & 0x1FFF & ~FLIP_HORIZONTAL) {
            case ROTATE_90: transform = Sprite.TRANS_ROT270; break;
            case ROTATE_180: transform = Sprite.TRANS_ROT180; break;
            case ROTATE_270: transform = Sprite.TRANS_ROT90; break;
            // Any other rotation value draws the image unrotated here, while Nokia's
            // DirectGraphics throws IllegalArgumentException for a manipulation it does not
            // accept.
            default: transform = Sprite.TRANS_NONE; break;
        }
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        if (flipH && flipV) {
            transform = rotate180(transform);
        } else if (flipH || flipV) {
            // a vertical flip is a horizontal flip turned half way round
            int mirrored = flipV ? rotate180(transform) : transform;
            transform = mirror(mirrored);
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    private static int rotate180(int t) {
        switch (t) {
            case Sprite.TRANS_NONE: return Sprite.TRANS_ROT180;
            case Sprite.TRANS_ROT180: return Sprite.TRANS_NONE;
            case Sprite.TRANS_ROT90: return Sprite.TRANS_ROT270;
            default: return Sprite.TRANS_ROT90;
        }
    }

    /** The MIDP transform that mirrors first and then turns clockwise as t does. */
    private static int mirror(int t) {
        switch (t) {
            case Sprite.TRANS_ROT180: return Sprite.TRANS_MIRROR_ROT180;
            case Sprite.TRANS_ROT90: return Sprite.TRANS_MIRROR_ROT90;
            case Sprite.TRANS_ROT270: return Sprite.TRANS_MIRROR_ROT270;
            default: return Sprite.TRANS_MIRROR;
        }
    }
}
