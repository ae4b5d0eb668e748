package unnamed;

/**
 * A Goods.bin record (consumable or tool). Bag entries are copies of a record with their own count.
 */
public class Goods {
    public short id;
    public int count;
    /** 0 restores HP, 1 capture tool, 2 other, 3 restores MP. */
    public byte category;
    public String name;
    public String description;
    public short price;
    public short hpRestore;
    public short mpRestore;
    /** Capture-rate formula, also shown as the success rate. */
    public String successRate;
    public String catchBonus;
    public byte effect;
    public byte usable;
    public byte sellable;
    /** Index into goodsIcons; 7 gets no shop-upgrade bonus on the shown rate. */
    public byte iconIndex;
    /** Hero level needed before this goods can drop. */
    public byte level;

    public Goods() {
    }

    /** A bag entry for goods id: a copy of GameCanvas.goodsTable[id] with count 0. */
    public Goods(int id) {
        // id must index a loaded goodsTable entry; the constructor reads the record without a
        // check.
        Goods src = GameCanvas.goodsTable[id];
        // count is not copied, so a new entry always starts at 0 whatever the record holds.
        this.id = src.id;
        category = src.category;
        name = src.name;
        description = src.description;
        price = src.price;
        hpRestore = src.hpRestore;
        mpRestore = src.mpRestore;
        successRate = src.successRate;
        catchBonus = src.catchBonus;
        effect = src.effect;
        usable = src.usable;
        sellable = src.sellable;
        iconIndex = src.iconIndex;
        level = src.level;
    }
}
