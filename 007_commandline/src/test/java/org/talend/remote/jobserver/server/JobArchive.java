/*
 * Writes dir/<job>.zip, replacing any file there, and returns it. The zip holds a run script, the
 * compiled bytes of SampleJob and four runtime classes read through their class loaders, then one
 * entry for each extra name.
 */
package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import routines.system.NoHeaderObjectInputStream;
import routines.system.NoHeaderObjectOutputStream;
import routines.system.TraceDataBean;
import routines.system.TraceStatusBean;

/**
 * Builds a job archive as the server runs it: &lt;job&gt;/&lt;job&gt;_run.sh, whose java line runs {@link SampleJob}
 * from the job's folder, the job's class and the jobs' runtime classes it sends traces with, plus any extra entries.
 */
public final class JobArchive {

    private JobArchive() {
    }

    public static File build(Path dir, String jobName, String... extraEntries) throws IOException {
        File archive = dir.resolve(jobName + ".zip").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry(jobName + "/" + jobName + "_run.sh"));
            // The script changes to its own folder and puts that folder on the class path, so the
            // class entries below, stored under <job>/, are found by their package paths.
            zip.write(("#!/bin/sh\ncd `dirname $0`\nROOT_PATH=`pwd`\njava -Xms16M -cp .:$ROOT_PATH "
                    + SampleJob.class.getName() + " --context=Default\n").getBytes(StandardCharsets.UTF_8));
            for (Class<?> jobClass : new Class<?>[] { SampleJob.class, NoHeaderObjectInputStream.class,
                    NoHeaderObjectOutputStream.class, TraceDataBean.class, TraceStatusBean.class }) {
                // A class a.b.C becomes a/b/C.class, the path its loader serves it under.
                String classEntry = jobClass.getName().replace('.', '/') + ".class";
                zip.putNextEntry(new ZipEntry(jobName + "/" + classEntry));
                try (InputStream classBytes = jobClass.getClassLoader().getResourceAsStream(classEntry)) {
                    classBytes.transferTo(zip);
                }
            }
            for (String entry : extraEntries) {
                zip.putNextEntry(new ZipEntry(entry));
                // An extra entry's name is also its content, and its path is used as given, not
                // under the job folder.
                zip.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
        return archive;
    }
}
