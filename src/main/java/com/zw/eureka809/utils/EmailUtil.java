/*
 * Builds a UTF-8 HTML mail from the configured sender to every configured recipient and sends it
 * through Spring's mail sender. Any exception is logged with the subject, so callers never see a
 * failure.
 */
package com.zw.eureka809.utils;

import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Alert mails to the configured recipients; a failure is only logged.
 */
@Component
public class EmailUtil {

    private static final Logger log = LoggerFactory.getLogger(EmailUtil.class);

    @Autowired
    private JavaMailSender mailSender;

    @Value("${mail.from}")
    private String from;

    @Value("${mail.to}")
    private String[] to;

    public void sendEmail(String subject, String html) {
        try {
            MimeMessage message = mailSender.createMimeMessage();
            MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");
            helper.setFrom(from);
            helper.setTo(to);
            helper.setSubject(subject);
            // The true flag sends the text as HTML rather than plain text.
            helper.setText(html, true);
            mailSender.send(message);
        } catch (Exception e) {
            log.error("发送邮件[{}]异常:{}", subject, e.getMessage());
        }
    }
}
