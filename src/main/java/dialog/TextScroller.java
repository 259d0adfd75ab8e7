/*
 * Shows one block of dialog text for DialogBox, two wrapped lines to a page. setText clears all
 * state, wraps the text with DrawUtil.wrapText and derives the geometry; draw is then called each
 * frame and returns true when the last page is on screen, and update turns the page. mode chooses
 * among a paged view, a line-by-line scroll and a typewriter view, and setText always selects the
 * paged one.
 */
package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tools.DrawUtil;

public final class TextScroller
{	
	//Variables and data
	private Font font = null;
	
	private String text = ""; 
	private int lineHeight = 0, charWidth = 0;
	private int pageCount = 0;
	private int textLength = 0;
	
	private int originX = 0, originY = 0;
	private int maxLines = 0, charsPerLine = 0;
	
	private int topLine = 0, visibleLines = 0, lineLength = 0, charPos = 0;
	
	private int tick = 0;
	/**
	 * advance is set by update in modes 0 and 1 and consumed by the next draw to skip ahead.
	 */
	private boolean finished = false, advance = false;
	private int tickInterval = 0;
	
	private int mode = 0;
	private Vector lines = null;
	
	//Constructor
	public TextScroller(Font textFont)
	{
		font = textFont;
	}
	
	//Sets text to scroll
	public final synchronized void setText(String txt, int x, int y, int width, int height, int tickInt)
	{
		reset();
		mode = 2;
		
		visibleLines = ((mode == 0) ? 0 : 1);
		text = txt;
		
		lines = null;
		lines = new Vector<String>();
		DrawUtil.wrapText(lines, text, width);
		
		originX = x;
		originY = y;
		
		// Widths are measured on a full-width CJK glyph: a 178-pixel width and a 12-pixel glyph
		// give 14 characters per line.
		charWidth = font.charWidth('好');
		charsPerLine = width / charWidth;
		lineHeight = font.getHeight() + 2;
		// With height 56 and a 14-pixel line height this is 5.
		maxLines = ((height / lineHeight) + 1);		
		textLength = txt.length();
		pageCount = (textLength / charsPerLine) + 1;
		
		tickInterval = tickInt;
	}
	
	//Draws text
	public final boolean draw(Graphics g, int color)
	{
		switch(mode)
		{
			case 0:
			case 1:
			case 2:
				return drawPaged(g, color);
			case 100:
				return drawScrolling(g, color);
			case 200:
				return drawTyped(g, color);
		}
		return false;
	}
			
	//Update: modes 0 and 1 skip ahead, mode 2 turns the page
	public final synchronized boolean update()
	{
		switch(mode)
		{
			case 0:
				advance = true;
				return false;
			case 1:
				advance = true;
				return false;
			case 2:
				// Steps two lines, the size of the page drawPaged shows, and stops once topLine
				// passes the last line.
				if(topLine < lines.size())
				{
					topLine += 2;
				}
				return false;
		}
		return false;
	}
	
	//Draws text with a typewriter effect
	private final synchronized boolean drawTyped(Graphics g, int color)
	{
		g.setFont(font);
		g.setColor(color);
		
		int xOffset = 0;
		
		for(int i = 0; i < visibleLines; i++)
		{
			// The typed and scrolling views cut text into fixed slices of charsPerLine characters,
			// not the wrapped lines; the slice reaching the end of the text sets finished and is
			// shortened.
			if(((topLine + i + 1) * charsPerLine) > textLength)
			{
				finished = true;
				lineLength = textLength - ((topLine + i) * charsPerLine);
			}
			else
			{
				lineLength = charsPerLine;
			}
			
			DrawUtil.drawShadowedText(g, text, 0, -1, DrawUtil.font, (topLine + i) *
						charsPerLine, ((i == visibleLines - 1) ? charPos : lineLength),
						originX, originY + (i * lineHeight));
		}
		
		if(advance)
		{
			advance = false;
			charPos = lineLength;
		}
		
		// tick starts at -1, so the first frame passes this test; one more character appears every
		// tickInterval frames.
		if(++tick % tickInterval == 0)
		{
			if(++charPos >= lineLength)
			{
				if(finished)
				{
					charPos = lineLength;
				}
				else
				{
					charPos = 0;
	
					// A full line starts the next one, and once maxLines lines are shown the view
					// scrolls up by one.
					if((++visibleLines) >= maxLines)
					{
						topLine++;
						visibleLines--;
					}
				}
			}
		}
		
		return (((charPos == lineLength) && (finished)) ? true : false);
	}

	//Scrolling text
	private final synchronized boolean drawScrolling(Graphics g, int color)
	{
		g.setFont(font);
		g.setColor(color);
		
		int xOffset = 0;
		
		for(int i = 0; i < visibleLines; i++)
		{
			if(((topLine + i + 1) * charsPerLine) > textLength)
			{
				finished = true;
				lineLength = textLength - ((topLine + i) * charsPerLine);
			}
			else
			{
				lineLength = charsPerLine;
			}
			
			DrawUtil.drawShadowedText(g, text, 0, -1, DrawUtil.font, (topLine + i) *
						charsPerLine, lineLength, originX, originY + (i * lineHeight));
		}
		
		if(!finished)
		{				
			if(advance)
			{
				advance = false;
				
				if((++visibleLines) < maxLines)
				{
					if((visibleLines + topLine) < pageCount)
						visibleLines--;
				}
				else
				{
					++topLine;
					visibleLines--;
				}
			}
			else if(++tick % tickInterval == 0)
			{
				// Adds a whole line every tickInterval frames, scrolling up one line once maxLines
				// is reached.
				if((++visibleLines) >= maxLines)
				{					
					++topLine;
					visibleLines--;
				}
			}
		}
		
		return finished;
	}
	
	//Draws text as page
	private final synchronized boolean drawPaged(Graphics g, int color)	
	{
		g.setFont(font);
		g.setColor(color);

		if(lines != null)
		{
			for(int i = 0; i < 2; i++)
			{
				if(topLine + i < lines.size())
				{
					DrawUtil.drawOutlinedText(g, (String)lines.elementAt(topLine + i), 0, -1, DrawUtil.font, originX, originY + (i * lineHeight), Graphics.TOP | Graphics.LEFT);				
					
					//use the first line to determine speaker
					if(i == 0 && topLine == 0)
					{					
						// On the first page only, the part of the first line before the full-width
						// colon is drawn again in yellow to mark the speaker.
						int temp = ((String) lines.elementAt(topLine + 0)).indexOf("：");
						String temp2 = null;
						// A line without the colon has no speaker to mark.
						if(temp >= 0)
							DrawUtil.drawOutlinedText(g, temp2 = ((String) lines.elementAt(topLine + 0)).substring(0, temp), 0, 0xFFFF00, DrawUtil.font, originX, originY + (0 * lineHeight), Graphics.TOP | Graphics.LEFT);							
					}

					// Restores the caller's color after the yellow.
					g.setColor(color);
				}
				else
					break;
			}

			// Done on the last page: 5 lines give false at topLine 0 and 2, true at 4; text of one
			// or two lines is done on its first draw.
			if(topLine >= lines.size() || (lines.size() - topLine) <= 2)
				return true;
		}

		// Before any setText lines is null and this reports not done.
		return false;
	}
	
	//Resets variables
	private void reset()
	{
		// Set to -1 so the first ++tick gives 0.
		tick = -1;		
		text = "";
		lineHeight = 0;
		charWidth = 0;
		
		pageCount = 0;
		textLength = 0;
		
		originX = 0;
		originY = 0;
		
		maxLines = 0;
		charsPerLine = 0;
		
		topLine = 0;
		lineLength = 0;
		visibleLines = 0;
		charPos = 0;
		
		finished = false;
		advance = false;
		System.gc();
	}	
}
