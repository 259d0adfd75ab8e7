/*
 * Runs a shop screen that shows one of seven items at a time: its name, an animated sprite and a
 * description that scrolls upward, with a framed dialog panel drawn over them when the static
 * dialogMode is non-zero. loadStep must be called repeatedly until it returns true before paint,
 * update or keyPressed run, because those use the images and wrapped text it builds. keyPressed
 * moves the selection or switches dialogMode and sets actionPending. update scrolls the text,
 * advances the animation tick and, in mode 2 with an action pending, grants the item or gold,
 * saves through RecordManager and moves to mode 4. Drawing assumes a 176 by 208 layout, centred on
 * larger screens by a translation offset.
 */
package ui.game;

public final class ShopScreen {

    /**
     * Loading step counter used by loadStep. It runs from 0 to 7 and stays at 7 once loading is
     * done.
     */
    private int stage = 0;

    private javax.microedition.lcdui.Image shopBackground = null;
    private javax.microedition.lcdui.Image backButton = null;
    private javax.microedition.lcdui.Image nextButton = null;
    private javax.microedition.lcdui.Image okButton   = null;

    private javax.microedition.lcdui.Image[] itemImages = null;

    /**
     * Frame order for item 0's sprite, so it plays forward and back as 0, 1, 2, 1 instead of
     * jumping from the last frame to the first.
     */
    private int[] frameIndices = new int[]{0, 1, 2, 1};

    /**
     * One Vector of wrapped lines per entry of descriptions, at the same index. It is built in
     * stage 4 and stays null until then.
     */
    private java.util.Vector[] descriptionLines = null;

    /**
     * Indexed by selectedIndex in the same way as itemNames and itemImages, so all three need the
     * same length (seven). Its length also sets the upper bound when keyPressed cycles the
     * selection.
     */
    private java.lang.String[] descriptions = new java.lang.String[]{
        "\u4e00\u4e2a\u5947\u7279\u7684\u6cd5\u5b9d\uff0c\u53ef\u4ee5\u5728\u9002\u5f53\u7684\u65f6\u5019\u62db\u53bb\u602a\u7269\u7684\u9b42\u9b44\u3002\u542c\u8bf4\u5404\u8def\u8001\u677f\u90fd\u559c\u6b22\u6536\u96c6\u602a\u7269\u7684\u9b42\u9b44\uff01\u9b42\u9b44\u8fd8\u6709\u67d0\u4e9b\u795e\u5947\u7684\u80fd\u529b\u54e6\uff01",
        "\u4e00\u628a\u6709\u7075\u6027\u7684\u94b3\u5b50\uff0c\u662f\u7ed9\u795e\u4ed9\u4eec\u505a\u622a\u80a2\u624b\u672f\u7528\u7684\uff01\u542c\u8bf4\u4e0d\u8bba\u591a\u575a\u786c\u7684\u9aa8\u9abc\u90fd\u53ef\u4ee5\u88ab\u526a\u65ad\u3002\u662f\u6536\u96c6\u5934\u9aa8\u7684\u5fc5\u8981\u5de5\u5177\u3002\u81f3\u4e8e\u5934\u9aa8\u80fd\u505a\u4ec0\u4e48\uff0c\u7b49\u5f85\u4f60\u6162\u6162\u53d1\u73b0\u4e86.",
        "\u76f8\u4f20\u5973\u5a32\u5728\u5f00\u91c7\u8865\u5929\u77f3\u7684\u65f6\u5019\u65e0\u610f\u95f4\u5f00\u91c7\u51fa\u4e86\u751f\u547d\u6e90\u3002\u751f\u547d\u6e90\u53ef\u4ee5\u6e90\u6e90\u4e0d\u65ad\u5730\u7ed9\u4e88\u4f69\u6234\u8005\u4f53\u529b\u3002\u4f7f\u4f69\u6234\u8005\u6c38\u4e0d\u77e5\u75b2\u60eb\u3002\u751f\u547d\u6e90\u53ef\u4ee5\u6bcf\u56de\u5408\u6062\u590d10\u70b9\u7684\u751f\u547d\u3002\u662f\u53ef\u4ee5\u4f69\u6234\u591a\u4e2a\u7684\u54e6\uff01",
        "\u5929\u4e0b\u6709\u4e00\u79cd\u795e\u79d8\u7684\u679c\u5b50\uff0c\u751f\u957f\u5728\u7075\u5c71\u3002\u88ab\u5c0f\u51e1\u5927\u5e08\u53d1\u73b0\u540e\u72ec\u5360\u3002\u800c\u540e\uff0c\u5c0f\u51e1\u5927\u5e08\u628a\u679c\u5b50\u69a8\u6210\u679c\u6c41\u88c5\u74f6\uff0c\u505a\u8d77\u4e86\u5c0f\u4e70\u5356\u3002\u7cbe\u529b\u6e90\u53ef\u4ee5\u6bcf\u56de\u5408\u6062\u590d5\u70b9\u7684\u9b54\u6cd5\u3002\u662f\u53ef\u4ee5\u4f69\u6234\u591a\u4e2a\u7684\u54e6\uff01",
        "\u51e4\u51f0\u7684\u86cb\u9057\u843d\u5230\u51e1\u95f4\u6210\u4e86\u5f69\u86cb\u3002\u800c\u5f69\u86cb\u5374\u518d\u4e5f\u65e0\u6cd5\u5b75\u5316\u51fa\u51e4\u51f0\u4e86\u3002\u4f46\u662f\u5f69\u86cb\u5374\u80fd\u5b55\u80b2\u5947\u602a\u7684\u7269\u54c1\u3002\u5f69\u86cb\u5f02\u5e38\u575a\u56fa\uff0c\u552f\u6709\u7384\u94c1\u6240\u5236\u7684\u949d\u5668\u624d\u53ef\u6253\u788e\uff01",
        "\u5929\u5bab\u7684\u90ae\u653f\u5927\u795e\u62db\u52df\u4e86\u4e00\u4e9b\u5c0f\u9b3c\u6765\u90ae\u9012\u5305\u88f9\u3002\u5c3d\u7ba1\u5c0f\u9b3c\u7684\u4f63\u91d1\u5f88\u4f4e\uff0c\u4f46\u662f\u5c0f\u9b3c\u4eec\u603b\u662f\u628a\u5305\u88f9\u6389\u843d\u51e1\u95f4\u3002\u6389\u843d\u5230\u4eba\u95f4\u7684\u5305\u88f9\u53ea\u80fd\u62ff\u7384\u5929\u9524\u6765\u66b4\u529b\u7834\u89e3\u4e86\uff01\u795e\u4ed9\u4eec\u4e4b\u95f4\u5f80\u6765\u7684\u793c\u54c1\uff0c\u4e00\u5b9a\u9519\u4e0d\u4e86\u54e6\uff01",
        "\u4fd7\u8bdd\u8bf4,\u6c42\u4eba\u4e0d\u5982\u6c42\u5df1.\u53bb\u5546\u5e97\u5316\u7f18,\u4e0d\u5982\u7834\u89e3\u5c31\u80fd\u5151\u63625000\u4e24\u767d\u94f6,\u673a\u4f1a\u96be\u5f97."
    };

    private java.lang.String[] itemNames = new java.lang.String[]{"\u62db\u9b42\u5e61", "\u624b\u672f\u94b3", "\u751f\u547d\u6e90", "\u7cbe\u529b\u6e90", "\u7384\u5730\u9524", "\u7384\u5929\u9524", "\u767d\u94f6"};

    /**
     * Y of the first description line. It starts at 180, below the text clip, and drops by 2 on
     * each update in mode 0, so the text enters from the bottom.
     */
    private int scrollY = 0;
    private int lineHeight = 0;
    /**
     * Ranges from 0 to descriptions.length - 1. Index 6 is handled specially in update, which
     * grants gold instead of an item.
     */
    private int selectedIndex = 0;

    private javax.microedition.lcdui.Image rimImage = null;

    /**
     * Shift that centres the 176 by 208 layout. Both stay 0 on screens no larger than that.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Set by keyPressed and cleared only by update in mode 2, so the grant and save run once for
     * each confirmation.
     */
    private boolean actionPending = false;

    /**
     * Static, so it is shared by every instance and by the static finishBreak. 0 means no dialog;
     * 1 to 5 each pick a panel text in paint.
     */
    public static int dialogMode = 0;

    /**
     * Frame counter for the sprite animations. update increments it.
     */
    private int tick = 0;

    // Loads the screen's resources one stage per call; returns true once everything is loaded.
    public final boolean loadStep() {
        // Stages 0 to 2 do nothing but still advance, so each call does at most one stage of work.
        // The first call to return true is the eighth.
        switch (stage) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3: {
                shopBackground = tools.DrawUtil.loadImage("/shop/shopback.png");
                backButton = tools.DrawUtil.loadImage("/shop/back.png");
                nextButton = tools.DrawUtil.loadImage("/shop/next.png");
                okButton = tools.DrawUtil.loadImage("/shop/ok.png");
                itemImages = new javax.microedition.lcdui.Image[7];
                for (int i = 0; i < 7; i++) {
                    // Builds the names /shop/1.png to /shop/7.png for indices 0 to 6.
                    itemImages[i] = tools.DrawUtil.loadImage(new java.lang.StringBuffer().append("/shop/").append(i + 1).append(".png").toString());
                }
                break;
            }
            case 4: {
                scrollY = 180;
                lineHeight = tools.DrawUtil.font.getHeight();
                descriptionLines = new java.util.Vector[descriptions.length];
                for (int i = 0; i < descriptionLines.length; i++) {
                    descriptionLines[i] = new java.util.Vector();
                    // Wraps each description to 156 pixels. Drawn at x = 10, that leaves a
                    // 10-pixel margin on each side of the 176-pixel layout.
                    tools.DrawUtil.wrapText(descriptionLines[i], descriptions[i], 156);
                }
                break;
            }
            case 5: {
                // For example, a screen 240 wide gives offsetX = (240 - 176) / 2 = 32. The rim
                // image is loaded only in this case, and paint draws it only under the same test.
                if (tools.ScreenMetrics.screenWidth > 176) {
                    offsetX = (tools.ScreenMetrics.screenWidth - 176) / 2;
                    rimImage = tools.DrawUtil.loadImage("/logo/rim.png");
                }
                // A taller screen only shifts the layout down. No rim image is loaded for height
                // alone.
                if (tools.ScreenMetrics.screenHeight > 208) {
                    offsetY = (tools.ScreenMetrics.screenHeight - 208) / 2;
                }
                break;
            }
            case 6: {
                // Any player already stored in GameState.music is stopped and closed before it is
                // replaced, so two tracks never hold the player at once. When music is disabled,
                // nothing is touched.
                if (control.GameState.musicEnabled) {
                    if (control.GameState.music != null) {
                        control.GameState.music.stop();
                        control.GameState.music.close();
                        control.GameState.music = null;
                    }
                    control.GameState.music = new tools.MidiPlayer("/0.mid", 0, -1);
                    control.GameState.music.play();
                }
                break;
            }
            case 7: {
                // Returns before stage++ so the counter stays at 7 and later calls keep returning
                // true.
                return true;
            }
        }
        stage++;
        return false;
    }

    /**
     * Clears the screen, draws the rim, then draws the translated layout: background, clipped
     * description, clipped name, sprite, optional dialog, then buttons. The translation is undone
     * at the end.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        clearBackground(g);
        if (tools.ScreenMetrics.screenWidth > 176) {
            tools.DrawUtil.drawImageAt(g, rimImage, 0, 0, tools.ScreenMetrics.screenWidth, tools.ScreenMetrics.screenHeight);
        }
        // Every coordinate after this is in 176 by 208 layout space until the matching translate
        // at the end.
        g.translate(offsetX, offsetY);
        tools.DrawUtil.drawImageCenter(g, shopBackground, 88, 104, tools.ScreenMetrics.screenWidth, tools.ScreenMetrics.screenHeight);
        // Shows a three-line window starting at y = 110. Lines scrolled above or below it are
        // clipped away.
        g.setClip(0, 110, 176, lineHeight * 3 + 5);
        for (int i = 0; i < descriptionLines[selectedIndex].size(); i++) {
            // Line i is placed at scrollY + i times DrawUtil.lineHeight. Because scrollY keeps
            // dropping, each line passes through the window in turn.
            tools.DrawUtil.drawOutlinedText(g, (java.lang.String) descriptionLines[selectedIndex].elementAt(i), 0, -1, tools.DrawUtil.font, 10, scrollY + i * tools.DrawUtil.lineHeight, 20);
        }
        int textWidth = tools.DrawUtil.font.stringWidth(itemNames[selectedIndex]);
        // The clip is centred on x = 40 and is just wide enough for the name's measured width plus
        // 2 pixels.
        g.setClip(40 - textWidth / 2, 70, textWidth + 2, tools.DrawUtil.lineHeight);
        tools.DrawUtil.drawOutlinedText(g, itemNames[selectedIndex], 0, -1, tools.DrawUtil.font, 40, 70, 17);
        switch (selectedIndex) {
            case 0:
                // tick % 12 / 3 yields 0 to 3, each held for 3 ticks. That value indexes
                // frameIndices. For example, tick 10 gives 10 / 3 = 3 and so frame 1.
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[0], frameIndices[(tick % 12) / 3], 20, 40, 115, 30);
                break;
            case 1:
                // tick % 6 / 3 alternates between frames 0 and 1, each shown for 3 ticks. Cases 2,
                // 4 and 5 use the same pattern.
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[1], (tick % 6) / 3, 19, 33, 115, 30);
                break;
            case 2:
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[2], (tick % 6) / 3, 40, 40, 107, 30);
                break;
            case 3:
                // tick % 9 / 3 cycles through three frames, 0 to 2.
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[3], (tick % 9) / 3, 40, 40, 107, 30);
                break;
            case 4:
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[4], (tick % 6) / 3, 40, 40, 107, 30);
                break;
            case 5:
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[5], (tick % 6) / 3, 40, 40, 107, 30);
                break;
            case 6:
                // tick % 12 / 4 cycles through three frames, each held for 4 ticks.
                tools.DrawUtil.drawSpriteHorizontal(g, itemImages[6], (tick % 12) / 4, 21, 20, 114, 40);
                break;
        }
        if (ShopScreen.dialogMode != 0) {
            // Widens the clip to x from -65 to 235 so the panel, which starts left of the layout
            // at x = -37, stays visible on screens wider than 176.
            g.setClip(-65, 0, 300, 208);
            g.setColor(0);
            // Three nested fills, each inset by one pixel, give the panel a two-pixel frame.
            g.fillRect(-37, 54, 253, 105);
            g.setColor(13382655);
            g.fillRect(-36, 55, 251, 103);
            g.setColor(10027212);
            g.fillRect(-35, 56, 250, 102);
        }
        switch (ShopScreen.dialogMode) {
            case 0:
                break;
            case 1:
                // The message embeds GameState.gameVersion and is followed by two choices, drawn
                // at the left and right edges.
                tools.DrawUtil.drawOutlinedText(g, new java.lang.StringBuffer().append("\u662f\u5426\u7834\u89e3").append(control.GameState.gameVersion).append("\u6b21,").toString(), -1, 0, tools.DrawUtil.font, 88, 95, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u6c38\u4e45\u7834\u89e3\u6b64\u9053\u5177!", -1, 0, tools.DrawUtil.font, 88, 120, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u662f", 0, 16776960, tools.DrawUtil.font, 10, 135, 20);
                tools.DrawUtil.drawOutlinedText(g, "\u5426", 0, 16776960, tools.DrawUtil.font, 166, 135, 20);
                break;
            case 2:
                tools.DrawUtil.drawOutlinedText(g, "\u661f\u6cb3\u6e38\u620f,\u8bf7\u7a0d\u7b49...", -1, 0, tools.DrawUtil.font, 88, 125, 33);
                break;
            case 3:
                tools.DrawUtil.drawOutlinedText(g, "\u9053\u5177\u7834\u89e3\u6210\u529f!", -1, 0, tools.DrawUtil.font, 88, 95, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u3002\u3002", -1, 0, tools.DrawUtil.font, 88, 125, 33);
                break;
            case 4:
                tools.DrawUtil.drawOutlinedText(g, "\u70b9\u5426\u7ee7\u7eed\u6e38\u620f", -1, 0, tools.DrawUtil.font, 88, 95, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u661f\u6cb3\u514d\u8d39\u6e38\u620f", -1, 0, tools.DrawUtil.font, 88, 125, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u662f", 0, 16776960, tools.DrawUtil.font, 10, 135, 20);
                tools.DrawUtil.drawOutlinedText(g, "\u5426", 0, 16776960, tools.DrawUtil.font, 166, 135, 20);
                break;
            case 5:
                tools.DrawUtil.drawOutlinedText(g, new java.lang.StringBuffer().append("\u5df2\u7ecf\u7834\u89e3").append(control.GameState.highScore).append("\u6b21,").toString(), -1, 0, tools.DrawUtil.font, 88, 95, 33);
                // The second line shows the count left, computed as GameState.checksum minus
                // GameState.highScore.
                tools.DrawUtil.drawOutlinedText(g, new java.lang.StringBuffer().append("\u8fd8\u9700\u7834\u89e3").append(control.GameState.checksum - control.GameState.highScore).append("\u6b21.").toString(), -1, 0, tools.DrawUtil.font, 88, 125, 33);
                tools.DrawUtil.drawOutlinedText(g, "\u662f", 0, 16776960, tools.DrawUtil.font, 10, 135, 20);
                tools.DrawUtil.drawOutlinedText(g, "\u5426", 0, 16776960, tools.DrawUtil.font, 166, 135, 20);
                break;
        }
        tools.DrawUtil.drawImageBottomCenter(g, okButton, 88, 208, 32, 18);
        tools.DrawUtil.drawImageBottomRight(g, nextButton, 176, 208, 48, 18);
        tools.DrawUtil.drawImageAt(g, backButton, 0, 190, 32, 18);
        // Restores the caller's origin so the translations do not build up across frames.
        g.translate(-offsetX, -offsetY);
    }

    private static void clearBackground(javax.microedition.lcdui.Graphics g) {
        // Resets the clip to the whole screen first, since an earlier paint may leave a smaller
        // clip that would stop the fill.
        g.setClip(0, 0, tools.ScreenMetrics.screenWidth, tools.ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, tools.ScreenMetrics.screenWidth, tools.ScreenMetrics.screenHeight);
    }

    /**
     * Key code 53 is the '5' key, handled like code -5. Codes -6 and -7 each have their own
     * branch. Other keys are ignored.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case -5:
            case 53:
                switch (ShopScreen.dialogMode) {
                    case 0:
                        // In mode 0 the dialog depends on GameState.highScore: 0 opens mode 1 and
                        // 1 opens mode 5. Any other value leaves the mode at 0.
                        if (control.GameState.highScore == 0) {
                            dialogMode = 1;
                        } else if (control.GameState.highScore == 1) {
                            dialogMode = 5;
                        }
                        break;
                    case 1:
                        break;
                    case 2:
                        break;
                    case 3:
                        dialogMode = 0;
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                }
                // Set even when the mode does not change. Only update in mode 2 reads and clears
                // it.
                actionPending = true;
                break;
            case -6:
                switch (dialogMode) {
                    case 0:
                        // With no dialog open, this key hands control to StageController with
                        // stage 2.
                        StageController.setStage(2);
                        break;
                    case 1:
                        // Confirming from mode 1, 4 or 5 moves to mode 2 with an action pending.
                        // The next update then does the grant.
                        dialogMode = 2;
                        actionPending = true;
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        dialogMode = 2;
                        actionPending = true;
                        break;
                    case 5:
                        dialogMode = 2;
                        actionPending = true;
                        break;
                }
                break;
            case -7:
                switch (dialogMode) {
                    case 0:
                        // Pre-increments and wraps, so index 6 goes to 0. The scroll restarts at
                        // 180 so the new description enters from the bottom.
                        selectedIndex = ++selectedIndex > descriptions.length - 1 ? 0 : selectedIndex;
                        scrollY = 180;
                        break;
                    case 1:
                        // From modes 1, 4 and 5 this key closes the dialog without any grant.
                        dialogMode = 0;
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        dialogMode = 0;
                        break;
                    case 5:
                        dialogMode = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Call once per frame after loading. It drives both the text scroll and the pending purchase.
     */
    public final void update() {
        switch (dialogMode) {
            case 0: {
                scrollY -= 2;
                // Restarts once the last line is above y = 104. For example, with 4 lines and a
                // line height of 16, scrollY + 3 × 16 < 104 holds once scrollY is below 56.
                if (scrollY + (descriptionLines[selectedIndex].size() - 1) * tools.DrawUtil.lineHeight < 104) {
                    scrollY = 180;
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (actionPending) {
                    long elapsed = 0;
                    // Index 6 adds 5000 gold. Indices 0 to 5 add one of item id selectedIndex + 19
                    // (ids 19 to 24) and bump the matching entry of counts.
                    if (selectedIndex == 6) {
                        control.GameState.player.gold += 5000;
                    } else {
                        control.GameState.player.addItem(selectedIndex + 19, 1);
                        control.GameState.player.counts[selectedIndex]++;
                    }
                    // Saves before switching to mode 4, so the grant is already stored when the
                    // next panel shows.
                    control.rms.RecordManager.saveAll();
                    dialogMode = 4;
                    actionPending = false;
                }
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                break;
            }
        }
        tick++;
        // Wraps the counter before it grows large. The frame math in paint only uses tick modulo
        // small values.
        if (tick > 100000) {
            tick = 0;
        }
    }

    /**
     * Increments and then zeroes GameState.highScore, opens dialog mode 3, saves scores through
     * RecordManager and returns the fixed value 0xABCDEF.
     */
    private static long finishBreak() {
        control.GameState.highScore++;
        dialogMode = 3;
        control.GameState.highScore = 0;
        control.rms.RecordManager.saveScores();
        long elapsed = tools.ScreenMetrics.startTime;
        return 0xABCDEFL;
    }

    /**
     * Stops and closes any music stored in GameState, whether or not music is enabled, then drops
     * all loaded resources. It expects loadStep to have passed stages 3 and 4, because it walks
     * itemImages and descriptionLines without null checks.
     */
    public final void release() {
        if (control.GameState.music != null) {
            control.GameState.music.stop();
            control.GameState.music.close();
            control.GameState.music = null;
        }
        shopBackground = null;
        backButton = null;
        nextButton = null;
        okButton = null;
        for (int i = 0; i < itemImages.length; i++) {
            itemImages[i] = null;
        }
        itemImages = null;
        rimImage = null;
        for (int i = 0; i < descriptionLines.length; i++) {
            // Empties each Vector before dropping it. After release, paint and update would fail
            // until loading runs again.
            descriptionLines[i].removeAllElements();
            descriptionLines[i] = null;
        }
        descriptionLines = null;
    }
}
