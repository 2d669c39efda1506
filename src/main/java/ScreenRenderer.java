/**
 * Draws and handles input for a family of menu screens. Most methods first lay out their screens
 * through GameCanvas scripts, text and icons, then read key masks and either move the selection,
 * change screen or start a level. All state lives in static GameCanvas fields that the methods
 * share: menuIndex2 is the selection, and rosterOffset and menuPage scroll lists. The fields
 * offsetX2, offsetY, forcedFrame and the clip rectangle are set around single draws and reset
 * right after. Screens hand work to each other by writing fields before changeScreen, such as
 * eventState for the detail screen, lastSelection for the dialog, and saveData flags that decide
 * whether screen 9 is shown. drawItemList is shared by the item screen and the calendar screen.
 */
final class ScreenRenderer {
    /**
     * Serves screen 4 (a team roster with ratings), the slot lists 26 and 24, and screen 6, whose
     * layout comes only from runScript and whose keys are handled in the shared block at the end.
     * t and size are read once on entry. So even when the 20492 mask changes mapIndex during this
     * call, the later wrapSelection and teamSlotA computations still use the team and roster
     * length from the start of the call.
     */
    static void updateMapScreen() {
        int t = GameCanvas.mapIndex;
        int size = GameCanvas.palette[t];

        // Screen 4 runs its script only inside the redraw block below, so every other screen
        // served here runs its script at this point instead.
        if (GameCanvas.currentScreen != 4) {
            GameCanvas.runScript(GameCanvas.currentScreen, true);
        }

        if (GameCanvas.currentScreen == 4) {
            // The static part of screen 4 is drawn only while redrawFlag is set, between
            // pushGraphics and popGraphics. The flag is then cleared, so later calls skip this
            // part until something sets redrawFlag again, such as the team change below or the
            // animCounter test at the end.
            if (GameCanvas.redrawFlag) {
                GameCanvas.pushGraphics();
                GameCanvas.runScript(GameCanvas.currentScreen, true);

                // The text index is 143 plus bucketOfFive(t). updateListScreen draws from the same
                // 143 base using menuIndex2, so both screens pick from one run of text entries.
                GameCanvas.drawTextFromBytes(GameCanvas.textTable[143 + LevelLogic.bucketOfFive(t)], 4, 5, false);
                GameCanvas.runScriptBlock(4, 10);
                GameCanvas.runScriptBlock(4, 7);
                GameCanvas.runScriptBlock(4, 6);
                // Neighbour icons wrap round the 30 teams. With t = 0 the left one is (0 - 1 + 30)
                // % 30 = 29, and with t = 29 the right one is (29 + 1 + 30) % 30 = 0.
                GameCanvas.drawIconAt((t - 1 + 30) % 30, 4, 8, false);
                GameCanvas.drawIconAt((t + 1 + 30) % 30, 4, 9, false);
                GameCanvas.runScriptBlock(4, 11);
                GameCanvas.drawIconAt(t, 4, 12, false);

                GameCanvas.popGraphics();
                GameCanvas.redrawFlag = false;
            }

            GameCanvas.drawBackdrop();
            ++GameCanvas.eventCounter;
            ++GameCanvas.animCounter;
            ++GameCanvas.frameCounter;

            // While levelComplete is set, text 312 is drawn into block 55 in place of blocks 13,
            // 14 and 55. The team change with the 20492 mask is also disabled in that state.
            if (!GameCanvas.levelComplete) {
                GameCanvas.runScriptBlock(4, 13);
                GameCanvas.runScriptBlock(4, 14);
                GameCanvas.runScriptBlock(4, 55);
            } else {
                GameCanvas.drawTextFromBytes(GameCanvas.textTable[312], 4, 55, false);
            }

            // Draws up to itemCount visible rows starting at rosterOffset and stops early at the
            // end of the roster. Example: size 12, rosterOffset 9 and itemCount 5 draw rows 9, 10
            // and 11 only. ri is the row within the team. id adds sumSegmentsBefore(t) to index
            // the flat playerNames table, while matchHistory[0] is indexed by ri alone.
            for (int i = 0; i < GameCanvas.itemCount && i + GameCanvas.rosterOffset < size; ++i) {
                int ri = i + GameCanvas.rosterOffset;
                int id = GameCanvas.sumSegmentsBefore(t) + ri;
                GameCanvas.drawTextEntry(GameCanvas.playerNames[id], 4, 27 + i, false);
                GameCanvas.drawTextEntry(GameCanvas.titleStrings[GameCanvas.matchHistory[0][ri][0]], 4, 37 + i, false);
            }

            // Block 47 shows whenever the selection is below the first row or the list is
            // scrolled. Block 48 shows only while rows remain below the visible window.
            if (GameCanvas.menuIndex2 > 0 || GameCanvas.rosterOffset > 0) {
                GameCanvas.runScriptBlock(4, 47);
            }
            if (GameCanvas.rosterOffset + GameCanvas.itemCount < size) {
                GameCanvas.runScriptBlock(4, 48);
            }

            int gi = 0;
            // The rating for the selected row (menuIndex2 + rosterOffset) comes from matchHistory
            // column 7 in game mode 16 and from column 5 otherwise. The label switches between
            // texts 123 and 121 on the same test.
            byte rating = GameCanvas.matchHistory[0][GameCanvas.menuIndex2 + GameCanvas.rosterOffset][GameCanvas.gameMode == 16 ? 7 : 5];
            int ti = GameCanvas.gameMode == 16 ? 123 : 121;
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[ti], 4, 50, false);
            // forcedFrame is set from starsFor(rating) just for the number draw and put back to -1
            // right after, so it applies to that one entry only.
            GameCanvas.forcedFrame = GameScreen.starsFor(rating);
            GameCanvas.drawTextEntry("" + rating, 4, 51, false);
            GameCanvas.forcedFrame = -1;

            GameCanvas.runScriptBlock(4, 52);
            // The script word packs a position, with x in the low 16 bits and y in the high 16
            // bits. The bar's clip width is rating * 35 / 100: rating 80 gives 28 and rating 100
            // gives 35. The 176 by 220 clip is restored once block 53 is drawn.
            int b = GameCanvas.readScriptWord(4, 53);
            int px = b & 65535;
            int py = (b & ~65535) >> 16;
            // rating bar, clipped to the rating's share of the full width
            GameCanvas.setClip(GameCanvas.graphics, px, py, rating * 35 / 100, 4);
            GameCanvas.runScriptBlock(4, 53);
            GameCanvas.setClip(GameCanvas.graphics, 0, 0, 176, 220);

            // The 20492 mask changes team. With 4100 also held it steps back, otherwise forward,
            // modulo 30, so mapIndex 0 stepping back gives 29. Selection and scroll return to row
            // 0 through gi (0). startLevel is called with the new team and 4, and redrawFlag
            // forces the static part to be drawn again.
            if (GameCanvas.isKeyPressed(20492) && !GameCanvas.levelComplete) {
                GameCanvas.menuIndex2 = gi;
                GameCanvas.rosterOffset = gi;
                GameCanvas.mapIndex = (GameCanvas.isKeyPressed(4100) ? GameCanvas.mapIndex + 30 - 1 : GameCanvas.mapIndex + 1)
                        % 30;
                StageLogic.startLevel(GameCanvas.mapIndex, 4, 0);
                GameCanvas.redrawFlag = true;
            }

            GameCanvas.wrapSelection(size);

            if (GameCanvas.animCounter == 0) {
                GameCanvas.redrawFlag = true;
            }
        } else if (GameCanvas.currentScreen == 26) {
            // Screen 26 enables saveData[14] + 1 of its 5 rows, capped at 5. Rows at or past that
            // count run block 17, and the row equal to saveData[16] runs block 16. Example:
            // saveData[14] = 2 leaves rows 0–2 plain, and rows 3 and 4 take block 17.
            GameCanvas.itemCount = GameCanvas.saveData[14] + 1;
            if (GameCanvas.itemCount > 5) {
                GameCanvas.itemCount = 5;
            }

            // step is the vertical gap between the first two rows (script words 12 and 11, y taken
            // from the high half). offsetY = i * step moves the blocks onto row i, and offsetY
            // goes back to 0 after each row so it does not carry into other draws.
            int by = GameCanvas.readScriptWord(26, 12) >> 16 & 65535;
            int b = GameCanvas.readScriptWord(26, 11) >> 16 & 65535;
            int step = by - b;

            for (int i = 0; i < 5; ++i) {
                GameCanvas.drawTextEntry("null", 26, 11 + i, i == GameCanvas.menuIndex2);
                GameCanvas.forcedFrame = -1;
                GameCanvas.offsetY = i * step;
                if (i >= GameCanvas.itemCount) {
                    GameCanvas.runScriptBlock(26, 17);
                } else if (i == GameCanvas.saveData[16]) {
                    // The mode 16 confirm path below sets saveData[16] to 100 when the marked slot
                    // is played. No row index reaches 100, so the marker then matches no row.
                    GameCanvas.runScriptBlock(26, 16);
                }
                GameCanvas.offsetY = 0;
            }
        } else if (GameCanvas.currentScreen == 24) {
            // Screen 24 repeats the screen 26 layout with up to 8 rows from saveData[15], and
            // saveData[17] as the marked row. The mode 8 confirm path below is what clears
            // saveData[17].
            GameCanvas.itemCount = GameCanvas.saveData[15] + 1;
            if (GameCanvas.itemCount > 8) {
                GameCanvas.itemCount = 8;
            }

            int by = GameCanvas.readScriptWord(24, 15) >> 16 & 65535;
            int b = GameCanvas.readScriptWord(24, 14) >> 16 & 65535;
            int step = by - b;

            for (int i = 0; i < 8; ++i) {
                GameCanvas.drawTextEntry("null", 24, 14 + i, i == GameCanvas.menuIndex2);
                GameCanvas.forcedFrame = -1;
                GameCanvas.offsetY = i * step;
                if (i >= GameCanvas.itemCount) {
                    GameCanvas.runScriptBlock(24, 23);
                } else if (i == GameCanvas.saveData[17]) {
                    GameCanvas.runScriptBlock(24, 22);
                }
                GameCanvas.offsetY = 0;
            }
        }

        // The 2105360 mask is handled here for every screen this method serves. gi records whether
        // a match starts now. Only screen 4 with levelComplete set, and screens 24 and 26 (the
        // final else), set gi.
        if (GameCanvas.isKeyPressed(2105360)) {
            int gi = 0;
            // On screen 6, row 0 picks mode 8 and row 1 picks mode 16, while other rows leave
            // gameMode unchanged. Screen 4 is then started from team 0.
            if (GameCanvas.currentScreen == 6) {
                if (GameCanvas.menuIndex2 == 0) {
                    GameCanvas.gameMode = 8;
                } else if (GameCanvas.menuIndex2 == 1) {
                    GameCanvas.gameMode = 16;
                }
                StageLogic.startLevel(0, 4, 0);
            } else if (GameCanvas.currentScreen == 4) {
                // teamSlotA is the global index of the chosen player, computed the same way as id
                // in the draw loop. Without levelComplete the player next picks a slot on screen
                // 26 in mode 16, or on screen 24 in any other mode. With levelComplete set, the
                // slot is taken from selectedTeam directly.
                GameCanvas.teamSlotA = GameCanvas.sumSegmentsBefore(t) + GameCanvas.menuIndex2 + GameCanvas.rosterOffset;
                if (GameCanvas.gameMode == 16) {
                    if (!GameCanvas.levelComplete) {
                        GameCanvas.changeScreen(26, 0);
                    } else {
                        // selectedTeam 0, 1 and any other value map to slots 0, 2 and 4 in mode
                        // 16, and to 0, 3 and 7 in the other branch. The slot is later compared
                        // with saveData[16] or saveData[17].
                        GameCanvas.chosenSlot = GameCanvas.selectedTeam == 0 ? 0
                                          : (GameCanvas.selectedTeam == 1 ? 2 : 4);
                        gi = 1;
                    }
                } else {
                    if (!GameCanvas.levelComplete) {
                        GameCanvas.changeScreen(24, 0);
                    } else {
                        GameCanvas.chosenSlot = GameCanvas.selectedTeam == 0 ? 0
                                          : (GameCanvas.selectedTeam == 1 ? 3 : 7);
                        gi = 1;
                    }
                }
            } else {
                // On screens 24 and 26 the chosen slot is simply the highlighted row.
                GameCanvas.chosenSlot = GameCanvas.menuIndex2;
                gi = 1;
            }
            if (gi != 0) {
                // Starting a match resets difficulty and loadStep. The opponent teamSlotB comes
                // from pickRandomEntry(0) in mode 8 or pickRandomEntry(1) in mode 16, and is drawn
                // again until it differs from teamSlotA. The loop therefore needs pickRandomEntry
                // to be able to return some other value.
                GameCanvas.difficulty = 0;
                GameCanvas.loadStep = 0;
                if (GameCanvas.gameMode == 8) {
                    GameCanvas.changeScreen(47, 0);
                    do {
                        GameCanvas.teamSlotB = GameCanvas.pickRandomEntry(0);
                    } while (GameCanvas.teamSlotB == GameCanvas.teamSlotA);
                    // When the played slot is the marked one and levelComplete is not set, the
                    // mark becomes 100 and the record is saved through loadOrSaveRecord(true).
                    if (!GameCanvas.levelComplete && GameCanvas.saveData[17] == GameCanvas.chosenSlot) {
                        GameCanvas.saveData[17] = 100;
                        GameCanvas.loadOrSaveRecord(true);
                    }
                    GameCanvas.facingRight = true;
                } else if (GameCanvas.gameMode == 16) {
                    do {
                        GameCanvas.teamSlotB = GameCanvas.pickRandomEntry(1);
                    } while (GameCanvas.teamSlotB == GameCanvas.teamSlotA);
                    // Mode 16 goes to screen 9 only while saveData[10] is 0. updateSelectScreen
                    // sets saveData[10] to 1 on confirm in mode 16, and after that this goes
                    // straight to screen 47. Mode 8 always goes to screen 47.
                    GameCanvas.changeScreen(GameCanvas.saveData[10] == 0 ? 9 : 47, 0);
                    if (!GameCanvas.levelComplete && GameCanvas.saveData[16] == GameCanvas.chosenSlot) {
                        GameCanvas.saveData[16] = 100;
                        GameCanvas.loadOrSaveRecord(true);
                    }
                    GameCanvas.facingRight = true;
                }

                // selectedPlayer and targetY receive the segment indices that contain the two
                // chosen slots.
                GameCanvas.selectedPlayer = GameCanvas.findSegmentIndex(GameCanvas.teamSlotA);
                GameCanvas.targetY = GameCanvas.findSegmentIndex(GameCanvas.teamSlotB);
            }
            SoundManager.playEffect(9);
        } else if (GameCanvas.isKeyPressed(1048576)) {
            // The 1048576 mask goes back. Screen 6 goes to 12. Screen 4 goes to 6, or with
            // levelComplete set it restarts currentPhase through startGame, switches to mode 4 and
            // clears the flag. Screens 24 and 26 go back to screen 4 through startLevel(0, 4, 0).
            // clearKeyState follows on each of these paths.
            if (GameCanvas.currentScreen == 6) {
                GameCanvas.changeScreen(12, 0);
            } else if (GameCanvas.currentScreen == 4) {
                if (GameCanvas.levelComplete) {
                    LevelLogic.startGame(GameCanvas.currentPhase, 0);
                    GameCanvas.gameMode = 4;
                    GameCanvas.levelComplete = false;
                } else {
                    GameCanvas.changeScreen(6, 0);
                }
            } else if (GameCanvas.currentScreen == 26) {
                StageLogic.startLevel(0, 4, 0);
            } else if (GameCanvas.currentScreen == 24) {
                StageLogic.startLevel(0, 4, 0);
            }
            GameCanvas.clearKeyState();
        } else if (GameCanvas.currentScreen != 4) {
            // Screen 4 moves its selection through wrapSelection above, so stepSelection runs only
            // for the other screens.
            GameCanvas.stepSelection();
        }
    }

    /**
     * Screen 25 shows the entry list through drawItemList. Screens 33 and 53 show a stat sheet for
     * currentMatch, and screen 53 adds drawNotice on top. The flag passed to runScript is true
     * only on screen 33.
     */
    static void updateItemScreen() {
        if (GameCanvas.currentScreen == 25) {
            drawItemList(GameCanvas.currentPhase, GameCanvas.selectedPlayer);
        } else {
            GameCanvas.runScript(33, GameCanvas.currentScreen == 33);

            int gi = 0;
            int gj = GameCanvas.selectedPlayer;
            // The name index is a big-endian unsigned short in rosterData[0], two bytes per match
            // starting at offset 12. For example, currentMatch 3 reads bytes 18 and 19.
            int k = GameCanvas.readUShortBE(GameCanvas.rosterData[0], 12 + GameCanvas.currentMatch * 2);
            GameCanvas.drawTextEntry(GameCanvas.playerNames[k], 33, 14, false);
            GameCanvas.drawIconAt(gj, 33, 15, false);

            // Ten stat rows go to blocks 16–25. Row 0 is one getStatA value. Rows 1–3 pair stat 9
            // + 2(r - 1) with stat 8 + 2(r - 1) as "a-b", so row 2 shows stats 11 and 10. Rows 4–9
            // read statGrid, which has 31 values per match, at offsets 15–20: currentMatch 2, row
            // 4 reads index 2 * 31 + 15 = 77.
            for (gi = 0; gi <= 9; ++gi) {
                if (gi == 0) {
                    GameCanvas.drawTextEntry(
                            "" + GameCanvas.getStatA(0, GameCanvas.currentMatch, true), 33,
                            16 + gi, false);
                } else if (gi >= 1 && gi <= 3) {
                    GameCanvas.drawTextEntry(
                            ""
                                    + GameCanvas.getStatA(9 + (gi - 1) * 2, GameCanvas.currentMatch, true)
                                    + "-"
                                    + GameCanvas.getStatA(8 + (gi - 1) * 2, GameCanvas.currentMatch, true),
                            33, 16 + gi, false);
                } else {
                    GameCanvas.drawTextEntry(
                            ""
                                    + GameCanvas.statGrid[GameCanvas.currentMatch * 31 + 15 + gi - 4],
                            33, 16 + gi, false);
                }
            }
            if (GameCanvas.currentScreen == 53) {
                MenuScreens.drawNotice();
            }
        }

        // On confirm in mode 4, the view ends if this is screen 25 or the list holds exactly one
        // four-int entry. currentPhase then jumps to rangeStart, and the next screen depends on
        // how rangeStart compares with rangeEnd1. With more entries on screen 33 or 53, it
        // switches to screen 25 instead and clears gi, so nothing is released.
        if (GameCanvas.isKeyPressed(2105360)) {
            int gi = 1;

            if (GameCanvas.gameMode == 4) {
                if (GameCanvas.currentScreen == 25
                        || LevelLogic.listEntries(GameCanvas.currentPhase, false).length / 4 == 1) {
                    GameCanvas.currentPhase = GameCanvas.rangeStart;
                    if (GameCanvas.rangeStart > GameCanvas.rangeEnd1) {
                        // hintPending moves the range one back from lastRange. Screen 28 then
                        // opens at the player's index from findIndexInLevel, and screenState
                        // becomes 44.
                        GameCanvas.rangeIndex = GameCanvas.hintPending ? GameCanvas.lastRange - 1
                                                      : GameCanvas.lastRange;
                        GameCanvas.changeScreen(
                                28,
                                LevelLogic.findIndexInLevel(GameCanvas.rangeIndex, GameCanvas.selectedPlayer));
                        GameCanvas.screenState = 44;
                    } else if (GameCanvas.rangeStart == GameCanvas.rangeEnd1) {
                        GameCanvas.changeScreen(18,
                                LevelLogic.bucketOfFifteen(GameCanvas.selectedPlayer));
                    } else {
                        LevelLogic.handleCommand(2);
                    }
                } else {
                    GameCanvas.changeScreen(25, 0);
                    gi = 0;
                }
            }
            // Leaving stops all sound and, outside mode 4, goes to screen 12. The match arrays are
            // then nulled. Any later read of them, such as screen 4's use of matchHistory, throws
            // NullPointerException until they are assigned again.
            if (gi != 0) {
                SoundManager.stopAll();
                if (GameCanvas.gameMode != 4) {
                    GameCanvas.changeScreen(12, 0);
                }
                GameCanvas.matchHistory = null;
                GameCanvas.rosterData = null;
                GameCanvas.matchTable = null;
                GameCanvas.statGrid = null;
                GameCanvas.orderIndices = null;
                GameCanvas.slotStatus = null;
            }
        }
    }

    /**
     * Screen 30 offers two rows. Row 0 sets mode 32 with selectedPlayer 0 and targetY 1. Row 1
     * sets mode 16 with difficulty 13, a random slot from pickRandomEntry(1), and a random targetY
     * that differs from that slot's segment. Both rows go to screen 47, while the 1048576 mask
     * returns to screen 10.
     */
    static void updateConfirmScreen() {
        GameCanvas.runScript(30, true);
        if (GameCanvas.isKeyPressed(1048576)) {
            GameCanvas.changeScreen(10, 0);
        } else if (GameCanvas.isKeyPressed(2105360)) {
            // pendingMode is filled by updateSelectScreen and is reset to -1 here on every
            // confirm.
            GameCanvas.pendingMode = -1;
            GameCanvas.gameMode = GameCanvas.menuIndex2 == 0 ? 32 : 16;
            if (GameCanvas.menuIndex2 == 0) {
                GameCanvas.gameMode = 32;
                GameCanvas.selectedPlayer = 0;
                GameCanvas.targetY = 1;
                GameCanvas.facingRight = true;
            } else if (GameCanvas.menuIndex2 == 1) {
                GameCanvas.gameMode = 16;
                GameCanvas.difficulty = 13;
                GameCanvas.teamSlotA = GameCanvas.pickRandomEntry(1);
                GameCanvas.selectedPlayer = GameCanvas.findSegmentIndex(GameCanvas.teamSlotA);
                // targetY is drawn again until it differs from selectedPlayer.
                do {
                    GameCanvas.targetY = Unit.randomInt(0, 30);
                } while (GameCanvas.selectedPlayer == GameCanvas.targetY);
                GameCanvas.facingRight = true;
            }
            GameCanvas.changeScreen(47, 0);
        } else {
            GameCanvas.stepSelection();
        }
    }

    /**
     * Screen 9 shows a title chosen by gameMode: 73 by default, 74 for mode 1, 75 for mode 4, 230
     * for mode 16 and 231 for mode 8. On confirm it sets one saveData flag by mode and saves it:
     * index 10 for mode 16, 6 for mode 2, 7 for mode 1, and 8 for any other mode. updateMapScreen
     * reads saveData[10] and updateCalendarScreen reads saveData[8] to skip screen 9 later.
     */
    static void updateSelectScreen() {
        GameCanvas.runScript(9, true);
        int bi = 73;
        if (GameCanvas.gameMode == 1) {
            bi = 74;
        } else if (GameCanvas.gameMode == 4) {
            bi = 75;
        } else if (GameCanvas.gameMode == 16) {
            bi = 230;
        } else if (GameCanvas.gameMode == 8) {
            bi = 231;
        }
        GameCanvas.drawTextFromBytes(GameCanvas.textTable[bi], 9, 2, false);

        if (GameCanvas.isKeyPressed(2105360)) {
            if (GameCanvas.gameMode == 16) {
                GameCanvas.saveData[10] = 1;
            } else if (GameCanvas.gameMode == 2) {
                GameCanvas.saveData[6] = 1;
            } else if (GameCanvas.gameMode == 1) {
                GameCanvas.saveData[7] = 1;
            } else {
                GameCanvas.saveData[8] = 1;
            }
            GameCanvas.loadOrSaveRecord(true);
            // Row 0 copies the current sides, mode and facing into the pending fields. In mode 16
            // it raises difficulty to 13. Otherwise it turns the match into mode 32, copies
            // selectedPlayer and targetY back from the copies just made (so they keep their
            // values) and sets facingRight to true.
            if (GameCanvas.menuIndex2 == 0) {
                GameCanvas.pendingPlayer = GameCanvas.selectedPlayer;
                GameCanvas.pendingTargetY = GameCanvas.targetY;
                GameCanvas.pendingMode = GameCanvas.gameMode;
                GameCanvas.pendingFacing = GameCanvas.facingRight;
                if (GameCanvas.gameMode == 16) {
                    GameCanvas.difficulty = 13;
                } else {
                    GameCanvas.gameMode = 32;
                    GameCanvas.selectedPlayer = GameCanvas.pendingPlayer;
                    GameCanvas.targetY = GameCanvas.pendingTargetY;
                    GameCanvas.facingRight = true;
                }
            }
            GameCanvas.changeScreen(47, 0);
            SoundManager.playEffect(9);
        }
        // stepSelection runs on every call, including one where a confirm was just handled.
        GameCanvas.stepSelection();
    }

    /**
     * Sets lastSelection to -1. updateCalendarScreen and updateSlotScreen read -1 as the signal to
     * run handleCommand(2) instead of opening dialog screen 15.
     */
    public static void openHomeScreen() {
        GameCanvas.changeScreen(14, 0);
        GameCanvas.lastSelection = -1;
    }

    /**
     * Screen 14 is a six-item menu in two rows, items 0–2 and items 3–5. Items 1 and 4 need
     * rangeStart ≥ 1 and item 2 needs rangeStart ≥ 5; a locked item is drawn with forcedFrame 1
     * and ignores confirm. Once rangeStart reaches rangeEnd1, item 4 shows icon 6, and items 2 and
     * 4 use texts 297 and 298.
     */
    public static void updateOptionScreen() {
        // redrawFlag is copied before runScript, so the static icons below follow the flag as it
        // was on entry.
        boolean redraw = GameCanvas.redrawFlag;
        GameCanvas.runScript(14, true);

        if (redraw) {
            GameCanvas.pushGraphics();

            GameCanvas.drawIconAt(GameCanvas.selectedPlayer, 14, 3, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[GameCanvas.selectedPlayer * 3], 14, 6, false);

            for (int i = 0; i < 6; ++i) {
                // This is the same lock test used for the selected item below. For example,
                // rangeStart 3 locks item 2 only.
                if ((i == 1 || i == 4) && GameCanvas.rangeStart < 1 || i == 2 && GameCanvas.rangeStart < 5) {
                    GameCanvas.forcedFrame = 1;
                }
                GameCanvas.drawIconAt(i == 4 && GameCanvas.rangeStart >= GameCanvas.rangeEnd1 ? 6 : i, 14, 7 + i, false);
                GameCanvas.forcedFrame = -1;
            }

            GameCanvas.popGraphics();
            GameCanvas.drawBackdrop();
        }

        // The selected item is drawn again with its own block 13 + menuIndex2, keeping the lock
        // frame while it is locked.
        if ((GameCanvas.menuIndex2 == 1 || GameCanvas.menuIndex2 == 4) && GameCanvas.rangeStart < 1 || GameCanvas.menuIndex2 == 2 && GameCanvas.rangeStart < 5) {
            GameCanvas.forcedFrame = 1;
        }

        GameCanvas.drawIconAt(GameCanvas.menuIndex2 == 4 && GameCanvas.rangeStart >= GameCanvas.rangeEnd1 ? 6 : GameCanvas.menuIndex2, 14, 7 + GameCanvas.menuIndex2, false);
        GameCanvas.runScriptBlock(14, 13 + GameCanvas.menuIndex2);
        GameCanvas.forcedFrame = -1;

        // The description text is 291 + menuIndex2, so item 3 reads text 294.
        int ti = 291 + GameCanvas.menuIndex2;
        if (GameCanvas.rangeStart >= GameCanvas.rangeEnd1) {
            if (GameCanvas.menuIndex2 == 2) {
                ti = 297;
            } else if (GameCanvas.menuIndex2 == 4) {
                ti = 298;
            }
        }
        GameCanvas.drawTextFromBytes(GameCanvas.textTable[ti], 14, 20, false);

        // Block 4 shows only when the selected item is unlocked. This condition is the negation of
        // the lock test above.
        if ((GameCanvas.menuIndex2 != 1 && GameCanvas.menuIndex2 != 4 || GameCanvas.rangeStart >= 1) && (GameCanvas.menuIndex2 != 2 || GameCanvas.rangeStart >= 5)) {
            GameCanvas.runScriptBlock(14, 4);
        }

        int gi = GameCanvas.menuIndex2;

        // On confirm, item 0 starts at rangeStart with startGame(…, 0) and item 3 with
        // startGame(…, 1). Item 1 opens screen 18. Item 5 opens screen 21 after setting mapIndex
        // to selectedPlayer and loading that data. Item 4 opens screen 27 or 19 depending on
        // rangeEnd1.
        if (GameCanvas.isKeyPressed(2105360)) {
            if (GameCanvas.menuIndex2 == 0) {
                LevelLogic.startGame(GameCanvas.rangeStart, 0);
                SoundManager.playEffect(9);
            } else if (GameCanvas.menuIndex2 == 1 && GameCanvas.rangeStart >= 1) {
                GameCanvas.changeScreen(18, 0);
                SoundManager.playEffect(9);
            } else if (GameCanvas.menuIndex2 == 2 && GameCanvas.rangeStart >= 5) {
                // The two values at saveData offsets 144 and 146 are read as big-endian unsigned
                // shorts. If either has bit 15 set, updateStoredValues runs and offset 144 is read
                // again, this time as a signed short. That value splits into a segment and an
                // offset within it for startLevel on screen 20. eventState 1 makes
                // updateDetailScreen show text 365 and return home on back.
                int b = GameCanvas.readUShortBE(GameCanvas.saveData, 144);
                int by = GameCanvas.readUShortBE(GameCanvas.saveData, 146);
                if ((b & 32768) != 0 || (by & 32768) != 0) {
                    GameCanvas.updateStoredValues();
                    b = GameCanvas.readShortBE(GameCanvas.saveData, 144);
                }
                StageLogic.startLevel(GameCanvas.findSegmentIndex(b), 20,
                        GameCanvas.offsetWithinSegment(b));
                GameCanvas.eventState = 1;
                SoundManager.playEffect(9);
            } else if (GameCanvas.menuIndex2 == 5) {
                GameCanvas.changeScreen(21, 0);
                GameCanvas.mapIndex = GameCanvas.selectedPlayer;
                StageLogic.loadPlayerData(GameCanvas.mapIndex, -1, false);
                StageLogic.startLevel(GameCanvas.saveData[40], 21, 0);
                SoundManager.playEffect(9);
            } else if (GameCanvas.menuIndex2 == 3) {
                LevelLogic.startGame(GameCanvas.rangeStart, 1);
                SoundManager.playEffect(9);
            } else if (GameCanvas.menuIndex2 == 4 && GameCanvas.rangeStart >= 1) {
                if (GameCanvas.rangeStart >= GameCanvas.rangeEnd1) {
                    GameCanvas.changeScreen(27, 0);
                } else if (GameCanvas.rangeStart >= 1) {
                    GameCanvas.changeScreen(19, 0);
                }
                if ((GameCanvas.menuIndex2 != 1 && GameCanvas.menuIndex2 != 4 || GameCanvas.rangeStart >= 1) && (GameCanvas.menuIndex2 != 2 || GameCanvas.rangeStart >= 5)) {
                    SoundManager.playEffect(9);
                }
            }
        } else if (GameCanvas.isKeyPressed(1048576)) {
            GameCanvas.changeScreen(12, 0);
        } else if (GameCanvas.isKeyPressed(1025)) {
            // Masks 1025 and 65538 switch rows by ±3 modulo 6, so item 1 goes to item 4 either
            // way. Masks 4100 and 16392 step within a row and wrap: item 0 stepping back goes to
            // 2, and item 5 stepping forward goes to 3.
            GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 6 - 3) % 6;
        } else if (GameCanvas.isKeyPressed(65538)) {
            GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 6 + 3) % 6;
        } else if (GameCanvas.isKeyPressed(4100)) {
            GameCanvas.menuIndex2 = GameCanvas.menuIndex2 == 0 ? 2
                                    : (GameCanvas.menuIndex2 == 3 ? 5 : GameCanvas.menuIndex2 - 1);
        } else if (GameCanvas.isKeyPressed(16392)) {
            GameCanvas.menuIndex2 = GameCanvas.menuIndex2 == 2 ? 0
                                    : (GameCanvas.menuIndex2 == 5 ? 3 : GameCanvas.menuIndex2 + 1);
        }

        // frameCounter restarts whenever the selection changes.
        if (GameCanvas.menuIndex2 != gi) {
            GameCanvas.frameCounter = 0;
        }
    }

    /**
     * Serves several views chosen by viewMode. View 0 is the month grid; views 1 and 2 show one
     * entry's two sides; views 3 and 4 show lists through drawItemList; views 5 and 7 show a text
     * on screen 40 with a choice in menuIndex2. In view 0, menuIndex2 is a day index running
     * across all months, i is that day within its month, and n is the month index.
     */
    public static void updateCalendarScreen() {
        boolean gi = false;

        // gj is the entry for the selection. In listMode 0 it comes from lookupMove by day and
        // player, using rangeStart instead of the day in view 1. In listMode 1 it is the
        // listEntries array. gj may be null, and several branches below test for that.
        int[] gj = GameCanvas.listMode == 0 ? LevelLogic.lookupMove(GameCanvas.viewMode == 1 ? GameCanvas.rangeStart : GameCanvas.menuIndex2, GameCanvas.selectedPlayer)
                                    : LevelLogic.listEntries(GameCanvas.menuIndex2, false);

        int gk = 0;
        int n = 0;
        int i = 0;
        if (GameCanvas.viewMode == 0) {
            // maxIndex caps navigation: it is rangeEnd1 - 1 while rangeStart is below rangeEnd1,
            // and fallbackIndex otherwise.
            GameCanvas.maxIndex = GameCanvas.rangeStart < GameCanvas.rangeEnd1 ? GameCanvas.rangeEnd1 - 1
                                                                    : GameCanvas.fallbackIndex;
            // advancePointer returns, for the selected index, the year with argument 2, the month
            // with 0 and the day with 1.
            int year = LevelLogic.advancePointer(GameCanvas.menuIndex2, 2);
            // month index counted from January 2008
            n = LevelLogic.advancePointer(GameCanvas.menuIndex2, 0) + (year - 2008) * 12;
            i = LevelLogic.advancePointer(GameCanvas.menuIndex2, 1);
            // monthStartWeekdays[n] is used as the weekday column of the month's first day. With t =
            // 2, cell 0 lands in column 2 of week 0, and cell 5 lands in column 0 of week 1.
            byte t = GameCanvas.monthStartWeekdays[n];
            boolean redraw = GameCanvas.redrawFlag;

            GameCanvas.runScript(16, true);
            // Cell geometry: b1 and by are the first cell's x and y from script word 21. dx is the
            // x step to word 22 and dy is the y step to word 23. Cell (day, week) is drawn at
            // offset (day * dx, week * dy).
            int b = GameCanvas.readScriptWord(16, 21);
            int b1 = b & 65535;
            int by = b >> 16 & 65535;
            int dx = (GameCanvas.readScriptWord(16, 22) & 65535) - b1;
            int dy = (GameCanvas.readScriptWord(16, 23) >> 16 & 65535) - by;

            if (redraw) {
                GameCanvas.pushGraphics();
                if (GameCanvas.listMode == 0) {
                    GameCanvas.drawIconAt(GameCanvas.selectedPlayer, 16, 5, false);
                }

                GameCanvas.drawTextEntry("" + year, 16, 7, false);
                // The month name is text 396 + month, with n from 12 to 23 folded back to 0–11;
                // for example, n = 14 reads text 398.
                GameCanvas.drawTextFromBytes(
                        GameCanvas.textTable[396 + (n >= 12 ? n - 12 : n)], 16, 8, false);
            }

            // On a redraw every cell of the month is drawn; otherwise only the selected cell i, so
            // its animation advances on each call. gk is the global day index of the cell, and
            // cells outside 0..maxIndex are skipped.
            for (int cell = 0; cell < GameCanvas.monthLengths[n]; ++cell) {
                if (redraw || cell == i) {
                    if ((gk = GameCanvas.menuIndex2 + (cell - i)) < 0 || gk > GameCanvas.maxIndex) {
                        continue;
                    }

                    int type = LevelLogic.colorIndex(gk);
                    int day = (t + cell) % 7;
                    int week = (t + cell) / 7;
                    int[] dif = GameCanvas.listMode == 0 ? LevelLogic.lookupMove(gk, GameCanvas.selectedPlayer)
                              : LevelLogic.listEntries(gk, false);
                    // color is 0 when there is no entry, 3 for any entry in listMode 1, and
                    // otherwise 1 when dif[4] is 1 and 2 when it is not. A nonzero colorIndex
                    // (type) overrides the colour, giving layout cell 24 or frame set 5.
                    int color = dif == null ? 0
                                            : (GameCanvas.listMode == 1 ? 3
                                                                : (dif[4] == 1 ? 1 : 2));

                    GameCanvas.offsetX2 = day * dx;
                    GameCanvas.offsetY = week * dy;

                    if (redraw) {
                        GameCanvas.drawTextFromBytes(GameCanvas.getCell(16,
                                21 + (type != 0 ? 3 : color)), 16, 21, false);
                    } else {
                        // The selected cell animates through frame set td of sprite 18. fi follows
                        // animCounter but stops at the frame count. With 4 frames, animCounter 2
                        // draws frame 1, and animCounter 9 holds on frame 3.
                        int td = 2 + (type != 0 ? 3 : color);
                        int fc = GameCanvas.sprites[18].getFrameCount(td);
                        int fi = GameCanvas.animCounter - 1 >= fc ? fc : GameCanvas.animCounter;
                        GameCanvas.drawLayoutFrame(td, fi - 1, 16, 21);
                        GameCanvas.drawLayoutFrame(0, -1, 16, 31);
                    }

                    // The day number is drawn with frame 1 for entries of colour 2 or 3 and for
                    // any nonzero type.
                    if (color == 2 || color == 3 || type != 0) {
                        GameCanvas.forcedFrame = 1;
                    }
                    GameCanvas.drawTextEntry("" + (cell + 1), 16, 27, false);
                    // Colour 1 shows the icon for dif[2], and colour 2 the icon for dif[0].
                    if (color != 0 && color != 3 && type == 0) {
                        GameCanvas.drawTextFromBytes(
                                GameCanvas.iconSheets[(color == 1 ? dif[2]
                                        : dif[0])
                                        * 3 + 1],
                                16, 28, false);
                    }
                    GameCanvas.forcedFrame = -1;
                    // Past days (gk < rangeStart) that have a colour 1 or 2 entry get marker cell
                    // 25 when dif[5] is 1, and cell 26 otherwise.
                    if ((color == 1 || color == 2) && gk < GameCanvas.rangeStart && type == 0) {
                        GameCanvas.drawTextFromBytes(
                                GameCanvas.getCell(16,
                                        dif[5] == 1 ? 25 : 26),
                                16, 25, false);
                    }
                    // Type 3 draws layout cell 33, and any other nonzero type draws cell 32.
                    if (type != 0) {
                        GameCanvas.drawTextFromBytes(
                                GameCanvas.getCell(16,
                                        32 + (type == 3 ? 1 : 0)),
                                16, 33, false);
                    }
                }
            }
            GameCanvas.offsetX2 = 0;
            GameCanvas.offsetY = 0;

            // Blocks 16–19 are drawn only in listMode 0, as part of the static layer.
            if (redraw) {
                if (GameCanvas.listMode == 0) {
                    for (int s = 16; s <= 19; ++s) {
                        GameCanvas.runScriptBlock(16, s);
                    }
                }
                GameCanvas.popGraphics();
                GameCanvas.drawBackdrop();
            }

            // gi set here is what lets a confirm press on this view play effect 9.
            if (gj != null
                    || GameCanvas.listMode == 0 && GameCanvas.menuIndex2 >= GameCanvas.rangeStart) {
                GameCanvas.runScriptBlock(16, 3);
                gi = true;
            }

            GameCanvas.runScriptBlock(16, 30);
        } else if (GameCanvas.viewMode == 1) {
            // View 1 shows the entry for rangeStart. gj is indexed here without a null test, so
            // this view needs lookupMove to have found an entry.
            GameCanvas.runScript(22, true);
            GameCanvas.drawTextEntry(LevelLogic.describeLevel(GameCanvas.rangeStart), 22, 6, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[gj[2] * 3], 22, 7, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[gj[0] * 3], 22, 9, false);
            GameCanvas.drawIconAt(gj[2], 22, 8, false);
            GameCanvas.drawIconAt(gj[0], 22, 10, false);
        } else if (GameCanvas.viewMode == 2) {
            GameCanvas.runScript(23, true);
            // View 2 shows a past day's entry. The values gj[3] and gj[1] are appended after two
            // spaces only when that day is before rangeStart.
            GameCanvas.drawTextEntry(LevelLogic.describeLevel(GameCanvas.menuIndex2), 23, 5, false);
            GameCanvas.drawTextEntry(
                    GameCanvas.decodeUtf8(GameCanvas.iconSheets[gj[2] * 3])
                            + (GameCanvas.menuIndex2 < GameCanvas.rangeStart ? "  "
                                    + gj[3] : ""),
                    23, 6, false);
            GameCanvas.drawTextEntry(
                    GameCanvas.decodeUtf8(GameCanvas.iconSheets[gj[0] * 3])
                            + (GameCanvas.menuIndex2 < GameCanvas.rangeStart ? "  "
                                    + gj[1] : ""),
                    23, 8, false);
            GameCanvas.drawIconAt(gj[2], 23, 7, false);
            GameCanvas.drawIconAt(gj[0], 23, 9, false);
        } else if (GameCanvas.viewMode == 5) {
            GameCanvas.runScript(40, true);
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[115], 40, 4, false);
        } else if (GameCanvas.viewMode == 3) {
            drawItemList(GameCanvas.savedDetail, GameCanvas.selectedPlayer);
        } else if (GameCanvas.viewMode == 4) {
            drawItemList(GameCanvas.currentPhase, GameCanvas.selectedPlayer);
        } else if (GameCanvas.viewMode == 7) {
            GameCanvas.runScript(40, true);
            // Text 116 is shown when the current phase has colorIndex 1, and text 117 otherwise.
            int ti = 116 + (LevelLogic.colorIndex(GameCanvas.currentPhase) == 1 ? 0 : 1);
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[ti], 40, 4, false);
        }

        if (GameCanvas.isKeyPressed(2105360)) {
            if (GameCanvas.viewMode == 0) {
                if (GameCanvas.listMode == 0) {
                    // In the grid, a day before rangeStart opens detail view 2 only if it has an
                    // entry. A day at or after rangeStart opens view 5 on screen 40, storing the
                    // day in savedIndex and setting currentPhase to rangeStart.
                    if (GameCanvas.menuIndex2 < GameCanvas.rangeStart) {
                        if (gj != null) {
                            GameCanvas.viewMode = 2;
                            GameCanvas.changeScreen(23, GameCanvas.menuIndex2);
                        }
                    } else {
                        GameCanvas.viewMode = 5;
                        GameCanvas.savedIndex = GameCanvas.menuIndex2;
                        GameCanvas.currentPhase = GameCanvas.rangeStart;
                        GameCanvas.changeScreen(40, 0);
                    }
                } else if (gj != null) {
                    GameCanvas.viewMode = 3;
                    GameCanvas.savedDetail = GameCanvas.menuIndex2;
                    GameCanvas.changeScreen(25, 0);
                }
            } else if (GameCanvas.viewMode == 5) {
                if (GameCanvas.menuIndex2 == 0) {
                    LevelLogic.handleCommand(0);
                } else {
                    LevelLogic.startGame(GameCanvas.previousSelection, 0);
                }
            } else if (GameCanvas.viewMode == 1) {
                // Choice 0 stores selectedTeam and selectedOption in saveData[41] and
                // saveData[42], saves, and sets the two sides. Any other choice loads the player's
                // data, updates the entries, advances past currentPhase, shows view 4 on screen
                // 25, and saves.
                if (GameCanvas.menuIndex2 == 0) {
                    GameCanvas.saveData[41] = (byte) GameCanvas.selectedTeam;
                    GameCanvas.saveData[42] = (byte) GameCanvas.selectedOption;
                    GameCanvas.loadOrSaveRecord(true);
                    if (LevelLogic.colorIndex(GameCanvas.rangeStart) == 3) {
                        // bucketOfFifteen 0 gives playerTeam 31 and targetY 30. Bucket 1 gives 30
                        // and 31. The two sides are always 30 and 31, and selectedPlayer takes
                        // playerTeam, so facingRight below comes out true.
                        GameCanvas.playerTeam = 1
                                - LevelLogic.bucketOfFifteen(GameCanvas.selectedPlayer) + 30;
                        GameCanvas.targetY = LevelLogic.bucketOfFifteen(GameCanvas.selectedPlayer) + 30;
                        GameCanvas.selectedPlayer = GameCanvas.playerTeam;
                    } else {
                        // When colorIndex is not 3, targetY is gj[2] if gj[4] is 1 and gj[0]
                        // otherwise, and playerTeam is gj[0]. facingRight is then true exactly
                        // when selectedPlayer equals gj[0].
                        GameCanvas.targetY = gj[gj[4] == 1 ? 2 : 0];
                        GameCanvas.playerTeam = gj[0];
                    }

                    GameCanvas.facingRight = GameCanvas.playerTeam == GameCanvas.selectedPlayer;
                    // Screen 9 is shown only while saveData[8] is 0; updateSelectScreen sets that
                    // flag.
                    GameCanvas.changeScreen(GameCanvas.saveData[8] == 0 ? 9 : 47, 0);
                } else {
                    GameCanvas.viewMode = 4;
                    StageLogic.loadPlayerData(GameCanvas.selectedPlayer, -1, false);
                    LevelLogic.updateEntries(GameCanvas.currentPhase, -1);
                    LevelLogic.advanceLevel(GameCanvas.currentPhase + 1);
                    GameCanvas.changeScreen(25, 0);
                    GameCanvas.loadOrSaveRecord(true);
                }
            } else if (GameCanvas.viewMode == 4) {
                // currentPhase goes up by one. If the previous phase is beyond rangeEnd1 and has
                // an entry for the player, screen 28 opens and the method returns at once, which
                // skips the sound check. Otherwise rangeStart equal to rangeEnd1 opens screen 18,
                // lastSelection -1 runs handleCommand(2), and any other code opens screen 15.
                ++GameCanvas.currentPhase;
                if (GameCanvas.currentPhase - 1 > GameCanvas.rangeEnd1
                        && LevelLogic.lookupMove(GameCanvas.currentPhase - 1,
                                GameCanvas.selectedPlayer) != null) {
                    GameCanvas.rangeIndex = GameCanvas.hintPending ? GameCanvas.lastRange - 1
                                                  : GameCanvas.lastRange;
                    GameCanvas.changeScreen(28,
                            LevelLogic.findIndexInLevel(GameCanvas.rangeIndex, GameCanvas.selectedPlayer));
                    GameCanvas.screenState = 44;
                    return;
                } else if (GameCanvas.rangeStart == GameCanvas.rangeEnd1) {
                    GameCanvas.changeScreen(18,
                            LevelLogic.bucketOfFifteen(GameCanvas.selectedPlayer));
                } else if (GameCanvas.lastSelection == -1) {
                    LevelLogic.handleCommand(2);
                } else {
                    GameCanvas.changeScreen(15, 0);
                }
            } else if (GameCanvas.viewMode == 7) {
                // Choice 0 plays on screen 4 in mode 8 (for type 1) or mode 16 and sets
                // levelComplete, which makes updateMapScreen skip slot selection. Any other choice
                // draws a captainSlot from a segment other than selectedPlayer's, sets dialog code
                // 7, advances the level, saves and opens screen 15.
                int type = LevelLogic.colorIndex(GameCanvas.currentPhase);
                if (GameCanvas.menuIndex2 == 0) {
                    GameCanvas.gameMode = type == 1 ? 8 : 16;
                    StageLogic.startLevel(GameCanvas.selectedPlayer, 4, 0);
                    GameCanvas.levelComplete = true;
                } else {
                    do {
                        GameCanvas.captainSlot = GameCanvas.pickRandomEntry(
                                type == 1 ? 0 : 1);
                    } while (GameCanvas.findSegmentIndex(GameCanvas.captainSlot) == GameCanvas.selectedPlayer);
                    GameCanvas.lastSelection = 7;
                    LevelLogic.advanceLevel(GameCanvas.currentPhase + 1);
                    GameCanvas.loadOrSaveRecord(true);
                    GameCanvas.changeScreen(15, 0);
                }
            }
            if (gi) {
                SoundManager.playEffect(9);
            }
        } else if (GameCanvas.isKeyPressed(1048576)
                && GameCanvas.viewMode != 4 && GameCanvas.viewMode != 5) {
            // Back is ignored in views 4 and 5. From view 0 it goes home. From any other view it
            // reopens previousSelection, passing 1 as startGame's second argument only from view
            // 3.
            if (GameCanvas.viewMode == 0) {
                openHomeScreen();
            } else {
                LevelLogic.startGame(GameCanvas.previousSelection,
                        GameCanvas.viewMode == 3 ? 1 : 0);
            }
        } else if (GameCanvas.viewMode == 0) {
            // In the grid, menuIndex2 moves by 7 or by 1 inside the shown month. The 262144 mask
            // jumps to rangeStart, and masks 512 and 2048 page to the previous or next month.
            int gl = GameCanvas.menuIndex2;
            if (GameCanvas.isKeyPressed(262144)) {
                GameCanvas.menuIndex2 = GameCanvas.rangeStart;
                GameCanvas.moveSelectionOnce();
            } else if (GameCanvas.isKeyPressed(1025)) {
                // A step that would leave the month keeps the index; with i = 3, the 1025 mask
                // does nothing because 3 - 7 < 0.
                GameCanvas.menuIndex2 = i - 7 < 0 ? GameCanvas.menuIndex2
                                                          : GameCanvas.menuIndex2 - 7;
            } else if (GameCanvas.isKeyPressed(65538)) {
                GameCanvas.menuIndex2 = i + 7 >= GameCanvas.monthLengths[n]
                        ? GameCanvas.menuIndex2 : GameCanvas.menuIndex2 + 7;
            } else if (GameCanvas.isKeyPressed(4100)) {
                GameCanvas.menuIndex2 = i - 1 < 0 ? GameCanvas.menuIndex2 : GameCanvas.menuIndex2 - 1;
            } else if (GameCanvas.isKeyPressed(16392)) {
                GameCanvas.menuIndex2 = i + 1 >= GameCanvas.monthLengths[n]
                        ? GameCanvas.menuIndex2 : GameCanvas.menuIndex2 + 1;
            } else if (GameCanvas.isKeyPressed(512)) {
                // menuIndex2 - i is the first day of this month, so subtracting the previous
                // month's length as well lands on the first day of the previous month. This reads
                // monthLengths[n - 1], so it needs n ≥ 1.
                GameCanvas.menuIndex2 -= GameCanvas.monthLengths[n - 1] + i;
                // Example: menuIndex2 100 with i = 10 and a 30-day previous month gives 100 - 40 =
                // 60. A result below 0 is clamped to day 0.
                if (GameCanvas.menuIndex2 < 0) {
                    GameCanvas.menuIndex2 = 0;
                }
                GameCanvas.moveSelectionOnce();
            } else if (GameCanvas.isKeyPressed(2048)) {
                // menuIndex2 - i is the first day of this month, and adding the month length gives
                // the first day of the next month. For menuIndex2 100, i = 10 and 31 days the
                // result is 121, which is then clamped to maxIndex.
                GameCanvas.menuIndex2 += GameCanvas.monthLengths[n] - i;
                if (GameCanvas.menuIndex2 > GameCanvas.maxIndex) {
                    GameCanvas.menuIndex2 = GameCanvas.maxIndex;
                }
                GameCanvas.moveSelectionOnce();
            }

            // Any move that still lands outside 0..maxIndex is undone. A real change restarts
            // animCounter, which drives the selected cell's animation.
            if (GameCanvas.menuIndex2 < 0 || GameCanvas.menuIndex2 > GameCanvas.maxIndex) {
                GameCanvas.menuIndex2 = gl;
            }
            if (gl != GameCanvas.menuIndex2) {
                GameCanvas.animCounter = 0;
            }
        } else if (GameCanvas.viewMode == 1 || GameCanvas.viewMode == 5
                            || GameCanvas.viewMode == 7) {
            GameCanvas.stepChoice();
        }
    }

    /**
     * Screen 18 shows one of two 15-entry groups from baseOrder, chosen by menuIndex2 and toggled
     * with the 20492 mask. Each row shows its rank, an icon, two counts from countCandidates up to
     * min(rangeStart, rangeEnd1), their formatRatio, the half-step difference from the group's
     * first entry, and a trend cell. When previousScreen is 14, back returns home and confirm is
     * ignored.
     */
    public static void updateRankingScreen() {
        GameCanvas.runScript(18, true);
        GameCanvas.drawTextFromBytes(GameCanvas.textTable[149 + GameCanvas.menuIndex2], 18, 8, false);

        // i is the row step, taken from the y values of script words 23 and 14.
        int i = (GameCanvas.readScriptWord(18, 23) >> 16 & 65535)
                - (GameCanvas.readScriptWord(18, 14) >> 16 & 65535);

        // The leader is the first entry of this group in baseOrder, which holds 15 entries per
        // group.
        int[] gj = LevelLogic.countCandidates(
                GameCanvas.baseOrder[GameCanvas.menuIndex2 * 15], 0,
                GameCanvas.rangeStart < GameCanvas.rangeEnd1 ? GameCanvas.rangeStart
                                                      : GameCanvas.rangeEnd1, 0, 0, 0);

        // menuPage shifts the rows. gk is an entry id, and the row holding selectedPlayer is drawn
        // with frame 2.
        for (int gi = 0; gi < 15 && gi + GameCanvas.menuPage < 15; ++gi) {
            byte gk = GameCanvas.baseOrder[GameCanvas.menuIndex2 * 15 + gi + GameCanvas.menuPage];
            if (gk == GameCanvas.selectedPlayer) {
                GameCanvas.forcedFrame = 2;
            }

            GameCanvas.offsetY = gi * i;
            GameCanvas.drawTextEntry("" + (gi + GameCanvas.menuPage + 1), 18, 14, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[gk * 3 + 1], 18, 15,
                    false);

            int[] k = LevelLogic.countCandidates(gk, 0,
                    GameCanvas.rangeStart < GameCanvas.rangeEnd1 ? GameCanvas.rangeStart
                                                          : GameCanvas.rangeEnd1, 0, 0, 0);
            GameCanvas.drawTextEntry("" + k[0], 18, 16, false);
            GameCanvas.drawTextEntry("" + k[1], 18, 17, false);
            GameCanvas.drawTextEntry(GameCanvas.formatRatio(k[0], k[1]), 18, 18, false);
            // games behind the leader, in half steps
            int n = gj[0] - gj[1] - (k[0] - k[1]);
            // Example: leader counts 10 and 4 against row counts 8 and 5 give n = 6 - 3 = 3, shown
            // as "1.5".
            GameCanvas.drawTextEntry(
                    "" + n / 2 + (n % 2 == 0 ? "" : ".5"), 18, 19, false);
            GameCanvas.forcedFrame = -1;

            // The trend cell is 20 when indexOfValue with argument 0 is lower than with argument
            // 1, 21 when it is higher, and 22 when they are equal. It is drawn only while
            // rangeStart is above 1 and below rangeEnd1.
            int ti = 22;
            int a = LevelLogic.indexOfValue(gk, 0, null);
            int b = LevelLogic.indexOfValue(gk, 1, null);
            if (a < b) {
                ti = 20;
            } else if (a > b) {
                ti = 21;
            }

            if (GameCanvas.rangeStart > 1 && GameCanvas.rangeStart < GameCanvas.rangeEnd1) {
                GameCanvas.drawTextFromBytes(GameCanvas.getCell(18, ti), 18, 20,
                        false);
            }
        }
        GameCanvas.offsetY = 0;

        // Block 4 is drawn when the screen was opened from screen 14, and block 3 otherwise.
        GameCanvas.runScriptBlock(18, GameCanvas.previousScreen == 14 ? 4 : 3);
        if (GameCanvas.isKeyPressed(1048576) && GameCanvas.previousScreen == 14) {
            openHomeScreen();
        } else if (GameCanvas.isKeyPressed(20492)) {
            GameCanvas.menuIndex2 = GameCanvas.menuIndex2 == 0 ? 1 : 0;
        } else if (GameCanvas.isKeyPressed(1025) && GameCanvas.menuPage > 0) {
            --GameCanvas.menuPage;
        } else if (GameCanvas.isKeyPressed(65538) && GameCanvas.menuPage + 15 < 15) {
            ++GameCanvas.menuPage;
        } else if (GameCanvas.isKeyPressed(2105360)
                && GameCanvas.previousScreen != 14) {
            // Confirm refreshes the stored values first. Coming from screen 25, it starts screen
            // 20 on the segment and offset taken from saveData offset 144 and sets eventState 2.
            // Otherwise it only changes to screen 20 at that offset. eventState 2 makes
            // updateDetailScreen block back and send confirm to screen 15.
            GameCanvas.updateStoredValues();
            if (GameCanvas.previousScreen == 25) {
                int b = GameCanvas.readShortBE(GameCanvas.saveData, 144);
                StageLogic.startLevel(GameCanvas.findSegmentIndex(b), 20,
                        GameCanvas.offsetWithinSegment(b));
                GameCanvas.eventState = 2;
            } else {
                GameCanvas.changeScreen(20, GameCanvas.offsetWithinSegment(GameCanvas.readShortBE(GameCanvas.saveData, 144)));
            }
        }
    }

    /**
     * Screen 19 works like the ranking screen, but over six groups of entries from collectFive,
     * cycled with masks 4100 and 16392 modulo 6. gi and gj are the group's orders for arguments 0
     * and 1, and an entry's positions in them choose its trend cell.
     */
    public static void updateListScreen() {
        GameCanvas.runScript(19, true);
        GameCanvas.drawTextFromBytes(GameCanvas.textTable[143 + GameCanvas.menuIndex2], 19, 7, false);

        // Each group's list comes from collectFive, once with 0 and once with 1 as the first
        // argument.
        byte[] gi = LevelLogic.collectFive(0, GameCanvas.menuIndex2);
        byte[] gj = LevelLogic.collectFive(1, GameCanvas.menuIndex2);
        int k = (GameCanvas.readScriptWord(19, 22) >> 16 & 65535)
                - (GameCanvas.readScriptWord(19, 13) >> 16 & 65535);

        // Groups 0–2 are measured against the leader of baseOrder group 0, and groups 3–5 against
        // group 1.
        int l = GameCanvas.menuIndex2 < 3 ? 0 : 1;

        int[] n = LevelLogic.countCandidates(
                GameCanvas.baseOrder[l * 15], 0,
                GameCanvas.rangeStart < GameCanvas.rangeEnd1 ? GameCanvas.rangeStart
                                                      : GameCanvas.rangeEnd1, 0, 0, 0);
        // Rows stop after 5 per page, or once i + menuPage reaches 6.
        for (int i = 0; i < 5 && i + GameCanvas.menuPage < 6; ++i) {
            byte t = gi[i + GameCanvas.menuPage];
            if (t == GameCanvas.selectedPlayer) {
                GameCanvas.forcedFrame = 2;
            }

            GameCanvas.offsetY = i * k;
            GameCanvas.drawTextEntry("" + (i + GameCanvas.menuPage + 1), 19, 13, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[t * 3 + 1], 19, 14, false);

            int[] oa = LevelLogic.countCandidates(t, 0,
                    GameCanvas.rangeStart < GameCanvas.rangeEnd1 ? GameCanvas.rangeStart
                                                          : GameCanvas.rangeEnd1, 0, 0, 0);
            GameCanvas.drawTextEntry("" + oa[0], 19, 15, false);
            GameCanvas.drawTextEntry("" + oa[1], 19, 16, false);
            GameCanvas.drawTextEntry(GameCanvas.formatRatio(oa[0], oa[1]), 19, 17, false);
            // This is the same half-step difference as on the ranking screen: leader 12 and 6
            // against row 9 and 7 gives 6 - 2 = 4, shown as "2".
            int b = n[0] - n[1] - (oa[0] - oa[1]);
            GameCanvas.drawTextEntry(
                    "" + b / 2 + (b % 2 == 0 ? "" : ".5"), 19, 18, false);
            GameCanvas.forcedFrame = -1;

            // The trend cell is 19, 20 or 21 depending on how the entry's positions in gi and gj
            // compare. It is drawn once rangeStart is above 1.
            int ti = 21;
            int a = LevelLogic.indexOfValue(t, 0, gi);
            int aa = LevelLogic.indexOfValue(t, 1, gj);
            if (a < aa) {
                ti = 19;
            } else if (a > aa) {
                ti = 20;
            }

            if (GameCanvas.rangeStart > 1) {
                GameCanvas.drawTextFromBytes(GameCanvas.getCell(19, ti), 19, 19,
                        false);
            }
        }
        GameCanvas.offsetY = 0;

        if (GameCanvas.isKeyPressed(1048576)) {
            openHomeScreen();
        } else if (GameCanvas.isKeyPressed(4100)) {
            // Example: group 0 with the 4100 mask goes to (0 + 5) % 6 = 5.
            GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 6 - 1) % 6;
        } else if (GameCanvas.isKeyPressed(16392)) {
            GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 1) % 6;
        } else if (GameCanvas.isKeyPressed(1025) && GameCanvas.menuPage > 0) {
            --GameCanvas.menuPage;
        } else if (GameCanvas.isKeyPressed(65538) && GameCanvas.menuPage + 5 < 5) {
            ++GameCanvas.menuPage;
        }

        if (GameCanvas.isKeyPressed(1048576)) {
            openHomeScreen();
        }
    }

    /**
     * Screen 21 shows a team's roster with seven rating bars for the selected player. Screen 20
     * shows one player's details. With eventState nonzero, the 20492 mask on screen 20 switches
     * between the two players stored at saveData offsets 144 and 146. On screen 20, eventState 0
     * sends back to 21, eventState 1 sends back home, and eventState 2 blocks back and sends
     * confirm to screen 15.
     */
    public static void updateDetailScreen() {
        if (GameCanvas.redrawFlag) {
            GameCanvas.pushGraphics();

            if (GameCanvas.currentScreen == 21) {
                // runScript sees a menuIndex2 that is 1000 lower than the real selection. The
                // value is restored straight after, before any other code reads it.
                GameCanvas.menuIndex2 -= 1000;
                GameCanvas.runScript(GameCanvas.currentScreen, true);
                GameCanvas.menuIndex2 += 1000;

                for (int i = 0; i < 7; ++i) {
                    GameCanvas.runScriptBlock(21, 65 + i);
                }
            } else {
                GameCanvas.runScript(GameCanvas.currentScreen, true);
            }

            GameCanvas.popGraphics();
            GameCanvas.redrawFlag = false;
        }

        GameCanvas.drawBackdrop();
        ++GameCanvas.eventCounter;
        ++GameCanvas.animCounter;
        ++GameCanvas.frameCounter;

        int t = GameCanvas.mapIndex;
        int rt = GameCanvas.palette[t];

        if (GameCanvas.currentScreen == 21) {
            // The script entry at 17 + menuIndex2 is run, so each selected row has an entry of its
            // own.
            GameCanvas.executeScriptEntry(21, GameCanvas.findScriptOffset(21, 17 + GameCanvas.menuIndex2), true, true);
            GameCanvas.drawTextFromBytes(
                    GameCanvas.textTable[143 + LevelLogic.bucketOfFive(t)], 21, 5, false);
            GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[t * 3], 21, 15, false);
            GameCanvas.drawIconAt((t - 1 + 30) % 30, 21, 8, false);
            GameCanvas.drawIconAt((t + 1 + 30) % 30, 21, 9, false);
            GameCanvas.runScriptBlock(21, 80);
            GameCanvas.runScriptBlock(21, 11);
            GameCanvas.drawIconAt(t, 21, 12, false);

            int b;
            // This is the same roster loop as on screen 4, with rows at blocks 28 and 38.
            for (b = 0; b < GameCanvas.itemCount && b + GameCanvas.rosterOffset < rt; ++b) {
                int ri = b + GameCanvas.rosterOffset;
                int id = GameCanvas.sumSegmentsBefore(t) + ri;
                GameCanvas.drawTextEntry(GameCanvas.playerNames[id], 21, 28 + b, false);
                GameCanvas.drawTextEntry(GameCanvas.titleStrings[GameCanvas.matchHistory[0][ri][0]], 21,
                        38 + b, false);
            }

            if (GameCanvas.rosterOffset > 0 || GameCanvas.menuIndex2 > 0) {
                GameCanvas.runScriptBlock(21, 48);
            }
            // Unlike screen 4, block 49 also shows while the selection sits above the last visible
            // row.
            if (GameCanvas.rosterOffset + GameCanvas.itemCount < rt
                    || GameCanvas.menuIndex2 < GameCanvas.itemCount - 1) {
                GameCanvas.runScriptBlock(21, 49);
            }

            b = 0;
            int g = 0;
            int gk = 0;
            GameCanvas.runScriptBlock(21, 13);
            GameCanvas.runScriptBlock(21, 14);

            // Seven bars come from matchHistory columns 4–10 of the selected row, each placed at
            // script word 72 + i. The width is rating * 35 / 100 as on screen 4, so rating 50
            // gives 17.
            for (int i = 0; i < 7; ++i) {
                byte rating = GameCanvas.matchHistory[0][GameCanvas.menuIndex2
                        + GameCanvas.rosterOffset][4 + i];
                int k = GameCanvas.readScriptWord(21, 72 + i);
                int x = k & 65535;
                int y = (k & ~65535) >> 16;
                GameCanvas.setClip(GameCanvas.graphics, x, y, rating * 35 / 100, 4);
                GameCanvas.runScriptBlock(21, 72 + i);
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, 176, 220);
                GameCanvas.forcedFrame = GameScreen.starsFor(rating);
                GameCanvas.drawTextEntry("" + rating, 21, 58 + i, false);
                GameCanvas.forcedFrame = -1;
            }

            // b is 0 here, so the selection and scroll go back to row 0. The team change loads its
            // roster with loadPlayerData.
            if (GameCanvas.isKeyPressed(20492)) {
                GameCanvas.menuIndex2 = b;
                GameCanvas.rosterOffset = b;
                GameCanvas.mapIndex = (GameCanvas.isKeyPressed(4100) ? GameCanvas.mapIndex + 30 - 1
                                                                : GameCanvas.mapIndex + 1) % 30;
                StageLogic.loadPlayerData(GameCanvas.mapIndex, -1, false);
            }
            GameCanvas.wrapSelection(rt);
        } else {
            // id is the global index of the selected player: the segment's start plus menuIndex2.
            int id = GameCanvas.sumSegmentsBefore(t) + GameCanvas.menuIndex2;
            if (GameCanvas.eventState != 0) {
                GameCanvas.drawTextFromBytes(GameCanvas.textTable[365], 20, 2, false);
            } else {
                GameCanvas.runScriptBlock(20, 2);
            }

            GameCanvas.drawTextEntry(GameCanvas.playerNames[id], 20, 7, false);
            GameCanvas.drawTextEntry(GameCanvas.describeEntry(id, 4), 20, 9, false);
            GameCanvas.drawTextEntry(GameCanvas.describeEntry(id, 5), 20, 10, false);

            // Four detail lines go to blocks 12, 14, 16 and 18, using describeEntry fields 6, 8, 1
            // and 0. Only the last line (field 0) is measured, and it may scroll inside the box
            // given by script word 6.
            for (int i = 0; i < 4; ++i) {
                int j = i == 0 ? 6 : (i == 1 ? 8 : (i == 2 ? 1 : 0));
                if (i == 3) {
                    int k = GameCanvas.readScriptWord(20, 6 + i - 3);
                    int w = GameCanvas.readScriptLow(20, 6 + i - 3);
                    int ht = GameCanvas.readScriptHigh(20, 6 + i - 3);
                    // measure only, to learn the line width
                    GameCanvas.drawEnabled = false;
                    GameCanvas.drawStringAnchored(GameCanvas.describeEntry(id, j), 0, 0, 0);
                    GameCanvas.drawEnabled = true;
                    // text wider than its box scrolls back and forth
                    if (GameCanvas.textWidth >= w) {
                        // Worked example: textWidth 130 and w 100 give n = 40, so the cycle
                        // lasts 2 * (40 + 15) = 110 ticks of eventCounter. Ticks 0–79 are the
                        // moving phase: the offset goes 0 to 39, then comes back from 40 to 1.
                        // Ticks 80–109 are the 15-tick phase: the offset goes 0 to -14, then -15
                        // to -1.
                        int n = GameCanvas.textWidth - w + 10;
                        int ii = GameCanvas.eventCounter % (2 * (n + 15));
                        boolean d = ii < 2 * n;
                        int cycle = d ? n : 15;
                        int sub = d ? ii : ii - 2 * n;
                        int l = sub % (d ? n : 15);
                        GameCanvas.offsetX2 = d && ii < n
                                        || !d && ii - 2 * n < 15
                                        ? l : cycle - l;
                        if (!d) {
                            GameCanvas.offsetX2 = -GameCanvas.offsetX2;
                        }
                        // The clip is the box from script word 6, with x in the low half and y in
                        // the high half, using width w and height ht. It is reset together with
                        // offsetX2 after the line is drawn.
                        GameCanvas.setClip(GameCanvas.graphics, k & 65535,
                                k >> 16 & 65535, w, ht);
                    }
                }

                GameCanvas.drawTextEntry(
                        GameCanvas.describeEntry(id, j), 20, 12 + i * 2, false);
                GameCanvas.setClip(GameCanvas.graphics, 0, 0, 176, 220);
                GameCanvas.offsetX2 = 0;
            }

            GameCanvas.drawIconAt(t, 20, 19, false);

            if (GameCanvas.eventState != 0) {
                // The two stored players are read as signed shorts. Their segments gi and wh
                // choose the label: text 153 while mapIndex is gi's segment, and text 152
                // otherwise.
                int b = GameCanvas.readShortBE(GameCanvas.saveData, 144);
                int g = GameCanvas.readShortBE(GameCanvas.saveData, 146);
                int gi = GameCanvas.findSegmentIndex(b);
                int wh = GameCanvas.findSegmentIndex(g);

                GameCanvas.drawTextFromBytes(
                        GameCanvas.textTable[GameCanvas.mapIndex == gi ? 153 : 152], 20, 20,
                        false);
                GameCanvas.runScriptBlock(20, 21);
                GameCanvas.runScriptBlock(20, 22);

                if (GameCanvas.isKeyPressed(20492)) {
                    // Switching also moves menuIndex2 to that player's offset within the segment
                    // and restarts screen 20 on that player.
                    GameCanvas.mapIndex = GameCanvas.mapIndex == gi ? wh : gi;
                    GameCanvas.menuIndex2 = GameCanvas.offsetWithinSegment(GameCanvas.mapIndex == gi ? b : g);
                    StageLogic.startLevel(GameCanvas.mapIndex, 20, GameCanvas.menuIndex2);
                }
            }

            // Block 3 is drawn for eventState 2 and block 4 otherwise.
            GameCanvas.runScriptBlock(20, GameCanvas.eventState == 2 ? 3 : 4);
        }

        if (GameCanvas.isKeyPressed(1048576) && GameCanvas.eventState != 2) {
            if (GameCanvas.currentScreen == 21 || GameCanvas.eventState == 1) {
                openHomeScreen();
            } else {
                GameCanvas.changeScreen(21, 0);
            }
        } else if (GameCanvas.isKeyPressed(2105360)) {
            // Confirm on screen 21 opens the selected player on screen 20. It goes through
            // startLevel when the team is not homeSlot, and through changeScreen alone when it is.
            // eventState is reset to 0.
            if (GameCanvas.currentScreen == 21) {
                if (GameCanvas.mapIndex != GameCanvas.homeSlot) {
                    StageLogic.startLevel(GameCanvas.mapIndex, 20, GameCanvas.menuIndex2 + GameCanvas.rosterOffset);
                } else {
                    GameCanvas.changeScreen(20, GameCanvas.menuIndex2 + GameCanvas.rosterOffset);
                }

                GameCanvas.eventState = 0;
                SoundManager.playEffect(9);
            } else if (GameCanvas.eventState == 2) {
                SoundManager.playEffect(9);
                // lastSelection becomes 0 when the player's indexOfValue position modulo 15 is
                // under 8, and 3 otherwise; a position of 20 gives 5 and so code 0.
                // updateDialogScreen picks its text and choices from this code.
                GameCanvas.lastSelection = LevelLogic.indexOfValue(
                        GameCanvas.selectedPlayer, 0, null) % 15 < 8 ? 0
                                                                                : 3;
                GameCanvas.changeScreen(15, 0);
            }
        }
    }

    /**
     * Screen 27 lists ranges, and screen 28 shows one range's results for a selected item. When
     * screen 28 is opened from 27, the item can be moved and back returns to 27. When it is opened
     * from elsewhere, confirm continues to screen 15 or runs handleCommand(2).
     */
    public static void updateSlotScreen() {
        GameCanvas.runScript(GameCanvas.currentScreen, true);

        if (GameCanvas.currentScreen == 27) {
            // Rows are drawn for the itemCount held on entry, while itemCount itself becomes
            // lastRange + 1. Rows at or past the new count use frame 3, so with 4 rows and
            // lastRange 1, rows 2 and 3 use frame 3.
            int i = GameCanvas.itemCount;
            GameCanvas.itemCount = GameCanvas.lastRange + 1;

            for (int j = 0; j < i; ++j) {
                if (j >= GameCanvas.itemCount) {
                    GameCanvas.forcedFrame = 3;
                }
                GameCanvas.drawTextEntry("null", 27, 10 + j, j == GameCanvas.menuIndex2);
                GameCanvas.forcedFrame = -1;
            }
        } else {
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[440 + GameCanvas.rangeIndex], 28, 5, false);
            // The shift binds after the subtraction, so this is 1 << (3 - rangeIndex): 8, 4, 2 and
            // 1 items for rangeIndex 0–3.
            GameCanvas.itemCount = 1 << 3 - GameCanvas.rangeIndex;

            if (GameCanvas.rangeIndex != 3 && GameCanvas.previousScreen == 27) {
                GameCanvas.runScriptBlock(28, 13);
                GameCanvas.runScriptBlock(28, 14);
            }

            // With 8 items, indices 0–3 give half 0 and indices 4–7 give half 1. The half selects
            // text 149 or 150 and is passed to both getCell calls.
            int i = GameCanvas.menuIndex2 < GameCanvas.itemCount / 2 ? 0 : 1;
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[149 + i], 28, 7, false);

            int ai = LevelLogic.getCell(GameCanvas.rangeIndex, i, GameCanvas.menuIndex2, true);
            int t = LevelLogic.getCell(GameCanvas.rangeIndex, i, GameCanvas.menuIndex2, false);

            GameCanvas.drawIconAt(ai, 28, 8, false);
            GameCanvas.drawIconAt(t, 28, 9, false);

            int dt = (GameCanvas.readScriptWord(28, 17) >> 16 & 65535)
                    - (GameCanvas.readScriptWord(28, 15) >> 16 & 65535);

            int k = 0;
            int l = 0;
            // This walks this range's levels. It stops at whichever comes first: rangeStart, or
            // the start of the next range. The last range stops at totalRows instead.
            for (int ti = GameCanvas.levelStarts[GameCanvas.rangeIndex]; ti < GameCanvas.rangeStart && ti < (GameCanvas.rangeIndex >= GameCanvas.levelStarts.length - 1
                    ? GameCanvas.totalRows : GameCanvas.levelStarts[GameCanvas.rangeIndex + 1]); ++ti) {
                int[] m;
                // Levels with no entry, or with both m[1] and m[3] zero, are skipped. k counts the
                // rows drawn and l counts those with m[5] equal to 1; the totals are shown as l
                // and k - l.
                if ((m = LevelLogic.lookupMove(ti, ai)) == null || m[1] == 0
                        && m[3] == 0) {
                    continue;
                }

                GameCanvas.offsetY = k * dt;
                // Whichever of m[3] and m[1] is larger is drawn with frame 2. On a tie, neither
                // is.
                if (m[3] > m[1]) {
                    GameCanvas.forcedFrame = 2;
                }
                GameCanvas.drawTextEntry("" + m[3], 28, 18, false);
                GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[m[2] * 3 + 1], 28, 15,
                        false);
                GameCanvas.forcedFrame = -1;

                if (m[1] > m[3]) {
                    GameCanvas.forcedFrame = 2;
                }
                GameCanvas.drawTextEntry(" " + m[1], 28, 19, false);
                GameCanvas.drawTextFromBytes(GameCanvas.iconSheets[m[0] * 3 + 1], 28, 16,
                        false);
                GameCanvas.forcedFrame = -1;

                ++k;
                if (m[5] == 1) {
                    ++l;
                }
                GameCanvas.offsetY = 0;
            }

            GameCanvas.drawTextEntry("" + l, 28, 10, false);
            GameCanvas.drawTextEntry("" + (k - l), 28, 11, false);
            GameCanvas.runScriptBlock(28, GameCanvas.previousScreen == 27 ? 4 : 3);
        }

        // Confirm on screen 27 opens screen 28 for the chosen range. On screen 28 opened from
        // elsewhere, it opens screen 15 if lastSelection holds a code, and otherwise runs
        // handleCommand(2). Sound effect 9 plays on every confirm.
        if (GameCanvas.isKeyPressed(2105360)) {
            if (GameCanvas.currentScreen == 27) {
                GameCanvas.rangeIndex = GameCanvas.menuIndex2;
                GameCanvas.changeScreen(28, 0);
            } else if (GameCanvas.previousScreen != 27) {
                if (GameCanvas.lastSelection != -1) {
                    GameCanvas.changeScreen(15, 0);
                } else {
                    LevelLogic.handleCommand(2);
                }
            }
            SoundManager.playEffect(9);
        } else if (GameCanvas.isKeyPressed(1048576) && GameCanvas.previousScreen != 25) {
            // Back is ignored when arriving from screen 25. Otherwise screen 27 goes home and
            // screen 28 returns to 27.
            if (GameCanvas.currentScreen == 27) {
                openHomeScreen();
            } else {
                GameCanvas.changeScreen(27, 0);
            }
        } else if (GameCanvas.currentScreen == 27) {
            GameCanvas.stepSelection();
        } else if (GameCanvas.currentScreen == 28
                && GameCanvas.previousScreen == 27) {
            if (GameCanvas.isKeyPressed(4100)) {
                // The selection wraps within itemCount: with 4 items, stepping back from 0 gives
                // 3.
                GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 - 1 + GameCanvas.itemCount)
                        % GameCanvas.itemCount;
            } else if (GameCanvas.isKeyPressed(16392)) {
                GameCanvas.menuIndex2 = (GameCanvas.menuIndex2 + 1) % GameCanvas.itemCount;
            }
        }
    }

    /**
     * Screen 15 shows the message for the code in lastSelection. Codes 3 and 4, unless bl applies,
     * ask a two-choice question; every other case shows text closed with the 2097152 mask. Each
     * close or answer resets lastSelection to -1.
     */
    public static void updateDialogScreen() {
        // Track 1 is played once, and the pending flag is cleared after it.
        if (GameCanvas.dialogSoundPending && (GameCanvas.lastSelection == 0 || GameCanvas.lastSelection == 1
                            || GameCanvas.lastSelection == 2 || GameCanvas.lastSelection == 8)) {
            SoundManager.playTrack(1, false);
            GameCanvas.dialogSoundPending = false;
        }

        GameCanvas.runScript(GameCanvas.currentScreen, true);

        // bl holds when saveData[43] is 0 and the code is 0 or 3. It replaces the message with
        // text 355 and makes the dialog a plain message. bl1 marks the two-choice form: code 3 or
        // 4 without bl.
        boolean bl = GameCanvas.saveData[43] == 0
                && (GameCanvas.lastSelection == 3 || GameCanvas.lastSelection == 0);
        boolean bl1 = (GameCanvas.lastSelection == 3 || GameCanvas.lastSelection == 4) && !bl;
        // The text index is 342 + code, so code 4 reads text 346. Overrides: 355 for bl, 347 for
        // code 6, 352 or 353 for code 7 depending on the phase's colorIndex, and 354 for code 8.
        int ti = 342 + GameCanvas.lastSelection;
        if (bl) {
            ti = 355;
        } else if (GameCanvas.lastSelection == 6) {
            ti = 347;
        } else if (GameCanvas.lastSelection == 7) {
            ti = 352 + (LevelLogic.colorIndex(GameCanvas.currentPhase) == 1 ? 0 : 1);
        } else if (GameCanvas.lastSelection == 8) {
            ti = 354;
        }

        String s = "";
        try {
            // The text is decoded as UTF-8; if that throws, s stays empty. For codes 2, 3, 5, 6
            // and 7, and when bl holds, s is then replaced by bracketFirstWord(ti).
            s = new String(GameCanvas.textTable[ti], "utf-8");
        } catch (Exception exception) {
        }
        if (GameCanvas.lastSelection == 2 || GameCanvas.lastSelection == 3
                || GameCanvas.lastSelection == 5 || GameCanvas.lastSelection == 6
                || GameCanvas.lastSelection == 7 || bl) {
            s = GameCanvas.bracketFirstWord(ti);
        }

        if (bl1) {
            GameCanvas.drawTextEntry(s, 15, 4, false);
            GameCanvas.runScriptBlock(15, 5 + GameCanvas.menuIndex2);
            GameCanvas.runScriptBlock(15, 7);

            GameCanvas.drawTextFromBytes(GameCanvas.textTable[65], 15, 8, GameCanvas.menuIndex2 == 0);
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[68], 15, 9, GameCanvas.menuIndex2 == 1);
            GameCanvas.drawTextFromBytes(GameCanvas.textTable[71], 15, 3, false);

            // The 66563 mask toggles between the two choices and restarts animCounter.
            if (GameCanvas.isKeyPressed(66563)) {
                GameCanvas.menuIndex2 = GameCanvas.menuIndex2 == 0 ? 1 : 0;
                GameCanvas.animCounter = 0;
            }
        } else {
            GameCanvas.drawTextEntryAt(s, 15, 4, 88, 110, false);
            GameCanvas.runScriptBlock(15, 3);
        }

        // Closing with the 2097152 mask: codes 5, 2 and 6, and bl, reset state, save and go to
        // screen 12. Code 7 returns currentPhase to rangeStart, clears levelComplete and runs
        // handleCommand(2). Code 8 runs handleCommand(2). Codes 0 and 1 go home.
        if (GameCanvas.isKeyPressed(2097152) && !bl1) {
            if (GameCanvas.lastSelection == 5 || GameCanvas.lastSelection == 2
                    || GameCanvas.lastSelection == 6 || bl) {
                LevelLogic.resetState(true);
                GameCanvas.loadOrSaveRecord(true);
                GameCanvas.changeScreen(12, 0);
            } else if (GameCanvas.lastSelection == 7) {
                GameCanvas.currentPhase = GameCanvas.rangeStart;
                GameCanvas.levelComplete = false;
                LevelLogic.handleCommand(2);
            } else if (GameCanvas.lastSelection == 8) {
                LevelLogic.handleCommand(2);
            } else if (GameCanvas.lastSelection == 0 || GameCanvas.lastSelection == 1) {
                openHomeScreen();
            }

            GameCanvas.lastSelection = -1;
        } else if (GameCanvas.isKeyPressed(2105360) && bl1) {
            // Answering with the 2105360 mask: choice 0 goes home for code 3 or runs
            // handleCommand(1) for code 4. Choice 1 resets state, saves and goes to screen 12.
            if (GameCanvas.menuIndex2 == 0) {
                if (GameCanvas.lastSelection == 3) {
                    openHomeScreen();
                } else if (GameCanvas.lastSelection == 4) {
                    LevelLogic.handleCommand(1);
                }
            } else {
                LevelLogic.resetState(true);
                GameCanvas.loadOrSaveRecord(true);
                GameCanvas.changeScreen(12, 0);
            }

            GameCanvas.lastSelection = -1;
        }
    }

    /**
     * Draws the entries for level on screen 25, three rows at a time starting at menuIndex2, with
     * four ints per entry. Icon e[2] is paired with value e[3], and icon e[0] with value e[1]; the
     * larger value side is drawn with frame 2. Values appear only for levels before rangeStart.
     * For later levels the icon rows are shifted down by j instead.
     */
    private static void drawItemList(int level, int playerId) {
        GameCanvas.runScript(25, true);
        GameCanvas.drawTextEntry(LevelLogic.describeLevel(level), 25, 5, false);

        int[] e = LevelLogic.listEntries(level, false);
        int count = 0;

        if (e != null) {
            count = e.length / 4;
        }

        // An empty or null list shows text 444, or text 387 for phaseA and text 386 for phaseB.
        if (count == 0) {
            int ti = 444;

            if (level == GameCanvas.phaseA) {
                ti = 387;
            } else if (level == GameCanvas.phaseB) {
                ti = 386;
            }

            GameCanvas.drawTextFromBytes(GameCanvas.textTable[ti], 25, 11, false);
        }

        // move the player's own entry to the top
        for (int i = 0; i < count; ++i) {
            // Each matching entry is swapped into slot 0, so if several match, the last one ends
            // up first. The swap changes the array e itself.
            if (e[i * 4 + 2] == playerId || e[i * 4 + 0] == playerId) {
                int[] t = new int[4];
                System.arraycopy(e, 0, t, 0, 4);
                System.arraycopy(e, 4 * i, e, 0, 4);
                System.arraycopy(t, 0, e, 4 * i, 4);
            }
        }

        // i is the row step (script words 16 and 14). j is the extra shift used for levels not yet
        // before rangeStart (words 11 and 9).
        int i = (GameCanvas.readScriptWord(25, 16) >> 16 & 65535)
                - (GameCanvas.readScriptWord(25, 14) >> 16 & 65535);

        int j = (GameCanvas.readScriptWord(25, 11) >> 16 & 65535)
                - (GameCanvas.readScriptWord(25, 9) >> 16 & 65535);

        // Up to three entries are shown, starting at menuIndex2. The scroll keys below raise
        // menuIndex2 only while menuIndex2 + 3 < count.
        for (int l = 0; l < count && l < 3; ++l) {
            int ai = e[(l + GameCanvas.menuIndex2) * 4 + 3];
            int bi = e[(l + GameCanvas.menuIndex2) * 4 + 1];

            GameCanvas.offsetY = i * l;
            GameCanvas.drawIconAt(e[(l + GameCanvas.menuIndex2) * 4 + 2], 25, 14, false);
            GameCanvas.drawIconAt(e[(l + GameCanvas.menuIndex2) * 4 + 0], 25, 15, false);

            if (level < GameCanvas.rangeStart) {
                if (ai > bi) {
                    GameCanvas.forcedFrame = 2;
                }

                GameCanvas.drawTextEntry(
                        "" + e[(l + GameCanvas.menuIndex2) * 4 + 3], 25, 12, false);
                GameCanvas.forcedFrame = -1;
                if (bi > ai) {
                    GameCanvas.forcedFrame = 2;
                }
                GameCanvas.drawTextEntry(
                        "" + e[(l + GameCanvas.menuIndex2) * 4 + 1], 25, 13, false);
                GameCanvas.forcedFrame = -1;
            } else {
                GameCanvas.offsetY += j;
            }

            if (ai > bi) {
                GameCanvas.forcedFrame = 2;
            }
            GameCanvas.drawTextFromBytes(
                    GameCanvas.iconSheets[e[(l + GameCanvas.menuIndex2) * 4 + 2] * 3 + 1], 25, 9,
                    false);
            GameCanvas.forcedFrame = -1;
            if (bi > ai) {
                GameCanvas.forcedFrame = 2;
            }
            GameCanvas.drawTextFromBytes(
                    GameCanvas.iconSheets[e[(l + GameCanvas.menuIndex2) * 4 + 0] * 3 + 1], 25, 10,
                    false);
            GameCanvas.forcedFrame = -1;
        }
        GameCanvas.offsetY = 0;

        int t = 0;
        if (e != null) {
            t = e.length;
        }

        if (GameCanvas.menuIndex2 > 0) {
            GameCanvas.runScriptBlock(25, 7);
        }
        if (GameCanvas.menuIndex2 + 3 < count) {
            GameCanvas.runScriptBlock(25, 8);
        }

        // Block 4 is drawn for screenState 38 outside view 4. Block 3 is drawn for screenState 22
        // or in view 4.
        if (GameCanvas.screenState == 38 && GameCanvas.viewMode != 4) {
            GameCanvas.runScriptBlock(25, 4);
        }

        if (GameCanvas.screenState == 22 || GameCanvas.viewMode == 4) {
            GameCanvas.runScriptBlock(25, 3);
        }

        if (GameCanvas.isKeyPressed(1025) && GameCanvas.menuIndex2 > 0) {
            --GameCanvas.menuIndex2;
        }
        // t / 4 equals count, so scrolling stops once the last entry is on the bottom row; for
        // example, 5 entries allow menuIndex2 from 0 to 2.
        if (GameCanvas.isKeyPressed(65538) && GameCanvas.menuIndex2 + 3 < t / 4) {
            ++GameCanvas.menuIndex2;
        }
    }

}
