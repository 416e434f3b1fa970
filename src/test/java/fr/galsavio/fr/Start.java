package fr.galsavio.fr;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.BankServer;

/**
 * The start command: starts the stand-in bank server on a loopback port, points the app at it, launches the
 * app under Robolectric and plays the steps given in -Dsteps ("step; step; ..." or "@file", one step a line),
 * printing the screen's visible texts and saving its PNG (-Dshots, default target/start) after each step.
 * Steps: {@code type ID TEXT}, {@code click ID-or-TEXT}, {@code scroll [TEXT]}, {@code back}, {@code wait [SECONDS]}.
 * <pre>mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dsteps="..."</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w360dp-h740dp-xhdpi")
public class Start {

    @BeforeClass
    public static void startServer() throws IOException {
        System.out.println("bank server: " + BankServer.startForApp());
    }

    @Test
    public void start() throws IOException {
        ScreenDriver driver = new ScreenDriver(new File(System.getProperty("shots", "target/start")));
        driver.launch(RuntimeEnvironment.getApplication());
        driver.report("start");
        for (String step : steps(System.getProperty("steps", ""))) {
            try {
                driver.step(step);
            } finally {
                driver.report(step);
            }
        }
    }

    static List<String> steps(String spec) throws IOException {
        String text = spec.startsWith("@") ? new String(Files.readAllBytes(Paths.get(spec.substring(1))), StandardCharsets.UTF_8) : spec;
        List<String> steps = new ArrayList<>();
        for (String step : text.split("[;\n]")) {
            if (!step.trim().isEmpty() && !step.trim().startsWith("#")) {
                steps.add(step.trim());
            }
        }
        return steps;
    }
}
