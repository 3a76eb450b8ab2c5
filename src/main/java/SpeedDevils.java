/*
 * The constructor builds the RaceCanvas and marks it ready. startApp resumes it only once ready,
 * pauseApp pauses it, and destroyApp releases its resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that passes lifecycle events to the RaceCanvas.
 */
public class SpeedDevils extends MIDlet
{
  private RaceCanvas game = null;
  private boolean ready = false;
  private static boolean destroyed = false;
  static long seed = 305419896L;

  public SpeedDevils()
  {
    destroyed = false;
    this.game = new RaceCanvas(this);
    this.ready = true;
  }

  public final void startApp()
  {
    if ((this.game != null) && (this.ready))
      this.game.resumeGame();
  }

  public final void pauseApp()
  {
    if (this.game != null)
      this.game.pauseGame();
  }

  public final void destroyApp(boolean unconditional)
  {
    // The static flag makes teardown run only once, even if destroyApp is called again.
    if (destroyed)
      return;
    destroyed = true;
    if (this.game != null)
      this.game.releaseResources();
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
    this.ready = false;
  }
}
