import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Walking on the map of area 0, the view and the minimap. */
public class WalkTest {
    @Before
    public void newGame() {
        Play.newGame();
    }

    @Test
    public void directionKeysMoveThePlayerTheViewFollowsAndTheMinimapHidesAndShows() {
        Play.repeat(Play.RIGHT, 8);
        assertEquals(80, MainCanvas.playerX);
        assertEquals(2, MainCanvas.facing);
        assertEquals(4, MainCanvas.viewX);
        Play.key(Play.DOWN);
        assertEquals(88, MainCanvas.playerY);
        assertEquals(0, MainCanvas.facing);
        Play.key(55);
        assertFalse(Play.game.showMap);
        Play.key(57);
        assertTrue(Play.game.showMap);
    }

    @Test
    public void aBlockedStepNeverEntersTheTileAndSlidesAlongItsEdge() {
        // Up at column 1 reaches the pond's edge, then the pond blocks and he slides right along it.
        Play.repeat(Play.UP, 7);
        assertEquals(16, MainCanvas.playerX);
        assertEquals(24, MainCanvas.playerY);
        Play.key(Play.UP);
        assertEquals(24, MainCanvas.playerX);
        assertEquals(24, MainCanvas.playerY);
        assertEquals(2, MainCanvas.facing);
        // Down from column 11 on row 7 meets the trees and slides right, round their corner, into
        // the corridor.
        Play.newGame();
        Play.street(11);
        Play.repeat(Play.DOWN, 3);
        assertEquals(184, MainCanvas.playerX);
        assertEquals(96, MainCanvas.playerY);
    }

    @Test
    public void theViewStopsAtTheMapsEdge() {
        assertEquals(0, MainCanvas.viewX);
        Play.street(14);
        assertEquals(224, MainCanvas.playerX);
        assertEquals(128, MainCanvas.viewX);
        Play.repeat(Play.RIGHT, 2);
        assertEquals(224, MainCanvas.playerX);
        assertEquals(128, MainCanvas.viewX);
    }
}
