/*
 * Shows a loading screen while scenes are switched. Each tick advances a step that paint draws as
 * a bar and a percentage. At step 3 the previous scene is released once; on every later tick the
 * pending scene is asked to enter, and it becomes the active scene once enter returns true.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import tools.DrawUtil;
import tools.ScreenMetrics;

public final class ProgressPanel extends Panel {
	private boolean transitionDone = false;
	private int step = 0;

	// Percentage shown for each step of the progress bar.
	private int[] stepPoints = new int[] { 6, 14, 29, 35, 48, 57, 72, 84, 99,
			100 };

	public ProgressPanel(GameCanvas canvas) {
		this.owner = canvas;
	}

	public final void release() {
	}

	public final boolean enter() {
		this.step = 0;
		this.transitionDone = false;

		return true;
	}

	public final void keyPressed(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
	}

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, ScreenMetrics.screenWidth,
				ScreenMetrics.screenHeight);
		g.setColor(16777215);

		// The "%" sign is placed one three-digit width right of centre, clear of the centred
		// number.
		int labelWidth = DrawUtil.font.stringWidth("888");

		g.setColor(13395456);
		g.fillRect(0, ScreenMetrics.centerY + 60,
				ScreenMetrics.screenWidth, 3);

		g.setColor(16776960);
		// At screen width 176 the bar grows 19 px per step.
		g.fillRect(0, ScreenMetrics.centerY + 61, this.step
				* (ScreenMetrics.screenWidth / 10 + 2), 1);

		g.setColor(16777215);
		g.drawString("%", ScreenMetrics.centerX + labelWidth,
				ScreenMetrics.centerY + 30, Graphics.TOP | Graphics.HCENTER);

		if (this.step != 0) {
			// Step 0 shows only the "%" sign; steps 1 to 10 show the matching stepPoints entry.
			g.drawString(String.valueOf(this.stepPoints[(this.step - 1)]),
					ScreenMetrics.centerX, ScreenMetrics.centerY + 30,
					Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final void tick() {
		this.step += 1;
		// The step counts 0 to 10 and wraps back to 0 after 10.
		this.step %= 11;
		if (this.step > 10) {
			this.step = 10;
		}
		if ((this.step == 3) && (!this.transitionDone)) {
			this.transitionDone = true;
			if (GameCanvas.previousScene != null) {
				GameCanvas.previousScene.release();

				GameCanvas.previousScene = null;
			}
		} else if ((this.transitionDone)
				&& (GameCanvas.pendingScene != null)
				&& (GameCanvas.pendingScene.enter())) {
			GameCanvas.activeScene = GameCanvas.pendingScene;
			GameCanvas.pendingScene = null;
		}
	}

	public final void hide() {
	}
}
