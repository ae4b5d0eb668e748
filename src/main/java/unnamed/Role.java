package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Role {
    public String attackGrowth;
    public String defenseGrowth;
    public String manaGrowth;
    public String hpGrowth;
    public String critFormula;
    public byte critRate;
    public Role() {}
}
