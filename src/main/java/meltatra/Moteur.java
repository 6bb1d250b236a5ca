/*
 * Chooses a move by iterative-deepening negamax with alpha-beta pruning on a private copy of the
 * board, so the caller's position is untouched. bestMove searches depths 1 to MAX_DEPTH and keeps
 * a depth's result only if it finished before the deadline, moving that best move to the front for
 * the next pass. A capture of the opponent's licorne ends a line at once with a win score; other
 * leaves get a paladin-distance heuristic. nodes, reachedDepth and lastScore stay readable after
 * each call.
 */
package meltatra;

final class Moteur {

    // Poids évaluation
    int wAtkSum = 2;
    int wDefSum = 2;
    int wAtkMin = 8;
    int wDefMin = 8;

    /**
     * Win scores are WIN - ply, so a capture found sooner scores higher; INF lies above every
     * reachable score, so it can seed alpha, beta and best.
     */
    static final int WIN = 1_000_000;

    static final int INF = 2_000_000;
    static final int MAX_DEPTH = 40;
    private static final int MAX_PLY = MAX_DEPTH + 8;

    private long deadline;
    private boolean timedOut;
    long nodes;
    int reachedDepth;
    int lastScore;

    /**
     * One move list per ply, reused across calls; each recursion level writes its own row, so a
     * child never overwrites the list its parent is still looping over.
     */
    private final int[][] buf = new int[MAX_PLY][256];

    /** Retourne un coup avec  iterative deepening dans un budget de temps - encodé en int (-1 si aucun coup) */
    int bestMove(MeltatraBoard root, boolean black, long budgetMs) {
        MeltatraBoard board = root.copy();
        deadline = System.currentTimeMillis() + Math.max(1, budgetMs);
        nodes = 0;
        timedOut = false;
        reachedDepth = 0;
        lastScore = 0;

        int[] moves = new int[256];
        int n = board.genMovesIntInto(black, moves);
        // A lone MOVE_PASS means no move. It is returned as is.
        if (n == 0 || moves[0] == MeltatraBoard.MOVE_PASS) return MeltatraBoard.MOVE_PASS;
        orderCapturesFirst(board, moves, n, black);

        int bestFound = moves[0];
        for (int depth = 1; depth <= MAX_DEPTH; depth++) {
            int alpha = -INF;
            int beta = INF;
            int roundBest = -INF;
            int roundMove = moves[0];
            boolean completed = true;

            for (int i = 0; i < n; i++) {
                MeltatraBoard.Undo u = board.makeInt(moves[i]);
                // Beta stays INF at the root, so no root move is cut off; only alpha rises, which
                // still leaves the best move with the highest score.
                int score = isCapture(u, black)
                        ? WIN - 1
                        : -negamax(board, depth - 1, -beta, -alpha, !black, 1);
                board.unmakeInt(u);
                // A timed-out depth is discarded whole because its aborted subtrees returned 0;
                // bestFound keeps the move from the last completed depth.
                if (timedOut) {
                    completed = false;
                    break;
                }
                if (score > roundBest) {
                    roundBest = score;
                    roundMove = moves[i];
                }
                if (score > alpha) alpha = score;
            }
            if (!completed) break;

            bestFound = roundMove;
            reachedDepth = depth;
            lastScore = roundBest;
            moveToFront(moves, n, bestFound);
            // A score this close to WIN means a forced licorne capture was found, so deeper passes
            // are skipped.
            if (roundBest >= WIN - 64) break;
        }
        return bestFound;
    }

    // Negamax avec élagage alpha-beta
    private int negamax(MeltatraBoard board, int depth, int alpha, int beta, boolean black, int ply) {
        // The clock is read only once every 2048 nodes to keep the check cheap; on timeout 0 is
        // returned and timedOut makes every caller drop its result.
        if ((++nodes & 0x7FF) == 0 && System.currentTimeMillis() >= deadline) {
            timedOut = true;
            return 0;
        }
        if (depth <= 0) return eval(board, black);

        int[] moves = buf[ply];
        int n = board.genMovesIntInto(black, moves);
        if (n == 0) return eval(board, black); // blocage
        orderCapturesFirst(board, moves, n, black);

        int best = -INF;
        for (int i = 0; i < n; i++) {
            MeltatraBoard.Undo u = board.makeInt(moves[i]);
            int score = isCapture(u, black)
                    ? WIN - ply
                    : -negamax(board, depth - 1, -beta, -alpha, !black, ply + 1);
            board.unmakeInt(u);
            if (timedOut) return 0;
            if (score > best) best = score;
            if (best > alpha) alpha = best;
            if (alpha >= beta) break;
        }
        return best;
    }

    // Règle meltatra = victoire si capture du Maître (la licorne adverse)
    private boolean isCapture(MeltatraBoard.Undo u, boolean black) {
        // The side that just moved is black; its move wins when the captured piece is the opposite
        // licorne.
        return u.captured() == (black ? MeltatraBoard.WHITE_LICORNE : MeltatraBoard.BLACK_LICORNE);
    }

    // Priorité des captures du Maître dans l'ordre des mouvements
    private void orderCapturesFirst(MeltatraBoard board, int[] moves, int n, boolean black) {
        int maitreAdverse = black ? MeltatraBoard.WHITE_LICORNE : MeltatraBoard.BLACK_LICORNE;
        for (int i = 0; i < n; i++) {
            // The destination square is move % 36, at row to/6 and column to%6. For example, 50
            // gives 14, which is row 2, column 2. A MOVE_PASS is tested before any indexing.
            int to = moves[i] % 36;
            if (moves[i] != MeltatraBoard.MOVE_PASS
                    && board.board[to / 6][to % 6] == maitreAdverse) {
                int tmp = moves[0];
                moves[0] = moves[i];
                moves[i] = tmp;
                return;
            }
        }
    }

    private void moveToFront(int[] moves, int n, int mv) {
        for (int i = 0; i < n; i++) {
            if (moves[i] == mv) {
                int tmp = moves[0];
                moves[0] = moves[i];
                moves[i] = tmp;
                return;
            }
        }
    }

    // Evaluation RAPIDE
    private int eval(MeltatraBoard board, boolean black) {
        int maxScore = evalBlackAdvantage(board);
        // Negamax needs scores from the side to move's view, so Black's advantage is negated for
        // White.
        return black ? maxScore : -maxScore;
    }

    private int evalBlackAdvantage(MeltatraBoard board) {
        int[][] b = board.board;
        int nmR = -1, nmC = -1, bmR = -1, bmC = -1;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                int p = b[r][c];
                if (p == MeltatraBoard.BLACK_LICORNE) {
                    nmR = r;
                    nmC = c;
                } else if (p == MeltatraBoard.WHITE_LICORNE) {
                    bmR = r;
                    bmC = c;
                }
            }
        }
        if (bmR < 0) return WIN;
        if (nmR < 0) return -WIN;

        int wa = 0, wd = 0;
        // ba and bd start at 99, so a side with no paladins gets a large term: 8 × (10 − 99) is
        // −712.
        int ba = 99, bd = 99;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                int p = b[r][c];
                if (p == MeltatraBoard.BLACK_PALADIN) { // Attaquant noir
                    int d = Math.abs(r - bmR) + Math.abs(c - bmC);
                    wa += (10 - d);
                    if (d < ba) ba = d;
                } else if (p == MeltatraBoard.WHITE_PALADIN) { // Pion blanc menaçant le maître noir
                    int d = Math.abs(r - nmR) + Math.abs(c - nmC);
                    wd += (10 - d);
                    if (d < bd) bd = d;
                }
            }
        }
        // One black paladin 3 steps from the white licorne and no white paladins gives 2·7 − 0 +
        // 8·7 − 8·(10 − 99) = 14 + 56 + 712 = 782.
        return wAtkSum * wa
                - wDefSum * wd
                + wAtkMin * (10 - ba)
                - wDefMin * (10 - bd);
    }

}
