/*
 * Shows the about screen, applying the theme before the activity is created. It offers a button
 * that opens a website link from string resources, shows the version string, and swaps the button
 * for plain text when no installed app can open the link.
 */
package com.norriren.usbhostlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Button button = findViewById(R.id.btnWebsite);
        final Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));
        // resolveActivity returns null when nothing can handle the view intent, so the button is
        // hidden rather than left to fail on click.
        if (siteIntent.resolveActivity(getPackageManager()) == null) {
            button.setVisibility(View.GONE);
            findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(siteIntent);
                }
            });
        }
        TextView versionView = findViewById(R.id.txtVersion);
        versionView.setText(getString(R.string.version, "1.1.1"));
        ActivityUtils.disableTouchFocusBlock(this);
    }

}
