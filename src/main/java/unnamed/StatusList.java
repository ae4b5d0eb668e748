package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class StatusList {
    public int size;
    public void add(Object o) {}
    public void insert(Object o, int index) {}
    public Object get(int index) {return null;}
    public void remove(Object o) {}
    public void remove(int index) {}
    public void clear() {}
    public boolean isEmpty() {return false;}
    public StatusList() {}
}
