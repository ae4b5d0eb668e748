/*
 * Checks ScrollableTextBox against MicroEmulator's real Font and Image classes. Every wrapped line
 * must fit the measured width, and the lines must join back to the input text. A CR LF pair must
 * break a line. Repeated DOWN scrolls must stop where the last line lies fully inside the view and
 * atEnd is set. One GameHarness is started in device for the whole class and closed in stop,
 * because fonts and image buffers need its device. The two tests share no box, but atEnd is
 * static, so the paint check clears it first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ScrollableTextBox (used by the portal for the games'
 * descriptions): wrapping keeps every character and stays inside the box, and scrolling down
 * stops only once the last line is painted inside the view. Fonts and images need MicroEmulator's
 * device, so the game is started once for them.
 */
public class ScrollableTextBoxTest {
    /**
     * The text contains no CR or LF, so every break in box.lines comes from wrapping; joining the
     * lines must give back the exact text, so wrapping may drop no character.
     */
    private static final String TEXT = "年度高端格斗游戏代表作：平衡而不失华丽的必杀技，霸道灵动的无限连击，以及绝对真实的格斗手感、"
            + "打击感让您爽翻天，独特偷学技能系统更让您玩出百般花样！（免费下载，不含通信费）";
    /**
     * Created once before the first test and closed after the last; the tests only need it running
     * and never read it.
     */
    private static GameHarness harness;

    @BeforeClass
    public static void device() {
        harness = GameHarness.start();
    }

    @AfterClass
    public static void stop() {
        harness.close();
    }

    @Test
    public void wrapsWithoutLosingTextAndBreaksAtCrLf() {
        ScrollableTextBox box = new ScrollableTextBox();
        Font font = Font.getDefaultFont();
        // The box spans x 10 to 310 and y 100 to 160; the check below leaves 4 px at the right for
        // the scrollbar, so text must end by x 306.
        box.layout(10, 100, 300, 60, font, TEXT, 0xFFFFFF, true, true);
        StringBuilder joined = new StringBuilder();
        for (String line : box.lines) {
            assertTrue("line \"" + line + "\" fits", font.stringWidth(line) <= box.maxWidth);
            joined.append(line);
        }
        assertEquals(TEXT, joined.toString());
        assertTrue("text stays left of the scrollbar", box.textX + box.maxWidth <= 10 + 300 - 4);

        // The same box relaid with short text: the lines break exactly at CR LF, and neither
        // character is kept in a line.
        box.layout(10, 100, 300, 60, font, "第一行\r\n第二行", 0xFFFFFF, true, true);
        assertArrayEquals(new String[] {"第一行", "第二行"}, box.lines);
    }

    @Test
    public void scrollingDownStopsWithTheLastLinePaintedInsideTheView() {
        ScrollableTextBox box = new ScrollableTextBox();
        int x = 10, y = 100, w = 300, h = 60;
        box.layout(x, y, w, h, Font.getDefaultFont(), TEXT, 0xFFFFFF, true, true);
        // scrollStep is used as the line height, so the checks below place line i at textY + i *
        // scrollStep.
        int lineHeight = box.scrollStep;
        int n = box.lines.length;
        // Precondition: if all lines fitted, scrolling would never move and the end checks would
        // hold without testing anything.
        assertTrue("the text is taller than the box", n * lineHeight > h);

        int top = box.textY;
        int steps = 0;
        // Scrolls DOWN until textY stops changing. before starts at MIN_VALUE so the first pass
        // always runs, and the 100-step cap turns a box that never stops into a failed assertion
        // instead of a hang.
        for (int before = Integer.MIN_VALUE; before != box.textY && steps < 100; steps++) {
            before = box.textY;
            box.scroll(Canvas.DOWN);
        }
        assertTrue("scrolling down stops", steps < 100);

        // A black 320x240 image, so any non-black pixel after paint was drawn by the box.
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // atEnd is static and may be left set by an earlier paint, so it is cleared here and only
        // this paint can set it.
        ScrollableTextBox.atEnd = false;
        box.paint(g);
        assertTrue("the end is reported", ScrollableTextBox.atEnd);

        // Top of the last line; for example, 5 lines of 20 px put it at textY + 80, which must lie
        // between 100 and 160 - 20.
        int lastY = box.textY + lineHeight * (n - 1);
        assertTrue("last line starts inside the view", lastY >= y);
        assertTrue("last line ends inside the view", lastY + lineHeight <= y + h);
        assertTrue("the last line is painted", painted(image, box.textX, lastY, box.maxWidth, lineHeight));
        // The strip below y + h must stay black, so paint draws nothing outside the view.
        assertTrue("nothing is painted below the view", !painted(image, 0, y + h, 320, 240 - y - h));

        // Scrolls UP, at most 100 times, until textY is back at its value from before any
        // scrolling.
        for (int i = 0; i < 100 && box.textY != top; i++) {
            box.scroll(Canvas.UP);
        }
        assertEquals("scrolling up returns to the first line", top, box.textY);
        box.scroll(Canvas.UP);
        assertEquals("and stops there", top, box.textY);
    }

    /**
     * Copies a w by h region as ARGB and reports any pixel whose colour bits are non-zero; the
     * alpha byte is masked off, so an opaque black pixel counts as unpainted.
     */
    private static boolean painted(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int p : rgb) {
            if ((p & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}
