/*
 * Keeps one process-wide table of string settings, loaded when the class is first used, fills in
 * every missing key with a default and writes the table back at once, so the file always lists
 * every key. The synchronized getters never return null and turn text into int or boolean values
 * with fallbacks. Each write changes the table and then rewrites the whole file through a
 * temporary copy and an atomic rename. Other classes reuse soloProprietario to restrict their own
 * files and folders to the owner.
 */
package cccc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

/**
 * Dove il processo DNS conserva le impostazioni modificabili dalla console web: DNS di
 * inoltro, password e IP consentiti per la console, livello e conservazione del registro,
 * raccolta delle statistiche. Un file "chiave=valore" nella cartella base della blacklist,
 * con permessi da proprietario.
 */
public final class Impostazioni {

    public static final Path FILE = BlacklistManager.BASE_DIR.resolve("impostazioni.properties");

    // chiavi
    public static final String DNS_NOME        = "dns.inoltro.nome";
    public static final String DNS_PRIMARIO    = "dns.inoltro.primario";
    public static final String DNS_SECONDARIO  = "dns.inoltro.secondario";
    public static final String PWD_HASH        = "console.password.hash";
    public static final String PWD_SALT        = "console.password.salt";
    public static final String PWD_ITER        = "console.password.iterazioni";
    public static final String CONSOLE_IP      = "console.ip.consentiti";
    public static final String REG_LIVELLO     = "registro.livello";
    public static final String REG_GIORNI      = "registro.giorni";
    public static final String STATISTICHE     = "statistiche.attive";

    /**
     * Shared by every caller; the public accessors synchronize on the class, and the static block
     * below always fills it before any accessor can run.
     */
    private static final Properties P = new Properties();

    static {
        if (Files.exists(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                // A failed read is only printed, so the table stays empty or partial and the
                // defaults below complete it.
                P.load(in);
            } catch (IOException e) {
                System.out.println("[IMPOSTAZIONI] Impossibile leggere " + FILE + ": " + e.getMessage());
            }
        }
        // predefiniti mancanti, così la scheda li mostra e si salvano da soli
        P.putIfAbsent(DNS_NOME,       DnsInoltro.PREDEFINITO.nome);
        P.putIfAbsent(DNS_PRIMARIO,   DnsInoltro.PREDEFINITO.primario);
        P.putIfAbsent(DNS_SECONDARIO, DnsInoltro.PREDEFINITO.secondario);
        P.putIfAbsent(CONSOLE_IP,     "");
        P.putIfAbsent(REG_LIVELLO,    Registro.Livello.NESSUNO.name().toLowerCase());
        P.putIfAbsent(REG_GIORNI,     "7");
        P.putIfAbsent(STATISTICHE,    "si");
        // Save errors here are printed, not thrown, so a problem with the disk never makes the
        // class fail to initialize.
        salvaSilenzioso();
    }

    private Impostazioni() {}

    // --- lettura --------------------------------------------------------------------

    public synchronized static String get(String chiave) {
        // A missing key gives the empty string, never null, so callers can trim or compare without
        // a null check.
        return P.getProperty(chiave, "");
    }

    public synchronized static int getInt(String chiave, int predefinito) {
        try {
            // A missing key, blank text or non-numeric text all return predefinito: " 14 " gives
            // 14, but "7g" gives the default.
            return Integer.parseInt(P.getProperty(chiave, "").trim());
        } catch (Exception e) {
            return predefinito;
        }
    }

    public synchronized static boolean getBool(String chiave) {
        // The value is trimmed and lowercased before comparing, so "SI", " True " and "1" count as
        // true; anything else, including a missing key, is false.
        String v = P.getProperty(chiave, "").trim().toLowerCase();
        return v.equals("si") || v.equals("sì") || v.equals("true") || v.equals("1");
    }

    // --- scrittura ------------------------------------------------------------------

    /** Scrive su disco. Un valore null rimuove la chiave. */
    public synchronized static void set(String chiave, String valore) throws IOException {
        if (valore == null) P.remove(chiave); else P.setProperty(chiave, valore);
        // The table changes before the save, so if salva throws, the new value stays in memory
        // while the file keeps the old one.
        salva();
    }

    /** Come set() ma con un solo salvataggio: coppie chiave, valore, chiave, valore... */
    public synchronized static void setTutti(String... coppie) throws IOException {
        // The condition i + 1 < length drops a trailing key that has no value: with ("a", "1",
        // "b") only "a" is set.
        for (int i = 0; i + 1 < coppie.length; i += 2) {
            if (coppie[i + 1] == null) P.remove(coppie[i]);
            else                       P.setProperty(coppie[i], coppie[i + 1]);
        }
        salva();
    }

    private static void salva() throws IOException {
        // Creating the parent folder first lets the very first save work when the base folder does
        // not exist yet.
        Files.createDirectories(FILE.getParent());
        // su un file temporaneo e rename: una scrittura interrotta non lascia un file tronco;
        // il permesso è impostato sul temporaneo, perché il rename porta via anche quello
        Path tmp = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            P.store(out, "Impostazioni DNS Manager - modificabili dalla console web (scheda Impostazioni)");
        }
        soloProprietario(tmp);
        // If the filesystem cannot rename atomically, this throws; the old file stays as it was
        // and the temporary copy is left beside it.
        Files.move(tmp, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Used by the static initializer, where a checked exception cannot be thrown.
     */
    private static void salvaSilenzioso() {
        try {
            salva();
        } catch (IOException e) {
            System.out.println("[IMPOSTAZIONI] Impossibile salvare " + FILE + ": " + e.getMessage());
        }
    }

    public static void soloProprietario(Path p) {
        try {
            // Folders keep the execute bit so the owner can still list and enter them; plain files
            // get read and write only.
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString(
                    Files.isDirectory(p) ? "rwx------" : "rw-------"));
        } catch (UnsupportedOperationException | IOException ignorato) {
            // filesystem senza permessi POSIX: si lascia com'è
        }
    }
}
