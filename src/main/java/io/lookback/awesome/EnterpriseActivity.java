/*
 * Shows a screen where the user types an organization host, then opens that host's app-login page
 * with the android platform parameter through an ACTION_VIEW intent. Focusing the field resets it
 * to the "lookback." prefix. Pressing Enter forwards to the go button's click handler, so both
 * entry paths share one URL-building step.
 */
package io.lookback.awesome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EnterpriseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise);
        final EditText organizationEditText = (EditText) findViewById(R.id.organization_edittext);
        Button button = (Button) findViewById(R.id.go_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri loginUri = Uri.parse("https://" + ((EditText) findViewById(R.id.organization_edittext)).getText().toString().replaceAll("\\s+","") + "/app-login?platform=android");
                Intent intent = new Intent(Intent.ACTION_VIEW, loginUri);
                startActivity(intent);
            }
        });

        organizationEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Every time focus is gained, any typed text is replaced and the cursor is placed
                // after the prefix.
                if (hasFocus) {
                    ((EditText) findViewById(R.id.organization_edittext)).setText("lookback.");
                    ((EditText) findViewById(R.id.organization_edittext)).setSelection("lookback.".length());
                }
            }
        });

        organizationEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    findViewById(R.id.go_button).performClick();
                }
                // Returning false lets the EditText still handle the key itself, even after Enter
                // has triggered the click.
                return false;
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
        }

        // Only the home/up item is consumed, by finishing this screen; every other item falls
        // through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
}
