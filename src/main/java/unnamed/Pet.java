package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Pet extends Creature {
    public byte kind;
    public byte race;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int expToNext;
    public int growth;
    public int loyalty;
    public int breedLevel;
    public int generation;
    public boolean active;
    public StatusList skills;
    public StatusList petSkills;
    public Skill skill;
    public PetSkill baseTalent;
    public int baseAttack;
    public int baseDefense;
    public String hpFormula;
    public String mpFormula;
    public String attackFormula;
    public String defenseFormula;
    public String speedFormula;
    public String baseHpFormula;
    public String baseMpFormula;
    public String baseAttackFormula;
    public String birthFormula;
    public String opposeFormula;
    public byte birthRate;
    public byte opposeRate;
    public byte critRate;
    public String critFormula;
    public int regen;
    public int spawnX;
    public int spawnY;
    public int slotIndex;
    public int guard;
    public int frameIndex;
    public void copyFrom(Pet src) {}
    public void changeHp(int n) {}
    public void changeMp(int n) {}
    public void restoreHp() {}
    public void restoreMp() {}
    public boolean equals(Object o) {return false;}
    public Pet() {}
}
