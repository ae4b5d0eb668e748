package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Animation {
    public int flags;
    public int[] imageIds;
    public void load(DataInputStream in) {}
    public Animation() {}
}
