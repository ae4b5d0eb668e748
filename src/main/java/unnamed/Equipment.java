package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Equipment {
    public short templateId;
    public int id;
    public boolean equipped;
    public byte slot;
    public byte effect;
    public byte iconIndex;
    public byte quality;
    public byte rarity;
    public String name;
    public String description;
    public short price;
    public short requiredLevel;
    public short attack;
    public short defense;
    public short life;
    public short magic;
    public Equipment copy() {return null;}
    public Equipment() {}
}
