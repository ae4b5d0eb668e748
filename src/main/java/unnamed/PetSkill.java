package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class PetSkill {
    public byte id;
    public int iconIndex;
    public String name;
    public String description;
    public String formula;
    public byte turns;
    public byte chance;
    public PetSkill() {}
}
