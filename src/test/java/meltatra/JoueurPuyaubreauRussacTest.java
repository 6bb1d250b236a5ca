/*
 * Checks that JoueurPuyaubreauRussac proposes legal moves, captures a licorne it can reach, and
 * keeps its own board in step with the opponent's moves. Some tests play a separate MeltatraBoard
 * as referee and pass each move to the other player through mouvementEnnemi. Others reach the
 * player's private board through plateauDe, clear it and set up a position by hand before asking
 * for a move.
 */
package meltatra;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class JoueurPuyaubreauRussacTest {

    /**
     * Reads the private field "board" by reflection, so renaming that field makes every caller
     * throw NoSuchFieldException; edits to the returned board change what the player sees.
     */
    static MeltatraBoard plateauDe(IJoueur joueur) throws Exception {
        Field f = JoueurPuyaubreauRussac.class.getDeclaredField("board");
        f.setAccessible(true);
        return (MeltatraBoard) f.get(joueur);
    }

    /**
     * Calls initJoueur with the colour before handing the player out, so each test starts from a
     * player that already knows its side.
     */
    static IJoueur joueur(int couleur) {
        IJoueur j = new JoueurPuyaubreauRussac();
        j.initJoueur(couleur);
        return j;
    }

    @Test
    void placementsLegauxPourNoirPuisBlanc() {
        // The referee board checks and plays every move, and each move is then passed to the other
        // player, so the referee and both players' boards stay in the same state.
        MeltatraBoard arbitre = new MeltatraBoard();
        IJoueur noir = joueur(IJoueur.NOIR), blanc = joueur(IJoueur.BLANC);
        String pn = noir.choixMouvement();
        assertTrue(arbitre.isValidMove(pn, "noir"), pn);
        arbitre.play(pn, "noir");
        blanc.mouvementEnnemi(pn);
        String pb = blanc.choixMouvement();
        assertTrue(arbitre.isValidMove(pb, "blanc"), pb);
        arbitre.play(pb, "blanc");
        noir.mouvementEnnemi(pb);
        // After both placements the test expects white to move, so white's next proposal is
        // checked for "blanc".
        String coup = blanc.choixMouvement();
        assertTrue(arbitre.isValidMove(coup, "blanc"), coup);
    }

    @Test
    void prendLaLicorneAPorteePuisNeJouePlus() throws Exception {
        IJoueur blanc = joueur(IJoueur.BLANC);
        MeltatraBoard b = plateauDe(blanc);
        // Plays both placements so the board counts both sides as placed, then wipes the grid to
        // set up a position by hand.
        b.play("A6/B6/C6/D5/E5/F5", "noir");
        b.play("D2/A1/B1/C1/E1/F2", "blanc");
        for (int[] ligne : b.board) Arrays.fill(ligne, MeltatraBoard.EMPTY);
        b.board[0][1] = MeltatraBoard.WHITE_PALADIN;  // B1, liseré 2
        b.board[0][3] = MeltatraBoard.WHITE_LICORNE;
        b.board[2][1] = MeltatraBoard.BLACK_LICORNE;  // B3
        b.board[5][5] = MeltatraBoard.BLACK_PALADIN;
        // With lastTileType 2, white must start from a liseré-2 cell; B1 is one and lies two steps
        // from the black licorne on B3.
        b.lastTileType = 2;
        assertEquals("B1-B3", blanc.choixMouvement());
        assertTrue(b.gameOver());
        // Once the game is over, the player is expected to answer "xxxxx" instead of a move.
        assertEquals("xxxxx", blanc.choixMouvement());
    }

    @Test
    void suitLesCoupsEnnemis() throws Exception {
        IJoueur noir = joueur(IJoueur.NOIR);
        MeltatraBoard b = plateauDe(noir);
        // Black places first; the returned move is ignored, since only the turn passing to white
        // matters here.
        noir.choixMouvement();
        noir.mouvementEnnemi("A6/A5/B6/C5/F5/E6");
        assertTrue(b.whitePlaced);
        noir.mouvementEnnemi("xxxxx");
        noir.mouvementEnnemi("");
        assertEquals("blanc", b.currentPlayer);
        MeltatraBoard avant = b.copy();
        noir.mouvementEnnemi("A6-A3");  // A6 est cernée par A5 et B6
        assertTrue(Arrays.deepEquals(avant.board, b.board));
        assertEquals("blanc", b.currentPlayer);
        // The legal move puts a white paladin on A4, gives the turn to black and sets lastTileType
        // to 2.
        noir.mouvementEnnemi("A5-A4");
        assertEquals(MeltatraBoard.WHITE_PALADIN, b.board[3][0]);
        assertEquals("noir", b.currentPlayer);
        assertEquals(2, b.lastTileType);
    }
}
