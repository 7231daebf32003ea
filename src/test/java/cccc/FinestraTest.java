/*
 * The Swing window (jobs 23 to 26) that Main opens under the display of xvfb-run, and the startup
 * dialog of job 2. The tests type into its fields and press its buttons on the Swing event thread,
 * and close the dialogs that those buttons open by their buttons.
 */
package cccc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FinestraTest {

    /**
     * The main window, found once in avvia and shared by every test.
     */
    private static BlacklistGUI finestra;

    @BeforeAll
    static void avvia() throws Exception {
        Programma.avvia();
        // Polls up to 100 times, 100 ms apart, for a showing BlacklistGUI; if none appears it
        // stays null and the tests fail.
        for (int i = 0; i < 100 && finestra == null; i++) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof BlacklistGUI && f.isShowing()) finestra = (BlacklistGUI) f;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void controlloDominio() throws Exception {
        Container scheda = scheda("Controllo dominio");
        JTextField campo = trova(scheda, JTextField.class, c -> true);
        // The result label is the first JLabel whose text is not the "Dominio:" caption.
        JLabel esito = trova(scheda, JLabel.class, l -> !"Dominio:".equals(l.getText()));
        // A mixed-case subdomain is reported blocked, and input that is only spaces gives the
        // prompt to enter a domain.
        assertEquals("❌ BLOCCATO", cerca(scheda, campo, esito, "Sotto.Giochi.example"));
        assertEquals("✅ NON BLOCCATO", cerca(scheda, campo, esito, "libri.example"));
        assertEquals("Inserisci un dominio", cerca(scheda, campo, esito, "  "));
    }

    private static String cerca(Container scheda, JTextField campo, JLabel esito, String dominio) throws Exception {
        // Setting the text, clicking and reading the label all happen in one event-thread task, so
        // the label is read right after the click has been handled.
        return su(() -> {
            campo.setText(dominio);
            bottone(scheda, "Cerca").doClick();
            return esito.getText();
        });
    }

    @Test
    void schedaBlacklist() throws Exception {
        Container scheda = scheda("Blacklist");
        JList<?> lista = trova(scheda, JList.class, c -> true);
        // The info label is the one whose text is HTML.
        JLabel info = trova(scheda, JLabel.class, l -> l.getText().startsWith("<html>"));
        JTextField filtro = trova(scheda, JTextField.class, c -> true);
        Path file = Programma.dati.resolve("blacklist.txt");
        String originale = Files.readString(file);
        // Waits for the list to load its seven domains before filtering.
        attendi(() -> info.getText().startsWith("<html><b>7</b> domini in blacklist"));

        // "oc" matches giochi, locale and social, so both the label and the list model must show
        // 3.
        su(() -> { filtro.setText("oc"); return null; });
        assertTrue(su(info::getText).contains("<b>3</b> corrispondono al filtro"));
        assertEquals(3, su(() -> lista.getModel().getSize()));
        su(() -> { filtro.setText(""); return null; });

        // Adds one domain to the file so a reload must show 8.
        Files.writeString(file, originale + "finestra.example\n");
        Path spostato = file.resolveSibling("blacklist.txt.via");
        try {
            // Sent with premi because the click opens a modal dialog, which would block
            // invokeAndWait; chiudi then closes it with OK.
            premi(bottone(scheda, "Ricarica blacklist da file"));
            assertEquals("Blacklist caricata: 8 domini", chiudi("OptionPane.okButtonText"));
            assertTrue(su(() -> contiene(lista, "finestra.example")));

            // ricarica che non riesce: messaggio d'errore, la lista resta
            Files.move(file, spostato);
            // With the file moved away, the reload reports an error and the list keeps its 8
            // entries.
            premi(bottone(scheda, "Ricarica blacklist da file"));
            assertTrue(chiudi("OptionPane.okButtonText").startsWith("Errore caricamento blacklist:"));
            assertEquals(8, su(() -> lista.getModel().getSize()));
        } finally {
            // Puts the file back, then reloads it through the web API so the server's general list
            // matches the file again for other tests.
            if (Files.exists(spostato)) Files.move(spostato, file);
            Files.writeString(file, originale);
            Programma.login();
            Programma.post("/api/blacklist/reload", "path=" + Programma.codifica(file.toString()));
        }
    }

    /**
     * Linear scan of the model comparing each element with equals.
     */
    private static boolean contiene(JList<?> lista, String voce) {
        for (int i = 0; i < lista.getModel().getSize(); i++) {
            if (voce.equals(lista.getModel().getElementAt(i))) return true;
        }
        return false;
    }

    @Test
    void schedaSorgenti() throws Exception {
        Container scheda = scheda("Sorgenti");
        // The checkbox whose text ends with the adblock source URL.
        JCheckBox adblock = trova(scheda, JCheckBox.class, c -> c.getText().endsWith("/adblock.txt"));
        String base = "http://127.0.0.1:" + Programma.portaSorgenti;
        try {
            // Unticking and saving writes that source as [OFF]; [ON] is followed by two spaces, so
            // URLs line up under [OFF].
            su(() -> { adblock.doClick(); return null; });
            premi(bottone(scheda, "Salva sorgenti"));
            assertTrue(chiudi("OptionPane.okButtonText").startsWith("Sorgenti salvate."));
            String testo = Files.readString(Programma.dati.resolve("sorgenti.txt"));
            assertTrue(testo.contains("[OFF] " + base + "/adblock.txt"), testo);
            assertTrue(testo.contains("[ON]  " + base + "/hosts.txt"), testo);
        } finally {
            // Ticks the box again if needed and rewrites the usual sources file.
            su(() -> { if (!adblock.isSelected()) adblock.doClick(); return null; });
            Programma.scrivi("sorgenti.txt", Programma.sorgentiTxt());
        }
    }

    @Test
    void schedeStatistiche() throws Exception {
        Programma.chiedi("127.0.0.52", "finestra-visita.example");
        Programma.chiedi("127.0.0.52", "finestra-visita.example");
        Programma.chiedi("127.0.0.52", "finestra.giochi.example");
        su(() -> { bottone(finestra, "Aggiorna statistiche").doClick(); return null; });
        assertEquals(2, conteggio("Domini visitati", "finestra-visita.example"));
        assertEquals(1, conteggio("Domini bloccati", "finestra.giochi.example"));

        // un clic sull'intestazione "Conteggio" ordina per numero: 2 prima di 10
        for (int i = 0; i < 10; i++) Programma.chiedi("127.0.0.52", "dieci.example");
        su(() -> { bottone(finestra, "Aggiorna statistiche").doClick(); return null; });
        su(() -> {
            JTable t = trova(scheda("Domini visitati"), JTable.class, c -> true);
            // Sorts by column 1; the loop expects ascending numeric order, so counts must compare
            // as Integer values: 2 before 10, where text order would put 10 first.
            t.getRowSorter().toggleSortOrder(1);
            for (int r = 1; r < t.getRowCount(); r++)
                assertTrue((Integer) t.getValueAt(r - 1, 1) <= (Integer) t.getValueAt(r, 1));
            return null;
        });

        premi(bottone(finestra, "Azzera domini visitati e bloccati"));
        // Answering No leaves the counts as they were.
        chiudi("OptionPane.noButtonText");
        assertEquals(2, conteggio("Domini visitati", "finestra-visita.example"));

        premi(bottone(finestra, "Azzera domini visitati e bloccati"));
        chiudi("OptionPane.yesButtonText");
        // After Yes, waits for the visited table to empty, then expects the blocked table empty
        // too.
        attendi(() -> trova(scheda("Domini visitati"), JTable.class, t -> true).getRowCount() == 0);
        assertEquals(0, su(() -> trova(scheda("Domini bloccati"), JTable.class, t -> true).getRowCount()));
    }

    /** Il conteggio del dominio nella tabella della scheda, o -1 se non c'e'. */
    private static int conteggio(String titolo, String dominio) throws Exception {
        // Runs on the event thread; returns -1 when the domain has no row.
        return su(() -> {
            JTable t = trova(scheda(titolo), JTable.class, c -> true);
            for (int r = 0; r < t.getRowCount(); r++) {
                if (dominio.equals(t.getValueAt(r, 0))) return (Integer) t.getValueAt(r, 1);
            }
            return -1;
        });
    }

    @Test
    void dialogoAllAvvio() throws Exception {
        // nessuna scelta (un -b finale non vale): con un display si chiede
        CompletableFuture<Path> scelta = CompletableFuture.supplyAsync(
                () -> BlacklistManager.chooseStartupBlacklistFile(new String[] { "-b" }));
        // The chooser runs off the test thread because it waits for the answer; with a lone
        // trailing -b it opens the dialog, and pressing the default button must yield null within
        // 10 seconds.
        premi(bottone(dialogo(), "Usa predefinita (locale + sorgenti online)"));
        assertNull(scelta.get(10, TimeUnit.SECONDS));
    }

    // ---- aiuti ----

    private static Container scheda(String titolo) throws Exception {
        return su(() -> {
            // Selects the tab by title, then returns its component.
            JTabbedPane tabs = trova(finestra, JTabbedPane.class, c -> true);
            tabs.setSelectedIndex(tabs.indexOfTab(titolo));
            return (Container) tabs.getComponentAt(tabs.indexOfTab(titolo));
        });
    }

    private static AbstractButton bottone(Container dove, String etichetta) {
        // First button in depth-first order whose text equals the label exactly.
        return trova(dove, AbstractButton.class, b -> etichetta.equals(b.getText()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Component> T trova(Container dove, Class<T> tipo, Predicate<T> condizione) {
        for (Component c : dove.getComponents()) {
            if (tipo.isInstance(c) && condizione.test((T) c)) return (T) c;
            if (c instanceof Container) {
                T dentro = trova((Container) c, tipo, condizione);
                if (dentro != null) return dentro;
            }
        }
        return null;
    }

    /** Preme il bottone senza attendere: puo' aprire una finestra di dialogo modale. */
    private static void premi(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    private static JDialog dialogo() throws Exception {
        // If several dialogs with a JOptionPane are showing, the last one in getWindows order is
        // kept.
        AtomicReference<JDialog> trovato = new AtomicReference<>();
        attendi(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && trova((JDialog) w, JOptionPane.class, p -> true) != null) {
                    trovato.set((JDialog) w);
                }
            }
            return trovato.get() != null;
        });
        return trovato.get();
    }

    /** Chiude la finestra di dialogo aperta col bottone indicato; restituisce il suo messaggio. */
    private static String chiudi(String chiaveBottone) throws Exception {
        JDialog d = dialogo();
        // The message is read before closing; String.valueOf turns a null message into "null".
        String messaggio = su(() -> String.valueOf(trova(d, JOptionPane.class, p -> true).getMessage()));
        // The button text comes from UIManager keys such as OptionPane.okButtonText, so it follows
        // the labels of the current look and feel.
        su(() -> { bottone(d, UIManager.getString(chiaveBottone)).doClick(); return null; });
        // Waits until the dialog is hidden so the next step does not race with it.
        attendi(() -> !d.isShowing());
        return messaggio;
    }

    private static void attendi(Callable<Boolean> condizione) throws Exception {
        // Up to 100 checks 100 ms apart, about 10 seconds, each evaluated on the event thread.
        for (int i = 0; i < 100; i++) {
            if (su(condizione)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condizione non raggiunta");
    }

    private static <T> T su(Callable<T> azione) throws Exception {
        // Already on the event thread: call directly, since invokeAndWait cannot be called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread()) return azione.call();
        AtomicReference<T> esito = new AtomicReference<>();
        AtomicReference<Exception> errore = new AtomicReference<>();
        // Blocks until the task has run; an Exception is captured and rethrown on the calling
        // thread, while an Error such as a failed assertion reaches the caller wrapped by
        // invokeAndWait in InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                esito.set(azione.call());
            } catch (Exception e) {
                errore.set(e);
            }
        });
        if (errore.get() != null) throw errore.get();
        return esito.get();
    }
}
