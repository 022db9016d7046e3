package org.pelvatra.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.pelvatra.sdk.util.PelvaTraApplication;

/**
 * Example host app screen: all that a host does is build the SDK with its organization key and
 * secret.
 */
public class HostActivity extends Activity {
    public static final String ORGANIZATION_KEY = "demo-org-key";
    public static final String SECRET_KEY = "demo-org-secret";

    public PelvaTraApplication pelvaTra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so that the SDK sees this screen's lifecycle from its start.
        pelvaTra = new PelvaTraApplication.Builder(this, ORGANIZATION_KEY, SECRET_KEY).build();
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Host app");
        setContentView(text);
    }
}
