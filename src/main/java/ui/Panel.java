/*
 * Base for screens driven by GameCanvas: subclasses paint, tick, take key events, and report from
 * enter whether they are ready.
 */
package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

public abstract class Panel {
	protected GameCanvas owner = null;
	protected int loadStep = 0;

	public abstract void paint(Graphics g);

	public abstract void tick();

	public abstract void keyPressed(int keyCode);

	public abstract void keyReleased(int keyCode);

	public abstract void release();

	public abstract boolean enter();

	public abstract void hide();
}
