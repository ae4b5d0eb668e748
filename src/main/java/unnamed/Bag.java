package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Bag {
    public int count;
    public Goods[] items;
    public void add(int goodsId) {}
    public Goods find(int goodsId) {return null;}
    public void clear() {}
    public Bag filter(int[] types) {return null;}
    public boolean isEmpty() {return false;}
    public Bag() {}
}
