import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    // Main menu item 73, the tutorial offer answered "Play now", loading, up to the lineup; the
    // shortest periods
    static void toLineup() {
        GameCanvas.screenVisible = true;
        GameCanvas.saveData[6] = 0;
        GameCanvas.saveData[13] = 0;
        GameCanvas.random.setSeed(Long.getLong("seed", 1));
        Game.toMainMenu();
        Game.press(Game.OK);
        assertEquals(9, GameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.OK);
        assertEquals(47, GameCanvas.currentScreen);
        Game.frames(30);
        Game.press(Game.FIRE);
        assertEquals(39, GameCanvas.currentScreen);
    }

    // The lineup and strategy confirmed, the walk-on, up to the tip-off's catch
    static void kickOff() {
        toLineup();
        Game.press(Game.OK);
        assertEquals(52, GameCanvas.currentScreen);
        Game.press(Game.OK);
        assertEquals(5, GameCanvas.screenState);
        runUntil(600, () -> GameCanvas.clockRunning);
    }

    // A match a test leaves is left as quitting does
    @After
    public void leave() {
        leaveMatch();
    }

    static void leaveMatch() {
        if (GameCanvas.units != null) {
            GameCanvas.resetMatch();
            GameCanvas.leaveMatch();
        }
        GameCanvas.gameMode = 2;
        GameCanvas.screenVisible = true;
    }

    interface Cond {
        boolean ok();
    }

    // Runs frames until the condition holds; the user passes his inbounds in with 5 and takes
    // his free throws with 0
    static void runUntil(int max, Cond c) {
        for (int i = 0; i < max && !c.ok(); ++i) {
            Unit u = GameCanvas.units == null ? null : GameCanvas.units[GameCanvas.selectedActor];
            if (u != null && u.state == 10 && u.stateTicks == 20) {
                Game.press(Game.FIRE);
            } else if (u != null && u.state == 4 && u.hasBall && GameCanvas.meterMode == 0) {
                GameCanvas.canvas.keyPressed('0');
                Game.frames(10);
                GameCanvas.canvas.keyReleased('0');
            } else {
                Game.frames(1);
            }
        }
        assertTrue(c.ok());
    }

    // The same, the user shooting whenever he has the ball
    static void playUntil(int max, Cond c) {
        runUntil(max, () -> {
            if (userHolds()) {
                GameCanvas.canvas.keyPressed('0');
                Game.frames(17);
                GameCanvas.canvas.keyReleased('0');
            }
            return c.ok();
        });
    }

    static Unit user() {
        return GameCanvas.units[GameCanvas.selectedActor];
    }

    // The user's team holds the ball in play and the user's player has it
    static boolean userHolds() {
        return GameCanvas.offenceTeam == 0 && user().hasBall && (user().state == 0 || user().state == 29) && GameCanvas.clockRunning;
    }

    // The unit holding the ball out of bounds for an inbound, -1 for none
    static int inbounder() {
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.units[i].state == 10 && GameCanvas.units[i].hasBall) {
                return i;
            }
        }
        return -1;
    }

    // The user moves, changes the team-mate, passes and shoots; the opponents score;
    // at the end the result message, the stats, the box score, then the main menu
    @Test
    public void quickMatch() {
        kickOff();
        assertEquals(73, GameCanvas.bannerIndex);
        runUntil(3000, MatchTest::userHolds);
        Unit u = user();
        int y = u.posY;
        GameCanvas.canvas.keyPressed(Game.DOWN);
        Game.frames(4);
        GameCanvas.canvas.keyReleased(Game.DOWN);
        assertTrue(u.posY > y);
        int before = u.receiver;
        Game.press('*');
        assertNotEquals(before, u.receiver);
        Game.press(Game.FIRE);
        runUntil(60, () -> !u.hasBall);
        runUntil(3000, MatchTest::userHolds);
        Unit s = user();
        s.posX = s.attackX() + (s.atRight ? -20000 : 20000);
        s.posY = 37888;
        int tried = GameCanvas.stats[8];
        GameCanvas.canvas.keyPressed('0');
        boolean meter = false;
        for (int i = 0; i < 17; ++i) {
            Game.frames(1);
            meter |= GameCanvas.meterMode != 0;
        }
        assertTrue(meter);
        GameCanvas.canvas.keyReleased('0');
        runUntil(40, () -> GameCanvas.stats[8] == tried + 1);
        playUntil(9000, () -> {
            GameCanvas.quarter = 0;
            return GameCanvas.stats[31] > 0;
        });
        GameCanvas.delayCounter = 3;
        GameCanvas.quarter = 3;
        GameCanvas.deadline = 1600;
        playUntil(9000, () -> GameCanvas.showingResult);
        assertTrue(GameCanvas.resultMessage >= 264 && GameCanvas.resultMessage <= 274);
        Game.press(Game.OK);
        assertEquals(37, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.resultType);
        Game.press(Game.OK);
        runUntil(100, () -> GameCanvas.resultType == 2);
        int points = GameCanvas.getStatA(0, GameCanvas.reward, true);
        Game.press(Game.OK);
        assertEquals(33, GameCanvas.currentScreen);
        assertNull(GameCanvas.units);
        assertEquals(points, GameCanvas.getStatA(0, GameCanvas.currentMatch, true));
        Game.press(Game.OK);
        assertEquals(12, GameCanvas.currentScreen);
    }

    // The clock runs while the ball is live and stands still in the pause menu; a period ends
    // at 0:00, the sides change at half time, the fourth period ends the match unless the score is
    // tied, which gives overtime
    @Test
    public void clockAndPeriods() {
        kickOff();
        long clock = GameCanvas.deadline;
        Game.frames(10);
        assertTrue(GameCanvas.deadline < clock);
        Game.press(Game.OK);
        assertEquals(46, GameCanvas.currentScreen);
        clock = GameCanvas.deadline;
        Game.frames(30);
        Game.press(Game.BACK);
        assertEquals(5, GameCanvas.screenState);
        assertTrue(clock - GameCanvas.deadline < 300);
        boolean right = GameCanvas.units[0].atRight;
        for (int q = 1; q <= 2; ++q) {
            GameCanvas.deadline = 800;
            final int next = q;
            runUntil(3000, () -> GameCanvas.quarter == next && GameCanvas.clockRunning);
            assertEquals(GameCanvas.periodLengths[0], GameCanvas.deadline, 3000);
        }
        assertEquals(!right, GameCanvas.units[0].atRight);
        GameCanvas.quarter = 3;
        GameCanvas.delayCounter = 3;
        GameCanvas.stats[0] = GameCanvas.stats[31];
        GameCanvas.deadline = 800;
        runUntil(3000, () -> GameCanvas.quarter == 4 && GameCanvas.clockRunning);
        assertEquals(GameCanvas.periodLengths[4], GameCanvas.deadline, 3000);
        GameCanvas.stats[0] += 2;
        GameCanvas.deadline = 800;
        runUntil(3000, () -> GameCanvas.showingResult);
        assertEquals(4, GameCanvas.quarter);
    }

    // Violations: the shot clock on the CPU and then the five seconds of the user's inbound each
    // give the ball to the other team, who inbounds it
    @Test
    public void violations() {
        kickOff();
        runUntil(6000, () -> {
            if (GameCanvas.activeScene.isCharging() && GameCanvas.activeScene.owner >= 5 && GameCanvas.shotClock > 1) {
                GameCanvas.shotClock = 1;
            }
            return GameCanvas.replayAnim == 2 && GameCanvas.focusActor >= 5;
        });
        runUntil(400, () -> inbounder() >= 0);
        assertTrue(inbounder() < 5);
        for (int i = 0; i < 400 && GameCanvas.replayAnim != 8; ++i) {
            Game.frames(1);
        }
        assertEquals(8, GameCanvas.replayAnim);
        assertEquals(0, GameCanvas.focusActor / 5);
        runUntil(400, () -> inbounder() >= 5);
    }

    // Scoring: a made shot counts its points for the shooter and his team (two, three beyond the
    // line, one a free throw), the assist goes to the passer, and the other team inbounds
    @Test
    public void scoring() {
        kickOff();
        runUntil(3000, MatchTest::userHolds);
        Unit u = user();
        Unit mate = GameCanvas.units[(u.index + 1) % 5];
        GameCanvas.lastSlot = mate.index;
        GameCanvas.passFrame = GameCanvas.frameCount;
        u.posX = u.attackX() + (u.atRight ? -40000 : 40000);
        u.posY = 37888;
        int points = GameCanvas.stats[0];
        int threes = GameCanvas.stats[11];
        int assists = GameCanvas.getStatA(16, mate.slotIndex, true);
        GameCanvas.activeScene.kickMode = 3;
        GameCanvas.shotResult = 1;
        GameCanvas.activeScene.assign(u.index, true);
        u.hasBall = false;
        runUntil(60, () -> GameCanvas.stats[0] == points + 3);
        assertEquals(threes + 1, GameCanvas.stats[11]);
        assertEquals(assists + 1, GameCanvas.getStatA(16, mate.slotIndex, true));
        runUntil(400, () -> GameCanvas.offenceTeam == 1 && GameCanvas.restartKind == 0);
        Unit in = GameCanvas.units[GameCanvas.eventActor];
        assertTrue(in.index >= 5 && Math.abs(in.targetX - u.attackX()) < 8000);
        // A shooting foul on the user's player: two free throws on the meter, a point each
        runUntil(3000, MatchTest::userHolds);
        GameCanvas.currentIndex = user().index;
        GameCanvas.activeScene.kickMode = 2;
        GameCanvas.whistle(5, 4);
        int tries = GameCanvas.stats[12];
        int made = GameCanvas.stats[13];
        int before = GameCanvas.stats[0];
        for (int t = 1; t <= 2; ++t) {
            runUntil(300, () -> user().state == 4 && user().hasBall && GameCanvas.meterMode == 0);
            GameCanvas.canvas.keyPressed('0');
            Game.frames(10);
            GameCanvas.canvas.keyReleased('0');
            final int want = tries + t;
            runUntil(40, () -> GameCanvas.stats[12] == want && GameCanvas.activeScene.flightTicks == 0);
        }
        assertEquals(GameCanvas.stats[13] - made, GameCanvas.stats[0] - before);
    }

    // The result message follows the margin: more than 15 up 264/265, a win 266-268, a loss
    // 270-272, more than 15 down 273/274
    @Test
    public void resultMessage() {
        kickOff();
        int[][] cases = { { 40, 20, 264, 265 }, { 22, 20, 266, 268 }, { 20, 22, 270, 272 }, { 20, 40, 273, 274 } };
        for (int[] c : cases) {
            GameCanvas.stats[0] = (short) c[0];
            GameCanvas.stats[31] = (short) c[1];
            GameCanvas.quarter = 3;
            GameCanvas.endPeriod();
            runUntil(100, () -> GameCanvas.showingResult);
            assertTrue(GameCanvas.resultMessage >= c[2] && GameCanvas.resultMessage <= c[3]);
            assertTrue(GameCanvas.matchOver);
            GameCanvas.showingResult = false;
            GameCanvas.matchOver = false;
            GameCanvas.periodBreak = -1;
        }
        assertFalse(GameCanvas.showingResult);
    }
}
