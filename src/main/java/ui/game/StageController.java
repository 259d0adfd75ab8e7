/*
 * Runs one game session as a state machine in which the static mode decides which sub-screen gets
 * key presses, ticks and painting. enter() loads resources one step per call and, when
 * GameState.paused is set, restores the player, unlock flags, scene states and bags from the
 * record store. It then either starts loading the game screen or opens the stage-select view.
 * setStage() switches to mode 1, where tick() uses tick as a step counter to release the old
 * screen, build the new one and poll its own loading until it is ready, then sets the mode for
 * that screen. In stage select (mode 3) a cursor moves over five points, and a point whose scene
 * has type 2 (or that has no scene) starts a game-screen load with stage values from nextScenes.
 * mode, stageId, tick and frames are static, so setStage needs no instance.
 */
package ui.game;

import control.GameCanvas;
import control.GameState;
import control.rms.RecordManager;
import elements.PropertyLoader;
import elements.SceneData;
import elements.MissionLoader;
import elements.Unit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.DrawUtil;
import tools.ScreenMetrics;
import ui.Panel;

public final class StageController
extends Panel {
    /**
     * Sub-screens built by tick() during a mode 1 load; each may be null until its load stage has
     * run, and several are set back to null when another screen's load releases them.
     */
    public MapScene mapScene = null;
    public GameScreen gameScreen = null;
    public UpgradePanel upgradePanel = null;
    public UpgradeListPanel upgradeListPanel = null;
    public GameMenuScreen gameMenu = null;
    public ShopScreen shopScreen = null;
    public StoryScene storyScene = null;
    /**
     * Id of the load that mode 1 is running; it picks the branch in tick(), and ids 7 and 8 also
     * make paint() draw the loading bar.
     */
    public static int stageId = 0;
    /**
     * Active view: 0 game screen, 1 loading, 2 map, 3 stage select, 4 game menu, 5 upgrade panel,
     * 6 upgrade list, 7 story, 8 shop.
     */
    public static int mode = 0;
    /**
     * Step counter for mode 1 loads and the bob phase of the stage-select cursor; setStage and
     * enterStage zero it, and tick() wraps it past 100000.
     */
    public static int tick = 0;
    /**
     * Created and filled in enter() step 4; scenes is keyed by the decimal string of a scene id.
     */
    public static MissionLoader missionData = null;
    public PropertyLoader propertyData = null;
    /**
     * loadImages fills slot 1 with the scene-name strip and slot 2 with the cursor arrowhead.
     */
    public Image[] images = null;
    /**
     * Triples of x, y and name-strip row for each stage-select point, read at selected * 3;
     * selected stays in 0..4 here, so only the first five triples are read in this class. Used
     * when the screen is wider than 176.
     */
    public int[] cursorPos = new int[]{78, 35, 0, 101, 44, 1, 120, 59, 4, 133, 77, 2, 102, 81, 3, 99, 42, 17, 16, 83, 6, 57, 70, 12, 124, 72, 1, 100, 96, 0, 143, 94, 2, 66, 108, 16, 90, 113, 15, 137, 115, 13, 75, 134, 9, 137, 133, 3, 127, 144, 4, 102, 172, 11};
    /**
     * Same triple layout as cursorPos, used when the screen is 176 wide or narrower.
     */
    public int[] cursorPosAlt = new int[]{70, 45, 0, 86, 59, 1, 101, 76, 4, 118, 93, 2, 70, 77, 3, 99, 42, 17, 16, 83, 6, 57, 70, 12, 124, 72, 1, 100, 96, 0, 143, 94, 2, 66, 108, 16, 90, 113, 15, 137, 115, 13, 75, 134, 9, 137, 133, 3, 127, 144, 4, 102, 172, 11};
    /**
     * Pairs read at selected * 2 and selected * 2 + 1, copied into GameState.saveVersion and
     * GameState.stage when a point is confirmed; for selected 2 that gives 8 and 0.
     */
    private int[] nextScenes = new int[]{19, 0, 1, 0, 8, 0, 9, 0, 14, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 0, 4, 0, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4};
    /**
     * Scene id for each of the five points; 0 means the point has no scene check and can always be
     * entered.
     */
    private int[] pointIds = new int[]{0, 0, 3, 1, 2};
    /**
     * Index of the highlighted stage-select point, kept in 0..4 by the wrap-around in keyPressed.
     */
    public int selected = 0;
    /**
     * Set once the stage 0 load completes; from then on every mode 1 load paints the loading bar.
     */
    public boolean finished = false;
    /**
     * Makes the first enterStage call go straight to the game-screen load; later calls open stage
     * select.
     */
    private boolean firstRun = true;
    /**
     * False while the blocking message box is shown; the next key press only sets it back to true.
     */
    private boolean inputEnabled = true;
    /**
     * Scene looked up for the confirmed point; its type decides whether the point can be entered.
     */
    private SceneData selectedItem = null;
    /**
     * Ticks spent in mode 3 since setStage last zeroed it; confirm keys are ignored until it
     * passes 5.
     */
    public static int frames = 0;
    /**
     * Percent labels for the loading bar, read as percentLabels[tick - 1]. tick is clamped to 9 and then
     * incremented, so it peaks at 10 and index 9 is the last one read.
     */
    private int[] percentLabels = new int[]{6, 14, 29, 35, 48, 57, 72, 84, 99, 100};
    /**
     * Text drawn in the box shown while inputEnabled is false.
     */
    private String message = "\u4e0d\u53ef\u8fdb\u5165!";
    /**
     * Free-running tick count that wraps at 100000 and is never reset here.
     */
    public int elapsed = 0;

    /**
     * owner is handed on to the scenes that tick() builds.
     */
    public StageController(GameCanvas gc) {
        this.owner = gc;
    }

    // Loads resources one step per call; returns true once all steps are done.
    public final boolean enter() {
        // Steps without a case only advance loadStep, so loadImages and the player run at step 2,
        // the data files at 4 and the scene states at 5. Step 7 returns true without advancing, so
        // later calls keep returning true.
        switch (this.loadStep) {
            case 2: {
                for (int i = 0; i < GameState.unlocked.length; ++i) {
                    GameState.unlocked[i] = false;
                }
                this.loadImages();
                GameState.player = new Unit(2, 12, 11, 13);
                // A resumed game breaks out of this case early, so the starter item and gear below
                // are given only to a new player.
                if (GameState.paused) {
                    GameScreen.resumeState = RecordManager.loadPosition();
                    boolean[] flags = RecordManager.loadUnlockFlags();
                    int i = 0;
                    while (i < flags.length) {
                        GameState.unlocked[i] = flags[i];
                        ++i;
                    }
                    int[] heroStats = RecordManager.loadHeroStats();
                    // The heroStats array is read by fixed position 0..10. Its order must match the
                    // order the record store holds.
                    GameState.player.mulP = heroStats[0];
                    GameState.player.mulQ = heroStats[1];
                    GameState.player.mulR = heroStats[2];
                    GameState.player.weapon = heroStats[3];
                    GameState.player.armour = heroStats[4];
                    GameState.player.accessory = heroStats[5];
                    GameState.player.exp = heroStats[6];
                    GameState.player.level = heroStats[7];
                    GameState.player.hp = heroStats[8];
                    GameState.player.mp = heroStats[9];
                    GameState.player.gold = heroStats[10];
                    GameState.player.counts = RecordManager.loadItems();
                    break;
                }
                GameState.player.addItem(13, 3);
                GameState.player.addGear(2, 1);
                GameState.player.addGear(6, 1);
                break;
            }
            case 4: {
                missionData = new MissionLoader();
                this.propertyData = new PropertyLoader();
                try {
                    missionData.load("/script/mission.bin");
                    this.propertyData.load("/script/property.bin");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                GameState.player.updateStats(this);
                break;
            }
            case 5: {
                if (GameState.paused) {
                    missionData.scenes.size();
                    // Each row is a pair of scene id and saved type. Every saved id must exist as
                    // a key, because the lookup result is dereferenced without a check.
                    int[][] states = RecordManager.loadElementStates();
                    int i = 0;
                    while (i < states.length) {
                        ((SceneData)missionData.scenes.get(Integer.toString(states[i][0]))).type = states[i][1];
                        ++i;
                    }
                    int[][][] bags = RecordManager.loadBags();
                    // Slot 0 of the bags holds items and slot 1 holds gear; this order must match
                    // the order the record store uses.
                    GameState.player.items = bags[0];
                    GameState.player.gear = bags[1];
                }
                this.enterStage();
                break;
            }
            case 7: {
                return true;
            }
        }
        ++this.loadStep;
        return false;
    }

    private void enterStage() {
        // The first run sets stage values 23 and 0 and starts loading the game screen; any later
        // run only opens stage select with a fresh tick.
        if (this.firstRun) {
            GameState.saveVersion = 23;
            GameState.stage = 0;
            setStage(0);
            this.firstRun = false;
            return;
        }
        tick = 0;
        mode = 3;
    }

    private void loadImages() {
        // Three slots are allocated; this method assigns only indexes 1 and 2.
        this.images = new Image[3];
        this.images[1] = DrawUtil.loadImage("/game/sceneName.png");
        this.images[2] = DrawUtil.loadImage("/game/arrowhead.png");
    }

    public final void keyPressed(int key) {
        // The key that closes the message box is consumed, so it does not also act on the view
        // behind it.
        if (!this.inputEnabled) {
            this.inputEnabled = true;
            return;
        }
        if (mode == 0) {
            this.gameScreen.keyPressed(key);
            return;
        }
        if (mode == 7) {
            this.storyScene.keyPressed(key);
            return;
        }
        if (mode == 2) {
            this.mapScene.keyPressed(key);
            return;
        }
        if (mode == 3) {
            switch (key) {
                case -5: 
                case Canvas.KEY_NUM5: {
                    // The frames check keeps a key still held from the previous view from
                    // confirming a point straight away.
                    if (frames > 5) {
                        if (this.pointIds[this.selected] != 0) {
                            this.selectedItem = (SceneData)missionData.scenes.get(Integer.toString(this.pointIds[this.selected]));
                            // Only a scene of type 2 can be entered. Any other type shows the
                            // message box and leaves selected unchanged.
                            if (this.selectedItem.type != 2) {
                                this.inputEnabled = false;
                                return;
                            }
                        }
                        GameState.saveVersion = this.nextScenes[this.selected * 2];
                        GameState.stage = this.nextScenes[this.selected * 2 + 1];
                        // setStage(0) goes through mode 1 to the game screen with the stage values
                        // copied from nextScenes.
                        setStage(0);
                        break;
                    }
                    break;
                }
                case -4: 
                case -2: {
                    // Wraps over the five points, so 4 becomes 0 and, below, 0 becomes 4.
                    this.selected = ++this.selected > 4 ? 0 : this.selected;
                    return;
                }
                case -3: 
                case -1: {
                    this.selected = --this.selected < 0 ? 4 : this.selected;
                    return;
                }
            }
            return;
        }
        if (mode == 5) {
            this.upgradePanel.handleKey(key);
            return;
        }
        if (mode == 6) {
            this.upgradeListPanel.handleKey(key);
            return;
        }
        if (mode == 4) {
            this.gameMenu.handleKey(key);
            return;
        }
        if (mode == 8) {
            this.shopScreen.keyPressed(key);
            return;
        }
    }

    public final void keyReleased(int key) {
        // Only the game, story and map views get key releases; every other mode drops them.
        if (mode == 0) {
            this.gameScreen.keyReleased(key);
            return;
        }
        if (mode == 7) {
            this.storyScene.keyReleased(key);
            return;
        }
        if (mode == 2) {
            this.mapScene.keyReleased(key);
            return;
        }
    }

    public final void paint(Graphics g) {
        if (mode == 0) {
            this.gameScreen.paint(g);
        } else if (mode == 7) {
            this.storyScene.paint(g);
        } else if (mode == 2) {
            this.mapScene.paint(g);
        } else if (mode == 3) {
            // Layout tables depend on width: cursorPos above 176, cursorPosAlt otherwise. Both
            // paths draw the same steps with different offsets.
            if (ScreenMetrics.screenWidth > 176) {
                g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.drawImage(this.images[0], ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.HCENTER | Graphics.VCENTER);
                // The arrowhead's y gets half the height beyond 176 added (a 208-high screen adds
                // 16) and bobs between -5 and -3 as tick % 3 changes.
                g.drawImage(this.images[2], this.cursorPos[this.selected * 3], this.cursorPos[this.selected * 3 + 1] + (ScreenMetrics.screenHeight - 176 >> 1) + (tick % 3 == 0 ? -5 : -3), Graphics.BOTTOM | Graphics.HCENTER);
                // The 37 by 13 clip shows one row of the name strip. With triple 120, 59, 4 the
                // image top is 59 - 52 + 33 = 40, so its row 4 (pixels 52 to 64) falls into the
                // clip that starts at 92.
                g.setClip(this.cursorPos[this.selected * 3] - 14, this.cursorPos[this.selected * 3 + 1] + 33, 37, 13);
                g.drawImage(this.images[1], this.cursorPos[this.selected * 3] - 14, this.cursorPos[this.selected * 3 + 1] - this.cursorPos[this.selected * 3 + 2] * 13 + 33, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.drawImage(this.images[0], ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(this.images[2], this.cursorPosAlt[this.selected * 3], this.cursorPosAlt[this.selected * 3 + 1] + (ScreenMetrics.screenHeight - 176 >> 1) + (tick % 3 == 0 ? -5 : -3), Graphics.BOTTOM | Graphics.HCENTER);
                g.setClip(this.cursorPosAlt[this.selected * 3] - 14, this.cursorPosAlt[this.selected * 3 + 1] + 13, 37, 13);
                g.drawImage(this.images[1], this.cursorPosAlt[this.selected * 3] - 14, this.cursorPosAlt[this.selected * 3 + 1] - this.cursorPosAlt[this.selected * 3 + 2] * 13 + 13, Graphics.TOP | Graphics.LEFT);
            }
        } else if (mode == 5) {
            this.upgradePanel.paint(g);
        } else if (mode == 6) {
            this.upgradeListPanel.paint(g);
        } else if (mode == 4) {
            this.gameMenu.paint(g);
        } else if (mode == 8) {
            this.shopScreen.paint(g);
        } else {
            int stringLength;
            // Mode 1 paints the loading screen only after the first stage 0 load has finished, or
            // for ids 7 and 8, or while GameState.started is set; other loads draw nothing here.
            if (mode == 1 && this.finished) {
                g.setColor(0);
                g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.setColor(0xFFFFFF);
                stringLength = DrawUtil.font.stringWidth("888");
                g.setColor(0xCC6600);
                g.fillRect(0, ScreenMetrics.centerY + 60, ScreenMetrics.screenWidth, 3);
                g.setColor(0xFFFF00);
                // Bar width grows by screenWidth / 10 + 2 per tick; a 176 wide screen gives 19
                // pixels per tick, so 95 at tick 5.
                g.fillRect(0, ScreenMetrics.centerY + 61, tick * (ScreenMetrics.screenWidth / 10 + 2), 1);
                g.setColor(0xFFFFFF);
                // "%" sits right of centre by the width of "888", leaving room for the number
                // drawn at the centre.
                g.drawString("%", ScreenMetrics.centerX + stringLength, ScreenMetrics.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                // At tick 0 no percentage is shown, because percentLabels[tick - 1] would be out of
                // range.
                if (tick != 0) {
                    g.drawString("" + this.percentLabels[tick - 1], ScreenMetrics.centerX, ScreenMetrics.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                }
            } else if (mode == 1 && (stageId == 7 || stageId == 8 || GameState.started)) {
                g.setColor(0);
                g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                g.setColor(0xFFFFFF);
                stringLength = DrawUtil.font.stringWidth("888");
                g.setColor(0xCC6600);
                g.fillRect(0, ScreenMetrics.centerY + 60, ScreenMetrics.screenWidth, 3);
                g.setColor(0xFFFF00);
                g.fillRect(0, ScreenMetrics.centerY + 61, tick * (ScreenMetrics.screenWidth / 10 + 2), 1);
                g.setColor(0xFFFFFF);
                g.drawString("%", ScreenMetrics.centerX + stringLength, ScreenMetrics.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                if (tick != 0) {
                    g.drawString("" + this.percentLabels[tick - 1], ScreenMetrics.centerX, ScreenMetrics.centerY + 30, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // The message box is drawn after any view, so it covers whichever mode is active.
        if (!this.inputEnabled) {
            g.setFont(DrawUtil.font);
            int textWidth = DrawUtil.font.stringWidth(this.message);
            int textHeight = DrawUtil.font.getHeight();
            // The second box starts one pixel lower and is two pixels shorter, so an edge of the
            // first shows above and below it.
            DrawUtil.drawBox(g, 0xFFFF66, 0, ScreenMetrics.centerY - textHeight / 2 - 5, ScreenMetrics.screenWidth, textHeight + 10, true);
            DrawUtil.drawBox(g, 0, 0, ScreenMetrics.centerY - textHeight / 2 - 4, ScreenMetrics.screenWidth, textHeight + 8, true);
            g.setColor(0xFFFFFF);
            DrawUtil.drawClippedText(g, this.message, ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - textHeight / 2, textWidth, textHeight);
        }
    }

    /**
     * Starts a mode 1 load of the given id; zeroing tick restarts the step schedule in tick(), and
     * zeroing frames restarts the stage-select confirm delay.
     */
    public static void setStage(int mapId) {
        tick = 0;
        frames = 0;
        mode = 1;
        stageId = mapId;
    }

    /**
     * Every branch runs before tick and elapsed are incremented at the end, so tick() sees each
     * step value once, with tick 0 on the first call after setStage.
     */
    public final void tick() {
        if (mode == 0) {
            this.gameScreen.tick();
        } else if (mode == 2) {
            this.mapScene.tick();
        } else if (mode == 5) {
            this.upgradePanel.updateLayout(GameState.player.gearStart, GameState.player.gearEnd);
        } else if (mode == 6) {
            this.upgradeListPanel.updateLayout(GameState.player.itemStart, GameState.player.itemEnd);
        } else if (mode == 4) {
            this.gameMenu.tickUpdate();
        } else if (mode == 7) {
            this.storyScene.tick();
        } else if (mode == 8) {
            this.shopScreen.update();
        } else if (mode == 3) {
            ++frames;
        } else if (mode == 1) {
            // Clamping keeps the loading bar and the percentLabels index within range while a scene's
            // load() takes many ticks.
            if (tick > 9) {
                tick = 9;
            }
            // Stage 0 releases the old game and story screens at tick 2, builds a new GameScreen
            // at 3 and from tick 5 polls its enter() until it returns true.
            if (stageId == 0) {
                if (tick == 2) {
                    if (this.gameScreen != null) {
                        this.gameScreen.release();
                    }
                    if (this.storyScene != null) {
                        this.storyScene.release();
                        this.storyScene = null;
                    }
                } else if (tick == 3) {
                    this.gameScreen = null;
                    this.gameScreen = new GameScreen(this, this.owner);
                } else if (tick > 4 && this.gameScreen.enter()) {
                    this.finished = true;
                    if (GameState.started) {
                        GameState.started = false;
                    }
                    mode = 0;
                }
            } else if (stageId == 6) {
                if (tick == 2) {
                    if (this.gameScreen != null) {
                        this.gameScreen.release();
                    }
                } else if (tick == 3) {
                    this.storyScene = null;
                    this.storyScene = new StoryScene(this, this.owner);
                } else if (tick > 4 && this.storyScene.enter()) {
                    mode = 7;
                }
            } else if (stageId == 1) {
                if (tick == 3) {
                    this.gameScreen.save();
                    this.mapScene = null;
                    this.mapScene = new MapScene(this, this.owner);
                } else if (tick > 5 && this.mapScene.enter()) {
                    mode = 2;
                }
            } else if (stageId == 2) {
                // The else-if chain releases only the first non-null screen in the order map,
                // upgrade panel, upgrade list, menu, shop.
                if (tick == 3) {
                    if (this.mapScene != null) {
                        this.mapScene.release();
                        this.mapScene = null;
                    } else if (this.upgradePanel != null) {
                        this.upgradePanel.releaseImages();
                        this.upgradePanel = null;
                    } else if (this.upgradeListPanel != null) {
                        this.upgradeListPanel.releaseImages();
                        this.upgradeListPanel = null;
                    } else if (this.gameMenu != null) {
                        this.gameMenu.release();
                        this.gameMenu = null;
                    } else if (this.shopScreen != null) {
                        this.shopScreen.release();
                        this.shopScreen = null;
                    }
                } else if (tick > 8 && this.gameScreen.restore()) {
                    mode = 0;
                }
            } else if (stageId == 9) {
                if (tick == 3) {
                    // Shop, menu and the two upgrade views all save the game screen at tick 3
                    // before building their own screen over it.
                    this.gameScreen.save();
                    this.shopScreen = null;
                    this.shopScreen = new ShopScreen();
                } else if (tick > 5 && this.shopScreen.loadStep()) {
                    mode = 8;
                }
            } else if (stageId == 3) {
                if (tick == 3) {
                    this.gameScreen.save();
                    this.gameMenu = null;
                    this.gameMenu = new GameMenuScreen(this.owner, this);
                } else if (tick > 5 && this.gameMenu.advance()) {
                    mode = 4;
                }
            } else if (stageId == 4) {
                if (tick == 3) {
                    this.gameScreen.save();
                    this.upgradePanel = null;
                    this.upgradePanel = new UpgradePanel(this);
                } else if (tick > 5 && this.upgradePanel.step()) {
                    mode = 5;
                }
            } else if (stageId == 5) {
                if (tick == 3) {
                    this.gameScreen.save();
                    this.upgradeListPanel = null;
                    this.upgradeListPanel = new UpgradeListPanel(this);
                } else if (tick > 5 && this.upgradeListPanel.step()) {
                    mode = 6;
                }
            } else if (stageId == 7) {
                if (tick == 3) {
                    // Stage 7 goes from story to map, freeing the story scene's resources before
                    // building the map.
                    this.storyScene.releaseAll();
                    this.mapScene = null;
                    this.mapScene = new MapScene(this, this.owner);
                } else if (tick > 5 && this.mapScene.enter()) {
                    mode = 2;
                }
            } else if (stageId == 8) {
                if (tick == 3) {
                    this.mapScene.release();
                    this.mapScene = null;
                } else if (tick != 4 && tick > 5 && this.storyScene.loadScene()) {
                    this.storyScene.needNextCommand = true;
                    mode = 7;
                }
            }
        }
        // Wrapping both counters at 100000 keeps them far from int overflow.
        if (++tick > 100000) {
            tick = 0;
        }
        if (++this.elapsed > 100000) {
            this.elapsed = 0;
        }
    }

    public final void release() {
        // Stops and drops the player, frees the images and clears the level and the dialog scene.
        // After this call, images and GameState.player are null.
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        int i = 0;
        while (i < this.images.length) {
            this.images[i] = null;
            ++i;
        }
        this.images = null;
        GameState.player = null;
        if (this.gameMenu != null) {
            this.gameMenu.release();
            this.gameMenu = null;
        }
        // Music is turned off for the session along with the player object.
        GameState.musicEnabled = false;
    }

    public final void hide() {
        if (GameState.music != null) {
            // Stores the track to resume later, 2 when leaving the map and 3 otherwise, before the
            // music player is closed.
            GameState.musicTrack = mode == 2 ? 2 : 3;
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
    }
}
