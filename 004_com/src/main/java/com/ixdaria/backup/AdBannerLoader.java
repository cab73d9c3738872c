/*
 * Runs as a background thread that repeatedly asks the ad server for an ad, shows it in the owning
 * panel, and waits between requests until shutdown is called. run first gives the embedded Flash
 * player up to about ten seconds to start. It then loops: fetchAdInfo parses the ad description,
 * cacheAdFile downloads the swf or gif into the ad cache folder when needed, and the panel's
 * picture, Flash view, text and cursor are updated. The loop shares stopped and sleeper with
 * shutdown, which sets the flag and wakes the sleeper so the thread ends promptly.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.jcom.JComFlashPlayer;

import java.awt.Cursor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class AdBannerLoader
  extends Thread
{
  /**
   * Wait in milliseconds after a failed fetch or an empty ad; the constructor fixes it at ten
   * seconds.
   */
  long delayMillis;
  /**
   * Set by shutdown from another thread and checked once per pass of the loop in run.
   */
  boolean stopped;
  /**
   * Shared with shutdown, whose release cuts any current wait short.
   */
  PauseGate sleeper;
  AdServerClient downloader;
  File cacheDir;
  private final ClickOwner panel;
  
  AdBannerLoader(ClickOwner panel)
  {
    this.panel = panel;
    this.delayMillis = 10000L;
    this.stopped = false;
    this.sleeper = new PauseGate();
  }
  
  public final void run()
  {
    // With no current configuration the thread ends before it touches the panel.
    ObcConfig config = ClientContext.getCurrent();
    if (config == null) {
      return;
    }
    if (this.panel.flashPlayer.isSupported())
    {
      PauseGate startWait = new PauseGate();
      // Polls 100 times at 100 ms each, so it waits about ten seconds at most; if the player never
      // reports a good start, adShown is left as it was.
      for (int i = 100; i > 0; i--) {
        if (this.panel.flashPlayer.isStartedOK())
        {
          this.panel.adShown = true;
          break;
        }
        startWait.await(100L);
      }
    }
    // COM is set up only when the player is in use, and termCOM at the end runs under the same
    // condition.
    if (this.panel.adShown) {
      this.panel.flashPlayer.initCOM();
    }
    this.downloader = new AdServerClient(config);
    
    this.cacheDir = FontDefaults.getAdCacheDir();
    
    // The first request sends an empty id; each later request sends the id of the ad last shown.
    String adId = "";
    // Both start at zero, so the first ad is shown without waiting.
    long lastShown = 0L;
    long displayMillis = 0L;
    while (!this.stopped)
    {
      AdInfo adInfo = null;
      try
      {
        adInfo = fetchAdInfo(adId);
      }
      catch (Exception fetchError)
      {
        // A failed fetch leaves the current banner on screen and tries again after delayMillis.
        this.sleeper.await(this.delayMillis);
        continue;
      }
      // An ad with an empty id counts as no ad, so both banner parts are hidden and the window is
      // laid out again.
      if ((adInfo == null) || ("".equals(adInfo.getAdId())))
      {
        this.panel.contentPanel.setVisible(false);
        this.panel.adBanner.setVisible(false);
        
        FontDefaults.mainWindow.relayout();
        this.sleeper.await(this.delayMillis);
      }
      else
      {
        // The window is laid out again only when the banner was actually hidden.
        if ((!this.panel.contentPanel.isVisible()) || (!this.panel.adBanner.isVisible()))
        {
          this.panel.contentPanel.setVisible(true);
          this.panel.adBanner.setVisible(true);
          FontDefaults.mainWindow.relayout();
        }
        adId = adInfo.getAdId();
        try
        {
          String fileType = "";
          // Flash is chosen only while the player is in use; otherwise a gif is used if the ad is
          // one. With neither, no file is fetched and both picture areas are hidden.
          if ((this.panel.adShown) && (adInfo.isFlash())) {
            fileType = "swf";
          } else if (adInfo.isGif()) {
            fileType = "gif";
          }
          File adFile = null;
          if ((fileType != null) && (!"".equals(fileType))) {
            adFile = cacheAdFile(adId, adInfo.getLastModified(), fileType);
          }
          String text = adInfo.getText();
          String clickUrl = adInfo.getClickUrl();
          // Keep the previous ad on screen for its full display time.
          long remainingMillis = displayMillis - (System.currentTimeMillis() - lastShown);
          // Example: an ad shown at t=1000 with displayMillis 10000, and a fetch that ends at
          // t=4000, leaves 7000 ms to wait.
          if (remainingMillis > 0L) {
            this.sleeper.await(remainingMillis);
          }
          if (adFile != null)
          {
            if ("swf".equals(fileType))
            {
              this.panel.statusLabel.setVisible(false);
              this.panel.flashPanel.setVisible(true);
              // The Flash view gets the local cached path, and the click target is handed to the
              // movie as its clickTAG variable.
              this.panel.flashPlayer.setUrl(adFile.getAbsolutePath());
              JComFlashPlayer flashPlayer = this.panel.flashPlayer;
              flashPlayer.setVariable("clickTAG", clickUrl);
            }
            else
            {
              this.panel.flashPanel.setVisible(false);
              this.panel.statusLabel.setVisible(true);
              this.panel.statusLabel.setIcon(new ImageIcon(adFile.getPath()));
            }
          }
          else
          {
            this.panel.flashPanel.setVisible(false);
            this.panel.statusLabel.setVisible(false);
          }
          this.panel.contentPanel.repaint();
          
          this.panel.adBanner.showText(text, adInfo.getTextForeground(), adInfo.getTextBackground());
          
          this.panel.linkUrl = clickUrl;
          // Cursor 0 is AWT's default arrow and 12 is its hand cursor, so the hand shows only when
          // the ad has a link.
          if ("".equals(this.panel.linkUrl))
          {
            this.panel.contentPanel.setCursor(Cursor.getPredefinedCursor(0));
            this.panel.adBanner.setCursor(Cursor.getPredefinedCursor(0));
          }
          else
          {
            this.panel.contentPanel.setCursor(Cursor.getPredefinedCursor(12));
            this.panel.adBanner.setCursor(Cursor.getPredefinedCursor(12));
          }
        }
        catch (Exception displayError)
        {
          // A display error skips the timing update, so the next wait is still measured from the
          // last ad that was fully shown.
          continue;
        }
        lastShown = System.currentTimeMillis();
        try
        {
          // The display time arrives as seconds in text, so "15" gives 15000 ms; anything that
          // cannot be parsed falls back to 10000 ms.
          displayMillis = Long.parseLong(adInfo.getDisplaySeconds()) * 1000L;
        }
        catch (Exception parseError)
        {
          displayMillis = 10000L;
        }
      }
    }
    if (this.panel.adShown) {
      this.panel.flashPlayer.termCOM();
    }
  }
  
  /**
   * Opens the description stream for the given id and parses it into an AdInfo. The stream is
   * closed even when parsing fails, and any error goes to the caller.
   */
  private final AdInfo fetchAdInfo(String adId)
    throws IOException, ParserConfigurationException, SAXException
  {
    Object result = null;
    InputStream input = this.downloader.openAdInfo(adId);
    try
    {
      result = new AdInfo(input);
    }
    finally
    {
      input.close();
    }
    return (AdInfo)result;
  }
  
  /**
   * Returns the cached file named adId plus the type extension. The file is downloaded again only
   * if it is missing or its modification time differs from lastModified, and null is returned when
   * the download is empty.
   */
  private final File cacheAdFile(String adId, long lastModified, String fileType)
    throws IOException
  {
    File file = new File(this.cacheDir, adId + "." + fileType);
    // adId comes from the parsed server response, so a name that resolves outside cacheDir, such
    // as one containing "..", is refused with an IOException.
    if (!isInsideCacheDir(file)) {
      throw new IOException("Ad file name '" + adId + "." + fileType + "' is outside the ad cache folder");
    }
    if ((!file.exists()) || (file.lastModified() != lastModified))
    {
      if (!this.cacheDir.exists()) {
        this.cacheDir.mkdirs();
      }
      InputStream input = this.downloader.openAdFile(adId, fileType);
      FileOutputStream output;
      try
      {
        output = new FileOutputStream(file);
      }
      catch (IOException openError)
      {
        // The input is closed here because the finally below covers only the copy loop.
        input.close();
        throw openError;
      }
      boolean empty = true;
      try
      {
        byte[] buffer = new byte[8192];
        for (int read = input.read(buffer); read != -1; read = input.read(buffer))
        {
          output.write(buffer, 0, read);
          empty = false;
        }
      }
      finally
      {
        input.close();
        output.close();
      }
      // A zero-byte download leaves no cache entry, and the null makes run hide both picture
      // areas.
      if (empty)
      {
        file.delete();
        return null;
      }
      // Stamping the server's time on the file is what lets the timestamp check above reuse the
      // file next time.
      file.setLastModified(lastModified);
    }
    return file;
  }
  
  /**
   * Compares canonical paths and adds a separator to the base first, so a sibling folder such as
   * "cache2" does not count as inside "cache".
   */
  private final boolean isInsideCacheDir(File file)
    throws IOException
  {
    String basePath = this.cacheDir.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }
  
  /**
   * Can be called from any thread; the loop sees the flag after its current step and then calls
   * termCOM if needed.
   */
  public final void shutdown()
  {
    this.stopped = true;
    this.sleeper.release();
  }
}
