/*
 * Runs an upgrade-buying screen where the player scrolls a three-row list from the host's
 * propertyData tables, picks a quantity from 0 to 99 and spends gold on it. The host
 * StageController calls step until it returns true, which loads images, computes centering offsets
 * with the wide-screen rim and restarts the background MIDI. After that, on each frame,
 * updateLayout advances the tick and scroll flags, handleKey changes cursor, quantity and buying
 * state, and paint draws from that state. Rows index the tables directly from 0, and a purchase
 * reaches the player through addGear.
 */
package ui.game;

import control.GameState;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;

// 升级面板 — 属性升级界面, 列表 + 数量选择
// 宽度适配 ScreenMetrics.screenWidth, 固定坐标以 176×208 为基础
public final class UpgradePanel {
    /**
     * Owner of propertyData: values[row][0] is read as the unit price, values[row][4] and [5] pick
     * the row icon, and labels and notes give the name and description.
     */
    private StageController host = null;

    private Image titleImage = null;       // a1.png
    private Image subtitleImage = null;    // a2.png
    private Image sideImage = null;        // a3.png
    private Image backImage = null;        // 返回按钮 (back.png)
    private Image selectedTabImage = null; // a3w.png
    private Image numberImage = null;      // 数字图集 (number.png)
    private Image arrowImage = null;       // 箭头 (arrowhead.png)
    private Image progressIcon = null;     // 图标 (proicon.png)
    private Image pointerImage = null;     // 指示箭头 (pointer.png)
    private Image buyImage = null;         // 购买确认图 (buy.png)

    /**
     * Translation that centers the fixed 176x208 layout; a 320-pixel-wide screen gives offsetX
     * (320-176)/2 = 72.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Progress counter for step; stages 3, 5 and 6 do work and stage 7 signals completion.
     */
    private int stage = 0;

    /**
     * Loaded by step at stage 5 only on screens wider than 176, and drawn by paint under the same
     * test.
     */
    private Image rimImage = null;

    /**
     * Second purchase step, entered only when the total is affordable; up and down do nothing
     * while it is set.
     */
    private boolean buying = false;
    /**
     * While buying, only when true does select charge gold and add the upgrade.
     */
    private boolean quantityFocused = true;
    /**
     * Shows the buy.png dialog until the next key press clears it.
     */
    private boolean confirmPending = false;

    /**
     * Set on the first updateLayout to maxRow - curRow - 3; below 3 the rows cycle, otherwise the
     * list scrolls.
     */
    private int itemCount = 0;
    /**
     * Visible cursor row 0..2; the selected table row is scrollOffset + cursorRow.
     */
    private int cursorRow = 0;
    private int scrollOffset = 0;
    /**
     * Units chosen, 0..99, reset to 0 on every cursor move and after each purchase step.
     */
    private int quantity = 0;

    /**
     * Frame counter wrapped at 1000000 and used by paint for the flashing effects.
     */
    private int tick = 0;
    /**
     * The first updateLayout captures itemCount and then clears this flag.
     */
    private boolean firstFrame = true;
    /**
     * Scroll flags from updateLayout; a set flag makes paint flash that arrow.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;

    public UpgradePanel(StageController host) {
        this.host = host;
    }

    // 初始化步骤
    public final boolean step() {
        // Each call does one stage's work and then increments stage; starting from 0, images load
        // on the 4th call, offsets and the rim on the 6th, music on the 7th, and every call from
        // the 8th on returns true.
        switch (stage) {
            case 3:
                loadImages();
                break;
            case 5:
                // 适配: 计算居中偏移, 宽屏加载边框
                if (ScreenMetrics.screenWidth > 176) {
                    this.offsetX = (ScreenMetrics.screenWidth - 176) / 2;
                    rimImage = DrawUtil.loadImage("/logo/rim.png");
                }
                if (ScreenMetrics.screenHeight > 208)
                    this.offsetY = (ScreenMetrics.screenHeight - 208) / 2;
                break;
            case 6:
                // An existing track is stopped, closed and cleared before the new player is
                // created, so only one is held in GameState.music.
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

    private void loadImages() {
        // Each image loads only while its field is null, so a repeated call reloads just what
        // releaseImages cleared.
        if (titleImage == null) titleImage = DrawUtil.loadImage("/ui/game/a1.png");
        if (subtitleImage == null) subtitleImage = DrawUtil.loadImage("/ui/game/a2.png");
        if (sideImage == null) sideImage = DrawUtil.loadImage("/ui/game/a3.png");
        if (backImage == null) backImage = DrawUtil.loadImage("/ui/game/back.png");
        if (selectedTabImage == null) selectedTabImage = DrawUtil.loadImage("/ui/game/a3w.png");
        if (numberImage == null) numberImage = DrawUtil.loadImage("/ui/game/number.png");
        if (pointerImage == null) pointerImage = DrawUtil.loadImage("/ui/game/pointer.png");
        if (progressIcon == null) progressIcon = DrawUtil.loadImage("/ui/game/proicon.png");
        if (arrowImage == null) arrowImage = DrawUtil.loadImage("/ui/game/arrowhead.png");
        if (buyImage == null) buyImage = DrawUtil.loadImage("/ui/game/buy.png");
    }

    // 渲染
    public final void paint(Graphics g) {
        // The full-screen clip comes first because drawContents leaves narrow clips set, and the
        // black fill clears the margins.
        g.setColor(0x000000);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (ScreenMetrics.screenWidth > 176) {
            DrawUtil.drawImageAt(g, rimImage, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // Contents are drawn in 176x208 coordinates and the translate is undone afterwards.
        g.translate(offsetX, offsetY);
        drawContents(g);
        g.translate(-offsetX, -offsetY);
    }

    // 面板内容渲染
    private void drawContents(Graphics g) {
        g.setFont(DrawUtil.font);

        DrawUtil.drawTiledRepeat(g, titleImage, 8, 5, 8, 67, 20);
        DrawUtil.drawTiledRepeat(g, subtitleImage, 8, 75, 8, 100, 20);
        DrawUtil.drawTiledRepeat(g, sideImage, 8, 178, 8, 26, 20);

        g.setClip(140, 186, 36, 22);
        g.drawImage(backImage, 176, 208, Graphics.BOTTOM | Graphics.RIGHT);

        // 标签 (a3w.png 帧)
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 6, 51, 15, 19, 13);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 0, 51, 15, 101, 13);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 1, 51, 15, 74, 44);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 2, 51, 15, 124, 44);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 5, 51, 15, 45, 83);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 3, 51, 15, 92, 83);
        DrawUtil.drawSpriteVertical(g, selectedTabImage, 4, 51, 15, 121, 83);

        // 总价格
        int selectedRow = scrollOffset + cursorRow;
        // Total cost is column 0 of the selected row times quantity; for example, 25 times 3 draws
        // 75 at (68,38), next to the gold at (128,38).
        int price = host.propertyData.values[selectedRow][0];
        DrawUtil.drawNumber(g, numberImage, 5, 7, 68, 38, price * quantity);
        DrawUtil.drawNumber(g, numberImage, 5, 7, 128, 38, control.GameState.player.gold);

        // 上下箭头 — 可滚动时按 tick 闪烁
        if (scrollUp && tick % 8 >= 4) {
        } else {
            // A set flag hides its arrow on ticks where tick % 8 is 4..7; a clear flag leaves the
            // arrow drawn every frame.
            g.setClip(150, 110, 12, 6);
            g.drawImage(arrowImage, 150, 86, Graphics.TOP | Graphics.LEFT);
        }
        if (scrollDown && tick % 8 >= 4) {
        } else {
            g.setClip(150, 145, 12, 6);
            g.drawImage(arrowImage, 150, 115, Graphics.TOP | Graphics.LEFT);
        }

        // 选中项箭头
        int arrowY = 108 + cursorRow * 20;
        // The marker moves 20 pixels per row; row 1 gives y 128.
        DrawUtil.drawImageAt(g, arrowImage, 121, arrowY, 12, 12);

        // 数量编辑箭头
        int hotY = 108 + cursorRow * 20;
        g.setClip(142, hotY, 12, 12);
        // The image sits 12 pixels above the clip window, so only its lower band shows beside the
        // cursor row.
        g.drawImage(arrowImage, 142, 96 + cursorRow * 20, Graphics.TOP | Graphics.LEFT);

        // 数量数字
        int qtyY = 117 + cursorRow * 20;
        DrawUtil.drawNumber(g, numberImage, 5, 7, 136, qtyY, quantity);

        // 购买模式光标箭头 (pointer.png)
        if (buying) {
            if (quantityFocused) {
                // The pointer lifts 2 pixels when tick % 4 is 2 or 3; x 57 is the charging choice.
                DrawUtil.drawImageAt(g, pointerImage, 57, 44 - (tick % 4 > 1 ? 2 : 0), 14, 16);
            } else {
                DrawUtil.drawImageAt(g, pointerImage, 107, 44 - (tick % 4 > 1 ? 2 : 0), 14, 16);
            }
        }

        // 属性列表 + 图标
        int listX = 0;
        int listY = 0;
        int fontH = 0;
        int fontW = 0;
        int nameLen = 0;
        int rowN = 0;
        String name = null;
        fontH = DrawUtil.font.getHeight();
        // Three rows are always drawn from scrollOffset, so the tables need entries through
        // scrollOffset + 2. Names are centered on x 68 and stacked by font height, while prices
        // follow the 20-pixel grid from y 117.
        for (int index = 0; index < 3; index++) {
            rowN = scrollOffset + index;
            name = host.propertyData.labels[rowN];
            nameLen = DrawUtil.font.stringWidth(name);
            listX = 68 - nameLen / 2;
            listY = 103 + index * fontH;
            // While not buying, the cursor row flashes white when tick % 6 is 3..5 and green
            // otherwise; other rows are yellow.
            g.setColor((cursorRow == index) && !buying
                ? (tick % 6 > 2 ? 0xFFFFFF : 0x00FF00) : 0xFFFF00);
            g.setClip(listX, listY, nameLen, fontH);
            g.drawString(name, listX, listY, Graphics.TOP | Graphics.LEFT);

            int rowPrice = host.propertyData.values[rowN][0];
            // rowN - scrollOffset equals index, so each price sits on the cursor's row grid.
            DrawUtil.drawNumber(g, numberImage, 5, 7, 113, 117 + (rowN - scrollOffset) * 20, rowPrice);

            // 图标帧由第 4、5 项决定
            if (host.propertyData.values[rowN][4] > 0) {
                // A positive column 4 shows frame 0, otherwise a positive column 5 shows frame 1;
                // when both are 0 or less no icon is drawn.
                DrawUtil.drawSpriteVertical(g, progressIcon, 0, 17, 15, 15, 104 + (rowN - scrollOffset) * fontH);
            } else if (host.propertyData.values[rowN][5] > 0) {
                DrawUtil.drawSpriteVertical(g, progressIcon, 1, 17, 15, 15, 104 + (rowN - scrollOffset) * fontH);
            }
        }

        // 属性描述
        g.setColor(0xFFFF00);
        // The selected row's note is drawn on the bottom bar, clipped to its width.
        String descText = host.propertyData.notes[scrollOffset + cursorRow];
        g.setClip(16, 182, DrawUtil.font.stringWidth(descText), fontH);
        g.drawString(new StringBuffer().append("").append(descText).toString(), 16, 182, Graphics.TOP | Graphics.LEFT);

        // 购买确认
        if (confirmPending) {
            // The dialog panel is tiled from a3.png, and the clip is then reset so all of buy.png
            // shows.
            DrawUtil.drawTiledRepeat(g, sideImage, 44, 104, 8, 26, 11);
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            DrawUtil.drawImageAt(g, buyImage, 60, 109, 55, 15);
        }
    }


    // 按键处理
    public final void handleKey(int keyCode) {
        // While the dialog is up, a key press only closes it.
        if (confirmPending) {
            confirmPending = false;
            return;
        }
        // The negative codes handle the soft and direction keys, with number keys 2, 4, 5, 6 and 8
        // as alternatives; -6 is ignored.
        switch (keyCode) {
            case -7:
                // Leaves the panel through StageController stage 2.
                StageController.setStage(2);
                break;
            case -6:
                return;
            case -5: // 确定 / 5
            case Canvas.KEY_NUM5:
                // The first select enters buying only when quantity > 0 and quantity times price
                // is within the gold; for example, 4 units at 30 need 120 gold.
                if (!buying) {
                    if (quantity > 0) {
                        int fireRow = scrollOffset + cursorRow;
                        int firePrice = host.propertyData.values[fireRow][0];
                        if (quantity * firePrice <= control.GameState.player.gold) {
                            buying = true;
                            return;
                        }
                    }
                    break;
                }
                // Gold is charged and the upgrade added only with quantityFocused; either way the
                // screen resets to the top row with quantity 0.
                if (quantityFocused) {
                    int buyRow = scrollOffset + cursorRow;
                    int buyPrice = host.propertyData.values[buyRow][0];
                    control.GameState.player.gold = control.GameState.player.gold - quantity * buyPrice;
                    // The upgrade index is offset by level.baseIndex.
                    control.GameState.player.addGear(control.GameState.player.baseIndex + cursorRow + scrollOffset, quantity);
                    // The dialog then covers the list until the next key.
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
                // While buying, left and right toggle the pointer; otherwise right raises quantity
                // to at most 99 and left lowers it to at least 0.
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
                if (quantity > 0) {
                    quantity--;
                    return;
                }
                break;
            case -2: // 下 / 8
            case Canvas.KEY_NUM8:
                if (!buying) {
                    // With fewer than three items the cursor cycles 0..2. Otherwise it reaches row
                    // 2, scrolls until scrollOffset is itemCount - 2, and then wraps to the top;
                    // with itemCount 7, offsets 0..5 are reachable.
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
                    quantity = 0;
                    return;
                }
                break;
            case -1: // 上 / 2
            case Canvas.KEY_NUM2:
                if (!buying) {
                    if (itemCount > -1) {
                        if (itemCount < 3) {
                            // Up from the very top wraps to row 2 at offset itemCount - 2; with
                            // fewer than three items, going below 0 sets the row to itemCount.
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

    // 每帧逻辑更新
    public final void updateLayout(int curRow, int maxRow) {
        // The wrap keeps tick from overflowing.
        if (++tick == 1000000) {
            tick = 0;
        }
        // The first call only records itemCount and zeros quantity; for example, curRow 0 and
        // maxRow 10 give 7.
        if (firstFrame) {
            quantity = 0;
            itemCount = maxRow - curRow - 3;
            firstFrame = false;
            return;
        }
        // The flags change only when itemCount exceeds 6: only down at the top, only up at the
        // last offset, and both in between.
        if (itemCount > 6) {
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

    // 释放图片
    public final void releaseImages() {
        // Stops and clears the track that step started before dropping the image references.
        if (control.GameState.music != null) {
            control.GameState.music.stop();
            control.GameState.music.close();
            control.GameState.music = null;
        }
        titleImage = null;
        subtitleImage = null;
        sideImage = null;
        backImage = null;
        selectedTabImage = null;
        numberImage = null;
        arrowImage = null;
        progressIcon = null;
        pointerImage = null;
    }
}
