import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts oj once per JVM in MicroEmulator's headless runtime, which paints the current screen as
 * the phone would, and plays it with keys. Frames are shortened from 150 ms to speed the tests up.
 */
public class Play {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static MainCanvas game;
    public static MenuScreen startMenu;

    public static synchronized void start() {
        if (game != null) return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "128", "oj"});
        until(() -> oj.instance != null && oj.instance.started);
        game = oj.instance.gameState;
        startMenu = (MenuScreen) current();
        MainCanvas.frameDelay = 40;
    }

    public static Displayable current() {
        return Display.getDisplay(oj.instance).getCurrent();
    }

    public static void show(Displayable screen) {
        Display.getDisplay(oj.instance).setCurrent(screen);
        until(() -> current() == screen);
    }

    /** Keys reach a menu at once; the game acts on a key in its next frame, so wait until it has. */
    public static void key(int... codes) {
        for (int code : codes) {
            if (current() instanceof MenuScreen) {
                MenuScreen menu = (MenuScreen) current();
                menu.keyPressed(code);
                menu.serviceRepaints();
                continue;
            }
            // Through the emulator's event queue, which also runs paint, as the phone's keys go.
            until(() -> MainCanvas.prevKey == Canvas.KEY_NUM0 && MainCanvas.lastKey == Canvas.KEY_NUM0);
            DisplayAccess display = MIDletBridge.getMIDletAccess(oj.instance).getDisplayAccess();
            display.keyPressed(code);
            display.keyReleased(code);
            until(() -> MainCanvas.prevKey == code || current() != game);
            until(() -> MainCanvas.lastKey == Canvas.KEY_NUM0 || current() != game);
        }
    }

    public static void repeat(int code, int times) {
        for (int i = 0; i < times; i++) key(code);
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** 开始游戏 on the start menu, the title page closed, and caption 251 played to its end. */
    public static void newGame() {
        start();
        show(startMenu);
        if (MenuScreen.overlayImage != null) key(DOWN);
        startMenu.selectedIndex = 0;
        key(53, RIGHT_SOFT);
        until(() -> current() == game);
        idle();
    }

    public static void idle() {
        until(() -> !game.hasVisibleObject());
    }

    public static byte[] top() {
        return (byte[]) game.objectList.lastElement();
    }

    /** From the start of area 0, along the street (row 6) to column col. */
    public static void street(int col) {
        repeat(RIGHT, 2 * (col - 1));
    }

    /** From the start of area 0: opens the chest, then goes through the door into area 1. */
    public static void chestThenArea1() {
        street(5);
        key(UP, UP, 53, DOWN);
        repeat(RIGHT, 8);
        key(DOWN);
        until(() -> game.areaId == 1);
        idle();
    }

    /** From the start of area 0 through the door into area 1, then down into the enemy there. */
    public static void meetTheBoss() {
        street(9);
        key(DOWN);
        until(() -> game.areaId == 1);
        idle();
        repeat(RIGHT, 4);
        repeat(DOWN, 3);
    }

    public static boolean hidden(int id, int area) {
        for (int i = 0; i < MainCanvas.hiddenCount; i++) if (game.hiddenIds[i] == id + area * 256) return true;
        return false;
    }
}
