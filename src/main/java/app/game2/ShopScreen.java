/*
 * Runs a shop screen where items are bought by sending an SMS: a paged list, a confirmation text
 * that states the fee, and screens for each result. draw paints whatever the byte state selects.
 * onKey moves between the list, the confirmation and the result states, and hands the purchase to
 * a background thread. sendPayment sends the message, applies the bought effect and stores the
 * purchase data. itemCounts on the game object holds a sent count per list index in its first half
 * and a total fee in its second half, and both the fee text and purchase completion read it.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import J2ME.MyMIDlet;
import J2ME.Scene;
import app.game.Item;
import util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as a Scene whose update and onHide do nothing, so the text scrolling advances inside draw,
 * once per painted frame.
 */
public final class ShopScreen implements Scene {
    private SmsSender smsCodec= new SmsSender();
  /**
   * Screen mode: 0 while paying, 1 for the list or confirmation, 2 for an info error, 27 for a
   * failed payment, 29 for a cancelled one and 30 after a sent message; other values draw only the
   * background and text panel.
   */
  private byte state;
  private int screenWidth;
  private int screenHeight;
  /**
   * Confirmation or result text split into lines; null means the next draw must rebuild it, which
   * is why each transition clears it.
   */
  private Vector wrappedLines;
  /**
   * One flag per item id, where 1 means listed; it must be as long as titles and descriptions,
   * because initItems indexes all three with the same i.
   */
  public static int itemEnabled[] = {
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
  };
  
  /**
   * Indexed by item id, the same id that the purchase switches in onKey and sendPayment test, so
   * these tables must keep one order.
   */
  private static final String titles[] = {
      "激活游戏", "开启关卡", "原地复活", "购买金钱",
      "提升等级", "学习技能", "超级血瓶", "超级魔法瓶",
      "威力MP", "战神模式", "自动补血补蓝", "经验翻倍", "速射枪强化弹",
      "霰弹枪强化弹", "火神机枪强化弹", "大背包升级", "超级背包升级",
      "购买材料大礼包", "购买果实大礼包"
  };

  /**
   * Each description is spliced into the fee text through itemDescs.
   */
  private static final String descriptions[] = {
      "激活正版游戏", "开启后面所有关卡", "原地复活", "购买5000金钱",
      "提升主角2级", "学会一项技能", "一次获得10瓶大血瓶", "一次获得10瓶大魔法瓶",
      "在本关无限使用技能不耗MP", "提升主角5级", "购买后当体力与技能值小于30%时，自动用自己的药剂进行回复",
      "获得经验翻倍", "购买一次获得速射枪强化弹3个",
      "购买一次获得霰弹枪强化弹5个", "购买一次获得火神机枪强化弹2个", "升级背包格子数量", "升级背包格子数量", 
      "可获得添加剂*5，万能药*5，强化石*5，结晶石*5(购买后存放在仓库)", "可获得生命果实*1，格斗果实*1，狂暴果实*1，幸运果实*1(购买后存放在仓库)"
  };
  /**
   * Position in the compacted item arrays, not an item id: itemIds converts it, while itemCounts
   * is indexed by it directly.
   */
  public int selectedIndex;
  /**
   * 0 shows the list, 1 shows the fee confirmation text for the selected item.
   */
  public int confirmState;
  /**
   * Compacted tables that hold only enabled items; they are static, so each new ShopScreen
   * rebuilds them for every instance.
   */
  private static int[] itemIds;
  private static String[] itemNames;
  private static String[] itemDescs;
  /**
   * Highlighted row within the visible page, 0 to pageSize - 1; the up and down keys keep
   * pageStart + cursorRow equal to selectedIndex, starting from 3 + 0.
   */
  public int cursorRow;
  private int pageStart;
  private int pageSize;
  /**
   * Fee per message: the fee text divides totalFee and messageCount by it, so it must not be 0,
   * and each successful send adds it to the sent count.
   */
  private int unitFee;
  private int lineCount;
  /**
   * Vertical text offset, running from 0 down to a negative value; scrollDown gives the next
   * direction and pauseTicks counts the frames waited before moving.
   */
  private int scrollY;
  private boolean scrollDown;
  private int pauseTicks;
  /**
   * Read from itemCounts when the text is built: the total fee from the second half, the count so
   * far from the first.
   */
  private int totalFee;
  private int messageCount;

  static {
    String[] smsResults = {
      "您已经发送", "条短信，还需发送", "条短信。", "条短信，第一条免费短信是用来接收免费游戏信息。"
    };
  }

  /**
   * Fixes a 240x320 screen and opens the list on index 3, below which the up key never goes, so
   * the first three entries are not listed. pageSize is set before initItems because initItems
   * clamps it.
   */
  public ShopScreen(MyMIDlet midlet) {
    scrollY = 0;
    selectedIndex = 3;
    pageSize = 10;
    pageStart = 3;
    state = 1;
    unitFee = 1;
    screenWidth = 240;
    screenHeight = 320;
    initItems();
  }

  /**
   * Copies the enabled entries, in id order, into the compacted arrays; if item 1 were disabled,
   * index 1 would hold id 2. With all 19 flags set, each index equals its id.
   */
  private void initItems() {
      int count = 0;
      for (int i = 0; i < itemEnabled.length; i++) {
          if (itemEnabled[i] == 1) count++;
      }
      // Keeps a page from being longer than the list itself.
      if (pageSize > count) pageSize = count;
      itemIds = new int[count];
      itemNames = new String[count];
      itemDescs = new String[count];
      int idx = 0;
      for (int i = 0; i < itemEnabled.length; i++) {
          if (itemEnabled[i] == 1) {
              itemIds[idx] = i;
              itemNames[idx] = titles[i];
              itemDescs[idx] = descriptions[i];
              idx++;
          }
      }
  }

  public final void draw(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setFont(Fonts.font);
    switch (state) {
    case 0:
      g.setColor(0x00FFFFFF);
      // Anchor 17 is horizontal centre plus top.
      g.drawString("支付中", screenWidth / 2, screenHeight / 2 - Fonts.lineHeight, 17);
      break;

    case 1:
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(68, 69, 71);
      // Two 15-pixel bars at the bottom carry the soft-key labels: confirm at the left (anchor 36,
      // left-bottom) and back at the right (anchor 40, right-bottom).
      g.fillRect(0, screenHeight - 30, screenWidth, 15);
      g.setColor(24, 25, 27);
      g.fillRect(0, screenHeight - 15, screenWidth, 15);
      g.setColor(255, 255, 255);
      g.drawString("确定", 5, screenHeight - 5, 36);
      g.drawString("返回", screenWidth - 5, screenHeight - 5, 40);
      if (confirmState == 0) {
        // Draws at most pageSize rows from pageStart. Row r sits at y = 30 + r*(lineHeight+5), so
        // row 2 with a 16-pixel font is at 72, and the row equal to cursorRow is red.
        for (int i = pageStart; i < itemNames.length; i++) {
          if (i - pageStart >= pageSize) continue;
          if (cursorRow == i - pageStart) {
            g.setColor(0xFF0000);
            g.drawString(itemNames[i], 120, 30 + (i - pageStart) * (Fonts.lineHeight + 5), 17);
          } else {
            g.setColor(0xFFFFFFFF);
            g.drawString(itemNames[i], 120, 30 + (i - pageStart) * (Fonts.lineHeight + 5), 17);
          }
        }

        // Dropped while the list shows, so that entering the confirmation builds the text afresh
        // for the current selection.
        wrappedLines = null;
      } else {
        if (wrappedLines == null) {
          // Built once per visit. With unitFee 1, totalFee 4 and messageCount 1, the text reads 4
          // messages, 4 in total, message number 1.
          totalFee = gameIns.uiHelper.itemCounts[gameIns.uiHelper.itemCounts.length / 2 + selectedIndex];
          messageCount = gameIns.uiHelper.itemCounts[selectedIndex];
          wrappedLines = StringUtil.wrap((new StringBuffer())
                  .append("您现在使用的是示例网络提供的全能助理业务。点击“确认”，短信点播，您将")
                  .append(itemDescs[selectedIndex])
                  .append("，信息费")
                  .append(unitFee)
                  .append("元/条，共")
                  .append(totalFee / unitFee)
                  .append("条，合计")
                  .append(totalFee)
                  .append("元，不含通信费。（第")
                  .append(messageCount / unitFee)
                  .append("条)。客服电话：4000000000。").toString(), Fonts.font, screenWidth - 10, "~");
          lineCount = wrappedLines.size();
        }
        // The clip stops the text 40 pixels above the bottom, keeping the soft-key bars clear.
        g.setClip(0, 0, screenWidth, screenHeight - 40);
        for (int i = 0; i < lineCount; i++) {
            g.drawString((String) wrappedLines.elementAt(i), 5, i * (Fonts.lineHeight + 1) + 5 + scrollY, 20);
        }
        // After 150 frames the text climbs one pixel per frame until its bottom,
        // lineCount*(lineHeight+1)+5+scrollY, fits in screenHeight-40, then waits and returns to
        // 0. For example, 20 lines of 17 pixels give 345 > 280, so it stops at scrollY = -65.
        pauseTicks++;
        if (pauseTicks > 150) {
          if (scrollDown) {
            if (scrollY < 0) {
              scrollY++;
            } else {
              scrollDown = false;
              pauseTicks = 0;
            }
          } else {
            if (lineCount * (Fonts.lineHeight + 1) + 5 + scrollY > screenHeight - 40) {
              scrollY--;
            } else {
              scrollDown = true;
              pauseTicks = 0;
            }
          }
        }
      }
      // The counter leaves out the first three entries: selectedIndex 3 with 19 items reads 1/16,
      // with the number ending at the centre and the slash and total starting there.
      if (confirmState <= 0) {
        g.setColor(255,255,255);
        g.drawString((new StringBuffer()).append(selectedIndex + 1 - 3).append("").toString(), screenWidth / 2, screenHeight - 5, 40);
        g.drawString("/", screenWidth / 2, screenHeight - 5, 36);
        g.drawString((new StringBuffer()).append(itemNames.length - 3).append("").toString(), screenWidth / 2 + Fonts.font.stringWidth("/"), screenHeight - 5, 36);
      }
      break;

    case 2:
      g.setColor(0x00FFFFFF);
      g.drawString("获取信息错误！", screenWidth / 2, screenHeight / 2, 17);
      g.drawString("确定", screenWidth - 5, screenHeight - 5, 40);
      break;

    case 27:
      g.setColor(0x00FFFFFF);
      g.drawString("支付失败", screenWidth / 2, screenHeight / 2, 17);
      g.drawString("确定", screenWidth - 5, screenHeight - 5, 40);
      break;

    case 29:
      g.setColor(0x00FFFFFF);
      g.drawString("支付取消", screenWidth / 2, screenHeight / 2, 17);
      g.drawString("确定", screenWidth - 5, screenHeight - 5, 40);
      break;

    case 30:
      paintPaid(g);
      break;
    }
    gameIns.uiHelper.drawTextPanel(g);
  }

  public final void update() {
  }

  /**
   * While a tip is kept, only fire or 5 act, and they just clear it. Otherwise the key is handled
   * by state: in the list, -7 backs out, -6, -5 and 53 confirm, -1 and 50 move up, and -2 and 56
   * move down.
   */
  public final void onKey(int keyCode) {
    if (gameIns.uiHelper.keepTip) {
      if (keyCode == -5 || keyCode == 53) {
        gameIns.uiHelper.keepTip = false;
        return;
      }
    } else {
        switch (state) {
        case 1:
          switch (keyCode) {
          case -7:
            wrappedLines = null;
            // Back from the confirm text or the list. If the game is locked (item 0 not owned, or
            // item 1 on floor 1 without all levels open), or if the hero is dead on the revive
            // item, the game saves and goes to scene 3. Otherwise it leaves the confirmation or
            // returns to the scene that pendingAction names (1 the level, else the game).
            if ((itemIds[selectedIndex] == 0 && !gameIns.uiHelper.fullVersion) || ((itemIds[selectedIndex] == 1) && gameIns.uiHelper.floorLevel == 1 && !gameIns.uiHelper.allLevelsOpen) || (itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0)) {
                gameIns.uiHelper.save();
                gameIns.showScreen(3);
                confirmState = 0;
            } else if ((itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0)) {
                if(gameIns.pendingAction == 1)
                    gameIns.showScreen(7);
                else
                    gameIns.showScreen(9);
                confirmState = 0;
            } else if (confirmState == 1) {
                confirmState = 0;
            } else {
                if(gameIns.pendingAction == 1)
                    gameIns.showScreen(7);
                else 
                    gameIns.showScreen(9);
            }
            return;
         case -6:
          case -5:
          case 53:
              // Cases that end in break fall through to confirmState = 1 below; cases that return
              // either open the confirmation themselves or show a tip and stay in the list.
              if(confirmState == 0) {
              // Items that can still be bought move on to the confirmation text
              switch (itemIds[selectedIndex]) {
                case 0:
                    if (gameIns.uiHelper.fullVersion) {
                            gameIns.uiHelper.keepTip = true;
                            gameIns.uiHelper.message = "已开启";
                            return;
                    }
                    break;
                case 1:
                    if (gameIns.uiHelper.allLevelsOpen) {
                            gameIns.uiHelper.keepTip = true;
                            gameIns.uiHelper.message = "已开启";
                            return;
                    }
                    break;
                case 2:
                    confirmState = 1;
                    return;
                case 3:
                    confirmState = 1;
                    return;
                case 4:
                    if (gameIns.uiHelper.player.level >= gameIns.uiHelper.player.maxLevel) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "等级已提升至最高";
                        return;
                    }
                    break;
                case 5: 
                    // Confirmation opens only if some skill slot is still 0; sendPayment later
                    // unlocks the first such slot.
                    boolean premium = false;
                    for (int i = 0; i < gameIns.uiHelper.skillUnlocked.length; i++) {
                        if (gameIns.uiHelper.skillUnlocked[i] == 0) {
                            premium = true;
                            confirmState = 1;
                            break;
                        }
                    }
                    if (!premium) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "技能已全部学会";
                        return;
                    }
                    return;
                case 6:
                case 7:
                    confirmState = 1;
                    return;
                case 8:
                    if(gameIns.uiHelper.unlimitedSkills){
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已开启";
                        return;
                    }
                    break;
                case 9:
                    if (gameIns.uiHelper.player.level >= gameIns.uiHelper.player.maxLevel) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "等级已提升至最高";
                        return;
                    }
                    break;
                case 10:
                    if (gameIns.uiHelper.autoHeal) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已开启";
                        return;
                    }
                    break;
                case 11:
                    if (gameIns.uiHelper.expBoost) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已开启";
                        return;
                    }
                    break;
                case 12:
                case 13:
                case 14:
                    confirmState = 1;
                    return;
                case 15:
                    // Bag upgrades run in order: the big bag (item 15) needs area 1, and the
                    // super bag (item 16) needs area 2.
                    if (gameIns.uiHelper.player.area == 1) {
                        confirmState = 1;
                        return;
                    } else if (gameIns.uiHelper.player.area == 2) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已为大背包";
                        return;
                    } else if (gameIns.uiHelper.player.area == 3) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已为超级背包";
                        return;
                    }
                    return;
                case 16:
                    if (gameIns.uiHelper.player.area == 2) {
                        confirmState = 1;
                        return;
                    } else if (gameIns.uiHelper.player.area == 1) {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "请先升级为大背包";
                        return;
                    } else {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "已为超级背包";
                        return;
                    }
                case 17:
                case 18:
                    confirmState = 1;
                    return;
                // Ids outside 0 to 18 do nothing.
                default:
                    return;
                }
                confirmState = 1;
                return;
              }
                // With the confirmation already shown, confirm switches to the paying screen and
                // starts a thread, so the key handler returns without waiting.
                state = 0;
                Thread t = new RunnerThread(this);
                t.start();
                return;
          case 56:
          case -2:
            // Down stops at the last item. The cursor moves within the page until its last row,
            // after which the page shifts by one; in the confirmation text these keys do nothing.
            if (confirmState == 0 && selectedIndex < itemNames.length - 1) {
              selectedIndex++;
              if (cursorRow < pageSize - 1) cursorRow++;
              else pageStart++;
              return;
            }
            break;

          case 50:
          case -1:
            // Up stops at index 3, the first listed entry.
            if (confirmState == 0 && selectedIndex > 3) {
              selectedIndex--;
              if (cursorRow > 0) cursorRow--;
              else pageStart--;
              return;
            }
            break;
          }
          break;
          
        case 2:
          // For activation, the level unlock, or a revive while dead, back saves and goes to scene
          // 3; confirmState is cleared in every case.
          if (keyCode == -7) {
            if(((itemIds[selectedIndex] == 0) || (itemIds[selectedIndex] == 1) || (itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0))){
                   gameIns.uiHelper.save();
                   gameIns.showScreen(3);
            }
            confirmState = 0;
          }
          break;
          
        case 27:
          if (keyCode == -7) {
            // Back from a failure returns to the list, except for the same locked items, which
            // save and go to scene 3.
            state = 1;
            if(((itemIds[selectedIndex] == 0) || (itemIds[selectedIndex] == 1) || (itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0))){
                   gameIns.uiHelper.save();
                   gameIns.showScreen(3);
            }
            confirmState = 0;
          }
          return;

        case 29:
          if (keyCode == -7) {
            // Same handling as for a failed payment.
            state = 1;
             if(((itemIds[selectedIndex] == 0) || (itemIds[selectedIndex] == 1) || (itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0))){
                   gameIns.uiHelper.save();
                   gameIns.showScreen(3);
            }            
            confirmState = 0;
          }
          return;

        case 30:
          // While isPurchased(selectedIndex) holds, paintPaid shows the fee text again, and the
          // left key starts another payment thread from the paying screen.
          if (keyCode == -6 && gameIns.uiHelper.isPurchased(selectedIndex)) {
            state = 0;
            (new WorkerThread(this)).start();
            wrappedLines = null;
          }
          // If isPurchased holds, back returns to the list; the locked items go to scene 3, and
          // activation skips the save. Otherwise back leaves the shop and zeroes this index's sent
          // count, so a later purchase starts counting again.
          if (keyCode == -7) {
              wrappedLines = null;
              if (gameIns.uiHelper.isPurchased(selectedIndex)) {                   
                  state = 1;
                   if((itemIds[selectedIndex] == 0) || (itemIds[selectedIndex] == 1) || (itemIds[selectedIndex] == 2 && gameIns.uiHelper.player.health <= 0)){
                      if(itemIds[selectedIndex] != 0)
                          gameIns.uiHelper.save();
                      gameIns.showScreen(3);
                   }                
                   confirmState = 0;
              }else{
                  if(gameIns.pendingAction == 1)
                      gameIns.showScreen(7);
                  else
                      gameIns.showScreen(9);
                  gameIns.uiHelper.itemCounts[selectedIndex] = 0;
              }
          }
      } 
    }
  }

  /**
   * Draws the state-30 screen with the same bars and scrolling as the confirmation. While
   * isPurchased(selectedIndex) holds, it shows the fee text and a confirm label; otherwise it
   * shows a completion message with only back. The text is built once per visit, and scrollY
   * restarts at 0 when it is.
   */
  private void paintPaid(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(68, 69, 71);
    g.fillRect(0, screenHeight - 30, screenWidth, 15);
    g.setColor(24, 25, 27);
    g.fillRect(0, screenHeight - 15, screenWidth, 15);
    g.setColor(255, 255, 255);
    if(wrappedLines == null){
        if(gameIns.uiHelper.isPurchased(selectedIndex)){
             totalFee = gameIns.uiHelper.itemCounts[gameIns.uiHelper.itemCounts.length / 2 + selectedIndex];
             messageCount = gameIns.uiHelper.itemCounts[selectedIndex];
             wrappedLines = StringUtil.wrap((new StringBuffer())
                           .append("您现在使用的是示例网络提供的全能助理业务。点击“确认”，短信点播，您将")
                           .append(itemDescs[selectedIndex])
                           .append("，信息费")
                           .append(unitFee)
                           .append("元/条，共")
                           .append(totalFee / unitFee)
                           .append("条，合计")
                           .append(totalFee)
                           .append("元，不含通信费。（第")
                           .append(messageCount / unitFee)
                           .append("条)。客服电话：4000000000。").toString(), Fonts.font, screenWidth - 10, "~");
        }else{
            wrappedLines = StringUtil.wrap("您好，您已经购买成功，可以继续游戏，祝您游戏愉快！", Fonts.font, screenWidth - 10, " ");
        }
        scrollY = 0;
        lineCount = wrappedLines.size();
    }
    if(gameIns.uiHelper.isPurchased(selectedIndex)){
        g.drawString("确定", 5, screenHeight - 5, 36);
    }
    g.drawString("返回", screenWidth - 5, screenHeight - 5, 40);

    g.setClip(0, 0, screenWidth, screenHeight - 40);
    for (int i = 0; i < lineCount; i++) {
      g.drawString((String) wrappedLines.elementAt(i), 5, i * (Fonts.lineHeight + 1) + 5 + scrollY, 20);
    }
    // Same scroll cycle as in draw, sharing scrollY, scrollDown and pauseTicks with it.
    pauseTicks++;
    if (pauseTicks > 150) {
      if (scrollDown) {
        if (scrollY < 0) {
          scrollY++;
        } else {
          scrollDown = false;
          pauseTicks = 0;
        }
      } else {
        if (lineCount * (Fonts.lineHeight + 1) + 5 + scrollY > screenHeight - 40) {
          scrollY--;
        } else {
          scrollDown = true;
          pauseTicks = 0;
        }
      }
    }
  }

  public final void onHide() {
  }

  // Sends the SMS configured in the "sms" app property ("number|content") and applies the purchase
  static void sendPayment(ShopScreen ui) {
    // The paying screen stays up if the result is none of 0, 1 or 2.
    ui.state = 0;
    // The property must contain '|': the part before it is the destination and the rest is the
    // content. Without a '|', indexOf gives -1 and substring throws; a missing property makes
    // indexOf throw.
    String sms = ((MIDlet) gameIns.midlet).getAppProperty("sms");
    int index = sms.indexOf("|");
    byte result = SmsSender.sendSms(sms.substring(0, index), sms.substring(index + 1));
    switch (result) {
    // Success adds unitFee to this index's sent count, and the item's effect is applied only when
    // isPurchased returns false after that update.
    case 0:
      ui.state = 30;
      gameIns.uiHelper.itemCounts[ui.selectedIndex] += ui.unitFee;
      if (!gameIns.uiHelper.isPurchased(ui.selectedIndex)) {
          switch (itemIds[ui.selectedIndex]) {
          case 0:
                  gameIns.uiHelper.fullVersion = true;
                  break;
          case 1 :
                  gameIns.uiHelper.allLevelsOpen = true;
                  break;
          case 2:
                  gameIns.uiHelper.revivePurchased = true;
                  gameIns.uiHelper.player.health = gameIns.uiHelper.player.maxHealth;
                  gameIns.uiHelper.player.energy = gameIns.uiHelper.player.maxEnergy;
                  gameIns.uiHelper.player.onAction(5);
                  break;
          case 3:
                  gameIns.uiHelper.player.money += 5000;
                  break;
          case 4:
                  // Level-ups run only while the level is below maxLevel.
                  if (gameIns.uiHelper.player.level < gameIns.uiHelper.player.maxLevel) {
                      gameIns.uiHelper.player.levelUp();
                      gameIns.uiHelper.player.levelUp();
                  }
                  break;
          case 5:
                  for (int i = 0; i < gameIns.uiHelper.skillUnlocked.length; i++) {
                      if (gameIns.uiHelper.skillUnlocked[i] == 0) {
                          gameIns.uiHelper.skillUnlocked[i] = 1;
                          break;
                      }
                  }
                  break;
          case 6:
                  // Potions are looked up in itemTable by Integer key and added 10 at a time,
                  // matching the bottle descriptions.
                  Item hp = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("1"));
                  gameIns.uiHelper.player.addItem(hp, 10);
                  break;
          case 7:
                  Item mp = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("3"));
                  gameIns.uiHelper.player.addItem(mp, 10);
                  break;
          case 8:
                  gameIns.uiHelper.unlimitedSkills = true;
                  gameIns.uiHelper.player.energy = gameIns.uiHelper.player.maxEnergy;                
                  break;
          case 9:
                  if (gameIns.uiHelper.player.level < gameIns.uiHelper.player.maxLevel) {
                    for (int i = 0; i < 5; i++) {
                        gameIns.uiHelper.player.levelUp();
                    }
                  }
                  break;          
          case 10:
                  gameIns.uiHelper.autoHeal = true;
                  break;
          case 11:
                  gameIns.uiHelper.expBoost = true;
                  break;
          case 12:  
                  // Quantities 3, 5 and 2 match the three ammunition descriptions.
                  gameIns.uiHelper.buyItem(19, 3);
                  break;
          case 13:
                  gameIns.uiHelper.buyItem(20, 5);
                  break;
          case 14:
                  gameIns.uiHelper.buyItem(21, 2);
                  break;
          case 15:
                  // Repeats the area test made before confirming, so the upgrade is applied only
                  // from area 1 or area 2 respectively.
                  if (gameIns.uiHelper.player.area == 1) {
                      gameIns.uiHelper.upgradeGrid(false);
                  }
                  break;
          case 16:
                  if (gameIns.uiHelper.player.area == 2) {
                      gameIns.uiHelper.upgradeGrid(false);
                  }
                  break;
          case 17:
                  // The bundles add four table items each: keys 33 to 36 at five apiece here, and
                  // keys 37 to 40 at one apiece below.
                  Item monster4 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("33"));
                  gameIns.uiHelper.player.addItem(monster4, 5);
                  Item monster5 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("34"));
                  gameIns.uiHelper.player.addItem(monster5, 5);
                  Item monster6 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("35"));
                  gameIns.uiHelper.player.addItem(monster6, 5);
                  Item monster7 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("36"));
                  gameIns.uiHelper.player.addItem(monster7, 5);
                  break;
          case 18:
                  Item monster8 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("37"));
                  gameIns.uiHelper.player.addItem(monster8, 1);
                  Item monster9 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("38"));
                  gameIns.uiHelper.player.addItem(monster9, 1);
                  Item monster10 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("39"));
                  gameIns.uiHelper.player.addItem(monster10, 1);
                  Item monster11 = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("40"));
                  gameIns.uiHelper.player.addItem(monster11, 1);
                  break;
          }   
      }
      // Writes every itemCount as an int, then nine flags in a fixed order, as record 3; whatever
      // reads the record must use the same order. A failure is only printed, and the state stays
      // 30.
      try {
          ByteArrayOutputStream os2 = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(os2);
          for(int i=0; i<gameIns.uiHelper.itemCounts.length;i++){
              output.writeInt(gameIns.uiHelper.itemCounts[i]);
          }
          output.writeBoolean(gameIns.uiHelper.fullVersion);
          output.writeBoolean(gameIns.uiHelper.allLevelsOpen);
          output.writeBoolean(gameIns.uiHelper.otherPurchase1);
          output.writeBoolean(gameIns.uiHelper.otherPurchase2);
          output.writeBoolean(gameIns.uiHelper.otherPurchase3);
          output.writeBoolean(gameIns.uiHelper.expBoost);
          output.writeBoolean(gameIns.uiHelper.revivePurchased);
          output.writeBoolean(gameIns.uiHelper.unlimitedSkills);
          output.writeBoolean(gameIns.uiHelper.autoHeal);
          
          byte[] data = os2.toByteArray();
          gameIns.saveStore.writeRecord(3, data, 0, data.length);
          output.close();
          os2.close();
      }catch(Exception ex){
          ex.printStackTrace();
      }
      // Cleared so that paintPaid builds its text for the new count.
      ui.wrappedLines = null;
      if(itemIds[ui.selectedIndex] > 1) return;
      break;
    // Result 2 leads to the failure screen and result 1 to the cancel screen, both rebuilding
    // their text.
    case 2:
      ui.wrappedLines = null;
      ui.state = 27;
      break;
    case 1:
      ui.wrappedLines = null;
      ui.state = 29;
      break;
    } 
  }
}
