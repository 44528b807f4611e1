/*
 * Sends a job archive to a remote server from the command line, then deploys it, runs it and
 * reports how it ended. The archive goes over the file port, and the program polls until the
 * transfer ends or fails. Over the command port it then requests deployment and polls until that
 * reports ENDED. It starts the job with the context pairs from the remaining arguments and polls
 * every 200 ms while the execution runs. The execution is looked up in the same
 * JobsManagerClientSide that was handed to the CommandClient.
 */
import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.remote.jobserver.client.CommandClient;
import org.talend.remote.jobserver.client.JobSenderClient;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.talend.remote.jobserver.commons.JobsManagerClientSide;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;

/**
 * A library caller's part: uploads a job archive, deploys it, runs it, waits for its end and prints its output.
 * Arguments: host command-port file-port archive project job [context-key=value ...]
 */
public class RunJob {

    public static void main(String[] args) throws Exception {
        InetAddress host = InetAddress.getByName(args[0]);
        JobSenderClient sender = new JobSenderClient(host, Integer.parseInt(args[2]), new File(args[3]));
        sender.sendJob(args[4], args[5], "");
        // The wait has no time limit, and a failed send also ends it.
        while (!sender.isFileTransferEnded() && !sender.isSendingFileFailed()) {
            Thread.sleep(100);
        }
        String jobId = sender.getIdJob();

        JobsManagerClientSide jobsManager = new JobsManagerClientSide();
        CommandClient client = new CommandClient(host, Integer.parseInt(args[1]), System.out, jobsManager);
        client.requestDeployJob(jobId);
        while (client.requestJobIsDeployed(jobId).getStatus() != PROCESSING_STATUS.ENDED) {
            Thread.sleep(100);
        }
        Map<String, String> context = new HashMap<>();
        for (int i = 6; i < args.length; i++) {
            // Splits at the first '=', so "db=a=b" gives key "db" and value "a=b"; an argument
            // with no '=' makes indexOf return -1, and substring then throws.
            context.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        String executionId = client.requestStartJob(jobId, List.of(), new HashMap<>(), context);
        IJobExecution execution = jobsManager.getJobExecution(executionId);
        while (client.requestJobExecutionState(execution).isRunning()) {
            Thread.sleep(200);
        }
        System.out.println("Job " + jobId + " execution " + executionId + " ended "
                + client.requestJobExecutionStateMessage(execution).getJobExecutionState());
        client.requestStdOutputJob(execution);
        client.close();
    }
}
