package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle number (damage, healing, buff amount) shown over a unit for a short time. It is drawn
 * with the digit strip battle_number_03 (image 91, style 1) or battle_number_04 (image 65,
 * style 2 = critical hit); a strip holds the 14 cells "0123456789/+-%" (see GameCanvas.drawDigits).
 * An animated text rises for the first RISE_FRAMES draws; after LIFE_FRAMES draws it removes itself
 * from battle.floatingTexts.
 */
public class FloatingText {
    private static final int RISE_FRAMES = 8;
    private static final int LIFE_FRAMES = 20;

    private final Battle battle;
    private final String text;
    private final int x;
    private int y;
    private final boolean animated;
    private final int style;
    private int age;

    public FloatingText(Battle battle, String text, int x, int y, boolean animated, int style) {
        this.battle = battle;
        this.text = text;
        this.x = x;
        this.y = y;
        this.animated = animated;
        this.style = style;
    }

    public void draw(Graphics g) {
        // Style 2 picks the critical strip; any other style picks the normal one.
        Image digits = GameCanvas.getCachedImage(style == 2 ? 65 : 91);
        if (digits != null) {
            // Cell width is the strip width / 14. For example, a 140 px strip gives 10 px per
            // character.
            GameCanvas.drawDigits(g, digits, text, x, y, digits.getWidth() / 14, 0);
        } else {
            GameCanvas.drawOutlinedString(g, text, x, y);
        }
        // Rises 2 px per draw for 8 draws (16 px in all), then holds still.
        if (animated && age < RISE_FRAMES) {
            y -= 2;
        }
        // Age counts draws, so a text that is never drawn never expires. A caller iterating
        // floatingTexts while drawing must allow the list to shrink.
        if (++age >= LIFE_FRAMES) {
            battle.floatingTexts.remove(this);
        }
    }
}
