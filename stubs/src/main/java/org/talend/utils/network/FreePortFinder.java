// Stand-in for the maker's utils library class FreePortFinder, written from its callers in this project.
package org.talend.utils.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds ports that can be bound. The ports handed out are remembered by all instances alike, and are not
 * handed out again until {@link #removePort(int)} releases them.
 */
public class FreePortFinder {

    private static final Set<Integer> HANDED_OUT = new HashSet<>();

    /**
     * @return the first port from {@code from} to {@code to} (both included) that is not handed out and can be
     * bound on all addresses, or -1 if there is none
     */
    public int searchFreePort(int from, int to) {
        synchronized (HANDED_OUT) {
            for (int port = from; port <= to; port++) {
                if (!HANDED_OUT.contains(port) && isFree(port)) {
                    HANDED_OUT.add(port);
                    return port;
                }
            }
        }
        return -1;
    }

    public void removePort(int port) {
        synchronized (HANDED_OUT) {
            HANDED_OUT.remove(port);
        }
    }

    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
