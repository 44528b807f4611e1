package org.talend.remote.jobserver.commons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JobsManagerLockTest {

    @Test
    void jobLockRules() {
        JobsManagerServerSide manager = new JobsManagerServerSide();
        assertTrue(manager.blockThread("job1", 1L));
        // the same holder takes it again, another holder is refused at once
        assertTrue(manager.blockThread("job1", 1L));
        assertFalse(manager.blockThread("job1", 2L));
        // another job is independent
        assertTrue(manager.blockThread("job2", 2L));
        // only the holder releases
        manager.releaseThreadForId("job1", 2L);
        assertFalse(manager.blockThread("job1", 2L));
        manager.releaseThreadForId("job1", 1L);
        manager.releaseThreadForId("job1", 1L);
        assertTrue(manager.blockThread("job1", 3L));
        // releaseThread frees every job of the holder
        manager.releaseThread(2L);
        assertTrue(manager.blockThread("job2", 1L));
        assertFalse(manager.blockThread("job1", 1L));
    }
}
