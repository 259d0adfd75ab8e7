/*
 * Runs one battle as a Panel. enter() is called repeatedly and builds the battle over several
 * steps; tick() moves the enemies and applies their strikes; keyPressed() changes the target and
 * applies the hero's strikes; paint() draws the state. The arrays hp, enemyX, enemyY and wait are
 * indexed like enemies and are allocated together in enter(), so tick, keyPressed, paint and
 * release need enter to have passed its enemy step first. Winning sets result, which freezes input
 * and, after a short delay, hands control back through StageController; losing switches the canvas
 * scene instead.
 */
package ui.game;

import control.GameCanvas;
import control.GameState;
import elements.Enemy;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;
import tools.SpriteDraw;
import ui.Panel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle. Enemies come from the top toward the hero, who stands at the bottom centre; the
 * player picks a target with left/right and strikes it with fire.
 */
public final class MapScene extends Panel {

    public Enemy[] enemies = null;

    // hit points and position (frame's bottom centre) of each enemy, and ticks until it strikes
    // again once it has reached the hero
    public int[] hp = null;
    public int[] enemyX = null;
    public int[] enemyY = null;
    public int[] wait = null;

    /**
     * Index into enemies of the selected enemy; it moves only to a living one, except when none
     * are left.
     */
    public int target = 0;

    private int heroX = 0;
    private int heroY = 0;

    /**
     * Digit strip that DrawUtil.drawNumber uses for the hero's hit points.
     */
    private Image numberImage = null;

    /**
     * Null while fighting. Once it is set, keys are ignored, tick counts resultTicks instead of
     * moving enemies, and paint shows the text at the centre.
     */
    public String result = null;

    private int resultTicks = 0;

    /**
     * Advanced every tick and taken modulo each enemy's frameCount to animate it.
     */
    private int frame = 0;

    public MapScene(StageController game, GameCanvas canvas) {
        this.owner = canvas;
    }

    /**
     * Returns false until the music step returns true. Each call does one step and then advances
     * loadStep, so a value outside 1 to 3 simply moves on to the next step.
     */
    public final boolean enter() {
        switch (loadStep) {
            case 1:
                numberImage = DrawUtil.loadImage("/ui/game/number.png");
                break;

            case 2:
                int kind = GameState.enemyKind > 0 ? GameState.enemyKind : DrawUtil.randomInt(1, 13);
                int count = GameState.enemyCount > 0 ? GameState.enemyCount : DrawUtil.randomInt(1, 3);
                // Clearing both here means a later battle with nothing set up draws its kind and
                // count again, while values set before this step, for example by a dialog command,
                // are used once.
                GameState.enemyKind = GameState.enemyCount = 0;
                enemies = new Enemy[count];
                hp = new int[count];
                enemyX = new int[count];
                enemyY = new int[count];
                wait = new int[count];
                heroX = ScreenMetrics.centerX;
                heroY = ScreenMetrics.screenHeight - 40;
                for (int i = 0; i < count; i++) {
                    // Spawn cells are columns of a quarter screen wide and rows 50 pixels high.
                    enemies[i] = new Enemy(kind, GameState.player.level, i % 3 + 1, i / 3 + 1);
                    hp[i] = enemies[i].maxHp;
                    // On a 240-pixel-wide screen, spawnX 2 gives x 120, and spawnY 1 gives y 80.
                    enemyX[i] = enemies[i].spawnX * ScreenMetrics.screenWidth / 4;
                    enemyY[i] = enemies[i].spawnY * 50 + 30;
                }
                target = 0;
                break;

            case 3:
                // Any track still playing is stopped and closed before the battle music replaces
                // it; with music off, the old track is left alone.
                if (GameState.musicEnabled) {
                    if (GameState.music != null) {
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                    }
                    GameState.music = new MidiPlayer("/1.mid", 0, -1);
                    GameState.music.play();
                }
                return true;

            default:
                break;
        }
        loadStep++;
        return false;
    }

    /**
     * Hero damage: the enemy's level twice plus ten for each step of its level gap, less the
     * hero's defence, at least 1.
     */
    private static int enemyDamage(Enemy enemy, int defence) {
        // Level 5, gap 1 and defence 12 give 10 + 10 - 12 = 8; with defence 30 the result is -2,
        // which is raised to 1.
        int damage = enemy.level * 2 + enemy.levelGap * 10 - defence;
        return damage < 1 ? 1 : damage;
    }

    /**
     * Enemy damage: the hero's attack less ten for each step of the enemy's level gap, at least 1.
     */
    private static int heroDamage(int attack, Enemy enemy) {
        // Attack 30 against gap 2 gives 10; attack 0 gives the minimum of 1.
        int damage = attack - enemy.levelGap * 10;
        return damage < 1 ? 1 : damage;
    }

    public final void tick() {
        frame++;
        if (result != null) {
            // Once more than 20 ticks have passed, the walking countdown to the next battle is
            // reset. battleOrigin 1 chooses stage 8 over stage 2, and battleOrigin is then
            // cleared.
            if (++resultTicks > 20) {
                GameState.player.countdown = DrawUtil.randomInt(20, 40);
                StageController.setStage(GameState.battleOrigin == 1 ? 8 : 2);
                GameState.battleOrigin = 0;
            }
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (hp[i] <= 0) {
                continue;
            }
            // Each axis closes by at most speed per tick and snaps onto the hero when nearer: with
            // speed 4, dx 25 moves 4 and dx 3 moves 3. An enemy strikes only once it is within 10
            // pixels on both axes.
            int dx = heroX - enemyX[i];
            int dy = heroY - enemyY[i];
            if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                int speed = enemies[i].speed;
                enemyX[i] += dx > speed ? speed : (dx < -speed ? -speed : dx);
                enemyY[i] += dy > speed ? speed : (dy < -speed ? -speed : dy);
            } else if (--wait[i] <= 0) {
                wait[i] = enemies[i].cooldown;
                GameState.player.hp -= enemyDamage(enemies[i], GameState.player.defence);
                if (GameState.player.hp <= 0) {
                    GameState.player.hp = 0;
                    // Returning here means the remaining enemies do not act on this tick.
                    owner.switchScene(7);
                    return;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (result != null) {
            return;
        }
        switch (keyCode) {
            case -3:
            case Canvas.KEY_NUM4:
                // A step of length minus one is one place back, modulo the length. With three
                // enemies and target 0, the search tries 2, then 1, then 0.
                nextTarget(enemies.length - 1);
                return;

            case -4:
            case Canvas.KEY_NUM6:
                nextTarget(1);
                return;

            case -5:
            case Canvas.KEY_NUM5:
                hp[target] -= heroDamage(GameState.player.attack, enemies[target]);
                // A kill moves the target forward, and if nothing else lives, nextTarget ends the
                // battle.
                if (hp[target] <= 0) {
                    hp[target] = 0;
                    nextTarget(1);
                }
                return;

            default:
                return;
        }
    }

    // Moves the target by step places among the living enemies; with none left the battle is won.
    private void nextTarget(int step) {
        // n runs up to the length, so the current target itself is checked last; finishing the
        // loop without a living enemy means all are down.
        for (int n = 1; n <= enemies.length; n++) {
            int i = (target + step * n) % enemies.length;
            if (hp[i] > 0) {
                target = i;
                return;
            }
        }
        int exp = 0;
        int gold = 0;
        // Rewards count every enemy: two experience and one gold per level, so levels 3 and 5 give
        // 16 experience and 8 gold.
        for (int i = 0; i < enemies.length; i++) {
            exp += enemies[i].level * 2;
            gold += enemies[i].level;
        }
        GameState.player.applyEffect(0, exp, 0);
        GameState.player.applyEffect(1, gold, 1);
        result = "\u83b7\u5f97\u7ecf\u9a8cx" + exp + " \u91d1\u94b1x" + gold;
        resultTicks = 0;
    }

    public final void keyReleased(int keyCode) {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        for (int i = 0; i < enemies.length; i++) {
            if (hp[i] > 0) {
                // Each enemy is drawn centred on its stored x and y, with the animation frame
                // chosen from frame.
                SpriteDraw.drawFrameCentered(g, enemies[i].image, frame % enemies[i].frameCount, enemies[i].width, enemies[i].height, enemyX[i], enemyY[i]);
            }
        }
        // The target's name and hit points show only while it lives.
        if (hp[target] > 0) {
            DrawUtil.drawOutlinedText(g, enemies[target].name + " " + hp[target], 0, 0xFFFFFF, DrawUtil.font, ScreenMetrics.centerX, 2, Graphics.TOP | Graphics.HCENTER);
        }
        DrawUtil.drawNumber(g, numberImage, 5, 7, ScreenMetrics.centerX, ScreenMetrics.screenHeight - 4, GameState.player.hp);
        if (result != null) {
            g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            DrawUtil.drawOutlinedText(g, result, 0, 0xFFFF00, DrawUtil.font, ScreenMetrics.centerX, ScreenMetrics.centerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Stops and drops the battle music and the images; the arrays are kept.
     */
    public final void release() {
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        numberImage = null;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].image = null;
        }
    }

    public final void hide() {
    }
}
