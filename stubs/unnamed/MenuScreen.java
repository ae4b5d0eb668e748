package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the operator's "more games" portal screen (vendor code not served by any
 * registry). The game hands it the entries through the static setters and then constructs it;
 * the portal makes itself the current screen. It shows one tile per game (its icon, or its name
 * when the game has no icons loaded) and the chosen game's description, and answers keys:
 * LEFT/RIGHT choose a game, UP/DOWN scroll the description, FIRE or the left soft key downloads
 * the chosen game (Listener.onStart), the right soft key goes back to the game (its canvas is
 * made current again, then Listener.onEnter), key 0 quits (Listener.onExit).
 */
public class MenuScreen extends Canvas {
    /** What the portal calls back in the game. */
    public interface Listener {
        /** Back to the game; its canvas is current again. */
        void onEnter();

        /** Download the game at selectedIndex. */
        void onStart();

        /** Quit the application. */
        void onExit();
    }

    private static String[] descriptions;
    private static Image[] images;
    private static String[] names;
    /** The game chosen on the portal. */
    public static int selectedIndex;

    private final Display display;
    private final Canvas back;
    private final Listener listener;
    private final int width;
    private final int height;
    private final Font font = Font.getDefaultFont();
    private final ScrollableTextBox[] nameBoxes;
    private final ScrollableTextBox description = new ScrollableTextBox();
    private final int tileY = 28;
    private final int tileHeight;
    private final int textY;
    private final int textHeight;

    public static void setDescriptions(String[] texts) {
        descriptions = texts;
    }

    /** The portal keeps no links: onStart lets the game pick the link of selectedIndex. */
    public static void setLinks(String[] urls) {
    }

    public static void setImages(Image[] icons) {
        images = icons;
        names = null;
    }

    /**
     * Called instead of setImages when the game has no icons; the game hands the games' names,
     * which the portal shows in place of the icons.
     */
    public static void setImagePaths(String[] gameNames) {
        names = gameNames;
        images = null;
    }

    /** paintBg and progress (both false in the game) change nothing here. */
    public MenuScreen(Display display, Canvas back, int width, int height, int scene, boolean paintBg,
            boolean progress, Listener listener) {
        this.display = display;
        this.back = back;
        this.listener = listener;
        this.width = width;
        this.height = height;
        tileHeight = height / 3;
        textY = tileY + tileHeight + 6;
        textHeight = height - 24 - 4 - textY;
        setFullScreenMode(true);

        int count = descriptions.length;
        nameBoxes = new ScrollableTextBox[count];
        for (int i = 0; i < count; i++) {
            if (images == null && names != null && i < names.length) {
                nameBoxes[i] = new ScrollableTextBox();
                nameBoxes[i].layout(tileX(i) + 2, tileY + 2, tileWidth() - 4, tileHeight - 4, font, names[i],
                        0xFFFFFF, true, false);
            }
        }
        select(0);
        display.setCurrent(this);
    }

    private int tileX(int i) {
        return i * width / descriptions.length + 4;
    }

    private int tileWidth() {
        return width / descriptions.length - 8;
    }

    private void select(int index) {
        selectedIndex = index;
        description.layout(10, textY + 2, width - 20, textHeight - 4, font, descriptions[index], 0xFFFFFF, true,
                true);
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x203048);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString("精彩游戏推荐", width / 2, 4, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < descriptions.length; i++) {
            int x = tileX(i);
            g.setColor(i == selectedIndex ? 0xFF8000 : 0x7799BD);
            g.drawRect(x, tileY, tileWidth() - 1, tileHeight - 1);
            if (images != null && i < images.length && images[i] != null) {
                g.setClip(x + 1, tileY + 1, tileWidth() - 2, tileHeight - 2);
                g.drawImage(images[i], x + tileWidth() / 2, tileY + tileHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (nameBoxes[i] != null) {
                nameBoxes[i].paint(g);
            }
            g.setClip(0, 0, width, height);
        }

        g.setColor(0x7799BD);
        g.drawRect(8, textY, width - 17, textHeight - 1);
        description.paint(g);
        g.setClip(0, 0, width, height);

        g.setColor(0xFFFFFF);
        g.drawString("下载", 4, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("0 退出", width / 2, height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("返回", width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Soft keys are read like the game reads them: -6/-22 left, -7/-21 right. */
    protected void keyPressed(int keyCode) {
        int key = Math.abs(keyCode);
        if (key == 6 || key == 22) {
            listener.onStart();
        } else if (key == 7 || key == 21) {
            display.setCurrent(back);
            listener.onEnter();
            return;
        } else if (keyCode == KEY_NUM0) {
            listener.onExit();
            return;
        } else {
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
                // not a key of this device
            }
            int count = descriptions.length;
            if (action == LEFT) {
                select((selectedIndex + count - 1) % count);
            } else if (action == RIGHT) {
                select((selectedIndex + 1) % count);
            } else if (action == UP || action == DOWN) {
                description.scroll(action);
            } else if (action == FIRE) {
                listener.onStart();
            }
        }
        repaint();
    }
}
