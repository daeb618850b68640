/*
 * Checks the first launch and a new game's opening state on the game that Play starts once per
 * JVM. The methods run in name order, so job1 sees the splash left by the first start, and job5
 * then starts a new game from the start menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start to the menu, and a new game to the map of area 0, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void job1StartShowsTheSplashesThenTheMenu() {
        Play.start();
        assertSame(Play.startMenu, Play.current());
        // Splash images 0 and 1 were both loaded (loadImage frees them) and the second is shown.
        assertNull(oj.data[0]);
        assertNull(oj.data[1]);
        assertNotNull(MenuScreen.overlayImage);
        // UP clears the overlay and leaves the cursor at 0.
        Play.key(Play.UP);
        assertNull(MenuScreen.overlayImage);
        assertEquals(0, Play.startMenu.selectedIndex);
        assertArrayEquals(new String[] {"开始游戏", "读取进度", "输入密码", "帮助信息", "公司信息", "退出程序"}, Play.startMenu.menuItems);
    }

    @Test
    public void job5NewGameShowsTheTitleThenArea0() {
        Play.start();
        // Key 53 on item 0 starts the new game and opens the title page; the right soft key below
        // closes it and shows the map.
        Play.key(53);
        MainCanvas game = Play.game;
        assertTrue(Play.startMenu.textPage.startsWith(oj.titleText));
        assertEquals(5, game.level[0]);
        assertEquals(5, game.rank);
        assertEquals(913, MainCanvas.gold);
        assertEquals(575, game.hp[0]);
        short[] stock = new short[50];
        stock[0] = 5;
        stock[1] = 5;
        stock[11] = 1;
        stock[12] = 1;
        assertArrayEquals(stock, game.inventory);
        Play.key(Play.RIGHT_SOFT);
        Play.until(() -> Play.current() == game);
        assertEquals(0, game.areaId);
        // Area 0's map is 16 by 12 tiles.
        assertEquals(16 * 12, game.mapTiles.length);
        assertEquals(16, MainCanvas.playerX);
        assertEquals(80, MainCanvas.playerY);
        assertTrue(game.spriteCount > 0);
    }
}
