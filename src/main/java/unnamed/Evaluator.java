package unnamed;

/**
 * Integer formula evaluator for the formula strings of the data tables.
 *
 * Syntax:  expr := term {('+'|'-') term};  term := unary {('*'|'/'|'%') unary};
 *          unary := ('-'|'+') unary | atom;  atom := decimal | name | '(' expr ')'.
 * Long arithmetic, '/' and '%' truncate; spaces are ignored. A null or empty formula, an unknown
 * name, a stray character, trailing text or a division by zero throws ScriptException.
 *
 * Names (accepted in every mode; a field the target lacks reads as 0):
 *   level, hp, maxHp, mp, maxMp, attack, defense, speed, critRate, exp.
 * Target per mode: 0 Role (critRate only), 1 and 6 Pet (all fields; mode 1 is the template at
 * load, level 1), 4 Goods (level, hp = hpRestore, mp = mpRestore), 5 BattleUnit (mp = mana,
 * maxMp = maxMana; no speed).
 */
public class Evaluator {
    private static final String[] NAMES = {
        "level", "hp", "maxHp", "mp", "maxMp", "attack", "defense", "speed", "critRate", "exp"
    };

    private final Object target;
    private final int mode;
    private String text;
    private int pos;

    public Evaluator(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    public long evaluate(String formula) throws ScriptException {
        // trim makes an all-space formula count as empty as well.
        if (formula == null || formula.trim().length() == 0) {
            throw new ScriptException("empty formula");
        }
        text = formula;
        pos = 0;
        // Precedence, lowest first: + and -, then * / %, then unary signs and atoms.
        long value = parseExpr();
        // peek skips trailing spaces, so "level + 1 " is accepted. Anything else left over, such
        // as the 3 in "12 3", is an error.
        if (peek() != 0) {
            throw new ScriptException("unexpected '" + text.charAt(pos) + "' in " + text);
        }
        return value;
    }

    // Skips spaces and returns the next character, or 0 at the end.
    private char peek() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private long parseExpr() throws ScriptException {
        long value = parseTerm();
        // Left-associative: "10 - 3 - 2" gives 5.
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            pos++;
            long rhs = parseTerm();
            value = c == '+' ? value + rhs : value - rhs;
        }
        return value;
    }

    private long parseTerm() throws ScriptException {
        long value = parseUnary();
        for (char c = peek(); c == '*' || c == '/' || c == '%'; c = peek()) {
            pos++;
            long rhs = parseUnary();
            if (c == '*') {
                value *= rhs;
            } else if (rhs == 0) {
                throw new ScriptException("division by zero in " + text);
            } else if (c == '/') {
                // Long division truncates toward zero: -7 / 2 = -3 and -7 % 2 = -1.
                value /= rhs;
            } else {
                value %= rhs;
            }
        }
        return value;
    }

    private long parseUnary() throws ScriptException {
        char c = peek();
        if (c == '-' || c == '+') {
            pos++;
            long value = parseUnary();
            // Signs bind tighter than '*': "-2 * 3" is -6 and "--5" is 5.
            return c == '-' ? -value : value;
        }
        if (c == '(') {
            pos++;
            long value = parseExpr();
            if (peek() != ')') {
                throw new ScriptException("missing ')' in " + text);
            }
            pos++;
            return value;
        }
        int start = pos;
        if (c >= '0' && c <= '9') {
            long value = 0;
            // A number ends at the first non-digit; spaces inside it are not skipped. Digits are
            // accumulated with no overflow check.
            while (pos < text.length() && (c = text.charAt(pos)) >= '0' && c <= '9') {
                value = value * 10 + (c - '0');
                pos++;
            }
            return value;
        }
        // A name starts with a letter, then takes letters or digits. A leading digit has already
        // been taken as a number above.
        while (pos < text.length() && isNameChar(text.charAt(pos), pos == start)) {
            pos++;
        }
        // Nothing was consumed, e.g. a ')' or an operator where an atom belongs, or the end of the
        // text (c == 0).
        if (pos == start) {
            throw new ScriptException("bad formula: " + text);
        }
        return variable(text.substring(start, pos));
    }

    private static boolean isNameChar(char c, boolean first) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (!first && c >= '0' && c <= '9');
    }

    private long variable(String name) throws ScriptException {
        int index = -1;
        // Exact, case-sensitive match, so "Level" is an unknown name.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new ScriptException("unknown name " + name + " in " + text);
        }
        switch (mode) {
            case 0: {
                Role role = (Role) target;
                // Every name except critRate reads 0 in this mode.
                return index == 8 ? role.critRate : 0;
            }
            case 1:
            case 6: {
                Pet pet = (Pet) target;
                // The array order must match NAMES, since index comes from NAMES.
                int[] values = {pet.level, pet.hp, pet.maxHp, pet.mp, pet.maxMp, pet.attack,
                        pet.defense, pet.speed, pet.critRate, pet.exp};
                return values[index];
            }
            case 4: {
                Goods goods = (Goods) target;
                int[] values = {goods.level, goods.hpRestore, 0, goods.mpRestore, 0, 0, 0, 0, 0, 0};
                return values[index];
            }
            case 5: {
                BattleUnit unit = (BattleUnit) target;
                int[] values = {unit.level, unit.hp, unit.maxHp, unit.mana, unit.maxMana, unit.attack,
                        unit.defense, 0, unit.critRate, unit.exp};
                return values[index];
            }
            // Any other mode reads every known name as 0, with no error.
            default:
                return 0;
        }
    }
}
