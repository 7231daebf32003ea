/*
 * Writes one text line per DNS request into a file per day, filtered by a level read from the
 * settings. richiesta decides on the caller's thread whether to log and what to write, then hands
 * the line to a single daemon writer thread. Only that thread touches the open writer and the
 * current day. Deletion of expired files also runs there, queued at startup, every hour and after
 * each reconfiguration. Level and retention are volatile, so a change made by configura reaches
 * the next request without a lock.
 */
package cccc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Registro delle richieste DNS: un file per giorno (registro/registro-AAAA-MM-GG.txt),
 * cancellato alla scadenza della conservazione.
 *
 * Solo il livello "completo" registra anche il dominio richiesto. Il livello "bloccati"
 * registra soltanto le richieste bloccate, senza dominio; "nessuno" non scrive nulla.
 *
 * Le scritture passano per un executor a thread solo: il chiamante non attende e le righe
 * restano in ordine. Il cambio giorno chiude il file aperto, apre quello nuovo e cancella
 * i più vecchi del periodo.
 */
public final class Registro {

    public enum Livello { NESSUNO, BLOCCATI, COMPLETO }

    public static final Path DIR = BlacklistManager.BASE_DIR.resolve("registro");

    private static final DateTimeFormatter ORA =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * A daemon thread does not keep the JVM alive at exit, so lines still queued at that moment
     * can be lost.
     */
    private static final ExecutorService SCRITTORE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "registro"); t.setDaemon(true); return t;
    });

    /**
     * Read when the class loads; an unknown or blank value becomes NESSUNO.
     */
    private static volatile Livello livello     = leggiLivello();
    /**
     * Retention is at least one day even if the file holds 0 or a negative number: "0" gives 1.
     */
    private static volatile int     giorni      = Math.max(1, Impostazioni.getInt(Impostazioni.REG_GIORNI, 7));

    /**
     * Used only on the SCRITTORE thread, so they need no lock.
     */
    private static LocalDate        giornoAperto;
    private static BufferedWriter   out;

    private Registro() {}

    private static Livello leggiLivello() {
        try { return Livello.valueOf(Impostazioni.get(Impostazioni.REG_LIVELLO).trim().toUpperCase()); }
        catch (Exception e) { return Livello.NESSUNO; }
    }

    public static Livello getLivello() { return livello; }
    public static int     getGiorni()  { return giorni;  }

    /** Salva le nuove impostazioni e pulisce subito i file scaduti. */
    public static void configura(Livello nuovoLivello, int nuoviGiorni) throws IOException {
        // Checked before anything is saved, so a bad value leaves both the settings and the
        // running state unchanged.
        if (nuoviGiorni < 1 || nuoviGiorni > 365)
            throw new IllegalArgumentException("giorni di conservazione tra 1 e 365");
        Impostazioni.setTutti(Impostazioni.REG_LIVELLO, nuovoLivello.name().toLowerCase(),
                              Impostazioni.REG_GIORNI,  String.valueOf(nuoviGiorni));
        // The running values change only after setTutti succeeds; if it throws, the current level
        // stays in force.
        Registro.livello = nuovoLivello;
        Registro.giorni  = nuoviGiorni;
        System.out.println("[REGISTRO] Livello " + nuovoLivello + ", conservazione " + nuoviGiorni + " giorni");
        SCRITTORE.submit(Registro::pulisci);
    }

    /**
     * Una richiesta trattata dal DNS. Il controllo sul livello sta qui, così il chiamante
     * non deve saperne nulla.
     */
    public static void richiesta(String client, String dominio, String origine, boolean bloccata) {
        Livello l = livello;
        if (l == Livello.NESSUNO) return;
        if (l == Livello.BLOCCATI && !bloccata) return;

        // The time is taken here rather than on the writer thread, so both the line and the choice
        // of file reflect when the request happened, even if the queue is behind.
        LocalDateTime ora = LocalDateTime.now();
        String riga = ORA.format(ora) + "  " + client
                + (l == Livello.COMPLETO ? "  " + dominio : "")
                + "  " + (bloccata ? "BLOCCATO" : "ok") + "  " + origine;
        SCRITTORE.submit(() -> scrivi(ora.toLocalDate(), riga));
    }

    // --- dal thread del registro ----------------------------------------------------

    private static void scrivi(LocalDate giorno, String riga) {
        try {
            // Also reopens after cancellaTutto has closed the writer; the first line after
            // midnight closes yesterday's file and opens today's.
            if (!giorno.equals(giornoAperto) || out == null) {
                if (out != null) out.close();
                Files.createDirectories(DIR);
                Impostazioni.soloProprietario(DIR);
                Path file = DIR.resolve("registro-" + giorno + ".txt");
                // Checked before opening, because CREATE makes the file exist; permissions are set
                // only on files created now.
                boolean nuovo = !Files.exists(file);
                // BufferedWriter con flush a ogni riga: il file è leggibile mentre si scrive
                // e, dopo un crollo, anche fino all'ultima richiesta
                out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                if (nuovo) Impostazioni.soloProprietario(file);
                giornoAperto = giorno;
                // Running the cleanup at each change of day removes expired files even between the
                // hourly runs.
                pulisci();
            }
            out.write(riga);
            out.newLine();
            out.flush();
        } catch (IOException e) {
            // stampiamo ma non lanciamo
            System.out.println("[REGISTRO] Errore di scrittura: " + e.getMessage());
        }
    }

    /** Cancella i registri più vecchi del periodo di conservazione. */
    public static void pulisci() {
        if (!Files.isDirectory(DIR)) return;
        // With giorni = 7, a file dated eight days ago is deleted and one dated exactly seven days
        // ago is kept, because isBefore is strict.
        LocalDate limite = LocalDate.now().minusDays(giorni);
        try (Stream<Path> s = Files.list(DIR)) {
            s.forEach(file -> {
                String nome = file.getFileName().toString();
                // Only names in this exact form are handled; substring(9, 19) takes the
                // ten-character date that follows "registro-".
                if (!nome.matches("registro-\\d{4}-\\d{2}-\\d{2}\\.txt")) return;
                LocalDate giorno = LocalDate.parse(nome.substring(9, 19));
                if (giorno.isBefore(limite)) {
                    try {
                        Files.delete(file);
                        System.out.println("[REGISTRO] Cancellato (conservazione scaduta): " + nome);
                    } catch (IOException e) {
                        System.out.println("[REGISTRO] Impossibile cancellare " + nome + ": " + e.getMessage());
                    }
                }
            });
        } catch (IOException e) {
            System.out.println("[REGISTRO] Impossibile leggere " + DIR + ": " + e.getMessage());
        }
    }

    /** Cancella tutti i file del registro. Passa dal thread del registro. */
    public static int cancellaTutto() throws Exception {
        // Runs on the writer thread so no write can overlap the deletion; get() blocks the caller
        // until it finishes and rethrows any failure wrapped in an ExecutionException.
        return SCRITTORE.submit(() -> {
            if (out != null) { out.close(); out = null; giornoAperto = null; }
            int n = 0;
            if (Files.isDirectory(DIR)) {
                try (Stream<Path> s = Files.list(DIR)) {
                    for (Path f : (Iterable<Path>) s::iterator) {
                        // Matches more names than pulisci does: every file whose name starts with
                        // "registro-" is deleted and counted.
                        if (f.getFileName().toString().startsWith("registro-")) {
                            Files.delete(f); n++;
                        }
                    }
                }
            }
            System.out.println("[REGISTRO] Cancellati tutti i file del registro: " + n);
            return n;
        }).get();
    }

    /** { n_file, byte totali }; { 0, 0 } se non c'è nulla. */
    public static long[] occupazione() {
        // An array lets the lambda update the totals. This runs on the caller's thread, so it may
        // count a file that is still being written, and a file whose size cannot be read adds
        // nothing.
        long[] t = {0, 0};
        if (!Files.isDirectory(DIR)) return t;
        try (Stream<Path> s = Files.list(DIR)) {
            s.filter(f -> f.getFileName().toString().startsWith("registro-"))
             .forEach(f -> {
                 t[0]++;
                 try { t[1] += Files.size(f); } catch (IOException ignorato) {}
             });
        } catch (IOException ignorato) {}
        return t;
    }

    /** All'avvio: pulizia subito e poi ogni ora. */
    public static void avvio() {
        // The scheduler's first run comes one hour after startup. Its thread only queues the job
        // on the writer thread, so cleanup never runs at the same time as a write.
        SCRITTORE.submit(Registro::pulisci);
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "registro-pulizia"); t.setDaemon(true); return t;
        }).scheduleAtFixedRate(() -> SCRITTORE.submit(Registro::pulisci),
                1, 1, TimeUnit.HOURS);
        System.out.println("[REGISTRO] Livello " + livello + ", conservazione " + giorni + " giorni");
    }
}
