package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class OffscreenBuffer {
    public short color;
    public static void setSpeed(short speed) {}
    public OffscreenBuffer(Image buffer) {}
}
