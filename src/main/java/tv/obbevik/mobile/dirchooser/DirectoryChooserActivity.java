/*
 * Shows the subdirectories of one directory at a time, sorted by name, and lets the user step into
 * a child or up to the parent before returning the directory on screen. The list click listener,
 * the select button and show all share the dir field. Each click resolves its entry against dir,
 * show replaces dir and refreshes both the path text and the adapter, and the select button
 * reports whatever dir holds at that moment.
 */
package tv.obbevik.mobile.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.obbevik.mobile.R;

/**
 * Lets the user walk the directory tree from the "initial_directory" extra and returns the shown
 * directory as the "selected_dir" extra; ".." at the top of the list goes up to the parent.
 */
public class DirectoryChooserActivity extends Activity {

    /**
     * List entry for the parent directory. show adds it only when dir has a parent, so a click on
     * it never resolves to a null parent.
     */
    private static final String PARENT = "..";

    /**
     * Directory on screen. Only show assigns it, and onCreate calls show before any click can read
     * it.
     */
    private File dir;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_chooser);
        pathView = (TextView) findViewById(R.id.dir_path);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.dir_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                // Adapter positions match list rows, so the clicked name is either ".." or a child
                // directory name relative to dir.
                show(PARENT.equals(name) ? dir.getParentFile() : new File(dir, name));
            }
        });
        findViewById(R.id.dir_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("selected_dir", dir.getAbsolutePath()));
                finish();
            }
        });
        // The start directory comes only from the "initial_directory" extra. There is no default
        // when it is absent.
        show(new File(getIntent().getStringExtra("initial_directory")));
    }

    private void show(File directory) {
        dir = directory;
        pathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<String>();
        // listFiles returns null when dir cannot be listed. The list then shows only ".." if there
        // is a parent, so the user can still go back up.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Plain files are left out, so only directories can be entered or selected.
                if (child.isDirectory()) names.add(child.getName());
            }
        }
        // Sorting happens before ".." is inserted, so ".." stays at position 0 whatever the names
        // sort to. The sort is case-sensitive natural order.
        Collections.sort(names);
        // A filesystem root has no parent, so its list has no ".." entry.
        if (dir.getParentFile() != null) names.add(0, PARENT);
        // The list is cleared first so the new names replace the old ones rather than being
        // appended.
        adapter.clear();
        adapter.addAll(names);
    }
}
