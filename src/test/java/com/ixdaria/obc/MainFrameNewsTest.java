/*
 * Logs in through DesktopStartTest.logIn and collects the main frame's link labels, then disposes
 * every window so the next login builds a new main frame. A second round without news.txt captures
 * System.err to check the failed fetch prints nothing naming the news host.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import backupserver.BackupServer;

/**
 * The main frame's FAQ links, which it fetches from the news server's fixed address while it is
 * built; the HTTP proxy properties send that request to the stand-in. Needs a display (.ci/xvfb.sh).
 */
class MainFrameNewsTest
{
	@TempDir
	File data;

	@TempDir
	File appHome;

	@TempDir
	File userHome;

	/**
	 * Walks the component tree depth first and collects each LinkLabel's text without its HTML
	 * prefix, so the list keeps the order of the components.
	 */
	private static void links(Component c, List<String> texts)
	{
		if (c.getClass().getSimpleName().equals("LinkLabel"))
			texts.add(((JLabel) c).getText().replace("<html><font color=blue>", ""));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				links(child, texts);
	}

	private List<String> linksAfterLogin(BackupServer server) throws Exception
	{
		Frame main = DesktopStartTest.logIn(appHome, userHome, server);
		List<String> texts = new ArrayList<>();
		links(main, texts);
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
		return texts;
	}

	@Test
	void theMainFrameListsTheFirstFourNewsOfTheServerAndNoneWithoutNews() throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display: DISPLAY unset (.ci/xvfb.sh)");
		BackupServer server = ServerStandIn.start(data, false);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try
		{
			File news = new File(data, "news.txt");
			Files.writeString(news.toPath(), "One\thttp://a.example/1\nA title over fifteen chars\thttp://a.example/2\n"
				+ "Three\thttp://a.example/3\nFour\thttp://a.example/4\nFive\thttp://a.example/5\n");
			// Five news lines give four links numbered from 1. The second title is longer than
			// fifteen characters, so it keeps its first fifteen, "A title over fi", plus three
			// dots.
			assertEquals(List.of("1.One", "2.A title over fi...", "3.Three", "4.Four"), linksAfterLogin(server));

			// without news.txt the answer is empty: no link and no stack trace of the fetch
			news.delete();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			PrintStream stderr = System.err;
			// Autoflush is on, so what the fetch prints reaches err before it is read below.
			System.setErr(new PrintStream(err, true));
			try
			{
				assertEquals(List.of(), linksAfterLogin(server));
			}
			finally
			{
				System.setErr(stderr);
			}
			assertFalse(err.toString().contains("news.example"), err.toString());
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop();
		}
	}
}
