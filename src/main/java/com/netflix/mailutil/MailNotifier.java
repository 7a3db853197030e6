/*
 * Sends one HTML email through the given mail host, building the message from the arguments and
 * handing it to JavaMail's Transport.
 */
package com.netflix.mailutil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailNotifier {

	public static void sendMessage(String Host, String FromAddress,
			String ToAddress, String Subject, String Body)
			throws AddressException, SendFailedException, MessagingException {
		Properties p = System.getProperties();
		// The host is written into the JVM-wide system properties, so it remains set after the
		// call for later readers of those properties.
		p.put("mail.host", Host);
		MimeMessage message = new MimeMessage(Session.getInstance(p, null));
		message.setFrom(new InternetAddress(FromAddress));
		// The recipient string is parsed as a comma-separated list, so it can name several
		// addresses.
		message.setRecipients(Message.RecipientType.TO, InternetAddress
				.parse(ToAddress));
		message.setSubject(Subject);
		message.setContent(Body, "text/html");
		Transport.send(message);
	}
}
