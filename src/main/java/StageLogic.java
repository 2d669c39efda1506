// 关卡/比赛的主循环、初始化和流程推进逻辑。
final class StageLogic {
   // 根据当前界面和模式推进关卡流程，结束后切换到下一关或恢复界面。
   static void advanceStage() {
      // Nothing happens unless the screen state is 9 with subMode 2, or the state is 10 or 21. Two
      // paths end in screen state 8. The third path, a state-21 restart with a queued mode,
      // rebuilds the stage in place and returns early.
      if (GameCanvas.screenState == 9 && GameCanvas.subMode == 2 || GameCanvas.screenState == 10 || GameCanvas.screenState == 21) {
         // loadStep starts at -3 for both exit paths that reach setScreenState(8). Only the
         // restart path below overwrites it with 0.
         GameCanvas.loadStep = -3;
         if (GameCanvas.screenState == 21) {
            // A pendingMode of -1 means no restart is queued. Otherwise the pending mode, player,
            // targetY and facing are copied into the live fields before anything reads them,
            // because every builder called below depends on gameMode and facingRight.
            if (GameCanvas.pendingMode != -1) {
               GameCanvas.loadStep = 0;
               GameCanvas.gameMode = GameCanvas.pendingMode;
               GameCanvas.selectedPlayer = GameCanvas.pendingPlayer;
               GameCanvas.targetY = GameCanvas.pendingTargetY;
               GameCanvas.facingRight = GameCanvas.pendingFacing;
               // Mode 16 goes back to screen state 5 at difficulty 0, the first step of its
               // script. Every other mode goes to state 35 with menuIndex2 and pendingAction
               // cleared to -1.
               if (GameCanvas.pendingMode == 16) {
                  GameCanvas.screenState = 5;
                  GameCanvas.difficulty = 0;
               } else {
                  GameCanvas.screenState = 35;
                  GameCanvas.menuIndex2 = -1;
                  GameCanvas.pendingAction = -1;
               }

               // The order of these calls matters. initStage sets Unit.baseSpeed and sets
               // delayCounter to -1. createUnits reads baseSpeed and matchHistory. createPanels
               // creates activeScene. resetRound raises delayCounter to 0 and touches every unit.
               // setupStageStart needs both the units and activeScene.
               initStage();
               createUnits();
               createPanels();
               resetRound();
               setupStageStart();

               // This runs after setupStageStart, so it clears the redraw flag on all ten units,
               // including those that modes 8 and 16 had just set to true while hiding them.
               for(int var0 = 0; var0 < 10; ++var0) {
                  GameCanvas.units[var0].redraw = false;
               }

               // Returning here skips setScreenState(8), so a restarted stage stays in state 5 or
               // 35.
               return;
            }

            // If state 21 arrives with no queued mode, both the refresh and restart flags are
            // raised, maxFatigue is set to 30 and bestPick is cleared to -1.
            GameCanvas.pendingRefresh = true;
            GameCanvas.pendingRestart = true;
            GameCanvas.maxFatigue = 30;
            GameCanvas.bestPick = -1;
         } else {
            // pendingRefresh is false only when leaving state 9. bestPick records the state being
            // left (9 or 10), unless a completed level replaces it with 37 below.
            GameCanvas.pendingRefresh = GameCanvas.screenState != 9;
            GameCanvas.pendingRestart = true;
            GameCanvas.maxFatigue = -1;
            GameCanvas.bestPick = GameCanvas.screenState;
            if (GameCanvas.screenState == 10) {
               // A completed level moves on to currentPhase + 1, restores selectedTeam from
               // saveData byte 41 and saves through loadOrSaveRecord(true). Otherwise the screen
               // switches to 26 in mode 16, or to 24 in any other mode, passing pendingArg.
               if (GameCanvas.levelComplete) {
                  LevelLogic.advanceLevel(GameCanvas.currentPhase + 1);
                  GameCanvas.bestPick = 37;
                  GameCanvas.selectedTeam = GameCanvas.saveData[41];
                  GameCanvas.loadOrSaveRecord(true);
               } else {
                  GameCanvas.changeScreen(GameCanvas.gameMode == 16 ? 26 : 24, GameCanvas.pendingArg);
               }
            }
         }

         // Every path except the restart ends here, in screen state 8.
         GameCanvas.setScreenState(8);
      }
   }

   // 在关卡界面中检测特殊按键触发。
   static void checkTriggers() {
      // var1 carries the wait value that the second trigger stores into pendingWait.
      int var1;
      // Key mask 2097152 acts only while confirmPending is set and the screen state is 5. It
      // switches to screen 46, then stops all sounds and closes the sound cache.
      if (GameCanvas.isKeyPressed(2097152) && GameCanvas.confirmPending && GameCanvas.screenState == 5) {
         GameCanvas.changeScreen(46, 0);
         SoundManager.stopAll();
         SoundManager.closeCache();
      }

      // The second trigger needs key mask 524288, a game mode of 4 or less, screen state 5, no
      // demo, time left on deadline, and an active unit whose state is neither 36 nor -1.
      // setupStageStart puts every unit into state 36, so the trigger stays inactive until the
      // active unit leaves that state.
      if (GameCanvas.isKeyPressed(524288) && GameCanvas.gameMode <= 4 && GameCanvas.screenState == 5 && !GameCanvas.demoMode && GameCanvas.units[GameCanvas.activeUnit].state != 36 && GameCanvas.units[GameCanvas.activeUnit].state != -1 && GameCanvas.deadline > 0L) {
         // This tests bits 16 to 30 of zone. At creation, units 5-9 get zone 262144 (bit 18),
         // which is inside this range, and units 0-4 get 4, which is outside it.
         if ((GameCanvas.units[GameCanvas.activeUnit].zone & 2147418112) != 0) {
            // flagsA &= -385 clears bits 7 and 8 (values 128 and 256). Phase 5 then starts with no
            // wait.
            GameCanvas.setPhase(5);
            GameCanvas.flagsA &= -385;
            var1 = 0;
         } else {
            // On the other branch, a unit without the ball ends the method at once and pendingWait
            // keeps its old value. A unit with the ball gets phase 7 and a wait of 800.
            if (!GameCanvas.units[GameCanvas.activeUnit].hasBall) {
               return;
            }

            GameCanvas.setPhase(7);
            var1 = 800;
         }

         GameCanvas.pendingWait = var1;
      }

   }

   // 从 mapData 中读取一条 12 字节玩家记录副本。
   private static byte[] readRecord(int var0) {
      // Record i occupies bytes i*12 to i*12+11 of mapData; record 3, for example, is bytes 36-47.
      // A new array is returned, so scaling the copy in loadPlayerData leaves mapData unchanged.
      byte[] var1 = new byte[12];
      System.arraycopy(GameCanvas.mapData, var0 * 12, var1, 0, 12);
      return var1;
   }

   // 载入双方球队数据和球员记录。
   static void loadPlayerData(int var0, int var1, boolean var2) {
      // Both tables are replaced on every call. Each side has a 42-byte roster and fifteen 12-byte
      // player records. Any slot that is not loaded below keeps a zero-filled 12-byte array.
      GameCanvas.rosterData = new byte[2][42];
      GameCanvas.matchHistory = new byte[2][15][12];
      int var4 = 0;
      int var3;
      int var5;
      int var6;
      // Only team indices 0-32 are loaded. Any other value, such as the -1 that startLevel passes,
      // leaves that side zero-filled. The first 12 roster bytes come from sliceRecord, followed by
      // one 2-byte entry per player.
      if (var0 >= 0 && var0 <= 32) {
         System.arraycopy(GameScreen.sliceRecord(var0), 0, GameCanvas.rosterData[0], 0, 12);

         // Player j of team t is global record sumSegmentsBefore(t) + j. That index is also stored
         // big-endian at roster offset 12 + 2j, so 15 players fill offsets 12-41, exactly the 42
         // bytes. For example, if sumSegmentsBefore returns 40, player 2 reads record 42 and
         // writes 42 into bytes 16-17. palette[t] must not exceed 15.
         for(var5 = 0; var5 < GameCanvas.palette[var0]; ++var5) {
            var6 = GameCanvas.sumSegmentsBefore(var0) + var5;
            GameCanvas.matchHistory[0][var5] = readRecord(var6);
            GameCanvas.writeShortBE(GameCanvas.rosterData[0], 12 + var5 * 2, var6);
         }
      }

      if (var1 >= 0 && var1 <= 32) {
         System.arraycopy(GameScreen.sliceRecord(var1), 0, GameCanvas.rosterData[1], 0, 12);

         for(var5 = 0; var5 < GameCanvas.palette[var1]; ++var5) {
            var6 = GameCanvas.sumSegmentsBefore(var1) + var5;
            GameCanvas.matchHistory[1][var5] = readRecord(var6);
            GameCanvas.writeShortBE(GameCanvas.rosterData[1], 12 + var5 * 2, var6);
         }

         // These mode checks sit inside the second team's branch, so they run only when var1 is in
         // 0-32. Mode 16 overwrites the first player of both sides with records teamSlotA and
         // teamSlotB. Mode 8 overwrites only side 0. Both modes return before any scaling.
         if (GameCanvas.gameMode == 16) {
            GameCanvas.matchHistory[0][0] = readRecord(GameCanvas.teamSlotA);
            GameCanvas.matchHistory[1][0] = readRecord(GameCanvas.teamSlotB);
            return;
         }

         if (GameCanvas.gameMode == 8) {
            GameCanvas.matchHistory[0][0] = readRecord(GameCanvas.teamSlotA);
            return;
         }

         // When var2 is false, bytes 4-11 of all 15 of side 1's records are scaled by
         // teamWeights[selectedTeam] percent, using integer maths. For example, 80 with a weight
         // of 75 gives 80*75/100 = 60. Signed bytes are used, so stored values above 127 are read
         // as negative.
         if (!var2) {
            for(var3 = 0; var3 < 15; ++var3) {
               for(int i = 4; i <= 11; ++i) {
                  GameCanvas.matchHistory[1][var3][i] = (byte)(GameCanvas.matchHistory[1][var3][i] * Unit.teamWeights[GameCanvas.selectedTeam] / 100);
               }
            }

            return;
         }
      }

   }

   // 初始化关卡通用参数，并按当前关卡状态重置部分战斗开关。
   static void initStage() {
      // Both camera and scroll limits are in pixels. maxBaseX is the map width in 8-pixel tiles
      // minus the 176-pixel view; with a cursorIndex of 60 it is 480 - 176 = 304. scrollCamera
      // clamps baseX to this value.
      GameCanvas.baseX = 152;
      GameCanvas.baseY = 0;
      GameCanvas.inputLocked = false;
      GameCanvas.maxBaseX = GameCanvas.cursorIndex * 8 - 176;
      GameCanvas.sprites[0].rowFlag = 6;
      GameCanvas.sprites[8].rowFlag = 6;
      // delayCounter starts at -1 so that the increment in resetRound makes the first round number
      // 0.
      GameCanvas.delayCounter = -1;
      GameCanvas.lastSlot = -1;
      GameCanvas.hitMode = 0;
      // stats and statGrid are freshly zeroed for each stage, with 62 and 930 shorts.
      GameCanvas.stats = new short[62];
      GameCanvas.statGrid = new short[930];
      // Only modes 1, 2 and 4 set a start row: 0 when facingRight is set, otherwise 5. Other modes
      // keep the old startRow and startCol.
      if (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 4 || GameCanvas.gameMode == 1) {
         GameCanvas.startRow = GameCanvas.facingRight ? 0 : 5;
         GameCanvas.startCol = 0;
      }

      // An inputFlags of -1 sets every bit. applyStep later clears or sets single bits of it for
      // each step.
      Unit.inputFlags = -1;
      Unit.lastInput = -1;
      GameCanvas.pendingEnd = false;
      GameCanvas.tickers = new short[75];
      GameCanvas.slotStatus = new byte[15];
      GameCanvas.formationA = 0;
      GameCanvas.formationC = 5;
      // The default flagsA is 33. In mode 4, a nonzero big-endian short read from saveData bytes
      // 45-46 replaces it.
      GameCanvas.flagsA = 33;
      int var0 = GameCanvas.readShortBE(GameCanvas.saveData, 45);
      if (GameCanvas.gameMode == 4 && var0 != 0) {
         GameCanvas.flagsA = var0;
      }

      // A roll below 5 shifts the formations: a roll of 2, for example, gives formationB 2 and
      // formationD 5 + 6 = 11. A roll of 5 or more keeps 0 and 5 and sets bit 7 (value 128) of
      // flagsB instead.
      int var1 = Unit.randomInt(0, 6);
      GameCanvas.formationB = 0;
      GameCanvas.formationD = 5;
      GameCanvas.flagsB = 18;
      if (var1 < 5) {
         GameCanvas.formationB = 0 + var1;
         GameCanvas.formationD = 5 + var1 * 3;
      } else {
         GameCanvas.flagsB |= 128;
      }

      GameCanvas.disableLists = false;
      // baseSpeed is read by createUnits as each unit's fatigue, and by resetRound as the speed
      // step.
      Unit.baseSpeed = Unit.speedTable[GameCanvas.selectedOption];
      GameCanvas.statSnapshotB = 0;
      GameCanvas.statSnapshotA = 0;
   }

   // 重置一小局比赛的单位、球、速度和场面状态。
   static void resetRound() {
      // This clears per-round state held in GameCanvas and the static fields of Unit, so the next
      // round starts without leftovers from the previous play.
      GameCanvas.shakeTimer = 0;
      GameCanvas.screenMode = 0;
      GameCanvas.selectedUnit = -1;
      GameCanvas.state = -1;
      GameCanvas.pendingAction2 = -1;
      GameCanvas.pendingPause = -1;
      GameCanvas.pendingWait = -1;
      GameCanvas.pendingPause2 = -1;
      GameCanvas.scrollStep = 0;
      GameCanvas.facingLeft = true;
      // The 45 bytes are 15 three-byte event entries that updateRecordBuffer counts down and
      // fires.
      GameCanvas.recordBuffer = new byte[45];
      Unit.bestValue = 0;
      Unit.lastIndex = -1;
      Unit.cellOccupant = -1;
      Unit.interceptSlot = -1;
      Unit.hitHistory = 0;
      Unit.pendingMoveA = 0;
      Unit.pendingMoveB = 0;
      Unit.moveCounter = 0;
      Unit.pendingMoveC = false;
      Unit.pendingMoveD = false;
      // If randomInt returns a non-negative value, its remainder 0-7 places the offset in the
      // range -2 to 5.
      Unit.randomOffset = Unit.randomInt(0, 100) % 8 - 2;
      GameCanvas.bonus = 0;
      // All 33 cell occupants are restored from initialOccupant.
      System.arraycopy(GameCanvas.initialOccupant, 0, GameCanvas.cellOccupant, 0, 33);
      // shotClockStart keeps the starting value of 24 so that checkStageEvent can measure how many
      // counts have been used, since shotClockStart - shotClock reaching 8 raises event 1.
      GameCanvas.shotClock = 24;
      GameCanvas.shotClockStart = GameCanvas.shotClock;
      // speed is the budget of 8800 ticks that checkStageEvent drains while the ball owner is in
      // state 10 with anim 53.
      GameCanvas.speed = 8800;
      GameCanvas.moving = false;
      GameCanvas.pastHalfCourt = false;
      // Setting lastSaveTime to now makes the first checkStageEvent of the round measure its
      // elapsed ticks from this moment.
      GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
      GameCanvas.clockRunning = false;
      GameCanvas.countdown = 72;
      // Counts rounds. Values 0-3 use periodLengths[selectedOption] and later ones periodLengths[4 +
      // selectedOption]. The counter is capped at 5, but from the seventh call on it first reaches
      // 6, which sets disableLists; only initStage clears disableLists.
      ++GameCanvas.delayCounter;
      if (GameCanvas.delayCounter < 4) {
         GameCanvas.deadline = GameCanvas.periodLengths[GameCanvas.selectedOption];
      } else {
         if (GameCanvas.delayCounter > 5) {
            GameCanvas.disableLists = true;
         }

         GameCanvas.delayCounter = GameCanvas.delayCounter <= 5 ? GameCanvas.delayCounter : 5;
         GameCanvas.deadline = GameCanvas.periodLengths[4 + GameCanvas.selectedOption];
      }

      // For rounds 0-3, units 0-4 take var0 and units 5-9 take its opposite, so rounds 2 and 3
      // feed a different second argument to differs. From round 4 on, the sides follow facingRight
      // directly.
      boolean var0 = GameCanvas.differs(GameCanvas.facingRight, GameCanvas.delayCounter == 2 || GameCanvas.delayCounter == 3);

      for(int var2 = 0; var2 < 10; ++var2) {
         if (GameCanvas.delayCounter < 4) {
            GameCanvas.units[var2].atRight = var2 < 5 ? var0 : !var0;
         } else {
            GameCanvas.units[var2].atRight = var2 < 5 ? GameCanvas.facingRight : !GameCanvas.facingRight;
         }

         // dir is 0 for a unit atRight and 1 for the others.
         GameCanvas.units[var2].dir = GameCanvas.units[var2].atRight ? 0 : 1;
         // Each unit returns to anim 0 in its direction. It also gets applySpeed(-baseSpeed / 10)
         // and a speedScale of 100.
         GameCanvas.units[var2].playAnim(0, GameCanvas.units[var2].dir);
         GameCanvas.units[var2].applySpeed(-Unit.baseSpeed / 10);
         GameCanvas.units[var2].speedScale = 100;
         // var2 / 5 selects the side: 0 for units 0-4 and 1 for units 5-9. Stats are reloaded from
         // that side's record at the unit's slotIndex. checkStageEvent raises event 0 for the
         // first unit whose laneTimer drops below zero.
         GameCanvas.units[var2].setStats(GameCanvas.matchHistory[var2 / 5][GameCanvas.units[var2].slotIndex]);
         GameCanvas.units[var2].laneTimer = 5600L;
         GameCanvas.units[var2].targetSlot = -1;
      }

      // This turns recording off and zeroes the three clocks and replayPos, so a later replay
      // starts from slot 0. confirmPending enables the screen-46 key in checkTriggers.
      GameCanvas.recordingOn = false;
      GameCanvas.clockA = 0;
      GameCanvas.clockB = GameCanvas.clockA;
      GameCanvas.clockC = 0;
      GameCanvas.demoMode = false;
      GameCanvas.replayPos = 0;
      GameCanvas.confirmPending = true;
   }

   // 创建 10 名比赛单位和 30 名 NPC 单位，并初始化绘制顺序数组。
   static void createUnits() {
      // rosterOrder starts as the identity order 0-29.
      GameCanvas.rosterOrder = new byte[30];

      for(int var0 = 0; var0 < 30; ++var0) {
         GameCanvas.rosterOrder[var0] = (byte)var0;
      }

      // Each call replaces the unit array. Units 0-4 form side 0, with kind 0, zone 4, ours set
      // and facingRight copied. Units 5-9 form side 1, with kind 2, zone 262144, ours cleared and
      // facing flipped. var2 is the position 0-4 within the side.
      GameCanvas.units = new Unit[10];
      int var2 = 0;

      for(int var1 = 0; var1 < 10; ++var1) {
         GameCanvas.units[var1] = new Unit(0, 0);
         if (var1 < 5) {
            GameCanvas.units[var1].kind = 0;
            GameCanvas.units[var1].zone = 4;
            GameCanvas.units[var1].ours = true;
            GameCanvas.units[var1].facingRight = GameCanvas.facingRight;
            var2 = var1;
         } else {
            GameCanvas.units[var1].kind = 2;
            GameCanvas.units[var1].zone = 262144;
            GameCanvas.units[var1].ours = false;
            GameCanvas.units[var1].facingRight = !GameCanvas.facingRight;
            var2 = var1 - 5;
         }

         GameCanvas.focusUnit = -1;
         GameCanvas.units[var1].index = var1;
         GameCanvas.units[var1].radius = 128;
         // Fixed-point values carry 8 fraction bits, as scrollCamera's >> 8 shows, so this box is
         // ±10 by ±6 pixels.
         GameCanvas.units[var1].bounds = new int[]{-2560, -1536, 2560, 1536};
         GameCanvas.units[var1].fatigue = Unit.baseSpeed;
         GameCanvas.units[var1].side = var2;
         GameCanvas.units[var1].slotIndex = var2;
         // setStats reads the record for this side and slot. kind then has extra added to it, read
         // after setStats has run.
         GameCanvas.units[var1].setStats(GameCanvas.matchHistory[var1 / 5][var2]);
         GameCanvas.units[var1].rowIndex = var2;
         GameCanvas.units[var1].order = 0;
         GameCanvas.units[var1].kind += GameCanvas.units[var1].extra;
         GameCanvas.units[var1].startTime = 0L;
         GameCanvas.units[var1].offsets = new int[]{-25, 25};
      }

      // The 30 roster units split into 15 per side: 0-14 are side 0 and 15-29 are side 1. var4 is
      // the first index of the side.
      GameCanvas.npcs = new Unit[30];

      for(int var3 = 0; var3 < 30; ++var3) {
         GameCanvas.npcs[var3] = new Unit(0, 0);
         int var4;
         if (var3 < 15) {
            GameCanvas.npcs[var3].kind = 0;
            GameCanvas.npcs[var3].zone = 4;
            GameCanvas.npcs[var3].ours = true;
            var4 = 0;
            GameCanvas.npcs[var3].slotIndex = var3;
            // The first five of each side get the index of their match unit, so roster 17 gets
            // slot 2 and index 7. The rest get 100 on side 0 and 200 on side 1.
            GameCanvas.npcs[var3].index = var3 < 5 ? var3 : 100;
         } else {
            GameCanvas.npcs[var3].kind = 2;
            GameCanvas.npcs[var3].zone = 262144;
            GameCanvas.npcs[var3].ours = false;
            var4 = 15;
            GameCanvas.npcs[var3].slotIndex = var3 - 15;
            GameCanvas.npcs[var3].index = var3 < 20 ? var3 - 10 : 200;
         }

         GameCanvas.npcs[var3].radius = 128;
         GameCanvas.npcs[var3].fatigue = Unit.baseSpeed;
         GameCanvas.npcs[var3].speedScale = 100;
         GameCanvas.npcs[var3].side = var3 - var4;
         // var3 / 15 selects the side, so each roster unit reads its own slot among the 15 records
         // loaded for that side.
         GameCanvas.npcs[var3].setStats(GameCanvas.matchHistory[var3 / 15][var3 - var4]);
         GameCanvas.npcs[var3].order = 0;
         GameCanvas.npcs[var3].kind += GameCanvas.npcs[var3].extra;
         GameCanvas.npcs[var3].startTime = 0L;
         // Portrait cells are copied only when sprites[1] is loaded. order is still 0 here, so the
         // copy always goes into sprites[0].
         if (GameCanvas.sprites[1] != null) {
            drawSlotCell(GameCanvas.npcs[var3].ours, GameCanvas.npcs[var3].order, GameCanvas.npcs[var3].slotIndex, GameCanvas.npcs[var3].portraitIndex, GameCanvas.npcs[var3].extra);
         }
      }

      // The layout and sprites[0] are reset only after all 30 cells have been copied.
      GameCanvas.setupLayout(1);
      GameCanvas.sprites[0].reset();
   }

   // 创建场景对象、两个按钮和面板。
   static void createPanels() {
      // The scene object starts at pixel (240, 154.5). owner and rangeBox set to -1 mean no unit
      // holds it. checkStageEvent and scrollCamera read owner whenever isBusy is true.
      GameCanvas.activeScene = new Unit(7, 0);
      GameCanvas.activeScene.posX = 61440;
      GameCanvas.activeScene.posY = 39552;
      GameCanvas.activeScene.state = 0;
      GameCanvas.activeScene.aimTarget = 0;
      Unit var10000 = GameCanvas.activeScene;
      Unit var10001 = GameCanvas.activeScene;
      var10000.rangeBox = var10001.owner = -1;
      GameCanvas.activeScene.index = 12;
      GameCanvas.activeScene.bounds = new int[]{-1024, -1024, 1024, 1024};
      // The two buttons sit at pixel x 35 and 445 at the same y of 148. Their indices 10 and 11
      // match sortDrawOrder, which takes entries 10-11 from buttons and later entries from
      // activeScene.
      GameCanvas.buttons = new Unit[2];
      GameCanvas.buttons[0] = new Unit(8, 0);
      GameCanvas.buttons[0].posX = 8960;
      GameCanvas.buttons[0].posY = 37888;
      GameCanvas.buttons[0].height = 20480;
      GameCanvas.buttons[0].dir = 1;
      GameCanvas.buttons[0].index = 10;
      GameCanvas.buttons[0].offsets = new int[]{-50, 50};
      GameCanvas.buttons[1] = new Unit(8, 0);
      GameCanvas.buttons[1].posX = 113920;
      GameCanvas.buttons[1].posY = 37888;
      GameCanvas.buttons[1].height = 20480;
      GameCanvas.buttons[1].dir = 0;
      GameCanvas.buttons[1].index = 11;
      GameCanvas.buttons[1].offsets = new int[]{-50, 50};
      int var3 = 0;
      // The panel array holds one entry, so the loop body runs once, for panel 0.
      GameCanvas.panels = new Unit[1];

      for(int var0 = 0; var0 < 1; ++var0) {
         if (var0 == 0) {
            // In layout script 35, the three bytes after the found offset are an anim id, the
            // second Unit constructor argument and a flags byte.
            int var1 = GameCanvas.findScriptOffset(35, var0);
            byte var2 = GameCanvas.layoutScripts[35][++var1];
            var3 = GameCanvas.layoutScripts[35][++var1];
            byte var4 = GameCanvas.layoutScripts[35][++var1];
            GameCanvas.panels[var0] = new Unit(GameCanvas.animOf(var2), var3);
            // The script word packs x into its low 16 bits and y into its high 16 bits, each then
            // shifted into fixed point. A word with low half 40 and high half 100 gives posX 10240
            // and posY 25600.
            int var5 = GameCanvas.readScriptWord(35, var0);
            GameCanvas.panels[var0].posX = (var5 & '\uffff') << 8;
            GameCanvas.panels[var0].posY = (var5 >> 16 & '\uffff') << 8;
            GameCanvas.panels[var0].offsets = new int[]{-20, 20};
            // var3 is reused here: script bits 0 and 1 become dir bits 0 and 1.
            var3 = 0;
            if ((var4 & 1) != 0) {
               var3 = 1;
            }

            if ((var4 & 2) != 0) {
               var3 |= 2;
            }

            GameCanvas.panels[var0].dir = var3;
            if (0 == var0) {
               // Panel 0's anim is selectedPlayer when facingRight is set, otherwise targetY, and
               // a special screen overrides it with restoredPlayer. Its offsets are then widened
               // to ±90.
               GameCanvas.panels[var0].anim = GameCanvas.facingRight ? GameCanvas.selectedPlayer : GameCanvas.targetY;
               if (GameCanvas.isSpecialScreen()) {
                  GameCanvas.panels[var0].anim = GameCanvas.restoredPlayer;
               }

               GameCanvas.panels[var0].animMode = 0;
               GameCanvas.panels[var0].offsets = new int[]{-90, 90};
            }
         }
      }

   }

   // 按不同比赛模式初始化单位位置、计时器和镜头位置。
   static void setupStageStart() {
      // Setting hudDirty bit 4 (value 16) and confirmPending is needed in every mode. The branches
      // below each handle one gameMode: 4 or less, 64, 8, 16 or 32.
      GameCanvas.confirmPending = true;
      GameCanvas.hudDirty |= 16;
      // For modes up to 4, every unit enters state 36 with a target taken from spawnPositions and
      // phase 301. The camera x is reset to 152.
      if (GameCanvas.gameMode <= 4) {
         GameCanvas.baseX = 152;

         for(int var0 = 0; var0 < 10; ++var0) {
            GameCanvas.units[var0].playAnim(0, GameCanvas.units[var0].dir);
            GameCanvas.units[var0].setState(36);
            Unit var10000 = GameCanvas.units[var0];
            int[] var10001;
            int var1;
            // spawnPositions holds an (x, y) pair per slot; when facingRight is false, the teams
            // swap slots (i becomes i±5). The even entry goes into targetX and the odd entry into
            // targetY.
            if (GameCanvas.facingRight) {
               var10001 = GameCanvas.spawnPositions;
               var1 = var0;
            } else {
               var10001 = GameCanvas.spawnPositions;
               var1 = var0 < 5 ? var0 + 5 : var0 - 5;
            }

            var10000.targetX = var10001[var1 << 1];
            var10000 = GameCanvas.units[var0];
            if (GameCanvas.facingRight) {
               var10001 = GameCanvas.spawnPositions;
               var1 = var0;
            } else {
               var10001 = GameCanvas.spawnPositions;
               var1 = var0 < 5 ? var0 + 5 : var0 - 5;
            }

            var10000.targetY = var10001[(var1 << 1) + 1];
            // Units on the facingRight side (0-4 when facingRight is set, 5-9 otherwise) start
            // 30-150 pixels left of x 61440; the rest start the same distance to its right. A roll
            // of 100 gives 61440 - 25600 = 35840.
            GameCanvas.units[var0].posX = GameCanvas.facingRight && var0 < 5 || !GameCanvas.facingRight && var0 >= 5 ? 61440 - (Unit.randomInt(30, 150) << 8) : 61440 + (Unit.randomInt(30, 150) << 8);
            // Each side's slots are spaced 100 pixels apart, starting at pixel y 220. Slot 2, for
            // example, gets 56320 + 51200 = 107520.
            GameCanvas.units[var0].posY = 56320 + (var0 % 5 * 100 << 8);
            GameCanvas.units[var0].phase = 301;
         }

         // Unit 0 takes zone 2. The scene is parked at pixel x -100 with difficulty 0.
         GameCanvas.units[0].zone = 2;
         GameCanvas.activeScene.posX = -25600;
         GameCanvas.difficulty = 0;
      } else if (GameCanvas.gameMode == 64) {
         // Mode 64 only triggers event (0, 10). Its units keep the state and positions left by
         // resetRound.
         GameCanvas.triggerEvent(0, 10);
      } else if (GameCanvas.gameMode == 8) {
         // In mode 8, all ten units are hidden at pixel -500 in state -1. Unit 0 is then brought
         // back alone with the ball, in state 32 and phase 0, which drawStageText waits on to show
         // text 275.
         GameCanvas.setScreen(5);
         GameCanvas.triggerEvent(0, 0);

         int var2;
         for(var2 = 0; var2 < 10; ++var2) {
            GameCanvas.units[var2].setState(-1);
            GameCanvas.units[var2].posX = -128000;
            GameCanvas.units[var2].posY = -128000;
            GameCanvas.units[var2].redraw = true;
         }

         // Word 0 of script 41 gives unit 0's start point, and words 5-9 give the five popups.
         var2 = GameCanvas.readScriptWord(41, 0);
         GameCanvas.units[0].zone = 2;
         GameCanvas.units[0].setState(32);
         GameCanvas.units[0].redraw = false;
         GameCanvas.units[0].phase = 0;
         GameCanvas.units[0].posX = (var2 & '\uffff') << 8;
         // The high half is shifted arithmetically, so the y value keeps the sign of bit 31.
         GameCanvas.units[0].posY = (var2 & -65536) >> 16 << 8;
         GameCanvas.units[0].hasBall = true;
         GameCanvas.units[0].playAnim(0, GameCanvas.units[0].dir);
         GameCanvas.activeScene.state = 1;
         Unit var10000 = GameCanvas.activeScene;
         Unit var10001 = GameCanvas.activeScene;
         var10000.rangeBox = var10001.owner = 0;
         // The five popups are Unit(7, 4) objects. drawStageLayer draws them only in mode 8.
         GameCanvas.popups = new Unit[5];

         for(var2 = 0; var2 < 5; ++var2) {
            int var3 = GameCanvas.readScriptWord(41, 5 + var2);
            GameCanvas.popups[var2] = new Unit(7, 4);
            GameCanvas.popups[var2].posX = (var3 & '\uffff') << 8;
            GameCanvas.popups[var2].posY = (var3 & -65536) >> 16 << 8;
            GameCanvas.popups[var2].offsets = new int[]{-20, 20};
         }

         // Only popups 0 and 1 get dir 1. The other three keep the dir that their constructor gave
         // them.
         GameCanvas.popups[0].dir = 1;
         GameCanvas.popups[1].dir = 1;
         // Passing true makes the camera snap straight onto unit 0, instead of stepping towards it
         // as scrollCamera does each frame.
         scrollCamera(true);
         // The time limit is 88000 ticks once bonusRow reaches 4, otherwise 96000. checkStageEvent
         // stops the clock in mode 8 when the limit is used up.
         Unit.bestRow = 25;
         Unit.kickSpot = 0;
         GameCanvas.deadline = GameCanvas.bonusRow >= 4 ? 88000L : 96000L;
         GameCanvas.difficulty = 0;
         GameCanvas.resetCounters();
      } else if (GameCanvas.gameMode == 16) {
         // Mode 16 resets kick spot, shot count, power and the 16 round scores. It then hides all
         // units except 0 and 5, which both enter state 33.
         GameCanvas.setScreen(5);
         GameCanvas.triggerEvent(0, 0);
         Unit.kickSpot = 0;
         Unit.shotCount = 0;
         Unit.roundScores = new byte[16];
         Unit.kickPower = 0;

         int var4;
         for(var4 = 0; var4 < 10; ++var4) {
            GameCanvas.units[var4].setState(-1);
            GameCanvas.units[var4].posX = -128000;
            GameCanvas.units[var4].posY = -128000;
            GameCanvas.units[var4].redraw = true;
         }

         GameCanvas.units[0].zone = 2;
         GameCanvas.units[0].setState(33);
         GameCanvas.units[0].selectedState = 1;
         GameCanvas.units[0].redraw = false;
         GameCanvas.units[5].setState(33);
         GameCanvas.units[5].atRight = true;
         GameCanvas.units[5].dir = 0;
         GameCanvas.units[5].selectedState = 1;
         GameCanvas.units[5].redraw = false;
         GameCanvas.activeScene.state = 1;
         // var4 is reused as the kicker's index. At difficulty 0, which advanceStage sets before a
         // mode-16 restart, unit 5 kicks and unit 0 takes phase 113. Otherwise unit 0 kicks with
         // phase 114 and unit 5 takes phase 113.
         if (GameCanvas.difficulty == 0) {
            var4 = 5;
            GameCanvas.units[0].phase = 113;
            GameCanvas.units[5].phase = 0;
         } else {
            var4 = 0;
            GameCanvas.units[5].phase = 113;
            GameCanvas.units[0].phase = 114;
         }

         // The kicker stands at kickPositions pair kickSpot, holds the ball with anim 1, and
         // becomes both owner and rangeBox of the scene.
         GameCanvas.units[var4].posX = GameCanvas.kickPositions[Unit.kickSpot << 1];
         GameCanvas.units[var4].posY = GameCanvas.kickPositions[(Unit.kickSpot << 1) + 1];
         GameCanvas.units[var4].hasBall = true;
         GameCanvas.units[var4].playAnim(1, GameCanvas.units[var4].dir);
         Unit var10000 = GameCanvas.activeScene;
         Unit var10001 = GameCanvas.activeScene;
         var10000.rangeBox = var10001.owner = var4;
         GameCanvas.popups = new Unit[1];
         // The popup's second argument is picked as 17 or 18 by a coin flip.
         GameCanvas.popups[0] = new Unit(14, Unit.randomInt(0, 2) == 0 ? 17 : 18);
         // By precedence the offset is added before the shift, so bonusMin 200 gives posX (200 +
         // 33) << 8 = 59648. The y value uses bonusMax[0], the same entry as kickSpot 0 here.
         GameCanvas.popups[0].posX = GameCanvas.bonusMin[Unit.kickSpot] + 21 + 12 << 8;
         GameCanvas.popups[0].posY = GameCanvas.bonusMax[0] - 2 << 8;
         GameCanvas.popups[0].offsets = new int[]{-20, 20};
         // bestRow becomes 5 and selectedTeam becomes 0, after which the camera snaps to the
         // kicker's owner.
         Unit.bestRow = 5;
         Unit.shotFlag = false;
         GameCanvas.selectedTeam = 0;
         scrollCamera(true);
      } else if (GameCanvas.gameMode == 32) {
         // Mode 32 is the guided step script that updateStageLogic drives. Every unit is first
         // hidden at pixel -500 in state -1, and only units 0 and 5 enter state 28.
         for(int var1 = 0; var1 < 10; ++var1) {
            GameCanvas.units[var1].setState(-1);
            GameCanvas.units[var1].posX = -128000;
            GameCanvas.units[var1].posY = -128000;
         }

         GameCanvas.units[0].zone = 2;
         GameCanvas.units[0].setState(28);
         GameCanvas.units[5].setState(28);
         GameCanvas.activeScene.posX = 61440;
         GameCanvas.activeScene.state = 16384;
         // Units 0, 1, 5 and 6 stand on spawnPositions pairs 0, 1, 5 and 6. Unit 2 is placed at
         // (61440, 74240) but stays in state -1.
         GameCanvas.units[0].posX = GameCanvas.spawnPositions[0];
         GameCanvas.units[0].posY = GameCanvas.spawnPositions[1];
         GameCanvas.units[5].posX = GameCanvas.spawnPositions[10];
         GameCanvas.units[5].posY = GameCanvas.spawnPositions[11];
         GameCanvas.units[1].posX = GameCanvas.spawnPositions[2];
         GameCanvas.units[1].posY = GameCanvas.spawnPositions[3];
         GameCanvas.units[6].posX = GameCanvas.spawnPositions[12];
         GameCanvas.units[6].posY = GameCanvas.spawnPositions[13];
         GameCanvas.units[2].posX = 61440;
         GameCanvas.units[2].posY = 74240;
         GameCanvas.difficulty = 0;
      }

      // The draw order is reset to the identity in every mode, so sortDrawOrder starts from object
      // ids 0, 1, 2 and so on.
      for(int var5 = 0; var5 < GameCanvas.drawOrderTmp.length; ++var5) {
         GameCanvas.drawOrderTmp[var5] = var5;
      }

   }

   // 把单位对应的图块复制到精灵表中，必要时先载入源图块。
   private static void drawSlotCell(boolean var0, int var1, int var2, int var3, int var4) {
      // var5 is 0 for side 0 and 2 for side 1. Each side writes two runs of 10 frames, at var5*169
      // and (var5+1)*169, plus 8 + slot*10. For side 0 at slot 3, these are frames 38-47 and
      // 207-216.
      int var5 = var0 ? 0 : 2;
      // The source run is row var4 of sprites[1] at column 8 + portrait*10. If its first frame is
      // null, all 10 frames are loaded before copying.
      if (GameCanvas.sprites[1].images[var4 * GameCanvas.sprites[1].rowStride + 8 + var3 * 10] == null) {
         GameCanvas.sprites[1].loadRange(var4, 8 + var3 * 10, 8 + var3 * 10 + 10 - 1, -1, false);
      }

      GameCanvas.sprites[var1].copyRange(1, var5 * 169 + 8 + var2 * 10, var5 * 169 + 8 + var2 * 10 + 10 - 1, var4 * GameCanvas.sprites[1].rowStride + 8 + var3 * 10);
      GameCanvas.sprites[var1].copyRange(1, (var5 + 1) * 169 + 8 + var2 * 10, (var5 + 1) * 169 + 8 + var2 * 10 + 10 - 1, var4 * GameCanvas.sprites[1].rowStride + 8 + var3 * 10);
   }

   // 设置关卡并载入我方队伍数据，必要时切换到目标界面。
   static void startLevel(int var0, int var1, int var2) {
      // level and mapIndex always hold the same value after this call.
      GameCanvas.level = var0;
      GameCanvas.mapIndex = var0;
      // Passing -1 for the other side skips its load, along with the mode 16 and mode 8
      // substitutions and the weight scaling, which all sit inside that branch.
      loadPlayerData(var0, -1, false);
      // The screen changes only when it differs from the target, so an existing screen is not
      // re-entered.
      if (GameCanvas.currentScreen != var1) {
         GameCanvas.changeScreen(var1, var2);
      }

   }

   // 切换到指定的教程步骤，并设置各单位的重绘和输入标记。
   private static void applyStep(int var0, int var1) {
      // difficulty is the step number here. eventCounter restarts at 0 because drawStageText
      // counts it up while the step's text shows. A dirtyFlag of false means the step is still
      // waiting for the player.
      GameCanvas.eventCounter = 0;
      GameCanvas.difficulty = var0;
      GameCanvas.dirtyFlag = false;
      boolean var2 = false;
      boolean var3 = false;
      boolean var4 = false;
      // Steps choose between three redraw groups. var2 covers all units and the scene. var3 covers
      // only unit var1 and sets its pose. var4 covers every unit except var1 and sets their pose.
      // Step 12 sets both var3 and var4, so all ten units are posed.
      if (GameCanvas.difficulty == 1) {
         var2 = true;
      } else if (GameCanvas.difficulty == 2) {
         var3 = true;
         // -2 clears bit 0 and -3 clears bit 1, -9 clears bit 3 and -33 clears bit 5. Step 3's & 0
         // wipes every bit before setting bit 0.
         Unit.inputFlags &= -2;
         Unit.inputFlags &= -3;
      } else if (GameCanvas.difficulty == 3) {
         var3 = true;
         Unit.inputFlags &= 0;
         Unit.inputFlags |= 1;
      } else if (GameCanvas.difficulty == 4) {
         var4 = true;
         Unit.inputFlags &= -2;
         Unit.inputFlags |= 2;
         Unit.inputFlags &= -9;
         Unit.inputFlags &= -33;
      } else if (GameCanvas.difficulty == 5) {
         var3 = true;
         Unit.inputFlags |= 8;
      } else if (GameCanvas.difficulty == 6) {
         GameCanvas.units[var1].redraw = true;
         var4 = true;
         Unit.inputFlags |= 32;
         Unit.inputFlags &= -9;
      } else if (GameCanvas.difficulty == 7) {
         var4 = true;
         Unit.inputFlags &= -33;
      } else if (GameCanvas.difficulty == 9) {
         var2 = true;
         // Step 9 also lets EnemyAi choose an action for unit 5 as the step starts.
         EnemyAi.chooseAction(GameCanvas.units[5]);
      } else if (GameCanvas.difficulty == 10) {
         // Steps 10 and 13, and any step number not listed, change no flags or redraw groups here.
         ;
      } else if (GameCanvas.difficulty == 11) {
         // Step 11 clears receiveCount, which updateStageLogic compares against its hit window,
         // and clears counterFlag until a successful press sets it again.
         Unit.interceptSlot = 0;
         Unit.receiveCount = 0;
         Unit.counterFlag = false;
         Unit.inputFlags &= -2;
         var4 = true;
      } else if (GameCanvas.difficulty == 12) {
         var3 = true;
         var4 = true;
      } else if (GameCanvas.difficulty == 14) {
         var3 = true;
      }

      int var5;
      if (var2) {
         for(var5 = 0; var5 <= 9; ++var5) {
            GameCanvas.units[var5].redraw = true;
         }

         GameCanvas.activeScene.redraw = true;
      }

      if (var3) {
         GameCanvas.units[var1].redraw = true;
         // Anim 1 is used for a unit holding the ball and anim 0 for one without it.
         GameCanvas.units[var1].playAnim(GameCanvas.units[var1].hasBall ? 1 : 0, GameCanvas.units[var1].dir);
      }

      if (var4) {
         for(var5 = 0; var5 <= 9; ++var5) {
            if (var5 != var1) {
               GameCanvas.units[var5].redraw = true;
               GameCanvas.units[var5].playAnim(GameCanvas.units[var5].hasBall ? 1 : 0, GameCanvas.units[var5].dir);
            }
         }
      }

      // Step 11's signal, after the freeze above has set every other unit's pose.
      if (GameCanvas.difficulty == 11) {
         GameCanvas.units[0].playAnim(185, GameCanvas.units[0].dir);
      }
   }

   // 标记当前步骤已完成，并清除所有单位和场景对象的重绘标记。
   private static void clearInputs() {
      // Setting dirtyFlag moves the current step into its second half in updateStageLogic. Only
      // the ten units and the scene are cleared; buttons and popups keep their flags.
      GameCanvas.dirtyFlag = true;

      for(int var0 = 0; var0 <= 9; ++var0) {
         GameCanvas.units[var0].redraw = false;
      }

      GameCanvas.activeScene.redraw = false;
   }

   // 每帧运行一段教程脚本状态机，等待玩家操作并推进步骤。
   static void updateStageLogic() {
      // The clock is forced off every frame, so checkStageEvent only advances lastSaveTime during
      // the script. var0 marks that the step's first half is done and leads to clearInputs at the
      // end.
      GameCanvas.clockRunning = false;
      boolean var0 = false;
      // Each step has two halves. With dirtyFlag false it waits for an input. Once dirtyFlag is
      // set, it waits until the units settle, then calls applyStep with the next number. Most
      // steps set unit 2's redraw flag just before advancing.
      if (GameCanvas.difficulty == 0) {
         if (GameCanvas.activeScene.touchCount != 0) {
            GameCanvas.units[2].redraw = true;
            GameCanvas.pendingEnd = true;
            applyStep(1, 0);
         }
      } else if (GameCanvas.difficulty == 1) {
         // Key mask 8208 ends the first half of steps 1 and 3. The second half then waits until
         // unit 1 (step 1) or unit 0 (step 3) is in state 0 and holds the ball.
         if (!GameCanvas.dirtyFlag && GameCanvas.isKeyPressed(8208)) {
            var0 = true;
         } else if (GameCanvas.dirtyFlag && GameCanvas.units[1].state == 0 && GameCanvas.units[1].hasBall) {
            GameCanvas.units[2].redraw = true;
            applyStep(2, 1);
         }
      } else if (GameCanvas.difficulty == 2) {
         GameCanvas.units[1].redraw = false;
         if (!GameCanvas.dirtyFlag) {
            // Step 2 ends its first half once unit 1 has moved past x 61440.
            if (GameCanvas.units[1].posX > 61440) {
               var0 = true;
            }
         } else {
            GameCanvas.units[2].redraw = true;
            applyStep(3, 1);
         }
      } else if (GameCanvas.difficulty == 3) {
         if (!GameCanvas.dirtyFlag && GameCanvas.isKeyPressed(8208)) {
            var0 = true;
         } else if (GameCanvas.dirtyFlag && GameCanvas.units[0].state == 0 && GameCanvas.units[0].hasBall) {
            GameCanvas.units[2].redraw = true;
            applyStep(4, 0);
         }
      } else if (GameCanvas.difficulty == 4) {
         // Step 4's first half ends on scene flag 36 and hides the text. The second half waits for
         // unit 5 to stand idle with the ball left of x 48160, the left edge of classifyPosition's
         // centre band.
         if (!GameCanvas.dirtyFlag && GameCanvas.activeScene.hasFlag(36)) {
            var0 = true;
            GameCanvas.pendingEnd = false;
         } else if (GameCanvas.dirtyFlag && GameCanvas.units[5].state == 0 && GameCanvas.units[5].hasBall && GameCanvas.units[5].posX < 48160) {
            GameCanvas.units[2].redraw = true;
            GameCanvas.pendingEnd = true;
            applyStep(5, 5);
         }
      } else if (GameCanvas.difficulty == 5) {
         // Step 5 sets dirtyFlag directly instead of going through clearInputs, so the redraw
         // flags from applyStep stay set. The following frame advances to step 6 with unit 5 as
         // var1.
         if (!GameCanvas.dirtyFlag && GameCanvas.units[0].anim == 159) {
            GameCanvas.units[0].queuedAnim = -1;
            GameCanvas.dirtyFlag = true;
         } else if (GameCanvas.dirtyFlag) {
            GameCanvas.units[2].redraw = true;
            applyStep(6, 5);
         }
      } else {
         if (GameCanvas.difficulty == 6) {
            // Key 8208 clears unit 0's redraw flag unless the script is blocked. The first half
            // ends as soon as unit 0 has the ball.
            if (!GameCanvas.dirtyFlag) {
               if (GameCanvas.isKeyPressed(8208) && !GameCanvas.scriptBlocked) {
                  GameCanvas.units[0].redraw = false;
               }

               if (GameCanvas.units[0].hasBall) {
                  var0 = true;
                  GameCanvas.pendingEnd = false;
               }
            } else if (GameCanvas.dirtyFlag) {
               // Units 0, 1 and 2 are sent into state 19 towards fixed targets. Only unit 0's
               // arrival is checked, after which it returns to state 0 at step 7.
               if (GameCanvas.units[0].hasBall && GameCanvas.units[0].state == 0) {
                  GameCanvas.units[0].setState(19);
                  GameCanvas.units[0].targetX = 106260;
                  GameCanvas.units[0].targetY = 37888;
                  GameCanvas.units[0].arrived = false;
                  GameCanvas.units[1].setState(19);
                  GameCanvas.units[1].targetX = 74720;
                  GameCanvas.units[1].targetY = 32216;
                  GameCanvas.units[1].arrived = false;
                  GameCanvas.units[2].setState(19);
                  GameCanvas.units[2].targetX = 74720;
                  GameCanvas.units[2].targetY = 42696;
                  GameCanvas.units[2].arrived = false;
               } else if (GameCanvas.units[0].state == 19 && GameCanvas.units[0].arrived) {
                  GameCanvas.units[2].redraw = true;
                  GameCanvas.pendingEnd = true;
                  applyStep(7, 0);
                  GameCanvas.units[0].setState(0);
               }
            }
         } else if (GameCanvas.difficulty == 7) {
            // Step 7 has no var0. The first half ends when the scene reports isDone, and holding
            // key 256 beforehand only clears redraw flags. Step 8 is never entered; a successful
            // finish jumps to step 9.
            if (!GameCanvas.dirtyFlag && GameCanvas.isKeyHeld(256)) {
               GameCanvas.units[0].redraw = false;
               GameCanvas.activeScene.redraw = false;
            }

            if (GameCanvas.activeScene.isDone()) {
               GameCanvas.dirtyFlag = true;
               GameCanvas.pendingEnd = false;
            }

            if (GameCanvas.dirtyFlag) {
               if (GameCanvas.activeScene.hasFlag(4096)) {
                  GameCanvas.units[5].redraw = false;
                  GameCanvas.units[6].redraw = false;
               }

               if (GameCanvas.units[6].posX < 61440) {
                  GameCanvas.units[6].redraw = true;
                  GameCanvas.units[6].playAnim(0, GameCanvas.units[6].dir);
               }

               // Once unit 5 stands idle with the ball left of x 48160, tutorialPass is set. The
               // step ends only while unit 0's anim is also 159, so this check repeats each frame
               // until both hold.
               if (GameCanvas.units[5].posX < 48160 && GameCanvas.units[5].hasBall && GameCanvas.units[5].state == 0) {
                  GameCanvas.units[5].redraw = true;
                  GameCanvas.units[6].redraw = true;
                  GameCanvas.units[5].playAnim(1, GameCanvas.units[5].dir);
                  GameCanvas.units[6].playAnim(0, GameCanvas.units[6].dir);
                  GameCanvas.units[0].queuedAnim = -1;
                  Unit.tutorialPass = true;
                  if (GameCanvas.units[0].anim == 159) {
                     GameCanvas.units[2].redraw = true;
                     GameCanvas.pendingEnd = true;
                     applyStep(9, 0);
                  }
               }
            }
         } else if (GameCanvas.difficulty == 9) {
            // In step 9's first half, unit 5 uses animMode 1, and a press of key 256 ends the half
            // directly.
            if (!GameCanvas.dirtyFlag) {
               GameCanvas.units[5].animMode = 1;
               if (GameCanvas.isKeyPressed(256) && !GameCanvas.scriptBlocked) {
                  GameCanvas.units[0].redraw = false;
                  GameCanvas.units[5].redraw = false;
                  GameCanvas.activeScene.redraw = false;
                  GameCanvas.dirtyFlag = true;
                  GameCanvas.pendingEnd = false;
               }
            } else if (GameCanvas.units[0].hasBall && GameCanvas.units[0].state == 0) {
               GameCanvas.units[1].redraw = false;
               GameCanvas.units[5].redraw = true;
               GameCanvas.units[5].playAnim(0, GameCanvas.units[5].dir);
               GameCanvas.units[0].setState(19);
               GameCanvas.units[0].targetX = 110730;
               GameCanvas.units[0].targetY = 37456;
               GameCanvas.units[0].arrived = false;
               GameCanvas.pendingStage = false;
            } else if (GameCanvas.units[0].arrived && !GameCanvas.pendingStage) {
               GameCanvas.units[1].setState(19);
               GameCanvas.units[1].targetX = 83020;
               GameCanvas.units[1].targetY = 32216;
               GameCanvas.units[1].arrived = false;
               GameCanvas.units[2].setState(19);
               GameCanvas.units[2].targetX = 83020;
               GameCanvas.units[2].targetY = 42696;
               GameCanvas.units[2].arrived = false;
               GameCanvas.units[2].redraw = false;
               GameCanvas.pendingStage = true;
            } else if (GameCanvas.units[0].arrived && GameCanvas.units[1].arrived && GameCanvas.units[2].arrived) {
               GameCanvas.pendingStage = false;
               GameCanvas.pendingEnd = true;
               applyStep(10, 0);
            }
         } else if (GameCanvas.difficulty == 10) {
            if (!GameCanvas.dirtyFlag) {
               // Each press switches units[0].receiver between 1 and 2 (from -1 it becomes 1). The pass
               // key only works after at least one switch.
               if (GameCanvas.isKeyPressed(262144) && !GameCanvas.scriptBlocked) {
                  Unit.inputFlags |= 1;
                  GameCanvas.units[0].receiver = GameCanvas.units[0].receiver == 1 ? 2 : 1;
                  GameCanvas.units[1].redraw = false;
                  GameCanvas.units[1].setState(-1);
                  GameCanvas.units[2].redraw = false;
                  GameCanvas.units[2].setState(-1);
                  GameCanvas.pendingStage = true;
               } else if (GameCanvas.isKeyPressed(8208) && !GameCanvas.scriptBlocked && GameCanvas.pendingStage) {
                  GameCanvas.resultRow = GameCanvas.units[0].receiver;
                  EnemyAi.updatePass(GameCanvas.units[0]);
                  GameCanvas.activeScene.redraw = false;
                  GameCanvas.dirtyFlag = true;
                  GameCanvas.pendingEnd = false;
                  GameCanvas.pendingStage = false;
               }
            } else if (GameCanvas.units[GameCanvas.resultRow].hasBall && GameCanvas.units[GameCanvas.resultRow].state == 0) {
               Unit.inputFlags &= -2;
               GameCanvas.units[0].receiver = -1;
               GameCanvas.units[1].redraw = false;
               GameCanvas.units[1].dir = 0;
               GameCanvas.units[1].refreshStats();
               GameCanvas.units[2].redraw = false;
               GameCanvas.units[2].dir = 0;
               GameCanvas.units[2].refreshStats();
               GameCanvas.units[5].redraw = true;
               GameCanvas.units[5].refreshStats();
               GameCanvas.units[6].redraw = true;
               GameCanvas.units[6].refreshStats();
               if (!GameCanvas.pendingStage) {
                  GameCanvas.units[0].setState(19);
                  GameCanvas.units[0].targetX = 110730;
                  GameCanvas.units[0].targetY = 37456;
                  GameCanvas.units[0].arrived = false;
                  GameCanvas.units[0].clearMoves();
                  GameCanvas.pendingStage = true;
               }

               // applyStep(11, resultRow) leaves the receiver as var1, so step 11 sets the redraw
               // flag and pose on every other unit.
               if (GameCanvas.units[0].arrived) {
                  GameCanvas.pendingEnd = true;
                  applyStep(11, GameCanvas.resultRow);
                  GameCanvas.pendingStage = false;
               }
            }
         } else if (GameCanvas.difficulty == 11) {
            // The hit window is receiveCount 5-6 or 14-15.
            if (!GameCanvas.dirtyFlag && GameCanvas.isKeyPressed(8208) && (Unit.receiveCount >= 5 && Unit.receiveCount <= 6 || Unit.receiveCount >= 14 && Unit.receiveCount <= 15)) {
               // A press outside the window does nothing, so the player can try again. A hit sets
               // the receiver's target to 0 and has EnemyAi pass the ball back to unit 0.
               GameCanvas.dirtyFlag = true;
               Unit.counterFlag = true;
               Unit.inputFlags |= 1;
               GameCanvas.units[GameCanvas.resultRow].redraw = false;
               GameCanvas.units[GameCanvas.resultRow].receiver = 0;
               EnemyAi.updatePass(GameCanvas.units[GameCanvas.resultRow]);
            }

            // Unit 0's redraw flag is cleared as soon as it enters state 15.
            if (GameCanvas.units[0].state == 15) {
               GameCanvas.units[0].redraw = false;
            }

            // Step 11 ends on scene flag 4096 with unit 0 in state 0. Step 12 is then applied and
            // screen 44 opens.
            if (GameCanvas.dirtyFlag && GameCanvas.activeScene.hasFlag(4096) && GameCanvas.units[0].state == 0) {
               applyStep(12, 0);
               GameCanvas.changeScreen(44, 0);
            }
         } else if (GameCanvas.difficulty == 13) {
            // Step 13 keeps the text showing and tests the kick only while unit 0 is in phase 109
            // or 110.
            GameCanvas.pendingEnd = true;
            if (GameCanvas.units[0].phase == 109 || GameCanvas.units[0].phase == 110) {
               // The success window lies left of (bonusMin + 26) << 8, with kickPower of at least
               // 50 and right of (bonusMin - 12) << 8. With bonusMin 200, x must be above 48128
               // and below 57856. Passing sets step 14 and replaces applyStep's eventCounter of 0
               // with 100.
               if (GameCanvas.units[0].posX < GameCanvas.bonusMin[Unit.kickSpot] + 26 << 8) {
                  GameCanvas.dirtyFlag = false;
                  if (Unit.kickPower >= 50) {
                     GameCanvas.dirtyFlag = true;
                     if (GameCanvas.units[0].posX > GameCanvas.bonusMin[Unit.kickSpot] - 12 << 8) {
                        applyStep(14, 0);
                        GameCanvas.eventCounter = 100;
                     }
                  }
               } else {
                  GameCanvas.dirtyFlag = true;
               }
            }
         } else if (GameCanvas.difficulty == 14) {
            GameCanvas.pendingEnd = true;
            // Step 14 mirrors step 7. Holding key 256 clears unit 0's redraw flag, isDone sets
            // dirtyFlag, and scene flag 4104 only hides the text.
            if (!GameCanvas.dirtyFlag && GameCanvas.isKeyHeld(256)) {
               GameCanvas.units[0].redraw = false;
            }

            if (GameCanvas.activeScene.isDone()) {
               GameCanvas.dirtyFlag = true;
               GameCanvas.pendingEnd = false;
            } else if (GameCanvas.activeScene.hasFlag(4104)) {
               GameCanvas.pendingEnd = false;
            }

            // Step 14 ends when scene flag 4096 is set with unit 0 in state 33, then it goes to
            // step 12 and screen 44.
            if (GameCanvas.dirtyFlag && GameCanvas.activeScene.hasFlag(4096) && GameCanvas.units[0].state == 33) {
               applyStep(12, 0);
               GameCanvas.changeScreen(44, 0);
            }
         }
      }

      // clearInputs runs after the step logic, so the step that set var0 finishes within this
      // frame.
      if (var0) {
         clearInputs();
      }

      // While a mode is queued, key mask 1048576 in screenMode 0 sets screen state 21, which
      // advanceStage turns into a restart with pendingMode. The key is ignored at step 12.
      if (GameCanvas.pendingMode != -1 && GameCanvas.difficulty != 12) {
         if (GameCanvas.screenMode == 0 && GameCanvas.isKeyPressed(1048576)) {
            GameCanvas.screenState = 21;
         }
      }

   }

   // 显示教程和特殊模式的提示文字，并处理等待确认。
   static void drawStageText() {
      int var1;
      // Step text is shown only in mode 32, or in mode 16 once it has left step 0, and only in
      // screenMode 0.
      if (GameCanvas.gameMode == 32 || GameCanvas.gameMode == 16 && GameCanvas.difficulty != 0) {
         if (GameCanvas.screenMode == 0) {
            if (GameCanvas.pendingEnd && GameCanvas.difficulty != 12) {
               GameCanvas.drawSpriteFrame(-1, 44, 0);
               ++GameCanvas.eventCounter;
               // Each step has its own text entry at 198 + step - 1; step 4, for example, uses
               // 201. The conditions below move to the next entry, so step 7 with hitPoints 1
               // shows 205.
               var1 = 198 + GameCanvas.difficulty - 1;
               // The step-13 test here is the same x and power test that updateStageLogic uses.
               if ((GameCanvas.difficulty == 7 || GameCanvas.difficulty == 14) && GameCanvas.hitPoints >= 1 || GameCanvas.difficulty == 13 && Unit.kickPower >= 50 && GameCanvas.units[0].posX < GameCanvas.bonusMin[Unit.kickSpot] + 26 << 8) {
                  ++var1;
               }

               if (!GameCanvas.scriptBlocked) {
                  GameCanvas.drawTextFromBytes(GameCanvas.textTable[var1], 44, 1, false);
                  // Step 2 also draws three animated sprites at x 159, at y 110, 140 and 170.
                  if (GameCanvas.difficulty == 2) {
                     MenuScreens.drawAnimatedSprite(12, 48, GameCanvas.frameCount, 159, 110, 0, 0);
                     MenuScreens.drawAnimatedSprite(12, 48, GameCanvas.frameCount, 159, 140, 0, 0);
                     MenuScreens.drawAnimatedSprite(12, 48, GameCanvas.frameCount, 159, 170, 0, 0);
                  }
               }
            } else if (GameCanvas.difficulty == 12 && waitForInput(-1)) {
               GameCanvas.screenState = 21;
            }

            // While a mode is queued and the step is not 12, frame 4 and script block 5 of layout
            // 44 are drawn.
            if (GameCanvas.pendingMode != -1 && GameCanvas.difficulty != 12) {
               GameCanvas.drawSpriteFrame(-1, 44, 4);
               GameCanvas.runScriptBlock(44, 5);
            }
         }
      }

      if (GameCanvas.gameMode == 8) {
         // Mode 8 shows text 275 at unit 0's phase 0. Each branch here returns, and the confirm
         // result of waitForInput is ignored.
         if (GameCanvas.units[0].phase == 0 && GameCanvas.screenMode == 0) {
            waitForInput(275);
            return;
         }

         // At phase 104, the result text appears once unit 0's stateTicks is 0 and the scene has
         // run more than 30 ticks, or shows flag 1 without flags 4 and 32. Text 276 is shown if
         // stats[0] reached targetScores[bonusRow], otherwise 277.
         if (GameCanvas.units[0].phase == 104 && GameCanvas.units[0].stateTicks == 0 && (GameCanvas.activeScene.stateTicks > 30 || GameCanvas.activeScene.hasFlag(1) && !GameCanvas.activeScene.hasFlag(4) && !GameCanvas.activeScene.hasFlag(32))) {
            waitForInput(GameCanvas.stats[0] >= Unit.targetScores[GameCanvas.bonusRow] ? 276 : 277);
            return;
         }

         // At phase 99, script 54 runs first, and while it blocks no text is drawn. Otherwise text
         // 255 + bonusRow is shown.
         if (GameCanvas.units[0].phase == 99) {
            GameCanvas.runScript(54, true);
            if (GameCanvas.scriptBlocked) {
               return;
            }

            GameCanvas.drawTextFromBytes(GameCanvas.textTable[255 + GameCanvas.bonusRow], 54, 4, false);
            return;
         }
      } else if (GameCanvas.gameMode == 16) {
         // Mode 16 shows text 278 while unit 5 is at phase 0 in screenMode 0.
         if (GameCanvas.units[5].phase == 0 && GameCanvas.screenMode == 0) {
            waitForInput(278);
            return;
         }

         // The check needs stateTicks to be exactly 90, so the result is requested only on that
         // tick. A tied round score shows 280.
         if (GameCanvas.units[0].phase == 112 && GameCanvas.units[0].stateTicks == 90) {
            waitForInput(Unit.roundScores[0] > Unit.roundScores[1] ? 279 : 280);
            return;
         }

         // At unit 5's phase 108, after script 54 has run, the two player names at teamSlotA and
         // teamSlotB are drawn into slots 1 and 2.
         if (GameCanvas.units[5].phase == 108) {
            GameCanvas.runScript(54, true);
            if (GameCanvas.scriptBlocked) {
               return;
            }

            GameCanvas.runScriptBlock(54, 3);
            GameCanvas.drawTextFromBytes(GameCanvas.playerNames[GameCanvas.teamSlotA], 54, 1, false);
            GameCanvas.drawTextFromBytes(GameCanvas.playerNames[GameCanvas.teamSlotB], 54, 2, false);
            return;
         }
      }

   }

   // 显示提示文字，确认键按下时返回是否继续。
   private static boolean waitForInput(int var0) {
      // eventCounter is lowered by 5 only for the test, so text appears once the counter is at
      // least 6 and the original value is restored afterwards. A counter of 3 gives -2, so nothing
      // is drawn.
      int var1 = GameCanvas.eventCounter;
      GameCanvas.eventCounter -= 5;
      if (GameCanvas.eventCounter > 0) {
         GameCanvas.drawSpriteFrame(-1, 44, 2);
         if (!GameCanvas.scriptBlocked) {
            GameCanvas.wrapEnabled = true;
            // wrapEnabled is on only for this one draw. An argument of -1 draws no text, and any
            // other value draws its expanded template.
            GameCanvas.drawTextFromBytes(var0 == -1 ? null : GameCanvas.expandTemplate(var0), 44, 3, false);
            GameCanvas.wrapEnabled = false;
         }
      }

      GameCanvas.eventCounter = var1;
      GameCanvas.runScript(44, true);
      boolean var2 = false;
      // Key mask 8208 confirms only while paused3 is set. A press before then copies pauseCount
      // into pauseTicks and still returns false.
      if (GameCanvas.isKeyPressed(8208)) {
         if (GameCanvas.paused3) {
            var2 = true;
         } else {
            GameCanvas.pauseTicks = GameCanvas.pauseCount;
         }
      }

      return var2;
   }

   // 推进回放；回放结束后恢复比赛或继续后续流程。
   static void updateRecording() {
      // Script 48 runs on every call. textTable[67] is drawn only while flagB is set, and nothing
      // otherwise.
      GameCanvas.runScript(48, true);
      GameCanvas.drawTextFromBytes(GameCanvas.flagB ? GameCanvas.textTable[67] : null, 48, 3, false);
      if (!GameCanvas.saveDirty) {
         // While saveDirty is clear, replayPos steps one slot round a 60-slot ring until it
         // reaches the slot just before clockB. With clockB 0 that target is 59, so slot 58 moves
         // to 59 and the next call ends the replay.
         if (GameCanvas.replayPos != (GameCanvas.clockB - 1 + 60) % 60) {
            GameCanvas.replayPos = (GameCanvas.replayPos + 60 + 1) % 60;
         } else if (GameCanvas.flagB) {
            // With flagB set, canResume returns to live play, restores clockRunning from
            // savedClockRunning and opens screen 46. Without canResume, saveDirty is set, which
            // stops further stepping.
            if (GameCanvas.canResume) {
               GameCanvas.recordingOn = true;
               GameCanvas.demoMode = false;
               GameCanvas.confirmPending = true;
               GameCanvas.countdown = 72;
               GameCanvas.changeScreen(46, 0);
               GameCanvas.clockRunning = GameCanvas.savedClockRunning;
               SoundManager.stopAll();
            } else {
               GameCanvas.saveDirty = true;
            }
         } else if (GameCanvas.deadline > 0L) {
            GameCanvas.confirmPending = true;
            GameCanvas.triggerEvent(GameCanvas.activeScene.index, 6);
            GameCanvas.hudDirty |= 16;
            GameCanvas.state = -1;
            GameCanvas.endReplay();
         } else {
            GameCanvas.confirmPending = true;
            GameCanvas.endReplay();
            GameCanvas.hudDirty |= 16;
            GameCanvas.endPeriod();
         }

      }
   }

   // 绘制面板、弹出对象和目标标记。
   static void drawStageLayer() {
      int var1;
      // Modes above 4 clear a black 176 by 21 band across the top of the screen.
      if (GameCanvas.gameMode > 4) {
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.fillRect(0, 0, 176, 21);
      }

      if (GameCanvas.gameMode != 32) {
         // Mode 32 draws nothing more here. The flag passed to draw is true in state 5 without
         // saveDirty and outside screenMode 4, or in state 48.
         boolean var0 = GameCanvas.screenState == 5 && !GameCanvas.saveDirty && GameCanvas.screenMode != 4 || GameCanvas.screenState == 48;
         int var3 = 0;

         for(int var2 = GameCanvas.panels.length; var3 < var2; ++var3) {
            if (GameCanvas.panels[var3] != null) {
               GameCanvas.panels[var3].draw(GameCanvas.graphics, var0);
            }
         }

         int var4;
         // In mode 8 each popup is drawn unhighlighted, with an animated sprite at its screen
         // position.
         if (GameCanvas.gameMode == 8) {
            for(var1 = 0; var1 < GameCanvas.popups.length; ++var1) {
               GameCanvas.popups[var1].highlighted = false;
               GameCanvas.popups[var1].draw(GameCanvas.graphics, var0);
               MenuScreens.drawAnimatedSprite(7, 12, GameCanvas.frameCount, Unit.toScreenX(GameCanvas.popups[var1].posX), Unit.toScreenY(GameCanvas.popups[var1].posY), 0, 0);
            }
         } else if (GameCanvas.gameMode == 16 || GameCanvas.gameMode == 64) {
            // Mode 16 marks the kick spot, converted to screen space by subtracting the camera,
            // except while unit 0 is in phase 113. Mode 64 draws no marker.
            if (GameCanvas.gameMode == 16 && GameCanvas.units[0].phase != 113) {
               MenuScreens.drawAnimatedSprite(15, 11, GameCanvas.frameCount, GameCanvas.bonusMin[Unit.kickSpot] - GameCanvas.baseX, GameCanvas.bonusMax[Unit.kickSpot] - GameCanvas.baseY, 0, 0);
               // The colour 16711680 is pure red in RGB, used for a 2 by 2 dot.
               GameCanvas.graphics.setColor(16711680);
               var4 = GameCanvas.bonusMin[Unit.kickSpot] - GameCanvas.baseX;
               var1 = GameCanvas.bonusMax[Unit.kickSpot] - GameCanvas.baseY;
               GameCanvas.graphics.fillRect(var4, var1, 2, 2);
            }
         }
      }

   }

   // 按 Y 坐标排序单位、按钮和场景对象，使靠前的对象正常遮挡后面的对象。
   public static void sortDrawOrder() {
      // Keys are stored by object id: 0-9 are units, 10-11 are buttons, and every later id reads
      // activeScene's posY.
      for(int var0 = 0; var0 < GameCanvas.drawOrderTmp.length; ++var0) {
         int var1 = var0 < 10 ? GameCanvas.units[var0].posY : (var0 < 12 ? GameCanvas.buttons[var0 - 10].posY : GameCanvas.activeScene.posY);
         GameCanvas.sortKeys[var0] = var1;
      }

      int var2;
      // An exchange sort fills each position with the smallest remaining key, so objects are drawn
      // from low posY to high. Because the comparison is >=, equal keys swap as well. With keys
      // 300, 100 and 200 for ids 0-2, the order becomes 1, 2, 0.
      for(int var3 = 0; var3 < GameCanvas.drawOrderTmp.length - 1; ++var3) {
         var2 = GameCanvas.sortKeys[GameCanvas.drawOrderTmp[var3]];

         for(int var4 = var3 + 1; var4 < GameCanvas.drawOrderTmp.length; ++var4) {
            if (var2 >= GameCanvas.sortKeys[GameCanvas.drawOrderTmp[var4]]) {
               // The add and subtract sequence swaps two different array entries without a
               // temporary. var2 then reads the key now held at position var3.
               GameCanvas.drawOrderTmp[var3] += GameCanvas.drawOrderTmp[var4];
               GameCanvas.drawOrderTmp[var4] = GameCanvas.drawOrderTmp[var3] - GameCanvas.drawOrderTmp[var4];
               GameCanvas.drawOrderTmp[var3] -= GameCanvas.drawOrderTmp[var4];
               var2 = GameCanvas.sortKeys[GameCanvas.drawOrderTmp[var3]];
            }
         }
      }

   }

   // 处理记录缓冲区中到期的事件，并递减其余事件的等待计数。
   public static void updateRecordBuffer() {
      // Each entry holds two event arguments and a countdown. A countdown of 1 fires triggerEvent
      // and drops to 0, values above 1 count down, and 0 or any negative byte stays idle. An entry
      // at 3 fires on the third call.
      for(int var1 = 0; var1 < 15; ++var1) {
         int var2 = var1 * 3;
         if (GameCanvas.recordBuffer[var2 + 2] == 1) {
            GameCanvas.recordBuffer[var2 + 2] = 0;
            GameCanvas.triggerEvent(GameCanvas.recordBuffer[var2 + 0], GameCanvas.recordBuffer[var2 + 1]);
         } else if (GameCanvas.recordBuffer[var2 + 2] > 1 && !GameCanvas.demoMode) {
            --GameCanvas.recordBuffer[var2 + 2];
         }
      }

      GameCanvas.recordIndex = 0;
   }

   // 推进比赛时间并检查各种自动事件；返回事件编号，无事件时返回 -1。
   public static int checkStageEvent() {
      // The return codes are 8 when the speed budget runs out, 3 for a return over halfway, 2 when
      // the shot clock runs out, 1 for 8 counts used without crossing, 0 for a negative laneTimer,
      // and -1 when nothing happens. eventUnit names the unit involved.
      GameCanvas.frameDelta = 0L;
      long var1 = GameCanvas.elapsedTicks - GameCanvas.lastSaveTime;
      boolean var3 = false;
      int var4;
      // Even with the clock stopped, an owner in state 10 with anim 53 drains speed by the elapsed
      // ticks. Going below zero returns 8 unless checkboxes[8] is 1, which pins speed at 1.
      // Returning 8 leaves lastSaveTime unchanged.
      if (!GameCanvas.clockRunning && GameCanvas.gameMode <= 4 && GameCanvas.activeScene.isBusy()) {
         var4 = GameCanvas.activeScene.owner;
         if (GameCanvas.hasLevelTimer && var4 != -1 && GameCanvas.units[var4].state == 10 && GameCanvas.units[var4].anim == 53) {
            // With speed at 8800 and 8801 ticks elapsed, speed becomes -1, which raises event 8.
            GameCanvas.speed = (int)(GameCanvas.speed - var1);
            if (GameCanvas.speed < 0) {
               if (GameCanvas.checkboxes[8] != 1) {
                  GameCanvas.eventUnit = GameCanvas.activeScene.owner;
                  GameCanvas.moving = false;
                  return 8;
               }

               GameCanvas.speed = 1;
            }
         }
      }

      if (GameCanvas.clockRunning) {
         // frameDelta is the number of ticks since the last call, and the same amount is taken off
         // deadline.
         GameCanvas.frameDelta = GameCanvas.elapsedTicks - GameCanvas.lastSaveTime;
         // The clock part is read before the deadline drops. If it differs afterwards (var3),
         // shotClock takes one step down below.
         int var5 = GameCanvas.getClockPart(1);
         GameCanvas.deadline -= GameCanvas.frameDelta;
         var3 = false;
         // Modes with any of the low three bits set stop at zero: shotClock is cleared and -1 is
         // returned. Mode 8 has none of these bits and is handled next.
         if (GameCanvas.deadline <= 0L && (GameCanvas.gameMode & 7) != 0) {
            if (!GameCanvas.activeScene.hasFlag(36)) {
               GameCanvas.endPeriod();
            }

            GameCanvas.deadline = 0L;
            GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
            GameCanvas.shotClock = 0;
            GameCanvas.hudDirty |= 12;
            var4 = -1;
            return var4;
         }

         // Mode 8 at zero stops the clock and sets selectedUnit to 9 and selectionPhase to 0. var3
         // stays false, so no shot-clock step follows.
         if (GameCanvas.deadline <= 0L && GameCanvas.gameMode == 8) {
            GameCanvas.deadline = 0L;
            GameCanvas.clockRunning = false;
            GameCanvas.selectedUnit = 9;
            GameCanvas.selectionPhase = 0;
         } else {
            var3 = GameCanvas.getClockPart(1) != var5;
         }

         // Moving lastSaveTime to now makes the next call count only new ticks.
         GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
         if (GameCanvas.gameMode <= 4) {
            if (!GameCanvas.pastHalfCourt) {
               if (GameCanvas.activeScene.isBusy()) {
                  // pastHalfCourt latches once the ball owner is on the half his atRight flag names, past
                  // x 61440.
                  GameCanvas.pastHalfCourt = GameCanvas.units[GameCanvas.activeScene.owner].atRight ? GameCanvas.units[GameCanvas.activeScene.owner].posX > 61440 : GameCanvas.units[GameCanvas.activeScene.owner].posX < 61440;
               }
            } else if (GameCanvas.checkboxes[3] == 0 && GameCanvas.activeScene.isBusy() && (GameCanvas.units[GameCanvas.activeScene.owner].atRight ? GameCanvas.units[GameCanvas.activeScene.owner].posX < 59392 : GameCanvas.units[GameCanvas.activeScene.owner].posX > 63488)) {
               GameCanvas.eventUnit = GameCanvas.activeScene.owner;
               var4 = 3;
               return var4;
            }

            // The shot clock steps down only on calls where the clock part read earlier has
            // changed.
            if (GameCanvas.shotClockRunning) {
               if (var3) {
                  --GameCanvas.shotClock;
                  GameCanvas.hudDirty |= 12;
               }

               // At zero, event 2 fires unless checkboxes[2] is 1 or the scene shows flag 4; in
               // either of those cases the clock just holds at 0.
               if (GameCanvas.shotClock <= 0) {
                  if (GameCanvas.checkboxes[2] != 1 && !GameCanvas.activeScene.hasFlag(4)) {
                     GameCanvas.shotClock = 0;
                     GameCanvas.eventUnit = GameCanvas.activeScene.owner;
                     var4 = 2;
                     return var4;
                  }

                  GameCanvas.shotClock = 0;
               } else if (GameCanvas.shotClockStart - GameCanvas.shotClock >= 8 && !GameCanvas.pastHalfCourt && GameCanvas.activeScene.isBusy() && GameCanvas.checkboxes[1] == 0) {
                  GameCanvas.eventUnit = GameCanvas.activeScene.owner;
                  var4 = 1;
                  return var4;
               }

               // laneTimers are checked only while shotClockRunning, and the lowest-numbered unit
               // below zero is reported.
               for(int var6 = 0; var6 < 10; ++var6) {
                  if (GameCanvas.units[var6].laneTimer < 0L) {
                     GameCanvas.eventUnit = var6;
                     var4 = 0;
                     return var4;
                  }
               }
            }
         }
      } else {
         // With the clock stopped, lastSaveTime catches up so that stopped time is never counted
         // later.
         GameCanvas.lastSaveTime = GameCanvas.elapsedTicks;
      }

      var4 = -1;
      return var4;
   }

   // 按横纵坐标给位置分区，右半场的区号加 16。
   public static int classifyPosition(int var0, int var1) {
      // The result is 32 for the centre band 48160-74720, 0-15 on the left half and 16-31 on the
      // right. A right-half x is mirrored about 61440 first: x 100000 becomes 22880, and at y
      // 40000 that gives 4 + 16 = 20.
      if (var0 >= 48160 && var0 <= 74720) {
         return 32;
      } else {
         boolean var2 = false;
         if (var0 >= 61440) {
            var2 = true;
            var0 = 61440 - (var0 - 61440);
         }

         int var3;
         // Rows split at y 26976, 32216, 42696 and 50032. The top and bottom rows split x only at
         // 28240. The three middle rows split at 16620, 28240 and 39860.
         if (var1 <= 26976) {
            var3 = var0 <= 28240 ? 6 : 7;
         } else if (var1 <= 32216) {
            if (var0 <= 16620) {
               var3 = 0;
            } else if (var0 <= 28240) {
               var3 = 3;
            } else {
               var3 = var0 <= 39860 ? 8 : 9;
            }
         } else if (var1 <= 42696) {
            if (var0 <= 16620) {
               var3 = 1;
            } else if (var0 <= 28240) {
               var3 = 4;
            } else {
               var3 = var0 <= 39860 ? 10 : 11;
            }
         } else if (var1 <= 50032) {
            if (var0 <= 16620) {
               var3 = 2;
            } else if (var0 <= 28240) {
               var3 = 5;
            } else {
               var3 = var0 <= 39860 ? 12 : 13;
            }
         } else {
            var3 = var0 <= 28240 ? 14 : 15;
         }

         // Adding 16 keeps the same layout for the right half, so zone 4 on the left matches zone
         // 20 on the right.
         if (var2) {
            var3 += 16;
         }

         return var3;
      }
   }

   // 更新屏幕震动偏移。
   public static void updateShake() {
      // Each call lowers shakeTimer, and the counter keeps falling below 0. While the old value
      // was positive, both offsets flip sign, starting from -2, so a timer of 3 gives -2, 2, -2.
      if (GameCanvas.shakeTimer-- > 0) {
         GameCanvas.offsetX = GameCanvas.offsetX >= 0 ? -2 : 2;
         GameCanvas.offsetY = GameCanvas.offsetY >= 0 ? -2 : 2;
         GameCanvas.hudDirty |= 16;
      } else {
         // A value of 0 or less resets both offsets.
         GameCanvas.offsetY = 0;
         GameCanvas.offsetX = 0;
      }

   }

   // 让镜头跟随场景对象或其持有单位；回放时读取记录下的镜头位置。
   public static void scrollCamera(boolean var0) {
      // Outside a replay, the camera follows the scene's position by default, its owner when
      // isBusy, and unit 0 in mode 8. var5 and var1 are the target's horizontal and vertical speed
      // in pixels; var1 stays 0 when following the scene alone.
      if (!GameCanvas.demoMode) {
         int var1 = 0;
         boolean var2 = GameCanvas.units[0].atRight;
         int var3 = GameCanvas.activeScene.posX >> 8;
         int var4 = GameCanvas.activeScene.posY >> 8;
         int var5 = GameCanvas.activeScene.velX >> 8;
         int var6 = 0;
         if (GameCanvas.gameMode == 8) {
            var3 = GameCanvas.units[0].posX >> 8;
            var4 = GameCanvas.units[0].posY >> 8;
            var5 = GameCanvas.units[0].velX >> 8;
            var1 = GameCanvas.units[0].velY >> 8;
         } else if (GameCanvas.activeScene.isBusy()) {
            var3 = GameCanvas.units[GameCanvas.activeScene.owner].posX >> 8;
            var4 = GameCanvas.units[GameCanvas.activeScene.owner].posY >> 8;
            var5 = GameCanvas.units[GameCanvas.activeScene.owner].velX >> 8;
            var1 = GameCanvas.units[GameCanvas.activeScene.owner].velY >> 8;
         }

         int var7;
         int var8;
         // Keeps the target's screen x between var6 and var7, which is 45-50 or 126-131 depending
         // on facingLeft. The atRight test only matters in mode 8, where the left limit becomes 13.
         if (var2) {
            var6 = GameCanvas.gameMode == 8 ? '\r' : (GameCanvas.facingLeft ? 45 : 126);
            var7 = GameCanvas.facingLeft ? 50 : 131;
         } else {
            var6 = GameCanvas.facingLeft ? 45 : 126;
            var7 = GameCanvas.facingLeft ? 50 : 131;
         }

         // var8 is the absolute horizontal speed, or 2 when the target is still, and sets the size
         // of a gradual step.
         if (var5 < 0) {
            var8 = -var5;
         } else if (var5 == 0) {
            var8 = 2;
         } else {
            var8 = var5;
         }

         int var9;
         // If the target sits left of the margin, the camera snaps when asked to or when the gap
         // is within var8 + 2; otherwise it moves var8 + 2 pixels. With baseX 200, a target at
         // 230, a margin of 45 and speed 4, the gap of 15 gives baseX 194.
         if (GameCanvas.baseX > var3 - var6) {
            if (var0 || GameCanvas.baseX - (var3 - var6) <= var8 + 2) {
               var9 = var3;
               var5 = var6;
            } else {
               var9 = GameCanvas.baseX - var8;
               var5 = 2;
            }

            var9 -= var5;
            GameCanvas.baseX = var9;
         } else if (GameCanvas.baseX < var3 - var7) {
            if (var0 || var3 - var7 - GameCanvas.baseX <= var8 + 2) {
               var9 = var3;
               var5 = var7;
               var9 -= var5;
            } else {
               var9 = GameCanvas.baseX + var8 + 2;
            }

            GameCanvas.baseX = var9;
         }

         // With no vertical speed, the camera snaps so the target's screen y stays between 145 and
         // 180.
         if (var1 == 0) {
            if (GameCanvas.baseY > var4 - 145) {
               var9 = var4 - 145;
               GameCanvas.baseY = var9;
            } else if (GameCanvas.baseY < var4 - 180) {
               var9 = var4 - 180;
               GameCanvas.baseY = var9;
            }
         } else if (GameCanvas.baseY > var4 - 180 && var1 < 0 || GameCanvas.baseY < var4 - 145 && var1 > 0) {
            var9 = GameCanvas.baseY + var1;
            GameCanvas.baseY = var9;
         }

         // The map clamps run after following, so they take priority. x is kept in 0 to maxBaseX,
         // and y in -18 to mapHeight * 8 - 220.
         if (GameCanvas.baseX < 0) {
            var9 = 0;
            GameCanvas.baseX = var9;
         } else if (GameCanvas.baseX > GameCanvas.maxBaseX) {
            var9 = GameCanvas.maxBaseX;
            GameCanvas.baseX = var9;
         }

         if (GameCanvas.baseY < -18) {
            var9 = -18;
            GameCanvas.baseY = var9;
         } else if (GameCanvas.baseY > GameCanvas.mapHeight * 8 - 220) {
            var9 = GameCanvas.mapHeight * 8 - 220;
            GameCanvas.baseY = var9;
         }

         // While recording, the camera is stored as two shorts per clockB slot, and a replay reads
         // them back by replayPos.
         if (GameCanvas.recordingOn) {
            GameCanvas.ballHistory[GameCanvas.clockB << 1] = (short)GameCanvas.baseX;
            GameCanvas.ballHistory[(GameCanvas.clockB << 1) + 1] = (short)GameCanvas.baseY;
         }
      } else {
         GameCanvas.baseX = GameCanvas.ballHistory[GameCanvas.replayPos << 1];
         GameCanvas.baseY = GameCanvas.ballHistory[(GameCanvas.replayPos << 1) + 1];
      }

   }

   // 按屏幕滚动位置补画新露出的地图瓦片，再把环形缓冲区分块绘制到屏幕。
   static void redrawTiles(int var0, int var1) {
      // The view spans tile columns var2 to var2 + 22 and rows var4 to var4 + tileRows. The whole
      // buffer is redrawn when cacheDirty is set, after a jump of more than 23 columns, or after a
      // jump of more than bufferWidth / 8 + 1 rows.
      int var2 = var0 >> 3;
      int var3 = var2 + 22;
      int var4 = var1 >> 3;
      int var5 = var4 + GameCanvas.tileRows;
      // rowSpanStart stores the last column drawn and colSpanStart the last row, and the
      // incremental updates below start from them.
      if (GameCanvas.cacheDirty || (GameCanvas.cachedTileX > var2 ? GameCanvas.cachedTileX - var2 : var2 - GameCanvas.cachedTileX) > 23 || (GameCanvas.cachedTileY > var4 ? GameCanvas.cachedTileY - var4 : var4 - GameCanvas.cachedTileY) > GameCanvas.bufferWidth / 8 + 1) {
         GameCanvas.cacheDirty = false;
         GameCanvas.cachedTileX = var2;
         GameCanvas.cachedTileY = var4;
         GameCanvas.rowSpanStart = var3;
         GameCanvas.colSpanStart = var5;
         GameCanvas.drawMapTiles(var2, var4, var3, var5);
      }

      // After a horizontal scroll only the newly exposed columns are drawn. A move from first
      // column 10 to 12, with last column 32, draws columns 33-34.
      if (GameCanvas.cachedTileX != var2) {
         GameCanvas.drawMapTiles(GameCanvas.cachedTileX < var2 ? GameCanvas.rowSpanStart + 1 : var2, var4, GameCanvas.cachedTileX < var2 ? var3 : GameCanvas.cachedTileX - 1, var5);
         GameCanvas.cachedTileX = var2;
         GameCanvas.rowSpanStart = var3;
      }

      // A vertical scroll likewise draws only the newly exposed rows, using colSpanStart as the
      // last row drawn before the move.
      if (GameCanvas.cachedTileY != var4) {
         GameCanvas.drawMapTiles(var2, GameCanvas.cachedTileY < var4 ? GameCanvas.colSpanStart + 1 : var4, var3, GameCanvas.cachedTileY < var4 ? var5 : GameCanvas.cachedTileY - 1);
         GameCanvas.cachedTileY = var4;
         GameCanvas.colSpanStart = var5;
      }

      // The buffer is a ring 184 pixels wide and bufferHeight tall. var6 and var7 locate the
      // view's top-left corner in it, var8 and var9 its far edges, and bufferWidth serves as the
      // view's height in these calls.
      int var6 = var0 % 184;
      int var7 = var1 % GameCanvas.bufferHeight;
      int var8 = (var0 + 176) % 184;
      int var9 = (var1 + GameCanvas.bufferWidth) % GameCanvas.bufferHeight;
      // The view is copied in one piece with no wrap, in two when only one axis wraps, and in four
      // when both wrap. With x 170, var8 is 162, so a 14-pixel strip comes from buffer x 170 and
      // 162 pixels from buffer x 0, placed at screen x 14.
      if (var8 > var6) {
         if (var9 > var7) {
            GameCanvas.drawOffsetArea(var6, var7, 176, GameCanvas.bufferWidth, 0, GameCanvas.bufferStart);
         } else {
            GameCanvas.drawOffsetArea(var6, var7, 176, GameCanvas.bufferWidth - var9, 0, GameCanvas.bufferStart);
            GameCanvas.drawOffsetArea(var6, 0, 176, var9, 0, GameCanvas.bufferStart + GameCanvas.bufferWidth - var9);
         }
      } else if (var9 > var7) {
         GameCanvas.drawOffsetArea(var6, var7, 176 - var8, GameCanvas.bufferWidth, 0, GameCanvas.bufferStart);
         GameCanvas.drawOffsetArea(0, var7, var8, GameCanvas.bufferWidth, 176 - var8, GameCanvas.bufferStart);
      } else {
         GameCanvas.drawOffsetArea(var6, var7, 176 - var8, GameCanvas.bufferWidth - var9, 0, GameCanvas.bufferStart);
         GameCanvas.drawOffsetArea(var6, 0, 176 - var8, var9, 0, GameCanvas.bufferStart + GameCanvas.bufferWidth - var9);
         GameCanvas.drawOffsetArea(0, var7, var8, GameCanvas.bufferWidth - var9, 176 - var8, GameCanvas.bufferStart);
         GameCanvas.drawOffsetArea(0, 0, var8, var9, 176 - var8, GameCanvas.bufferStart + GameCanvas.bufferWidth - var9);
      }
   }
}
