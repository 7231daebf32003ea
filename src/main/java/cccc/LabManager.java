/*
 * Turns the editable text of laboratori.txt into Laboratorio groups. Reading creates the file from
 * a commented template when it is absent; saving writes the raw text without checking it. analizza
 * parses the text line by line: each valid line becomes a group with its resolved blacklist files
 * and its IP ranges as inclusive numeric [start, end] pairs, while the Altri line replaces the
 * catch-all group. A faulty line is skipped and its error is recorded with the line number, so one
 * pass reports every problem. parseRange and ipToLong turn the range notations into 32-bit values
 * held in long.
 */
package cccc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Gestione dei laboratori: il file laboratori.txt e l'analisi che lo traduce in un elenco
 * di gruppi per IP.
 *
 * Formato del file, una riga per laboratorio:
 *
 *   nome ; range IP ; blacklist
 *
 * dove la blacklist è "generale", il nome (o il percorso) di un file di blacklist, oppure
 * più liste sommate con '+'. Una colonna blacklist vuota vale come "generale". Esiste un
 * solo laboratorio con range vuoto, "Altri": si scrive  Altri ; ; blacklist  e conta per
 * tutti gli IP che non rientrano in nessun altro range.
 */
public class LabManager {

    /** Dove vive il file, dentro la cartella base della blacklist del DNS. */
    public static final Path FILE = BlacklistManager.BASE_DIR.resolve("laboratori.txt");

    /**
     * Esito di un'analisi. Se ci sono errori il file non è valido e va corretto. Gli avvisi
     * (per esempio due range sovrapposti) non bloccano: conta il primo in elenco.
     */
    public static class Risultato {
        /**
         * Holds only the valid lines, in file order; the order matters because when ranges
         * overlap, the first lab wins.
         */
        public final List<Laboratorio> laboratori = new ArrayList<>();
        public final List<String>      errori     = new ArrayList<>();
        public final List<String>      avvisi     = new ArrayList<>();
        /**
         * Default catch-all that uses only the general blacklist; it is kept when the text has no
         * Altri line.
         */
        public Laboratorio             altri      = Laboratorio.soloGenerale(Laboratorio.ALTRI, List.of(), "tutti gli altri IP");
    }

    /**
     * Every template line starts with '#', so a freshly created file parses to no labs and no
     * errors.
     */
    private static final String MODELLO = String.join(System.lineSeparator(),
        "# Laboratori della scuola: una riga per laboratorio.",
        "#",
        "#   nome ; range IP ; blacklist",
        "#",
        "# Range IP (più range separati da virgola):",
        "#   10.0.1.25               un solo indirizzo",
        "#   10.0.1.10-10.0.1.40     intervallo",
        "#   10.0.1.10-40            intervallo abbreviato",
        "#   10.0.1.0/24             notazione CIDR",
        "# Blacklist: una o più liste sommate con '+':",
        "#   generale                          la blacklist generale",
        "#   nome_file.txt                     un file di questa cartella (o un percorso completo)",
        "#   generale + ia_blacklist.txt + messaggistica_blacklist.txt",
        "#   vuoto = solo la generale",
        "# I PC che non rientrano in nessun range finiscono nel gruppo 'Altri':",
        "# le sue blacklist si impostano con una riga senza range:  Altri ; ; generale + ...",
        "#",
        "# Esempi (togliere il # davanti per attivarli):",
        "# Lab1 ; 10.0.1.10-10.0.1.40 ; generale",
        "# Lab2 ; 10.0.2.10-40, 10.0.2.100 ; generale + ia_blacklist.txt + messaggistica_blacklist.txt",
        "# Altri ; ; generale + ia_blacklist.txt",
        ""
    );

    /** Legge il file; se non esiste lo crea dal modello. */
    public static String leggiTesto() throws IOException {
        if (!Files.exists(FILE)) {
            Files.createDirectories(FILE.getParent());
            // The file is created on the first read, so it shows the syntax and examples from the
            // start.
            Files.writeString(FILE, MODELLO, StandardCharsets.UTF_8);
            System.out.println("[LAB] Creato modello " + FILE);
        }
        return Files.readString(FILE, StandardCharsets.UTF_8);
    }

    public static void salvaTesto(String testo) throws IOException {
        Files.createDirectories(FILE.getParent());
        // The text is written as it is, even if analizza would reject it, and it replaces whatever
        // the file held before.
        Files.writeString(FILE, testo, StandardCharsets.UTF_8);
    }

    /** Traduce il testo del file in gruppi per IP, riportando tutti gli errori in blocco. */
    public static Risultato analizza(String testo) {
        Risultato r = new Risultato();
        // The pattern \r?\n accepts both Windows and Unix line endings; the messages number lines
        // from 1.
        String[] righe = testo.split("\\r?\\n");
        List<String> nomi = new ArrayList<>();   // per i duplicati (case-insensitive)

        for (int n = 0; n < righe.length; n++) {
            String riga = righe[n].trim();
            if (riga.isEmpty() || riga.startsWith("#")) continue;
            String p = "riga " + (n + 1) + ": ";

            String[] col = riga.split(";", -1);   // -1: le colonne vuote non si perdono
            // A line without ';' has a single column and is rejected; any columns after the third
            // are ignored.
            if (col.length < 2) {
                r.errori.add(p + "servono almeno 'nome ; range IP'");
                continue;
            }
            String nome = col[0].trim();
            String rangeTxt = col[1].trim();
            String blTxt = col.length > 2 ? col[2].trim() : "";
            // colonna vuota = generale, scritto in forma esplicita
            String blTesto = blTxt.isEmpty() ? "generale" : blTxt;

            if (nome.isEmpty()) { r.errori.add(p + "nome mancante"); continue; }
            // Names are compared ignoring case, so "lab1" after "Lab1" is an error. A name is
            // recorded only once its line is valid, so a rejected line does not block a later line
            // with the same name.
            if (nomi.stream().anyMatch(nome::equalsIgnoreCase)) {
                r.errori.add(p + "nome '" + nome + "' ripetuto");
                continue;
            }

            // --- blacklist del gruppo ---
            boolean usaGenerale = false;
            List<Path> files = new ArrayList<>();
            boolean ok = true;
            // "generale + ia.txt" gives usaGenerale true and one file; an empty piece, as in "a +
            // + b", rejects the whole line.
            for (String pezzo : blTesto.split("\\+")) {
                String tk = pezzo.trim();
                if (tk.isEmpty()) {
                    r.errori.add(p + "lista vuota tra due '+' nella colonna blacklist");
                    ok = false; break;
                }
                if (tk.equalsIgnoreCase("generale") || tk.equalsIgnoreCase("default")) {
                    usaGenerale = true;
                } else {
                    // Relative names resolve against the blacklist base folder and are then
                    // normalized, so "x.txt" and "./x.txt" are the same path and are kept once.
                    // Here nothing checks whether the file exists.
                    Path fp = Paths.get(tk);
                    if (!fp.isAbsolute()) fp = BlacklistManager.BASE_DIR.resolve(fp);
                    fp = fp.normalize();
                    if (!files.contains(fp)) files.add(fp);
                }
            }
            if (!ok) continue;

            // --- caso speciale: il gruppo di tutti gli altri ---
            if (nome.equalsIgnoreCase(Laboratorio.ALTRI)) {
                if (!rangeTxt.isEmpty()) {
                    r.errori.add(p + "per 'Altri' il range va lasciato vuoto (Altri ; ; blacklist)");
                    continue;
                }
                nomi.add(nome);
                r.altri = new Laboratorio(Laboratorio.ALTRI, List.of(), "tutti gli altri IP",
                        usaGenerale, files, blTesto);
                continue;
            }

            // --- range dei laboratori "veri" ---
            List<long[]> range = new ArrayList<>();
            boolean rangeOk = true;
            for (String pezzo : rangeTxt.split(",")) {
                String tk = pezzo.trim();
                if (tk.isEmpty()) continue;
                try { range.add(parseRange(tk)); }
                catch (IllegalArgumentException e) {
                    // Every bad piece on the line is reported, not only the first, and the line is
                    // then dropped.
                    r.errori.add(p + e.getMessage());
                    rangeOk = false;
                }
            }
            if (!rangeOk) continue;
            if (range.isEmpty()) { r.errori.add(p + "nessun range IP"); continue; }

            // sovrapposizioni: non bloccano, ma vale il primo in elenco
            for (Laboratorio altro : r.laboratori) {
                for (long[] a : range) for (long[] b : altro.range) {
                    // Two inclusive intervals overlap when each starts no later than the other
                    // ends: [10, 40] and [40, 50] share 40.
                    if (a[0] <= b[1] && b[0] <= a[1]) {
                        r.avvisi.add(p + "range di " + nome + " sovrapposto a " + altro.nome
                                + " (vale il primo in elenco: " + altro.nome + ")");
                    }
                }
            }

            nomi.add(nome);
            r.laboratori.add(new Laboratorio(nome, range, rangeTxt, usaGenerale, files, blTesto));
        }
        return r;
    }

    // ---- range IP ---------------------------------------------------------------------

    /** Forme ammesse: singolo, a.b.c.d-a.b.e.f, a.b.c.d-e, a.b.c.d/prefisso. */
    static long[] parseRange(String t) {
        if (t.contains("/")) {
            String[] pz = t.split("/", 2);
            long ip = ipToLong(pz[0].trim());
            int prefisso;
            try { prefisso = Integer.parseInt(pz[1].trim()); }
            catch (NumberFormatException e) { prefisso = -1; }
            if (prefisso < 0 || prefisso > 32)
                throw new IllegalArgumentException("maschera non valida in '" + t + "'");
            long maschera = prefisso == 0 ? 0L : (0xFFFFFFFFL << (32 - prefisso)) & 0xFFFFFFFFL;
            long rete = ip & maschera;
            return new long[]{ rete, rete | ((~maschera) & 0xFFFFFFFFL) };
        }
        if (t.contains("-")) {
            // With a limit of 2, "a-b-c" puts "b-c" into the end part, which ipToLong then
            // rejects.
            String[] pz = t.split("-", 2);
            String iniTxt = pz[0].trim();
            String finTxt = pz[1].trim();
            long ini = ipToLong(iniTxt);
            long fin;
            if (finTxt.contains(".")) {
                fin = ipToLong(finTxt);
            } else {
                // abbreviato: "10.0.1.10-40" = solo l'ultimo ottetto
                String prefisso = iniTxt.substring(0, iniTxt.lastIndexOf('.') + 1);
                fin = ipToLong(prefisso + finTxt);
            }
            // Equal bounds are allowed and give a one-address range.
            if (fin < ini) throw new IllegalArgumentException("intervallo al contrario in '" + t + "'");
            return new long[]{ ini, fin };
        }
        long ip = ipToLong(t);
        return new long[]{ ip, ip };
    }

    /** IPv4 in formato numerico; IllegalArgumentException se non è un indirizzo valido. */
    public static long ipToLong(String ip) {
        String[] ottetti = ip.trim().split("\\.");
        // Exactly four parts are required: "10.0.1" and "10.0.1.5.6" are both rejected.
        if (ottetti.length != 4)
            throw new IllegalArgumentException("indirizzo IP non valido: '" + ip + "'");
        long v = 0;
        for (String ot : ottetti) {
            int x;
            try { x = Integer.parseInt(ot); }
            catch (NumberFormatException e) { x = -1; }
            if (x < 0 || x > 255)
                throw new IllegalArgumentException("indirizzo IP non valido: '" + ip + "'");
            v = (v << 8) | x;
        }
        return v;
    }

    /** Come ipToLong, ma accetta la forma IPv4-mapped e vale -1 per un IP illeggibile. */
    public static long ipToLongOrMinus1(String ip) {
        try {
            if (ip.startsWith("::ffff:")) ip = ip.substring(7);
            return ipToLong(ip);
        } catch (Exception e) {
            return -1;
        }
    }
}
