package app.breakin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.BASE64EncoderStream;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import app.api.AppPrefs;

public class MailSender {

    private AccountManager accountManager;
    private AppPrefs settings;
    private String senderAddress, recipientAddress, authToken;
    private Context context;
    private SMTPTransport transport;
    private Session session;

    public MailSender(Context context, String sender, String recipient) {
        this.context = context;
        accountManager = AccountManager.get(this.context);
        settings = AppPrefs.getInstance(this.context);
        senderAddress = sender;
        recipientAddress = recipient;
        authToken = settings.getAccountAuthToken();
    }

    private void refreshAuthToken() {
        Bundle options = new Bundle();
        AccountManagerFuture<Bundle> future = null;
        accountManager.invalidateAuthToken("com.google", authToken);
        settings.setAccountAuthToken("");
        authToken = "";
        Account account = new Account(senderAddress, "com.google");
        future = accountManager.getAuthToken(account, "oauth2:https://mail.google.com", options, true, null, null);
        if (future != null) {
            Bundle authBundle;
            try {
                authBundle = future.getResult();
                authToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
                settings.setAccountAuthToken(authToken);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * test connection to smtp server
     */
    public synchronized boolean testConnection() {
        if (TextUtils.isEmpty(senderAddress))
            return false;

        refreshAuthToken();

        if (TextUtils.isEmpty(authToken))
            return false;

        Properties props = new Properties();
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "false");
        session = Session.getInstance(props);
        transport = new SMTPTransport(session, null);

        boolean connected = false;
        try {
            transport.connect("", 587, senderAddress, null);
            byte[] encodedAuth = BASE64EncoderStream.encode(String.format("", senderAddress, authToken).getBytes());
            transport.issueCommand("" + new String(encodedAuth), 235);
            connected = true;

        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return connected;
    }

    public void disconnect() {
        if (transport != null) {
            try {
                transport.close();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
            transport = null;
        }
    }

    public synchronized boolean sendMail(String subject, String body, String[] files) {
        boolean isSent = false;
        MimeMessage mimeMessage = null;
        try {
            mimeMessage = new MimeMessage(session);
            mimeMessage.setSender(new InternetAddress(senderAddress));
            mimeMessage.setSubject(subject);
            mimeMessage.setRecipient(Message.RecipientType.TO, new InternetAddress(recipientAddress));

            Multipart multipart = new MimeMultipart();

            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(body, "text/html;charset=\"utf-8\"");
            multipart.addBodyPart(messageBodyPart);

            if (files != null) {
                for (String file : files) {
                    File attachmentFile = new File(context.getFilesDir(), file);
                    if (attachmentFile.exists()) {
                        MimeBodyPart attachmentPart = new MimeBodyPart();
                        FileDataSource fileDataSource = new FileDataSource(attachmentFile);
                        attachmentPart.setDataHandler(new DataHandler(fileDataSource));
                        attachmentPart.setFileName(fileDataSource.getName());
                        multipart.addBodyPart(attachmentPart);
                    }
                }
            }

            mimeMessage.setContent(multipart);

            transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
            isSent = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSent;
    }
}
