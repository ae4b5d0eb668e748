package unnamed;

/**
 * An Equip.bin record (template, templateId = record index) or an owned copy of one
 * (id = its serial number).
 */
public class Equipment {
    public short templateId;
    public int id;
    public boolean equipped;
    /** 0 weapon, 1 armour. */
    public byte slot;
    /** Special effect, an index into attributeNames; 10 = none. */
    public byte effect;
    /** Index into equipIcons. */
    public byte iconIndex;
    public String name;
    public String description;
    public short price;
    public short requiredLevel;
    public short attack;
    public short defense;
    public short life;
    public short magic;

    public Equipment() {
    }

    /** A new Equipment with every field of this one. */
    public Equipment copy() {
        // Strings are shared but immutable, so changing the copy's fields never changes this
        // record.
        Equipment e = new Equipment();
        e.templateId = templateId;
        e.id = id;
        // equipped is copied too, so copying an equipped item gives an equipped copy.
        e.equipped = equipped;
        e.slot = slot;
        e.effect = effect;
        e.iconIndex = iconIndex;
        e.name = name;
        e.description = description;
        e.price = price;
        e.requiredLevel = requiredLevel;
        e.attack = attack;
        e.defense = defense;
        e.life = life;
        e.magic = magic;
        return e;
    }
}
