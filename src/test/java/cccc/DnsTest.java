/*
 * The DNS server on UDP 53 (jobs 6 to 12), through real queries to 127.0.0.1:53; a laboratory's
 * PC is a query sent from another loopback address. The upstream is the stand-in on 10.53.0.2.
 */
package cccc;

import static cccc.Programma.chiedi;
import static cccc.Programma.indirizzo;
import static cccc.Programma.rcode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

class DnsTest {

    /**
     * Shorthand for the response code every blocked name must get.
     */
    private static final int NXDOMAIN = Rcode.NXDOMAIN;

    @BeforeAll
    static void avvia() throws Exception {
        Programma.avvia();
    }

    @Test
    void dominioInBlacklist() throws Exception {
        // A blocked name gets NXDOMAIN, and the reply keeps the question name.
        Message m = chiedi("giochi.example");
        assertEquals(NXDOMAIN, m.getRcode());
        assertEquals(Name.fromString("giochi.example."), m.getQuestion().getName());
        // A subdomain of a blacklisted domain is blocked too.
        assertEquals(NXDOMAIN, rcode("127.0.0.1", "chat.social.example"));
        // la whitelist vince sulla blacklist
        assertEquals("192.0.2.21", indirizzo("127.0.0.1", "ok.giochi.example"));
    }

    @Test
    void nomeLocale() throws Exception {
        Message m = chiedi("router.casa");
        // Local names are answered by this server itself with the AA flag set.
        assertTrue(m.getHeader().getFlag(Flags.AA));
        assertEquals("192.168.1.1", indirizzo(m));
    }

    @Test
    void inoltro() throws Exception {
        // A name found in no list is forwarded upstream.
        assertEquals("192.0.2.11", indirizzo("127.0.0.1", "libri.example"));

        // primario muto: risponde il secondario
        ForwardResolver doppio = new ForwardResolver();
        doppio.configura("10.53.0.3", Programma.DNS_FINTO);
        Message r = doppio.forward(Message.newQuery(
                Record.newRecord(Name.fromString("europa.eu."), Type.A, DClass.IN)));
        assertEquals("192.0.2.10", indirizzo(r));

        // nessun DNS risponde (il dnsmasq del DNS finto fermato, la sua rete resta): SERVFAIL
        ProcessHandle dnsmasq = ProcessHandle.of(Long.parseLong(
                Files.readString(Path.of("/run/dnsstub-dnsmasq.pid")).trim())).orElseThrow();
        // Kills the upstream server process found through its pid file and waits for it to exit,
        // so the next query cannot reach it.
        dnsmasq.destroy();
        dnsmasq.onExit().get();
        try {
            // With no upstream answering, the client must get SERVFAIL rather than a timeout.
            assertEquals(Rcode.SERVFAIL, rcode("127.0.0.1", "scuola.example"));
        } finally {
            // Restarts the upstream in finally; the next assertion shows forwarding has resumed.
            Programma.esegui("stubs/upstream-dns/start");
        }
        assertEquals("192.0.2.12", indirizzo("127.0.0.1", "scuola.example"));
    }

    @Test
    void laboratori() throws Exception {
        // LabA (127.0.0.10-19): solo la sua lista, senza la generale
        assertEquals(NXDOMAIN, rcode("127.0.0.11", "solo-a.example"));
        assertEquals("192.0.2.20", indirizzo("127.0.0.11", "giochi.example"));
        // LabB: generale + la sua lista; le liste di LabA e di Altri non valgono
        assertEquals(NXDOMAIN, rcode("127.0.0.21", "giochi.example"));
        assertEquals("192.0.2.22", indirizzo("127.0.0.21", "solo-a.example"));
        assertEquals("192.0.2.24", indirizzo("127.0.0.21", "solo-altri.example"));
        // Altri: ogni altro IP
        assertEquals(NXDOMAIN, rcode("127.0.0.50", "solo-altri.example"));
        assertEquals(NXDOMAIN, rcode("127.0.0.50", "giochi.example"));
        // LabC: la sua lista manca, ricade sulla generale con un avviso
        assertEquals(NXDOMAIN, rcode("127.0.0.30", "giochi.example"));
        // /api/labs needs a session.
        Programma.login();
        assertTrue(Programma.get("/api/labs").corpo
                .contains("LabC: nessuna delle sue liste è disponibile, uso la blacklist generale"));

        // LabA spento: non blocca nulla, LabB continua a bloccare
        assertEquals(200, Programma.post("/api/labs/toggle", "lab=LabA").stato);
        try {
            assertEquals("192.0.2.22", indirizzo("127.0.0.11", "solo-a.example"));
            assertEquals(NXDOMAIN, rcode("127.0.0.21", "giochi.example"));
        } finally {
            Programma.post("/api/labs/toggle", "lab=LabA");
        }
        assertEquals(NXDOMAIN, rcode("127.0.0.11", "solo-a.example"));
    }

    @Test
    void redirector() throws Exception {
        // Five quick allowed/blocked pairs from one client make the allowed name blocked even for
        // a different client; four pairs, or five pairs with 150 ms before each blocked query,
        // leave it resolvable.
        coppie("127.0.0.41", "rimando1.example", 5, 0);
        assertEquals(NXDOMAIN, rcode("127.0.0.42", "rimando1.example"));
        coppie("127.0.0.43", "rimando2.example", 4, 0);
        assertEquals("192.0.2.31", indirizzo("127.0.0.42", "rimando2.example"));
        coppie("127.0.0.44", "rimando3.example", 5, 150);
        assertEquals("192.0.2.32", indirizzo("127.0.0.42", "rimando3.example"));
    }

    /** n volte: il dominio permesso e, dopo la pausa, uno bloccato, dallo stesso client. */
    private static void coppie(String ip, String permesso, int n, long pausaMs) throws Exception {
        for (int i = 0; i < n; i++) {
            chiedi(ip, permesso);
            Thread.sleep(pausaMs);
            // A new blocked name each round, r0 to r4 under giochi.example, so no two pairs repeat
            // the same blocked query.
            chiedi(ip, "r" + i + ".giochi.example");
        }
    }

    @Test
    void statistiche() throws Exception {
        Programma.login();
        chiedi("127.0.0.22", "statistiche.example");
        chiedi("127.0.0.22", "statistiche.giochi.example");
        String uno = "{\"domain\":\"statistiche.example\",\"count\":1}";
        String bloccato = "{\"domain\":\"statistiche.giochi.example\",\"count\":1}";
        assertTrue(Programma.get("/api/visited").corpo.contains(uno));
        assertTrue(Programma.get("/api/visited?lab=LabB").corpo.contains(uno));
        assertFalse(Programma.get("/api/visited?lab=LabA").corpo.contains(uno));
        assertTrue(Programma.get("/api/blocked").corpo.contains(bloccato));
        assertTrue(Programma.get("/api/blocked?lab=LabB").corpo.contains(bloccato));

        // With stats=no, the test expects both lists to read [] afterwards, including the entries
        // counted just above.
        assertEquals(200, Programma.post("/api/settings/privacy", "level=nessuno&days=7&stats=no").stato);
        try {
            chiedi("127.0.0.22", "spente.example");
            chiedi("127.0.0.22", "spente.giochi.example");
            assertEquals("[]", Programma.get("/api/visited").corpo);
            assertEquals("[]", Programma.get("/api/blocked?lab=LabB").corpo);
        } finally {
            // Turns statistics back on for the other tests.
            Programma.post("/api/settings/privacy", "level=nessuno&days=7&stats=si");
        }
    }

    @Test
    void registro() throws Exception {
        Files.createDirectories(Registro.DIR);
        // Log files are named registro-<date>.txt.
        Path oggi = Registro.DIR.resolve("registro-" + LocalDate.now() + ".txt");
        Path vecchio = Registro.DIR.resolve("registro-2000-01-01.txt");
        Path recente = Registro.DIR.resolve("registro-" + LocalDate.now().minusDays(2) + ".txt");
        Files.writeString(vecchio, "x\n");
        Files.writeString(recente, "x\n");
        try {
            // At BLOCCATI only blocked queries are logged; at COMPLETO every query is, and 7 days
            // of retention remove the 2000-01-01 file while keeping the two-day-old one.
            Registro.configura(Registro.Livello.BLOCCATI, 7);
            chiedi("127.0.0.51", "registro.giochi.example");
            chiedi("127.0.0.51", "registro-libero.example");
            Registro.configura(Registro.Livello.COMPLETO, 7);
            chiedi("127.0.0.51", "registro-completo.example");
            // Polls up to 50 times, 100 ms apart, because the log line is not yet written when
            // chiedi returns.
            for (int i = 0; i < 50 && !(Files.exists(oggi)
                    && Files.readString(oggi).contains("registro-completo.example")); i++) Thread.sleep(100);
            String testo = Files.readString(oggi);
            // Blocked lines show the lab and BLOCCATO but not the client address; the address
            // appears only in the line written at COMPLETO.
            assertTrue(testo.contains("  Altri  BLOCCATO  registro.giochi.example"), testo);
            assertFalse(testo.contains("registro-libero.example"), testo);
            assertTrue(testo.contains("  Altri  127.0.0.51  ok  registro-completo.example"), testo);
            assertFalse(testo.replace("127.0.0.51  ok", "").contains("127.0.0.51"), testo);
            assertFalse(Files.exists(vecchio));
            assertTrue(Files.exists(recente));

            // cancellaTutto returns the number of files deleted: today's file and the recent one.
            assertEquals(2, Registro.cancellaTutto());
            assertFalse(Files.exists(oggi) || Files.exists(recente));
        } finally {
            // Logging goes back off whatever the outcome.
            Registro.configura(Registro.Livello.NESSUNO, 7);
        }
    }
}
