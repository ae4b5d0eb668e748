package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This part of the GameCanvas class covers the scene switch animation, the dialog and message
// overlays, and the drawing helpers. Members used here but declared in other parts of the class:
//   public static void resetKeys()
//   private static void stopMusic(int i1, boolean z1)
//   private static void playMusic(int i1, int i2)
//   private static void stopCurrentMusic()
//   private void exitScene(int i1)
//   private void loadScene(byte b1)
//   private static void resetWipe()
//   private void paintState(Graphics graphics)
//   private static void splitTextPages(String s1)
//   private static void prepareMessage()
//   public static Image getCachedImage(int i1)
//   public static void clearCachedImage(int i1)
//   public static boolean isKeyHeld(int i1)
//   createWidget(byte, int, boolean), randomInRange(int, int, int), wrapText(String, Font, int, char),
//   fillScreen(Graphics, int), removeCachedImage(Image), drawScrollingImage(Graphics, Image, int, int),
//   drawOutlinedString(Graphics, String, int, int), drawChar(Graphics, char, int, int, int),
//   drawImageRegion(Graphics, int, Image, int, int, int, int, int, int)
public final class GameCanvas extends Canvas implements Runnable, GameData {
    public static Main game;
    public static String[] labels;
    public static Sprite2 player;
    public static int[] entityXs;
    public static boolean debugMode;
    // 字体、字宽和行高
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    // 对话框状态
    public static String[] dialogLines;
    public static int dialogHeight;
    public static int dialogY;
    public static int dialogTimer;
    public static boolean dialogDimBg;
    public static Image dialogImage;
    public static boolean dialogAutoClose;

    public static byte loadingSpriteId;
    private byte previousScene;
    // 是否已执行场景切换
    public boolean entered;
    public int dragY;
    public int scrollX;
    public int columnCount;
    // 切换动画进行中
    public boolean fadeOut;
    // 是否播放切换动画
    public boolean animated;
    // 切换动画进度
    public int animProgress;
    // 切换动画步长
    public int animStep;
    public Sprite2 loadingWidget;
    public String[] loadingLines;

    // 描述信息框状态
    public static boolean messageActive;
    public static String messageTitle;
    public static int messageIconIndex;
    public static boolean canSave;

    // 消息图标对应的图片ID
    public static int[] iconIds;
    public static Image messageIcon;
    public static int animFrame;
    public static int iconPos;
    public static int iconTick;
    public static int animSteps;
    public static int animHeight;
    public static int iconStep;
    public static int slideMode;
    public static int animPos;
    public static boolean slideDone;
    public static int slideOffset;
    public static int titleX;
    public static final int titleBoxY;
    public static int titleBoxWidth;
    public static final int titleBoxHeight;
    public static final int panelHeight;
    public static final int panelY;

    public static int pageIndex;
    public static String[] messageParts;
    public static char[][] messageChars;
    public static String messageColors;
    public static int[] palette;
    public static final int charsPerLine;
    public static int pageStart;
    public static int charIndex;
    public static int charDelay;
    public static int charTick;
    public static boolean lastPage;
    public static final int titleY;
    public static final int bodyY;


    public static byte currentScene;
    public static byte nextScene;
    public static boolean paused;
    public static int sceneId;
    public static int introFrames;

    public static boolean backgrounded;

    public int enterFlags;
    public boolean dirty;
    public static int currentMusic;
    public static int musicMode;
    public int hitCount;
    public static int dragStartX;
    public static int sceneIndex;
    public static int tickCount;
    public static String[][] menuLabels;

    /*隐藏游戏主画面画布*/
    public final void hideNotify() {
        backgrounded = true;
        // The dirty flag makes resetKeys run only once across repeated hides until it is cleared.
        // Music is stopped on every hide.
        if (!dirty) {
            dirty = true;
            resetKeys();
        }
        stopMusic(currentMusic, false);
    }

    /*显示游戏主画面画布*/
    public final void showNotify() {
        backgrounded = false;
    }

    /**
     * 开始切换场景
     */
    public final void enterScene(byte scene, int flags) {
        resetKeys();
        this.enterFlags = flags;
        if ((flags & 8) != 0) {
            stopCurrentMusic();
        }
        introFrames = 0;
        nextScene = scene;
        // previousScene must be captured here, before currentScene changes, because updateScene
        // passes it to exitScene.
        previousScene = currentScene;
        animated = (flags & 1) != 0;
        initScene();
    }

    private void initScene() {
        this.entered = false;
        // 打开加载动画
        this.fadeOut = true;
        this.animProgress = 0;
        this.animStep = 1;
        if (this.animated) {
            this.loadingWidget = createWidget(loadingSpriteId, 0, false);
            this.loadingWidget.setAction(7, true);
            // The tip text is wrapped to 310 px, with '^' as the line break marker. This leaves a
            // margin, since lines are drawn from x = 5.
            this.loadingLines = wrapText(GameData.tipTexts[randomInRange(0, 0, GameData.tipTexts.length)], font, 310, '^');
            new Thread() {
                private final GameCanvas canvas;

                {
                    this.canvas = GameCanvas.this;
                }

                // This background loop drives the loading widget's x position (animProgress) and
                // repaints every 30 ms. It runs alongside updateScene, which reads the same fields
                // from the paint path.
                public final void run() {
                    while (this.canvas.animProgress != 336) {
                        this.canvas.animProgress += this.canvas.animStep;
                        if (this.canvas.entered) {
                            if (!this.canvas.animated) {
                                this.canvas.animProgress = 336;
                            } else {
                                // Once the new scene is loaded, the step jumps from 1 to the cap
                                // of 10 (1 + 10 = 11, clamped). This lets the widget finish its
                                // 336-pixel run in about 34 more frames.
                                this.canvas.animStep += 10;
                                if (this.canvas.animStep > 10) {
                                    this.canvas.animStep = 10;
                                }
                            }
                        }
                        // The clamp is needed because the loop only stops when animProgress equals
                        // 336 exactly. If a 10-pixel step overshot to, say, 340, the thread would
                        // never end.
                        if (this.canvas.animProgress > 336) {
                            this.canvas.animProgress = 336;
                        }
                        try {
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            Thread.sleep(30L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    private void clearWidget() {
        this.loadingWidget = null;
    }

    /**
     * 执行场景切换并在动画结束后收尾
     */
    private void updateScene() {
        // The entered flag makes exitScene and loadScene run only once per switch, even though
        // updateScene is called on every frame while fadeOut is set.
        if (!this.entered) {
            if ((this.enterFlags & 2) != 0) {
                exitScene(this.previousScene);
            }
            if ((this.enterFlags & 4) != 0) {
                loadScene(nextScene);
            }
            if (!this.animated) {
                this.animProgress = 334;
            }
            this.entered = true;
        }
        // This runs once loading has happened and the widget has reached 336, or at once when the
        // switch is not animated. Only then does currentScene take the new value.
        if (this.entered && this.animProgress >= 336 || !this.animated) {
            // 关闭加载动画
            this.fadeOut = false;
            resetKeys();
            currentScene = nextScene;
            this.animProgress = 336;
            // Setting the progress to exactly 336 keeps the loading thread's loop condition, which
            // tests for equality, satisfied once the switch is done.
            resetWipe();
            clearWidget();
            if ((this.enterFlags & 16) != 0) {
                playMusic(currentMusic, musicMode);
            }
        }
    }

    /**
     * 绘制切换动画
     */
    private void drawLoading(Graphics graphics) {
        if (!this.animated) {
            return;
        }
        fillScreen(graphics, 0);
        this.loadingWidget.draw(graphics, this.animProgress, 190, false, false, false);
        this.loadingWidget.nextFrame();
        for (int i = 0; i < this.loadingLines.length; i++) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(this.loadingLines[i], 5, 20 + i * lineHeight, 0);
        }
    }

    private static void showDialog(String text, boolean dimBg, boolean autoClose, Image image) {
        dialogLines = wrapText(text, font, 320, '^');
        dialogHeight = dialogLines.length * lineHeight;
        if (nextScene != 6 && nextScene != 5) {
            dialogY = 240;
        } else {
            dialogY = 240;
        }
        dialogTimer = 0;
        dialogDimBg = dimBg;
        dialogImage = image;
        dialogAutoClose = autoClose;
    }

    private static void scrollDialog() {
        // 对话框滚动
        if (currentScene == 6 || currentScene == 5) {
            // While key 260 is held, the text moves back down 8 px per frame, but only while
            // dialogY is below 40.
            if (isKeyHeld(260)) {
                if (dialogY < 40) {
                    dialogY += 8;
                }
                return;
            }
            if (isKeyHeld(2056)) {
                dialogY -= 8;
                // dialogY + dialogHeight < 0 means the whole text has scrolled off the top, so it
                // restarts from the bottom edge at 240.
                if (dialogY + dialogHeight + 240 < 240) {
                    dialogY = 240;
                }
                return;
            }
            if (dialogY + dialogHeight + 240 < 240) {
                dialogY = 240;
                return;
            }
            dialogY -= 4;
            return;
        }
        // The bottom edge is measured before the 2-pixel move. Once the text has fully risen above
        // 240, the move is undone and the text holds in place.
        int i = dialogY + dialogHeight;
        dialogY -= 2;
        if (i < 240) {
            dialogY += 2;
            // Auto-close fires on the 42nd call at rest, when the timer value 41 passes the > 40
            // test.
            if (dialogAutoClose && dialogTimer++ > 40) {
                closeDialog();
            }
        }
    }

    private static void closeDialog() {
        dialogLines = null;
        removeCachedImage(dialogImage);
        dialogImage = null;
    }

    private static void drawDialog(Graphics graphics) {
        if (dialogDimBg) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 320, 240);
        }
        if (dialogImage != null) {
            graphics.drawImage(dialogImage, 160, 120, 3);
        }
        // dialogLines must be non-null here; closeDialog clears it.
        for (int i = 0; i < dialogLines.length; i++) {
            graphics.setColor(0);
            graphics.drawString(dialogLines[i], 160, i * lineHeight + dialogY, 17);
        }
    }

    // 显示描述信息框与调出动画状态初始化
    public static void showMessage(String text, String params, int iconIndex) {
        // iconIds is indexed from iconIndex - 1, so 0 means no icon. In that case messageIcon
        // keeps whatever value it already had.
        if (iconIndex != 0) {
            messageIcon = getCachedImage(iconIds[iconIndex - 1]);
        }
        if (player != null && player.getAction() >= 4) {
            player.setAction(player.getAction() - 4, true);
        }
        slideOffset = 0;
        slideMode = randomInRange(0, 1, 2);
        slideDone = false;
        if (messageIcon != null) {
            animFrame = 1;
            animHeight = 6;
            // The icon is stepped in 6-pixel bands, so a 60-pixel-high icon gives 10 steps.
            animSteps = messageIcon.getHeight() / 6;
            animPos = 0;
            iconPos = 0;
            iconTick = 0;
            iconStep = 1;
        }

        messageActive = true;
        canSave = false;
        messageTitle = text;
        messageIconIndex = iconIndex;
        titleBoxWidth = charWidth * text.length() + 20;
        // This centers the title inside a box that starts at x = 5. For example, with charWidth
        // 12, 4 characters and a string width of 48, the box is 68 wide and titleX is 5 + 10 = 15.
        titleX = 5 + (titleBoxWidth - font.stringWidth(text)) / 2;
        messageParts = new String[4];
        messageChars = new char[2][];
        pageIndex = 0;
        pageStart = 0;
        lastPage = false;
        splitTextPages(params);
        prepareMessage();

        // messageParts is newly allocated just above, so splitTextPages must fill index 2 with a
        // non-null string. If it is empty, palette keeps its previous contents.
        if (!messageParts[2].equals("")) {
            palette = new int[messageParts[2].length() / 8];
            for (int j = 0; j < palette.length; j++) {
                // Each 8-character group makes one palette entry: its first two characters are
                // skipped, and the last six are parsed as hex. A 16-character string gives 2
                // entries.
                palette[j] = Integer.parseInt(messageParts[2].substring(j * 8 + 2, (j + 1) * 8), 16);
            }
        }
        resetKeys();
    }

    private static void closeMessage() {
        messageActive = false;
        canSave = true;
        messageTitle = null;
        messageIcon = null;
        // This releases the same cached image showMessage fetched. It must run before
        // messageIconIndex is overwritten by the next message.
        if (messageIconIndex != 0) {
            clearCachedImage(iconIds[messageIconIndex - 1]);
        }
        messageParts = null;
        messageChars = (char[][]) null;
        messageColors = null;
    }

    /*---绘图函数-----*/

    // 填充矩形：不透明色直接填充，半透明色用 drawRGB 绘制
    public static final void fillAlphaRect(Graphics graphics, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) {
            return;
        }

        if ((color & 0xFF000000) == 0xFF000000) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
            return;
        }
        // A fully transparent color (alpha 0) draws nothing. Any partial alpha is blended by
        // drawRGB with processAlpha set to true.
        if ((color & 0xFF000000) != 0) {
            int[] buffer = new int[w * h];
            buffer[0] = color;
            int i2;
            // Each pass copies the already-filled prefix onto the next stretch, so the filled
            // length doubles each time. With w*h = 10, the copies are 1, 2, 4 and then 2 pixels.
            for (int i = 1; i < buffer.length; i += i2) {
                i2 = i;
                if (i + i2 > buffer.length) {
                    i2 = buffer.length - i;
                }
                System.arraycopy(buffer, 0, buffer, i, i2);
            }
            graphics.drawRGB(buffer, 0, w, x, y, w, h, true);
        }
    }

    // 带四角装饰的三线边框
    public static void drawFrame(Graphics graphics, Image image, int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
        if (borderColor != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
            graphics.setColor(0x171402);
            graphics.drawRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (image != null) {
            // Each corner uses the image's top-left quarter. The right and bottom corners are
            // offset by half the image size so they end at the frame edge, with the bottom ones
            // shifted down 1 px.
            drawImageRegion(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 1, image, (x + w) - (image.getWidth() / 2), y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 2, image, x, ((y + h) + 1) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 3, image, (x + w) - (image.getWidth() / 2), ((y + h) + 1) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    // 带四角装饰的双线边框
    private static void drawThinFrame(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5, int i6) {
        graphics.setColor(i5);
        graphics.fillRect(i, i2, i3, i4);
        if (i6 != -1) {
            graphics.setColor(0);
            graphics.drawRect(i, i2, i3 - 1, i4 - 1);
            graphics.setColor(i6);
            graphics.drawRect(i + 1, i2 + 1, i3 - 3, i4 - 3);
        }
        drawImageRegion(graphics, 0, image, i, i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawImageRegion(graphics, 1, image, (i + i3) - (image.getWidth() / 2), i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawImageRegion(graphics, 2, image, i, (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        drawImageRegion(graphics, 3, image, (i + i3) - (image.getWidth() / 2), (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
    }

    // 带花边和角饰的面板
    public static void drawPanel(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6, int offset) {
        graphics.setColor(i5);
        graphics.fillRect(i, i2, i3, i4);
        graphics.setColor(0xDEDAC3);
        graphics.fillRect(i + 6, i2 + 6, i3 - 12, i4 - 12);
        if (i6 != -1) {
            graphics.setColor(i6);
            graphics.drawRect(i, i2, i3 - 1, i4 - 1);
        }
        int i9 = 6;
        // The number of middle border tiles grows with panel width: 6 up to 126, 10 up to 176, 15
        // up to 240, and 25 beyond that.
        if (i3 > 126) {
            i9 = 10;
            if (i3 > 176) {
                i9 = 15;
                if (i3 > 240) {
                    i9 = 25;
                }
            }
        }
        drawBottomBorder(graphics, getCachedImage(87), getCachedImage(111), i + 4, (i2 + i4) - 7 - 2, i9);
        drawTopBorder(graphics, getCachedImage(87), getCachedImage(111), i + 4, i2 + 2, i9);
        fillRect(graphics, i + 4, i2 + 5, 2, i4 - 10, 0x543B1D);
        fillRect(graphics, (i + i3) - 7, i2 + 5, 2, i4 - 10, 0x543B1D);
        drawImageRegion(graphics, 0, getCachedImage(53), i + 1, i2 + 2, 0, 0, 7, 7);
        drawImageRegion(graphics, 1, getCachedImage(53), (i - 2) + i3 - 7, i2 + 2, 0, 0, 7, 7);
        drawImageRegion(graphics, 2, getCachedImage(53), i + 1, (i2 - 2) + i4 - 7, 0, 0, 7, 7);
        drawImageRegion(graphics, 3, getCachedImage(53), (i - 2) + i3 - 7, (i2 - 2) + i4 - 7, 0, 0, 7, 7);
    }

    private static void fillRect(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        graphics.setColor(i5);
        graphics.fillRect(i, i2, i3, i4);
    }

    /**
     * The border is a left cap, then i3 middle tiles, then a closing cap placed right after the
     * last tile. The whole run starts 5 px right of i.
     */
    private static void drawBottomBorder(Graphics graphics, Image image, Image image2, int i, int i2, int i3) {
        int x = i + 5;
        drawImageRegion(graphics, 0, image, x, i2, 0, 0, image.getWidth(), image.getHeight());
        for (int i6 = 0; i6 < i3; i6++) {
            drawImageRegion(graphics, 0, image2, x + image.getWidth() + (i6 * image2.getWidth()), i2, 0, 0, image2.getWidth(), image2.getHeight());
        }
        drawImageRegion(graphics, 0, image, x + image.getWidth() + (i3 * image2.getWidth()), i2, 2, 0, image.getWidth(), image.getHeight());
    }

    private static void drawTopBorder(Graphics graphics, Image image, Image image2, int i, int i2, int i3) {
        int x = i + 5;
        drawImageRegion(graphics, 0, image, x, i2, 1, 0, image.getWidth(), image.getHeight());
        for (int i6 = 0; i6 < i3; i6++) {
            drawImageRegion(graphics, 0, image2, x + image.getWidth() + (i6 * image2.getWidth()), i2, 3, 0, image2.getWidth(), image2.getHeight());
        }
        drawImageRegion(graphics, 0, image, x + image.getWidth() + (i3 * image2.getWidth()), i2, 3, 0, image.getWidth(), image.getHeight());
    }

    public static void drawBox(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5, int i6) {
        graphics.setColor(i5);
        graphics.fillRect(i + 1, i2 + 1, i3 - 1, i4 - 1);
        if (i6 != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(i + 1, i2 + 1, i3 - 2, i4 - 2);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(i + 2, i2 + 2, i3 - 4, i4 - 4);
            graphics.setColor(0x171402);
            graphics.drawRect(i + 3, i2 + 3, i3 - 6, i4 - 6);
        }
        if (image != null) {
            drawImageRegion(graphics, 0, image, i, i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 1, image, (i + i3) - (image.getWidth() / 2), i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 2, image, i, (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 3, image, (i + i3) - (image.getWidth() / 2), (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    private static void drawButton(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5, int i6) {
        graphics.setColor(i5);
        graphics.fillRect(i, i2, i3, i4);
        if (i6 != -1) {
            graphics.setColor(0x171402);
            graphics.drawRect(i, i2, i3, i4);
            graphics.setColor(0xC4BEAD);
            graphics.drawRect(i + 1, i2 + 1, i3 - 2, i4 - 2);
            graphics.setColor(0x171402);
            graphics.drawRect(i + 2, i2 + 2, i3 - 4, i4 - 4);
        }
        if (image != null) {
            drawImageRegion(graphics, 0, image, i, i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 1, image, (i + i3) - (image.getWidth() / 2), i2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 2, image, i, (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
            drawImageRegion(graphics, 3, image, (i + i3) - (image.getWidth() / 2), (i2 + i4) - (image.getHeight() / 2), 0, 0, image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    private static void drawMessage(Graphics graphics, boolean slideIn) {
        if (!messageActive) {
            return;
        }
        if (slideIn) {
            if (slideMode == 0) {
                // In mode 0 the panel widens 40 px per frame, so 320 px takes 8 frames. In mode 1
                // it grows upward from the bottom edge by 10 px per frame until it reaches
                // panelHeight.
                fillAlphaRect(graphics, 0, panelY, slideOffset, panelHeight, 0x500C5AFA);
                if (slideOffset < 320) {
                    slideOffset += 40;
                } else if (slideOffset >= 320) {
                    slideDone = true;
                }
            } else if (slideMode == 1) {
                fillAlphaRect(graphics, 0, 240 - slideOffset, 320, slideOffset, 0x500C5AFA);
                if (slideOffset < panelHeight) {
                    slideOffset += 10;
                } else if (slideOffset >= panelHeight) {
                    slideDone = true;
                }
            }
            if (slideDone) {
                if (messageIconIndex != 0) {
                    drawScrollingImage(graphics, messageIcon, 320 - messageIcon.getWidth(), (panelY - messageIcon.getHeight()) + 5);
                }
                drawOutlinedString(graphics, messageTitle, titleX, titleY);
                // Characters wrap by index: character i goes in column i % charsPerLine and row i
                // / charsPerLine.
                for (int i = 0; i < charIndex; i++) {
                    // A '&' in row 0 marks a colored character. The glyph comes from row 1, and
                    // its palette index is the single digit at the same position in messageColors,
                    // so only indices 0–9 can be chosen.
                    if (messageChars[0][i] == '&') {
                        drawChar(graphics, messageChars[1][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, palette[Integer.parseInt(messageColors.substring(i, i + 1))]);
                    } else {
                        drawChar(graphics, messageChars[0][i], 10 + ((i % charsPerLine) * charWidth), bodyY + ((i / charsPerLine) * lineHeight) + 2, 0xFFFFFF);
                    }
                }
                // With charDelay d, one more character is revealed every d + 2 calls. For example,
                // d = 0 reveals one every second frame.
                if (charTick++ > charDelay && charIndex < messageChars[0].length) {
                    charIndex++;
                    charTick = 0;
                }
            }
            return;
        }
        if (messageIconIndex != 0) {
            drawScrollingImage(graphics, messageIcon, 320 - messageIcon.getWidth(), (panelY - messageIcon.getHeight()) + 5);
        }
        drawButton(graphics, null, 0, panelY, 320, panelHeight, 0xDFDAC4, 0xFEFF80);
        // A title of "提示" is shown without the title box.
        if (!messageTitle.equals("提示")) {
            drawBox(graphics, getCachedImage(29), 5, titleBoxY, titleBoxWidth, titleBoxHeight, 0xA39F87, 0xFEFF80);
            drawOutlinedString(graphics, messageTitle, titleX, titleY + 2);
        }
        for (int i2 = 0; i2 < charIndex; i2++) {
            if (messageChars[0][i2] == '&') {
                drawChar(graphics, messageChars[1][i2], 10 + ((i2 % charsPerLine) * charWidth), bodyY + ((i2 / charsPerLine) * lineHeight) + 2, palette[Integer.parseInt(messageColors.substring(i2, i2 + 1))]);
            } else {
                drawChar(graphics, messageChars[0][i2], 10 + ((i2 % charsPerLine) * charWidth), bodyY + ((i2 / charsPerLine) * lineHeight) + 2, 0);
            }
        }
        if (charTick++ > charDelay && charIndex < messageChars[0].length) {
            charIndex++;
            charTick = 0;
        }
    }

    /* 主绘制 */
    private void paintBody(Graphics graphics) {
        paintState(graphics);
    }

    /**
     * i2 selects the relation to test between i and i3. An unknown code yields false.
     */
    private static boolean compare(int i, int i2, int i3) {
        switch (i2) {
            case 0:
                return i < i3;
            case 1:
                return i <= i3;
            case 2:
                return i > i3;
            case 3:
                return i >= i3;
            case 4:
                return i == i3;
            case 5:
                return i != i3;
            default:
                return false;
        }
    }

    /**
     * i2 selects the operation applied to i with operand i3. An unknown code leaves i unchanged.
     */
    private static short compute(int i, int i2, int i3) {
        switch (i2) {
            case 0:
                i = i3;
                break;
            case 1:
                i += i3;
                break;
            case 2:
                i -= i3;
                break;
            case 3:
                i *= i3;
                break;
            case 4:
                i /= i3;
                break;
            case 5:
                i %= i3;
                break;
            case 6:
                i += i3;
                break;
            case 7:
                i = Math.abs(i3);
                break;
            case 8:
                i &= i3;
                break;
            case 9:
                i |= i3;
                break;
            case 10:
                i ^= i3;
                break;
            case 11:
                i = ~i3;
                break;
            case 12:
                i <<= i3;
                break;
            case 13:
                i >>= i3;
                break;
        }
        // Only results above 32767 throw. Lower values are narrowed by the short cast, and codes 4
        // and 5 throw ArithmeticException when i3 is 0.
        if (i > 32767) {
            throw new NumberFormatException("数据溢出");
        }
        return (short) i;
    }
}
