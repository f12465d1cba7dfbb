/*
 * Settings screen whose button clears the saved history from the "history" preferences file and
 * confirms this with a toast.
 */
package com.norriren.usbhostlite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TextView label = findViewById(R.id.txtClear);
            // setLabelFor exists only from API 17, so the label is tied to the button for
            // accessibility only there.
            label.setLabelFor(R.id.btnClear);
        }
        Button btnClear = findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Entries use index-prefixed keys, e.g. "0ID", "0Bulk", "0Ctrl" and "0Interval"
                // for entry 0, and HistTotal holds the count. Every set below that count is
                // removed and the count is reset to 0. apply writes asynchronously, so the toast
                // does not wait for the disk.
                SharedPreferences sharedPreferences = getSharedPreferences("history", Context.MODE_PRIVATE);
                Editor preferenceEditor = sharedPreferences.edit();
                int histCount = sharedPreferences.getInt("HistTotal", 0);
                for (int i = 0; i < histCount; i++) {
                    preferenceEditor.remove(i + "ID");
                    preferenceEditor.remove(i + "Bulk");
                    preferenceEditor.remove(i + "Ctrl");
                    preferenceEditor.remove(i + "Interval");
                }
                preferenceEditor.putInt("HistTotal", 0);
                preferenceEditor.apply();
                Toast.makeText(SettingsActivity.this, R.string.historyCleared,
                        Toast.LENGTH_SHORT).show();
            }
        });
        ActivityUtils.disableTouchFocusBlock(this);
    }

}
