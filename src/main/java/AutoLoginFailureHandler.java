import com.ixdaria.obc.ui.JLoginFrame;

/**
 * Shows the login frame after the automatic login at start has failed, so the user can log in by
 * hand.
 */
class AutoLoginFailureHandler
  implements Runnable
{
  public void run()
  {
    JLoginFrame.create();
  }
}
