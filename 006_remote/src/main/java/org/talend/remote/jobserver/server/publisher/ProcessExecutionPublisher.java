/*
 * Owns one ZeroMQ context and PUB socket, bound by start, and a cached thread pool running one
 * executor per startProcessExecutor call. Executors publish through sendMessage, which sends the
 * execution id as topic frame and the JSON text as second frame, serialized on this object's lock.
 * Any error an executor reports is logged with its execution id and stops the whole publisher,
 * which closes ZeroMQ and interrupts the pool threads. Host and port setters matter only if called
 * before start.
 */
package org.talend.remote.jobserver.server.publisher;

import java.io.IOException;
import java.net.BindException;
import java.net.SocketException;
import java.nio.channels.ClosedByInterruptException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.jobserver.commons.config.JobServerConfiguration;
import org.talend.utils.json.JSONObject;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import zmq.ZError;

/**
 * Publishes the data and actions of job executions on a ZeroMQ PUB socket.
 *
 * Each execution gets one executor per data type (trace or stats logs), which
 * listens on its own port and forwards what the job sends, using the execution
 * id as the topic.
 */
public class ProcessExecutionPublisher {

    protected static final Logger LOG = LoggerFactory.getLogger(ProcessExecutionPublisher.class);

    public static final int DEFAULT_PORT = 8555;

    /**
     * With ZeroMQ tcp addresses, * binds on all interfaces.
     */
    public static final String DEFAULT_HOST = "*";

    private final String idRootServer;

    /**
     * Each executor blocks on its own socket, so each needs its own thread; a cached pool creates
     * them on demand.
     */
    private ExecutorService threadPoolService = Executors.newCachedThreadPool();

    private int processMessagePort = DEFAULT_PORT;

    private String processMessageHost = DEFAULT_HOST;

    private ZMQ.Context context;

    private ZMQ.Socket publisher;


    /**
     * Set by stop and never cleared here, so sendMessage drops messages from then on.
     */
    protected AtomicBoolean stopThread = new AtomicBoolean();

    public ProcessExecutionPublisher(String idRootServer) {
        this.idRootServer = idRootServer;
    }

    public String getIdRootServer() {
        return idRootServer;
    }

    public int getProcessMessagePort() {
        return processMessagePort;
    }

    public String getProcessMessageHost() {
        return processMessageHost;
    }

    public ProcessExecutionPublisher setProcessMessageHost(String processMessageHost) {
        this.processMessageHost = processMessageHost;
        return this;
    }

    @Deprecated
    public ProcessExecutionPublisher setProcessMesagePort(int processMessagePort) {
        return setProcessMessagePort(processMessagePort);
    }

    public ProcessExecutionPublisher setProcessMessagePort(int processMessagePort) {
        this.processMessagePort = processMessagePort;
        return this;
    }

    public boolean isRunning() {
        // Reads the calling thread's interrupt flag, so an executor thread interrupted by
        // shutdownNow sees false.
        return !stopThread.get() && !Thread.currentThread().isInterrupted();
    }

    public void stop() {
        // Only the first call closes ZeroMQ and interrupts the pool threads; later calls do
        // nothing.
        if (stopThread.compareAndSet(false, true)) {
            LOG.info("Stopping Publisher");
            closeMQ();
            threadPoolService.shutdownNow();
        }
    }

    protected void processException(Throwable t, String message) {
        // A ClosedByInterruptException cause, which Java channel I/O throws when its thread is
        // interrupted, is logged instead of its wrapper.
        if (t.getCause() instanceof ClosedByInterruptException) {
            LOG.error(message, t.getCause());
        } else {
            LOG.error(message, t);
        }
        // Every reported error, even from a single execution, stops publishing for all executions.
        this.stop();
    }

    /**
     * Unwraps one level of cause before logging, then stops the publisher like processException.
     */
    protected void catchException(Thread t, Throwable e) {
        if (e.getCause() != null) {
            e = e.getCause();
        }
        LOG.error(e.getMessage(), e);
        this.stop();
    }

    public boolean start() throws Exception {
        createPublisher();
        return true;
    }

    protected void createPublisher() throws IOException, ZMQException {
        try {
            // Checked first, so an invalid port fails before any ZeroMQ resource exists.
            if (getProcessMessagePort() < 1024 || getProcessMessagePort() > 65535) {
                throw new SocketException("The MQ port is invalid");
            }
            // A second start while resources are open is refused; closeMQ nulls both fields, which
            // lets this check pass again.
            if (context != null || publisher != null) {
                throw new IOException("The publisher have been started");
            }
            String addr = "tcp://" + getProcessMessageHost() + ":" + getProcessMessagePort();

            context = ZMQ.context(1);
            publisher  = context.socket(ZMQ.PUB);
            publisher.bind(addr);
            LOG.info("Publisher started on: {}", addr);

        } catch (ZMQException e) {
            // the socket and context of a failed start are closed, so that a later start may bind
            closeMQ();
            // An address in use becomes java.net.BindException naming the port, so callers can
            // catch a standard bind failure; other ZeroMQ errors propagate unchanged.
            if (e.getErrorCode() == ZError.EADDRINUSE) {
                throw new BindException(ZError.toString(ZError.EADDRINUSE) + " for mq port : " + getProcessMessagePort());
            } else {
                throw e;
            }
        }
    }

    /**
     * Each close is tried on its own with runtime errors swallowed; the socket is closed before
     * the context because ZeroMQ's term waits for the context's open sockets.
     */
    protected void closeMQ() {
        try {
            if (publisher != null) {
                publisher.close();
                publisher = null;
            }
        } catch (RuntimeException e) {
        }
        try {
            if (context != null) {
                context.term();
                context = null;
            }
        } catch (RuntimeException e) {
        }
    }

    public ProcessDataExecutor startProcessExecutor(final MessageType.DataType dataType, String executionId, int processPort) throws IOException {
        // A prefix such as " <<exec42>> " tags every error message of this execution.
        final String messagePrefix = " <<" + executionId + ">> ";
        if (LOG.isDebugEnabled()) {
            LOG.debug(MessageFormat.format("Starting executor {0} for {1} on port {2}", messagePrefix, dataType.toString(), processPort));
        }
        ProcessDataExecutor processMonitor;
        // TRACE uses the object-exchange subclass, every other data type the line reader; both
        // anonymous subclasses publish with the execution id as topic and report errors to this
        // publisher.
        if (MessageType.DataType.TRACE == dataType) {
            processMonitor = new ProcessDataExecutor4Trace(executionId, processPort) {
                @Override
                protected void sendData(JSONObject data) throws Exception {
                    ProcessExecutionPublisher.this.sendMessage(getExecutionId(), data);
                }

                @Override
                protected void processException(Throwable t) {
                    String message = messagePrefix + t.getMessage();
                    ProcessExecutionPublisher.this.processException(t, message);
                }
            };
        } else {
            processMonitor = new ProcessDataExecutor(dataType, executionId, processPort) {
                @Override
                protected void sendData(JSONObject data) throws Exception {
                    ProcessExecutionPublisher.this.sendMessage(getExecutionId(), data);
                }

                @Override
                protected void processException(Throwable t) {
                    String message = messagePrefix + t.getMessage();
                    ProcessExecutionPublisher.this.processException(t, message);
                }
            };
        }
        // The timeout is set before execute so run applies it to accept; since the constructor
        // already bound the port, callers can read getServerPort from the returned executor.
        processMonitor.setTimeout(getTraceAndStatsTimeout());
        threadPoolService.execute(processMonitor);
        return processMonitor;
    }

    protected synchronized void sendMessage(String executionId, JSONObject data) throws IOException, ZMQException {
        // Once stopped or interrupted, messages are dropped without error. The executors' threads
        // share the one socket, so their two-frame messages are sent one at a time.
        if (isRunning()) {
            // sendMore marks the topic frame; subscribers match on a prefix of this first frame,
            // so subscribing to an execution id selects that execution's messages.
            publisher.sendMore(executionId);
            publisher.send(data.toString());
        }
    }

    protected int getTraceAndStatsTimeout() {
        // The 0 fallback means executors wait for their job with no accept timeout.
        int timeout = 0;
        try {
            timeout = JobServerConfiguration.getTraceAndStatsLogsTimeout();
        } catch (Exception e) {
            LOG.debug("Can't load the timeout configuration for TRACE and STATS_LOGS, will use 0 by default.", e);
        }
        return timeout;
    }

}
