import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, stops its frame thread and then runs frames
 * one by one, so tests drive the game's own handlers with keys and read its state.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    static void start() throws Exception {
        if (GameCanvas.canvas == null) {
            Headless.main(new String[] { "--appclassloader", "system", "GloftNBA9" });
        }
        for (int i = 0; i < 400 && (GameCanvas.canvas == null || GameCanvas.currentScreen != 12 || GameCanvas.screenState != 1); ++i) {
            Thread.sleep(25);
        }
        GameCanvas.running = false;
        Thread.sleep(200);
        GameCanvas.screenVisible = true;
    }

    // Runs n frames
    static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            GameCanvas.updateFrame();
        }
    }

    // Presses and releases a key over one frame, then runs one more frame
    static void press(int keyCode) {
        GameCanvas.canvas.keyPressed(keyCode);
        GameCanvas.updateFrame();
        GameCanvas.canvas.keyReleased(keyCode);
        GameCanvas.updateFrame();
    }

    static void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    // Back at the main menu with its first row chosen
    static void toMainMenu() {
        GameCanvas.changeScreen(12, 0);
        frames(2);
    }
}
