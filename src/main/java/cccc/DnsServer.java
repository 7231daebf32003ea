/*
 * Runs a filtering DNS server on UDP port 53. Each datagram is parsed with dnsjava, its question
 * name is normalized, and the client is mapped to a lab by IP. The name is then checked against
 * the whitelist, suspected redirectors, the general blacklist, the lab's extra lists and fixed
 * suffixes. Blocked names get NXDOMAIN, while others are answered by LocalResolver or forwarded,
 * with SERVFAIL when forwarding fails. Every query also feeds a per-client history used to flag
 * redirector domains, plus optional counters. Configuration lives in volatile fields that
 * synchronized setters replace whole from other threads while the receive loop keeps reading them.
 */
package cccc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

public class DnsServer {

    // socket UDP sulla porta 53
    private final DatagramSocket socket;

    // Risolutore locale
    private final LocalResolver localResolver;

    // risolutore verso DNS esterni
    private final ForwardResolver forwardResolver;

    // blacklist attiva
    private volatile Set<String> blacklist;

    /**
     * Sorted, unmodifiable copy of blacklist used for listing. setBlacklist always replaces both
     * together.
     */
    private volatile List<String> blacklistOrdinata;

    /**
     * File the current blacklist came from. reloadBlacklistFromFile(null) reads this file again.
     */
    private volatile Path blacklistFile;

    /**
     * Bumped by setBlacklist, applicaLaboratori and reloadListaAggiuntiva, so a reader can tell
     * whether any list changed since it last looked.
     */
    private volatile long blacklistVersion = 0;

    // istante dell'ultimo caricamento della blacklist in memoria
    private volatile long blacklistCaricataIl = System.currentTimeMillis();

    // whitelist
    private final Set<String> whitelist;

    // se true teniamo traccia dei domini visitati e bloccati
    private volatile boolean statisticheAttive = Impostazioni.getBool(Impostazioni.STATISTICHE);

    // stato del filtraggio globale: true se è abilitato, false se disabilitato
    private volatile boolean filteringEnabled = true;

    // quante volte è stato richiesto un dominio non bloccato
    public final Map<String, Integer> conta_per_dominio_visitato = new ConcurrentHashMap<>();

    // quante volte è stata bloccata una richiesta per un dominio
    public final Map<String, Integer> conta_per_dominio_bloccato = new ConcurrentHashMap<>();

    // richieste precedenti per questo client
    private final Map<String, Deque<DnsHit>> historyPerClient = new ConcurrentHashMap<>();

    // quanto spesso un dominio sembra comportarsi da redirector
    private final Map<String, Integer> redirectScore = new ConcurrentHashMap<>();

    // domini sospettati di essere redirector
    private final Set<String> suspectedRedirectors = ConcurrentHashMap.newKeySet();

    // laboratori configurati e il gruppo "Altri" per gli IP che non rientrano in nessuno
    private volatile List<Laboratorio> laboratori = List.of();
    /**
     * Catch-all lab that trovaLaboratorio returns for clients outside every configured range.
     * applicaLaboratori replaces it with the one from the parsed configuration.
     */
    private volatile Laboratorio altri = Laboratorio.soloGenerale(Laboratorio.ALTRI, List.of(),
            "tutti gli altri IP");

    // liste aggiuntive dei laboratori, caricate una sola volta per file
    private final Map<Path, BlacklistData> listeAggiuntive = new ConcurrentHashMap<>();

    // avvisi dell'ultima applicazione della configurazione dei laboratori
    private volatile List<String> avvisiLaboratori = List.of();

    /**
     * Same as the three-argument constructor with no linked file, so reloadBlacklistFromFile(null)
     * fails until a file is set.
     */
    public DnsServer(Set<String> blacklist, Set<String> whitelist) throws Exception {
        this(blacklist, whitelist, null);
    }

    /**
     * The blacklist is installed before the socket is opened. Binding port 53 throws if the port
     * is taken or not permitted, and then no server object exists.
     */
    public DnsServer(Set<String> blacklist, Set<String> whitelist, Path blacklistFile) throws Exception {
        setBlacklist(blacklist, blacklistFile);
        this.whitelist = whitelist;
        this.socket = new DatagramSocket(DnsConfig.PORT);
        this.localResolver = new LocalResolver();
        this.forwardResolver = new ForwardResolver();
        System.out.println("DNS server avviato sulla porta 53");
        // Parse errors only skip their own lines. An unreadable lab file is logged, and the server
        // then runs with no labs, so every client falls into "Altri".
        try {
            LabManager.Risultato letti = LabManager.analizza(LabManager.leggiTesto());
            letti.errori.forEach(e -> System.out.println("[LAB] ERRORE " + e + " (riga ignorata)"));
            applicaLaboratori(letti);
        } catch (IOException e) {
            System.out.println("[LAB] Impossibile leggere laboratori.txt: " + e.getMessage());
        }
    }

    /**
     * Serves queries one at a time on the calling thread and never returns normally. An exception
     * from the socket or from sending a reply ends the loop and propagates to the caller.
     */
    public void start() throws Exception {
        byte[] buffer = new byte[512]; // 512 byte: dimensione classica di un messaggio DNS su UDP
        while (true) {
            // attende una richiesta
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Every receive reuses the buffer, so the bytes are copied out and cut to the
            // datagram's real length before parsing.
            byte[] arrived = Arrays.copyOf(packet.getData(), packet.getLength());

            // interpreta la richiesta e ne prende la domanda
            Message request;
            try {
                request = new Message(arrived);
            } catch (IOException e) {
                // pacchetto non interpretabile come messaggio DNS: viene ignorato
                continue;
            }
            Record question = request.getQuestion();
            if (question == null) {
                // pacchetto senza domanda: viene ignorato
                continue;
            }
            // ip del client e dominio richiesto
            String clientIp = packet.getAddress().getHostAddress();
            // Lowercases the name and drops its final dot, so "Example.COM." becomes
            // "example.com", the form used by all lists and counters.
            String domain = normalize(question.getName().toString());

            // laboratorio del client, che determina le liste da usare
            Laboratorio lab = trovaLaboratorio(clientIp);
            // The decision uses the client's lab, so the same domain can be blocked for one lab
            // and allowed for another.
            boolean blocked = isBlocked(domain, lab);

            // History and the redirect analysis run for every query, blocked or not, regardless of
            // the statistics switch.
            registerQuery(clientIp, domain, blocked);
            Registro.richiesta(lab.nome, clientIp, domain, blocked);

            // aggiorna le statistiche solo se la raccolta è attiva
            boolean statistiche = statisticheAttive;
            if (blocked) {
                if (statistiche) {
                    conta_per_dominio_bloccato.merge(domain, 1, Integer::sum);
                    lab.bloccati.merge(domain, 1, Integer::sum);
                }
                // Blocked queries never reach LocalResolver or the forwarder.
                sendNxDomain(packet, request); // risponde con NXDOMAIN
                continue;
            }
            if (statistiche) {
                conta_per_dominio_visitato.merge(domain, 1, Integer::sum);
                lab.visitati.merge(domain, 1, Integer::sum);
            }

            // prima il risolutore locale, altrimenti il forwardResolver
            Message response = localResolver.resolve(request)
                    .orElseGet(() -> {
                        // The lambda must catch IOException itself, because orElseGet takes a
                        // Supplier, which cannot throw checked exceptions.
                        try {
                            return forwardResolver.forward(request);
                        } catch (IOException e) {
                            // il server esterno è irraggiungibile: rispondiamo SERVFAIL
                            // invece di lasciare la query senza risposta (il client
                            // aspetterebbe, e ritenterebbe, inutilmente)
                            return errorResponse(request);
                        }
                    });

            // Sends back the local answer, the forwarded one or the SERVFAIL built above, to the
            // sender's address and port.
            sendResponse(packet, response);
        }
    }

    /**
     * Risponde al client con NXDOMAIN per un dominio bloccato.
     */
    private void sendNxDomain(DatagramPacket packet, Message request) throws Exception {
        // The reply keeps the query's ID so the client can match it to its request, and it echoes
        // the question. No answer records are added.
        Message response = new Message(request.getHeader().getID());
        Header header = response.getHeader();
        header.setFlag(Flags.QR); // QR: segna il messaggio come risposta
        header.setRcode(Rcode.NXDOMAIN);
        response.addRecord(request.getQuestion(), Section.QUESTION);
        sendResponse(packet, response);
    }

    /**
     * Invia una risposta DNS al client, che usa il pacchetto UDP in entrata come riferimento.
     */
    private void sendResponse(DatagramPacket packet, Message response) throws Exception {
        // Sent from the same bound socket, so the client sees the reply come from port 53.
        byte[] data = response.toWire();
        DatagramPacket reply = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
        socket.send(reply);
    }

    /**
     * risposta SERVFAIL per quando il forward non risponde:
     * meglio di lasciare la query senza risposta
     */
    private Message errorResponse(Message request) {
        // Built the same way as the NXDOMAIN reply (same ID, QR set, question echoed); only the
        // rcode differs.
        Message response = new Message(request.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setRcode(Rcode.SERVFAIL);
        response.addRecord(request.getQuestion(), Section.QUESTION);
        return response;
    }

    // controlla se il dominio va bloccato, senza contesto laboratorio
    public boolean isBlocked(String domain) {
        // With no lab, the general blacklist always applies, and the per-lab switch and extra
        // lists are skipped.
        return isBlocked(domain, null);
    }

    /**
     * controlla se il dominio va bloccato.<br>
     * lab può essere null per il controllo senza contesto laboratorio.
     */
    public boolean isBlocked(String domain, Laboratorio lab) {
        // Checks run in a fixed order and the first decisive one wins: global switch, lab switch,
        // whitelist, suspected redirectors, general blacklist, the lab's extra lists, then the
        // fixed suffixes. The whitelist therefore overrides every list, including the redirector
        // flag, but not the two switches.
        if (!filteringEnabled) {
            return false;
        }

        // se il laboratorio è noto e il suo filtraggio è disattivo, non serve verificare la blacklist
        if (lab != null && !lab.filtraggioAttivo) {
            return false;
        }
        // in whitelist? allora non può essere bloccato, punto!
        if (BlacklistData.corrisponde(domain, whitelist)) {
            return false;
        }

        // controllo comportamentale: i domini sospettati di essere redirector
        // vengono bloccati senza passare dalle blacklist
        if (BlacklistData.corrisponde(domain, suspectedRedirectors)) {
            return true;
        }

        // blacklist generale, se il laboratorio la usa (o se non c'è laboratorio)
        if ((lab == null || usaGenerale(lab))
                && BlacklistData.corrisponde(domain, blacklist)) {
            return true;
        }

        // liste aggiuntive del laboratorio
        if (lab != null) {
            for (Path bf : lab.blacklistFiles) {
                // A file that failed to load has no entry here and is skipped, so it never blocks
                // anything.
                BlacklistData bl = listeAggiuntive.get(bf);
                if (bl != null && bl.contiene(domain)) {
                    return true;
                }
            }
        }

        // suffissi sempre bloccati (DnsConfig)
        return BlacklistData.corrisponde(domain, DnsConfig.BLACKLIST_SUFFIX);
    }

    /**
     * Restituisce lo stato del filtraggio globale.
     *
     * @return true se il filtraggio è attivo, false se disattivato
     */
    public boolean isFilteringEnabled() {
        return filteringEnabled;
    }

    /**
     * Abilita o disabilita il filtraggio globale dei domini.
     *
     * @param enabled true per abilitare il filtraggio, false per disabilitarlo
     */
    public void setFilteringEnabled(boolean enabled) {
        // Plain volatile write. The receive loop sees the new value on its next query.
        this.filteringEnabled = enabled;
        System.out.println("[FILTER] Filtraggio " + (enabled ? "ATTIVATO" : "DISATTIVATO"));
    }

    /**
     * Toggle dello stato del filtraggio globale.
     *
     * @return il nuovo stato (true = attivo, false = disattivato)
     */
    public synchronized boolean toggleFiltering() {
        // Synchronized so that two concurrent toggles flip the value twice instead of both reading
        // the same old value.
        this.filteringEnabled = !this.filteringEnabled;
        System.out.println("[FILTER] Filtraggio " + (this.filteringEnabled ? "ATTIVATO" : "DISATTIVATO"));
        return this.filteringEnabled;
    }

    /**
     * Sostituisce l'elenco dei domini bloccati.
     *
     * @param domains elenco dei domini da bloccare
     * @param file    file da cui sono stati caricati i domini (può essere null)
     */
    public synchronized void setBlacklist(Set<String> domains, Path file) {
        // The caller's set is copied, so changing it later does not affect filtering. The sorted
        // list is built from the same copy, which keeps both views equal.
        Set<String> loaded = new HashSet<>(domains);
        List<String> ordinata = new ArrayList<>(loaded);
        Collections.sort(ordinata);
        this.blacklist = loaded;
        this.blacklistOrdinata = Collections.unmodifiableList(ordinata);
        this.blacklistFile = file;
        // Timestamp and version change on every call, even when the new set holds the same
        // domains.
        this.blacklistCaricataIl = System.currentTimeMillis();
        this.blacklistVersion++;
        System.out.println("[BL] Blacklist attiva: " + loaded.size() + " domini"
                + (file != null ? " da " + file : ""));
    }

    /**
     * Ricarica la blacklist da disco. Se file è null si usa il file
     * attualmente collegato.
     *
     * @return quanti domini risultano caricati
     * @throws IOException se non c'è un file o non si riesce a leggerlo
     */
    public int reloadBlacklistFromFile(Path file) throws IOException {
        // A null argument reuses the linked file. A given file becomes the new linked file only
        // after it loads.
        Path target = file != null ? file : this.blacklistFile;
        if (target == null) {
            throw new IOException("Nessun file blacklist selezionato");
        }
        // If loading throws, setBlacklist is never reached and the current blacklist stays in
        // place.
        Set<String> loaded = BlacklistManager.loadBlacklistFromFile(target);
        setBlacklist(loaded, target);
        return loaded.size();
    }

    /** Blacklist in ordine alfabetico. Immutabile. */
    public List<String> getBlacklistOrdinata() {
        return blacklistOrdinata;
    }

    /** File attualmente collegato alla blacklist (può essere null). */
    public Path getBlacklistFile() {
        return blacklistFile;
    }

    /** Cresce a ogni cambio della blacklist o delle liste dei laboratori. */
    public long getBlacklistVersion() {
        return blacklistVersion;
    }

    /** istante dell'ultimo caricamento della blacklist in memoria. */
    public long getBlacklistCaricataIl() {
        return blacklistCaricataIl;
    }

    // ---- Laboratori ----

    /**
     * il laboratorio che comprende l'ip indicato, o "Altri" se non
     * rientra in nessuno.
     */
    public Laboratorio trovaLaboratorio(String clientIp) {
        // Only a non-negative value is searched, and any other client goes to "Altri". Labs are
        // tried in configuration order, so when ranges overlap the earlier lab wins.
        long ip = LabManager.ipToLongOrMinus1(clientIp);
        if (ip >= 0) {
            for (Laboratorio lab : laboratori) {
                if (lab.contiene(ip)) {
                    return lab;
                }
            }
        }
        return altri;
    }

    /** Tutti i laboratori, con "Altri" in fondo. */
    public List<Laboratorio> getLaboratoriConAltri() {
        // Returns a new list on each call, so callers may change it without touching the
        // configuration.
        List<Laboratorio> tutti = new ArrayList<>(laboratori);
        tutti.add(altri);
        return tutti;
    }

    /** Trova un laboratorio per nome (case-insensitive), o null se non esiste. */
    public Laboratorio getLaboratorio(String nome) {
        if (nome == null) return null;
        // Searches the current configuration, "Altri" included. With duplicate names, the first
        // one in order is returned.
        for (Laboratorio lab : getLaboratoriConAltri()) {
            if (lab.nome.equalsIgnoreCase(nome)) return lab;
        }
        return null;
    }

    /** avvisi emersi applicando la configurazione dei laboratori. */
    public List<String> getAvvisiLaboratori() {
        return avvisiLaboratori;
    }

    /** true se il laboratorio usa la blacklist generale. */
    private boolean usaGenerale(Laboratorio lab) {
        if (lab.usaGenerale) {
            return true;
        }
        // un laboratorio con file propri li usa soltanto finché sono caricati
        // (se falliscono, ricade sulla blacklist principale)
        for (Path bf : lab.blacklistFiles) {
            if (listeAggiuntive.containsKey(bf)) {
                return false;
            }
        }
        return true;
    }

    /** liste aggiuntive caricate, in ordine di nome file. */
    public List<BlacklistData> getListeAggiuntive() {
        // Copies the current values and sorts them by file name, ignoring case, so the listing
        // order does not depend on map order.
        List<BlacklistData> liste = new ArrayList<>(listeAggiuntive.values());
        liste.sort(Comparator.comparing(b -> b.file.getFileName().toString().toLowerCase()));
        return liste;
    }

    /** La lista aggiuntiva caricata da quel file, o null. */
    public BlacklistData getListaAggiuntiva(Path file) {
        // The argument is normalized before lookup, so "dir/./x.txt" finds the entry stored under
        // "dir/x.txt".
        return file == null ? null : listeAggiuntive.get(file.normalize());
    }

    /** true se il laboratorio doveva usare liste proprie ma nessuna è caricata. */
    public boolean inRipiego(Laboratorio lab) {
        // Example: a lab configured with only its own files, none of which loaded, is in fallback.
        // A lab with usaGenerale set never is.
        return !lab.usaGenerale && usaGenerale(lab);
    }

    /**
     * Applica la configurazione dei laboratori appena analizzata.
     *
     *   Le liste aggiuntive condivise da più laboratori si caricano una sola volta.
     *   Quelle che non si caricano generano un avviso e, se un laboratorio
     *   resta senza liste, ricade sulla blacklist generale.
     *   Stato del filtraggio e statistiche passano ai laboratori con lo stesso nome.
     */
    public synchronized void applicaLaboratori(LabManager.Risultato nuovo) {
        // Parse warnings are copied first so that load failures can be appended without changing
        // the parse result.
        List<String> avvisi = new ArrayList<>(nuovo.avvisi);

        // tutti i laboratori, "Altri" per ultimo
        List<Laboratorio> tutti = new ArrayList<>(nuovo.laboratori);
        // "Altri" goes through the same loading and carry-over as the named labs.
        tutti.add(nuovo.altri);

        // per ogni file, i laboratori che lo usano
        Map<Path, List<String>> daCaricare = new LinkedHashMap<>();
        // The linked map keeps files in first-seen order. Each shared file is therefore read once,
        // and warnings follow configuration order.
        for (Laboratorio lab : tutti) {
            for (Path bf : lab.blacklistFiles) {
                daCaricare.computeIfAbsent(bf, k -> new ArrayList<>()).add(lab.nome);
            }
        }
        Map<Path, BlacklistData> caricate = new HashMap<>();
        // A file that fails produces one warning naming every lab that uses it, and it is left out
        // of the loaded map.
        for (Map.Entry<Path, List<String>> e : daCaricare.entrySet()) {
            try {
                caricate.put(e.getKey(), new BlacklistData(
                        BlacklistManager.loadBlacklistFromFile(e.getKey()), e.getKey()));
            } catch (IOException ex) {
                avvisi.add(String.join(", ", e.getValue()) + ": " + ex.getMessage()
                        + " (lista ignorata)");
            }
        }
        // Fresh data replaces the old entries, then any file that failed or is no longer
        // referenced is removed. A list that loaded before but fails now is dropped, not kept with
        // old contents.
        listeAggiuntive.putAll(caricate);
        listeAggiuntive.keySet().retainAll(caricate.keySet());

        // Runs after the map update, because the fallback test looks at which files are currently
        // loaded.
        for (Laboratorio lab : tutti) {
            if (inRipiego(lab)) {
                avvisi.add(lab.nome + ": nessuna delle sue liste è disponibile, uso la blacklist generale");
            }
        }

        // riallinea filtraggio/statistiche dei laboratori che sopravvivono
        for (Laboratorio lab : tutti) {
            // getLaboratorio still searches the old configuration here, because the new one is
            // only published below. Swapping first would make each lab find itself and lose its
            // saved switch and counts.
            Laboratorio precedente = getLaboratorio(lab.nome);
            if (precedente != null) {
                lab.filtraggioAttivo = precedente.filtraggioAttivo;
                // Old counts are copied into the new lab's maps, so statistics survive a reload
                // for labs whose name matches, ignoring case.
                lab.visitati.putAll(precedente.visitati);
                lab.bloccati.putAll(precedente.bloccati);
            }
        }

        // The old configuration is replaced only now, after loading and carry-over. The receive
        // loop keeps using the previous labs up to this point.
        this.laboratori = List.copyOf(nuovo.laboratori);
        this.altri = nuovo.altri;
        this.blacklistVersion++;
        this.avvisiLaboratori = List.copyOf(avvisi);
        avvisi.forEach(a -> System.out.println("[LAB] AVVISO " + a));
        for (Laboratorio lab : tutti) {
            System.out.println("[LAB] " + lab.nome + " : " + lab.rangeTesto + " | blacklist: "
                    + lab.blacklistTesto);
        }
        System.out.println("[LAB] Laboratori configurati: " + laboratori.size());
    }

    /**
     * Ricarica da disco una lista aggiuntiva già in uso.
     *
     * @return quanti domini risultano caricati
     * @throws IOException se la lista non è usata da nessuno o non si legge
     */
    public int reloadListaAggiuntiva(Path file) throws IOException {
        // Only files already loaded by applicaLaboratori can be reloaded, and the path is
        // normalized before the check.
        Path norm = file.normalize();
        if (!listeAggiuntive.containsKey(norm)) {
            throw new IOException("Lista non usata da nessun laboratorio: " + norm);
        }
        // If the read throws, the previous contents stay in the map.
        BlacklistData bl = new BlacklistData(BlacklistManager.loadBlacklistFromFile(norm), norm);
        listeAggiuntive.put(norm, bl);
        // Bumping the version lets readers see the change even though the lab configuration itself
        // is the same.
        blacklistVersion++;
        return bl.size();
    }

    /**
     * Toggle dello stato del filtraggio per un laboratorio specifico.
     *
     * @return il nuovo stato (true = attivo, false = disattivato)
     */
    public boolean toggleFiltraggioLaboratorio(Laboratorio laboratorio) {
        // Locking on the lab object makes the read-and-flip one step with respect to other toggles
        // of the same lab.
        boolean attivo;
        synchronized (laboratorio) {
            attivo = laboratorio.filtraggioAttivo = !laboratorio.filtraggioAttivo;
        }
        System.out.println("[FILTER] " + laboratorio.nome + ": filtraggio "
                + (attivo ? "ATTIVATO" : "DISATTIVATO"));
        return attivo;
    }

    /**
     * Azzera tutte le statistiche accumulate: domini visitati e bloccati,
     * cronologia dei client e punteggi dei redirector.
     */
    public void resetStatistiche() {
        // The set of suspected redirectors is not cleared here, so domains already flagged stay
        // blocked after a reset.
        conta_per_dominio_visitato.clear();
        conta_per_dominio_bloccato.clear();
        historyPerClient.clear();
        redirectScore.clear();
        for (Laboratorio laboratorio : getLaboratoriConAltri()) {
            laboratorio.azzeraStatistiche();
        }
        System.out.println("[STATS] Domini visitati e bloccati azzerati");
    }

    /**
     * @return true se la raccolta delle statistiche è attiva, false altrimenti.
     *         Quando è disattivata il DnsServer non aggiorna i conteggi dei
     *         domini bloccati e visitati.
     */
    public boolean isStatisticheAttive() {
        return statisticheAttive;
    }

    /**
     * Cambia lo stato della raccolta statistiche e lo salva nelle impostazioni.
     * Se si disattiva, le statistiche accumulate vengono azzerate.
     *
     * @param attive {@code true} per attivare la raccolta, {@code false} per disattivarla
     * @throws IOException se le impostazioni non possono essere salvate
     */
    public void setStatisticheAttive(boolean attive) throws IOException {
        // The setting is saved first; if saving throws, the in-memory switch is left as it was.
        Impostazioni.set(Impostazioni.STATISTICHE, attive ? "si" : "no");
        this.statisticheAttive = attive;
        // Turning collection off also clears the counters, the client histories and the redirect
        // scores.
        if (!attive) {
            resetStatistiche();
        }
        System.out.println("[STATS] Raccolta statistiche " + (attive ? "ATTIVATA" : "DISATTIVATA"));
    }

    /**
     * @return il forwarder DNS verso i server esterni configurati
     */
    public ForwardResolver getForwardResolver() {
        return forwardResolver;
    }

    /**
     * Azzera le statistiche di un singolo laboratorio (in modo indipendente dagli altri).
     *
     * @param laboratorio il laboratorio di cui azzerare le statistiche
     */
    public void resetStatistiche(Laboratorio laboratorio) {
        // Leaves the global counters and the other labs untouched.
        laboratorio.azzeraStatistiche();
        System.out.println("[STATS] " + laboratorio.nome + ": domini visitati e bloccati azzerati");
    }

    private void registerQuery(String client, String domain, boolean blocked) {
        // One history per client IP string, created on its first query, with the newest entry
        // appended last.
        Deque<DnsHit> history = historyPerClient
                .computeIfAbsent(client, k -> new ArrayDeque<>());

        history.addLast(new DnsHit(domain, blocked));

        // tiene solo le ultime 10 richieste
        while (history.size() > 10) {
            history.removeFirst();
        }

        analyzeRedirectChain(history);
    }

    // un dominio permesso seguito a meno di 100 ms da uno bloccato fa salire il suo punteggio da redirector
    private void analyzeRedirectChain(Deque<DnsHit> history) {

        // Only the two newest entries are compared, so with fewer than two there is nothing to do.
        if (history.size() < 2) {
            return;
        }

        Iterator<DnsHit> it = history.descendingIterator();

        DnsHit current = it.next();
        DnsHit previous = it.next();

        // Example: an allowed "a.com" at 1000 ms followed by a blocked "b.com" at 1050 ms differ
        // by 50 ms, so a.com's score rises by one. A gap of 150 ms would change nothing.
        boolean chainPattern =
                current.timestamp - previous.timestamp < 100 &&
                        current.blocked &&
                        !previous.blocked &&
                        !isDirectVisit(previous.domain);

        if (!chainPattern) {
            return;
        }

        // Scores only grow until resetStatistiche clears them.
        int score = redirectScore.merge(previous.domain, 1, Integer::sum);

        // On the fifth such pair, the domain joins suspectedRedirectors, after which isBlocked
        // refuses it for every client. add returns true only the first time, so the message prints
        // once.
        if (score >= 5) {

            if (suspectedRedirectors.add(previous.domain)) {
                System.out.println("[REDIRECTOR DETECTED] "
                        + previous.domain
                        + " → "
                        + current.domain
                        + " (score=" + score + ")");
            }
        }
    }

    private boolean isDirectVisit(String domain) {
        // Domains counted more than 20 times are exempt from redirect scoring. This counter only
        // rises while statistics are on, so with them off no domain is exempt.
        int visitCount = conta_per_dominio_visitato.getOrDefault(domain, 0);
        return visitCount > 20;
    }

    private String normalize(String domain) {
        String normalized = domain.toLowerCase();
        // Only one trailing dot is removed.
        if (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public boolean isBlocked(Name inputDomain) {
        // Lowercases the name's text, drops its trailing dot and checks it without lab context.
        return isBlocked(normalize(inputDomain.toString()));
    }

    public boolean isBlocked_old(String inputDomain) {
        String domain = inputDomain.toLowerCase();

        if (domain.endsWith(".")) {
            domain = domain.substring(0, domain.length() - 1);
        }

        // white list (senza prefissi)
        String finalDomain = domain;
        // Matching here is by plain text suffix: the lowercased, dot-stripped domain is caught
        // when it ends with any entry. A whitelist match returns false before the lists are
        // checked.
        boolean in_whitelist = whitelist.stream().anyMatch(finalDomain::endsWith);
        if (in_whitelist)
            System.out.println("in whitelist:" + domain);
        if (in_whitelist) return false;

        // blacklist dal file
        boolean in_blacklist = blacklist.stream()
                .anyMatch(finalDomain::endsWith);

        // blacklist dai suffix predefiniti
        boolean in_suffix_list = DnsConfig.BLACKLIST_SUFFIX.stream()
                .anyMatch(finalDomain::endsWith);

        return in_blacklist || in_suffix_list;
    }

    // ---- Bridge estensione browser ----

    /**
     * Registra una visita segnalata dall'estensione del browser.
     * Il dominio entra nei visitati anche se bloccato; in quel caso
     * viene salvato in blacklist_visitati.txt.
     */
    public synchronized void registerVisitedFromBrowser(String domain, String referrer, long timestamp) {
        // The domain must not be null. It is lowercased, trimmed and counted as visited whether or
        // not statistics collection is on. Synchronized, so concurrent reports write to the file
        // one at a time.
        String d = domain.toLowerCase().trim();
        conta_per_dominio_visitato.merge(d, 1, Integer::sum);
        System.out.println("[EXT] visit: " + d + (referrer != null && !referrer.isEmpty() ? " ← " + referrer : ""));

        // se bloccato → salva in blacklist_visitati.txt
        if (isBlocked(d)) {
            System.out.println("[EXT] dominio bloccato → salvo: " + d);
            appendToVisitedBlacklist(d);
        }
    }

    // ---- Salvataggio domini visitati bloccati ----

    private static final Path BLACKLIST_VISITATI =
            BlacklistManager.BASE_DIR.resolve("blacklist_visitati.txt");

    private void appendToVisitedBlacklist(String domain) {
        try {
            // evita duplicati
            if (Files.exists(BLACKLIST_VISITATI)) {
                boolean gia_presente;
                try (Stream<String> righe = Files.lines(BLACKLIST_VISITATI)) {
                    gia_presente = righe
                            .map(String::trim)
                            .anyMatch(domain::equals);
                }
                if (gia_presente) return;
            }
            // With CREATE plus APPEND, the first write creates the file and later writes add to
            // its end.
            Files.writeString(BLACKLIST_VISITATI,
                    domain + System.lineSeparator(),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Errors are only logged, so a failed write never affects the caller.
            System.err.println("[ERROR] impossibile scrivere blacklist_visitati: " + e.getMessage());
        }
    }
}
