/*
 * Word-wraps a string into lines that fit a fixed viewport, then scrolls and paints them one line
 * height at a time. Call layout before scroll or paint, because it sets the font, measures and
 * resets the scroll state. scrollPos counts the content bottom that is currently visible, from
 * viewHeight up to totalHeight. textY moves the opposite way, so the first drawn line follows from
 * how far textY has moved. The static atEnd flag is shared by every instance; paint sets it and
 * clear resets it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextBox
{
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;
  private int color;
  private Font font;
  private int charWidth;
  private int lineHeight;
  public int textX;
  public int textY;
  public int lineCountTotal;
  public String[] lines = null;
  public int maxWidth;
  public static boolean atEnd = false;
  public boolean showScrollbar;
  public int scrollPos;
  public int scrollStep;
  public int thumbHeight;
  public int totalHeight;
  public boolean scrollable;

  public final void clear()
  {
    atEnd = false;
    try
    {
      if (lines != null) {
        for (int i = 0; i < lines.length; i++)
        {
          lines[i] = null;
        }
        lines = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      System.gc();
    }
  }

  /**
   * Wrap width is rounded down to a whole number of wide characters, and half the remainder
   * becomes a left margin. Example: width 100 with scrollbar and charWidth 12 gives 95 % 12 = 11,
   * so maxWidth is 84 and textX is x + 5. totalHeight is one spare line more than the text. It is
   * always positive, because lineHeight is at least 2, so the divisions below never divide by
   * zero.
   */
  public final int layout(int x, int y, int width, int height, Font f, String text, int color, boolean scrollable, boolean showScrollbar)
  {
    clear();
    viewX = x;
    viewY = y;
    viewWidth = width;
    viewHeight = height;
    font = f;
    this.color = color;
    textY = (y + 4);
    this.scrollable = scrollable;
    this.showScrollbar = showScrollbar;
    charWidth = f.charWidth('\u5a9b');
    lineHeight = (f.getHeight() + 2);
    scrollStep = lineHeight;
    if (showScrollbar) {
      maxWidth = (width - 5 - (width - 5) % charWidth);
      textX = (x + ((width - 5) % charWidth >> 1));
    } else {
      maxWidth = (width - width % charWidth);
      textX = (x + (width % charWidth >> 1));
    }
    lineCountTotal = 0;
    totalHeight = 0;
    lines = splitLines(text, -1);
    lineCountTotal += lines.length;
    totalHeight += lineHeight * lines.length + lineHeight;
    thumbHeight = (height * height / totalHeight);
    scrollPos = height;
    return totalHeight;
  }

  /**
   * A '\r' ends a line and also skips the character after it (the loop's i++ plus the extra step).
   * A line also breaks early when adding the next character would pass maxWidth. maxLines of -1
   * never matches lineCount, so all text is split. Empty text gives an empty array.
   */
  private String[] splitLines(String text, int maxLines)
  {
    int length = text.length();
    StringBuffer line = new StringBuffer();
    int lineCount = 0;
    Vector lineList = new Vector();
    for (int i = 0; i < length; i++) {
      char c;
      if ((c = text.charAt(i)) == '\r') {
        lineList.addElement(line.toString());
        line.delete(0, line.capacity());
        lineCount++;
        i++;
      } else {
        line.append(c);
        if (i == length - 1) {
          lineList.addElement(line.toString());
          line.delete(0, line.capacity());
          lineCount++;
        } else if (text.charAt(i + 1) != '\r') {
          if (font.stringWidth(line.toString()) + font.charWidth(text.charAt(i + 1)) > maxWidth) {
            lineList.addElement(line.toString());
            line.delete(0, line.capacity());
            lineCount++;
          }
        } else {
          lineList.addElement(line.toString());
          line.delete(0, line.capacity());
          lineCount++;
          i += 2;
        }
      }

      if (lineCount == maxLines) {
        break;
      }
    }
    String[] result = new String[lineCount];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String)lineList.elementAt(i));
    }
    lineList.removeAllElements();
    line.delete(0, line.length());
    System.gc();
    return result;
  }

  /**
   * Each DOWN step lowers textY by one lineHeight, so this counts the steps. Example: two steps
   * give textY = viewY + 4 - 2·lineHeight, which returns 2.
   */
  private int getFirstLine() {
    return -(textY - viewY - 4) / lineHeight;
  }

  private int getVisibleLineCount() {
    return viewHeight / lineHeight;
  }

  /**
   * Movement stops at the range ends viewHeight and totalHeight. Other key codes are ignored.
   */
  public final void scroll(int direction)
  {
    switch (direction)
    {
    case Canvas.UP:
      if (scrollPos > viewHeight) {
        scrollPos -= scrollStep;
        textY += scrollStep;
      }
      break;
    case Canvas.DOWN:
      if (scrollPos < totalHeight) {
        scrollPos += scrollStep;
        textY -= scrollStep;
      }
      break;
    }
  }

  public final void paint(Graphics g)
  {
    g.setFont(font);
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    if (scrollable) {
      if (showScrollbar) {
        g.setColor(7838141);

        g.fillRect(viewX + viewWidth - 4, viewY, 4, viewHeight);

        g.setColor(16743936);

        // Scales the visible bottom to the track, and the thumb hangs above that point. Example:
        // scrollPos 120, viewHeight 120 and totalHeight 240 put the thumb's bottom at 60.
        int thumbBottom = scrollPos * viewHeight / totalHeight;
        g.fillRect(viewX + viewWidth - 4, viewY + thumbBottom - thumbHeight, 4, thumbHeight);
      }

      g.setColor(color);
      int i = getFirstLine();
      // The loop stops before end, so at most getVisibleLineCount() - 1 lines are drawn.
      int end = i + getVisibleLineCount() - 1;
      for (; (i < end) && (i < lines.length); i++) {
        g.drawString(lines[i], textX, textY + lineHeight * i, Graphics.TOP | Graphics.LEFT);
      }
    }

    // atEnd is static, so this marks every instance until one of them calls clear.
    if (scrollPos >= totalHeight)
      atEnd = true;
  }


}
