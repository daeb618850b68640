/*
 * Walks a new game through area 0's objects with keys and checks the state each one leaves: a
 * dialog, a chest, the healing point, the shop, the status screen, the switch and the door to area
 * 1. The top of objectList is the open window, so its bytes show which kind is open (byte 4) and
 * where its page or cursor stands. Play.hidden looks up id + area * 256 in hiddenIds. Each key
 * steps the player 8 pixels from the start at (16, 80).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The objects of area 0, the status screen and the map change. */
public class ObjectsTest {
    MainCanvas game;

    @Before
    public void newGame() {
        Play.newGame();
        game = Play.game;
    }

    @Test
    public void aDialogTurnsItsPagesAndClosingHidesThePerson() {
        // Closing the dialog hides the person, which removes one sprite.
        int sprites = game.spriteCount;
        Play.street(3);
        Play.key(Play.UP, Play.UP);
        byte[] dialog = Play.top();
        assertEquals(2, dialog[4]);
        assertEquals(-4, dialog[13]);
        assertEquals(1, dialog[12]);
        Play.key(53);
        assertEquals(2, dialog[12]);
        while (game.hasVisibleObject()) Play.key(53);
        assertTrue(dialog[12] >= 2);
        assertTrue(Play.hidden(1, 0));
        assertEquals(sprites - 1, game.spriteCount);
        // The first UP reached y 72 and the second ran into the person; with the person hidden,
        // that step now gets to 64.
        Play.key(Play.UP);
        assertEquals(64, MainCanvas.playerY);
    }

    @Test
    public void aChestGivesGoldAndAnItemThenStaysHidden() {
        Play.street(5);
        Play.key(Play.UP, Play.UP);
        Play.until(() -> Play.hidden(2, 0));
        // 913 plus the chest's 300.
        assertEquals(1213, MainCanvas.gold);
        assertEquals(1, game.inventory[4]);
        assertEquals("得到 300 两银子和 1 个大还丹", MainCanvas.texts[8]);
        assertEquals(8, Play.top()[16]);
        Play.key(53);
        // The hidden chest no longer blocks, and standing on its tile pays nothing again.
        Play.key(Play.UP);
        assertEquals(64, MainCanvas.playerY);
        assertEquals(1213, MainCanvas.gold);
    }

    @Test
    public void theHealingPointRestoresHpAndMp() {
        game.hp[0] = 1;
        game.mp[0] = 2;
        Play.street(7);
        Play.key(Play.UP, Play.UP);
        Play.until(() -> game.hp[0] == 575 && game.mp[0] == 575);
    }

    @Test
    public void theShopSellsAtFullPriceAndBuysAtHalf() {
        Play.street(9);
        Play.key(Play.UP, Play.UP);
        byte[] list = Play.top();
        assertEquals(8, list[4]);
        assertEquals(3, list[1]);
        assertEquals(6, list[11]);
        Play.key(53);
        assertEquals("购买了一个金创药", MainCanvas.texts[7]);
        assertEquals(6, game.inventory[0]);
        // Buying takes 40, from 913 to 873; selling the same item gives back 20, half that price.
        assertEquals(873, MainCanvas.gold);
        Play.key(53, Play.RIGHT);
        assertEquals(1, MainCanvas.tradeMode);
        // On the sell tab byte 11 reads 4, as many item kinds as a new game holds.
        assertEquals(4, Play.top()[11]);
        Play.key(53);
        assertEquals("卖出了一个金创药", MainCanvas.texts[7]);
        assertEquals(5, game.inventory[0]);
        assertEquals(893, MainCanvas.gold);
        Play.key(53, Play.RIGHT_SOFT);
        assertFalse(game.hasVisibleObject());
    }

    @Test
    public void theShopRefusesShortGoldAndPriceZeroAndKeepsEachTabsCursor() {
        Play.street(9);
        Play.key(Play.UP, Play.UP);
        // The fifth entry costs more than 913, so gold and slot 8 stay as they were.
        Play.repeat(Play.DOWN, 4);
        Play.key(53);
        assertEquals("你的银两不够！", MainCanvas.texts[7]);
        assertEquals(913, MainCanvas.gold);
        assertEquals(0, game.inventory[8]);
        // On the sell tab the third owned kind is item 11, which has price zero.
        Play.key(53, Play.RIGHT, Play.DOWN, Play.DOWN, 53);
        assertEquals("此物品不能买卖！", MainCanvas.texts[7]);
        assertEquals(1, game.inventory[11]);
        assertEquals(913, MainCanvas.gold);
        Play.key(53, Play.LEFT);
        assertEquals(0, MainCanvas.tradeMode);
        assertEquals(6, Play.top()[11]);
        assertEquals(4, MainCanvas.cursor);
    }

    @Test
    public void theStatusScreenEquipsAnItemFromItsList() {
        Play.key(Play.RIGHT_SOFT);
        assertEquals(11, Play.top()[4]);
        Play.key(53);
        // The list holds the owned kinds 0, 1, 11 and 12; the fourth, 12, goes into
        // equipment[0][0], and the 17 it replaces comes back to slot 17.
        assertEquals(4, Play.top()[11]);
        Play.repeat(Play.DOWN, 3);
        Play.key(53);
        assertEquals("装备长弓", MainCanvas.texts[7]);
        assertEquals(12, game.equipment[0][0]);
        assertEquals(1, game.inventory[17]);
        assertEquals(3, game.attackBonus[0]);
        Play.key(53, Play.RIGHT_SOFT, Play.RIGHT_SOFT);
        assertFalse(game.hasVisibleObject());
    }

    @Test
    public void anItemIsRefusedForTheWrongMemberAndArmourInWater() {
        game.inventory[2] = 1;
        // Item 2 is listed third, after 0 and 1, and member 0 cannot use it, so its count stays 1.
        Play.key(Play.RIGHT_SOFT, 53, Play.DOWN, Play.DOWN, 53);
        assertEquals("此物品无法使用！", MainCanvas.texts[7]);
        assertEquals(1, game.inventory[2]);
        Play.key(53, Play.RIGHT_SOFT, Play.RIGHT_SOFT);
        game.areaId = 12;
        game.inventory[7] = 1;
        // In area 12 item 7 is listed fourth and refused, so armour slot 6 stays on.
        Play.key(Play.RIGHT_SOFT, 53, Play.DOWN, Play.DOWN, Play.DOWN, 53);
        assertEquals("此装备在水中无法使用！", MainCanvas.texts[7]);
        assertEquals(6, game.equipment[0][1]);
        assertEquals(1, game.inventory[7]);
    }

    @Test
    public void theSwitchHidesTheRockAndShowsWhatStandsInItsPlace() {
        Play.street(3);
        Play.key(Play.DOWN);
        assertEquals(101, Play.top()[16]);
        Play.key(53, Play.UP);
        Play.repeat(Play.RIGHT, 20);
        Play.key(Play.UP);
        Play.until(() -> Play.hidden(8, 0));
        // Bit 8 of byte 5 is clear for object 9 once the switch has run.
        assertEquals(0, game.findObjectById((byte) 9)[5] & 8);
        Play.repeat(Play.LEFT, 20);
        Play.key(Play.DOWN, Play.DOWN);
        assertEquals(102, Play.top()[16]);
    }

    @Test
    public void item11HidesObjects100To102AndItems6To10ShowThemAgain() {
        game.useItem((short) 11, 0);
        assertTrue(Play.hidden(100, 2) && Play.hidden(101, 11) && Play.hidden(102, 17));
        // Item 7, one of 6 to 10, shows all three again.
        game.useItem((short) 7, 0);
        assertFalse(Play.hidden(100, 2) || Play.hidden(101, 11) || Play.hidden(102, 17));
    }

    @Test
    public void theDownloadSourceCheckStaysInForceAndHidesTheChestItGuards() {
        Play.street(12);
        Play.repeat(Play.DOWN, 3);
        Play.until(() -> Play.hidden(11, 0) && Play.hidden(10, 0));
        Play.repeat(Play.DOWN, 6);
        // Six more steps down reach y 144 with gold still 913, so the guarded chest paid nothing.
        assertEquals(144, MainCanvas.playerY);
        assertEquals(913, MainCanvas.gold);
    }

    @Test
    public void theDoorLoadsArea1WithItsTextsAndRegionEvent() {
        Play.street(9);
        Play.key(Play.DOWN);
        Play.until(() -> game.areaId == 1 && game.hasVisibleObject() && Play.top()[4] == 17);
        assertEquals(3, Play.top()[2]);
        assertEquals("黑风谷", MainCanvas.texts[100]);
        assertEquals(10, MainCanvas.mapCols);
        assertEquals(32, MainCanvas.playerX);
        assertEquals(32, MainCanvas.playerY);
    }

    @Test
    public void anObjectHiddenForGoodStaysHiddenAfterAMapChange() {
        Play.chestThenArea1();
        Play.key(Play.LEFT);
        Play.until(() -> game.areaId == 0);
        Play.idle();
        assertEquals(1, game.locationId);
        assertEquals(160, MainCanvas.playerX);
        // The chest was hidden before the map change, and reloading area 0 still leaves bit 8 set
        // in its byte 5.
        assertTrue((game.findObjectById((byte) 2)[5] & 8) != 0);
    }
}
