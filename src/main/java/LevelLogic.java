/**
 * Runs a staged knockout over 30 values held in GameCanvas statics: each half of 15 starts with 8
 * cells, then 4, 2 and 1. Results per record are kept in slotData, located through slotRanges,
 * with each slot's two counts at saveData[163 + 2 * slot]. lookupMove feeds countCandidates, which
 * tallies each value over a range of records. advanceLevel moves and saves rangeStart, then
 * rebuilds the orderings (buildTables, fillBestRows). From rangeEnd1 on, refreshHints moves values
 * into the next level's cells at saveData[107..136] and decodes packed slots. levelTable is built
 * lazily by refreshHints, must exist before fillLevelTable or decodePair read it, and is dropped
 * by advanceLevel(-1).
 */
final class LevelLogic {
	  /**
	   * Changes the screen first, then stores the level and record for that screen and resets
	   * viewMode to 0.
	   */
	  public static void startGame(int level, int record) {
	    GameCanvas.changeScreen(16, 0);
	    GameCanvas.menuIndex2 = level;
	    GameCanvas.listMode = record;
	    GameCanvas.viewMode = 0;
	  }

	  /**
	   * Integer division splits values 0 to 29 into six groups of five; for example 14 gives 2.
	   */
	  static int bucketOfFive(int index) {
	    return index / 5;
	  }

	  /**
	   * Gives 0 for values 0 to 14 and 1 for 15 to 29, the two halves used throughout as sections.
	   */
	  static int bucketOfFifteen(int index) {
	    return index / 15;
	  }

	  /**
	   * Settles the level just played, then decodes pending packed slots up to the end of the
	   * current level. With refreshAll it replays every record from rangeEnd1; otherwise it starts
	   * one record before rangeStart.
	   */
	  static void refreshHints(boolean refreshAll) {
	    GameCanvas.lastRange = findLevel(GameCanvas.rangeStart);
	    // Rows are a position within a half (0 to 7) plus 8 per section. Column 0 holds the value
	    // and column 1 its tally over records before rangeEnd1. Columns 2 + 2L and 3 + 2L hold
	    // level L's two totals, filled by fillLevelTable.
	    if (GameCanvas.levelTable == null) {
	      GameCanvas.levelTable = new byte[16][10];
	      for (int section = 0; section < 2; section++) {
	        for (int row = 0; row < 8; row++) {
	          byte index = GameCanvas.baseOrder[row + section * 15];
	          GameCanvas.levelTable[row + section * 8][0] = index;
	          GameCanvas.levelTable[row + section * 8][1] = (byte) countCandidates(index, 0, GameCanvas.rangeEnd1, 0, -1, 0)[0];
	        }
	      }
	    }
	    int phase = -1;
	    int level = GameCanvas.lastRange;
	    // While a hint is pending, rangeStart has just crossed into a new level, so the previous
	    // level is the one to settle.
	    if (GameCanvas.hintPending) {
	      level--;
	    }
	    if (GameCanvas.rangeStart > GameCanvas.rangeEnd1 && level <= 3) {
	      fillLevelTable(level);
	      // Gives 8, 4, 2 and 1 cells for levels 0 to 3. Level 3 is raised to 2 so the inner loop
	      // runs once (cells / 2 = 1) and pairs the two halves' last cells.
	      int cells = 1 << 3 - level;
	      if (level >= 3) {
	        cells = 2;
	      }
	      for (int section = 0; section < 2; section++) {
	        for (int col = 0; col < cells / 2; col++) {
	          // getCell pairs column col with its mirror from the far end of the level, so at
	          // level 0 column 0 meets column 7.
	          int firstValue = getCell(level, section, col, true);
	          int secondValue = getCell(level, section, col, false);
	          int group = bucketOfFifteen(firstValue);
	          int row = indexOfValue(firstValue, 0, null) + 8 * group;
	          // Finds the next level's cell for this pair. For example, level 0, col 2 in group 1
	          // gives 107 + 8 + 2 + 15 = 132. A level 3 result goes to saveData[44] instead.
	          int address = 107 + levelOffset(level + 1) + col + group * 15;
	          if (level >= 3) {
	            address = 44;
	          }
	          // A pair is settled once either value's tally at this level reaches 4. It is written
	          // only while the target cell is still -1, so repeated calls leave it alone.
	          if ((GameCanvas.levelTable[row][2 + level * 2] == 4 || GameCanvas.levelTable[row][3 + level * 2] == 4)
	              && GameCanvas.saveData[address] == -1) {
	            int nextValue = firstValue;
	            // The first value advances unless only the second reached 4.
	            if (GameCanvas.levelTable[row][2 + level * 2] != 4) {
	              nextValue = secondValue;
	            }
	            GameCanvas.saveData[address] = (byte) nextValue;
	            // lastSelection records whether selectedPlayer took part in this pair and whether
	            // it advanced. Level 3 uses its own codes (2, 5, 6).
	            if (firstValue == GameCanvas.selectedPlayer || secondValue == GameCanvas.selectedPlayer) {
	              if (nextValue == GameCanvas.selectedPlayer) {
	                GameCanvas.lastSelection = level == 3 ? 2 : 1;
	              } else {
	                GameCanvas.lastSelection = level == 3 ? 5 : 4;
	              }
	            } else if (level == 3) {
	              GameCanvas.lastSelection = 6;
	            }
	            if (GameCanvas.lastSelection == 2 || GameCanvas.lastSelection == 5 || GameCanvas.lastSelection == 6) {
	              int value;
	              int slot;
	              if (nextValue == GameCanvas.selectedPlayer) {
	                // best[i] sums columns 4 to 10 of matchHistory[0][i] for each palette entry of
	                // the selected player.
	                int[] best = new int[GameCanvas.palette[GameCanvas.selectedPlayer]];
	                for (int i = 0; i < GameCanvas.palette[GameCanvas.selectedPlayer]; i++) {
	                  for (int col2 = 0; col2 < 7; col2++) {
	                    best[i] += GameCanvas.matchHistory[0][i][4 + col2];
	                  }
	                }
	                byte maxVal = -1;
	                // Picks the highest of the 15 values at saveData[148..162]. Ties go to the
	                // larger best sum, and mvpSlot is updated as it goes.
	                for (int i = 148; i < 163; i++) {
	                  if (GameCanvas.saveData[i] > maxVal
	                      || (GameCanvas.saveData[i] == maxVal && best[GameCanvas.mvpSlot] < best[i - 148])) {
	                    GameCanvas.mvpSlot = i - 148;
	                    maxVal = GameCanvas.saveData[i];
	                  }
	                }
	                value = GameCanvas.mvpSlot;
	                slot = GameCanvas.sumSegmentsBefore(nextValue);
	              } else {
	                value = GameCanvas.sumSegmentsBefore(nextValue);
	                slot = GameCanvas.pickBestSlot(nextValue, true, false);
	              }
	              // Ends as a palette index plus the sumSegmentsBefore base, in one of two orders
	              // depending on who advanced.
	              GameCanvas.mvpSlot = value + slot;
	            }
	          }
	        }
	      }
	      // After settling, checks whether both halves of the next level are full.
	      if (level < 3) {
	        int next = level + 1;
	        int base = levelOffset(next);
	        int needed = 1 << 3 - next;
	        boolean allFilled = true;
	        for (int section = 0; section < 2; section++) {
	          for (int col = 0; col < needed; col++) {
	            if (GameCanvas.saveData[107 + base + col + section * 15] == -1) {
	              allFilled = false;
	            }
	          }
	        }
	        // Moves rangeStart to the next level's first record. advanceLevel itself calls
	        // refreshHints again before hintPending is set here.
	        if (allFilled && !GameCanvas.hintPending && next <= 3) {
	          advanceLevel(GameCanvas.levelStarts[next]);
	          GameCanvas.hintPending = true;
	        }
	      }
	    }
	    int start = refreshAll ? GameCanvas.rangeEnd1 : GameCanvas.rangeStart - 1;
	    // The upper bound is the start of the level after lastRange, or totalRows when lastRange
	    // is the final level.
	    for (int record = start; record < (GameCanvas.lastRange >= GameCanvas.levelStarts.length - 1
	        ? GameCanvas.totalRows : GameCanvas.levelStarts[GameCanvas.lastRange + 1]); record++) {
	      /**
	       * slotRanges holds two ints per record: the slot count, then the byte offset of its
	       * first slot in slotData.
	       */
	      int count = GameCanvas.slotRanges[record * 2];
	      int slotStart = GameCanvas.slotRanges[record * 2 + 1];
	      int currentLevel = findLevel(record);
	      /**
	       * Rebuilds the level's tallies only when the record's level changes, not for every
	       * record.
	       */
	      if (phase != currentLevel) {
	        phase = currentLevel;
	        fillLevelTable(currentLevel);
	      }
	      for (int slot = 0; slot < count; slot++) {
	        int cell = (slotStart >> 1) + slot;
	        // A second byte of -1 marks a packed slot whose first byte encodes the pairing.
	        if (GameCanvas.slotData[cell * 2 + 1] == -1) {
	          int raw = GameCanvas.slotData[cell * 2];
	          int section = (raw & 0x80) >> 7;
	          int slotSplit = (raw & 0x1c) >> 2;
	          byte[] pair = decodePair(raw);
	          // At level 3 the two values come from different halves, so the section is taken from
	          // which decoded value is smaller.
	          if (currentLevel == 3) {
	            section = pair[0] < pair[1] ? 0 : 1;
	          }
	          int row = indexOfValue(pair[0], 0, null) + 8 * section;
	          // Resolves only while the flag index is below the smaller of the two level tallies
	          // plus 4. For example, tallies 2 and 1 allow flag indices 0 to 4.
	          boolean withinLimit = slotSplit
	              < GameCanvas.min(GameCanvas.levelTable[row][2 + currentLevel * 2], GameCanvas.levelTable[row][3 + currentLevel * 2]) + 4;
	          if (withinLimit) {
	            // Writing both values replaces the -1 marker, so this slot is never decoded again.
	            // changedIndex keeps the last record touched.
	            GameCanvas.slotData[cell * 2] = pair[0];
	            GameCanvas.slotData[cell * 2 + 1] = pair[1];
	            GameCanvas.changedIndex = record;
	          }
	        }
	      }
	    }
	  }

	  /**
	   * For each of the 16 levelTable rows, counts that value over the records of one level and
	   * stores both totals in that level's column pair. levelTable must already exist.
	   */
	  private static void fillLevelTable(int level) {
	    for (int section = 0; section < 2; section++) {
	      for (int col = 0; col < 8; col++) {
	        byte value = GameCanvas.levelTable[col + section * 8][0];
	        int from = GameCanvas.levelStarts[level];
	        int to = level >= GameCanvas.levelStarts.length - 1 ? GameCanvas.totalRows : GameCanvas.levelStarts[level + 1];
	        int[] wins = countCandidates(value, from, to, 0, -1, 0);
	        GameCanvas.levelTable[col + section * 8][2 + level * 2] = (byte) wins[0];
	        GameCanvas.levelTable[col + section * 8][3 + level * 2] = (byte) wins[1];
	      }
	    }
	  }

	  /**
	   * Returns the last level whose start is at or below index, assuming levelStarts ascends, or
	   * -1 before the first start. For example, with starts 0 and 10, index 12 gives 1.
	   */
	  private static int findLevel(int index) {
	    int level = -1;
	    for (int i = 0; i < GameCanvas.levelStarts.length; i++) {
	      if (index >= GameCanvas.levelStarts[i]) {
	        level = i;
	      }
	    }
	    return level;
	  }

	  /**
	   * Returns the global slot number of the first slot in the given record that holds name in
	   * either byte, or -1 when none does.
	   */
	  static int findSlot(int level, int name) {
	    if (GameCanvas.slotData == null) {
	      return -1;
	    }
	    if (level < 0 || level >= GameCanvas.slotData.length / 2) {
	      return -1;
	    }
	    int offset = GameCanvas.slotRanges[level * 2 + 1];
	    for (int slot = 0; slot < GameCanvas.slotRanges[level * 2]; slot++) {
	      if (GameCanvas.slotData[offset + slot * 2] == name || GameCanvas.slotData[offset + slot * 2 + 1] == name) {
	        // Halving the byte offset turns it into a slot number, matching the saveData[163 + 2 *
	        // slot] count layout.
	        return offset / 2 + slot;
	      }
	    }
	    return -1;
	  }

	  /**
	   * Slot 0 copies the 30 ordered values to saveData[77..106]; any other slot copies them to
	   * saveData[107..136].
	   */
	  private static void loadBaseTiles(int slot) {
	    if (slot == 0) {
	      System.arraycopy(GameCanvas.baseOrder, 0, GameCanvas.saveData, 77, 30);
	    } else {
	      System.arraycopy(GameCanvas.baseOrder, 0, GameCanvas.saveData, 107, 30);
	    }
	  }

	  /**
	   * Tallies value over records in [start, end) that have a pairing for it and a colorIndex of
	   * 0. With includeFallback 0 it counts outcomes; otherwise it sums the value's own and the
	   * opponent's counts. excludeMode 1 to 5 keep only opponents that match on half, on group of
	   * five, on the saveData rules below, or that equal filter.
	   */
	  static int[] countCandidates(int value, int start, int end, int excludeMode, int filter, int includeFallback) {
	    int group = bucketOfFifteen(value);
	    int subgroup = bucketOfFive(value);
	    int[] totals = new int[2];
	    totals[0] = 0;
	    totals[1] = 0;
	    for (int record = start; record < end; record++) {
	      int[] match = lookupMove(record, value);
	      if (match != null && colorIndex(record) == 0) {
	        // The opponent is the other value of the pair: match[2] when value came first
	        // (match[4] is 1), else match[0].
	        int candidate = match[4] == 1 ? match[2] : match[0];
	        int candidateGroup = bucketOfFifteen(candidate);
	        int candidateSub = bucketOfFive(candidate);
	        boolean passFilter = true;
	        if (excludeMode == 1 && group != candidateGroup) {
	          passFilter = false;
	        }
	        if (excludeMode == 2 && subgroup != candidateSub) {
	          passFilter = false;
	        }
	        if (excludeMode == 3 && (group != candidateGroup || GameCanvas.saveData[107 + candidate] % 15 > 7)) {
	          passFilter = false;
	        }
	        if (excludeMode == 4 && (group == candidateGroup || GameCanvas.saveData[107 + candidate] % 15 > 7)) {
	          passFilter = false;
	        }
	        if (excludeMode == 5 && candidate != filter) {
	          passFilter = false;
	        }
	        if (!passFilter) {
	          continue;
	        }
	        if (includeFallback == 0) {
	          // Slots where both counts are 0 add nothing. Otherwise match[5] decides which total
	          // gets the 1.
	          if (match[1] != 0 || match[3] != 0) {
	            if (match[5] == 1) {
	              totals[0] += 1;
	            } else {
	              totals[1] += 1;
	            }
	          }
	        } else {
	          // For example, match {3, 2, 7, 1, 1, 1} with value 3 adds 2 to totals[0] and 1 to
	          // totals[1].
	          totals[0] += match[match[4] == 1 ? 1 : 3];
	          totals[1] += match[match[4] == 1 ? 3 : 1];
	        }
	      }
	    }
	    return totals;
	  }

	  /**
	   * The argument is the exclusive end record. The current order is saved to saveData[107..]
	   * first. Values are then ranked by tally difference over records before it, ties are broken,
	   * the first picks of each half are spread over the groups of five, and the result goes to
	   * saveData[77..].
	   */
	  private static void buildTables(int level) {
	    loadBaseTiles(1);
	    byte[] weights = new byte[30];
	    for (int i = 0; i < 30; i++) {
	      GameCanvas.baseOrder[i] = (byte) i;
	      GameCanvas.infoTable[i * 3 + 0] = (byte) i;
	      int[] counts = countCandidates(i, 0, level, 0, 0, 0);
	      GameCanvas.infoTable[i * 3 + 1] = (byte) counts[0];
	      GameCanvas.infoTable[i * 3 + 2] = (byte) counts[1];
	      weights[i] = (byte) (counts[0] - counts[1]);
	    }
	    for (int section = 0; section < 2; section++) {
	      GameCanvas.sortPairs(weights, GameCanvas.baseOrder, section * 15, 15, false);
	    }
	    // break ties within each run of equal weights
	    for (int section = 0; section < 2; section++) {
	      int start = section * 15;
	      int done = 0;
	      // The loop treats the result as the end of a run of equal weights starting at start, and
	      // -1 as no further change.
	      int index = GameCanvas.indexOfDifferent(weights, start, 15);
	      if (index == -1) {
	        permuteRange(GameCanvas.baseOrder, start, 15, level, 0);
	      }
	      for (; index != -1; index = GameCanvas.indexOfDifferent(weights, start, 15 - done)) {
	        // A run of one needs no tie-break.
	        if (index - start != 1) {
	          permuteRange(GameCanvas.baseOrder, start, index - start, level, 0);
	        }
	        done += index - start;
	        start = index;
	      }
	    }
	    // groupUsed is declared outside the section loop, so a group's uses count across both
	    // halves.
	    int[] groupUsed = new int[6];
	    int[] overflow = new int[15];
	    for (int section = 0; section < 2; section++) {
	      int limit = 0;
	      int afterOverflow = 0;
	      int overflowCount = 0;
	      for (int col = 0; limit < 4 && col < 15; col++) {
	        int cell = section * 15 + col;
	        int group = bucketOfFive(GameCanvas.baseOrder[cell]);
	        // A group is taken the first time it is seen. It can be taken a second time only once
	        // per half; otherwise the position is queued in overflow.
	        if (groupUsed[group] == 0 || (groupUsed[group] == 1 && afterOverflow == 0)) {
	          if (groupUsed[group] == 1) {
	            afterOverflow = 1;
	          }
	          // The accepted value moves back to the earliest skipped position and the values in
	          // between shift right one place. For example, if cell 2 was skipped and cell 3
	          // accepted, they swap.
	          if (overflowCount > 0) {
	            byte moved = GameCanvas.baseOrder[cell];
	            for (int slot = cell; slot > overflow[0]; slot--) {
	              GameCanvas.baseOrder[slot] = GameCanvas.baseOrder[slot - 1];
	            }
	            GameCanvas.baseOrder[overflow[0]] = moved;
	            if (--overflowCount > 0) {
	              for (int i = 0; i < overflowCount; i++) {
	                overflow[i] = overflow[i + 1];
	              }
	            }
	          }
	          groupUsed[group] += 1;
	          limit++;
	        } else {
	          overflow[overflowCount++] = cell;
	        }
	      }
	    }
	    // The final order is copied to saveData[77..106].
	    loadBaseTiles(0);
	  }

	  /**
	   * Breaks ties among count values at values[start..] in stages chosen by depth. Depth 0
	   * compares head-to-head results, 1 to 4 compare win percentages under countCandidates
	   * filters 1 to 4, 5 compares summed counts, and 6 swaps at random. Any run still tied is
	   * passed on at the next depth.
	   */
	  private static void permuteRange(byte[] values, int start, int count, int level, int depth) {
	    if (count == 1) {
	      return;
	    }
	    byte[] stats = new byte[count * 3];
	    byte[] scores = new byte[count];
	    if (depth == 0) {
	      for (int i = 0; i < count; i++) {
	        byte value = values[start + i];
	        stats[i * 3 + 0] = value;
	        for (int j = 0; j < count; j++) {
	          if (j != i) {
	            // Filter 5 restricts the tally to games against each other tied value in turn, so
	            // stats holds head-to-head totals.
	            int[] counts = countCandidates(value, 0, level, 5, values[start + j], 0);
	            stats[i * 3 + 1] += (byte) counts[0];
	            stats[i * 3 + 2] += (byte) counts[1];
	          }
	        }
	        scores[i] = (byte) (stats[i * 3 + 1] - stats[i * 3 + 2]);
	      }
	      // When sortPairs reports success, nothing is left to separate.
	      if (GameCanvas.sortPairs(scores, values, start, count, false)) {
	        return;
	      }
	      permuteSubRange(values, scores, start, count, level, 0);
	      return;
	    }
	    if (depth >= 1 && depth <= 4) {
	      // The group-of-five filter (depth 2) applies only when every tied value shares one
	      // group; otherwise that stage is skipped.
	      if (depth == 2) {
	        boolean sameGroup = true;
	        int group = bucketOfFive(values[start]);
	        for (int i = 1; i < count; i++) {
	          if (bucketOfFive(values[start + i]) != group) {
	            sameGroup = false;
	            break;
	          }
	        }
	        if (!sameGroup) {
	          permuteRange(values, start, count, level, depth + 1);
	          return;
	        }
	      }
	      permuteRangeWithScores(values, stats, scores, start, count, level, depth);
	      if (GameCanvas.sortPairs(scores, values, start, count, false)) {
	        return;
	      }
	      permuteSubRange(values, scores, start, count, level, depth);
	    }
	    if (depth == 5) {
	      int[] diff = new int[count];
	      for (int i = 0; i < count; i++) {
	        byte value = values[start + i];
	        // includeFallback 1 sums the counts themselves rather than outcomes, so diff is total
	        // scored minus total conceded.
	        int[] counts = countCandidates(value, 0, level, 0, 0, 1);
	        diff[i] = counts[0] - counts[1];
	      }
	      boolean sorted = true;
	      // Exchange sort into descending diff, swapping the values in step. Any equal pair clears
	      // sorted.
	      for (int i = 0; i < count; i++) {
	        for (int j = i + 1; j < count; j++) {
	          if (diff[i] == diff[j]) {
	            sorted = false;
	          }
	          if (diff[i] < diff[j]) {
	            int temp = diff[i];
	            diff[i] = diff[j];
	            diff[j] = temp;
	            byte temp2 = values[i + start];
	            values[i + start] = values[j + start];
	            values[j + start] = temp2;
	          }
	        }
	      }
	      if (sorted) {
	        return;
	      }
	      int start2 = 0;
	      int segment = 0;
	      int done = 0;
	      int index = GameCanvas.indexOfDifferentInt(diff, 0, count);
	      if (index == -1) {
	        permuteRange(values, start, count, level, depth + 1);
	      }
	      for (; index != -1; index = GameCanvas.indexOfDifferentInt(diff, start2, count - done)) {
	        if (index - start2 != 1) {
	          permuteRange(values, start2 + start, index - start2, level, depth + 1);
	        }
	        done += index - start2;
	        start2 = index;
	      }
	    }
	    // Two swaps of distinct positions. count is at least 2 here because a count of 1 returned
	    // at the top, so the inner loop can end.
	    if (depth == 6) {
	      // last resort: swap random pairs
	      for (int repeat = 0; repeat < 2; repeat++) {
	        int i = Unit.randomInt(0, count);
	        int j;
	        do {
	          j = Unit.randomInt(0, count);
	        } while (j == i);
	        GameCanvas.swapBytes(values, start + i, start + j, 1);
	      }
	    }
	  }

	  /**
	   * The score is the win share in percent; for example, counts 3 and 1 give 75. Both zero
	   * gives 0, which avoids dividing by zero.
	   */
	  private static void permuteRangeWithScores(byte[] values, byte[] stats, byte[] scores, int start, int count, int level, int depth) {
	    for (int i = 0; i < count; i++) {
	      byte value = values[start + i];
	      stats[i * 3 + 0] = value;
	      int[] counts = countCandidates(value, 0, level, depth, 0, 0);
	      stats[i * 3 + 1] = (byte) counts[0];
	      stats[i * 3 + 2] = (byte) counts[1];
	      scores[i] = counts[0] == 0 && counts[1] == 0
	          ? 0
	          : (byte) (stats[i * 3 + 1] * 100 / (stats[i * 3 + 1] + stats[i * 3 + 2]));
	    }
	  }

	  /**
	   * Recurses at depth + 1 on each run of equal scores longer than one, or on the whole range
	   * when no change point is found. start2 indexes scores and is shifted by start into values.
	   */
	  private static void permuteSubRange(byte[] values, byte[] scores, int start, int count, int level, int depth) {
	    int start2 = 0;
	    int segment = 0;
	    int done = 0;
	    int index = GameCanvas.indexOfDifferent(scores, 0, count);
	    if (index == -1) {
	      permuteRange(values, start, count, level, depth + 1);
	    }
	    for (; index != -1; index = GameCanvas.indexOfDifferent(scores, start2, count - done)) {
	      if (index - start2 != 1) {
	        permuteRange(values, start2 + start, index - start2, level, depth + 1);
	      }
	      done += index - start2;
	      start2 = index;
	    }
	  }

	  /**
	   * Gathers the values of one group of five from the half it belongs to (groups 0 to 2 in the
	   * first half). It reads baseOrder when from is 0, or saveData[107..] only once rangeStart is
	   * above 1. It returns null unless exactly five are found.
	   */
	  static byte[] collectFive(int from, int group) {
	    byte[] output = new byte[5];
	    byte[] source;
	    int base;
	    if (from == 0) {
	      base = 0;
	      source = GameCanvas.baseOrder;
	    } else {
	      if (GameCanvas.rangeStart <= 1) {
	        return null;
	      }
	      base = 107;
	      source = GameCanvas.saveData;
	    }
	    int count = 0;
	    int section = group < 3 ? 0 : 1;
	    for (int i = 0; i < 15; i++) {
	      if (bucketOfFive(source[base + i + section * 15]) == group) {
	        output[count++] = source[base + i + section * 15];
	      }
	    }
	    return count == 5 ? output : null;
	  }

	  /**
	   * Returns the position within the value's half (0 to 14) in baseOrder (mode 0) or
	   * saveData[107..136] (mode 1). For example, a match at 17 gives 2. Any other mode searches
	   * the first five entries of custom. It returns -1 when nothing is found.
	   */
	  static int indexOfValue(int value, int mode, byte[] custom) {
	    byte[] source;
	    int base;
	    if (mode == 0) {
	      base = 0;
	      source = GameCanvas.baseOrder;
	    } else if (mode == 1) {
	      base = 107;
	      source = GameCanvas.saveData;
	    } else {
	      base = 0;
	      source = custom;
	    }
	    if (source != null) {
	      if (mode == 0 || mode == 1) {
	        for (int i = 0; i < 30; i++) {
	          if (value == source[base + i]) {
	            return i - (i >= 15 ? 15 : 0);
	          }
	        }
	      } else {
	        for (int i = 0; i < 5; i++) {
	          if (value == custom[i]) {
	            return i;
	          }
	        }
	      }
	      return -1;
	    }
	    return -1;
	  }

	  /**
	   * Draws two different random values from the selectionPairs range of selectedOption. The
	   * retry loop needs that range to give at least two values.
	   */
	  private static int[] pickTwoRandom(int end, int start) {
	    if (GameCanvas.selectedPlayer == end || GameCanvas.selectedPlayer == start) {
	      GameCanvas.pickBestSlot(GameCanvas.selectedPlayer, true, true);
	    }
	    int low = GameCanvas.selectionPairs[GameCanvas.selectedOption * 2];
	    int high = GameCanvas.selectionPairs[GameCanvas.selectedOption * 2 + 1];
	    int[] outputs = new int[2];
	    outputs[0] = Unit.randomInt(low, high);
	    do {
	      outputs[1] = Unit.randomInt(low, high);
	    } while (outputs[1] == outputs[0]);
	    return outputs;
	  }

	  /**
	   * Each count is kept as one byte and read back with & 255, so it holds 0 to 255.
	   */
	  static void setCounts(int slot, int left, int right) {
	    GameCanvas.saveData[163 + slot * 2] = (byte) (left & 255);
	    GameCanvas.saveData[163 + slot * 2 + 1] = (byte) (right & 255);
	  }

	  /**
	   * Mode 0 looks at up to seven records before rangeStart, and mode 1 at records before
	   * rangeEnd1. Values are ranked by win percentage in each half, and a 16-bit word for each
	   * half's top value is stored at saveData[144 + 2 * section].
	   */
	  private static void fillBestRows(int mode) {
	    int start = 0;
	    int end = 0;
	    if (mode == 0) {
	      start = GameCanvas.rangeStart - 7 < 0 ? 0 : GameCanvas.rangeStart - 7;
	      end = GameCanvas.rangeStart;
	    } else if (mode == 1) {
	      start = 0;
	      end = GameCanvas.rangeEnd1;
	    }
	    byte[] weights = new byte[30];
	    byte[] scores = new byte[30];
	    for (int i = 0; i < 30; i++) {
	      scores[i] = (byte) i;
	      GameCanvas.infoTable[i * 3 + 0] = (byte) i;
	      int[] counts = countCandidates(i, start, end, 0, 0, 0);
	      GameCanvas.infoTable[i * 3 + 1] = (byte) counts[0];
	      GameCanvas.infoTable[i * 3 + 2] = (byte) counts[1];
	      weights[i] = counts[0] == 0 && counts[1] == 0
	          ? 0
	          : (byte) (counts[0] * 100 / (counts[0] + counts[1]));
	    }
	    for (int section = 0; section < 2; section++) {
	      GameCanvas.sortPairs(weights, scores, section * 15, 15, false);
	    }
	    for (int section = 0; section < 2; section++) {
	      byte value = scores[section * 15];
	      int limit = -1;
	      if (value == GameCanvas.selectedPlayer) {
	        // For the selected player, the most frequent palette index wins. Mode 0 counts the
	        // non-negative picks in saveData[137..143], and mode 1 takes the counts at
	        // saveData[148..]; the first maximum is kept.
	        byte[] names = new byte[GameCanvas.palette[value]];
	        if (mode == 0) {
	          for (int i = 137; i < 144; i++) {
	            if (GameCanvas.saveData[i] >= 0) {
	              names[GameCanvas.saveData[i]] += 1;
	            }
	          }
	        } else if (mode == 1) {
	          for (int i = 0; i < names.length; i++) {
	            names[i] = GameCanvas.saveData[i + 148];
	          }
	        }
	        byte maxValue = 0;
	        for (int i = 0; i < names.length; i++) {
	          if (names[i] > maxValue) {
	            limit = i;
	            maxValue = names[i];
	          }
	        }
	      } else {
	        limit = 32768 | value;
	        GameCanvas.writeShortBE(GameCanvas.saveData, 144 + 2 * section,
	            GameCanvas.sumSegmentsBefore(value) + limit);
	      }
	      // Bit 15 marks the word as a raw value; for example, value 12 stores 0x800C. Without it
	      // the word is sumSegmentsBefore(value) plus the chosen palette index.
	      GameCanvas.writeShortBE(GameCanvas.saveData, 144 + 2 * section,
	          (limit & 32768) == 0 ? GameCanvas.sumSegmentsBefore(value) + limit : limit);
	    }
	  }

	  /**
	   * Finds the first slot of record start that involves split. It returns null when there is
	   * none, or when a packed slot has both counts at zero. Results: [0] and [2] are the values,
	   * [1] and [3] their counts, [4] is 1 when split is first, and [5] is 1 when split's count is
	   * strictly higher.
	   */
	  static int[] lookupMove(int start, int split) {
	    int found = -1;
	    int offset = GameCanvas.slotRanges[start * 2 + 1];
	    byte[] pair = null;
	    boolean wasPair = false;
	    for (int slot = 0; slot < GameCanvas.slotRanges[start * 2]; slot++) {
	      if (GameCanvas.slotData[offset + slot * 2 + 1] == -1) {
	        pair = decodePair(GameCanvas.slotData[offset + slot * 2]);
	        if (pair[0] == split || pair[1] == split) {
	          found = (offset >> 1) + slot;
	          wasPair = true;
	          break;
	        }
	      } else if (GameCanvas.slotData[offset + slot * 2] == 31
	          && GameCanvas.slotData[offset + slot * 2 + 1] == 30) {
	        found = offset / 2 + slot;
	        break;
	      } else if (GameCanvas.slotData[offset + slot * 2] == split
	          || GameCanvas.slotData[offset + slot * 2 + 1] == split) {
	        found = offset / 2 + slot;
	        break;
	      }
	    }
	    if (found == -1) {
	      return null;
	    }
	    if (wasPair && (GameCanvas.saveData[163 + found * 2] & 255) == 0
	        && (GameCanvas.saveData[163 + found * 2 + 1] & 255) == 0) {
	      return null;
	    }
	    int[] result = new int[6];
	    result[0] = wasPair ? pair[0] : GameCanvas.slotData[found * 2];
	    result[2] = wasPair ? pair[1] : GameCanvas.slotData[found * 2 + 1];
	    result[4] = result[0] == split ? 1 : 0;
	    result[1] = GameCanvas.saveData[163 + found * 2] & 255;
	    result[3] = GameCanvas.saveData[163 + found * 2 + 1] & 255;
	    // For example, split second with counts 1 and 3 gives [5] = 1.
	    result[5] = (result[4] == 1 && result[1] > result[3])
	        || (result[4] == 0 && result[1] < result[3])
	        ? 1
	        : 0;
	    return result;
	  }

	  /**
	   * Each entry is four ints: first value, its count, second value, its count. Pairs of -2 or
	   * -3 are always left out, and without includeHidden entries whose second byte is -1 are not
	   * kept. Returns null for a negative level or no slots, and an empty array when every slot is
	   * left out.
	   */
	  static int[] listEntries(int level, boolean includeHidden) {
	    if (level < 0) {
	      return null;
	    }
	    int count = GameCanvas.slotRanges[level * 2];
	    if (count == 0) {
	      return null;
	    }
	    int[] output = new int[count * 4];
	    int used = 0;
	    for (int slot = 0; slot < count; slot++) {
	      // offset is a byte index into slotData and equals twice the global slot number, so the
	      // counts sit at 163 + offset.
	      int offset = GameCanvas.slotRanges[level * 2 + 1] + slot * 2;
	      if ((GameCanvas.slotData[offset + 1] != -1 || includeHidden)
	          && (GameCanvas.slotData[offset + 1] != -2 || GameCanvas.slotData[offset] != -2)
	          && (GameCanvas.slotData[offset + 1] != -3 || GameCanvas.slotData[offset] != -3)) {
	        output[used * 4 + 0] = GameCanvas.slotData[offset];
	        output[used * 4 + 2] = GameCanvas.slotData[offset + 1];
	        output[used * 4 + 1] = GameCanvas.saveData[163 + offset] & 255;
	        output[used * 4 + 3] = GameCanvas.saveData[163 + offset + 1] & 255;
	        used++;
	      }
	    }
	    // When nothing was left out, the full array is returned without copying.
	    if (used == count) {
	      return output;
	    }
	    int[] trimmed = new int[used * 4];
	    System.arraycopy(output, 0, trimmed, 0, trimmed.length);
	    return trimmed;
	  }

	  /**
	   * Gives random counts to every slot of the record that does not involve player and is not a
	   * pending packed slot.
	   */
	  static void updateEntries(int level, int player) {
	    int[] entries = listEntries(level, true);
	    if (entries == null) {
	      return;
	    }
	    // Starts one slot before the record's first, because the loop increments before it checks.
	    int slot = GameCanvas.slotRanges[level * 2 + 1] / 2 - 1;
	    for (int i = 0; i < entries.length / 4; i++) {
	      // listEntries leaves out the -2 and -3 marker pairs, so the slot number passes them too.
	      do {
	        slot++;
	      } while (GameCanvas.slotData[slot * 2] == GameCanvas.slotData[slot * 2 + 1] && (GameCanvas.slotData[slot * 2] == -2 || GameCanvas.slotData[slot * 2] == -3));
	      if (entries[i * 4 + 0] == player || entries[i * 4 + 2] == player || entries[i * 4 + 2] == -1) {
	        continue;
	      }
	      int[] values = pickTwoRandom(entries[i * 4 + 0], entries[i * 4 + 2]);
	      setCounts(slot, values[0], values[1]);
	    }
	  }

	  /**
	   * Maps the three special records to 1, 2 and 3 and any other record to 0. countCandidates
	   * counts only records that map to 0.
	   */
	  static int colorIndex(int level) {
	    if (level == GameCanvas.phaseA) {
	      return 1;
	    }
	    if (level == GameCanvas.phaseB) {
	      return 2;
	    }
	    if (level == GameCanvas.phaseC) {
	      return 3;
	    }
	    return 0;
	  }

	  static void advanceLevel(int record) {
	    int amount = 0;
	    int before = 0;
	    // Once play is past rangeEnd1, hintPending becomes true only for a single step that
	    // crosses into a new level.
	    if (GameCanvas.rangeStart >= GameCanvas.rangeEnd1 && record != -1) {
	      GameCanvas.hintPending = false;
	      if (findLevel(GameCanvas.rangeStart) != findLevel(record) && record - GameCanvas.rangeStart == 1) {
	        GameCanvas.hintPending = true;
	      }
	    }
	    GameCanvas.rangeStart = record;
	    // rangeStart is saved as a 16-bit big-endian value at saveData[37].
	    GameCanvas.writeShortBE(GameCanvas.saveData, 37, record);
	    // -1 resets: baseOrder is zeroed, savedTiles is copied back into slotData from rangeEnd1's
	    // offset, and levelTable is dropped so refreshHints rebuilds it.
	    if (record == -1) {
	      if (GameCanvas.slotData != null) {
	        for (int i = 0; i < GameCanvas.baseOrder.length; i++) {
	          GameCanvas.baseOrder[i] = 0;
	        }
	        System.arraycopy(GameCanvas.savedTiles, 0, GameCanvas.slotData,
	            GameCanvas.slotRanges[GameCanvas.rangeEnd1 * 2 + 1], GameCanvas.savedTiles.length);
	        GameCanvas.levelTable = null;
	      }
	      return;
	    }
	    if (record > 0 && record <= GameCanvas.rangeEnd1) {
	      buildTables(GameCanvas.rangeStart);
	    }
	    // Records where advancePointer mode 3 gives 0, before rangeEnd1, rank the last seven
	    // records. Reaching rangeEnd1 ranks everything before it, and reaching levelStarts[3]
	    // clears the 15 counts at saveData[148..162].
	    if (advancePointer(GameCanvas.rangeStart, 3) == 0 && GameCanvas.rangeStart < GameCanvas.rangeEnd1) {
	      fillBestRows(0);
	    } else if (GameCanvas.rangeStart == GameCanvas.rangeEnd1) {
	      fillBestRows(1);
	    } else if (GameCanvas.rangeStart == GameCanvas.levelStarts[3]) {
	      for (int i = 148; i < 163; i++) {
	        GameCanvas.saveData[i] = 0;
	      }
	    }
	    // Entering the knockout copies the order to saveData[107..] and blanks positions 8 to 14
	    // of each half. This leaves the top 8 of each half as level 0 cells.
	    if (GameCanvas.rangeStart == GameCanvas.rangeEnd1) {
	      loadBaseTiles(1);
	      for (int i = 8; i < 15; i++) {
	        GameCanvas.saveData[107 + i] = -1;
	        GameCanvas.saveData[107 + i + 15] = -1;
	      }
	    }
	    if (GameCanvas.rangeStart >= GameCanvas.rangeEnd1) {
	      refreshHints(false);
	    }
	  }

	  static void handleCommand(int command) {
	    // Right after phaseA or phaseB, a completed level shows screen 15 with code 7 and stops.
	    if ((GameCanvas.currentPhase == GameCanvas.phaseA + 1
	        || GameCanvas.currentPhase == GameCanvas.phaseB + 1)
	        && GameCanvas.levelComplete) {
	      GameCanvas.lastSelection = 7;
	      GameCanvas.changeScreen(15, 0);
	      return;
	    }
	    GameCanvas.selectedPlayer = GameCanvas.saveData[40];
	    // The phaseC message is shown once. saveData[18] records that, and the record is saved.
	    if (GameCanvas.currentPhase == GameCanvas.phaseC + 1 && GameCanvas.saveData[18] == 0) {
	      GameCanvas.lastSelection = 8;
	      GameCanvas.changeScreen(15, 0);
	      GameCanvas.saveData[18] = 1;
	      GameCanvas.loadOrSaveRecord(true);
	    } else if (GameCanvas.currentPhase <= GameCanvas.maxPhase) {
	      int color = colorIndex(GameCanvas.currentPhase);
	      startGame(GameCanvas.currentPhase, 0);
	      if (color == 1 || color == 2) {
	        GameCanvas.viewMode = 7;
	        GameCanvas.changeScreen(40, 0);
	      } else if (lookupMove(GameCanvas.currentPhase, GameCanvas.selectedPlayer) == null) {
	        updateEntries(GameCanvas.currentPhase, -1);
	        advanceLevel(GameCanvas.currentPhase + 1);
	        GameCanvas.changeScreen(25, 0);
	        GameCanvas.viewMode = 4;
	        GameCanvas.loadOrSaveRecord(true);
	      } else {
	        GameCanvas.viewMode = 1;
	        GameCanvas.changeScreen(22, 0);
	      }
	    } else if (command > 0) {
	      if (command == 1) {
	        ScreenRenderer.openHomeScreen();
	      } else if (command == 2) {
	        startGame(GameCanvas.rangeStart, 0);
	      }
	    }
	  }

	  /**
	   * Mode 3 gives (weekdayBase + offset) % 7, which is negative for a negative sum. The other
	   * modes walk monthLengths from segmentIndex and segmentOffset. Mode 0 gives the segment
	   * index reduced by 12 once, mode 1 the offset within the segment, and mode 2 yearBase plus 1
	   * from index 12 on.
	   */
	  static int advancePointer(int offset, int mode) {
	    if (mode == 3) {
	      return (GameCanvas.weekdayBase + offset) % 7;
	    }
	    int carry = GameCanvas.segmentOffset;
	    int index = GameCanvas.segmentIndex;
	    int amount = GameCanvas.segmentOffset;
	    int remaining = offset;
	    // step forward or backward through the segment lengths from the current position
	    if (remaining > 0) {
	      while (true) {
	        // Stops inside the current segment when what remains fits. For example, with a length
	        // of 31, carry 10 and offset 5, amount is 15. An offset of 21 lands exactly on the
	        // next segment with amount 0.
	        if (remaining - (GameCanvas.monthLengths[index] - carry) < 0) {
	          amount = carry + remaining;
	          break;
	        }
	        remaining -= GameCanvas.monthLengths[index] - carry;
	        index += 1;
	        if (remaining == 0) {
	          amount = 0;
	          break;
	        }
	        carry = 0;
	      }
	    } else if (remaining < 0) {
	      // For example, carry 3 and offset -5 step back one segment. If that segment has length
	      // 30, amount is 30 - 2 = 28.
	      while (remaining + carry < 0) {
	        remaining += carry;
	        index -= 1;
	        carry = GameCanvas.monthLengths[index];
	      }
	      amount = carry + remaining;
	    }
	    if (mode == 2) {
	      return index < 12 ? GameCanvas.yearBase : GameCanvas.yearBase + 1;
	    }
	    if (mode == 1) {
	      return amount;
	    }
	    if (mode == 0) {
	      return index < 12 ? index : index - 12;
	    }
	    return -1;
	  }

	  /**
	   * Passes the mode 2, 0 and 1 results to formatDate, making the last two one-based.
	   */
	  static String describeLevel(int record) {
	    return GameCanvas.formatDate(advancePointer(record, 2),
	        advancePointer(record, 0) + 1, advancePointer(record, 1) + 1);
	  }

	  // bit 7: section, bits 5-6: column, bits 2-4: flag index, bits 0-1: level
	  private static byte[] decodePair(int raw) {
	    // Reads both cells of the encoded pair. chosen marks the value with the larger overall
	    // tally (levelTable column 1). leftFlags for levels 0 to 2, or rightFlags for level 3, at
	    // the flag index decide whether that value goes first.
	    byte[] output = new byte[2];
	    byte[] names = new byte[2];
	    int section = (raw & 128) >> 7;
	    int phase = (raw & 96) >> 5;
	    int slot = (raw & 28) >> 2;
	    int mode = raw & 3;
	    names[0] = (byte) getCell(mode, section, phase, true);
	    names[1] = (byte) getCell(mode, section, phase, false);
	    int chosen = 0;
	    int firstRow = indexOfValue(names[0], 0, null) + (mode == 3 ? 0 : 8 * section);
	    int secondRow = indexOfValue(names[1], 0, null) + 8 * section;
	    if (GameCanvas.levelTable[secondRow][1] > GameCanvas.levelTable[firstRow][1]) {
	      chosen = 1;
	    }
	    output[0] = mode < 3
	        ? (GameCanvas.leftFlags[slot] ? names[chosen] : names[1 - chosen])
	        : (GameCanvas.rightFlags[slot] ? names[chosen] : names[1 - chosen]);
	    output[1] = mode < 3
	        ? (GameCanvas.leftFlags[slot] ? names[1 - chosen] : names[chosen])
	        : (GameCanvas.rightFlags[slot] ? names[1 - chosen] : names[chosen]);
	    return output;
	  }

	  /**
	   * Returns the value's position in the level, folded so that a cell and its mirror share an
	   * index. At level 0 in half 0, position 6 gives 1; in half 1, position 1 gives 6. At level 3
	   * it gives 0 when either last cell holds the value. Otherwise it returns -1.
	   */
	  static int findIndexInLevel(int level, int value) {
	    int base = levelOffset(level);
	    int itemAt = -1;
	    if (level < 3) {
	      int section = bucketOfFifteen(value);
	      int slots = 1 << 3 - level;
	      int i = 0;
	      while (true) {
	        if (i >= slots) {
	          break;
	        }
	        if (GameCanvas.saveData[107 + base + i + section * 15] == value) {
	          itemAt = i < slots / 2 ? i : slots - i - 1;
	          if (section == 1) {
	            itemAt = i < slots / 2 ? slots - i - 1 : i;
	          }
	          break;
	        }
	        i += 1;
	      }
	    } else if (GameCanvas.saveData[107 + base] == value || GameCanvas.saveData[107 + base + 15] == value) {
	      itemAt = 0;
	    }
	    return itemAt;
	  }

	  /**
	   * Sums 8, 4, 2 and 1 for the levels before, giving 0, 8, 12 and 14. Together the four levels
	   * fill all 15 cells of a half.
	   */
	  private static int levelOffset(int level) {
	    int result = 0;
	    for (int i = 0; i < level; i++) {
	      result += 1 << 3 - i;
	    }
	    return result;
	  }

	  /**
	   * Reads column col or its mirror. For example, level 1 col 0 reads positions 8 and 11 of the
	   * half. At level 3 it reads the single cell of the first or the second half.
	   */
	  static int getCell(int level, int section, int col, boolean first) {
	    int base = levelOffset(level);
	    if (level < 3) {
	      if (first) {
	        return GameCanvas.saveData[107 + base + col + section * 15];
	      }
	      return GameCanvas.saveData[107 + (1 << 3 - level) - col - 1 + base + section * 15];
	    }
	    return GameCanvas.saveData[107 + base + (first ? 0 : 15)];
	  }

	  /**
	   * keepPrefs also clears 28 to 36, 41 and 42, and sets 40 to 30 and 43 to 1. Every call
	   * clears 39 and 45 to 2838 and marks 44 and 137 to 143 as empty (-1). It then resets through
	   * advanceLevel(-1), after the clearing.
	   */
	  static void resetState(boolean keepPrefs) {
	    if (keepPrefs) {
	      GameCanvas.saveData[41] = 0;
	      GameCanvas.saveData[42] = 0;
	      for (int i = 28; i <= 36; i++) {
	        GameCanvas.saveData[i] = 0;
	      }
	      GameCanvas.saveData[40] = 30;
	      GameCanvas.saveData[43] = 1;
	    }
	    GameCanvas.saveData[39] = 0;
	    for (int i = 45; i < 2839; i++) {
	      GameCanvas.saveData[i] = 0;
	    }
	    for (int i = 137; i < 144; i++) {
	      GameCanvas.saveData[i] = -1;
	    }
	    GameCanvas.saveData[44] = -1;
	    advanceLevel(-1);
	  }
	}
