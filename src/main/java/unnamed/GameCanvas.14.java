package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
    extends Canvas
    implements Runnable, Assets {

    public static Font font;
    public static final int LINE_H;
    public static final int LINE_H2;
    public static Main game;
    public boolean repainting;
    public static int sceneIndex;
    public boolean confirmed;
    public static boolean soundOn;
    public static boolean dirty2;
    public static boolean busy2;
    public static int fadeStep;
    public static GameState battleEngine;
    public static MenuScreen activePet;
    public static HeroData hero;
    public static ItemList messageList;
    public static BattleSystem menu;
    public static boolean confirmDialog;
    public int dragY;
    public int scrollY;
    public static String[] labels;
    public int cursorX;
    public int cursorY;
    public boolean optionSelected;
    public static final int[] colorTable;
    public static int animTimer;
    public static int levelDifficulty;
    public static int entityCount;
    public static int[] entityXs;
    public static int[] entityYs;
    public static boolean animating;
    public static boolean autoCatch;
    public static String currentText;
    public static boolean loading;
    public static byte sceneState;
    public static boolean messageActive;
    public static boolean canSave;
    public static String[] messageParts;
    public static char[][] messageChars;
    public static String messageColors;
    public static final int charsPerLine;
    public static int pageStart;
    public static int pageEnd;
    public static int charIndex;
    public static boolean lastPage;
    public static final int hintY;
    public static int animFrame;
    public static int iconTick;
    public static int animSteps;
    public static int iconPos;
    public static int animHeight;
    public static int animPos;
    public static int wipeStepX;
    public static int iconStep;
    public static int wipeRows;
    public static int wipeSpan;
    public static String titleText;
    public static int titleX2;
    public static final int titleY2;
    public static boolean gameOver;
    public static String[] messageLines;
    public static boolean popupBlocking;
    public static String subtitleText;
    public static int subtitleTimer;
    public static boolean canPrompt;
    public static int subtitleX;
    public static final int boxHeight;
    public static final int boxY;
    public static final int dialogTextY;
    public static boolean bannerOn;
    public static String bannerText;
    public static int bannerTimer;
    public static int bannerX;
    public static boolean scrollOn;
    public static boolean canOpenMenu;
    public static int scrollShown;
    public static String[] scrollLines;
    public static int scrollCount;
    public static int scrollHeight;
    public static int scrollY0;
    public static boolean hintOn;
    public static String[] hintLines;
    public static int hintTimer;
    public static boolean canTrade;
    public static boolean hintHasText;
    public static Image hintImage;
    public static int hintTextY;
    public static int hintImageX;
    public static int hintImageY;
    public static boolean shakeEnabled;
    public static boolean canHeal;
    public static int wipeDir;
    public static int wipeProgress;
    public static boolean ready;
    public static boolean fadeOn;
    public static boolean canRest;
    public static int fadeTimer;
    public static int fadeLength;
    public static int flashTimer;
    public static int flashLength;
    public static boolean flashOn;
    public static boolean canFight;
    public static int[] flags2;

    // Reveals the next screen through growing clip regions, one style per animFrame value.
    private void paintTransition(Graphics g) {
        g.setClip(0, 0, 320, 240);
        // Each style runs until its size counter reaches the limit, then sets animFrame to -1, so
        // later frames go straight to paintState.
        switch (animFrame) {
            case -1:
                paintState(g);
                return;
            case 0:
                if (iconPos < iconTick) {
                    // The step grows by one every frame, so the reveal speeds up. Starting from
                    // step s, after n frames it has grown by n*s + n(n-1)/2 pixels; with s=1, 5
                    // frames give 15.
                    iconPos += wipeStepX++;
                    for (int i = animSteps; --i >= 0; ) {
                        g.setClip(i * iconTick, 0, iconPos, 240);
                        paintBody(g);
                        // setClip replaces the clip, so the full screen is restored after each
                        // region. Without this, the next region or any later drawing would stay
                        // confined.
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 1:
                // While a message is active this style freezes and paints the whole body, without
                // advancing.
                if (!messageActive) {
                    if (animPos < animHeight) {
                        animPos += iconStep++;
                        for (int i = animSteps; --i >= 0; ) {
                            g.setClip(0, i * animHeight, 320, animPos);
                            paintBody(g);
                            g.setClip(0, 0, 320, 240);
                        }
                    } else {
                        animFrame = -1;
                    }
                } else {
                    paintBody(g);
                }
                return;
            case 2:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    for (int i = animSteps; --i >= 0; ) {
                        for (int j = animSteps; --j >= 0; ) {
                            g.setClip(j * iconTick, i * animHeight, iconPos,
                                      animPos);
                            paintBody(g);
                            g.setClip(0, 0, 320, 240);
                        }
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 3:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    // The rectangle is centred on 160,120 and grows outward by animPos and iconPos
                    // on each side.
                    g.setClip(160 - iconPos, 120 - animPos, iconPos << 1,
                              animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 4:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    // The side bands cover the middle height between the growing top and bottom
                    // bands: (120 - animPos) * 2, because shift binds looser than minus.
                    g.setClip(0, animPos, iconPos, 120 - animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, animPos, iconPos,
                              120 - animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 5:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 6:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(320 - iconPos, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 7:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 8:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 9:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    g.setClip(0, 0, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, 320, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 10:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    // The band grows up and down from the line y = animHeight.
                    g.setClip(0, animHeight - animPos, 320, animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 11:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, 0, iconPos, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 12:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    g.setClip(iconTick - iconPos, 0, iconPos << 1, 240);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 13:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, animHeight - animPos, 320, animPos << 1);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(iconTick - iconPos, 0, iconPos << 1,
                              animHeight - animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(iconTick - iconPos, animHeight + animPos,
                              iconPos << 1, animHeight - animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 14:
                if (iconPos < iconTick) {
                    // Only iconPos decides when this style ends, even though animPos grows too.
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    int clipW = iconPos;
                    int clipH = animPos;
                    g.setClip(0, 0, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(0, 240 - animPos, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                    g.setClip(320 - iconPos, 0, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 320);
                    g.setClip(320 - iconPos, 240 - animPos, clipW, clipH);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 15:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 240 - animPos, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 16:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(iconTick - iconPos, animHeight - animPos, iconPos,
                              animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 17:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(0, 0, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 18:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    iconPos += wipeStepX++;
                    g.setClip(320 - iconPos, 0, iconPos, animPos);
                    paintBody(g);
                    g.setClip(0, 0, 320, 240);
                } else {
                    animFrame = -1;
                }
                return;
            case 19:
                if (iconPos < iconTick) {
                    iconPos += wipeStepX++;
                    for (int i = wipeRows; --i >= 0; ) {
                        // Even rows are revealed from the left edge and odd rows from the right
                        // edge.
                        if ((i & 1) == 0) {
                            g.setClip(0, i * animHeight, iconPos, animHeight);
                        } else {
                            g.setClip(320 - iconPos, i * animHeight, iconPos,
                                      animHeight);
                        }

                        paintBody(g);
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            case 20:
                if (animPos < animHeight) {
                    animPos += iconStep++;
                    for (int i = wipeSpan; --i >= 0; ) {
                        // Even columns are revealed from the top and odd columns from the bottom.
                        if ((i & 1) == 0) {
                            g.setClip(i * iconTick, 0, iconTick, animPos);
                        } else {
                            g.setClip(i * iconTick, animHeight - animPos,
                                      iconTick, animPos);
                        }

                        paintBody(g);
                        g.setClip(0, 0, 320, 240);
                    }
                } else {
                    animFrame = -1;
                }
                return;
            default:
                return;
        }
    }

    private static void advanceTextPage() {
        if (isKeyPressed(144)) {
            if (animFrame != -1) {
                animFrame = -1;
            }
            // The first confirm press finishes typing the current page. Only a later press moves
            // to the next page or closes the message.
            if (charIndex < messageChars[0].length) {
                charIndex = messageChars[0].length;
            } else if (lastPage) {
                canSave = true;
                // In scene state 28 the text is also cleared after closing.
                if (sceneState == 28) {
                    closeMessage();

                    currentText = null;
                }
                if (!loading) {
                    closeMessage();
                }
            } else {
                loadNextPageChunk();
            }
            resetKeys();
        }
    }

    // Splits text with @...@ markup into plain text, per-char codes, colors and segment tags.
    private static void splitTextPages(String text) {
        StringBuffer src = new StringBuffer(text);
        StringBuffer plain = new StringBuffer();
        StringBuffer codes = new StringBuffer();
        StringBuffer colors = new StringBuffer();
        StringBuffer tags = new StringBuffer();
        int segment = 0;
        int inTag = 0;
        int colorSet = 0;
        for (int pos = 0; pos < src.length(); ++pos) {
            char ch = src.charAt(pos);
            if (inTag == 0) {
                if (ch == '@') {
                    inTag = 1;
                    continue;
                }
            } else {
                if (ch == '@') {
                    inTag = 0;
                    colorSet = 0;
                    ++segment;
                    continue;
                }
            }
            if (inTag == 0) {
                plain.append(ch);
                tags.append(ch);
                // A fixed marker char stands in for plain characters, so codes keeps one entry per
                // character of plain.
                codes.append('\u6211');

            } else {
                // A tag whose first character is '0' supplies its own color. Otherwise the default
                // color is added for it.
                if (ch == '0') {
                    colorSet = 1;
                }
                if (colorSet != 0) {
                    // Each earlier segment has put exactly 8 characters into colors, either the
                    // default or an explicit color. So colors.length()/8 equals segment only while
                    // this tag's own color is still being copied. An explicit color must therefore
                    // be 8 characters long, like the default, or every later segment reads the
                    // wrong color.
                    if (colors.length() / 8 == segment) {
                        colors.append(ch);
                    } else {
                        // StringBuffer.append(int) writes the segment number as decimal digits.
                        tags.append(segment);
                        // Each tag character after the color becomes one '&' placeholder in the
                        // plain text, and its real code goes into codes at the same index.
                        plain.append('&');
                        codes.append(ch);
                    }
                } else {
                    colors.append("0xff0000");
                    tags.append(segment);
                    plain.append('&');
                    codes.append(ch);
                    colorSet = 1;
                }
            }
        }
        messageParts[0] = plain.toString();
        messageParts[1] = codes.toString();
        messageParts[2] = colors.toString();
        messageParts[3] = tags.toString();
    }

    private static void loadNextPageChunk() {
        charIndex = 0;
        // This array is only used for its length, which is the page size of two lines. For
        // example, with charsPerLine 20 a 100-character text is paged as 0-40, 40-80 and 80-100,
        // and the last page sets lastPage.
        messageChars[0] = new char[charsPerLine * 2];

        pageStart = pageEnd;

        pageEnd += messageChars[0].length;
        if (pageEnd >= messageParts[0].length()) {
            pageEnd = messageParts[0].length();
            lastPage = true;
        }
        messageChars[0] = messageParts[0].substring(pageStart, pageEnd)
            .toCharArray();

        messageChars[1] = messageParts[1].substring(pageStart, pageEnd)
            .toCharArray();

        // The slice comes from messageParts[3], the tag string, so per-character segment numbers
        // line up with messageChars.
        messageColors = messageParts[3].substring(pageStart, pageEnd);
    }

    private static void drawChar(Graphics g, char ch, int x, int y, int color) {
        g.setColor(color);
        g.drawChar(ch, x, y, 20);
    }

    public static void drawOutlinedString(Graphics g, String text, int x,
                                          int y) {
        // Four white copies offset by one pixel, with black drawn over them, give a one-pixel
        // white outline. Anchor 20 is TOP|LEFT.
        g.setColor(0xffffff);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(0);
        g.drawString(text, x, y, 20);
    }

    // Maps a sprite transform code to the Nokia DirectGraphics manipulation value.
    public static void drawRotatedImage(Graphics g, Image img, int x, int y,
                                        int transform) {
        switch (transform) {
            case 1:
                // These Nokia DirectGraphics values are FLIP_VERTICAL (16384), FLIP_HORIZONTAL
                // (8192), and rotations in degrees. Any other code is passed to drawImage
                // unchanged.
                transform = 16384;
                break;
            case 2:
                transform = 8192;
                break;
            case 3:
                transform = 180;
                break;
            case 5:
                transform = 270;
                break;
            case 6:
                transform = 90;
                break;
            default:
                break;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // DirectGraphics.drawImage takes the manipulation value as its last argument.
        dg.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP,
                     transform);
    }

    private static void drawTitleBar(Graphics g) {
        drawOutlinedString(g, titleText, titleX2, titleY2);
    }

    private static void showMessageLines(String text) {
        gameOver = true;
        messageLines = wrapText(text, font, 310,
                                '~');
        resetKeys();
    }

    private static void dismissMessage() {
        gameOver = false;
        // A lone message with exactly this text, when flags2[1] is 1, triggers a tryBuy call on
        // menu when it is dismissed.
        if (messageLines.length == 1 &&
            messageLines[0].equals("\u91d1\u94b1\u4e0d\u8db3")) {

            if (flags2[1] == 1) {
                if (menu.tryBuy(2, Assets.shopDescriptions[2], 1, 0, false,
                                false, 6)) {
                    getInstance().keyReleased(0);
                    resetKeys();
                    menu.notifyListener(menu);
                }
            }
        }

        messageLines = null;
        messageList.setIndex(0);
    }

    private static void drawMessageBox(Graphics g) {
        // The extra line holds the continue prompt, and 10 adds 5 pixels of padding above and
        // below. The box is centred on y = 120.
        int boxH = LINE_H2 * (messageLines.length + 1) + 10;
        int boxY = 120 - boxH / 2;
        drawFrame(g, null, 0, boxY, 320, boxH,
                  15393994, 16711552);
        for (int i = 0; i < messageLines.length; ++i) {
            // Shift binds looser than minus, so this is (320 - width) / 2, which centres the line
            // horizontally.
            int xx = 320 - font.stringWidth(messageLines[i]) >> 1;
            drawOutlinedString(g, messageLines[i], xx,
                               boxY + 5 + i * LINE_H2);
        }

        drawOutlinedString(g, "按确认键继续",
                           320 - font.stringWidth("按确认键继续") >> 1,
                           boxY + 5 + messageLines.length * LINE_H2);
    }

    private static void updateMessage() {
        if (isKeyPressed(144)) {
            dismissMessage();
            resetKeys();
        }
    }

    public static void showSubtitle(String text) {
        popupBlocking = true;
        subtitleText = text;
        canPrompt = false;
        subtitleTimer = 0;
        subtitleX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideSubtitle() {
        popupBlocking = false;
        subtitleText = null;
        canPrompt = true;
        subtitleTimer = 0;
    }

    private static void drawSubtitle(Graphics g) {
        drawFrame(g, null, 0, boxY, 320, boxHeight,
                  15393994, 16711552);
        drawOutlinedString(g, subtitleText, subtitleX, dialogTextY);
    }

    private static void updateSubtitle() {
        if (isKeyPressed(144)) {
            resetKeys();

            hideSubtitle();
        } else {
            // The post-increment means the subtitle hides on the 32nd update without a key press.
            if (subtitleTimer++ > 30) {
                hideSubtitle();
            }
        }
    }

    private static void showBanner(String text) {
        bannerOn = true;
        bannerText = text;
        bannerTimer = 0;

        bannerX = (320 - font.stringWidth(text)) / 2;
        resetKeys();
    }

    private static void hideBanner() {
        bannerOn = false;
        bannerText = null;
        bannerTimer = 0;
    }

    private static void drawBanner(Graphics g) {
        drawBox(g, getCachedImage(29), bannerX - 10, 0,
                font.stringWidth(bannerText) + 20, hintY,
                10723207, 16711552);
        drawOutlinedString(g, bannerText, bannerX, 5);
        // The timer advances only when the banner is drawn, so it hides after 47 drawn frames.
        if (bannerTimer++ > 45) {
            hideBanner();
        }
    }

    private static void showScrollText(String text) {
        scrollLines = wrapText(text, font, 294,
                               '^');
        // (240 - total height) / 2 centres the block vertically, with each line taking LINE_H2 + 2
        // pixels.
        scrollY0 = 240 - scrollLines.length * (LINE_H2 + 2) >> 1;
        scrollHeight = scrollLines.length * (LINE_H2 + 2);
        scrollCount = scrollLines.length;
        scrollShown = 0;
        scrollOn = true;
        canOpenMenu = false;
        resetKeys();
    }

    private static void hideScrollText() {
        scrollOn = false;
        canOpenMenu = true;
        scrollShown = 0;
        scrollLines = null;
        scrollY0 = 0;
    }

    private static void drawScrollText(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xffffff);
        // The clip height scrollShown grows one pixel per update, so the lines are revealed
        // top-down.
        g.setClip(0, scrollY0, 320, scrollShown);
        for (int i = 0; i < scrollCount; ++i) {
            g.drawString(scrollLines[i], 12, scrollY0 + (LINE_H2 + 2) * i,
                         0);
        }
        g.setClip(0, 0, 320, 240);
    }

    private static void updateScrollText() {
        if (isKeyPressed(144)) {
            // The first confirm press reveals everything at once. A press after that only sets
            // canOpenMenu and does not hide the text.
            if (scrollShown < scrollHeight) {
                scrollShown = scrollHeight;
            } else {
                canOpenMenu = true;
            }
            resetKeys();
        } else {
            if (scrollShown < scrollHeight) {
                ++scrollShown;
            }
        }
    }

    private static void showHint(int imageIndex, boolean hasText,
                                 String text) {
        hintOn = true;
        canTrade = false;
        if (imageIndex != -1) {
            hintImage = null;
            try {
                // If loading fails, the IOException is ignored and hintImage stays null, so the
                // text is centred on its own instead.
                hintImage = Image.createImage("/hint" + imageIndex + ".png");
            } catch (IOException iOException) {}
            if (hintImage != null) {
                hintImageX = 320 - hintImage.getWidth() >> 1;
                hintImageY = 240 - hintImage.getHeight() >> 1;
            }
        }
        hintHasText = hasText;
        if (hintHasText) {
            hintLines = wrapText(text, font, 294,
                                 '^');
            if (hintImage != null) {
                // The text starts 5 pixels below the centred image.
                hintTextY = hintImageY + hintImage.getHeight() + 5;
            } else {
                hintTextY = 240 - hintLines.length * (LINE_H2 + 2) >> 1;
            }
        }
    }

    private static void hideHint() {
        // A finished wipe (progress 10 or more) is reset to 0 when the hint closes.
        if (wipeProgress >= 10) {
            wipeProgress = 0;
        }

        hintImage = null;
        hintTextY = 0;
        hintImageX = 0;
        hintImageY = 0;
        hintLines = null;
        canTrade = true;
        hintOn = false;
        // Closing a hint in scene state 14 also clears hero and these flags, then enters state 4.
        if (sceneState == 14) {
            hero = null;
            soundOn = false;
            dirty2 = false;
            confirmDialog = false;
            getInstance().enter((byte) 4, 6);
        }
    }

    private static void drawHint(Graphics g) {
        fillScreen(g, 0);
        if (hintImage != null) {
            g.drawImage(hintImage, hintImageX, hintImageY, 20);
        }

        if (hintHasText) {
            g.setColor(0xffffff);
            for (int i = 0; i < hintLines.length; ++i) {
                g.drawString(hintLines[i], 10, hintTextY + (LINE_H2 + 2) * i,
                             20);
            }

        }
        hintTimer++;
        // The hint closes by itself after more than 60 drawn frames.
        if (hintTimer > 60) {
            hideHint();
        }
    }

    private static void updateHint() {
        // Confirm is ignored for the first 21 drawn frames, so the press that opened the hint
        // cannot also close it at once.
        if (hintTimer > 20 && isKeyPressed(144)) {

            hideHint();
        }
    }

    private static void resetWipe() {
        wipeDir = -1;
        wipeProgress = 0;
        shakeEnabled = true;
        canHeal = false;
    }

    // Odd directions close the screen to black, even ones open it again.
    private static void startWipe(int dir) {
        // Only direction 0 clears ready. Only a finished odd-direction wipe sets it again, in
        // updateWipe.
        if (dir == 0) {
            ready = false;
        }
        wipeDir = dir;
        wipeProgress = 10;
        // A closing wipe counts up from 0, and an opening wipe counts down from 10.
        if (dir % 2 == 1) {
            wipeProgress = 0;
        }
        shakeEnabled = true;
        canHeal = false;
    }

    private static void updateWipe() {
        if (shakeEnabled) {
            if (wipeDir % 2 == 1) {
                wipeProgress++;
                // Progress is clamped to 10 and the wipe stops here, so drawWipe switches to its
                // finished branch on the next frame.
                if (wipeProgress >= 10) {
                    canHeal = true;
                    shakeEnabled = false;
                    wipeProgress = 10;
                    ready = true;
                    return;
                }
            } else {
                wipeProgress--;
                // An opening wipe ends after it passes below 0 and is clamped back to 0. It never
                // touches ready.
                if (wipeProgress < 0) {
                    canHeal = true;
                    shakeEnabled = false;
                    wipeProgress = 0;
                }
            }
        }
    }

    // Draws a grid of black cells whose size grows with the wipe progress (16.16 fixed point).
    private static void drawWipe(Graphics g) {
        if (wipeDir == -1) {
            return;
        }
        g.setColor(0);

        // wipeProgress 0..10 is scaled to 16.16 fixed point, where 65536 means a full cell. For
        // example, progress 5 gives 32768, so a cell at x or y 0 is drawn at half its width and
        // height.
        int progress = Math.min(wipeProgress * 65536 / 10, 65536);
        if (!canHeal) {
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 15; ++x) {
                    // Cell edges come from integer division of 320/15 and 240/20, so cell widths
                    // alternate between 21 and 22 pixels and still tile the full width with no
                    // gaps.
                    int sx = x * 320 / 15;
                    int sy = y * 240 / 20;
                    int sw = (x + 1) * 320 / 15 - sx;
                    int sh = (y + 1) * 240 / 20 - sy;
                    // Cells with a larger x*y grow faster, so the black spreads from the
                    // bottom-right toward the top-left. At full progress the largest x*y is
                    // 14*19=266, and 2*65536*266 still fits in an int before the divide, so the
                    // sum cannot overflow.
                    int scale = Math.min(progress +
                                         (2 * progress * (y * x)) / 64,
                                         65536);

                    g.fillRect(sx + 0, sy + 0, sw * scale / 65536,
                               sh * scale / 65536);
                }
            }
        } else {
            if (wipeDir % 2 == 1) {
                g.fillRect(0, 0, 320, 240);
            }
        }

    }

    private static void startFade(int duration) {
        fadeOn = true;
        canRest = false;
        fadeTimer = 0;
        fadeLength = duration;
    }

    private static void stopFade() {
        fadeOn = false;
        canRest = true;
        fadeTimer = -1;
        fadeLength = -1;
    }

    private static void drawFade(Graphics g) {
        // White is drawn only on odd ticks, so the screen flickers every other frame.
        if (fadeTimer % 2 != 0) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 320, 240);
        }
        // canRest becomes true once the timer passes fadeLength, but fadeOn stays set until
        // stopFade is called.
        if (fadeTimer++ > fadeLength) {
            canRest = true;
        }
    }

    private static void startFlash(int duration) {
        flashOn = true;
        canFight = false;
        flashTimer = 0;
        flashLength = duration;
    }

    private static void stopFlash() {
        flashOn = false;
        canFight = true;
        flashTimer = -1;
        flashLength = -1;
    }

    private static void updateFlash() {
        // As with the fade, canFight turns true after flashLength, while flashOn stays set until
        // stopFlash.
        if (flashTimer++ > flashLength) {
            canFight = true;
        }
    }
}
