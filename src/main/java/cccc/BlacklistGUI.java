/*
 * Builds the Swing window that inspects and controls a running DnsServer. It has tabs for
 * single-domain checks, a filterable view of the current blacklist, the enabled flags of the
 * sources, and tables of visited and blocked counts. All data is read through serverVero. A
 * 2-second timer polls the server's blacklist version and rebuilds the list only when the version
 * changes. Reloads run on a SwingWorker off the event thread and then go through the same version
 * check. The statistics tabs are replaced wholesale whenever they are refreshed or reset.
 */
package cccc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

public class BlacklistGUI extends JFrame {
	
	/**
	 * This is the only data source the window uses. It supplies the blacklist, its version and
	 * file, and the statistics maps, and it also performs reloads and resets.
	 */
	private final DnsServer serverVero;
	
	private JTextField domainField;
	private JLabel resultLabel;
	
	private final BlacklistListModel blacklistModel = new BlacklistListModel();
	private JTextField blacklistFilter;
	private JLabel blacklistInfo;
	/**
	 * Version of the blacklist currently on screen. Starting at -1 makes the first check repaint
	 * unless the server itself reports -1.
	 */
	private long versioneMostrata = -1;

	public BlacklistGUI(DnsServer serverVero) {
		this.serverVero = serverVero;
		initUI();
	}

	/**
	 * The domains argument is ignored, so the blacklist always comes from the server.
	 */
	public BlacklistGUI(Set<String> domains, DnsServer serverVero) {
		this(serverVero);
	}

	private void initUI() {
		setTitle("DNS Blacklist Manager");
		setSize(900, 500);
		setLocationRelativeTo(null);
		// Closing this window exits the JVM, ending the whole program with it.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JTabbedPane tabs = new JTabbedPane();

		// TAB 1: Controllo dominio
		tabs.addTab("Controllo dominio", createCheckPanel());

		// TAB 2: Blacklist (contenuto attuale, filtrabile)
		tabs.addTab("Blacklist", createBlacklistPanel());

		// TAB 3: Sorgenti
		try {
			// If reading the sources fails, an error is shown and the Sorgenti tab is left out.
			// Later tabs then shift, so the statistics indices are taken from getTabCount instead
			// of being fixed.
			List<SourceEntry> sources =
					BlacklistManager.loadSourceEntries();
			
			tabs.addTab("Sorgenti", createSourcesPanel(sources));
			
		} catch (IOException e) {
			
			JOptionPane.showMessageDialog(
					this,
					"Errore caricamento sorgenti.txt",
					"Errore",
					JOptionPane.ERROR_MESSAGE);
		}
		
		// TAB 4-5: Statistiche
		final int indexVisitati = tabs.getTabCount();
		tabs.addTab("Domini visitati", createStatsPanel("Domini più visitati", serverVero.conta_per_dominio_visitato));
		final int indexBloccati = tabs.getTabCount();
		tabs.addTab("Domini bloccati", createStatsPanel("Domini bloccati", serverVero.conta_per_dominio_bloccato));
		
		// Rebuilds both statistics tabs. Each JTable is built from an array copied out of the map,
		// so it never follows later counts on its own.
		Runnable aggiornaStatistiche = () -> {
			tabs.setComponentAt(indexVisitati, createStatsPanel("Domini più visitati", serverVero.conta_per_dominio_visitato));
			tabs.setComponentAt(indexBloccati, createStatsPanel("Domini bloccati", serverVero.conta_per_dominio_bloccato));
		};

		JButton refreshButton = new JButton("Aggiorna statistiche");
		refreshButton.addActionListener(e -> aggiornaStatistiche.run());

		JButton bottoneAzzera = new JButton("Azzera domini visitati e bloccati");
		bottoneAzzera.setForeground(new Color(170, 0, 0));
		bottoneAzzera.addActionListener(e -> {
			int scelta = JOptionPane.showConfirmDialog(this,
					"Azzerare l'elenco dei domini visitati e bloccati?",
					"Conferma azzeramento", JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
			// The reset happens only on an explicit Yes. Afterwards the tables are rebuilt to show
			// the emptied maps.
			if (scelta == JOptionPane.YES_OPTION) {
				serverVero.resetStatistiche();
				aggiornaStatistiche.run();
			}
		});

		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(new JLabel("Pagina web: http://localhost:8080/   "));
		southPanel.add(bottoneAzzera);
		southPanel.add(refreshButton);
		
		// La blacklist puo` cambiare da sola: controllo periodico,
		// l'interfaccia si aggiorna solo se la versione e` cambiata.
		new Timer(2000, e -> aggiornaBlacklistSeCambiata()).start();

		add(tabs, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);
	}

	private JPanel createCheckPanel() {

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		domainField = new JTextField();

		JButton checkButton = new JButton("Cerca");

		JPanel topPanel = new JPanel(new BorderLayout(5, 5));
		topPanel.add(new JLabel("Dominio:"), BorderLayout.WEST);
		topPanel.add(domainField, BorderLayout.CENTER);
		topPanel.add(checkButton, BorderLayout.EAST);

		resultLabel = new JLabel(" ");
		resultLabel.setHorizontalAlignment(SwingConstants.CENTER);
		resultLabel.setFont(new Font("Arial", Font.BOLD, 16));

		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(resultLabel, BorderLayout.CENTER);

		checkButton.addActionListener(e -> checkDomain());

		domainField.addActionListener(e -> checkDomain());

		return panel;
	}

	private void checkDomain() {

		// Trimmed and lowercased, so " Example.COM " is checked as "example.com". The matching
		// rules are those of serverVero.isBlocked.
		String dominio = domainField.getText().trim().toLowerCase();

		if (dominio.isEmpty()) {
			resultLabel.setText("Inserisci un dominio");
			resultLabel.setForeground(Color.BLACK);
			return;
		}

		if (serverVero.isBlocked(dominio)) {

			resultLabel.setText("❌ BLOCCATO");
			resultLabel.setForeground(Color.RED);
			
		} else {

			resultLabel.setText("✅ NON BLOCCATO");
			resultLabel.setForeground(new Color(0, 128, 0));
		}
	}

	private JPanel createSourcesPanel(List<SourceEntry> sources) {

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		for (SourceEntry src : sources) {
			JCheckBox cb = new JCheckBox(src.url, src.enabled);
			// Each toggle changes the shared SourceEntry directly. Nothing reaches the file until
			// Salva sorgenti is pressed.
			cb.addActionListener(e -> src.enabled = cb.isSelected());
			panel.add(cb);

		}
		
		JButton save = new JButton("Salva sorgenti");

		save.addActionListener(e -> {

			saveSources(sources);

		});

		JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		southPanel.add(save);

		JScrollPane scroll = new JScrollPane(panel);

		JPanel container = new JPanel(new BorderLayout());

		container.add(scroll, BorderLayout.CENTER);
		container.add(southPanel, BorderLayout.SOUTH);

		return container;
	}
	
	private void saveSources(List<SourceEntry> sources) {

		Path sorgentiFile =
				BlacklistManager.BASE_DIR.resolve("sorgenti.txt");

		// CREATE plus TRUNCATE_EXISTING rewrites the file from scratch. It writes one line per
		// source in list order: "[ON]  " or "[OFF] " followed by the URL.
		try (BufferedWriter w = Files.newBufferedWriter(sorgentiFile,
				StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {

			for (SourceEntry src : sources) {
				w.write((src.enabled ? "[ON]  " : "[OFF] ") + src.url);
				w.newLine();
			}

		} catch (IOException e) {

			JOptionPane.showMessageDialog(
					this,
					"Errore salvataggio sorgenti",
					"Errore",
					JOptionPane.ERROR_MESSAGE);

			// Returning here skips the success message after a failed write.
			return;
		}

		// Saving reloads nothing, so the running server keeps its current blacklist until
		// restarted.
		JOptionPane.showMessageDialog(
				this,
				"Sorgenti salvate.\nRiavvia il DNS per applicare le modifiche.");
	}

	private JPanel createBlacklistPanel() {

		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		blacklistInfo = new JLabel(" ");

		blacklistFilter = new JTextField();
		// Every change to the filter text, typed or pasted, reapplies the filter at once.
		blacklistFilter.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { applicaFiltro(); }
			public void removeUpdate(DocumentEvent e) { applicaFiltro(); }
			public void changedUpdate(DocumentEvent e) { applicaFiltro(); }
		});

		JButton chooseButton = new JButton("Scegli file…");
		chooseButton.addActionListener(e -> scegliFileBlacklist());
		
		JButton reloadButton = new JButton("Ricarica blacklist da file");
		// Passes null instead of a path; what null means is decided by reloadBlacklistFromFile.
		reloadButton.addActionListener(e -> ricaricaBlacklist(null));

		JPanel topPanel = new JPanel(new BorderLayout(5, 5));
		topPanel.add(new JLabel("Cerca:"), BorderLayout.WEST);
		topPanel.add(blacklistFilter, BorderLayout.CENTER);
		JPanel bottoniPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		bottoniPanel.add(chooseButton);
		bottoniPanel.add(reloadButton);
		topPanel.add(bottoniPanel, BorderLayout.EAST);

		JPanel north = new JPanel(new BorderLayout(5, 5));
		north.add(blacklistInfo, BorderLayout.NORTH);
		north.add(topPanel, BorderLayout.SOUTH);

		JList<String> list = new JList<>(blacklistModel);
		// With a prototype, every cell takes this sample's size, so the list does not measure each
		// entry. This matters when the blacklist is large.
		list.setPrototypeCellValue("sottodominio.molto.lungo.esempio.com");
		list.setFont(new Font("Monospaced", Font.PLAIN, 13));

		panel.add(north, BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);

		// Runs after blacklistInfo and blacklistFilter exist, because applicaFiltro writes to
		// both. This fills the list for the first time.
		aggiornaBlacklistSeCambiata();
		return panel;
	}

	private void aggiornaBlacklistSeCambiata() {
		// Returns early when the shown version is current, so a timer tick with no change costs
		// one comparison.
		if (serverVero.getBlacklistVersion() == versioneMostrata) return;
		versioneMostrata = serverVero.getBlacklistVersion();
		applicaFiltro();
	}
	
	private void applicaFiltro() {
		List<String> tutto = serverVero.getBlacklistOrdinata();
		String filtro = blacklistFilter == null ? "" : blacklistFilter.getText().trim().toLowerCase();
		// An empty filter reuses the full list without copying. Otherwise it keeps entries
		// containing the text: filter "ads" keeps "ads.example.com" and "myads.net".
		List<String> visibili = filtro.isEmpty() ? tutto
				: tutto.stream().filter(s -> s.contains(filtro)).collect(Collectors.toList());
		blacklistModel.setData(visibili);

		Path file = serverVero.getBlacklistFile();
		// %,d groups digits by locale, for example 12345 as "12,345" in English. The filter count
		// appears only while a filter is set.
		blacklistInfo.setText("<html><b>" + String.format("%,d", tutto.size()) + "</b> domini in blacklist"
				+ (filtro.isEmpty() ? "" : " — <b>" + String.format("%,d", visibili.size()) + "</b> corrispondono al filtro")
				+ "<br>File: " + (file == null ? "(nessuno)" : file) + "</html>");
	}

	private void scegliFileBlacklist() {
		Path attuale = serverVero.getBlacklistFile();
		// The chooser opens in the folder of the current file. It falls back to BASE_DIR when no
		// file is loaded or the path has no parent.
		JFileChooser chooser = new JFileChooser(
				attuale != null && attuale.getParent() != null ? attuale.getParent().toFile()
						: BlacklistManager.BASE_DIR.toFile());
		chooser.setDialogTitle("Scegli il file blacklist");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			ricaricaBlacklist(chooser.getSelectedFile().toPath());
		}
	}

	private void ricaricaBlacklist(Path file) {
		// The wait cursor stays until done() runs on the event thread, on both success and
		// failure.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new SwingWorker<Integer, Void>() {

			@Override
			protected Integer doInBackground() throws Exception {
				// Runs off the event thread, so a long file read does not freeze the window. The
				// returned count is shown in the confirmation.
				return serverVero.reloadBlacklistFromFile(file);
			}

			@Override
			protected void done() {
				setCursor(Cursor.getDefaultCursor());
				try {
					int n = get();
					// The refresh goes through the version check, so the list repaints only if the
					// reload changed the server's version.
					aggiornaBlacklistSeCambiata();
					JOptionPane.showMessageDialog(BlacklistGUI.this, "Blacklist caricata: " + String.format("%,d", n) + " domini");
				} catch (Exception e) {
					// get() wraps a failure from doInBackground in an ExecutionException; the
					// cause holds the message worth showing.
					Throwable causa = e.getCause() != null ? e.getCause() : e;
					JOptionPane.showMessageDialog(BlacklistGUI.this, "Errore caricamento blacklist:\n" + causa.getMessage(), "Errore",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	// Modello che sostituisce l'intera lista in un colpo solo,
	// notificando una rimozione e un'aggiunta dell'intervallo completo.
	private static class BlacklistListModel extends AbstractListModel<String> {

		private List<String> data = Collections.emptyList();

		/**
		 * The list is stored by reference, and only after the size is saved, so listeners see the
		 * new data when the events fire. Going from 5 entries to 3 fires removed 0..4, then added
		 * 0..2. Empty ranges fire nothing.
		 */
		void setData(List<String> nuovaLista) {
			int vecchioSize = data.size();
			data = nuovaLista;
			if (vecchioSize > 0) fireIntervalRemoved(this, 0, vecchioSize - 1);
			if (!nuovaLista.isEmpty()) fireIntervalAdded(this, 0, nuovaLista.size() - 1);
		}

		@Override
		public int getSize() { return data.size(); }

		@Override
		public String getElementAt(int index) { return data.get(index); }
	}

	private JPanel createStatsPanel(String titolo, Map<String, Integer> mappa) {
		String[] colonne = {"Dominio", "Conteggio"};
		// Rows are sorted by descending count, so {a=3, b=7} lists b before a. The row sorter set
		// below lets the user re-sort by clicking a column header; counts sort as numbers, so 9
		// comes before 10.
		Object[][] dati = mappa.entrySet().stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.map(e -> new Object[] {e.getKey(), e.getValue()})
				.toArray(Object[][]::new);
		JTable table = new JTable(dati, colonne);
		table.setFillsViewportHeight(true);
		table.setAutoCreateRowSorter(true);
		((TableRowSorter<?>) table.getRowSorter()).setComparator(1, Comparator.<Integer>naturalOrder());
		JScrollPane scroll = new JScrollPane(table);
		JPanel container = new JPanel(new BorderLayout());
		container.add(new JLabel(titolo, SwingConstants.CENTER), BorderLayout.NORTH);
		container.add(scroll, BorderLayout.CENTER);
		return container;
	}

}
