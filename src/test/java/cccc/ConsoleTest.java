/*
 * The web console on port 8080 (jobs 13 to 22), called as the page's own script calls it: the
 * session cookie from /api/login and X-DNS-Console on every write.
 */
package cccc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConsoleTest {

    @BeforeAll
    static void avvia() throws Exception {
        Programma.avvia();
    }

    @BeforeEach
    void accedi() throws Exception {
        Programma.login();
    }

    @Test
    void visitaDallEstensione() throws Exception {
        assertEquals("{\"ok\":true}", Programma.post("/api/visit",
                "domain=visita.giochi.example&referrer=scuola.example&timestamp=1700000000000").corpo);
        assertEquals(200, Programma.post("/api/visit", "domain=Visita.Giochi.example").stato);
        assertEquals(200, Programma.post("/api/visit", "domain=visita-libera.example").stato);
        List<String> righe = Files.readAllLines(Programma.dati.resolve("blacklist_visitati.txt"));
        assertEquals(1, Collections.frequency(righe, "visita.giochi.example"));
        assertFalse(righe.contains("visita-libera.example"));
        String visitati = Programma.get("/api/visited").corpo;
        assertTrue(visitati.contains("{\"domain\":\"visita.giochi.example\",\"count\":2}"));
        assertTrue(visitati.contains("{\"domain\":\"visita-libera.example\",\"count\":1}"));
        Programma.Risposta vuoto = Programma.post("/api/visit", "domain=+&referrer=x");
        assertEquals(400, vuoto.stato);
        assertEquals("{\"error\":\"missing domain\"}", vuoto.corpo);
    }
}
