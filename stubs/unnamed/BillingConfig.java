package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class BillingConfig {
    public static int getFeeMode() {return 0;}
}
