// Stand-in for the Windows service launcher, the host program that runs a Java class as a Windows service; it is not
// rebuilt. Like that host, it starts the named class's main and, when told to stop, calls the class's static
// stopService(); here the stop request is the line "stop" on its standard input.
package com.roeschter.jsl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public final class ServiceLauncher {

    private ServiceLauncher() {
    }

    /**
     * @param args the service class's name, then the arguments of its main
     */
    public static void main(String[] args) throws Exception {
        Class<?> service = Class.forName(args[0]);
        service.getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().equals("stop")) {
                System.out.println("Stopping the service " + args[0]);
                service.getMethod("stopService").invoke(null);
                return;
            }
        }
    }
}
