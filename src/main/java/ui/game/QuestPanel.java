/*
 * Runs the dialog for a scene object the player reaches, and the rewards, costs, loot and exits
 * tied to it. loadQuest picks the ObjectDef, and showAvailableQuest, tryComplete or
 * showDefaultMessage opens a DialogBox and sets GameScreen.mode to 1. handleKey then steps the
 * dialog to its end. Confirming the paying button runs applyCosts, whose texts updateMessage steps
 * through, and then grantRewards, whose texts drawReward cycles. Scene elements in
 * StageController.missionData are switched by their type number (0 to 1 when prerequisites hold, 1
 * to 2 when rewarded), and screen.tickCount serves as the shared timer that these methods compare
 * and reset.
 */
package ui.game;

import control.GameState;
import dialog.DialogBox;
import elements.ObjectDef;
import elements.SceneData;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import tools.DrawUtil;
import tools.ScreenMetrics;

/**
 * Keeps one object's dialog state across frames. Its public fields are read and written by the
 * screen loop as well as by its own methods, and every method except the constructor expects quest
 * to be loaded.
 */
public final class QuestPanel {
   private StageController host = null;
   private GameScreen screen = null;
   /**
    * Scratch reference reused by the lookup loops, so after a call it points at the last element
    * examined, not necessarily a matching one.
    */
   public SceneData currentElement = null;
   /**
    * Scratch reference for the prerequisite element compared in the current loop step.
    */
   public SceneData requiredElement = null;
   /**
    * Set only by grantRewards when it built reward texts; the closing code checks it to choose
    * mode 4 over mode 0.
    */
   public boolean hasRewards = false;
   public int rewardIndex = 0;
   public String[] rewardTexts = null;
   /**
    * Cleared at the start of each tryComplete and set only when it opens the completion dialog;
    * grantRewards moves an element from type 1 to 2 only while it is true.
    */
   public boolean completed = false;
   /**
    * True while the cost texts from applyCosts replace the dialog in render and are advanced by
    * updateMessage.
    */
   public boolean showingMessage = false;
   public int messageIndex = 0;
   /**
    * One text per paid cost row, with "0" marking a zero-quantity item row that updateMessage
    * steps over.
    */
   public String[] messages = null;
   public ObjectDef quest = null;
   public DialogBox dialog = null;
   /**
    * quest.kind as it was before handleChoice changed it; each path that closes the dialog writes
    * it back.
    */
   public int savedState = 0;
   public String[] lootTexts = null;
   public int lootIndex = 0;
   /**
    * Texts shown in mode 3: either the single text of a locked target or the costs selectOption
    * has just paid.
    */
   public String[] failTexts = null;
   /**
    * True when selectOption paid at least one cost, so updateFailText ends by taking the link in
    * failTarget rather than returning to mode 0.
    */
   public boolean failPending = false;
   /**
    * Row of scene.links to follow once the paid texts are shown, stored as option - 11.
    */
   public int failTarget = 0;
   /**
    * Counts filled failTexts entries while selectOption pays, then serves as the index of the text
    * being shown.
    */
   public int failIndex = 0;
   /**
    * Frames drawn since the last accepted confirm key; handleKey needs more than 6 before it
    * accepts another.
    */
   private int frameCount = 0;

   public QuestPanel(StageController host, GameScreen screen) {
      this.host = host;
      this.screen = screen;
   }

   /**
    * Draws the current reward text boxed at screen centre and moves to the next one once tickCount
    * exceeds 15, resetting the timer. With three texts, each shows for about 16 ticks, and after
    * the third rewardIndex returns to 0 and mode goes to 0.
    */
   public final void drawReward(Graphics graphics) {
      graphics.setFont(DrawUtil.font);
      int offsetX = 0;
      int offsetY = 0;
      int textWidth = DrawUtil.font.stringWidth(this.rewardTexts[this.rewardIndex]);
      int textHeight = DrawUtil.font.getHeight();
      // The clip is opened to the full screen first, since a narrower clip from an earlier draw
      // would cut the border.
      graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
      int marginX = 0;
      int marginY = 0;
      // The box is centred on the text's measured size, so its width follows each string.
      int boxX = ScreenMetrics.centerX - textWidth / 2;
      int boxY = ScreenMetrics.centerY - textHeight / 2;
      graphics.setColor(837120);
      // Three filled rectangles, each one pixel inside the last, leave two one-pixel border rings
      // around an inner fill 8 pixels wider on each side and 2 pixels taller above and below the
      // text.
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      // The text clip is exactly the text's width and font height, so nothing spills outside the
      // inner box.
      graphics.setClip(ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - 10, textWidth, textHeight);
      // The text is centred on centerX with its top at centerY - 10.
      graphics.drawString("" + this.rewardTexts[this.rewardIndex], ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);
      if (this.screen.tickCount > 15) {
         ++this.rewardIndex;
         this.screen.tickCount = 0;
         if (this.rewardIndex == this.rewardTexts.length) {
            this.rewardIndex = 0;
            GameScreen.mode = 0;
         }
      }

   }

   /**
    * Runs in two passes and does at most one kind of work per call. The first pass rewards the
    * first active element of type 1, and only while completed is set. The second pass runs only if
    * the first rewarded nothing; it promotes every pending type 0 element whose names[0]
    * prerequisites all match, and an empty list promotes it at once.
    */
   private boolean grantRewards() {
      // Old texts and the flag are cleared first, so an element without extraEntries leaves
      // hasRewards false.
      this.rewardTexts = null;
      this.hasRewards = false;
      System.gc();
      if (this.quest.activeIds.length != 0) {
         for(int questIndex = 0; questIndex < this.quest.activeIds.length; ++questIndex) {
            this.currentElement = (SceneData)StageController.missionData.scenes.get(this.quest.activeIds[questIndex]);
            if (this.currentElement.type == 1 && this.completed) {
               int granted = 0;
               int count;
               if ((count = this.currentElement.extraEntries.length) != 0) {
                  this.rewardTexts = new String[count];

                  // Each row is [id, amount]. Id 0 and id 1 are applied with effect modes 0 and 1,
                  // ids from 2 up to below itemStart with mode 2, ids above gearEnd and below
                  // questItemStart with mode 3, and ids from questItemStart up with mode 4. For
                  // example, the row [questItemStart + 3, 2] applies mode 4 and names
                  // questItemNames[3].
                  for(int index = 0; index < count; ++index) {
                     if (this.currentElement.extraEntries[index][0] == 0) {
                        this.rewardTexts[index] = "获得经验x" + this.currentElement.extraEntries[index][1];
                        GameState.player.applyEffect(this.currentElement.extraEntries[index][0], this.currentElement.extraEntries[index][1], 0);
                     } else if (this.currentElement.extraEntries[index][0] == 1) {
                        this.rewardTexts[index] = "获得金钱x" + this.currentElement.extraEntries[index][1];
                        GameState.player.applyEffect(this.currentElement.extraEntries[index][0], this.currentElement.extraEntries[index][1], 1);
                     } else if (this.currentElement.extraEntries[index][0] > 1 && this.currentElement.extraEntries[index][0] < GameState.player.itemStart) {
                        GameState.player.applyEffect(this.currentElement.extraEntries[index][0], this.currentElement.extraEntries[index][1], 2);
                        // Both equipment ranges look up their label at id - gearStart in the same
                        // labels array.
                        this.rewardTexts[index] = "获得" + this.host.propertyData.labels[this.currentElement.extraEntries[index][0] - GameState.player.gearStart] + "x" + this.currentElement.extraEntries[index][1];
                     } else if (this.currentElement.extraEntries[index][0] > GameState.player.gearEnd && this.currentElement.extraEntries[index][0] < GameState.player.questItemStart) {
                        GameState.player.applyEffect(this.currentElement.extraEntries[index][0], this.currentElement.extraEntries[index][1], 3);
                        this.rewardTexts[index] = "获得" + this.host.propertyData.labels[this.currentElement.extraEntries[index][0] - GameState.player.gearStart] + "x" + this.currentElement.extraEntries[index][1];
                     } else if (this.currentElement.extraEntries[index][0] >= GameState.player.questItemStart) {
                        GameState.player.applyEffect(this.currentElement.extraEntries[index][0], this.currentElement.extraEntries[index][1], 4);
                        this.rewardTexts[index] = "获得" + this.host.propertyData.questItemNames[this.currentElement.extraEntries[index][0] - GameState.player.questItemStart] + "x" + this.currentElement.extraEntries[index][1];
                     }
                  }

                  this.hasRewards = true;
               }

               // The element is marked type 2 even when it has no reward rows, so it is rewarded
               // once and the method returns straight away.
               this.currentElement.type = 2;
               return true;
            }
         }
      }

      if (this.quest.pendingIds.length != 0) {
         for(int questIndex = 0; questIndex < this.quest.pendingIds.length; ++questIndex) {
            this.currentElement = (SceneData)StageController.missionData.scenes.get(this.quest.pendingIds[questIndex]);
            if (this.currentElement.type == 0) {
               if (this.currentElement.names[0].length != 0) {
                  int metCount = 0;

                  for(int index = 0; index < this.currentElement.names[0].length; ++index) {
                     this.requiredElement = (SceneData)StageController.missionData.scenes.get(this.currentElement.names[0][index]);
                     // A prerequisite counts when the named element's current type equals the
                     // paired number in counts[0]. With names[0] = {"12","15"} and counts[0] =
                     // {2,2}, where element 12 is type 2 and element 15 is type 1, metCount is 1
                     // and the element stays type 0.
                     if (this.requiredElement.type == this.currentElement.counts[0][index]) {
                        ++metCount;
                     }
                  }

                  if (metCount != this.currentElement.names[0].length) {
                     continue;
                  }
               }

               this.currentElement.type = 1;
            }
         }
      }

      return false;
   }

   /**
    * Draws the current cost text in the same box layout as drawReward but does no timing;
    * updateMessage advances messageIndex.
    */
   private void drawMessage(Graphics graphics) {
      graphics.setFont(DrawUtil.font);
      int offsetX = 0;
      int offsetY = 0;
      int textWidth = DrawUtil.font.stringWidth(this.messages[this.messageIndex]);
      int textHeight = DrawUtil.font.getHeight();
      graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
      int marginX = 0;
      int marginY = 0;
      int boxX = ScreenMetrics.centerX - textWidth / 2;
      int boxY = ScreenMetrics.centerY - textHeight / 2;
      graphics.setColor(837120);
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      graphics.setClip(ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - 10, textWidth, textHeight);
      graphics.drawString("" + this.messages[this.messageIndex], ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Pays the cost rows of the first active type 1 element that has any, and returns true only
    * when every row was paid. For entries {{1,50},{questItemStart+2,3}} with 80 gold and 3 items
    * in slot 2, gold drops to 30, the items are removed, paid is 2 and the result is true.
    */
   private boolean applyCosts() {
      if (this.quest.activeIds.length != 0) {
         for(int questIndex = 0; questIndex < this.quest.activeIds.length; ++questIndex) {
            this.currentElement = (SceneData)StageController.missionData.scenes.get(this.quest.activeIds[questIndex]);
            int count;
            if (this.currentElement.type == 1 && (count = this.currentElement.entries.length) != 0) {
               this.messages = new String[count];
               int paid = 0;

               for(int index = 0; index < count; ++index) {
                  int slot;
                  // Id 1 is gold and ids from questItemStart up are quest items. Any other id is never
                  // paid, so an element holding one can't make this return true.
                  if (this.currentElement.entries[index][0] == 1) {
                     if (GameState.player.gold < this.currentElement.entries[index][1]) {
                        continue;
                     }

                     GameState.player.gold -= this.currentElement.entries[index][1];
                     this.messages[index] = "失去金钱x" + this.currentElement.entries[index][1];
                  } else {
                     if (this.currentElement.entries[index][0] < GameState.player.questItemStart) {
                        continue;
                     }

                     slot = this.currentElement.entries[index][0] - GameState.player.questItemStart;
                     // The held amount is column 1 of the slot's row; an empty slot or one holding
                     // less than the cost leaves the row unpaid.
                     if (GameState.player.questItems[slot][1] <= 0 || GameState.player.questItems[slot][1] < this.currentElement.entries[index][1]) {
                        continue;
                     }

                     GameState.player.removeQuestItem(this.currentElement.entries[index][0], this.currentElement.entries[index][1]);
                     // A zero-amount row still counts as paid but gets the "0" marker instead of a
                     // text.
                     if (this.currentElement.entries[index][1] == 0) {
                        this.messages[index] = "0";
                     } else {
                        this.messages[index] = "失去" + this.host.propertyData.questItemNames[slot] + "x" + this.currentElement.entries[index][1];
                     }
                  }

                  ++paid;
               }

               if (paid == count) {
                  return true;
               }
               // Only the first type 1 element with cost rows is tried; a partly paid one ends the
               // search.
               break;
            }
         }
      }

      // The texts are dropped whenever the result is false, so showingMessage is never set with a
      // partial list.
      this.messages = null;
      return false;
   }

   /**
    * Opens the offer dialog for the first pending type 0 element whose names[0] prerequisites all
    * match, using offerTexts at the same index as pendingIds. It changes no element type; the
    * promotion to type 1 happens in grantRewards when this dialog closes.
    */
   public final void showAvailableQuest() {
      if (this.quest.pendingIds.length != 0) {
         for(int questIndex = 0; questIndex < this.quest.pendingIds.length; ++questIndex) {
            this.currentElement = (SceneData)StageController.missionData.scenes.get(this.quest.pendingIds[questIndex]);
            if (this.currentElement.type == 0) {
               if (this.currentElement.names[0].length == 0) {
                  this.dialog = null;
                  this.dialog = new DialogBox(null, 2, 1, 10);
                  this.dialog.open(this.quest.offerTexts[questIndex], 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
                  this.screen.panelVisible = true;
                  GameScreen.mode = 1;
                  break;
               }

               int metCount = 0;

               for(int index = 0; index < this.currentElement.names[0].length; ++index) {
                  this.requiredElement = (SceneData)StageController.missionData.scenes.get(this.currentElement.names[0][index]);
                  if (this.requiredElement.type == this.currentElement.counts[0][index]) {
                     ++metCount;
                  }
               }

               if (metCount == this.currentElement.names[0].length) {
                  this.dialog = null;
                  this.dialog = new DialogBox(null, 2, 1, 10);
                  this.dialog.open(this.quest.offerTexts[questIndex], 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
                  this.screen.panelVisible = true;
                  GameScreen.mode = 1;
                  break;
               }
            }
         }
      }

   }

   /**
    * Checks the first active type 1 element against its names[2] prerequisites, gold rows and
    * quest item rows. If every one is met, it sets completed and shows doneTexts; otherwise it
    * shows progressTexts or the quest name. It returns false whenever it opens a dialog and true
    * only when no active element has type 1.
    */
   public final boolean tryComplete() {
      // Set again below only for the dialog this call opens.
      this.completed = false;
      if (this.quest.activeIds.length != 0) {
         for(int questIndex = 0; questIndex < this.quest.activeIds.length; ++questIndex) {
            this.currentElement = (SceneData)StageController.missionData.scenes.get(this.quest.activeIds[questIndex]);
            if (this.currentElement.type == 1) {
               int metCount = 0;
               int goldMet = 0;
               int itemsMet = 0;
               // Column 2 of names and counts holds completion prerequisites, separate from column
               // 0, which is used for offering.
               int requiredCount = this.currentElement.names[2].length;
               int costCount = this.currentElement.entries.length;
               int index;
               if (requiredCount != 0) {
                  for(index = 0; index < requiredCount; ++index) {
                     this.requiredElement = (SceneData)StageController.missionData.scenes.get(this.currentElement.names[2][index]);
                     if (this.requiredElement.type == this.currentElement.counts[2][index]) {
                        ++metCount;
                     }
                  }
               }

               if (costCount != 0) {
                  for(index = 0; index < costCount; ++index) {
                     int slot;
                     // Only id 1 (gold) and ids from questItemStart up can be met; a row with any
                     // other id keeps the total short, so such an element never completes. For
                     // example, one met prerequisite plus a 100 gold row with 60 gold held gives 1
                     // + 0 against 1 + 1.
                     if (this.currentElement.entries[index][0] == 1) {
                        if (GameState.player.gold >= this.currentElement.entries[index][1]) {
                           ++goldMet;
                        }
                        continue;
                     }

                     if (this.currentElement.entries[index][0] >= GameState.player.questItemStart) {
                        slot = this.currentElement.entries[index][0] - GameState.player.questItemStart;
                        if (GameState.player.questItems[slot][1] != 0 && GameState.player.questItems[slot][1] >= this.currentElement.entries[index][1]) {
                           ++itemsMet;
                        }
                     }
                  }
               }

               if (metCount + goldMet + itemsMet == requiredCount + costCount) {
                  this.completed = true;
                  this.dialog = null;
                  this.dialog = new DialogBox(null, 2, 1, 10);
                  this.dialog.open(this.quest.doneTexts[questIndex], 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
                  this.screen.panelVisible = true;
                  GameScreen.mode = 1;
                  return false;
               }

               // With no progress texts, the quest name is shown instead, so indexing
               // progressTexts is avoided.
               if (this.quest.progressTexts.length == 0) {
                  this.dialog = null;
                  this.dialog = new DialogBox(null, 2, 1, 10);
                  this.dialog.open(this.quest.name, 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
                  this.screen.panelVisible = true;
                  GameScreen.mode = 1;
                  return false;
               }

               this.dialog = null;
               this.dialog = new DialogBox(null, 2, 1, 10);
               this.dialog.open(this.quest.progressTexts[questIndex], 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
               this.screen.panelVisible = true;
               GameScreen.mode = 1;
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Shows the quest name only when no dialog is already open; a name of "0" means there is no
    * text.
    */
   public final void showDefaultMessage() {
      if (this.dialog == null && !this.quest.name.equals("0")) {
         this.dialog = null;
         this.dialog = new DialogBox(null, 2, 1, 10);
         this.dialog.open(this.quest.name, 0, 0, ScreenMetrics.screenWidth, 60, 28, 33);
         this.screen.panelVisible = true;
         GameScreen.mode = 1;
      }

   }

   /**
    * Looks the object up by the screen's moveResult turned into a string key; quest is null when
    * no object has that key.
    */
   public final void loadQuest() {
      String key = null;
      key = Integer.toString(this.screen.moveResult);
      this.quest = null;
      this.quest = (ObjectDef)this.screen.scene.objects.get(key);
   }

   /**
    * Saves kind and then, for layers above 2, sets it from movementState: -4 gives 2, -3 gives 3,
    * -2 gives 0 and -1 gives 1. Those cases and any other movementState return false, and only
    * layer 2 returns true. With layer 3 and movementState -2, kind becomes 0 until a closing
    * dialog restores savedState.
    */
   public final boolean handleChoice() {
      this.savedState = this.quest.kind;
      if (this.quest.layer > 2) {
         switch(this.screen.movementState) {
         case -4:
            this.quest.kind = 2;
            break;
         case -3:
            this.quest.kind = 3;
            break;
         case -2:
            this.quest.kind = 0;
            break;
         case -1:
            this.quest.kind = 1;
            break;
         default:
            return false;
         }
      } else if (this.quest.layer == 2) {
         return true;
      }

      return false;
   }

   /**
    * Same boxed, timed display as drawReward, but it steps through lootTexts and lootIndex.
    */
   public final void drawLoot(Graphics graphics) {
      graphics.setFont(DrawUtil.font);
      int offsetX = 0;
      int offsetY = 0;
      int textWidth = DrawUtil.font.stringWidth(this.lootTexts[this.lootIndex]);
      int textHeight = DrawUtil.font.getHeight();
      graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
      int marginX = 0;
      int marginY = 0;
      int boxX = ScreenMetrics.centerX - textWidth / 2;
      int boxY = ScreenMetrics.centerY - textHeight / 2;
      graphics.setColor(837120);
      graphics.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
      graphics.setColor(16776960);
      graphics.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
      graphics.setColor(6684672);
      graphics.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
      graphics.setColor(16777215);
      graphics.setClip(ScreenMetrics.centerX - textWidth / 2, ScreenMetrics.centerY - 10, textWidth, textHeight);
      graphics.drawString("" + this.lootTexts[this.lootIndex], ScreenMetrics.centerX, ScreenMetrics.centerY - 10, Graphics.TOP | Graphics.HCENTER);
      if (this.screen.tickCount > 15) {
         ++this.lootIndex;
         this.screen.tickCount = 0;
         if (this.lootIndex == this.lootTexts.length) {
            this.lootIndex = 0;
            GameScreen.mode = 0;
         }
      }

   }

   /**
    * Opens a loot element only when elementId is not "0" and the element has type 6. The element
    * becomes type 7 and quest.kind becomes 2, so the same loot is granted only once.
    */
   public final void collectLoot() {
      if (!this.quest.elementId.equals("0")) {
         SceneData loot = null;
         if ((loot = (SceneData)StageController.missionData.scenes.get(this.quest.elementId)).type == 6) {
            this.quest.kind = 2;
            if (loot.type == 6) {
               loot.type = 7;
            }

            int granted = 0;
            int count;
            if ((count = loot.extraEntries.length) != 0) {
               this.lootIndex = 0;
               this.lootTexts = null;
               this.lootTexts = new String[count];

               // Rows follow the same id ranges and effect modes as grantRewards, except that
               // there is no id 0 branch here.
               for(int index = 0; index < count; ++index) {
                  if (loot.extraEntries[index][0] == 1) {
                     this.lootTexts[index] = "获得金钱x" + loot.extraEntries[index][1];
                     GameState.player.applyEffect(loot.extraEntries[index][0], loot.extraEntries[index][1], 1);
                  } else if (loot.extraEntries[index][0] > 1 && loot.extraEntries[index][0] < GameState.player.itemStart) {
                     GameState.player.applyEffect(loot.extraEntries[index][0], loot.extraEntries[index][1], 2);
                     this.lootTexts[index] = "获得" + this.host.propertyData.labels[loot.extraEntries[index][0] - GameState.player.gearStart] + "x" + loot.extraEntries[index][1];
                  } else if (loot.extraEntries[index][0] > GameState.player.gearEnd && loot.extraEntries[index][0] < GameState.player.questItemStart) {
                     GameState.player.applyEffect(loot.extraEntries[index][0], loot.extraEntries[index][1], 3);
                     this.lootTexts[index] = "获得" + this.host.propertyData.labels[loot.extraEntries[index][0] - GameState.player.gearStart] + "x" + loot.extraEntries[index][1];
                  } else if (loot.extraEntries[index][0] >= GameState.player.questItemStart) {
                     GameState.player.applyEffect(loot.extraEntries[index][0], loot.extraEntries[index][1], 4);
                     this.lootTexts[index] = "获得" + this.host.propertyData.questItemNames[loot.extraEntries[index][0] - GameState.player.questItemStart] + "x" + loot.extraEntries[index][1];
                  }
               }

               // Reset so the first loot text gets its full 15 ticks. Loot with no entries shows
               // nothing.
               this.screen.tickCount = 0;
               GameScreen.mode = 5;
            }
         }
      }

   }

   /**
    * Handles an exit choice: option 11 maps to row 0 of scene.links, option 12 to row 1, and so
    * on. Each row holds {saveVersion, stage, element id}. Id 0 or a target of type 2 leaves at
    * once through StageController.setStage(0). A type 3 target depends on saveVersion and coins,
    * and a type 1 target must have its prerequisites and costs met before the exit opens.
    */
   public final void selectOption(int option) {
      if (this.screen.scene.links[option - 11][2] == 0) {
         GameState.saveVersion = this.screen.scene.links[option - 11][0];
         GameState.stage = this.screen.scene.links[option - 11][1];
         StageController.setStage(0);
      } else {
         SceneData target = null;
         if ((target = (SceneData)StageController.missionData.scenes.get(Integer.toString(this.screen.scene.links[option - 11][2]))).type == 2) {
            GameState.saveVersion = this.screen.scene.links[option - 11][0];
            GameState.stage = this.screen.scene.links[option - 11][1];
            StageController.setStage(0);
         } else {
            int metCount = 0;
            if (target.type == 3) {
               // With saveVersion 4 the exit needs 2 coins and with saveVersion 1 it needs 4;
               // short of that, mode 6 opens with crackStep chosen from the coin count, and one
               // coin gives step 1 under saveVersion 4.
               if (GameState.saveVersion == 4) {
                  if (GameState.coins < 2) {
                     GameScreen.crackStep = GameState.coins != 0 ? 1 : 0;
                     GameScreen.mode = 6;
                     return;
                  }

                  GameState.saveVersion = this.screen.scene.links[option - 11][0];
                  GameState.stage = this.screen.scene.links[option - 11][1];
                  StageController.setStage(0);
                  return;
               }

               if (GameState.saveVersion == 1) {
                  if (GameState.coins < 4) {
                     GameScreen.crackStep = GameState.coins > 3 ? 1 : 0;
                     GameScreen.mode = 6;
                     return;
                  }

                  GameState.saveVersion = this.screen.scene.links[option - 11][0];
                  GameState.stage = this.screen.scene.links[option - 11][1];
                  StageController.setStage(0);
                  return;
               }

               // "NULL" marks a target without a text, so the choice does nothing instead of
               // entering mode 3.
               if (target.text.equals("NULL")) {
                  return;
               }

               this.failTexts = null;
               this.failTexts = new String[1];
               this.failTexts[0] = target.text;
               this.screen.tickCount = 0;
               GameScreen.mode = 3;
               return;
            }

            if (target.type != 1) {
               return;
            }

            // Prerequisites are counted in the same metCount as the costs, so the final check
            // compares their sum with both list lengths.
            if (target.names[2].length > 0) {
               SceneData required = null;

               for(int index = 0; index < target.names[2].length; ++index) {
                  if ((required = (SceneData)StageController.missionData.scenes.get(target.names[2][index])).type == target.counts[2][index]) {
                     ++metCount;
                  }
               }
            }

            int slot;
            int index;
            if (target.entries.length > 0) {
               this.failIndex = 0;
               this.failTexts = new String[target.entries.length];

               // Costs are paid row by row as each is found affordable, and every paid text is
               // queued in failTexts for mode 3.
               for(index = 0; index < target.entries.length; ++index) {
                  if (target.entries[index][0] == 1) {
                     if (GameState.player.gold < target.entries[index][1]) {
                        continue;
                     }

                     this.failTexts[this.failIndex] = "失去金钱x" + target.entries[index][1];
                     ++this.failIndex;
                     this.failTarget = option - 11;
                     this.failPending = true;
                     GameState.player.gold -= target.entries[index][1];
                  } else {
                     if (target.entries[index][0] < GameState.player.questItemStart) {
                        continue;
                     }

                     slot = target.entries[index][0] - GameState.player.questItemStart;
                     // This check also needs column 0 of the item slot to be non-zero, which
                     // applyCosts and tryComplete do not check.
                     if (GameState.player.questItems[slot][0] == 0 || GameState.player.questItems[slot][1] == 0 || GameState.player.questItems[slot][1] < target.entries[index][1]) {
                        continue;
                     }

                     // A zero-amount row counts as met but queues no text and sets no pending
                     // flag.
                     if (target.entries[index][1] != 0) {
                        String itemName = this.host.propertyData.questItemNames[slot];
                        this.failTexts[this.failIndex] = "失去" + itemName + "x" + target.entries[index][1];
                        ++this.failIndex;
                        this.failTarget = option - 11;
                        this.failPending = true;
                        GameState.player.removeQuestItem(target.entries[index][0], target.entries[index][1]);
                     }
                  }

                  ++metCount;
               }
            }

            if (metCount == 0) {
               if (target.text.equals("NULL")) {
                  return;
               }

               // Clearing failPending makes updateFailText drop back to mode 0 after 10 ticks
               // rather than following a link.
               this.failPending = false;
               this.failTexts = null;
               this.failTexts = new String[1];
               this.failTexts[0] = target.text;
               this.screen.tickCount = 0;
               GameScreen.mode = 3;
            } else if (target.names[2].length + target.entries.length == metCount) {
               // The target is marked done, so later choices of this option take the type 2 branch
               // and leave at once.
               target.type = 2;

               // unlocking the option also sets the states of the linked elements
               for(index = 0; index < target.names[3].length; ++index) {
                  SceneData linked = null;
                  linked = (SceneData)StageController.missionData.scenes.get(target.names[3][index]);
                  linked.type = target.counts[3][index];
               }

               // With no paid text to show, the exit is taken at once.
               if (target.entries.length == 0 || this.failIndex == 0) {
                  GameState.saveVersion = this.screen.scene.links[option - 11][0];
                  GameState.stage = this.screen.scene.links[option - 11][1];
                  StageController.setStage(0);
                  return;
               }

               // failIndex goes back to 0 so the paid texts are shown from the first;
               // updateFailText then leads to the exit in failTarget.
               this.screen.tickCount = 0;
               this.failIndex = 0;
               GameScreen.mode = 3;
            }
         }
      }

   }

   /**
    * With failPending set, each paid text stays for more than 15 ticks, and after the last one the
    * stored link is taken. Otherwise the single text is cleared after 10 ticks and mode returns to
    * 0. Two paid texts therefore take about 32 ticks before setStage(0).
    */
   public final void updateFailText() {
      if (this.failPending) {
         if (this.screen.tickCount > 15) {
            if (this.failIndex < this.failTexts.length - 1) {
               ++this.failIndex;
               this.screen.tickCount = 0;
               return;
            }

            GameState.saveVersion = this.screen.scene.links[this.failTarget][0];
            GameState.stage = this.screen.scene.links[this.failTarget][1];
            StageController.setStage(0);
         }
      } else if (this.screen.tickCount > 10) {
         this.failTexts = null;
         GameScreen.mode = 0;
      }

   }

   /**
    * Every 15 ticks this moves to the next cost text, stepping over "0" markers. Past the last
    * entry it ends the message phase, puts the dialog back in its finished state and closes it the
    * same way handleKey does.
    */
   public final void updateMessage() {
      if (this.showingMessage && this.screen.tickCount > 15) {
         // skip entries marked "0"
         do {
            ++this.messageIndex;
            this.screen.tickCount = 0;
            if (this.messageIndex == this.messages.length) {
               this.showingMessage = false;
               this.messageIndex = 0;
               this.messages = null;
               this.screen.tickCount = 0;
               // textDone is restored so dialog.update sees the finished dialog; only when it
               // returns true are the dialog closed, kind restored and rewards granted.
               this.dialog.textDone = true;
               if (this.dialog.update()) {
                  this.dialog = null;
                  this.screen.panelVisible = false;
                  this.quest.kind = this.savedState;
                  this.grantRewards();
                  if (this.hasRewards) {
                     this.screen.tickCount = 0;
                     GameScreen.mode = 4;
                  } else {
                     GameScreen.mode = 0;
                  }
               }

               return;
            }
         } while(this.messages[this.messageIndex].equals("0"));

      }

   }

   // Shakes the view vertically while the dialog's counter runs, then undoes the translation.
   public final void applyShake(Graphics graphics) {
      // shakeCount is compared before it is decremented. With shakeCount 2 and shakeAmount 3, the
      // frames translate by -3, +3 and -3, and the fourth frame resets.
      if (this.dialog.shaking) {
         int dx;
         int dy;
         if (this.dialog.shakeCount-- < 0) {
            this.dialog.shakeAmount = 0;
            this.dialog.shakeCount = 0;
            this.dialog.shaking = false;
            this.dialog.shakeBeforeText = false;
            // Translating by the negated current offset brings the accumulated translation back to
            // zero, since translate adds to it.
            dx = -graphics.getTranslateX();
            dy = -graphics.getTranslateY();
         } else if (this.dialog.shakeCount % 2 == 0) {
            dx = 0;
            dy = this.dialog.shakeAmount;
         } else {
            dx = 0;
            dy = -this.dialog.shakeAmount;
         }

         graphics.translate(dx, dy);
      }
   }

   public final void render(Graphics graphics) {
      // Nothing is drawn while shakeBeforeText is set. frameCount then doesn't advance, which holds
      // off the confirm key.
      if (!this.dialog.shakeBeforeText) {
         if (this.dialog.textDone) {
            // The finished text stays up under the buttons.
            this.dialog.draw(graphics);
            this.dialog.drawButtons(graphics);
         } else if (this.showingMessage) {
            // While the cost texts run, they replace the dialog entirely.
            this.drawMessage(graphics);
         } else {
            this.dialog.draw(graphics);
         }

         ++this.frameCount;
      }

   }

   /**
    * Key -5 or 5 confirms, key -4 or 6 selects button 61 and key -3 or 4 selects button 6; the
    * frameCount gate applies only to confirming.
    */
   public final void handleKey(int keyCode) {
      switch(keyCode) {
      case -5:
      case Canvas.KEY_NUM5:
         if (this.frameCount > 6) {
            this.frameCount = 0;
            if (this.dialog.textDone) {
               // cursorOffset 6 is the button chosen by key 4 or -3. The other button, 61, closes
               // without costs or rewards.
               if (this.dialog.cursorOffset == 6) {
                  // textDone is cleared before paying so that, if applyCosts succeeds, render
                  // draws the cost texts; updateMessage finishes the close later.
                  this.dialog.textDone = false;
                  if (this.applyCosts()) {
                     this.showingMessage = true;
                     this.screen.tickCount = 0;
                     return;
                  }

                  // When not every cost could be paid, the dialog is put back to its finished
                  // state and closed directly, without cost texts.
                  this.showingMessage = false;
                  this.dialog.textDone = true;
                  if (this.dialog.update()) {
                     this.dialog = null;
                     this.screen.panelVisible = false;
                     this.quest.kind = this.savedState;
                     // Closing grants rewards for a completed quest, or promotes newly available
                     // elements; hasRewards decides whether mode 4 shows reward texts.
                     this.grantRewards();
                     if (this.hasRewards) {
                        this.screen.tickCount = 0;
                        GameScreen.mode = 4;
                     } else {
                        GameScreen.mode = 0;
                     }
                  }
               } else {
                  // This button closes without paying or rewarding; only kind is restored.
                  this.dialog = null;
                  this.screen.panelVisible = false;
                  this.quest.kind = this.savedState;
                  GameScreen.mode = 0;
               }
            } else if (!this.showingMessage) {
               // Before the text is finished, confirm advances the dialog, and the same close
               // sequence runs once update reports the end.
               if (this.dialog.update()) {
                  this.dialog = null;
                  this.screen.panelVisible = false;
                  this.quest.kind = this.savedState;
                  this.grantRewards();
                  if (this.hasRewards) {
                     this.screen.tickCount = 0;
                     GameScreen.mode = 4;
                  } else {
                     GameScreen.mode = 0;
                  }
               }
            }
         }
         break;
      case -4:
      case Canvas.KEY_NUM6:
         this.dialog.cursorOffset = 61;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         this.dialog.cursorOffset = 6;
      }

   }
}
