package unnamed;

/**
 * A Drop.bin record: what a monster can drop.
 */
public class Drop {
    /** Monster id this entry applies to. */
    public byte key;
    /** 0 goods, 1 equipment. */
    public byte mode;
    /** Comma list of candidate ids. */
    public String args;
    /** Id used when the picked one needs a higher hero level. */
    public byte fallback;

    /**
     * Fields stay 0 or null until a loader sets them.
     */
    public Drop() {
    }
}
