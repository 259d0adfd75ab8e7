/*
 * Runs the walkable map screen: it loads a scene in stages, moves the hero or scrolls the tile map
 * on direction keys, turns trigger tiles into stage changes or quest-panel actions, and draws the
 * map with its objects and a mode-specific overlay. enter builds the off-screen buffer in phase 3
 * and fills it in phase 4 through loadScene, and paint, updateMove and restore all draw from or
 * into that buffer. The static mode selects how keyPressed, tick and paint behave, so other
 * classes can switch the screen by setting it. save and restore carry the map origin and hero
 * position in the static savedState while the screen is left and re-entered.
 */
package ui.game;

import control.GameCanvas;
import control.GameState;
import elements.CartoonLoader;
import elements.FrameSprite;
import elements.ObjectDef;
import elements.SceneLoader;
import elements.TileMap;
import elements.SceneData;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;
import ui.Panel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Panel {

    /**
     * Created by loadScene for the current saveVersion and replaced on every load; paint, tick and
     * save all assume it is non-null after enter phase 4.
     */
    public TileMap map = null;

    /**
     * Objects are looked up by the string keys "31", "32" and so on, so every loop over it needs
     * keys that run contiguously from 31 up to 30 plus the object count.
     */
    public SceneLoader scene = null;

    /**
     * Sprite cut from /game/hero.png in 20 by 32 pixel frames; loadScene and restore rebuild it.
     */
    private FrameSprite hero = null;

    /**
     * Only used inside loadScene to read one cartoon's unlock conditions; it is cleared again
     * before the map is built.
     */
    private CartoonLoader cartoon = null;

    private Image bgImage = null;

    private Image shopIcon = null;

    /**
     * paint only applies the panel shake and draws the QuestPanel when mode is 1 and this flag is
     * true.
     */
    public boolean panelVisible = false;

    /**
     * Static screen state read by keyPressed, tick and paint: 0 walks with the HUD, 1 hands keys
     * to the QuestPanel, 3, 4 and 5 draw panel overlays, 6 runs the crackStep prompt, 7 shows the
     * location banner, and 11 waits for any key.
     */
    public static int mode = 0;

    /**
     * Sub-state of mode 6: steps 0, 1 and 4 wait for a soft key, step 2 waits for tick to clear
     * crackPending, and only step 3 goes back to 0 when it is left.
     */
    public static int crackStep = 0;

    /**
     * Set by keyPressed when crackStep moves to 2 and cleared by the next tick in mode 6, so the
     * check there runs once per key press.
     */
    public boolean crackPending = false;

    /**
     * Trigger value returned by tryMove; tick picks the action by its range, and 0 means the step
     * hit no trigger tile.
     */
    public int moveResult = 0;

    /**
     * Filled by save and read by restore: 0 and 1 are startCol and startRow, 2 and 3 the pixel
     * offsets, 4 and 5 the hero position, and 6 an index into directionFrames.
     */
    public static int[] savedState = new int[7];

    /**
     * Zero while standing; any other value makes tick call updateMove each tick.
     */
    public int movementState = 0;

    /**
     * Scratch key reused by every loop over scene.objects, holding index + 31 as text.
     */
    private String sceneKey = null;

    /**
     * Recreated in enter phase 3 each time the screen is entered, so panel state does not survive
     * a re-entry.
     */
    private QuestPanel panel = null;

    /**
     * Banner text for mode 7, indexed by saveVersion - 1, so the 27 entries cover saveVersion 1 to
     * 27.
     */
    public String[] locationNames = {"\u4f5f\u5bb6\u6751", "\u6b66\u5668\u5e97", "\u836f\u5e97", "\u6751\u957f\u5bb6",
            "\u798f\u5bff\u5c45", "\u6c11\u623f", "\u6c11\u623f", "\u6843\u56ed", "\u4e49\u5e84", "\u6728\u4eba\u5df7",
            "\u5730\u6d1e", "\u53e4\u5893", "\u53e4\u5893\u4e8c\u5c42", "\u6559\u5802", "\u623f\u95f4", "\u5893\u56ed",
            "\u5893\u7a74", "\u9ed1\u6697\u5bc6\u9053", "\u8944\u9633\u57ce", "\u6b66\u5668\u5e97", "\u836f\u5e97",
            "\u6c11\u5c45", "\u5a1f\u5a1f\u5bb6", "\u53a8\u623f", "\u7262\u623f", "\u7d2b\u9704\u5927\u6bbf",
            "\u4f5f\u5bb6\u6751"};

    // walking animation sequences: up, down, left, right
    private int[][] directionFrames = {{1, 2, 3, 4, 0}, {6, 7, 8, 9, 5}, {11, 12, 13, 14, 10}, {16, 17, 18, 19, 15}};

    /**
     * Owner controller; loadScene stores the world map image in its images array when saveVersion
     * is 0.
     */
    private StageController game = null;

    private GameCanvas canvas = null;

    /**
     * Starts true; when true, loadScene puts the screen in mode 7 so the location banner opens.
     */
    private boolean scrolling = true;

    /**
     * Half the height of the mode 7 banner band; tick grows it by 2 per tick from 0.
     */
    private int msgY = 0;

    // offscreen buffer holding the rendered map layers
    private Graphics bufferGraphics = null;

    /**
     * Sized screen + 32 on each axis in enter phase 3; release drops it, but enter rebuilds it
     * before it is drawn again.
     */
    private Image bufferImage = null;

    private Image coinIcon = null;
    private Image numberImage = null;

    /**
     * Scratch reference used only by drawForeground while walking scene.objects.
     */
    public ObjectDef obj = null;

    /**
     * SceneData of the object drawForeground is looking at; its type picks how the object is
     * drawn.
     */
    public SceneData element = null;

    /**
     * Scratch reference shared by drawShadow, drawBackground and loadScene.
     */
    public ObjectDef ent = null;

    /**
     * Counts ticks in every mode and goes back to 0 once it passes 1,000,000, so it never
     * overflows.
     */
    public int tickCount = 0;

    /**
     * Held only during loadScene's trigger clearing and reset to null right after.
     */
    private SceneData objectElement = null;

    /**
     * Hero screen position copied from resumeState 5 and 6 when a paused game is resumed;
     * loadScene uses it for both the viewport origin and the hero.
     */
    public static int mapX = 0;
    public static int mapY = 0;

    /**
     * Read only while GameState.paused is true, so it must be non-null whenever that flag is set.
     */
    public static int[] resumeState = null;

    /**
     * Pixel shift that centres a map smaller than the screen; paint translates by it before
     * drawing the map and undoes it before the HUD.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Only stores the two references; nothing is loaded until enter runs its phases.
     */
    public GameScreen(StageController game, GameCanvas canvas) {
        this.game = game;
        this.canvas = canvas;
    }

    /**
     * Called again and again while the screen loads, doing one phase per call and advancing the
     * inherited loadStep; a loadStep outside 3 to 6 just moves on to the next value, and the
     * method returns true only from phase 6.
     */
    public final boolean enter() {
        switch (loadStep) {
            case 3:
                // Dropping the old QuestPanel here means each entry starts with a fresh panel
                // bound to this screen.
                panel = null;
                panel = new QuestPanel(this.game, this);
                bufferImage = null;
                bufferGraphics = null;
                // The buffer is one 16-pixel tile larger than the screen on every side, which
                // matches the TileMap built with screen/16 + 2 columns and rows. This phase must
                // run before phase 4, because loadScene draws the map layers into bufferGraphics.
                bufferImage = Image.createImage(ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
                bufferGraphics = bufferImage.getGraphics();
                bufferGraphics.setColor(0);
                bufferGraphics.setClip(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
                bufferGraphics.fillRect(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
                break;

            case 4:
                // Needs the bufferGraphics built in phase 3, since loadScene finishes by drawing
                // the map layers into it.
                loadScene(bufferGraphics);
                // The null checks keep images that survived a previous visit, while release and
                // unloadScene null some of them so they load again here.
                if (bgImage == null) {
                    bgImage = DrawUtil.loadImage("/intro/back.png");
                }
                if (shopIcon == null) {
                    shopIcon = DrawUtil.loadImage("/shop/shop.png");
                }
                if (coinIcon == null) {
                    coinIcon = DrawUtil.loadImage("/game/yuan.png");
                }
                if (numberImage == null) {
                    numberImage = DrawUtil.loadImage("/ui/game/number.png");
                }
                break;

            case 5:
                DrawUtil.font.getHeight();
                break;

            case 6:
                // Any MIDI player still open is stopped and closed first, so only one player
                // exists when the new one starts looping.
                if (GameState.musicEnabled) {
                    if (GameState.music != null) {
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                    }
                    GameState.music = new MidiPlayer("/0.mid", 0, -1);
                    GameState.music.play();
                }
                // Returning here skips loadStep++, so loadStep stays at 6 after loading completes.
                return true;

            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Dispatches on the static mode; modes not listed ignore key presses.
     */
    public final void keyPressed(int keyCode) {
        switch (mode) {
            case 0: {
                int targetScene;
                // Direction keys return straight from their cases, so only the two soft keys -7
                // and -6 reach setStage, with stage 9 and 3 respectively.
                switch (keyCode) {
                    case -7:
                        targetScene = 9;
                        break;
                    case -6:
                        targetScene = 3;
                        break;
                    case -4:
                    // movementState takes the negative key code of the direction: -1 is up, -2 is
                    // down, -3 is left and -4 is right. The keypad digits 2, 4, 6 and 8 map onto the
                    // same four directions.
                    case Canvas.KEY_NUM6:
                        hero.setSequence(directionFrames[3]);
                        movementState = -4;
                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        hero.setSequence(directionFrames[2]);
                        movementState = -3;
                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        hero.setSequence(directionFrames[1]);
                        movementState = -2;
                        return;
                    case -1:
                    case Canvas.KEY_NUM2:
                        hero.setSequence(directionFrames[0]);
                        movementState = -1;
                        return;
                    default:
                        return;
                }
                StageController.setStage(targetScene);
                return;
            }

            // While the panel is open it owns every key, and no movement happens.
            case 1:
                panel.handleKey(keyCode);
                return;

            // Keys -7 and -6 behave alike in steps 0, 1 and 4: -7 goes back to walking and keeps
            // crackStep, -6 moves to step 2 and marks the check pending. Step 3 reacts only to -5,
            // and step 2 ignores every key.
            case 6:
                switch (crackStep) {
                    case 0:
                        switch (keyCode) {
                            case -7:
                                mode = 0;
                                break;
                            case -6:
                                crackStep = 2;
                                crackPending = true;
                                break;
                        }
                        return;
                    case 1:
                        switch (keyCode) {
                            case -7:
                                mode = 0;
                                break;
                            case -6:
                                crackStep = 2;
                                crackPending = true;
                                break;
                        }
                        return;
                    case 3:
                        switch (keyCode) {
                            case -5:
                                mode = 0;
                                crackStep = 0;
                                break;
                        }
                        return;
                    case 4:
                        switch (keyCode) {
                            case -7:
                                mode = 0;
                                break;
                            case -6:
                                crackStep = 2;
                                crackPending = true;
                                break;
                        }
                        return;
                    default:
                        return;
                }

            case 7:
                // A key dismisses the banner only once it is fully open; with a 16-pixel font that
                // needs msgY of at least 8, the same point at which paint starts drawing the name.
                if (scrolling && msgY >= DrawUtil.font.getHeight() / 2) {
                    mode = 0;
                }
                return;

            case 11:
                // Any key at all leaves mode 11 through the canvas.
                canvas.switchScene(7);
                return;
        }
    }

    /**
     * Covers the same eight codes keyPressed treats as directions, so releasing a soft key never
     * stops the hero.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) {
            // With movementState back at 0, tick stops calling updateMove until the next direction
            // press.
            hero.setFrame(4);
            movementState = 0;
        }
    }

    /**
     * Draws scene objects whose elementId is not "0" and whose SceneData type is 6 or 7; other
     * types are not drawn here. frames and frameRate serve as the clip width and height in pixels.
     */
    private void drawForeground(Graphics g) {
        // Moves the origin to world pixels, so an object at cols 5 and rows 3 is clipped at (64,
        // 16); the matching translate at the end must stay, because paint keeps using the same
        // Graphics afterwards.
        g.translate(-map.offsetX - map.startCol * 16, -map.offsetY - map.startRow * 16);
        for (int index = 0; index < scene.objects.size(); index++) {
            sceneKey = Integer.toString(index + 31);
            obj = (ObjectDef) scene.objects.get(sceneKey);
            if (!obj.elementId.equals("0")) {
                element = (SceneData) StageController.missionData.scenes.get(obj.elementId);
                if (element.type == 6) {
                    int clipW = obj.frames;
                    int clipH = obj.frameRate;
                    int clipX = (obj.cols - 1) * 16;
                    int clipY = (obj.rows - 2) * 16;
                    g.setClip(clipX, clipY, clipW, clipH);
                    g.drawImage(obj.image, clipX, clipY, Graphics.TOP | Graphics.LEFT);
                } else if (element.type == 7) {
                    int clipW = obj.frames;
                    int clipH = obj.frameRate;
                    int clipX = (obj.cols - 1) * 16;
                    int clipY = (obj.rows - 2) * 16;
                    g.setClip(clipX, clipY, clipW, clipH);
                    // Type 7 shifts the image left by one clip width, so the second frame-wide
                    // column of the image shows instead of the first.
                    g.drawImage(obj.image, clipX - clipW, clipY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.translate(map.offsetX + map.startCol * 16, map.offsetY + map.startRow * 16);
    }

    /**
     * The drawing order sets the layering: map buffer, lower object strips, type 6 and 7 objects,
     * the hero, upper object strips, then the pass map, and only after that the overlay for the
     * current mode.
     */
    public final void paint(Graphics g) {
        if ((mode == 1) && (panelVisible)) {
            panel.applyShake(g);
        }
        // Clears the whole screen first, so the border around a centred small map stays black.
        clearScreen(g, 0);
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.translate(-map.offsetX, -map.offsetY);
        // The buffer works as a ring whose seam sits at wrapX and wrapY, and four copies put the
        // pieces back in order. On a 176-wide screen viewCols is 13; with wrapX 3 the first copy
        // lands at x -64, so buffer column 3 appears at -16, and the second lands at -16 + 10*16 =
        // 144 to supply columns 0 to 2 after it.
        g.drawImage(bufferImage, -16 - map.wrapX * 16, -16 - map.wrapY * 16, 0);
        g.drawImage(bufferImage, -16 + (map.viewCols - map.wrapX) * 16, -16 - map.wrapY * 16, 0);
        g.drawImage(bufferImage, -16 - map.wrapX * 16, -16 + (map.viewRows - map.wrapY) * 16, 0);
        g.drawImage(bufferImage, -16 + (map.viewCols - map.wrapX) * 16, -16 + (map.viewRows - map.wrapY) * 16, 0);
        g.translate(map.offsetX, map.offsetY);
        drawShadow(g);
        drawForeground(g);
        hero.paint(g);
        // drawBackground runs after hero.paint, so the upper part of each object covers the hero
        // while drawShadow's lower strip lies beneath him.
        drawBackground(g);
        map.drawPassMap(g);
        // Undoes the centring shift so the HUD and overlays keep fixed screen positions.
        g.translate(-offsetX, -offsetY);
        switch (mode) {
            case 0:
                // Walking HUD: a panel image at the bottom-left corner, a coin icon with the
                // player's gold to the right of it at the bottom centre, and the shop icon at the
                // bottom-right corner.
                DrawUtil.drawImageAt(g, bgImage, 0, ScreenMetrics.screenHeight - 15, 29, 15);
                DrawUtil.drawImageBottomCenter(g, coinIcon, ScreenMetrics.centerX - 20, ScreenMetrics.screenHeight, 13, 7);
                DrawUtil.drawNumber(g, numberImage, 5, 7, ScreenMetrics.centerX + 10, ScreenMetrics.screenHeight, GameState.player.gold);
                DrawUtil.drawImageBottomRight(g, shopIcon, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, 39, 15);
                return;

            case 1:
                if (panelVisible) {
                    panel.render(g);
                    return;
                }
                break;

            case 3: {
                g.setFont(DrawUtil.font);
                // Three filled rectangles, each 1 pixel smaller than the one before, make a framed
                // box around the current failure text.
                int textWidth = DrawUtil.font.stringWidth(panel.failTexts[panel.failIndex]);
                int textH = DrawUtil.font.getHeight();
                g.setClip(0, 0, 176, 208);
                int x = ScreenMetrics.centerX - textWidth / 2;
                int y = ScreenMetrics.centerY - textH / 2;
                g.setColor(837120);
                g.fillRect(x - 10, y - 4, textWidth + 20, textH + 8);
                g.setColor(16776960);
                g.fillRect(x - 9, y - 3, textWidth + 18, textH + 6);
                g.setColor(6684672);
                g.fillRect(x - 8, y - 2, textWidth + 16, textH + 4);
                g.setColor(16777215);
                // Clipping to the text box keeps a long string from drawing outside the framed
                // area.
                g.setClip(ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - 10, textWidth, textH);
                g.drawString("" + panel.failTexts[panel.failIndex], ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);
                return;
            }

            case 4:
                panel.drawReward(g);
                return;

            case 5:
                panel.drawLoot(g);
                return;

            case 6:
                // Prompt text depends on crackStep; steps 0, 1 and 4 break out to the two labels
                // drawn below, while steps 2 and 3 return without them.
                DrawUtil.drawMarker(g, 125, 70, 0, 13382655, 10027212);
                switch (crackStep) {
                    case 0:
                        DrawUtil.drawOutlinedText(g, "\u5982\u679c\u60f3\u7ee7\u7eed\u6e38\u620f,", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 40, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "\u8bf7\u7834\u89e3\u77ed\u4fe1,\u9700", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "\u8981" + GameState.gameVersion + "\u6b21,\u7834\u89e3" + GameState.checksum + "\u6b21.", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 10, Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                    case 1:
                        // When score is above 1 the counts shown subtract 2 from it: a score of 5
                        // shows 3 done and checksum - 3 remaining.
                        if (GameState.score > 1) {
                            DrawUtil.drawOutlinedText(g, "\u5df2\u7ecf\u7834\u89e3" + (GameState.score - 2) + "\u6b21,", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 40, Graphics.BOTTOM | Graphics.HCENTER);
                            DrawUtil.drawOutlinedText(g, "\u8fd8\u9700\u7834\u89e3" + (GameState.checksum - (GameState.score - 2)) + "\u6b21.", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        } else {
                            DrawUtil.drawOutlinedText(g, "\u5df2\u7ecf\u7834\u89e3" + GameState.score + "\u6b21,", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 40, Graphics.BOTTOM | Graphics.HCENTER);
                            DrawUtil.drawOutlinedText(g, "\u8fd8\u9700\u7834\u89e3" + (GameState.checksum - GameState.score) + "\u6b21.", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        DrawUtil.drawOutlinedText(g, "\u662f\u5426\u7ee7\u7eed\u7834\u89e3?", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 10, Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                    case 2:
                        DrawUtil.drawOutlinedText(g, "\u7834\u89e3\u4e2d...", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "\u8bf7\u7b49\u5f85...", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 10, Graphics.BOTTOM | Graphics.HCENTER);
                        return;

                    case 3:
                        DrawUtil.drawOutlinedText(g, "\u7834\u89e3\u6210\u529f,", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "\u8bf7\u6309\u786e\u5b9a\u952e.", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY + 10, Graphics.BOTTOM | Graphics.HCENTER);
                        return;

                    case 4:
                        DrawUtil.drawOutlinedText(g, "\u7834\u89e3\u5931\u8d25,", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY - 15, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "\u662f\u5426\u91cd\u65b0\u7834\u89e3?", -1, 0, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                    default:
                        return;
                }
                // The two labels sit 20 pixels in from the left and right edges, 45 pixels below
                // centre, and are drawn only for the steps that accept soft keys.
                DrawUtil.drawOutlinedText(g, "\u662f", -1, 0, DrawUtil.font, 20, ScreenMetrics.centerY + 45, Graphics.BOTTOM | Graphics.HCENTER);
                DrawUtil.drawOutlinedText(g, "\u5426", -1, 0, DrawUtil.font, ScreenMetrics.screenWidth - 20, ScreenMetrics.centerY + 45, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 7:
                // The band is centred on centerY and is msgY*2 + 7 pixels tall, so it widens by 4
                // pixels each tick; the name is drawn only once msgY reaches half the font height.
                if (scrolling) {
                    g.setFont(DrawUtil.font);
                    // Relies on saveVersion being from 1 to 27, the range locationNames covers.
                    int textWidth = DrawUtil.font.stringWidth(locationNames[GameState.saveVersion - 1]);
                    int textH = DrawUtil.font.getHeight();
                    g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                    g.setColor(837120);
                    g.fillRect(0, ScreenMetrics.centerY - msgY - 4, ScreenMetrics.screenWidth, msgY * 2 + 7);
                    g.setColor(16776960);
                    g.fillRect(0, ScreenMetrics.centerY - msgY - 3, ScreenMetrics.screenWidth, msgY * 2 + 5);
                    g.setColor(6684672);
                    g.fillRect(0, ScreenMetrics.centerY - msgY - 2, ScreenMetrics.screenWidth, msgY * 2 + 3);
                    if (msgY >= DrawUtil.font.getHeight() / 2) {
                        g.setColor(16777215);
                        g.setClip(ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - 10, textWidth, textH);
                        g.drawString("" + locationNames[GameState.saveVersion - 1], ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws objects whose elementId is "0", frame by frame from a horizontal strip: kind picks the
     * frame, so frames 32 and kind 2 move the image 64 pixels left to show its third column. The
     * clip keeps all but the bottom 16 rows, and since this runs after the hero those rows cover
     * him.
     */
    private void drawBackground(Graphics g) {
        g.translate(-map.offsetX - map.startCol * 16, -map.offsetY - map.startRow * 16);
        for (int index = 0; index < scene.objects.size(); index++) {
            sceneKey = Integer.toString(index + 31);
            ent = (ObjectDef) scene.objects.get(sceneKey);
            if (ent.elementId.equals("0")) {
                int clipX = (ent.cols - 1) * 16;
                int clipY = (ent.rows - 2) * 16;
                g.setClip(clipX, clipY, ent.frames, ent.frameRate - 16);
                g.drawImage(ent.image, clipX - ent.frames * ent.kind, clipY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.translate(map.offsetX + map.startCol * 16, map.offsetY + map.startRow * 16);
    }

    /**
     * Same objects as drawBackground, but the clip starts one tile lower while the image is drawn
     * 16 pixels higher, so the image lands at the same spot and this pass shows image rows 16 to
     * the bottom. Drawn before the hero, the bottom 16-pixel strip is the only part of the object
     * that stays under him.
     */
    private void drawShadow(Graphics g) {
        g.translate(-map.offsetX - map.startCol * 16, -map.offsetY - map.startRow * 16);
        for (int index = 0; index < scene.objects.size(); index++) {
            sceneKey = Integer.toString(index + 31);
            ent = (ObjectDef) scene.objects.get(sceneKey);
            if (ent.elementId.equals("0")) {
                int clipX = (ent.cols - 1) * 16;
                int clipY = (ent.rows - 1) * 16;
                g.setClip(clipX, clipY, ent.frames, ent.frameRate - 16);
                g.drawImage(ent.image, clipX - ent.frames * ent.kind, clipY - 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.translate(map.offsetX + map.startCol * 16, map.offsetY + map.startRow * 16);
    }

    /**
     * Advances one frame of the current mode; the mode 0 branch is where movement, step countdowns
     * and trigger handling happen.
     */
    public final void tick() {
        switch (mode) {
            case 0:
                if (movementState != 0) {
                    updateMove();
                    // Dispatch by trigger value: 0 is a plain step, 2 to 10 change stage, 11 to 30
                    // go to the panel as an option, 31 to 60 run the quest sequence, and 1 or 61
                    // to 99 do nothing here.
                    if (moveResult == 0) {
                        // these scenes drain the countdown on every step
                        if (GameState.saveVersion == 8 || GameState.saveVersion == 11 || GameState.saveVersion == 12 || GameState.saveVersion == 13 || GameState.saveVersion == 16 || GameState.saveVersion == 17 || GameState.saveVersion == 18) {
                            // Stage 1 starts only when the decrement lands exactly on 0.
                            if (--GameState.player.countdown == 0) {
                                StageController.setStage(1);
                            }
                        }
                    } else if ((moveResult > 1) && (moveResult < 11)) {
                        gotoNext();
                    } else if ((moveResult > 10) && (moveResult < 31)) {
                        panel.selectOption(moveResult);
                    } else if ((moveResult > 30) && (moveResult < 61)) {
                        updatePanel();
                    } else if ((moveResult > 60) && (moveResult < 100)) {
                    }
                }
                break;

            case 1:
                panel.updateMessage();
                break;

            case 3:
                panel.updateFailText();
                break;

            case 6:
                // The check runs once and clears crackPending, so crackStep either becomes 4 or
                // stays at 2.
                if (crackPending) {
                    long cc = 0L;
                    long lastTicks = System.currentTimeMillis();
                    if ((GameClock.currentTime() != ScreenMetrics.startTime) || (System.currentTimeMillis() - lastTicks <= 1000L)) {
                        crackStep = 4;
                    }
                    crackPending = false;
                }
                break;

            case 7:
                // Growth stops after the first step past half the font height: with a 16-pixel
                // font msgY goes 0, 2, 4, 6, 8, 10 and then holds.
                if ((scrolling) && (msgY <= DrawUtil.font.getHeight() / 2)) {
                    msgY += 2;
                }
                break;

            default:
                break;
        }
        if (++tickCount > 1000000) {
            tickCount = 0;
        }
    }

    /**
     * Only trigger values 3 and 2 lead anywhere, to stages 4 and 5; values 4 to 10 also reach this
     * method but return without a stage change.
     */
    private void gotoNext() {
        int targetScene = 0;
        if (moveResult == 3) {
            targetScene = 4;
        } else if (moveResult == 2) {
            targetScene = 5;
        } else {
            return;
        }
        StageController.setStage(targetScene);
    }

    private void updateMove() {
        // The hero walks on screen until it reaches the centre line, and after that the map
        // scrolls instead. If the map cannot scroll any further, the hero moves after all. heroMoved
        // records which of the two happened (1 means the hero moved), so tryMove can undo the
        // right one.
        int movedX = 0;
        int movedY = 0;
        int heroMoved = 0;
        // Each step is 4 pixels. Vertically the threshold is centerY - 16, so with centerY 104 a
        // hero at y 100 walks up to 96, while at 88 the map scrolls; heroMoved is always 0 when
        // passed into scroll.
        if (movementState == -1) {
            movedY = -4;
            if (hero.getY() > ScreenMetrics.centerY - 16) {
                hero.move(0, -4);
                heroMoved = 1;
            } else if (!map.scroll(movedX, movedY, heroMoved, bufferGraphics)) {
                hero.move(0, -4);
                heroMoved = 1;
            }
            moveResult = tryMove(heroMoved, movedX, movedY);
        } else if (movementState == -2) {
            movedY = 4;
            if (hero.getY() < ScreenMetrics.centerY - 16) {
                hero.move(0, 4);
                heroMoved = 1;
            } else if (!map.scroll(movedX, movedY, heroMoved, bufferGraphics)) {
                hero.move(0, 4);
                heroMoved = 1;
            }
            moveResult = tryMove(heroMoved, movedX, movedY);
        } else if (movementState == -3) {
            movedX = -4;
            // Horizontal moves use centerX - 6 as the line, so the hero walks until he reaches it
            // and the map scrolls from there.
            if (hero.getX() <= ScreenMetrics.centerX - 6) {
                if (!map.scroll(movedX, movedY, heroMoved, bufferGraphics)) {
                    hero.move(-4, 0);
                    heroMoved = 1;
                }
            } else {
                hero.move(-4, 0);
                heroMoved = 1;
            }
            moveResult = tryMove(heroMoved, movedX, movedY);
        } else if (movementState == -4) {
            movedX = 4;
            if (hero.getX() >= ScreenMetrics.centerX - 6) {
                if (!map.scroll(movedX, movedY, heroMoved, bufferGraphics)) {
                    hero.move(4, 0);
                    heroMoved = 1;
                }
            } else {
                hero.move(4, 0);
                heroMoved = 1;
            }
            moveResult = tryMove(heroMoved, movedX, movedY);
        }
        // The animation advances on every step, even when tryMove pushed the hero or map back.
        hero.nextFrame();
    }

    /**
     * handleChoice decides the branch: on success only collectLoot runs; otherwise tryComplete may
     * show an available quest, and showDefaultMessage runs either way after it.
     */
    private void updatePanel() {
        panel.loadQuest();
        if (panel.handleChoice()) {
            panel.collectLoot();
            return;
        }
        if (panel.tryComplete()) {
            panel.showAvailableQuest();
        }
        panel.showDefaultMessage();
    }

    /**
     * Nothing to do when hidden; release and save free resources instead.
     */
    public final void hide() {
    }

    /**
     * This releases the scene, the map, the music and the large images. enter reloads bgImage and
     * shopIcon because they are null.
     */
    public final void release() {
        if (scene != null) {
            scene.clear();
        }
        if (map != null) {
            map.reset();
        }
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        bgImage = null;
        shopIcon = null;
        // bufferGraphics keeps pointing at the dropped image, but enter phase 3 rebuilds both
        // before anything draws again.
        bufferImage = null;
    }

    /**
     * Lighter than release: the map, shopIcon and buffer stay, and scene becomes null so loadScene
     * creates a fresh SceneLoader.
     */
    private void unloadScene() {
        if (scene != null) {
            scene.clear();
        }
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        bgImage = null;
        scene = null;
    }

    // undoes the step when the hero hits a trigger tile; returns the tile value
    private final int tryMove(int heroMoved, int movedX, int movedY) {
        int n;
        // The hero's collision box is tested against triggerMap in 16-pixel cells, shifted by the
        // current scroll, so the result depends on the hero's map position and not only on where
        // he is on screen.
        if ((n = hero.findTile(map.triggerMap, 16, 16, 0, map.getScrollX(), map.getScrollY())) != 0) {
            // heroMoved says which motion made the step, and only that one is reversed: a map
            // scroll goes back by the opposite amount, a hero move by the opposite offset.
            if (heroMoved == 0) {
                map.scroll(-movedX, -movedY, n, bufferGraphics);
            } else {
                hero.move(-movedX, -movedY);
            }
        }
        return n;
    }

    private void loadScene(Graphics g) {
        // saveVersion 0 stands for the world map: only its image is loaded and
        // StageController.mode becomes 3, with no map, hero or objects built.
        if (GameState.saveVersion == 0) {
            game.images[0] = DrawUtil.loadImage("/game/mainMap.png");
            StageController.mode = 3;
            return;
        }
        // resumeState layout when resuming: 0 is saveVersion, 1 and 2 are startCol and startRow, 3 and 4
        // are the map pixel offsets, and 5 and 6 are the hero's screen position.
        if (GameState.paused) {
            GameState.saveVersion = resumeState[0];
            GameScreen.mapX = resumeState[5];
            GameScreen.mapY = resumeState[6];
        }
        scene = null;
        map = null;
        scene = new SceneLoader();
        try {
            scene.loadInterfaces("/script/scene" + GameState.saveVersion + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the current stage's extras list is not exactly 10 long, each nonzero, not yet
        // unlocked id in it is checked. An id unlocks when every condition name maps to a
        // SceneData of the listed type, for example two names with types 2 and 3 both matching
        // make k equal the size; that id is marked unlocked, stage 6 starts and loading stops.
        if (scene.extras[GameState.stage].length != 10) {
            for (int index = 0; index < scene.extras[GameState.stage].length; index++) {
                GameState.coins = scene.extras[GameState.stage][index];
                if ((GameState.coins != 0) && (!GameState.unlocked[GameState.coins - 1])) {
                    cartoon = new CartoonLoader();
                    try {
                        cartoon.loadConditions("/cartoon/cartoon" + GameState.coins + ".bin");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int k = 0;
                    // k counts the matching conditions, and a single mismatch leaves k below the
                    // size so the outer loop moves on to the next id.
                    for (int j = 0; j < cartoon.conditions[0].size(); j++) {
                        String paramName = (String) cartoon.conditions[0].elementAt(j);
                        int paramType = Integer.parseInt((String) cartoon.conditions[1].elementAt(j));
                        SceneData t = (SceneData) StageController.missionData.scenes.get(paramName);
                        if (t.type != paramType) {
                            continue;
                        }
                        k++;
                    }
                    if (k != cartoon.conditions[0].size()) {
                        continue;
                    }
                    cartoon = null;
                    GameState.unlocked[GameState.coins - 1] = true;
                    StageController.setStage(6);
                    unloadScene();
                    return;
                }
            }
            // Without an unlock, the interface data is dropped and the full scene is read below
            // from the same file.
            unloadScene();
        }
        if (cartoon != null) {
            cartoon = null;
        }
        scene = null;
        if (scene == null) {
            scene = new SceneLoader();
            try {
                scene.loadScene("/script/scene" + GameState.saveVersion + ".bin");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        map = null;
        // Two tiles larger than the screen in each direction, matching the buffer that enter phase
        // 3 made screen + 32 pixels large.
        map = new TileMap(ScreenMetrics.screenWidth / 16 + 2, ScreenMetrics.screenHeight / 16 + 2);
        try {
            map.load("/script/map" + GameState.saveVersion + ".bin");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A resumed game restores the exact tile origin and pixel offsets; a fresh start aims the
        // viewport at the stage's entry tile.
        if (GameState.paused) {
            map.setViewportOrigin(mapX, mapY);
            map.startCol = resumeState[1];
            map.startRow = resumeState[2];
            map.offsetX = resumeState[3];
            map.offsetY = resumeState[4];
        } else {
            // Each entries row holds the entry column, the entry row and a directionFrames index
            // for the facing.
            map.setViewportOrigin(scene.entries[GameState.stage][0], scene.entries[GameState.stage][1]);
        }
        hero = null;
        hero = new FrameSprite(DrawUtil.loadImage("/game/hero.png"), 20, 32);
        int px = 0;
        int py = 0;
        if (GameState.paused) {
            px = mapX;
            py = mapY;
        } else {
            // Converts the entry tile to screen pixels: column 5 with 16-pixel tiles and scroll 32
            // gives x 48. A fresh start lifts y by 16 more so the 32-pixel-tall sprite stands on
            // the tile.
            px = scene.entries[GameState.stage][0] * map.tileWidth - map.getScrollX();
            py = scene.entries[GameState.stage][1] * map.tileHeight - map.getScrollY();
        }
        hero.setPosition(px, GameState.paused ? py : py - 16);
        // The collision box is a 12 by 12 square from (4, 18) in the 20 by 32 frame, so only the
        // lower body meets trigger tiles.
        hero.setBounds(4, 18, 12, 12);
        hero.setSequence(directionFrames[scene.entries[GameState.stage][2]]);
        panel.dialog = null;
        // Objects whose SceneData type is 5 get their trigger cell cleared, so tryMove never stops
        // the hero on them.
        for (int index = 0; index < scene.objects.size(); index++) {
            sceneKey = Integer.toString(index + 31);
            ent = (ObjectDef) scene.objects.get(sceneKey);
            if (!ent.elementId.equals("0")) {
                objectElement = (SceneData) StageController.missionData.scenes.get(ent.elementId);
                if (objectElement.type == 5) {
                    map.triggerMap[ent.rows][ent.cols] = 0;
                }
            }
        }
        objectElement = null;
        if (scrolling) {
            mode = 7;
        }
        // Clearing the flag makes the next load start fresh unless something sets paused and
        // resumeState again.
        GameState.paused = false;
        // center maps that are smaller than the screen; larger ones start from no offset
        offsetX = offsetY = 0;
        // Maps fit when their trigger rows minus the two border rows fit on screen: 10 rows give
        // 128 pixels, and on a 208-high screen offsetY becomes (208 - 128) >> 1 = 40.
        if ((map.triggerMap.length - 2) * 16 <= ScreenMetrics.screenHeight) {
            offsetY = (ScreenMetrics.screenHeight - (map.triggerMap.length - 2) * 16) >> 1;
        }
        if ((map.triggerMap[0].length - 2) * 16 <= ScreenMetrics.screenWidth) {
            offsetX = (ScreenMetrics.screenWidth - (map.triggerMap[0].length - 2) * 16) >> 1;
        }
        // Fills the off-screen buffer that paint tiles onto the screen; g is the bufferGraphics
        // handed over by enter.
        map.drawLayers(g);
    }

    /**
     * Rebuilds the map and hero from savedState after save, so save must have run first and map
     * must still exist; it always returns true.
     */
    public final boolean restore() {
        try {
            map.load("/script/map" + GameState.saveVersion + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.startCol = savedState[0];
        map.startRow = savedState[1];
        map.offsetX = savedState[2];
        map.offsetY = savedState[3];
        hero = null;
        hero = new FrameSprite(DrawUtil.loadImage("/game/hero.png"), 20, 32);
        hero.setPosition(savedState[4], savedState[5]);
        hero.setBounds(4, 18, 12, 12);
        hero.setSequence(directionFrames[savedState[6]]);
        movementState = 0;
        // The buffer is redrawn from scratch below, so the ring seam has to start again at 0 or
        // paint would split it in the wrong place.
        map.wrapX = 0;
        map.wrapY = 0;
        map.drawLayers(bufferGraphics);
        if (GameState.musicEnabled) {
            if (GameState.music != null) {
                GameState.music.stop();
                GameState.music.close();
                GameState.music = null;
            }
            GameState.music = new MidiPlayer("/0.mid", 0, -1);
            GameState.music.play();
        }
        return true;
    }

    /**
     * Resets the clip to the whole screen before filling, so an earlier smaller clip cannot leave
     * old pixels behind.
     */
    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }

    /**
     * Records where the map and hero were and then frees the map and music; savedState[6] is
     * always 1, so restore faces the hero with directionFrames[1].
     */
    public final void save() {
        savedState[0] = map.startCol;
        savedState[1] = map.startRow;
        savedState[2] = map.offsetX;
        savedState[3] = map.offsetY;
        savedState[4] = hero.getX();
        savedState[5] = hero.getY();
        savedState[6] = 1;
        map.reset();
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
    }
}
