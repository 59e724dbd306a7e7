// Stand-in for the phone's media store confirmation screen that MediaStore.createDeleteRequest opens:
// it asks whether the listed media may be deleted; "Allow" deletes them through the media store
// (rows and files) and answers RESULT_OK, "Deny" answers RESULT_CANCELED. Registered by Device.install.
package device;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaRequestActivity extends Activity {
    public static final String EXTRA_URIS = "device.uris";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra(EXTRA_URIS);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText("Allow the app to delete " + uris.size() + " items?");
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            for (Uri uri : uris) getContentResolver().delete(uri, null, null);
            setResult(RESULT_OK);
            finish();
        });
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(message);
        layout.addView(allow);
        layout.addView(deny);
        setContentView(layout);
    }
}
