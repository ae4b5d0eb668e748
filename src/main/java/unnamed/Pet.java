package unnamed;

/**
 * An Enemy.bin monster template (kind = record index) or an owned pet copied from one. The fields
 * shared with monsters in general live in Creature.
 */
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
    /** The battle partner; at most one pet is active. */
    public boolean active;
    /** Skill objects. */
    public StatusList skills;
    /** PetSkill objects (talents). */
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
    /** Crit-rate formula; its load-time value is critRate. */
    public String critRateFormula;
    public byte opposeRate;
    /** Crit chance in percent. */
    public byte critRate;
    /** Crit-damage formula. */
    public String critFormula;
    /** HP regained each round. */
    public int regen;
    public int spawnX;
    public int spawnY;
    public int slotIndex;
    public int guard;
    public int frameIndex;

    /**
     * Both lists exist from construction, so copyFrom can iterate a source pet's lists without a
     * null check.
     */
    public Pet() {
        skills = new StatusList();
        petSkills = new StatusList();
    }

    /**
     * Copies every field of src. The two lists are new lists holding the same elements, so
     * clearing or refilling them leaves src alone.
     */
    public void copyFrom(Pet src) {
        // Creature fields first, then the Pet fields.
        rarity = src.rarity;
        name = src.name;
        title = src.title;
        level = src.level;
        grade = src.grade;
        gender = src.gender;
        element = src.element;
        spriteId = src.spriteId;
        hp = src.hp;
        attack = src.attack;
        defense = src.defense;
        speed = src.speed;
        stage = src.stage;
        starLevel = src.starLevel;
        exp = src.exp;
        skillName1 = src.skillName1;
        skillName2 = src.skillName2;
        skillName3 = src.skillName3;
        skillName4 = src.skillName4;
        description = src.description;
        imageName = src.imageName;
        ownerProfile = src.ownerProfile;
        equipment = src.equipment;
        flag = src.flag;

        kind = src.kind;
        race = src.race;
        maxHp = src.maxHp;
        mp = src.mp;
        maxMp = src.maxMp;
        expToNext = src.expToNext;
        growth = src.growth;
        loyalty = src.loyalty;
        breedLevel = src.breedLevel;
        generation = src.generation;
        // active is copied as well, so a copy of the active pet is also active; clear one of them
        // to keep at most one active.
        active = src.active;
        skills = new StatusList();
        // Elements are added in the same order, so index i names the same skill in both pets.
        for (int i = 0; i < src.skills.size; i++) {
            skills.add(src.skills.get(i));
        }
        petSkills = new StatusList();
        for (int i = 0; i < src.petSkills.size; i++) {
            petSkills.add(src.petSkills.get(i));
        }
        // skill, baseTalent and the formula strings are shared references, not duplicated objects.
        skill = src.skill;
        baseTalent = src.baseTalent;
        baseAttack = src.baseAttack;
        baseDefense = src.baseDefense;
        hpFormula = src.hpFormula;
        mpFormula = src.mpFormula;
        attackFormula = src.attackFormula;
        defenseFormula = src.defenseFormula;
        speedFormula = src.speedFormula;
        baseHpFormula = src.baseHpFormula;
        baseMpFormula = src.baseMpFormula;
        baseAttackFormula = src.baseAttackFormula;
        critRateFormula = src.critRateFormula;
        opposeRate = src.opposeRate;
        critRate = src.critRate;
        critFormula = src.critFormula;
        regen = src.regen;
        spawnX = src.spawnX;
        spawnY = src.spawnY;
        slotIndex = src.slotIndex;
        guard = src.guard;
        frameIndex = src.frameIndex;
    }

    public void changeHp(int amount) {
        // A negative amount is damage. With maxHp 100: hp 90 + 30 ends at 100, and hp 90 - 120
        // ends at 0.
        hp += amount;
        if (hp > maxHp) hp = maxHp;
        if (hp < 0) hp = 0;
    }

    public void changeMp(int amount) {
        mp += amount;
        if (mp > maxMp) mp = maxMp;
        if (mp < 0) mp = 0;
    }

    /** Adding the full maximum fills HP whatever its current value. */
    public void restoreHp() {
        // Works as a full heal for any hp from 0 up, since hp + maxHp >= maxHp; the clamp then
        // sets it to maxHp.
        changeHp(maxHp);
    }

    public void restoreMp() {
        // Same as restoreHp: mp ends at maxMp for any mp from 0 up.
        changeMp(maxMp);
    }
}
