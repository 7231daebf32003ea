/*
 * The start of the program (jobs 1 to 5): what Main does, the startup blacklist choice, the
 * password reset, the data folder and the default blacklist.
 */
package cccc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Section;

class AvvioTest {

    @BeforeAll
    static void avvia() throws Exception {
        // Runs once for the whole class, so every test below shares one running program and one
        // data folder; any test that edits a file there restores it before finishing.
        Programma.avvia();
    }

    @Test
    void avvioDnsConsoleEPid() throws Exception {
        // Takes the first answer record and casts it to ARecord, so a missing answer or a non-A
        // record fails the test with an exception instead of an assertion message.
        ARecord a = (ARecord) Programma.chiedi("router.casa").getSection(Section.ANSWER).get(0);
        assertEquals("192.168.1.1", a.getAddress().getHostAddress());
        assertEquals(200, Programma.get("/").stato);
        // The pid file must hold this JVM's own pid, which shows the server runs inside the test
        // process; trim removes the trailing newline.
        assertEquals(String.valueOf(ProcessHandle.current().pid()),
                Files.readString(Programma.dati.resolve("dnsserver.pid")).trim());
        // No login has happened yet, so the session must report auth false.
        assertTrue(Programma.get("/api/session").corpo.contains("\"auth\":false"));
    }

    @Test
    void sceltaDellaBlacklistAllAvvio() throws Exception {
        Path f = Programma.dati.resolve("scelta.txt");
        // Three lines: a hosts-style entry, an adblock-style rule with mixed case and a trailing
        // path, and a line that is neither; the load below expects the first two, lowercased and
        // stripped, and the third ignored.
        Files.writeString(f, "0.0.0.0 scelta.example\n||Altra.Scelta.example^/x\nriga non valida\n");
        String[][] conFile = { { "-b", f.toString() }, { "--blacklist", f.toString(), "--default" },
                { "x", "--blacklist=" + f, "-b", "altro.txt" } };
        // Each array must select f: a plain -b, a --blacklist that a later --default does not
        // override, and a --blacklist= form after an unrelated argument, where the later -b
        // altro.txt loses to the first choice.
        for (String[] args : conFile) assertEquals(f, BlacklistManager.chooseStartupBlacklistFile(args));
        // With --default before -b, the result must be null, meaning the default list is used, so
        // the flag that comes first decides.
        assertNull(BlacklistManager.chooseStartupBlacklistFile(new String[] { "--default", "-b", f.toString() }));
        assertEquals(Set.of("scelta.example", "altra.scelta.example"), BlacklistManager.loadBlacklistFromFile(f));
        // A missing file must raise FileNotFoundException rather than yield an empty set.
        assertThrows(FileNotFoundException.class,
                () -> BlacklistManager.loadBlacklistFromFile(Programma.dati.resolve("manca.txt")));
    }

    @Test
    void resetDellaPassword() throws Exception {
        ConsoleAuth.resetPassword();
        assertEquals("", Impostazioni.get(Impostazioni.PWD_HASH));
        assertFalse(Files.exists(ConsoleAuth.FILE_PASSWORD_INIZIALE));
        // After the reset the stored hash is empty, so the old password must be refused with 401.
        assertEquals(401, Programma.login("127.0.0.3", Programma.password).stato);
        // Constructing ConsoleAuth with no stored hash writes a new initial password file; its
        // second line, index 1, holds the new password.
        new ConsoleAuth();
        String nuova = Files.readAllLines(ConsoleAuth.FILE_PASSWORD_INIZIALE).get(1).trim();
        assertEquals(200, Programma.login("127.0.0.1", nuova).stato);
        // Saved back so later logins in this and other classes use the new password.
        Programma.password = nuova;
    }

    @Test
    void cartellaDeiDati() throws Exception {
        assertEquals(Programma.dati, BlacklistManager.BASE_DIR);
        // The test expects vecchia_lista.txt and whitelist.txt with exactly these contents, and no
        // file named 1a2b3c4d.txt.
        assertEquals("vecchia.example\n", Files.readString(Programma.dati.resolve("vecchia_lista.txt")));
        assertFalse(Files.exists(Programma.dati.resolve("1a2b3c4d.txt")));
        assertEquals("ok.giochi.example\n", Files.readString(Programma.dati.resolve("whitelist.txt")));
    }

    @Test
    void blacklistPredefinita() throws Exception {
        List<String> salvata = Files.readAllLines(Programma.dati.resolve("blacklist.txt"));
        assertTrue(salvata.containsAll(List.of("giochi.example", "scommesse.example", "ipv6.example",
                "percorso.example", "social.example", "pubblicita.example", "locale.example")));
        // None of these four strings may appear as a line in the saved blacklist; the assertion
        // message names the one that failed.
        for (String no : List.of("eccezione.example", "spenta.example", "non", "valida!"))
            assertFalse(salvata.contains(no), no);
        assertEquals(Set.of("ok.giochi.example"), BlacklistManager.loadWhitelist());

        // una sorgente gia' scaricata e poi messa a [OFF] non blocca piu' dal riavvio dopo
        Programma.scrivi("sorgenti.txt", Programma.sorgentiTxt().replace("[OFF]", "[ON]"));
        // With every [OFF] switched to [ON], spenta.example is loaded; once the original file is
        // written back, the same call must leave it out.
        assertTrue(BlacklistManager.loadBlacklist().contains("spenta.example"));
        Programma.scrivi("sorgenti.txt", Programma.sorgentiTxt());
        assertFalse(BlacklistManager.loadBlacklist().contains("spenta.example"));
        // Reloading must not rewrite blacklist.txt: its lines match the copy read at the start.
        assertEquals(salvata, Files.readAllLines(Programma.dati.resolve("blacklist.txt")));

        Path sorgenti = Programma.dati.resolve("sorgenti.txt");
        // With sorgenti.txt gone, loadSourceEntries must return 11 built-in entries, all enabled
        // with https URLs, and write them back to the file as [ON] lines.
        Files.delete(sorgenti);
        try {
            List<SourceEntry> predefinite = BlacklistManager.loadSourceEntries();
            assertEquals(11, predefinite.size());
            assertTrue(predefinite.stream().allMatch(s -> s.enabled && s.url.startsWith("https://")));
            assertTrue(Files.readString(sorgenti).contains("[ON] https://"));
        } finally {
            // Restores the local http sources so other tests keep resolving against them.
            Programma.scrivi("sorgenti.txt", Programma.sorgentiTxt());
        }
    }
}
