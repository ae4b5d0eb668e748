package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Drop {
    public byte key;
    public byte mode;
    public String args;
    public byte fallback;
    public Drop() {}
}
