/*
 * Plays the menu screen with keys: the cursor, text pages, password entry, save and load, and the
 * menu shown at the chapter end. Each test starts the shared game once, clears the splash overlay
 * if it is still up, and shows a freshly built MenuScreen labelled before any game has run.
 * Play.key hands keys to a menu at once, so an assertion can follow each press, while game screens
 * need Play.until. Save and load use the emulator's in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The menu, its pages, the password, save and load, the chapter end. */
public class MenuTest {
    MenuScreen menu;
    MainCanvas game;

    @Before
    public void startMenu() {
        Play.start();
        game = Play.game;
        Play.show(Play.startMenu);
        if (MenuScreen.overlayImage != null) Play.key(Play.DOWN);
        menu = new MenuScreen();
        menu.refreshMenuLabels();
        Play.show(menu);
    }

    @Test
    public void theCursorWrapsAndTheLeftSoftKeyChooses() {
        Play.key(Play.UP);
        // Six items: UP from 0 wraps to 5, and DOWN from 5 back to 0.
        assertEquals(5, menu.selectedIndex);
        Play.key(Play.DOWN);
        assertEquals(0, menu.selectedIndex);
        Play.key(Play.DOWN, Play.DOWN, Play.DOWN, Play.LEFT_SOFT);
        assertEquals(oj.helpText + "\r\n", menu.textPage);
    }

    @Test
    public void theHelpPageScrollsToItsLastPageAndTheRightSoftKeyClosesIt() {
        Play.key(Play.DOWN, Play.DOWN, Play.DOWN, 53);
        assertFalse(menu.atLastPage);
        for (int i = 0; i < 20; i++) Play.key(Play.DOWN);
        int last = menu.scrollOffset;
        assertTrue(last > 0 && menu.atLastPage);
        // On the last page the fire key leaves the offset alone instead of scrolling past the end.
        Play.key(53);
        assertEquals(last, menu.scrollOffset);
        Play.key(Play.UP);
        assertEquals(last - 1, menu.scrollOffset);
        Play.key(Play.RIGHT_SOFT);
        assertNull(menu.textPage);
        Play.key(Play.DOWN, 53);
        assertEquals(oj.companyInfo + "\r\n", menu.textPage);
    }

    @Test
    public void aPasswordStartsAtItsRankAndLevelOrAtTheDefault() {
        // 197124 is rank 3, level 2: a level from 2 to 15 starts at 6.
        Play.key(Play.DOWN, Play.DOWN, 53, 49, 57, 55, 49, 50, 52, Play.RIGHT_SOFT);
        // Key 53 on item 2 opens password entry; keys 49 to 57 type digits 1 to 9, so 1, 9, 7, 1,
        // 2, 4 are typed, and the right soft key drops the 4.
        assertEquals("19712", menu.getPassword());
        Play.key(52, Play.LEFT_SOFT);
        assertEquals(6, game.level[0]);
        assertEquals(3, game.rank);
        assertEquals(16, game.equipment[0][0]);
        assertEquals(0, game.equipment[0][1]);
        assertTrue(menu.textPage.startsWith(oj.titleText));
        // 1314820 is rank 20, level 16: above 15 starts at 7.
        menu.textPage = null;
        // Here 53 opens entry again; the keys after it type 1, 3, 1, 4, 8, 2, 0 (48 is digit 0).
        Play.key(53, 49, 51, 49, 52, 56, 50, 48, Play.LEFT_SOFT);
        assertEquals(7, game.level[0]);
        assertEquals(20, game.rank);
        // A tenth digit is ignored, and this code is out of range: the default start.
        menu.textPage = null;
        Play.key(53);
        Play.repeat(57, 10);
        // The tenth 9 is dropped, so nine digits are checked.
        assertEquals(9, menu.passwordLength);
        Play.key(Play.LEFT_SOFT);
        assertEquals(5, game.level[0]);
        assertEquals(5, game.rank);
        assertEquals(17, game.equipment[0][0]);
        assertEquals(6, game.equipment[0][1]);
        // An empty entry only leaves password mode; so does the right soft key with no digits.
        menu.textPage = null;
        Play.key(53, Play.LEFT_SOFT);
        assertFalse(menu.passwordMode);
        assertNull(menu.textPage);
        Play.key(53, Play.RIGHT_SOFT);
        assertFalse(menu.passwordMode);
        assertSame(menu, Play.current());
    }

    @Test
    public void loadingWithoutARecordSaysSoAndASavedGameComesBack() {
        Play.key(Play.DOWN, 53);
        // Index 1 loads; with no record it only sets resultTitle.
        assertEquals("无可用的记录！", menu.resultTitle);
        Play.newGame();
        Play.chestThenArea1();
        Play.repeat(Play.RIGHT, 2);
        Play.key(Play.LEFT_SOFT);
        MenuScreen inGame = (MenuScreen) Play.current();
        assertEquals("继续游戏", inGame.menuItems[0]);
        Play.key(53);
        assertSame(game, Play.current());
        Play.key(Play.LEFT_SOFT, Play.DOWN, Play.DOWN, 53);
        assertEquals("保存成功！", ((MenuScreen) Play.current()).resultTitle);
        // A new game puts the area back to 0, so the checks after loading can only pass if the
        // load restored them.
        Play.newGame();
        assertEquals(0, game.areaId);
        Play.show(menu);
        menu.selectedIndex = 1;
        Play.key(53);
        assertSame(game, Play.current());
        assertEquals(1, game.areaId);
        assertEquals(10, MainCanvas.mapCols);
        // One RIGHT then moves 8 pixels, from 48 to 56, so walking carries on from the loaded
        // position.
        assertEquals(48, MainCanvas.playerX);
        assertEquals(32, MainCanvas.playerY);
        assertEquals(1213, MainCanvas.gold);
        assertEquals(1, game.inventory[4]);
        assertTrue(Play.hidden(2, 0));
        Play.key(Play.RIGHT);
        assertEquals(56, MainCanvas.playerX);
        // This menu was labelled before any game ran; labelled again with one, slot 2 saves.
        menu.gameCanvas = game;
        menu.refreshMenuLabels();
        assertEquals("保存进度", menu.menuItems[2]);
    }

    @Test
    public void theChapterEndShowsTheMenuWithTheSaveCode() {
        Play.newGame();
        Play.meetTheBoss();
        while (game.commandIndex[0] != 0) Play.key(Play.RIGHT);
        while (game.hasVisibleObject()) Play.key(53);
        // After the battle and dialogs, seven steps down reach the point where the game hands over
        // to the end menu.
        Play.repeat(Play.DOWN, 7);
        Play.until(() -> Play.current() != game);
        MenuScreen end = (MenuScreen) Play.current();
        assertEquals("开始游戏", end.menuItems[0]);
        assertTrue(end.textPage.startsWith(MenuScreen.infoText));
        // The code is the number after infoText, up to the first space.
        int code = Integer.parseInt(end.textPage.substring(MenuScreen.infoText.length()).split(" ")[0]);
        // 16777217 is 2^24 + 1, so a top byte t is removed and also taken from the low part. For
        // example, t = 1 on 16777216 + 0x060504 leaves 0x060503. With t = 0 the code is unchanged,
        // and rank and level read from bit 16 up and from bits 8 to 15.
        code -= (code >>> 24) * 16777217;
        assertEquals(game.rank, code >> 16);
        assertEquals(game.level[0], code >> 8 & 255);
        assertEquals(6, game.rank);
    }
}
