/*
 * Base end-of-backup command: it targets the EndBackup servlet page and interprets the first line
 * the server sends back. Subclasses change the request path and may replace the reply check.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EndBackupCommand extends BackupBlock {
	static {
		new EndBackupCommand("", "", "", "", 0, "", "", "", null);
		new EndBackupCommandG("", "", "", "", 0, "", null);
		new EndBackupCommandO("", "", "", "", 0, "", null);
		new EndBackupCommandC("", "", "", "", 0, "", null);
		new EndBackupCommandB("", "", "", "", 0, "", null);
		new EndBackupCommandH("", "", "", "", 0, "", null);
		new EndBackupCommandF("", "", "", "", 0, "", null);
		new EndBackupCommandJ("", "", "", "", 0, "", null);
		new EndBackupCommandI("", "", "", "", 0, "", null);
		new EndBackupCommandD("", "", "", "", 0, "", null);
		new EndBackupCommandA("", "", "", "", 0, "", null);
		new CdpEndBackupCommand("", "", "", "", 0, "", null);
		new EndBackupCommandE("", "", "", "", 0, "", null);
		new EndBackupCommandK("", "", "", "", 0, "", null);
	}

	public EndBackupCommand(String alias, String host, String ip, String user, int port, String token, AppContext c) {
		super(alias, host, ip, user, port, token, c);
	}

	/**
	 * Also passes ownerToken and tr up to BackupBlock; the seven-argument form leaves them out.
	 */
	public EndBackupCommand(String alias, String host, String ip, String user, int port, String token, String ownerToken, String tr, AppContext c) {
		super(alias, host, ip, user, port, token, ownerToken, tr, c);
	}

	public String getRequestPath() {
		String p = context.getServletPaths().getDefaultPath() + "EndBackup." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}

	/**
	 * Returns true only when the reply is exactly the OK element; any other reply or failure
	 * returns false after firing an event on o.
	 */
	public boolean checkServerReply(BackupSetEvent o) {
		// Wait 0.5 second before reading the server reply
		new Sleeper().sleep(500L);

		try {
			InputStream in = openBlockStream();
			BufferedReader b = new BufferedReader(new InputStreamReader(in));
			try {
				String line = b.readLine();
				if ("<Reply><OK/></Reply>".equals(line)) {
					return true;
				}
				// A USER_NOT_EXIST reply fires the stop-by-delete-user event with an empty
				// argument and returns false without logging a server error.
				if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line)) {
					o.fireStopByDeleteUserEvent("");
					return false;
				}
				o.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", line));
			} finally {
				b.close();
			}
			return false;
		} catch (IOException e) {
			// Retry one more time in case exception is thrown by previous request
			try {
				// Second attempt on a new stream. Here only the OK reply is recognised, so a
				// USER_NOT_EXIST reply is logged as an ordinary server error.
				InputStream in = openBlockStream();
				BufferedReader b2 = new BufferedReader(new InputStreamReader(in));
				try {
					String line = b2.readLine();
					if ("<Reply><OK/></Reply>".equals(line)) {
						return true;
					}
					o.fireLogErrorEvent(context.getMessages().getMessage(
							"BS_LOG_SERVER_ERROR", line));
				} finally {
					b2.close();
				}
				return false;
			} catch (IOException e2) {
				// A second I/O error logs its message and gives up.
				o.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR",
						e2.getMessage()));
				return false;
			}
		}
	}
}
