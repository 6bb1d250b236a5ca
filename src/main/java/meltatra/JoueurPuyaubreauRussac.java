/*
 * Plays one side of Meltatra by keeping its own MeltatraBoard in step with the game, applying both
 * its own chosen moves and the opponent's reported moves so each search starts from the current
 * position. Each colour's first turn is a fixed six-piece placement string. Later turns go to
 * Moteur.bestMove with a time slice taken from a total budget. initJoueur must run before any move
 * method, since it creates the board.
 */
package meltatra;

/** Joueur Meltatra : placement défensif + Iterative Deepening Alpha-Beta. */
public class JoueurPuyaubreauRussac implements IJoueur {

    private int couleur = NOIR;
    private MeltatraBoard board;
    private final Moteur moteur = new Moteur();

    private static final long BUDGET_MS =
            Long.getLong("meltatra.budgetMs", 280_000L);
    private static final long MAX_SLICE_MS =
            Long.getLong("meltatra.maxSliceMs", 6_000L);
    private static final long MIN_SLICE_MS = 120;
    private static final int TIME_DIVISOR = 12;
    private static final boolean DEBUG =
            Boolean.getBoolean("meltatra.debug");

    /**
     * Wall time spent inside the search so far; only chooseMove adds to it, so placement turns
     * cost nothing against BUDGET_MS.
     */
    private long usedMs = 0;

    @Override
    public void initJoueur(int mycolour) {
        couleur = mycolour;
        board = new MeltatraBoard();
    }

    @Override
    public int getNumJoueur() {
        return couleur;
    }

    @Override
    public String binoName() {
        return "Equipe_Alpha";
    }

    private String myStr() {
        return couleur == NOIR ? "noir" : "blanc";
    }

    private String oppStr() {
        return couleur == NOIR ? "blanc" : "noir";
    }

    @Override
    public String choixMouvement() {
        if (board.gameOver()) return "xxxxx";
        if (couleur == NOIR && !board.blackPlaced) {
            String pl = placement(new int[]{0,1});
            board.play(pl, "noir");
            return pl;
        }
        // White places after Black, so it reads the rows Black's placement used and takes the
        // opposite side of the board.
        if (couleur == BLANC && !board.whitePlaced) {
            String pl = placement(complementaryRows(board.blackRows));
            board.play(pl, "blanc");
            return pl;
        }
        String move = chooseMove();
        board.play(move, myStr());
        return move;
    }

    @Override
    public void mouvementEnnemi(String mouvement) {
        if (mouvement == null) return;
        String m = mouvement.trim();
        // An empty or xxxxx move is a pass and leaves the board unchanged; a move the board
        // rejects is logged and dropped, so the game loop keeps going.
        if (m.isEmpty() || m.equals("xxxxx")) return;
        try {
            board.play(m, oppStr());
        } catch (RuntimeException e) {
            System.err.println("[" + binoName() + "] coup ennemi rejeté : " + m);
        }
    }

    @Override
    public void declareLeVainqueur(int colour) {
        if (colour == couleur)
            System.out.println("[" + binoName() + "] Victoire !");
        else if (colour == -couleur)
            System.out.println("[" + binoName() + "] Défaite.");
    }

    private String chooseMove() {
        long remaining = BUDGET_MS - usedMs;
        // The slice is remaining/12 clamped to [120, 6000] ms: at the start 280000/12 is 23333,
        // capped to 6000; with 30000 ms left it is 2500.
        long slice = Math.max(MIN_SLICE_MS,
                Math.min(remaining / TIME_DIVISOR, MAX_SLICE_MS));
        // Near the end the slice becomes what is left minus a 300 ms margin, at least 40 ms: 1200
        // ms left gives 900.
        if (remaining < 1500) slice = Math.max(40, remaining - 300);
        long t0 = System.currentTimeMillis();
        int move = moteur.bestMove(board, couleur == NOIR, slice);
        usedMs += System.currentTimeMillis() - t0;
        if (DEBUG) {
            System.err.printf("[%s] %s prof=%d score=%d noeuds=%d cumul=%ds%n", binoName(),
                    board.moveToString(move), moteur.reachedDepth,
                    moteur.lastScore, moteur.nodes, usedMs / 1000);
        }
        return board.moveToString(move);
    }

    private int[] complementaryRows(int[] rangees) {
        return rangees[0] == 0 ? new int[]{4,5} : new int[]{0,1};
    }

    private String placement(int[] rangees) {
        boolean rang01 = Math.min(rangees[0], rangees[1]) == 0;
        return rang01 ? "A1/A2/B1/E1/F1/C2" : "A6/A5/B6/C5/F5/E6";
    }

}
