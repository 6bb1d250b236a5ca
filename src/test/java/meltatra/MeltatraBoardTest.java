/*
 * Tests MeltatraBoard directly: the demo printed by main, the placement rules, moves that follow
 * the liseré and the step count, passing with "E", capturing a licorne to end the game, and saving
 * and loading files. partiePlacee returns a board where both sides have placed and white is to
 * move. Several tests clear the grid and set board, lastTileType and currentPlayer by hand to
 * reach a position quickly.
 */
package meltatra;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeltatraBoardTest {

    static final String NOIR_HAUT = "A6/B6/C6/D5/E5/F5";
    static final String BLANC_BAS = "D2/A1/B1/C1/E1/F2";

    static MeltatraBoard partiePlacee() {
        MeltatraBoard b = new MeltatraBoard();
        b.play(NOIR_HAUT, "noir");
        b.play(BLANC_BAS, "blanc");
        return b;
    }

    @Test
    void laDemoAffichePartoutLaValeurAttendue() throws Exception {
        // Captures System.out while main runs and restores it in finally, so a failing demo does
        // not leave later tests writing into the buffer.
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        PrintStream avant = System.out;
        System.setOut(new PrintStream(sortie, true, StandardCharsets.UTF_8));
        try {
            MeltatraBoard.main(new String[0]);
        } finally {
            System.setOut(avant);
        }
        String texte = sortie.toString(StandardCharsets.UTF_8);
        assertTrue(texte.contains("Demo terminee"));
        // Matches each "value (attendu: expected" pair; for example "true (attendu: true)" gives
        // group 1 "true" and group 2 "true", and the two must be equal.
        Matcher m = Pattern.compile("([^\\s=]+)\\s+\\(attendu: ([^,)]+)").matcher(texte);
        int n = 0;
        for (; m.find(); n++) assertEquals(m.group(2), m.group(1), m.group());
        // Exactly 13 pairs must be found, so a demo line that disappears or stops matching also
        // fails the test.
        assertEquals(13, n);
    }

    @Test
    void placement() {
        MeltatraBoard b = new MeltatraBoard();
        // Refused cases: white before black, cells on rows from two different edges, middle rows,
        // a repeated cell, and only five cells.
        assertFalse(b.isValidMove(BLANC_BAS, "blanc"), "blanc avant noir");
        assertFalse(b.isValidMove("A1/B1/C1/D5/E5/F5", "noir"), "deux bords");
        assertFalse(b.isValidMove("A3/B3/C3/D3/E3/F3", "noir"), "milieu");
        assertFalse(b.isValidMove("A1/A1/C1/D1/E1/F1", "noir"), "case en double");
        assertFalse(b.isValidMove("A1/B1/C1/D1/E1", "noir"), "cinq cases");
        assertTrue(b.isValidMove("A1/B1/C1/D1/E1/F2", "noir"));
        b.play(NOIR_HAUT, "noir");
        // blackRows holds zero-based row indices, so rows 5 and 6 give {4, 5}.
        assertArrayEquals(new int[]{4, 5}, b.blackRows);
        assertEquals(MeltatraBoard.BLACK_LICORNE, b.board[5][0]);
        assertFalse(b.isValidMove("A1/B1/C1/D1/E1/F2", "noir"), "noir a déjà placé");
        // White must then use the two rows on the opposite edge: A4 is outside them, and A5 and B6
        // are black's rows.
        assertFalse(b.isValidMove("A4/B1/C1/D1/E1/F2", "blanc"), "hors des rangées opposées");
        assertFalse(b.isValidMove("A5/B6/C1/D1/E1/F2", "blanc"), "rangées de noir");
        b.play(BLANC_BAS, "blanc");
        assertEquals("blanc", b.currentPlayer);
        assertEquals(-1, b.lastTileType);
    }

    @Test
    void coupRegulierSuitLeLisereEtLeNombreDePas() {
        MeltatraBoard b = partiePlacee();
        assertFalse(b.isValidMove("A6-A5", "noir"), "pas son tour");
        // A cell's liseré is the exact number of steps: one step from A1 is legal, while B1 needs
        // two steps, so B1-B2 is refused and C1-C3 is accepted.
        assertTrue(b.isValidMove("A1-A2", "blanc"), "liseré 1 : un pas");
        assertFalse(b.isValidMove("B1-B2", "blanc"), "liseré 2 : un seul pas");
        assertFalse(b.isValidMove("C1-C2", "blanc"), "C2 n'est qu'à un pas");
        assertTrue(b.isValidMove("C1-C3", "blanc"));
        assertFalse(b.isValidMove("D2-D4", "blanc"), "liseré 1 : deux pas");
        b.play("A1-A2", "blanc");
        // lastTileType takes the value 3 after the move to A2, so black must now start from a
        // liseré-3 cell.
        assertEquals(3, b.lastTileType);
        assertEquals("noir", b.currentPlayer);
        // noir ne peut partir que d'une case de liseré 3 : A6 et D5
        assertFalse(b.isValidMove("E5-E4", "noir"));
        // Every move that possiblesMoves generates must start on a liseré-3 cell and pass
        // isValidMove, so the two methods have to agree.
        for (String coup : b.possiblesMoves("noir")) {
            int[] depart = b.cellFromString(coup.substring(0, 2));
            assertEquals(3, MeltatraBoard.TILE_MAP[depart[0]][depart[1]], coup);
            assertTrue(b.isValidMove(coup, "noir"), coup);
        }
        assertTrue(b.isValidMove("A6-A3", "noir"));
    }

    @Test
    void passeSeulementSansAutreCoupEtCoupIllegalRefuse() {
        MeltatraBoard b = partiePlacee();
        // "E" is a pass and is refused while white has another move; play throws
        // IllegalArgumentException for a refused pass, an illegal move or an unknown cell such as
        // Z9.
        assertFalse(b.isValidMove("E", "blanc"), "blanc a des coups");
        assertThrows(IllegalArgumentException.class, () -> b.play("E", "blanc"));
        assertThrows(IllegalArgumentException.class, () -> b.play("A1-A3", "blanc"));
        assertThrows(IllegalArgumentException.class, () -> b.play("Z9-A1", "blanc"));
        // Black has only a liseré-3 licorne and a liseré-1 paladin, while lastTileType demands
        // liseré 2, so passing is black's only move.
        for (int[] ligne : b.board) Arrays.fill(ligne, MeltatraBoard.EMPTY);
        b.board[0][3] = MeltatraBoard.WHITE_LICORNE;
        b.board[5][0] = MeltatraBoard.BLACK_LICORNE; // liseré 3
        b.board[4][4] = MeltatraBoard.BLACK_PALADIN; // liseré 1
        b.lastTileType = 2;
        b.currentPlayer = "noir";
        assertArrayEquals(new String[]{"E"}, b.possiblesMoves("noir"));
        b.play("E", "noir");
        // A pass resets lastTileType to -1 and gives the turn to white.
        assertEquals(-1, b.lastTileType);
        assertEquals("blanc", b.currentPlayer);
    }

    @Test
    void prendreLaLicorneEnnemieTermineLaPartie() {
        MeltatraBoard b = partiePlacee();
        for (int[] ligne : b.board) Arrays.fill(ligne, MeltatraBoard.EMPTY);
        b.board[0][1] = MeltatraBoard.WHITE_PALADIN;  // B1, liseré 2
        b.board[0][3] = MeltatraBoard.WHITE_LICORNE;  // D1
        b.board[1][1] = MeltatraBoard.BLACK_LICORNE;  // B2
        b.board[3][2] = MeltatraBoard.BLACK_PALADIN;  // C4, liseré 3
        b.lastTileType = 2;
        b.currentPlayer = "blanc";
        // B2 holds the black licorne, so a two-step move from B1 cannot go through it to B3.
        assertFalse(b.isValidMove("B1-B3", "blanc"), "on ne passe pas par la licorne");
        b.board[2][1] = MeltatraBoard.BLACK_LICORNE;  // B3
        b.board[1][1] = MeltatraBoard.BLACK_PALADIN;  // B2
        assertFalse(b.isValidMove("B1-B3", "blanc"), "B2 barre le chemin");
        assertFalse(b.isValidMove("B1-D1", "blanc"), "sa propre licorne");
        b.board[1][1] = MeltatraBoard.EMPTY;
        b.board[1][2] = MeltatraBoard.BLACK_PALADIN;  // C2
        // Only a licorne can be taken; a move onto an enemy paladin is refused.
        assertFalse(b.isValidMove("B1-C2", "blanc"), "un paladin ne se prend pas");
        assertFalse(b.gameOver());
        b.play("B1-B3", "blanc");
        assertTrue(b.gameOver());
        // After the capture, black has no generated moves and even a move that looks legal is
        // refused.
        assertEquals(0, b.possiblesMoves("noir").length);
        assertFalse(b.isValidMove("C4-F4", "noir"));
    }

    @Test
    void sauvegardeEtRechargement(@TempDir Path dossier) throws Exception {
        MeltatraBoard b = partiePlacee();
        b.play("A1-A2", "blanc");
        String fichier = dossier.resolve("partie.txt").toString();
        b.saveToFile(fichier);
        MeltatraBoard lu = new MeltatraBoard();
        lu.setFromFile(fichier);
        assertTrue(Arrays.deepEquals(b.board, lu.board));
        assertEquals(b.lastTileType, lu.lastTileType);
        assertEquals(b.currentPlayer, lu.currentPlayer);
        assertTrue(lu.blackPlaced && lu.whitePlaced);
        assertArrayEquals(b.blackRows, lu.blackRows);

        // Saving an empty board and loading it into lu resets blackRows to null and both flags to
        // false, so setFromFile replaces earlier state rather than merging with it.
        MeltatraBoard vide = new MeltatraBoard();
        vide.saveToFile(fichier);
        lu.setFromFile(fichier);
        assertNull(lu.blackRows);
        assertFalse(lu.blackPlaced || lu.whitePlaced);
    }

    @Test
    void fichierSansMetadonneesInfereLePlacement(@TempDir Path dossier) throws Exception {
        Path fichier = dossier.resolve("main.txt");
        // The file holds only grid lines: a row number, then six cells from A to F. Here N is the
        // black licorne, n a black paladin and - an empty cell, and the top line is row 6.
        Files.writeString(fichier, String.join("\n",
                "6 ------", "5 ------", "4 ------", "3 ------",
                "2 nnn---", "1 Nnn---", ""));
        MeltatraBoard b = new MeltatraBoard();
        b.setFromFile(fichier.toString());
        assertEquals(MeltatraBoard.BLACK_LICORNE, b.board[0][0]);
        assertTrue(b.blackPlaced);
        assertFalse(b.whitePlaced);
        assertArrayEquals(new int[]{0, 1}, b.blackRows);

        // Only rows 6, 5, 2 and 1 are listed. The test expects both sides to count as placed,
        // blackRows to become {4, 5}, and black to be able to play A6-A3.
        Files.writeString(fichier, String.join("\n",
                "6 nNnnnn", "5 ------", "2 bbb---", "1 Bbb---", ""));
        b.setFromFile(fichier.toString());
        assertTrue(b.blackPlaced && b.whitePlaced);
        assertArrayEquals(new int[]{4, 5}, b.blackRows);
        assertTrue(b.isValidMove("A6-A3", "noir"));
    }
}
