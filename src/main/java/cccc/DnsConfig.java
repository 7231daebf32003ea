/*
 * Fixed DNS settings: listening port, upstream resolver address, one local name mapped to a LAN
 * address, and an empty suffix set. Name or address errors in the static block fail class
 * initialisation.
 */
package cccc;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;

import org.xbill.DNS.Name;

public class DnsConfig {

    public static final int PORT = 53;
    public static final String FORWARD_DNS = "8.8.8.8";

    public static final Map<Name, InetAddress> LOCAL_RECORDS;
    public static final Set<String> BLACKLIST_SUFFIX;

    static {
        try {
            LOCAL_RECORDS = Map.of(
                    Name.fromString("router.casa."),
                    InetAddress.getByName("192.168.1.1")
            );
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        BLACKLIST_SUFFIX = Set.of();
    }
}
