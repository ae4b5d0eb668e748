/*
 * Thread whose run ends the application by calling notifyDestroyed on GameCanvas.game, cast to
 * MIDlet.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class ExitThread extends Thread
{
  public final void run()
  {
    ((MIDlet)GameCanvas.game).notifyDestroyed();
  }
}
