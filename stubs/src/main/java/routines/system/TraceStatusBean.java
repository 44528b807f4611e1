// Stand-in for the jobs' runtime class TraceStatusBean, written from its callers in this project.
package routines.system;

import java.io.Serializable;

/**
 * The status strings exchanged on a trace socket. The job sends ID_STATUS to ask how to go on, answered with
 * NEXT_BREAKPOINT, and UI_STATUS to ask whether a listener is there, answered with STATUS_OK.
 */
public class TraceStatusBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ID_STATUS = "ID_STATUS";

    public static final String UI_STATUS = "UI_STATUS";

    public static final String NEXT_BREAKPOINT = "NEXT_BREAKPOINT";

    public static final String STATUS_OK = "STATUS_OK";
}
