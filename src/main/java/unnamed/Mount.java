package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Mount {
    public byte id;
    public int type;
    public int kind;
    public int spriteId;
    public String name;
    public String description;
    public int level;
    public int exp;
    public int expMax;
    public boolean equipped;
    public int iconIndex;
    public short bonus;
    public int bonusPercent;
    public int bonusValue;
    public int bonusRate;
    public int bonusChance;
    public Mount() {}
}
