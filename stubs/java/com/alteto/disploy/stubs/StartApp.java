// The start command's entry point: runs the signage server stand-in and the app (under Robolectric,
// which stands in for the TV) in this JVM. Usage: mvn -q test-compile exec:java [-Dexec.args=SECONDS]
package com.alteto.disploy.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class StartApp {
    public static void main(String[] args) {
        System.setProperty("disploy.run.seconds", args.length > 0 ? args[0] : "300");
        SignageServer server = SignageServer.start(8480);
        System.out.println("[start] server stand-in at " + server.baseUrl() + "; pair with: stubs/pair CODE");
        Result result = new JUnitCore().run(AppRun.class);
        result.getFailures().forEach(f -> System.out.println("[start] " + f.getTrace()));
        server.stop();
        // Robolectric leaves a non-daemon main thread behind.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
