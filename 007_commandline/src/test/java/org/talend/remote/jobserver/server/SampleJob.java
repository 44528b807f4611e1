package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The job that the tests' archives run: it prints its working directory and a context parameter on both streams,
 * writes its resuming log, then sleeps or exits with the code its context asks for.
 */
public class SampleJob {

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].equals("--context_param") ? args[++i] : args[i].replaceFirst("^--", "");
            int equals = arg.indexOf('=');
            if (equals > 0) {
                params.put(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
        System.out.println("out " + params.get("greeting") + " in " + new File("").getAbsolutePath());
        System.err.println("err " + params.get("greeting"));
        String resumingLog = params.get("resuming_logs_dir_path");
        if (resumingLog != null) {
            new File(resumingLog).getParentFile().mkdirs();
            try (Writer writer = new FileWriter(resumingLog)) {
                writer.write("resumed " + params.get("greeting") + "\n");
            }
        }
        Thread.sleep(Long.parseLong(params.getOrDefault("sleep", "0")));
        System.exit(Integer.parseInt(params.getOrDefault("exitCode", "0")));
    }
}
