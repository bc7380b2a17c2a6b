/*
 * File helpers for copying, reading, writing, Base64-encoding and deleting files by path. copyFile
 * picks one of four routes from the two encryption flags: bytes are copied unchanged when both
 * flags match, and SecurityUtils decrypts or encrypts when they differ. Stream copies move data in
 * 8192-byte chunks. Files opened here are closed here, while passed-in streams stay with the
 * caller except in writeBase64.
 */
package au.gov.welsarix.childsupport.common;

import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import au.gov.welsarix.childsupport.security.utils.SecurityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Provide utility methods around common file operations.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    public enum Folder {
        Temp,
        Letters,
        Documents,
        ExtTemp,
        Personal,
        ExtCache
    }

    private FileUtils() {
    }

    public static FileUtils getInstance() {
        return new FileUtils();
    }

    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line;
        // readLine drops line terminators, so lines are joined with nothing between them: 'a',
        // newline, 'b' gives 'ab'.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }

    public void copyFile(String source, String dest, boolean isSrceEncrypted, boolean isDstEncrypted) throws IOException {

        // The two unchanged-copy routes go through saveFile, which will not overwrite, so an
        // existing dest is left as is and only an error is logged.
        if (isSrceEncrypted) {
            if (isDstEncrypted) {// copy encrypted source as is -> dest
                InputStream is = new FileInputStream(source);
                saveFile(is, dest);
                is.close();
            } else {// decrypt and save source -> dest
                SecurityUtils.getInstance().decryptAndSave(source, dest);
            }
        } else {
            if (isDstEncrypted) {// encrypt and save source -> dest
                SecurityUtils.getInstance().encryptAndSave(source, dest);
            } else {// save file(is) -> dest
                InputStream is = new FileInputStream(source);
                saveFile(is, dest);
                is.close();
            }
        }
    }

    /*
        This method will write the stream to the given file if that file does not exist yet
     */
    public void saveFile(InputStream is, String file) throws IOException {
        File f = new File(file);
        File parent = f.getParentFile();
        // The path needs a parent directory. The mkdirs result is ignored, and if the folder is
        // still missing, createNewFile throws IOException.
        parent.mkdirs();
        // Atomically creates the file only if it is absent, so existing files are never
        // overwritten; the input stream is left open.
        if (f.createNewFile()) {
            RandomAccessFile out = new RandomAccessFile(f, "rw");
            int size;
            byte buffer[] = new byte[8192];
            try {
                while ((size = is.read(buffer)) != -1) {
                    out.write(buffer, 0, size);
                }
            } finally {
                out.close();
            }
        } else {
            Log.e(TAG, "Failed to save file " + file);
        }
    }

    public void writeBase64(String path, FileOutputStream output) throws IOException {
        // Closing this wrapper in finally writes the final Base64 padding and also closes the
        // caller's output stream; DEFAULT inserts line breaks.
        Base64OutputStream base64OutputStream = new Base64OutputStream(output, Base64.DEFAULT);
        RandomAccessFile input = new RandomAccessFile(path, "r");
        int size;
        byte buffer[] = new byte[8192];
        try {
            while ((size = input.read(buffer)) != -1) {
                base64OutputStream.write(buffer, 0, size);
            }
            base64OutputStream.flush();
        } finally {
            input.close();
            base64OutputStream.close();
        }
    }

    public void write(String path, FileOutputStream output) throws IOException {
        RandomAccessFile input = new RandomAccessFile(path, "r");
        int size;
        byte buffer[] = new byte[8192];
        try {
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
        } finally {
            input.close();
        }
        // Unlike writeBase64, the output is only flushed, not closed.
        output.flush();
    }

    /*
        This method will return a byte array containing the contents of the given file
     */
    public byte[] readFile(String path) throws IOException {
        byte[] buff = new byte[0];
        RandomAccessFile f = new RandomAccessFile(path, "r");
        synchronized (f) {
            try {
                long length = f.length();
                // The cast round-trips only for lengths that fit in an int: 3 GB casts to a
                // negative int, fails the test and is rejected before any allocation.
                if ((int) length == length) {
                    buff = new byte[(int) length];
                    f.readFully(buff);
                } else {
                    throw new IOException("File size >= 2 GB");
                }
            } finally {
                try {
                    f.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to close file", ex);
                }
            }
            return buff;
        }
    }

    /*
    This method will write the given byte array to the start of the specified file
 */
    public void saveFile(byte[] source, String path) throws IOException {
        // Mode rws creates a missing file and syncs content and metadata on each write. Nothing is
        // truncated: 4 bytes written over a 10-byte file leave its last 6 bytes in place.
        RandomAccessFile f = new RandomAccessFile(path, "rws");
        try {
            f.write(source);
        } finally {
            f.close();
        }
    }

    /*
        This method will delete the specified file
     */
    public void delete(String filePath) {

        File file = new File(filePath);
        // Only direct children are removed, so a non-empty child directory survives and the final
        // delete then fails; failures are not reported.
        if (file.isDirectory()) {
            for (String child : file.list()) {
                File childFile = new File(file, child);
                childFile.delete();
            }
        }

        file.delete();
    }
}
