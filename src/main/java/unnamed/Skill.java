package unnamed;

/**
 * A Skill.bin record (id = record index).
 */
public class Skill {
    public byte id;
    public String name;
    public String description;
    /** 4-7 = mount-only skills. */
    public byte category;
    /** 0 enemy, 1 defense buff, 2 heal, 3 cleanse, 4 attack buff. */
    public byte targetSide;
    public short mpCost;
    /** 0 single target, 1 all. */
    public byte area;
    /** Percent. */
    public short power;
    /** Index into passiveEffects (5 stun, 6 poison, 8 weaken); above 9 none. */
    public byte statusEffect;
    /** Screen flash colour in hex; "0" = none. */
    public String bgColor;
    /** Caster x offset; -1 = one sprite width. */
    public short offsetX;
    /** Effect animation ids; -1 or 0 = none. */
    public int effectId;
    public int effectId2;
    public int effectAction;
    public int effectAction2;
    /** Caster action 1, 3, 5 or 6. */
    public int casterAction;
    /** 1 = effect drawn at x 160. */
    public int centered;
    public int fade;
    public int flashFrames;
    public int flashSource;
    /** Caster frame on which the hit lands. */
    public int triggerFrame;

    /**
     * A new Skill has effectId 0, which counts as no effect, and targetSide 0, the enemy.
     */
    public Skill() {
    }
}
