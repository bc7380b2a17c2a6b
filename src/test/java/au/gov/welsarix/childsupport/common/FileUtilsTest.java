/*
 * Tests FileUtils' save, copy, read, base64 and delete operations on files under the current
 * application's files directory. copyFile takes a source flag and a destination flag, and the copy
 * test runs through all four combinations in a chain. readFile gives the bytes as stored, so the
 * encrypted form can be compared directly, and a copy with decryption can be checked against the
 * original. The copy test also confirms that copying closes its sources, by reading the process's
 * open descriptor links.
 */
package au.gov.welsarix.childsupport.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import au.gov.welsarix.childsupport.context.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtilsTest extends AppTestCase {

    private final FileUtils files = FileUtils.getInstance();
    private final byte[] content = "document bytes for copying".getBytes();

    /**
     * Each test gets a new application and therefore a new files directory, so names never collide
     * between tests.
     */
    private static String path(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
    }

    /** Whether this process still holds the file open, as Linux's /proc/self/fd lists it. */
    private static boolean isOpen(String path) throws Exception {
        // The links in /proc/self/fd name resolved paths, so the path is made canonical first or
        // it would never match.
        String file = new File(path).getCanonicalPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file)) {
                    return true;
                }
            } catch (IOException e) {
                // closed since the listing
            }
        }
        return false;
    }

    @Test
    public void copyFileInAllFourEncryptionCombinations() throws Exception {
        files.saveFile(new ByteArrayInputStream(content), path("plain"));

        // The "copies" folder does not exist yet, so reading the copy back shows that copyFile
        // creates the destination's parent folders.
        files.copyFile(path("plain"), path("copies/plain-copy"), false, false);
        files.copyFile(path("plain"), path("sealed"), false, true);
        files.copyFile(path("sealed"), path("sealed-copy"), true, true);
        files.copyFile(path("sealed-copy"), path("opened"), true, false);
        // A stream left open after copying would keep a descriptor link pointing at one of these
        // files.
        assertFalse(isOpen(path("plain")) || isOpen(path("sealed")));

        assertArrayEquals(content, files.readFile(path("copies/plain-copy")));
        // The sealed file's stored bytes must differ from the plain content.
        assertNotEquals(new String(content), new String(files.readFile(path("sealed"))));
        // Copying with both flags set leaves the stored bytes identical to the source.
        assertArrayEquals(files.readFile(path("sealed")), files.readFile(path("sealed-copy")));
        assertArrayEquals(content, files.readFile(path("opened")));
    }

    @Test
    public void saveWriteAndDelete() throws Exception {
        files.saveFile(new ByteArrayInputStream(content), path("kept"));
        // Saving to a path that already exists keeps the first content, as the next assertion
        // shows.
        files.saveFile(new ByteArrayInputStream("other".getBytes()), path("kept"));
        assertArrayEquals(content, files.readFile(path("kept")));

        byte[] large = new byte[100];
        try (FileOutputStream out = new FileOutputStream(path("large"))) {
            out.write(large);
        }
        try (FileOutputStream out = new FileOutputStream(path("base64"))) {
            files.writeBase64(path("large"), out);
        }
        String encoded = new String(files.readFile(path("base64")));
        // Base64.DEFAULT wraps lines at 76 characters; 100 bytes encode to 136 characters, so the
        // first newline falls at index 76, and decoding skips it.
        assertEquals(76, encoded.indexOf('\n'));
        assertArrayEquals(large, Base64.decode(encoded, Base64.DEFAULT));

        new File(path("folder")).mkdirs();
        try (FileOutputStream out = new FileOutputStream(path("folder/written"))) {
            files.write(path("kept"), out);
        }
        assertArrayEquals(content, files.readFile(path("folder/written")));

        // delete removes a folder together with the file inside it.
        files.delete(path("folder"));
        assertFalse(new File(path("folder")).exists());
    }
}
