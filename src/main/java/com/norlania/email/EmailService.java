/*
 * Opens the device's email composer with a given subject and body, then reports through the native
 * EmailSent callback whether the composer could be started.
 */
package com.norlania.email;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.Nornetia.Android.ClawActivityCommon;

public class EmailService
{
    public static boolean CanSendEmail() {
        return true;
    }
    
    public static void SendEmail(final String subject, final String body, final boolean isHtml) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setType((isHtml ? "text/html" : "text/plain"));
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // HTML bodies are turned into styled text with Html.fromHtml, while plain bodies pass
            // through unchanged.
            emailIntent.putExtra(Intent.EXTRA_TEXT, isHtml ? Html.fromHtml(body) : body);
            ClawActivityCommon.mActivity.startActivity(emailIntent);
            // True only means the composer activity was started, not that a message went out.
            EmailSent(true);
        }
        catch (Exception e) {
            EmailSent(false);
        }
    }
    
    public static native void EmailSent(boolean success);
}
