/*
 * Builds the set of blocked domains and decides where its data lives. At class load,
 * trovaCartellaDati picks the data folder, creates it and copies old .txt files into it;
 * DOWNLOAD_DIR sits inside it. loadBlacklist merges the local blacklist.txt with every source
 * marked [ON] in sorgenti.txt: each source is downloaded to a file named from the URL hash and
 * read by parseDomains. The merged set is then rewritten to blacklist.txt.
 * chooseStartupBlacklistFile picks a custom start file from arguments, the environment or a Swing
 * dialog, and loadBlacklistFromFile reads it with the same parser.
 */
package cccc;

import java.awt.GraphicsEnvironment;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BlacklistManager {

	// ---------- CATEGORY ----------
	/** Categoria di una voce della blacklist. */
	public enum Category {
		/**
		 * Only SECURITY has an entry in CATEGORY_SOURCES, so the default sorgenti.txt is built
		 * from that list alone.
		 */
		SECURITY, PORN, SOCIAL, STREAMING, GAMING, GAMBLING;
	}

	// ---------- SOURCES PER CATEGORY ----------
	private static final Map<Category, List<String>> CATEGORY_SOURCES = Map.of(

			Category.SECURITY, List.of(
					"https://small.oisd.nl",
					"https://nsfw.oisd.nl",
					"https://big.oisd.nl/",
					"https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts",
					"https://urlhaus.abuse.ch/downloads/hostfile/",
					"https://raw.githubusercontent.com/mitchellkrogza/Phishing.Database/master/phishing-domains-ACTIVE.txt",
					"https://raw.githubusercontent.com/anudeepND/blacklist/master/facebook.txt",
					"https://gitlab.com/hagezi/mirror/-/raw/main/dns-blocklists/adblock/gambling.txt",
					"https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/adblock/social.txt",
					"https://raw.githubusercontent.com/notracking/hosts-locklists/master/hostnames.txt",
					"https://raw.githubusercontent.com/PolishFiltersTeam/KADhosts/master/KADhosts.txt"));

	/**
	 * Must stay declared above BASE_DIR: static fields start in textual order, and
	 * trovaCartellaDati reads this field while BASE_DIR is being set, so moving it below would
	 * make it null there.
	 */
	public static final Path OLD_BASE_DIR = Paths.get(System.getProperty("user.home"), ".dnsserver", "blacklist");

	// Vecchio percorso predefinito (retro-compatibilita).

	public static final Path BASE_DIR = trovaCartellaDati();
	// Cartella in cui vengono scaricati i file blacklist o hosts delle sorgenti.
	public static final Path DOWNLOAD_DIR = BASE_DIR.resolve("download");

	// ---------- Cartella dei dati ----------------------------------------

	/**
	 * Determina la cartella per blacklist, whitelist e impostazioni: quella
	 * indicata con -Ddns.data.dir=/percorso o con la variabile d'ambiente
	 * DNS_DATA_DIR, altrimenti la cartella che contiene il jar, altrimenti
	 * il vecchio percorso ~/.dnsserver/blacklist.
	 */
	private static Path trovaCartellaDati() {

		// Priorita 1 e 2: una scelta esplicita ha sempre la precedenza.
		String voluta = System.getProperty("dns.data.dir");
		// A blank system property counts as unset, so the environment variable is checked next.
		if (voluta == null || voluta.isBlank())
			voluta = System.getenv("DNS_DATA_DIR");
		// The value is trimmed, so "  /srv/dns  " becomes /srv/dns.
		Path base = (voluta != null && !voluta.isBlank())
				? Paths.get(voluta.trim())
				: null;

		// Priorita 3: la cartella che contiene il jar.
		if (base == null) {
			try {
				// The code source location is the jar file, or a classes folder, so getParent
				// gives the folder that holds it; any failure here only logs, and the old path is
				// used.
				base = Paths
						.get(BlacklistManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
						.getParent();
			} catch (Exception e) {
				System.out.println("[DATI] Cartella del programma non determinabile: " + e.getMessage());
			}
		}
		// Ultima scelta: il vecchio percorso.
		if (base == null)
			base = OLD_BASE_DIR;

		// A failed createDirectories is only logged, and the path is still returned, so later
		// reads and writes there may fail one by one.
		Path dir = base.toAbsolutePath().normalize();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			System.out.println("[DATI] Impossibile creare " + dir + ": " + e.getMessage());
		}
		System.out.println("[DATI] Cartella dei dati: " + dir);
		// Migration runs on every start; it skips existing names, so running it again copies
		// nothing new.
		migraDaVecchiaCartella(dir);
		return dir;
	}

	/**
	 * Copia i file .txt dalla vecchia cartella (~/.dnsserver/blacklist) nella
	 * nuova, senza cancellare niente. Salta i file con lo stesso nome gia'
	 * presenti, cosi' non sovrascrive cio' che e' stato cambiato nella nuova
	 * posizione.
	 */
	private static void migraDaVecchiaCartella(Path destinazione) {
		// If the old folder is missing there is nothing to migrate.
		if (!Files.isDirectory(OLD_BASE_DIR))
			return;
		try {
			// isSameFile also throws when the new folder does not exist, and that case returns
			// without copying.
			if (Files.isSameFile(OLD_BASE_DIR, destinazione))
				return; // Stessa cartella!
		} catch (IOException ignored) {
			return;
		}
		try (Stream<Path> vecchi = Files.list(OLD_BASE_DIR)) {
			// Only regular files ending in .txt (any case) are copied, and not download files:
			// Integer.toHexString of a negative hash gives 8 lowercase hex digits, such as
			// ffffffff.txt, and names of 6 to 8 such digits are skipped.
			vecchi.filter(Files::isRegularFile)
					.filter(f -> f.getFileName().toString().toLowerCase().endsWith(".txt")) // Only TXT files
					// I file scaricati (nome = hash esadecimale dell'URL) non sono blacklist: non si copiano.
					.filter(f -> !f.getFileName().toString().matches("[0-9a-f]{6,8}\\.txt")).forEach(v -> {
						Path nuovo = destinazione.resolve(v.getFileName());
						// An existing file in the new folder is never overwritten; a copy failure
						// only skips that file.
						if (Files.exists(nuovo))
							return;
						try {
							Files.copy(v, nuovo);
							System.out.println("[DATI] Copiato dalla vecchia cartella: " + v.getFileName());
						} catch (IOException e) {
							System.out.println("[DATI] Impossibile copiare " + v + ": " + e.getMessage());
						}
					});
		} catch (IOException e) {
			System.out.println("[DATI] Impossibile leggere " + OLD_BASE_DIR + ": " + e.getMessage());
		}
	}

	// ---------- RETE ----------
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	// =========================
	// MAIN LOAD (BIG URL)
	// =========================
	public static Set<String> loadBlacklist_old() throws IOException, InterruptedException {

		Set<String> blacklist = new HashSet<>();

		// Reads every built-in URL directly, not sorgenti.txt; a failing source is logged and the
		// loop goes on with the next one.
		Files.createDirectories(BASE_DIR);

		for (List<String> urls : CATEGORY_SOURCES.values()) {
			for (String url : urls) {

				try {

					Path file = download(url);

					Set<String> domains = parseDomains(file);

					blacklist.addAll(domains);

					System.out.println("[BL] Ho caricato nella blacklist da:\n" + url + " \nTotale domini bloccati: "
							+ blacklist.size());

				} catch (Exception e) {
					System.out.println("[BL] ERRORE NON ho caricato nella blacklist da:\n" + url
							+ " \nTotale domini bloccati: " + blacklist.size());
				}
			}
		}

		System.out.println("[BL] FINITO - Totale domini bloccati: " + blacklist.size());
		saveBlacklistToFile(blacklist);
		return blacklist;
	}

	// =========================
	// DOWNLOAD
	// =========================
	private static Path download(String url, String filename) throws IOException, InterruptedException {
		// The file is written by the HTTP body handler before the status is checked, so a failed
		// request can still leave a file with the error body on disk.
		Files.createDirectories(DOWNLOAD_DIR);
		Path file = DOWNLOAD_DIR.resolve(filename);

		HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();
		System.out.println("provo a caricare:" + url);
		// CLIENT follows normal redirects, so a source that moved still downloads to the same file
		// name.
		HttpResponse<Path> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofFile(file));

		// Only status 200 is accepted; any other code, including other 2xx codes, throws, and the
		// caller logs and skips that source.
		if (response.statusCode() != 200) {
			throw new IOException("HTTP " + response.statusCode() + " → " + url);
		}

		return file;
	}

	// Il nome del file e' l'hash dell'URL, per evitare collisioni tra sorgenti diverse.
	private static Path download(String url) throws IOException, InterruptedException {
		// The same URL always gives the same name, so each run overwrites that source's earlier
		// download instead of adding a new file.
		return download(url, Integer.toHexString(url.hashCode()) + ".txt");
	}

	// =========================
	// PARSER UNIVERSALE
	// =========================
	private static Set<String> parseDomains(Path file) throws IOException {

		Set<String> domains = new HashSet<>();

		try (Stream<String> lines = Files.lines(file)) {

			// Comment lines (# and !), blank lines and @@ exception rules are dropped before
			// parsing, so allowed domains in adblock lists never enter the set.
			lines.map(String::trim).filter(l -> !l.isEmpty()).filter(l -> !l.startsWith("#"))
					.filter(l -> !l.startsWith("!")).filter(l -> !l.startsWith("@@")) // eccezioni: domini consentiti
					.map(line -> {

						// Hosts format: 0.0.0.0 domain / 127.0.0.1 domain / :: domain
						if (line.matches("^(0\\.0\\.0\\.0|127\\.0\\.0\\.1|::)\\s+.+")) {
							line = line.split("\\s+")[1];
						}

						// AdGuard rule: ||domain^
						if (line.startsWith("||")) {
							// Strips the adblock anchor: "||Ads.Example.com^" becomes
							// "Ads.Example.com^" here.
							line = line.substring(2);
						}

						// Removes the separator marker; with the earlier step,
						// "||Ads.Example.com^" is now "Ads.Example.com".
						line = line.replace("^", "");

						// Domain only (strip paths)
						int slash = line.indexOf('/');
						// Cuts a path, so "example.com/page" gives example.com.
						if (slash != -1)
							line = line.substring(0, slash);

						// Lowercased before the check, so the set holds one form per domain, e.g.
						// ads.example.com.
						return line.toLowerCase();
					})

					// VALIDAZIONE RIGIDA
					.filter(d -> d.matches("^[a-z0-9.-]+\\.[a-z]{2,}$")).forEach(domains::add);
		}

		return domains;
	}

	private static void saveBlacklistToFile(Set<String> blacklist) throws IOException {

		Path out = BASE_DIR.resolve("blacklist.txt");

		// ordine stabile (comodo per debug / diff)
		List<String> sorted = new ArrayList<>(blacklist);
		// Natural String order, so the file is the same for the same set of domains.
		Collections.sort(sorted);

		// CREATE plus TRUNCATE_EXISTING replaces the whole previous file each time.
		try (BufferedWriter w = Files.newBufferedWriter(out, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING)) {

			for (String d : sorted) {
				w.write(d);
				w.newLine();
			}
		}

		System.out.println("[BL] Blacklist salvata su file: " + out);
	}

	// ========================= LOAD LOCAL BLACKLIST
	private static Set<String> loadLocalBlacklist() throws IOException {

		Set<String> domains = new HashSet<>();

		Path file = BASE_DIR.resolve("blacklist.txt");

		// A missing file gives an empty set, not an error, so the first run starts from the online
		// sources only.
		if (!Files.exists(file))
			return domains;

		try (Stream<String> lines = Files.lines(file)) {

			// Lines here are only trimmed and lowercased, without the domain check that
			// parseDomains applies.
			lines.map(String::trim).filter(l -> !l.isEmpty()).filter(l -> !l.startsWith("#")).map(String::toLowerCase)
					.forEach(domains::add);
		}

		System.out.println("[BL] Caricata blacklist locale: " + domains.size());

		return domains;
	}

	// ========================= MAIN LOAD
	public static Set<String> loadBlacklist_old2() throws IOException, InterruptedException {

		Set<String> blacklist = new HashSet<>();

		Files.createDirectories(BASE_DIR);

		// Load local file first
		blacklist.addAll(loadLocalBlacklist());

		// Then load all online sources
		List<String> sources = loadSources();

		// Reads plain lines from sorgenti.txt, each taken whole as a URL; unlike
		// loadSourceEntries, a missing file throws here.
		for (String url : sources) {

			try {

				Path file = download(url);

				Set<String> domains = parseDomains(file);

				blacklist.addAll(domains);

				System.out.println("[BL] OK: " + url + " | Totale: " + blacklist.size());

			} catch (Exception e) {
				System.out.println("[BL] ERRORE: " + url);
			}
		}

		// Save final aggregated blacklist
		saveBlacklistToFile(blacklist);

		System.out.println("[BL] FINITO - Totale domini bloccati: " + blacklist.size());

		return blacklist;
	}

	// ========================= WHITELIST
	public static Set<String> loadWhitelist() throws IOException {

		Set<String> whitelist = new HashSet<>();

		Path file = BASE_DIR.resolve("whitelist.txt");

		if (!Files.exists(file)) {
			System.out.println("[WL] Nessuna whitelist locale");
			return whitelist;
		}

		try (Stream<String> lines = Files.lines(file)) {

			lines.map(String::trim).filter(l -> !l.isEmpty()).filter(l -> !l.startsWith("#")).map(String::toLowerCase)
					.forEach(whitelist::add);
		}

		System.out.println("[WL] Whitelist caricata: " + whitelist.size());

		return whitelist;
	}

	// ========================= LOAD SOURCES
	private static List<String> loadSources() throws IOException {

		Path file = BASE_DIR.resolve("sorgenti.txt");

		if (!Files.exists(file)) {
			throw new FileNotFoundException("File sorgenti.txt non trovato: " + file);
		}

		try (Stream<String> lines = Files.lines(file)) {

			// Blank lines and lines starting with # are skipped; the order of the remaining lines
			// is kept.
			List<String> sources = lines.map(String::trim).filter(l -> !l.isEmpty()).filter(l -> !l.startsWith("#")) // commenti
					.collect(Collectors.toList());

			System.out.println("[SRC] Sorgenti caricate: " + sources.size());

			return sources;
		}
	}

	//---------------------------------- gestione delle sources

	/**
	 * Come loadSources(), ma legge anche il marcatore di stato [ON]/[OFF] e crea
	 * il file di default se manca.
	 */
	public static List<SourceEntry> loadSourceEntries() throws IOException {
		Path file = BASE_DIR.resolve("sorgenti.txt");
		List<SourceEntry> out = new ArrayList<>();
		// The default file is created only when none exists, so a user's edits are never
		// overwritten.
		if (!Files.exists(file)) {
			createDefaultSourcesFile(file);
		}
		try (Stream<String> lines = Files.lines(file)) {
			lines.map(String::trim).filter(l -> !l.isEmpty()).filter(l -> !l.startsWith("#")).forEach(l -> {
				boolean enabled = l.startsWith("[ON]");
				String url = l.replace("[ON]", "").replace("[OFF]", "").trim();
				out.add(new SourceEntry(enabled, url));
			});
		}
		return out;
	}

	// Scrive il sorgenti.txt generato al primo avvio con tutte le sorgenti di default, tutte abilitate.
	private static void createDefaultSourcesFile(Path file) throws IOException {
		Files.createDirectories(file.getParent());
		// Flattens every category's list in list order.
		List<String> tutti = CATEGORY_SOURCES.values().stream().flatMap(List::stream).collect(Collectors.toList());
		List<String> righe = new ArrayList<>();
		righe.add("# File generato automaticamente al primo avvio.");
		righe.add("# Ogni riga e' una sorgente di blacklist: [ON] o [OFF] seguito dall'URL.");
		righe.add("# Metti [OFF] davanti a una riga per disattivarla senza cancellarla.");
		for (String url : tutti) {
			righe.add("[ON] " + url);
		}
		// Every URL starts as [ON], so on first run all built-in sources are downloaded.
		Files.write(file, righe, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		System.out.println("[SRC] Creato sorgenti.txt di default con " + tutti.size() + " sorgenti: " + file);
	}

	// ========================= MAIN LOAD
	public static Set<String> loadBlacklist() throws IOException, InterruptedException {

		// Order matters: the local blacklist.txt is read first, then enabled sources are added,
		// then the union is written back. Because the union is saved, the domains of a source later
		// set to [OFF] are taken out again, as its last download lists them.
		Set<String> blacklist = new HashSet<>();

		Files.createDirectories(BASE_DIR);

		// Load local file first
		blacklist.addAll(loadLocalBlacklist());

		// Then load all online sources
		List<SourceEntry> sources = loadSourceEntries();

		System.out.println("[SRC] Sorgenti caricate: " + sources.size());
		for (SourceEntry source : sources) {
			Path scaricato = DOWNLOAD_DIR.resolve(Integer.toHexString(source.url.hashCode()) + ".txt");
			if (!source.enabled && Files.isRegularFile(scaricato))
				blacklist.removeAll(parseDomains(scaricato));
		}
		// Every entry, enabled or not, is counted in the log line above; only enabled ones are
		// downloaded.
		for (SourceEntry source : sources) {
			// Le sorgenti con [OFF] NON vengono caricate.
			if (!source.enabled)
				continue;
			try {
				// Any failure for one source, whether download or parse, is caught so the rest
				// still load.
				Path file = download(source.url);
				Set<String> domains = parseDomains(file);
				blacklist.addAll(domains);
				System.out.println("[BL] OK: " + source.url + " | Totale: " + blacklist.size());
			} catch (Exception e) {
				System.out.println("[BL] ERRORE: " + source.url);
			}
		}
		// Save final aggregated blacklist
		saveBlacklistToFile(blacklist);

		System.out.println("[BL] FINITO - Totale domini bloccati: " + blacklist.size());

		return blacklist;
	}

	public static Path defaultBlacklistFile() {
		// The same path that loadBlacklist reads and rewrites.
		return BASE_DIR.resolve("blacklist.txt");
	}

	public static Set<String> loadBlacklistFromFile(Path file) throws IOException {
		// A null path or a directory both raise FileNotFoundException.
		if (file == null || !Files.isRegularFile(file)) {
			throw new FileNotFoundException("File blacklist non trovato: " + file);
		}
		// Uses the same parser as downloaded sources, so hosts and adblock formats both work, and
		// invalid lines are dropped.
		Set<String> domains = parseDomains(file);
		System.out.println("[BL] Caricati " + domains.size() + " domini da " + file);
		return domains;
	}

	/*
	 * Stabilisce con quale blacklist avviare il server. Ritorna:
	 * - un Path -> quel file come blacklist di partenza;
	 * - null    -> la blacklist predefinita (file locale + sorgenti online).
	 *
	 * Ordine di decisione:
	 * - argomento --blacklist=PERCORSO oppure -b/--blacklist PERCORSO; --default -> predefinita
	 * - variabile d'ambiente DNS_BLACKLIST (percorso oppure "default")
	 * - senza display (headless) -> predefinita
	 * - altrimenti una finestra di dialogo chiede quale usare.
	 */
	public static Path chooseStartupBlacklistFile(String[] args) {
		// Priorita' 1: opzione esplicita da riga di comando
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			// Arguments are scanned in order and the first match wins, so in "--default
			// --blacklist=x" the --default wins.
			if (arg.startsWith("--blacklist=")) {
				return Paths.get(arg.substring("--blacklist=".length())).toAbsolutePath();
			}
			// A trailing -b with no value after it is ignored and the scan continues.
			if ((arg.equals("-b") || arg.equals("--blacklist")) && i + 1 < args.length) {
				return Paths.get(args[i + 1]).toAbsolutePath();
			}
			// Returns null here, which means the default blacklist.
			if (arg.equals("--default")) {
				return null;
			}
		}

		// Priorita' 2: variabile d'ambiente DNS_BLACKLIST
		String env = System.getenv("DNS_BLACKLIST");
		// Used only when no argument matched; "Default" or "DEFAULT" also select the default,
		// case-insensitively.
		if (env != null && !env.isBlank()) {
			if (env.trim().equalsIgnoreCase("default")) {
				return null;
			}
			return Paths.get(env.trim()).toAbsolutePath();
		}
		// Priorita' 3: chiedere, se c'e' un display
		if (GraphicsEnvironment.isHeadless()) {
			// With no display, the dialog cannot be shown, so the default is used.
			return null;
		}

		// A one-element array, because the lambda cannot assign a local variable.
		final Path[] scelta = new Path[1];
		try {
			// invokeAndWait runs the dialog on the Swing event thread and blocks until it returns;
			// any exception falls back to the default.
			SwingUtilities.invokeAndWait(() -> scelta[0] = askUserForFile());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return scelta[0];
	}

	private static Path askUserForFile() {
		Object[] opzioni = { "Scegli file blacklist…", "Usa predefinita (locale + sorgenti online)" };
		int r = JOptionPane.showOptionDialog(null,
				"Quale blacklist vuoi caricare all'avvio?\n"
						+ "Potrai cambiarla in seguito anche dalla pagina web.",
				"DNS Blacklist – avvio", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opzioni,
				opzioni[0]);

		// The first option has index 0, which equals YES_OPTION; the second option (1) or closing
		// the window (CLOSED_OPTION, -1) both mean the default.
		if (r != JOptionPane.YES_OPTION) {
			// Predefinita (o chiusura della finestra): nessun caricamento forzato.
			return null;
		}

		// Opens in the data folder; the filter lists .txt, .hosts and .list, but the all-files
		// filter stays on, so any file can be chosen.
		JFileChooser chooser = new JFileChooser(BASE_DIR.toFile());
		chooser.setDialogTitle("Scegli il file blacklist");
		chooser.setFileFilter(
				new FileNameExtensionFilter("File di testo / hosts (*.txt, *.hosts, *.list)", "txt", "hosts", "list"));
		chooser.setAcceptAllFileFilterUsed(true);
		if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile().toPath().toAbsolutePath();
		}
		// Dialogo annullato: si ricade sulla predefinita.
		return null;
	}

}
