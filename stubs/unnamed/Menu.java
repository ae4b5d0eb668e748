package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing SDK (not served by any registry). The real SDK showed a
 * fee offer, sent the SMS and then reported the outcome to GameCanvas.handleEvent(this). This
 * stand-in sends nothing and shows nothing: every request is answered at once as NOT BOUGHT
 * (kind 4) with the product id in choice, so handleEvent takes the game's own "cancelled" path
 * and no goods are granted.
 *
 * <p>The answer is given inside start(), on the caller's thread. Every caller is the game thread
 * (script runner, super shop, bag, message box, battle revive), the thread handleEvent's changes
 * belong to, and no caller waits for a later answer, so the game never stays in a waiting state.
 */
public class Menu {
    /**
     * The kind every request is answered with: 4 = not bought. 3 (bought, with the "购买成功"
     * message) and 5 (bought, silent) grant goods; nothing in the game sets them, only a test may.
     */
    public static int answerKind = 4;

    /** Outcome read by handleEvent: 4 not bought, 3 or 5 bought. */
    public int kind;
    /** Product (fee) id of the outcome, 1 to 9. */
    public int choice;

    public Menu(MIDlet midlet, Canvas canvas, String channel, int width, int height) {
    }

    /**
     * Takes a fee request (product id, offer text, number of SMS, ...). Returns true: the caller
     * goes on and calls start(this).
     */
    public boolean load(int feeId, String feeText, int smsCount, int a3, boolean a4, boolean a5, int a6) {
        choice = feeId;
        return true;
    }

    /** Answers the request taken by load. */
    public void start(Menu self) {
        self.kind = answerKind;
        GameCanvas.handleEvent(self);
    }
}
