import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the season screens rest on: the schedule as parsed, the standings order, playoff
// series and simulated results
public class SeasonRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void freshSeason() {
        GameCanvas.random = new java.util.Random(3);
        GameCanvas.selectedOption = 0;
        LevelLogic.resetState(true);
        GameCanvas.saveData[40] = 0;
        GameCanvas.selectedPlayer = 0;
        LevelLogic.advanceLevel(0);
    }

    // Every day from rangeStart up to end simulated, as days without the user's game are
    static void simulateUntil(int end) {
        while (GameCanvas.rangeStart < end && GameCanvas.saveData[44] == -1) {
            LevelLogic.updateEntries(GameCanvas.rangeStart, -1);
            LevelLogic.advanceLevel(GameCanvas.rangeStart + 1);
        }
    }

    static int[] record(int team, int end) {
        return LevelLogic.countCandidates(team, 0, end, 0, 0, 0);
    }

    static int cell(int day, int k) {
        return GameCanvas.slotRanges[day * 2 + 1] / 2 + k;
    }

    // 170 regular days of 1230 games, each team 41 at home and 41 away, never twice a day; the
    // three special days; 105 playoff cells in four rounds starting on 170, 178, 185 and 192
    @Test
    public void scheduleParsing() {
        assertEquals(170, GameCanvas.rangeEnd1);
        assertEquals(199, GameCanvas.totalRows);
        assertArrayEquals(new int[] { 170, 178, 185, 192 }, GameCanvas.levelStarts);
        assertArrayEquals(new int[] { 108, 109, 110 }, new int[] { GameCanvas.phaseA, GameCanvas.phaseB, GameCanvas.phaseC });
        int[] home = new int[30];
        int[] away = new int[30];
        int playoff = 0;
        for (int d = 0; d < GameCanvas.totalRows; ++d) {
            boolean[] busy = new boolean[32];
            for (int k = 0; k < GameCanvas.slotRanges[d * 2]; ++k) {
                int a = GameCanvas.slotData[cell(d, k) * 2];
                int b = GameCanvas.slotData[cell(d, k) * 2 + 1];
                if (d >= GameCanvas.rangeEnd1) {
                    assertEquals(-1, b);
                    assertEquals(d < 192 ? (d - 171) / 7 : 3, a & 3);
                    ++playoff;
                } else if (a >= 0 && a < 30) {
                    assertFalse(busy[a] || busy[b]);
                    busy[a] = busy[b] = true;
                    ++home[a];
                    ++away[b];
                } else {
                    assertEquals(LevelLogic.colorIndex(d) == 3 ? 30 : a, b);
                }
            }
        }
        for (int t = 0; t < 30; ++t) {
            assertEquals(41, home[t]);
            assertEquals(41, away[t]);
        }
        assertEquals(105, playoff);
        assertEquals(GameCanvas.slotData[cell(171, 0) * 2], GameCanvas.savedTiles[0]);
    }

    // Each conference lists its own 15 teams by won less lost, two teams tied alone by the games
    // between them. The results make the teams of the three divisions alternate in strength, so
    // the division rule of the first four changes nothing.
    @Test
    public void standingsOrder() {
        for (int d = 0; d < 120; ++d) {
            for (int k = 0; k < GameCanvas.slotRanges[d * 2]; ++k) {
                int h = GameCanvas.slotData[cell(d, k) * 2];
                int a = GameCanvas.slotData[cell(d, k) * 2 + 1];
                if (h >= 0 && h < 30) {
                    boolean homeWins = (h % 5) * 3 + h % 15 / 5 >= (a % 5) * 3 + a % 15 / 5;
                    LevelLogic.setCounts(cell(d, k), homeWins ? 90 : 80, homeWins ? 80 : 90);
                }
            }
        }
        for (int end = 30; end <= 120; end += 15) {
            LevelLogic.advanceLevel(end);
            for (int c = 0; c < 2; ++c) {
                boolean[] division = new boolean[6];
                int[] diff = new int[15];
                for (int i = 0; i < 15; ++i) {
                    int t = GameCanvas.baseOrder[c * 15 + i];
                    assertEquals(c, t / 15);
                    int[] r = record(t, end);
                    diff[i] = r[0] - r[1];
                    division[t / 5] |= i < 4;
                    assertTrue(i == 0 || diff[i - 1] >= diff[i]);
                }
                assertTrue(division[c * 3] && division[c * 3 + 1] && division[c * 3 + 2]);
                for (int i = 1; i < 15; ++i) {
                    int equal = 0;
                    for (int j = 0; j < 15; ++j) {
                        equal += diff[j] == diff[i] ? 1 : 0;
                    }
                    if (equal == 2 && diff[i - 1] == diff[i]) {
                        int[] h2h = LevelLogic.countCandidates(GameCanvas.baseOrder[c * 15 + i - 1], 0, end, 5, GameCanvas.baseOrder[c * 15 + i], 0);
                        assertTrue(h2h[0] >= h2h[1]);
                    }
                }
            }
        }
    }

    // The playoffs: eight per conference; each series ends when a team has four wins, its
    // winner alone goes on, the better record is at home in game 1, the champion is stored
    // at 44 and the user's last dialog code follows from the final
    @Test
    public void seriesWins() {
        simulateUntil(GameCanvas.rangeEnd1);
        StageLogic.loadPlayerData(0, -1, false);
        int[][] wins = new int[30][30];
        boolean[][] met = new boolean[4][30];
        simulateUntil(GameCanvas.totalRows);
        int champion = GameCanvas.saveData[44];
        for (int d = GameCanvas.rangeEnd1; d < GameCanvas.totalRows; ++d) {
            int round = d < 178 ? 0 : d < 185 ? 1 : d < 192 ? 2 : 3;
            for (int k = 0; k < GameCanvas.slotRanges[d * 2]; ++k) {
                int[] g = LevelLogic.lookupMove(d, GameCanvas.slotData[cell(d, k) * 2]);
                if (GameCanvas.slotData[cell(d, k) * 2 + 1] == -1 || g == null) {
                    continue;
                }
                met[round][g[0]] = met[round][g[2]] = true;
                ++wins[g[g[1] > g[3] ? 0 : 2]][g[g[1] > g[3] ? 2 : 0]];
                if ((d - 171) % 7 == 0 || d == 192) {
                    assertTrue(record(g[0], 170)[0] >= record(g[2], 170)[0]);
                }
            }
        }
        for (int r = 0; r < 4; ++r) {
            int teams = 0;
            for (int t = 0; t < 30; ++t) {
                if (met[r][t]) {
                    ++teams;
                    assertTrue(r == 0 ? LevelLogic.indexOfValue(t, 0, null) < 8 : met[r - 1][t]);
                    for (int u = 0; u < 30; ++u) {
                        if (met[r][u] && wins[t][u] + wins[u][t] > 0) {
                            assertEquals(4, Math.max(wins[t][u], wins[u][t]));
                            assertTrue(r < 3 || wins[t][u] == 4 == (t == champion));
                        }
                    }
                }
            }
            assertEquals(16 >> r, teams);
        }
        assertEquals(champion == 0 ? 2 : met[3][0] ? 5 : 6, GameCanvas.lastSelection);
    }

    // Simulated games get two different scores in the range of the period length; the user's
    // game, special days and undecided playoff cells are left alone
    @Test
    public void simulatedResults() {
        int day = 0;
        while (LevelLogic.lookupMove(day, 0) == null) {
            ++day;
        }
        for (int option = 0; option < 4; ++option) {
            GameCanvas.selectedOption = option;
            LevelLogic.updateEntries(day + option, 0);
            int[] e = LevelLogic.listEntries(day + option, true);
            for (int i = 0; i < e.length; i += 4) {
                boolean own = e[i] == 0 || e[i + 2] == 0;
                assertEquals(own, e[i + 1] == 0 && e[i + 3] == 0);
                if (!own) {
                    assertTrue(e[i + 1] != e[i + 3]);
                    for (int s = 1; s < 4; s += 2) {
                        assertTrue(e[i + s] >= GameCanvas.selectionPairs[option * 2] && e[i + s] < GameCanvas.selectionPairs[option * 2 + 1]);
                    }
                }
            }
        }
        LevelLogic.updateEntries(GameCanvas.phaseA, -1);
        LevelLogic.updateEntries(GameCanvas.rangeEnd1 + 1, -1);
        assertEquals(0, GameCanvas.saveData[163 + cell(GameCanvas.phaseA, 0) * 2]);
        assertEquals(0, GameCanvas.saveData[163 + cell(GameCanvas.rangeEnd1 + 1, 0) * 2]);
        GameCanvas.selectedOption = 0;
        simulateUntil(GameCanvas.rangeEnd1);
        for (int t = 0; t < 30; ++t) {
            int[] r = record(t, GameCanvas.rangeEnd1);
            assertEquals(82, r[0] + r[1]);
        }
    }
}
