/*
 * One query's domain and blocked outcome, stamped with its creation time in epoch milliseconds.
 */
package cccc;

public class DnsHit {

    public final String domain;
    public final long timestamp;
    public final boolean blocked;

    public DnsHit(String domain, boolean blocked) {
        this.domain = domain;
        this.blocked = blocked;
        this.timestamp = System.currentTimeMillis();
    }
}
