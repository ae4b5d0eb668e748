package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Panel {
    public void drawWrappedText(Graphics g, String text, int x, int y, Font font, int width, int maxLines) {}
    public Panel() {}
}
