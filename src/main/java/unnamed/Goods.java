package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Goods {
    public short id;
    public int count;
    public byte category;
    public String name;
    public String description;
    public short price;
    public short hpRestore;
    public short mpRestore;
    public String successRate;
    public String catchBonus;
    public byte target;
    public byte effect;
    public byte usable;
    public byte sellable;
    public byte droppable;
    public byte iconIndex;
    public byte level;
    public Goods() {}
    public Goods(int id) {}
}
