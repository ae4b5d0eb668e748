package unnamed;

/**
 * Goods inventory: one entry per goods id, items[0..count-1]. Entries stay when their count
 * drops to 0. The bag itself has no capacity limit; callers check the 20-slot limit
 * (count + unequipped equipment) before adding equipment.
 */
public class Bag {
    public int count;
    public Goods[] items = new Goods[10];

    public Bag() {
    }

    private void append(Goods entry) {
        // Capacity doubles when full (10, 20, 40, ...), so count never exceeds items.length.
        if (count == items.length) {
            Goods[] bigger = new Goods[items.length * 2];
            System.arraycopy(items, 0, bigger, 0, count);
            items = bigger;
        }
        items[count++] = entry;
    }

    /** Adds an entry with count 0 for goodsId unless the bag already holds one. */
    public void add(int goodsId) {
        // A duplicate id is ignored, so each goods id has at most one entry. A new entry starts at
        // count 0.
        if (find(goodsId) == null) {
            append(new Goods(goodsId));
        }
    }

    /** The entry for goodsId, or null. */
    public Goods find(int goodsId) {
        for (int i = 0; i < count; i++) {
            if (items[i].id == goodsId) {
                return items[i];
            }
        }
        return null;
    }

    public void clear() {
        // Slots are nulled so the dropped Goods can be collected; the array keeps its length.
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    /** A new bag holding the same entries whose category is one of types. */
    public Bag filter(int[] types) {
        Bag result = new Bag();
        for (int i = 0; i < count; i++) {
            for (int t = 0; t < types.length; t++) {
                if (items[i].category == types[t]) {
                    // The result shares the same Goods objects, so a count changed through the
                    // filtered bag shows in this one.
                    result.append(items[i]);
                    break;
                }
            }
        }
        return result;
    }

    public boolean isEmpty() {
        return count == 0;
    }
}
