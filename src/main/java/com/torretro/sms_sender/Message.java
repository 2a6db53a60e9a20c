/*
 * Shows text as a long-duration Toast on the given context.
 */
package com.torretro.sms_sender;

import android.content.Context;
import android.widget.Toast;

public class Message {

    public static void message(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
