/*
 * Runs the game's front screen: staged loading, a five-entry menu drawn from image strips, a sound
 * toggle page, a scrolling help text, and prompt pages for phase 4 picked by the static subPhase.
 * enter() must be called until it returns true before paint runs, because it loads the images at
 * step 2 and wraps the help text into textLines at step 5, and paint reads both. keyPressed only
 * changes state (screenPhase, menuIndex, subPhase, exitPending, music); tick advances counters,
 * scrolls the help text and settles a pending phase-4 choice; paint draws whatever that state
 * selects. GameState.music is shared: enter and the sound page create the player, and hide and
 * release stop, close and null it.
 */
package ui.intro;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameCanvas;
import control.GameState;
import control.rms.RecordManager;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;

import ui.Panel;
import ui.game.GameClock;

public final class IntroScreen extends Panel
{
    /**
     * Counts ticks and wraps to 0 past 1,000,000; paint uses frameCount % 6 to bob the selected
     * menu entry 2 pixels down when the remainder is 4 or 5.
     */
    private int frameCount;
    /**
     * Starts true, so the branch in tick that resets frameCount at 5 and sets menuState to 0 runs
     * only after something sets this to false.
     */
    private boolean sequenceDone;
    /**
     * Menu navigation and selection work only while this is 10, and paint draws the menu in phase
     * 0 only at 10.
     */
    private int menuState;
    /**
     * 0 is the menu, 2 the sound page, 3 the scrolling help text, 4 the prompt pages; keyPressed
     * and paint both switch on it.
     */
    private int screenPhase;
    private String introText;
    /**
     * Wrapped lines of introText, built at load step 5; it is null until then, and phase 3 of
     * paint iterates it.
     */
    public Vector textLines;
    /**
     * Added to each row index when paint looks up a line in textLines; it starts at 0.
     */
    private int scrollStart;
    /**
     * Y of the first help line. It starts at screen height so the text rises in from below, moves
     * up 2 pixels per tick in phase 3, and goes back to screen height when it reaches exactly
     * -200; with a 320-pixel screen that is (320 + 200) / 2 = 260 ticks per pass.
     */
    private int scrollY;
    /**
     * Indexed by the phase-4 pages in paint; entries 2 and 3 concatenate gameVersion and checksum
     * at construction, so later changes to those values do not show.
     */
    private String[] labels;
    private Image helpButton;
    private Image soundIcons;
    private Image menuBackground;
    private Image background;
    private Image brandLogo;
    private Image darkWord;
    private Image sunWord;
    /**
     * Selected menu entry, kept in 0..4 by wrapping in keyPressed.
     */
    public int menuIndex;
    /**
     * Static, so the phase-4 page it selects is shared by every instance and survives a new
     * screen; keyPressed and paint both branch on it.
     */
    public static int subPhase;
    /**
     * Set by key -6 on phase-4 pages 0, 2 and 4, then read and cleared by the next tick, so each
     * press is settled once.
     */
    private boolean exitPending;
    /**
     * Only page 0 draws the help text; any other value leaves phase 3 as a plain black box.
     */
    private int helpPage;
    /**
     * A second counter, separate from frameCount; menu moves reset it to 0.
     */
    public int tick;

    static
    {
        IntroScreen.subPhase = 0;
    }

    /**
     * Starts on the menu (phase 0) with menuState 10, so keys work at once; images stay null until
     * enter reaches step 2.
     */
    public IntroScreen(final GameCanvas owner) {
        this.frameCount = 0;
        this.sequenceDone = true;
        this.menuState = 10;
        this.screenPhase = 0;
        this.introText = "一向稳重端庄的吴家小姐突然变的十分狂暴，需要依赖家丁的“大锤击头”式疗法才能平静，路见不平拔刀相助，少林待业小僧了凡再次踏入江湖！游戏中按上下左右导航键对应相应移动，右键可调出天机阁菜单破解各类珍稀道具，注意游戏中各类隐藏任务，会有意想不到的收获哦！";
        this.textLines = null;
        this.scrollStart = 0;
        this.scrollY = 0;
        this.labels = new String[] { "感谢支持正版游戏!", "永久开启游戏,", "需支付费用" + GameState.gameVersion + "次!", "需破解短信" + GameState.checksum + "次!", "开启游戏成功!", "开启游戏失败!", "是否重新开启游戏!", "破解中,请等待.", "已经破解", "还需要破解", "是否再次破解?" };
        this.helpButton = null;
        this.soundIcons = null;
        this.menuBackground = null;
        this.background = null;
        this.brandLogo = null;
        this.darkWord = null;
        this.sunWord = null;
        this.menuIndex = 0;
        this.exitPending = false;
        this.helpPage = 0;
        this.tick = 0;
        this.owner = owner;
    }

    /**
     * Clears the images and labels and stops the shared player, nulling it so the null checks in
     * hide and in later calls skip it. paint and the phase-4 pages read the cleared fields, so
     * call this only once the screen is no longer drawn.
     */
    public final void release() {
        this.helpButton = null;
        this.soundIcons = null;
        this.labels = null;
        this.background = null;
        this.brandLogo = null;
        this.darkWord = null;
        this.sunWord = null;
        this.menuBackground = null;
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
    }

    /**
     * Loads in stages, one step per call, keyed on loadStep. Steps without a case only advance
     * loadStep. Returns true once loadStep reaches 6 and does not advance past it.
     */
    public final boolean enter() {
        switch (this.loadStep) {
            case 2: {
                this.loadImages();
                break;
            }
            case 4: {
                // If the SMS store is missing, it is created and the scores keep their current
                // values; otherwise the first two entries from loadScores become score and
                // highScore.
                if (!RecordManager.storeExists(RecordManager.smsStoreName)) {
                    RecordManager.initSmsStore(RecordManager.smsStoreName);
                    break;
                }
                final int[] scores = RecordManager.loadScores();
                GameState.score = scores[0];
                GameState.highScore = scores[1];
                break;
            }
            case 5: {
                // Music starts only when enabled, and the player goes into GameState.music so
                // hide, release and the sound page can stop it.
                if (GameState.musicEnabled) {
                    (GameState.music = new MidiPlayer("/2.mid", 0, -1)).play();
                }
                this.textLines = new Vector();
                // Puts the help text below the visible area, so the first phase-3 frame starts it
                // off-screen.
                this.scrollY = ScreenMetrics.screenHeight;
                final int lineHeight = DrawUtil.font.getHeight();
                // The wrap width is 20 pixels narrower than the screen because paint draws lines
                // at x = 10, giving a 10-pixel margin on each side.
                DrawUtil.wrapText(this.textLines, this.introText, ScreenMetrics.screenWidth - 20);
                break;
            }
            case 6: {
                return true;
            }
        }
        ++this.loadStep;
        return false;
    }

    /**
     * Loads all seven images in one load step; paint uses every one of them.
     */
    private void loadImages() {
        this.background = DrawUtil.loadImage("/intro/backGround.png");
        this.brandLogo = DrawUtil.loadImage("/intro/brand.png");
        this.darkWord = DrawUtil.loadImage("/intro/darkword.png");
        this.sunWord = DrawUtil.loadImage("/intro/sunword.png");
        this.helpButton = DrawUtil.loadImage("/intro/6.png");
        this.soundIcons = DrawUtil.loadImage("/intro/7.png");
        this.menuBackground = DrawUtil.loadImage("/intro/backmenu.png");
    }

    /**
     * Dispatches on screenPhase first and then on the key code. On the menu, 5 or -5 selects, 6 or
     * -4 moves right and 4 or -3 moves left; on the other pages -7 returns to the menu at entry 0.
     */
    public final void keyPressed(final int keyCode) {
        switch (this.screenPhase) {
            case 0: {
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                    case -5: {
                        // Selection is ignored unless the menu is in its ready state 10.
                        if (this.menuState != 10) {
                            return;
                        }
                        // Entry 0 switches to scene 4, entry 1 does the same with paused set, 2
                        // opens the sound page, 3 the help text, and 4 exits through the owner.
                        switch (this.menuIndex) {
                            case 0: {
                                this.owner.switchScene(4);
                                return;
                            }
                            case 1: {
                                // Without a save store, entry 1 does nothing.
                                if (!RecordManager.storeExists(RecordManager.saveStoreName)) {
                                    return;
                                }
                                // Setting paused before switching is the only difference from
                                // entry 0.
                                GameState.paused = true;
                                this.owner.switchScene(4);
                                return;
                            }
                            case 2: {
                                this.screenPhase = 2;
                                return;
                            }
                            case 3: {
                                this.screenPhase = 3;
                                return;
                            }
                            case 4: {
                                this.owner.exit();
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        if (this.menuState != 10) {
                            return;
                        }
                        // Moving resets tick; the index wraps, so from 4 the next entry is 0, and
                        // from 0 the previous one is 4.
                        this.tick = 0;
                        ++this.menuIndex;
                        this.menuIndex = ((this.menuIndex > 4) ? 0 : this.menuIndex);
                        return;
                    }
                    case Canvas.KEY_NUM4:
                    case -3: {
                        if (this.menuState != 10) {
                            return;
                        }
                        this.tick = 0;
                        --this.menuIndex;
                        this.menuIndex = ((this.menuIndex < 0) ? 4 : this.menuIndex);
                        return;
                    }
                    case -6: {
                        // Restores the ready state 10 unless the menu is already ready or in state
                        // -1.
                        if (this.menuState != 10 && this.menuState != -1) {
                            this.menuState = 10;
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    // These keys are listed only to be ignored on the sound page.
                    case -6: {
                        return;
                    }
                    case -7: {
                        this.screenPhase = 0;
                        this.menuIndex = 0;
                        return;
                    }
                    case -5: {
                        // Toggles the setting and the player together: turning on builds a new
                        // player, and turning off stops, closes and drops the current one.
                        GameState.musicEnabled = !GameState.musicEnabled;
                        if (GameState.musicEnabled) {
                            (GameState.music = new MidiPlayer("/2.mid", 0, -1)).play();
                            return;
                        }
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 3: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case -6: {
                        return;
                    }
                    case -7: {
                        // Resetting scrollY makes the help text start again from the bottom the
                        // next time the page opens.
                        this.scrollY = ScreenMetrics.screenHeight;
                        this.screenPhase = 0;
                        this.menuIndex = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 4: {
                // Pages 0, 2 and 4 take -6 as the choice that tick settles and -7 as back; page 1
                // switches to scene 4 on -5, -6 or -7; page 3 ignores every key.
                switch (IntroScreen.subPhase) {
                    case 0: {
                        switch (keyCode) {
                            case -6: {
                                this.exitPending = true;
                                return;
                            }
                            case -7: {
                                this.screenPhase = 0;
                                this.menuIndex = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 1: {
                        switch (keyCode) {
                            case -5:
                            case -6:
                            case -7: {
                                this.owner.switchScene(4);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 2: {
                        switch (keyCode) {
                            case -6: {
                                this.exitPending = true;
                                return;
                            }
                            case -7: {
                                this.screenPhase = 0;
                                this.menuIndex = 0;
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                    case 3: {
                        return;
                    }
                    case 4: {
                        switch (keyCode) {
                            case -6: {
                                this.exitPending = true;
                                return;
                            }
                            case -7: {
                                this.screenPhase = 0;
                                // With no return here, control falls into the empty default and
                                // out through the breaks, with the same effect as the other pages.
                                this.menuIndex = 0;
                            }
                            default: {}
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void keyReleased(final int keyCode) {
    }

    public final void paint(final Graphics g) {
        // Resets the clip and fills black first, because earlier frames leave narrower clips set
        // on g.
        clearScreen(g);
        DrawUtil.drawImageAt(g, this.background, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setFont(DrawUtil.font);
        switch (this.screenPhase) {
            case 0: {
                switch (this.menuState) {
                    case 10: {
                        for (int i = 0; i < 5; ++i) {
                            if (this.menuIndex == i) {
                                // Entries sit 23 pixels apart from 58 left of centre, so entry 2's
                                // logo is at centerX - 12. The selected entry's logo and word are
                                // drawn 13 pixels lower than the others, using its frame from
                                // sunWord instead of darkWord.
                                DrawUtil.drawImageAt(g, this.brandLogo, ScreenMetrics.centerX - 58 + i * 23, -2 + (this.frameCount % 6 > 3 ? 2 : 0), 20, 67);
                                DrawUtil.drawSpriteHorizontal(g, this.sunWord, i, 16, 38, ScreenMetrics.centerX - 56 + i * 23, 23 + (this.frameCount % 6 > 3 ? 2 : 0));
                            }
                            else {
                                DrawUtil.drawImageAt(g, this.brandLogo, ScreenMetrics.centerX - 58 + i * 23, -15, 20, 67);
                                DrawUtil.drawSpriteHorizontal(g, this.darkWord, i, 16, 38, ScreenMetrics.centerX - 56 + i * 23, 10);
                            }
                        }
                    }
                }
            }
            // Phase 0 has no break, so it falls into here and returns, as does any phase other
            // than 2, 3 or 4.
            default: {
                return;
            }
            case 2: {
                // A full-screen black box covers the background drawn above.
                DrawUtil.drawBox(g, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, true);
                DrawUtil.drawImageAt(g, this.helpButton, ScreenMetrics.centerX - 48, 80, 45, 25);
                // soundIcons holds 21x24 frames: frame 0 shows music on, frame 1 off.
                if (GameState.musicEnabled) {
                    DrawUtil.drawSpriteHorizontal(g, this.soundIcons, 0, 21, 24, ScreenMetrics.centerX + 12, 80);
                }
                else {
                    DrawUtil.drawSpriteHorizontal(g, this.soundIcons, 1, 21, 24, ScreenMetrics.centerX + 12, 80);
                }
                // The image's corner sits at the screen's bottom-right. The clip holds it to that
                // rectangle.
                g.setClip(ScreenMetrics.screenWidth - this.menuBackground.getWidth(), ScreenMetrics.screenHeight - this.menuBackground.getHeight(), this.menuBackground.getWidth(), this.menuBackground.getHeight());
                g.drawImage(this.menuBackground, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 3: {
                DrawUtil.drawBox(g, 0, 0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, true);
                if (this.helpPage == 0) {
                    // The clip keeps a 20-pixel band at the top and bottom, so scrolling lines
                    // vanish before the title row and the bottom corner image.
                    g.setClip(0, 20, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 40);
                    for (int j = 0; j < this.textLines.size(); ++j) {
                        // Row j is drawn at scrollY + j * lineHeight, so the whole block moves
                        // with scrollY.
                        DrawUtil.drawOutlinedText(g, (String)this.textLines.elementAt(this.scrollStart + j), 0, -1, DrawUtil.font, 10, this.scrollY + j * DrawUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    // The clip starts one glyph's width left of centre and spans the title's
                    // width, matching the HCENTER anchor below.
                    g.setClip(ScreenMetrics.centerX - DrawUtil.font.stringWidth("助"), 2, DrawUtil.font.stringWidth("帮助"), DrawUtil.font.getHeight());
                    g.drawString("帮助", ScreenMetrics.centerX, 2, Graphics.TOP | Graphics.HCENTER);
                    // The same bottom-right clip as on the sound page, redone because the title
                    // clip replaced it.
                    g.setClip(ScreenMetrics.screenWidth - this.menuBackground.getWidth(), ScreenMetrics.screenHeight - this.menuBackground.getHeight(), this.menuBackground.getWidth(), this.menuBackground.getHeight());
                    g.drawImage(this.menuBackground, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            }
            case 4: {
                // The menu strip is drawn behind the prompts whatever menuState is.
                for (int k = 0; k < 5; ++k) {
                    if (this.menuIndex == k) {
                        DrawUtil.drawImageAt(g, this.brandLogo, ScreenMetrics.centerX - 58 + k * 23, -2 + (this.frameCount % 6 > 3 ? 2 : 0), 20, 67);
                        DrawUtil.drawSpriteHorizontal(g, this.sunWord, k, 16, 38, ScreenMetrics.centerX - 56 + k * 23, 23 + (this.frameCount % 6 > 3 ? 2 : 0));
                    }
                    else {
                        DrawUtil.drawImageAt(g, this.brandLogo, ScreenMetrics.centerX - 58 + k * 23, -15, 20, 67);
                        DrawUtil.drawSpriteHorizontal(g, this.darkWord, k, 16, 38, ScreenMetrics.centerX - 56 + k * 23, 10);
                    }
                }
                DrawUtil.drawMarker(g, 125, 80, 0, 13382655, 10027212);
                // Rows are bottom-anchored from centerY - 50 in 25-pixel steps: with centerY 160
                // they fall at 110, 135, 160 and 185, and the choices at 220.
                final int y = ScreenMetrics.centerY - 50;
                switch (IntroScreen.subPhase) {
                    case 0: {
                        DrawUtil.drawOutlinedText(g, this.labels[0], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[1], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[2], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 50, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[3], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 75, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    case 1: {
                        DrawUtil.drawOutlinedText(g, this.labels[4], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[0], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 60, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, "确认", 0, 16776960, DrawUtil.font, ScreenMetrics.centerX, y + 110, Graphics.BOTTOM | Graphics.HCENTER);
                        // Page 1 returns early, so only its confirm label is shown and the yes/no
                        // pair below is skipped; page 3 likewise shows only its one line.
                        return;
                    }
                    case 2: {
                        DrawUtil.drawOutlinedText(g, this.labels[5], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[6], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 60, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    case 3: {
                        DrawUtil.drawOutlinedText(g, this.labels[7], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        return;
                    }
                    case 4: {
                        // Shows score as the count done and checksum minus score as the count
                        // still needed.
                        DrawUtil.drawOutlinedText(g, this.labels[8] + GameState.score + "次!", -1, 0, DrawUtil.font, ScreenMetrics.centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[9] + (GameState.checksum - GameState.score) + "次!", -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 25, Graphics.BOTTOM | Graphics.HCENTER);
                        DrawUtil.drawOutlinedText(g, this.labels[10], -1, 0, DrawUtil.font, ScreenMetrics.centerX, y + 50, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                // The anchors pin the two choices to opposite screen edges.
                DrawUtil.drawOutlinedText(g, "是", 0, 16776960, DrawUtil.font, 20, y + 110, Graphics.BOTTOM | Graphics.LEFT);
                DrawUtil.drawOutlinedText(g, "否", 0, 16776960, DrawUtil.font, ScreenMetrics.screenWidth - 20, y + 110, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
        }
    }

    public final void tick() {
        // Both counters wrap past 1,000,000 so they stay positive.
        if (++this.frameCount > 1000000) {
            this.frameCount = 0;
        }
        if (++this.tick > 1000000) {
            this.tick = 0;
        }
        if (!this.sequenceDone && this.frameCount == 5) {
            this.frameCount = 0;
            this.sequenceDone = true;
            this.menuState = 0;
        }
        if (this.screenPhase == 3) {
            // Any int mod 1 is 0, so in phase 3 the text moves up 2 pixels on every tick.
            if (this.tick % 1 == 0) {
                this.scrollY -= 2;
            }
            if (this.scrollY == -200) {
                this.scrollY = ScreenMetrics.screenHeight;
            }
        }
        else if (this.screenPhase == 4 && this.exitPending) {
            // If GameClock.currentTime() differs from ScreenMetrics.startTime, or at most a second
            // has passed since now, subPhase becomes 2, showing labels 5 and 6. Otherwise hasSave
            // is set, but only when subPhase is 1. Either way exitPending is cleared.
            long start = 0L;
            final long now = System.currentTimeMillis();
            if (GameClock.currentTime() != ScreenMetrics.startTime || System.currentTimeMillis() - now <= 1000L) {
                IntroScreen.subPhase = 2;
            }
            else if (IntroScreen.subPhase == 1) {
                GameState.hasSave = true;
            }
            this.exitPending = false;
        }
    }

    /**
     * Runs only when a player exists; it sets musicTrack to 1, then stops, closes and drops the
     * shared player.
     */
    public final void hide() {
        if (GameState.music != null) {
            GameState.musicTrack = 1;
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
    }

    /**
     * Clears to black across the full screen and leaves the clip at full size for the next draws.
     */
    private static void clearScreen(final Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }
}
