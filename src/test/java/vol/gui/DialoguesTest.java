/*
 * Tests the shared dialogs by building them directly, with no parent window, and inspecting their
 * components. Text is typed into fields through surEdt, so it is written on the event queue and
 * finished before the dialog reads it. Every test is followed by toutFermer, so windows left open
 * by one test cannot be found by title in the next one.
 */
package vol.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static vol.Utilisateur.*;

import java.awt.TextField;

import javax.swing.JButton;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;

/** Les dialogues communs : les champs numeriques et les groupes de GenericDlg, la barre de progression. */
public class DialoguesTest {

    @After
    public void fermer() {
        toutFermer();
    }

    @Test
    public void unChampNumeriqueLitLeSigneEtRendZeroSansNombre() {
        GenericDlg dlg = new GenericDlg(null, "Champs");
        String id = dlg.AddNumericField("valeur :", 1, 0, new int[]{0, 0, 1, 1, 100, 100});
        TextField champ = (TextField) dlg.GetComponent(id);
        // This change waits on the event queue, so GetNumber reads the new text and not the
        // default value of 1.
        surEdt(() -> champ.setText("-2.5"));
        assertEquals(-2.5, dlg.GetNumber(id), 0);
        surEdt(() -> champ.setText("1.2.3"));
        // The text "1.2.3" cannot be read as a number, so GetNumber is expected to return 0.
        assertEquals(0, dlg.GetNumber(id), 0);
    }

    @Test
    public void unGroupeAMoinsDeNomsQueDeColonnes() {
        GenericDlg dlg = new GenericDlg(null, "Groupe");
        // Two names are given for three columns, and the second name must still get an id.
        String[] ids = dlg.AddGroup(GenericDlg.CHECKBOX, "Options", new String[]{"a", "b"}, 3, new int[]{0, 0, 1, 1, 100, 100});
        assertNotNull(ids[1]);
    }

    @Test
    public void laBarreSansParentAUneBarreEtUnBoutonCancel() {
        ProgressBarUI barre = new ProgressBarUI("Processing ...");
        assertEquals(1, composants(barre.getContentPane(), JProgressBar.class).size());
        assertEquals(1, composants(barre.getContentPane(), JButton.class).size());
        barre.dispose();
    }
}
