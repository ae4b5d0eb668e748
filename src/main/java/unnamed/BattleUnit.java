package unnamed;

/**
 * Mutable stats of one combatant. HP and mana stay within 0 and their maxima only when changed
 * through changeHp and changeMp.
 */
public final class BattleUnit {
	public int level;
	public int spriteId;
	public int mana;
	public int maxMana;
	public int hp;
	public int maxHp;
	public int attack;
	public byte critRate;
	public boolean captured;
	public int defense;
	public int exp;
	public int expToNext;
	public String name;
	public StatusList skills;
	public BattleUnit() {
		expToNext = 30;
		level = 1;
		skills = new StatusList();
	}
	// a kind-2 ability raises attack by level*2 percent plus one
	public final int getAttack(Mount ability) {
		int bonus = 0;
		int percent = 0;
		if (ability != null && ability.kind == 2) {
			bonus = 1;
			percent = ability.level * 2;
		}
		// Integer division truncates the percentage: attack 50 with level 3 gives 50*6/100 = 3, so
		// 50+3+1 = 54. With no kind-2 ability the result is exactly attack.
		return attack * percent / 100 + attack + bonus;
	}
	// a kind-0 ability raises defense by level*4 percent plus one
	public final int getDefense(Mount ability) {
		int bonus = 0;
		int percent = 0;
		if (ability != null && ability.kind == 0) {
			bonus = 1;
			percent = ability.level * 4;
		}
		// Defense 40 with level 5 gives 40*20/100 = 8, so 40+8+1 = 49.
		return defense * percent / 100 + defense + bonus;
	}
	/**
	 * Returns the ability's raw value only for kind 1, otherwise 0.
	 */
	public static int getMpBonus(Mount ability) {
		int bonus = 0;
		if (ability != null && ability.kind == 1) {
			bonus = ability.bonusValue;
		}
		return bonus;
	}
	public final void changeHp(int amount) {
		hp += amount;
		if (hp > maxHp) hp = maxHp;
		if (hp < 0) hp = 0;
	}
	public final void changeMp(int amount) {
		mana += amount;
		if (mana > maxMana) mana = maxMana;
		if (mana < 0) mana = 0;
	}
	/**
	 * Adding the full maximum saturates to the cap whatever the current value.
	 */
	public final void refillMp() { changeMp(maxMana); }
	public final void refillHp() { changeHp(maxHp); }
}
