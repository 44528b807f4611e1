/*
 * Checks that a Job written to Properties and rebuilt from them keeps its id, parent id, archive
 * path, name, project and state, and that Properties without job data are refused with a
 * RuntimeException.
 */
package org.talend.remote.jobserver.commons.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class JobPropertiesTest {

    @Test
    void savedJobIsReadBack() {
        Job job = new Job("id1", "parent1", "/tmp/archive.zip", "myJob", "PROJ", JOB_STATE.READY_TO_RUN);
        Job read = new Job(job.getProperties());
        assertEquals("id1", read.getId());
        assertEquals("parent1", read.getParentId());
        assertEquals("/tmp/archive.zip", read.getArchiveFilePath());
        assertEquals("myJob", read.getName());
        assertEquals("PROJ", read.getProjectName());
        assertEquals(JOB_STATE.READY_TO_RUN, read.jobState);
    }

    @Test
    void propertiesWithoutJobAreRefused() {
        // An empty Properties holds none of the saved keys.
        assertThrows(RuntimeException.class, () -> new Job(new Properties()));
    }
}
