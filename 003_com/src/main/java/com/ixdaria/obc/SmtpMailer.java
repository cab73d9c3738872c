/*
 * Builds and sends e-mail with JavaMail. sendMailToServers tries each configured SMTP server in
 * order and returns at the first successful send, collecting each failure into the final
 * IOException. sendToServer builds a fresh session and message for one server and sends it. Its
 * errors are rethrown unchanged through sneakyThrow, which lets the caller recognize
 * SendFailedException and retry without authentication. Three system properties, read once when
 * the class loads, set a fixed mail host and choose the X-Mailer headers.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SmtpMailer
{
	/**
	 * When the property is unset, mail.host is set only for senders in the vendor domain checked
	 * in sendToServer.
	 */
	private final static String mailHost = System.getProperty("com.ixdaria.afc.mail.SMTPMailer.mailHost");

	private final static boolean useDesknowHeaders = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.mail.SMTPMailer.useDesknowXHeaders"));

	private final static boolean useOutlookHeaders = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.mail.SMTPMailer.useOutlookXHeaders"));

	/**
	 * Sends without CC or BCC, with a utf-8 body.
	 */
	public final static void sendMail(Collection sfs, NamedAddress from, Collection tos, String subject,
									  String content, File[] attFiles, String[] attFileNames) throws IOException {
		sendMailToServers(sfs, from, tos, null, null, subject, content, attFiles, attFileNames, "utf-8");
	}

	/**
	 * Sends an e-mail through the first of the given SMTP servers that accepts it.
	 *
	 * @throws IOException if no server could send the e-mail
	 */
	public final static void sendMailToServers(Collection sfs, NamedAddress from, Collection tos, Collection ccs, Collection bccs, String subject,
											   String content, File[] attFiles, String[] attFileNames, String encoding) throws IOException {

		// Collects one line per failed server. With an empty server collection the loop does
		// nothing and the IOException carries an empty reason.
		StringBuffer failReason = new StringBuffer(256);

		SmtpServer sf;
		String server, username, password;

		for (Iterator iter = sfs.iterator(); iter.hasNext();) {
			sf = (SmtpServer) iter.next();

			server = sf.getHost();
			username = sf.getUsername();
			password = sf.getPassword();

			try {
				try {
					sendToServer(server, from, tos, ccs, bccs, subject, content, username, password, attFiles, attFileNames, encoding);
					return;
				} catch (Exception sfe) {
					if (!(sfe instanceof SendFailedException))
						throw sfe;

					// retry without authentication
					sendToServer(server, from, tos, ccs, bccs, subject, content, null, null, attFiles, attFileNames, encoding);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();

				failReason.append("Server=" + server + ": " + e.getMessage());
				failReason.append(System.getProperty("line.separator"));
			}
		}

		throw new IOException("Unable to send email " + failReason.toString());
	}

	/**
	 * Sends an e-mail through one SMTP server, with authentication if a user name and password are given.
	 */
	public final static void sendToServer(String server, NamedAddress from, Collection tos, Collection ccs, Collection bccs, String subject,
										  String content, String username, String password, File[] attFiles, String[] attFileNames, String encoding) {
		try {
			// These puts write into a private copy of the system properties, so values set here
			// stay with this call.
			Properties props = (Properties) System.getProperties().clone();

			props.put("mail.from", from.getAddress());
			props.put("mail.transport.protocol", "SMTP");

			// add localhost property
			String localhost = InetAddress.getLocalHost().getHostName();
			if (localhost == null || "".equals(localhost)) {
				// just a dummy host name
				localhost = "dummy.dummy-domain.com";
			}
			props.put("mail.smtp.localhost", localhost);

			boolean vendorDomain = from.getAddress().toLowerCase().endsWith("vendor.example");

			if (mailHost != null) {
				props.put("mail.host", mailHost);
			} else {
				if (vendorDomain)
					props.put("mail.host", "mail.vendor.example");
			}

			// A server given as host:port is split at the first colon. For example, mailsrv:587
			// sets host mailsrv and port 587.
			int idx = server.indexOf(":");

			if (idx == -1) {
				props.put("mail.smtp.host", server);
			} else {
				props.put("mail.smtp.host", server.substring(0, idx));
				props.put("mail.smtp.port", server.substring(idx + 1));
			}

			Session session;

			// Authentication is used only with a non-empty user name and a non-null password; an
			// empty password still counts.
			if (username != null && password != null && !"".equals(username)) {
				props.put("mail.smtp.auth", "true");
				session = Session.getInstance(props, new ProxyAuthenticator(username, password));
			} else {
				props.put("mail.smtp.auth", "false");
				session = Session.getInstance(props, null);
			}

			//create a message
			MimeMessage msg = new MimeMessage(session);

			if (subject == null) {
				// use the text "null" for a missing subject
				subject = "null";
			}

			// The subject, sender and recipient names are always encoded as utf-8; only the body
			// uses the encoding argument.
			msg.setSubject(MimeUtility.encodeText(subject, "utf-8", null));
			msg.setSentDate(new Date());
			msg.setFrom(new InternetAddress(from.getAddress(), from.getName(), "utf-8"));

			// Each recipient collection becomes an array in iteration order; a null collection
			// adds no recipients of that kind.
			if (tos != null) {
				int aCount = 0;
				InternetAddress toInt[] = new InternetAddress[tos.size()];
				for (Iterator iter = tos.iterator(); iter.hasNext();) {
					NamedAddress to = (NamedAddress) iter.next();

					toInt[aCount++] = new InternetAddress(to.getAddress(), to.getName(), "utf-8");
				}

				msg.addRecipients(Message.RecipientType.TO, toInt);
			}

			if (ccs != null) {
				int aCount = 0;
				InternetAddress ccInt[] = new InternetAddress[ccs.size()];
				for (Iterator iter = ccs.iterator(); iter.hasNext();) {
					NamedAddress cc = (NamedAddress) iter.next();

					ccInt[aCount++] = new InternetAddress(cc.getAddress(), cc.getName(), "utf-8");
				}

				msg.addRecipients(Message.RecipientType.CC, ccInt);
			}

			if (bccs != null) {
				int aCount = 0;
				InternetAddress bccInt[] = new InternetAddress[bccs.size()];
				for (Iterator iter = bccs.iterator(); iter.hasNext();) {
					NamedAddress bcc = (NamedAddress) iter.next();

					bccInt[aCount++] = new InternetAddress(bcc.getAddress(), bcc.getName(), "utf-8");
				}

				msg.addRecipients(Message.RecipientType.BCC, bccInt);
			}

			// When both header properties are set, the Outlook-style headers win and the other
			// X-Mailer header is not set.
			if (useOutlookHeaders) {
				msg.setHeader("X-Mailer", "Microsoft Office Outlook, Build 11.0.6353");
				msg.setHeader("X-MimeOLE", "Produced By Microsoft MimeOLE V6.00.2900.3138");
			} else if (vendorDomain || useDesknowHeaders) {
				msg.setHeader("X-Mailer", "DeskNow 3.2.8");
			}

			//check attachment
			//if this email does not have any attachment
			if (attFiles == null || attFiles.length == 0) {
				msg.setContent(content, "text/plain; charset=" + encoding);
				msg.setHeader("Content-Transfer-Encoding", "quoted-printable");

				//send email to all recipients
				Transport.send(msg);
				return;
			}

			//if this email has attachments
			Multipart mp = new MimeMultipart("mixed");
			MimeBodyPart mbpContent = null;

			mbpContent = new MimeBodyPart();

			// the text part is supplied through a data source in the given encoding
			mbpContent.setDataHandler(new DataHandler(new TextDataSource(content, "", encoding)));
			mbpContent.addHeader("Content-Type", "text/plain; charset=" + encoding);

			mp.addBodyPart(mbpContent);

			MimeBodyPart att = null;
			FileDataSource fds = null;

			for (int i = 0; attFiles != null && i < attFiles.length; i++) {
				att = new MimeBodyPart();
				fds = new FileDataSource(attFiles[i]);

				att.setDataHandler(new DataHandler(fds));

				String fileName = attFileNames[i];

				//pass file name to mime body, encoded so that non-English file names are kept
				att.setFileName(MimeUtility.encodeText(fileName, "utf-8", null));

				mp.addBodyPart(att);
			}

			msg.setContent(mp);

			//send email to all recipients
			Transport.send(msg);
		}
		//mail sending error, passed on unchanged
		catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The cast to T is unchecked and erased, so the throwable leaves unchanged, even a checked
	 * one. The RuntimeException return type only lets callers write throw sneakyThrow(t); the
	 * method never returns.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
