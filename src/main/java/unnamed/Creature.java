/*
 * Plain data record for a creature's stats, skills, texts and sprite, linked to an owning Profile
 * and an Equipment; it has no methods, and every field is public and mutable.
 */
package unnamed;

public class Creature
{
    public byte rarity;
    public String name;
    public String title;
    /**
     * Level and grade start at 1, while every other number starts at zero and every reference at
     * null.
     */
    public int level = 1;
    public int grade = 1;
    public byte gender;
    public byte element;
    public short spriteId;
    public int hp;
    public int attack;
    public int defense;
    public int speed;
    public byte stage;
    public byte starLevel;
    public int exp;
    public String skillName1;
    public String skillName2;
    public String skillName3;
    public String skillName4;
    public String description;
    public String imageName;
    public Profile ownerProfile;
    public Equipment equipment;
    public byte flag;

}
