/*
 * Declares a single callback through which implementers receive a FileEvent describing a file
 * change.
 */
package org.talend.remote.jobserver.server.fileevent;

import org.talend.remote.jobserver.commons.event.FileEvent;

public interface IFileListener
{
	void fireFileChanged(FileEvent fileEvent);
}
