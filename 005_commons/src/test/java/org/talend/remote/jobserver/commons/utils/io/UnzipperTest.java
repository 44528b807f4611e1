/*
 * Tests Unzipper on small zip files built in a temporary folder: extraction with progress, and
 * refusal of an entry nested too deep. Each entry's content is its own name, so an extracted file
 * can be checked against its path.
 */
package org.talend.remote.jobserver.commons.utils.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipperTest {

    @TempDir
    Path dir;

    private File zip(String name, String... entries) throws IOException {
        File zip = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void unzipsAndReportsProgress() throws IOException {
        Unzipper unzipper = new Unzipper(zip("job.zip", "a.txt", "b/c.txt", "b/d.txt", "e.txt").getPath());
        // No entry has been extracted yet, so the reported share is 0.
        assertEquals(0, unzipper.getPercentUnarchived());
        File target = dir.resolve("out").toFile();
        unzipper.unarchive(target.getPath());
        assertEquals("b/c.txt", Files.readString(target.toPath().resolve("b/c.txt")));
        // the last entry's index is 3 of 4
        assertEquals(75, unzipper.getPercentUnarchived());
    }

    @Test
    void tooDeepEntryIsRefusedAndNothingRemains() throws IOException {
        // Seventy "d/" folders plus the file make a 71-part path; the first entry is shallow, so
        // the refusal must come from this one.
        String deep = "d/".repeat(70) + "f.txt";
        Unzipper unzipper = new Unzipper(zip("deep.zip", "ok.txt", deep).getPath());
        File target = dir.resolve("deep").toFile();
        IOException e = assertThrows(JobLimitException.class, () -> unzipper.unarchive(target.getPath()));
        assertTrue(e.getMessage().contains("depth"));
        // The target folder must not exist after the failure, so whatever was already extracted,
        // such as ok.txt, is removed as well.
        assertFalse(target.exists());
    }

    @Test
    void refusedEntryBesideTheArchiveKeepsItsError() throws IOException {
        Unzipper unzipper = new Unzipper(zip("beside.zip", "ok.txt", "d/".repeat(70) + "f.txt").getPath());
        // Called with no target, unarchive still fails with JobLimitException, and the archive
        // file itself must survive the cleanup.
        assertThrows(JobLimitException.class, unzipper::unarchive);
        assertTrue(dir.resolve("beside.zip").toFile().isFile());
    }
}
