package unnamed;

/**
 * A Player.bin record: the hero's growth formulas.
 */
public class Role {
    public String attackGrowth;
    public String defenseGrowth;
    public String manaGrowth;
    public String hpGrowth;
    /** Crit-damage formula. */
    public String critFormula;
    /** Crit chance in percent. */
    public byte critRate;

    /**
     * Fields stay null or 0 until loaded. Evaluator mode 0 reads only critRate from a Role.
     */
    public Role() {
    }
}
