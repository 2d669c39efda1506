import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @After
    public void leave() {
        MatchTest.leaveMatch();
    }

    // Pauses the match and confirms pause menu item
    static void pauseItem(int item) {
        Game.press(Game.OK);
        choose(item);
    }

    static void choose(int item) {
        assertEquals(46, GameCanvas.currentScreen);
        for (int i = 0; i < 9 && GameCanvas.selectedItem != item; ++i) {
            Game.press(Game.DOWN);
        }
        assertEquals(item, GameCanvas.selectedItem);
        Game.press(Game.FIRE);
    }

    // Before kick-off 5 picks a player (here an injured starter) and a second 5 swaps him
    // with a bench player, and each row then shows its own player's state; left/right changes the
    // tactic, OK goes to the strategy, whose groups are exclusive, and its confirm kicks off with
    // the options chosen
    @Test
    public void lineupAndStrategy() {
        MatchTest.toLineup();
        GameCanvas.npcs[GameCanvas.rosterOrder[0]].injured = true;
        GameCanvas.slotStatus[0] = 3;
        Game.press(Game.DOWN, Game.FIRE);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(5, GameCanvas.rosterOrder[0]);
        assertEquals(5, GameCanvas.units[0].slotIndex);
        assertEquals(0, GameCanvas.slotStatus[0]);
        assertEquals(3, GameCanvas.slotStatus[5]);
        GameCanvas.npcs[GameCanvas.rosterOrder[5]].injured = false;
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.tactic);
        Game.press(Game.OK);
        assertEquals(52, GameCanvas.currentScreen);
        int bits = GameCanvas.optionBits;
        Game.press(Game.DOWN, Game.RIGHT);
        assertEquals(bits & ~7 | 2, GameCanvas.optionBits);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT);
        assertEquals(bits & ~7 & ~480 | 2 | 64, GameCanvas.optionBits);
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.screenState);
        assertEquals(GameCanvas.optionBits, GameCanvas.flagsA);
    }

    // The OK soft key pauses; Resume or back goes on with the match
    @Test
    public void pauseAndResume() {
        MatchTest.kickOff();
        pauseItem(104);
        assertEquals(5, GameCanvas.screenState);
        Game.press(Game.OK);
        assertEquals(46, GameCanvas.currentScreen);
        Game.press(Game.BACK);
        assertEquals(5, GameCanvas.screenState);
    }

    // A swap from the pause menu's lineup is logged, takes place at the next stoppage and
    // the ticker shows it
    @Test
    public void substitution() {
        MatchTest.kickOff();
        pauseItem(356);
        assertEquals(39, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(1, GameCanvas.slotStatus[0]);
        assertEquals(2, GameCanvas.slotStatus[5]);
        Game.press(Game.OK);
        assertEquals(46, GameCanvas.currentScreen);
        Game.press(Game.BACK);
        assertEquals(0, GameCanvas.units[0].slotIndex);
        MatchTest.runUntil(3000, () -> GameCanvas.restartKind >= 0);
        assertEquals(5, GameCanvas.units[0].slotIndex);
        assertEquals(0, GameCanvas.slotStatus[0]);
        int line = GameCanvas.activeTicker();
        assertEquals(3, GameCanvas.tickers[line * 5]);
        MatchTest.runUntil(60, () -> GameCanvas.activeTicker() < 0);
    }

    // The strategy from the pause menu returns to it; in a season the options are saved and
    // the next match starts with them
    @Test
    public void strategyKept() {
        MatchTest.kickOff();
        GameCanvas.gameMode = 4;
        pauseItem(106);
        assertEquals(52, GameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.FIRE);
        assertEquals(46, GameCanvas.currentScreen);
        int bits = GameCanvas.optionBits;
        assertEquals(bits, GameCanvas.readShortBE(GameCanvas.saveData, 45));
        Game.press(Game.BACK);
        assertEquals(bits, GameCanvas.flagsA);
        GameCanvas.resetMatch();
        GameCanvas.leaveMatch();
        GameCanvas.changeScreen(47, 0);
        Game.frames(30);
        Game.press(Game.FIRE);
        assertEquals(bits, GameCanvas.flagsA);
        assertEquals(bits, GameCanvas.optionBits);
    }

    // The stats from the pause menu; back returns to it
    @Test
    public void statsFromPause() {
        MatchTest.kickOff();
        pauseItem(364);
        assertEquals(37, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.resultType);
        Game.press(Game.BACK);
        assertEquals(46, GameCanvas.currentScreen);
    }

    // The settings and the help pages from the pause menu; back returns to it
    @Test
    public void settingsAndHelp() {
        MatchTest.kickOff();
        pauseItem(77);
        assertEquals(42, GameCanvas.currentScreen);
        byte sound = GameCanvas.saveData[2];
        Game.press(Game.RIGHT);
        assertEquals(sound == 1 ? 0 : 1, GameCanvas.saveData[2]);
        Game.press(Game.RIGHT, Game.BACK);
        assertEquals(46, GameCanvas.currentScreen);
        Game.press(Game.UP, Game.FIRE);
        assertEquals(45, GameCanvas.currentScreen);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.menuIndex2);
        Game.press(Game.BACK);
        assertEquals(46, GameCanvas.currentScreen);
    }

    // Quit and exit ask first; no returns to the pause menu; quitting unloads the match
    // and goes to the main menu, exiting ends the program
    @Test
    public void quitAndExit() {
        MatchTest.kickOff();
        pauseItem(105);
        assertEquals(40, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        choose(86);
        assertEquals(32, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        choose(105);
        Game.press(Game.UP, Game.FIRE);
        assertNull(GameCanvas.units);
        assertEquals(12, GameCanvas.currentScreen);
        MatchTest.kickOff();
        pauseItem(86);
        Game.press(Game.UP, Game.FIRE);
        assertFalse(GameCanvas.screenVisible);
    }

    // The sixth foul sends a player off; the user's lineup opens and stays until he is
    // benched, a CPU player is replaced by a substitute
    @Test
    public void foulOut() {
        MatchTest.kickOff();
        GameCanvas.statGrid[1 * 31 + 19] = 5;
        GameCanvas.whistle(1, 6);
        MatchTest.runUntil(200, () -> GameCanvas.currentScreen == 39);
        assertTrue(GameCanvas.mustSubstitute);
        assertEquals(4, GameCanvas.slotStatus[1]);
        Game.press(Game.OK);
        assertEquals(39, GameCanvas.currentScreen);
        // The bench player first, then the player who leaves
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);
        Game.press(Game.OK);
        assertEquals(5, GameCanvas.screenState);
        MatchTest.runUntil(200, () -> GameCanvas.units[1].slotIndex == 5);
        GameCanvas.statGrid[(15 + 2) * 31 + 19] = 5;
        MatchTest.runUntil(3000, () -> GameCanvas.clockRunning);
        GameCanvas.whistle(7, 5);
        MatchTest.runUntil(400, () -> GameCanvas.units[7].slotIndex != 2);
        assertTrue(GameCanvas.npcs[17].injured);
    }

    // A sixth foul after two court players traded places in the pause menu's lineup: the player sent off
    // is marked in the row he moved to
    @Test
    public void foulOutAfterCourtSwap() {
        MatchTest.kickOff();
        pauseItem(356);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, GameCanvas.rosterOrder[0]);
        Game.press(Game.OK);
        Game.press(Game.BACK);
        GameCanvas.statGrid[1 * 31 + 19] = 5;
        GameCanvas.whistle(1, 6);
        MatchTest.runUntil(200, () -> GameCanvas.currentScreen == 39);
        assertEquals(4, GameCanvas.slotStatus[0]);
        assertEquals(0, GameCanvas.slotStatus[1]);
    }

    // A replay after a basket plays the recorded frames, then play goes on with the other
    // team's inbound; one asked for in the pause menu returns to it
    @Test
    public void replays() {
        MatchTest.kickOff();
        MatchTest.runUntil(3000, () -> MatchTest.userHolds() && GameCanvas.clockA >= 20);
        for (int i = 0; i < 20 && GameCanvas.screenState != 48; ++i) {
            MatchTest.runUntil(3000, () -> MatchTest.userHolds() && GameCanvas.clockA >= 20);
            Unit u = MatchTest.user();
            u.driveShot = true;
            GameCanvas.shotResult = 1;
            GameCanvas.activeScene.assign(u.index, true);
            u.hasBall = false;
            MatchTest.runUntil(200, () -> GameCanvas.screenState == 48 || GameCanvas.restartKind == 0);
        }
        assertTrue(GameCanvas.demoMode);
        MatchTest.runUntil(100, () -> GameCanvas.screenState == 5);
        assertFalse(GameCanvas.demoMode);
        MatchTest.runUntil(100, () -> GameCanvas.offenceTeam == 1 && GameCanvas.restartKind == 0);
        MatchTest.runUntil(3000, () -> GameCanvas.clockA > 0 && GameCanvas.clockRunning);
        pauseItem(67);
        assertEquals(48, GameCanvas.screenState);
        assertTrue(GameCanvas.flagB);
        MatchTest.runUntil(100, () -> GameCanvas.currentScreen == 46 && GameCanvas.screenState != 48);
        assertFalse(GameCanvas.demoMode);
    }
}
