/*
 * Runs the game's map screen and everything stacked on it: a thread repaints the canvas every
 * frameDelay milliseconds while it is shown, and each paint turns the latest key into one step of
 * play. Scripted events are byte arrays kept in objectList; addObject starts one at once through
 * useObject or leaves it for drawObject, keys go through handleObjectKey to the topmost visible
 * entry, and drawObject draws and advances it until its remove bit is set. With no event showing,
 * movePlayer walks the player over the tile grid read by loadMap, whose triggers queue further
 * events. Battle, shop, item and status screens share static cursor, scroll and animation fields,
 * and saveGame and loadGame keep party state in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable
{
	/**
	 * paint makes a MenuScreen current on this display when the left soft key is pressed.
	 */
	public static Display display;
	/**
	 * Assigned in the constructor so static code can reach the live canvas.
	 */
	public static MainCanvas instance;
	public short areaId;
	public short locationId;
	/**
	 * Sum of every raw text byte read by loadTexts, stored only while areaId is 240; the check
	 * event compares it with a fixed value.
	 */
	public int checksum;
	/**
	 * lastKey is the most recent key press and prevKey the one paint last acted on; KEY_NUM0
	 * stands for no key throughout.
	 */
	public static int lastKey = Canvas.KEY_NUM0;
	public static int prevKey = Canvas.KEY_NUM0;
	/**
	 * True once the key is released, so paint clears lastKey after the frame instead of repeating
	 * it.
	 */
	public boolean keyIdle = true;
	public static long keyTime = 0;
	/**
	 * Text table filled per area by loadTexts. Slots 0, 7 and 8 are also reused as scratch
	 * messages: drawWrapped writes slot 0, result and shop messages write 7, and item gifts write
	 * 8.
	 */
	public static String[] texts = new String[360];
	/**
	 * Labels for list menus; a list row stores an index into this array rather than the string
	 * itself.
	 */
	public static String[] menuItems = new String[50];
	public static Image tileSheet;
	public static Image[] tiles;
	/**
	 * viewX and viewY are the world pixel position shown at the screen's top-left corner; moveView
	 * keeps them inside the map bounds.
	 */
	public static short viewX;
	public static short viewY;
	public static short mapRows;
	public static short mapCols;
	/**
	 * Row-major tile bytes, mapCols wide: the low 7 bits index tiles, bit 7 mirrors, and 127 marks
	 * a cell that takes defaultTile.
	 */
	public byte[] mapTiles;
	public static int sectionCount;
	/**
	 * startX, startY and the min/max bounds are pixels, because loadMap multiplies the tile values
	 * read from the file by 16.
	 */
	public static int startX;
	public static int startY;
	public static int minX;
	public static int maxX;	
	public static int minY;
	public static int maxY;	
	/**
	 * When false, drawScene skips the map, sprites and player and only redraws the event layer and
	 * minimap over the previous frame.
	 */
	public boolean needsRepaint;
	public short spriteCount;
	/**
	 * Five shorts per sprite (kind, icon, x, y, depth line), so 300 slots hold 60 sprites;
	 * spriteCount counts sprites, not shorts.
	 */
	public short[] sprites = new short[300];	
	public static int textColor;	
	public static short listTop;
	public static int fgColor;
	/**
	 * Each row is [x, y, object ids...]; triggerRegion queues the ids of every row whose first two
	 * bytes match its arguments.
	 */
	public byte[][] regions;
	public static short mapObjectCount;
	/**
	 * Objects of the current area and of global groups, filled by loadMap; findObjectById falls
	 * back to them when objectList has no match.
	 */
	public byte[][] mapObjects = new byte[100][];	
	/**
	 * Stack of running events; the last element is the top and gets key input and drawing first.
	 */
	public Vector objectList = new Vector();
	public static short hiddenCount;
	/**
	 * Keys id + area * 256 of hidden objects; saved and restored with the game and applied on
	 * every map load.
	 */
	public short[] hiddenIds = new short[540];
	public byte[][] triggers = new byte[100][];
	public static short triggerCount;
	/**
	 * Copy of the battle object's first 27 bytes taken at battle start; finishAction copies bytes
	 * 11..26 back so rewards and enemy data return to their loaded values.
	 */
	public byte[] savedBattle;
	/**
	 * imageInfo, levels and nameIds are indexed by character slot; an imageInfo value packs the
	 * frame table index in bits 10 and up, the flip bits in 8-9 and a low byte passed to the image
	 * loader.
	 */
	public static short[] imageInfo;
	public static short[] levels;
	public static short[] nameIds;
	public static short[] frameWidths;
	public static short[] frameHeights;
	/**
	 * Slot 0 holds the enemy image of the running battle and is cleared when the battle ends.
	 */
	public static Image[] portraits = new Image[2];
	/**
	 * The enemy's imageInfo value; finishAction increments it for a battle's second phase, which
	 * moves the low byte on by one.
	 */
	public static int frameKey;
	/**
	 * Frame counter shared by every animated event; drawObject resets it whenever a battle state
	 * changes within a frame.
	 */
	public static short animFrame;
	/**
	 * Result of the last item or heal: a set bit 15 marks an hp gain, and drawing shows the amount
	 * masked with 32767.
	 */
	public static short lastDamage;
	/**
	 * Selected list row, with 255 meaning cancel. When a battle ends it instead holds the outcome:
	 * 0 win, 1 defeat, 2 retreat.
	 */
	public static int cursor;
	public static int scrollOffset;
	/**
	 * Experience gathered from defeated enemies, split among the party when the battle is won.
	 */
	public static short pendingReward;
	public static short attackStep;
	/**
	 * Kept per member, so each one's last command stays selected between rounds.
	 */
	public short[] commandIndex = new short[2];
	/**
	 * Attack kind of the running animation: 99 for a plain attack, otherwise a SKILL_ value chosen
	 * from the skill list.
	 */
	public static short skillChoice;
	/**
	 * Read position inside the text being wrapped by nextLine; callers reset it to 0 before a new
	 * text.
	 */
	public static int textPos;
	public static String emptyMessage;
	public static int equipIndex;
	/**
	 * 0 shows the shop's stock for buying (buildSellList) and 1 the player's inventory for selling
	 * (buildBuyList).
	 */
	public static int tradeMode;
	public static boolean critical;
	public static int enemyHp;
	/**
	 * Percentage applied to damage, set to 95 plus the clock in hundredths modulo 15, so 95..109.
	 */
	public static int damageScale;
	public static byte[] currentTrigger;
	/**
	 * The cursor and scroll of each shop tab are kept apart so switching tabs returns to the
	 * previous row; the sell fields belong to tradeMode 0 and the buy fields to tradeMode 1.
	 */
	public static int sellCursor;
	public static int buyCursor;
	public static int sellScroll;
	public static int buyScroll;
	/**
	 * Number of list rows drawn at once; scrolling keeps the cursor within
	 * scrollOffset..scrollOffset + visibleRows - 1.
	 */
	public static short visibleRows;
	public static short commandCount = 4;
	/**
	 * Player sprite sheet with frames stacked vertically spriteH pixels apart; iconOffsetY with
	 * kind -5 selects a frame.
	 */
	public static Image iconSheet;
	/**
	 * Sheet for kind -4 sprites, whose frames are 32 pixels apart vertically.
	 */
	public static Image altIcon;
	public static short[] itemTextIds;
	/**
	 * Item prices in silver, read from the map file as hi * 1024 + lo * 4.
	 */
	public static int[] itemPrices;
	/**
	 * Tile numbers the player may stand on; isWalkable looks tiles up here.
	 */
	public byte[] walkTiles;
	public static int dataLength;
	/**
	 * Filler tile drawn under see-through tiles and used for cells marked 127; bit 7 mirrors it.
	 */
	public static byte defaultTile;
	/**
	 * When false, movePlayerTo reports a blocked step without trying to slide around the obstacle.
	 */
	public static boolean collisionOn = true;
	public static String[] memberNames = {"后羿","",};
	/**
	 * Members in play, 1 or 2; loops over members stop here even though the arrays hold two.
	 */
	public static short partySize = 1;
	/**
	 * Battle state per member: its index while standing and -1 once knocked out; useObject sets
	 * both entries back at battle start.
	 */
	public int[] memberIds = new int[2];
	/**
	 * Bit 0 set means the member has acted this round; the enemy moves once every standing member
	 * has it.
	 */
	public int[] memberFlags = new int[2];
	public static int activeMember;
	public static int targetMember;
	/**
	 * The member hit by the enemy, with 255 making the hit apply to every member.
	 */
	public static int targetSide;
	public int[] maxHp = new int[2];
	public int[] hp = new int[2];
	public int[] maxMp = new int[2];
	public int[] mp = new int[2];
	public int[] level = new int[2];
	/**
	 * Level shown on the status screen and in level-up messages; gainExp raises it once per
	 * level-up.
	 */
	public int rank;
	public int[] spent = new int[2];
	public int[] exp = new int[2];
	public int[] expNext = new int[2];
	public static int gold;
	/**
	 * Count held of each item slot; item slot numbers also index itemTextIds, itemPrices and
	 * itemEffects.
	 */
	public short[] inventory = new short[50];
	/**
	 * Equipped item slot per member and resource index; the status screen shows index 0 as the
	 * weapon and 1 as clothing.
	 */
	public short[][] equipment = new short[2][4];
	public short[] learnCount = new short[2];
	public int[] attackBonus = new int[2];
	public int[] defenseBonus = new int[2];
	public int[] speedBonus = new int[2];
	public static short SKILL_ATTACK = 0;
	public static short SKILL_GUARD = 1;
	public static short SKILL_FIRE = 2;
	public static short SKILL_ICE = 3;
	public static short SKILL_THUNDER = 4;
	/**
	 * Text id of each skill, indexed by skill number.
	 */
	public static final short[] learnableTextIds = {256,257,258,259,260};
	public short[][] learnedSkills = new short[2][9];
	/**
	 * Level at which skill k is learned, where k is also the skill number stored in learnedSkills.
	 */
	public static final byte[] learnLevels = new byte[] {6,8,11,13,16};
	/**
	 * Two bytes per item, an effect descriptor and a magnitude, read by useItem.
	 */
	public byte[] itemEffects;
	/**
	 * Top-left of the player sprite in world pixels; the hit box sits hitOffsetX and hitOffsetY
	 * inside it.
	 */
	public static short playerX;
	public static short playerY;
	/**
	 * 0 down, 1 left, 2 right, 3 up, as set by movePlayer; it also selects the player's animation
	 * frames.
	 */
	public static short facing;
	public static short moveStep = 8;
	/**
	 * Toggles between 0 and 1 on every step to alternate walking frames.
	 */
	public static short animPhase;
	public static short spriteW;
	public static short spriteH;
	public static short hitOffsetX;
	public static short hitOffsetY;
	public static short hitW;
	public static short hitH;
	/**
	 * Alternates which side movePlayerTo tries first when sliding around a blocked tile.
	 */
	public static boolean slideFlip;
	/**
	 * Counts true results of movePlayerTo in movePlayer; at 32 every trigger is re-armed.
	 */
	public static short stuckCount;
	/**
	 * Follows showNotify and hideNotify so the repaint thread idles while another screen is
	 * current.
	 */
	public static boolean visible = false;
	/**
	 * Code computed by the check event; it is also saved with the game and sent in a request
	 * header by httpRequest.
	 */
	public static int checkCode;
	public static long playTime;
	public static long lastTick = 0;
	public static int battleWins;
	public static int itemUses;
	/**
	 * Milliseconds between repaints in run; every game step happens inside paint, so this sets the
	 * game speed.
	 */
	public static short frameDelay = 150;
	public String statusText = "";	
	/**
	 * Minimap switch: key 9 turns it on and key 7 off.
	 */
	public boolean showMap = true;

	public MainCanvas()
	{
		// The frame thread only repaints while visible is true, so it can start before the canvas
		// is shown.
		new Thread(this).start();
		instance = this;
	}

	/**
	 * Busy-waits frameDelay milliseconds per frame with Thread.yield, then requests a repaint when
	 * shown; it never returns.
	 */
	public final void run()
	{
		while (true)
		{
			long time = System.currentTimeMillis();
			// 每 (frameDelay) 毫秒刷新一次
			while (System.currentTimeMillis() - time < frameDelay) 
			{
				Thread.yield();
			}
			if (visible) 
			{
				repaint();
			} 
		}
	}

	/**
	 * Routes one key: with any visible event the top event takes it and false is returned, so
	 * paint skips its own key handling. Otherwise it returns true only when movePlayer reports bit
	 * 2, meaning the key was not a walk that fired a trigger.
	 */
	public final boolean onAction(int action)
	{
		if (hasVisibleObject()) 
		{
			if (useTopObject(action)) 
			{
				// A handled key changes the event's screen, so the map layer is redrawn too.
				needsRepaint = true;
			}
			return false;
		}
		if ((movePlayer( action) & 2) != 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only records the key; paint turns it into an action on the next frame.
	 */
	public final void keyPressed(int key)
	{
		this.keyIdle = false;
		lastKey = key;
	}

	public final void keyReleased(int key)
	{
		this.keyIdle = true;
	}

	public final void hideNotify()
	{
		visible = false;
	}

	/**
	 * Forces a full map redraw and drops any key pressed while another screen was current.
	 */
	public final void showNotify()
	{
		visible = true;
		needsRepaint = true;
		lastKey = Canvas.KEY_NUM0;
		System.gc();
		repaint();
	}

	/**
	 * Splits an entry at the two characters '/' 'n': the part before is the description (any mode
	 * but 1) and the part after is the name (mode 1). Example: "Heals 50/nHerb" gives "Herb" for
	 * mode 1 and "Heals 50" otherwise. Without the delimiter the whole line is the name and the
	 * description is empty.
	 */
	public static final String splitLine(String line, int mode)
	{
		int delimPos = line.indexOf("/n");
		String name;
		String desc;
		if (-1 == delimPos) 
		{
			name = line;
			desc = "";
		} 
		else 
		{
			desc = line.substring(0, delimPos);
			name = line.substring(delimPos + 2);
		}
		//只输出第二部分
		if (mode == 1) 
		{
			return name;
		}
		return desc;
	}

	/**
	 * Runs one game step per frame. A newly pressed key acts at once; the same key then stays
	 * silent until held over 300 ms, after which it repeats every frame. Example: holding RIGHT
	 * moves one step, pauses, then walks each frame.
	 */
	public final void paint(Graphics g)
	{
		int key = lastKey;

		if (prevKey != lastKey)
		{
			key = prevKey = lastKey;
			keyTime = System.currentTimeMillis();
		}
		else if (System.currentTimeMillis() - keyTime > 300)
		{
			key = prevKey;
		}
		else
		{
			key = Canvas.KEY_NUM0;
		}

		// False means an event took the key or a trigger fired; the key is dropped and only the
		// scene is drawn.
		if (!onAction(key) )
		{
			lastKey = Canvas.KEY_NUM0;
			drawScene(g);
			return;
		}
		
		if (key == Canvas.KEY_NUM9) 
		{
			showMap = true;
		}
		if (key == Canvas.KEY_NUM7) 
		{
			showMap = false;
			needsRepaint = true;
		}
		
		// 右软键：打开状态界面
		if (key == -7)
		{
			// Status screen event: type 11 with id -5 in the current area, started at once through
			// addObject.
			byte[] dlg = new byte[27];
			initObject( dlg, (byte) -5, (byte) 11);
			dlg[7] = 0;
			addObject( dlg);
			// Clearing the key keeps it from being handled again on the next frame.
			key = lastKey = Canvas.KEY_NUM0;
		}
		// 左软键：打开菜单
		if (key == -6)
		{
			// The menu gets this canvas before refreshMenuLabels runs and then becomes current;
			// paint returns without drawing because the canvas is leaving the screen.
			MenuScreen menu = new MenuScreen();
			menu.gameCanvas = this;
			menu.refreshMenuLabels();
			display.setCurrent(menu);
			return;
		}
		drawScene(g);
		// A released key is cleared so it does not repeat; a held key stays for the 300 ms repeat
		// check.
		if (this.keyIdle)
		{
			lastKey = Canvas.KEY_NUM0;
		}
	}

	/**
	 * Draws in layers: map, sprites and player only when needsRepaint is set, then the top event
	 * and the minimap every frame. An exception ends the frame's drawing without reaching paint.
	 */
	public final void drawScene(Graphics g)
	{
		try
		{
			if (needsRepaint)
			{
				// Clearing the flag first lets drawing code set it again to ask for the next
				// frame. Sprites are split at the player's foot line, playerY + hitOffsetY + hitH:
				// those whose depth line is at or above it go behind the player and the rest in
				// front.
				needsRepaint = false;
				// 绘制地表
				drawTiles(g, 16, 16, viewX - minX, viewY - minY, getWidth(), getHeight());
				// 绘制人物后面的物体
				drawSprites(g, playerY + hitOffsetY + hitH, false);
				// 绘制人物
				drawPlayer(g);
				// 绘制人物前面的物体
				drawSprites(g, playerY + hitOffsetY + hitH, true);
			}
			// 绘制当前事件对象（对话框、菜单、战斗等）
			drawObjects(g);
			// 绘制小地图
			drawMinimap(g);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Maps a sprite kind to its image: 127 and -8 take a tile by the low 7 bits of index, -4 and
	 * -5 return whole sheets that iconOffsetY and a clip cut down, and any other kind gives null.
	 */
	public final Image getIcon(int type, int index)
	{
		if (type == 127 || type == -8) {
			return tiles[index & 127];
		}
		if (type == -4) {
			return altIcon;
		}
		if (type == -5) {
			return iconSheet;
		}
		return null;
	}

	/**
	 * Returns the upward shift that brings frame index of a sheet to the clip's top: spriteH per
	 * frame for -5, 32 for -4, 0 otherwise. Example: index 3 on -4 gives -96.
	 */
	public final int iconOffsetY(int type, int index)
	{
		if (type == -5) {
			return -index * spriteH;
		}
		if (type == -4) {
			return -index * 32;
		}
		return 0;
	}

	/**
	 * Loads location 0 of area 0 and then queues the region events listed for (0, 0).
	 */
	public final void resetView()
	{
		enterMap( 0, 0);
		triggerRegion( 0, 0);
	}

	/**
	 * Returns the next piece of texts[textIdx] from textPos that fits maxWidth pixels in the menu
	 * font, and moves textPos past it. A newline ends the piece and is skipped; a carriage return
	 * is measured but not kept. Example: width 120 with 12-pixel glyphs takes 10 characters and
	 * leaves textPos on the 11th. At the end of the text with nothing measured it returns null.
	 */
	public static final String nextLine(int textIdx, int maxWidth)
	{
		String line = texts[textIdx];
		int sw = 0;
		int i;
		StringBuffer acc = new StringBuffer();

		for (i = textPos; i < line.length(); i++)
		{
			if (line.charAt(i) == '\n')
			{
				textPos = i + 1;
				return acc.toString();
			}
			// The character that would overflow is not consumed, so the next call starts with it.
			if (sw + MenuScreen.menuFont.charWidth(line.charAt(i)) > maxWidth)
			{
				textPos = i;
				return acc.toString();
			}
			if (line.charAt(i) != '\r')
			{
				acc.append(line.charAt(i));
			}
			sw += MenuScreen.menuFont.charWidth(line.charAt(i));
		}
		textPos = i;
		if (sw > 0)
		{
			return acc.toString();
		}
		return null;
	}

	/**
	 * True once nextLine has consumed the whole text, which tells a dialog its last page is
	 * showing.
	 */
	public static final boolean isLineEnd(int textIdx)
	{
		return texts[textIdx].length() == textPos;
	}

	/**
	 * Gives a key to the topmost event that is not hidden, or to the lowest entry when all are
	 * hidden, then removes every entry whose remove bit got set. Battle and list events always
	 * report false, so their keys never force a map redraw.
	 */
	public final boolean useTopObject(int action)
	{
		if (objectList.size() <= 0) 
		{
			return false;
		}
		// Walks down from the top; bit 8 of byte 5 marks a hidden event.
		int idx = objectList.size() - 1;
		byte[] obj;
		do
		{
			obj = (byte[]) objectList.elementAt(idx);
			idx--;
			if ((obj[5] & 8) == 0) 
			{
				break;
			}
			if (idx < 0) 
			{
				break;
			}
		} 
		while (true);
		boolean used = handleObjectKey( obj, action);
		// The sweep runs after the handler, which may have closed several events at once, such as
		// a list together with its parent.
		for (int j = objectList.size() - 1; j >= 0; j--)
		{
			if ((((byte[]) objectList.elementAt(j))[5] & 1) != 0)
			{
				objectList.removeElementAt(j);
			}
		}
		if (obj[4] == 3)
		{
			used = false;
		}
		if (obj[4] == 8)
		{
			used = false;
		}
		return used;
	}

	/**
	 * Draws the topmost visible event, sweeps out removed entries, and when that event finished in
	 * this frame (other than a battle) recurses so the next event below starts in the same frame.
	 */
	public final void drawObjects(Graphics g)
	{
		if (objectList.size() <= 0) 
		{
			return;
		}
		int idx = objectList.size() - 1;
		byte[] obj;
		do
		{
			obj = (byte[]) objectList.elementAt(idx);
			idx--;
			if ((obj[5] & 8) == 0) 
			{
				break;
			}
			if (idx < 0) 
			{
				break;
			}
		} 
		while (true);
		// Nothing is drawn when only hidden events remain.
		if ((obj[5] & 8) != 0) 
		{
			return;
		}
		boolean finished = drawObject( g, obj);
		byte objectType = obj[4];
		for (int j = objectList.size() - 1; j >= 0; j--)
		{
			if ((((byte[]) objectList.elementAt(j))[5] & 1) != 0) 
			{
				objectList.removeElementAt(j);
			}
		}
		if (finished && objectType != 3) 
		{
			drawObjects( g);
		}
	}

	/**
	 * Empties the event stack and forgets every hidden key, so objects hidden earlier show again
	 * on the next map load.
	 */
	public final void clearObjects()
	{
		hiddenCount = 0;
		objectList.removeAllElements();
	}

	/**
	 * True when some event is not hidden; walking and the minimap are off while it holds.
	 */
	public final boolean hasVisibleObject()
	{
		for (int i = 0; i < objectList.size(); i++) 
		{
			if ( (((byte[]) objectList.elementAt(i))[5] & 8) == 0) 
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Probes one point just inside the edge of the hit box facing dir (3 up, 0 down, 1 left, 2
	 * right), converts it to tiles and asks each trigger to fire there. Example: a box at (40, 60)
	 * of size 8x8 moving up probes (44, 61), tile (2, 3). It stops at the first trigger that
	 * queued an event.
	 */
	public final boolean hitsObject(int dir, short spriteX, short spriteY, short spriteWidth, short spriteHeight)
	{
		int tx = 0;
		int ty = 0;
		if (dir == 3)
		{
			tx = spriteX + spriteWidth / 2;
			ty = spriteY + 1;
		}
		else if (dir == 0)
		{
			tx = spriteX + spriteWidth / 2;
			ty = spriteY + spriteHeight - 1;
		}
		else if (dir == 1)
		{
			tx = spriteX + 1;
			ty = spriteY + spriteHeight / 2;
		}
		else if (dir == 2)
		{
			tx = spriteX + spriteWidth - 1;
			ty = spriteY + spriteHeight / 2;
		}
		for (short j = 0; j < triggerCount; j++)
		{
			if (tryActivate( triggers[j], (byte)(tx / 16), (byte) (ty / 16), false))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks in the running events first, where the area must match or be global (high nibble
	 * 0xF0), then in the loaded map objects by id alone. It returns the shared array, so a caller
	 * that changes it changes the live object, or null when nothing matches.
	 */
	public final byte[] findObjectById( byte objId)
	{
		
		for (int i = 0; i < objectList.size(); i++)
		{
			byte[] obj = (byte[]) objectList.elementAt(i);
			if (obj[2] == objId && (obj[3] == areaId || (obj[3] & 240) == 240)) 
			{
				return obj;
			}
		}
		for (int i = 0; i < mapObjectCount; i++) 
		{
			if (mapObjects[i][2] == objId) 
			{
				return mapObjects[i];
			}
		}
		return null;
	}

	public final void triggerRegion( int x, int y)
	{
		for (int matchIdx = 0; matchIdx < regions.length; matchIdx++)
		{
			if ( x== (regions[matchIdx][0] & 0xFF) && y== (regions[matchIdx][1] & 0xFF))
			{
				// Bytes 2 onward are object ids; each is queued unless hidden.
				for (int z = 0; z < regions[matchIdx].length - 2; z++)
				{
					byte[] obj = findObjectById( regions[matchIdx][2 + z]);
					if ((obj[5] & 8) == 0) 
					{
						addObject( obj);
					}
				}
			}
		}
	}

	/**
	 * Adds a sprite for every visible map object; loadMap resets spriteCount first, so this runs
	 * right after it.
	 */
	public final void refreshSprites() 
	{
		for (int i = 0; i < mapObjectCount; i++)
		{
			byte[] obj = mapObjects[i];
			if ((obj[5] & 8) == 0) 
			{
				refreshObject( obj, true);
			}
		}
	}

	/**
	 * Applies one key to an event by type: dialogs (2) page or close, the status screen (11) opens
	 * its item list or switches member, list menus (8) move the cursor or switch shop tabs, and
	 * battles (3) drive the command round. The result asks for a map redraw: a dialog returns true
	 * for any key, the status screen and lists return false for keys they ignore, and battles
	 * return true only from the confirm branch.
	 */
	public final boolean handleObjectKey( byte[] obj, int key)
	{
		int gameKey = getGameAction(key);
		if (obj[4] == 2)
		{
			if (key == Canvas.KEY_NUM5 || key == -6 || key == -7)
			{
				// A confirm on the last page sets the remove bit before finishAction so that the
				// dialog closes; otherwise finishAction turns the page.
				if (isLineEnd((int)(obj[16] & 0xFF)))
				{
					obj[5] |= 1;
				}
				finishAction( obj);
			}
		}
		else if (obj[4] == 11)
		{
			if (key == Canvas.KEY_NUM5 || key == -6)
			{
				// The item list is a type 8 event with id -3 whose parent is the status screen, so
				// its choice reaches applyItem for the shown member.
				byte[] items = new byte[120];
				emptyMessage = "没有可用物品";
				initObject( items, (byte) -3, (byte) 8);
				listTop = 4;
				visibleRows = 5;
				byte itemCount = 0;
				for ( byte item = 0; item < inventory.length; item++) 
				{
					if (inventory[item] > 0) 
					{
						// Row layout: byte 11 is the count and row k stores a menuItems index at
						// 12 + 2k and the item slot at 13 + 2k.
						menuItems[itemCount] = texts[itemTextIds[item]] + " " + inventory[item] + " 个";
						items[11 + itemCount * 2 + 1] = itemCount;
						items[11 + itemCount * 2 + 2] = item;
						itemCount++;
					}
				}
				items[11] = itemCount;
				items[1] = obj[2];
				addObject( items);
			} 
			else if (key == -7) 
			{
				// -1 in byte 7 together with the remove bit closes the status screen.
				obj[7] = -1;
				obj[5] |= 1;
			} 
			else if (gameKey == Canvas.LEFT || gameKey == Canvas.RIGHT) 
			{
				equipIndex = 1 - equipIndex;
			} 
			else 
			{
				return false;
			}
			// With one member there is nothing to switch to.
			if (partySize == 1) 
			{
				equipIndex = 0;
			}
			finishAction( obj);
		} 
		else if (obj[4] == 8) 
		{
			byte[] parent = findObjectById( obj[1]);
			if (key == Canvas.KEY_NUM5 || key == -6)
			{
				// Confirming an empty list acts as cancel (cursor 255).
				if (obj[11] == 0) 
				{
					cursor = 255;
				}
				obj[5] |= 1;
			} 
			else if (key == -7) 
			{
				cursor = 255;
				obj[5] |= 1;
			} 
			else if (Canvas.UP == gameKey) 
			{
				// Moving up past the first visible row scrolls; past row 0 it wraps to the last
				// row. Example: 8 rows, 5 visible, cursor 0 going up becomes 7 with scrollOffset
				// 3.
				cursor--;
				if (cursor < scrollOffset) 
				{
					if (cursor < 0) 
					{
						cursor = obj[11] - 1;
						if (obj[11] >= visibleRows) 
						{
							scrollOffset = cursor + 1 - visibleRows;
						} 
						else 
						{
							scrollOffset = 0;
						}
					} 
					else 
					{
						scrollOffset = cursor;
					}
				}
			} 
			else if (Canvas.DOWN == gameKey) 
			{
				// Past the last row it wraps to the top; past the visible window it scrolls so the
				// cursor is the bottom row. Example: 5 visible rows, scroll 0, cursor 4 going down
				// becomes 5 with scrollOffset 1.
				cursor++;
				if (cursor > obj[11] - 1) 
				{
					cursor = 0;
					scrollOffset = 0;
				} 
				else if (cursor >= scrollOffset + visibleRows) 
				{
					if (obj[11] >= visibleRows) 
					{
						scrollOffset = cursor + 1 - visibleRows;
					} 
					else 
					{
						scrollOffset = 0;
					}
				}
			} 
			else if (Canvas.LEFT == gameKey) 
			{
				// Left and right only switch shop tabs, saving this tab's row before building the
				// other list.
				if (parent != null && parent[4] == 15 && tradeMode == 1) 
				{
					buyScroll = scrollOffset;
					buyCursor = cursor;
					tradeMode = 0;
					buildSellList( obj, parent);
				}
			} 
			else if (Canvas.RIGHT == gameKey) 
			{
				if (parent != null && parent[4] == 15 && tradeMode == 0) 
				{
					sellScroll = scrollOffset;
					sellCursor = cursor;
					tradeMode = 1;
					buildBuyList( obj, parent);
				}
			} 
			else 
			{
				return false;
			}
			finishAction( obj);
			// Inside a non-shop parent the list's keys need no map redraw.
			if (parent != null && parent[4] != 15) 
			{
				return false;
			}
		} 
		else 
		{
			if (obj[4] == 3)
			{
				// Key 1 uses the first stocked item among slots 0, 2 and 4, and key 3 the first
				// among slots 1, 3 and 5.
				if (key == -7) 
				{
					// The right soft key returns to the command choice from the skill list (7),
					// item list (12) or target choice (14).
					if (obj[7] == 12 || obj[7] == 7 || obj[7] == 14)
					{
						obj[7] = 1;
					}
				} 
				else if ( key == Canvas.KEY_NUM1 && (memberFlags[activeMember] & 1) == 0) 
				{
					for (short i = 0; i < 6; i += 2)
					{
						if (inventory[i] > 0) 
						{
							lastDamage = useItem( i, activeMember);
							animFrame = 0;
							targetMember = activeMember;
							// -1 and -2 stay at the command choice, as in applyItem.
							obj[7] = (byte) (lastDamage == -1 || lastDamage == -2 ? 1 : 11);
							break;
						}
					}
				} 
				else if ( key == Canvas.KEY_NUM3 && (memberFlags[activeMember] & 1) == 0) 
				{
					for (short i = 1; i < 6; i += 2)
					{
						if (inventory[i] > 0) 
						{
							lastDamage = useItem( i, activeMember);
							animFrame = 0;
							targetMember = activeMember;
							// -1 and -2 stay at the command choice, as in applyItem.
							obj[7] = (byte) (lastDamage == -1 || lastDamage == -2 ? 1 : 11);
							break;
						}
					}
				} 
				else if ((key == Canvas.KEY_NUM5 || key == -6) && 
						(memberFlags[activeMember] & 1) == 0)
				{
					// Confirm in state 1 carries out the active member's chosen command.
					if (obj[7] == 1) 
					{
						// commandIndex picks the command: 0 attack, 1 skill, 2 item, 3 retreat.
						// commandCount (4) is the number of commands.
						if (commandIndex[activeMember] == 1) 
						{
							critical = false;
							obj[7] = 7;
							int count = 0;
							// Sized 20 bytes beyond two per learned skill, enough for the header
							// and all rows. Only skills whose cost fits the member's mp are
							// listed; a row keeps the skill's learned position as its label index
							// and its skill number as the value.
							byte[] skillObj = new byte[10 + learnCount[activeMember] * 2 + 10];
							initObject( skillObj, (byte) -5, (byte) 8);
							listTop = 4;
							visibleRows = 5;
							emptyMessage = "没有可用绝技";
							for (short i = 0; i < learnCount[activeMember]; i++) 
							{
								if (skillCost( learnedSkills[activeMember][i]) <= mp[activeMember]) 
								{
									menuItems[i] = texts[learnableTextIds[learnedSkills[activeMember][i]]];
									skillObj[11 + count * 2 + 1] = (byte) i;
									skillObj[11 + count * 2 + 2] = (byte) learnedSkills[activeMember][i];
									count++;
								}
							}
							skillObj[11] = (byte) count;
							skillObj[1] = obj[2];
							addObject( skillObj);
							return true;
						}
						if (commandIndex[activeMember] == 0) 
						{
							attackStep = 0;
							obj[7] = 6;
							if (((System.currentTimeMillis() / 10) % 6) == 0) { // 约六分之一的概率暴击
								critical = true;
							} 
							else 
							{
								critical = false;
							}
							// 99 marks a plain attack for drawObject and damageOf, which match it
							// to no skill.
							skillChoice = 99;
							animFrame = 0;
						} 
						else if (commandIndex[activeMember] == 3)
						{
							// Retreat ends the battle with outcome 2.
							obj[5] |= 1;
							cursor = 2;
							return finishAction( obj);
						} 
						else if (commandIndex[activeMember] == 2) 
						{
							obj[7] = 12;
							byte[] items = new byte[150];
							initObject( items, (byte) -5, (byte) 8);
							listTop = 4;
							visibleRows = 5;
							emptyMessage = "没有可用物品";
							byte itemCount = 0;
							// Only item slots 0..5 are offered in battle.
							for (byte item = 0; item < 6; item++) 
							{
								if (inventory[item] > 0) 
								{
									menuItems[itemCount] = texts[itemTextIds[item]] + "  " + inventory[item] + " 个";
									items[11 + itemCount * 2 + 1] = itemCount;
									items[11 + itemCount * 2 + 2] = item;
									itemCount++;
								}
							}
							items[11] = itemCount;
							items[1] = obj[2];
							addObject( items);
							return true;
						} 
						else 
						{
							// Any other command index closes the battle.
							obj[5] |= 1;
						}
					} 
					else if (obj[7] == 14) 
					{
						// State 14 confirms the heal target: the guard skill heals 500 hp there,
						// the member is marked as having acted, and the heal animation (state 11)
						// plays.
						if (skillChoice == SKILL_GUARD)
						{
							healActive( 500);
						}
						memberFlags[activeMember] |= 1;
						obj[7] = 11;
						animFrame = 0;
					}
					return true;
				}
				else if (obj[7] != 1)
				{
					if (obj[7] == 14) 
					{
						// Up and down pick the heal target among standing members; the loop needs
						// at least one member whose memberIds entry is not -1.
						if (Canvas.UP == gameKey) 
						{
							do {
								targetMember++;
								if (targetMember >= partySize) 
								{
									targetMember = 0;
								}
							}
							while (memberIds[targetMember] == -1);
						}
						else if (Canvas.DOWN == gameKey) 
						{
							do {
								targetMember--;
								if (targetMember < 0) 
								{
									targetMember = partySize - 1;
								}
							} 
							while (memberIds[targetMember] == -1);
						}
					} 
					else 
					{
						return false;
					}
				} 
				else if (Canvas.LEFT == gameKey && (memberFlags[activeMember] & 1) == 0) 
				{
					// Left and right cycle the command, wrapping over commandCount.
					commandIndex[activeMember]--;
					if (commandIndex[activeMember] < 0) 
					{
						commandIndex[activeMember] = (short) (commandCount - 1);
					}
				}
				else if (Canvas.RIGHT == gameKey && (memberFlags[activeMember] & 1) == 0) 
				{
					commandIndex[activeMember]++;
					if (commandIndex[activeMember] >= commandCount) 
					{
						commandIndex[activeMember] = 0;
					}
				} 
				else if (Canvas.UP == gameKey) 
				{
					// Up and down switch the active member, skipping knocked-out ones.
					do 
					{
						activeMember++;
						if (activeMember >= partySize) 
						{
							activeMember = 0;
						}
					} 
					while (memberIds[activeMember] == -1);
				} 
				else if ( Canvas.DOWN == gameKey) 
				{
					do {
						activeMember--;
						if (activeMember < 0) 
						{
							activeMember = partySize - 1;
						}
					} 
					while (memberIds[activeMember] == -1);
				} 
				// finishAction moves a just-started battle (state 0) to the command state.
				finishAction( obj);
				return false;
			}
			return false;
		}
		return true;
	}

	/**
	 * The trigger layout comes from loadMap: [1] bit 1 = spent, [2]..[4] and [3]..[5] form the
	 * inclusive tile range for tx and ty, [6] = id count, and the ids start at [7]. currentTrigger
	 * keeps the trigger, so a battle or heal can mark it spent afterwards. Returns true when at
	 * least one object was queued.
	 */
	public final boolean tryActivate( byte[] triggerData, byte tx, byte ty, boolean unused) 
	{
		boolean acted = false;
		if (triggerData[2] <= tx && triggerData[4] >= tx && triggerData[3] <= ty
				&& triggerData[5] >= ty && (triggerData[1] & 1) == 0) 
		{
			// Recorded even when every listed object is hidden and nothing is queued.
			currentTrigger = triggerData;
			byte targetCount = triggerData[6];
			for (int i = 0; i < targetCount; i++) 
			{
				byte[] matchTarget = findObjectById( triggerData[1 + 6 + i]);
				if (matchTarget == null) 
				{
					continue;
				}
				if ((matchTarget[5] & 8) == 0) 
				{
					acted = true;
					addObject( matchTarget);
				}
			}
		}
		return acted;
	}

	/**
	 * Starts an event once: it clears the remove bit and sets bit 16, which stops drawObject from
	 * starting it again. The result tells addObject whether the event is already finished and can
	 * be dropped; types that go on drawing return false.
	 */
	public final boolean useObject( byte[] obj)
	{
		obj[5] &= ~1;
		obj[5] |= 0x10;
		// Type 20 hides itself when flag 32 is set, calls showMenuFromGame and ends at the final
		// true, so the event is dropped.
		if (obj[4] == 20)
		{
			if ((obj[5] & 32) != 0)
			{
				hideObject( obj);
			}
			// 返回主菜单
			oj.instance.showMenuFromGame();
		}
		// A dialog starts at text position 0; finishAction then turns byte 12 to page 1 and
		// returns false, keeping the dialog.
		if (obj[4] == 2)
		{
			obj[12] = 0;
			textPos = 0;
			return finishAction( obj);
		}
		// A shop opens its stock list right away with every tab position reset; rows start at y 17
		// below the shop header and four show at a time.
		if (obj[4] == 15)
		{
			tradeMode = 0;
			byte[] items = new byte[120];
			sellCursor = 0;
			buyCursor = 0;
			sellScroll = 0;
			buyScroll = 0;
			scrollOffset = 0;
			initObject( items, (byte) -3, (byte) 8);
			listTop = 17;
			visibleRows = 4;
			buildSellList( items, obj);
			addObject( items);
			return false;
		}
		// These animated types only need their frame counter reset; drawObject runs them.
		if (obj[4] == 4 || obj[4] == 13 || obj[4] == 17 || obj[4] == 16)
		{
			animFrame = 0;
			return false;
		}
		// Battle start: the original bytes go to savedBattle, both members stand again, and the
		// trigger that started the battle is re-armed here and marked spent only on a win.
		if (obj[4] == 3)
		{
			stuckCount = 0;
			scrollOffset = 0;
			cursor = 0;
			activeMember = 0;
			savedBattle = new byte[27];
			System.arraycopy(obj, 0, savedBattle, 0, 27);
			for (int i = 0; i < 2; i++) 
			{
				memberIds[i] = i;
			}
			currentTrigger[1] &= ~1;
			obj[7] = 0;
			// Enemy hp is 20 * level squared (maxHpForLevel), doubled for flag 32. Example: level
			// 6 gives 720, or 1440.
			enemyHp = maxHpForLevel( obj[11]);
			if ((obj[5] & 32) != 0) 
			{
				enemyHp *= 2;
			}
			// Nonzero silver gets a bonus of 0..2 from the clock; savedBattle restores the
			// original afterwards.
			if (obj[12] != 0)
			{
				obj[12] = (byte) (obj[12] + (System.currentTimeMillis() / 10) % 3);
			}
			pendingReward = 0;

			// Loads the enemy image from its packed imageInfo and the images the battle screen
			// draws; System.gc between loads frees memory first.
			frameKey = imageInfo[obj[11]];
			portraits[0] = oj.loadPatchedImage( 8 + (frameKey >> 10), frameKey & 255);

			short imgIdx = imageInfo[27];
			oj.images[0] = oj.loadPatchedImage( 8 + (imgIdx >> 10), imgIdx & 255);
			System.gc();
			oj.images[10] = oj.loadImage( 16);
			oj.images[8] = oj.loadPatchedImage( 7, 30);
			return finishAction( obj);

		}
		// A list reopened after a change keeps its cursor but pulls it back inside the row count.
		// Example: 3 rows with cursor 5 ends at 2, with scrollOffset lowered by the same steps but
		// not below 0.
		if (obj[4] == 8)
		{
			if (cursor == 255)
			{
				cursor = 0;
				scrollOffset = 0;
			}
			while (cursor >= obj[11])
			{
				cursor--;
				scrollOffset--;
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
			obj[5] &= ~1;
			return finishAction( obj);
		}
		if (obj[4] == 11)
		{
			scrollOffset = 0;
			obj[5] &= ~1;
			return finishAction( obj);
		}
		// Type 21 computes checkCode from the application property named by texts[254]. For an
		// http: value it takes the host text from character 7, up to the next '/' and at most to
		// character 22, adds the 1-based positions of five characters (the first unshifted, the
		// rest shifted left by 4), and adds 2 or 3 times 4096 by whether the host starts with
		// texts[255].
		if (obj[4] == 21)
		{
			checkCode = 0;
			int tmp1 = 0;
			int tmp2 = 0;
			try
			{
				// A missing property throws here and leaves 0; a value that does not start with
				// http: leaves 1.
				String purl = getProperty(texts[254]).toLowerCase();
				checkCode = 1;
				tmp1 = 1;
				if (purl.startsWith("http:"))
				{
					int slen = purl.indexOf("/", 7);
					if (slen < 0)
					{
						slen = purl.length();
					}
					if (slen > 22)
					{
						slen = 22;
					}
					String half = purl.substring(7, slen);
					tmp2 = 2;
					if (half.startsWith(texts[255]))
					{
						tmp2 = 3;
					}
					checkCode = half.indexOf("o") + 1;
					int tmp = half.indexOf("n") + 1;
					checkCode += tmp << 4;
					tmp = half.indexOf(".") + 1;
					checkCode += tmp << 4;
					tmp = half.indexOf("g") + 1;
					checkCode += tmp << 4;
					tmp = half.indexOf("d") + 1;
					checkCode += tmp << 4;
					checkCode += tmp2 << 12;
				}
			}
			catch (Exception e)
			{
			}
			// When the text checksum differs from the expected sum, only the low 12 bits are kept,
			// which drops the host marker.
			if (this.checksum != 1469002)
			{
				checkCode &= 0xFFF;
			}
			// Unless checkCode equals one of the two accepted values, the object named by byte 11
			// is hidden.
			if (checkCode != 12499 && checkCode != 8261)
			{
				hideObject( findObjectById( obj[11]));
			}
			if ((obj[5] & 32) != 0)
			{
				hideObject( obj);
			}
		}
		// Type 12 restores hp and mp of every member and marks the starting trigger spent.
		if (obj[4] == 12)
		{
			for (int i = 0; i < partySize; i++)
			{
				hp[i] = maxHp[i];
				mp[i] = maxMp[i];
			}
			if ((obj[5] & 32) != 0)
			{
				hideObject( obj);
			}
			currentTrigger[1] |= 1;
		}
		// Type 5 grants its pairs at 12 + 2i (item slot, or 99 for silver) and 13 + 2i (count);
		// silver counts are in hundreds. Example: pair (99, 3) adds 300 silver. The message is
		// built in texts[8] and shown in a dialog with the player portrait.
		if (obj[4] == 5)
		{
			itemUses++;
			obj[5] |= 1;
			texts[8] = "得到 ";
			for (int i = 0; i < obj[11]; i++)
			{
				if (i > 0)
				{
					texts[8] = texts[8] + "和 ";
				}
				if (obj[11 + i * 2 + 1] == 99)
				{
					gold += obj[11 + i * 2 + 2] * 100;
					texts[8] = texts[8] + (obj[11 + i * 2 + 2] * 100) + " 两银子";
				}
				else
				{
					inventory[obj[11 + i * 2 + 1]] = (short) (inventory[obj[11 + i * 2 + 1]] + obj[11 + i * 2 + 2]);
					String itemName = splitLine(texts[itemTextIds[obj[11 + i * 2 + 1]]], 1);
					texts[8] = texts[8] + obj[11 + i * 2 + 2] + " 个" + itemName;
				}
			}
			// Message dialog: portrait kind -5 frame 0, page 1, text slot 8.
			byte[] msg = new byte[27];
			initObject( msg, (byte) -5, (byte) 2);
			msg[13] = -5;
			msg[14] = 0;
			msg[15] = 1;
			msg[16] = 8;
			addObject( msg);
			if ((obj[5] & 32) != 0)
			{
				hideObject( obj);
			}
		}
		// Type 19 stays queued so drawObject can apply its show and hide list.
		if (obj[4] == 19)
		{
			return false;
		}
		// Any other type is finished once started.
		return true;
	}

	/**
	 * The hidden-list key is id + area * 256. Example: id 15 in area 11 gives 2831. The sprite is
	 * restored only when the key was on the list. The copy loop then closes the gap, and it does
	 * nothing when the key was absent, because matchIdx equals hiddenCount.
	 */
	public final void showObject(byte[] obj)
	{
		// 显示对象
		obj[5] &= ~8;
		// 清除移除标记
		obj[5] &= ~1;
		
		short objKey = (short) ((obj[2] & 255) + (obj[3] & 255) * 256);
		short matchIdx;
		for (matchIdx = 0; matchIdx < hiddenCount; matchIdx++)
		{
			if (hiddenIds[matchIdx] == objKey)
			{
				hiddenCount--;
				refreshObject( obj, true);
				break;
			}
		}
		while (matchIdx < hiddenCount)
		{
			hiddenIds[matchIdx] = hiddenIds[matchIdx + 1];
			matchIdx++;
		}
	}

	/**
	 * Marks the object hidden and removed, adds its key to the hidden list only if absent, and
	 * removes its sprite, so hiding twice leaves one entry.
	 */
	public final void hideObject( byte[] obj)
	{
		// 隐藏对象
		obj[5] |= 8;
		// 标记为移除
		obj[5] |= 1;
		short objKey = (short) ((obj[2] & 255) + (obj[3] & 255) * 256);
		short matchIdx;
		for (matchIdx = 0; matchIdx < hiddenCount; matchIdx++)
		{
			if (hiddenIds[matchIdx] == objKey)
			{
				break;
			}
		}
		if (matchIdx == hiddenCount)
		{
			hiddenIds[hiddenCount++] = objKey;
		}
		refreshObject( obj, false);
	}

	/**
	 * Reads a descriptor property through getAppProperty on oj.instance.
	 */
	public static final String getProperty(String key)
	{
		return oj.instance.getAppProperty(key);
	}

	/**
	 * Fetches the list at the URL in texts[252] and runs each request in it; true only if every
	 * request answers with status 200 and nothing throws.
	 */
	public static final boolean checkUpdate()
	{
		byte[] resp = httpRequest(texts[252], "GET", null, true);
		if (resp == null)
		{
			return false;
		}
		// Undoes a running XOR from the end backwards, so each byte is combined with its
		// still-encoded predecessor. Example: 5, 7, 2 becomes 5, 2, 5.
		for (int i = resp.length - 1; i > 0; i--)
		{
			resp[i] = (byte) (resp[i] ^ resp[i - 1]);
		}

		// Byte 0 is the request count; each request is a method and a URL, each UTF-8 and ended by
		// a zero byte, read from byte 1 on.
		int tmpp = 1;
		// Fixed body sent with every POST.
		byte[] ok_msg = new byte[] {57, 48, 48, 32, 83, 117, 99, 99, 101, 115, 115, 13, 10};
		try
		{
			for (int i1 = 0; i1 < resp[0]; i1++)
			{
				int tmpiStart = tmpp;
				for (; tmpp < resp.length; tmpp++)
				{
					if (resp[tmpp] == 0)
					{
						break;
					}
				}
				String method = new String(resp, tmpiStart, tmpp - tmpiStart, "UTF-8");
				tmpp++;
				tmpiStart = tmpp;
				for (; tmpp < resp.length; tmpp++)
				{
					if (resp[tmpp] == 0)
					{
						break;
					}
				}
				String url = new String(resp, tmpiStart, tmpp - tmpiStart, "UTF-8");
				tmpp++;
				byte[] reply;
				// Only POST sends a body and reads the reply; other methods are sent without one
				// and their body is not read.
				if (method.compareTo("POST") == 0)
				{
					reply = httpRequest(url, method, ok_msg, true);
				}
				else
				{
					reply = httpRequest(url, method, null, false);
				}
				if (reply == null)
				{
					return false;
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Opens the URL, sends _postVaue as an octet-stream body when given, and returns the body on
	 * status 200. Without a body, URLs starting with texts[253] get three extra headers, one
	 * carrying checkCode. It returns null on any other status or on an exception.
	 */
	public static final byte[] httpRequest(String _url, String _method, byte[] _postVaue, boolean _isResponse)
	{
		InputStream inf = null;
		DataOutputStream outfo = null;
		HttpConnection hc = null;
		// A one-byte array is returned on success when the body is not wanted or its length is
		// unknown, so callers only test for null.
		byte[] infoByte = new byte[1];
		System.gc();
		try
		{
			hc = (HttpConnection) Connector.open(_url);
			if (_postVaue != null)
			{
				hc.setRequestMethod(_method);
				hc.setRequestProperty("content-type", "application/octet-stream");
				hc.setRequestProperty("content-length", "" + _postVaue.length);
				outfo = hc.openDataOutputStream();
				outfo.write(_postVaue);
			}
			else
			{
				hc.setRequestMethod(_method);
				if (_url.startsWith(texts[253]))
				{
					try
					{
						hc.setRequestProperty("b", "GameClient3-S40-mbox-" + checkCode);
						hc.setRequestProperty("id", "APP_ID");
						hc.setRequestProperty("a", getProperty(texts[254]));
					}
					catch (Exception e1)
					{
					}
				}
			}
			if (hc.getResponseCode() == 200)
			{
				inf = hc.openInputStream();
				int len = (int) hc.getLength();
				int ii = 0;
				if (len > 0 && _isResponse)
				{
					infoByte = new byte[len];
				}
				// read can return fewer bytes than asked, so the loop continues until
				// Content-Length bytes are in.
				while (len > 0 && _isResponse)
				{
					int chunkSize = inf.read(infoByte, ii, len);
					len -= chunkSize;
					ii += chunkSize;
				}
			}
			else
			{
				infoByte = null;
			}
		}
		catch (Exception e)
		{
			infoByte = null;
		}
		// Streams and connection are closed whatever happened; errors while closing are ignored.
		try
		{
			if (inf != null)
			{
				inf.close();
			}
			if (outfo != null)
			{
				outfo.close();
			}
			if (hc != null)
			{
				hc.close();
			}
		}
		catch (Exception e)
		{
		}
		return infoByte;
	}

	/**
	 * White copies one pixel left, right, up and down with black text on top give an outline
	 * readable on any background.
	 */
	public static final void drawOutlinedText(Graphics g, String s, int x, int y, int anchor)
	{
		g.setColor(0xFFFFFF);
		g.drawString( s, x - 1, y, anchor);
		g.drawString( s, x + 1, y, anchor);
		g.drawString( s, x, y - 1, anchor);
		g.drawString( s, x, y + 1, anchor);
		g.setColor(0);
		g.drawString( s, x, y, anchor);
	}

	/**
	 * Shows up to two lines of note, 120 pixels wide, in the description box at y 79 and 93; it
	 * overwrites texts[0] and textPos.
	 */
	public static final void drawWrapped( Graphics g, String note) 
	{
		g.setColor(0);
		texts[0] = note;
		int baseY = 79;
		textPos = 0;
		for (int j = 0; j < 2; j++) 
		{
			String line = nextLine( 0, 120);
			if (line != null) 
			{
				g.drawString( line, 4, baseY, Graphics.TOP | Graphics.LEFT);
				baseY += 14;
			}
		}
	}
	
	/**
	 * Battle backdrop: one tile repeated across the screen, chosen by area (33 for areas 12-16, 50
	 * for 3 and 9, otherwise 12), then the status bar image at the bottom.
	 */
	public final void drawBackground( Graphics g)
	{
		int tileType = 12;
		if (areaId == 12 || areaId == 13 || areaId == 14 || areaId == 15 || areaId == 16)
			tileType = 33;
		else if (areaId == 3 || areaId == 9)
			tileType = 50;
		
		for (int x = 0; x < getWidth() / 16 + 1; x++)
			for (int y = 0; y < getHeight() / 16 + 1; y++)
				g.drawImage( tiles[tileType], x * 16, y * 16, Graphics.TOP | Graphics.LEFT);
		
		int statusBarTop = getHeight() - oj.images[8].getHeight();
		g.drawImage( oj.images[8], 0, statusBarTop, Graphics.TOP | Graphics.LEFT);
		g.setClip( 0, 0, getWidth(), getHeight());
		// The command frame is drawn only until the member has acted; command i sits at x 21 + 26
		// * i. Example: command 2 at x 73.
		if ((memberFlags[activeMember] & 1) == 0)
		{
			g.setColor( 0xff0000);
			g.drawRect( 21 + 26 * commandIndex[activeMember], statusBarTop + 7, 24, 9);
		}
	}

	/**
	 * Draws one frame of an event and advances it; true means it finished in this frame, so
	 * drawObjects can start the next. Null, removed or hidden events count as finished, and a type
	 * with no branch here draws nothing and returns false.
	 */
	public final boolean drawObject( Graphics g, byte[] obj)
	{
		if (obj == null)
		{
			return true;
		}
		if ((obj[5] & 1) != 0)
		{
			return true;
		}
		if ((obj[5] & 8) != 0)
		{
			return true;
		}
		// The parent is drawn first so a dialog appears over it; list menus skip this because they
		// cover the whole screen.
		if (obj[1] != -1 && obj[4] != 8)
		{
			drawObject( g, findObjectById( obj[1]));
		}
		// Events queued without being started (see addObject) start on their first frame here.
		if ((obj[5] & 16) == 0)
		{
			useObject( obj);
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		boolean ret = false;

		// Types 7, 12 and 21 do all their work in useObject and finish on their first frame.
		if (obj[4] == 7 || obj[4] == 12 || obj[4] == 21)
		{
			obj[5] |= 1;
			obj[5] &= ~16;
			ret = true;
		}
		// The low 3 bits of byte 11 count the targets; target i (id at 12 + 2i, area at 13 + 2i)
		// is shown when bit 3 + i is set and hidden otherwise. Example: 0x0A has two targets,
		// shows the first and hides the second.
		if (obj[4] == 19)
		{
			short validMask = 8;
			for (int i = 0; i < (obj[11] & 7); i++)
			{
				byte[] t = findObjectById( obj[12+i * 2]);
				// A target that is not loaded, or belongs to another area, is replaced by a bare
				// array so only its hidden-list key changes.
				if (null == t || t[3] != obj[12+i * 2 + 1])
				{
					t = new byte[27];
					t[3] = obj[12+i * 2 + 1];
					t[2] = obj[12+i * 2];
					t[5] = 0;
				}
				if ((validMask & obj[11]) != 0)
				{
					showObject( t);
				}
				else
				{
					hideObject( t);
				}
				validMask <<= 1;
				needsRepaint = true;
			}
			obj[5] |= 1;
			ret = true;
		}
		// Caption screen: frames 2..24 show text slot byte 11 on black in chunks of 7 characters,
		// rows 17 pixels apart. Example: 16 characters give rows of 7, 7 and 2. It finishes after
		// frame 25.
		if (obj[4] == 17)
		{
			animFrame++;
			int chunkEnd;
			int j;
			if ((animFrame > 1) && (animFrame < 25))
			{
				String chunk;
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setFont(MenuScreen.menuFont);
				// 黑屏
				int textLength = texts[obj[11] & 0xFF].length();
				for (j = 0; (j < textLength / 7 + 1) && (j * 7 < textLength); j++)
				{
					chunkEnd = textLength;
					if ((j + 1) * 7 <= textLength)
					{
						chunkEnd = (j + 1) * 7;
					}
					chunk = texts[obj[11] & 0xFF].substring(j * 7, chunkEnd);
					if ((chunk != null) && (chunk.length() > 0))
					{
						drawOutlinedText(g, chunk, getWidth() / 2, getHeight() / 2 - 17 + 17 * j, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			// For text 251 the request list runs once, at frame 8; on success flag 32 makes the
			// event hide itself when it finishes.
			if ((animFrame == 8) && (obj[11] & 255) == 251)
			{
				if (checkUpdate())
				{
					obj[5] |= 32;
				}
			}
			if (animFrame > 25)
			{
				needsRepaint = true;
				obj[5] |= 1;
				obj[5] &= ~16;
				ret = true;
			}
		}
		// Map change: the high nibble of byte 13 is 16 for a loading caption or 32 for an
		// immediate load with no wipe, the low nibble picks the wipe style; byte 11 is the
		// location and byte 12 the area. The map loads at frame 1, the wipe runs to frame 7, and
		// the new location's region events are queued at the end.
		if (obj[4] == 4)
		{
			needsRepaint = true;
			int maxFrame = 7;
			// On frame 0 only the caption is drawn, and the map layer is not redrawn so the
			// caption stays visible.
			if (animFrame == 0 && (obj[13] & 240) == 16)
			{
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
				needsRepaint = false;
			}
			if (animFrame == 1 || (obj[13] & 240) == 32)
			{
				enterMap(obj[11], obj[12]);
			}
			if (animFrame < maxFrame && (obj[13] & 240) != 32)
			{
				g.setColor(0);
				if ((obj[13] & 15) == 0)
				{
					g.fillRect(0, 0, getWidth(), getHeight());
				}
				// Style 1 is a black rectangle shrinking toward the centre: at frame 2 of 7 it
				// starts 1/7 in from each side and spans 5/7.
				if ((obj[13] & 15) == 1)
				{
					g.fillRect(getWidth() * animFrame / 2 / maxFrame, getHeight() * animFrame / 2 / maxFrame,
							getWidth() - (getWidth() * animFrame / maxFrame), getHeight() - (getHeight() * animFrame / maxFrame));
				}
				else if ((obj[13] & 15) == 2)
				{
					// Style 2 is a black border whose strips are framesLeft / 14 of the screen
					// size, thinning to nothing.
					int framesLeft = (maxFrame - animFrame);
					g.fillRect(0, 0, getWidth(), getHeight() * framesLeft / 2 / maxFrame);
					g.fillRect(0, getHeight() * framesLeft / 2 / maxFrame, getWidth() * framesLeft / 2 / maxFrame,
							getHeight() - (getHeight() * framesLeft * 2 / 2 / maxFrame));
					g.fillRect(getWidth() - (getWidth() * framesLeft / 2 / maxFrame), getHeight() * framesLeft / 2 / maxFrame,
							getWidth() * framesLeft / 2 / maxFrame, getHeight() - (getHeight() * framesLeft * 2 / 2 / maxFrame));
					g.fillRect(0, getHeight() - (getHeight() * framesLeft / 2 / maxFrame) - 1, getWidth(), getHeight() * framesLeft / 2 / maxFrame);
				}
				else if ((obj[13] & 15) == 3)
				{
					// Styles 3 to 6 slide a black area off the screen downward, upward, to the
					// right and to the left.
					g.fillRect(0, getHeight() * animFrame / maxFrame, getWidth(), getHeight());
				}
				else if ((obj[13] & 15) == 4)
				{
					g.fillRect(0, 0, getWidth(), getHeight() - (getHeight() * animFrame / maxFrame));
				}
				else if ((obj[13] & 15) == 5)
				{
					g.fillRect(getWidth() * animFrame / maxFrame, 0, getWidth(), getHeight());
				}
				else if ((obj[13] & 15) == 6)
				{
					g.fillRect(0, 0, getWidth() - (getWidth() * animFrame / maxFrame), getHeight());
				}
				if ((obj[13] & 240) == 16)
				{
					g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					drawOutlinedText(g, "地图载入中……", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
				}
				animFrame++;
			}
			else
			{
				// The wipe is over: the event finishes and queues the region events for
				// (locationId, areaId).
				obj[5] |= 1;
				obj[5] &= ~16;
				ret = true;
				triggerRegion( locationId, areaId);
				needsRepaint = true;
			}
		}
		// Dialog box with an optional 16x32 portrait, or a spriteH-tall frame of the player sheet
		// for kind -5. Without a portrait the text starts at x 16 and may be 108 pixels wide; with
		// one it starts at 24 and stays within 100.
		if (obj[4] == 2)
		{
			int textShift = 8;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			g.fillRoundRect(4, 87, 120, 39, 6, 6);
			g.setColor(42,92,173);
			g.drawRoundRect(4, 87, 120, 39, 6, 6);
			
			if (obj[13] != -1 && obj[14] != -1)
			{
				// 带头像的对话框
				Image portrait = getIcon( obj[13], obj[14]);
				int portraitY = iconOffsetY( obj[13], obj[14]);
				if (obj[13] == -5)
				{
					// 玩家角色图
					g.setClip( 6, 91, spriteW, spriteH);
				}
				else
				{
					g.setClip( 6, 91, 16, 32);
				}
				g.drawImage( portrait, 6, 91 + portraitY, Graphics.TOP | Graphics.LEFT);
				g.setClip( 0, 0, getWidth(), getHeight());
				textShift = 0;
			}
			textPos = 0;
			String[] pageLines = new String[2];
			for (int page = 0; page < obj[12]; page++)
			{
				for (int line = 0; line < 2; line++)
				{
					// 100是宽度
					pageLines[line] = nextLine(obj[16] & 255, 100 + textShift);
				}
			}
			// A null line means the text ran out, so the second line is left blank.
			for (int line = 0; line < 2; line++)
			{
				String text = pageLines[line];
				if (text == null)
					break;
				g.setColor(textColor);
				g.setFont(MenuScreen.menuFont);
				// 24是文字起始位置
				g.drawString(text, 24 - textShift, 91 + line * 14 + 3, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Full-screen list: a shop parent adds the tab header with the active tab outlined and the
		// silver, an empty list shows emptyMessage, and the visible rows are drawn with the
		// selected one's description in the lower box.
		if (obj[4] == 8)
		{
			byte[] parent = findObjectById(obj[1]);
			g.setColor(13615804);
			g.fillRect(0, 0, 127, 127);
			g.setFont(MenuScreen.menuFont);
			g.setColor(33023);
			g.drawRect(0, 0, 127, 127);
			g.drawRect(0, 78, 127, 30);
			if (parent != null && parent[4] == 15)
			{
				if (tradeMode == 0)
				{
					drawOutlinedText(g, "买", 1, 1, Graphics.TOP | Graphics.LEFT);
					g.setColor(2303);
					g.drawString("卖", 15, 2, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(2303);
					g.drawString("买", 2, 2, Graphics.TOP | Graphics.LEFT);
					drawOutlinedText(g, "卖", 14, 1, Graphics.TOP | Graphics.LEFT);
				}
				dg.fillTriangle(30, 7, 35, 2, 35, 12, 0xFFFFFFFF);
				dg.fillTriangle(43, 7, 38, 2, 38, 12, 0xFFFFFFFF);
				g.setColor(16711680);
				g.drawString("金钱:" + gold, 45, 1, Graphics.TOP | Graphics.LEFT);
			}
			if (obj[11] == 0)
				drawWrapped( g, emptyMessage);

			for (int k = scrollOffset; k < scrollOffset + visibleRows && k < obj[11]; k++)
			{
				// Rows are read through their stored menuItems index, so one label table serves
				// lists whose rows were filtered.
				String def = menuItems[obj[11 + k * 2 + 1] & 255];
				String name = splitLine(def, 1);
				String desc = splitLine(def, 0);
				if (k == cursor)
				{
					drawWrapped( g, desc);
					g.setColor(255);
					g.drawImage( oj.loadImage(2), 2, listTop + (k - scrollOffset) * 14, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setColor(fgColor);
				}
				g.drawString(name, 20, listTop + (k - scrollOffset) * 14, Graphics.TOP | Graphics.LEFT);
			}
			drawOutlinedText(g, "确定", 2, 124, Graphics.BOTTOM | Graphics.LEFT);
			drawOutlinedText(g, "返回", 125, 124, Graphics.BOTTOM | Graphics.RIGHT);
		}
		// Battle screen: the enemy on the left with its name and hp bar, members stepping 20
		// pixels right and up from the lower right, and byte 7 choosing what animates. States used
		// here: 1 command choice, 5 enemy wind-up, 6 member attack, 8 damage to the enemy, 9
		// damage to the party, 11 heal, 14 heal target.
		if (obj[4] == 3)
		{
			int progress;
			byte action = obj[7];
			int x0 = 0;
			int y0 = 0;
			int w = getWidth();
			int baseY = getHeight() - oj.images[8].getHeight();
			drawBackground( g);
			g.setFont(MenuScreen.menuFont);

			drawOutlinedText(g, texts[nameIds[obj[11]]], 2, 2, Graphics.TOP | Graphics.LEFT);

			// The bar fills the width left beside the name. Example: 80 pixels with enemyHp 300 of
			// 720 gives 33.
			progress = MenuScreen.menuFont.stringWidth(texts[nameIds[obj[11]]]);
			int stW = w - 6 - progress;

			g.setColor(0);
			g.drawRect( progress + 3, 4, stW + 1, 6);	
			g.setColor(16711680);

			if ((obj[5] & 32) != 0)
			{
				// The bar width scales enemyHp against the maximum set at battle start, which
				// is doubled with flag 32.
				g.fillRect( progress + 4, 5, stW * enemyHp / (maxHpForLevel(obj[11]) * 2), 5);
			}
			else
			{
				g.fillRect( progress + 4, 5, stW * enemyHp / maxHpForLevel(obj[11]), 5);
			}

			// Party bars are 34 pixels at full hp or mp. Example: hp 120 of 480 fills 8.
			progress = 34;
			g.setColor(16711680);
			g.fillRect( 38, getHeight() - 16, progress * hp[activeMember] / maxHp[activeMember] , 5); // hp
			g.setColor(255);
			if (areaId == 12 || areaId == 13 || areaId == 14 || areaId == 15 || areaId == 16) 
			{
				g.setColor(98, 249, 81);
			}
			g.fillRect( 89, getHeight() - 16, progress * mp[activeMember] / maxMp[activeMember], 5); // mp
			// The enemy is not drawn here during its wind-up (state 5), where it is drawn
			// mid-screen instead, and shakes by one pixel while taking damage.
			if (action != 5)
			{
				if (action == 8)
				{
					drawFrame( g, portraits[0], x0 + 1 + animFrame % 2 + 5, y0 + 25, true, frameKey);
				}
				else
				{
					drawFrame( g, portraits[0], x0 + 1 + 5, y0 + 25, true, frameKey);
				}
			}

			int allyX = x0 + w - 48 + 4;
			int allyY = y0 + baseY - 42 - 8;
			animFrame++;
			// Drawn from the last member down, so member 0 overlaps member 1.
			for (int i = partySize - 1; i >= 0; i--)
			{
				int allyCurrentX = allyX + i * 20;
				int allyCurrentY = allyY - i * 20;
				if (memberIds[i] != -1)
				{
					// Markers: an arrow above the active member while choosing commands, and one
					// beside the heal target in state 14.
					if (action == 1 && activeMember == i)
					{
						int ry = allyCurrentY - 10 - (animFrame % 2) * 2;
						dg.fillTriangle(allyCurrentX + 4, ry - 1, allyCurrentX + 16, ry - 1, allyCurrentX + 10, ry + 5, 0xFF2222FF);
						dg.fillTriangle(allyCurrentX + 6, ry, allyCurrentX + 14, ry, allyCurrentX + 10, ry + 4, 0xFFFFFF22);
					}
					if (action == 14 && targetMember == i)
					{
						int rx = allyCurrentX - 10 - (animFrame % 2) * 2;
						int ry = allyCurrentY + 10;
						dg.fillTriangle(rx - 1, ry - 2, rx - 1, ry + 10, rx + 7, ry + 4, 0xFF2222FF);
						dg.fillTriangle(rx, ry, rx, ry + 8, rx + 5, ry + 4, 0xFFFFFF22);
					}
					if (action == 9 && (targetSide == i || targetSide == 255))
					{
						drawFrame( g, oj.images[i], allyCurrentX + (animFrame % 2) * 2, allyCurrentY, true, imageInfo[i]);
					}
					else
					{
						if (action != 6 || activeMember != i)
						{
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, true, imageInfo[i]);
						}
					}
					// The attacking member gets its acted bit as soon as its animation starts;
					// each branch below except guard ends by choosing a damage scale and moving to
					// state 8.
					if (action == 6 && activeMember == i)
					{
						memberFlags[activeMember] |= 1;
						// Plain attack: a streak for two frames, then damage.
						if (skillChoice == 99)
						{
							drawFrame( g, oj.images[i], allyX, allyY, false, imageInfo[i]);
							int ax = animFrame * 16;
							int ay = animFrame * 10;
							int rx = 8;
							int ry = 5;
							g.setColor(0xFFFFFF >> (animFrame % 10) * 5);
							int mx = allyX - ax - 15;
							int my = allyY + 10 - ay;
							g.setClip( 0, 0, getWidth(), getHeight());
							g.drawLine( mx, my, mx - rx, my -  ry);
							if (animFrame == 2)
							{
								damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
								obj[7] = 8;
							}
						}
						else if (skillChoice == SKILL_ATTACK)
						{
							// Attack skill: a projectile image until frame 4, two growing red
							// circles until 9, bursts until 13, then damage.
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, false, imageInfo[i]);
							int ax = allyX;
							int ay = allyY + 10;
							int raX = animFrame * 7 + 4 - animFrame % 2;
							int raY = animFrame * 7;
							int ax2 = (animFrame - 4) * 16;
							int ay2 = (animFrame - 4) * 10;
							int rx2 = 8;
							int ry2 = 5;
							int mx = allyX - ax2 - rx2 - 40;
							int my = allyY + 10 - ay2 - ry2 - 30;
							if (animFrame >= 4)
							{
								if (animFrame >= 9)
								{
									if (animFrame >= 13)
									{
										damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
										obj[7] = 8;
									}
									else
									{
										for (int k = -2; k < 1; k++)
										{
											int odd = (k % 2) == 0 ? 0 : 1;
											int ix = allyX - ax2 + k * 5 + odd * 3;
											int iy = allyY + 10 - ay2 - k * 5 + odd * 3;
											g.drawImage( oj.loadImage(20), ix + 7 + k * 4 + odd * 3, iy + 4 - k * 4 + odd * 3,  Graphics.TOP | Graphics.LEFT);
											g.drawImage( oj.loadImage(20), ix + k * 4 + odd * 2 + 30, iy - k * 4 + odd * 2 + 15,  Graphics.TOP | Graphics.LEFT);
										}
									}
								}
								else
								{
									g.setColor(0xFF0000);
									g.fillArc(ax - raX - 15, ay - raX + 5, 2 * raX - 40, 2 * raX - 40, 0, 360);
									g.setColor(0xFF0000);
									g.fillArc(ax - raY - 15, ay - raY + 5, 2 * raY - 40, 2 * raY - 40, 0, 360);
								}
							}
							else
							{
								g.drawImage( oj.loadImage(20), mx, my,  Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (skillChoice == SKILL_FIRE)
						{
							// Fire: three flames per frame from frame 2, read from fireX and fireY
							// in groups of three; damage comes at frame 3, the last group of the
							// six entries.
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, false, imageInfo[i]);
							int fireX[] = {0 + 15,10 + 15,15 + 15, 5 + 15,15 + 15,20 + 15,};
							int fireY[] = {y0 + 25 + 38,y0 + 25 + 30,y0 + 25 + 22,y0 + 25 + 35,y0 + 25 + 27,y0 + 25 + 19,};
							if (animFrame > 1)
							{
								for (int j = 0; j < 3; j++)
								{
									g.drawImage( oj.loadImage(19), fireX[(animFrame - 2) * 3 + j] + 5, fireY[(animFrame - 2) * 3 + j] - 5, Graphics.TOP | Graphics.LEFT);
									g.drawImage( oj.loadImage(19), fireX[(animFrame - 2) * 3 + j] + 24 + 5, fireY[(animFrame - 2) * 3 + j] + 14 - 5, Graphics.TOP | Graphics.LEFT);
								}
							}
							if (animFrame == 3)
							{
								damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
								obj[7] = 8;
							}
						}
						else if (skillChoice == SKILL_GUARD)
						{
							// Guard heals at once when the member stands alone; otherwise it
							// clears the acted bit and waits for a target in state 14, where the
							// confirm sets the bit again.
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, true, imageInfo[i]);
							targetMember = activeMember;
							if (aliveCount() == 1) 
							{
								healActive( 500);
								obj[7] = 11;
							} 
							else 
							{
								obj[7] = 14;
							}
							memberFlags[activeMember] &= ~1;
						}
						else if (skillChoice == SKILL_ICE)
						{
							// Ice: three shards, then one approaching shard, damage at frame 7.
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, false, imageInfo[i]);
							int ax2 = animFrame * 10;
							int ay2 = animFrame * 5;
							int iceOffsetX = 25;
							int iceOffsetY = 20;
							if (animFrame < 2)
							{
								for (int j = 0; j < 3; j++) 
								{
									g.setClip( 0, 0, getWidth(), getHeight());
									g.drawImage( oj.loadImage(22), allyX - ax2 - 20 + 20 * j - iceOffsetX, allyY + 10 - ay2 - j * 6 - 10 + 10 + 10 * j - iceOffsetY, Graphics.TOP | Graphics.LEFT);
								}
							}
							else if (animFrame < 5)
							{
								for ( int j = -1; j < 0; j++) 
								{
									g.setClip( 0, 0, getWidth(), getHeight());
									g.drawImage( oj.loadImage(22), allyX - ax2 - 10 - iceOffsetX, allyY + 10 - ay2 - j * 6 - 10 + 20 - iceOffsetY, Graphics.TOP | Graphics.LEFT);
								}
							}
							else if (animFrame < 7)
							{
								for (int j = -1; j < 0; j++) 
								{
									g.setClip( 0, 0, getWidth(), getHeight());
									g.drawImage( oj.loadImage(22), allyX - ax2 - iceOffsetX, allyY + 10 - ay2 - j * 6 - 10 + 30 - iceOffsetY, Graphics.TOP | Graphics.LEFT);
								}
							}
							else
							{
								damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
								obj[7] = 8;
							}
						}
						else if (skillChoice == SKILL_THUNDER)
						{
							// Thunder: a bolt image rises for 8 frames, a group of three strikes
							// for 4 more, then damage at frame 12.
							drawFrame( g, oj.images[i], allyCurrentX, allyCurrentY, false, imageInfo[i]);
							int ax2 = allyX;
							int ay2 = allyY + 10;
							int raX = animFrame * 7 + 4 - animFrame % 2;
							int raY = animFrame * 7;
							if ((animFrame < 8))
							{
								g.drawImage( oj.loadImage(18), ax2 + 5, ay2 - (animFrame) * 6, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								if ((animFrame < 12))
								{
									int ax = (animFrame - 8) * 16;
									int ay = (animFrame - 8) * 10;
									int rx = 8;
									int ry = 5;
									int mx = allyX - ax - rx - 10;
									int my = allyY + 10 - ay - ry;
									g.drawImage( oj.loadImage(17), mx, my, Graphics.TOP | Graphics.LEFT);
									g.drawImage( oj.loadImage(17), mx + 24, my + 8, Graphics.TOP | Graphics.LEFT);
									g.drawImage( oj.loadImage(17), mx + 12, my + 16, Graphics.TOP | Graphics.LEFT);
								}
								else
								{
									damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
									animFrame = 0;
									obj[7] = 8;
								}
							}
						}
					}
					else
					{
						// Heal animation on the target: frames 0-3 converge three dots, frame 4
						// shows a dot, 5-7 a ring and the amount, and frame 8 ends the turn.
						if (action == 11 && targetMember == i)
						{
							if (animFrame < 4)
							{
								g.setColor(255,255,255);
								g.fillArc(allyCurrentX - 45 + animFrame * 15 + 5, allyCurrentY + 15, 10, 10, 0, 360);
								g.fillArc(allyCurrentX + 45 - animFrame * 15 + 5, allyCurrentY + 15, 10, 10, 0, 360);
								g.fillArc(allyCurrentX + 5, allyCurrentY - 45 + animFrame * 20, 10, 10, 0, 360);
							}
							else
							{
								if (animFrame < 5)
								{
									g.setColor(255,255,255);
									g.fillArc(allyCurrentX + 5, allyCurrentY + 15, 5, 5, 0, 360);
								}
								else
								{
									if (animFrame < 8)
									{
										g.setColor(0xFF0000);
										g.drawArc(allyCurrentX + (3 - animFrame) * 5, allyCurrentY + 20 - animFrame * 5, animFrame * 10, animFrame * 10, 0, 360);
										String healText = "+" + (lastDamage & 32767);
										// Yellow marks an hp gain from healActive or an hp item,
										// which set bit 15; other gains show blue, or green in
										// areas 12-16.
										if ((lastDamage & 32768) != 0)
										{
											g.setColor(0xFFFF00);
										}
										else
										{
											if (areaId == 12 || areaId == 13 || areaId == 14
													|| areaId == 15 || areaId == 16) 
											{
												g.setColor(98, 249, 81);
											}
											else
											{
												g.setColor(255);
											}
										}
										g.drawString(healText, allyCurrentX - 6, allyCurrentY - 6 - (animFrame) * 3, Graphics.TOP | Graphics.LEFT);
									}
									else
									{
										// A member who acted (a confirmed guard) passes the turn on,
										// and the enemy's turn comes once every member has acted.
										if ((memberFlags[activeMember] & 1) != 0)
										{
											assignIdle( obj);
										}
										else
										{
											obj[7] = 1;
										}
									}
								}
							}
						}
						else
						{
							// Enemy hit: frames 0-2 show the damage number over each target, and
							// frame 3 applies it.
							if (action == 9 && (targetSide == i || targetSide == 255))
							{
								if (animFrame >= 3)
								{
									// A member reaching 0 hp is knocked out; damage is rawDamage
									// scaled by damageScale. Example: 169 at scale 104 removes
									// 175.
									for (int j = 0; j < partySize; j++) 
									{
										if (memberIds[j] != -1 && (targetSide == 255 || targetSide == j)) 
										{
											int damage = rawDamage( obj[11], skillChoice, j) * damageScale / 100;
											hp[j] -= damage;
											if (hp[j] <= 0) 
											{
												hp[j] = 0;
												memberIds[j] = -1;
											}
										}
									}
									// Counts leading knocked-out members; if every member is down
									// the battle ends with outcome 1.
									int effectCount = 0;
									while (effectCount < partySize && memberIds[effectCount] == -1)
									{
										effectCount++;
									}
									if (effectCount == partySize)
									{
										obj[5] |= 1;
										cursor = 1;
										return finishAction( obj);
									}
									// A knocked-out active member hands the turn to the next
									// standing one, then a new round starts with all acted bits
									// cleared.
									if (targetSide == 255) 
									{
										for (int sideIdx = 0; sideIdx < partySize; sideIdx++) 
										{
											if (activeMember == sideIdx && memberIds[sideIdx] == -1) 
											{
												nextMember();
											}
										}
									} 
									else if (memberIds[targetSide] == -1 && activeMember == targetSide) 
									{
										nextMember();
									}
									obj[7] = 1;
									for ( int j = 0; j < 2; j++) 
									{
										memberFlags[j] = 0;
									}
								}
								else
								{
									int damage = rawDamage( obj[11], skillChoice, i) * damageScale / 100;
									g.setColor(0xFF0000);
									g.drawString("-" + damage, allyCurrentX - 6, allyCurrentY - 6 - (animFrame) * 3, Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
				}
			}
			// Damage to the enemy: the number rises for frames 0-4 and is subtracted at frame 5; a
			// critical multiplies it by 1.7. Example: 200 becomes 340.
			if (action == 8)
			{
				if (animFrame < 5)
				{
					int damage = damageOf( obj[11], skillChoice) * damageScale / 100;
					if (critical) 
					{
						damage = damage * 170 / 100;
					}
					g.setColor(0xFF0000);
					g.drawString("-" + damage, x0 + 1 + 16, y0 + 25 - (animFrame) * 2, Graphics.TOP | Graphics.LEFT);
				}
				if (animFrame == 5)
				{
					int damage = damageOf( obj[11], skillChoice) * damageScale / 100;
					if (critical) 
					{
						damage = damage * 170 / 100;
					}
					enemyHp -= damage;
					// A defeated enemy adds its reward and ends the battle with outcome 0;
					// otherwise assignIdle passes the turn to the next member or the enemy.
					if (enemyHp <= 0)
					{
						pendingReward = (short) (pendingReward + rewardOf( obj[11]));
						enemyHp = 0;
						cursor = 0;
						obj[5] |= 1;
						return finishAction( obj);
					}
					assignIdle( obj);
				}
			}
			// Enemy wind-up: drawn mid-screen for four frames, then the hit (state 9) with a fresh
			// damage scale.
			if (action == 5)
			{
				int ax = 50;
				int ay = 50;
				drawFrame( g, portraits[0], ax, ay, false, frameKey);
				if (animFrame >= 4)
				{
					damageScale = 95 + (int) ((System.currentTimeMillis() / 10) % 15);
					obj[7] = 9;
				}
				// Battle id 19 in area 0 stops at the wind-up: it queues objects 6, 5 and 20, with
				// 5 and 20 given parent 19, turns the player upward and closes the battle.
				if ((obj[2] == 19) && areaId == 0)
				{
					facing = 3;
					addObject(findObjectById((byte) 6));
					byte[] t = findObjectById((byte) 5);
					t[1] = 19;
					addObject(t);
					t = findObjectById((byte) 20);
					t[1] = 19;
					addObject(t);
					obj[5] |= 1;
					return true;
				}
			}
			// A state change in this frame restarts animFrame for the next state.
			if (action != obj[7])
			{
				animFrame = 0;
			}
		}
		// Status screen for member equipIndex; every stat is derived when drawn.
		if (obj[4] == 11)
		{
			g.setColor(133, 110, 97);
			// 整屏填充背景
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(MenuScreen.menuFont);
			int x0 = 2;
			int y0 = 4;
			// 当前角色标签
			g.setColor(133, 110, 97);
			g.fillRect(equipIndex * 14, 0, 14, 14);
			// 角色图
			g.setClip(1, 1, 18, 35);
			g.drawImage(iconSheet, 1, 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			// 左边基础信息
			g.drawString("级别:" + rank, x0 + 20, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("经验值:" + exp[equipIndex], x0 + 20, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 17;
			g.drawString("生命值:" + hp[equipIndex] + "/" + maxHp[equipIndex], x0, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("气力值:" + mp[equipIndex] + "/" + maxMp[equipIndex], x0, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			// Attack is 20 * level scaled by attackBonus percent and defence 10 * level by
			// defenseBonus. Example: level 5 with bonus 1 gives attack 101.
			g.drawString("攻击力:" + (20 * level[equipIndex] * (100 + attackBonus[equipIndex]) / 100) + "  防御力:" + (10 * level[equipIndex] * (100 + defenseBonus[equipIndex]) / 100), x0, y0,
					Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("金钱:" + gold, x0, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("衣服:" + splitLine(texts[itemTextIds[ equipment[equipIndex][1]]], 1), x0, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("武器:" + splitLine(texts[itemTextIds[ equipment[equipIndex][0]]], 1), x0, y0, Graphics.TOP | Graphics.LEFT);
			y0 += 13;
			g.drawString("查看物品", x0, getHeight() - 13, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", getWidth() - 26, getHeight() - 13, Graphics.TOP | Graphics.LEFT);
		}
		// Flag 32 hides an event once it finishes, so a one-time event does not come back on the
		// next map load.
		if (ret && (obj[5] & 32) != 0)
		{
			hideObject( obj);
		}
		return ret;
	}

	/**
	 * frameWidths[index] is the frame width and frameHeights[index] is the split height. The part
	 * below the split is always drawn from the image shifted up. Flip bit 0 clear redraws the
	 * upper part from the same shift, and any flip bits draw it unshifted. When not outOfFrame and
	 * the image is at least 2 pixels wider than the frame, the right-hand part of the image is
	 * used.
	 */
	public final void drawFrame( Graphics g, Image imgTab, int dx, int dy, boolean outOfFrame, int imgConfig)
	{
		// imgConfig >> 10 为帧编号，(imgConfig >> 8) & 3 为绘制方式
		int index = imgConfig >> 10;
		int flip = imgConfig >> 8 & 0x3;
		int outLeft = 0;
		int clipWidth = 0;
		if (imgTab == null)
			return;
		if (!outOfFrame && imgTab.getWidth() - frameWidths[index] >= 2)
		{

			clipWidth = imgTab.getWidth() - frameWidths[index];
			outLeft = dx - frameWidths[index];
		}
		else
		{
			clipWidth = frameWidths[index];
			outLeft = dx;
		}
		
		g.setClip( dx, dy + frameHeights[index], clipWidth, this.getHeight());
		g.drawImage( imgTab, outLeft, dy - frameHeights[index], Graphics.TOP | Graphics.LEFT);
		if ((flip & 1) == 0)
		{
			g.setClip( dx, dy, clipWidth, frameHeights[index]);
			g.drawImage( imgTab, outLeft, dy - frameHeights[index], Graphics.TOP | Graphics.LEFT);
		}
		if (flip > 0)
		{
			g.setClip( dx, dy, clipWidth, frameHeights[index]);
			g.drawImage( imgTab, outLeft, dy, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip( 0, 0, this.getWidth(), this.getHeight());
	}

	/**
	 * Draws each on-screen sprite whose depth line is below lineY when front is true, or at or
	 * above it otherwise. Kind -11 with icon 10 or more is a text label from texts, -11 below 10
	 * draws nothing, -4 with icon over 31 is drawn rotated, and the rest cut one frame from their
	 * image.
	 */
	public final void drawSprites( Graphics g, int lineY, boolean front)
	{
		for (int i = 0; i < spriteCount; i++)
		{
			String outChar = "";
			int outWidth = 16;
			int outHeight = 16;
			int j = i * 5;
			short v = sprites[j + 0];
			if (v == -4)
			{
				// icon拓展
				outHeight = 32;
			}
			if (v == -11)
			{
				if (sprites[j + 1] < 10)
				{
					outWidth = 48;
					outHeight = 48;
				}
				else
				{
					outChar = texts[sprites[j + 1]];
					outWidth = MenuScreen.menuFont.stringWidth(outChar);
					outHeight = MenuScreen.menuFont.getHeight();
				}
			}
			// Culling uses the sprite's size, so partly visible sprites are still drawn.
			if (sprites[j + 2] > viewX - outWidth)
			{
				if (sprites[j + 2] < viewX + getWidth())
				{
					if (sprites[j + 3] > viewY - outHeight)
					{
						if (sprites[j + 3] < viewY + getHeight())
						{
							// front为true时绘制位于人物前面的物体，否则绘制后面的物体
							if ((sprites[j + 4] > lineY) == front)
							{
								Image tmpImg;
								if (v == -11)
								{
									if (sprites[j + 1] >= 10)
									{
										g.setFont(MenuScreen.menuFont);
										drawOutlinedText(g, outChar, sprites[j + 2] - viewX, sprites[j + 3] - viewY, Graphics.TOP | Graphics.LEFT);
									}
								}
								else
								{
									// Rotated -4 sprites use a 32x16 clip and shift the sheet by
									// 32 * (icon - 10) pixels.
									if (sprites[j + 1] > 31 && v == -4)
									{
										tmpImg = getIcon( v, sprites[j + 1] - 10);
										DirectGraphics dg = DirectUtils.getDirectGraphics(g);
										g.setClip( sprites[j + 2] - viewX, sprites[j + 3] - viewY, 32, 16);
										dg.drawImage( tmpImg, sprites[j + 2] - viewX - 32 * (sprites[j + 1] - 10), sprites[j + 3] - viewY, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
										g.setClip( 0, 0, this.getWidth(), this.getHeight());
									}
									else
									{
										tmpImg = getIcon( v, sprites[j + 1]);
										int offsetY = iconOffsetY( v, sprites[j + 1]);
										g.setClip( sprites[j + 2] - viewX, sprites[j + 3] - viewY, outWidth, outHeight);
										if (null != tmpImg)
										{
											if (v == -8)
											{
												DirectUtils.getDirectGraphics(g).drawImage( tmpImg, sprites[j + 2] - viewX, sprites[j + 3] - viewY + offsetY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
											}
											else
											{
												g.drawImage( tmpImg, sprites[j + 2] - viewX, sprites[j + 3] - viewY + offsetY,  Graphics.TOP | Graphics.LEFT);
											}
										}
										g.setClip( 0, 0, this.getWidth(), this.getHeight());
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the visible tile window; a cell whose tile is in underlaidTiles gets defaultTile
	 * painted first, then its own tile, mirrored when bit 7 is set. Example: vx 40 on a 128-pixel
	 * screen covers columns 2 to 11.
	 */
	public final void drawTiles( Graphics g, int tileW, int tileH, int vx, int vy, int screenW, int screenH)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int startX = vx / tileW;
		int endX = (vx + screenW - 1 + 15) / tileW;
		int startY = vy / tileH;
		int endY = (vy + screenH - 1 + 15) / tileH;
		// tmpX starts one tile to the left because it is advanced before each cell is drawn.
		int tmpX = startX * tileW - (viewX - minX) - tileH;
		int tmpY = startY * tileH - (viewY - minY);
		byte[] underlaidTiles = { 127, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 37, 52, 53, 54, 56 };


		for (int j = startY; j <= endY; j++)
		{
			for (int i = startX; i <= endX; i++)
			{
				byte tmpTile;
				// Cells outside the map draw tile 43.
				if (i < mapCols && j < mapRows && i >= 0 && j >= 0)
					tmpTile = mapTiles[j * mapCols + i];
				else
					tmpTile = 43;
				tmpX += tileW;
				for (int k = 0; k < underlaidTiles.length; k++)
				{
					if (underlaidTiles[k] == (tmpTile & 127) && (defaultTile & 127) < tiles.length)
					{
						Image tmpImg = tiles[defaultTile & 127];
						if ((defaultTile & 128) != 0) // 镜像
							dg.drawImage( tmpImg, tmpX, tmpY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
						else
							g.drawImage( tmpImg, tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
						break;
					}
				}
				Image tmpImg;
				// Tile numbers beyond the loaded tile table draw nothing.
				if ((tmpTile & 127) < tiles.length)
					tmpImg = tiles[tmpTile & 127];
				else
					tmpImg = null;
				if (null == tmpImg)
				{
					continue;
				}
				// Bit 7 of a tile byte means a horizontal mirror.
				if ((tmpTile & 128) != 0)
				{
					// 镜像
					dg.drawImage( tmpImg, tmpX, tmpY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
				}
				else
				{
					g.drawImage( tmpImg, tmpX, tmpY, Graphics.TOP | Graphics.LEFT);
				}
			}
			tmpY += tileH;
			tmpX = startX * tileW - (viewX - minX) - tileW;
		}
	}

	/**
	 * Adds (show) or removes the sprite of an object that has bit 2 and is not global. The top two
	 * bits of byte 6 choose the kind: 64 a 32-pixel-tall sprite raised 16 pixels, 128 a mirrored
	 * tile, 0 a tile, 192 a kind -11 sprite; bytes 9 and 10 are its tile row and column.
	 */
	public final void refreshObject(byte[] obj, boolean show)
	{
		// 没有图像的对象不处理
		if ((obj[5] & 2) == 0)
		{
			return;
		}
		// 全局对象不处理
		if ((obj[3] & 240) == 240)
		{
			return;
		}
		int type = -11;
		int limitBack = -128;
		int extraSpriteY = 0;
		if ((obj[6] & 192) == 64)
		{
			type = -4;
			extraSpriteY = 16;
			limitBack = 16;
		}
		else if ((obj[6] & 192) == 128)
		{
			type = -8;
			extraSpriteY = 0;
			limitBack = 16;
		}
		else if ((obj[6] & 192) == 0)
		{
			type = 127;
			extraSpriteY = 0;
			limitBack = 16;
		}
		byte icon = (byte) (obj[6] &  ~192);
		// Rotated -4 sprites sort 16 pixels above their row.
		if ((icon > 31) && ((type == -4)))
		{
			limitBack = -16;
		}

		// Removal finds the first entry matching kind, icon and position and closes the gap; with
		// no match the index equals spriteCount and nothing moves.
		if (!show)
		{
			int i = 0;
			for (i = 0; i < spriteCount; i++)
			{
				int j = i * 5;
				if (sprites[j + 0] == -1)
				{
					continue;
				}
				if (sprites[j + 0] != type)
				{
					continue;
				}
				if (sprites[j + 1] != icon)
				{
					continue;
				}
				if (sprites[j + 2] != obj[10] * 16)
				{
					continue;
				}
				if (sprites[j + 3] != obj[9] * 16 - extraSpriteY)
				{
					continue;
				}
				spriteCount--;
				break;
			}
			for (; i < spriteCount; i++)
			{
				int j = i * 5;
				sprites[j + 0] = sprites[j + 5 + 0];
				sprites[j + 1] = sprites[j + 5 + 1];
				sprites[j + 2] = sprites[j + 5 + 2];
				sprites[j + 3] = sprites[j + 5 + 3];
				sprites[j + 4] = sprites[j + 5 + 4];
			}
		}
		else
		{
			// Appended at the end, so later objects draw over earlier ones on the same side of the
			// player.
			int j = spriteCount * 5;
			sprites[j + 0] = (short) type;
			sprites[j + 1] = (short) icon;
			sprites[j + 2] = (short) (obj[10] * 16);
			sprites[j + 3] = (short) (obj[9] * 16 - extraSpriteY);
			sprites[j + 4] = (short) (obj[9] * 16 + limitBack);
			spriteCount++;
		}
		needsRepaint = true;
	}

	/**
	 * Ends a member's action: if every standing member has acted the enemy takes its turn (state
	 * 5); otherwise the command state returns with the next standing member active.
	 */
	public final void assignIdle(byte[] obj)
	{
		int checkIdx;
		for (checkIdx = 0; checkIdx < partySize; checkIdx++)
		{
			if (memberIds[checkIdx] != -1)
			{
				if ((memberFlags[checkIdx] & 1) == 0)
				{
					break;
				}
			}
		}
		if (checkIdx == partySize)
		{
			obj[7] = 5;
		}
		else
		{
			obj[7] = 1;
			nextMember();
		}
	}

	/**
	 * Moves activeMember to the next standing member, wrapping; it needs at least one standing
	 * member.
	 */
	public final void nextMember()
	{
		do
		{
			activeMember++;
			if (activeMember >= partySize)
			{
				activeMember = 0;
			}
		}
		while (memberIds[activeMember] == -1);
	}

	public final int aliveCount()
	{
		int alive = 0;
		for (int i = 0; i < partySize; i++)
		{
			if (memberIds[i] != -1)
			{
				alive++;
			}
		}
		return alive;
	}

	/**
	 * Heals targetMember by up to basePower, never above maxHp. Example: maxHp 300 and hp 120 heal
	 * 180, stored as 180 with bit 15 set.
	 */
	public final void healActive(int basePower)
	{
		lastDamage = (short) basePower;
		if (lastDamage > maxHp[targetMember] - hp[targetMember])
		{
			lastDamage = (short) (maxHp[targetMember] - hp[targetMember]);
		}
		hp[targetMember] += lastDamage;
		lastDamage |= -32768;
	}

	/**
	 * Completes a step of an event and returns true when it closed; callers set the remove bit
	 * first to ask for closing. Otherwise dialogs turn a page, lists pass their choice to the
	 * parent, and battles settle the outcome held in cursor.
	 */
	public final boolean finishAction( byte[] obj)
	{
		if (obj[4] == 2)
		{
			if ((obj[5] & 1) != 0)
			{
				// A closing dialog hides the object named in byte 0, and some dialogs, by id and
				// area, empty one inventory slot.
				if (obj[0] != -1)
				{
					byte[] parent = findObjectById( obj[0]);
					if (null != parent)
					{
						hideObject( parent);
					}
				}
				if ((obj[5] & 32) != 0)
				{
					hideObject( obj);
				}
				if (obj[2] == 7 && areaId == 7)
				{
					inventory[18] = 0;
				}
				if (obj[2] == 3 && areaId == 15)
				{
					inventory[19] = 0;
				}
				if (obj[2] == 16 && areaId == 4)
				{
					inventory[20] = 0;
				}
				// Dialog 4 in area 1 takes item 17 away; when member 0's weapon slot holds 17,
				// useItem for slot 12 runs first.
				if (obj[2] == 4 && areaId == 1)
				{
					if (equipment[0][0] == 17)
					{
						useItem( (short)12, 0);
						inventory[17] = 0;
					}
					else
					{
						inventory[17] = 0;
					}
				}
				obj[5] &= ~16;
				if (obj[2] == 2 && areaId == 17)
				{
					oj.instance.showMenuFromGame();
				}
				return true;
			}
			// Not closing: the next page shows.
			obj[12]++;
			return false;
		}
		if (obj[4] == 8)
		{
			if ((obj[5] & 1) != 0)
			{
				short picked;
				// 255 passes a cancel to the parent; otherwise the value at 13 + 2 * cursor is the
				// chosen item or skill.
				if ( 255 == cursor)
				{
					picked = 255;
				}
				else
				{
					picked = obj[11 + cursor * 2 + 2];
				}
				if (obj[1] != -1)
				{
					byte[] parent = findObjectById( obj[1]);
					// When the parent accepts, the list detaches from it and closes; otherwise the
					// list stays open and a shop rebuilds the current tab to show new counts.
					if (applyItem( picked, parent))
					{
						obj[1] = -1;
						needsRepaint = true;
						return true;
					}
					// 清除移除标记，菜单保持打开
					obj[5] &= ~1;
					if (parent != null && parent[4] == 15)
					{
						if (tradeMode == 1)
						{
							buyCursor = cursor;
							buyScroll = scrollOffset;
							buildBuyList( obj, parent);
						}
						else
						{
							sellCursor = cursor;
							sellScroll = scrollOffset;
							buildSellList( obj, parent);
						}
					}
					return false;
				}
				return true;
			}
			return false;
		}
		if (obj[4] == 3)
		{
			if ((obj[5] & 1) != 0)
			{
				// Winning a flag 64 battle starts a second phase instead: flags 64 and 1 are
				// cleared, enemy hp doubles, acted bits reset and the next enemy image loads.
				if ((obj[5] & 64) != 0 && 0 == cursor)
				{
					obj[5] &= ~65;
					obj[7] = 1;
					enemyHp = maxHpForLevel(obj[11]) * 2;
					memberFlags[0] &= ~1;
					memberFlags[1] &= ~1;
					frameKey++;
					portraits[0] = oj.loadPatchedImage( 8 + (frameKey >> 10), frameKey & 255);
					return false;
				}
				obj[5] &= ~16;
				portraits[0] = null;
				System.gc();
				String warInfo = null;
				// Win: object 15 of area 11 appears after battle 13 there, silver at byte 12 is
				// paid times 10, item pairs at 14 + 2i (slot) and 15 + 2i (count) are added, then
				// experience.
				if (0 == cursor)
				{
					if (obj[2] == 13 && areaId == 11)
					{
						byte[] t = findObjectById( (byte) 15);
						if (null == t)
						{
							t = new byte[27];
							t[3] = 11;
							t[2] = 15;
							t[5] = 0;
						}
						showObject( t);
					}
					//胜利
					warInfo = "战斗胜利。";
					battleWins++;
					if (obj[12] != 0 || 0 != obj[13])
					{
						warInfo += "得到 ";
					}
					if (obj[12] != 0)
					{
						warInfo += ((obj[12] & 255) * 10) + " 两银子";
						gold += (obj[12] & 255) * 10;
						warInfo += "，";
					}
					for (int i = 0; i < obj[13]; i++)
					{
						warInfo += obj[13 + i * 2 + 2] + " 个" + splitLine( texts[itemTextIds[obj[13 + i * 2 + 1]]], 1);
						warInfo += "，";
						inventory[obj[13 + i * 2 + 1]] = (short) (inventory[obj[13 + i * 2 + 1]] + obj[13 + i * 2 + 2]);
					}
					// The active member gets pendingReward and the other four fifths; a
					// knocked-out member loses another fifth, and member 1's share is then cut to
					// two thirds. Example: 100 with member 0 active gives 100 and 80 * 2 / 3 = 53.
					int[] reward = new int[2];
					reward[activeMember] = pendingReward;
					reward[1 - activeMember] = (pendingReward * 4 / 5);
					if (memberIds[0] == -1)
					{
						reward[0] = reward[0] * 4 / 5;
					}
					if (memberIds[1] == -1)
					{
						reward[1] = reward[1] * 4 / 5;
					}
					reward[1] = reward[1] * 2 / 3;
					warInfo += gainExp( reward[0], 0);
					if (partySize > 1)
					{
						warInfo += "，";
						warInfo += gainExp( reward[1], 1);
					}
					// The trigger stays spent so the battle does not start again.
					currentTrigger[1] |= 1;
					if ((obj[5] & 32) != 0)
					{
						hideObject( obj);
					}
				}
				if (1 == cursor)
				{
					//战败
					warInfo = "人间的魔物竟然这么强。";
				}
				if (2 == cursor)
				{
					//撤退
					warInfo = "暂不与你纠缠！";
				}
				// 复原obj
				for (int i = 11; i < 27; i++)
				{
					// Bytes 11..26 come back from savedBattle, undoing the silver bonus; flag 64
					// is restored too, so a two-phase battle has its second phase again next time.
					obj[i] = savedBattle[i];
				}
				if ((savedBattle[5] & 64) != 0)
				{
					obj[5] |= 64;
				}
				savedBattle = null;
				// Result dialog with the player portrait, showing texts[7].
				byte[] msg = new byte[27];
				initObject( msg, (byte) -5, (byte) 2);
				msg[13] = -5;
				msg[14] = 0;
				texts[7] = warInfo;
				msg[15] = 1;
				msg[16] = 7;
				addObject( msg);
				// Battle images are released before the map screen returns.
				oj.images[0] = null;
				oj.images[1] = null;
				oj.images[7] = null;
				oj.images[8] = null;
				oj.images[10] = null;
				System.gc();
				return true;
			}
			// Not closing: a started battle enters the command state with no member marked as
			// acted.
			if (obj[7] == 0)
			{
				obj[7] = 1;
				for ( int i = 0; i < 2; i++)
				{
					memberFlags[i] = 0;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Applies a list choice (255 = cancel) to the list's parent and returns true when the list
	 * should close. Battles take a skill or item, the status screen uses an item, shops buy or
	 * sell, and any other parent is closed.
	 */
	public final boolean applyItem( short item, byte[] obj)
	{
		if (obj[4] == 3)
		{
			if (obj[7] == 7)
			{
				if (255 == item)
				{
					obj[7] = 1;
				}
				else
				{
					skillChoice = item;
					// Skill 99 is free; other skills take skillCost from the active member's mp
					// before the attack animation.
					if (skillChoice != 99)
					{
						mp[activeMember] -= skillCost( skillChoice);
					}
					obj[7] = 6;
					animFrame = 0;
				}
			}
			else if (obj[7] == 12)
			{
				if (255 == item)
				{
					obj[7] = 1;
				}
				else
				{
					lastDamage = useItem( item, activeMember);
					// -1 (nothing held, or an effect outside hp and mp) and -2 (item for the other
					// member) leave the turn unused.
					if (lastDamage == -1 || lastDamage == -2)
					{
						obj[7] = 1;
					}
					else
					{
						animFrame = 0;
						targetMember = activeMember;
						obj[7] = 11;
					}
				}
			}
			else if (obj[7] == 0)
			{
				return finishAction( obj);
			}
			return true;
		}
		if (obj[4] == 11)
		{
			if (255 == item)
			{
				return true;
			}
			// Results: -3 is equipment refused in areas 12-15, -2 an item for the other member;
			// slots above 5 except 36 are reported as equipped.
			short result = useItem( item, equipIndex);
			if (result == -3)
			{
				texts[7] = "此装备在水中无法使用！";
			}
			else if (result == -2)
			{
				texts[7] = "此物品无法使用！";
			}
			else
			{
				String itemName = splitLine(texts[itemTextIds[item]], 1);
				texts[7] = "使用了一个" + itemName;
				if (item > 5 && item != 36)
				{
					texts[7] = "装备" + itemName;
				}
			}
			// Replays the confirm key on the status screen to open a fresh item list with the new
			// counts, then shows the message over it; the message's parent -3 is that list's id.
			handleObjectKey( obj, Canvas.KEY_NUM5);
			byte[] msg = new byte[27];
			initObject( msg, (byte) -5, (byte) 2);
			msg[1] = -3;
			msg[13] = -1;
			msg[14] = -1;
			msg[15] = 1;
			msg[16] = 7;
			addObject( msg);
			return true;
		}
		if (obj[4] == 15)
		{
			if (255 != item)
			{
				if (tradeMode == 0)
				{
					// Buying needs the full price; selling refuses items priced 0 and pays half.
					// Example: price 40 sells for 20.
					if (itemPrices[item] > gold)
					{
						texts[7] = "你的银两不够！";
					}
					else
					{
						texts[7] = "购买了一个" + splitLine(texts[itemTextIds[item]], 1);
						inventory[item]++;
						gold -= itemPrices[item];
					}
				}
				else
				{
					if (itemPrices[item] == 0)
					{
						texts[7] = "此物品不能买卖！";
					}
					else
					{
						texts[7] = "卖出了一个" + splitLine(texts[itemTextIds[item]], 1);
						inventory[item]--;
						gold += itemPrices[item] / 2;
					}
				}
				byte[] msg = new byte[27];
				initObject( msg, (byte) -5, (byte) 2);
				msg[1] = -3;
				msg[13] = -1;
				msg[14] = -1;
				msg[15] = 1;
				msg[16] = 7;
				addObject( msg);
				// The list stays open after a trade.
				return false;
			}
			// Cancel closes the shop.
			obj[5] |= 1;
			if ((obj[5] & 32) != 0)
			{
				hideObject( obj);
			}
			return true;
		}
		// Other parents simply close.
		obj[5] |= 1;
		finishAction( obj);
		return false;
	}

	/**
	 * Fills an event header: the second argument becomes the id in byte 2, the current area goes
	 * to byte 3, flags are cleared, and bytes 0 and 1 (close target and parent) are set to -1.
	 */
	public final void initObject( byte[] obj, byte area, byte objType)
	{
		// 初始化对象
		obj[2] = area;
		obj[3] = (byte) areaId;
		obj[4] = objType;
		obj[5] = 0;
		obj[1] = -1;
		obj[0] = -1;
	}

	/**
	 * Fills a list with the shop's stock from parent bytes 12 onward, each label showing the
	 * price, and restores the stock tab's cursor, pulling it back inside the row count.
	 */
	public final void buildSellList( byte[] buyList, byte[] parent)
	{
		//构建商店出售的物品列表
		byte count = 0;
		for (count = 0; count < parent[11]; count++)
		{
			menuItems[count] = texts[itemTextIds[parent[11 + count + 1]]] + "   " + (itemPrices[parent[11 + count + 1]]);
			buyList[11 + count * 2 + 1] = count;
			buyList[11 + count * 2 + 2] = parent[11 + count + 1];
		}
		buyList[11] = parent[11];
		buyList[1] = parent[2];
		cursor = sellCursor;
		scrollOffset = sellScroll;
		if (cursor >= buyList[11])
		{
			cursor = buyList[11] - 1;
			scrollOffset--;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
	}

	/**
	 * Fills a list with every held item for the selling tab and restores that tab's cursor.
	 */
	public final void buildBuyList( byte[] buyList, byte[] parent)
	{
		//构建商店收购的物品列表（玩家的物品）
		emptyMessage = "没有可卖物品";
		byte count = 0;
		for (byte i = 0; i < inventory.length; i++)
		{
			if (inventory[i] > 0)
			{
				menuItems[count] = texts[itemTextIds[i]] + " " + inventory[i] + " 个";
				buyList[11 + count * 2 + 1] = count;
				buyList[11 + count * 2 + 2] = i;
				count++;
			}
		}
		buyList[11] = count;
		buyList[1] = parent[2];
		cursor = buyCursor;
		scrollOffset = buyScroll;
		if (cursor >= buyList[11])
		{
			cursor = buyList[11] - 1;
			scrollOffset--;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
	}

	/**
	 * Pushes an event. Types 4, 13, 3, 19, 20, 12 and 21 wait to be started by drawObject; all
	 * others start at once and are dropped if useObject reports them finished.
	 */
	public final void addObject( byte[] obj)
	{
		objectList.addElement( obj);
		if ((obj[4] == 4)
				|| (obj[4] == 13)
				|| obj[4] == 3
				|| obj[4] == 19
				|| obj[4] == 20
				|| obj[4] == 12
				|| obj[4] == 21)
		{
			// 这些对象不在加入时立即执行
			obj[5] &= ~1;
		}
		else
		{
			if (useObject( obj))
			{
				removeObject( obj);
			}
		}
	}

	public final void removeObject( byte[] obj) 
	{
		objectList.removeElement( obj);
	}

	/**
	 * Clears the spent bit of every loaded trigger so each can fire again.
	 */
	public final void rearmTriggers()
	{
		for (short i = 0; i < triggerCount; i++)
		{
			triggers[i][1] &= ~1;
		}
	}

	/**
	 * Reads the current area's triggers, map bounds, start point, regions, item, frame and
	 * character tables and objects from /oje, then the tile grid from /ojm, and finally the texts.
	 * Reading stops silently at the first failure; sprite and hit box sizes are set whatever
	 * happens.
	 */
	public final void loadMap( short mapIndex)
	{
		//从mapIndex处位置加载场景数据
		try
		{
			this.mapTiles = null;
			System.gc();
			InputStream is = getClass().getResourceAsStream("/oje");
			is.read();
			is.read();
			is.read();
			// Triggers come in groups: a group byte (the area) and a count precede each run.
			int triggersInFile = is.read() * 256 + is.read();
			triggerCount = 0;
			byte group = 0;
			int groupLeft = 0;
			for (int i = 0; i < triggersInFile; i++)
			{
				if (groupLeft == 0)
				{
					group = (byte) is.read();
					groupLeft = is.read();
				}
				groupLeft--;
				// Each trigger: tile position, a packed extent (low nibble added to the second
				// coordinate, high nibble to the first), an id count and the ids. Example:
				// position (4, 6) with 0x21 covers 4..6 and 6..7.
				int position = is.read();
				int position2 = is.read();
				int move = is.read();
				int moveX = move & 15;
				int moveY = move >> 4;
				int dialogCount = is.read();
				byte[] cache = new byte[dialogCount + 7];
				cache[0] = group;
				cache[1] = 0;
				cache[2] = (byte) position;
				cache[3] = (byte) position2;
				cache[4] = (byte) (position + moveY);
				cache[5] = (byte) (position2 + moveX);
				cache[6] = (byte) dialogCount;
				for (int j = 0; j < cache[6]; j++)
				{
					cache[6 + j + 1] = (byte) is.read();
				}
				// Only triggers of this area or of global groups are kept.
				if (cache[0] == areaId || (cache[0] & 240) == 240)
				{
					triggers[triggerCount++] = cache;
				}
			}
			int mapCount = is.read();
			// The map table has six-byte records: section count, min x, min y, max x, max y in
			// tiles, and the default tile; the rest of the table is skipped.
			is.skip(mapIndex * 6);
			sectionCount = is.read();
			minX = is.read() * 16;
			minY = is.read() * 16;
			maxX = is.read() * 16;
			maxY = is.read() * 16;
			defaultTile = (byte) is.read();
			is.skip((mapCount - 1 - mapIndex) * 6);
			// Start points are four bytes: facing in the top 3 bits and location in the low 5,
			// then area, x and y in tiles. Example: 0x62 is facing 3 at location 2. If none
			// matches, the last one read is used.
			int totalPoints = is.read();
			int pointIdx = 0;
			for (; pointIdx < totalPoints; pointIdx++)
			{
				int startPoint = is.read();
				facing = (short) (startPoint >> 5);
				startPoint &= 31;
				int startArea = is.read();
				startX = is.read() * 16;
				startY = is.read() * 16;
				if (startPoint == locationId && startArea == areaId)
				{
					break;
				}
			}
			// The view places the start 32 pixels inside the top-left corner, clamped to the map
			// bounds.
			viewX = (short) (startX - 32);
			if (viewX < minX)
			{
				viewX = (short) minX;
			}
			if (viewX > maxX - getWidth() + 16)
			{
				viewX = (short) (maxX - getWidth() + 16);
			}
			viewY = (short) (startY - 32);
			if (viewY < minY)
			{
				viewY = (short) minY;
			}
			if (viewY > maxY - getHeight() + 16)
			{
				viewY = (short) (maxY - getHeight() + 16);
			}
			// Skips the start points not yet read.
			is.skip((totalPoints - 1 - pointIdx) * 4);
			int regionCount = is.read();
			regions = new byte[regionCount][];
			for (int i = 0; i < regionCount; i++)
			{
				int cmds = is.read();
				regions[i] = new byte[cmds];
				is.read(regions[i], 0, cmds);
			}
			// Item records: text id, price as hi * 1024 + lo * 4 (1 and 10 give 1064), effect and
			// magnitude.
			int itemCount = is.read();
			itemTextIds = new short[itemCount];
			itemPrices = new int[itemCount];
			itemEffects = new byte[itemCount * 2];
			for (int i = 0; i < itemCount; i++)
			{
				itemTextIds[i] = (short) (is.read() * 256 + is.read());
				itemPrices[i] = is.read() * 1024 + is.read() * 4;
				itemEffects[i * 2] = (byte) is.read();
				itemEffects[i * 2 + 1] = (byte) is.read();
			}
			int frameCount = is.read();
			frameWidths = new short[frameCount];
			frameHeights = new short[frameCount];
			for (int i = 0; i < frameCount; i++)
			{
				frameWidths[i] = (short) is.read();  // 宽度
				frameHeights[i] = (short) is.read(); // 高度
			}
			int characterCount = is.read();
			imageInfo = new short[characterCount];
			levels = new short[characterCount];
			nameIds = new short[characterCount];
			for (int i = 0; i < characterCount; i++)
			{
				nameIds[i] = (short) (is.read() * 256 + is.read()); 
				levels[i] = (short) is.read();                       
				imageInfo[i] = (short) (is.read() * 256 + is.read());     
			}
			// spriteCount restarts here; enterMap rebuilds the sprites afterwards.
			spriteCount = 0;
			// Dialog portrait kind, chosen by the top two bits of the panel byte.
			byte[] maskTable = new byte[] { -4, -5, 127, -1 };
			byte[] cache = null;
			try
			{
				// Objects are grouped by area like triggers, and ids come in runs: a start id and
				// a count, each object taking the next id.
				int objectCount = is.read() * 256 + is.read();
				mapObjectCount = 0;
				byte objGroup = 0;
				int objGroupLeft = 0;
				int idLeft = 0;
				int nextId = 0;
				for (int i = 0; i < objectCount; i++)
				{
					if (objGroupLeft == 0)
					{
						objGroup = (byte) is.read();
						objGroupLeft = is.read();
					}
					objGroupLeft--;
					if (idLeft == 0)
					{
						nextId = is.read();
						idLeft = is.read();
					}
					idLeft--;
					cache = new byte[27];
					cache[2] = (byte) (nextId++);
					cache[3] = objGroup;
					cache[4] = (byte) is.read();
					cache[5] = (byte) is.read();
					// Bit 2 of the flags means the object has a sprite: icon byte, row and column
					// follow.
					if ((cache[5] & 2) != 0)
					{
						cache[6] = (byte) is.read();
						cache[9] = (byte) is.read();
						cache[10] = (byte) is.read();
					}
					cache[0] = -1;
					cache[1] = -1;
					// Battle payload: enemy slot, silver, item count, then all counts before all
					// item slots.
					if (cache[4] == 3)
					{
						cache[11] = (byte) is.read();
						cache[12] = (byte) is.read();
						cache[13] = (byte) is.read();
						for (int j = 0; j < cache[13]; j++)
						{
							cache[13 + j * 2 + 2] = (byte) is.read();
						}
						for (int j = 0; j < cache[13]; j++)
						{
							cache[13 + j * 2 + 1] = (byte) is.read();
						}
					}
					if (cache[4] == 21)
					{
						cache[11] = (byte) is.read();
					}
					if (cache[4] == 16)
					{
						cache[11] = (byte) is.read();
					}
					// Dialog payload: page 1, a panel byte (portrait kind and frame) and the text
					// slot.
					if (cache[4] == 2)
					{
						cache[15] = 1;
						int panel = is.read();
						cache[16] = (byte) is.read();
						cache[13] = maskTable[panel >> 6];
						cache[14] = (byte) (panel & 63);
					}
					// Map change payload: transition byte, location, area.
					if (cache[4] == 4)
					{
						cache[13] = (byte) is.read();
						cache[11] = (byte) is.read();
						cache[12] = (byte) is.read();
					}
					// Gift payload: pair count, then the counts, then the item slots.
					if (cache[4] == 5)
					{
						cache[11] = (byte) is.read();
						for (int j = 0; j < cache[11]; j++)
						{
							cache[11 + j * 2 + 2] = (byte) is.read();
						}
						for (int j = 0; j < cache[11]; j++)
						{
							cache[11 + j * 2 + 1] = (byte) is.read();
						}
					}
					// Shop payload: stock count and item slots.
					if (cache[4] == 15)
					{
						cache[11] = (byte) is.read();
						for (int j = 0; j < cache[11]; j++)
						{
							cache[11 + j + 1] = (byte) is.read();
						}
					}
					if (cache[4] == 17)
					{
						cache[11] = (byte) is.read();
					}
					// Switch payload: a count byte with the show bits, then the areas, then the
					// ids.
					if (cache[4] == 19)
					{
						cache[11] = (byte) is.read();
						for (int j = 0; j < (cache[11] & 7); j++)
						{
							cache[12+j * 2 + 1] = (byte) is.read();
						}
						for (int j = 0; j < (cache[11] & 7); j++)
						{
							cache[12+j * 2] = (byte) is.read();
						}
					}
					if (cache[3] == areaId || (cache[3] & 240) == 240)
					{
						mapObjects[mapObjectCount] = cache;
						mapObjectCount++;
					}
				}
				is.close();
			}
			catch (Exception e2)
			{
			}
			// Objects hidden earlier start hidden.
			for (int i = 0; i < mapObjectCount; i++)
			{
				for (int j = 0; j < hiddenCount; j++)
				{
					short id = (short) ((mapObjects[i][2] & 255) + (mapObjects[i][3] & 255) * 256);
					if (hiddenIds[j] == id)
					{
						mapObjects[i][5] |= 8;
						break;
					}
				}
			}
			System.gc();
			// /ojm starts with an index of section lengths; the skip adds the first sectionCount
			// lengths to the index size to reach this map's data.
			InputStream mapStream = getClass().getResourceAsStream("/ojm");
			mapStream.read();
			mapStream.read();
			mapStream.read();
			int idxLen = mapStream.read();
			mapStream.read();
			int fileIndex = idxLen * 2;
			for (int i = 0; i < sectionCount; i++)
			{
				int sectionLength = mapStream.read() * 256 + mapStream.read();
				fileIndex += sectionLength - 1;
			}
			fileIndex++;
			mapStream.skip(fileIndex);
			// Map header: source width and height, data length, base tile and the walkable tile
			// list.
			int srcWidth = mapStream.read();
			int srcHeight = mapStream.read();
			dataLength = mapStream.read() * 65536 + mapStream.read() * 256 + mapStream.read();
			byte baseTile = (byte) mapStream.read();
			walkTiles = new byte[mapStream.read()];
			mapStream.read(walkTiles);
			// The base tile in the walkable list is swapped for the area's default tile, unless
			// the area's default is -1, in which case the base tile becomes the default.
			for (int i = 0; i < walkTiles.length; i++)
			{
				if ((walkTiles[i] == (baseTile & 127)) && defaultTile != -1)
				{
					walkTiles[i] = (byte) (defaultTile & 127);
				}
			}
			if (defaultTile == -1)
			{
				defaultTile = baseTile;
			}
			mapStream.read();
			mapStream.read();
			// dirType's low two bits give the stored layout: 0 rows as they are, 3 rows reversed,
			// 1 and 2 stored by column in opposite orders; bit 2 fills 127 cells in the right half
			// of a row from their mirror on the left.
			int dirType = mapStream.read();
			int dy = minY / 16;
			int dx = minX / 16;
			int maxY = MainCanvas.maxY / 16;
			int maxX = MainCanvas.maxX / 16;
			// Only the bounds window is kept, maxX - minX + 1 tiles wide. Example: bounds 2..21
			// give 20 columns.
			mapCols = (short) (maxX - dx + 1);
			mapRows = (short) (maxY - dy + 1);
			mapTiles = new byte[mapCols * mapRows];
			int i = 0;
			int j = 0;
			if ((dirType & 3) == 1 || (dirType & 3) == 2)
			{
				i = srcWidth;
				j = srcHeight;
			}
			else
			{
				i = srcHeight;
				j = srcWidth;
			}
			byte[] row = new byte[j];
			for (int l = 0; l < i; l++)
			{
				mapStream.read(row);
				if ((dirType & 4) > 0)
				{
					for (int k = 0; k < j / 2; k++)
					{
						if ((row[j - 1 - k] & 255) == 127)
						{
							row[j - 1 - k] = row[k];
						}
					}
				}
				if ((dirType & 3) == 0 && l >= dy && l <= maxY)
				{
					for (int k = dx; k <= maxX; k++)
					{
						mapTiles[k - dx + (l - dy) * mapCols] = row[k];
					}
				}
				if ((dirType & 3) == 3 && l >= dy && l <= maxY)
				{
					for (int k = dx; k <= maxX; k++)
					{
						mapTiles[k - dx + (l - dy) * mapCols] = row[j - 1 - k];
					}
				}
				if ((dirType & 3) == 1 && l >= dx && l <= maxX)
				{
					for (int k = dy; k <= maxY; k++)
					{
						mapTiles[l - dx + (k - dy) * mapCols] = row[j - 1 - k];
					}
				}
				if ((dirType & 3) == 2 && i - 1 - l >= dx && i - 1 - l <= maxX)
				{
					for (int k = dy; k <= maxY; k++)
					{
						mapTiles[i - 1 - l + (k - dy) * mapCols] = row[k];
					}
				}
			}
			mapStream.close();
			System.gc();
			loadTexts();
		}
		catch (Exception e)
		{
		}
		// Fixed player sprite and hit box sizes, set even when loading failed.
		spriteW = 20;
		spriteH = 35;
		hitOffsetX = 6;
		hitOffsetY = 24;
		hitW = 8;
		hitH = 8;
		moveStep = 8;
	}

	/**
	 * Reads /ojd, turning each stored 16-bit unit into UTF-8. A string whose area matches areaId
	 * is stored in texts; before that block, strings of non-global areas clear their slot and
	 * global ones are left as they are. Reading stops at the first other-area string after the
	 * current block.
	 */
	public final void loadTexts()
	{
		int sum = 0;
		byte[] two = new byte[514];
		byte[] raw = new byte[1000];
		boolean pickCurrent = false;
		try
		{
			InputStream is = getClass().getResourceAsStream("/ojd");
			is.read();
			is.read();
			is.read();
			// Header: string count, then one area byte per string and one length byte per string,
			// in units.
			int mapCount = is.read() * 256 + is.read();
			byte[] mapIds = new byte[mapCount];
			byte[] stringCounts = new byte[mapCount];
			is.read(mapIds);
			is.read(stringCounts);
			int stringCount = 0;
			// Strings come in runs: a starting text slot and a count.
			for (int i = 0; i < mapCount; i += stringCount)
			{
				int index = is.read() * 256 + is.read();
				stringCount = is.read();
				for (int j = 0; j < stringCount; j++)
				{
					int length = 0;
					is.read(two, 0, (stringCounts[i + j] & 255) * 2);
					for (int k = 0; k < (stringCounts[i + j] & 255); k++)
					{
						// Units are stored low byte first with each byte XORed with 0x80; the
						// checksum adds the bytes before that flip.
						sum += (two[k * 2] & 255) + (two[k * 2 + 1] & 255);
						two[k * 2] = (byte) (two[k * 2] ^ 0x80);
						two[k * 2 + 1] = (byte) (two[k * 2 + 1] ^ 0x80); 
						// A unit with a zero high byte becomes one byte, any other three UTF-8
						// bytes. Example: 0x4E2D gives E4 B8 AD.
						if (two[k * 2 + 1] == 0)
						{
							raw[length++] = two[k * 2];
						}
						else
						{
							raw[length++] = (byte) (224 | (two[k * 2 + 1] >> 4) & 15);
							raw[length++] = (byte) (128 | (two[k * 2 + 1] << 2) & 60
									| (two[k * 2] >> 6) & 3);
							raw[length++] = (byte) (128 | two[k * 2] & 63);
						}
					}
					raw[length] = 0;
					if ((mapIds[i + j] & 255) == areaId)
					{
						texts[index + j] = new String(raw, 0, length, "UTF-8");
						pickCurrent = true;
					}
					else if (pickCurrent)
					{
						is.close();
						return;
					}
					else if ((mapIds[i + j] & 240) != 240)
					{
						texts[index + j] = null;
					}
				}
			}
			is.close();
		}
		catch (Exception e)
		{
		}
		// Only area 240 stores the sum, which the check event compares.
		if (areaId == 240)
		{
			checksum = sum;
		}
	}

	/**
	 * Cuts the tile sheet into 16x16 images, row by row. Example: a 160x48 sheet gives 30 tiles,
	 * tile 13 being column 3 of row 1. The sheet is dropped afterwards.
	 */
	public final static void loadTileImages()
	{
		tileSheet = oj.loadPatchedImage( 6, 27);
		int tCols = (tileSheet.getWidth() + 15) / 16;
		int tRows = (tileSheet.getHeight() + 15) / 16;
		tiles = new Image[tCols * tRows];
		for (int i = 0; i < tCols * tRows; i++)
		{
			tiles[i] = DirectUtils.createImage(16, 16, 0);
			tiles[i].getGraphics().drawImage( tileSheet, -(i % tCols) * 16,
					-(i / tCols) * 16, Graphics.TOP | Graphics.LEFT);
		}
		tileSheet = null;
	}

	public final void enterMap(int locationID, int areaID)
	{
		// Area and location are set before loadMap, which filters by them and picks the matching
		// start point; sprites are rebuilt and the player placed at the start afterwards.
		areaId = (short) areaID;
		locationId = (short) locationID;
		loadMap( (short) areaID);
		refreshSprites();
		playerX = (short) startX;
		playerY = (short) startY;
	}

	/**
	 * True when pixel (x, y) lies inside the map bounds on a walkable tile; a cell marked 127
	 * takes defaultTile. Example: minX and minY 0 with 20 columns, (40, 70) reads cell 4 * 20 + 2
	 * = 82.
	 */
	public final boolean isWalkable(int x, int y)
	{
		if (x < minX || x >= maxX + 16 || y < minY || y >= maxY + 16)
		{
			return false;
		}
		byte mapData = mapTiles[mapCols * ((y - minY) / 16) + (x - minX) / 16];
		if ((mapData & 127) == 127)
		{
			mapData = defaultTile;
		}
		for (short j = 0; j < walkTiles.length; j++)
		{
			if ((mapData & 127) == walkTiles[j])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts the view a pixel at a time so the player stays at least 32 pixels from each edge,
	 * plus the sprite size on the right and bottom, never past the map bounds; returns whether it
	 * moved. Example: a 128-wide screen with spriteW 20 keeps playerX - viewX within 32..76.
	 */
	public final boolean moveView( int playerLocationX, int playerLocationY, int moveX, int moveY)
	{
		// 尝试移动画面
		boolean viewChanged = false;
		short tmpX = viewX;
		short tmpY = viewY;
		while (playerLocationX - tmpX < 32 && tmpX > minX)
		{
			tmpX--;
			viewChanged = true;
		}
		while (playerLocationX - tmpX > getWidth() - 32 - moveX
				&& tmpX < maxX - getWidth() + 16)
		{
			tmpX++;
			viewChanged = true;
		}
		while (playerLocationY - tmpY < 32 && tmpY > minY)
		{
			tmpY--;
			viewChanged = true;
		}
		while (playerLocationY - tmpY > getHeight() - 32 - moveY
				&& tmpY < maxY - getHeight() + 16)
		{
			tmpY++;
			viewChanged = true;
		}
		viewX = tmpX;
		viewY = tmpY;
		return viewChanged;
	}
	
	/**
	 * Sets up a new game: bonuses, starting experience and silver, hp and mp from level, and
	 * starting items. Example: level 5 gives 575 hp and 575 mp.
	 */
	public final void initPlayer()
	{
		defenseBonus[0] = 2;
		attackBonus[0] = 1;
		exp[0] = expNext[0] = 1224;
		gold = 0;
		for (int i = 0; i < 2; i++) 
		{
			maxHp[i] = hp[i] = 15 * level[i] * level[i] + 40 * level[i];
			maxMp[i] = mp[i] = 20 * level[i] * level[i] + 15 * level[i];
		}
		for (int i = 0; i < 50; i++) 
		{
			inventory[i] = 0;
		}
		
		// The starting silver and items replace the zeroes set just before.
		gold=913; 
		inventory[0]=5;
		inventory[1]=5;
		inventory[11]=1;
		inventory[12]=1;

		if (level[0] >= 6) {
			learnedSkills[0][learnCount[0]++] = SKILL_ATTACK;
			inventory[13]=1;
			inventory[7]=1;
		}
		if(level[0]==6)
			exp[0] = expNext[0] = 2417;
		if(level[0]==7)
			exp[0] = expNext[0] = 4382;
		
		
	}

	/**
	 * Turns a direction key into one step of moveStep pixels and reports 2 unless a trigger fired
	 * in that direction; soft keys and other keys return 2 without moving. When no trigger fires
	 * the player moves or slides and the view follows.
	 */
	public final byte movePlayer( int key)
	{
		byte ret = 0;
		if (key == -6 || key == -7)
		{
			return 2;
		}
		int gameKey = getGameAction(key);
		short tx = playerX;
		short ty = playerY;
		if (Canvas.UP == gameKey)
		{
			facing = 3;
			ty = (short) (ty - moveStep);
		}
		else if (Canvas.DOWN == gameKey)
		{
			facing = 0;
			ty = (short) (ty + moveStep);
		}
		else if (Canvas.LEFT == gameKey)
		{
			facing = 1;
			tx = (short) (tx - moveStep);
		}
		else if (Canvas.RIGHT == gameKey)
		{
			facing = 2;
			tx = (short) (tx + moveStep);
		}
		else
		{
			return 2;
		}
		animPhase = (short) (1 - animPhase);
		// Triggers are probed at the target position first; a fired trigger leaves the player in
		// place.
		if (!tryMove( facing, tx, ty))
		{
			ret = (byte) (ret | 2);
			if (movePlayerTo( tx, ty))
			{
				stuckCount++;
				if (stuckCount >= 32)
				{
					rearmTriggers();
					stuckCount = 0;
				}
			}
			moveView( playerX, playerY, spriteW, spriteH);
		}
		needsRepaint = true;
		return ret;
	}

	public final boolean tryMove( int dir, int x, int y)
	{
		return hitsObject( dir, (short) (x + hitOffsetX),
				(short) (y + hitOffsetY), hitW, hitH);
	}

	public final void drawPlayer( Graphics g)
	{
		// Frame facing * 2 + animPhase of the player sheet, clipped to the sprite. Example: facing
		// 2, phase 1 uses frame 5, shifted up 175 pixels.
		Image playerImage = getIcon( -5, facing * 2 + animPhase);
		int offsetY = iconOffsetY( -5, facing * 2 + animPhase);
		int px = playerX - viewX;
		int py = playerY - viewY;
		g.setClip( px, py, spriteW, spriteH);
		if (areaId == 16)
		{
			// 该区域只绘制角色上部
			g.setClip( px, py, spriteW, 20);
		}
		g.drawImage( playerImage, px, py + offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip( 0, 0, getWidth(), getHeight());
	}

	/**
	 * Moves the player to (x, y) when both corners of the hit box's leading edge are walkable.
	 * When blocked and collision is on, it tries a one-step sideways slide, switching sides after
	 * each refused attempt. It returns true also when blocked, and false when the new position is
	 * out of bounds or equals the current one.
	 */
	public final boolean movePlayerTo(short x, short y)
	{
		int tx = x + hitOffsetX;
		int ty = y + hitOffsetY;
		int tmpX;
		int tmpY;
		int tmpX2;
		int tmpY2;
		short stepX;
		short stepY;
		int playerDirection;
		if (x - playerX < 0)
		{
			tmpX = tx;
			tmpY = ty;
			tmpX2 = tmpX;
			tmpY2 = tmpY + hitH - 1;
			stepX = 0;
			stepY = moveStep;
			playerDirection = 0;
		}
		else if (y - playerY < 0)
		{
			tmpX = tx;
			tmpY = ty;
			tmpX2 = tmpX + hitW - 1;
			tmpY2 = tmpY;
			stepX = moveStep;
			stepY = 0;
			playerDirection = 2;
		}
		else if (x - playerX > 0)
		{
			tmpX = tx + hitW - 1;
			tmpY = ty;
			tmpX2 = tmpX;
			tmpY2 = tmpY + hitH - 1;
			stepX = 0;
			stepY = moveStep;
			playerDirection = 0;
		}
		else
		{
			if (y - playerY <= 0)
			{
				return false;
			}
			tmpX = tx;
			tmpY = ty + hitH - 1;
			tmpX2 = tmpX + hitW - 1;
			tmpY2 = tmpY;
			stepX = moveStep;
			stepY = 0;
			playerDirection = 2;
		}
		// A slide needs both the far and the near corner one step aside to be walkable and no
		// trigger to fire there.
		if ((!isWalkable( tmpX, tmpY)) || (!isWalkable( tmpX2, tmpY2)))
		{
			if (!collisionOn)
			{
				return true;
			}
			int offsetX = stepX;
			int offsetY = stepY;
			if (slideFlip)
			{
				offsetX = -stepX;
				offsetY = -stepY;
				playerDirection = playerDirection ^ 3;
			}
			if (isWalkable( playerX + hitOffsetX + 
					(stepX == 0 ? 0 : stepX - 1) + offsetX, 
					playerY + hitOffsetY + 
					(stepY == 0 ? 0 : stepY - 1) + offsetY))
			{
				if (isWalkable( playerX + hitOffsetX +
						offsetX, playerY + hitOffsetY + offsetY))
				{
					if (!tryMove( playerDirection, playerX + 
							offsetX, playerY + offsetY))
					{
						x = (short) (playerX + offsetX);
						y = (short) (playerY + offsetY);
						facing = (short) playerDirection;
					}
					else
					{
						slideFlip = !slideFlip;
						return true;
					}
				}
				else
				{
					slideFlip = !slideFlip;
					return true;
				}
			}
			else
			{
				slideFlip = !slideFlip;
				return true;
			}
		}
		boolean ret = false;
		// The final position must keep the whole sprite inside the map; each axis is checked on
		// its own.
		if ((x >= minX) && (x + spriteW <= minX + mapCols * 16))
		{
			if (x != playerX)
			{
				ret = true;
				playerX = x;
			}
		}
		if ((y >= minY)	&& (y + spriteH <= minY + mapRows * 16))
		{
			if (y != playerY)
			{
				ret = true;
				playerY = y;
			}
		}
		return ret;
	}

	/**
	 * Enemy hp is 20 times the square of the slot's level. Example: level 10 gives 2000.
	 */
	public final short maxHpForLevel( short levelIndex)
	{
		short lvl = levels[levelIndex];
		return (short) (20 * lvl * lvl);
	}

	/**
	 * Member 0's damage to an enemy slot: a base of 1.5 * (L² + 6L) capped at 280 and raised by
	 * attackBonus percent, or a skill formula replacing it without the bonus, then scaled by L
	 * over the enemy level. Slot 28 always takes 100. Example: L 5, bonus 1, equal levels, plain
	 * attack gives 82.
	 */
	public final int damageOf(short slot, short skill)
	{
		// 玩家计算对怪物的伤害
		if (slot == 28)
		{
			return 100;
		}
		short enemyLevel = levels[slot];
		int tmp = level[0] * level[0] + 6 * level[0];
		int harm = tmp + tmp / 2;
		if (harm > 280)
		{
			harm = 280;
		}
		harm = harm * (100 + attackBonus[0]) / 100;
		if (skill == SKILL_ATTACK)
		{
			tmp = 5 * level[0] * level[0] + 10 * level[0];
			harm = tmp + tmp / 2;
			if (harm > 900)
			{
				harm = 900;
			}
		}
		else if (skill == SKILL_FIRE)
		{
			tmp = 5 * level[0] * level[0] + 23 * level[0] + 100;
			harm = tmp + tmp * 3 / 10;
			if (harm > 1617)
			{
				harm = 1617;
			}
		}
		else if (skill == SKILL_ICE)
		{
			tmp = 6 * level[0] * level[0] + 11 * level[0] + 350;
			harm = tmp + tmp * 3 / 10;
			if (harm > 2680)
			{
				harm = 2680;
			}
		}
		else if (skill == SKILL_THUNDER)
		{
			tmp = 7 * level[0] * level[0] + 500;
			harm = tmp + tmp * 3 / 10;
			if (harm > 3935)
			{
				harm = 3935;
			}
		}
		harm = harm * level[0] / enemyLevel;
		if (harm < 0)
			harm = 0;
		return harm;
	}

	/**
	 * Enemy damage to the party, from member 0's stats: 20 * enemy level / L, times the enemy
	 * level again from L 4 up, then (120 - defenseBonus) percent, kept in 0..30000; slot 17 always
	 * deals 1800. Example: enemy level 6, L 5, bonus 2 gives 169.
	 */
	public final int rawDamage( short slot, short skill, int unused)
	{
		// 怪物对玩家造成伤害
		int harm = levels[slot] * 20 / level[0];

		if (level[0] >= 4)
		{
			harm = harm * levels[slot];
		}
		harm = harm * (120 - defenseBonus[0]) / 100;
		if (harm < 0)
			harm = 0;
		if (harm > 30000)
		{
			harm = 30000;
		}
		if (slot == 17)
		{
			return 1800;
		}
		return harm;
	}

	/**
	 * mp cost from member 0's level; above a threshold the level is replaced by a lower fixed
	 * value. Example: attack costs 270 at level 5, and at level 14 it uses 12 and costs 760.
	 */
	public final short skillCost( short slot)
	{
		int lvl = level[0];
		if (slot == SKILL_ATTACK)
		{
			if (lvl > 13)
				lvl = 12;
			return (short) (lvl * 3 * lvl + 19 * lvl + 100);
		}
		if (slot == SKILL_FIRE)
		{
			if (lvl > 17)
				lvl = 14;
			return (short) (lvl * 4 * lvl + 19 * lvl + 300);
		}
		if (slot == SKILL_ICE)
		{
			if (lvl > 19)
				lvl = 17;
			return (short) (lvl * 3 * lvl + 10 * lvl + 900);
		}
		if (slot == SKILL_THUNDER)
		{
			if (lvl > 24)
				lvl = 20;
			return (short) (lvl * 4 * lvl + 10 * lvl + 1500);
		}
		if (slot == SKILL_GUARD)
		{
			return 260;
		}
		return 0;
	}

	/**
	 * Experience for a slot: 5 * 3^level, halved level times with rounding down at each step, then
	 * doubled; slot 17 gives 12000. Example: level 3 goes 135, 67, 33, 16, then 32.
	 */
	public final int rewardOf( short slot)
	{
		int reward = 5;
		for (short i = 0; i < levels[slot]; i++)
		{
			reward *= 3;
		}
		for (short i = 0; i < levels[slot]; i++)
		{
			reward /= 2;
		}
		reward += reward;

		if (slot == 17)
		{
			reward = 12000;
		}
		return reward;
	}

	/**
	 * Adds experience and levels up once if the total reaches the cumulative threshold for the
	 * current level, giving new hp and mp and the skills whose learn level was passed. Example: at
	 * level 1 the threshold is 12 * (890 + 3200) / 1000 = 49.
	 */
	public final String gainExp(int exps, int slot)
	{
		exp[slot] += exps;
		String msg = "获得" + exps + "点经验";
		int expNeeded = 0;

		for (int i = 1; i < level[slot] + 1; i++)
		{
			int j = i + 1;
			int curExp = j * j * (j + 1);
			int multiple = 800;
			for (int k = 1; k < j; k++)
			{
				multiple = multiple * (165 + j) / 150;
			}
			expNeeded += curExp * (multiple + (1000 * 3 + 200)) / 1000;
		}
		// A level-up sets full hp 15j² + 30j and mp 20j² + 15j for the new level j; only one level
		// is gained per call.
		int j = level[slot] + 1;
		if (exp[slot] >= expNeeded)
		{
			rank++;
			maxHp[slot] = hp[slot] = 15 * j * j + 30 * j;
			maxMp[slot] = mp[slot] = 20 * j * j + 15 * j;
			msg = msg + "。" + memberNames[0] + "升为" + rank + "级";
			// A skill is learned when its level is above the old level and at most the new one;
			// its index k is the skill number.
			for (int k = 0; k < learnLevels.length; k++)
			{
				if (learnLevels[k] <= level[slot])
				{
					continue;
				}
				if (learnLevels[k] > j)
				{
					continue;
				}
				learnedSkills[slot][learnCount[slot]] = (short) k;
				learnCount[slot]++;

				msg = msg + "，学会" + splitLine(texts[learnableTextIds[k]], 1);
			}
			level[slot] = j;
			return msg;
		}
		return msg;
	}

	/**
	 * Uses an item slot on member targetIndex. It returns the amount for hp or mp changes (hp with
	 * bit 15 set), -1 when none is held or the effect is not on hp or mp, -2 when the item is for
	 * the other member, and -3 for slots 6..10 in areas 12-15.
	 */
	public final short useItem(short slot, int targetIndex)
	{
		if (areaId == 12 || areaId == 13 || areaId == 14
				|| areaId == 15) 
		{
			if (slot == 6 || slot == 7 || slot == 8 || slot == 9 || slot == 10)
			{
				return -3;
			}
		}
		// Slot 11 hides and slots 6..10 show objects 101, 100 and 102 (areas 11, 2 and 17), before
		// the count is checked.
		if (slot == 11)
		{
			byte[] tmpObj = findObjectById( (byte) 101);
			if (null == tmpObj)
			{
				tmpObj = new byte[27];
				tmpObj[3] = 11;
				tmpObj[2] = 101;
				tmpObj[5] = 0;
			}
			hideObject( tmpObj);
			tmpObj = findObjectById( (byte) 100);
			if (null == tmpObj)
			{
				tmpObj = new byte[27];
				tmpObj[3] = 2;
				tmpObj[2] = 100;
				tmpObj[5] = 0;
			}
			hideObject( tmpObj);
			tmpObj = findObjectById( (byte) 102);
			if (null == tmpObj)
			{
				tmpObj = new byte[27];
				tmpObj[3] = 17;
				tmpObj[2] = 102;
				tmpObj[5] = 0;
			}
			hideObject( tmpObj);
		}
		else if (slot > 5 && slot < 11) {
			byte[] tmpObj = findObjectById( (byte) 101);
			if (null == tmpObj) 
			{
				tmpObj = new byte[27];
				tmpObj[3] = 11;
				tmpObj[2] = 101;
				tmpObj[5] = 0;
			}
			showObject( tmpObj);
			tmpObj = findObjectById( (byte) 100);
			if (null == tmpObj) 
			{
				tmpObj = new byte[27];
				tmpObj[3] = 2;
				tmpObj[2] = 100;
				tmpObj[5] = 0;
			}
			showObject( tmpObj);
			tmpObj = findObjectById( (byte) 102);
			if (null == tmpObj) 
			{
				tmpObj = new byte[27];
				tmpObj[3] = 17;
				tmpObj[2] = 102;
				tmpObj[5] = 0;
			}
			showObject( tmpObj);
		}
		if (inventory[slot] <= 0)
		{
			return -1;
		}
		int effectType = itemEffects[slot * 2] & 255;
		int effectMagnitude = itemEffects[slot * 2 + 1] & 255;
		int[][] resources = {hp, mp, 
				maxHp, maxMp, attackBonus, defenseBonus, speedBonus};
		// Bits 5-6 of the effect byte pick the resource: 0 hp, 1 mp, 2 maxHp, 3 maxMp.
		int resId = (effectType & 0x60) >> 5;
		int amount = 0;
		// Bit 7: a flat gain of (low 5 bits) * 256 + magnitude. Example: 0x81 with 44 adds 300 hp.
		if ((effectType & 128) != 0)
		{
			amount =  ((effectType & 31) * 256 + effectMagnitude);
			resources[resId][targetIndex] += amount;
		}
		else
		{
			// Otherwise bits 2-3 name the member allowed, 3 meaning either.
			int itemMember = (effectType & 0xC) >> 2;
			if (itemMember != 3)
			{
				if (itemMember != targetIndex)
				{
					return -2;
				}
			}
			// Bit 4: gain a percentage of the matching maximum. Example: 30 with maxHp 500 adds
			// 150.
			if ((effectType & 16) != 0)
			{
				amount =  (resources[resId % 2 + 2][targetIndex] * effectMagnitude / 100);
				resources[resId][targetIndex] += amount;
			}
			else
			{
				// Otherwise it is equipment for slot resId: the previous piece goes back to the
				// inventory and bonus array resId + 4 is set to the magnitude.
				if ( (equipment[targetIndex][resId] >= 0))
				{
					inventory[equipment[targetIndex][resId]]++;
				}
				equipment[targetIndex][resId] = slot;
				resId = resId + 4;
				amount = effectMagnitude;
				resources[resId][targetIndex] = effectMagnitude;
			}
		}
		inventory[slot]--;
		// hp and mp are capped at their maximums after any change.
		if (resources[0][targetIndex] > resources[2][targetIndex])
		{
			resources[0][targetIndex] = resources[2][targetIndex];
		}
		if (resources[1][targetIndex] > resources[3][targetIndex])
		{
			resources[1][targetIndex] = resources[3][targetIndex];
		}
		if (resId == 0)
		{
			amount |= 0x8000;
		}
		if (resId > 1)
		{
			return -1;
		}
		return (short) amount;
	}

	/**
	 * Packs rank, member 0's level and equipment into one number; the clock adds t * 16777217 for
	 * t in 0..15, putting t in both the top byte and the low bits. Example: rank 5, level 5,
	 * weapon 14, clothing 3 and t 0 give 328995.
	 */
	public static final String saveCode()
	{
		int saveInt = oj.instance.gameState.rank * 65536
				+ oj.instance.gameState.level[0] * 256
				+ (oj.instance.gameState.equipment[0][0] - 12) * 16
				+ oj.instance.gameState.equipment[0][1]
				+ (int) (System.currentTimeMillis() % 16) * 16777217;
		return MenuScreen.infoText + saveInt + " 请保存下来以便在下一部中使用\r\n\n【按右软键返回】";

	}

	/**
	 * Writes the game as one record in store "oj": position, stats, both members, inventory and
	 * the hidden list. The field order must match loadGame exactly. The first save adds record 1
	 * and later ones overwrite it.
	 */
	public final boolean saveGame() 
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( "oj", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos);
			dos.writeShort( locationId);
			dos.writeShort( areaId);
			dos.writeShort( viewX);
			dos.writeShort( viewY);
			dos.writeLong( playTime);
			dos.writeInt( battleWins);
			dos.writeInt( itemUses);
			dos.writeByte( partySize);
			dos.writeShort( playerX);
			dos.writeShort( playerY);
			dos.writeShort( facing);
			dos.writeInt( gold);
			dos.writeInt( checkCode);
			for (int i = 0; i < 2; i++)
			{
				dos.writeInt( maxHp[i]);
				dos.writeInt( hp[i]);
				dos.writeInt( maxMp[i]);
				dos.writeInt( mp[i]);
				dos.writeInt( level[i]);
				dos.writeInt( spent[i]);
				dos.writeInt( exp[i]);
				dos.writeInt( expNext[i]);
				// rank is written once per member and read back the same way.
				dos.writeInt( rank);
				// Only equipment slots 0..2 are kept.
				for (int j = 0; j < 3; j++)
				{
					dos.writeShort( equipment[i][j]);
				}
				dos.writeShort( attackBonus[i]);
				dos.writeShort( defenseBonus[i]);
				dos.writeShort( speedBonus[i]);
				dos.writeShort( learnCount[i]);
				for (short j = 0; j < learnCount[i]; j++)
				{
					dos.writeShort( learnedSkills[i][j]);
				}
			}
			for (int i = 0; i < inventory.length; i++)
			{
				dos.writeShort( inventory[i]);
			}
			dos.writeShort( hiddenCount);
			for (short i = 0; i < hiddenCount; i++)
			{
				dos.writeShort( hiddenIds[i]);
			}
			baos.flush();
			byte[] data = baos.toByteArray();
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord( data, 0, data.length);
			}
			else
			{
				rs.setRecord( 1, data, 0, data.length);
			}
			baos.close();
			dos.close();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed read or write still closes the store that was opened.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception notOpen)
			{
			}
			return false;
		}
		return true;
	}

	/**
	 * Reads record 1 in the order saveGame wrote; an empty store or short record throws and
	 * returns false.
	 */
	public final boolean loadGame()
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( "oj", true);
			byte[] data = rs.getRecord( 1);
			ByteArrayInputStream is = new ByteArrayInputStream( data);
			DataInputStream dis = new DataInputStream( is);
			locationId = dis.readShort();
			areaId = dis.readShort();
			viewX = dis.readShort();
			viewY = dis.readShort();
			playTime = dis.readLong();
			battleWins = dis.readInt();
			itemUses = dis.readInt();
			partySize = dis.readByte();
			playerX = dis.readShort();
			playerY = dis.readShort();
			facing = dis.readShort();
			gold = dis.readInt();
			checkCode = dis.readInt();
			for (int i = 0; i < 2; i++)
			{
				maxHp[i] = dis.readInt();
				hp[i] = dis.readInt();
				maxMp[i] = dis.readInt();
				mp[i] = dis.readInt();
				level[i] = dis.readInt();
				spent[i] = dis.readInt();
				exp[i] = dis.readInt();
				expNext[i] = dis.readInt();
				rank = dis.readInt();
				for (int j = 0; j < 3; j++)
				{
					equipment[i][j] = dis.readShort();
				}
				attackBonus[i] = dis.readShort();
				defenseBonus[i] = dis.readShort();
				speedBonus[i] = dis.readShort();
				learnCount[i] = dis.readShort();
				for (int j = 0; j < learnCount[i]; j++)
				{
					learnedSkills[i][j] = dis.readShort();
				}
			}
			for (int i = 0; i < inventory.length; i++)
			{
				inventory[i] = dis.readShort();
			}
			hiddenCount = dis.readShort();
			for (int i = 0; i < hiddenCount; i++)
			{
				hiddenIds[i] = dis.readShort();
			}
			is.close();
			dis.close();
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed read or write still closes the store that was opened.
			try
			{
				rs.closeRecordStore();
			}
			catch (Exception notOpen)
			{
			}
			return false;
		}
		return true;
	}

	/**
	 * Plots up to 17x17 tiles around the player at 2 pixels each in the top-right corner, white
	 * for walkable, with the player in red. It is not drawn while an event shows or in areas 6,
	 * 12, 13 and 18.
	 */
	public final void drawMinimap( Graphics g)
	{
		if (!showMap)
			return;
		if (hasVisibleObject())
			return;
		if (areaId == 6 || areaId == 18 || areaId == 12 || areaId == 13)
			return;

		// The window starts 8 tiles left of and above the player, clamped to the bounds. Example:
		// playerX 320 is tile 20, so columns 12..28 unless maxX is nearer.
		int scaleDiv = 8;
		int initX, endX;
		if (playerX / 16 - scaleDiv < minX / 16)
			initX = minX / 16;
		else
			initX = playerX / 16 - scaleDiv;
		if (initX + 2 * scaleDiv > maxX / 16)
			endX = maxX / 16;
		else
			endX = initX + 2 * scaleDiv;
		int initY, endY;
		if (playerY / 16 - scaleDiv < minY / 16)
			initY = minY / 16;
		else
			initY = playerY / 16 - scaleDiv;
		if (initY + 2 * scaleDiv > maxY / 16)
			endY = maxY / 16;
		else
			endY = initY + 2 * scaleDiv;

		int scale = 2;
		int transX = getWidth() - scaleDiv * 2 * scale - 1;
		int transY = 0;
		int width = 2;
		int height = 2;

		g.setColor(0xFFFFFF);

		for (int j = initY; j <= endY; j++)
			for (int i = initX; i <= endX; i++)
				if (isWalkable( i * 16, j * 16))
					g.fillRect( transX + (i - initX) * scale, transY + (j - initY) * scale, width, height);

		g.setColor(0xFF0000);
		// The marker is the sprite size at 1/8 scale: 2x4 pixels for 20x35.
		g.fillRect( transX + (playerX / 16 - initX) * scale, transY + (playerY / 16 - initY) * scale, scale * spriteW / 16, scale * spriteH / 16);
	}

}
