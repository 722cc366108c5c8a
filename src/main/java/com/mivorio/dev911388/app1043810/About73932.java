/*
 * Builds a screen that shows an optional name, title and HTML description, plus up to five link
 * icons, each filled from a string resource and shown only when its view exists and that string is
 * non-empty. onCreate applies the theme and resolves the accent colour once. It then fills the
 * views, wires each shown icon's click to openLink, and loads ads into the content ad layout,
 * which onDelayedAdLoad repeats. openLink picks UrlHelper.startIntent or UrlHelper.openInBrowser
 * by UrlHelper.isIntentUrl, and shows a short toast when the chosen path fails. Most lifecycle
 * overrides only delegate to MivorioActivity.
 */
package com.mivorio.dev911388.app1043810;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every view lookup in onCreate is null-checked, so a layout lacking any of these ids leaves that
 * part as the layout defined it.
 */
public class About73932 extends MivorioActivity {

  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable queries
   * it with the "material" key on each call.
   */
  private static MaterialChecker materialChecker = new MaterialChecker();

  /**
   * Package-private, so code in the same package can read the colour resolved in onCreate.
   */
  int accentColor = -1;

  private int pendingId = -1;

  /**
   * Non-intent URLs go to startIntent, where a missing handler shows the generic no-app toast;
   * intent URLs go to openInBrowser, whose false result shows a toast naming the URL. Other
   * exceptions from either call are not caught here.
   */
  public final void openLink(final String url) {
    if (!UrlHelper.isIntentUrl(url)) {
      try {
        UrlHelper.startIntent(this, url);
      } catch (ActivityNotFoundException e){
        Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
    } else if (!UrlHelper.openInBrowser(this, url)) {
      // The url is passed as a format argument, so the failing address appears in the message
      // text.
      Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.About73932_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "About";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the activity_000_classes string array resource on each call rather than caching it.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The result is not cached here, so each call asks the checker again.
    return materialChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ThemeHelper.applyTheme(this);

    // -1 marks the accent colour as not yet resolved, so resolution runs at most once per instance.
    if (accentColor == -1) {
      accentColor = ThemeResolver.getAccentColor(this);
    }

    setToolbarTitle(R.string.About73932_activity_title);

    // Each text block follows the same rule: a missing view or an empty string leaves the view as
    // the layout defined it; otherwise its text is set and it is made visible.
    TextView textViewName = findViewById(R.id.name);

    if (textViewName != null) {
      String name = getString(R.string.About73932_name);

      if (!name.equals("")) {
        textViewName.setText(name);
        textViewName.setVisibility(View.VISIBLE);
      }
    }

    TextView textViewTitle = findViewById(R.id.title);

    if (textViewTitle != null) {
      String title = getString(R.string.About73932_title);

      if (!title.equals("")) {
        textViewTitle.setText(title);
        textViewTitle.setVisibility(View.VISIBLE);
      }
    }

    final TextView textViewDescription = findViewById(R.id.description);

    if (textViewDescription != null) {
      String description = getString(R.string.About73932_description);

      if (!description.equals("")) {
        // Only the description is parsed as HTML, so markup in this resource renders as styling;
        // name and title are set as plain text.
        textViewDescription.setText(Html.fromHtml(description));
        textViewDescription.setVisibility(View.VISIBLE);
      }
    }

    // Without this container none of the five link icons is looked up, so their strings are never
    // read and no click listeners are attached.
    final RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);

    if (buttonLayout != null) {
      ImageView imageViewFacebook = findViewById(R.id.aboutUsFacebook);

      if (imageViewFacebook != null) {
        final String facebook = getString(R.string.About73932_facebook);

        if (!facebook.equals("")) {
          // The container is made visible inside each branch, so one non-empty link is enough to
          // show it, and it keeps its layout-defined state when all five strings are empty.
          buttonLayout.setVisibility(View.VISIBLE);
          imageViewFacebook.setVisibility(View.VISIBLE);

          // The listener captures the final string read during this onCreate, so each click opens
          // that value.
          imageViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              openLink(facebook);
            }
          });
        }
      }

      ImageView imageViewTwitter = findViewById(R.id.aboutUsTwitter);

      if (imageViewTwitter != null) {
        final String twitter = getString(R.string.About73932_twitter);

        if (!twitter.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          imageViewTwitter.setVisibility(View.VISIBLE);

          imageViewTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              openLink(twitter);
            }
          });
        }
      }

      ImageView imageViewLinkedIn = findViewById(R.id.aboutUsLinkedIn);

      if (imageViewLinkedIn != null) {
        final String linkedin = getString(R.string.About73932_linkedin);

        if (!linkedin.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          imageViewLinkedIn.setVisibility(View.VISIBLE);

          imageViewLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              openLink(linkedin);
            }
          });
        }
      }

      ImageView imageViewGooglePlus = findViewById(R.id.aboutUsGooglePlus);

      if (imageViewGooglePlus != null) {
        final String googlePlus = getString(R.string.About73932_googleplus);

        if (!googlePlus.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          imageViewGooglePlus.setVisibility(View.VISIBLE);

          imageViewGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              openLink(googlePlus);
            }
          });
        }
      }

      ImageView imageViewWebsite = findViewById(R.id.aboutUsWebsite);

      if (imageViewWebsite != null) {
        final String website = getString(R.string.About73932_website);

        if (!website.equals("")) {
          buttonLayout.setVisibility(View.VISIBLE);
          imageViewWebsite.setVisibility(View.VISIBLE);

          imageViewWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
              openLink(website);
            }
          });
        }
      }
    }

    // Load ads
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads into the same container as onCreate, after the base class's own delayed handling has
    // run.
    AdHelper.load(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void setContentView() {
    // Supplies the layout whose ids onCreate looks up: name, title, description, buttonLayout, the
    // five link icons and contentAdLayout.
    setContentView(R.layout.about_us_main);
  }

}
