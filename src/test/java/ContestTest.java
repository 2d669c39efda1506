import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The contests of main menu item 76: the shootout, the one-on-one and their ladders
public class ContestTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    // No ladder row won yet, no "new" mark
    @Before
    public void freshLadders() {
        GameCanvas.screenVisible = true;
        GameCanvas.saveData[14] = 0;
        GameCanvas.saveData[15] = 0;
        GameCanvas.saveData[16] = 100;
        GameCanvas.saveData[17] = 100;
        GameCanvas.loadOrSaveRecord(true);
    }

    @After
    public void leave() {
        MatchTest.leaveMatch();
    }

    static void hold(int key, int frames) {
        GameCanvas.canvas.keyPressed(key);
        Game.frames(frames);
        GameCanvas.canvas.keyReleased(key);
    }

    // Contest row (0 shootout, 1 one-on-one), the picker's first player, the ladder's row
    static void toLadder(int contest, int row) {
        Game.toMainMenu();
        MenuTest.choose(76);
        assertEquals(6, GameCanvas.currentScreen);
        if (contest == 1) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(4, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(contest == 0 ? 24 : 26, GameCanvas.currentScreen);
        for (int i = 0; i < row; ++i) {
            Game.press(Game.DOWN);
        }
        assertEquals(row, GameCanvas.menuIndex2);
    }

    // The loading screen's prompt, then the contest's intro text
    static void play() {
        assertEquals(47, GameCanvas.currentScreen);
        Game.frames(40);
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.screenState);
        Game.frames(10);
        Game.press(Game.FIRE);
    }

    // The shootout: after the round card the clock runs; every ball of the rack is shot with the
    // meter until the rack is empty or the time is up
    static void shootBalls(int balls) {
        Unit u = GameCanvas.units[0];
        Game.frames(45);
        assertEquals(1, u.phase);
        assertTrue(GameCanvas.clockRunning);
        for (int b = 0; b < balls && GameCanvas.deadline > 0; ++b) {
            MatchTest.runUntil(300, () -> u.state == 32 && u.phase == 1 && u.hasBall || GameCanvas.deadline <= 0);
            hold('0', 18);
            Game.frames(2);
        }
    }

    // Up to the end text, then 5: the tally goes, the result plays
    static void finishShootout() {
        MatchTest.runUntil(400, () -> GameCanvas.units[0].phase == 104);
        Game.frames(10);
        Game.press(Game.FIRE);
        MatchTest.runUntil(300, () -> GameCanvas.units == null || GameCanvas.screenState == 51);
    }

    // Five balls a spot, the fifth counting two; the rack empties and the shooter walks on;
    // time up: the tally, a loss, the dialog and no go to the main menu
    @Test
    public void shootout() {
        GameCanvas.random.setSeed(1);
        toLadder(0, 0);
        Game.press(Game.FIRE);
        play();
        assertEquals(99, GameCanvas.units[0].phase);
        shootBalls(5);
        MatchTest.runUntil(300, () -> GameCanvas.units[0].state == 32 && GameCanvas.units[0].phase == 1);
        assertEquals(1, Unit.kickSpot);
        assertEquals(5, Unit.scores[14]);
        assertEquals(9, GameCanvas.popups[0].anim);
        assertEquals(GameCanvas.stats[0], Unit.scores[12] + 2 * Unit.scores[13]);
        GameCanvas.deadline = 1600;
        finishShootout();
        assertEquals(40, GameCanvas.currentScreen);
        assertEquals(51, GameCanvas.screenState);
        Game.press(Game.DOWN, Game.FIRE);
        Game.frames(1);
        assertNull(GameCanvas.units);
        assertEquals(12, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.saveData[15]);
    }

    // The tutorial offer answered "play now" is not shown again; the computer's turns play by
    // themselves, the user taps 5 for power and takes off with 0 at the spot; the win returns to
    // the contest select with level 2 unlocked
    @Test
    public void oneOnOne() {
        GameCanvas.random.setSeed(2);
        GameCanvas.saveData[10] = 0;
        toLadder(1, 0);
        Game.press(Game.FIRE);
        assertEquals(9, GameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, GameCanvas.saveData[10]);
        play();
        Unit u = GameCanvas.units[0];
        for (int f = 0; f < 3000 && u.phase != 112; ++f) {
            if (u.phase == 109 && f % 3 == 0) {
                Game.press('5');
            } else if (u.phase == 109 && Unit.kickPower >= 50 && u.posX >= GameCanvas.bonusMin[Unit.kickSpot] - 4 << 8) {
                hold('0', 17);
                MatchTest.runUntil(200, () -> u.phase == 111 && u.stateTicks > 2);
                assertTrue(Unit.takeoffOk);
                assertEquals(Unit.scores[2 + GameCanvas.selectedTeam], Unit.roundScores[2 + 2 * GameCanvas.selectedTeam]);
            } else {
                Game.frames(1);
            }
        }
        assertTrue(Unit.roundScores[0] > Unit.roundScores[1]);
        MatchTest.runUntil(100, () -> u.stateTicks == 90);
        Game.press(Game.FIRE);
        MatchTest.runUntil(100, () -> GameCanvas.units == null);
        Game.frames(1);
        assertEquals(6, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.saveData[14]);
        assertEquals(1, GameCanvas.saveData[16]);
        assertEquals(GameCanvas.saveData[0], GameCanvas.selectedTeam);
    }

    // A won shootout unlocks round 2 with the "new" mark; both are read back from the record;
    // the ladder offers the two rows only, and choosing the new one clears its mark for good
    @Test
    public void unlockIsKept() {
        GameCanvas.random.setSeed(1);
        toLadder(0, 0);
        Game.press(Game.FIRE);
        play();
        shootBalls(25);
        finishShootout();
        Game.frames(1);
        assertEquals(6, GameCanvas.currentScreen);
        GameCanvas.saveData = new byte[2839];
        GameCanvas.loadOrSaveRecord(false);
        toLadder(0, 1);
        assertEquals(2, GameCanvas.itemCount);
        assertEquals(1, GameCanvas.saveData[17]);
        Game.press(Game.DOWN);
        assertEquals(0, GameCanvas.menuIndex2);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(47, GameCanvas.currentScreen);
        GameCanvas.saveData = new byte[2839];
        GameCanvas.loadOrSaveRecord(false);
        assertEquals(100, GameCanvas.saveData[17]);
        assertEquals(1, GameCanvas.saveData[15]);
        Game.frames(40);
    }
}
