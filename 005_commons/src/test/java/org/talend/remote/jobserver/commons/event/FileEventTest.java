/*
 * Checks FileEvent equality inside a HashSet using fresh instances: an event with the same type
 * and file is not added twice, and a new equal object removes the stored one.
 */
package org.talend.remote.jobserver.commons.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FileEventTest {

    @Test
    void freshInstanceRemovesTheSameEvent() {
        Set<FileEvent> events = new HashSet<>();
        events.add(new FileEvent(FileEvent.TYPE.APPEARED, new File("/tmp/a.txt")));
        events.add(new FileEvent(FileEvent.TYPE.MODIFIED, new File("/tmp/a.txt")));
        // Same type and path as the first add, so the set holds two events, not three.
        events.add(new FileEvent(FileEvent.TYPE.APPEARED, new File("/tmp/a.txt")));
        assertEquals(2, events.size());
        assertTrue(events.remove(new FileEvent(FileEvent.TYPE.APPEARED, new File("/tmp/a.txt"))));
        assertEquals(Set.of(new FileEvent(FileEvent.TYPE.MODIFIED, new File("/tmp/a.txt"))), events);
    }
}
