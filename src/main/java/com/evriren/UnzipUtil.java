package com.evriren;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipUtil {

    /**
     * Writes one entry of the archive to outDir under the entry's own file name (its last path
     * segment). A missing entry, or a failed read or write, throws IOException; a partly written
     * file is deleted.
     */
    public static void extractFile(String zipPath, String entryName, String outDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null || entry.isDirectory())
                throw new FileNotFoundException("Entry '" + entryName + "' not found in " + zipPath);

            String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
            File outFile = new File(outDir, fileName);

            try (InputStream input = zip.getInputStream(entry);
                 OutputStream output = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                outFile.delete();
                throw e;
            }
        }
    }
}
