// Stand-in du serveur de jeu Meltatra : ce n'est pas le vrai serveur, que ce projet n'a pas.
// Il arbitre une seule partie entre deux ClientJeu, sur l'adresse de bouclage, avec MeltatraBoard.
package meltatra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServeurJeu {

    /** Au-delà de ce nombre de coups, la partie s'arrête sans vainqueur. */
    static final int MAX_COUPS = 400;

    final MeltatraBoard board = new MeltatraBoard();

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("ServeurJeu Usage: PortEcoute");
            System.exit(1);
        }
        try (ServerSocket ecoute = new ServerSocket(Integer.parseInt(args[0]), 2,
                InetAddress.getLoopbackAddress())) {
            System.out.println("Serveur en attente sur " + ecoute.getLocalSocketAddress());
            new ServeurJeu().partie(ecoute);
        }
    }

    /** Joue une partie entre les deux premiers clients et retourne le mot envoyé après FIN!. */
    String partie(ServerSocket ecoute) throws IOException {
        String[] couleurs = {"Noir", "Blanc"};
        Socket[] sockets = new Socket[2];
        BufferedReader[] entrees = new BufferedReader[2];
        PrintWriter[] sorties = new PrintWriter[2];
        try {
            for (int i = 0; i < 2; i++) {
                sockets[i] = ecoute.accept();
                entrees[i] = new BufferedReader(new InputStreamReader(sockets[i].getInputStream()));
                sorties[i] = new PrintWriter(sockets[i].getOutputStream(), true);
                System.out.println(couleurs[i] + " : " + entrees[i].readLine());
                sorties[i].println(couleurs[i]);
            }

            String vainqueur = "Personne";
            int coups = 0;
            while (!board.gameOver()) {
                if (coups++ >= MAX_COUPS) {
                    System.out.println("Limite de " + MAX_COUPS + " coups atteinte");
                    break;
                }
                String joueur = board.currentPlayer;
                int i = "noir".equals(joueur) ? 0 : 1;
                for (PrintWriter sortie : sorties) sortie.println("JOUEUR " + couleurs[i]);
                String coup = entrees[i].readLine();
                if (coup != null) coup = coup.trim();
                System.out.println(couleurs[i] + " joue " + coup);
                if (coup == null || !board.isValidMove(coup, joueur)) {
                    System.out.println("Coup refusé ou connexion fermée : " + couleurs[i] + " perd");
                    vainqueur = couleurs[1 - i];
                    break;
                }
                board.play(coup, joueur);
                sorties[1 - i].println("MOUVEMENT " + coup);
            }
            if (board.gameOver()) vainqueur = licorneRestante();

            board.printBoard();
            System.out.println("FIN! " + vainqueur);
            for (PrintWriter sortie : sorties) sortie.println("FIN! " + vainqueur);
            return vainqueur;
        } finally {
            for (Socket s : sockets) if (s != null) s.close();
        }
    }

    private String licorneRestante() {
        for (int[] ligne : board.board)
            for (int piece : ligne)
                if (piece == MeltatraBoard.BLACK_LICORNE) return "Noir";
        return "Blanc";
    }
}
