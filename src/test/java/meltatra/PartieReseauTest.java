/*
 * Plays a full game over loopback sockets: ServeurJeu.partie runs against two ClientJeu processes,
 * each driven by JoueurPuyaubreauRussac, with System.out captured. The test then checks that the
 * announced winner matches the only licorne left on the server's board and that each side prints
 * its own ending message. The second test acts as the server by hand and sends a colour and then
 * FIN!. It expects the client thread to end and its socket to close.
 */
package meltatra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class PartieReseauTest {

    @Test
    void deuxClientsJouentUnePartieJusquAuVainqueur() throws Exception {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        PrintStream avant = System.out;
        System.setOut(new PrintStream(sortie, true, StandardCharsets.UTF_8));
        ServeurJeu serveur = new ServeurJeu();
        // Three threads are needed because the server and both clients block on socket reads at
        // the same time.
        ExecutorService fils = Executors.newFixedThreadPool(3);
        String vainqueur;
        // Port 0 takes a free port, and a backlog of 2 leaves room for both clients to connect.
        try (ServerSocket ecoute = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Future<String> partie = fils.submit(() -> serveur.partie(ecoute));
            String[] args = {"meltatra.JoueurPuyaubreauRussac", "localhost", "" + ecoute.getLocalPort()};
            Future<?> c1 = fils.submit(() -> ClientJeu.main(args));
            Future<?> c2 = fils.submit(() -> ClientJeu.main(args));
            // Timeouts make a stuck game fail instead of hanging, and shutdownNow in finally
            // interrupts any thread still running.
            vainqueur = partie.get(120, TimeUnit.SECONDS);
            c1.get(10, TimeUnit.SECONDS);
            c2.get(10, TimeUnit.SECONDS);
        } finally {
            System.setOut(avant);
            fils.shutdownNow();
        }
        String texte = sortie.toString(StandardCharsets.UTF_8);
        assertTrue(texte.contains("FIN! " + vainqueur), texte);

        // Scans the server's final board: exactly one licorne must remain, and it must belong to
        // the announced winner.
        boolean noirDebout = false, blancDebout = false;
        for (int[] ligne : serveur.board.board) {
            for (int piece : ligne) {
                noirDebout |= piece == MeltatraBoard.BLACK_LICORNE;
                blancDebout |= piece == MeltatraBoard.WHITE_LICORNE;
            }
        }
        assertTrue(serveur.board.gameOver(), texte);
        assertEquals(noirDebout ? "Noir" : "Blanc", vainqueur);
        assertNotEquals(noirDebout, blancDebout);
        // Splitting with limit -1 keeps empty trailing parts, so the part count minus one is the
        // number of occurrences; for example "x J'ai gagné! y" gives 2 parts, that is one
        // occurrence.
        assertEquals(1, texte.split("J'ai gagné!", -1).length - 1, texte);
        assertTrue(texte.contains("Victoire !") && texte.contains("Défaite."), texte);
    }

    @Test
    void leClientFermeSaSocketEnFinDePartie() throws Exception {
        try (ServerSocket ecoute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String[] args = {"meltatra.JoueurPuyaubreauRussac", "localhost", "" + ecoute.getLocalPort()};
            Thread client = new Thread(() -> ClientJeu.main(args));
            client.start();
            try (Socket s = ecoute.accept()) {
                s.setSoTimeout(5000);
                BufferedReader entree = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter sortie = new PrintWriter(s.getOutputStream(), true);
                // The client sends a first line on connecting, and it must arrive before the
                // colour is sent.
                assertNotNull(entree.readLine());
                sortie.println("Blanc");
                sortie.println("FIN! Noir");
                client.join(5000);
                assertFalse(client.isAlive());
                // readLine returns null only at end of stream, which shows that the client closed
                // its socket.
                assertNull(entree.readLine());
            }
        }
    }
}
