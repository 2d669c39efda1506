import org.junit.Test;

public class ScratchTest {
    @Test
    public void run() throws Exception {
        MatchTest.start();
        MatchTest.kickOff();
        MatchTest.runUntil(6000, () -> GameCanvas.offenceTeam == 1 && GameCanvas.activeScene.isCharging() && GameCanvas.paused2);
        Unit u = MatchTest.user();
        System.out.println("def sel " + GameCanvas.selectedActor + " zone " + u.zone + " state " + u.state + " pos " + u.posX + "," + u.posY);
        int x = u.posX;
        GameCanvas.canvas.keyPressed(Game.UP);
        Game.frames(6);
        GameCanvas.canvas.keyReleased(Game.UP);
        System.out.println("after up: sel " + GameCanvas.selectedActor + " pos " + u.posX + "," + u.posY + " state " + u.state);
        int sel = GameCanvas.selectedActor;
        Game.press('*');
        Game.frames(2);
        System.out.println("after *: sel " + GameCanvas.selectedActor + " (was " + sel + ") holder " + GameCanvas.activeScene.owner);
        Game.press('*');
        Game.frames(2);
        System.out.println("after *: sel " + GameCanvas.selectedActor + " holder " + GameCanvas.activeScene.owner);
        int steals = GameCanvas.stats[17];
        for (int i = 0; i < 200 && GameCanvas.offenceTeam == 1; ++i) {
            Unit c = MatchTest.user();
            Unit h = GameCanvas.units[GameCanvas.activeScene.owner < 0 ? 5 : GameCanvas.activeScene.owner];
            int key = h.posX > c.posX + 3000 ? Game.RIGHT : h.posX < c.posX - 3000 ? Game.LEFT : h.posY > c.posY ? Game.DOWN : Game.UP;
            GameCanvas.canvas.keyPressed(key);
            GameCanvas.canvas.keyPressed('5');
            Game.frames(1);
            GameCanvas.canvas.keyReleased(key);
            GameCanvas.canvas.keyReleased('5');
            Game.frames(1);
        }
        System.out.println("steals " + (GameCanvas.stats[17] - steals) + " off " + GameCanvas.offenceTeam + " fouls " + GameCanvas.stats[19] + " call " + GameCanvas.replayAnim);
    }
}
