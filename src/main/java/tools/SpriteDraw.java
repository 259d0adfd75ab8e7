/*
 * Draws one frame of a horizontal sprite strip by clipping to a frame-sized box and moving the
 * sheet left by frame * frameWidth. Both methods reset the clip to the full screen afterward, so
 * callers need not restore it.
 */
package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDraw {
	
	public static void drawFrame(Graphics g, Image spriteSheet, int frame,
			int frameWidth, int frameHeight, int x, int y) {
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(spriteSheet, x - frame * frameWidth, y,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	}

	public static void drawFrameCentered(Graphics g, Image spriteSheet,
			int frame, int frameWidth, int frameHeight, int x, int y) {
		// Here (x, y) is the bottom-centre of the frame; frameWidth >> 1 halves the width,
		// rounding down.
		g.setClip(x - (frameWidth >> 1), y - frameHeight, frameWidth,
				frameHeight);
		g.drawImage(spriteSheet, x - (frameWidth >> 1) - frame * frameWidth, y
				- frameHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	}
}
