/*
 * Extracts a zip archive to disk while enforcing job-server limits: the archive's name length, the
 * entry count, path depth, entry name length, folder name length, path containment and total
 * uncompressed size. Each pass reopens the archive from its path as a fresh ZipInputStream, so
 * counting, extracting, Perl detection and line reading do not depend on each other. Both
 * extraction methods send each entry through checkEntry, createFoldersIfNotExists (which uses
 * mkdirs) and StreamCopier.copy, threading one byte total through copy so the size cap covers the
 * whole archive. Any failure goes to deletePartiallyExtracted, which removes the target folder and
 * rethrows. The library-aware variant sends matching jar/zip entries to a shared cache folder and
 * serializes its key map beside the extracted files.
 */
package org.talend.remote.jobserver.commons.utils.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.config.JobLimit;
import org.talend.remote.jobserver.commons.message.LibraryDescriptor;
import org.talend.utils.io.FilesUtils;

public class Unzipper extends AbstractUnarchiver {

    private final static Logger LOG = LoggerFactory.getLogger(Unzipper.class);

    private final String archiveFilePath;

    /**
     * Folder holding the archive; entries go here whenever no target folder is given.
     */
    private final String parentAbsolutePath;

    public Unzipper(String archiveFilePath) throws FileNotFoundException, JobLimitException {
        this.archiveFilePath = archiveFilePath;
        File file = new File(archiveFilePath);
        // Only the archive's own file name is measured, not its folders.
        if (file.getName().length() > JobLimit.MAX_ZIP_NAME_LENGTH.intValue()) {
            JobLimit.MAX_ZIP_NAME_LENGTH.logAndThrow(LOG);
        }
        this.parentAbsolutePath = file.getParentFile().getAbsolutePath();
    }

    private ZipInputStream createInputStream(String archiveFilePath) throws FileNotFoundException {
        return new ZipInputStream(new FileInputStream(archiveFilePath));
    }

    /**
     * Open and iterate over the zip entries to count them
     */
    @Override
    public long countEntries() throws IOException {
        long nbEntries = 0;
        try (ZipInputStream zin = createInputStream(archiveFilePath)) {
            while (zin.getNextEntry() != null) {
                nbEntries++;
            }
        }
        return nbEntries;
    }

    public void unarchive(String targetFolder) throws IOException {

        long entryIndex = 0;
        long totalReadInBytes = 0;
        long start = Calendar.getInstance().getTimeInMillis();
        try (ZipInputStream zin = createInputStream(archiveFilePath)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // The index is passed before it is incremented and the count after, so with a
                // limit of 3 the fourth entry (count 4) throws before anything of it is written.
                setCurrentEntryIndex(entryIndex++);
                checkMaxZippedEntries(entryIndex);
                String destinationFolder = targetFolder == null ? parentAbsolutePath : targetFolder;

                // specify a location to store the entry.
                String filePath = destinationFolder + "/" + ze.getName();
                boolean isDirectory = ze.isDirectory();
                // Limits are checked before any folder or file is created for the entry.
                checkEntry(ze, isDirectory, filePath);

                // Also verifies through JobLimit that the path stays under destinationFolder
                // before creating folders.
                createFoldersIfNotExists(filePath, destinationFolder, isDirectory);

                if (!isDirectory) {
                    totalReadInBytes = StreamCopier.copy(zin, filePath, totalReadInBytes);
                }

                zin.closeEntry();
            }

        } catch (Exception e) {
            // Every exception, limit breaches included, passes through here and is always
            // rethrown, so the debug line below is logged only after a successful extraction.
            deletePartiallyExtracted(targetFolder, e);
        }
        LOG.debug("Unzipped '{}' , in {}, got {} entries for {} bytes", targetFolder,
                Calendar.getInstance().getTimeInMillis() - start, entryIndex, totalReadInBytes);
    }

    public void unarchive(String targetFolder, List<LibraryDescriptor> libsDes) throws IOException {
        // Keys are the descriptor's crc, an underscore and the Adler-32 of its name, e.g. crc 1234
        // gives "1234_" followed by the checksum; values are the names. A null list leaves the map
        // empty, so no entry is cached.
        Map<String, String> crcMap = new HashMap<String, String>();
        if (libsDes != null) {
            for (LibraryDescriptor libDes : libsDes) {
                Adler32 adler32 = new Adler32();
                adler32.update(libDes.getName().getBytes());
                String key = libDes.getCrc() + "_" + adler32.getValue();
                crcMap.put(key, libDes.getName());
            }
        }
        long entryIndex = 0;
        long totalReadInBytes = 0;
        long start = Calendar.getInstance().getTimeInMillis();
        try (ZipInputStream zin = createInputStream(archiveFilePath)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                setCurrentEntryIndex(entryIndex++);
                checkMaxZippedEntries(entryIndex);
                // specify a location to store the entry.
                String filePath = null;
                String zeFullPath = ze.getName();
                String destinationFolder = null;
                if (targetFolder != null) {
                    boolean cached = false;
                    // Only jar or zip entries without "__tdm" in their path, and only when a
                    // target folder is given, can be moved to the cache.
                    if ((zeFullPath.endsWith(".jar") || zeFullPath.endsWith(".zip")) && !zeFullPath.contains("__tdm")) {

                        int position = zeFullPath.lastIndexOf("/");
                        // With no slash, lastIndexOf gives -1 and the whole entry name is kept.
                        String fileName = zeFullPath.substring(position + 1);
                        String folder = null;
                        // Linear search by name; if two descriptors share a name, whichever
                        // HashMap iteration reaches first supplies the key.
                        for (Map.Entry<String, String> entry : crcMap.entrySet()) {
                            if (fileName.equals(entry.getValue())) {
                                folder = entry.getKey();
                                break;
                            }
                        }
                        if (folder != null) {
                            // Cuts targetFolder at its first "repository" and appends the cache
                            // path, e.g. "/srv/repository/job1" becomes "/srv/cache/lib/1234_567".
                            // If "repository" is absent, substring throws and extraction stops
                            // through the catch below.
                            destinationFolder = targetFolder.substring(0, targetFolder.indexOf("repository")) + "cache/lib/" + folder;
                            // A cached file keeps only its bare name, dropping the entry's
                            // folders.
                            filePath = destinationFolder + "/" + fileName;
                            cached = true;
                        }

                    }
                    if (!cached) {
                        destinationFolder = targetFolder;
                        filePath = destinationFolder + "/" + zeFullPath;
                    }
                } else {
                    destinationFolder = parentAbsolutePath;
                    filePath = destinationFolder + "/" + zeFullPath;
                }

                boolean isDirectory = ze.isDirectory();
                // Depth is measured on the resolved path, so for cached entries it is the cache
                // path that counts.
                checkEntry(ze, isDirectory, filePath);

                // skip the lib folder entry itself
                if (isDirectory && (zeFullPath.equals("lib/") || zeFullPath.equals("lib"))) {
                    continue;
                }

                // For cached entries the containment check is made against the cache folder, not
                // targetFolder.
                createFoldersIfNotExists(filePath, destinationFolder, isDirectory);

                if (!isDirectory) {
                    totalReadInBytes = StreamCopier.copy(zin, filePath, totalReadInBytes);
                }
                zin.closeEntry();
            }

        } catch (Exception e) {
            deletePartiallyExtracted(targetFolder, e);
        }
        LOG.debug("Unzipped '{}' , in {}, got {} entries for {} bytes", targetFolder,
                Calendar.getInstance().getTimeInMillis() - start, entryIndex, totalReadInBytes);

        // Only reached after a successful extraction, since the catch above always rethrows; the
        // map goes into "crcMap" in the target folder or, without one, beside the archive.
        File crcFile = new File((targetFolder == null ? parentAbsolutePath : targetFolder) + "/crcMap");
        crcFile.delete();
        // Standard Java serialization of the HashMap; readers must deserialize it as a Map of
        // String to String.
        try (OutputStream out = Files.newOutputStream(crcFile.toPath()); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.flush();
            oos.writeObject(crcMap);
        }
    }

    private static void checkMaxZippedEntries(long entryIndex) throws JobLimitException {
        // Compares the one-based count with "greater than", so exactly the limit is allowed.
        if (entryIndex > JobLimit.MAX_ZIPPED_ENTRIES.intValue()) {
            JobLimit.MAX_ZIPPED_ENTRIES.logAndThrow(LOG);
        }
    }

    private void checkEntry(ZipEntry ze, boolean isDirectory, String filePath) throws JobLimitException {
        // Depth is taken from the full destination path, so a deep target folder uses up part of
        // the allowance.
        int filePathDepth = getFilePathDepth(filePath);
        if (filePathDepth > JobLimit.MAX_ZIP_DEPTH.intValue()) {
            LOG.error("File path '{}' depth is: '{}'", filePath, filePathDepth);
            JobLimit.MAX_ZIP_DEPTH.logAndThrow(LOG);
        }
        if (!isDirectory) {
            String entryName = ze.getName();
            // The length covers the entry's full name inside the archive, folders included;
            // directory entries are exempt.
            int nameLength = entryName.length();
            if (nameLength > JobLimit.MAX_UNZIPPED_FILE_NAME_LENGTH.intValue()) {
                LOG.error("File name '{}' length is: '{}'", entryName, nameLength);
                JobLimit.MAX_UNZIPPED_FILE_NAME_LENGTH.logAndThrow(LOG);
            }
        }
    }

    private void deletePartiallyExtracted(String targetFolder, Exception e) throws IOException {
        LOG.error("Got exception when unzipping to folder : '" + targetFolder + "'", e);
        // Without a target folder the entries went beside the archive, whose folder is kept.
        File toDeleteIfExists = targetFolder == null ? null : Paths.get(targetFolder).toFile();
        if (toDeleteIfExists != null && toDeleteIfExists.exists()) {
            LOG.info("Partially unzipped files still remains, deleting it");
            FilesUtils.deleteFolder(toDeleteIfExists, true);
        } else {
            LOG.debug("No partially unzipped file remains");
        }
        // IOExceptions pass through unchanged; anything else is wrapped, so callers only ever see
        // IOException.
        if (e instanceof IOException) {
            throw (IOException) e;
        } else {
            throw new IOException(e);
        }
    }

    @Override
    public void unarchive() throws IOException {
        // A null target makes every entry extract beside the archive, and nothing is deleted on
        // failure.
        unarchive(null);
    }

    /**
     * Ensure the whole destination path exists and doesn't exceed the max length for folder
     */
    private void createFoldersIfNotExists(String pathStr, String destinationFolder, boolean isDirectory) throws IOException {
        JobLimit.checkNoPathManipulationAttack(pathStr, destinationFolder, LOG);

        File pathFile = new File(pathStr);
        // determine if it's a path to a file name or a path to a folder
        File pathDir = isDirectory ? pathFile : pathFile.getParentFile();

        if (!pathDir.exists()) {
            // The canonical form resolves ".." and links, so mkdirs walks the real parents.
            mkdirs(pathDir.getCanonicalFile());
        }
    }

    /**
     * Ensure the whole hierarchy of destination folder is created and checks for the max length of a folder name
     *
     * Replacement for File.mkdirs() for specific job server needs
     */
    public boolean mkdirs(File canonDir) throws JobLimitException {
        // Creates the hierarchy from the topmost missing ancestor downward, checking only the
        // names of folders it creates; with only /a existing, /a/b/c creates b, then c. Folders
        // that already exist are never length-checked.
        if (canonDir.exists()) {
            return true;
        }
        File parent = canonDir.getParentFile();
        if (parent.exists()) {
            if (canonDir.getName().length() > JobLimit.MAX_UNZIPPED_FOLDER_NAME_LENGTH.intValue()) {
                JobLimit.MAX_UNZIPPED_FOLDER_NAME_LENGTH.logAndThrow(LOG);
                return false;
            }
            return canonDir.mkdir();
        } else {
            // Once the parents exist, the second call takes the branch above and creates this
            // folder.
            return mkdirs(parent) && mkdirs(canonDir);
        }
    }

    public boolean isPerlProject() throws IOException {
        try (ZipInputStream zin = createInputStream(archiveFilePath)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Stops at the first non-directory entry ending in ".pl"; otherwise the whole
                // archive is scanned and the result is false.
                if (!ze.isDirectory() && ze.getName().endsWith(".pl")) {
                    return true;
                }
                zin.closeEntry();
            }
        }
        return false;
    }

    public List<String> getContentLines(String fileName) throws IOException {
        List<String> lines = new ArrayList<String>();
        try (ZipInputStream zin = createInputStream(archiveFilePath)) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                // Matching uses endsWith, so "run.sh" matches both "x/run.sh" and "myrun.sh"; only
                // the first match is read, and an empty list means no match.
                if (!ze.isDirectory() && ze.getName().endsWith(fileName)) {
                    // The reader stops at the end of the current entry because ZipInputStream
                    // reports end of stream per entry; bytes are decoded with the platform default
                    // charset.
                    BufferedReader br = new BufferedReader(new InputStreamReader(zin));
                    String line;
                    while ((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                    br.close();
                    break;
                }
                zin.closeEntry();
            }
        }
        return lines;
    }
}
