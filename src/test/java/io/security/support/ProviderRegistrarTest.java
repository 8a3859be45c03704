/*
 * Runs a small Java program in a child JVM and compares the provider names it prints before and
 * after loading ProviderRegistrar. With the Bouncy Castle classes on the class path, BC must be
 * appended to the list; without them, the list must stay the same.
 */
package io.security.support;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Registration happens when ProviderRegistrar is loaded and depends on the class path, so each case
 * loads it in a fresh JVM (no Android involved) and compares the providers before and after.
 */
public class ProviderRegistrarTest {
    /**
     * The probe prints the two comma-joined name lists separated by a bar, which the tests split
     * on. print adds no line break, so the second part compares as it is.
     */
    private static final String PROBE = "import java.security.*; import java.util.*; import java.util.stream.*;"
            + " public class Probe { static String names() { return Arrays.stream(Security.getProviders())"
            + " .map(Provider::getName).collect(Collectors.joining(\",\")); }"
            + " public static void main(String[] a) throws Exception { String before = names();"
            + " Class.forName(\"io.security.support.ProviderRegistrar\"); System.out.print(before + \"|\" + names()); } }";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void registersTheProviderFoundOnTheClassPath() throws Exception {
        // location gives the jar or class folder each class came from, so the child's class path
        // holds only ProviderRegistrar's location and Bouncy Castle's.
        String[] providers = loadWith(location(ProviderRegistrar.class) + File.pathSeparator
                + location(Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider"))).split("\\|");
        // Expecting the old list plus ,BC means BC is added last, after every provider present
        // before.
        assertEquals(providers[0] + ",BC", providers[1]);
    }

    @Test
    public void leavesTheProvidersAloneWithoutIt() throws Exception {
        String[] providers = loadWith(location(ProviderRegistrar.class)).split("\\|");
        assertEquals(providers[0], providers[1]);
    }

    private static String location(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    private String loadWith(String classPath) throws Exception {
        File probe = folder.newFile("Probe.java");
        Files.writeString(probe.toPath(), PROBE);
        // Given a .java file, the java launcher compiles and runs it from source, so no compile
        // step is needed.
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                probe.getPath()).redirectErrorStream(true).start();
        String out = new String(java.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output is the failure message, so with stderr merged in, its stack trace
        // shows when it exits non-zero; all output is read before waiting.
        assertEquals(out, 0, java.waitFor());
        return out;
    }
}
