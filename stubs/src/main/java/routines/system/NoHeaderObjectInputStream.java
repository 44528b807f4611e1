// Stand-in for the jobs' runtime class NoHeaderObjectInputStream, written from its callers in this project.
package routines.system;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashSet;
import java.util.Set;

/**
 * An ObjectInputStream for a stream written without the serialization header, which resolves only the classes
 * it is given plus a few basic java.lang and java.util ones (strings, boxed numbers, dates, common collections
 * and primitive arrays). Any other class is refused with an InvalidClassException.
 */
public class NoHeaderObjectInputStream extends ObjectInputStream {

    private static final Set<String> BASIC_CLASSES = Set.of("java.lang.String", "java.lang.Boolean",
            "java.lang.Character", "java.lang.Number", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
            "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.util.Date", "java.util.HashMap",
            "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.ArrayList", "java.util.LinkedList",
            "java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet", "[Z", "[B", "[C", "[S", "[I",
            "[J", "[F", "[D", "[Ljava.lang.String;");

    private final Set<String> allowed = new HashSet<>(BASIC_CLASSES);

    public NoHeaderObjectInputStream(InputStream in, Class<?>... allowedClasses) throws IOException {
        super(in);
        for (Class<?> allowedClass : allowedClasses) {
            allowed.add(allowedClass.getName());
        }
    }

    @Override
    protected void readStreamHeader() {
        // the writer sends no header
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!allowed.contains(desc.getName())) {
            throw new InvalidClassException(desc.getName(), "class not allowed in this stream");
        }
        return super.resolveClass(desc);
    }
}
