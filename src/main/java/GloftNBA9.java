/*
 * MIDlet entry point that builds one GameCanvas on first start and keeps it in a static field.
 */
import javax.microedition.midlet.MIDlet;

public class GloftNBA9 extends MIDlet
{
    private static GameCanvas game;
    public GloftNBA9()
    {
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
        // startApp also runs on resume after a pause, so this check stops a second canvas from
        // being built.
        if(game == null)
        {
            game = new GameCanvas(this);
            getAppProperty("MIDlet-Version");
        }
    }

    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }
}
