/*
 * Builds one monster's stats from a kind number and the hero's level; the constructor is the
 * class's only behaviour, and its public fields are left for other code to read. Each of the
 * thirteen cases loads a sprite sheet and fixes name, level, frame count, speed, cooldown and tile
 * size. Each case also adds a random 0 to 100 to a base hit-point value and copies the spawn grid
 * position. Every case derives levelGap the same way and clamps it to 0..100. A kind outside 1 to
 * 13 matches no case and leaves every field at its default, including a null image.
 */
package elements;

import java.util.Random;

import javax.microedition.lcdui.Image;

import tools.DrawUtil;

/**
 * 储存怪物信息
 */
public final class Enemy
{
	/**
	 * Created fresh in the constructor and used there for the hit-point roll; it stays on the
	 * object afterwards.
	 */
	public Random random = null;
	/** 敌人名字 */
	public String name = null;
	/** 敌人图片 */
	public Image image = null;
	/** 敌人等级 */
	public int level = 0;
	/** 血量 */
	public int maxHp = 0;
	/**
	 * Set per kind, from 45 (kinds 1 and 6) up to 300 (kind 12); nothing in this class reads it.
	 */
	public int cooldown = 0;
	/** 等级差系数：(等级 - 英雄等级) / 5，限制在0到100 */
	public int levelGap = 0;
	/** 动画帧数 */
	public int frameCount = 0;
	/** 移动速度 */
	public int speed = 0;
	/** 刷新坐标 */
	public int spawnX = 0, spawnY = 0;
	/** 怪物显示的tile图片的宽高 */
	public int width = 0, height = 0;
	
	/**
	 * kind selects the case below; heroLevel only feeds levelGap; spawnGridX and spawnGridY are
	 * stored unchanged in spawnX and spawnY.
	 */
	public Enemy(int kind, int heroLevel, int spawnGridX, int spawnGridY)
	{
		random = new Random();
		// 名称、等级、血量、等级差系数、动画帧数、移动速度、宽高、刷新坐标
		switch (kind)
		{
			case 1:
				image = DrawUtil.loadImage("/enemy/1.png");
				name = "赛潘安";
				level = 22;
				// nextInt() % 101 lies in -100..100, so the absolute value adds 0..100 to the
				// base: a roll of -37 gives 1750 + 37 = 1787.
				maxHp = 1750 + Math.abs(random.nextInt() % 101);
				// Integer division truncates toward zero: hero level 10 gives (22 - 10) / 5 = 2,
				// while hero level 30 gives -8 / 5 = -1, which the clamp below raises to 0.
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 2;
				cooldown = 45;
				width = 48;
				height = 48;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				// Keeps levelGap in 0..100, so a hero well above the monster's level yields 0
				// rather than a negative gap.
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 2:
				image = DrawUtil.loadImage("/enemy/2.png");
				name = "树精";
				level = 21;
				maxHp = 250 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 3;
				speed = 2;
				cooldown = 60;
				width = 40;
				height = 40;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 3:
				image = DrawUtil.loadImage("/enemy/3.png");
				name = "桃木精";
				level = 22;
				maxHp = 4750 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 2;
				cooldown = 83;
				width = 40;
				height = 40;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 4:
				image = DrawUtil.loadImage("/enemy/4.png");
				name = "高级僵尸";
				level = 23;
				maxHp = 3950 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 2;
				width = 40;
				height = 40;
				cooldown = 120;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 5:
				image = DrawUtil.loadImage("/enemy/5.png");
				name = "僵尸";
				level = 24;
				maxHp = 550 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 1;
				cooldown = 55;
				width = 50;
				height = 50;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 6:
				image = DrawUtil.loadImage("/enemy/6.png");
				name = "骷髅";
				level = 25;
				maxHp = 650 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 5;
				speed = 2;
				cooldown = 45;
				width = 70;
				height = 56;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 7:
				image = DrawUtil.loadImage("/enemy/7.png");
				name = "外国僵尸";
				level = 26;
				maxHp = 6950 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 3;
				cooldown = 100;
				width = 60;
				height = 60;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 8:
				image = DrawUtil.loadImage("/enemy/8.png");
				name = "蝙蝠";
				level = 27;
				maxHp = 850 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 3;
				speed = 2;
				cooldown = 95;
				width = 32;
				height = 32;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 9:
				image = DrawUtil.loadImage("/enemy/9.png");
				name = "木乃伊";
				level = 28;
				maxHp = 950 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 2;
				cooldown = 97;
				width = 50;
				height = 50;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 10:
				image = DrawUtil.loadImage("/enemy/10.png");
				name = "幽灵";
				level = 29;
				maxHp = 1050 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 1;
				cooldown = 99;
				width = 40;
				height = 47;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 11:
				// Kind 11 reuses the sheet, five-frame count and 70x56 tile size of kind 6.
				image = DrawUtil.loadImage("/enemy/6.png");
				name = "剑盾";
				level = 30;
				maxHp = 1150 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 5;
				speed = 2;
				cooldown = 102;
				width = 70;
				height = 56;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 12:
				// Kind 12 reuses the sheet and 60x60 tile size of kind 7.
				image = DrawUtil.loadImage("/enemy/7.png");
				name = "吸血伯爵";
				level = 31;
				maxHp = 9950 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				speed = 3;
				cooldown = 300;
				width = 60;
				height = 60;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
			case 13:
				image = DrawUtil.loadImage("/enemy/11.png");
				name = "千年僵尸";
				level = 23;
				maxHp = 4950 + Math.abs(random.nextInt() % 101);
				levelGap = (level - heroLevel) / 5;
				frameCount = 4;
				// The only kind with speed 0; its level 23 also breaks the steadily rising levels
				// of kinds 4 to 12.
				speed = 0;
				cooldown = 100;
				width = 60;
				height = 60;
				spawnX = spawnGridX;
				spawnY = spawnGridY; 
				if (levelGap < 0)	levelGap = 0;
				else if (levelGap > 100) levelGap = 100;
				break;
		}
	}
}
