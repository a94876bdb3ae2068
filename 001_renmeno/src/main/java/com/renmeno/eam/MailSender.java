/*
 * Queues HTML mail and delivers it from a timer thread started when the class loads, first after
 * 500 ms and then every three seconds. sendMail only builds and enqueues the message, so delivery
 * failures never reach its caller; flushBuffer prints them and moves on.
 */
package com.renmeno.eam;

import com.renmeno.sso.common.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender {
  private static Timer timer;
  private static ArrayList mails;
  static {
    timer = new Timer();
    mails = new ArrayList();
    timer.schedule(new SendTask(),500,3000);
  }

  private static class SendTask extends TimerTask {
    public void run(){
      flushBuffer();
    }

  }

  /**
   * Supplies the fixed user name and password when the mail session asks for SMTP authentication.
   */
  private static class PopupAuthenticator extends Authenticator {
    String user,password;
    PopupAuthenticator(String user, String password){
      this.user = user;
      this.password = password;
    }
    public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(user,password);
    }
  }

  private static void  flushBuffer() {
    List _mails = null;
    // Swaps the queue out under its lock so sendMail is not blocked while Transport.send contacts
    // the server; a failed message is printed and dropped, not retried.
    synchronized(mails){
      _mails = (List)mails.clone();
      mails.clear();
    }
    Iterator itr = _mails.iterator();
    while(itr.hasNext()){
      try {
        Transport.send((MimeMessage)itr.next());
      }catch(MessagingException ex){
          Common.println(Common.format(1000000,new Object[]{Common.toString(ex)}));
      }
    }
  }


  public static void sendMail(String p_from,
          String p_to,
          String p_subject,
          String p_message,
          String p_smtpServer,
          String p_userid,
          String p_userpass) throws Exception {

    // Create the property object
    Properties l_props = System.getProperties();

    // Specify SMTP SERVER
    l_props.put("mail.smtp.host", p_smtpServer);
    // The properties object is the JVM-wide System properties, so the SMTP host set above applies
    // beyond this call; authentication is attached only for a non-empty user id.
    Authenticator auth = null;
    if (p_userid != null && p_userid.length()>0) {
      auth = new PopupAuthenticator(p_userid,p_userpass);
    }

    // create a new session with an authenticator
    Session l_session = Session.getInstance(l_props, auth);

    // -- Create a new message --
    MimeMessage l_msg = new MimeMessage(l_session);

    // -- Set the FROM and TO fields --
    l_msg.setFrom(new InternetAddress(p_from));

    // parse accepts a comma-separated recipient list; false selects non-strict parsing.
    l_msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(p_to, false));
    l_msg.setSubject(p_subject, "utf-8");

    // The body is a single HTML part in UTF-8, and the sent date is the enqueue time, not the
    // later delivery time.
    MimeBodyPart l_mbp = new MimeBodyPart();
    l_mbp.setContent(p_message, "text/html;charset=UTF-8");
    Multipart l_mp = new MimeMultipart();
    l_mp.addBodyPart(l_mbp);
    l_msg.setContent(l_mp);
    l_msg.setSentDate(new Date());

    // Queued under the lock flushBuffer uses; the message goes out on the next timer run.
    synchronized(mails){
      mails.add(l_msg);
    }


  }
}
