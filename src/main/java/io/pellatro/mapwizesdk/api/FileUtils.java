/*
 * Recursive file helpers for deleting a tree, copying a tree and extracting a zip archive. The two
 * copying paths share one chunked stream transfer.
 */
package io.pellatro.mapwizesdk.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FileUtils {

    /**
     * Deletes a file or a directory with its content.
     */
    static void delete(File file) {
        // listFiles gives null for a plain file or an unreadable directory, so recursion stops
        // there. Children go first because a directory can be removed only once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    copy(new File(source, child), new File(target, child));
                }
            }
            return;
        }
        // Both streams are closed by try-with-resources even when transfer throws, and an existing
        // target file is overwritten.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            transfer(in, out);
        }
    }

    /**
     * Extracts the zip file into the directory.
     */
    static void unzip(String zipFile, String directory) throws IOException {
        File root = new File(directory);
        // Canonical paths resolve '..' segments and symbolic links, so comparing them shows where
        // an entry really lands.
        String rootPath = root.getCanonicalPath();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(root, entry.getName());
                String filePath = file.getCanonicalPath();
                // The appended separator stops a sibling such as '/data/outside' from passing as
                // inside root '/data/out'. An entry '../x' under '/data/out' resolves to '/data/x'
                // and is refused with an IOException, which ends the whole extraction.
                if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // An archive may list a file without its directory entry, so the parent
                    // directories are created first.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        transfer(zip, out);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    private static void transfer(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1. For a zip stream that means the end of the
        // current entry. Each pass writes only the bytes actually read.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
