package meltatra;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MeltatraBoard implements Partie1 {

    // =========================================================================
    // Constantes
    // =========================================================================

    static final int EMPTY = 0;
    static final int WHITE_LICORNE = 1; // B
    static final int WHITE_PALADIN = 2; // b
    static final int BLACK_LICORNE = 3; // N
    static final int BLACK_PALADIN = 4; // n

    /**
     * Indexed [row][col], with row 0 as rank 1. Each value from 1 to 3 is both the step count for
     * a piece starting on that square and the value stored in lastTileType.
     */
    static final int[][] TILE_MAP = {
        {1, 2, 2, 3, 1, 2},
        {3, 1, 3, 1, 3, 2},
        {2, 3, 1, 2, 1, 3},
        {2, 1, 3, 2, 3, 1},
        {1, 3, 1, 3, 1, 2},
        {3, 2, 2, 1, 3, 2},
    };

    int[][]  board           = new int[6][6];
    /**
     * -1 means no tile constraint. It is used at the start, after a pass and after white's
     * placement.
     */
    int      lastTileType    = -1;
    /**
     * Black places first, so a fresh board starts with "noir" to move.
     */
    String   currentPlayer   = "noir";
    boolean  blackPlaced     = false;
    boolean  whitePlaced     = false;
    /**
     * Always either {0,1} or {4,5} once set. White's placement is checked against the opposite
     * pair.
     */
    int[]    blackRows       = null; // {row1, row2} sur lesquelles noir a placé ses pièces

    static final int MOVE_PASS = -1;

    // =========================================================================
    // Chargement / sauvegarde
    // =========================================================================

    @Override
    public void setFromFile(String fileName) {
        board         = new int[6][6];
        lastTileType  = -1;
        currentPlayer = "noir";
        blackPlaced   = false;
        whitePlaced   = false;
        blackRows     = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                char first = line.charAt(0);

                // Lignes de métadonnées : % clé: valeur
                if (first == '%') {
                    parseMeta(line);
                    continue;
                }

                // Lignes de plateau : le chiffre (1-6) peut être en 1re ou 2e position
                int rowNum = -1;
                int cellsStart = 0;

                if (first >= '1' && first <= '6') {
                    rowNum = first - '0';
                    cellsStart = 1;
                } else if (first == '0' && line.length() > 1) {
                    char second = line.charAt(1);
                    if (second >= '1' && second <= '6') {
                        rowNum = second - '0';
                        cellsStart = 2;
                    }
                }

                if (rowNum != -1) {
                    int r = rowNum - 1;
                    // skip separator
                    while (cellsStart < line.length() && line.charAt(cellsStart) == ' ') cellsStart++;
                    // Only six cells are read after the label. The trailing row number on saved
                    // lines is ignored, and any unknown character becomes EMPTY.
                    for (int c = 0; c < 6 && cellsStart + c < line.length(); c++) {
                        board[r][c] = charToPiece(line.charAt(cellsStart + c));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Erreur de lecture du fichier : " + fileName, e);
        }

        // Runs after the whole file has been read, so metadata lines have priority and the board
        // fills in only the flags that are still false.
        inferState();
    }

    private void parseMeta(String line) {
        if (line.startsWith("% lastTileType:")) {
            // "% lastTileType:" is 15 characters, so the value starts at offset 15. The other keys
            // use their own lengths: 16, 14 and 12.
            lastTileType = Integer.parseInt(line.substring(15).trim());
        } else if (line.startsWith("% currentPlayer:")) {
            currentPlayer = line.substring(16).trim();
        } else if (line.startsWith("% blackPlaced:")) {
            blackPlaced = Boolean.parseBoolean(line.substring(14).trim());
        } else if (line.startsWith("% whitePlaced:")) {
            whitePlaced = Boolean.parseBoolean(line.substring(14).trim());
        } else if (line.startsWith("% blackRows:")) {
            String[] parts = line.substring(12).trim().split(",");
            int r1 = Integer.parseInt(parts[0].trim());
            int r2 = Integer.parseInt(parts[1].trim());
            // saveToFile writes "-1,-1" when blackRows is null. A negative first value therefore
            // leaves blackRows null after reloading.
            if (r1 >= 0) blackRows = new int[]{r1, r2};
        }
    }

    /** Infère l'état de placement depuis le plateau si les métadonnées sont absentes. */
    private void inferState() {
        // When both flags already came from metadata, the board is not scanned.
        if (blackPlaced && whitePlaced) return; // déjà déterminé via métadonnées

        int blackCount = 0, whiteCount = 0;
        Set<Integer> blackRowSet = new TreeSet<>();
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (board[r][c] == BLACK_LICORNE || board[r][c] == BLACK_PALADIN) {
                    blackCount++;
                    blackRowSet.add(r);
                }
                if (board[r][c] == WHITE_LICORNE || board[r][c] == WHITE_PALADIN) {
                    whiteCount++;
                }
            }
        }

        if (!blackPlaced && blackCount == 6) {
            blackPlaced = true;
            // The TreeSet returns the smallest row index. blackCount == 6 guarantees the set is
            // not empty. A smallest row of 0 or 1 means black is on rows {0,1}.
            int minRow = blackRowSet.iterator().next();
            blackRows = minRow <= 1 ? new int[]{0, 1} : new int[]{4, 5};
        }
        if (!whitePlaced && whiteCount == 6) {
            whitePlaced = true;
        }
    }

    @Override
    public void saveToFile(String fileName) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(fileName))) {
            writer.println("% Meltatra - sauvegarde du plateau");
            writer.println("% lastTileType: " + lastTileType);
            writer.println("% currentPlayer: " + currentPlayer);
            writer.println("% blackPlaced: " + blackPlaced);
            writer.println("% whitePlaced: " + whitePlaced);
            if (blackRows != null) {
                writer.println("% blackRows: " + blackRows[0] + "," + blackRows[1]);
            } else {
                writer.println("% blackRows: -1,-1");
            }

            // Lignes 6 à 1 (indices 5 à 0), numéro de ligne à gauche et à droite
            for (int r = 5; r >= 0; r--) {
                int rowLabel = r + 1;
                StringBuilder sb = new StringBuilder();
                // Labels are zero-padded to two digits, for example row index 5 gives "06".
                // setFromFile reads this with its leading-'0' branch.
                sb.append(String.format("%02d", rowLabel)).append(' ');
                for (int c = 0; c < 6; c++) {
                    sb.append(pieceToChar(board[r][c]));
                }
                sb.append(' ').append(String.format("%02d", rowLabel));
                writer.println(sb.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException("Erreur d'écriture du fichier : " + fileName, e);
        }
    }

    // =========================================================================
    // gameOver
    // =========================================================================

    /**
     * Retourne true si une licorne a été capturée (son camp a perdu).
     * Retourne false si le placement initial n'est pas encore terminé.
     */
    @Override
    public boolean gameOver() {
        // Licornes are absent until both sides have placed. Without this check, an empty board
        // would count as finished.
        if (!blackPlaced || !whitePlaced) return false;
        boolean whiteExists = false, blackExists = false;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (board[r][c] == WHITE_LICORNE) whiteExists = true;
                if (board[r][c] == BLACK_LICORNE) blackExists = true;
            }
        }
        // The game is over as soon as either licorne is missing, which a capture produces.
        return !whiteExists || !blackExists;
    }

    // =========================================================================
    // isValidMove
    // =========================================================================

    @Override
    public boolean isValidMove(String move, String player) {
        if (move == null || move.isEmpty()) return false;
        if (!"noir".equals(player) && !"blanc".equals(player)) return false;

        if (move.contains("/")) {
            return isValidPlacement(move, player);
        } else if ("E".equals(move)) {
            return isValidPass(player);
        } else {
            return isValidRegularMove(move, player);
        }
    }

    private boolean isValidPlacement(String move, String player) {
        // refusé si ce joueur a déjà placé
        if ("noir".equals(player)  && blackPlaced) return false;
        if ("blanc".equals(player) && whitePlaced) return false;

        // joueur actuel, et le placement blanc suit le placement noir
        if (!player.equals(currentPlayer)) return false;
        // White may place only after black, because the allowed rows for white come from
        // blackRows.
        if ("blanc".equals(player) && !blackPlaced) return false;

        // 6 cases valides
        String[] parts = move.split("/");
        // Exactly six cells are required. The first cell becomes the licorne and the other five
        // become paladins, as done in playPlacement.
        if (parts.length != 6) return false;
        int[][] coords = new int[6][2];
        for (int i = 0; i < 6; i++) {
            int[] rc = cellFromString(parts[i]);
            if (rc == null) return false;
            coords[i] = rc;
        }

        // noir : sur un seul bord (toutes en lignes {0,1} ou toutes en {4,5})
        // blanc : sur le bord opposé à celui de noir
        if ("noir".equals(player)) {
            boolean onTopPair    = true;
            boolean onBottomPair = true;
            for (int[] rc : coords) {
                if (rc[0] != 0 && rc[0] != 1) onTopPair = false;
                if (rc[0] != 4 && rc[0] != 5) onBottomPair = false;
            }
            // Every cell must be in rows 0–1, or every cell must be in rows 4–5. A mix of both
            // pairs is rejected.
            if (!onTopPair && !onBottomPair) return false;
        } else {
            if (blackRows == null) return false;
            int[] white = complementaryRows(blackRows);
            for (int[] rc : coords) {
                if (rc[0] != white[0] && rc[0] != white[1]) return false;
            }
        }

        // 6 cases distinctes et vides
        Set<String> seen = new HashSet<>();
        for (int[] rc : coords) {
            String key = rc[0] + "," + rc[1];
            // Duplicate cells are rejected before the emptiness check, so a placement cannot put
            // two pieces on one square.
            if (!seen.add(key)) return false;
            if (board[rc[0]][rc[1]] != EMPTY) return false;
        }

        return true;
    }

    private boolean isValidPass(String player) {
        if (!player.equals(currentPlayer)) return false;
        if (!blackPlaced || !whitePlaced)  return false;
        if (gameOver()) return false;
        String[] moves = possiblesMoves(player);
        // A pass is legal only when no regular move exists. possiblesMoves reports that case as
        // the single entry "E".
        return moves.length == 1 && "E".equals(moves[0]);
    }

    private boolean isValidRegularMove(String move, String player) {
        if (!blackPlaced || !whitePlaced) return false;
        if (gameOver()) return false;
        if (!player.equals(currentPlayer)) return false;

        int dash = move.indexOf('-');
        // Rejects a dash at the start or end, so both halves are non-empty before they are parsed.
        if (dash < 1 || dash >= move.length() - 1) return false;
        int[] from = cellFromString(move.substring(0, dash));
        int[] to   = cellFromString(move.substring(dash + 1));
        if (from == null || to == null) return false;

        // pièce du joueur
        if (!belongsToPlayer(board[from[0]][from[1]], player)) return false;

        // liseré correct
        if (lastTileType != -1 && TILE_MAP[from[0]][from[1]] != lastTileType) return false;

        // destination dans les cases atteignables
        return getReachableSquares(from[0], from[1], player)
                .contains(to[0] + "," + to[1]);
    }

    // =========================================================================
    // possiblesMoves
    // =========================================================================

    @Override
    public String[] possiblesMoves(String player) {
        // Placement and game over both give an empty array. This is different from {"E"}, which
        // means the player must pass.
        if (!blackPlaced || !whitePlaced) return new String[0];
        if (gameOver()) return new String[0];

        List<String> result = new ArrayList<>();
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (!belongsToPlayer(board[r][c], player)) continue;
                if (lastTileType != -1 && TILE_MAP[r][c] != lastTileType) continue;

                for (String dest : getReachableSquares(r, c, player)) {
                    int dash = dest.indexOf(',');
                    int dr = Integer.parseInt(dest.substring(0, dash));
                    int dc = Integer.parseInt(dest.substring(dash + 1));
                    result.add(stringFromCell(r, c) + "-" + stringFromCell(dr, dc));
                }
            }
        }

        // No piece of the player can move, so the only legal action is the pass "E".
        if (result.isEmpty()) return new String[]{"E"};
        return result.toArray(new String[0]);
    }

    // =========================================================================
    // play
    // =========================================================================

    @Override
    public void play(String move, String player) {
        // Every branch below relies on this check having passed. The placement and move strings
        // are parsed again without further validation.
        if (!isValidMove(move, player))
            throw new IllegalArgumentException("Coup invalide : '" + move + "' pour " + player);

        if (move.contains("/")) {
            playPlacement(move, player);
        } else if ("E".equals(move)) {
            lastTileType  = -1;
            currentPlayer = opponent(currentPlayer);
        } else {
            playRegular(move, player);
        }
    }

    private void playPlacement(String move, String player) {
        String[] parts  = move.split("/");
        int[][]  coords = new int[6][2];
        for (int i = 0; i < 6; i++) {
            coords[i] = cellFromString(parts[i]);
        }

        int licorne = "noir".equals(player) ? BLACK_LICORNE : WHITE_LICORNE;
        int paladin = "noir".equals(player) ? BLACK_PALADIN : WHITE_PALADIN;

        board[coords[0][0]][coords[0][1]] = licorne;
        for (int i = 1; i < 6; i++) {
            board[coords[i][0]][coords[i][1]] = paladin;
        }

        if ("noir".equals(player)) {
            blackPlaced   = true;
            // Validation has already put all six cells on one pair of rows, so the licorne's row
            // is enough to tell which pair.
            blackRows     = coords[0][0] <= 1 ? new int[]{0, 1} : new int[]{4, 5};
            currentPlayer = "blanc";
        } else {
            whitePlaced   = true;
            lastTileType  = -1;
            // White takes the first regular move, with no tile constraint.
            currentPlayer = "blanc";
        }
    }

    private void playRegular(String move, String player) {
        int dash = move.indexOf('-');
        int[] from = cellFromString(move.substring(0, dash));
        int[] to   = cellFromString(move.substring(dash + 1));

        board[to[0]][to[1]]     = board[from[0]][from[1]];
        board[from[0]][from[1]] = EMPTY;
        // The tile under the arrival square becomes the constraint for the opponent's next move.
        lastTileType            = TILE_MAP[to[0]][to[1]];
        currentPlayer           = opponent(currentPlayer);
    }

    // =========================================================================
    // DFS — cases atteignables
    // =========================================================================

    /**
     * Calcule toutes les cases atteignables depuis (row, col) en exactement
     * tile pas. Les pas intermédiaires ne passent que par des cases vides ;
     * au dernier pas, la case doit être vide ou occupée par la licorne
     * adverse (capture).
     * Retourne un Set de chaînes du format "rang,col" (rangs 0-indexés).
     */
    Set<String> getReachableSquares(int startRow, int startCol, String player) {
        // A Set removes destinations reached by more than one path of the same length.
        Set<String> result = new HashSet<>();
        boolean[][] vis = new boolean[6][6];
        // Marking the start cell stops a path from passing back through the square the piece
        // leaves.
        vis[startRow][startCol] = true;
        // The tile value of the start square is the exact number of orthogonal steps the move must
        // take.
        dfs(startRow, startCol, TILE_MAP[startRow][startCol], player, vis, result);
        return result;
    }

    private void dfs(int row, int col, int remaining, String player,
                     boolean[][] vis, Set<String> result) {
        if (remaining == 0) {
            result.add(row + "," + col);
            return;
        }

        final int[] dl = {-1, 1, 0, 0};
        final int[] dc = {0, 0, -1, 1};

        for (int d = 0; d < 4; d++) {
            int nr = row + dl[d], nc = col + dc[d];
            if (nr < 0 || nr >= 6 || nc < 0 || nc >= 6 || vis[nr][nc]) continue;

            int piece    = board[nr][nc];
            boolean canEnter;
            // Only the final step may land on an occupied square, and only on the enemy licorne.
            // Paladins of either side and friendly pieces block both passing through and landing.
            if (remaining > 1) {
                // pas intermédiaire : case vide uniquement
                canEnter = (piece == EMPTY);
            } else {
                // dernier pas : vide OU licorne ennemie (capture possible)
                canEnter = (piece == EMPTY
                        || ("blanc".equals(player) && piece == BLACK_LICORNE)
                        || ("noir".equals(player) && piece == WHITE_LICORNE));
            }
            if (!canEnter) continue;

            // Marking and then un-marking after the call lets other paths use this cell. Only the
            // current path is blocked from revisiting it.
            vis[nr][nc] = true;
            dfs(nr, nc, remaining - 1, player, vis, result);
            vis[nr][nc] = false;
        }
    }

    // =========================================================================
    // Move generation, make/unmake, compact move encoding
    // =========================================================================

    /**
     * Undo record: stores the captured piece and the prior game state so that
     * {@link #unmakeInt(Undo)} can perfectly restore the board.
     */
    record Undo(int move, int captured, int savedLastTile, String savedPlayer) {}

    /** Deep copy of the current board state. */
    MeltatraBoard copy() {
        // The constructor allocates a new board, and each row is cloned again so moves on the copy
        // never change this board.
        MeltatraBoard c = new MeltatraBoard();
        for (int r = 0; r < 6; r++) c.board[r] = board[r].clone();
        c.lastTileType   = lastTileType;
        c.currentPlayer  = currentPlayer;
        c.blackPlaced    = blackPlaced;
        c.whitePlaced    = whitePlaced;
        c.blackRows      = blackRows == null ? null : blackRows.clone();
        return c;
    }

    /** True if piece belongs to the requested side. */
    private boolean isSide(int piece, boolean isBlack) {
        return isBlack
                ? (piece == BLACK_LICORNE || piece == BLACK_PALADIN)
                : (piece == WHITE_LICORNE || piece == WHITE_PALADIN);
    }

    /**
     * Generates all legal moves for {@code isBlack} as compact integers
     * rather than allocating a {@code String[]}.
     *
     * <p>Encoding of a regular move: {@code fromIdx * 36 + toIdx} where
     * {@code idx = row * 6 + col}.
     *
     * <p>Encoding of a pass move: {@link #MOVE_PASS} ({@code -1}).
     *
     * <p>Use {@link #makeInt(int)} / {@link #unmakeInt(Undo)} to apply and
     * undo moves, and {@link #moveToString(int)} to convert back to the
     * string format used by {@link #play}.
     */
    int[] genMovesInt(boolean isBlack) {
        // Moves are written into a scratch buffer and then trimmed to the exact count.
        int[] rawBuf = new int[256];
        int n = genMovesIntInto(isBlack, rawBuf);
        if (n == 0) return new int[0];
        int[] result = new int[n];
        System.arraycopy(rawBuf, 0, result, 0, n);
        return result;
    }

    /**
     * Fills {@code moves} with legal compact-integer moves for {@code isBlack}
     * and returns the count. Avoids the allocation of genMovesInt.
     *
     * <p>Reachable squares for each piece are computed by a bitmask DFS
     * following the same rules as the recursive {@code dfs}, but using a
     * {@code long} mask instead of String-based sets.
     */
    int genMovesIntInto(boolean isBlack, int[] moves) {
        if (!blackPlaced || !whitePlaced) return 0;
        if (gameOver()) return 0;

        int n = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (!isSide(board[r][c], isBlack)) continue;
                if (lastTileType != -1 && TILE_MAP[r][c] != lastTileType) continue;

                int fromIdx = r * 6 + c;
                // dfsMask returns a bitmask of all destinations; no String allocations
                long dest = dfsMask(r, c, TILE_MAP[r][c], isBlack, 1L << fromIdx, 0L);
                while (dest != 0L) {
                    int bit = Long.numberOfTrailingZeros(dest);
                    // Clears the lowest set bit so the loop visits each destination once and then
                    // stops.
                    dest &= dest - 1L;
                    // Each destination bit becomes one encoded move. For example, B1 to B3 is 1 *
                    // 36 + 13 = 49.
                    moves[n++] = fromIdx * 36 + bit;
                }
            }
        }
        // With no regular move the only result is a single pass, so the caller's array must hold
        // at least one slot. A count of 0 is returned only during placement or after game over.
        if (n == 0) { moves[0] = MOVE_PASS; return 1; } // pass move
        return n;
    }

    /**
     * Recursive bitmask DFS with the same rules as dfs: {@code remaining}
     * steps remain from (row, col); cells set in {@code visited} are skipped.
     * Intermediate steps enter only empty cells; the last step may also
     * capture the enemy licorne.
     * Returns {@code acc} with bit {@code row*6+col} set for each reachable
     * destination.
     */
    private long dfsMask(int row, int col, int remaining, boolean isBlack,
                         long visited, long acc) {
        // Bit row*6+col marks this cell as a destination. OR-ing into acc merges duplicates when
        // several paths end on the same cell.
        if (remaining == 0) return acc | (1L << (row * 6 + col));
        final int[] dr = {-1, 1, 0, 0};
        final int[] dc = {0, 0, -1, 1};
        for (int d = 0; d < 4; d++) {
            int nr = row + dr[d], nc = col + dc[d];
            if (nr < 0 || nr >= 6 || nc < 0 || nc >= 6) continue;
            int ni = nr * 6 + nc;
            if ((visited & (1L << ni)) != 0L) continue;
            int piece = board[nr][nc];
            boolean canEnter;
            if (remaining > 1) {
                // intermediate step: can only enter empty cells
                canEnter = (piece == EMPTY);
            } else {
                // last step: can enter empty cells or capture the enemy licorne
                canEnter = (piece == EMPTY)
                        || (!isBlack && piece == BLACK_LICORNE)
                        || (isBlack  && piece == WHITE_LICORNE);
            }
            // The visited mask is passed by value, so sibling branches do not see this step. That
            // has the same effect as the explicit un-marking in dfs.
            if (canEnter) acc = dfsMask(nr, nc, remaining - 1, isBlack, visited | (1L << ni), acc);
        }
        return acc;
    }

    /**
     * Applies the compact move {@code move} (from {@link #genMovesInt}) in
     * place and returns an {@link Undo} token.
     *
     * <p>Caller contract: {@code move} must be a legal move for
     * {@code currentPlayer} (obtained from {@link #genMovesInt}).
     * No legality check is performed here.
     */
    Undo makeInt(int move) {
        int savedLastTile = lastTileType;
        String savedPlayer = currentPlayer;

        // A pass clears the tile constraint, so the opponent may move any piece. The returned Undo
        // still holds the previous constraint.
        if (move == MOVE_PASS) {
            lastTileType  = -1;
            currentPlayer = opponent(currentPlayer);
            return new Undo(move, EMPTY, savedLastTile, savedPlayer);
        }

        // Decodes the compact form fromIdx * 36 + toIdx, with idx = row * 6 + col. For example, 49
        // gives fromIdx 1 (row 0, col 1, B1) and toIdx 13 (row 2, col 1, B3). Encodings run from 0
        // to 1295, so they never collide with MOVE_PASS (-1).
        int fromIdx = move / 36;
        int toIdx   = move % 36;
        int fr = fromIdx / 6, fc = fromIdx % 6;
        int tr = toIdx   / 6, tc = toIdx   % 6;

        // Stores whatever was on the destination, either EMPTY or the enemy licorne, so unmakeInt
        // can put it back.
        int captured    = board[tr][tc];
        board[tr][tc]   = board[fr][fc];
        board[fr][fc]   = EMPTY;
        lastTileType    = TILE_MAP[tr][tc];
        currentPlayer   = opponent(currentPlayer);

        return new Undo(move, captured, savedLastTile, savedPlayer);
    }

    /**
     * Restores the board to the state before the corresponding {@link #makeInt}
     * call. Must be called in LIFO order (reversed make/unmake sequence).
     */
    void unmakeInt(Undo u) {
        // A pass changed no squares, so only the saved state is restored.
        if (u.move() != MOVE_PASS) {
            int fromIdx = u.move() / 36;
            int toIdx   = u.move() % 36;
            int fr = fromIdx / 6, fc = fromIdx % 6;
            int tr = toIdx   / 6, tc = toIdx   % 6;
            // The moved piece is read back from the destination before the captured value
            // overwrites it. Swapping these two lines would lose the piece.
            board[fr][fc] = board[tr][tc];   // restore moved piece
            board[tr][tc] = u.captured();    // restore captured piece (or EMPTY)
        }
        // Only lastTileType and currentPlayer are restored. makeInt never changes blackPlaced,
        // whitePlaced or blackRows.
        lastTileType  = u.savedLastTile();
        currentPlayer = u.savedPlayer();
    }

    /**
     * Converts a compact move integer to the string format expected by
     * {@link #play}.
     */
    String moveToString(int move) {
        // Inverse of the compact encoding, producing the string form that play and isValidMove
        // accept.
        if (move == MOVE_PASS) return "E";
        int fromIdx = move / 36;
        int toIdx   = move % 36;
        return stringFromCell(fromIdx / 6, fromIdx % 6)
                + "-"
                + stringFromCell(toIdx   / 6, toIdx   % 6);
    }

    // =========================================================================
    // Utilitaires
    // =========================================================================

    private int charToPiece(char c) {
        return switch (c) {
            case 'B' -> WHITE_LICORNE;
            case 'b' -> WHITE_PALADIN;
            case 'N' -> BLACK_LICORNE;
            case 'n' -> BLACK_PALADIN;
            default  -> EMPTY;
        };
    }

    private char pieceToChar(int piece) {
        return switch (piece) {
            case WHITE_LICORNE -> 'B';
            case WHITE_PALADIN -> 'b';
            case BLACK_LICORNE -> 'N';
            case BLACK_PALADIN -> 'n';
            default            -> '-';
        };
    }

    /**
     * Convertit une chaîne "A1".."F6" en [row, col] 0-indexé.
     * Retourne null si le format est invalide.
     */
    int[] cellFromString(String cell) {
        // Only the first two characters after trimming are read. The column letter may be lower
        // case, and the result is ordered {row, col}.
        if (cell == null || cell.length() < 2) return null;
        cell = cell.trim();
        if (cell.length() < 2) return null;
        char colChar = Character.toUpperCase(cell.charAt(0));
        char rowChar = cell.charAt(1);
        if (colChar < 'A' || colChar > 'F') return null;
        if (rowChar < '1' || rowChar > '6') return null;
        return new int[]{rowChar - '1', colChar - 'A'};
    }

    String stringFromCell(int row, int col) {
        // col 0 gives 'A' and row 0 gives '1'. For example, (2, 1) gives "B3".
        return "" + (char)('A' + col) + (char)('1' + row);
    }

    private boolean belongsToPlayer(int piece, String player) {
        if ("blanc".equals(player)) return piece == WHITE_LICORNE || piece == WHITE_PALADIN;
        // Any other player string owns no pieces, so lookups with it never match.
        if ("noir".equals(player))  return piece == BLACK_LICORNE || piece == BLACK_PALADIN;
        return false;
    }

    private String opponent(String player) {
        // Anything other than "blanc" is treated as black, so the result is always "noir" or
        // "blanc".
        return "blanc".equals(player) ? "noir" : "blanc";
    }

    /** Retourne les deux rangées complémentaires (0-indexées) pour le placement blanc. */
    private int[] complementaryRows(int[] rows) {
        // Only the first entry is checked, which is enough because blackRows is only ever {0,1} or
        // {4,5}.
        if (rows[0] == 0) return new int[]{4, 5};
        else              return new int[]{0, 1};
    }

    /** Affiche le plateau dans la console. */
    public void printBoard() {
        // The board columns are shown on the left and each square's tile value on the right.
        System.out.println("    A B C D E F    liseré");
        for (int r = 5; r >= 0; r--) {
            System.out.print((r + 1) + " [ ");
            for (int c = 0; c < 6; c++) {
                System.out.print(pieceToChar(board[r][c]) + " ");
            }
            System.out.print("] " + (r + 1) + "  |");
            for (int c = 0; c < 6; c++) {
                System.out.print(" " + TILE_MAP[r][c]);
            }
            System.out.println();
        }
        System.out.println("lastTileType=" + lastTileType + "  currentPlayer=" + currentPlayer + "\n");
    }

    // =========================================================================
    // Main — demonstration
    // =========================================================================

    public static void main(String[] args) throws IOException {

        System.out.println("=========================================");
        System.out.println("         Demo MeltatraBoard              ");
        System.out.println("=========================================\n");

        // -----------------------------------------------------------------
        // 1. Phase de placement
        // -----------------------------------------------------------------
        System.out.println("=== 1. PHASE DE PLACEMENT ===");
        MeltatraBoard b = new MeltatraBoard();

        System.out.println("Blanc tente de placer avant noir    : "
                + b.isValidMove("D2/A1/B1/C1/E1/F2", "blanc") + "  (attendu: false)");
        System.out.println("Noir placement au milieu du plateau : "
                + b.isValidMove("A3/B3/C3/D3/E3/F3", "noir")  + "  (attendu: false)");
        System.out.println("Noir placement sur deux bords diff. : "
                + b.isValidMove("A1/B1/C1/D5/E5/F5", "noir")  + "  (attendu: false)");

        // Noir place sur les lignes 5-6 → lignes 1-2 pour blanc
        System.out.println("\nNoir place  : A6/B6/C6/D5/E5/F5"
                + "  valid=" + b.isValidMove("A6/B6/C6/D5/E5/F5", "noir"));
        b.play("A6/B6/C6/D5/E5/F5", "noir");
        System.out.println("  blackPlaced=" + b.blackPlaced
                + "  blackRows=[" + b.blackRows[0] + "," + b.blackRows[1] + "]"
                + "  currentPlayer=" + b.currentPlayer);

        System.out.println("Blanc place : D2/A1/B1/C1/E1/F2"
                + "  valid=" + b.isValidMove("D2/A1/B1/C1/E1/F2", "blanc"));
        b.play("D2/A1/B1/C1/E1/F2", "blanc");
        System.out.println("  whitePlaced=" + b.whitePlaced
                + "  currentPlayer=" + b.currentPlayer);

        b.printBoard();

        // -----------------------------------------------------------------
        // 2. Phase régulière
        // -----------------------------------------------------------------
        System.out.println("=== 2. PHASE REGULIERE ===");
        // lastTileType=-1 au début → blanc peut jouer n'importe où
        System.out.println("lastTileType=" + b.lastTileType + "  (pas de contrainte pour le premier coup)\n");

        String[] blancMoves = b.possiblesMoves("blanc");
        System.out.println("Coups possibles pour blanc : " + blancMoves.length + " coups");
        System.out.printf("Exemples : %s  %s  %s%n",
                blancMoves[0],
                blancMoves.length > 1 ? blancMoves[1] : "",
                blancMoves.length > 2 ? blancMoves[2] : "");

        String coup = blancMoves[0];
        System.out.println("\nBlanc joue : " + coup + "  valid=" + b.isValidMove(coup, "blanc"));
        b.play(coup, "blanc");
        System.out.println("  lastTileType=" + b.lastTileType
                + "  (liseré de la case d'arrivée = contrainte pour noir)"
                + "  currentPlayer=" + b.currentPlayer);

        // Tentatives invalides après le coup blanc
        System.out.println("\nBlanc rejoue hors tour            : "
                + b.isValidMove(coup, "blanc") + "  (attendu: false)");

        // Essayer un coup noir depuis une case de mauvais liseré
        String noirMauvaisCoup = findMoveFromWrongTile(b, "noir");
        if (noirMauvaisCoup != null) {
            System.out.println("Noir depuis mauvais liseré (" + noirMauvaisCoup + ") : "
                    + b.isValidMove(noirMauvaisCoup, "noir") + "  (attendu: false)");
        }

        // Noir joue un coup valide
        String[] noirMoves = b.possiblesMoves("noir");
        System.out.println("\nCoups possibles pour noir (liseré " + b.lastTileType + ") : "
                + noirMoves.length + " coups");
        String coupNoir = noirMoves[0];
        System.out.println("Noir joue  : " + coupNoir + "  valid=" + b.isValidMove(coupNoir, "noir"));
        b.play(coupNoir, "noir");
        System.out.println("  lastTileType=" + b.lastTileType
                + "  currentPlayer=" + b.currentPlayer);

        // -----------------------------------------------------------------
        // 3. Round-trip setFromFile / saveToFile
        // -----------------------------------------------------------------
        System.out.println("\n=== 3. ROUND-TRIP FICHIER ===");
        b.saveToFile("meltatra_save.txt");
        System.out.println("Sauvegardé dans meltatra_save.txt");

        MeltatraBoard b2 = new MeltatraBoard();
        b2.setFromFile("meltatra_save.txt");
        System.out.println("Rechargé   : lastTileType=" + b2.lastTileType
                + "  currentPlayer=" + b2.currentPlayer);
        System.out.println("Plateaux identiques : " + java.util.Arrays.deepEquals(b.board, b2.board));
        System.out.println("lastTileType identique : " + (b.lastTileType == b2.lastTileType));
        System.out.println("currentPlayer identique : " + b.currentPlayer.equals(b2.currentPlayer));

        // -----------------------------------------------------------------
        // 4. Scénario de pass
        // -----------------------------------------------------------------
        System.out.println("\n=== 4. SCENARIO DE PASS ===");
        MeltatraBoard b3 = new MeltatraBoard();

        // Setup initial rapide
        b3.play("A6/B6/C6/D5/E5/F5", "noir");
        b3.play("D2/A1/B1/C1/E1/F2", "blanc");

        // Repositionner manuellement pour tester le pass : contrainte = 2,
        // aucune pièce noire sur une case de ce liseré
        for (int r = 0; r < 6; r++) Arrays.fill(b3.board[r], EMPTY);
        b3.board[0][3] = WHITE_LICORNE;  // D1 liseré 3
        b3.board[0][0] = WHITE_PALADIN;  // A1 liseré 1
        b3.board[0][4] = WHITE_PALADIN;  // E1 liseré 1
        b3.board[5][0] = BLACK_LICORNE;  // A6 liseré 3  ← à contrainte = 2, aucune en liseré 2 !
        b3.board[4][4] = BLACK_PALADIN;  // E5 liseré 1
        b3.board[4][2] = BLACK_PALADIN;  // C5 liseré 1
        // No black piece stands on a tile of value 2, so black has no regular move and must pass.
        b3.lastTileType  = 2;   // noir doit jouer sur une case de liseré 2
        b3.currentPlayer = "noir";
        System.out.println("Pièces noires sur liserés 1 et 3, contrainte = 2");
        System.out.println("possiblesMoves(noir) = "
                + java.util.Arrays.toString(b3.possiblesMoves("noir")) + "  (attendu: [E])");
        System.out.println("isValidMove(E, noir) = "
                + b3.isValidMove("E", "noir") + "  (attendu: true)");
        System.out.println("isValidMove(E, blanc) = "
                + b3.isValidMove("E", "blanc") + "  (attendu: false, pas son tour)");

        b3.play("E", "noir");
        System.out.println("Après pass : lastTileType=" + b3.lastTileType
                + "  (attendu: -1)"
                + "  currentPlayer=" + b3.currentPlayer);

        // -----------------------------------------------------------------
        // 5. Capture et fin de partie
        // -----------------------------------------------------------------
        System.out.println("\n=== 5. CAPTURE ET FIN DE PARTIE ===");
        MeltatraBoard b4 = new MeltatraBoard();
        b4.play("A6/B6/C6/D5/E5/F5", "noir");
        b4.play("D2/A1/B1/C1/E1/F2", "blanc");

        // Position avec un paladin blanc en B1 (liseré 2) et la licorne noire en B3
        // Blanc : le paladin B1 se déplace B1→B3 (2 pas) et capture la licorne noire
        for (int r = 0; r < 6; r++) Arrays.fill(b4.board[r], EMPTY);
        b4.board[0][1] = WHITE_PALADIN;   // B1
        b4.board[0][3] = WHITE_LICORNE;   // D1 liseré 3
        b4.board[2][1] = BLACK_LICORNE;   // B3 liseré 3
        b4.board[5][5] = BLACK_PALADIN;   // F6 liseré 2
        // B1 has tile value 2, so the white paladin must move exactly two steps. It passes through
        // the empty B2 and lands on the black licorne at B3.
        b4.lastTileType  = 2;
        b4.currentPlayer = "blanc";

        System.out.println("Avant capture :");
        b4.printBoard();
        System.out.println("gameOver = " + b4.gameOver() + "  (attendu: false)");
        System.out.println("Coup B1-B2 (1 pas, manque 1) : " + b4.isValidMove("B1-B2", "blanc") + "  (attendu: false)");
        System.out.println("Coup B1-B3 (2 pas, capture) : " + b4.isValidMove("B1-B3", "blanc") + "  (attendu: true)");
        b4.play("B1-B3", "blanc");
        System.out.println("Après capture :");
        b4.printBoard();
        System.out.println("gameOver = " + b4.gameOver() + "  (attendu: true)");
        System.out.println("Blanc gagne !");

        System.out.println("\n=========================================");
        System.out.println("           Demo terminee                ");
        System.out.println("=========================================");
    }

    /** Cherche un coup illégal (case de mauvais liseré) pour {@code player} dans {@code b}. */
    private static String findMoveFromWrongTile(MeltatraBoard b, String player) {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 6; c++) {
                if (!b.belongsToPlayer(b.board[r][c], player)) continue;
                // Skips pieces that are allowed to move, so any move returned breaks the tile
                // constraint. The result is null when no such piece can reach a square.
                if (TILE_MAP[r][c] == b.lastTileType) continue;
                Set<String> reach = b.getReachableSquares(r, c, player);
                if (!reach.isEmpty()) {
                    String dest = reach.iterator().next();
                    int d = dest.indexOf(',');
                    return b.stringFromCell(r, c) + "-"
                            + b.stringFromCell(Integer.parseInt(dest.substring(0, d)),
                                               Integer.parseInt(dest.substring(d + 1)));
                }
            }
        }
        return null;
    }
}
