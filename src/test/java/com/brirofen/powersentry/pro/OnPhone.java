package com.brirofen.powersentry.pro;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A test on the phone that Robolectric stands in for, with the mail server that a test may start.
 * GreenMail's socket factory needs the JDK's TLS, so Robolectric's Conscrypt stays off.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class OnPhone {
    final Phone phone = new Phone();
    Mail mail;

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void close() {
        phone.close();
        if (mail != null) {
            mail.server.stop();
        }
    }
}
