/*
 * Answers queries for names found in DnsConfig.LOCAL_RECORDS without any upstream lookup. On a hit
 * it builds a reply with the request's ID, the response and authoritative flags, the original
 * question echoed, and one A record with a TTL of 300 seconds. A missing question or an unmapped
 * name gives an empty Optional and leaves the query to other handling.
 */
package cccc;

import java.net.InetAddress;
import java.util.Optional;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Risponde direttamente per i nomi locali della rete, mappandoli sui rispettivi
 * indirizzi. I valori sono presi da DnsConfig.LOCAL_RECORDS.
 */
public class LocalResolver {

    /**
     * Se la richiesta riguarda un nome locale mappato, ritorna la risposta già costruita
     * (record A con TTL 300). Altrimenti Optional.empty().
     */
    public Optional<Message> resolve(Message richiesta) {
        Record domanda = richiesta.getQuestion();
        if (domanda == null) return Optional.empty();

        Name dominio = domanda.getName();
        // The lookup uses only the name; only an A query for a mapped name gets the A record, any
        // other type an empty answer.
        InetAddress indirizzo = DnsConfig.LOCAL_RECORDS.get(dominio);
        if (indirizzo == null) return Optional.empty();

        // Reusing the request ID lets the client match this reply to its query.
        Message risposta = new Message(richiesta.getHeader().getID());
        Header header = risposta.getHeader();
        header.setFlag(Flags.QR);
        header.setFlag(Flags.AA);

        risposta.addRecord(domanda, Section.QUESTION);
        if (domanda.getType() == Type.A)
            risposta.addRecord(new ARecord(dominio, DClass.IN, 300, indirizzo), Section.ANSWER);

        return Optional.of(risposta);
    }
}
