import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出程序 ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Play.start();
        Play.key(Play.DOWN);
        assertNotNull(MIDletBridge.getMIDletContext(oj.instance));
        Play.key(Play.UP);
        // Pressed straight on the menu: once the MIDlet has ended, its screen is never painted again.
        Play.startMenu.keyPressed(53);
        assertNull(MIDletBridge.getMIDletContext(oj.instance));
    }
}
