package meltatra;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Programme principal client pour jouer à Meltatra avec l'IA qui se connecte au Serveur.
 **/
public class ClientJeu {
    /**
     * These codes must match IJoueur.BLANC and IJoueur.NOIR, because num_joueur is passed to
     * initJoueur and compared with the winner.
     */
    static final int BLANC = -1, VIDE = 0, NOIR = 1;

    public static void main(String[] args) {

        // Nom de la classe implementant l'IA, nom de la machine sur laquelle s'execute le serveur et port

        if (args.length < 3) {
            System.err.println("ClientJeu Usage: NomClasseJoueur MachineServeur PortEcoute");
            System.exit(1);
        }
        String nomClasse = args[0];
        String machine = args[1];
        int port = Integer.parseInt(args[2]);

        System.out.println("Le client se connectera sur " + machine + ":" + port);

        IJoueur joueur = null;
        int num_joueur = 0;
        boolean fini = false;
        int vainqueur;

        // Connexion de la socket

        Socket partie = null;
        try {
            partie = new Socket(machine, port);
            PrintWriter sortie = new PrintWriter(partie.getOutputStream(), true); // Pour ecrire dans la socket
            BufferedReader entree = new BufferedReader(new InputStreamReader(partie.getInputStream())); // Lire dans la socket

            // Instantiation de l'IA

            System.out.print("Chargement de la classe joueur " + nomClasse + "... ");
            // The named class must implement IJoueur and have a public no-argument constructor.
            // Otherwise the exception goes to the catch at the end, and the client stops before
            // sending its name.
            joueur = (IJoueur) (Class.forName(nomClasse).newInstance());
            System.out.println("Ok");

            // Envoi du nom du binôme

            sortie.println(joueur.binoName());
            System.out.println("Mon nom de quadrinome envoyé est " + joueur.binoName());

            // Recevoir le nom de la place

            String msg = entree.readLine();
            System.out.println(msg);
            // Tokens are split on space, newline and NUL. If the server closes the connection,
            // readLine gives null and the tokenizer throws, which ends the session.
            StringTokenizer st = new StringTokenizer(msg, " \n\0");
            String place = st.nextToken();

            // Noir commence

            if (place.equals("Blanc")) {
                num_joueur = BLANC;
                System.out.println("Je suis Blanc, j'attends le mouvement de Noir.");
            } else {
                num_joueur = NOIR;
                System.out.println("Je suis Noir, c'est à moi de jouer.");
            }
            joueur.initJoueur(num_joueur);

            // Boucle de reception des messages du serveur.
            // Dans cette boucle il faut : attendre les mouvements de l'autre, identifier ce qui est envoyé par le serveur :
            // tour de jeu, mouvement ennemi, déclaration de vainqueur, etc.
            do {
                msg = entree.readLine();

                // A null line on a closed connection throws here, so the loop ends through the
                // catch rather than through fini.
                StringTokenizer tokenizer = new StringTokenizer(msg, " \n\0");
                String commande = tokenizer.nextToken();
                if (commande.equals("FIN!")) {
                    fini = true;
                    String color = tokenizer.nextToken();
                    if (color.equals("Blanc")) {
                        vainqueur = BLANC;
                    } else if (color.equals("Noir")) {
                        vainqueur = NOIR;
                    } else {
                        // A winner token that is neither Blanc nor Noir gives VIDE, which matches
                        // neither player.
                        vainqueur = VIDE;
                    }
                    if (vainqueur == num_joueur) {
                        System.out.println("J'ai gagné!");
                    }
                    joueur.declareLeVainqueur(vainqueur);

                } else if (commande.equals("JOUEUR")) {

                    // Tour d'un joueur : on joue seulement si c'est le nôtre

                    String couleur = tokenizer.nextToken();
                    int num;
                    // Any colour other than "Blanc" counts as Noir.
                    if (couleur.equals("Blanc")) {
                        num = BLANC;
                    } else {
                        num = NOIR;
                    }
                    if (num == num_joueur) {
                        sortie.println(joueur.choixMouvement());
                    }
                } else if (commande.equals("MOUVEMENT")) {
                    // A MOUVEMENT line without a move token throws NoSuchElementException and ends
                    // the session.
                    joueur.mouvementEnnemi(tokenizer.nextToken());
                }
            } while (!fini);
        } catch (Exception e) {
            // Every failure, whether loading, I/O or protocol, is only printed, and main then
            // returns.
            System.out.println(e);
        } finally {
            // Fermer la socket ferme aussi ses flux, sur tous les chemins.
            if (partie != null) {
                try {
                    partie.close();
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }
    }
}
