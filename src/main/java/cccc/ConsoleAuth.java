/*
 * Guards the web console with one password, sessions and an IP list. The PBKDF2 hash, salt and
 * iteration count live in Impostazioni; the constructor loads the IP ranges and generates a first
 * password only when no hash is stored. login checks the password with a per-IP failure counter
 * and lockout, then issues a random token. sessioneValida accepts the token for two hours after
 * its last use and renews it on every use. ipConsentito checks a caller's address against the
 * ranges, and localhost is always allowed.
 */
package cccc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/*
 * Accesso alla console web del server.
 *
 * Modello di sicurezza:
 *   1. Se non esiste alcuna password ne viene generata una casuale,
 *      scritta in FILE_PASSWORD_INIZIALE (leggibile solo dal proprietario).
 *   2. La password e' salvata come hash PBKDF2-HMAC-SHA256 con sale casuale
 *      e 210.000 iterazioni. Al cambio password il file iniziale viene cancellato.
 *   3. Troppi tentativi errati -> blocco temporaneo. Sessioni con scadenza.
 *      Accesso eventualmente limitato a un elenco di IP.
 */
public final class ConsoleAuth {

	/**
	 * This file doubles as the flag for "first password still in use": cambiaPassword and
	 * resetPassword delete it.
	 */
	public static final Path FILE_PASSWORD_INIZIALE = BlacklistManager.BASE_DIR.resolve("password_iniziale.txt");

	/**
	 * Stored with each hash, so changing this value later still lets old hashes verify with their
	 * own count.
	 */
	private static final int ITERAZIONI = 210_000;
	private static final long DURATA_SESSIONE_MS = 2 * 60 * 60 * 1000L; // 2 ore
	private static final int MAX_TENTATIVI = 5;
	private static final long BLOCCO_MS = 5 * 60 * 1000L; // 5 minuti
	public static final int LUNGHEZZA_MINIMA = 10;

	private static final SecureRandom RND = new SecureRandom();

	/**
	 * Holds the last-access time for each token, not the creation time, so expiry slides forward
	 * with use.
	 */
	private final Map<String, Long> sessioni = new ConcurrentHashMap<>(); // token -> ultimo accesso
	/**
	 * Per-IP pair {failure count, lock start time}, mutated only while synchronized on the array
	 * itself.
	 */
	private final Map<String, long[]> tentativi = new ConcurrentHashMap<>(); // ip -> {errori, inizio blocco}
	// Lista vuota: tutti gli IP sono ammessi.
	private volatile List<long[]> ipConsentiti = List.of(); // {iniziale, finale}

	/**
	 * IP ranges are loaded before any password check, so the filter is active from the first
	 * request.
	 */
	public ConsoleAuth() {
		caricaIpConsentiti(Impostazioni.get(Impostazioni.CONSOLE_IP));
		if (Impostazioni.get(Impostazioni.PWD_HASH).isEmpty()) {
			generaPasswordIniziale();
		}
	}

	// ---------- password ----------//
	private void generaPasswordIniziale() {
		// 24 uppercase, 24 lowercase and 8 digits give 56 symbols; 14 of them give about 81 bits.
		String alfabeto = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
		// Esclusi 0/O e 1/l/I, che si confondono quando la password va trascritta a mano
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 14; i++) {
			sb.append(alfabeto.charAt(RND.nextInt(alfabeto.length())));
		}
		String password = sb.toString();

		try {
			// The hash is stored before the text file is written, and soloProprietario is applied
			// right after writing.
			salvaHash(password);
			Files.writeString(FILE_PASSWORD_INIZIALE,
					"Password iniziale della console web (http://SERVER:8080/):\n" + password + "\n"
							+ "Cambiala dalla console (scheda Impostazioni): questo file verra' cancellato.\n",
					StandardCharsets.UTF_8);
			Impostazioni.soloProprietario(FILE_PASSWORD_INIZIALE);
			System.out.println("[CONSOLE] Generata la password iniziale: si trova in " + FILE_PASSWORD_INIZIALE);
		} catch (IOException e) {
			System.out.println("[CONSOLE] ERRORE: impossibile salvare la password iniziale: " + e.getMessage());
		}
	}

	/** Azzera la password: dopo un riavvio ne viene generata una nuova. */
	public static void resetPassword() throws IOException {
		// All three keys are cleared together, so a later start sees no hash and the constructor
		// generates a new password.
		Impostazioni.setTutti(Impostazioni.PWD_HASH, null, Impostazioni.PWD_SALT, null,
				Impostazioni.PWD_ITER, null);
		Files.deleteIfExists(FILE_PASSWORD_INIZIALE);
		System.out.println("[CONSOLE] Password cancellata: ne verra' generata una nuova");
	}

	public boolean passwordInizialeAncoraAttiva() {
		// True until the first password change or reset deletes the file.
		return Files.exists(FILE_PASSWORD_INIZIALE);
	}

	private static void salvaHash(String password) throws IOException {
		// A new 16-byte salt each time, so the same password stored twice gives different hashes.
		byte[] sale = new byte[16];
		RND.nextBytes(sale);
		byte[] hash = pbkdf2(password, sale, ITERAZIONI);
		Impostazioni.setTutti(Impostazioni.PWD_HASH, Base64.getEncoder().encodeToString(hash),
				Impostazioni.PWD_SALT, Base64.getEncoder().encodeToString(sale), Impostazioni.PWD_ITER,
				String.valueOf(ITERAZIONI));
	}

	private static byte[] pbkdf2(String password, byte[] sale, int iterazioni) {
		try {
			// Key length 256 bits, so the derived hash is 32 bytes.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), sale, iterazioni, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException("PBKDF2 non disponibile", e);
		}
	}

	private static boolean passwordCorretta(String passwordInserita) {
		try {
			// Missing or malformed stored values throw, and the catch below turns that into false.
			byte[] atteso = Base64.getDecoder().decode(Impostazioni.get(Impostazioni.PWD_HASH));
			byte[] sale = Base64.getDecoder().decode(Impostazioni.get(Impostazioni.PWD_SALT));
			int iter = Impostazioni.getInt(Impostazioni.PWD_ITER, ITERAZIONI);
			// A null password is hashed as the empty string.
			byte[] calcolato = pbkdf2(passwordInserita == null ? "" : passwordInserita, sale, iter);
			return MessageDigest.isEqual(atteso, calcolato); // confronto a tempo costante
		} catch (Exception e) {
			return false;
		}
	}

	/** Cambia la password: serve la precedente, e non puo' essere uguale. */
	public void cambiaPassword(String attuale, String nuova) throws IOException {
		// Checks run in order: current password, then length (at least 10), then difference; the
		// first failure throws and nothing is saved.
		if (!passwordCorretta(attuale)) {
			throw new IllegalArgumentException("la password attuale non è corretta");
		}
		// Dimensione minima richiesta
		if (nuova == null || nuova.length() < LUNGHEZZA_MINIMA) {
			throw new IllegalArgumentException("la nuova password deve avere almeno " + LUNGHEZZA_MINIMA + " caratteri");
		}

		if (nuova.equals(attuale)) {
			throw new IllegalArgumentException("la nuova password è uguale a quella attuale");
		}
		salvaHash(nuova);
		Files.deleteIfExists(FILE_PASSWORD_INIZIALE);
		// Clears every session, the caller's included, so all clients must log in again.
		sessioni.clear(); // si riparte con un login nuovo
		System.out.println("[CONSOLE] Password cambiata");
	}

	// ---------- sessioni ----------
	/** @return token di sessione, oppure lancia un'eccezione. */
	public String login(String ipChiamante, String password) {
		long adesso = System.currentTimeMillis();
		// One counter pair per IP, created on the first attempt.
		long[] t = tentativi.computeIfAbsent(ipChiamante, k -> new long[2]);
		// Locking on the pair serialises attempts from one IP, so parallel guesses cannot pass the
		// limit.
		synchronized (t) {
			if (t[0] >= MAX_TENTATIVI && adesso - t[1] < BLOCCO_MS) {
				// E.g. 60 s after the lock: (300000 - 60000) / 1000 = 240, shown as 241 seconds.
				long restano = (BLOCCO_MS - (adesso - t[1])) / 1000;
				throw new IllegalStateException(
						"troppi tentativi sbagliati: riprova tra " + (restano + 1) + " secondi");
			}
			// A lock older than five minutes is reset to 0, so the IP gets five new attempts.
			if (t[0] >= MAX_TENTATIVI)
				t[0] = 0; // blocco scaduto
			if (!passwordCorretta(password)) {
				t[0]++;
				if (t[0] >= MAX_TENTATIVI) {
					// The fifth failure starts the lock; until it expires, later attempts are
					// refused before any password check.
					t[1] = adesso;
					System.out.println("[CONSOLE] Accesso bloccato per 5 minuti dopo " + MAX_TENTATIVI
							+ " tentativi errati");
				}
				throw new IllegalArgumentException("password errata");
			}
			// A correct password resets the failure count for that IP.
			t[0] = 0;
		}
		byte[] b = new byte[32];
		RND.nextBytes(b);
		// 32 random bytes give a 43-character URL-safe token with no padding.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		sessioni.put(token, adesso);
		// Expired sessions are only purged here and in sessioneValida.
		sessioni.entrySet().removeIf(e -> adesso - e.getValue() > DURATA_SESSIONE_MS); // pulizia
		System.out.println("[CONSOLE] Accesso effettuato");
		return token;
	}

	public void logout(String token) {
		if (token != null)
			sessioni.remove(token);
	}

	public boolean sessioneValida(String token) {
		if (token == null)
			return false;
		Long ultimo = sessioni.get(token);
		long adesso = System.currentTimeMillis();
		// A token unknown or idle for more than two hours is removed and rejected.
		if (ultimo == null || adesso - ultimo > DURATA_SESSIONE_MS) {
			sessioni.remove(token);
			return false;
		}
		// Each valid check renews the token: used at 11:59 after a 10:00 login, it now lasts until
		// 13:59.
		sessioni.put(token, adesso); // rinnovo di scadenza
		return true;
	}

	// ---------- IP consentiti ----------
	private void caricaIpConsentiti(String testo) {
		ipConsentiti = parseIp(testo);
	}

	/** Intervalli per cui la console e' consentita, es. "192.168.1.30, 203.0.113.10". */
	public static List<long[]> parseIp(String testo) {
		List<long[]> out = new ArrayList<>();
		if (testo == null)
			return out;
		for (String tok : testo.split("[,\\s]+")) {
			tok = tok.trim();
			if (tok.isEmpty())
				continue;
			out.add(LabManager.parseRange(tok));
		}
		return out;
	}

	public String getIpConsentitiTesto() {
		return Impostazioni.get(Impostazioni.CONSOLE_IP);
	}

	/** Salva la lista degli IP consentiti e aggiorna il filtro. */
	public void setIpConsentiti(String testo, String ipAttuale) throws IOException {
		List<long[]> lista = parseIp(testo);
		// Non si puo' escludere chi sta configurando (localhost resta sempre ammesso).
		if (!lista.isEmpty() && !locale(ipAttuale) && !contiene(lista, ipAttuale)) {
			throw new IllegalArgumentException(
					"il tuo IP (" + ipAttuale + ") non è nell'elenco: perderesti l'accesso alla console");
		}
		Impostazioni.set(Impostazioni.CONSOLE_IP, testo.trim());
		// Assigned after the setting is saved, so a save failure leaves the filter unchanged.
		ipConsentiti = lista;
		System.out.println("[CONSOLE] IP consentiti: " + (lista.isEmpty() ? "tutti" : testo.trim()));
	}

	public boolean ipConsentito(String ip) {
		// Reads the volatile field once, so a parallel setIpConsentiti cannot switch lists during
		// this check.
		List<long[]> l = ipConsentiti; // snapshot
		return l.isEmpty() || locale(ip) || contiene(l, ip);
	}

	private static boolean locale(String ip) {
		// Loopback by text only: any 127.x.x.x address and both common forms of the IPv6 loopback.
		return ip.startsWith("127.") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1");
	}

	private static boolean contiene(List<long[]> lista, String ip) {
		// A negative result means the address could not be converted, and it then matches no
		// range.
		long n = LabManager.ipToLongOrMinus1(ip);
		if (n < 0)
			return false; // indirizzo non convertibile
		for (long[] r : lista) {
			// Both ends of each range are inclusive.
			if (n >= r[0] && n <= r[1])
				return true;
		}
		return false;
	}
}
