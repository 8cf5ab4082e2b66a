/*
 * Reads an address, subject and body from string resources and hands them to
 * MailIntents.sendEmail.
 */
package com.mivorio.dev679836.app703262;

import android.content.Context;
import android.content.res.Resources;

public class Email25257 {
    public void runIntent(Context context) {
        // Strings come from the application context, but the caller's context is still the one
        // passed on to send the mail.
        Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        String address = res.getString(R.string.Email25257_address);
        String subject = res.getString(R.string.Email25257_subject);
        String text = res.getString(R.string.Email25257_text);
        MailIntents.sendEmail(context, address, subject, text);
    }
}
