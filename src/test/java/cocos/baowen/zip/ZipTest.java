/*
 * These tests check the Zip command line and its doCompress method against a small tree that is
 * rebuilt in a temporary folder before each test. Most tests start main in a child JVM through
 * run, which keeps the exit code in a field and returns the merged output. unzip then reads the
 * archive back into one sorted string of name, method and content, so one assertEquals checks a
 * whole archive. The tree mixes a text file, an mp3 beside a .DS_Store, a tmp folder and an empty
 * folder, so storing, excluding and empty-folder entries can each be seen.
 */
package cocos.baowen.zip;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ZipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File input;
    private File out;
    /**
     * Each run call overwrites this field, so a test must check it right after the run it belongs
     * to.
     */
    private int exitCode;

    @Before
    public void makeTree() throws IOException {
        input = tmp.newFolder("in");
        out = new File(tmp.getRoot(), "out.zip");
        write("a.txt", "hello");
        write("sub/b.mp3", "music");
        write("sub/.DS_Store", "x");
        write("tmp/c.txt", "temp");
        // The empty folder is expected to become a single "empty/" entry with no data.
        new File(input, "empty").mkdir();
    }

    private void write(String name, String content) throws IOException {
        File file = new File(input, name);
        // This creates "sub" and "tmp" when they are needed; for a.txt the parent is input, which
        // already exists.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    /** Runs main in a JVM of its own, as the jar does, so Zip's static settings start fresh. */
    private String run(String... args) throws Exception {
        // The child uses the same java binary and classpath as the test JVM, so it loads the same
        // Zip class and libraries.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Zip.class.getName()));
        command.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        // Merging stderr into the log puts error messages in the returned string too, and waitFor
        // blocks until the child exits.
        exitCode = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start().waitFor();
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    /** Each entry as "name:method:content|", sorted by name. */
    private String unzip() throws IOException {
        List<String> entries = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(out)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // ZipFile reads sizes from the central directory, so the size is known even for
                // deflated entries; a folder entry gives a zero-length array and empty content.
                byte[] data = new byte[(int) entry.getSize()];
                new DataInputStream(zipFile.getInputStream(entry)).readFully(data);
                // For example, a.txt gives "a.txt:deflated:hello|"; any method other than STORED,
                // folder entries included, is shown as deflated.
                entries.add(entry.getName() + (entry.getMethod() == ZipEntry.STORED ? ":stored:" : ":deflated:")
                        + new String(data, "UTF-8") + "|");
            }
        }
        // Sorting makes the result independent of the order in which the folder was listed.
        Collections.sort(entries);
        return String.join("", entries);
    }

    @Test
    public void zipsFolderStoringDefaultMediaAndLogs() throws Exception {
        String log = run("-i", input.getPath(), "-o", out.getPath());
        assertEquals(0, exitCode);
        assertTrue(log, log.contains("input:" + input.getPath()) && log.contains("output:" + out.getPath()));
        assertTrue(log, log.contains("noCompressSuffix:.wav,") && log.contains("zip completed"));
        // With the default list, b.mp3 is stored, and .DS_Store is kept because nothing is
        // excluded.
        assertEquals("a.txt:deflated:hello|empty/:deflated:|sub/.DS_Store:deflated:x|"
                + "sub/b.mp3:stored:music|tmp/c.txt:deflated:temp|", unzip());
    }

    @Test
    public void noCompressSuffixReplacesDefaultList() throws Exception {
        // With ".txt" given, b.mp3 becomes deflated, which shows that -ncs replaces the default
        // list instead of adding to it.
        run("-i", input.getPath(), "-o", out.getPath(), "-ncs", ".txt");
        assertEquals("a.txt:stored:hello|empty/:deflated:|sub/.DS_Store:deflated:x|"
                + "sub/b.mp3:deflated:music|tmp/c.txt:stored:temp|", unzip());
    }

    @Test
    public void excludeLeavesOutNamedFilesAndFolders() throws Exception {
        // -x takes several values, and ".DS_Store" matches by bare name even inside sub.
        String log = run("-x", ".DS_Store", "tmp", "-i", input.getPath(), "-o", out.getPath());
        assertTrue(log, log.contains("exclude:.DS_Store") && log.contains("exclude:tmp"));
        assertEquals("a.txt:deflated:hello|empty/:deflated:|sub/b.mp3:stored:music|", unzip());
    }

    @Test
    public void noLogPrintsNothing() throws Exception {
        assertEquals("", run("-nl", "-i", input.getPath(), "-o", out.getPath()));
        assertTrue(out.isFile());
    }

    @Test
    public void helpPrintsUsageAlone() throws Exception {
        for (String help : new String[]{"-h", "--help"}) {
            String log = run(help);
            assertEquals(0, exitCode);
            assertTrue(log, log.startsWith("usage: java -jar lib-zip.jar [options]"));
        }
    }

    @Test
    public void badCommandLineIsTold() throws Exception {
        String log = run("-i", input.getPath());
        assertEquals(1, exitCode);
        assertTrue(log, log.startsWith("Missing required option: o") && log.contains("usage: java -jar"));

        log = run("-i", input.getPath(), "-o", out.getPath(), "-q");
        assertEquals(1, exitCode);
        assertTrue(log, log.startsWith("Unrecognized option: -q"));

        // A blank input path is expected to print one line, exit with 0 and create no archive.
        assertEquals("Input dir path could not be empty\n", run("-i", " ", "-o", out.getPath()));
        assertEquals(0, exitCode);
        assertFalse(out.exists());
    }

    @Test
    public void doCompressMatchesExcludePathAndNoEmptySuffix() throws Exception {
        // The empty suffix must match no name, so every file is deflated. The excluded relative
        // paths also drop tmp entirely, with no "tmp/" entry, because tmp was not empty when it
        // was listed.
        Zip.doCompress(input.getPath(), out.getPath(), new String[]{""}, new String[]{"sub/b.mp3", "tmp/c.txt"});
        assertEquals("a.txt:deflated:hello|empty/:deflated:|sub/.DS_Store:deflated:x|", unzip());
    }

    @Test
    public void doCompressThrowsForMissingInput() {
        RuntimeException ex = assertThrows(RuntimeException.class, () -> Zip.doCompress(
                new File(input, "none").getPath(), out.getPath(), new String[]{}, new String[]{}));
        // The missing folder is expected to surface as a RuntimeException that wraps a
        // FileNotFoundException, raised before out.zip is created.
        assertTrue(ex.getCause() instanceof FileNotFoundException);
        assertFalse(out.exists());
    }
}
