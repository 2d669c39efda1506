import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    // The MIDlet starts, reaches the main menu with its eight items, and up/down move the cursor
    @Test
    public void startsAtTheMainMenu() {
        Game.toMainMenu();
        assertEquals(12, GameCanvas.currentScreen);
        assertEquals(73, GameCanvas.selectedItem);
        Game.press(Game.DOWN);
        assertEquals(74, GameCanvas.selectedItem);
        Game.press(Game.UP, Game.UP);
        assertEquals(86, GameCanvas.selectedItem);
        assertTrue(GameCanvas.textTable.length >= 445);
    }
}
