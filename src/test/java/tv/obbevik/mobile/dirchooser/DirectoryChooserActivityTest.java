/*
 * Builds a small tree in a temporary folder and drives DirectoryChooserActivity through it with
 * list clicks. The tree holds two subdirectories, one nested directory and a plain file. The test
 * checks the path text and the listed names after each step, then the result code and the
 * "selected_dir" extra after selection.
 */
package tv.obbevik.mobile.dirchooser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obbevik.mobile.R;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void walksIntoSubdirectoryUpAndSelects() throws Exception {
        // The root sits inside the temporary folder, so it has a parent and the list starts with
        // "..".
        File root = tmp.newFolder("media");
        new File(root, "music").mkdir();
        // "films" gets a child so stepping into it shows a list beyond "..".
        new File(root, "films/new").mkdirs();
        // The plain file must not appear in any list.
        new File(root, "notes.txt").createNewFile();
        Intent intent = new Intent().putExtra("initial_directory", root.getPath());
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();
        TextView path = (TextView) chooser.findViewById(R.id.dir_path);
        ListView list = (ListView) chooser.findViewById(R.id.dir_list);
        // The names come back sorted after "..", and notes.txt is absent.
        assertEquals(Arrays.asList("..", "films", "music"), items(list));

        // Position 1 in ["..", "films", "music"] is "films".
        list.performItemClick(null, 1, 1);
        assertEquals(new File(root, "films").getPath(), path.getText().toString());
        assertEquals(Arrays.asList("..", "new"), items(list));

        // Position 0 in films' list is "..", which returns to the root.
        list.performItemClick(null, 0, 0);
        assertEquals(root.getPath(), path.getText().toString());

        // Position 2 at the root is "music". Selecting then returns that directory's path.
        list.performItemClick(null, 2, 2);
        chooser.findViewById(R.id.dir_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(new File(root, "music").getPath(), shadowOf(chooser).getResultIntent().getStringExtra("selected_dir"));
    }

    /**
     * Names are read straight from the adapter, not from rendered rows, so the result does not
     * depend on layout.
     */
    private static List<String> items(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }
}
