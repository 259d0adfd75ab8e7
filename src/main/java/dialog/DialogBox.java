/*
 * Runs a keyed dialog script as a box of paged text with an optional portrait and two lettered
 * buttons. loadDialogs reads each script from a stream into a static table; open picks one by key,
 * and the caller then calls draw and update each frame. Every entry is a string whose number
 * before '#' sets its kind: a positive number is a line of text (and the portrait frame), 0 is one
 * command, and -1 begins a run of commands executed up to the next text line. Text goes through a
 * TextScroller placed by layoutBox, and commands write this box's public fields and shared state
 * in GameState and StageController.
 */
package dialog;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameState;
import elements.SceneData;
import tools.DrawUtil;
import tools.ScreenMetrics;
import tools.SpriteDraw;
import ui.game.StageController;

public final class DialogBox
{
	//Variables and data
	public int entryIndex = 0;
	private int entryCount = 0;
	/**
	 * Kind of the current entry, parsed from the digits before '#'; for a text entry it also picks
	 * the portrait frame in draw.
	 */
	public int entryType = 0;
	
	private int imageWidth = 0, imageHeight = 0;
	private int imageX = 0, imageY = 0;
	/**
	 * Toggled once per text entry; open clears it, so the first text is laid out with it true.
	 */
	private boolean flipped = false;	
	public boolean textDone = false;
	
	private int boxX = 0, boxY = 0, boxWidth = 0, boxHeight = 0;
	private int textX = 0, textY = 0, textWidth = 0, textHeight = 0;
	
	private TextScroller textScroller = null;	
	private Vector entries = null;
	
	private Image background = null;
	private int tickInterval = 0;
	
	private int anchor = 0, layout = 0;
	
	private Image tileImage = null;
	private Image buttonImage = null;
	private Image letterImage = null;
	
	/**
	 * Row indices of the letter sprites drawn on the left and right buttons, set by command 0.
	 */
	private int leftLetter = 0, rightLetter = 0;
	
	public boolean hasCursor = false;
	
	/**
	 * Static, so shared by every box: open clears it and draw sets it, and update does nothing
	 * until a draw has run since the last open.
	 */
	public static boolean drawn = false;
	
	/**
	 * Pixels from the button strip's left edge to the highlight box; the caller moves it between
	 * the two buttons.
	 */
	public int cursorOffset = 6;
	
	public boolean shaking = false;
	public boolean shakeBeforeText = false;
	public int shakeCount = 0, shakeAmount = 0;
	
	//Table of dialog entries	
	private static Hashtable dialogs = new Hashtable();
	
	//Constructor
	public DialogBox(Image bg, int anchorPos, int layoutType, int tickInt)
	{
		background = bg;
		anchor = anchorPos;
		layout = layoutType;
		tickInterval = tickInt;
		
		textScroller = new TextScroller(DrawUtil.font);
		
		tileImage = DrawUtil.loadImage("/game/uiBack.png");
		buttonImage = DrawUtil.loadImage("/ui/game/a3.png");
		letterImage = DrawUtil.loadImage("/ui/game/letter.png");
	}
		
	//Opens text box
	public final synchronized void open(String dialogKey, int xOff, int yOff,
			int width, int height, int imageW, int imageH)
	{	
		drawn = false;
		boxX = xOff;
		boxWidth = width - 10;
		boxY = yOff;
		boxHeight = height;
		
		// dialogKey must be a key stored by loadDialogs, which is the key byte written as a
		// decimal string, such as "12".
		entries = (Vector)dialogs.get(dialogKey);
		entryIndex = 0;
		entryCount = entries.size();
		
		// With no background the portrait takes no room, so layoutBox gives the text the full box
		// width less 4 pixels.
		if(background == null)
		{
			imageWidth = 0;
			imageHeight = 0;
		}
		else
		{
			imageWidth = imageW;
			imageHeight = imageH;
		}
		flipped = false;
		
		// Cleared before the leading entries run, so a set-game-start command among them stands.
		GameState.enemyCount = GameState.enemyKind = 0;
		// processEntries returns false when the first entry is a lone command or the script ends
		// inside a command run; then no text is set.
		if(processEntries())
			showCurrentText();
	}
	
	//Draws buttons
	public final synchronized void drawButtons(Graphics g)
	{
		// The strip starts 44 pixels left of the screen centre, and the letters sit 7 and 62
		// pixels in from it.
		final int buttonX = ScreenMetrics.centerX - 44, buttonY = ScreenMetrics.centerY;
		DrawUtil.drawTiledRepeat(g, buttonImage, buttonX, buttonY, 8, 27, 12);			
		DrawUtil.drawBox(g, 0, buttonX + cursorOffset, buttonY + 5, 30, 17, false);
		DrawUtil.drawSpriteVertical(g, letterImage, leftLetter, 51, 15, buttonX + 7, buttonY + 6);		
		DrawUtil.drawSpriteVertical(g, letterImage, rightLetter, 51, 15, buttonX + 62, buttonY + 6);			
	}
	
	//Draws text box
	public final synchronized void draw(Graphics g)
	{
		// drawClipped narrows the clip to the portrait, so the caller's clip is saved here and put
		// back at the end.
		final int oldX = g.getClipX(), oldY = g.getClipY(), oldWidth = g.getClipWidth(), oldHeight = g.getClipHeight();	
		
		for(int i = 0; i < ScreenMetrics.screenWidth / 16; i++)
		{
			// Tiles are 16 by 60 frames: frame 0 on the left edge, 3 on the right and 1 between; a
			// 240-pixel screen gives 15 tiles, the last at x 224 with frame 3.
			SpriteDraw.drawFrame(g, tileImage, ((i == 0) ? 0 : (i == ((ScreenMetrics.screenWidth / 16) -1) ? 3 : 1)), 16, 60, i * 16, boxY);
		}
		// True once the scroller shows the last page; update reads it to move to the next entry.
		textDone = textScroller.draw(g, -1);
		if(background != null)
		{
			drawClipped(g, background, entryType, imageWidth, imageHeight, imageX, imageY);
		}		
		g.setClip(oldX, oldY, oldWidth, oldHeight);		
		drawn = true;
	}
	
	//Calls update on the text drawing methods
	public final synchronized boolean update()
	{		
		if(drawn)
		{
			// Once the last page has been drawn, the next update moves on; returning true tells
			// the caller the script is over.
			if(textDone)
			{
				textDone = false;
				if(++entryIndex >= entryCount)
					return true;
				
				if(processEntries())											
					showCurrentText();		
			}
			else
			{
				textScroller.update();
			}
		}		
		return false;
	}
	
	//Processes non display entries and determines actual index
	private synchronized boolean processEntries()
	{
		String current = (String)entries.elementAt(entryIndex);
		// The digits before the first '#': "1#..." gives 1, "-1#0(4,7)" gives -1.
		entryType = Integer.parseInt(current.substring(0, current.indexOf('#')));
		
		if(entryType > 0)
		{
			return true;
		}
		else if(entryType == 0)
		{
			// A command is the number between '#' and '(' with two comma-separated arguments:
			// "0#3(2,5)" runs command 3 with 2 and 5.
			switch(Integer.parseInt(
					current.substring(current.indexOf('#') + 1, current.indexOf('('))))
			{
				case 0:
					this.leftLetter = Integer.parseInt(
							current.substring(current.indexOf('(') + 1, current.indexOf(',')));
					this.rightLetter = Integer.parseInt(
							current.substring(current.indexOf(',') + 1, current.indexOf(')')));
					// Only a lone command 0 turns the cursor on; the same command inside a -1 run
					// sets just the letters.
					this.hasCursor = true;					
					break;
				case 1: //Shake
					this.shakeCount = Integer.parseInt(
							current.substring(current.indexOf('(') + 1, current.indexOf(',')));
					this.shakeAmount = Integer.parseInt(
							current.substring(current.indexOf(',') + 1, current.indexOf(')')));
					this.shakeBeforeText = true;
					this.shaking = true;					
					break;
				case 2: //Set type
					// The scene is looked up by the text between '(' and ',' and gets the second
					// argument as its type.
					SceneData narrative = (SceneData)StageController.missionData.scenes.get(
							current.substring(
								current.indexOf('(') + 1, current.indexOf(',')));										
					narrative.type = Integer.parseInt(
							current.substring(
								current.indexOf(',') + 1, current.indexOf(')')));
					break;
				case 3: //Set game start
					GameState.enemyKind = Integer.parseInt(
							current.substring(current.indexOf('(') + 1, current.indexOf(',')));						
					GameState.enemyCount = Integer.parseInt(
							current.substring(current.indexOf(',') + 1, current.indexOf(')')));	
					// Only the lone form starts the battle by setting battleOrigin and stage 1;
					// inside a run command 3 sets just the enemy kind and count, which open
					// cleared beforehand.
					GameState.battleOrigin = 2;
					StageController.setStage(1);
					break;
			}
			// A lone command shows no text and leaves entryIndex on itself.
			return false;
		}
		else if(entryType == -1)
		{			
			// Executes each command and steps on: "-1#0(4,7)", "-1#1(3,2)", "1#Hi" sets letters 4
			// and 7, shake 3 and 2, and returns true with entryIndex 2.
			do
			{
				switch(Integer.parseInt(
						current.substring(current.indexOf('#') + 1, current.indexOf('('))))
				{
					case 0:
						this.leftLetter = Integer.parseInt(
								current.substring(current.indexOf('(') + 1, current.indexOf(',')));
						this.rightLetter = Integer.parseInt(
								current.substring(current.indexOf(',') + 1, current.indexOf(')')));						
						break;
					case 1: //Shake
						this.shakeCount = Integer.parseInt(
								current.substring(current.indexOf('(') + 1, current.indexOf(',')));
						this.shakeAmount = Integer.parseInt(
								current.substring(current.indexOf(',') + 1, current.indexOf(')')));
						this.shakeBeforeText = false;
						this.shaking = true;
						break;
					case 2: //Set type
						SceneData narrative = (SceneData)StageController.missionData.scenes.get(
								current.substring(
									current.indexOf('(') + 1, current.indexOf(',')));
						narrative.type = Integer.parseInt(
								current.substring(
									current.indexOf(',') + 1, current.indexOf(')')));
						break;
					case 3: //Set game start
						GameState.enemyKind = Integer.parseInt(
								current.substring(current.indexOf('(') + 1, current.indexOf(',')));						
						GameState.enemyCount = Integer.parseInt(
								current.substring(current.indexOf(',') + 1, current.indexOf(')')));	
						break;
				}								
				if(++entryIndex >= entryCount)
					return false;	
				current = (String)entries.elementAt(entryIndex);
				entryType = Integer.parseInt(current.substring(0, current.indexOf('#')));						
			} while(!(entryType > 0));
			return true;
		}			
		else
			return false;
	}
	
	//Gets next block of text
	private synchronized void showCurrentText()
	{
		//Flip image and box
		flipped = !flipped;
		// layoutBox reads flipped, so the toggle above must come first.
		layoutBox();
		
		//Get entry
		String current = (String)entries.elementAt(entryIndex);
		entryType = Integer.parseInt(current.substring(0, current.indexOf('#')));
		
		// Everything after the first '#': "1#Hi#there" shows "Hi#there".
		String newText = current.substring(current.indexOf('#') + 1, current.length());

		textScroller.setText(newText,
				textX,
				textY,
				textWidth,
				textHeight,
				tickInterval);
	}
			
	//Positions image and box
	private final synchronized void layoutBox()
	{		
		//Calculate positions and offsets
		switch(layout)
		{
			case 0:
				imageX = 0 + 2; //anchor + imageBorder, if applicable
				// textX is taken from the boxX that open set, before boxX is reset to 0 on the
				// next line, so these two must stay in this order.
				textX = boxX + imageWidth + 4;
				this.boxX = 0; //Amount of X offset
				this.boxY = ScreenMetrics.screenHeight - boxHeight; //Amount of Y offset
				imageY = ScreenMetrics.screenHeight - boxHeight + 2; //anchor + imageBorder, if applicable
				textY = ScreenMetrics.screenHeight - boxHeight + 6;	
				break;
			// Alternates the box between the top (flipped) and bottom of the screen: with screen
			// height 320 and box height 60, boxY is 0 then 260, and text sits 7 pixels below boxY.
			case 1:
				//Top or bottom of screen
				this.boxY = (flipped) ? 0 : ScreenMetrics.screenHeight - boxHeight;
				imageX = 2;
				imageY = boxY + 2;
				textX = boxX + imageWidth + 2 + 8;
				textY = boxY + 2 + 5;
				break;
			// Keeps the box at the bottom and swaps the portrait between the left edge and the
			// right end of the box, with text on the other side.
			case 2:
				if(flipped)
				{
					imageX = 2;
					this.textX = boxX + imageWidth + 4;
				}
				else
				{
					imageX = boxX + boxWidth - imageWidth - 2;
					this.textX = 0 + 2;
				}
				imageY = ScreenMetrics.screenHeight - boxHeight + 2; //anchor + imageBorder, if applicable
				textY = ScreenMetrics.screenHeight - boxHeight + 6;					
				boxY = ScreenMetrics.screenHeight - boxHeight;
				break;
		}
		
		// A width of 240 in open gives boxWidth 230, and with a 48-pixel image textWidth is 178.
		textWidth = boxWidth - imageWidth - 4;
		textHeight = boxHeight - 4;
	}

	//Draws a clipped image
	private static synchronized void drawClipped(Graphics g, Image a, int sec, int secW, int secH, int xOff, int yOff)
	{
		// The image is a row of frames each secW wide; shifting it left by sec * secW under a secW
		// by secH clip shows frame sec, so sec 2 with secW 40 draws it at xOff - 80.
		g.setClip(xOff, yOff, secW, secH);
		g.drawImage(a, xOff - (sec * secW), yOff, Graphics.TOP | Graphics.LEFT);				
	}
	
	//Adds dialog key
	public static synchronized void loadDialogs(DataInputStream in)
	{
		try
		{			
			// One key byte, then strings up to one starting with "DialogE", which ends the script
			// and is not stored.
			byte keyByte = in.readByte();
						
			Vector entries = new Vector();
			for(String tempString = null; !((tempString = in.readUTF()).startsWith("DialogE"));)
			{
				entries.addElement(tempString);
			}
			entries.trimToSize();
			dialogs.put(Integer.toString(keyByte), entries);
		}
		catch(Exception e)
		{
			// An error while reading leaves this key out of the table, since the put is never
			// reached.
			e.printStackTrace();
		}
	}
}
