package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Skill {
    public byte id;
    public String name;
    public String description;
    public byte category;
    public byte targetSide;
    public short mpCost;
    public byte element;
    public byte area;
    public short power;
    public short accuracy;
    public short critRate;
    public short minDamage;
    public short maxDamage;
    public byte statusEffect;
    public short statusValue;
    public byte statusTurns;
    public String bgColor;
    public short offsetX;
    public short effectY;
    public short effectFrames;
    public byte learnLevel;
    public int effectId;
    public int effectId2;
    public int effectAction;
    public int effectAction2;
    public int casterAction;
    public int centered;
    public int fade;
    public int flashFrames;
    public int flashSource;
    public int triggerFrame;
    public Skill() {}
}
