/*
 * Sends the queries that DnsServer neither blocks nor answers locally to upstream servers through
 * dnsjava. configura builds a resolver for the primary alone, or for primary then secondary. It
 * publishes that resolver in a volatile field, so a reconfiguration from another thread takes
 * effect on the next forward. prova tests a single server independently of the active setup.
 */
package cccc;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Duration;

import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class ForwardResolver {

    // risolutore a cui si inoltra: il solo primario, oppure primario e secondario in sequenza
    private volatile Resolver resolver;

    private volatile String primario;
    private volatile String secondario;

    /**
     * Reads the saved addresses at start-up, and an address that cannot be used makes construction
     * throw.
     */
    public ForwardResolver() throws UnknownHostException {
        configura(Impostazioni.get(Impostazioni.DNS_PRIMARIO),
                Impostazioni.get(Impostazioni.DNS_SECONDARIO));
    }

    /**
     * Imposta i DNS a cui inoltrare le richieste. Senza secondario si interroga
     * il solo primario; con il secondario un {@link ExtendedResolver} interroga
     * prima il primario e poi il secondario.
     */
    public synchronized void configura(String primario, String secondario)
            throws UnknownHostException {
        // Both resolvers are built before any field changes, so if either address is rejected the
        // previous setup stays active.
        SimpleResolver primoServer = nuovo(primario);
        Resolver risolutore;
        if (secondario == null || secondario.isBlank()) {
            risolutore = primoServer;
        } else {
            ExtendedResolver doppio = new ExtendedResolver(
                    new Resolver[]{primoServer, nuovo(secondario)});
            doppio.setLoadBalance(false);    // primario, poi secondario
            // Retry count and overall limit for the pair; each inner resolver keeps the 2-second
            // timeout set in nuovo.
            doppio.setRetries(1);
            doppio.setTimeout(Duration.ofSeconds(4));
            risolutore = doppio;
        }
        this.resolver = risolutore;
        this.primario = primario;
        // A null secondary is stored as "", so getSecondario and nomePer never see null.
        this.secondario = secondario == null ? "" : secondario;
        System.out.println("[DNS] Inoltro a " + DnsInoltro.nomePer(this.primario, this.secondario)
                + " (" + primario + (this.secondario.isEmpty() ? "" : ", " + this.secondario) + ")");
    }

    private static SimpleResolver nuovo(String server) throws UnknownHostException {
        SimpleResolver r = new SimpleResolver(server);
        // UDP only, with a 2-second wait per query.
        r.setTCP(false);
        r.setTimeout(Duration.ofSeconds(2));
        return r;
    }

    public Message forward(Message query) throws IOException {
        // An IOException such as a timeout reaches DnsServer, which then answers SERVFAIL.
        return resolver.send(query);
    }

    public String getPrimario() { return primario; }

    public String getSecondario() { return secondario; }

    /**
     * Prova che un DNS risponda davvero, chiedendo il record A di europa.eu.
     *
     * @return il tempo di risposta in millisecondi
     * @throws IOException se il server non risponde o risponde con un errore
     */
    public static long prova(String serverIp) throws IOException {
        SimpleResolver r = nuovo(serverIp);
        // per la prova si concedono 3 secondi
        r.setTimeout(Duration.ofSeconds(3));
        Message query = Message.newQuery(Record.newRecord(
                Name.fromString("europa.eu."), Type.A, DClass.IN));
        // Elapsed nanoseconds divided by a million give whole milliseconds, truncated, so
        // 2,700,000 ns reports 2 ms.
        long t0 = System.nanoTime();
        Message risposta = r.send(query);
        long ms = (System.nanoTime() - t0) / 1_000_000;
        int rcode = risposta.getHeader().getRcode();
        // Any answer code other than NOERROR counts as failure; for example, SERVFAIL becomes an
        // IOException with the text "risposta SERVFAIL".
        if (rcode != Rcode.NOERROR) {
            throw new IOException("risposta " + Rcode.string(rcode));
        }
        return ms;
    }
}
