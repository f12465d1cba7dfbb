/*
 * Main screen holding the device list and, in wide layouts, a details pane beside it. The list
 * fragment reports the current details fragment through setDetailsFragment. That reference decides
 * whether the copy menu item is shown and what it copies. The menu also opens settings, about and
 * a project link. A startup check runs on each creation, and an open message dialog is saved and
 * restored.
 */
package com.norriren.usbhostlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

// Details activity is only used with a phone or when there is no space for the details fragment
public class MainActivity extends Activity {

    MenuItem copyMenuItem;

    int lastIndex;

    /**
     * Set when state is saved and cleared in onResume; while true, refreshDetailsPane recreates
     * the activity instead of committing a fragment transaction.
     */
    private boolean paused = false;

    private DeviceDetailsFragment detailsFragment;

    private AlertDialog dialog;

    private String dialogText;

    /**
     * Removes the details pane and hides and disables the copy item; when paused or when no pane
     * is known, it recreates the whole activity instead.
     */
    void refreshDetailsPane() {
        if (paused || detailsFragment == null) {
            recreate();
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(detailsFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            if (copyMenuItem != null) {
                copyMenuItem.setVisible(false);
                copyMenuItem.setEnabled(false);
            }
        }
    }

    void setDetailsFragment(DeviceDetailsFragment fragment) {
        detailsFragment = fragment;
    }

    void showMessageDialog(String message) {
        dialogText = message;
        dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // Do nothing
              }})
            .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Before API 13, screens wider than 600 dp get activity_main_old; every other case uses
        // activity_main.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 && DetailsActivity.getScreenWidthDp(this) > 600) {
            setContentView(R.layout.activity_main_old);
        } else {
            setContentView(R.layout.activity_main);
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("dialog")) {
                String message = savedInstanceState.getString("dialogText");
                if (!message.equals(getString(R.string.usbNotUnsupported))) {  // The list fragment shows this message again by itself
                    showMessageDialog(message);
                }
            }
        }
        // Runs on every creation, including recreation after a configuration change.
        StartupChecker startupChecker = new StartupChecker(this);
        startupChecker.check();
        ActivityUtils.disableTouchFocusBlock(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        copyMenuItem = menu.findItem(R.id.itmCopy);
        if (detailsFragment != null && detailsFragment.getIndex() != -1) {
            // Only possible with a device and in a multi pane mode
            copyMenuItem.setVisible(true);
            copyMenuItem.setEnabled(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.itmCopy:
                if (detailsFragment != null) {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // The pane's title becomes the clip label and its details text the clip
                        // content.
                        clipboard.setPrimaryClip(ClipData.newPlainText(detailsFragment.title, detailsFragment.detailsText.toString()));
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            Toast.makeText(this, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                        break;
                    }
                }
                // Shown when no pane is set or the clipboard service is missing.
                Toast.makeText(this, getString(R.string.copyErrorToast), Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            case R.id.itmBuyFull:
                ActivityUtils.openProjectLink(this);
                handled = true;
                break;
            case R.id.itmSettings:
                Intent settingsActivity = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivity);
                handled = true;
                break;
            case R.id.itmAbout:
                Intent aboutActivity = new Intent(this, AboutActivity.class);
                startActivity(aboutActivity);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        // Each return to the foreground lets the current pane bring this activity's menu in line
        // with it.
        if (detailsFragment != null) {
            detailsFragment.updateActivityMenu(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        paused = true;
        super.onSaveInstanceState(outState);
        if (dialog != null && dialog.isShowing()) {
            outState.putBoolean("dialog", true);
            outState.putString("dialogText", dialogText);
        }
    }

}
