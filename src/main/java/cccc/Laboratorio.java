/*
 * One group from the labs file: a fixed name, ranges and blacklist choices, plus an on/off filter
 * switch and per-key counters that several threads can update. contiene checks the ranges one by
 * one with inclusive bounds.
 */
package cccc;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Un laboratorio del file laboratori.txt: un nome, gli IP che gli appartengono e le
 * blacklist da applicarvi.
 */
public class Laboratorio {

    /** Il nome che distingue il resto: i PC che non rientrano in nessun range. */
    public static final String ALTRI = "Altri";

    public final String nome;

    /** IP del segmento, a coppie di long [inizio, fine]. Vuoto solo per la riga "Altri". */
    public final List<long[]> range;

    /** Com'era scritto nel file. */
    public final String rangeTesto;

    /** Includere la blacklist generale tra le sue. */
    public final boolean usaGenerale;

    /** File della cartella base o esterni, risolti. */
    public final List<Path> blacklistFiles;

    /** Come scritto nel file, per capire da un colpo d'occhio cosa applica. */
    public final String blacklistTesto;

    /** On/off del filtraggio per il gruppo. */
    public volatile boolean filtraggioAttivo = true;

    /** Contatori del laboratorio. */
    public final Map<String, Integer> visitati = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap allows updates from several threads at once, and it rejects null keys and
     * null values.
     */
    public final Map<String, Integer> bloccati = new ConcurrentHashMap<>();

    public Laboratorio(String nome, List<long[]> range, String rangeTesto, boolean usaGenerale,
                       List<Path> blacklistFiles, String blacklistTesto) {
        this.nome           = nome;
        this.range          = range;
        this.rangeTesto     = rangeTesto;
        this.usaGenerale    = usaGenerale;
        // blacklistFiles becomes an unmodifiable copy, while range is kept as passed, so its list
        // and arrays are shared with whoever built them.
        this.blacklistFiles = List.copyOf(blacklistFiles);
        this.blacklistTesto = blacklistTesto;
    }

    /** Un gruppo con la sola blacklist generale. */
    public static Laboratorio soloGenerale(String nome, List<long[]> range, String rangeTesto) {
        return new Laboratorio(nome, range, rangeTesto, true, List.of(), "generale");
    }

    public boolean contiene(long ip) {
        // Both bounds are inclusive; with an empty range list, as for Altri, the result is always
        // false.
        for (long[] r : range) if (ip >= r[0] && ip <= r[1]) return true;
        return false;
    }

    public void azzeraStatistiche() {
        // The two maps are cleared one after the other, not as a single step.
        visitati.clear();
        bloccati.clear();
    }
}
