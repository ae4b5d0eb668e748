package unnamed;

/**
 * Paired strings stored as two string fields.
 */
public final class TextPair {

    /**
     * Both fields are public and start null until assigned.
     */
    public String itemIds;
    public String equipIds;
}
