/*
 * Tests for the command-line tool `Main`. Each test builds a small zip in a temporary folder, runs
 * `Main` with `System.out` redirected into a buffer, and then checks the printed text or the
 * entries left in the archive. The helpers `makeZip`, `capture`, `runMain` and `entries` are
 * shared by all tests, and the static `Main.androidPlatformToolsPath` is set in one test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * A fresh folder is made before each test and deleted after it, so tests can reuse archive
     * names such as app.apk.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String makeZip(String fileName, String... names) throws Exception {
        File file = new File(tmp.getRoot(), fileName);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String name : names) {
            out.putNextEntry(new ZipEntry(name));
            // Each entry's content is its own name as UTF-8 bytes, so no entry is empty.
            out.write(name.getBytes("UTF-8"));
            out.closeEntry();
        }
        out.close();
        return file.getPath();
    }

    private String capture(Runnable call) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The output is collected in memory with autoflush on, so the buffer holds everything
        // printed once `call` returns.
        System.setOut(new PrintStream(buffer, true));
        try {
            call.run();
        } finally {
            // Restoring the old stream in `finally` keeps later tests' output visible even when
            // `call` throws.
            System.setOut(old);
        }
        return buffer.toString();
    }

    private String runMain(String... args) {
        return capture(() -> Main.main(args));
    }

    private ArrayList<String> entries(String zipFileName) throws Exception {
        ArrayList<String> names = new ArrayList<String>();
        ZipFile zf = new ZipFile(zipFileName);
        for (ZipEntry ze : Collections.list(zf.entries())) {
            names.add(ze.getName());
        }
        zf.close();
        return names;
    }

    @Test
    public void noArgumentsPrintsUsage() {
        String out = runMain();
        assertTrue(out.contains("-removefolder"));
        assertTrue(out.contains("-list"));
    }

    @Test
    public void listPrintsEntriesWithAaptFolder() throws Exception {
        String apk = makeZip("my app.apk", "assets/a.txt", "res/r.xml");
        // With an empty first argument the entries are listed; with the empty folder below, none
        // of them are printed.
        String out = runMain("", "-list", apk);
        assertTrue(out.contains("assets/a.txt"));
        assertTrue(out.contains("res/r.xml"));
        String noAapt = tmp.newFolder("empty").getPath() + "/";
        assertFalse(runMain(noAapt, "-list", apk).contains("assets/a.txt"));
    }

    @Test
    public void removeFolderKeepsFilteredNamesAndSiblingFolders() throws Exception {
        String apk = makeZip("app.apk", "assets/kmz/a.txt", "assets/kmz/F/b.kmz", "assets/kmz/F/C.PNG",
                "assets/kmzOld/x", "res/r.xml");
        // With the folder "assets/kmz" and filter "png", C.PNG stays, so the match ignores case.
        // assets/kmzOld/x also stays, because it only shares a prefix with the folder.
        runMain("", "-removefolder", apk, "assets/kmz", "png");
        ArrayList<String> names = entries(apk);
        assertTrue(names.contains("assets/kmz/F/C.PNG"));
        assertTrue(names.contains("assets/kmzOld/x"));
        assertTrue(names.contains("res/r.xml"));
        assertFalse(names.contains("assets/kmz/a.txt"));
        assertFalse(names.contains("assets/kmz/F/b.kmz"));
    }

    @Test
    public void removeFolderWithoutFolderLeavesArchive() throws Exception {
        String apk = makeZip("app.apk", "assets/kmz/a.txt");
        // When the folder argument is missing, the message is printed and the archive keeps its
        // entry.
        String out = runMain("", "-removefolder", apk);
        assertTrue(out.contains("Expected <zipFolderPathToRemove> argument"));
        assertTrue(entries(apk).contains("assets/kmz/a.txt"));
    }

    @Test(timeout = 60000)
    public void removeRunsInBatches() throws Exception {
        String apk = makeZip("app.apk", "d/1", "d/2", "d/3", "d/4", "d/5", "keep");
        Main.androidPlatformToolsPath = "";
        // Five entries under "d" with a batch size of 2 give batches of 2, 2 and 1, hence "batch 3
        // of 3".
        String out = capture(() -> Main.RemoveAllFilesFromZipPath(apk, "d", new ArrayList<String>(), 2));
        assertTrue(out.contains("Processing files batch 3 of 3"));
        ArrayList<String> names = entries(apk);
        assertEquals(1, names.size());
        assertEquals("keep", names.get(0));
        // A full batch whose names aapt reports as not found writes more than a pipe holds.
        ArrayList<String> params = new ArrayList<String>(Arrays.asList("aapt", "remove", "-v", apk));
        // The 400 names are each over 200 characters, so the tool's messages about them add up to
        // tens of kilobytes.
        for (int i = 0; i < 400; i++) {
            params.add("d/" + "n".repeat(200) + i);
        }
        // This call has no assertion; the test passes only if the call returns before the
        // 60-second timeout.
        Main.execCommand(params, false);
    }

    @Test
    public void listZipEntriesPrintsNames() throws Exception {
        String zip = makeZip("a.zip", "one.txt", "dir/two.txt");
        // Each listed name is printed after a "=>" prefix, including names inside folders.
        String out = capture(() -> Main.ListZipEntries(zip));
        assertTrue(out.contains("=>one.txt"));
        assertTrue(out.contains("=>dir/two.txt"));
    }
}
