/*
 * Checks SecurityUtils' string and file encryption: each string encryption is randomised yet still
 * decrypts, a corrupted ciphertext raises DecryptFailException, and a file survives encryptAndSave
 * followed by decryptAndSave. It also checks that a file in the older whole-file format still
 * decrypts and is rewritten on first read.
 */
package au.gov.welsarix.childsupport.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import au.gov.welsarix.childsupport.common.FileUtils;
import au.gov.welsarix.childsupport.context.AppTestCase;
import au.gov.welsarix.childsupport.security.utils.DecryptFailException;
import au.gov.welsarix.childsupport.security.utils.SecurityUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class SecurityUtilsTest extends AppTestCase {

    private final SecurityUtils security = SecurityUtils.getInstance();

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    @Test
    public void encryptDecryptRoundTripsWithFreshIvAndSalt() {
        String first = security.encrypt("secret text");
        String second = security.encrypt("secret text");

        // Equal plaintexts give different ciphertexts, so each call mixes in fresh random input;
        // the output is lowercase hex.
        assertNotEquals(first, second);
        assertTrue(first.matches("[0-9a-f]+"));
        assertEquals("secret text", security.decrypt(first));
        assertEquals("secret text", security.decrypt(second));
    }

    @Test(expected = DecryptFailException.class)
    public void damagedInputFailsToDecrypt() {
        String encrypted = security.encrypt("secret text");
        // Flipping the IV's last byte flips the one block's padding byte, 0x05, to 0xfa.
        String flipped = String.format("%02x", Integer.parseInt(encrypted.substring(30, 32), 16) ^ 0xff);
        security.decrypt(encrypted.substring(0, 30) + flipped + encrypted.substring(32));
    }

    @Test
    public void encryptAndSaveThenDecryptAndSaveRestoresTheFile() throws Exception {
        // The content is longer than one block, so the file path is tested across block boundaries
        // and not just on one padded block.
        byte[] content = "letter content, long enough to span blocks of the cipher".getBytes();
        FileUtils.getInstance().saveFile(content, file("plain.txt").getPath());

        security.encryptAndSave(file("plain.txt").getPath(), file("sealed.bin").getPath());
        security.decryptAndSave(file("sealed.bin").getPath(), file("restored.txt").getPath());

        assertArrayEquals(content, FileUtils.getInstance().readFile(file("restored.txt").getPath()));
    }

    @Test
    public void oldWholeFileFormatFallsBackAndIsRewritten() throws Exception {
        byte[] content = "an old letter".getBytes();
        FileUtils files = FileUtils.getInstance();
        // encrypt(byte[]) produces the whole-file output that decryptAndSave must still accept.
        files.saveFile(security.encrypt(content), file("old.bin").getPath());

        security.decryptAndSave(file("old.bin").getPath(), file("old.txt").getPath());

        assertArrayEquals(content, files.readFile(file("old.txt").getPath()));
        // Deleted so that the next read can only see what the second decryptAndSave writes.
        file("again.txt").delete();
        security.decryptAndSave(file("old.bin").getPath(), file("again.txt").getPath());
        assertArrayEquals(content, files.readFile(file("again.txt").getPath()));
        // A length unlike that of a fresh whole-file encryption shows that the first
        // decryptAndSave rewrote old.bin in the other format, and the read into again.txt shows
        // the rewritten file still decrypts.
        assertNotEquals(new String(security.encrypt(content)).length(), files.readFile(file("old.bin").getPath()).length);
    }
}
