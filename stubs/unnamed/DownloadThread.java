package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class DownloadThread extends Thread {
    public void start() {}
    public DownloadThread(String url) {}
}
