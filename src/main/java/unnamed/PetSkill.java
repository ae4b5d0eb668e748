package unnamed;

/**
 * A PetTalent.bin record (id = record index = attributeNames order).
 */
public class PetSkill {
    public byte id;
    /** Index into talentIcons; the loader sets it to id. */
    public int iconIndex;
    public String name;
    public String description;
    public String formula;
    /** Status duration in turns. */
    public byte turns;
    /** Proc chance in percent. */
    public byte chance;

    /**
     * iconIndex stays 0 until the loader sets it to id.
     */
    public PetSkill() {
    }
}
