/*
 * Hosts the device details fragment on narrow screens and passes the launching intent's extras to
 * it as arguments. On screens wider than 600 dp it finishes at once, because the wider layout
 * shows details beside the list. The options menu copies the fragment's title and text to the
 * clipboard. The open state and text of a message dialog are saved and restored across recreation.
 */
package com.norriren.usbhostlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class DetailsActivity extends Activity {

    int selectedIndex;

    private DeviceDetailsFragment fragment;

    private AlertDialog dialog;

    private String dialogText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // Checked before any content is set, so turning into a wide layout closes this activity
        // without adding a fragment.
        if (getScreenWidthDp(this) > 600) {
            finish();
        } else {
            // A fragment is created only on a first start; after recreation the fragment manager
            // has already restored it, and adding again would stack a second copy.
            if (savedInstanceState == null) {
                fragment = new DeviceDetailsFragment();
                Bundle extras = getIntent().getExtras();
                fragment.setArguments(extras);
                getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
            } else {
                // Copy reads the restored fragment.
                fragment = (DeviceDetailsFragment) getFragmentManager().findFragmentById(android.R.id.content);
                if (savedInstanceState.getBoolean("dialog")) {
                    showMessageDialog(savedInstanceState.getString("dialogText"));
                }
            }
            ActivityUtils.disableTouchFocusBlock(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_details, menu);
        return true;
    }

    /**
     * Returns the width in density-independent pixels; before API 13 it is derived from display
     * metrics, e.g. 1080 px at density 3.0 gives 360 dp.
     */
    static int getScreenWidthDp(Context context) {
        int dp;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            dp = (int)(metrics.widthPixels / metrics.density);
        } else {
            dp =  context.getResources().getConfiguration().screenWidthDp;
        }
        return dp;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.itmCopy:
                if (fragment != null) {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(fragment.title, fragment.detailsText.toString()));
                        // From API 33 the toast is skipped, since the system shows its own
                        // confirmation when something is copied.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            Toast.makeText(this, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
                        }
                        handled = true;
                        break;
                    }
                }
                // Reached when there is no fragment or no clipboard service; the successful path
                // breaks out before this line.
                Toast.makeText(this, getString(R.string.copyErrorToast), Toast.LENGTH_SHORT).show();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Keeps the message in dialogText so onSaveInstanceState can store it and onCreate can show
     * the same dialog again.
     */
    private void showMessageDialog(String message) {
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a dialog still on screen is saved, so a dismissed one is not reopened after
        // recreation.
        if (dialog != null && dialog.isShowing()) {
            outState.putBoolean("dialog", true);
            outState.putString("dialogText", dialogText);
        }
    }

}
