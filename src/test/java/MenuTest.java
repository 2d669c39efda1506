import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Before
    public void mainMenu() {
        GameCanvas.screenVisible = true;
        Game.toMainMenu();
    }

    // Chooses a main menu item by moving down to it and confirming with the OK soft key
    static void choose(int item) {
        for (int i = 0; i < 8 && GameCanvas.selectedItem != item; ++i) {
            Game.press(Game.DOWN);
        }
        assertEquals(item, GameCanvas.selectedItem);
        Game.press(Game.OK);
    }

    // Help menu, six pages turned with left/right, back to 10 and 12
    @Test
    public void helpPages() {
        choose(78);
        assertEquals(10, GameCanvas.currentScreen);
        Game.press(Game.FIRE);
        assertEquals(11, GameCanvas.currentScreen);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.menuIndex2);
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(5, GameCanvas.menuIndex2);
        Game.press(Game.BACK);
        assertEquals(10, GameCanvas.currentScreen);
        Game.press(Game.BACK);
        assertEquals(12, GameCanvas.currentScreen);
    }

    // The settings rows toggle, back saves them, and a new start reads them back
    @Test
    public void settingsAreKept() {
        choose(77);
        assertEquals(34, GameCanvas.currentScreen);
        byte vibration = GameCanvas.saveData[4];
        boolean music = GameCanvas.musicOn;
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(!music, GameCanvas.musicOn);
        Game.frames(12);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertEquals(vibration == 1 ? 0 : 1, GameCanvas.saveData[4]);
        Game.press(Game.BACK);
        assertEquals(12, GameCanvas.currentScreen);
        byte[] saved = GameCanvas.saveData.clone();
        GameCanvas.saveData = new byte[2839];
        GameCanvas.loadOrSaveRecord(false);
        assertArrayEquals(saved, GameCanvas.saveData);
        assertEquals(!music ? 1 : 0, GameCanvas.saveData[3]);
    }

    // Reset confirm; no keeps the progress, yes clears it; both return to the settings
    @Test
    public void resetData() {
        GameCanvas.saveData[15] = 3;
        choose(77);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.OK);
        assertEquals(40, GameCanvas.currentScreen);
        assertEquals(1, GameCanvas.menuIndex2);
        Game.press(Game.OK);
        assertEquals(34, GameCanvas.currentScreen);
        assertEquals(3, GameCanvas.saveData[15]);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.OK, Game.UP, Game.OK);
        assertEquals(34, GameCanvas.currentScreen);
        assertEquals(0, GameCanvas.saveData[15]);
        assertEquals(30, GameCanvas.saveData[40]);
    }

    // Exit confirm; no returns to the menu, yes ends the program
    @Test
    public void exitConfirm() {
        choose(86);
        assertEquals(32, GameCanvas.currentScreen);
        Game.press(Game.OK);
        assertEquals(12, GameCanvas.currentScreen);
        assertTrue(GameCanvas.screenVisible);
        choose(86);
        Game.press(Game.UP, Game.OK);
        assertFalse(GameCanvas.screenVisible);
    }

    // Item 79 shows the name lists appended to entries 381 and 382; back returns to 12
    @Test
    public void aboutPage() {
        choose(79);
        assertEquals(0, GameCanvas.currentScreen);
        assertTrue(GameCanvas.decodeUtf8(GameCanvas.textTable[382]).contains("^^"));
        Game.press(Game.BACK);
        assertEquals(12, GameCanvas.currentScreen);
    }
}
