// Stand-in for the Windows service launcher's interface Stopable, written from its callers in this project.
package com.roeschter.jsl;

/**
 * Implemented by the program the service launcher runs, to be told when the Windows service stops.
 */
public interface Stopable {

    void onServiceStop();

    /**
     * @return how long the launcher should wait for the stop
     */
    int timeToWait();
}
