package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Menu {
    public boolean load(int feeId, String feeText, int a2, int a3, boolean a4, boolean a5, int a6) {return false;}
    public void start(Menu self) {}
    public int kind;
    public int choice;
    public Menu(MIDlet midlet, Canvas canvas, String channel, int width, int height) {}
}
