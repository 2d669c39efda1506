import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The season jobs, driven through the season screens with keys
public class SeasonTest {
    static final int STAR = 42, THREE = 51;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void noSeason() {
        GameCanvas.screenVisible = true;
        GameCanvas.random = new java.util.Random(7);
        GameCanvas.saveData[8] = 0;
        LevelLogic.resetState(true);
        GameCanvas.loadOrSaveRecord(true);
        Game.toMainMenu();
    }

    // Main menu item 75
    static void openSeason() {
        for (int i = 0; i < 8 && GameCanvas.selectedItem != 75; ++i) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.OK);
    }

    static void newSeason(int team) {
        openSeason();
        assertEquals(13, GameCanvas.currentScreen);
        for (int i = 0; i < team; ++i) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.OK);
        assertEquals(14, GameCanvas.currentScreen);
    }

    // One step of the season: simulate a previewed game, decline a contest, go on everywhere else
    static void step() {
        int s = GameCanvas.currentScreen;
        if (s == 14) {
            Game.press(Game.OK);
        }
        if (s == 14 || s == 16) {
            Game.press(STAR);
        }
        if (s == 22 || s == 40 && GameCanvas.viewMode == 7) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.OK);
    }

    static void stepTo(int screen) {
        for (int i = 0; i < 2000 && GameCanvas.currentScreen != screen; ++i) {
            step();
        }
        assertEquals(screen, GameCanvas.currentScreen);
    }

    // The regular season up to the day before `end`, the user's team winning its games
    static void winUntil(int end) {
        int sp = GameCanvas.saveData[40];
        for (int d = GameCanvas.rangeStart; d < end; ++d) {
            LevelLogic.updateEntries(d, sp);
            int slot = LevelLogic.findSlot(d, sp);
            if (slot >= 0 && LevelLogic.colorIndex(d) == 0) {
                boolean home = GameCanvas.slotData[slot * 2] == sp;
                LevelLogic.setCounts(slot, home ? 110 : 80, home ? 80 : 110);
            }
            LevelLogic.advanceLevel(d + 1);
        }
        GameCanvas.loadOrSaveRecord(true);
    }

    // What the end of a season match stores (MenuScreens, win/lose branch, gameMode 4), with the
    // user's score first; then the box score opens with the menu tables released
    static void matchEnd(int own, int other) {
        int sp = GameCanvas.selectedPlayer;
        int day = GameCanvas.currentPhase;
        GameCanvas.stats = new short[62];
        GameCanvas.stats[0] = (short) own;
        GameCanvas.stats[31] = (short) other;
        GameCanvas.statGrid = new short[930];
        GameCanvas.reward = GameCanvas.computeReward(sp, false, true);
        int slot = LevelLogic.findSlot(day, sp);
        boolean home = GameCanvas.playerTeam == sp;
        LevelLogic.setCounts(slot, home ? own : other, home ? other : own);
        StageLogic.loadPlayerData(sp, -1, false);
        LevelLogic.updateEntries(day, sp);
        LevelLogic.advanceLevel(day + 1);
        GameCanvas.loadOrSaveRecord(true);
        GameCanvas.scriptData = null;
        GameCanvas.currentMatch = 0;
        GameCanvas.changeScreen(33, 0);
        Game.frames(1);
    }

    // The user's own score in a decided game of a day
    static int ownScore(int day) {
        int[] m = LevelLogic.lookupMove(day, GameCanvas.saveData[40]);
        return m[4] == 1 ? m[1] : m[3];
    }

    // Reads the record again and the schedule with it, as a new start does
    static void restart() {
        GameCanvas.saveData = new byte[2839];
        GameCanvas.loadOrSaveRecord(false);
        GameCanvas.slotData = null;
        GameCanvas.loadSeasonData();
        Game.toMainMenu();
    }

    // No season team: item 75 opens the team choice; team, difficulty and length are kept,
    // the season starts on day 0 and is saved; back leaves without a season
    @Test
    public void newSeason() {
        openSeason();
        assertEquals(13, GameCanvas.currentScreen);
        Game.press(Game.BACK);
        assertEquals(12, GameCanvas.currentScreen);
        assertEquals(30, GameCanvas.saveData[40]);
        openSeason();
        Game.press(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.LEFT, Game.OK);
        assertEquals(14, GameCanvas.currentScreen);
        restart();
        assertArrayEquals(new byte[] { 3, 1, 3 }, new byte[] { GameCanvas.saveData[40], GameCanvas.saveData[41], GameCanvas.saveData[42] });
        assertEquals(0, GameCanvas.rangeStart);
    }

    // A saved season opens at once on its home screen, on the saved day, after a restart
    @Test
    public void continueSeason() {
        newSeason(5);
        GameCanvas.changeScreen(14, 0);
        winUntil(9);
        restart();
        openSeason();
        assertEquals(14, GameCanvas.currentScreen);
        assertEquals(5, GameCanvas.selectedPlayer);
        assertEquals(9, GameCanvas.rangeStart);
        assertTrue(LevelLogic.listEntries(8, false)[1] > 0);
    }

    // Today's game: preview, play sets up the match and saves the season settings; the match
    // is played to its end, its score is stored the right way round, 33 -> 25 -> the next day,
    // and a restart keeps it
    @Test
    public void playDayAndResult() {
        newSeason(4);
        stepTo(22);
        int day = GameCanvas.rangeStart;
        int[] g = LevelLogic.lookupMove(day, 4);
        Game.press(Game.OK);
        assertEquals(9, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.selectedPlayer);
        assertEquals(g[4] == 1 ? g[2] : g[0], GameCanvas.targetY);
        assertEquals(g[0], GameCanvas.playerTeam);
        assertEquals(g[4] == 1, GameCanvas.facingRight);
        Game.press(Game.DOWN, Game.OK);
        Game.frames(30);
        Game.press(Game.FIRE, Game.OK, Game.OK);
        assertEquals(5, GameCanvas.screenState);
        GameCanvas.quarter = 3;
        GameCanvas.delayCounter = 3;
        GameCanvas.stats[0] = 97;
        GameCanvas.stats[31] = 90;
        GameCanvas.deadline = 800;
        MatchTest.runUntil(3000, () -> GameCanvas.showingResult);
        int own = GameCanvas.stats[0];
        Game.press(Game.OK, Game.OK);
        MatchTest.runUntil(200, () -> GameCanvas.resultType == 2);
        Game.press(Game.OK);
        assertEquals(33, GameCanvas.currentScreen);
        assertNotNull(GameCanvas.scriptData);
        Game.press(Game.OK);
        assertEquals(25, GameCanvas.currentScreen);
        assertEquals(22, GameCanvas.screenState);
        Game.press(Game.OK);
        assertEquals(day + 1, GameCanvas.currentPhase);
        int next = GameCanvas.rangeStart;
        restart();
        assertEquals(next, GameCanvas.rangeStart);
        assertEquals(own, ownScore(day));
        assertEquals(1, LevelLogic.lookupMove(day, 4)[5]);
    }

    // Simulate from the preview: the day's games all get results, the day goes on and is
    // saved; a following day without the user's game is simulated on the way
    @Test
    public void simulate() {
        newSeason(0);
        stepTo(22);
        int day = GameCanvas.rangeStart;
        Game.press(Game.DOWN, Game.OK);
        assertEquals(25, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.viewMode);
        int[] e = LevelLogic.listEntries(day, false);
        for (int i = 0; i < e.length; i += 4) {
            assertTrue(e[i + 1] != e[i + 3] && e[i + 1] > 0);
        }
        restart();
        assertEquals(day + 1, GameCanvas.rangeStart);
        int free = day + 1;
        while (LevelLogic.lookupMove(free, 0) != null) {
            ++free;
        }
        winUntil(free);
        GameCanvas.changeScreen(14, 0);
        step();
        step();
        assertEquals(25, GameCanvas.currentScreen);
        assertEquals(free, GameCanvas.currentPhase);
        assertTrue(LevelLogic.listEntries(free, false)[1] > 0);
    }

    // The calendar opens on today, moves by day and month, * comes back; a past day with the
    // user's game shows its result (23); the schedule list (14 row 3) shows a day's games (25)
    @Test
    public void calendar() {
        int team = GameCanvas.slotData[0];
        newSeason(team);
        winUntil(3);
        Game.press(Game.OK);
        assertEquals(16, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.menuIndex2);
        Game.press(THREE);
        assertEquals(4, GameCanvas.menuIndex2);
        assertEquals(10, LevelLogic.advancePointer(GameCanvas.menuIndex2, 0));
        Game.press(STAR, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals(0, GameCanvas.menuIndex2);
        Game.press(Game.OK);
        assertEquals(23, GameCanvas.currentScreen);
        Game.press(Game.BACK);
        assertEquals(16, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.menuIndex2);
        Game.press(Game.BACK, Game.DOWN, Game.OK);
        assertEquals(1, GameCanvas.listMode);
        Game.press(Game.OK);
        assertEquals(25, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.viewMode);
        Game.press(Game.BACK);
        assertEquals(16, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.listMode);
    }

    // Conference standings (14 row 1) and division standings (14 row 4), from day 1
    @Test
    public void standings() {
        newSeason(2);
        Game.press(Game.RIGHT, Game.OK);
        assertEquals(14, GameCanvas.currentScreen);
        winUntil(20);
        Game.press(Game.OK);
        assertEquals(18, GameCanvas.currentScreen);
        int[] first = LevelLogic.countCandidates(GameCanvas.baseOrder[0], 0, 20, 0, 0, 0);
        int[] last = LevelLogic.countCandidates(GameCanvas.baseOrder[14], 0, 20, 0, 0, 0);
        assertTrue(first[0] - first[1] > last[0] - last[1]);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.menuIndex2);
        Game.press(Game.BACK, Game.DOWN, Game.RIGHT, Game.OK);
        assertEquals(19, GameCanvas.currentScreen);
        Game.press(Game.LEFT);
        assertEquals(5, GameCanvas.menuIndex2);
        Game.press(Game.BACK);
        assertEquals(14, GameCanvas.currentScreen);
    }

    // The awards (14 row 2) open from day 5 on the winner stored at 144; left/right shows
    // the other conference's
    @Test
    public void awards() {
        newSeason(7);
        winUntil(4);
        Game.press(Game.RIGHT, Game.RIGHT, Game.OK);
        assertEquals(14, GameCanvas.currentScreen);
        winUntil(12);
        Game.press(Game.OK);
        assertEquals(20, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.eventState);
        int first = GameCanvas.readShortBE(GameCanvas.saveData, 144);
        int second = GameCanvas.readShortBE(GameCanvas.saveData, 146);
        assertEquals(first, GameCanvas.sumSegmentsBefore(GameCanvas.mapIndex) + GameCanvas.menuIndex2);
        assertTrue(first / 15 < 15 && second / 15 >= 15);
        Game.press(Game.RIGHT);
        assertEquals(second, GameCanvas.sumSegmentsBefore(GameCanvas.mapIndex) + GameCanvas.menuIndex2);
        Game.press(Game.BACK);
        assertEquals(14, GameCanvas.currentScreen);
    }

    // Rosters (14 row 5) open on the user's team, scroll, change team; confirm opens the
    // player card of the chosen player, back returns to the roster
    @Test
    public void rosters() {
        newSeason(9);
        Game.press(Game.DOWN, Game.RIGHT, Game.RIGHT, Game.OK);
        assertEquals(21, GameCanvas.currentScreen);
        assertEquals(9, GameCanvas.mapIndex);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(6, GameCanvas.menuIndex2 + GameCanvas.rosterOffset);
        Game.press(Game.OK);
        assertEquals(20, GameCanvas.currentScreen);
        assertEquals(6, GameCanvas.menuIndex2);
        assertEquals(GameCanvas.decodeUtf8(GameCanvas.textTable[182]) + " " + GameCanvas.mapData[(9 * 15 + 6) * 12 + 4], GameCanvas.describeEntry(9 * 15 + 6, 4));
        Game.press(Game.BACK, Game.RIGHT);
        assertEquals(21, GameCanvas.currentScreen);
        assertEquals(10, GameCanvas.mapIndex);
        Game.press(Game.BACK);
        assertEquals(14, GameCanvas.currentScreen);
    }

    // The last regular day leads to the final standings, the season awards and the dialog
    // that says whether the user's team (top 8 of its conference) made the playoffs
    @Test
    public void endOfRegularSeason() {
        newSeason(11);
        winUntil(GameCanvas.rangeEnd1 - 1);
        stepTo(18);
        assertEquals(GameCanvas.rangeEnd1, GameCanvas.rangeStart);
        Game.press(Game.OK);
        assertEquals(20, GameCanvas.currentScreen);
        assertEquals(2, GameCanvas.eventState);
        Game.press(Game.BACK, Game.OK);
        assertEquals(15, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.lastSelection);
        assertTrue(LevelLogic.indexOfValue(11, 0, null) < 8);
        Game.press(Game.OK);
        assertEquals(14, GameCanvas.currentScreen);
    }

    // The playoffs with the user winning every game: bracket and series screens, a won
    // series (dialog 1) each round, the title (dialog 2), and the season wiped
    @Test
    public void playoffs() {
        newSeason(20);
        winUntil(GameCanvas.rangeEnd1);
        GameCanvas.changeScreen(14, 0);
        Game.press(Game.DOWN, Game.RIGHT, Game.OK);
        assertEquals(27, GameCanvas.currentScreen);
        Game.press(Game.OK);
        assertEquals(28, GameCanvas.currentScreen);
        Game.press(Game.BACK, Game.BACK);
        int series = 0;
        for (int i = 0; i < 500 && GameCanvas.currentScreen != 12; ++i) {
            if (GameCanvas.currentScreen == 22) {
                Game.press(Game.OK);
                matchEnd(100, 90);
            } else if (GameCanvas.currentScreen == 15) {
                assertEquals(++series == 4 ? 2 : 1, GameCanvas.lastSelection);
                Game.press(Game.OK);
            } else {
                step();
            }
        }
        assertEquals(4, series);
        assertEquals(30, GameCanvas.saveData[40]);
        assertEquals(-1, GameCanvas.saveData[44]);
    }

    // The contest days (offered, the picker with the user's team, declined; played and back
    // through advanceStage), the special game 31 v 30, and the special teams unlocked
    @Test
    public void specialDays() {
        GameCanvas.saveData[18] = 0;
        newSeason(13);
        winUntil(GameCanvas.phaseA);
        stepTo(40);
        Game.press(Game.OK);
        assertEquals(7, GameCanvas.viewMode);
        Game.press(Game.OK);
        assertEquals(4, GameCanvas.currentScreen);
        assertEquals(8, GameCanvas.gameMode);
        assertEquals(13, GameCanvas.mapIndex);
        assertTrue(GameCanvas.levelComplete);
        Game.press(Game.BACK);
        assertEquals(16, GameCanvas.currentScreen);
        assertFalse(GameCanvas.levelComplete);
        stepTo(15);
        assertEquals(7, GameCanvas.lastSelection);
        Game.press(Game.OK);
        assertEquals(GameCanvas.phaseB, GameCanvas.currentPhase);
        Game.press(Game.OK);
        assertEquals(16, GameCanvas.gameMode);
        GameCanvas.screenState = 10;
        StageLogic.advanceStage();
        assertEquals(37, GameCanvas.bestPick);
        GameCanvas.returnToSeason();
        assertEquals(15, GameCanvas.currentScreen);
        Game.press(Game.OK);
        assertFalse(GameCanvas.levelComplete);
        assertEquals(22, GameCanvas.currentScreen);
        int[] g = LevelLogic.lookupMove(GameCanvas.phaseC, 13);
        assertArrayEquals(new int[] { 31, 30 }, new int[] { g[0], g[2] });
        stepTo(15);
        assertEquals(8, GameCanvas.lastSelection);
        assertEquals(1, GameCanvas.saveData[18]);
        Game.press(Game.OK);
        assertEquals(25, GameCanvas.currentScreen);
        assertEquals(GameCanvas.phaseC + 1, GameCanvas.currentPhase);
    }
}
