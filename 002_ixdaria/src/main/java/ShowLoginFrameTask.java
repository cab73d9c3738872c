/*
 * Fetches the login frame via getInstance and calls showLogin(true) on it when run.
 */
import com.ixdaria.obc.ui.JLoginFrame;

class ShowLoginFrameTask
  implements Runnable
{
  public void run()
  {
    JLoginFrame loginFrame = JLoginFrame.getInstance();
    loginFrame.showLogin(true);
  }
}
