// Stand-in for the jobs' runtime class TraceDataBean, written from its callers in this project.
package routines.system;

import java.io.Serializable;
import java.util.Map;

/**
 * One row traced by a job: the connection it went through, its line number and its column values by name.
 */
public class TraceDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String connectionId;

    private final int nbLine;

    private final Map<String, String> data;

    public TraceDataBean(String connectionId, int nbLine, Map<String, String> data) {
        this.connectionId = connectionId;
        this.nbLine = nbLine;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public int getNbLine() {
        return nbLine;
    }

    public Map<String, String> getData() {
        return data;
    }
}
