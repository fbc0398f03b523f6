package cocos.baowen.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes every file under a folder into one zip file. Files whose names end with a no-compress
 * suffix are stored, all others are deflated, and excluded files and folders are left out.
 */
public class ZipUtil {

    /**
     * @param srcDir           the folder to zip; its own name is not part of the entry names
     * @param outPath          the zip file to write
     * @param keepDirStructure true names each entry by its path relative to srcDir, false by its
     *                         bare name
     * @param noCompressSuffix names ending with one of these are stored without compression
     * @param exclude          a file or folder whose name or relative path equals one of these is
     *                         left out, a folder with all it holds
     */
    public static void toZip(String srcDir, String outPath, boolean keepDirStructure,
                             String[] noCompressSuffix, String[] exclude) throws IOException {
        File sourceFile = new File(srcDir);
        if (!sourceFile.isDirectory()) {
            throw new FileNotFoundException("Input dir not found: " + srcDir);
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outPath))) {
            compress(sourceFile, "", zos, keepDirStructure, noCompressSuffix, exclude);
        }
    }

    private static void compress(File dir, String path, ZipOutputStream zos, boolean keepDirStructure,
                                 String[] noCompressSuffix, String[] exclude) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Could not list " + dir);
        }
        if (files.length == 0 && path.length() > 0) {
            zos.putNextEntry(new ZipEntry(keepDirStructure ? path : dir.getName() + "/"));
            zos.closeEntry();
        }
        List<String> excluded = Arrays.asList(exclude);
        for (File file : files) {
            String relativePath = path + file.getName();
            if (excluded.contains(file.getName()) || excluded.contains(relativePath)) {
                continue;
            }
            if (file.isDirectory()) {
                compress(file, relativePath + "/", zos, keepDirStructure, noCompressSuffix, exclude);
            } else {
                writeFile(file, keepDirStructure ? relativePath : file.getName(), zos,
                        endsWithAny(file.getName(), noCompressSuffix));
            }
        }
    }

    private static void writeFile(File file, String entryName, ZipOutputStream zos, boolean store)
            throws IOException {
        ZipEntry entry = new ZipEntry(entryName);
        if (store) {
            // A stored entry needs its sizes and CRC before its data is written.
            try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(file), new CRC32())) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                }
                entry.setCrc(in.getChecksum().getValue());
            }
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(file.length());
            entry.setCompressedSize(file.length());
        }
        zos.putNextEntry(entry);
        Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String suffix : suffixes) {
            // An empty suffix would match every name.
            if (suffix.length() > 0 && name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}
