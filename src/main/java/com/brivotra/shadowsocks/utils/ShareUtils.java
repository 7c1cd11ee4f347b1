/*
 * Sends plain text through the system's share chooser.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    /**
     * Offers the text to the apps that can send it.
     */
    public static void shareText(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser gets no title and carries the new-task flag, since the context need not be
        // an activity.
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
