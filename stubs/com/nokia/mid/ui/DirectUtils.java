/*
 * Stand-in for the Nokia UI API's DirectUtils (a device library no registry serves):
 * only getDirectGraphics, wrapping a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
