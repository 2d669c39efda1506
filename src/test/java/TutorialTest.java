import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The tutorials: from the help menu and offered before a mode's first match
public class TutorialTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @After
    public void leave() {
        MatchTest.leaveMatch();
    }

    // Help, its second row, the tutorial choice's row; loading and its prompt
    static void openTutorial(int row) {
        GameCanvas.screenVisible = true;
        Game.toMainMenu();
        MenuTest.choose(78);
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(30, GameCanvas.currentScreen);
        if (row == 1) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.frames(40);
        Game.press(Game.FIRE);
        assertEquals(5, GameCanvas.screenState);
    }

    static void hold(int key, int frames) {
        GameCanvas.canvas.keyPressed(key);
        Game.frames(frames);
        GameCanvas.canvas.keyReleased(key);
        Game.frames(1);
    }

    // The one-on-one tutorial: tap 5 on the run up to the spot (step 13), there hold 0 (step 14)
    static void dunkTutorial() {
        Unit u = GameCanvas.units[0];
        MatchTest.runUntil(100, () -> u.phase == 109);
        while (GameCanvas.difficulty == 13) {
            Game.press('5');
        }
        assertEquals(14, GameCanvas.difficulty);
        assertTrue(u.redraw);
        hold('0', 17);
        MatchTest.runUntil(200, () -> GameCanvas.difficulty == 12);
        assertEquals(44, GameCanvas.currentScreen);
        Game.frames(10);
        Game.press(Game.FIRE);
    }

    // The team-play tutorial through its steps 1-12, each waiting for its key; back leaves a
    // second run early; the one-on-one tutorial; each goes back to the tutorial choice
    @Test
    public void helpTutorials() {
        GameCanvas.random.setSeed(3);
        openTutorial(0);
        assertEquals(32, GameCanvas.gameMode);
        Unit u0 = GameCanvas.units[0];
        int[] seen = new int[15];
        for (int f = 0; f < 3000 && GameCanvas.units != null; ++f) {
            int d = GameCanvas.difficulty;
            seen[d] = 1;
            boolean wait = !GameCanvas.dirtyFlag && GameCanvas.screenState == 5;
            if (wait && (d == 1 || d == 3 || d == 6)) {
                Game.press(Game.FIRE);
            } else if (wait && d == 2) {
                hold(Game.RIGHT, 30);
            } else if (wait && (d == 4 || d == 7) && u0.hasBall && (u0.state == 0 || u0.state == 29)) {
                hold('0', d == 4 ? 26 : 18);
            } else if (wait && d == 5) {
                hold(GameCanvas.units[5].posX < u0.posX ? Game.LEFT : Game.RIGHT, 2);
            } else if (wait && d == 9) {
                Game.press('0');
            } else if (wait && d == 10) {
                Game.press('*', Game.FIRE);
            } else if (wait && d == 11 && Unit.receiveCount == 5 && u0.frame == 5) {
                Game.press(Game.FIRE);
            } else if (d == 12 && GameCanvas.eventCounter > 10) {
                Game.press(Game.FIRE);
            } else {
                Game.frames(1);
            }
        }
        assertEquals(30, GameCanvas.currentScreen);
        for (int d : new int[] { 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12 }) {
            assertEquals(1, seen[d]);
        }
        Game.press(Game.FIRE);
        Game.frames(40);
        Game.press(Game.FIRE);
        Game.press(Game.BACK);
        Game.frames(1);
        assertNull(GameCanvas.units);
        assertEquals(30, GameCanvas.currentScreen);
        openTutorial(1);
        assertEquals(16, GameCanvas.gameMode);
        dunkTutorial();
        Game.frames(1);
        assertNull(GameCanvas.units);
        assertEquals(30, GameCanvas.currentScreen);
    }

    // Before the first quick match, 9's tutorial runs with the match's teams and back goes
    // on to the match's lineup; the flag is saved; before the first one-on-one, the tutorial and
    // then the contest itself
    @Test
    public void beforeFirstMatch() {
        GameCanvas.random.setSeed(4);
        GameCanvas.saveData[6] = 0;
        GameCanvas.saveData[10] = 0;
        GameCanvas.saveData[13] = 0;
        Game.toMainMenu();
        Game.press(Game.OK);
        assertEquals(9, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(1, GameCanvas.saveData[6]);
        assertEquals(32, GameCanvas.gameMode);
        int a = GameCanvas.selectedPlayer, b = GameCanvas.targetY;
        Game.frames(40);
        Game.press(Game.FIRE);
        Game.frames(20);
        Game.press(Game.BACK);
        Game.frames(2);
        assertEquals(39, GameCanvas.currentScreen);
        assertEquals(2, GameCanvas.gameMode);
        assertEquals(a, GameCanvas.selectedPlayer);
        assertEquals(b, GameCanvas.targetY);
        MatchTest.leaveMatch();
        MatchTest.kickOff();
        MatchTest.leaveMatch();
        ContestTest.toLadder(1, 0);
        Game.press(Game.FIRE, Game.FIRE);
        assertEquals(16, GameCanvas.gameMode);
        assertEquals(13, GameCanvas.difficulty);
        Game.frames(40);
        Game.press(Game.FIRE);
        dunkTutorial();
        assertEquals(5, GameCanvas.screenState);
        assertEquals(0, GameCanvas.difficulty);
        assertEquals(0, GameCanvas.units[5].phase);
    }
}
