package unnamed;

/**
 * A Mount.bin record: a rideable dragon. The table objects themselves are the owned mounts.
 * type = 7 + id, kind = id, spriteId = 19 + id and iconIndex = id are set by the loader.
 */
public class Mount {
    /**
     * Ids 0-3. For example, id 2 gives type 9, kind 2, battle sprite 21 and icon 2.
     */
    public byte id;
    /** Mount type 7-10 (GameCanvas.mountType; 4 = on foot). */
    public int type;
    /** Bonus kind 0-3: 0 defense %, 1 MP per round, 2 attack %, 3 fourth bonus. */
    public int kind;
    /** Hero battle sprite 19-22 while riding. */
    public int spriteId;
    public String name;
    public String description;
    public int level;
    public int exp;
    public int expMax;
    /** The ridden mount; at most one. */
    public boolean equipped;
    /** Index into mountIcons. */
    public int iconIndex;
    public short bonus;
    public int bonusPercent;
    public int bonusValue;
    public int bonusRate;
    public int bonusChance;

    /**
     * A new mount is unequipped, with level 0, until the loader fills it.
     */
    public Mount() {
    }
}
