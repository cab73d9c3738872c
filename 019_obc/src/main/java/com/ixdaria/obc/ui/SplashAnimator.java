/*
 * Animates the splash screen's message label on its own thread until stopAnimation is called.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.afc.util.Sleeper;

/**
 * Class used for animating the loading message of JSplashScreen.
 */
class SplashAnimator extends Thread
{
  volatile boolean running = false;

  private final JSplashScreen splashScreen;

  Sleeper sleeper = new Sleeper();

  long intervalMillis = 100;

  String message;

  SplashAnimator(JSplashScreen splashScreen)
  {
    this.splashScreen = splashScreen;
    message = Messages.bundle.getMessage("CONNECTING_TO_SERVER_MSG");
  }

  public void run()
  {
    int count = 0;
    // Loops until stopAnimation sets this flag to true.
    while (!running)
    {
      String s = message;
      if (count != 0)
      {
        s = splashScreen.jMsgLabel.getText();
        s += new StringBuffer().append(" .").toString();
      }
      splashScreen.jMsgLabel.setText(s);
      sleeper.sleep(intervalMillis);
      // count cycles from 0 to 5: at 0 the base message is restored, and each later pass appends "
      // .", so at most five dots show before the reset.
      count = (count + 1) % 6;
    }
  }

  public void startAnimation()
  {
    running = false;
    start();
  }

  public void stopAnimation()
  {
    running = true;
    sleeper.wakeUp();
  }
}
