/*
 * Runs a menu drawn on a 176 by 208 panel centred on the screen, with a four-row main list, a
 * player stats page, an equipment and item bag shown through a three-row scrolling window, a
 * settings page and a scrolling help text. advance() must be called until it returns true; it
 * loads the images, builds the slot table, centres the panel and starts music. After that,
 * handleKey(), tickUpdate() and paint() all switch on the shared mode field. handleKey changes
 * mode and the cursors. tickUpdate rebuilds the bag from GameState.player when needsRefresh is set
 * and drives the tick-based timers. paint only reads the resulting state. Item names, notes and
 * attributes come from context.propertyData, indexed by item id minus GameState.player.baseIndex.
 */
package ui.game;

import java.util.Vector;

import control.GameCanvas;
import control.GameState;
import control.rms.RecordManager;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {
    /**
     * Bag table filled by tickUpdate. Each row holds an item id in column 0 and its count in
     * column 1. Rows after lastIndex stay zero because clearSlots runs before every rebuild.
     */
    public int[][] slots = null;
    /**
     * Row count of slots, set to 40 by initList and used as the bound for clearSlots.
     */
    public int slotCount = 0;
    /**
     * Selected row on the main list (0 to 3) and on the settings page (0 to 5). handleKey wraps it
     * at both ends of each range.
     */
    public int cursor = 0;
    /**
     * Current page: 0 main list, 10 stats, 20 bag, 30 settings, 200 action rows over the bag, 300
     * help. paint draws only the background for 40.
     */
    public int mode = 0;

    public Image numberImage = null;
    public Image labelImage = null;
    public Image scrollIcon = null;
    public Image sideImage = null;
    public Image pointerImage = null;
    public Image backImage = null;
    public Image proIcon = null;
    public Image arrowHead = null;
    public Image tabImage = null;
    public Image titleImage = null;
    public Image iconSheet = null;
    public Image pageImage = null;
    public Image detailIcon = null;
    public Image headImage = null;
    public Image arrowHeadAlt = null;
    public Image backMenuImage = null;
    public Image proBackImage = null;
    public Image depictImage = null;
    public Image finishImage = null;
    public Image saveImage = null;
    /**
     * Loaded in advance step 5 only when the screen is wider than 176. paint uses the same width
     * test before drawing it.
     */
    private Image logoImage = null;
    public GameCanvas controller = null;
    /**
     * Supplies propertyData, whose labels, notes and values tables are read with an item id minus
     * GameState.player.baseIndex as the row.
     */
    public StageController context = null;
    /**
     * Wrapped into helpLines by initList at 156 pixels per line. release sets it to null.
     */
    private String helpText = "一向稳重端庄的吴家小姐突然变的十分狂暴，需要依赖家丁的“大锤击头”式疗法才能平静，路见不平拔刀相助，少林待业小僧了凡再次踏入江湖！游戏中按上下左右导航键对应相应移动，右键可调出天机阁菜单破解各类珍稀道具，注意游戏中各类隐藏任务，会有意想不到的收获哦！";
    public Vector helpLines = null;
    private int listOffset = 0;
    /**
     * Vertical position of the first help line, relative to offsetY. It is reset to 208, just
     * below the panel, and tickUpdate lowers it 2 pixels per tick.
     */
    private int listY = 0;
    /**
     * Loading stage for advance. It counts from 0 up to 7 and then stays at 7.
     */
    private int step = 0;
    /**
     * Left edge of the 176-pixel-wide panel. It stays 0 unless the screen is wider than 176.
     */
    private int offsetX = 0;
    /**
     * Top edge of the 208-pixel-high panel. It stays 0 unless the screen is taller than 208.
     */
    private int offsetY = 0;
    /**
     * Set after equipping an item. While it is set, paintPanel shows the result popup, and the
     * next key press clears it without rebuilding the bag.
     */
    private boolean pendingAction = false;
    /**
     * Set after using a consumable. The next key press clears it and sets needsRefresh, so the
     * lowered count is read back into slots.
     */
    private boolean rewardPending = false;
    /**
     * Save popup flag. While it is set, the settings page ignores keys. tickUpdate clears it once
     * tick passes 10.
     */
    private boolean finishing = false;
    /**
     * Tells tickUpdate to rebuild slots on its next mode 20 tick. The rebuild tick returns early,
     * so the arrow flags are only updated on the following tick.
     */
    public boolean needsRefresh = true;
    /**
     * Index of the last filled row in slots, or -1 when the bag is empty. Paging and drawing use
     * it instead of slotCount.
     */
    public int lastIndex = -1;
    /**
     * Row of the highlight inside the visible window. It runs from 0 to at most 2, and the
     * selected entry is slots[cursorRow + scrollOffset].
     */
    public int cursorRow = 0;
    /**
     * Index in slots of the top visible row. It runs from 0 to lastIndex - 2 once there are more
     * than three entries.
     */
    public int scrollOffset = 0;
    /**
     * Counter advanced by tickUpdate and wrapped at 1000000. It is reset to 0 on save, on each
     * mode 0 tick and when a scrolling note restarts. It times arrow blinking, the save popup and
     * the note scroll pause.
     */
    public int tick = 0;
    public boolean upArrowVisible = false;
    public boolean downArrowVisible = false;
    /**
     * Row in the propertyData tables for the highlighted bag entry, computed as item id minus
     * baseIndex.
     */
    public int selectedIndex = 0;
    /**
     * Horizontal scroll position of the selected note. It restarts at 6 and tickUpdate lowers it
     * once the pause has passed.
     */
    public int textScroll = 0;
    /**
     * Set by bag navigation so that the next tickUpdate recomputes selectedIndex from the new
     * cursor position.
     */
    public boolean selectionChanged = false;
    /**
     * Pixel width of the selected note, measured when its scroll restarts. It decides how far
     * textScroll runs before wrapping.
     */
    public int textWidth = 0;
    /**
     * Row on the action list in mode 200: 0 uses or equips the item, 1 cancels.
     */
    public int actionIndex = 0;

    /**
     * Only stores the two references. Nothing is loaded or allocated until advance() runs.
     */
    public GameMenuScreen(GameCanvas controller, StageController context) {
        this.controller = controller;
        this.context = context;
    }

    /**
     * Does one loading stage per call and returns true once loading is complete. Stages 0 to 2
     * only count, then 3 loads images, 4 builds the lists, 5 centres the panel and 6 starts music.
     * So the first seven calls return false and the eighth and later return true.
     */
    public final boolean advance() {
        switch (step) {
            case 3:
                loadImages();
                break;
            case 4:
                this.initList();
                break;
            case 5:
                // On a 240 by 320 screen this gives offsetX = (240 - 176) / 2 = 32, and the height
                // test below gives offsetY = (320 - 208) / 2 = 56.
                if (ScreenMetrics.screenWidth > 176) {
                    offsetX = (ScreenMetrics.screenWidth - 176) / 2;
                    logoImage = DrawUtil.loadImage("/logo/rim.png");
                }
                if (ScreenMetrics.screenHeight > 208) {
                    offsetY = (ScreenMetrics.screenHeight - 208) / 2;
                }
                break;
            case 6:
                // Any player already in GameState.music is stopped and closed before a new one
                // starts, so two tracks never overlap from this path.
                if (GameState.musicEnabled) {
                    if (GameState.music != null) {
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                    }
                    GameState.music = new MidiPlayer("/0.mid", 0, -1);
                    GameState.music.play();
                }
                break;
            case 7:
                // Returns before step++, which keeps step at 7 so every later call also returns
                // true.
                return true;
        }

        step++;
        return false;
    }

    private void initList() {
        // Forty [id, count] rows. The gear and item entries with a positive count must fit in them
        // when tickUpdate rebuilds the bag.
        this.slots = new int[40][2];
        this.slotCount = this.slots.length;
        this.helpLines = new Vector();
        // Starts the help text at 208, which is below the 208-pixel panel, so it scrolls in from
        // the bottom.
        this.listY = 208;

        DrawUtil.font.getHeight();
        // Splits helpText into helpLines so that each line fits 156 pixels of DrawUtil.font,
        // leaving 10 pixels of margin on each side of the panel.
        DrawUtil.wrapText(helpLines, this.helpText, 156);
    }

    /**
     * Loads each image only while its field is null, so calling it again keeps images already
     * loaded. It returns true in every case.
     */
    private boolean loadImages() {
        if (numberImage == null) {
            numberImage = DrawUtil.loadImage("/ui/game/number.png");
        }
        if (labelImage == null) {
            labelImage = DrawUtil.loadImage("/ui/game/a0w.png");
        }
        if (this.pointerImage == null) {
            this.pointerImage = DrawUtil.loadImage("/ui/game/pointer.png");
        }
        if (this.scrollIcon == null) {
            this.scrollIcon = DrawUtil.loadImage("/ui/game/a3.png");
        }

        if (this.backImage == null) {
            this.backImage = DrawUtil.loadImage("/ui/game/back.png");
        }

        if (tabImage == null) {
            tabImage = DrawUtil.loadImage("/ui/game/a1w.png");
        }

        if (proIcon == null) {
            proIcon = DrawUtil.loadImage("/ui/game/proicon.png");
        }

        if (arrowHead == null) {
            arrowHead = DrawUtil.loadImage("/ui/game/arrowhead.png");
        }

        if (iconSheet == null) {
            iconSheet = DrawUtil.loadImage("/ui/game/a4w.png");
        }

        if (pageImage == null) {
            pageImage = DrawUtil.loadImage("/ui/game/a5w.png");
        }

        if (sideImage == null) {
            sideImage = DrawUtil.loadImage("/ui/game/a5.png");
        }

        if (detailIcon == null) {
            detailIcon = DrawUtil.loadImage("/ui/game/a6.png");
        }

        if (titleImage == null) {
            titleImage = DrawUtil.loadImage("/ui/game/a3w.png");
        }

        if (headImage == null) {
            headImage = DrawUtil.loadImage("/ui/game/head.png");
        }

        if (arrowHeadAlt == null) {
            arrowHeadAlt = DrawUtil.loadImage("/ui/game/arrowhead.png");
        }

        if (backMenuImage == null) {
            backMenuImage = DrawUtil.loadImage("/intro/backmenu.png");
        }

        if (proBackImage == null) {
            proBackImage = DrawUtil.loadImage("/game/proback.png");
        }

        if (depictImage == null) {
            depictImage = DrawUtil.loadImage("/ui/game/depict.png");
        }

        if (finishImage == null) {
            finishImage = DrawUtil.loadImage("/ui/game/finish.png");
        }

        if (this.saveImage == null) {
            this.saveImage = DrawUtil.loadImage("/ui/game/save.png");
        }
        return true;
    }

    /**
     * Zeroes id and count in all slotCount rows, so entries from a previous rebuild cannot remain
     * past the new lastIndex. It needs initList to have allocated slots.
     */
    private void clearSlots() {
        for (int i = 0; i < this.slotCount; i++) {
            this.slots[i][0] = 0;
            this.slots[i][1] = 0;
        }
    }

    /**
     * Clears the whole screen to black and draws the panel background. It then draws the page for
     * the current mode on top, with popups drawn last.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        // Sets the clip to the full screen so the black fill and the background are not limited by
        // a clip left on g.
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (ScreenMetrics.screenWidth > 176) {
            DrawUtil.drawImageAt(g, this.logoImage, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // The panel background is drawn at the centring offsets, so every page below positions
        // itself relative to offsetX and offsetY.
        DrawUtil.drawImageAt(g, this.proBackImage, offsetX, offsetY, 176, 208);
        switch (this.mode) {
            case 0:
                this.paintSlots(g);
                break;
            case 10:
                this.paintStats(g);
                break;
            case 20:
                this.paintPanel(g);
                break;
            case 30:
                this.paintSide(g);
                // While the save popup is active, the settings page gets a tiled frame and the
                // save image centred over it.
                if (this.finishing) {
                    DrawUtil.drawTiledRepeat(g, this.scrollIcon, ScreenMetrics.centerX - 40, ScreenMetrics.centerY, 8, 26, 11);
                    DrawUtil.drawImageAt(g, this.saveImage, ScreenMetrics.centerX - 25, ScreenMetrics.centerY + 5, 55, 15);
                }
                break;
            case 40:
                break;
            case 200:
                this.paintPanel(g);
                // When a popup is pending, paintPanel has already drawn it, so the action rows are
                // skipped to keep them off the popup.
                if (!this.pendingAction && !this.rewardPending) {
                    this.paintDetail2(g);
                } else {
                    return;
                }
                break;
            case 300:
                this.paintHelp(g);
        }
    }

    /**
     * Draws the wrapped help lines inside a band from offsetY + 20 that is 168 pixels high, then
     * the title and back image above the band. Line i sits at offsetY + listY + i * lineHeight.
     * For example, with listY at 208 every line is below the band and hidden; as tickUpdate lowers
     * listY, the lines rise through it.
     */
    private void paintHelp(Graphics g) {
        g.setClip(offsetX, offsetY + 20, 176, 168);
        for (int i = 0; i < this.helpLines.size(); ++i) {
            DrawUtil.drawOutlinedText(g, (String) this.helpLines.elementAt(i + this.listOffset), 0, -1, DrawUtil.font, offsetX + 10, offsetY + this.listY + i * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Moves the clip to the top 40 pixels of the panel, so the title draws there even though
        // the text band excluded it.
        g.setClip(offsetX, offsetY, 176, 40);
        DrawUtil.drawOutlinedText(g, "帮助", -1, 0, DrawUtil.font, ScreenMetrics.centerX - 20, offsetY + 2, Graphics.TOP | Graphics.LEFT);
        // Anchors the back image to the panel's bottom-right corner at offsetX + 176, offsetY +
        // 208, using the image's own size.
        DrawUtil.drawImageBottomRight(g, this.backImage, offsetX + 176, offsetY + 208, this.backImage.getWidth(), this.backImage.getHeight());
    }

    /**
     * Draws the fixed labels and icons of the stats page, then GameState.player's level, hp, mp,
     * exp, attack and defence from numberImage digits. The head image and back image come last.
     */
    private void paintStats(Graphics g) {
        DrawUtil.drawSpriteVertical(g, tabImage,
                7, 38, 15, offsetX + 30, offsetY + 50);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                0, 27, 15, offsetX + 35, offsetY + 67);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                1, 27, 15, offsetX + 22, offsetY + 93);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                2, 27, 15, offsetX + 22, offsetY + 111);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                3, 27, 15, offsetX + 22, offsetY + 129);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                4, 27, 15, offsetX + 100, offsetY + 104);

        DrawUtil.drawSpriteVertical(g, iconSheet,
                5, 27, 15, offsetX + 100, offsetY + 125);

        DrawUtil.drawSpriteVertical(g, detailIcon,
                0, 34, 8, offsetX + 52, offsetY + 99);

        DrawUtil.drawSpriteVertical(g, detailIcon,
                1, 34, 8, offsetX + 52, offsetY + 116);

        DrawUtil.drawSpriteVertical(g, detailIcon,
                3, 34, 8, offsetX + 52, offsetY + 133);

        // single-digit values get a leading zero
        if (GameState.player.level > 9) {
            DrawUtil.drawNumber(g, this.numberImage,
                    5, 7, offsetX + 72, offsetY + 78, GameState.player.level);
        } else {
            // For example, level 7 draws a 0 at offsetX + 67 and the 7 at offsetX + 72, five
            // pixels to its right.
            DrawUtil.drawNumber(g, this.numberImage,
                    5, 7, offsetX + 67, offsetY + 78, 0);

            DrawUtil.drawNumber(g, this.numberImage,
                    5, 7, offsetX + 72, offsetY + 78, GameState.player.level);
        }

        // Hp, mp and exp share x = offsetX + 74 and are 17 pixels apart (103, 120, 137). Attack
        // and defence sit in a second column at offsetX + 148.
        DrawUtil.drawNumber(g, this.numberImage,
                5, 7, offsetX + 74, offsetY + 103, GameState.player.hp);

        DrawUtil.drawNumber(g, this.numberImage,
                5, 7, offsetX + 74, offsetY + 120, GameState.player.mp);

        DrawUtil.drawNumber(g, this.numberImage,
                5, 7, offsetX + 74, offsetY + 137, GameState.player.exp);

        DrawUtil.drawNumber(g, this.numberImage,
                5, 7, offsetX + 148, offsetY + 115, GameState.player.attack);

        DrawUtil.drawNumber(g, this.numberImage,
                5, 7, offsetX + 148, offsetY + 136, GameState.player.defence);

        DrawUtil.drawImageAt(g, this.headImage,
                offsetX + 105, offsetY + 37, 62, 53);

        // Unlike paintHelp, this anchors the back image to the screen's bottom-right corner, so on
        // larger screens it lies outside the panel.
        DrawUtil.drawImageBottomRight(g, this.backImage,
                ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 36, 22);
    }

    /**
     * Draws the main list label image and the pointer for cursor 0 to 3.
     */
    private void paintSlots(Graphics g) {
        g.setClip(offsetX, offsetY, 176, 208);
        g.setFont(DrawUtil.font);
        // Limits the label image to its 53 by 71 area at offsetX + 65, offsetY + 65.
        g.setClip(offsetX + 65, offsetY + 65, 53, 71);
        g.drawImage(this.labelImage, offsetX + 65, offsetY + 65, Graphics.TOP | Graphics.LEFT);
        // Clips to the single 14 by 16 cell where the pointer is drawn.
        g.setClip(offsetX + 48, offsetY + 66 + this.cursor * 17, 14, 16);
        // Pointer rows are 17 pixels apart, so cursor 0 to 3 gives offsetY + 66, 83, 100 and 117.
        g.drawImage(this.pointerImage, offsetX + 48, offsetY + 66 + this.cursor * 17, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the two action rows shown in mode 200 over the bag panel, with a pointer 19 pixels per
     * row. actionIndex 0 puts it at offsetY + 121 and 1 at offsetY + 140, beside the tab sprites
     * at 124 and 144.
     */
    private void paintDetail2(Graphics g) {
        DrawUtil.drawTiledRepeat(g, sideImage,
                offsetX + 66, offsetY + 113, 8, 54, 8);

        DrawUtil.drawSpriteVertical(g, tabImage,
                3, 39, 15, offsetX + 90, offsetY + 124);

        DrawUtil.drawSpriteVertical(g, tabImage,
                5, 39, 15, offsetX + 90, offsetY + 144);

        g.setClip(offsetX + 74, offsetY + 121 + this.actionIndex * 19, 14, 16);

        g.drawImage(this.pointerImage, offsetX + 74, offsetY + 121 + this.actionIndex * 19, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the bag page. It shows the names of the equipped weapon, armour and accessory, up to
     * three bag rows starting at scrollOffset with names, counts and type icons, and the note of
     * the selected entry. It also draws the blinking scroll arrows and, while pendingAction or
     * rewardPending is set, the result popup.
     */
    private void paintPanel(Graphics g) {
        g.setClip(offsetX, offsetY, 176, 208);
        g.setFont(DrawUtil.font);
        DrawUtil.drawImageBottomRight(g, backImage,
                ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 36, 22);

        DrawUtil.drawSpriteVertical(g, this.tabImage,
                7, 39, 15, offsetX + 20, offsetY + 30);

        DrawUtil.drawSpriteVertical(g, this.tabImage,
                0, 39, 15, offsetX + 56, offsetY + 23);

        DrawUtil.drawSpriteVertical(g, this.tabImage,
                1, 39, 15, offsetX + 56, offsetY + 42);

        DrawUtil.drawSpriteVertical(g, tabImage,
                9, 39, 15, offsetX + 56, offsetY + 61);

        String name = null;

        g.setColor(0xFF);
        // An equipment field of -1 means that slot is empty, so no name is drawn for it.
        if (GameState.player.weapon != -1) {
            name = this.context.propertyData.labels[(GameState.player.weapon - GameState.player.baseIndex)];
            g.setClip(offsetX, offsetY, 176, 208);
            DrawUtil.drawOutlinedText(g, name, 0x330000, -1, DrawUtil.font, offsetX + 93, offsetY + 20, Graphics.TOP | Graphics.LEFT);
        }

        if (GameState.player.armour != -1) {
            name = this.context.propertyData.labels[(GameState.player.armour - GameState.player.baseIndex)];
            g.setClip(offsetX, offsetY, 176, 208);
            DrawUtil.drawOutlinedText(g, name, 0x330000, -1, DrawUtil.font, offsetX + 93, offsetY + 40, Graphics.TOP | Graphics.LEFT);
        }

        if (GameState.player.accessory != -1) {
            name = this.context.propertyData.labels[(GameState.player.accessory - GameState.player.baseIndex)];
            g.setClip(offsetX, offsetY, 176, 208);
            DrawUtil.drawOutlinedText(g, name, 0x330000, -1, DrawUtil.font, offsetX + 93, offsetY + 58, Graphics.TOP | Graphics.LEFT);
        }

        DrawUtil.drawSpriteVertical(g, this.tabImage,
                8, 39, 15, offsetX + 54, offsetY + 86);

        DrawUtil.drawSpriteVertical(g, this.tabImage,
                6, 39, 15, offsetX + 122, offsetY + 86);

        // The pointer rows are 20 pixels apart, so cursorRow 0, 1 and 2 put it at offsetY + 105,
        // 125 and 145, next to the name rows at 103, 123 and 143.
        DrawUtil.drawImageAt(g, this.pointerImage,
                offsetX + 11, offsetY + 105 + this.cursorRow * 20, 14, 16);

        // scroll arrows blink while more entries are hidden in that direction
        if (!this.upArrowVisible || this.tick % 8 < 4) {
            // Each arrow is a 12 by 6 window onto arrowHead. The up arrow's window starts 24
            // pixels below the image top (86 to 110) and the down arrow's starts 30 pixels below
            // (115 to 145). While its flag is false an arrow is drawn on every frame, and while it
            // is true only on ticks 0 to 3 of each 8-tick cycle.
            g.setClip(offsetX + 150, offsetY + 110, 12, 6);
            g.drawImage(this.arrowHead, offsetX + 150, offsetY + 86, Graphics.TOP | Graphics.LEFT);
        }
        if (!this.downArrowVisible || this.tick % 8 < 4) {
            g.setClip(offsetX + 150, offsetY + 145, 12, 6);
            g.drawImage(this.arrowHead, offsetX + 150, offsetY + 110 + 0x3 + 2, Graphics.TOP | Graphics.LEFT);
        }
        int row = 0;
        g.setColor(0xFFFF00);
        if (this.lastIndex != -1) {
            // Visible rows are lastIndex + 1 capped at 3. For example, lastIndex 1 draws slots 0
            // and 1, and lastIndex 5 with scrollOffset 2 draws slots 2, 3 and 4.
            for (row = 0; row < ((this.lastIndex > 2) ? 3 : this.lastIndex + 1); row++) {
                int slotItemId = this.slots[row + this.scrollOffset][0] - GameState.player.baseIndex;
                name = this.context.propertyData.labels[slotItemId];
                g.setClip(offsetX, offsetY, 176, 208);
                DrawUtil.drawOutlinedText(g, name, 0x330000, -1, DrawUtil.font, offsetX + 51, offsetY + 103 + row * 20, Graphics.TOP | Graphics.LEFT);
                DrawUtil.drawNumber(g, this.numberImage,
                        5, 7, offsetX + 135, offsetY + 117 + row * 20, this.slots[row + this.scrollOffset][1]);
                // Column 6 of the item's attributes picks the proIcon frame: 0 gives frame 2, 3
                // gives 3, 1 gives 0 and 2 gives 1. Each continue skips the remaining tests, and
                // any other value draws no icon.
                if (this.context.propertyData.values[slotItemId][6] == 0) {
                    DrawUtil.drawSpriteVertical(g, this.proIcon,
                            2, 17, 14, offsetX + 32, offsetY + 105 + row * 20);
                    continue;
                }
                if (this.context.propertyData.values[slotItemId][6] == 3) {
                    DrawUtil.drawSpriteVertical(g, proIcon,
                            3, 17, 14, offsetX + 32, offsetY + 105 + row * 20);
                    continue;
                }
                if (this.context.propertyData.values[slotItemId][6] == 1) {
                    DrawUtil.drawSpriteVertical(g, this.proIcon,
                            0, 17, 14, offsetX + 32, offsetY + 105 + row * 20);
                    continue;
                }
                if (this.context.propertyData.values[slotItemId][6] == 2) {
                    DrawUtil.drawSpriteVertical(g, this.proIcon,
                            1, 17, 14, offsetX + 32, offsetY + 105 + row * 20);
                }
            }
        }
        name = null;
        g.setColor(0xFFFF00);
        name = this.context.propertyData.notes[this.selectedIndex];

        g.setClip(offsetX, offsetY, 176, 208);
        DrawUtil.drawOutlinedText(g, name, 0x330000, -1, DrawUtil.font, offsetX + 55, offsetY + 167, Graphics.TOP | Graphics.LEFT);
        DrawUtil.drawImageAt(g, depictImage, offsetX + 20, offsetY + 170, 27, 15);
        // The popup frame and finishImage are drawn last so they cover the list. The clip is
        // widened to the screen size first so the popup is not cut to the panel.
        if (this.pendingAction || this.rewardPending) {
            DrawUtil.drawTiledRepeat(g, this.scrollIcon, ScreenMetrics.centerX - 40, ScreenMetrics.centerY, 8, 26, 11);
            g.setClip(offsetX, offsetY, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            DrawUtil.drawImageAt(g, finishImage, ScreenMetrics.centerX - 25, ScreenMetrics.centerY + 5, 55, 15);
        }
    }

    /**
     * Draws the six settings rows 20 pixels apart from offsetY + 40, with the pointer to their
     * left at the cursor's row.
     */
    private void paintSide(Graphics g) {
        int startX = offsetX + 65;
        int startY = offsetY + 40;
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 0, 30, 15, startX, startY);

        // The first row also shows frame 2 of pageImage while music is on and frame 3 while it is
        // off, so the icon follows GameState.musicEnabled on each paint.
        if (GameState.musicEnabled) {
            DrawUtil.drawSpriteHorizontal(g, this.pageImage, 2, 15, 15, startX + 35, startY);
        } else {
            DrawUtil.drawSpriteHorizontal(g, this.pageImage, 3, 15, 15, startX + 35, startY);
        }
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 1, 63, 15, startX, startY + 20);
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 2, 63, 15, startX, startY + 40);
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 3, 63, 15, startX, startY + 60);
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 4, 63, 15, startX, startY + 80);
        DrawUtil.drawSpriteVertical(g,
                this.pageImage, 5, 63, 15, startX, startY + 100);
        // For example, cursor 3 places the pointer at startY + 60, which is offsetY + 100, beside
        // the fourth row.
        DrawUtil.drawImageAt(g, this.pointerImage,
                startX - 20, startY + this.cursor * 20, 14, 16);
    }

    /**
     * Applies one key press to the current mode. A pending popup takes the key first whatever it
     * is. Otherwise each mode reads only the codes it lists and ignores the rest.
     */
    public final void handleKey(int key) {

        // The equip popup returns to the top of the bag without a rebuild, because equipping
        // changes no counts.
        if (this.pendingAction) {
            this.pendingAction = false;
            this.cursorRow = 0;
            this.scrollOffset = 0;
            this.mode = 20;
            this.cursor = 0;
            return;
        } else if (this.rewardPending) {
            // The consumable popup also sets needsRefresh, so tickUpdate reloads slots with the
            // lowered count and drops entries that reached zero.
            this.needsRefresh = true;
            this.cursorRow = 0;
            this.scrollOffset = 0;
            this.mode = 20;
            this.cursor = 0;
            this.rewardPending = false;
            return;
        }
        switch (this.mode) {
            case 0: {
                // Key -2 moves the cursor forward and -1 moves it back through rows 0 to 3,
                // wrapping at both ends.
                switch (key) {
                    case -2: {
                        ++this.cursor;
                        if (this.cursor > 3) {
                            this.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 3;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // Row 0 opens stats, row 1 the bag, row 2 settings with its cursor reset,
                        // and row 3 calls StageController.setStage(2).
                        switch (this.cursor) {
                            case 0: {
                                this.mode = 10;
                                break;
                            }
                            case 1: {
                                this.mode = 20;
                                break;
                            }
                            case 2: {
                                this.mode = 30;
                                this.cursor = 0;
                                break;
                            }
                            case 3: {
                                StageController.setStage(2);
                                break;
                            }
                        }
                        // Set for every confirm, so opening the bag always starts with a rebuild
                        // from GameState.player.
                        this.needsRefresh = true;
                    }
                }
                return;
            }
            case 10: {
                switch (key) {
                    // Only key -7 leaves the stats page, returning to the main list with the
                    // cursor unchanged.
                    case -7: {
                        this.mode = 0;
                        break;
                    }
                }
                break;
            }
            case 20: {
                switch (key) {
                    case Canvas.KEY_NUM8:
                    case -2: {
                        this.selectionChanged = true;

                        // With three or fewer entries (lastIndex below 3), only cursorRow moves
                        // and it wraps over 0 to lastIndex. With more, the highlight moves to row
                        // 2, then scrollOffset advances. From the last window it wraps to the top.
                        if (this.lastIndex > -1) {
                            if (this.lastIndex < 3) {
                                ++this.cursorRow;
                                if (this.cursorRow > this.lastIndex) {
                                    this.cursorRow = 0;
                                }
                            } else if (this.cursorRow == 2 && this.scrollOffset == this.lastIndex - 2) {
                                this.cursorRow = 0;
                                this.scrollOffset = 0;
                            } else if (this.cursorRow == 2) {
                                ++this.scrollOffset;
                            } else {
                                ++this.cursorRow;
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_NUM2:
                    case -1: {
                        this.selectionChanged = true;

                        if (this.lastIndex > -1) {
                            if (this.lastIndex < 3) {
                                --this.cursorRow;
                                if (this.cursorRow < 0) {
                                    this.cursorRow = this.lastIndex;
                                }
                            } else if (this.cursorRow == 0 && this.scrollOffset == 0) {
                                this.cursorRow = 2;
                                this.scrollOffset = this.lastIndex - 2;
                            } else if (this.cursorRow != 0) {
                                --this.cursorRow;
                            } else {
                                --this.scrollOffset;
                            }
                        }
                        break;
                    }
                    // Key -6 is accepted on the bag page but changes nothing.
                    case -6:
                        break;
                    case Canvas.KEY_NUM5:
                    case -5: {
                        // Only entries with selectedIndex below 17 and a non-null description open
                        // the action rows (mode 200). All other entries, and an empty list, ignore
                        // the confirm key.
                        if (this.lastIndex > -1 && this.selectedIndex < 17) {
                            // An entry without a note stays on the bag page even when it passes
                            // the index test.
                            if (this.context.propertyData.notes[this.selectedIndex] == null) {
                                return;
                            }
                            this.mode = 200;
                            break;
                        }
                        break;
                    }
                    // Leaving the bag resets the main cursor to 0. The next mode 0 tick then
                    // clears the bag state.
                    case -7: {
                        this.mode = 0;
                        this.cursor = 0;
                        break;
                    }
                }
                return;
            }
            // Key -2 and key -1 toggle actionIndex between 0 and 1. Confirm on 0 tries to equip or
            // use the entry at cursorRow + scrollOffset, and confirm on 1 returns to the bag.
            case 200: {
                switch (key) {
                    case -2: {
                        ++this.actionIndex;
                        if (this.actionIndex > 1) {
                            this.actionIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        --this.actionIndex;
                        if (this.actionIndex < 0) {
                            this.actionIndex = 1;
                            break;
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5:
                    case -5: {
                        switch (this.actionIndex) {
                            case 0: {

                                // slots[][0] holds the raw item id, and column 6 of its attributes
                                // (row idx less baseIndex) picks the slot: 1
                                // weapon, 2 armor, 3 accessory. Equipping leaves
                                // the bag count unchanged and shows the result popup.
                                int idx = this.slots[this.cursorRow + this.scrollOffset][0];
                                if (this.context.propertyData.values[idx - GameState.player.baseIndex][6] == 1) {
                                    GameState.player.weapon = idx;
                                    this.pendingAction = true;
                                    break;
                                }
                                if (this.context.propertyData.values[idx - GameState.player.baseIndex][6] == 2) {
                                    GameState.player.armour = idx;
                                    this.pendingAction = true;
                                    break;
                                }
                                if (this.context.propertyData.values[idx - GameState.player.baseIndex][6] == 3) {
                                    GameState.player.accessory = idx;
                                    this.pendingAction = true;
                                    break;
                                }
                                // Ids above gearEnd up to and including itemEnd count as
                                // consumables. Any other id that is not equipment ends at the
                                // return below without a popup or stat update.
                                if (idx > GameState.player.gearEnd && idx <= GameState.player.itemEnd) {
                                    int valueHP2 = 0;

                                    // Reads the restore amounts from the row selectedIndex, which
                                    // tickUpdate sets from the entry under the cursor.
                                    valueHP2 = this.context.propertyData.values[this.selectedIndex][2];
                                    // A positive column 2 restores health and is capped at maxHp.
                                    // For example, hp 90, value 30 and maxHp 100 give 100.
                                    if (valueHP2 > 0) {
                                        GameState.player.hp += valueHP2;
                                        if (GameState.player.hp > GameState.player.maxHp) {
                                            GameState.player.hp = GameState.player.maxHp;
                                        }
                                    } else {
                                        // Otherwise column 3, the magic value, restores mana.
                                        GameState.player.mp += this.context.propertyData.values[this.selectedIndex][3];
                                        if (GameState.player.mp > GameState.player.maxMp) {
                                            GameState.player.mp = GameState.player.maxMp;
                                        }
                                    }
                                    this.rewardPending = true;
                                    // The code finds the bag row by subtracting gearCount from
                                    // selectedIndex, then lowers that row's count by one.
                                    int bagIndex = this.selectedIndex - GameState.player.gearCount;
                                    int[] entry = GameState.player.items[bagIndex];
                                    entry[1]--;
                                    break;
                                }
                                return;
                            }
                            // Cancel returns to the bag with actionIndex reset, and skips
                            // updateStats because nothing changed.
                            case 1: {
                                this.actionIndex = 0;
                                this.mode = 20;
                                return;
                            }
                        }
                        // Reached only after equipping or using an item, so the player's stats are
                        // recomputed from the new gear or values.
                        GameState.player.updateStats(this.context);
                        break;
                    }
                }
                return;
            }
            case 30: {
                // While the save popup is up, every key is ignored until tickUpdate clears
                // finishing.
                if (this.finishing) {
                    return;
                }
                // Key -2 and key -1 move through rows 0 to 5 and wrap. Confirm runs the row: music
                // toggle, save, load, help, back to the main list, or GameScreen.mode = 0 and
                // scene 7.
                switch (key) {
                    case -2: {
                        ++this.cursor;
                        if (this.cursor > 5) {
                            this.cursor = 0;
                            break;
                        }
                        break;
                    }
                    case -1: {
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 5;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case Canvas.KEY_NUM5: {
                        switch (this.cursor) {
                            case 0: {
                                // Turning music on creates and plays a new player. Turning it off
                                // stops and closes the current one and sets it to null.
                                GameState.musicEnabled = !GameState.musicEnabled;
                                if (GameState.musicEnabled) {
                                    GameState.music = new MidiPlayer("/0.mid", 0, -1);
                                    GameState.music.play();
                                    break;
                                }
                                GameState.music.stop();
                                GameState.music.close();
                                GameState.music = null;
                                break;
                            }
                            case 1: {
                                // Saves through RecordManager.saveAll when the store exists.
                                // Otherwise it only creates the store with initStore.
                                if (RecordManager.storeExists(RecordManager.saveStoreName)) {
                                    RecordManager.saveAll();
                                } else {
                                    RecordManager.initStore(RecordManager.saveStoreName);
                                }
                                // Resetting tick makes the popup last until tickUpdate sees tick
                                // above 10, which is about eleven ticks.
                                this.tick = 0;
                                this.finishing = true;
                                break;
                            }
                            case 2: {
                                // Loading needs an existing store. It then marks the game paused
                                // and switches to scene 4. Without a store the key does nothing.
                                if (RecordManager.storeExists(RecordManager.saveStoreName)) {
                                    GameState.paused = true;
                                    this.controller.switchScene(4);
                                    break;
                                }
                                return;
                            }
                            case 3: {
                                // listY is reset before the help page opens, so the text scrolls
                                // in from the bottom each time.
                                this.listY = 208;
                                this.mode = 300;
                                break;
                            }
                            case 4: {
                                this.mode = 0;
                                this.cursor = 0;
                                break;
                            }
                            case 5: {
                                GameScreen.mode = 0;
                                this.controller.switchScene(7);
                                break;
                            }
                            default: {
                                return;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            case 300: {
                switch (key) {
                    // Only key -7 changes anything on the help page: it returns to the main list.
                    // Keys -3 and -4, and all others, leave the state as it is.
                    case -7: {
                        this.mode = 0;
                        this.cursor = 0;
                        break;
                    }
                    default: {
                        if (key == -3 || key == -4) {
                            break;
                        }
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Advances the frame counter and the per-mode state. In mode 0 it keeps the bag state cleared.
     * In mode 20 it rebuilds slots when asked, updates the arrow flags and the selection, and
     * scrolls the note. In mode 300 it scrolls the help text.
     */
    public final void tickUpdate() {
        // Ends the save popup once tick has passed 10 since the save reset it to 0.
        if (this.finishing && this.tick > 10) {
            this.finishing = false;
        }
        if (++this.tick == 1000000) {
            this.tick = 0;
        }
        // The bag fields are reset on every main list tick, so the bag always opens at its first
        // entry, with a rebuild and no scrolling note.
        if (this.mode == 0) {
            this.mode = 0;
            this.needsRefresh = true;
            this.lastIndex = -1;
            this.cursorRow = 0;
            this.scrollOffset = 0;
            this.tick = 0;
            this.upArrowVisible = false;
            this.downArrowVisible = false;
            this.selectedIndex = 0;
            this.textScroll = 0;
            this.selectionChanged = false;
            this.textWidth = 0;
        } else if (this.mode == 10) {
            return;
        } else if (this.mode == 20) {

            if (this.needsRefresh) {
                this.clearSlots();
                int idx = 0;
                // Copies gear rows first and then item rows, skipping any with a count of 0 or
                // less. So slots lists owned gear before owned items, and idx ends as the number
                // of entries copied.
                for (int i = 0; i < GameState.player.gearCount; ++i) {
                    if (GameState.player.gear[i][1] > 0) {
                        this.slots[idx][0] = GameState.player.gear[i][0];
                        this.slots[idx][1] = GameState.player.gear[i][1];
                        ++idx;
                    }
                }
                for (int i = 0; i < GameState.player.itemCount; ++i) {

                    if (GameState.player.items[i][1] > 0) {
                        this.slots[idx][0] = GameState.player.items[i][0];
                        this.slots[idx][1] = GameState.player.items[i][1];
                        ++idx;
                    }

                }
                // With nothing copied, idx is 0 and lastIndex becomes -1. paintPanel and handleKey
                // then treat the bag as empty.
                this.lastIndex = idx - 1;
                if (this.lastIndex > -1) {
                    this.selectedIndex = this.slots[this.cursorRow + this.scrollOffset][0] - GameState.player.baseIndex;
                }
                // A note scrolls only for entries whose columns 2 and 3 are both 0 while column 4
                // or 5 is non-zero. For these, textScroll restarts at 6 and the note width is
                // measured for the wrap test below.
                if (this.context.propertyData.values[this.selectedIndex][2] == 0 && this.context.propertyData.values[this.selectedIndex][3] == 0 && (this.context.propertyData.values[this.selectedIndex][4] != 0 || this.context.propertyData.values[this.selectedIndex][5] != 0)) {
                    this.tick = 0;
                    this.textScroll = 6;
                    this.textWidth = DrawUtil.font.stringWidth(this.context.propertyData.notes[this.selectedIndex]);
                }
                this.needsRefresh = false;
                return;
            }
            // Only bags of more than three entries show arrows. At the top, only the down flag is
            // set; at the last window (scrollOffset = lastIndex - 2), only the up flag; in
            // between, both.
            if (this.lastIndex > 2) {
                if (this.scrollOffset == 0) {
                    this.downArrowVisible = true;
                    this.upArrowVisible = false;
                } else if (this.scrollOffset == this.lastIndex - 2) {
                    this.downArrowVisible = false;
                    this.upArrowVisible = true;
                } else {
                    this.downArrowVisible = true;
                    this.upArrowVisible = true;
                }
            } else {
                this.downArrowVisible = false;
                this.upArrowVisible = false;
            }
            // Applies the cursor move from handleKey, re-reading the entry's row and restarting
            // its scroll if it is a scrolling note.
            if (this.selectionChanged) {
                this.selectedIndex = this.slots[this.cursorRow + this.scrollOffset][0] - GameState.player.baseIndex;

                if (this.context.propertyData.values[this.selectedIndex][2] == 0 && this.context.propertyData.values[this.selectedIndex][3] == 0 && (this.context.propertyData.values[this.selectedIndex][4] != 0 || this.context.propertyData.values[this.selectedIndex][5] != 0)) {
                    this.tick = 0;
                    this.textScroll = 6;
                    this.textWidth = DrawUtil.font.stringWidth(this.context.propertyData.notes[this.selectedIndex]);
                }
                this.selectionChanged = false;
            }
            // textScroll only drops while tick is above 20, so each pass starts with a pause of
            // about 20 ticks. For example, textWidth 200 on a 176-wide screen wraps when
            // textScroll falls below -36, which takes 43 ticks from 6.
            if (this.tick > 20 && --this.textScroll < -this.textWidth + (ScreenMetrics.screenWidth - 12)) {
                this.tick = 0;
                this.textScroll = 6;
            }
        } else if (this.mode == 300) {
            // listY drops 2 per tick from 208, so after 204 ticks it reaches exactly -200 and the
            // help text starts again from the bottom.
            if (this.tick % 1 == 0) {
                this.listY -= 2;
            }
            if (this.listY == -200) {
                this.listY = 208;
            }
        }
    }

    /**
     * Clears the image references, helpText and slots, and stops and closes any music player.
     * After this, advance must not be relied on to rebuild the help lines, since helpText is null.
     */
    public final void release() {
        this.numberImage = null;
        this.labelImage = null;
        this.scrollIcon = null;
        this.sideImage = null;
        this.pointerImage = null;
        this.backImage = null;
        this.proIcon = null;
        this.arrowHead = null;
        this.tabImage = null;
        this.titleImage = null;
        this.iconSheet = null;
        this.pageImage = null;
        this.detailIcon = null;
        this.headImage = null;
        this.arrowHeadAlt = null;
        this.backMenuImage = null;
        this.proBackImage = null;
        this.depictImage = null;
        this.logoImage = null;
        this.helpText = null;
        this.slots = null;
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
    }
}
