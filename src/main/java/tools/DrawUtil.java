/*
 * Drawing and asset helpers for a MIDP game, built on shared static state: one small system font
 * and its line height, a shared Random, and two byte tables used to rebuild a PNG. Most drawing
 * methods set a clip rectangle on the given Graphics and leave it in place, so callers must reset
 * the clip before drawing elsewhere. drawNumber and drawMarker instead end with the full-screen
 * clip, drawNumber because SpriteDraw resets it. wrapText fills a Vector with lines measured in
 * the shared font, and loadBundledImage joins two resource streams and the tables into one image
 * buffer.
 */
package tools;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
	private static final Random random = new Random();
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	static {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}
	
	/**
	 * Fields initialize in textual order, so font already exists when its height is read here.
	 */
	public static int lineHeight = font.getHeight() + 3;
	public static int[] pngSignature = { 137, 80, 78, 71 };
	public static int[] iendChunk = { 73, 69, 78, 68, 174, 66, 96, 130 };

	/**
	 * Shifting right by one clears the sign bit, so the modulo is never negative, and the range
	 * includes both ends: randomInt(3, 5) takes a value mod 3 and adds 3, giving 3, 4 or 5.
	 */
	public static final int randomInt(int origin, int bound) {
		return (random.nextInt() >>> 1) % (bound - origin + 1) + origin;
	}

	/**
	 * Returns null instead of throwing when the image cannot be created, so callers must check the
	 * result.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("loading image error! ").append(path).toString());

			return null;
		}
	}

	/**
	 * Appends lines to the given Vector, breaking before the character whose addition makes the
	 * width reach maxWidth, so stored lines stay narrower than maxWidth. With 5 px characters and
	 * maxWidth 12, "abcd" reaches 15 px at c and yields "ab" and "cd". Empty text adds nothing.
	 */
	public static void wrapText(Vector lines, String text, int maxWidth) {
		int lineStart = 0;
		int lineEnd = 0;

		while (lineEnd < text.length()) {
			// The last character flushes the remaining line; if adding it would overflow, it
			// becomes a one-character line of its own.
			if (lineEnd == text.length() - 1) {
				if (font.substringWidth(text, lineStart, lineEnd + 1
						- lineStart) >= maxWidth) {
					lines.addElement(text.substring(lineStart, lineEnd));
					lines.addElement(text.substring(lineEnd, lineEnd + 1));
				} else {
					lines.addElement(text.substring(lineStart, lineEnd + 1));
				}
			} else {
				if (font.substringWidth(text, lineStart, lineEnd + 1
						- lineStart) >= maxWidth) {
					lines.addElement(text.substring(lineStart, lineEnd));

					// The overflowing character starts the next line instead of being dropped.
					lineStart = lineEnd;
				}
			}
			lineEnd++;
		}
	}

	/**
	 * Four shadow copies go at the orthogonal neighbours of (x+1, y+1), then the text itself at
	 * that point, so the visible text sits one pixel right of and below the given point.
	 */
	public static void drawOutlinedText(Graphics g, String text,
			int shadowColor, int textColor, Font font, int x, int y,
			int anchor) {
		g.setColor(shadowColor);
		g.setFont(font);
		g.drawString(text, x + 2, y + 1, anchor);
		g.drawString(text, x + 1, y + 2, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.setColor(textColor);
		g.setFont(font);
		g.drawString(text, x + 1, y + 1, anchor);
	}

	/**
	 * startIndex and endIndex are passed to drawSubstring as offset and length. Four shadow copies
	 * at the diagonal corners surround the text drawn at (x+1, y+1).
	 */
	public static void drawShadowedText(Graphics g, String text,
			int shadowColor, int textColor, Font font, int startIndex,
			int endIndex, int x, int y) {
		int colonIndex = 0;

		g.setColor(shadowColor);
		g.setFont(font);
		g.drawSubstring(text, startIndex, endIndex, x, y,
				Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(text, startIndex, endIndex, x + 2, y,
				Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(text, startIndex, endIndex, x, y + 2,
				Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(text, startIndex, endIndex, x + 2, y + 2,
				Graphics.TOP | Graphics.LEFT);
		g.setFont(font);
		// Only when drawing from the start of the string, the text up to and including the first
		// separator (character 65306, else ':') gets a fixed highlight colour, and the rest
		// follows it in textColor.
		if ((startIndex == 0)
				&& (((colonIndex = text.indexOf(65306)) != -1) || ((colonIndex = text
						.indexOf(':')) != -1))) {
			g.setColor(3407871);
			g.drawSubstring(text, startIndex, startIndex + colonIndex + 1,
					x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

			g.setColor(textColor);
			// The tail length is endIndex minus the colonIndex + 1 label characters, and its x is
			// moved right by the label's measured width.
			g.drawSubstring(text, startIndex + colonIndex + 1, endIndex
					- colonIndex - 1, x
					+ font.stringWidth(text.substring(0, colonIndex + 1)) + 1,
					y + 1, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(textColor);
			g.drawSubstring(text, startIndex, endIndex, x + 1, y + 1,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a number from digit frames 0 to 9, right to left, each digit frameWidth further left,
	 * and returns the centre x of the leftmost digit. For 305: 5 at rightX, 0 at rightX - w, 3 at
	 * rightX - 2w, and rightX - 2w is returned.
	 */
	public static int drawNumber(Graphics g, Image spriteSheet,
			int frameWidth, int frameHeight, int rightX, int centerY, int number) {
		int digitX = rightX;
		int place = 1;
		int digitCount = 0;
		int digit = 0;

		// Zero and negative numbers both draw a single 0 frame at rightX.
		if (number <= 0) {
			SpriteDraw.drawFrameCentered(g, spriteSheet, 0, frameWidth,
					frameHeight, digitX, centerY);
			return digitX;
		}

		while (place <= number) {
			SpriteDraw.drawFrameCentered(g, spriteSheet, (number / place) % 10,
					frameWidth, frameHeight, digitX - digitCount
							* frameWidth, centerY);
			place *= 10;
			digitCount++;
		}
		return digitX - ((digitCount - 1) * frameWidth);
	}

	/**
	 * Covers count slots of tileWidth along a row, clipping to each slot in turn: the first at
	 * startX, count - 2 middle slots from startX + tileWidth onward, and the last at startX +
	 * (count - 1) * tileWidth. Each slot shows whatever part of the image, at the offset drawn,
	 * falls inside it.
	 */
	public static void drawTiledRepeat(Graphics g, Image tileImage,
			int startX, int y, int tileWidth, int tileHeight, int count) {
		g.setClip(startX, y, tileWidth, tileHeight);
		g.drawImage(tileImage, startX, y, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < count - 2; i++) {
			g.setClip(startX + tileWidth + i * tileWidth, y, tileWidth,
					tileHeight);
			g.drawImage(tileImage, startX + i * tileWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(startX + (count - 1) * tileWidth, y, tileWidth, tileHeight);
		g.drawImage(tileImage, startX + (count - 3) * tileWidth, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawSpriteVertical(Graphics g, Image spriteSheet,
			int frame, int spriteWidth, int spriteHeight, int x, int y) {
		g.setClip(x, y, spriteWidth, spriteHeight);
		// Frames are stacked vertically in the sheet; moving the sheet up by frame * spriteHeight
		// brings the chosen frame into the clip.
		g.drawImage(spriteSheet, x, y - frame * spriteHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	public static void drawSpriteHorizontal(Graphics g, Image spriteSheet,
			int frame, int spriteWidth, int spriteHeight, int x, int y) {
		g.setClip(x, y, spriteWidth, spriteHeight);
		// Same as the vertical version, but frames run horizontally and the sheet moves left.
		g.drawImage(spriteSheet, x - frame * spriteWidth, y,
				Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageAt(Graphics g, Image image, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawImageBottomRight(Graphics g, Image image, int x,
			int y, int width, int height) {
		// (x, y) is the bottom-right corner, so the clip extends up and left from it.
		g.setClip(x - width, y - height, width, height);
		g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public static void drawImageCenter(Graphics g, Image image, int x, int y,
			int width, int height) {
		g.setClip(x - width / 2, y - height / 2, width, height);
		g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawImageBottomCenter(Graphics g, Image image, int x,
			int y, int width, int height) {
		// (x, y) is the middle of the bottom edge of both clip and image.
		g.setClip(x - width / 2, y - height, width, height);
		g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public static void drawClippedText(Graphics g, String text, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
		// Anchor 20 is TOP | LEFT; appending to a StringBuffer turns a null text into the string
		// "null" rather than failing.
		g.drawString(new StringBuffer().append("").append(text).toString(), x,
				y, 20);
	}

	public static void drawBox(Graphics g, int color, int x, int y, int width,
			int height, boolean filled) {
		if (filled) {
			g.setClip(x, y, width, height);
			g.setColor(color);
			g.fillRect(x, y, width, height);
		} else {
			g.setClip(x, y, width, height);
			g.setColor(color);
			// drawRect covers width + 1 by height + 1 pixels, so one is taken off each to fit
			// inside the clip.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	/**
	 * Draws three nested filled rectangles around the screen centre, each starting one pixel
	 * further right and down. For halfWidth 10 they start at centerX - 10, - 9 and - 8 with widths
	 * 23, 21 and 20, so the outer ends one pixel past the other two, which share their right and
	 * bottom edges.
	 */
	public static void drawMarker(Graphics g, int halfWidth, int halfHeight,
			int outerColor, int middleColor, int innerColor) {
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		g.setColor(outerColor);
		g.fillRect(ScreenMetrics.centerX - halfWidth, ScreenMetrics.centerY
				- halfHeight, halfWidth * 2 + 3, halfHeight * 2 + 5);
		g.setColor(middleColor);
		g.fillRect(ScreenMetrics.centerX - halfWidth + 1,
				ScreenMetrics.centerY - halfHeight + 1, halfWidth * 2 + 1,
				halfHeight * 2 + 3);
		g.setColor(innerColor);
		g.fillRect(ScreenMetrics.centerX - halfWidth + 2,
				ScreenMetrics.centerY - halfHeight + 2, halfWidth * 2,
				halfHeight * 2 + 2);
	}

	// Rebuilds a PNG split over two resources: the first starts with the
	// total length, the PNG signature and IEND trailer are added back here.
	public static Image loadBundledImage() {
		byte[] imageData = null;
		int offset = 0;
		try {
			InputStream stream = new Object()
					.getClass().getResourceAsStream("/ce.mid");

			// The first four bytes of the first stream give the array size, big-endian; bytes 0,
			// 0, 1, 0 give 256. The size must cover 4 + the rest of both streams + 8 bytes, or the
			// index runs past the end.
			imageData = new byte[stream.read() << 24 & -16777216
					| stream.read() << 16 & 16711680 | stream.read() << 8
					& 65280 | stream.read() & 255];

			int index = 0;
			
			// The four size bytes are not copied; the table fills slots 0 to 3 and the stream's
			// data follows.
			while (index < 4) {
				imageData[index] = (byte) pngSignature[index];
				index++;
			}
			offset = 0;
			int byteValue;
			while ((byteValue = stream.read()) != -1) {
				imageData[index++] = (byte) byteValue;
			}

			stream.close();

			InputStream continuationStream = new Object()
					.getClass().getResourceAsStream("/cf.mid");

			while ((byteValue = continuationStream.read()) != -1) {
				imageData[index++] = (byte) byteValue;
			}

			continuationStream.close();

			// Written after both streams, so the buffer ends with the trailer table.
			for (int chunkIndex = 0; chunkIndex < 8; chunkIndex++) {
				imageData[index++] = (byte) iendChunk[chunkIndex];
			}
		} catch (Exception e) {

			// After any exception the trace is printed and createImage still runs on imageData as
			// it stands; if the size was never read it is still null.
			e.printStackTrace();
		}
		return Image.createImage(imageData, 0, imageData.length);
	}
}
