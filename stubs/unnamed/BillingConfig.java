package unnamed;

/**
 * Stand-in for the SMS billing SDK's configuration (not served by any registry): the fee mode of
 * the story paywall, from the MIDlet property FeeMode as the script runner reads it. Mode 0 asks
 * for two SMS of 2 yuan, mode 1 for one SMS of 4 yuan. Every other value, or none, gives 0, so no
 * value switches the paywall off.
 */
public class BillingConfig {
    public static int getFeeMode() {
        try {
            if (Integer.parseInt(GameCanvas.game.getAppProperty("FeeMode")) == 1) {
                return 1;
            }
        } catch (NumberFormatException e) {
            // missing or not a number: mode 0
        }
        return 0;
    }
}
