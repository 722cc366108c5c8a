/*
 * Runs the About screen under Robolectric and checks its texts and which links show. It also
 * checks what a tap on a link starts, or which toast shows when nothing can open the link.
 */
package com.mivorio.dev911388.app1043810;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void showsItsTextsAndTheLinksThatAreSet() {
        About73932 about = Robolectric.setupActivity(About73932.class);
        assertEquals("Mivorio Audio", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
        CharSequence description = ((TextView) about.findViewById(R.id.description)).getText();
        assertFalse(description.toString().contains("<b>"));
        // The description is built from markup: no <b> tag shows as text, and the bold part
        // becomes exactly one StyleSpan.
        assertEquals(1, ((Spanned) description).getSpans(0, description.length(), StyleSpan.class).length);
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsWebsite).getVisibility());
        // A link with no address set is hidden.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());
        assertEquals("About", about.getSupportActionBar().getTitle());
    }

    @Test
    public void aTapOpensTheLinkOrSaysNoAppTakesIt() {
        About73932 about = Robolectric.setupActivity(About73932.class);
        about.findViewById(R.id.aboutUsWebsite).performClick();
        // The started intent is read back from the application's shadow instead of launching
        // anything.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/", opened.getDataString());

        about.findViewById(R.id.aboutUsTwitter).performClick();
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.example.com/twitter", opened.getDataString());
        // This link's intent carries CATEGORY_BROWSABLE as well.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here startActivity throws ActivityNotFoundException when no activity resolves the
        // intent, which is how no app taking the link is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.aboutUsFacebook).performClick();
        assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIntentUrlNothingOpensGivesTheFailedToast() {
        About73932 about = Robolectric.setupActivity(About73932.class);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String url = "intent://www.example.com/x#Intent;scheme=https;end";
        // An intent: URL with no browser_fallback_url, so once starting it fails nothing else is
        // tried and the toast names the URL.
        about.openLink(url);
        assertEquals(about.getString(R.string.failed_to_open_url, url), ShadowToast.getTextOfLatestToast());
    }
}
