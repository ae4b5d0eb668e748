package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class Evaluator {
    public long evaluate(String formula) {return 0;}
    public Evaluator(Object target, int mode) {}
}
