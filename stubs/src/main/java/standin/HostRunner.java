// Host runner's console (no real counterpart): ticks 20 times a second on the main thread and runs the
// lines read from stdin between ticks; at end of input it stops the server.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

public final class HostRunner {
    private static final String END = new String("end of input");

    public static void main(String[] args) throws Exception {
        Host host = Host.start(args);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception failure) {
                Host.out.println("console: " + failure);
            }
            lines.add(END);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line == END) {
                    host.stop();
                    return;
                }
                Host.out.println("> " + line);
                host.run(line);
            }
            host.tick(1);
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
    }
}
