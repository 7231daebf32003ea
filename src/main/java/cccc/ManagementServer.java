/*
 * Runs the management console as an HTTP server on port 8080, built on the JDK's
 * com.sun.net.httpserver. It serves one embedded HTML page and a set of JSON endpoints that read
 * and change state held by DnsServer, ConsoleAuth, Registro, Impostazioni, LabManager and
 * BlacklistManager. Every context is wrapped by pubblico or protetto, so each request passes
 * through esegui first. esegui adds the security headers, checks the client address, checks for
 * the anti-CSRF header and, when required, checks the session cookie; it then runs the handler and
 * always closes the exchange. start must run before any request arrives, because it stores the
 * DnsServer that every handler reads.
 */
package cccc;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Console di gestione del server DNS su {@code http://localhost:8080}. Espone una pagina HTML e un
 * piccolo insieme di API JSON usate dal browser, con i dati presi da {@link DnsServer}.
 *
 * <p>Le API (tranne pagina, sessione, login e logout) richiedono una sessione ({@link ConsoleAuth});
 * il login usa un cookie HttpOnly, le richieste diverse da GET/HEAD vogliono l'intestazione anti-CSRF
 * che la pagina aggiunge a ogni richiesta; le intestazioni di sicurezza sono sempre attive.</p>
 */
public class ManagementServer {

    /**
     * InetSocketAddress built from a port alone uses the wildcard address, so the console listens
     * on every interface of the machine. Access from other hosts is limited only by the IP and
     * session checks in esegui.
     */
    private static final int PORT = 8080;
    /**
     * Name of the session cookie. handleLogin and handleSettingsPassword set it, token reads it
     * back, and handleLogout clears it with Max-Age=0 and the same Path, so the browser overwrites
     * and drops the same cookie.
     */
    private static final String COOKIE = "dnsconsole";
    /**
     * Only the presence of this header is checked, never its value; the page script adds it with
     * the value '1' to every fetch. A plain HTML form posted from another site cannot attach
     * custom headers, so a write request without it is refused.
     */
    private static final String HEADER_CSRF = "X-DNS-Console";

    /**
     * Assigned in start before http.start(), so every handler thread created afterwards finds it
     * set. All status, statistics, blacklist and laboratory data are read through it.
     */
    private DnsServer dnsServer;
    /**
     * One instance is shared by all worker threads. Session tokens, login attempts, the allowed-IP
     * list and the password all go through it, both in esegui's checks and in the login, logout
     * and settings handlers.
     */
    private final ConsoleAuth auth = new ConsoleAuth();

    /**
     * Stores the DNS server and then registers every context. Each context is wrapped by pubblico
     * or protetto before it is started, so no handler can be reached without going through esegui.
     */
    public void start(DnsServer dnsServer) throws IOException {
        this.dnsServer = dnsServer;
        // A backlog of 0 lets the system choose the length of the pending-connection queue. The
        // server accepts nothing until http.start() at the end of this method.
        HttpServer http = HttpServer.create(new InetSocketAddress(PORT), 0);

        // Pubbliche (via login): pagina, sessione, accesso/uscita.
        http.createContext("/", pubblico(this::handleDashboard));
        // Session, login and logout must be reachable without a session: the page calls
        // /api/session at boot to decide whether to show the login overlay, and a user with an
        // expired cookie must still be able to log in or out.
        http.createContext("/api/session", pubblico(this::handleSession));
        http.createContext("/api/login", pubblico(this::handleLogin));
        http.createContext("/api/logout", pubblico(this::handleLogout));

        // Tutto il resto richiede sessione valida.
        http.createContext("/api/status", protetto(this::handleStatus));
        http.createContext("/api/visited", protetto(this::handleVisited));
        http.createContext("/api/blocked", protetto(this::handleBlocked));
        http.createContext("/api/sources", protetto(this::handleSources));
        http.createContext("/api/check", protetto(this::handleCheck));
        http.createContext("/api/filtering/toggle", protetto(this::handleToggleFiltering));
        http.createContext("/api/blacklist", protetto(this::handleBlacklist));
        // HttpServer sends each request to the registered context with the longest matching path
        // prefix. /api/blacklist/reload and /api/blacklist/upload therefore never reach
        // handleBlacklist. Other sub-paths such as /api/blacklist/x do reach it, which is why some
        // handlers compare the exact path and answer 404.
        http.createContext("/api/blacklist/reload", protetto(this::handleBlacklistReload));
        http.createContext("/api/blacklist/upload", protetto(this::handleBlacklistUpload));
        http.createContext("/api/stats/reset", protetto(this::handleStatsReset));
        http.createContext("/api/visit", protetto(this::handleVisit));
        http.createContext("/api/labs", protetto(this::handleLabs));
        // The same longest-prefix rule separates /api/labs, /api/labs/toggle and /api/labs/config,
        // and likewise the /api/settings family below. For that reason handleLabs and
        // handleSettings compare their exact path before answering.
        http.createContext("/api/labs/toggle", protetto(this::handleLabToggle));
        http.createContext("/api/labs/config", protetto(this::handleLabConfig));
        http.createContext("/api/settings", protetto(this::handleSettings));
        http.createContext("/api/settings/dns", protetto(this::handleSettingsDns));
        http.createContext("/api/settings/dns/test", protetto(this::handleSettingsDnsTest));
        http.createContext("/api/settings/privacy", protetto(this::handleSettingsPrivacy));
        http.createContext("/api/settings/registro/cancella", protetto(this::handleRegistroCancella));
        http.createContext("/api/settings/console-ip", protetto(this::handleSettingsConsoleIp));
        http.createContext("/api/settings/password", protetto(this::handleSettingsPassword));
        // With a fixed pool of four threads, at most four requests run at the same time. Handlers
        // may therefore call ConsoleAuth and DnsServer concurrently, and one slow call, such as a
        // DNS probe, occupies one of the four threads until it returns.
        http.setExecutor(Executors.newFixedThreadPool(4));
        // start returns as soon as the server is listening; requests are then served on the pool
        // threads, not on the caller's thread.
        http.start();
        System.out.println("[ManagementServer] Avviato su http://localhost:" + PORT);
    }

    // -------------------------------------------------------------------------------------
    // Sicurezza: intestazioni, CSRF, sessione
    // -------------------------------------------------------------------------------------

    private interface Gestore { void handle(HttpExchange ex) throws Exception; }

    /**
     * The two wrappers differ only in the session flag. Public endpoints still get the security
     * headers, the IP check and the CSRF header check, so even a login POST without X-DNS-Console
     * is refused with 403.
     */
    private HttpHandler pubblico(Gestore h) { return ex -> esegui(ex, h, false); }
    private HttpHandler protetto(Gestore h) { return ex -> esegui(ex, h, true); }

    /** Controlli comuni: intestazioni di sicurezza, IP consentito, rifiuto delle richieste di
     *  scrittura senza l'intestazione anti-CSRF, sessione se richiesta. */
    private void esegui(HttpExchange ex, Gestore h, boolean richiedeSessione) throws IOException {
        // The checks run in a fixed order. Headers come first, so that 403, 401 and 500 replies
        // carry them too. The IP check comes next, so a refused address never reaches login or any
        // handler. The CSRF check follows, and the session check comes last, only for protected
        // contexts.
        try {
            // Headers must be set before sendResponseHeaders. Every reply path, including the 405
            // and 404 answers sent with -1 by the handlers, goes out after this block.
            Headers hh = ex.getResponseHeaders();
            hh.set("X-Content-Type-Options", "nosniff");
            hh.set("X-Frame-Options", "DENY");
            hh.set("Referrer-Policy", "no-referrer");
            hh.set("Cache-Control", "no-store");
            // 'unsafe-inline' is needed because the page's script and style live inline in
            // DASHBOARD_HTML, not in separate files. frame-ancestors 'none' matches
            // X-Frame-Options DENY, and form-action 'self' limits where the login form may post.
            hh.set("Content-Security-Policy",
                    "default-src 'self'; script-src 'self' 'unsafe-inline'; style-src 'self' "
                  + "'unsafe-inline'; img-src 'self' data:; frame-ancestors 'none'; "
                  + "form-action 'self'");

            String ipRichiedente = ex.getRemoteAddress().getAddress().getHostAddress();
            if (!auth.ipConsentito(ipRichiedente)) {
                sendJson(ex, 403, "{\"error\":\"accesso non consentito da questo indirizzo\"}");
                return;
            }
            // Every method other than GET and HEAD counts as a write, so PUT, DELETE and OPTIONS
            // also need the anti-CSRF header. The method comparison ignores case.
            boolean scrittura = !"GET".equalsIgnoreCase(ex.getRequestMethod())
                    && !"HEAD".equalsIgnoreCase(ex.getRequestMethod());
            // getFirst returns null only when the header is absent. A header sent with an empty
            // value is not null and passes this check.
            if (scrittura && ex.getRequestHeaders().getFirst(HEADER_CSRF) == null) {
                sendJson(ex, 403, "{\"error\":\"richiesta non valida\"}");
                return;
            }
            // token returns null when the Cookie header or the dnsconsole entry is missing, and
            // that null is passed to sessioneValida as is. A 401 here makes the page script show
            // the login overlay.
            if (richiedeSessione && !auth.sessioneValida(token(ex))) {
                sendJson(ex, 401, "{\"error\":\"accesso richiesto\"}");
                return;
            }
            // The handler is responsible for sending its own reply. Anything it throws, checked or
            // not, falls into the catch below and becomes a 500 reply.
            h.handle(ex);
        } catch (Exception e) {
            System.out.println("[ManagementServer] Errore: " + e);
            // String.valueOf turns a null exception message into the text "null", because
            // escapeJson would fail on null. If the handler had already sent headers,
            // sendResponseHeaders cannot run a second time; that failure is swallowed by the inner
            // catch.
            try { sendJson(ex, 500, "{\"error\":\"" + escapeJson(String.valueOf(e.getMessage())) + "\"}"); }
            catch (Exception ignored) { /* risposta non piu' inviabile */ }
        } finally {
            // Closing in finally releases the exchange on every path: early 403 and 401 returns,
            // handlers that already closed their body stream, and failures.
            ex.close();
        }
    }

    /**
     * Reads the session token from the first Cookie header. Example: "theme=x; dnsconsole=ab=cd"
     * splits on ';', trims each part and splits at the first '=' only, so it yields "ab=cd". When
     * the cookie name appears twice, the first match wins. The value is not URL-decoded.
     */
    private static String token(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String p : cookie.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
        }
        return null;
    }

    private static String ipDi(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * Reads the whole request body as UTF-8 and parses it as form-urlencoded text. The body stream
     * can be read only once, so each handler calls this at most once and keeps the map, as
     * handleSettingsPassword does.
     */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Answers every method and needs no session. The page calls it at boot through the unwrapped
     * fetch to decide between avvia and the login overlay. initialPassword tells the page whether
     * to show the banner asking for a password change.
     */
    private void handleSession(HttpExchange ex) throws IOException {
        sendJson(ex, 200, "{\"auth\":" + auth.sessioneValida(token(ex))
                + ",\"initialPassword\":" + auth.passwordInizialeAncoraAttiva() + "}");
    }

    /**
     * auth.login receives the client address and the submitted password and either returns a new
     * session token or throws. IllegalStateException maps to 429 and IllegalArgumentException to
     * 401, each with its escaped message. Any other exception reaches esegui's 500.
     */
    private void handleLogin(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        try {
            String sessione = auth.login(ipDi(ex), form(ex).get("password"));
            // HttpOnly keeps the token out of page script, and SameSite=Strict keeps the browser
            // from sending it on requests started from other sites. Path=/ makes it cover every
            // /api context.
            ex.getResponseHeaders().add("Set-Cookie",
                    COOKIE + "=" + sessione + "; Path=/; HttpOnly; SameSite=Strict");
            // initialPassword is repeated here so that doLogin can pass it straight to avvia,
            // which then shows the banner and opens the settings tab.
            sendJson(ex, 200, "{\"ok\":true,\"initialPassword\":" + auth.passwordInizialeAncoraAttiva() + "}");
        } catch (IllegalStateException e) {
            sendJson(ex, 429, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        } catch (IllegalArgumentException e) {
            sendJson(ex, 401, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * Works even without a valid session, since it is a public context. The token, possibly null,
     * is passed to auth.logout, and the cookie is cleared in the reply whatever logout did.
     */
    private void handleLogout(HttpExchange ex) throws IOException {
        auth.logout(token(ex));
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; HttpOnly; SameSite=Strict; Max-Age=0");
        sendJson(ex, 200, "{\"ok\":true}");
    }

    // -------------------------------------------------------------------------------------
    // Impostazioni
    // -------------------------------------------------------------------------------------

    private void handleSettings(HttpExchange ex) throws IOException {
        // Only the exact path is served. Any other sub-path that falls into this context by
        // prefix, and is not one of the registered /api/settings/... contexts, gets 404.
        if (!"/api/settings".equals(ex.getRequestURI().getPath())) { ex.sendResponseHeaders(404, -1); return; }
        // The JSON is built by hand. Every value taken from settings, paths or the request goes
        // through escapeJson, while booleans and numbers are appended directly. The dns block
        // holds the current resolver; presets lists the choices offered in the page's select.
        ForwardResolver fr = dnsServer.getForwardResolver();
        StringBuilder sb = new StringBuilder("{\"dns\":{");
        sb.append("\"name\":\"")
          .append(escapeJson(DnsInoltro.nomePer(fr.getPrimario(), fr.getSecondario()))).append('"')
          .append(",\"primary\":\"").append(escapeJson(fr.getPrimario())).append('"')
          .append(",\"secondary\":\"").append(escapeJson(fr.getSecondario())).append("\"},\"presets\":[");
        for (int i = 0; i < DnsInoltro.PRESET.size(); i++) {
            DnsInoltro p = DnsInoltro.PRESET.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(escapeJson(p.nome)).append('"')
              .append(",\"primary\":\"").append(p.primario).append('"')
              .append(",\"secondary\":\"").append(p.secondario).append('"')
              .append(",\"description\":\"").append(escapeJson(p.descrizione)).append("\"}");
        }
        // The array is read as [0] = number of registry files and [1] = total bytes, which the
        // page turns into "N file, K KB" by dividing bytes by 1024.
        long[] occ = Registro.occupazione();
        // The level is lowercased so that it matches the radio values nessuno, bloccati and
        // completo in the page. handleSettingsPrivacy uppercases the submitted value again before
        // Livello.valueOf.
        sb.append("],\"log\":{\"level\":\"").append(Registro.getLivello().name().toLowerCase()).append('"')
          .append(",\"days\":").append(Registro.getGiorni())
          .append(",\"files\":").append(occ[0])
          .append(",\"bytes\":").append(occ[1])
          .append(",\"dir\":\"").append(escapeJson(Registro.DIR.toString())).append("\"}")
          .append(",\"stats\":").append(dnsServer.isStatisticheAttive())
          .append(",\"consoleIp\":\"").append(escapeJson(auth.getIpConsentitiTesto())).append('"')
          .append(",\"yourIp\":\"").append(escapeJson(ipDi(ex))).append('"')
          .append(",\"initialPassword\":").append(auth.passwordInizialeAncoraAttiva())
          .append(",\"minPassword\":").append(ConsoleAuth.LUNGHEZZA_MINIMA)
          .append(",\"dataDir\":\"").append(escapeJson(BlacklistManager.BASE_DIR.toString())).append("\"}");
        sendJson(ex, 200, sb.toString());
    }

    /**
     * Steps run in this order: validate both addresses, probe the primary, reconfigure the running
     * resolver, then persist name and addresses. An invalid or unreachable primary therefore
     * changes neither the live resolver nor the stored settings. Only the primary is probed, not
     * the secondary.
     */
    private void handleSettingsDns(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        Map<String, String> f = form(ex);
        try {
            // validaIp is called with true for the primary and false for the secondary. Its
            // IllegalArgumentException messages come back to the page as 400 errors through the
            // first catch.
            String primario = DnsInoltro.validaIp(f.get("primary"), true);
            String secondario = DnsInoltro.validaIp(f.get("secondary"), false);
            ForwardResolver.prova(primario);          // mai salvare un DNS che non risponde
            dnsServer.getForwardResolver().configura(primario, secondario);
            String nome = DnsInoltro.nomePer(primario, secondario);
            // The three keys are stored in a single setTutti call, next to the name computed by
            // nomePer. The stored name then matches the pair that was just applied.
            Impostazioni.setTutti(Impostazioni.DNS_PRIMARIO, primario,
                                  Impostazioni.DNS_SECONDARIO, secondario,
                                  Impostazioni.DNS_NOME, nome);
            sendJson(ex, 200, "{\"ok\":true,\"name\":\"" + escapeJson(nome) + "\"}");
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        } catch (IOException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"il server non risponde ("
                    + escapeJson(String.valueOf(e.getMessage())) + "): impostazione non salvata\"}");
        }
    }

    /**
     * Always replies 200. Success or failure travels in the ok field, because the page's testDns
     * runs this once per address and builds its message from r.ok and r.ms without treating a
     * failed probe as an HTTP error. Any exception, including an invalid address, becomes
     * ok:false.
     */
    private void handleSettingsDnsTest(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        try {
            String ip = DnsInoltro.validaIp(form(ex).get("ip"), true);
            long ms = ForwardResolver.prova(ip);
            sendJson(ex, 200, "{\"ok\":true,\"ms\":" + ms + "}");
        } catch (Exception e) {
            sendJson(ex, 200, "{\"ok\":false,\"error\":\"" + escapeJson(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    /**
     * level must name a Registro.Livello after trimming and uppercasing, and days must parse as an
     * int. The stats flag is switched only after configura succeeds, so a rejected level or days
     * value leaves statistics untouched.
     */
    private void handleSettingsPrivacy(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        Map<String, String> f = form(ex);
        try {
            Registro.configura(
                    Registro.Livello.valueOf(f.getOrDefault("level", "").trim().toUpperCase()),
                    Integer.parseInt(f.getOrDefault("days", "").trim()));
            // A missing stats field defaults to "si", which turns statistics on. Any other value,
            // such as "no" from the page, turns them off.
            dnsServer.setStatisticheAttive("si".equalsIgnoreCase(f.getOrDefault("stats", "si")));
            sendJson(ex, 200, "{\"ok\":true}");
        } catch (NumberFormatException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"giorni di conservazione non validi\"}");
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * Accepts POST only. cancellaTutto's return value is sent as deleted, and the page shows it as
     * the number of files removed. Any failure reaches esegui's 500.
     */
    private void handleRegistroCancella(HttpExchange ex) throws Exception {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        sendJson(ex, 200, "{\"ok\":true,\"deleted\":" + Registro.cancellaTutto() + "}");
    }

    /**
     * The raw ips text, empty when absent, is passed together with the requester's own address to
     * setIpConsentiti. A rejection arrives as IllegalArgumentException and is returned as 400 with
     * its message.
     */
    private void handleSettingsConsoleIp(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        try {
            // getIpConsentitiTesto in handleSettings returns the stored form of this text to the
            // page's consoleIp field.
            auth.setIpConsentiti(form(ex).getOrDefault("ips", ""), ipDi(ex));
            sendJson(ex, 200, "{\"ok\":true}");
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    /**
     * If cambiaPassword rejects the current or new password with IllegalArgumentException, nothing
     * changes and the reply is 400. On success the handler logs in again so that the browser
     * receives a fresh cookie.
     */
    private void handleSettingsPassword(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
        Map<String, String> f = form(ex);
        try {
            auth.cambiaPassword(f.get("current"), f.get("new"));
            // Nuovo accesso con la nuova password: il cookie riceve un nuovo token di sessione.
            String sessione = auth.login(ipDi(ex), f.get("new"));
            ex.getResponseHeaders().add("Set-Cookie",
                    COOKIE + "=" + sessione + "; Path=/; HttpOnly; SameSite=Strict");
            sendJson(ex, 200, "{\"ok\":true}");
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, "{\"ok\":false,\"error\":\"" + escapeJson(e.getMessage()) + "\"}");
        }
    }

    // -------------------------------------------------------------------------------------
    // Pagina
    // -------------------------------------------------------------------------------------

    private void handleDashboard(HttpExchange exchange) throws IOException {
        // The "/" context receives every path that no other context claims, so anything other than
        // exactly "/" gets 404. HEAD and other methods on "/" get 405.
        if (!"/".equals(exchange.getRequestURI().getPath())) { exchange.sendResponseHeaders(404, -1); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        sendHtml(exchange, DASHBOARD_HTML);
    }

    // -------------------------------------------------------------------------------------
    // API stato, dati e controlli
    // -------------------------------------------------------------------------------------

    private void handleStatus(HttpExchange exchange) throws IOException {
        // The status JSON is polled by the page every five seconds. It drives the header line, the
        // forwarding-DNS chip, the filtering badge and button, and the tab counters.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        // visitedCount and blockedCount are the number of distinct domains in each map, not the
        // total of their counts.
        String json = "{"
                + "\"filteringEnabled\":" + dnsServer.isFilteringEnabled() + ","
                + "\"visitedCount\":" + dnsServer.conta_per_dominio_visitato.size() + ","
                + "\"blockedCount\":" + dnsServer.conta_per_dominio_bloccato.size() + ","
                + "\"labsCount\":" + (dnsServer.getLaboratoriConAltri().size() - 1) + ","
                + "\"dnsName\":\"" + escapeJson(DnsInoltro.nomePer(
                        dnsServer.getForwardResolver().getPrimario(),
                        dnsServer.getForwardResolver().getSecondario())) + "\","
                + "\"dnsPrimary\":\"" + escapeJson(dnsServer.getForwardResolver().getPrimario()) + "\","
                + "\"dnsSecondary\":\"" + escapeJson(dnsServer.getForwardResolver().getSecondario()) + "\","
                + "\"statsEnabled\":" + dnsServer.isStatisticheAttive() + ","
                + "\"blacklistSize\":" + dnsServer.getBlacklistOrdinata().size() + ","
                + "\"blacklistVersion\":" + dnsServer.getBlacklistVersion() + ","
                + "\"blacklistLoadedAt\":" + dnsServer.getBlacklistCaricataIl() + ","
                + "\"blacklistFile\":\"" + escapeJson(String.valueOf(dnsServer.getBlacklistFile() == null
                        ? "" : dnsServer.getBlacklistFile())) + "\","
                + "\"defaultBlacklistFile\":\"" + escapeJson(BlacklistManager.defaultBlacklistFile().toString()) + "\""
                + "}";
        sendJson(exchange, 200, json);
    }

    /**
     * When labParam finds no laboratory, as with the page's empty "Tutta la scuola" value, the
     * school-wide map is used; otherwise that laboratory's own visitati map is used.
     */
    private void handleVisited(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        Laboratorio lab = labParam(exchange);
        sendJson(exchange, 200, countsToJson(lab == null ? dnsServer.conta_per_dominio_visitato : lab.visitati));
    }

    /**
     * Same selection as handleVisited, using the blocked-domain maps.
     */
    private void handleBlocked(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        Laboratorio lab = labParam(exchange);
        sendJson(exchange, 200, countsToJson(lab == null ? dnsServer.conta_per_dominio_bloccato : lab.bloccati));
    }

    /**
     * Lists each configured source with its enabled flag for the Sorgenti tab, as an array of url
     * and enabled objects.
     */
    private void handleSources(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        List<SourceEntry> sources;
        try {
            sources = BlacklistManager.loadSourceEntries();
        } catch (IOException e) {
            // Sorgenti non leggibili: elenco vuoto.
            sendJson(exchange, 200, "[]");
            return;
        }
        // An empty source list yields "[]" through the joining prefix and suffix, the same body
        // the error path sends.
        String json = sources.stream()
                .map(source -> "{\"url\":\"" + escapeJson(source.url) + "\",\"enabled\":" + source.enabled + "}")
                .collect(Collectors.joining(",", "[", "]"));
        sendJson(exchange, 200, json);
    }

    /**
     * domain is trimmed and lowercased before the lookup, so " Example.COM " is checked as
     * "example.com". A blank or missing domain gets 400.
     */
    private void handleCheck(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        Map<String, String> query = parseQuery(exchange.getRequestURI());
        String domain = query.getOrDefault("domain", "").trim().toLowerCase();
        if (domain.isEmpty()) { sendJson(exchange, 400, "{\"error\":\"missing domain\"}"); return; }
        // lab may be null when the name is empty or not matched; isBlocked receives that null, and
        // the reply echoes "" as the lab name.
        Laboratorio lab = dnsServer.getLaboratorio(query.get("lab"));
        boolean blocked = dnsServer.isBlocked(domain, lab);
        sendJson(exchange, 200, "{\"domain\":\"" + escapeJson(domain) + "\",\"blocked\":" + blocked
                + ",\"lab\":\"" + escapeJson(lab == null ? "" : lab.nome) + "\"}");
    }

    /**
     * toggleFiltering returns the new school-wide state, which is echoed back to the page. The
     * page then refreshes the status instead of reading this reply.
     */
    private void handleToggleFiltering(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        boolean enabled = dnsServer.toggleFiltering();
        sendJson(exchange, 200, "{\"filteringEnabled\":" + enabled + "}");
    }

    /** Pagina dell'elenco dei domini in blacklist. Parametri: offset, limit, q (filtro), list (lista aggiuntiva). */
    private void handleBlacklist(HttpExchange exchange) throws IOException {
        // Guards against other sub-paths that reach this context by prefix; /reload and /upload
        // have their own contexts.
        if (!"/api/blacklist".equals(exchange.getRequestURI().getPath())) { exchange.sendResponseHeaders(404, -1); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }

        Map<String, String> query = parseQuery(exchange.getRequestURI());
        String filtro = query.getOrDefault("q", "").trim().toLowerCase();
        // offset: missing, non-numeric or negative values become 0. limit defaults to 500 and is
        // clamped to 1..5000. Example: limit=0 becomes 1, limit=99999 becomes 5000, limit=abc
        // becomes 500.
        int offset = Math.max(parseInt(query.get("offset"), 0), 0);
        int limit = Math.min(Math.max(parseInt(query.get("limit"), 500), 1), 5000);

        // The general sorted list is used unless list names an extra list. The page sends that
        // list's file path, taken from extraLists in /api/labs.
        List<String> sorgente = dnsServer.getBlacklistOrdinata();
        String specifica = query.getOrDefault("list", "").trim();
        if (!specifica.isEmpty()) {
            // Paths.get throws InvalidPathException, an IllegalArgumentException, on a malformed
            // path string. Since it is not caught here, it ends in esegui's 500.
            BlacklistData extra = dnsServer.getListaAggiuntiva(Paths.get(specifica));
            if (extra == null) { sendJson(exchange, 404, "{\"error\":\"lista non caricata\"}"); return; }
            sorgente = extra.ordinata;
        }

        List<String> pagina = new ArrayList<>(limit);
        int totale;
        // Without a filter, the page is a direct slice. Example: with 1200 entries, offset 1000
        // and limit 500, the loop copies indexes 1000 to 1199 and total is 1200. An offset past
        // the end gives an empty page with the full total.
        if (filtro.isEmpty()) {
            totale = sorgente.size();
            for (int i = offset; i < Math.min(totale, offset + limit); i++) pagina.add(sorgente.get(i));
        } else {
            totale = 0;
            for (String d : sorgente) {
                if (d.contains(filtro)) {
                    if (totale >= offset && pagina.size() < limit) pagina.add(d);
                    totale++;
                }
            }
        }

        // The capacity is a rough guess of 24 characters per domain plus room for the wrapper, so
        // the builder rarely has to grow.
        StringBuilder sb = new StringBuilder(pagina.size() * 24 + 64);
        // offset is echoed as given after clamping. The page adds items.length to its own offset
        // and stops once offset reaches total or a page comes back empty.
        sb.append("{\"total\":").append(totale).append(",\"offset\":").append(offset).append(",\"items\":[");
        for (int i = 0; i < pagina.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(escapeJson(pagina.get(i))).append('"');
        }
        sb.append("]}");
        sendJson(exchange, 200, sb.toString());
    }

    /** Ricarica il file indicato. Con {@code list} valorizzato ricarica quella lista aggiuntiva. */
    private void handleBlacklistReload(HttpExchange exchange) throws IOException {
        // A non-empty list field takes precedence and reloads that extra list; otherwise path
        // selects the general file. An empty path passes null to reloadBlacklistFromFile.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(body);
        String target = form.getOrDefault("path", "").trim();
        String specifica = form.getOrDefault("list", "").trim();
        try {
            if (!specifica.isEmpty()) {
                int size = dnsServer.reloadListaAggiuntiva(Paths.get(specifica));
                sendJson(exchange, 200, "{\"ok\":true,\"size\":" + size + ",\"file\":\"" + escapeJson(specifica) + "\"}");
                return;
            }
            Path file = target.isEmpty() ? null : Paths.get(target);
            int size = dnsServer.reloadBlacklistFromFile(file);
            // The reply reports getBlacklistFile after the reload, not the submitted text, and the
            // page writes it back into the path field.
            sendJson(exchange, 200, "{\"ok\":true,\"size\":" + size + ",\"file\":\""
                    + escapeJson(String.valueOf(dnsServer.getBlacklistFile())) + "\"}");
        } catch (Exception e) {
            sendJson(exchange, 400, "{\"ok\":false,\"error\":\"" + escapeJson(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    /** Salva un file blacklist caricato dal browser e lo rende attivo sul server. */
    private void handleBlacklistUpload(HttpExchange exchange) throws IOException {
        // The request body is the raw file content, since the page posts the File object directly,
        // not multipart. The original name arrives in the name query parameter.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        Map<String, String> query = parseQuery(exchange.getRequestURI());
        // The name is reduced to its last path segment, with '\' treated like '/', and every
        // character outside A-Z, a-z, 0-9, '.', '_' and '-' is replaced by '_'. Example: "C:\x\my
        // list.txt" becomes "my_list.txt".
        String nome = query.getOrDefault("name", "blacklist_caricata.txt").replace('\\', '/');
        nome = nome.substring(nome.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A name that ends up empty (for example one ending in a slash) or starts with '.' (for
        // example "..") is replaced by the default name.
        if (nome.isEmpty() || nome.startsWith(".")) nome = "blacklist_caricata.txt";
        try {
            Files.createDirectories(BlacklistManager.BASE_DIR);
            // The stored file is always BASE_DIR/upload_<name>. A later upload with the same name
            // overwrites it because of REPLACE_EXISTING.
            Path target = BlacklistManager.BASE_DIR.resolve("upload_" + nome);
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // The uploaded copy then becomes the general blacklist. If the reload fails, the
            // copied file stays on disk and the reply is 400 with the message.
            int size = dnsServer.reloadBlacklistFromFile(target);
            sendJson(exchange, 200, "{\"ok\":true,\"size\":" + size
                    + ",\"file\":\"" + escapeJson(target.toString()) + "\"}");
        } catch (Exception e) {
            sendJson(exchange, 400, "{\"ok\":false,\"error\":\"" + escapeJson(String.valueOf(e.getMessage())) + "\"}");
        }
    }

    /**
     * The page's empty "whole school" value resets every statistic, a laboratory's name only that
     * laboratory's statistics; an unknown name gets 404.
     */
    private void handleStatsReset(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String nome = parseForm(body).get("lab");
        Laboratorio lab = dnsServer.getLaboratorio(nome);
        if (lab == null && nome != null && !nome.isEmpty()) { sendJson(exchange, 404, "{\"error\":\"laboratorio sconosciuto\"}"); return; }
        if (lab == null) dnsServer.resetStatistiche(); else dnsServer.resetStatistiche(lab);
        sendJson(exchange, 200, "{\"ok\":true}");
    }

    /**
     * Visita segnalata dall'estensione del browser: campi domain, referrer e timestamp (ms dal
     * 1970; senza, l'ora della richiesta), passati a registerVisitedFromBrowser.
     */
    private void handleVisit(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        Map<String, String> form = form(exchange);
        String domain = form.getOrDefault("domain", "").trim();
        if (domain.isEmpty()) { sendJson(exchange, 400, "{\"error\":\"missing domain\"}"); return; }
        long timestamp;
        try { timestamp = Long.parseLong(form.get("timestamp")); } catch (Exception e) { timestamp = System.currentTimeMillis(); }
        dnsServer.registerVisitedFromBrowser(domain, form.get("referrer"), timestamp);
        sendJson(exchange, 200, "{\"ok\":true}");
    }

    // -------------------------------------------------------------------------------------
    // API laboratori
    // -------------------------------------------------------------------------------------

    private void handleLabs(HttpExchange exchange) throws IOException {
        // Exact path check for the same prefix reason as handleBlacklist; /toggle and /config have
        // their own contexts.
        if (!"/api/labs".equals(exchange.getRequestURI().getPath())) { exchange.sendResponseHeaders(404, -1); return; }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }

        StringBuilder sb = new StringBuilder("{\"labs\":[");
        boolean primo = true;
        // One card is built per entry of getLaboratoriConAltri. The primo flag puts a comma before
        // every object except the first; primaLista does the same inside each lists array.
        for (Laboratorio lab : dnsServer.getLaboratoriConAltri()) {
            if (!primo) sb.append(',');
            primo = false;
            // inRipiego marks a laboratory that falls back to the general list. The page shows it
            // in red and, like usaGenerale, it puts the general list first in lists, with an empty
            // file and the general size.
            boolean ripiego = dnsServer.inRipiego(lab);
            sb.append("{\"name\":\"").append(escapeJson(lab.nome)).append('"')
              .append(",\"ranges\":\"").append(escapeJson(lab.rangeTesto)).append('"')
              .append(",\"blacklistText\":\"").append(escapeJson(lab.blacklistTesto)).append('"')
              .append(",\"fallback\":").append(ripiego)
              .append(",\"lists\":[");
            boolean primaLista = true;
            if (lab.usaGenerale || ripiego) {
                sb.append("{\"name\":\"generale\",\"file\":\"\",\"size\":")
                  .append(dnsServer.getBlacklistOrdinata().size())
                  .append(",\"missing\":false}");
                primaLista = false;
            }
            for (Path p : lab.blacklistFiles) {
                // When getListaAggiuntiva finds no loaded list for a configured file, the entry is
                // still listed with size 0 and missing true, and the page labels it "file non
                // trovato".
                BlacklistData d = dnsServer.getListaAggiuntiva(p);
                if (!primaLista) sb.append(',');
                primaLista = false;
                sb.append("{\"name\":\"").append(escapeJson(p.getFileName().toString())).append('"')
                  .append(",\"file\":\"").append(escapeJson(p.toString())).append('"')
                  .append(",\"size\":").append(d == null ? 0 : d.size())
                  .append(",\"missing\":").append(d == null)
                  .append('}');
            }
            // visited and blocked are the distinct-domain counts of the laboratory's own maps; the
            // page turns them into links that open the matching statistics tab.
            sb.append(']')
              .append(",\"filteringEnabled\":").append(lab.filtraggioAttivo)
              .append(",\"visited\":").append(lab.visitati.size())
              .append(",\"blocked\":").append(lab.bloccati.size())
              .append('}');
        }
        // Warnings from DnsServer are sent as plain strings, and the page joins them one per line
        // above the cards.
        sb.append("],\"warnings\":[");
        List<String> avvisi = dnsServer.getAvvisiLaboratori();
        for (int i = 0; i < avvisi.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append('"').append(escapeJson(avvisi.get(i))).append('"');
        }
        // extraLists fill the page's Lista select. Each option's value is the file path, which
        // goes back as the list parameter to /api/blacklist and /api/blacklist/reload.
        sb.append("],\"extraLists\":[");
        List<BlacklistData> extra = dnsServer.getListeAggiuntive();
        for (int i = 0; i < extra.size(); i++) {
            if (i > 0) sb.append(',');
            BlacklistData d = extra.get(i);
            sb.append("{\"name\":\"").append(escapeJson(d.file.getFileName().toString())).append('"')
              .append(",\"file\":\"").append(escapeJson(d.file.toString())).append('"')
              .append(",\"size\":").append(d.size()).append('}');
        }
        sb.append("],\"configFile\":\"").append(escapeJson(LabManager.FILE.toString())).append("\"}");
        sendJson(exchange, 200, sb.toString());
    }

    private void handleLabToggle(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { exchange.sendResponseHeaders(405, -1); return; }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Laboratorio lab = dnsServer.getLaboratorio(parseForm(body).get("lab"));
        if (lab == null) { sendJson(exchange, 404, "{\"error\":\"laboratorio sconosciuto\"}"); return; }
        boolean attivo = dnsServer.toggleFiltraggioLaboratorio(lab);
        sendJson(exchange, 200, "{\"filteringEnabled\":" + attivo + "}");
    }

    /** GET restituisce il testo della configurazione, POST valida e poi salva e applica. */
    private void handleLabConfig(HttpExchange exchange) throws IOException {
        // GET returns the stored configuration text as text/plain for the textarea. POST parses
        // the submitted text and, only when analizza reports no errors, saves it and applies it.
        String metodo = exchange.getRequestMethod();
        if ("GET".equalsIgnoreCase(metodo)) {
            sendText(exchange, 200, LabManager.leggiTesto());
            return;
        }
        if (!"POST".equalsIgnoreCase(metodo)) { exchange.sendResponseHeaders(405, -1); return; }

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        LabManager.Risultato risultato = LabManager.analizza(body);
        // On errors nothing is written or applied. The page's saveLabConfig reads ok and errors
        // from this JSON even though the status is 400, because it calls fetch directly rather
        // than api.
        if (!risultato.errori.isEmpty()) {
            StringBuilder sb = new StringBuilder("{\"ok\":false,\"errors\":[");
            for (int i = 0; i < risultato.errori.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(escapeJson(risultato.errori.get(i))).append('"');
            }
            sendJson(exchange, 400, sb.append("]}").toString());
            return;
        }
        // The body is saved exactly as submitted, before the parsed result is applied. A
        // configuration therefore reaches disk and the running server only after it has passed
        // analizza.
        LabManager.salvaTesto(body);
        dnsServer.applicaLaboratori(risultato);
        sendJson(exchange, 200, "{\"ok\":true,\"labs\":" + risultato.laboratori.size() + "}");
    }

    // -------------------------------------------------------------------------------------
    // Utilita'
    // -------------------------------------------------------------------------------------

    private Laboratorio labParam(HttpExchange exchange) {
        return dnsServer.getLaboratorio(parseQuery(exchange.getRequestURI()).get("lab"));
    }

    /**
     * The content length is the number of UTF-8 bytes, not of characters. Example: "città" is 5
     * characters but 6 bytes. try-with-resources closes the body stream, which ends the reply.
     */
    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] resp = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, resp.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(resp); }
    }

    /**
     * Returns fallback for null, empty, non-numeric or out-of-range input, since Integer.parseInt
     * throws NumberFormatException in each case.
     */
    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (Exception e) { return fallback; }
    }

    /**
     * Parses form-urlencoded text by reusing parseQuery on a synthetic URI. Raw spaces are first
     * turned into '+', because URI.create refuses spaces, and the decoder later turns '+' back
     * into a space. Example: "password=a b" becomes "/?password=a+b" and then {password: "a b"}.
     * Other characters that are illegal in a URI make URI.create throw IllegalArgumentException.
     */
    private static Map<String, String> parseForm(String body) {
        if (body == null || body.isEmpty()) return Map.of();
        return parseQuery(URI.create("/?" + body.replace(" ", "+")));
    }

    /**
     * Builds a JSON array of domain and count objects with the highest counts first. An empty map
     * gives "[]", which the page shows as "Nessun dominio" or as statistics turned off.
     */
    private static String countsToJson(Map<String, Integer> map) {
        // Domini ordinati per conteggio decrescente.
        return map.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(e -> "{\"domain\":\"" + escapeJson(e.getKey()) + "\",\"count\":" + e.getValue() + "}")
                .collect(Collectors.joining(",", "[", "]"));
    }

    /**
     * Splits the raw, still-encoded query, so "%26" and "%3D" inside a value do not split it.
     * Example: "q=a%26b&x" gives {q: "a&b", x: ""}. For a repeated key the last value wins; an
     * empty query gives an empty immutable map.
     */
    private static Map<String, String> parseQuery(URI uri) {
        String query = uri.getRawQuery();
        if (query == null || query.isEmpty()) return Map.of();
        return Arrays.stream(query.split("&"))
                .map(part -> part.split("=", 2))
                .collect(Collectors.toMap(
                        kv -> decode(kv[0]),
                        kv -> kv.length > 1 ? decode(kv[1]) : "",
                        (a, b) -> b));
    }

    /**
     * Decodes '+' as a space and %XX sequences as UTF-8. A malformed escape such as "%zz" throws
     * IllegalArgumentException, which the calling handler's catch may turn into its own error
     * reply.
     */
    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Backslashes are escaped first; done later, they would double the backslashes just added for
     * quotes and control characters. Example: a"b becomes a\"b. Only backslash, quote, newline,
     * carriage return and tab are changed. A null argument throws, which is why callers wrap
     * messages in String.valueOf.
     */
    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Content-Type is set before sendResponseHeaders because headers are fixed once it runs. The
     * length passed is the UTF-8 byte count, so multi-byte characters in messages are counted
     * correctly.
     */
    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        byte[] resp = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, resp.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(resp); }
    }

    /**
     * Always replies 200 with the exact UTF-8 byte length; only handleDashboard calls it.
     */
    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        byte[] resp = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, resp.length);
        try (OutputStream os = exchange.getResponseBody()) { os.write(resp); }
    }

    /**
     * Self-contained page with inline style and script. The script wraps fetch to add
     * X-DNS-Console and same-origin credentials, and shows the login overlay on any 401 except
     * from /api/login itself. At boot it asks /api/session with the unwrapped fetch, then either
     * starts the console or shows the login. refreshStatus runs every five seconds and does
     * nothing while logged out. The blacklist tab loads 500 entries at a time when the view is
     * scrolled within 400 pixels of its end, debounces the filter input by 300 ms, and uses a
     * token counter to drop replies that belong to a view already reset.
     */
    private static final String DASHBOARD_HTML = "<!DOCTYPE html>\n" +
"<html lang=\"it\">\n" +
"<head>\n" +
"<meta charset=\"UTF-8\">\n" +
"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
"<title>DNS Manager - Console di gestione</title>\n" +
"<style>\n" +
"  * { box-sizing: border-box; }\n" +
"  body { font-family: Arial, Helvetica, sans-serif; margin: 0; background: #f4f5f7; color: #222; }\n" +
"  header { background: #1f2937; color: #fff; padding: 16px 24px; display: flex; align-items: center; justify-content: space-between; flex-wrap: wrap; gap: 10px; }\n" +
"  header h1 { font-size: 18px; margin: 0; }\n" +
"  header .sub { font-size: 12px; color: #cbd5e1; margin-top: 4px; }\n" +
"  .status { display: flex; align-items: center; gap: 12px; }\n" +
"  .badge { padding: 6px 12px; border-radius: 999px; font-weight: bold; font-size: 13px; }\n" +
"  .badge.on { background: #16a34a; color: #fff; }\n" +
"  .badge.off { background: #dc2626; color: #fff; }\n" +
"  button.toggle { padding: 8px 16px; border: none; border-radius: 6px; cursor: pointer; font-weight: bold; color: #fff; }\n" +
"  button.toggle.on { background: #dc2626; }\n" +
"  button.toggle.off { background: #16a34a; }\n" +
"  .tabs { display: flex; gap: 4px; padding: 16px 24px 0; flex-wrap: wrap; }\n" +
"  .tab { padding: 10px 18px; background: #e5e7eb; border-radius: 8px 8px 0 0; cursor: pointer; font-size: 14px; }\n" +
"  .tab.active { background: #fff; font-weight: bold; }\n" +
"  .tab .count { font-size: 12px; background: #dbe4f5; color: #1e40af; border-radius: 10px; padding: 1px 7px; margin-left: 4px; font-weight: normal; }\n" +
"  .panel { background: #fff; margin: 0 24px 24px; padding: 20px; border-radius: 0 8px 8px 8px; min-height: 300px; }\n" +
"  .hidden { display: none; }\n" +
"  table { width: 100%; border-collapse: collapse; }\n" +
"  th, td { text-align: left; padding: 8px 10px; border-bottom: 1px solid #eee; font-size: 14px; }\n" +
"  th { color: #555; background: #fff; position: sticky; top: 0; }\n" +
"  td.num, th.num { text-align: right; width: 110px; }\n" +
"  input[type=text], input[type=password] { padding: 8px; width: 260px; max-width: 100%; border: 1px solid #ccc; border-radius: 6px; font-size: 14px; }\n" +
"  input.wide { flex: 1 1 320px; width: auto; }\n" +
"  .check-btn { padding: 8px 14px; border-radius: 6px; border: none; background: #2563eb; color: #fff; cursor: pointer; font-size: 14px; }\n" +
"  .btn { padding: 8px 14px; border-radius: 6px; border: 1px solid #ccc; background: #fff; color: #222; cursor: pointer; font-size: 14px; }\n" +
"  .btn.danger { border-color: #dc2626; color: #dc2626; }\n" +
"  .btn.danger:hover { background: #fdecea; }\n" +
"  button:disabled { opacity: .5; cursor: wait; }\n" +
"  .row { display: flex; gap: 8px; align-items: center; flex-wrap: wrap; margin-bottom: 10px; }\n" +
"  .label { font-size: 13px; color: #666; margin: 14px 0 6px; }\n" +
"  .info { font-size: 13px; color: #666; margin: 6px 0; word-break: break-all; }\n" +
"  .info b { color: #222; }\n" +
"  .box { border: 1px solid #eee; border-radius: 8px; padding: 14px; margin-bottom: 14px; }\n" +
"  .scroller { height: 60vh; min-height: 260px; overflow-y: auto; border: 1px solid #e5e7eb; border-radius: 8px; }\n" +
"  .bl-item { font-family: Consolas, Menlo, monospace; font-size: 13px; padding: 3px 12px; border-bottom: 1px solid #f1f1f1; }\n" +
"  .bl-item:nth-child(even) { background: #fafafa; }\n" +
"  .scroll-foot { text-align: center; color: #888; font-size: 13px; padding: 10px; }\n" +
"  .result { margin-top: 14px; font-size: 18px; font-weight: bold; }\n" +
"  .result.blocked { color: #dc2626; }\n" +
"  .result.free { color: #16a34a; }\n" +
"  .src-on { color: #16a34a; font-weight: bold; }\n" +
"  .src-off { color: #999; }\n" +
"  select { padding: 8px; border: 1px solid #ccc; border-radius: 6px; font-size: 14px; background: #fff; }\n" +
"  .labs { display: grid; grid-template-columns: repeat(auto-fill, minmax(300px, 1fr)); gap: 12px; margin-bottom: 18px; }\n" +
"  .lab { border: 1px solid #e5e7eb; border-radius: 10px; padding: 14px; }\n" +
"  .lab.off { border-color: #fca5a5; background: #fff7f7; }\n" +
"  .lab h3 { margin: 0 0 6px; font-size: 16px; display: flex; justify-content: space-between; align-items: center; gap: 8px; }\n" +
"  .lab .meta { font-size: 13px; color: #555; margin: 3px 0; word-break: break-all; }\n" +
"  .lab .meta b { color: #222; }\n" +
"  .lab .actions { display: flex; gap: 6px; flex-wrap: wrap; margin-top: 10px; }\n" +
"  .lab .actions .btn { padding: 6px 10px; font-size: 13px; }\n" +
"  .small-badge { padding: 3px 9px; border-radius: 999px; font-size: 12px; font-weight: bold; color: #fff; white-space: nowrap; }\n" +
"  .small-badge.on { background: #16a34a; } .small-badge.off { background: #dc2626; }\n" +
"  .linkish { color: #2563eb; cursor: pointer; text-decoration: underline; }\n" +
"  textarea { width: 100%; min-height: 220px; font-family: Consolas, Menlo, monospace; font-size: 13px; padding: 10px; border: 1px solid #ccc; border-radius: 6px; }\n" +
"  .errors { color: #b91c1c; font-size: 13px; margin: 8px 0; white-space: pre-line; }\n" +
"  .warnings { color: #92400e; font-size: 13px; margin: 8px 0; white-space: pre-line; }\n" +
"  .dnschip { display: inline-block; margin-top: 6px; background: #334155; color: #e2e8f0; border-radius: 6px; padding: 4px 10px; font-size: 13px; cursor: pointer; }\n" +
"  .dnschip b { color: #fff; }\n" +
"  .dnschip.warn { background: #b45309; }\n" +
"  button.logout { background: transparent; border: 1px solid #64748b; color: #e2e8f0; padding: 7px 12px; border-radius: 6px; cursor: pointer; }\n" +
"  .banner { background: #fef3c7; color: #92400e; padding: 10px 24px; font-size: 14px; display: none; }\n" +
"  .banner a { color: #92400e; font-weight: bold; cursor: pointer; text-decoration: underline; }\n" +
"  #login { position: fixed; inset: 0; background: #1f2937; display: none; align-items: center; justify-content: center; z-index: 10; padding: 16px; }\n" +
"  #login .card { background: #fff; border-radius: 12px; padding: 28px; width: 100%; max-width: 360px; }\n" +
"  #login h2 { margin: 0 0 6px; font-size: 19px; }\n" +
"  #login p { color: #555; font-size: 13px; margin: 0 0 16px; }\n" +
"  #login input { width: 100%; margin-bottom: 10px; }\n" +
"  #login .err { color: #b91c1c; font-size: 13px; min-height: 18px; margin-top: 8px; }\n" +
"  .settings h3 { margin: 0 0 4px; font-size: 16px; }\n" +
"  .settings .hint { font-size: 13px; color: #666; margin: 4px 0 10px; }\n" +
"  .settings label { font-size: 13px; color: #444; display: block; margin: 8px 0 4px; }\n" +
"  .settings .ok { color: #16a34a; font-size: 13px; } .settings .ko { color: #b91c1c; font-size: 13px; }\n" +
"  .radio { display: block; margin: 6px 0; font-size: 14px; }\n" +
"  #toast { position: fixed; bottom: 20px; left: 50%; transform: translateX(-50%); background: #1f2937; color: #fff; padding: 10px 16px; border-radius: 8px; font-size: 14px; opacity: 0; transition: opacity .2s; pointer-events: none; }\n" +
"  #toast.show { opacity: 1; }\n" +
"  @media (max-width: 600px) { .panel { margin: 0 8px 16px; padding: 14px; } .tabs { padding: 12px 8px 0; } .tab { padding: 8px 10px; } }\n" +
"</style>\n" +
"</head>\n" +
"<body>\n" +
"<header>\n" +
"  <div>\n" +
"    <h1>DNS Manager &mdash; Console di gestione</h1>\n" +
"    <div class=\"sub\" id=\"hdr\">...</div>\n" +
"    <div class=\"dnschip\" id=\"dnsChip\" onclick=\"showTab('settings')\" title=\"Cambia nelle Impostazioni\">DNS di inoltro: ...</div>\n" +
"  </div>\n" +
"  <div class=\"status\">\n" +
"    <span id=\"filterBadge\" class=\"badge\">...</span>\n" +
"    <button id=\"toggleBtn\" class=\"toggle\" onclick=\"toggleFiltering()\">...</button>\n" +
"    <button class=\"logout\" onclick=\"logout()\">Esci</button>\n" +
"  </div>\n" +
"</header>\n" +
"<div class=\"banner\" id=\"pwdBanner\">Stai usando la password iniziale generata automaticamente:\n" +
"  <a onclick=\"showTab('settings')\">cambiala adesso</a> (scheda Impostazioni).</div>\n" +
"\n" +
"<div class=\"tabs\">\n" +
"  <div class=\"tab active\" data-tab=\"check\" onclick=\"showTab('check')\">Controllo dominio</div>\n" +
"  <div class=\"tab\" data-tab=\"labs\" onclick=\"showTab('labs')\">Laboratori <span class=\"count\" id=\"cLab\">0</span></div>\n" +
"  <div class=\"tab\" data-tab=\"blacklist\" onclick=\"showTab('blacklist')\">Blacklist <span class=\"count\" id=\"cBl\">0</span></div>\n" +
"  <div class=\"tab\" data-tab=\"sources\" onclick=\"showTab('sources')\">Sorgenti</div>\n" +
"  <div class=\"tab\" data-tab=\"visited\" onclick=\"showTab('visited')\">Domini visitati <span class=\"count\" id=\"cVis\">0</span></div>\n" +
"  <div class=\"tab\" data-tab=\"blocked\" onclick=\"showTab('blocked')\">Domini bloccati <span class=\"count\" id=\"cBlk\">0</span></div>\n" +
"  <div class=\"tab\" data-tab=\"settings\" onclick=\"showTab('settings')\">Impostazioni</div>\n" +
"</div>\n" +
"\n" +
"<div class=\"panel\">\n" +
"  <div id=\"panel-check\">\n" +
"    <input type=\"text\" id=\"domainInput\" placeholder=\"es. esempio.com\" onkeydown=\"if(event.key==='Enter')checkDomain()\">\n" +
"    <select id=\"checkLab\" class=\"labSelect\" data-all=\"Regole generali\"></select>\n" +
"    <button class=\"check-btn\" onclick=\"checkDomain()\">Cerca</button>\n" +
"    <div id=\"checkResult\" class=\"result\"></div>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-labs\" class=\"hidden\">\n" +
"    <div class=\"info\">Ogni PC viene assegnato al laboratorio in base al suo indirizzo IP. Il pulsante in alto\n" +
"      disattiva il filtraggio per tutta la scuola; qui lo si attiva/disattiva per singolo laboratorio.</div>\n" +
"    <div class=\"warnings\" id=\"labWarnings\"></div>\n" +
"    <div class=\"labs\" id=\"labCards\"></div>\n" +
"    <div class=\"box\">\n" +
"      <div class=\"label\" style=\"margin-top:0\">Configurazione laboratori (<span id=\"labFile\"></span>)</div>\n" +
"      <textarea id=\"labConfig\" spellcheck=\"false\"></textarea>\n" +
"      <div class=\"errors\" id=\"labErrors\"></div>\n" +
"      <div class=\"row\" style=\"margin-top:8px\">\n" +
"        <button class=\"check-btn\" onclick=\"saveLabConfig(this)\">Salva e applica</button>\n" +
"        <button class=\"btn\" onclick=\"loadLabConfig()\">Annulla modifiche</button>\n" +
"      </div>\n" +
"    </div>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-blacklist\" class=\"hidden\">\n" +
"    <div class=\"row\">\n" +
"      <span>Lista:</span>\n" +
"      <select id=\"blLab\" onchange=\"onBlLabChange()\"></select>\n" +
"    </div>\n" +
"    <div class=\"box\">\n" +
"      <div class=\"label\" style=\"margin-top:0\">File blacklist sul server</div>\n" +
"      <div class=\"row\">\n" +
"        <input type=\"text\" class=\"wide\" id=\"blPath\" placeholder=\"percorso del file blacklist\">\n" +
"        <button class=\"check-btn\" id=\"btnReload\" onclick=\"reloadBlacklist(this)\">Ricarica blacklist da file</button>\n" +
"      </div>\n" +
"      <div class=\"label upl\">...oppure carica un file dal tuo computer</div>\n" +
"      <div class=\"row upl\">\n" +
"        <input type=\"file\" id=\"blUpload\" accept=\".txt,.hosts,.list,text/plain\">\n" +
"        <button class=\"btn\" onclick=\"uploadBlacklist(this)\">Carica e usa questo file</button>\n" +
"      </div>\n" +
"      <div class=\"info\" id=\"blInfo\"></div>\n" +
"    </div>\n" +
"    <div class=\"row\">\n" +
"      <input type=\"text\" class=\"wide\" id=\"blFilter\" placeholder=\"Cerca nella blacklist...\" oninput=\"filterBlacklist()\">\n" +
"    </div>\n" +
"    <div class=\"info\" id=\"blCount\"></div>\n" +
"    <div class=\"scroller\" id=\"blScroller\" onscroll=\"onBlScroll()\">\n" +
"      <div id=\"blList\"></div>\n" +
"      <div class=\"scroll-foot\" id=\"blFoot\"></div>\n" +
"    </div>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-sources\" class=\"hidden\">\n" +
"    <table><thead><tr><th>Stato</th><th>Sorgente</th></tr></thead>\n" +
"    <tbody id=\"sourcesBody\"></tbody></table>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-visited\" class=\"hidden\">\n" +
"    <div class=\"row\">\n" +
"      <select id=\"visitedLab\" class=\"labSelect\" data-all=\"Tutta la scuola\" onchange=\"syncStatsLab(this); loadVisited()\"></select>\n" +
"      <button class=\"btn\" onclick=\"loadVisited()\">Aggiorna</button>\n" +
"      <button class=\"btn danger\" onclick=\"resetStats(this)\">Azzera domini visitati e bloccati</button>\n" +
"    </div>\n" +
"    <div class=\"scroller\"><table><thead><tr><th>Dominio</th><th class=\"num\">Conteggio</th></tr></thead>\n" +
"    <tbody id=\"visitedBody\"></tbody></table></div>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-blocked\" class=\"hidden\">\n" +
"    <div class=\"row\">\n" +
"      <select id=\"blockedLab\" class=\"labSelect\" data-all=\"Tutta la scuola\" onchange=\"syncStatsLab(this); loadBlocked()\"></select>\n" +
"      <button class=\"btn\" onclick=\"loadBlocked()\">Aggiorna</button>\n" +
"      <button class=\"btn danger\" onclick=\"resetStats(this)\">Azzera domini visitati e bloccati</button>\n" +
"    </div>\n" +
"    <div class=\"scroller\"><table><thead><tr><th>Dominio</th><th class=\"num\">Conteggio</th></tr></thead>\n" +
"    <tbody id=\"blockedBody\"></tbody></table></div>\n" +
"  </div>\n" +
"\n" +
"  <div id=\"panel-settings\" class=\"hidden settings\">\n" +
"    <div class=\"box\">\n" +
"      <h3>DNS di inoltro</h3>\n" +
"      <div class=\"hint\">Server a cui vengono inoltrate le richieste NON bloccate. I preset sono servizi europei\n" +
"        (o svizzeri) che dichiarano di non conservare l'indirizzo IP. Il server riceve solo l'IP di questo\n" +
"        DNS della scuola, mai quello dei singoli PC.</div>\n" +
"      <label for=\"dnsPreset\">Servizio</label>\n" +
"      <select id=\"dnsPreset\" onchange=\"onPresetChange()\"></select>\n" +
"      <div class=\"hint\" id=\"dnsDesc\"></div>\n" +
"      <div class=\"row\">\n" +
"        <div><label for=\"dnsPrimary\">Primario</label><input type=\"text\" id=\"dnsPrimary\" oninput=\"onDnsEdit()\"></div>\n" +
"        <div><label for=\"dnsSecondary\">Secondario (se il primario non risponde)</label><input type=\"text\" id=\"dnsSecondary\" oninput=\"onDnsEdit()\"></div>\n" +
"      </div>\n" +
"      <div class=\"row\">\n" +
"        <button class=\"btn\" onclick=\"testDns(this)\">Prova</button>\n" +
"        <button class=\"check-btn\" onclick=\"saveDns(this)\">Salva e usa</button>\n" +
"        <span id=\"dnsMsg\"></span>\n" +
"      </div>\n" +
"    </div>\n" +
"\n" +
"    <div class=\"box\">\n" +
"      <h3>Privacy: registro e statistiche</h3>\n" +
"      <div class=\"hint\">Il log tecnico (dnsserver.log) non contiene mai i siti visitati. Il registro delle\n" +
"        richieste è separato e, per minimizzazione dei dati, è spento di default.</div>\n" +
"      <label class=\"radio\"><input type=\"radio\" name=\"logLevel\" value=\"nessuno\"> <b>Nessun registro</b> (consigliato)</label>\n" +
"      <label class=\"radio\"><input type=\"radio\" name=\"logLevel\" value=\"bloccati\"> <b>Solo richieste bloccate</b>: data, laboratorio e dominio, <u>senza IP</u></label>\n" +
"      <label class=\"radio\"><input type=\"radio\" name=\"logLevel\" value=\"completo\"> <b>Completo</b>: tutte le richieste con l'IP del PC\n" +
"        &mdash; solo se previsto dalla scuola (DPO, informativa) e per periodi brevi</label>\n" +
"      <label for=\"logDays\">Conservazione del registro (giorni, poi cancellazione automatica)</label>\n" +
"      <input type=\"text\" id=\"logDays\" style=\"width:90px\">\n" +
"      <div class=\"hint\" id=\"logInfo\"></div>\n" +
"      <label class=\"radio\"><input type=\"checkbox\" id=\"statsOn\"> Raccogli le statistiche \"Domini visitati / bloccati\"\n" +
"        (aggregate per laboratorio, solo in memoria, azzerate al riavvio; disattivandole si cancellano)</label>\n" +
"      <div class=\"row\" style=\"margin-top:10px\">\n" +
"        <button class=\"check-btn\" onclick=\"savePrivacy(this)\">Salva</button>\n" +
"        <button class=\"btn danger\" onclick=\"deleteLog(this)\">Cancella subito tutto il registro</button>\n" +
"        <span id=\"privMsg\"></span>\n" +
"      </div>\n" +
"    </div>\n" +
"\n" +
"    <div class=\"box\">\n" +
"      <h3>Accesso alla console</h3>\n" +
"      <label for=\"consoleIp\">IP da cui si può aprire la console (vuoto = tutta la rete; dal server stesso sempre)</label>\n" +
"      <input type=\"text\" class=\"wide\" id=\"consoleIp\" style=\"width:100%\" placeholder=\"es. 172.16.0.10, 172.16.0.20-25\">\n" +
"      <div class=\"hint\" id=\"yourIp\"></div>\n" +
"      <div class=\"row\"><button class=\"check-btn\" onclick=\"saveConsoleIp(this)\">Salva</button><span id=\"ipMsg\"></span></div>\n" +
"\n" +
"      <label for=\"pwdCur\" style=\"margin-top:16px\">Cambia password</label>\n" +
"      <div class=\"row\">\n" +
"        <input type=\"password\" id=\"pwdCur\" placeholder=\"password attuale\" autocomplete=\"current-password\">\n" +
"        <input type=\"password\" id=\"pwdNew\" placeholder=\"nuova password\" autocomplete=\"new-password\">\n" +
"        <input type=\"password\" id=\"pwdNew2\" placeholder=\"ripeti nuova password\" autocomplete=\"new-password\">\n" +
"        <button class=\"check-btn\" onclick=\"savePassword(this)\">Cambia</button>\n" +
"      </div>\n" +
"      <span id=\"pwdMsg\"></span>\n" +
"      <div class=\"hint\">Password dimenticata: avviare il server con <code>--reset-password</code> e leggere la nuova\n" +
"        in password_iniziale.txt nella cartella del programma.</div>\n" +
"      <div class=\"hint\" id=\"dataDir\"></div>\n" +
"    </div>\n" +
"  </div>\n" +
"</div>\n" +
"<div id=\"toast\"></div>\n" +
"\n" +
"<div id=\"login\">\n" +
"  <form class=\"card\" onsubmit=\"doLogin(event)\">\n" +
"    <h2>DNS Manager</h2>\n" +
"    <p>Accesso riservato agli amministratori del filtro.</p>\n" +
"    <input type=\"password\" id=\"loginPwd\" placeholder=\"Password\" autocomplete=\"current-password\" autofocus>\n" +
"    <button class=\"check-btn\" type=\"submit\" style=\"width:100%\">Entra</button>\n" +
"    <div class=\"err\" id=\"loginErr\"></div>\n" +
"    <p style=\"margin-top:14px\">Primo accesso: la password iniziale si trova nel file <b>password_iniziale.txt</b>\n" +
"      nella cartella del programma sul server.</p>\n" +
"  </form>\n" +
"</div>\n" +
"\n" +
"<script>\n" +
"/* ---------- accesso: ogni richiesta porta l'intestazione anti-CSRF; 401 → login ---------- */\n" +
"var _fetch = window.fetch.bind(window);\n" +
"var loggato = false;\n" +
"window.fetch = function (url, opts) {\n" +
"  opts = opts || {};\n" +
"  opts.headers = Object.assign({ 'X-DNS-Console': '1' }, opts.headers || {});\n" +
"  opts.credentials = 'same-origin';\n" +
"  return _fetch(url, opts).then(function (r) {\n" +
"    if (r.status === 401 && url !== '/api/login') mostraLogin();\n" +
"    return r;\n" +
"  });\n" +
"};\n" +
"function mostraLogin() {\n" +
"  loggato = false;\n" +
"  $('login').style.display = 'flex';\n" +
"  setTimeout(function () { $('loginPwd').focus(); }, 50);\n" +
"}\n" +
"async function doLogin(ev) {\n" +
"  ev.preventDefault();\n" +
"  $('loginErr').textContent = '';\n" +
"  var r = await fetch('/api/login', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"    body: 'password=' + encodeURIComponent($('loginPwd').value) });\n" +
"  var j = {}; try { j = await r.json(); } catch (e) {}\n" +
"  if (!r.ok) { $('loginErr').textContent = j.error || 'accesso non riuscito'; return; }\n" +
"  $('loginPwd').value = '';\n" +
"  $('login').style.display = 'none';\n" +
"  avvia(j.initialPassword);\n" +
"}\n" +
"async function logout() {\n" +
"  await fetch('/api/logout', { method: 'POST' });\n" +
"  mostraLogin();\n" +
"}\n" +
"function avvia(passwordIniziale) {\n" +
"  loggato = true;\n" +
"  $('pwdBanner').style.display = passwordIniziale ? 'block' : 'none';\n" +
"  refreshStatus();\n" +
"  loadLabs();\n" +
"  if (passwordIniziale) showTab('settings');\n" +
"}\n" +
"\n" +
"var currentTab = 'check';\n" +
"function $(id) { return document.getElementById(id); }\n" +
"function fmt(n) { return Number(n).toLocaleString('it-IT'); }\n" +
"function esc(s) { return String(s).replace(/[&<>\"]/g, function (c) { return {'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;'}[c]; }); }\n" +
"function toast(msg) {\n" +
"  var t = $('toast'); t.textContent = msg; t.classList.add('show');\n" +
"  clearTimeout(t._h); t._h = setTimeout(function () { t.classList.remove('show'); }, 3000);\n" +
"}\n" +
"async function api(url, opts) {\n" +
"  var r = await fetch(url, opts);\n" +
"  var j = {};\n" +
"  try { j = await r.json(); } catch (e) {}\n" +
"  if (!r.ok) throw new Error(j.error || ('HTTP ' + r.status));\n" +
"  return j;\n" +
"}\n" +
"\n" +
"function showTab(name) {\n" +
"  currentTab = name;\n" +
"  document.querySelectorAll('.tab').forEach(function (t) { t.classList.toggle('active', t.dataset.tab === name); });\n" +
"  ['check','labs','blacklist','sources','visited','blocked','settings'].forEach(function (p) {\n" +
"    $('panel-' + p).classList.toggle('hidden', p !== name);\n" +
"  });\n" +
"  if (name === 'labs') { loadLabs(); loadLabConfig(); }\n" +
"  if (name === 'blacklist' && !bl.loaded) resetBlacklistView();\n" +
"  if (name === 'sources') loadSources();\n" +
"  if (name === 'visited') loadVisited();\n" +
"  if (name === 'blocked') loadBlocked();\n" +
"  if (name === 'settings') loadSettings();\n" +
"}\n" +
"\n" +
"/* ---------- stato + filtraggio ---------- */\n" +
"var lastVersion = null, statoUltimo = null;\n" +
"async function refreshStatus() {\n" +
"  var data;\n" +
"  if (!loggato) return;\n" +
"  try { data = await api('/api/status'); } catch (e) { if (loggato) $('hdr').textContent = 'Server non raggiungibile'; return; }\n" +
"  statoUltimo = data;\n" +
"  var chip = $('dnsChip');\n" +
"  chip.innerHTML = 'DNS di inoltro: <b>' + esc(data.dnsName) + '</b> · ' + esc(data.dnsPrimary)\n" +
"    + (data.dnsSecondary ? ', ' + esc(data.dnsSecondary) : '');\n" +
"  chip.className = 'dnschip' + (data.dnsName === 'Personalizzato' ? ' warn' : '');\n" +
"  chip.title = data.dnsName === 'Personalizzato' ? 'Server non tra i preset europei: verificare la privacy del servizio' : 'Cambia nelle Impostazioni';\n" +
"  var badge = $('filterBadge'), btn = $('toggleBtn');\n" +
"  if (data.filteringEnabled) {\n" +
"    badge.textContent = 'Filtraggio ATTIVO'; badge.className = 'badge on';\n" +
"    btn.textContent = 'Disabilita filtraggio (tutta la scuola)'; btn.className = 'toggle on';\n" +
"  } else {\n" +
"    badge.textContent = 'Filtraggio DISATTIVO'; badge.className = 'badge off';\n" +
"    btn.textContent = 'Abilita filtraggio (tutta la scuola)'; btn.className = 'toggle off';\n" +
"  }\n" +
"  $('cBl').textContent = fmt(data.blacklistSize);\n" +
"  $('cLab').textContent = fmt(data.labsCount);\n" +
"  $('cVis').textContent = fmt(data.visitedCount);\n" +
"  $('cBlk').textContent = fmt(data.blockedCount);\n" +
"  $('hdr').textContent = fmt(data.blacklistSize) + ' domini in blacklist - caricata il ' + new Date(data.blacklistLoadedAt).toLocaleString('it-IT');\n" +
"  $('blInfo').innerHTML = 'File attivo: <b>' + esc(data.blacklistFile || '(nessuno)') + '</b>';\n" +
"  generaleFile = data.blacklistFile || data.defaultBlacklistFile;\n" +
"  if (!$('blPath').value && !$('blLab').value) $('blPath').value = generaleFile;\n" +
"  if (lastVersion !== null && data.blacklistVersion !== lastVersion && bl.loaded) resetBlacklistView();\n" +
"  lastVersion = data.blacklistVersion;\n" +
"  if (currentTab === 'labs') loadLabs();\n" +
"}\n" +
"async function toggleFiltering() {\n" +
"  await fetch('/api/filtering/toggle', { method: 'POST' });\n" +
"  refreshStatus();\n" +
"}\n" +
"\n" +
"/* ---------- controllo dominio ---------- */\n" +
"async function checkDomain() {\n" +
"  var domain = $('domainInput').value.trim();\n" +
"  var resultEl = $('checkResult');\n" +
"  if (!domain) { resultEl.textContent = 'Inserisci un dominio'; resultEl.className = 'result'; return; }\n" +
"  var data = await api('/api/check?domain=' + encodeURIComponent(domain) + '&lab=' + encodeURIComponent($('checkLab').value));\n" +
"  if (data.blocked) { resultEl.textContent = 'BLOCCATO'; resultEl.className = 'result blocked'; }\n" +
"  else { resultEl.textContent = 'NON BLOCCATO'; resultEl.className = 'result free'; }\n" +
"}\n" +
"\n" +
"/* ---------- blacklist: scroll a blocchi di 500 ---------- */\n" +
"var PAGE = 500;\n" +
"var bl = { offset: 0, total: 0, loading: false, done: false, filter: '', loaded: false, token: 0 };\n" +
"function resetBlacklistView() {\n" +
"  bl.offset = 0; bl.total = 0; bl.done = false; bl.loaded = true; bl.token++;\n" +
"  $('blList').innerHTML = ''; $('blScroller').scrollTop = 0;\n" +
"  loadMoreBlacklist();\n" +
"}\n" +
"async function loadMoreBlacklist() {\n" +
"  if (bl.loading || bl.done) return;\n" +
"  bl.loading = true;\n" +
"  var token = bl.token;\n" +
"  $('blFoot').textContent = 'Caricamento...';\n" +
"  try {\n" +
"    var r = await api('/api/blacklist?list=' + encodeURIComponent($('blLab').value) + '&offset=' + bl.offset + '&limit=' + PAGE + '&q=' + encodeURIComponent(bl.filter));\n" +
"    if (token !== bl.token) return;\n" +
"    bl.total = r.total;\n" +
"    var frag = document.createDocumentFragment();\n" +
"    r.items.forEach(function (d) { var el = document.createElement('div'); el.className = 'bl-item'; el.textContent = d; frag.appendChild(el); });\n" +
"    $('blList').appendChild(frag);\n" +
"    bl.offset += r.items.length;\n" +
"    bl.done = bl.offset >= bl.total || r.items.length === 0;\n" +
"    $('blCount').innerHTML = bl.filter\n" +
"      ? '<b>' + fmt(bl.total) + '</b> domini contengono \"' + esc(bl.filter) + '\"'\n" +
"      : '<b>' + fmt(bl.total) + '</b> domini in blacklist';\n" +
"    $('blFoot').textContent = bl.done\n" +
"      ? (bl.total ? 'Fine elenco (' + fmt(bl.total) + ')' : 'Nessun dominio')\n" +
"      : 'Mostrati ' + fmt(bl.offset) + ' di ' + fmt(bl.total) + ' - scorri per caricarne altri';\n" +
"  } catch (e) { $('blFoot').textContent = 'Errore: ' + e.message; }\n" +
"  finally {\n" +
"    bl.loading = false;\n" +
"    if (token !== bl.token) loadMoreBlacklist();\n" +
"  }\n" +
"}\n" +
"function onBlScroll() {\n" +
"  var s = $('blScroller');\n" +
"  if (s.scrollTop + s.clientHeight > s.scrollHeight - 400) loadMoreBlacklist();\n" +
"}\n" +
"var filterTimer;\n" +
"function filterBlacklist() {\n" +
"  clearTimeout(filterTimer);\n" +
"  filterTimer = setTimeout(function () { bl.filter = $('blFilter').value.trim().toLowerCase(); resetBlacklistView(); }, 300);\n" +
"}\n" +
"async function busy(btn, fn) {\n" +
"  btn.disabled = true;\n" +
"  try { await fn(); } catch (e) { toast('Errore: ' + e.message); } finally { btn.disabled = false; }\n" +
"}\n" +
"function reloadBlacklist(btn) {\n" +
"  busy(btn, async function () {\n" +
"    var r = await api('/api/blacklist/reload', {\n" +
"      method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"      body: 'path=' + encodeURIComponent($('blPath').value.trim()) + '&list=' + encodeURIComponent($('blLab').value)\n" +
"    });\n" +
"    toast('Blacklist ricaricata: ' + fmt(r.size) + ' domini');\n" +
"    $('blPath').value = r.file;\n" +
"    await refreshStatus(); await loadLabs(); resetBlacklistView();\n" +
"  });\n" +
"}\n" +
"function uploadBlacklist(btn) {\n" +
"  busy(btn, async function () {\n" +
"    var f = $('blUpload').files[0];\n" +
"    if (!f) throw new Error('scegli prima un file');\n" +
"    var r = await api('/api/blacklist/upload?name=' + encodeURIComponent(f.name), { method: 'POST', body: f });\n" +
"    toast('Blacklist caricata da ' + f.name + ': ' + fmt(r.size) + ' domini');\n" +
"    $('blPath').value = r.file;\n" +
"    await refreshStatus(); resetBlacklistView();\n" +
"  });\n" +
"}\n" +
"\n" +
"/* ---------- sorgenti e statistiche ---------- */\n" +
"async function loadSources() {\n" +
"  var data = await api('/api/sources');\n" +
"  $('sourcesBody').innerHTML = data.map(function (s) {\n" +
"    return '<tr><td class=\"' + (s.enabled ? 'src-on' : 'src-off') + '\">' + (s.enabled ? 'ON' : 'OFF') + '</td><td>' + esc(s.url) + '</td></tr>';\n" +
"  }).join('');\n" +
"}\n" +
"function countsRows(data) {\n" +
"  if (!data.length && statoUltimo && !statoUltimo.statsEnabled)\n" +
"    return '<tr><td colspan=\"2\" style=\"color:#999\">Statistiche disattivate (scheda Impostazioni)</td></tr>';\n" +
"  if (!data.length) return '<tr><td colspan=\"2\" style=\"color:#999\">Nessun dominio</td></tr>';\n" +
"  return data.map(function (d) { return '<tr><td>' + esc(d.domain) + '</td><td class=\"num\">' + fmt(d.count) + '</td></tr>'; }).join('');\n" +
"}\n" +
"async function loadVisited() { $('visitedBody').innerHTML = countsRows(await api('/api/visited?lab=' + encodeURIComponent($('visitedLab').value))); }\n" +
"async function loadBlocked() { $('blockedBody').innerHTML = countsRows(await api('/api/blocked?lab=' + encodeURIComponent($('blockedLab').value))); }\n" +
"function syncStatsLab(sel) { $('visitedLab').value = sel.value; $('blockedLab').value = sel.value; }\n" +
"function resetStats(btn, labName) {\n" +
"  var lab = labName !== undefined ? labName : $('visitedLab').value;\n" +
"  var chi = lab ? 'del laboratorio ' + lab : 'di TUTTA la scuola (tutti i laboratori)';\n" +
"  if (!confirm('Azzerare i domini visitati e bloccati ' + chi + '?')) return;\n" +
"  busy(btn, async function () {\n" +
"    await api('/api/stats/reset', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"      body: 'lab=' + encodeURIComponent(lab) });\n" +
"    toast('Domini visitati e bloccati azzerati' + (lab ? ' (' + lab + ')' : ''));\n" +
"    await Promise.all([loadVisited(), loadBlocked(), refreshStatus(), loadLabs()]);\n" +
"  });\n" +
"}\n" +
"\n" +
"/* ---------- laboratori ---------- */\n" +
"var labs = [], extraLists = [], generaleFile = '';\n" +
"async function loadLabs() {\n" +
"  var d = await api('/api/labs');\n" +
"  labs = d.labs;\n" +
"  $('labFile').textContent = d.configFile;\n" +
"  $('labWarnings').textContent = d.warnings.length ? 'Attenzione:\\n' + d.warnings.join('\\n') : '';\n" +
"  extraLists = d.extraLists;\n" +
"  $('labCards').innerHTML = labs.map(function (l) {\n" +
"    var n = esc(l.name), q = encodeURIComponent(l.name).replace(/'/g, '%27');\n" +
"    var bl = l.lists.map(function (x) {\n" +
"      return x.missing ? '<span style=\"color:#b91c1c\" title=\"' + esc(x.file) + '\">' + esc(x.name) + ' (file non trovato)</span>'\n" +
"                       : '<span title=\"' + esc(x.file || 'blacklist generale') + '\">' + esc(x.name) + ' (' + fmt(x.size) + ')</span>';\n" +
"    }).join(' + ');\n" +
"    if (l.fallback) bl += '<br><span style=\"color:#b91c1c\">nessuna lista disponibile: uso la generale</span>';\n" +
"    return '<div class=\"lab' + (l.filteringEnabled ? '' : ' off') + '\">'\n" +
"      + '<h3>' + n + '<span class=\"small-badge ' + (l.filteringEnabled ? 'on\">Filtro attivo' : 'off\">Filtro disattivo') + '</span></h3>'\n" +
"      + '<div class=\"meta\">IP: <b>' + esc(l.ranges) + '</b></div>'\n" +
"      + '<div class=\"meta\">Blacklist: ' + bl + '</div>'\n" +
"      + '<div class=\"meta\"><span class=\"linkish\" onclick=\"openStats(\\'visited\\',decodeURIComponent(\\'' + q + '\\'))\">' + fmt(l.visited) + ' domini visitati</span> · '\n" +
"      + '<span class=\"linkish\" onclick=\"openStats(\\'blocked\\',decodeURIComponent(\\'' + q + '\\'))\">' + fmt(l.blocked) + ' bloccati</span></div>'\n" +
"      + '<div class=\"actions\">'\n" +
"      + '<button class=\"btn\" onclick=\"toggleLab(this,decodeURIComponent(\\'' + q + '\\'))\">' + (l.filteringEnabled ? 'Disattiva filtro' : 'Attiva filtro') + '</button>'\n" +
"      + '<button class=\"btn danger\" onclick=\"resetStats(this,decodeURIComponent(\\'' + q + '\\'))\">Azzera</button>'\n" +
"      + '</div></div>';\n" +
"  }).join('');\n" +
"  fillLabSelects();\n" +
"}\n" +
"function fillLabSelects() {\n" +
"  document.querySelectorAll('.labSelect').forEach(function (sel) {\n" +
"    var v = sel.value;\n" +
"    sel.innerHTML = '<option value=\"\">' + esc(sel.dataset.all) + '</option>' +\n" +
"      labs.map(function (l) { return '<option>' + esc(l.name) + '</option>'; }).join('');\n" +
"    sel.value = labs.some(function (l) { return l.name === v; }) ? v : '';\n" +
"  });\n" +
"  var b = $('blLab'), bv = b.value;\n" +
"  b.innerHTML = '<option value=\"\">Generale</option>' + extraLists\n" +
"    .map(function (x) { return '<option value=\"' + esc(x.file) + '\">' + esc(x.name) + ' (' + fmt(x.size) + ')</option>'; }).join('');\n" +
"  b.value = extraLists.some(function (x) { return x.file === bv; }) ? bv : '';\n" +
"}\n" +
"function openStats(which, lab) {\n" +
"  $('visitedLab').value = lab; $('blockedLab').value = lab;\n" +
"  showTab(which);\n" +
"}\n" +
"function toggleLab(btn, lab) {\n" +
"  busy(btn, async function () {\n" +
"    await api('/api/labs/toggle', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"      body: 'lab=' + encodeURIComponent(lab) });\n" +
"    await loadLabs();\n" +
"  });\n" +
"}\n" +
"async function loadLabConfig() {\n" +
"  $('labErrors').textContent = '';\n" +
"  var r = await fetch('/api/labs/config');\n" +
"  $('labConfig').value = await r.text();\n" +
"}\n" +
"function saveLabConfig(btn) {\n" +
"  $('labErrors').textContent = '';\n" +
"  busy(btn, async function () {\n" +
"    var r = await fetch('/api/labs/config', { method: 'POST', body: $('labConfig').value });\n" +
"    var j = await r.json();\n" +
"    if (!j.ok) {\n" +
"      $('labErrors').textContent = 'Configurazione NON salvata, correggi:\\n' + j.errors.join('\\n');\n" +
"      return;\n" +
"    }\n" +
"    toast('Laboratori applicati: ' + j.labs);\n" +
"    await Promise.all([loadLabs(), refreshStatus()]);\n" +
"  });\n" +
"}\n" +
"function onBlLabChange() {\n" +
"  var extra = $('blLab').value;\n" +
"  $('blPath').value = extra || generaleFile;\n" +
"  $('blPath').readOnly = !!extra;\n" +
"  document.querySelectorAll('.upl').forEach(function (e) { e.style.display = extra ? 'none' : ''; });\n" +
"  resetBlacklistView();\n" +
"}\n" +
"\n" +
"/* ---------- impostazioni ---------- */\n" +
"var settings = null;\n" +
"function msg(id, ok, text) { var e = $(id); e.className = ok ? 'ok' : 'ko'; e.textContent = text; }\n" +
"async function loadSettings() {\n" +
"  settings = await api('/api/settings');\n" +
"  var sel = $('dnsPreset');\n" +
"  sel.innerHTML = settings.presets.map(function (p, i) { return '<option value=\"' + i + '\">' + esc(p.name) + '</option>'; }).join('')\n" +
"    + '<option value=\"custom\">Personalizzato…</option>';\n" +
"  $('dnsPrimary').value = settings.dns.primary;\n" +
"  $('dnsSecondary').value = settings.dns.secondary;\n" +
"  onDnsEdit();\n" +
"  document.querySelectorAll('input[name=logLevel]').forEach(function (r) { r.checked = r.value === settings.log.level; });\n" +
"  $('logDays').value = settings.log.days;\n" +
"  $('logInfo').textContent = 'Cartella: ' + settings.log.dir + ' — ' + settings.log.files + ' file, '\n" +
"    + fmt(Math.round(settings.log.bytes / 1024)) + ' KB';\n" +
"  $('statsOn').checked = settings.stats;\n" +
"  $('consoleIp').value = settings.consoleIp;\n" +
"  $('yourIp').textContent = 'Il tuo indirizzo IP: ' + settings.yourIp;\n" +
"  $('dataDir').textContent = 'Cartella dei dati: ' + settings.dataDir;\n" +
"  $('pwdBanner').style.display = settings.initialPassword ? 'block' : 'none';\n" +
"}\n" +
"function onPresetChange() {\n" +
"  var v = $('dnsPreset').value;\n" +
"  if (v !== 'custom') {\n" +
"    var p = settings.presets[+v];\n" +
"    $('dnsPrimary').value = p.primary; $('dnsSecondary').value = p.secondary;\n" +
"  }\n" +
"  onDnsEdit();\n" +
"}\n" +
"function onDnsEdit() {\n" +
"  var p = $('dnsPrimary').value.trim(), s2 = $('dnsSecondary').value.trim();\n" +
"  var idx = settings.presets.findIndex(function (x) { return x.primary === p && x.secondary === s2; });\n" +
"  $('dnsPreset').value = idx >= 0 ? String(idx) : 'custom';\n" +
"  $('dnsDesc').textContent = idx >= 0 ? settings.presets[idx].description\n" +
"    : 'Server personalizzato: verificare che sia europeo e che non conservi gli IP (informativa privacy del servizio).';\n" +
"  $('dnsMsg').textContent = '';\n" +
"}\n" +
"function testDns(btn) {\n" +
"  busy(btn, async function () {\n" +
"    var out = [];\n" +
"    var ips = [$('dnsPrimary').value.trim(), $('dnsSecondary').value.trim()].filter(Boolean);\n" +
"    for (var i = 0; i < ips.length; i++) {\n" +
"      var r = await api('/api/settings/dns/test', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"        body: 'ip=' + encodeURIComponent(ips[i]) });\n" +
"      out.push(ips[i] + ': ' + (r.ok ? 'risponde in ' + r.ms + ' ms' : 'ERRORE ' + r.error));\n" +
"    }\n" +
"    var tuttiOk = out.every(function (o) { return o.indexOf('ERRORE') < 0; });\n" +
"    msg('dnsMsg', tuttiOk, out.join(' — '));\n" +
"  });\n" +
"}\n" +
"function saveDns(btn) {\n" +
"  busy(btn, async function () {\n" +
"    try {\n" +
"      var r = await api('/api/settings/dns', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"        body: 'primary=' + encodeURIComponent($('dnsPrimary').value.trim()) + '&secondary=' + encodeURIComponent($('dnsSecondary').value.trim()) });\n" +
"      msg('dnsMsg', true, 'Salvato: ora si usa ' + r.name);\n" +
"      refreshStatus();\n" +
"    } catch (e) { msg('dnsMsg', false, e.message); }\n" +
"  });\n" +
"}\n" +
"function savePrivacy(btn) {\n" +
"  var lv = document.querySelector('input[name=logLevel]:checked');\n" +
"  if (lv && lv.value === 'completo' && !confirm('Il registro completo conserva i siti visitati con l\\'IP di ogni PC '\n" +
"      + '(dati personali, spesso di minori). Attivarlo solo se previsto dalla scuola e per il tempo strettamente necessario. Procedere?')) return;\n" +
"  busy(btn, async function () {\n" +
"    try {\n" +
"      await api('/api/settings/privacy', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"        body: 'level=' + encodeURIComponent(lv ? lv.value : 'nessuno') + '&days=' + encodeURIComponent($('logDays').value.trim())\n" +
"          + '&stats=' + ($('statsOn').checked ? 'si' : 'no') });\n" +
"      msg('privMsg', true, 'Salvato');\n" +
"      loadSettings(); refreshStatus();\n" +
"    } catch (e) { msg('privMsg', false, e.message); }\n" +
"  });\n" +
"}\n" +
"function deleteLog(btn) {\n" +
"  if (!confirm('Cancellare subito tutti i file del registro?')) return;\n" +
"  busy(btn, async function () {\n" +
"    var r = await api('/api/settings/registro/cancella', { method: 'POST' });\n" +
"    msg('privMsg', true, 'Cancellati ' + r.deleted + ' file');\n" +
"    loadSettings();\n" +
"  });\n" +
"}\n" +
"function saveConsoleIp(btn) {\n" +
"  busy(btn, async function () {\n" +
"    try {\n" +
"      await api('/api/settings/console-ip', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"        body: 'ips=' + encodeURIComponent($('consoleIp').value) });\n" +
"      msg('ipMsg', true, 'Salvato');\n" +
"    } catch (e) { msg('ipMsg', false, e.message); }\n" +
"  });\n" +
"}\n" +
"function savePassword(btn) {\n" +
"  if ($('pwdNew').value !== $('pwdNew2').value) { msg('pwdMsg', false, 'le due nuove password non coincidono'); return; }\n" +
"  busy(btn, async function () {\n" +
"    try {\n" +
"      await api('/api/settings/password', { method: 'POST', headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n" +
"        body: 'current=' + encodeURIComponent($('pwdCur').value) + '&new=' + encodeURIComponent($('pwdNew').value) });\n" +
"      $('pwdCur').value = $('pwdNew').value = $('pwdNew2').value = '';\n" +
"      msg('pwdMsg', true, 'Password cambiata');\n" +
"      $('pwdBanner').style.display = 'none';\n" +
"    } catch (e) { msg('pwdMsg', false, e.message); }\n" +
"  });\n" +
"}\n" +
"\n" +
"/* ---------- avvio ---------- */\n" +
"(async function () {\n" +
"  var r = await _fetch('/api/session', { credentials: 'same-origin' });\n" +
"  var j = await r.json();\n" +
"  if (j.auth) avvia(j.initialPassword); else mostraLogin();\n" +
"})();\n" +
"setInterval(refreshStatus, 5000);\n" +
"</script>\n" +
"</body>\n" +
"</html>\n";
}
