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
 * app under Robolectric and plays the steps given in -Dsteps ("step; step; ..." or "@file", one step a line, "#" a comment
 * line), printing the screen's visible texts and saving its PNG (-Dshots, default target/start) after each step.
 * Steps:
 * <ul>
 * <li>{@code type ID TEXT}: types into the field with this id name; {@code type ID in ROW-TEXT = TEXT}: into the one in
 * the row showing ROW-TEXT; TEXT {@code @sms}: the one-time code the stand-in bank last texted to the customer;</li>
 * <li>{@code click ID-or-TEXT}: the view with this id name or showing this text (a list row's own click first, else the
 * list's); {@code click ID in ROW-TEXT}: the view with this id name in the row showing ROW-TEXT;</li>
 * <li>an ID may be {@code CONTAINER/ID}: the view with that id inside the view with the id CONTAINER
 * ({@code type amountEditText/bredCompoundEditText 45.60});</li>
 * <li>{@code scroll [TEXT]}, {@code back}, {@code wait [SECONDS]};</li>
 * <li>{@code swipe ID left|right}: the pager with this id to its next (left) or previous (right) page;</li>
 * <li>{@code date YYYY-MM-DD}: this day in the date picker dialog on screen (then {@code click OK}); {@code date +N} or
 * {@code date -N}: N days after or before today (the stand-in bank's data is dated from today);</li>
 * <li>{@code ok ID}: the keyboard's action key on this field (its IME action: done, go, search, next...);</li>
 * <li>{@code press ID-or-TEXT}: a long press;</li>
 * <li>{@code web FIELD=VALUE ...}: posts the form of the page the web view loaded with these fields and hands the answer's
 * redirect to the app's web view client, or prints an answer without one (a web view's loaded address shows as "web: URL");</li>
 * <li>{@code allow}: allows the runtime permission the app asked for last; {@code pick FILE}: returns this file to the
 * file picker the app opened; {@code launch}: starts the app again from the launcher;</li>
 * <li>{@code reader}: gives the phone a fingerprint reader; {@code fingerprint [wrong|cancel]}: the enrolled finger, a
 * wrong one or the cancel button on the app's biometric prompt (shown as "fingerprint prompt: ...");</li>
 * <li>{@code link URL|@sms}: opens the link (or the one in the bank's last text) as the phone's camera or browser does.</li>
 * </ul>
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
        // Reports the first screen before any step, so an empty -Dsteps still prints and saves one
        // screen.
        driver.report("start");
        for (String step : steps(System.getProperty("steps", ""))) {
            // The report in finally runs even when a step throws. The screen the failing step left
            // is printed and saved before the failure ends the test, and the later steps are not
            // played.
            try {
                driver.step(step);
            } finally {
                driver.report(step);
            }
        }
    }

    static List<String> steps(String spec) throws IOException {
        boolean file = spec.startsWith("@");
        String text = file ? new String(Files.readAllBytes(Paths.get(spec.substring(1))), StandardCharsets.UTF_8) : spec;
        List<String> steps = new ArrayList<>();
        // The file form splits on "\n" only. The trim below removes the "\r" a CRLF file leaves at
        // each line's end.
        for (String step : text.split(file ? "\n" : ";")) {
            if (!step.trim().isEmpty() && !step.trim().startsWith("#")) {
                steps.add(step.trim());
            }
        }
        return steps;
    }
}
