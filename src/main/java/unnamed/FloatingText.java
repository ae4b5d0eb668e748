package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class FloatingText {
    public void draw(Graphics g) {}
    public FloatingText(Battle battle, String text, int x, int y, boolean animated, int style) {}
}
