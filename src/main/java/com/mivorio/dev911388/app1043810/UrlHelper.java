package com.mivorio.dev911388.app1043810;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

final class UrlHelper {

    private UrlHelper() {
    }

    static boolean isIntentUrl(String url) {
        return url.startsWith("intent:");
    }

    /**
     * Throws ActivityNotFoundException when no app views the URL.
     */
    static void startIntent(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts the intent an intent: URL describes, or its browser_fallback_url when no app takes
     * it. False when the URL is malformed or nothing can open it.
     */
    static boolean openInBrowser(Context context, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            String fallback = intent.getStringExtra("browser_fallback_url");
            if (fallback == null) {
                return false;
            }
            try {
                startIntent(context, fallback);
                return true;
            } catch (ActivityNotFoundException e2) {
                return false;
            }
        }
    }
}
