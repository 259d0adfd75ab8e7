/*
 * Plays a scripted cutscene over a tile map, one script command at a time. Loading is done in
 * steps by enter (images, then an off-screen map buffer, then initScene, which reads the cartoon
 * script and the map), or all at once by loadScene when the scene is shown again. Each frame, tick
 * asks runScript for the next command when needNextCommand is set. runScript turns the command
 * into state flags, and the helper for that flag works on it each tick until it is done and sets
 * needNextCommand again. paint draws the map buffer, the sprites, the speaker arrow, one overlay
 * and the blackout, in that order. When the script runs out, control passes to another scene or
 * stage.
 */
package ui.game;

import control.GameCanvas;
import control.GameState;
import elements.CartoonLoader;
import elements.Sprite;
import elements.TileMap;
import tools.DrawUtil;
import tools.MidiPlayer;
import tools.ScreenMetrics;
import ui.Panel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene extends Panel
{
    public GameCanvas 		sceneManager = null; // 主类
    public StageController gameUi = null; // 游戏界面
    public TileMap 	    map = null;   		// 地图引用
	private CartoonLoader 	cartoon = null;   	// 卡通加载器
    public Vector           textLines = null;   // 换行后的文本
    public String           text = null;        // 当前要显示的文本
    public int              scrollIndex = 0;    // 文本滚动索引
    public int              textY = 0;          // 文本输出的y坐标
    public int              lineHeight = 0;    // 文本行高

    public Image 			bubbleImage = null;   	// 对话框边框
    public Image            arrowImage = null;  // 说话人指示图标

    /**
     * Starts at -1 because tick adds one before calling runScript, so the first command read is
     * entry 0.
     */
    public int              scriptIndex = -1;   // 当前脚本命令索引
    /**
     * Starts true so that the very first tick fetches a command. The state helpers set it again
     * whenever the command they are running has finished.
     */
    public boolean          needNextCommand = true; // 需要跳至下一条指令
    public boolean          showingText = false;    // 正在显示文本
    public boolean          spriteMoving = false;   // 正在执行走动指令
    /**
     * Reset to 0 by runScript for every command it starts. The timing in scrollText, in the item
     * popups and in the arrow bobbing is counted from that reset.
     */
    public int              frameCounter = 0;       // 当前指令开始后的帧数

    /**
     * Centring offsets for maps smaller than the screen. They are only assigned when the map fits
     * the screen, so otherwise they keep their earlier value (0 at start).
     */
    private int 			offsetX = 0;   		// 地图偏移的像素值
    private int 			offsetY = 0;   		// 地图偏移的像素值

    public Sprite           currentSprite = null; // 当前绘制的人物
    public String           moveDirection = null; // 移动指令中的移动方向
    public String           moveSpriteName = null;// 移动指令中移动的人物
    public int              moveSteps = 0;        // 移动指令中移动的步数
    /**
     * Counts the calls made to walkSprite for the current walk command. It goes back to 0 when the
     * walk ends.
     */
    public int              moveCount = 0;        // 移动了的帧数

    public String           speakerName = null;   // 语句的说话人
    public boolean          hasSpeaker = false;   // 语句含有说话人
    public String           cameraDirection = null;// 视角移动指令中的移动方向
    public int              cameraSteps = 0;      // 视角移动指令中的移动步数
    public int              cameraCount = 0;      // 视角移动的帧数
    public boolean          cameraPanning = false;// 正在平移视角

    public boolean          placeManPending = false; // 正在尝试放置人物
    public boolean          cameraFollowing = false; // 正在执行视野跟随指令
    public int              targetX = 0;             // 视角跟随的最终位置
    public int              targetY = 0;             // 视角跟随的最终位置

    public int              waitFrames = 0;       // 暂停指令的维持帧数
    public int              shakeCount = 0;       // 剩余的震动帧数

    public boolean          shaking = false;      // 正在震动屏幕
    public int              shakeAmount = 0;      // 当前震动的像素数
    public boolean          animPending = false;  // 正在添加播放动画的人物
    public boolean          waiting = false;      // 正在暂停
    public boolean          clearAnimPending = false; // 正在清除动画
    public String           animSprite = null;    // 动画播放人物

    public int              animFrame = 0;        // 正在播放的动画帧

    /**
     * Set while runScript has found a lone "&" entry, so the command after it starts in the same
     * tick.
     */
    public boolean          chainedCommand = false;// 后续指令与当前指令一起执行
    public boolean          showGain = false;     // 正在显示获得物品
    public boolean          showLoss = false;     //正在显示失去物品
    public int              itemId = 0;           // 失去物品ID
    public int              itemCount = 0;        // 失去的物品数目
    public String           lossItemName = null;  // 消失的物品名
    public int              gainId = 0;           // 得到物品ID

    public int              gainCount = 0;        // 得到物品数目
    public String           gainItemName = null;  // 得到物品名

    public boolean          startBlackout = false;// 开始屏幕黑屏指令
    public boolean          endBlackout = false;  // 结束屏幕黑屏指令
    public boolean          blackout = false;     // 正在显示黑屏
    /**
     * Written by command 12 and read by loadScene as the viewport origin when the scene is
     * rebuilt.
     */
    public int              sceneX = 0;  			// 场景换时，play场景落脚点X坐标
    public int              sceneY = 0;  			// 场景换时，play场景落脚点Y坐标

    public Graphics         bufferGraphics = null; // 缓冲图像的绘图区域
    /**
     * The buffer is 32 pixels larger than the screen in each dimension, that is one 16-pixel tile
     * of margin on every side. This is why paint offsets its drawing by -16.
     */
    public Image            bufferImage = null;    // 地图成像缓冲
    public boolean          placeSpritePending = false; //正在放置人物到特定位置
    
    /**
     * Hold the results of the last vertical and horizontal map.scroll made by followCamera. They
     * keep their values between ticks and between follow commands, and followCamera reads them to
     * decide when to stop.
     */
    public boolean cameraYMoved = false;
    public boolean cameraXMoved = false;

    /**
     * Only stores the references. All images, the map and the script are created later by enter or
     * loadScene.
     */
    public StoryScene(StageController gameUi, GameCanvas gameCanvas){
        this.gameUi = gameUi;
        this.sceneManager = gameCanvas;
    }

	/**
	 * 初始化动画
	 */
	final public boolean enter() {
		// Each call does one loading step and then advances loadStep, so loading is spread over
		// several frames. The method returns true only once step 6 has started the music.
		switch(loadStep){
			case 3:
				bubbleImage = DrawUtil.loadImage("/cartoon/paopao.png");
				arrowImage = DrawUtil.loadImage("/cartoon/arrowhead.png");
				break;
			case 4:
				// Step 4 must run before step 5, because initScene draws the map layers into
				// bufferGraphics.
				bufferImage = Image.createImage(ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
		    bufferGraphics = bufferImage.getGraphics();
		    // Fills the new buffer with black over its whole area, so any cell the map does not
		    // cover stays black.
		    bufferGraphics.setColor(0);
		    bufferGraphics.setClip(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
		    bufferGraphics.fillRect(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
				break;
			case 5:
				initScene(bufferGraphics);
				break;
			case 6:
				// Any track that is already playing is stopped and closed before the scene music
				// starts, so only one player stays open.
				if(GameState.musicEnabled){
	        if(GameState.music != null){
	          GameState.music.stop();
	          GameState.music.close();
	          GameState.music = null;
	        }
	        GameState.music = new MidiPlayer("/0.mid", 0, -1);
	        GameState.music.play();
	      }
	      return true;
		}
		loadStep++;
		return false;
	}

    /**
     * 初始化动画
     */
    final public boolean loadScene(){

          // Rebuilds the scene when it is shown again, for example after the battle started by
          // command 12. It reuses the cartoon already loaded by initScene, reloads any released
          // images, creates a new map and buffer, and opens the viewport at sceneX/sceneY.
          if(bubbleImage == null){
              bubbleImage = DrawUtil.loadImage("/cartoon/paopao.png");
          }
          if(arrowImage == null){
              arrowImage = DrawUtil.loadImage("/cartoon/arrowhead.png");
          }

          map = new TileMap(ScreenMetrics.screenWidth / 16 + 2, ScreenMetrics.screenHeight / 16 + 2); // map

          //加载地图

          try {

              // The map file is chosen by GameState.saveVersion, the same way initScene chooses
              // it.
              map.load("/script/map" + GameState.saveVersion+ ".bin");

              // 加载卡通人物图像
              Image image = null;
              String[] spriteName = this.cartoon.npcNames;
              // Sprites are stored under the decimal string keys "1", "2" and so on. Sprite i gets
              // the image named by npcNames[i - 1].
              for(int i = 1; i < cartoon.npcs.size(); i++){
                  Sprite temp = (Sprite)cartoon.npcs.get(Integer.toString(i));
                  image = DrawUtil.loadImage("/game/" + spriteName[i - 1]);
                  temp.image = image;
              }

          }catch (Exception e) {
              e.printStackTrace();
          }
          map.setViewportOrigin(sceneX, sceneY);
          bufferImage = null;
          bufferGraphics = null;

          bufferImage = Image.createImage(ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
          bufferGraphics = bufferImage.getGraphics();
          bufferGraphics.setColor(0);
          bufferGraphics.setClip(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);
          bufferGraphics.fillRect(0, 0, ScreenMetrics.screenWidth + 32, ScreenMetrics.screenHeight + 32);

          // 只有当地图小于屏幕的时候绘制才会有偏移

          if ((map.triggerMap[0].length-2) * 16 <= ScreenMetrics.screenWidth) {

              offsetX = ScreenMetrics.screenWidth - (map.triggerMap[0].length-2) * 16 >> 1;

          }

          if ((map.triggerMap.length-2) * 16 <= ScreenMetrics.screenHeight) {

              offsetY = ScreenMetrics.screenHeight - (map.triggerMap.length-2) * 16 >> 1;

          }

          // Draws the map into the buffer once. After this, the buffer is only changed through
          // map.scroll.
          map.drawLayers(bufferGraphics);

          if(GameState.musicEnabled){
            if(GameState.music != null){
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
     * 显示换行后的文本
     *
     * @param content
     */
    private void showText(String content){
        // Replaces any previous wrapped text and wraps the new content to the screen width minus
        // 20 pixels. The first line is placed at screenHeight - 57, which is the top of the dialog
        // clip in drawDialog.
        this.text = content;
        if (textLines != null) {
            textLines.removeAllElements();
            textLines = null;
        }
        this.scrollIndex = 0;
        this.textLines = new Vector();
        this.textY = ScreenMetrics.screenHeight - 57;
        this.lineHeight = DrawUtil.font.getHeight();
        DrawUtil.wrapText(this.textLines, text, ScreenMetrics.screenWidth-20);
        // Resetting the counter makes scrollText wait another 20 frames before the first scroll.
        frameCounter = 0;
        showingText = true;
    }

    /**
     * 初始化场景，加载卡通脚本与地图
     * @param graphics 绘图区域
     */
	private void initScene(Graphics graphics) {
          // Creates the map and the cartoon loader. The cartoon file is chosen by GameState.coins
          // and the map file by GameState.saveVersion. A load exception is printed and then
          // ignored.
          map      = new TileMap(ScreenMetrics.screenWidth / 16 + 2, ScreenMetrics.screenHeight / 16 + 2);
          cartoon  = new CartoonLoader();
          try {
              // Load cartoon stuff
              cartoon.loadCartoon("/cartoon/cartoon" + GameState.coins + ".bin");
              // Load the map file
              map.load("/script/map" + GameState.saveVersion + ".bin");
          }catch (Exception e) {
              e.printStackTrace();
          }
          // The script's initPair gives the first viewport origin. loadScene uses sceneX/sceneY
          // for the same purpose.
          map.setViewportOrigin(this.cartoon.initPair[0], this.cartoon.initPair[1]);

          // 只有当地图小于屏幕的时候绘制才会有偏移
          if ((map.triggerMap[0].length-2) * 16 <= ScreenMetrics.screenWidth) {

              offsetX = ScreenMetrics.screenWidth - (map.triggerMap[0].length-2) * 16 >> 1;

          }

          if ((map.triggerMap.length-2) * 16 <= ScreenMetrics.screenHeight) {

              offsetY = ScreenMetrics.screenHeight - (map.triggerMap.length-2) * 16 >> 1;

          }
          // Draws the map layers into the graphics passed in, which enter gives as the off-screen
          // buffer.
          map.drawLayers(graphics);
    }

	/**
	 * 绘图方法
	 */
	public final void paint(Graphics g) {
	  // Clears the whole screen to black first, so the area outside a centred small map stays
	  // black.
	  g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	  g.setColor(0);
	  g.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	  // The shake translation is applied before every other translation, so the whole frame moves
	  // with it.
	  if(shaking){
	      shakeScreen(g);
	  }
	  // Translations then pile up: first the centring offset, then the negative pixel scroll of
	  // the map. They are undone in reverse order further down.
	  g.translate(offsetX, offsetY);
	  g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	  g.translate( -this.map.offsetX, -this.map.offsetY);



	  // The buffer is drawn four times. The copies are shifted by wrapX/wrapY tiles and by
	  // viewCols/viewRows, so that the parts of the buffer on either side of column wrapX and row
	  // wrapY land next to each other on screen.
	  g.drawImage(bufferImage,
	   // 减去16是因为地图缓冲比可视区域大
	              -16 - this.map.wrapX * 16,
	              -16 - this.map.wrapY * 16,
	              0);

	  g.drawImage(bufferImage,
	              // 减去16是因为地图缓冲比可视区域大
	              -16 + (this.map.viewCols - this.map.wrapX) * 16,
	              -16 - this.map.wrapY * 16,
	              0);

	  g.drawImage(bufferImage,
	              // 减去16是因为地图缓冲比可视区域大
	              -16 - this.map.wrapX * 16,
	              -16 + (this.map.viewRows - this.map.wrapY) * 16,
	              0);

	  g.drawImage(bufferImage,
	              // 减去16是因为地图缓冲比可视区域大
	              -16 + (this.map.viewCols - this.map.wrapX) * 16,
	              -16 + (this.map.viewRows - this.map.wrapY) * 16,
	              0);

	  // Undoes only the map scroll translation. The centring offset stays in effect while sprites
	  // are drawn.
	  g.translate(this.map.offsetX, this.map.offsetY);

	  // 先绘制做了好遮挡

	  drawSprites(g);


	  // When coins is not 2, everything from y = 208 down is painted black after the sprites are
	  // drawn.
	  if(GameState.coins != 2){
	      // 清除不可见区域
	      g.setColor(0);
	      g.setClip(0, 208,
	                ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 208);
	      g.fillRect(0, 208,
	                 ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 208);
	  }


	  map.drawPassMap(g);

	  //绘制箭头
	  int row = 0,col = 0;
	  // Moves the origin to map pixel coordinates, the same way drawSprites does, so the arrow
	  // lines up with the sprite positions.
	  g.translate( -this.map.offsetX - this.map.startCol * 16,
	              -this.map.offsetY - this.map.startRow * 16);



	  for(int i = 1; i <= cartoon.npcs.size(); i++){
	      currentSprite = (Sprite)cartoon.npcs.get(Integer.toString(i));

	      row = currentSprite.x - 16;
	      col = currentSprite.y - 32;
	      if(hasSpeaker){
	          if(speakerName.equals(currentSprite.name)){
	              // The arrow bobs up and down: odd frames draw it at col - 10 and even frames at
	              // col - 14, a 4-pixel swing each frame.
	              int arrowY = frameCounter % 2 > 0 ? -2 : 2;
	              DrawUtil.drawImageAt(g, arrowImage, row + 8, col - 12 - arrowY, 14, 14);
	          }
	      }
	  }
	  g.translate( this.map.offsetX + this.map.startCol * 16,
	                this.map.offsetY + this.map.startRow * 16);

	  // Removes the centring offset so that the dialog and the popups use screen coordinates.
	  g.translate( -this.offsetX,  -this.offsetY);

	  // Only one overlay is drawn per frame: text comes first, then the loss popup, then the gain
	  // popup.
	  if(showingText){
	      drawDialog(g);
	  }else if(showLoss){
	      drawLossPopup(g);
	  }else if(showGain){
	      drawGainPopup(g);
	  }

	  // Drawn last, so the blackout also hides the dialog and the popups.
	  if(blackout){
	      g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	      g.setColor(0);
	      g.fillRect(0,0,ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
	  }

	}

	/**
	 * 绘制卡通人物 Sprite
	 * @param graphics
	 */
	private void drawSprites(Graphics graphics){
      graphics.translate(0 - map.offsetX - map.startCol * 16, 0 - map.offsetY - map.startRow * 16);//将坐标系原点移到地图的坐标原点

	    int xOffset = 0, yOffset = 0, x = 0, y = 0;

	    for(int i = 1; i <= cartoon.npcs.size(); i++){

	        currentSprite = (Sprite)cartoon.npcs.get(Integer.toString(i));

	        // Each sprite is drawn with its top-left corner 16 pixels left of and 32 pixels above
	        // its x/y.
	        x = currentSprite.x - 16;
	        y = currentSprite.y - 32;

	        // The sprite sheet has one row per facing, given by frameIndex[0], and one column per
	        // walk frame, given by frameIndex[1]. The image is shifted left and up by the size of
	        // that cell.
	        xOffset = (currentSprite.frameIndex[1] * currentSprite.frameWidth);//当前帧的水平偏移
	        yOffset = (currentSprite.frameIndex[0] * currentSprite.frameHeight);//当前帧的垂直偏移

	        // The sprite named by command 13 shows row animFrame - 1, and its column cycles with
	        // the frame counter. For example, with 4 columns and frameCounter 6 it shows column 2.
	        if(currentSprite.name.equals(animSprite)){

	            // Clipping to one frame cell means only that cell of the sheet is visible.
	            graphics.setClip(x,
	                             y,
	                             currentSprite.frameWidth,
	                             currentSprite.frameHeight);

	            graphics.drawImage(currentSprite.image,
	                               x - ((frameCounter % currentSprite.frameCounts[1]) * currentSprite.frameWidth),
	                               y - (animFrame - 1) *  currentSprite.frameHeight,
	                               Graphics.TOP | Graphics.LEFT);

	        }
	        else{
	            graphics.setClip(x,
	                             y,
	                             currentSprite.frameWidth,
	                             currentSprite.frameHeight);

	             /*绘制图片*/
	             graphics.drawImage(currentSprite.image,
	                               x - xOffset, y - yOffset,
	                               Graphics.TOP | Graphics.LEFT);
	        }

	    }

	    graphics.translate( map.offsetX + map.startCol * 16,  map.offsetY + map.startRow * 16); //恢复坐标系
	}

	/**
	 * 逻辑方法
	 */
	public final void tick() {
	  // 检查暂停帧数
	  if(waiting){

	      // The count is lowered before it is checked. For "9#3" the wait takes 4 ticks (2, 1, 0,
	      // -1), and the next command is fetched on the tick after that.
	      if(--waitFrames < 0){// 等待时间过了

	          needNextCommand = true; // 开始下一条指令
	          waiting = false;
	          waitFrames = 0;
	      }

	  }else{

	      // needNextCommand is cleared after runScript returns. Flags set inside runScript are
	      // then handled further down in this same tick.
	      if(needNextCommand){
	          scriptIndex++;
	          runScript();
	          needNextCommand = false;
	      }

	      // Text stays on screen for 21 ticks after it is shown or scrolled before scrollText
	      // moves it on.
	      if(showingText)
	          if(frameCounter > 20)
	              scrollText();

	      if(spriteMoving)
	          walkSprite(moveSpriteName, moveDirection, moveSteps);

	      // Panning is checked first, so a follow command waits while a pan from the same chain is
	      // still running.
	      if(cameraPanning){
	          panCamera(cameraDirection, cameraSteps);
	      }else if(cameraFollowing){
	          followCamera();
	      }

	      // These commands (16, 13, 14, 10, 11, 18) finish in the tick they start in and ask for
	      // the next command on the following tick.
	      if(placeManPending){
	          placeManPending = false;
	          needNextCommand = true;
	      }

	      if(animPending){
	          animPending = false;
	          needNextCommand = true;
	      }else if(clearAnimPending){
	          animSprite = null;
	          clearAnimPending = false;
	          needNextCommand = true;
	      }

	      if(startBlackout){
	          blackout = true;
	          startBlackout = false;
	          needNextCommand = true;
	      }

	      if(endBlackout){
	          blackout = false;
	          endBlackout = false;
	          needNextCommand = true;
	      }

	      if(placeSpritePending){
	          placeSpritePending = false;
	          needNextCommand = true;
	      }

	      // frameCounter is 0 only on the tick runScript starts the command, so the item is taken
	      // away once. The popup closes at frame 15.
	      if(showLoss){
	          if(frameCounter < 1){
	              // Ids are grouped by range: 1 is gold, 2 up to itemStart - 1 is gear, above
	              // gearEnd and below questItemStart are items, and questItemStart or more are
	              // quest items. Gear and item names are both looked up at id - gearStart.
	              if(itemId == 1){//金钱
	                  GameState.player.gold -= itemCount;
	                  lossItemName = "金钱";
	              }else if(itemId > 1 && itemId < GameState.player.itemStart){//其他materials
	                  GameState.player.removeGear(itemId, itemCount);
	                  lossItemName = gameUi.propertyData.labels[itemId - GameState.player.gearStart];
	              }else if(itemId > GameState.player.gearEnd && itemId < GameState.player.questItemStart){//消耗品
	                  GameState.player.removeItem(itemId, itemCount);
	                  lossItemName = gameUi.propertyData.labels[itemId - GameState.player.gearStart];
	              }else if(itemId >= GameState.player.questItemStart){//武器
	                  GameState.player.removeQuestItem(itemId, itemCount);
	                  lossItemName = gameUi.propertyData.questItemNames[itemId - GameState.player.questItemStart];
	              }
	          }else if(frameCounter == 15){
	              this.itemId = 0;
	              this.lossItemName = null;
	              this.itemCount = 0;
	              showLoss = false;
	              needNextCommand = true;
	          }
	      }else if(showGain){
	          // A null gainItemName marks that the gain has not been applied yet. Setting the name
	          // therefore makes sure the gain is applied only once, on the first tick.
	          if(gainItemName == null){
	              // Id 0 adds experience. The other ranges are the same as in the loss branch
	              // above.
	              if(gainId == 0){//经验
	                  GameState.player.exp += gainCount;
	                  gainItemName = "经验";
	              }else if(gainId == 1){//金钱
	                  GameState.player.gold += gainCount;
	                  gainItemName = "金钱";
	              }else if(gainId > 1 && gainId < GameState.player.itemStart){//其他materials
	                  GameState.player.addGear(gainId, gainCount);
	                  gainItemName = gameUi.propertyData.labels[gainId - GameState.player.gearStart];
	              }else if(gainId > GameState.player.gearEnd && gainId < GameState.player.questItemStart){//消耗品
	                  GameState.player.addItem(gainId, gainCount);
	                  gainItemName = gameUi.propertyData.labels[gainId - GameState.player.gearStart];
	              }else if(gainId >= GameState.player.questItemStart){//武器
	                  GameState.player.addQuestItem(gainId, gainCount);
	                  gainItemName = gameUi.propertyData.questItemNames[gainId - GameState.player.questItemStart];
	              }
	          }

	          // The gain popup is shown until frame 15, then its state is cleared and the next
	          // command is requested.
	          if(frameCounter == 15){
	              gainId = 0;
	              gainItemName = null;
	              gainCount = 0;
	              showGain = false;
	              needNextCommand = true;
	          }
	      }

	  }

	  // Keeps the counter bounded. Timing that uses it is always reset per command, so the jump
	  // back to 0 only shifts the arrow bobbing by one frame.
	  if(++frameCounter > 100000){
	      frameCounter = 0;
	  }
	}

	/**
	 * 执行卡通剧本命令。<br>
	 * 1.播放文本语句<br>
	 * 2.播放动作<br>
	 * 3.视角移动<br>
	 * 4.移动人物<br>
	 * 5.暂停指定帧数<br>
	 * 6.剧情结束后切换场景<br>
	 * 7.移动play场景到相应位置
	 */
	private void runScript(){

	    // Each entry has the form "type#arguments". The type is the number before the first '#',
	    // so every entry except the chain marker "&" must contain '#'.
	    if(scriptIndex < cartoon.script.size()){

	        String  command = null;
	        int     type = 0;

	        command = (String)cartoon.script.elementAt(this.scriptIndex);
	        String scriptType = command.substring(0, command.indexOf('#'));
	        type = Integer.parseInt(scriptType);

	        //判断后续语句是否为 chainedCommand
	        do{

	            // 每次执行命令时必须重置frameCount
	            switch(type){
	                case 6:{ // 文本

	                    // Form "6#speaker*text". A speaker of "NULL" leaves hasSpeaker as it was,
	                    // and scrollText clears it when text ends.
	                    this.speakerName = command.substring(command.indexOf('#') + 1,
	                                                         command.indexOf('*'));

	                    if(!speakerName.equals("NULL")){
	                        hasSpeaker = true;
	                    }

	                    String text = command.substring(command.indexOf('*') + 1,
	                                                    command.length());

	                    showText(text);

	                    break;
	                }
	                // Form "7#direction,steps". Each step is 4 ticks of 4 pixels, so "7#left,2"
	                // scrolls 32 pixels over 8 ticks.
	                case 7:{ // 视角平移
	                    this.cameraDirection = command.substring(command.indexOf('#') + 1,
	                                                             command.indexOf(','));

	                    this.cameraSteps = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                             command.length()));

	                    this.cameraPanning = true;
	                    break;
	                }
	                case 8:{ // 视角跟随
	                    // Form "8#x,y". Subtracting 6 and 7 turns the given tile into the
	                    // startCol/startRow values that followCamera compares against.
	                    this.targetX = Integer.parseInt(command.substring(command.indexOf('#') + 1,
	                                                                      command.indexOf(','))) - 6;
	                    this.targetY = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                                    command.length())) - 7;
	                    this.cameraFollowing = true;
	                    break;
	                }

	                // Form "17#name,direction,steps". The direction is matched against "up",
	                // "down", "left" and "right" in walkSprite.
	                case 17:{ // 人物走动

	                    this.moveSpriteName = command.substring(command.indexOf('#') + 1,
	                                                            command.indexOf(','));

	                    String dirAndSteps = null;
	                    dirAndSteps = command.substring(command.indexOf(',') + 1, command.length());
	                    this.moveDirection = dirAndSteps.substring(0, dirAndSteps.indexOf(','));
	                    this.moveSteps = Integer.parseInt(dirAndSteps.substring(dirAndSteps.indexOf(',') + 1, dirAndSteps.length()));
	                    this.spriteMoving = true;
	                    break;
	                }
	                case 16:{ // 设置人物朝向与帧
	                    placeMan(command);
	                    break;
	                }
	                case 18:{ // 放置人物
	                    placeSprite(command);
	                    break;
	                }
	                // Form "9#frames". tick counts the frames down while nothing else runs.
	                case 9:{ // 暂停
	                    //取得暂停帧数
	                    this.waitFrames = Integer.parseInt(command.substring(command.indexOf('#') + 1, command.length()));

	                    this.waiting = true;
	                    break;
	                }
	                case 10:{ // 开始黑屏
	                    this.startBlackout = true;
	                    break;
	                }

	                case 12:{ // 切换场景
	                    // The format is "12#enemyKind,enemyCount". sceneX/sceneY keep the map tile plus 7,
	                    // so loadScene can place the map there when this scene is loaded again.
	                    GameState.enemyKind      = Integer.parseInt(command.substring(command.indexOf('#') + 1, command.indexOf(',')));
	                    GameState.enemyCount         = Integer.parseInt(command.substring(command.indexOf(',') + 1,       command.length()));

	                    sceneX = map.startCol + 7;
	                    sceneY = map.startRow + 7;
	                    GameState.battleOrigin = 1;
	                    StageController.setStage(7);
	                    break;
	                }
	                case 11:{ // 结束黑屏
                      this.endBlackout = true;
                      break;
                  }
	                // Sets animPending, which tick turns straight into a request for the next
	                // command. The animation itself keeps playing through later commands until
	                // command 14 clears animSprite.
	                case 13:{ // 人物动画

	                  /*
	                   * Action string is formatted like: 13#guard,0。If a sprite
	                   * doesn't have the second index, say 0, that sprite will
	                   * not be displayed.
	                   */
	                  this.animSprite = command.substring(command.indexOf('#') + 1,
	                                                      command.indexOf(','));

	                  this.animFrame = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                                                      command.length()));
	                  this.animPending = true;
	                  break;
	                }
	                case 14:{ // 清除动画

	                    this.clearAnimPending = true;
	                    break;
	                }
	                // Form "5#pixels,frames". paint, through shakeScreen, runs the shake, so the
	                // shake advances only while the scene is being painted.
	                case 5:{ // 震动屏幕
	                    this.shakeAmount = Integer.parseInt(command.substring(command.indexOf('#') + 1,
	                                                                          command.indexOf(',')));
	                    this.shakeCount  = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                                                          command.length()));
	                    this.shaking = true;
	                    break;
	                }
	                // Form "4#id,count". The removal and the popup are handled in tick.
	                case 4:{ // 失去物品
	                    this.itemId = Integer.parseInt(command.substring(command.indexOf('#') + 1,
	                                                                     command.indexOf(',')));
	                    this.itemCount = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                                                        command.length()));
	                    this.showLoss = true;
	                    break;
	                }
	                // Form "15#id,count". The addition and the popup are handled in tick.
	                case 15:{ // 得到物品
	                    this.gainId = Integer.parseInt(command.substring(command.indexOf('#') + 1,
	                                                                     command.indexOf(',')));
	                    this.gainCount = Integer.parseInt(command.substring(command.indexOf(',') + 1,
	                                                                        command.length()));
	                    this.showGain = true;
	                    break;
	                }
	                default:{
	                    break;
	                }
	            }
	            // Look at the following entry. A lone "&" means the command after it starts in
	            // this same tick, so the loop runs again with it. Anything else steps scriptIndex
	            // back, because tick adds one before calling runScript again. For example,
	            // "17#a,up,2", "&", "7#left,2" start walking and panning together. Past the last
	            // entry nothing is chained.
	            this.chainedCommand = false;
	            this.scriptIndex++;
	            if(this.scriptIndex < cartoon.script.size()){
	                command = (String)cartoon.script.elementAt(this.scriptIndex);
	                if(command.equals("&")){
	                    this.scriptIndex++;
	                    if(this.scriptIndex < cartoon.script.size()){
	                        command = (String)cartoon.script.elementAt(this.scriptIndex);
	                        scriptType = command.substring(0, command.indexOf('#'));
	                        type = Integer.parseInt(scriptType);
	                        this.chainedCommand = true;
	                    }
	                }else{
	                    this.scriptIndex--;
	                    command = null;
	                    this.chainedCommand = false;
	                }
	            }
              // Runs for each command in a chain, so every chained command starts with its frame
              // count at 0.
              this.frameCounter = 0;
	        }while(chainedCommand);
	    }else{
	        // End of script: when coins is 4 the canvas switches to scene 3. Otherwise the game is
	        // marked as started and stage 0 is selected.
	        if(GameState.coins == 4){
	            sceneManager.switchScene(3);
	        }else
	        {
	            GameState.started = true;
	            StageController.setStage(0);
	        }
	    }
	}

	// 剧情播放时不处理按键

	public final void keyPressed(int keyCode) {
	}

	public final void keyReleased(int keyCode) {

	}


	/**
	 * 绘制对话框
	 *
	 * @param g
	 */
	private void drawDialog(Graphics g) {
	    // bubble
	    DrawUtil.drawTiledRepeat(g, bubbleImage, 0, ScreenMetrics.screenHeight - 67, 8, 67,
	                         ScreenMetrics.screenWidth / 8);
	    // text
	    String fragment = null;
	    // The text window is two lines plus 5 pixels tall and starts at screenHeight - 57.
	    // scrollText raises textY by the same height, so the next pair of lines slides into the
	    // window.
	    g.setClip(0, ScreenMetrics.screenHeight - 57, ScreenMetrics.screenWidth,
	              this.lineHeight * 2 + 5);
	    // All lines are drawn every frame, and the clip hides those outside the window.
	    for (int i = 0; i < textLines.size(); i++) {
	        fragment = (String) textLines.elementAt(i);
	        DrawUtil.drawOutlinedText(g,
	                                  fragment,
	                                  0, 0xffffffff,
	                                  DrawUtil.font,
	                                  10,
	                                  textY + i * DrawUtil.lineHeight,
	                                  Graphics.LEFT | Graphics.TOP);
	    }
	}

	/**
	 * 绘制失去的物品显示
	 * @param graphics 绘图区域
	 */
	private void drawLossPopup(Graphics graphics){
	      // Text reads "失去", then the item name, then "x" and the count. It sits inside three
	      // nested filled rectangles, each 1 pixel smaller than the last, which leave a two-colour
	      // border 1 pixel wide per colour.
	      String text = "失去" + lossItemName + "x" + itemCount;

	      graphics.setFont(DrawUtil.font);
	      int x = 0, y = 0;
	      int w = DrawUtil.font.stringWidth(text);
	      int h = DrawUtil.font.getHeight();
	      graphics.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);

	      x = 0;
	      y = 0;

	      x = (ScreenMetrics.centerX - w/2);
	      y = (ScreenMetrics.centerY - h/2);
	      graphics.setColor(0x0CC600);
	      graphics.fillRect(x - 10, y - 4, w + 20, h + 8);

	      graphics.setColor(0x00FFFF00);
	      graphics.fillRect(x - 9, y - 3, w + 18, h + 6);

	      graphics.setColor(0x660000);
	      graphics.fillRect( x - 8, y - 2, w + 16, h + 4);

	      graphics.setColor(0xffffff);
	      // Clipping to the text width keeps the string inside the inner rectangle.
	      graphics.setClip(ScreenMetrics.centerX - w/2, ScreenMetrics.centerY - 10, w, h);

	      graphics.drawString(text, ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * 绘制获得的物品显示
	 * @param graphics 绘图区域
	 */
	private void drawGainPopup(Graphics graphics){
	      // Same layout as drawLossPopup, with "得到" and the gain fields.
	      String text = "得到" + gainItemName + "x" + gainCount;

	      graphics.setFont(DrawUtil.font);
	      int x = 0, y = 0;
	      int w = DrawUtil.font.stringWidth(text);
	      int h = DrawUtil.font.getHeight();
	      graphics.setClip(0,0,ScreenMetrics.screenWidth,ScreenMetrics.screenHeight);

	      x = 0;
	      y = 0;

	      x = (ScreenMetrics.centerX - w/2);
	      y = (ScreenMetrics.centerY - h/2);
	      graphics.setColor(0x0CC600);
	      graphics.fillRect(x - 10, y - 4, w + 20, h + 8);

	      graphics.setColor(0x00FFFF00);
	      graphics.fillRect(x - 9, y - 3, w + 18, h + 6);

	      graphics.setColor(0x660000);
	      graphics.fillRect( x - 8, y - 2, w + 16, h + 4);

	      graphics.setColor(0xffffff);
	      graphics.setClip(ScreenMetrics.centerX - w/2, ScreenMetrics.centerY - 10, w, h);

	      graphics.drawString(text, ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);

	}

	/**
	 * 平滑滚动文本
	 */
	private void scrollText(){
	    //判断文本是否已经到头
	    if (this.textLines.size() - this.scrollIndex < 3) {
	        // Clearing hasSpeaker here stops the speaker arrow once the text is finished.
	        this.hasSpeaker = false;

	        //显示文本已经到头，让StoryScene执行下一条指令
	        this.needNextCommand = true;
	        showingText = false;
	        return;
	    }
	    this.frameCounter = 0;
	    this.scrollIndex += 2;
	    this.textY -= (this.lineHeight * 2 + 5);
	}

	/**
	 * 移动人物
	 * @param spriteName 人物名
	 * @param direction  运动的方向
	 * @param steps      运动的步数
	 */
	private void walkSprite(String spriteName, String direction, int steps){

	    // The walk ends on call steps*4 + 1. Before that, each call moves the sprite 4 pixels, so
	    // "2" steps move it 32 pixels over 8 calls.
	    moveCount++;

	    Sprite sprite = null;
	    // Every sprite whose name matches is moved. A matching sprite ends the walk and returns as
	    // soon as the count is reached.
	    for(int i = 1; i <= cartoon.npcs.size(); i++){
	        sprite = (Sprite)cartoon.npcs.get(Integer.toString(i));

	        if(sprite.name.equals(spriteName)){
	            if(moveCount == steps * 4 + 1){
	                //移动指令执行完毕
	                moveCount = 0;
	                // Setting the column to 0 leaves the sprite on the first frame of its facing
	                // row after the walk.
	                sprite.frameIndex[1] = 0;
	                spriteMoving = false;
	                needNextCommand = true; //转向下一条指令
	                return;
	            }
	            if(direction.equals("up")){
	                sprite.frameIndex[0] = 0;
	                nextFrame(sprite);
	                sprite.y -= 4;
	            }else if(direction.equals("down")){
	                sprite.frameIndex[0] = 1;
	                nextFrame(sprite);
	                sprite.y += 4;
	            }else if(direction.equals("left")){
	                sprite.frameIndex[0] = 2;
	                nextFrame(sprite);
	                sprite.x -= 4;
	            }else if(direction.equals("right")){
	                sprite.frameIndex[0] = 3;
	                nextFrame(sprite);
	                sprite.x += 4;
	            }

	        }
	    }
	}

	/**
	 * Moves on to the next walk column, wrapping at frameCounts[1]. For example, with 4 columns it
	 * goes 3 → 0.
	 */
	private static void nextFrame(Sprite sprite){

	    sprite.frameIndex[1]  = (sprite.frameIndex[1] + 1) % sprite.frameCounts[1];

	}

	/**
	 * 平移地图
	 * @param direction  镜头移动的方向
	 * @param steps  镜头移动的步数
	 */
	private void panCamera(String direction, int steps){
	    // Runs steps*4 scrolls of 4 pixels, which is steps tiles, and clears the pan state on the
	    // call after the last scroll.
	    cameraCount++;
	    if(cameraCount > steps * 4){
	        cameraCount = 0;
	        cameraDirection = null;
	        cameraSteps = 0;
	        cameraPanning = false;
	        needNextCommand = true;
	        return;
	    }
	    if(direction.equals("up")){
	        this.map.scroll(0, -4, 0, bufferGraphics);
	    }else if(direction.equals("down")){
	        this.map.scroll(0, 4, 0, bufferGraphics);
	    }else if(direction.equals("left")){
	        this.map.scroll(-4, 0, 0, bufferGraphics);
	    }else if(direction.equals("right")){
	        this.map.scroll(4, 0, 0, bufferGraphics);
	    }
	}

	/**
	 * 镜头跟随，直到到达目标位置或无法继续移动
	 */
	private void followCamera(){

	    // Scrolls 8 pixels per tick, first along X until startCol equals targetX, then along Y.
	    if(targetX != map.startCol){
	        if((targetX  - map.startCol) > 0){
	            cameraXMoved = map.scroll(8, 0, 0, bufferGraphics);
	        }else{
	            cameraXMoved = map.scroll(-8, 0, 0, bufferGraphics);
	        }
	    }else if(targetY != map.startRow){
	        if((targetY - map.startRow) > 0){
	            cameraYMoved = map.scroll(0, 8, 1, bufferGraphics);
	        }else{
	            cameraYMoved = map.scroll(0, -8, 1, bufferGraphics);
	        }
	    }
	    // Stops when both axes match, or when the scroll flag for the axis in use reports that no
	    // movement happened, or when neither flag shows movement. The flags still hold values from
	    // earlier ticks.
	    if((targetY == map.startRow) && (targetX == map.startCol) ||
	       (targetX != map.startCol) && !cameraXMoved ||
	       (targetX == map.startCol) && !cameraYMoved ||
	       !cameraYMoved && !cameraXMoved){
	        needNextCommand = true;
	        cameraFollowing = false;
	    }
	}

	/**
	 * 设置人物的朝向与动画帧
	 * @param command 要处理的命令语句
	 */
	private void placeMan(String command){
	    Sprite sprite = null;
	    String spriteName = null;
	    // Form "16#name,row,column". Both numbers are 1-based and are stored 0-based in
	    // frameIndex. When no sprite has that name, no pending flag is set.
	    spriteName = command.substring(command.indexOf('#') + 1, command.indexOf(','));
	    for(int i = 1; i <= cartoon.npcs.size(); i++){
	        sprite = (Sprite)cartoon.npcs.get(Integer.toString(i));
	        if(sprite.name.equals("man"));
	        if(spriteName.equals(sprite.name)){
	            String index = command.substring(command.indexOf(',') + 1, command.length());
	            sprite.frameIndex[0] = Integer.parseInt(index.substring(0, index.indexOf(','))) - 1;
	            sprite.frameIndex[1] = Integer.parseInt(index.substring(index.indexOf(',') + 1, index.length())) - 1;
	            this.placeManPending = true;
	        }
	        if(sprite.name.equals("man"));
	    }
	}

	/**
	 * 放置人物到设定的位置
	 * @param command 要处理的命令语句
	 */
	private void placeSprite(String command){
    Sprite sprite = null;
    String spriteName = null;
    // Form "18#name,tileX,tileY,..." The tile coordinates are multiplied by 16 into pixel
    // positions, and the remaining numbers set the frame indices, lowered by one.
    spriteName = command.substring(command.indexOf('#') + 1, command.indexOf(','));
    for(int i = 1; i <= cartoon.npcs.size(); i++){
        sprite = (Sprite)cartoon.npcs.get(Integer.toString(i));
        if(spriteName.equals(sprite.name)){
            String position = command.substring(command.indexOf(',') + 1, command.length());
            sprite.x = Integer.parseInt(position.substring(0, position.indexOf(','))) * 16;
            position = position.substring(position.indexOf(',') + 1, position.length());
            sprite.y = Integer.parseInt(position.substring(0, position.indexOf(','))) * 16;
            position = position.substring(position.indexOf(',') + 1, position.length());
            sprite.frameIndex[0] = Integer.parseInt(position.substring(0, position.indexOf(','))) - 1;
            position = position.substring(position.indexOf(',') + 1, position.length());
            sprite.frameIndex[1] = Integer.parseInt(position.substring(position.indexOf(',') + 1, position.length())) - 1;
            this.placeSpritePending = true;
        }
    }
	}

	/**
	 * 震动屏幕
	 * @param graphics
	 */
	private void shakeScreen(Graphics graphics){
	    // shakeCount is lowered after it is checked, and its parity picks the direction. A count
	    // of 3 shakes for 4 frames (down, up, down, up) and ends on the 5th.
	    if(shakeCount-- > -1){
	        if((shakeCount % 2) == 0){
	            graphics.translate(0, shakeAmount);
	        }else{
	            graphics.translate(0, -shakeAmount);
	        }
	    }else{
	      shakeCount = 0;
	      shaking = false;
	      needNextCommand = true;
	      // Undoes any vertical translation still on the graphics when the shake ends.
	      graphics.translate(0, -graphics.getTranslateY());
	    }
	}

	/**
	 * 离开
	 */
	final public void hide() {
	  // musicTrack is set only when a player exists, in the same step that stops and closes it.
	  if(GameState.music != null){
	    GameState.musicTrack = 3;
	    GameState.music.stop();
	    GameState.music.close();
	    GameState.music = null;
	  }
	}

	/**
	 * Releases the images, the buffer and the map, but keeps the cartoon, so loadScene can later
	 * attach sprite images again and rebuild the rest.
	 */
	final public void releaseAll() {
	    if(GameState.music != null){
	      GameState.music.stop();
	      GameState.music.close();
	      GameState.music = null;
	    }
	    Sprite sprite = null;
	    
	    for(int i = 1; i < cartoon.npcs.size(); i++){
	        sprite = (Sprite)cartoon.npcs.get(Integer.toString(i));
	        sprite.image = null;
	    }
	    bufferImage = null;
      bufferGraphics = null;
	    
      bubbleImage = null;
      arrowImage = null;
      this.map.reset();
      this.map = null;
      
	}

	/**
	 * Full teardown. It also releases every sprite and drops the cartoon's sprite table, so this
	 * scene cannot be rebuilt afterwards.
	 */
	final public void release() {
	  if(GameState.music != null){
	    GameState.music.stop();
	    GameState.music.close();
	    GameState.music = null;
	  }

	  bubbleImage = null;
	  arrowImage = null;

	  if(map != null){
	    this.map.reset();
	    this.map = null;
	  }

	  bufferImage = null;
	  bufferGraphics = null;

	  if(this.textLines != null){
	    this.textLines.removeAllElements();
	    this.textLines = null;
	  }

	  Sprite sprite = null;
	  for(int i = 1; i < cartoon.npcs.size(); i++){
	    sprite = (Sprite)cartoon.npcs.get(Integer.toString(i));
	    sprite.release();
	  }
    cartoon.npcs = null;

	  // Only asks the VM to collect garbage now that the large images are no longer referenced.
	  System.gc();
	}

}
