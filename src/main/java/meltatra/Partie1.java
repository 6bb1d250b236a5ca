package meltatra;

/** Interface à implémenter par la classe décrivant une partie d'Meltatra (Mise à disposition du "board" de la partie)
 */
public interface Partie1 {

    /** Initialise l'état du board à partir d'un fichier texte. */
    public void setFromFile(String fileName);

    /** Sauvegarde l'état courant du board dans un fichier texte. */
    public void saveToFile(String fileName);

    /** Indique si le mouvement est legal ou pas */
    public boolean isValidMove ( String mouvement, String couleur );

    /** Retourne la liste de tous les coups possibles et legaux - couleur : blanc, noir */
    public String[] possiblesMoves ( String couleur );


    /** Joue le coup, couleur : blanc, noir */
    public void play ( String movement, String couleur );

    /** Indique si la partie est terminée ou pas */
    public boolean gameOver();

}
