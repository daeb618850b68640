/*
 * Full-screen game menu that draws a tiled frame and then one of a splash overlay, a six-entry
 * list with a cursor, a scrolling text page, a one-line result message or a digit password form.
 * keyPressed turns key presses into moves between these modes. It checks them in a fixed order
 * (loading, overlay, password, result, then list or text page), so each key is handled by the
 * first mode that applies. Choosing an entry runs activateMenuItem, which starts, loads, saves or
 * leaves the game through the shared oj and MainCanvas statics. paint sets atLastPage, which
 * keyPressed reads to decide whether scrolling down may go on.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends FullCanvas {
    /**
     * Null means no game is running; refreshMenuLabels, activateMenuItem and the right soft key
     * all branch on it.
     */
    public Displayable gameCanvas;
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Image cursorImage = null;
    /**
     * While set, paint shows only this image centred and the next key press clears it; being
     * static, it is shared by every menu instance.
     */
    public static Image overlayImage = null;
    public Image tileImage = null;
    public String[] menuItems = new String[] { "开始游戏", "读取进度", "保存进度", "帮助信息", "公司信息", "退出程序" };
    public static String infoText;
    public int selectedIndex;
    /**
     * -1 disables no entry; otherwise navigation skips this index and paint greys its box.
     */
    public int disabledIndex = -1;
    public boolean showingResult = false;
    public String resultTitle;
    public String resultDetail;
    /**
     * Non-null switches the screen to a text page; paint wraps it and keyPressed scrolls or closes
     * it.
     */
    public String textPage;
    /**
     * Screen shown when the text page is closed; null returns to the menu list.
     */
    public Displayable returnScreen;
    public int scrollOffset;
    /**
     * Written by paint: true when the last paint drew six lines or fewer from scrollOffset on,
     * which stops further downward scrolling.
     */
    public boolean atLastPage;
    public boolean passwordMode = false;
    /**
     * Room for nine digits; nine-digit numbers stay below the int limit, so parsing the entered
     * password cannot overflow.
     */
    public int[] passwordDigits = new int[9];
    public int passwordLength = 0;

    /**
     * With a running game slot 0 resumes it and slot 2 saves; without one slot 0 starts fresh and
     * slot 2 becomes password entry.
     */
    public void refreshMenuLabels() {
        if (this.gameCanvas != null) {
            this.menuItems[0] = "继续游戏";
            this.menuItems[2] = "保存进度";
        } else {
            this.menuItems[0] = "开始游戏";
            this.menuItems[2] = "输入密码";
        }
    }

    /**
     * Stores the page with a trailing line break and the screen to return to, and resets
     * scrolling; the layout itself happens in paint.
     */
    public void showText(String text, Displayable nextScreen) {
        this.textPage = new StringBuffer().append(text).append("\r\n").toString();
        this.returnScreen = nextScreen;
        this.scrollOffset = 0;
        this.repaint();
    }

    /**
     * Concatenates the entered digits in order, so 1, 0, 7 gives "107"; with no digits the result
     * is empty, which the confirm key treats as no entry.
     */
    public String getPassword() {
        String password = "";
        for(int i = 0; i < this.passwordLength; i++) {
            password += this.passwordDigits[i];
        }
        return password;
    }

    public void keyPressed(int keyCode) {
        // Keys are ignored until oj.startApp finishes loading.
        if (oj.loading) return;
        // Any key dismisses the splash overlay and drops its image before any other mode reacts.
        if (overlayImage != null) {
            MenuScreen.overlayImage = null;
            this.textPage = null;
            this.repaint();
            System.gc();
            return;
        }
        if (passwordMode) {
            // -6 confirms; an empty entry only leaves password mode and returns to the menu list.
            if (keyCode == -6) {
                passwordMode = false;
                String password = getPassword();
                if (!password.trim().equals("")) {
                    // Decode the entered digits into rank and level; an invalid code falls back to the default start
                    int pwd = Integer.parseInt(password);
                    // Subtracts the nibble in bits 24 to 27 once from those bits and once from the
                    // low bits; 16777222 has nibble 1 and becomes 5.
                    pwd -= (pwd >> 24 & 15) * 16777217;
                    // Rank is bits 16 and up, level bits 8 to 15, armorValue bits 4 to 7, and
                    // weaponValue the low four bits plus 12; 197124 gives rank 3, level 2, armor
                    // 0, weapon 16.
                    int rankValue = pwd / 65536;
                    int levelValue = (pwd - rankValue * 65536) / 256;
                    boolean validCode = true;
                    int armorValue = (pwd - rankValue * 65536 - levelValue * 256) / 16;
                    int weaponValue = pwd - rankValue * 65536 - levelValue * 256 - armorValue * 16 + 12;
                    // Out-of-range parts force the default start: levelValue 1 later selects
                    // level[0] 5 and rank 5, and validCode false picks the default equipment.
                    if (pwd < 0 || pwd > 16777215 || armorValue > 11 || weaponValue > 16) {
                        levelValue = 1;
                        validCode = false;
                        oj.instance.gameState.rank = 1;
                    }
                    // Also rejected: a zero or negative rank or level, or a rank more than 50
                    // above the level; 197124 passes with rank 3 and level 2.
                    if (levelValue <= 0 || rankValue <= 0 || rankValue - levelValue > 50) {
                        levelValue = 1;
                        validCode = false;
                    }
                    // A level above 15 sets level[0] to 7 and keeps the decoded rank, level 1 sets
                    // level[0] 5 and rank 5, and any other level sets level[0] 6 with the decoded
                    // rank; rank 3 with level 2 gives 6 and 3.
                    if (levelValue > 15) {
                        oj.instance.gameState.level[0] = 7;
                        oj.instance.gameState.rank = rankValue;
                    } else {
                        if (1 == levelValue) {
                            oj.instance.gameState.level[0] = 5;
                            oj.instance.gameState.rank = 5;
                        } else {
                            oj.instance.gameState.level[0] = 6;
                            oj.instance.gameState.rank = rankValue;
                        }
                    }
                    // Invalid codes get the same equipment values 17 and 6 as a fresh start in
                    // activateMenuItem.
                    if (validCode) {
                        oj.instance.gameState.equipment[0][0] = (short) weaponValue;
                        oj.instance.gameState.equipment[0][1] = (short) armorValue;
                    } else {
                        oj.instance.gameState.equipment[0][0] = 17;
                        oj.instance.gameState.equipment[0][1] = 6;
                    }
                    oj.instance.gameState.initPlayer();
                    oj.instance.gameState.clearObjects();
                    oj.instance.gameState.resetView();
                    // The title text is shown first with the game canvas as its return screen, so
                    // closing it enters the game.
                    this.showText(oj.titleText, oj.instance.gameState);
                }
            }
            // -7 deletes the last digit, or leaves password mode when nothing is entered, matching
            // the right label that paint draws.
            if (keyCode == -7) if (passwordLength == 0) passwordMode = false; else --passwordLength;
            // Number keys append a digit from 0 to 9 until nine are stored; further digits are
            // dropped.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && passwordLength < passwordDigits.length) passwordDigits[passwordLength++] = keyCode - Canvas.KEY_NUM0;
            this.repaint();
            return;
        }
        // Any key clears a shown result message and returns to the list.
        if (showingResult) {
            showingResult = false;
            this.repaint();
            return;
        }
        // The 5 key acts like the left soft key: choose the entry, or scroll a text page
        // while more lines remain.
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -6) {
            // scrollOffset only grows while paint found more than six lines from it onward.
            if (textPage == null) activateMenuItem(selectedIndex); else if (!atLastPage) ++scrollOffset;
            this.repaint();
            return;
        }
        // -7 closes a text page and goes to returnScreen if one is set; on the list it resumes a
        // running game.
        if (keyCode == -7) {
            if (textPage != null) {
                textPage = null;
                if (returnScreen != null) MainCanvas.display.setCurrent(returnScreen); else this.repaint();
            } else {
                if (null != gameCanvas) MainCanvas.display.setCurrent(gameCanvas);
            }
        }
        int gameAction = this.getGameAction(keyCode);
        // The disabled entry is checked before and after wrapping so it is skipped even at either
        // end.
        if (Canvas.UP == gameAction) {
            // On a text page the selection stays put and only scrollOffset moves; with
            // disabledIndex 5, UP from 0 goes to -1, wraps to 5, then skips to 4.
            if (textPage == null) --selectedIndex;
            if (selectedIndex == disabledIndex) --selectedIndex;
            if (selectedIndex < 0) selectedIndex = menuItems.length - 1;
            if (selectedIndex == disabledIndex) --selectedIndex;
            if (scrollOffset > 0) --scrollOffset;
        } else {
            if (Canvas.DOWN == gameAction) {
                if (textPage == null) ++selectedIndex;
                if (selectedIndex == disabledIndex) ++selectedIndex;
                if (selectedIndex > menuItems.length - 1) selectedIndex = 0;
                if (selectedIndex == disabledIndex) ++selectedIndex;
                if (!atLastPage) ++scrollOffset;
            }
        }
        this.repaint();
    }

    /**
     * Acts on selectedIndex, not on its argument; each index matches one of the six labels in
     * menuItems.
     */
    public void activateMenuItem(int state) {
        if (this.selectedIndex == 0) {
            // A fresh start resets the shared game state to equipment 17 and 6, level[0] 5 and
            // rank 5, then shows the title text before the game.
            if (null == this.gameCanvas) {
                oj.instance.gameState.equipment[0][0] = 17;
                oj.instance.gameState.equipment[0][1] = 6;
                oj.instance.gameState.level[0] = 5;
                oj.instance.gameState.rank = 5;
                oj.instance.gameState.initPlayer();
                oj.instance.gameState.clearObjects();
                oj.instance.gameState.resetView();
                this.showText(oj.titleText, oj.instance.gameState);
            } else {
                MainCanvas.display.setCurrent(this.gameCanvas);
            }
        }
        if (this.selectedIndex == 1) {
            // Loads into the running game canvas, or into the one oj built at startup when none is
            // running.
            if (MainCanvas.instance.loadGame()) {
                MainCanvas canvas;
                if (null == this.gameCanvas) canvas = oj.instance.gameState; else canvas = (MainCanvas) this.gameCanvas;
                // The view position and facing read from the save are held across loadMap and
                // refreshSprites and written back after them, so those calls cannot change where
                // the view ends up.
                short x = MainCanvas.viewX;
                short y = MainCanvas.viewY;
                short savedFacing = MainCanvas.facing;
                canvas.loadMap(canvas.areaId);
                canvas.refreshSprites();
                MainCanvas.viewX = x;
                MainCanvas.viewY = y;
                MainCanvas.facing = savedFacing;
                MainCanvas.display.setCurrent(canvas);
            } else {
                this.showingResult = true;
                this.resultTitle = "无可用的记录！";
                this.resultDetail = "";
            }
        }
        if (this.selectedIndex == 2) {
            if (null != this.gameCanvas) {
                this.showingResult = true;
                // A result message is shown whether saving succeeds or fails; a failure also fills
                // the detail line.
                if (MainCanvas.instance.saveGame()) {
                    this.resultTitle = "保存成功！";
                    this.resultDetail = "";
                } else {
                    this.resultTitle = "保存失败！";
                    this.resultDetail = "请释放存储空间";
                }
            } else {
                // Without a game this slot opens password entry with an empty buffer.
                this.passwordMode = true;
                this.passwordLength = 0;
                this.repaint();
            }
        }
        if (this.selectedIndex == 3) this.showText(oj.helpText, null);
        if (this.selectedIndex == 4) this.showText(oj.companyInfo, null);
        if (this.selectedIndex == 5) {
            // Exit runs oj's destroyApp and then tells the platform the MIDlet has ended.
            oj.instance.destroyApp(false);
            oj.instance.notifyDestroyed();
        }
    }

    /**
     * Becoming visible again drops any pending result message and requests garbage collection.
     */
    public final void showNotify() {
        System.gc();
        this.showingResult = false;
    }

    /**
     * Clears to white, then draws the overlay alone if one is set; otherwise it draws the framed
     * background and exactly one of password form, text page, menu list or result message.
     */
    public void paint(Graphics graphics) {
        DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(menuFont);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (MenuScreen.overlayImage != null) {
            graphics.drawImage(MenuScreen.overlayImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Images 2 and 3 are decoded on the first paint of each instance; oj.loadImage keeps
            // their bytes, so later menus can decode them again.
            if (tileImage == null) {
                MenuScreen.cursorImage = oj.loadImage(2);
                tileImage = oj.loadImage(3);
            }
            // Tile the background and frame the screen edges
            int col;
            int row;
            // tileImage is read as a 3-by-3 grid of 16-pixel cells: each screen cell is clipped to
            // 16 by 16 and the image shifted so the matching cell shows, and inner cells draw at
            // -16 to show the centre cell.
            for (col = 0; col < this.getWidth() / 16 + 1; col++) {
                for (row = 0; row < this.getHeight() / 16 + 1; row++) {
                    graphics.setClip(col * 16, row * 16, 16, 16);
                    graphics.drawImage(tileImage, col * 16 - 16, row * 16 - 16, Graphics.TOP | Graphics.LEFT);
                }
                // The top and bottom rows reuse the column: drawn at y 0 the clip shows the top
                // middle cell, and drawn at height minus 48 it shows the bottom middle cell.
                graphics.setClip(col * 16, 0, 16, 16);
                graphics.drawImage(tileImage, col * 16 - 16, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(col * 16, this.getHeight() - 16, 16, 16);
                graphics.drawImage(tileImage, col * 16 - 16, this.getHeight() - 16 - 16 * 2, Graphics.TOP | Graphics.LEFT);
            }
            for (row = 0; row < this.getHeight() / 16 + 1; row++) {
                // The left and right columns use the left and right middle cells; at width 128 the
                // right clip starts at 112 and the image at 80, showing image x 32 to 48.
                graphics.setClip(0, row * 16, 16, 16);
                graphics.drawImage(tileImage, 0, row * 16 - 16, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(this.getWidth() - 16, row * 16, 16, 16);
                graphics.drawImage(tileImage, this.getWidth() - 16 - 16 * 2, row * 16 - 16, Graphics.TOP | Graphics.LEFT);
            }
            // Corners are drawn last so they cover the edge cells beneath them.
            graphics.setClip(0, 0, 16, 16);
            graphics.drawImage(tileImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(this.getWidth() - 16, 0, 16, 16);
            graphics.drawImage(tileImage, this.getWidth() - 16 - 16 * 2, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, this.getHeight() - 16, 16, 16);
            graphics.drawImage(tileImage, 0, this.getHeight() - 16 - 16 * 2, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(this.getWidth() - 16, this.getHeight() - 16, 16, 16);
            graphics.drawImage(tileImage, this.getWidth() - 16 - 16 * 2, this.getHeight() - 16 - 16 * 2, Graphics.TOP | Graphics.LEFT);
            // Text and boxes stay inside a 12-pixel margin at the sides and a 10-pixel margin at
            // the top and bottom.
            graphics.setClip(12, 10, this.getWidth() - 24, this.getHeight() - 20);
            if (passwordMode) {
                graphics.drawString("请输入第二部", this.getWidth() / 2, 10, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("通关记录密码", this.getWidth() / 2, 25, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(this.getPassword(), 26, 45, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("如果密码输入错误", 18, 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("将按默认级别开始", 18, 85, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("确定", 12, this.getHeight() - 28, Graphics.TOP | Graphics.LEFT);
                // The right label follows the -7 behaviour: delete while digits exist, back
                // otherwise.
                if (passwordLength > 0) graphics.drawString("删除", this.getWidth() - 12, this.getHeight() - 28, Graphics.TOP | Graphics.RIGHT); else graphics.drawString("返回", this.getWidth() - 12, this.getHeight() - 28, Graphics.TOP | Graphics.RIGHT);
            } else {
                String string;
                if (this.textPage != null) {
                    int lineIndex = 0;
                    int drawnLines = 0;
                    // Wrapping uses MainCanvas's shared text slot 0 and textPos and overwrites
                    // them on every paint; the title text survives because oj keeps its own
                    // reference.
                    MainCanvas.texts[0] = this.textPage;
                    MainCanvas.textPos = 0;
                    while (!MainCanvas.isLineEnd(0)) {
                        string = MainCanvas.nextLine(0, this.getWidth() - 24 + 3);
                        // Lines above scrollOffset are still wrapped to count them but not drawn;
                        // each drawn line sits the font height plus 6 pixels below the previous
                        // one.
                        if (lineIndex >= this.scrollOffset) {
                            graphics.drawString(string, 12, 10 + drawnLines * (menuFont.getHeight() + 6), Graphics.TOP | Graphics.LEFT);
                            ++drawnLines;
                        }
                        lineIndex++;
                    }
                    // More than six drawn lines means text remains below, so scrolling down stays
                    // allowed.
                    if (drawnLines > 6) this.atLastPage = false; else this.atLastPage = true;
                } else if (!this.showingResult) {
                    for (int i = 0; i < this.menuItems.length; i++) {
                        if (i == this.disabledIndex) graphics.setColor(160, 160, 160); else graphics.setColor(207, 164, 49);
                        // Entries are 88-by-15 boxes 18 pixels apart; the outline and black label
                        // are drawn over the fill.
                        graphics.fillRect(20, 11 + i * 18, 88, 15);
                        graphics.setColor(207, 164, 49);
                        graphics.drawRect(20, 11 + i * 18, 88, 15);
                        graphics.setColor(0);
                        graphics.drawString(this.menuItems[i], 43, 10 + i * 18 + 2, Graphics.TOP | Graphics.LEFT);
                    }
                    // The cursor image marks the selected row using the same 18-pixel step.
                    graphics.drawImage(MenuScreen.cursorImage, 24, 10 + this.selectedIndex * 18 + 4, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The result message is drawn in white over the tiled background.
                    graphics.setColor(16777215);
                    graphics.drawString(this.resultTitle, this.getWidth() / 2, 35, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(this.resultDetail, this.getWidth() / 2, 55, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("按任意键返回", this.getWidth() / 2, this.getHeight() - 50, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }
}
