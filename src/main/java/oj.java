/*
 * MIDlet entry point: startApp reads the packed resource file into static byte tables once. It
 * then shows a MenuScreen with splash overlays while it builds the shared MainCanvas and copies
 * its first four texts, and finally clears loading so the menu accepts keys. loadResources fills
 * config with every config block and data with the entries chosen by a bit mask. loadImage decodes
 * a data entry and frees most entries afterwards, and loadPatchedImage first writes palette bytes
 * from a config block into an entry.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class oj extends MIDlet {
    public static oj instance = null;
    public static byte[][] data;
    public static byte[][] config;
    public static String titleText;
    public static String helpText;
    public static String companyInfo;
    public static Image blankImage;
    public static Image images[] = new Image[12];
    public MainCanvas gameState;
    public boolean started;
    /**
     * True until startApp finishes; MenuScreen ignores keys in the meantime.
     */
    public static boolean loading = true;

    public oj() {
        oj.instance = this;
    }

    public void startApp() {
        // Runs only once; a later call, such as on resume after a pause, returns here.
        if (this.started) return;
        if (data != null) return;
        // The mask 268435455 has its low 28 bits set, requesting 28 data entries from the first
        // one.
        loadResources(0, 268435455);
        loading = true;
        long startTime = System.currentTimeMillis();
        MainCanvas.display = Display.getDisplay(this);
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.refreshMenuLabels();
        MenuScreen.overlayImage = loadImage(0);
        Display.getDisplay(this).setCurrent(menuScreen);
        this.gameState = new MainCanvas();
        this.gameState.areaId = 240;
        this.gameState.loadTexts();
        // The second splash replaces the first once the texts are loaded; it stays until a key
        // press in MenuScreen clears it.
        MenuScreen.overlayImage = loadImage(1);
        // Texts are copied out before any menu text page overwrites MainCanvas.texts[0].
        titleText = MainCanvas.texts[0];
        helpText = MainCanvas.texts[1];
        companyInfo = MainCanvas.texts[2];
        MenuScreen.infoText = MainCanvas.texts[3];
        System.gc();
        // Keep the splash screen visible for at least two seconds
        while (System.currentTimeMillis() - startTime < 2000L) ;
        menuScreen.repaint();
        MainCanvas.loadTileImages();
        MainCanvas.iconSheet = loadPatchedImage(4, 29);
        MainCanvas.altIcon = loadPatchedImage(5, 28);
        loading = false;
        System.gc();
        this.started = true;
    }

    public final void showMenuFromGame() {
        MainCanvas.commandCount = 4;
        // A new menu has no gameCanvas, so it shows the no-game labels; the save code is shown on
        // top with no return screen, so closing it leaves the list.
        MenuScreen menuScreen = new MenuScreen();
        menuScreen.refreshMenuLabels();
        Display.getDisplay(this).setCurrent(menuScreen);
        menuScreen.showText(MainCanvas.saveCode(), null);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean bool) {
    }

    public static final Image loadImage(int id) {
        // data[id] must still be present, so entries freed here cannot be decoded a second time.
        Image image = Image.createImage(data[id], 0, data[id].length);
        // Images 2 and 3 and those from 7 on stay cached for reuse
        if (id < 7 && id != 3 && id != 2) data[id] = null;
        return image;
    }

    public static final Image loadPatchedImage(int id, int index) {
        // Writes the PNG "PLTE" chunk tag and copies the palette data stored in the config block
        int offset = config[index][0] * 256 + config[index][1];
        data[id][offset - 4] = 80;
        data[id][offset - 3] = 76;
        data[id][offset - 2] = 84;
        data[id][offset - 1] = 69;
        for (int i = 2; i < config[index].length; i++) data[id][offset - 2 + i] = config[index][i];
        return loadImage(id);
    }

    public static final void loadResources(int offset, int mask) {
        try {
            oj.blankImage = Image.createImage(1, 1);
            // The file starts with three ignored bytes, then the entry count and config count,
            // then a big-endian 16-bit size for each entry.
            DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/ojp"));
            inputStream.read();
            inputStream.read();
            inputStream.read();
            int resourceCount = inputStream.read();
            int configCount = inputStream.read();
            // data is allocated only once, so later calls add entries to the same table, while
            // config is rebuilt on each call.
            if (null == data) data = new byte[resourceCount - configCount][];
            config = new byte[configCount][];
            // Size table first; each bit of mask selects one data entry to load
            short[] sizes = new short[resourceCount];
            int index = 1;
            for (int i = 0; i < resourceCount; i++) {
                sizes[i] = (short) (inputStream.read() * 256 + inputStream.read());
                if (i < configCount) config[i] = new byte[sizes[i]];
                // Entries from offset on map to data index i minus configCount and take successive
                // mask bits; with offset 0 and 3 config blocks, entry 3 fills data[0] for bit 1
                // and entry 4 fills data[1] for bit 2.
                if (i >= offset + configCount) {
                    if ((index & mask) > 0) data[i - configCount] = new byte[sizes[i]];
                    index <<= 1;
                }
            }
            index = 1;
            // Each entry is preceded by one ignored byte; the loop ends once every requested bit
            // has been cleared.
            for (int i = 0; i < resourceCount && mask > 0; i++) {
                inputStream.read();
                if (i >= offset + configCount) {
                    if ((index & mask) > 0) {
                        inputStream.readFully(data[i - configCount]);
                        mask &= ~index;
                    } else inputStream.skipBytes(sizes[i]);
                    index <<= 1;
                } else if (i < configCount) inputStream.readFully(config[i]); else inputStream.skipBytes(sizes[i]);
            }
            inputStream.close();
            System.gc();
        } catch (Exception exception) { }
    }
}
