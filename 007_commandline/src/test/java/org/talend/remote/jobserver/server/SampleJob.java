package org.talend.remote.jobserver.server;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import routines.system.NoHeaderObjectInputStream;
import routines.system.NoHeaderObjectOutputStream;
import routines.system.TraceDataBean;
import routines.system.TraceStatusBean;

/**
 * The job that the tests' archives run: it prints its working directory and a context parameter on both streams,
 * writes its resuming log, sends two stats lines and two trace beans when given the stats and trace ports, prints the
 * number of lines its context asks for, then sleeps or exits with the code its context asks for.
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
        if (params.containsKey("stat_port")) {
            try (Socket socket = new Socket(params.get("client_host"), Integer.parseInt(params.get("stat_port")));
                    Writer stats = new OutputStreamWriter(socket.getOutputStream())) {
                stats.write("stats 1\nstats 2\n");
            }
        }
        if (params.containsKey("trace_port")) {
            try (Socket socket = new Socket(params.get("client_host"), Integer.parseInt(params.get("trace_port")))) {
                ObjectOutputStream trace = new NoHeaderObjectOutputStream(socket.getOutputStream());
                for (int line = 1; line <= 2; line++) {
                    trace.writeObject(new TraceDataBean("row1", line, new HashMap<>(Map.of("name", "row " + line))));
                }
                trace.writeObject(TraceStatusBean.ID_STATUS);
                trace.flush();
                System.out.println("probe " + new NoHeaderObjectInputStream(socket.getInputStream()).readObject());
            }
        }
        for (int line = 1; line <= Integer.parseInt(params.getOrDefault("lines", "0")); line++) {
            System.out.println("line " + line);
        }
        Thread.sleep(Long.parseLong(params.getOrDefault("sleep", "0")));
        System.exit(Integer.parseInt(params.getOrDefault("exitCode", "0")));
    }
}
