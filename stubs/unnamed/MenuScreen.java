package unnamed;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import java.io.*;

public class MenuScreen {
    public static void setDescriptions(String[] texts) {}
    public static void setLinks(String[] urls) {}
    public static void setImages(Image[] images) {}
    public static void setImagePaths(String[] paths) {}
    public static int selectedIndex;
    public MenuScreen(Display display, Canvas back, int width, int height, int scene, boolean paintBg, boolean progress, Object listener) {}
}
