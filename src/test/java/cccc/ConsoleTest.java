/*
 * The web console on port 8080 (jobs 13 to 22), called as the page's own script calls it: the
 * session cookie from /api/login and X-DNS-Console on every write.
 */
package cccc;

import static cccc.Programma.codifica;
import static cccc.Programma.get;
import static cccc.Programma.indirizzo;
import static cccc.Programma.post;
import static cccc.Programma.rcode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Rcode;

class ConsoleTest {

    @BeforeAll
    static void avvia() throws Exception {
        Programma.avvia();
    }

    @BeforeEach
    void accedi() throws Exception {
        // Runs before every test, so each one starts logged in even after a previous test cleared
        // the cookie or logged out.
        Programma.login();
    }

    @Test
    void visitaDallEstensione() throws Exception {
        assertEquals("{\"ok\":true}", Programma.post("/api/visit",
                "domain=visita.giochi.example&referrer=scuola.example&timestamp=1700000000000").corpo);
        // Same domain in mixed case; the visited list below counts it together with the lowercase
        // visit, giving count 2.
        assertEquals(200, Programma.post("/api/visit", "domain=Visita.Giochi.example").stato);
        assertEquals(200, Programma.post("/api/visit", "domain=visita-libera.example").stato);
        List<String> righe = Files.readAllLines(Programma.dati.resolve("blacklist_visitati.txt"));
        // The blocked domain is written to blacklist_visitati.txt only once despite two visits,
        // and the unblocked domain never.
        assertEquals(1, Collections.frequency(righe, "visita.giochi.example"));
        assertFalse(righe.contains("visita-libera.example"));
        String visitati = Programma.get("/api/visited").corpo;
        assertTrue(visitati.contains("{\"domain\":\"visita.giochi.example\",\"count\":2}"));
        assertTrue(visitati.contains("{\"domain\":\"visita-libera.example\",\"count\":1}"));
        // In form encoding "+" decodes to a space, which leaves no domain, so the answer is 400
        // with the missing domain error.
        Programma.Risposta vuoto = Programma.post("/api/visit", "domain=+&referrer=x");
        assertEquals(400, vuoto.stato);
        assertEquals("{\"error\":\"missing domain\"}", vuoto.corpo);
    }

    @Test
    void accesso() throws Exception {
        // Without the cookie, requests are anonymous: the session reports auth false and
        // /api/status is refused with 401.
        Programma.cookie = null;
        assertTrue(get("/api/session").corpo.contains("\"auth\":false"));
        assertEquals(401, get("/api/status").stato);
        Programma.Risposta r = Programma.login("127.0.0.1", Programma.password);
        // The cookie set by login must carry HttpOnly and SameSite=Strict.
        assertTrue(r.intestazioni.contains("HttpOnly; SameSite=Strict"));
        assertTrue(get("/api/session").corpo.contains("\"auth\":true"));
        assertEquals(200, get("/api/status").stato);
        // scrittura senza l'intestazione anti-CSRF
        assertEquals(403, Programma.http("127.0.0.1", "POST", "/api/filtering/toggle", "", false).stato);
        // Logout ends the session, so the next status request is 401 again.
        assertEquals(200, post("/api/logout", "").stato);
        assertEquals(401, get("/api/status").stato);
    }

    @Test
    void bloccoDopoCinqueErrori() throws Exception {
        // Five wrong passwords from 127.0.0.7.
        for (int i = 0; i < 5; i++) assertEquals(401, Programma.login("127.0.0.7", "sbagliata").stato);
        Programma.Risposta r = Programma.login("127.0.0.7", Programma.password);
        assertEquals(429, r.stato);
        assertTrue(r.corpo.matches(".*riprova tra \\d+ secondi.*"), r.corpo);
        assertEquals(200, Programma.login("127.0.0.8", Programma.password).stato);
    }

    @Test
    void ipConsentiti() throws Exception {
        assertEquals(200, post("/api/settings/console-ip", "ips=10.53.0.1").stato);
        try {
            // chi chiama da 10.53.0.1 non puo' escludere se stesso
            assertEquals(200, Programma.login("10.53.0.1", Programma.password).stato);
            // A list that leaves out the caller's own address must be rejected with 400, and the
            // message must name that address.
            Programma.Risposta r = Programma.http("10.53.0.1", "POST", "/api/settings/console-ip", "ips=192.0.2.50", true);
            assertEquals(400, r.stato);
            assertTrue(r.corpo.contains("il tuo IP (10.53.0.1)"), r.corpo);
            // un elenco che lo esclude, salvato da localhost
            assertEquals(200, post("/api/settings/console-ip", "ips=192.0.2.50").stato);
            assertEquals(403, Programma.http("10.53.0.1", "GET", "/api/session", null, false).stato);
            assertEquals(200, get("/api/status").stato);
            assertTrue(get("/api/settings").corpo.contains("\"consoleIp\":\"192.0.2.50\""));
        } finally {
            post("/api/settings/console-ip", "ips=");
        }
        assertEquals(200, Programma.http("10.53.0.1", "GET", "/api/session", null, false).stato);
    }

    @Test
    void statoEFiltraggioGenerale() throws Exception {
        String stato = get("/api/status").corpo;
        // Filtering starts enabled and three labs are configured.
        assertTrue(stato.contains("\"filteringEnabled\":true") && stato.contains("\"labsCount\":3"), stato);
        // The toggle has no target value and returns the new state, so the finally block toggles
        // once more to restore it.
        assertEquals("{\"filteringEnabled\":false}", post("/api/filtering/toggle", "").corpo);
        try {
            // With filtering off, the blacklisted name is forwarded upstream and resolves to
            // 192.0.2.20.
            assertEquals("192.0.2.20", indirizzo("127.0.0.1", "giochi.example"));
            assertTrue(get("/api/status").corpo.contains("\"filteringEnabled\":false"));
        } finally {
            post("/api/filtering/toggle", "");
        }
        assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.1", "giochi.example"));
    }

    @Test
    void controlloDominio() throws Exception {
        // "+" decodes to spaces around a mixed-case name; the reply must show the trimmed,
        // lowercased domain and an empty lab.
        assertEquals("{\"domain\":\"giochi.example\",\"blocked\":true,\"lab\":\"\"}",
                get("/api/check?domain=+Giochi.Example+").corpo);
        assertTrue(get("/api/check?domain=libri.example").corpo.contains("\"blocked\":false"));
        // The lab name matches case-insensitively, so laba is reported as LabA, and giochi.example
        // is not blocked there because LabA uses only its own list.
        assertEquals("{\"domain\":\"giochi.example\",\"blocked\":false,\"lab\":\"LabA\"}",
                get("/api/check?domain=giochi.example&lab=laba").corpo);
        assertTrue(get("/api/check?domain=solo-a.example&lab=LabA").corpo.contains("\"blocked\":true"));
        // An empty domain gives 400.
        assertEquals(400, get("/api/check?domain=").stato);
    }

    @Test
    void elencoBlacklist() throws Exception {
        // Seven entries in alphabetical order; offset 1 with limit 2 returns the second and third.
        assertEquals("{\"total\":7,\"offset\":1,\"items\":[\"ipv6.example\",\"locale.example\"]}",
                get("/api/blacklist?offset=1&limit=2").corpo);
        // The test expects a negative offset to become 0 and limit 0 to return a single item.
        assertEquals("{\"total\":7,\"offset\":0,\"items\":[\"giochi.example\"]}",
                get("/api/blacklist?offset=-5&limit=0").corpo);
        // A very large limit returns the whole list, which ends with social.example.
        assertTrue(get("/api/blacklist?limit=99999").corpo.endsWith("\"social.example\"]}"));
        // q matches case-insensitively as a substring: giochi, locale and social contain "oc", so
        // total is 3, and offset 1 with limit 1 gives locale.example.
        assertEquals("{\"total\":3,\"offset\":1,\"items\":[\"locale.example\"]}",
                get("/api/blacklist?q=OC&offset=1&limit=1").corpo);
        Path listaA = Programma.dati.resolve("lista_a.txt");
        assertEquals("{\"total\":1,\"offset\":0,\"items\":[\"solo-a.example\"]}",
                get("/api/blacklist?list=" + codifica(listaA.toString())).corpo);
        // A list path that does not exist gives 404.
        assertEquals(404, get("/api/blacklist?list=" + codifica(Programma.dati.resolve("mancante.txt").toString())).stato);
    }

    @Test
    void ricaricaECaricamento() throws Exception {
        Path generale = Programma.dati.resolve("blacklist.txt");
        Path nuova = Programma.dati.resolve("nuova.txt");
        Files.writeString(nuova, "0.0.0.0 libri.example\n");
        try {
            // path replaces the general blacklist with the file's contents; the reply gives the
            // loaded size and the file path.
            assertEquals("{\"ok\":true,\"size\":1,\"file\":\"" + nuova + "\"}",
                    post("/api/blacklist/reload", "path=" + codifica(nuova.toString())).corpo);
            // The list is replaced, not merged: libri.example is now blocked and giochi.example
            // resolves.
            assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.1", "libri.example"));
            assertEquals("192.0.2.20", indirizzo("127.0.0.1", "giochi.example"));
            // file mancante: 400 e la lista resta
            assertEquals(400, post("/api/blacklist/reload", "path=" + codifica(nuova + ".no")).stato);
            assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.1", "libri.example"));

            // lista aggiuntiva di LabB
            Path listaB = Programma.dati.resolve("lista_b.txt");
            Files.writeString(listaB, "solo-b.example\nnuovo-b.example\n");
            // list reloads one lab's extra list from the file, here LabB's, and the new entry
            // takes effect for LabB at once.
            assertTrue(post("/api/blacklist/reload", "list=" + codifica(listaB.toString())).corpo
                    .startsWith("{\"ok\":true,\"size\":2,"));
            assertTrue(get("/api/check?domain=nuovo-b.example&lab=LabB").corpo.contains("\"blocked\":true"));
            Files.writeString(listaB, "solo-b.example\n");
            // Puts lista_b.txt back to its single entry and reloads it.
            post("/api/blacklist/reload", "list=" + codifica(listaB.toString()));

            // caricamento dal browser: nome ripulito, salvato come upload_NOME
            Programma.Risposta r = post("/api/blacklist/upload?name=" + codifica("C:\\cartella\\mia lista.txt"),
                    "||scuola.example^\n");
            // The uploaded name keeps only its last path part, with the space turned into an
            // underscore and the upload_ prefix added; the body is saved verbatim and becomes the
            // general blacklist, so scuola.example is blocked while libri.example resolves again.
            Path caricato = Programma.dati.resolve("upload_mia_lista.txt");
            assertEquals("{\"ok\":true,\"size\":1,\"file\":\"" + caricato + "\"}", r.corpo);
            assertEquals("||scuola.example^\n", Files.readString(caricato));
            assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.1", "scuola.example"));
            assertEquals("192.0.2.11", indirizzo("127.0.0.1", "libri.example"));
        } finally {
            // Reloads blacklist.txt so other tests see the usual general list.
            post("/api/blacklist/reload", "path=" + codifica(generale.toString()));
        }
        assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.1", "giochi.example"));
    }

    @Test
    void sorgenti() throws Exception {
        // The sources are served over http on portaSorgenti.
        String base = "http://127.0.0.1:" + Programma.portaSorgenti;
        // /api/sources must list the entries in this order with their enabled flags; only
        // spenta.txt is off.
        assertEquals("[{\"url\":\"" + base + "/hosts.txt\",\"enabled\":true},{\"url\":\"" + base
                + "/adblock.txt\",\"enabled\":true},{\"url\":\"" + base + "/spenta.txt\",\"enabled\":false},"
                + "{\"url\":\"" + base + "/rotta.txt\",\"enabled\":true}]", get("/api/sources").corpo);
    }

    @Test
    void visitatiBloccatiEAzzeramento() throws Exception {
        Programma.chiedi("127.0.0.12", "azzera-a.example");
        Programma.chiedi("127.0.0.23", "azzera-b.example");
        Programma.chiedi("127.0.0.23", "azzera.giochi.example");
        assertEquals("[{\"domain\":\"azzera-a.example\",\"count\":1}]", get("/api/visited?lab=LabA").corpo);
        assertEquals("[{\"domain\":\"azzera.giochi.example\",\"count\":1}]", get("/api/blocked?lab=LabB").corpo);
        assertTrue(get("/api/blocked").corpo.contains("azzera.giochi.example"));

        // Resetting LabA empties only LabA's counters: LabB keeps its entry and the global list
        // still holds azzera-a.example, so the global and per-lab counts are kept apart.
        assertEquals(200, post("/api/stats/reset", "lab=LabA").stato);
        assertEquals("[]", get("/api/visited?lab=LabA").corpo);
        assertTrue(get("/api/visited?lab=LabB").corpo.contains("azzera-b.example"));
        assertTrue(get("/api/visited").corpo.contains("azzera-a.example"));

        // An empty lab value resets everything, both visited and blocked.
        assertEquals(200, post("/api/stats/reset", "lab=").stato);
        assertEquals("[]", get("/api/visited").corpo);
        assertEquals("[]", get("/api/blocked?lab=LabB").corpo);
    }

    @Test
    void laboratori() throws Exception {
        String labs = get("/api/labs").corpo;
        assertTrue(labs.contains("\"name\":\"LabA\",\"ranges\":\"127.0.0.10-127.0.0.19\",\"blacklistText\":\"lista_a.txt\","
                + "\"fallback\":false,\"lists\":[{\"name\":\"lista_a.txt\""), labs);
        // One entry with fallback true lists the general blacklist first, with an empty file name
        // and size 7, followed by mancante.txt, which is reported missing with size 0.
        assertTrue(labs.contains("\"fallback\":true,\"lists\":[{\"name\":\"generale\",\"file\":\"\",\"size\":7,"
                + "\"missing\":false},{\"name\":\"mancante.txt\""), labs);
        assertTrue(labs.contains("\"size\":0,\"missing\":true"), labs);
        assertTrue(labs.contains("LabC: nessuna delle sue liste"), labs);

        // Each toggle returns LabB's new state, so two calls restore it; an unknown lab gives 404.
        assertEquals("{\"filteringEnabled\":false}", post("/api/labs/toggle", "lab=LabB").corpo);
        assertEquals("{\"filteringEnabled\":true}", post("/api/labs/toggle", "lab=LabB").corpo);
        assertEquals(404, post("/api/labs/toggle", "lab=Nessuno").stato);

        Path file = Programma.dati.resolve("laboratori.txt");
        String testo = Files.readString(file);
        // The config endpoint returns the file text exactly as stored.
        assertEquals(testo, get("/api/labs/config").corpo);

        // An address out of range on the fifth line rejects the whole text with a message giving
        // that line, and neither the file nor the active labs change: there are still three.
        Programma.Risposta errata = post("/api/labs/config", testo + "LabD ; 127.0.0.300 ; lista_a.txt\n");
        assertEquals(400, errata.stato);
        assertTrue(errata.corpo.contains("riga 5: indirizzo IP non valido"), errata.corpo);
        assertEquals(testo, Files.readString(file));
        assertTrue(get("/api/status").corpo.contains("\"labsCount\":3"));

        String conLabD = testo + "LabD ; 127.0.0.60 ; lista_a.txt\n";
        try {
            assertEquals("{\"ok\":true,\"labs\":4}", post("/api/labs/config", conLabD).corpo);
            assertEquals(conLabD, Files.readString(file));
            assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.60", "solo-a.example"));
            assertEquals("192.0.2.20", indirizzo("127.0.0.60", "giochi.example"));
        } finally {
            post("/api/labs/config", testo);
        }
        assertEquals(Rcode.NXDOMAIN, rcode("127.0.0.60", "giochi.example"));
    }

    @Test
    void impostazioni() throws Exception {
        String s = get("/api/settings").corpo;
        assertTrue(s.startsWith("{\"dns\":{\"name\":\"Personalizzato\",\"primary\":\"10.53.0.2\",\"secondary\":\"\"}"), s);
        assertTrue(s.contains("\"dataDir\":\"" + Programma.dati + "\""), s);

        assertTrue(post("/api/settings/dns/test", "ip=10.53.0.2").corpo.startsWith("{\"ok\":true,\"ms\":"));
        assertTrue(post("/api/settings/dns/test", "ip=127.0.0.1").corpo.contains("questo stesso computer"));
        Path impostazioni = Programma.dati.resolve("impostazioni.properties");
        try {
            // Saving both servers stores the secondary in impostazioni.properties, shows it in
            // status, and forwarding still resolves.
            assertEquals("{\"ok\":true,\"name\":\"Personalizzato\"}",
                    post("/api/settings/dns", "primary=10.53.0.2&secondary=10.53.0.3").corpo);
            assertTrue(Files.readString(impostazioni).contains("dns.inoltro.secondario=10.53.0.3"));
            assertTrue(get("/api/status").corpo.contains("\"dnsSecondary\":\"10.53.0.3\""));
            assertEquals("192.0.2.11", indirizzo("127.0.0.1", "libri.example"));
            // Each of these primaries must give 400, and the checks after the loop show that the
            // saved primary and secondary stay as they were.
            for (String rifiutato : List.of("127.0.0.1", "10.53.0.999", "dieci", "10.53.0.3")) {
                assertEquals(400, post("/api/settings/dns", "primary=" + rifiutato + "&secondary=").stato, rifiutato);
            }
            assertTrue(Files.readString(impostazioni).contains("dns.inoltro.primario=10.53.0.2"));
            assertTrue(get("/api/status").corpo.contains("\"dnsSecondary\":\"10.53.0.3\""));
        } finally {
            // Back to the single primary.
            post("/api/settings/dns", "primary=10.53.0.2&secondary=");
        }

        try {
            // Retention of 0 days, 400 days, or a non-number is refused.
            for (String giorni : List.of("0", "400", "sette"))
                assertEquals(400, post("/api/settings/privacy", "level=bloccati&days=" + giorni + "&stats=si").stato);
            // The level and days are stored in impostazioni.properties as registro.livello and
            // returned by /api/settings.
            assertEquals(200, post("/api/settings/privacy", "level=completo&days=30&stats=si").stato);
            assertTrue(get("/api/settings").corpo.contains("\"log\":{\"level\":\"completo\",\"days\":30,"));
            assertTrue(Files.readString(impostazioni).contains("registro.livello=completo"));
        } finally {
            // Restores logging off with 7 days.
            post("/api/settings/privacy", "level=nessuno&days=7&stats=si");
        }

        Files.createDirectories(Registro.DIR);
        // A log file dated yesterday; the delete endpoint reports how many files it removed, here
        // only that one.
        Files.writeString(Registro.DIR.resolve("registro-" + LocalDate.now().minusDays(1) + ".txt"), "x\n");
        assertEquals("{\"ok\":true,\"deleted\":1}", post("/api/settings/registro/cancella", "").corpo);
    }

    @Test
    void cambioPassword() throws Exception {
        String vecchia = Programma.password;
        String nuova = "UnaNuovaPassword7";
        // Three rejected changes: a wrong current password, a new password that is too short, and
        // a new password equal to the old one.
        for (String errata : List.of("current=sbagliata123&new=" + nuova, "current=" + codifica(vecchia) + "&new=corta",
                "current=" + codifica(vecchia) + "&new=" + codifica(vecchia))) {
            assertEquals(400, post("/api/settings/password", errata).stato, errata);
        }
        Programma.Risposta r = post("/api/settings/password", "current=" + codifica(vecchia) + "&new=" + nuova);
        assertEquals(200, r.stato);
        Programma.password = nuova;
        // The change answers with a new cookie, read here so that the next request is still
        // authenticated.
        Programma.leggiCookie(r);
        assertEquals(200, get("/api/status").stato);
        // A successful change removes the initial password file.
        assertFalse(Files.exists(ConsoleAuth.FILE_PASSWORD_INIZIALE));
        // From a fresh address, the old password is now refused and the new one accepted.
        assertEquals(401, Programma.login("127.0.0.6", vecchia).stato);
        assertEquals(200, Programma.login("127.0.0.6", nuova).stato);
    }
}
