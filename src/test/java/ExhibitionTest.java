/*
 * Walks the game with key presses from the main menu to a loaded exhibition match, then checks the
 * roster data and the stats screen against the chosen teams. The game is started once for the
 * class, and each test leaves its match afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExhibitionTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @After
    public void leave() {
        MatchTest.leaveMatch();
    }

    // The two teams picked on the team select, after screen 8 and the tutorial offer, are the
    // teams that load, and the stats screen names them
    @Test
    public void chosenTeamsPlay() {
        // Clearing this flag makes screen 9 appear; answering it with DOWN, OK sets the flag to 1.
        GameCanvas.saveData[7] = 0;
        Game.toMainMenu();
        Game.press(Game.DOWN, Game.OK);
        assertEquals(17, GameCanvas.screenState);
        // Two RIGHTs then LEFT on the second row leave team index 2 and 0, which load as "Team 3"
        // and "Team 1".
        Game.press(Game.RIGHT, Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        assertEquals(2, GameCanvas.selectedPlayer);
        assertEquals(0, GameCanvas.targetY);
        Game.press(Game.OK);
        assertEquals(8, GameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.RIGHT);
        Game.press(Game.OK);
        assertEquals(1, GameCanvas.selectedOption);
        assertEquals(9, GameCanvas.currentScreen);
        Game.press(Game.DOWN, Game.OK);
        assertEquals(1, GameCanvas.saveData[7]);
        Game.frames(30);
        assertEquals(2, GameCanvas.rosterData[0][0]);
        assertEquals(0, GameCanvas.rosterData[1][0]);
        // Team 2's roster offset at byte 12 equals the segment sizes summed before it.
        assertEquals(GameCanvas.sumSegmentsBefore(2), GameCanvas.readShortBE(GameCanvas.rosterData[0], 12));
        GameCanvas.resultType = 0;
        // Opens the stats screen directly, with result type 0.
        GameCanvas.changeScreen(37, 0);
        Game.frames(1);
        assertEquals("Team 3", GameCanvas.decodeUtf8(GameCanvas.iconSheets[GameCanvas.selectedPlayer * 3]));
        assertEquals("Team 1", GameCanvas.decodeUtf8(GameCanvas.iconSheets[GameCanvas.targetY * 3]));
    }
}
