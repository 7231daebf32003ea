/*
 * Describes a pair of upstream DNS servers with a display name and a description, and holds a
 * fixed list of presets whose first entry is the default. nomePer maps an address pair back to a
 * preset name for display. validaIp checks and normalizes a user-entered address before it is used
 * for forwarding.
 */
package cccc;

import java.net.InetAddress;
import java.util.List;

/**
 * Una coppia di server DNS (primario e secondario) a cui inoltrare le richieste
 * per i domini che non vengono bloccati (vedi {@link ForwardResolver}).
 */
public final class DnsInoltro {

    /** Il nome con cui compare il preset. */
    public final String nome;

    /** L&rsquo;indirizzo da interrogare per primo. */
    public final String primario;

    /** L&rsquo;indirizzo usato se il primario non risponde. */
    public final String secondario;

    /** Una breve descrizione del preset. */
    public final String descrizione;

    /**
     * Stores the values exactly as given and checks nothing, so addresses typed by a user should
     * pass through validaIp first.
     */
    public DnsInoltro(String nome, String primario, String secondario, String descrizione) {
        this.nome = nome;
        this.primario = primario;
        this.secondario = secondario;
        this.descrizione = descrizione;
    }

    /** Il preset predefinito. */
    public static final DnsInoltro PREDEFINITO = new DnsInoltro(
            "DNS4EU protettivo",
            "86.54.11.1", "86.54.11.201",
            "Iniziativa UE, server in Europa, IP anonimizzati. Blocca anche malware e phishing.");

    /** I preset disponibili, a partire da quello predefinito. */
    public static final List<DnsInoltro> PRESET = List.of(
            PREDEFINITO,
            new DnsInoltro("DNS4EU protezione minori", "86.54.11.12", "86.54.11.212",
                    "Come il protettivo, in più filtra contenuti non adatti ai minori."),
            new DnsInoltro("DNS4EU senza filtri", "86.54.11.100", "86.54.11.200",
                    "Iniziativa UE, server in Europa, IP anonimizzati. Nessun filtro."),
            new DnsInoltro("Quad9", "9.9.9.9", "149.112.112.112",
                    "Fondazione svizzera senza scopo di lucro, non conserva gli IP. Blocca malware."),
            new DnsInoltro("Quad9 senza filtri", "9.9.9.10", "149.112.112.10",
                    "Fondazione svizzera senza scopo di lucro, non conserva gli IP. Nessun filtro."));

    /**
     * Il nome del preset che ha esattamente questi indirizzi,
     * altrimenti &laquo;Personalizzato&raquo;.
     */
    public static String nomePer(String primario, String secondario) {
        // Presets are tried in list order, and both addresses must match as exact strings. A null
        // secondary is treated as empty, and every preset has a secondary, so a pair without one
        // always yields the custom label.
        for (DnsInoltro preset : PRESET) {
            if (preset.primario.equals(primario)
                    && preset.secondario.equals(nz(secondario))) {
                return preset.nome;
            }
        }
        return "Personalizzato";
    }

    /**
     * Controlla l&rsquo;indirizzo prima di usarlo e ne restituisce la forma normale.
     * Un indirizzo vuoto &egrave; ammesso solo se non obbligatorio (e restituisce "").
     * Vengono respinti gli indirizzi di questo stesso computer, perch&eacute; le
     * richieste girerebbero in tondo.
     *
     * @throws IllegalArgumentException se l&rsquo;indirizzo manca o non &egrave; valido
     */
    public static String validaIp(String ip, boolean obbligatorio) {
        // A null input becomes empty and surrounding spaces are dropped, so "   " with
        // obbligatorio false returns "" instead of failing.
        String s = nz(ip).trim();
        if (s.isEmpty()) {
            if (obbligatorio) {
                throw new IllegalArgumentException("indirizzo del DNS primario mancante");
            }
            return "";
        }
        // The pattern only checks shape: four dot-separated groups of one to three digits. A group
        // such as 300 still passes here and is left to the later checks.
        boolean v4 = s.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        // forma compatibile con un indirizzo IPv6, verificata poi da InetAddress
        boolean v6 = s.contains(":") && s.matches("[0-9a-fA-F:.]+");
        if (!v4 && !v6) {
            throw new IllegalArgumentException("'" + s + "' non è un indirizzo IP");
        }
        if (v4) {
            // verifica gli ottetti tramite LabManager
            LabManager.ipToLong(s);
        }
        try {
            // con un indirizzo letterale getByName non interroga alcun DNS
            InetAddress raggiunto = InetAddress.getByName(s);
            if (raggiunto.isLoopbackAddress() || raggiunto.isAnyLocalAddress()) {
                throw new IllegalArgumentException("'" + s
                        + "' è questo stesso computer: le richieste girerebbero in tondo");
            }
            // The result is the address text as InetAddress formats it, not the input, so leading
            // spaces are gone and IPv6 hex digits come back in lowercase.
            return raggiunto.getHostAddress();
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("'" + s + "' non è un indirizzo IP");
        }
    }

    /**
     * Null-to-empty helper shared by nomePer and validaIp.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
