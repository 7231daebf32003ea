/*
 * Shared start of the tests. Surefire runs every test class in one JVM, BlacklistManager.BASE_DIR
 * is fixed when that class loads, and neither DnsServer nor ManagementServer can be stopped, so
 * the program is started once for all tests, as a user starts it: a fresh data folder is filled
 * before any cccc class is touched, then Main.main runs with --default. It also holds the small
 * clients the tests use: DNS over UDP from any loopback address, HTTP to the console.
 */
package cccc;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import com.sun.net.httpserver.HttpServer;

final class Programma {

    /** Indirizzo del DNS finto (stubs/upstream-dns). */
    static final String DNS_FINTO = "10.53.0.2";

    static Path dati;
    static int portaSorgenti;
    static String password;
    static String cookie;
    private static boolean avviato;

    private Programma() {}

    /** Prepara la cartella dei dati e avvia il programma, una sola volta per tutti i test. */
    static synchronized void avvia() throws Exception {
        if (avviato) return;
        dati = Paths.get(System.getProperty("dns.data.dir", "target/dati-test")).toAbsolutePath();
        cancella(dati);
        Files.createDirectories(dati);

        // sorgenti servite dal lato dei test, solo su 127.0.0.1
        HttpServer sorgenti = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servi(sorgenti, "/hosts.txt", "# lista in formato hosts\n0.0.0.0 giochi.example\n"
                + "127.0.0.1 scommesse.example\n:: ipv6.example\n0.0.0.0 percorso.example/pagina\nnon valida!\n");
        servi(sorgenti, "/adblock.txt", "! lista adblock\n||social.example^\n||Pubblicita.Example^\n"
                + "@@||eccezione.example^\n");
        servi(sorgenti, "/spenta.txt", "0.0.0.0 spenta.example\n");
        sorgenti.start();
        portaSorgenti = sorgenti.getAddress().getPort();

        scrivi("impostazioni.properties", "dns.inoltro.primario=" + DNS_FINTO + "\ndns.inoltro.secondario=\n");
        scrivi("sorgenti.txt", sorgentiTxt());
        scrivi("blacklist.txt", "locale.example\n");
        scrivi("whitelist.txt", "ok.giochi.example\n");
        scrivi("lista_a.txt", "solo-a.example\n");
        scrivi("lista_b.txt", "solo-b.example\n");
        scrivi("lista_altri.txt", "solo-altri.example\n");
        scrivi("laboratori.txt", "LabA ; 127.0.0.10-127.0.0.19 ; lista_a.txt\n"
                + "LabB ; 127.0.0.20-29 ; generale + lista_b.txt\n"
                + "LabC ; 127.0.0.30 ; mancante.txt\n"
                + "Altri ; ; generale + lista_altri.txt\n");

        // vecchia cartella ~/.dnsserver/blacklist (user.home sotto target/)
        Path vecchia = Paths.get(System.getProperty("user.home"), ".dnsserver", "blacklist");
        cancella(vecchia);
        Files.createDirectories(vecchia);
        Files.writeString(vecchia.resolve("vecchia_lista.txt"), "vecchia.example\n");
        Files.writeString(vecchia.resolve("1a2b3c4d.txt"), "scaricato.example\n");
        Files.writeString(vecchia.resolve("whitelist.txt"), "altra.example\n");

        Main.main(new String[] { "--default" });
        // la finestra si crea con invokeLater: si attende che sia pronta
        if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeAndWait(() -> {});
        for (int i = 0; i < 600; i++) {
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        password = Files.readAllLines(ConsoleAuth.FILE_PASSWORD_INIZIALE).get(1).trim();
        avviato = true;
    }

    static String sorgentiTxt() {
        String base = "http://127.0.0.1:" + portaSorgenti;
        return "[ON] " + base + "/hosts.txt\n[ON] " + base + "/adblock.txt\n[OFF] " + base
                + "/spenta.txt\n[ON] " + base + "/rotta.txt\n";
    }

    private static void servi(HttpServer server, String percorso, String testo) {
        server.createContext(percorso, ex -> {
            byte[] b = testo.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
    }

    static void scrivi(String nome, String testo) throws IOException {
        Files.writeString(dati.resolve(nome), testo);
    }

    static void cancella(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }

    // ---- DNS ----

    /** Domanda A per nome, inviata da daIp (un indirizzo di loopback) al server su 127.0.0.1:53. */
    static Message chiedi(String daIp, String nome) throws IOException {
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(daIp, 0))) {
            s.setSoTimeout(10000);
            byte[] q = Message.newQuery(Record.newRecord(Name.fromString(nome + "."), Type.A, DClass.IN)).toWire();
            s.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), 53));
            byte[] buf = new byte[512];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            s.receive(p);
            return new Message(Arrays.copyOf(buf, p.getLength()));
        }
    }

    static Message chiedi(String nome) throws IOException {
        return chiedi("127.0.0.1", nome);
    }

    static int rcode(String daIp, String nome) throws IOException {
        return chiedi(daIp, nome).getRcode();
    }

    /** L'indirizzo della prima risposta A, o null se non ce n'e'. */
    static String indirizzo(Message m) {
        List<Record> r = m.getSection(Section.ANSWER);
        return r.isEmpty() ? null : ((ARecord) r.get(0)).getAddress().getHostAddress();
    }

    static String indirizzo(String daIp, String nome) throws IOException {
        return indirizzo(chiedi(daIp, nome));
    }

    /** Esegue uno script del progetto, come stubs/upstream-dns/start. */
    static void esegui(String script) throws Exception {
        Process p = new ProcessBuilder(script).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException(script + " non riuscito");
    }

    // ---- console ----

    static final class Risposta {
        final int stato;
        final String intestazioni;
        final String corpo;

        Risposta(int stato, String intestazioni, String corpo) {
            this.stato = stato;
            this.intestazioni = intestazioni;
            this.corpo = corpo;
        }
    }

    /** Richiesta HTTP alla console, da daIp verso daIp:8080, col cookie di sessione corrente. */
    static Risposta http(String daIp, String metodo, String percorso, String corpo, boolean antiCsrf)
            throws IOException {
        byte[] b = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress(daIp, 0));
            s.connect(new InetSocketAddress(daIp, 8080), 5000);
            s.setSoTimeout(30000);
            String req = metodo + " " + percorso + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + b.length + "\r\n"
                    + (antiCsrf ? "X-DNS-Console: 1\r\n" : "")
                    + (cookie != null ? "Cookie: dnsconsole=" + cookie + "\r\n" : "") + "\r\n";
            OutputStream out = s.getOutputStream();
            out.write(req.getBytes(StandardCharsets.UTF_8));
            out.write(b);
            out.flush();
            String tutto = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int fine = tutto.indexOf("\r\n\r\n");
            return new Risposta(Integer.parseInt(tutto.substring(9, 12)), tutto.substring(0, fine),
                    tutto.substring(fine + 4));
        }
    }

    static Risposta get(String percorso) throws IOException {
        return http("127.0.0.1", "GET", percorso, null, false);
    }

    static Risposta post(String percorso, String corpo) throws IOException {
        return http("127.0.0.1", "POST", percorso, corpo, true);
    }

    /** Login da daIp; il cookie ricevuto diventa quello corrente. */
    static Risposta login(String daIp, String pwd) throws IOException {
        Risposta r = http(daIp, "POST", "/api/login", "password=" + codifica(pwd), true);
        leggiCookie(r);
        return r;
    }

    static void login() throws IOException {
        if (login("127.0.0.1", password).stato != 200) throw new IllegalStateException("login non riuscito");
    }

    static void leggiCookie(Risposta r) {
        int i = r.intestazioni.indexOf("dnsconsole=");
        if (i >= 0) cookie = r.intestazioni.substring(i + 11, r.intestazioni.indexOf(';', i));
    }

    static String codifica(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
