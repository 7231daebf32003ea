/*
 * Starts the program: it handles the password reset flag, starts log maintenance, writes a PID
 * file and loads the blacklist and whitelist. It then runs the DNS server and the web console,
 * each on its own named thread, and opens the Swing window when a display exists. The one
 * DnsServer instance is shared by the console and the GUI. Setup exceptions are shown in a dialog
 * or on stderr, while failures inside the two server threads are only printed.
 */
package cccc;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Entry point dell'applicazione. Accetta (facoltativamente) un file di blacklist da CLI,
 * avvia il DNS server e la console web su thread separati e, se c'è un ambiente grafico,
 * apre la GUI.
 */
public class Main {

    public static void main(String[] args) {
        try {
            // reset della password prima di tutto il resto
            for (String a : args) {
                // Runs once for each time the flag appears, and startup then goes on as usual.
                if (a.equals("--reset-password")) ConsoleAuth.resetPassword();
            }

            // Touching Registro also loads Impostazioni, whose static block reads or creates the
            // settings file before anything else uses it.
            Registro.avvio();      // pulizia del registro + cancellazioni programmate

            // PID del processo, rimosso all'uscita
            scriviPid();

            // 0) selezione eventuale del file di blacklist da argomento
            Path usedBlacklistFile = BlacklistManager.chooseStartupBlacklistFile(args);

            Set<String> blacklist;
            Path fileSalvataggio;

            if (usedBlacklistFile != null) {
                // file selezionato: lo si carica e lo si usa anche per il salvataggio
                blacklist = BlacklistManager.loadBlacklistFromFile(usedBlacklistFile);
                fileSalvataggio = usedBlacklistFile;
            } else {
                // comportamento di default: usa la cartella base
                blacklist = BlacklistManager.loadBlacklist();
                fileSalvataggio = BlacklistManager.defaultBlacklistFile();
            }

            Set<String> whiteList = BlacklistManager.loadWhitelist();

            // Built before the threads start, so the console and the GUI receive the same
            // instance.
            DnsServer dnsServer = new DnsServer(blacklist, whiteList, fileSalvataggio);

            // console web di gestione
            ManagementServer mgmt = new ManagementServer();

            // 1) avvio DNS in thread separato
            new Thread(() -> {
                try {
                    dnsServer.start();
                } catch (Exception e) {
                    // An exception here ends only this thread; main and the console keep running.
                    e.printStackTrace();
                }
            }, "dns-server").start();

            // console web in thread separato
            new Thread(() -> {
                try {
                    mgmt.start(dnsServer);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "management-server").start();

            // 2) istanziazione GUI
            if (!GraphicsEnvironment.isHeadless()){
                // The window is created on the Swing event thread through invokeLater, as Swing
                // requires.
                SwingUtilities.invokeLater(() -> {
                    BlacklistGUI gui = new BlacklistGUI(dnsServer);
                    gui.setVisible(true);
                });
            } else {
                System.out.println("[Main] Ambiente headless rilevato: GUI Swing disattivata.");
                System.out.println("[Main] Usa la console web: http://localhost:8080/");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // In a headless environment a dialog cannot be shown, so the error goes to stderr
            // instead.
            if (!GraphicsEnvironment.isHeadless()){
                JOptionPane.showMessageDialog(null,
                        "Errore nell'avvio del DNS:\n" + e.getMessage(),
                        "Errore",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                System.err.println("[Main] Errore nell'avvio del DNS: " + e.getMessage());
            }
        }
    }

    /** Scrive PID e lo rimuove all'uscita, se il file è ancora il proprio. */
    private static void scriviPid() {
        Path pidFile = BlacklistManager.BASE_DIR.resolve("dnsserver.pid");
        String pid = String.valueOf(ProcessHandle.current().pid());
        try {
            // Any existing PID file is overwritten; the hook compares contents at exit, so it only
            // removes a file that still holds this PID.
            Files.writeString(pidFile, pid);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    // non cancellare il pid scritto da un'altra istanza
                    if (pid.equals(Files.readString(pidFile).trim())) Files.delete(pidFile);
                } catch (Exception ignorato) {}
            }));
        } catch (Exception e) {
            // Failure is printed and not fatal; startup goes on without a PID file.
            System.out.println("[Main] Impossibile scrivere " + pidFile + ": " + e.getMessage());
        }
    }
}
