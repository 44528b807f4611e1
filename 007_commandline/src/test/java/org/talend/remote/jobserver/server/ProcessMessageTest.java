/*
 * Checks that a started server advertises its process-message publisher and relays a run's stats
 * and trace streams to a ZeroMQ subscriber on the run's topic. It also checks that a
 * process-message port already in use stops the server from starting. A third test checks that a
 * run refused partway through setup leaves no execution running and frees its stats port. Each
 * test opens the server, the client and any ZeroMQ or JMX resource in one try-with-resources
 * block, so they close in reverse order.
 */
package org.talend.remote.jobserver.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.IJobExecution;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * A run's stats and traces published over ZeroMQ, as a subscriber beside the server receives them.
 */
class ProcessMessageTest {

    @TempDir
    Path dir;

    @Test
    void statsAndTracesReachTheSubscriber() throws Exception {
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir);
                ZContext context = new ZContext()) {
            // The compatibility infos are a JSON string; its process_message object carries the
            // publisher's availability flag and port.
            JSONObject processMessage = new JSONObject(jobs.client.checkServer().getCompatibilityInfos())
                    .getJSONObject("process_message");
            assertTrue(processMessage.getBoolean("available"));
            assertEquals(server.processMessagePort, processMessage.getInt("port"));

            // The socket belongs to the ZContext, which is closed last by the try-with-resources
            // block.
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.connect("tcp://127.0.0.1:" + server.processMessagePort);
            // The subscription filters on the first frame and must equal the job_topic_id passed
            // to the run, and it is set before the run starts, because a publisher does not keep
            // messages sent before a subscriber joins.
            subscriber.subscribe("topic_1".getBytes());
            // With a 20 s timeout, recvStr returns null instead of blocking forever, so a missing
            // message fails the topic assertion below.
            subscriber.setReceiveTimeOut(20_000);
            String id = jobs.uploadAndDeploy("traced");
            // Fresh free ports are passed as the job's stat_port and trace_port, and SampleJob
            // connects to them to send its two stats lines and two trace beans.
            IJobExecution execution = jobs.run(id, Map.of("job_topic_id", "topic_1", "stat_port",
                    String.valueOf(JobServerProcess.freePort()), "trace_port", String.valueOf(JobServerProcess.freePort())),
                    Map.of());

            // the two executors publish side by side: each one's messages come in order
            Map<String, List<String>> received = new TreeMap<>();
            // Six messages are expected: two stats DATA plus FINISHED, and two trace DATA plus
            // FINISHED; each message is two frames, the topic and then a JSON body.
            for (int i = 0; i < 6; i++) {
                assertEquals("topic_1", subscriber.recvStr());
                JSONObject message = new JSONObject(subscriber.recvStr());
                // Messages are grouped by dtype so that interleaving between the two streams does
                // not matter, while the order within each stream is kept.
                received.computeIfAbsent(message.getString("dtype"), k -> new ArrayList<>())
                        .add(message.getString("mtype") + " " + message.getString("data"));
            }
            // Each stats line becomes one DATA message; each trace bean becomes JSON with nbline,
            // data and cid; each stream ends with ACTION FINISHED.
            assertEquals(Map.of("STATS_LOGS", List.of("DATA stats 1", "DATA stats 2", "ACTION FINISHED"), "TRACE",
                    List.of("DATA {\"nbline\":1,\"data\":{\"name\":\"row 1\"},\"cid\":\"row1\"}",
                            "DATA {\"nbline\":2,\"data\":{\"name\":\"row 2\"},\"cid\":\"row1\"}", "ACTION FINISHED")),
                    received);
            // The run is waited out before its stdout is read, so the probe line printed after the
            // trace exchange is already there.
            jobs.waitForEnd(execution);
            // After sending its status request, SampleJob prints "probe " followed by the object
            // read back on the trace socket, so this shows that the server answered
            // NEXT_BREAKPOINT.
            assertTrue(jobs.client.requestStdOutputJob(execution).contains("probe NEXT_BREAKPOINT"));
        }
    }

    @Test
    void takenProcessMessagePortStopsTheStart() throws Exception {
        // The server is built but not started; the port is bound on loopback before start so the
        // publisher's bind fails.
        try (JobServerProcess server = new JobServerProcess(dir);
                ServerSocket taken = new ServerSocket(server.processMessagePort, 1, InetAddress.getLoopbackAddress())) {
            assertThrows(IllegalStateException.class, server::start);
            // The full server output is passed as the failure message.
            assertTrue(server.outputContains(
                    "java.net.BindException: Address already in use for mq port : " + server.processMessagePort),
                    server.output());
        }
    }

    @Test
    void runThePublisherRefusesIsNotLeftRunningNorHoldsItsStatsPort() throws Exception {
        // A JMXMP connector to the monitoring port reads the server's MBean after the refused run.
        try (JobServerProcess server = new JobServerProcess(dir.resolve("home")).start();
                JobClient jobs = new JobClient(server, dir);
                JMXConnector connector = JMXConnectorFactory
                        .connect(new JMXServiceURL("jmxmp", "127.0.0.1", server.monitoringPort))) {
            String id = jobs.uploadAndDeploy("refused");
            int statPort = JobServerProcess.freePort();
            // the stats executor is started before the trace port is refused
            assertThrows(ClientServerException.class, () -> jobs.run(id,
                    Map.of("job_topic_id", "topic_2", "stat_port", String.valueOf(statPort), "trace_port", "80"), Map.of()));
            TalendJobServerMBean agent = JMX.newMBeanProxy(connector.getMBeanServerConnection(),
                    new ObjectName(TalendJobServerMBean.BEAN_NAME), TalendJobServerMBean.class);
            // The refused run must not remain among the running executions.
            assertTrue(agent.getRunningExecutions().isEmpty());
            // Binding the stats port succeeds only if the server no longer holds it; otherwise
            // this throws and fails the test.
            new ServerSocket(statPort, 1, InetAddress.getLoopbackAddress()).close();
        }
    }
}
