/*
 * End-of-backup command that targets the CdpEndBackup page and checks the server's one-line reply.
 * It succeeds only on an exact OK reply, and it retries the read once after an I/O error.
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

public class CdpEndBackupCommand extends EndBackupCommand {

	public CdpEndBackupCommand(String alias, String host, String ip, String user, int port, String token, AppContext c) {
		super(alias, host, ip, user, port, token, c);
	}

	/**
	 * Unlike the base class, a USER_NOT_EXIST reply gets no special handling here; it is logged as
	 * a server error like any other non-OK line.
	 */
	public boolean checkServerReply(BackupSetEvent o) {
		// Wait 0.5 second before reading the server reply
		new Sleeper().sleep(500L);

		try {
			InputStream in = openBlockStream();
			BufferedReader b = new BufferedReader(new InputStreamReader(in));
			try {
				// Only the first line counts. On an empty stream readLine returns null, which
				// fails the comparison and is logged as null.
				String line = b.readLine();
				if ("<Reply><OK/></Reply>".equals(line)) {
					return true;
				}
				o.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", line));
			} finally {
				b.close();
			}
			return false;
		} catch (IOException e) {
			// Retry one more time in case exception is thrown by previous request
			try {
				// The second attempt opens a fresh stream; if this one also throws, the exception
				// message is logged and the method gives up.
				InputStream in = openBlockStream();
				BufferedReader b2 = new BufferedReader(new InputStreamReader(in));
				try {
					String line = b2.readLine();
					if ("<Reply><OK/></Reply>".equals(line)) {
						return true;
					}
					o.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", line));
				} finally {
					b2.close();
				}
				return false;
			} catch (IOException e2) {
				o.fireLogErrorEvent(context.getMessages().getMessage("BS_LOG_SERVER_ERROR", e2.getMessage()));
				return false;
			}
		}
	}

	public String getRequestPath() {
		String p = context.getServletPaths().getDefaultPath() + "CdpEndBackup." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
