package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Renderer {
    public static void drawGlyph(short[] glyph, Graphics g, int size, int x, int y, int color) {}
}
