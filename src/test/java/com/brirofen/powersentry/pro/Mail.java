package com.brirofen.powersentry.pro;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A real SMTPS server on this machine, whose certificate names 127.0.0.1 and which the test trusts. */
class Mail {
    static {
        System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY, "src/test/resources/loopback.p12");
    }

    final GreenMail server = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());

    Mail() throws Exception {
        server.start();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
    }

    String port() {
        return String.valueOf(server.getSmtps().getPort());
    }

    /** Saves the mail settings that point the app at this server. */
    void configure(AppPreferences pref, String to) {
        pref.saveEmailTo(to);
        pref.saveSmtpServer("127.0.0.1");
        pref.saveSmtpUserName("sentry@example.test");
        pref.saveSmtpPassword("secret");
        pref.saveSmtpPort(port());
        pref.saveSmtpAuthentication(false);
    }

    /** Waits, while the phone runs, for the count-th message to arrive. */
    MimeMessage await(Phone phone, int count) throws InterruptedException {
        phone.await(() -> server.getReceivedMessages().length >= count);
        return server.getReceivedMessages()[count - 1];
    }
}
