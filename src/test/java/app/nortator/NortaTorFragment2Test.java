/*
 * Drives the web archive picker against a local ArchiveServer that serves the files of a per-test
 * temporary folder. It checks browsing from folder to file, opening a file into its entries,
 * picking an entry, the selection reset between files, starring a file across a reload, and the
 * message shown for an HTTP error. Every test starts its server on port 0, so the system picks a
 * free port. Each test points the picker at that server through open, then polls with
 * PostFragmentTest.waitFor, because listings arrive from the network and not on the main looper.
 * Servers are stopped in finally blocks so a failed assertion does not leave a listener running.
 */
package app.nortator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.history.HistoryDatabase;
import app.post.PostFragmentTest;
import app.settings.StarRating;
import app.settings.StorageKey;
import archiveserver.ArchiveServer;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;
import testutil.Db;

// The web archive picker opened by MainActivity.openWebSetList, on the stub archive server.
@RunWith(RobolectricTestRunner.class)
public class NortaTorFragment2Test {
    @Before
    public void resetDb() throws Exception {
        // Runs before every test so each one starts from the state Db.reset leaves, whatever order
        // the tests run in.
        Db.reset();
    }

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; its root is the
     * directory every ArchiveServer here serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The URL is stored before openWebSetList, so the picker finds it when it starts its first
     * request.
     */
    private NortaTorFragment2 open(String apiUrl) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit writes synchronously, unlike apply, so the value is already stored when the
        // picker is opened on the next line.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("aa_api_url", apiUrl).commit();
        activity.openWebSetList(0, new Item(StorageKey.AAWebSetList), 480, "none");
        // Runs the pending fragment transaction; without it find would not yet see the picker.
        ShadowLooper.idleMainLooper();
        return NortaTorFragmentTest.find(activity, NortaTorFragment2.class);
    }

    /**
     * Every listing sits under group 0, so child i is built fresh, with no convertView and no
     * parent, and its item_title text is read.
     */
    private static String child(ExpandableListAdapter adapter, int i) {
        return ((TextView) adapter.getChildView(0, i, false, null, null).findViewById(R.id.item_title)).getText().toString();
    }

    @Test
    public void listsFoldersAndFilesAndOpensAFileIntoItsEntries() throws Exception {
        File faces = folder.newFolder("顔");
        // The text is encoded as Windows-31j, and its [SPLIT] line divides it into the two entries
        // expected after the file is opened.
        Files.write(new File(faces, "笑顔.mlt").toPath(), "【笑顔】\n[SPLIT]\n( ^ω^)\n".getBytes(Charset.forName("Windows-31j")));
        // An empty file at the root beside the folder, so the root lists two children.
        folder.newFile("雑多.mlt");
        ArchiveServer server = new ArchiveServer(folder.getRoot(), 0).start();
        try {
            NortaTorFragment2 picker = open(server.baseUrl());
            ExpandableListView list = picker.requireView().findViewById(R.id.list1);
            // The root listing puts the file at child 0 and the folder at child 1, as the next two
            // assertions expect.
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 2);
            assertEquals("雑多.mlt", child(list.getExpandableListAdapter(), 0));
            assertEquals("顔", child(list.getExpandableListAdapter(), 1));

            // getPackedPositionForChild(0, 1) packs group 0, child 1 (the folder), and
            // getFlatListPosition turns that into the flat position performItemClick takes.
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
            // The listing is replaced by the folder's contents, a single file.
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1
                    && child(list.getExpandableListAdapter(), 0).equals("笑顔.mlt"));
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            RecyclerView entries = picker.requireView().findViewById(R.id.list2);
            // Two child views means the header part and the AA part on either side of [SPLIT] were
            // both bound.
            PostFragmentTest.waitFor(() -> entries.getAdapter() != null && entries.getChildCount() == 2);

            // picking an entry hands it to the requester and closes the picker
            entries.getChildAt(1).performClick(); // the row (item_container) carries its position as id once bound
            // Selecting an entry is what makes button_select usable here; a click on it hands the
            // entry over and removes the picker.
            picker.requireView().findViewById(R.id.button_select).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(picker.isAdded());
        } finally {
            server.stop();
        }
    }

    /**
     * getItemAtPosition at a child's flat position returns the Item itself, and its name is the
     * file name; b.mlt is child 1 after a.mlt.
     */
    @Test
    public void childOfAGroupIsItsItem() throws Exception {
        folder.newFile("a.mlt");
        folder.newFile("b.mlt");
        ArchiveServer server = new ArchiveServer(folder.getRoot(), 0).start();
        try {
            ExpandableListView list = open(server.baseUrl()).requireView().findViewById(R.id.list1);
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 2);
            assertEquals("b.mlt", ((Item) list.getItemAtPosition(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)))).name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void entryPickedInOneFileIsNotSelectedInTheNext() throws Exception {
        for (String name : new String[] {"a.mlt", "b.mlt"}) {
            // Each file gets a header with its own name plus one AA, so both open into two
            // entries.
            Files.write(new File(folder.getRoot(), name).toPath(), ("【" + name + "】\n[SPLIT]\n( ^ω^)\n").getBytes(Charset.forName("Windows-31j")));
        }
        ArchiveServer server = new ArchiveServer(folder.getRoot(), 0).start();
        try {
            NortaTorFragment2 picker = open(server.baseUrl());
            ExpandableListView list = picker.requireView().findViewById(R.id.list1);
            RecyclerView entries = picker.requireView().findViewById(R.id.list2);
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 2);
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            PostFragmentTest.waitFor(() -> entries.getAdapter() != null && entries.getChildCount() == 2);
            // The adapter is kept so the wait below can tell when the second file's entries have
            // replaced it.
            RecyclerView.Adapter<?> first = entries.getAdapter();
            entries.getChildAt(1).performClick();
            View select = picker.requireView().findViewById(R.id.button_select);
            assertTrue(select.isEnabled());

            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
            // A child count cannot show the switch, because both files have two entries; only a
            // new adapter instance can.
            PostFragmentTest.waitFor(() -> entries.getAdapter() != first);
            // The entry picked in a.mlt must not stay selected once b.mlt is shown.
            assertFalse(select.isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void starredFileCanBeUnstarredAfterAReload() throws Exception {
        folder.newFile("a.mlt");
        ArchiveServer server = new ArchiveServer(folder.getRoot(), 0).start();
        try {
            NortaTorFragment2 picker = open(server.baseUrl());
            ExpandableListView list = picker.requireView().findViewById(R.id.list1);
            HistoryDatabase db = HistoryDatabase.getInstance(picker.requireContext());
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter() != null);
            // Clicking item_mark on a freshly built row stars the file; id 1 is the database row
            // of the only file listed.
            list.getExpandableListAdapter().getChildView(0, 0, false, null, null).findViewById(R.id.item_mark).performClick();
            assertEquals(StarRating.MARK1, db.getAAWebItem(1).mark);
            ExpandableListAdapter starred = list.getExpandableListAdapter();
            // reloadCurrent fetches the listing again and installs a new adapter, which the wait
            // detects by identity.
            picker.reloadCurrent();
            PostFragmentTest.waitFor(() -> list.getExpandableListAdapter() != starred);
            // A second click on the reloaded row must clear the star, so the reloaded row has to
            // carry the stored MARK1 and not start unstarred.
            list.getExpandableListAdapter().getChildView(0, 0, false, null, null).findViewById(R.id.item_mark).performClick();
            assertEquals(StarRating.MARK0, db.getAAWebItem(1).mark);
        } finally {
            server.stop();
        }
    }

    @Test
    public void httpErrorStatusIsShown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 503; a length of -1 sends the headers with no body.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.start();
        try {
            NortaTorFragment2 picker = open("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            View message = picker.requireView().findViewById(R.id.message_view1);
            PostFragmentTest.waitFor(() -> message.getVisibility() == View.VISIBLE);
            // A 503 is expected to show the mess_http_500 text in message_description1.
            assertEquals(picker.getString(R.string.mess_http_500), ((TextView) picker.requireView().findViewById(R.id.message_description1)).getText().toString());
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
