/*
 * Drives the AA file import end to end. A file Item goes to MainActivity.openAaSet, the shown
 * EditorMltFragment loads its entries in the background, and its import button stores them in
 * HistoryDatabase as a set named after the file. open and importShown poll until the list has rows
 * and the waiting view hides, because both steps finish asynchronously. Files come either from the
 * public Downloads folder through LocalSetLoader or from an ArchiveServer serving a temporary
 * folder.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.file.LocalSetLoader;
import app.history.HistoryDatabase;
import app.nortator.NortaTorFragmentTest;
import app.post.PostFragmentTest;
import app.quanerel.AaFileIo;
import app.settings.AntiAliasMode;
import app.settings.StorageKey;
import archiveserver.ArchiveServer;
import net.r401.yaruobbs.MainActivity;
import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.EditAA;
import net.r401.yaruobbs.data.model.EditAAPart;
import net.r401.yaruobbs.data.model.Item;

// An AA file opened by MainActivity.openAaSet and imported into a stored set.
@RunWith(RobolectricTestRunner.class)
public class EditorMltFragmentTest {
    /**
     * The test files are written as Windows-31J bytes, so the importer's decoding of that charset
     * is exercised.
     */
    private static final Charset SJIS = Charset.forName("Windows-31j");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private HistoryDatabase db;

    @Before
    public void start() throws Exception {
        testutil.Db.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = HistoryDatabase.getInstance(activity);
    }

    /** Opens the file, waits for its entries, imports it and returns the stored entries. */
    private ArrayList<EditAA> importFile(Item file) throws InterruptedException {
        importShown(open(file));
        // The set is found by the file's name, which the import uses as the set name.
        return db.getEditAAListBySetId(db.getEditAASetByName(file.name).setId);
    }

    private EditorMltFragment open(Item file) throws InterruptedException {
        activity.openAaSet(file);
        // Runs the pending fragment transaction so the fragment can be found.
        ShadowLooper.idleMainLooper();
        EditorMltFragment shown = NortaTorFragmentTest.find(activity, EditorMltFragment.class);
        RecyclerView list = shown.requireView().findViewById(R.id.list);
        // Entries load off the main thread, so this polls until the adapter exists and holds at
        // least one row.
        PostFragmentTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return shown;
    }

    private void importShown(EditorMltFragment shown) throws InterruptedException {
        shown.requireView().findViewById(R.id.button_import).performClick();
        // The waiting view stays visible while the import runs, so its hiding marks the end of the
        // import, whether it succeeded or failed.
        PostFragmentTest.waitFor(() -> shown.requireView().findViewById(R.id.waiting_view).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void localMltFileBecomesASetAndEmptyTextStoresNothing() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // A [SPLIT] line separates entries, so this file holds two entries, each keeping its
        // trailing newline.
        Files.write(new File(downloads, "palette.mlt").toPath(), "( ^ω^)\n[SPLIT]\n（´・ω・）\n".getBytes(SJIS));
        // LocalSetLoader lists the Downloads folder, and the only file there comes first.
        ArrayList<Item> files = new LocalSetLoader(activity).load(new Item(StorageKey.AALocalSetList)).items;
        assertEquals("palette.mlt", files.get(0).name);

        ArrayList<EditAA> stored = importFile(files.get(0));
        assertEquals(2, stored.size());
        // The second entry's body and its single part both hold the text after the split, newline
        // included.
        assertEquals("（´・ω・）\n", stored.get(1).body);
        ArrayList<EditAAPart> parts = db.getEditAAPartsByDel(stored.get(1).entryId, false);
        assertEquals("（´・ω・）\n", parts.get(0).text);

        // Importing empty text directly creates no set, so the lookup by name returns a set with
        // id 0.
        AaFileIo.importText("empty", "", db);
        assertEquals(0, db.getEditAASetByName("empty").setId);
    }

    @Test
    public void localFileGoneBeforeImportIsReportedAsFailed() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File file = new File(downloads, "gone.mlt");
        Files.write(file.toPath(), "( ^ω^)\n".getBytes(SJIS));
        // The list is loaded before the file is deleted, so only the import step meets the missing
        // file.
        EditorMltFragment shown = open(new LocalSetLoader(activity).load(new Item(StorageKey.AALocalSetList)).items.get(0));
        assertTrue(file.delete());

        importShown(shown);
        // Idling delivers the snackbar that was posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.import_failed),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void webYbbsFileBecomesASetWithItsParts() throws Exception {
        // Each ybbs entry is wrapped in [SPLIT] and [SPLIT_END] and followed by
        // [SPLIT_PART:label:...] blocks; the 2 and 4 here come back as the part's x and y.
        Files.write(new File(folder.getRoot(), "art.ybbs").toPath(), ("[SPLIT]\n全体\n[SPLIT_END]\n"
                + "[SPLIT_PART:AA1:0:2:4:1]\n上\n下\n[SPLIT_PART_END]\n").getBytes(SJIS));
        // Port 0 lets the server pick a free port, which baseUrl then reports.
        ArchiveServer server = new ArchiveServer(folder.getRoot(), 0).start();
        try {
            Item file = new Item(StorageKey.AAWebSet);
            file.name = "art.ybbs";
            // A web file's key is its download URL, and its name becomes the set name.
            file.key = server.baseUrl() + "files/art.ybbs";
            ArrayList<EditAA> stored = importFile(file);
            assertEquals("全体\n", stored.get(0).body);
            EditAAPart part = db.getEditAAPartsByDel(stored.get(0).entryId, false).get(0);
            assertEquals(AntiAliasMode.NonTransparency, part.type);
            assertEquals(2, part.x);
            assertEquals(4, part.y);
            assertEquals("上\n下\n", part.text);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            server.stop();
        }
    }
}
