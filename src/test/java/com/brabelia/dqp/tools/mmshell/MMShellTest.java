/*
 * Drives MMShell's commands from a script file, from readers, from a pre-split command and from a
 * separate JVM, all against the scratch directory's mm.properties. The tests read the shell's
 * printed text through output() and the saved file through PropertyUtil. The keystore test checks
 * that the first start writes a keystore under lib and a password entry in mm.properties, and that
 * a second start reuses both unchanged.
 */
package com.brabelia.dqp.tools.mmshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabelia.common.util.crypto.CryptoException;
import com.brabelia.common.util.crypto.PasswordCryptoFactory;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The shell's start and tool commands, run on a scratch copy of the shipped sample configuration.
 */
public class MMShellTest extends ShellTestSupport {

    /**
     * Property under which the shell stores the text that opens its keystore.
     */
    private static final String PASSWORD_KEY = "brabelia.security.password.PasswordKeyStore";

    private File props;

    @BeforeEach
    void setUp() {
        // The scratch properties file; run() points the child JVM at the same file.
        props = dir.resolve("mm.properties").toFile();
    }

    /**
     * Each call builds a new shell with the same arguments, which is how the tests get a fresh
     * start.
     */
    private MMShell start() throws Exception {
        return new MMShell(null, null, null, false, 0);
    }

    @Test
    void toolCommandsFromAScriptFile() throws Exception {
        File script = dir.resolve("script.txt").toFile();
        // The script mixes help, an unknown command, connect with no arguments (which throws) and
        // bye, after which no later line may run.
        Files.write(script.toPath(), List.of(
            "# a comment", "", "help", "help echo", "echo hi there", "frobnicate now",
            "connect", "echo still running", "bye", "echo after exit"));
        MMShell shell = start();
        shell.runCommandFile(script.getPath());
        String text = output();
        assertTrue(text.contains("echo <text>") && text.contains("get mm properties"), text);
        assertTrue(text.contains("Prints the rest of the line as it is typed."), text);
        assertTrue(text.contains("hi there"), text);
        assertTrue(text.contains("Unknown command: frobnicate now."), text);
        // a command that throws is reported and the script goes on
        assertTrue(text.contains("Name the JDBC driver class"), text);
        assertTrue(text.contains("still running"), text);
        assertFalse(text.contains("after exit"), text);
    }

    @Test
    void exitAndQuitEndTheInput() throws Exception {
        // Each word ends its own shell's input, so before is printed twice and after never.
        for (String word : new String[] {"exit", "quit"}) {
            MMShell shell = start();
            shell.acceptCommands(new StringReader("echo before\n" + word + "\necho after\n"), false);
        }
        String text = output();
        // split with limit -1 keeps trailing empty strings, so the piece count minus one counts
        // every occurrence, even one at the very end of the text.
        assertEquals(2, text.split("before", -1).length - 1, text);
        assertFalse(text.contains("after"), text);
    }

    @Test
    void firstStartWritesTheKeystoreAndTheSecondReusesIt() throws Exception {
        // The first start must leave exactly one .keystore under lib and a password entry longer
        // than 20 characters. The second start must leave both byte for byte as they were and must
        // not add a second entry.
        start().close();
        File lib = dir.resolve("lib").toFile();
        File[] stores = lib.listFiles((d, name) -> name.endsWith(".keystore"));
        assertEquals(1, stores.length);
        byte[] store = Files.readAllBytes(stores[0].toPath());
        String stored = PropertyUtil.loadProperties(props.getPath()).getProperty(PASSWORD_KEY);
        assertTrue(stored != null && stored.length() > 20, stored);

        start().close();
        assertEquals(stored, PropertyUtil.loadProperties(props.getPath()).getProperty(PASSWORD_KEY));
        assertTrue(java.util.Arrays.equals(store, Files.readAllBytes(stores[0].toPath())));
        long entries = Files.readAllLines(props.toPath()).stream().filter(l -> l.startsWith(PASSWORD_KEY)).count();
        assertEquals(1, entries);

        // the stored text opens the keystore; an altered one does not
        PasswordCryptoFactory.init(stored.toCharArray());
        char[] altered = stored.toCharArray();
        // The character at index 5 is swapped between A and B, so the altered text always differs
        // from the stored one, and init must reject it.
        altered[5] = altered[5] == 'A' ? 'B' : 'A';
        assertThrows(CryptoException.class, () -> PasswordCryptoFactory.init(altered));
    }

    @Test
    void setAndGetMMProperties() throws Exception {
        MMShell shell = start();
        // The quoted word keeps its space, and the ü must survive the write and the reload.
        shell.acceptCommands(new StringReader(
            "set mm properties sample.size=12 \"sample.name=two words\" sample.city=Z\u00fcrich\nget mm properties\n"), false);
        Properties saved = PropertyUtil.loadProperties(props.getPath());
        assertEquals("12", saved.getProperty("sample.size"));
        assertEquals("two words", saved.getProperty("sample.name"));
        assertEquals("Z\u00fcrich", saved.getProperty("sample.city"));
        assertTrue(saved.getProperty(PASSWORD_KEY) != null);
        // The saved file begins with its header comment and keeps the password entry beside the
        // new properties.
        assertTrue(Files.readAllLines(props.toPath()).get(0).startsWith("# mm.properties"));
        String text = output();
        assertTrue(text.contains("sample.name=two words"), text);
        // sample.size must be listed after the heading that get mm properties prints.
        assertTrue(text.indexOf("sample.size=12", text.indexOf("The properties of mm.properties")) > 0, text);
        // a word that is no property is refused, and the file stays as it is
        shell.runSingleCommand(new String[] {"set", "mm", "properties", "oops"});
        assertTrue(output().contains("Expected a property as name=value, got \"oops\""));
        assertEquals(saved, PropertyUtil.loadProperties(props.getPath()));
    }

    @Test
    void commandLineOptions() throws Exception {
        // Each option runs in a new JVM, so the shell starts through its main class as from a
        // command line; -batch with -command echoes the words without asking for a VDB.
        String help = run("-help");
        assertTrue(help.contains("-script <file>") && help.contains("-command <words>"), help);
        String single = run("-batch", "-command", "echo", "one", "word");
        assertTrue(single.contains("one word"), single);
        assertFalse(single.contains("No VDB is open"), single);
        String bad = run("-nonsense");
        assertTrue(bad.contains("Usage:"), bad);
    }

    private String run(String... args) throws Exception {
        // The child uses this JVM's java binary and class path, with system properties pointing
        // the shell at the scratch directory, the properties file and the plugins directory.
        List<String> command = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-D" + MMShell.MMSHELL_DIR + "=" + dir, "-D" + MMShell.MM_PROPERTIES + "=" + props,
            "-D" + MMShell.PLUGINS_PROP + "=" + dir.resolve("plugins"), MMShell.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the child's stdin gives it end of input at once, so it cannot wait for commands.
        // The run is bounded at 60 seconds, and its output, with stderr merged in, is read as
        // UTF-8.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
