/*
 * Sends mail through a plain SMTP session. newMessage builds the message from config.ini settings
 * with fallbacks, and each sender adds recipients and content before passing it to Transport.send.
 * Every send runs on the calling thread, opens its own connection and throws on any address or
 * delivery failure.
 */
package com.ixdanex.finger.email;

import android.content.Context;

import com.ixdanex.finger.R;
import com.ixdanex.finger.config.ConfigUtil;
import com.ixdanex.finger.model.User;
import com.ixdanex.finger.util.Logger;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 通过 config.ini 中 smtpHost、smtpPort、smtpFrom 指定的 SMTP 服务器发送邮件
 */
public class EmailUtil {
    static final Logger logger = Logger.getLogger(EmailUtil.class);

    private static MimeMessage newMessage(String subject) throws MessagingException {
        // A new Session for each message with only host and port set: no authentication or TLS
        // properties are given, and missing keys fall back to localhost, port 25 and
        // finger@localhost.
        Properties props = new Properties();
        props.put("mail.smtp.host", ConfigUtil.getProperty("smtpHost", "localhost"));
        props.put("mail.smtp.port", ConfigUtil.getProperty("smtpPort", "25"));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(ConfigUtil.getProperty("smtpFrom", "finger@localhost")));
        // The subject is encoded as UTF-8 so that non-ASCII text, such as a user's name, survives.
        message.setSubject(subject, "utf-8");
        return message;
    }

    /**
     * 把用户的指纹数据包作为附件发给每个地址
     */
    public static void sendFPData(Context context, User user, File file, List<String> emailAddress) throws Exception {
        MimeMessage message = newMessage(context.getString(R.string.app_name) + ": " + user.getName());
        // Every address becomes a TO recipient; a malformed one throws AddressException before
        // anything is sent, and an empty list leaves the message without recipients.
        for (String address : emailAddress) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        MimeBodyPart text = new MimeBodyPart();
        text.setText(user.getName() + " " + user.getUuid(), "utf-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.attachFile(file);
        message.setContent(new MimeMultipart(text, attachment));
        logger.i("send %s to %s", file.getName(), emailAddress);
        Transport.send(message);
    }

    /**
     * 把简易报告的 HTML 作为正文发给 email
     */
    public static void sendSimpleReport(String username, String email, String html) throws Exception {
        MimeMessage message = newMessage(username);
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(email));
        // The HTML is the whole body, declared as UTF-8 text/html, with no plain-text alternative.
        message.setContent(html, "text/html;charset=utf-8");
        logger.i("send report of %s to %s", username, email);
        Transport.send(message);
    }
}
