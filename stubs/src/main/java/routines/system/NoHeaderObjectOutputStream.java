// Stand-in for the jobs' runtime class NoHeaderObjectOutputStream, written from its callers in this project.
package routines.system;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An ObjectOutputStream that writes no serialization header, for a reader that does not expect one.
 */
public class NoHeaderObjectOutputStream extends ObjectOutputStream {

    public NoHeaderObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    @Override
    protected void writeStreamHeader() {
        // the reader expects no header
    }
}
