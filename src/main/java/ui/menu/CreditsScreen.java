/*
 * Shows a two-page credits screen over a full-screen background, flipping pages on key -7 and
 * returning to scene 7 on key -6. enter loads the three images and sets phase 6, the only phase
 * that paint draws and keyPressed handles, so nothing shows or reacts before loading has run.
 */
package ui.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Panel;

/**
 * Credits screen.
 */
public final class CreditsScreen extends Panel {

    /**
     * Stays 0 until enter reaches step 1.
     */
    private int phase = 0;
    private Image pageImage = null;
    private Image backImage = null;
    private Image nextImage = null;
    /**
     * 0 shows the story text and any other value the staff text; keyPressed toggles it between 0
     * and 1.
     */
    private int page = 0;
    private int tickCount = 0;

    public CreditsScreen(GameCanvas owner) {
        this.owner = owner;
    }

    /**
     * Step 0 does nothing, steps 1 and 2 each load the images and set phase 6, and step 3 reports
     * done, so from step 0 the calls return false three times and then true.
     */
    public final boolean enter() {
        switch (loadStep) {
            case 1:
            case 2:
                loadImages();
                phase = 6;
                break;
            case 3:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private void loadImages() {
        pageImage = DrawUtil.loadImage("/logo/page.png");
        backImage = DrawUtil.loadImage("/shop/back.png");
        nextImage = DrawUtil.loadImage("/shop/next.png");
    }

    public final void paint(Graphics g) {
        switch (phase) {
            case 6:
                drawCredits(g);
                break;
            default:
                break;
        }
    }

    /**
     * Clears to black and resets the clip before drawing the page image at screen size, so an
     * earlier clip cannot cut the background.
     */
    private void drawCredits(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);

        DrawUtil.drawImageAt(g, pageImage, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);

        if (page == 0) {
            // Rows sit 35 pixels apart from centerY - 70 to centerY + 70, each anchored at its
            // bottom centre; with centerY 160 the rows end at y 90, 125, 160, 195 and 230.
            DrawUtil.drawOutlinedText(g, "经过异常波折地", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 70, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "努力，了凡终于", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 35, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "找到了解药。欲", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "知后事，请继续", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 35, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "期待《整蛊英雄传》!", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 70, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            DrawUtil.drawOutlinedText(g, "游戏制作", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 70, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "制作公司：星河工作室", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 35, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "策划：张三", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "程序：李四", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 35, Graphics.BOTTOM | Graphics.HCENTER);
            DrawUtil.drawOutlinedText(g, "美术：王五", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 70, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The back image is placed at the bottom-left corner and the next image at the
        // bottom-right, both at their own size.
        DrawUtil.drawImageAt(g, backImage, 0, ScreenMetrics.screenHeight - backImage.getHeight(), backImage.getWidth(), backImage.getHeight());
        DrawUtil.drawImageBottomRight(g, nextImage, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, nextImage.getWidth(), nextImage.getHeight());
    }

    public final void tick() {
        tickCount++;
        // Wraps to 0 after passing 1000000, so the counter cannot overflow.
        if (tickCount > 1000000) {
            tickCount = 0;
        }
    }

    public final void keyPressed(int key) {
        switch (phase) {
            case 6:
                switch (key) {
                    case -6:
                        owner.switchScene(7);
                        break;
                    case -7:
                        page = page == 0 ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void keyReleased(int key) {
    }

    public final void release() {
    }

    public final void hide() {
    }
}
