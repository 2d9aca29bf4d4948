/*
 * Opens a URL in whichever app handles viewing it, doing nothing for null or empty input.
 */
package com.app.xs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    public static void openUrl(Context context, String url) {

        if (url == null || url.isEmpty()) return;

        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
        );

        context.startActivity(intent);
    }
}
