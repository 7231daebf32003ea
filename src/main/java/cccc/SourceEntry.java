/*
 * A mutable pair of an on/off flag and a URL text, with public fields.
 */
package cccc;

public class SourceEntry {
    public boolean enabled;
    public String url;

    public SourceEntry(boolean enabled, String url) {
        this.enabled = enabled;
        this.url = url;
    }
}
