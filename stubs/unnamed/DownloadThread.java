package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Stand-in for the "more games" portal's download helper (vendor code not served by any
 * registry): hands a game's download link to the phone with MIDlet.platformRequest, on its own
 * thread so the key handler that started it does not wait. When the phone cannot handle the link,
 * nothing happens and the portal stays open.
 */
public class DownloadThread extends Thread {
    private final String url;

    public DownloadThread(String url) {
        this.url = url;
    }

    public void run() {
        try {
            GameCanvas.game.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            // no handler for the link
        }
    }
}
