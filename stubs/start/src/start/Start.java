/*
 * The start command (README "Start"): starts the backend stand-in, points the
 * login screen's server URL setting at it and runs the app from its launcher activity, then does
 * the steps of the file named by -Dsteps (one a line, see App.step; # starts a comment), printing
 * the screen after each. -Dport fixes the stand-in's port (default: a free one).
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start(Integer.getInteger("port", 0));
        System.out.println("Backend stand-in at " + backend.url());
        try {
            App app = new App(backend.url()).start();
            System.out.print(app.screen());
            String steps = System.getProperty("steps");
            for (String line : steps == null ? new String[0] : Files.readAllLines(Paths.get(steps)).toArray(new String[0])) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                System.out.println("> " + line.trim());
                System.out.print(app.step(line));
            }
        } finally {
            backend.stop();
        }
    }
}
