/*
 * Shows a startup logo centred on a white screen for 20 ticks, then, only in demo builds, a second
 * logo until tick 40, and after that asks the owning canvas to switch to scene 7. enter loads the
 * images, tick advances the frame counter that paint reads, and release drops the images.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameState;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Panel;

/**
 * Logo display screen.
 */
public final class LogoScreen extends Panel {

    private int frame = 0;
    private Image[] images = null;

    public LogoScreen(GameCanvas owner) {
        this.owner = owner;
    }

    /**
     * Advances one load step per call: from step 0 it loads the images, step 1 does nothing, and
     * step 2 reports done, so three calls return false, false, then true.
     */
    public final boolean enter() {
        switch (loadStep) {
            case 0:
                images = new Image[2];
                images[0] = DrawUtil.loadBundledImage();
                if (GameState.isDemo) {
                    images[1] = DrawUtil.loadImage("/logo/gplogo.png");
                }
                break;
            case 2:
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0x000000);
        if (frame < 20) {
            g.drawImage(images[0], ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (GameState.isDemo && frame < 40) {
            g.drawImage(images[1], ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            owner.switchScene(7);
        }
    }

    public final void tick() {
        frame++;
    }

    public final void keyPressed(int key) {
    }

    public final void keyReleased(int key) {
    }

    public final void release() {
        images = null;
        System.gc();
    }

    public final void hide() {
    }
}
