package meltatra;

/**
 * Interface à implementer par la classe décrivant votre IA.
 */
public interface IJoueur {

    /**
     * Codes shared with ClientJeu. The opponent of a colour is its negation.
     */
    static final int BLANC = -1, NOIR = 1;

    public void initJoueur(int mycolour);

    public int getNumJoueur();

    public String choixMouvement();

    public void declareLeVainqueur(int colour);

    public void mouvementEnnemi(String mouvement);

    public String binoName();

}
