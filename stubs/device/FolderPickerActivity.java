// Stand-in for the phone's folder picker (Intent.ACTION_OPEN_DOCUMENT_TREE): it lists the folders
// at the top of the external storage directory; tapping one answers RESULT_OK with that folder's
// document tree Uri (DocumentTreeProvider) and the read, write and persistable grant flags, Back
// answers RESULT_CANCELED. Registered by Device.install.
package device;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderPickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<File> folders = new ArrayList<>();
        File[] files = DocumentTreeProvider.root().listFiles();
        if (files != null) {
            for (File f : files) if (f.isDirectory() && !f.getName().startsWith(".")) folders.add(f);
        }
        List<String> names = new ArrayList<>();
        for (File f : folders) names.add(f.getName());
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent result = new Intent();
            result.setData(DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.AUTHORITY,
                    DocumentTreeProvider.docIdOf(folders.get(position))));
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            setResult(RESULT_OK, result);
            finish();
        });
        setContentView(list);
    }
}
