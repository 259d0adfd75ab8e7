/*
 * Runs a shop screen where the player picks an item from a three-row scrolling list, sets a
 * quantity from 0 to 99 and pays for it in gold. The host StageController calls step until it
 * returns true, which loads images, computes centering offsets and restarts the background MIDI.
 * After that, on each frame, updateLayout advances the tick and scroll flags, handleKey changes
 * cursor, quantity and buying state, and paint draws from that state. Rows index the host's
 * propertyData tables after the player's gear entries, and a purchase reaches the player through
 * addItem.
 */
package ui.game;

import control.GameState;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;

// 升级列表面板 — 物品列表升级界面
// 宽度适配 ScreenMetrics.screenWidth, 固定坐标以 176x208 为基础
public final class UpgradeListPanel {
    /**
     * The host supplies the properties tables. Rows here are offset by GameState.player.gearCount.
     */
    private StageController host = null;

    /**
     * Progress counter for step; stages 3, 5 and 6 do work, the others only advance, and stage 7
     * reports that setup is finished.
     */
    private int stage = 0;

    /**
     * Frame counter advanced by updateLayout and wrapped at 1000000; paint uses tick % 8, % 6 and
     * % 4 to flash the arrows, the cursor name and the pointer.
     */
    private int tick = 0;
    /**
     * Units chosen for the selected row, kept within 0..99 by the left and right keys and reset to
     * 0 whenever the cursor moves or a purchase step ends.
     */
    private int quantity = 0;
    /**
     * Set once on the first updateLayout to maxRow - curRow - 6; below 3 the up and down keys
     * cycle rows, otherwise they scroll the list.
     */
    private int itemCount = 0;
    /**
     * Index of the first visible item, so the selected entry is scrollOffset + cursorRow before
     * the gearCount shift.
     */
    private int scrollOffset = 0;
    /**
     * Visible row of the cursor, 0..2; rows are 20 pixels apart on screen.
     */
    private int cursorRow = 0;
    /**
     * While buying, chooses which of two pointer positions is active; only when true does the
     * select key charge gold and add the item.
     */
    private boolean quantityFocused = true;
    /**
     * Second step of a purchase, entered only when the chosen total is affordable; it freezes the
     * cursor and turns left and right into a focus toggle.
     */
    private boolean buying = false;
    /**
     * While true the buy.png dialog is drawn and the next key only clears this flag.
     */
    private boolean confirmPending = false;

    private Image sideImage = null;           // 边栏图片 (a3.png)
    private Image numberImage = null;         // 数字图集 (number.png)
    private Image progressIcon = null;        // 图标 (proicon.png)
    private Image pointerImage = null;        // 指针图片 (pointer.png)
    private Image arrowImage = null;          // 箭头图片 (arrowhead.png)
    private Image selectedTabImage = null;    // 标签 (a3w.png)
    private Image backImage = null;           // 返回按钮 (back.png)
    private Image titleImage = null;          // a1.png
    private Image subtitleImage = null;         // a2.png
    private Image buyImage = null;            // 购买确认图 (buy.png)
    /**
     * The first updateLayout call only captures itemCount from its arguments and then clears this
     * flag.
     */
    private boolean firstFrame = true;
    /**
     * Scroll flags set by updateLayout from scrollOffset; paint flashes the matching arrow when a
     * flag is set.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;

    public UpgradeListPanel(StageController host) {
        this.host = host;
    }

    // loadImages — 加载所有升级列表面板图片资源
    private void loadImages() {
        // Each image loads only while its field is still null, so a repeated call reloads only
        // what releaseImages cleared.
        if (numberImage == null) numberImage = DrawUtil.loadImage("/ui/game/number.png");
        if (pointerImage == null) pointerImage = DrawUtil.loadImage("/ui/game/pointer.png");
        if (progressIcon == null) progressIcon = DrawUtil.loadImage("/ui/game/proicon.png");
        if (arrowImage == null) arrowImage = DrawUtil.loadImage("/ui/game/arrowhead.png");
        if (selectedTabImage == null) selectedTabImage = DrawUtil.loadImage("/ui/game/a3w.png");
        if (titleImage == null) titleImage = DrawUtil.loadImage("/ui/game/a1.png");
        if (subtitleImage == null) subtitleImage = DrawUtil.loadImage("/ui/game/a2.png");
        if (sideImage == null) sideImage = DrawUtil.loadImage("/ui/game/a3.png");
        if (backImage == null) backImage = DrawUtil.loadImage("/ui/game/back.png");
        if (buyImage == null) buyImage = DrawUtil.loadImage("/ui/game/buy.png");
        // The rim frame is needed only when the screen is wider than the 176-pixel layout, and
        // paint draws it under the same test.
        if (ScreenMetrics.screenWidth > 176) {
            rimImage = DrawUtil.loadImage("/logo/rim.png");
        }
    }

    /**
     * Translation that centers the fixed 176x208 layout; on a 240x320 screen offsetX is
     * (240-176)/2 = 32 and offsetY is (320-208)/2 = 56.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    private Image rimImage = null;

    // step — 初始化步骤
    public final boolean step() {
        // Each call does the current stage's work and then increments stage. Starting from 0,
        // images load on the 4th call, offsets on the 6th and music on the 7th, and the 8th call
        // returns true without incrementing, so every later call also returns true.
        switch (stage) {
            case 3:
                loadImages();
                break;
            case 5:
                // 适配: 计算居中偏移
                if (ScreenMetrics.screenWidth > 176)
                    this.offsetX = (ScreenMetrics.screenWidth - 176) / 2;
                if (ScreenMetrics.screenHeight > 208)
                    this.offsetY = (ScreenMetrics.screenHeight - 208) / 2;
                break;
            case 6:
                // Any playing track is stopped, closed and cleared before the new one is made, so
                // GameState.music holds a single player; with music disabled the current track is
                // left as it is.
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
                return true;
        }
        stage++;
        return false;
    }

    // paint — 渲染面板
    public final void paint(Graphics g) {
        // The clip is widened to the whole screen first because drawContents leaves narrow clips
        // set, and the black fill clears the margins around the 176x208 area.
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (ScreenMetrics.screenWidth > 176) {
            DrawUtil.drawImageAt(g, rimImage, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // drawContents works in 176x208 coordinates; the translate is undone afterwards so the
        // next frame starts again from the screen origin.
        g.translate(offsetX, offsetY);
        drawContents(g);
        g.translate(-offsetX, -offsetY);
    }

    private void drawContents(Graphics g) {
        g.setFont(DrawUtil.font);

        // tiled bars (a1 / a2 / a3)
        DrawUtil.drawTiledRepeat(g, titleImage, 8, 5, 8, 67, 20);
        DrawUtil.drawTiledRepeat(g, subtitleImage, 8, 75, 8, 100, 20);
        DrawUtil.drawTiledRepeat(g, sideImage, 8, 178, 8, 26, 20);

        // back button, anchored bottom-right at (176, 208)
        g.setClip(140, 186, 36, 22);
        g.drawImage(backImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);

        // tabs (a3w.png frames)
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 6, 51, 15, 19, 13);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 0, 51, 15, 101, 13);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 1, 51, 15, 74, 44);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 2, 51, 15, 124, 44);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 5, 51, 15, 45, 83);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 3, 51, 15, 92, 83);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 4, 51, 15, 121, 83);


        // The header total is the unit price in column 0 of the selected row times quantity; for
        // example, price 15 and quantity 4 draw 60 at (68,38), beside the player's gold at
        // (128,38).
        int selectedRow = scrollOffset + cursorRow;
        int price = host.propertyData.values[selectedRow + GameState.player.gearCount][0];
        DrawUtil.drawNumber(g, numberImage, 5, 7, 68, 38, price * quantity);
        DrawUtil.drawNumber(g, numberImage, 5, 7, 128, 38, GameState.player.gold);

        // scroll arrows (flash tick%8 when scrollable)
        if (scrollUp && tick % 8 >= 4) {
        } else {
            // Each arrow is a 12x6 clip window over part of arrowhead.png. When its flag is set it
            // shows only on ticks where tick % 8 is 0..3; when the flag is clear it is drawn every
            // frame.
            g.setClip(150, 110, 12, 6);
            g.drawImage(arrowImage, 150, 86, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollDown && tick % 8 >= 4) {
        } else {
            g.setClip(150, 145, 12, 6);
            g.drawImage(arrowImage, 150, 115, Graphics.TOP | Graphics.LEFT);
        }

        // cursor row indicator (y=108+row*20)
        int cursorY = 108 + cursorRow * 20;
        // The cursor marker steps 20 pixels per row, so row 2 puts it at y 148.
        DrawUtil.drawImageAt(g, arrowImage, 121, cursorY, 12, 12);
        g.setClip(142, cursorY, 12, 12);
        // The image is placed 12 pixels above the 12x12 clip window, so the window shows the lower
        // band of arrowhead.png next to the cursor row.
        g.drawImage(arrowImage, 142, 96 + cursorRow * 20, Graphics.TOP | Graphics.LEFT);
        int qtyY = 117 + cursorRow * 20;
        // The quantity digits sit on the cursor row, 9 pixels below the marker's top.
        DrawUtil.drawNumber(g, numberImage, 5, 7, 136, qtyY, quantity);

        // purchase mode — pointer arrows (pointer.png)
        if (buying) {
            if (quantityFocused) {
                // The pointer bobs 2 pixels up on ticks where tick % 4 is 2 or 3; x 57 marks the
                // charging choice and x 107 the other one.
                DrawUtil.drawImageAt(g, pointerImage, 57, 44 - (tick % 4 > 1 ? 2 : 0), 14, 16);
            } else {
                DrawUtil.drawImageAt(g, pointerImage, 107, 44 - (tick % 4 > 1 ? 2 : 0), 14, 16);
            }
        }

        // item list — 3 items per view
        int nameX = 0;
        int nameY = 0;
        int fontH = 0;
        int fontW = 0;
        int nameW = 0;
        int itemIndex = 0;
        String itemName = null;
        fontH = DrawUtil.font.getHeight();
        // Exactly three rows are drawn starting from scrollOffset, so the tables must hold entries
        // up to scrollOffset + 2 + gearCount. Names are centered on x 68 and stacked by font
        // height, while prices use the 20-pixel grid from y 117.
        for (int i = 0; i < 3; i++) {
            itemIndex = i + scrollOffset + GameState.player.gearCount;
            itemName = host.propertyData.labels[itemIndex];
            nameW = DrawUtil.font.stringWidth(itemName);
            nameX = 68 - nameW / 2;
            nameY = 103 + i * fontH;
            // While not buying, the cursor row flashes white when tick % 6 is 3..5 and green
            // otherwise; every other row, and all rows while buying, are yellow.
            g.setColor((cursorRow == i) && !buying ? (tick % 6 > 2 ? 0xFFFFFF : 0x00FF00) : 0xFFFF00);
            // The clip is narrowed to this name's box because earlier draws left other clips in
            // place.
            g.setClip(nameX, nameY, nameW, fontH);
            g.drawString("" + itemName, nameX, nameY, Graphics.TOP | Graphics.LEFT);
            int pricev = host.propertyData.values[itemIndex][0];
            // itemIndex - scrollOffset - gearCount equals i, so each price lands on the same
            // 20-pixel rows as the cursor and quantity.
            DrawUtil.drawNumber(g, numberImage, 5, 7, 113, 117 + (itemIndex - scrollOffset - GameState.player.gearCount) * 20, pricev);
            DrawUtil.drawSpriteVertical(g, progressIcon, 2, 17, 14, 15, 104 + (itemIndex - scrollOffset - GameState.player.gearCount) * fontH);
        }

        // item description
        g.setColor(0xFFFF00);
        // The description of the selected entry is drawn in yellow on the bottom bar at (16,182),
        // clipped to its own width.
        String desc = host.propertyData.notes[cursorRow + scrollOffset + GameState.player.gearCount];
        g.setClip(16, 182, DrawUtil.font.stringWidth(desc), fontH);
        g.drawString(desc, 16, 182, Graphics.TOP | Graphics.LEFT);

        // purchase confirmation dialog
        if (confirmPending) {
            // The confirmation tiles a panel from a3.png and then resets the clip to the full
            // screen so the whole buy.png image shows.
            DrawUtil.drawTiledRepeat(g, sideImage, 44, 104, 8, 26, 11);
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            DrawUtil.drawImageAt(g, buyImage, 60, 109, 55, 15);
        }
    }

    // handleKey — 处理按键
    public final void handleKey(int keyCode) {
        // While the confirmation shows, any key only dismisses it and is not otherwise handled.
        if (confirmPending) {
            confirmPending = false;
            return;
        }
        // The negative codes handle the soft and direction keys, and the number keys 2, 4, 5, 6
        // and 8 act as alternatives; -6 and unlisted codes change nothing.
        switch (keyCode) {
            case -7:
                // Leaves the panel through StageController stage 2.
                StageController.setStage(2);
                break;
            case -6:
                return;
            case -5: // 确定 / 5
            case Canvas.KEY_NUM5:
                // The first select enters buying only when quantity > 0 and the total fits the
                // gold; for example, 3 units at 20 need at least 60 gold, and otherwise nothing
                // changes.
                if (!buying) {
                    if (quantity > 0) {
                        int buyCheckRow = scrollOffset + cursorRow;
                        int itemPrice = host.propertyData.values[buyCheckRow + GameState.player.gearCount][0];
                        if (quantity * itemPrice <= GameState.player.gold) {
                            buying = true;
                            return;
                        }
                    }
                    break;
                }
                // The second select charges gold and adds the item only with quantityFocused. In
                // either case the screen then resets to the top row with quantity 0, so choosing
                // the other pointer leaves without buying.
                if (quantityFocused) {
                    int purchaseRow = scrollOffset + cursorRow;
                    int purchasePrice = host.propertyData.values[purchaseRow + GameState.player.gearCount][0];
                    GameState.player.gold = GameState.player.gold - quantity * purchasePrice;
                    // The item index passed on is baseIndex plus the same gearCount-shifted row
                    // that supplied the price.
                    GameState.player.addItem(GameState.player.baseIndex + GameState.player.gearCount + cursorRow + scrollOffset, quantity);
                    confirmPending = true;
                }
                quantity = 0;
                cursorRow = 0;
                scrollOffset = 0;
                quantityFocused = true;
                buying = false;
                return;
            case -4: // 右 / 6
            case Canvas.KEY_NUM6:
                // While buying, left and right only toggle the pointer; otherwise right raises
                // quantity up to 99.
                if (buying) {
                    quantityFocused = !quantityFocused;
                    return;
                }
                if (quantity < 99) {
                    quantity++;
                    return;
                }
                break;
            case -3: // 左 / 4
            case Canvas.KEY_NUM4:
                if (buying) {
                    quantityFocused = !quantityFocused;
                    return;
                }
                // Outside buying, left lowers quantity, stopping at 0.
                if (quantity > 0) {
                    quantity--;
                    return;
                }
                break;
            case -2: // 下 / 8
            case Canvas.KEY_NUM8:
                if (!buying) {
                    // With fewer than three items the cursor cycles 0, 1, 2 without scrolling.
                    // Otherwise it moves down to row 2, then scrolls until scrollOffset reaches
                    // itemCount - 2, and the next press wraps to the top; with itemCount 5,
                    // offsets 0..3 are reachable.
                    if (itemCount > -1) {
                        if (itemCount < 3) {
                            cursorRow = ++cursorRow > 2 ? 0 : cursorRow;
                        } else if (cursorRow == 2 && scrollOffset == itemCount - 2) {
                            cursorRow = 0;
                            scrollOffset = 0;
                        } else if (cursorRow == 2) {
                            scrollOffset++;
                        } else {
                            cursorRow++;
                        }
                    }
                    // Any cursor move discards the chosen quantity, so a total is never carried
                    // over to a different item.
                    quantity = 0;
                    return;
                }
                break;
            case -1: // 上 / 2
            case Canvas.KEY_NUM2:
                if (!buying) {
                    if (itemCount > -1) {
                        if (itemCount < 3) {
                            // Moving up from the top of the list wraps to the last page, with row
                            // 2 and scrollOffset at itemCount - 2. With fewer than three items,
                            // going below row 0 sets the row to itemCount.
                            cursorRow = --cursorRow < 0 ? itemCount : cursorRow;
                        } else {
                            if (cursorRow == 0 && scrollOffset == 0) {
                                cursorRow = 2;
                                scrollOffset = itemCount - 2;
                            } else if (cursorRow != 0) {
                                cursorRow--;
                            } else {
                                scrollOffset--;
                            }
                        }
                    }
                    quantity = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // updateLayout — 每帧逻辑更新（tick 计时、箭头闪烁、首帧初始化）
    public final void updateLayout(int curRow, int maxRow) {
        // The wrap keeps tick from overflowing; the 1000000 boundary is a multiple of 8, 4 and 2,
        // so the arrow and pointer cycles stay smooth, while the % 6 name flash skips a step
        // there.
        if (++tick == 1000000) {
            tick = 0;
        }
        // The first call only records itemCount and zeros quantity; for example, curRow 0 and
        // maxRow 12 give 6. Scroll flags start on the next frame.
        if (firstFrame) {
            quantity = 0;
            itemCount = maxRow - curRow - 6;
            firstFrame = false;
            return;
        }
        // The flags change only when itemCount exceeds 3: at the top only down is set, at offset
        // itemCount - 2 only up, and in between both.
        if (itemCount > 3) {
            if (scrollOffset == 0) {
                scrollUp = false;
                scrollDown = true;
            } else if (scrollOffset == itemCount - 2) {
                scrollUp = true;
                scrollDown = false;
            } else {
                scrollUp = true;
                scrollDown = true;
            }
        }
    }

    // releaseImages — 释放面板图片资源
    public final void releaseImages() {
        // The track started in step is stopped and closed here, so the next screen's step starts
        // with no player held.
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        sideImage = null;
        numberImage = null;
        progressIcon = null;
        pointerImage = null;
        arrowImage = null;
        selectedTabImage = null;
        backImage = null;
        titleImage = null;
        subtitleImage = null;
    }
}
