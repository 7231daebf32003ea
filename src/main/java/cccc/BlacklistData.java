/*
 * Holds one loaded blacklist as a fixed snapshot. It keeps a private copy of the domains for
 * lookups, a sorted read-only list for display, the source file and the load time. Lookups match a
 * domain or any parent domain.
 */
package cccc;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlacklistData {
	
	public final Set<String> domini;
	public final List<String> ordinata; // copia ordinata per la visualizzazione
	public final Path file;
	public final long caricataIl;
	
	/**
	 * The set is copied before sorting, so later changes to the caller's set never reach this
	 * snapshot.
	 */
	public BlacklistData(Set<String> domini, Path file) {
		HashSet<String> copia = new HashSet<>(domini);
		ArrayList<String> lista = new ArrayList<>(copia);
		Collections.sort(lista);
		this.domini = copia;
		this.ordinata = Collections.unmodifiableList(lista);
		this.file = file;
		this.caricataIl = System.currentTimeMillis();
	}
	
	public int size() {
		return domini.size();
	}
	
	public boolean contiene(String dominio) {
		return corrisponde(dominio, domini);
	}
	
	// vero se il dominio, o uno dei domini che lo contengono
	// (togliendo un'etichetta alla volta da sinistra), e` nell'insieme.
	public static boolean corrisponde(String dominio, Set<String> blacklist) {
		if (dominio == null || dominio.isEmpty() || blacklist.isEmpty()) return false;
		while (true) {
			if (blacklist.contains(dominio)) return true;
			int pos = dominio.indexOf('.');
			if (pos < 0) return false;
			// Example: "a.ads.example.com" tries "ads.example.com", then "example.com", then
			// "com", and stops there.
			dominio = dominio.substring(pos + 1);
		}
	}

}
