/*
 * The start of the program (jobs 1 to 5): what Main does, the startup blacklist choice, the
 * password reset, the data folder and the default blacklist.
 */
package cccc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Section;

class AvvioTest {

    @BeforeAll
    static void avvia() throws Exception {
        Programma.avvia();
    }

    @Test
    void avvioDnsConsoleEPid() throws Exception {
        ARecord a = (ARecord) Programma.chiedi("router.casa").getSection(Section.ANSWER).get(0);
        assertEquals("192.168.1.1", a.getAddress().getHostAddress());
        assertEquals(200, Programma.get("/").stato);
        assertEquals(String.valueOf(ProcessHandle.current().pid()),
                Files.readString(Programma.dati.resolve("dnsserver.pid")).trim());
        assertTrue(Programma.get("/api/session").corpo.contains("\"auth\":false"));
    }
}
