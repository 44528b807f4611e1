// Stand-in for the maker's utils library class FileDirCleaner, written from its callers in this project.
package org.talend.utils.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the old entries found directly in a directory (no recursion into the entries, a deleted directory goes
 * with its content). Among the entries of the scanned kind whose name matches, sorted newest first by last
 * modification, an entry is old when it is beyond the first {@code maxEntries} (if that is above 0) or older than
 * {@code maxAgeMs} (if that is above 0).
 */
public class FileDirCleaner {

    private static final Logger LOG = LoggerFactory.getLogger(FileDirCleaner.class);

    /** Which kind of entries a cleaner looks at. */
    public enum SCAN_STRATEGY {
        FILES,
        DIRECTORIES
    }

    private final boolean doAction;

    private final SCAN_STRATEGY strategy;

    private final int maxEntries;

    private final long maxAgeMs;

    /**
     * @param doAction false for a dry run, which deletes nothing and does not ask the filter
     */
    public FileDirCleaner(boolean doAction, SCAN_STRATEGY strategy, int maxEntries, long maxAgeMs) {
        this.doAction = doAction;
        this.strategy = strategy;
        this.maxEntries = maxEntries;
        this.maxAgeMs = maxAgeMs;
    }

    /**
     * @param fileRegex the pattern file names must match with the FILES strategy, null for any
     * @param dirRegex the pattern directory names must match with the DIRECTORIES strategy, null for any
     * @param filter asked for each old entry before deleting it, may be null
     * @return the number of entries deleted (in a dry run, the number of old entries)
     */
    public int clean(String pathDir, String fileRegex, String dirRegex, FileDirCleanerFilter filter) {
        File[] entries = pathDir == null ? null : new File(pathDir).listFiles();
        if (entries == null) {
            return 0;
        }
        boolean files = strategy == SCAN_STRATEGY.FILES;
        String regex = files ? fileRegex : dirRegex;
        Pattern pattern = regex == null ? null : Pattern.compile(regex);
        List<File> candidates = new ArrayList<>();
        for (File entry : entries) {
            if ((files ? entry.isFile() : entry.isDirectory())
                    && (pattern == null || pattern.matcher(entry.getName()).matches())) {
                candidates.add(entry);
            }
        }
        candidates.sort(Comparator.comparingLong(File::lastModified).reversed());

        long now = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < candidates.size(); i++) {
            File entry = candidates.get(i);
            boolean tooMany = maxEntries > 0 && i >= maxEntries;
            boolean tooOld = maxAgeMs > 0 && now - entry.lastModified() > maxAgeMs;
            if (!tooMany && !tooOld) {
                continue;
            }
            if (!doAction) {
                count++;
            } else if ((filter == null || filter.acceptClean(entry)) && delete(entry.toPath())) {
                count++;
            }
        }
        return count;
    }

    private static boolean delete(Path path) {
        try (Stream<Path> walk = Files.walk(path)) {
            List<Path> paths = new ArrayList<>();
            walk.forEach(paths::add);
            // children before their parent
            for (int i = paths.size() - 1; i >= 0; i--) {
                Files.deleteIfExists(paths.get(i));
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Unable to delete {}: {}", path, e.toString());
            return false;
        }
    }
}
