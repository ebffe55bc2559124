/*
 * Drives the Volume Manager on the 12-slice phantom. Each test opens a series, marks first and
 * last image, sets the same rectangle ROI and runs Segmentation. It then checks the per-slice ROIs
 * in allRoi, the count returned by calcul and the volume or area that Compute shows. Fields fen
 * and m hold the manager window and its plug-in object for the helpers, so preparer must run
 * before choisir or segmenter. Editing tests act on the result canvas with mouse buttons and keys
 * and use Escape to undo.
 */
package vol.Filtre_2D_3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static vol.Utilisateur.*;

import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Button;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import vol.SerieDicom;

/** Le "Volume Manager" de Plugins > Kidney Volume, sur le fantome de rein. */
public class VolumeManagerTest {

    Window fen;
    UroIrmVolFctCroy_OV m;

    @After
    public void fermer() {
        toutFermer();
    }

    File fantome(SerieDicom serie) throws Exception {
        return SerieDicom.fantome(Files.createTempDirectory("serie").toFile(), serie);
    }

    /** Ouvre la serie, choisit la premiere et la derniere image, dessine la ROI. */
    void preparer(File premier, int debut, int fin) throws Exception {
        // Sets fen and m, which the other helpers read.
        fen = ouvrir(premier);
        m = manager(fen);
        choisir(debut, fin);
    }

    void choisir(int debut, int fin) {
        // Each slice is set before its button is clicked, so the button picks up the slice
        // currently shown.
        m.imp.setSlice(debut);
        clic(fen, "First Image");
        calme();
        m.imp.setSlice(fin);
        clic(fen, "Last Image");
        calme();
        m.imp.setRoi(new Roi(12, 18, 58, 60));
    }

    /** Segmentation, puis la fenetre "Result" sur la coupe donnee. */
    void segmenter(int coupe) {
        clic(fen, "Segmentation");
        fenetre("Result");
        fermee("Processing ...");
        calme();
        // Scrolls the result scrollbar sb2 to the given slice, which the editing tests then work
        // on.
        defiler(m.sb2, coupe);
    }

    @Test
    public void laSegmentationTrouveLeReinEntreLesImagesChoisies() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 4, 9);
        segmenter(6);
        // Slices 4 to 9 are indexes 3 to 8, and only those get a ROI.
        for (int i = 0; i < 12; i++) assertEquals("coupe " + (i + 1), i >= 3 && i <= 8, m.allRoi.get(i) != null);
        int[] rein = SerieDicom.volumesFantome();
        int n = m.calcul();
        // The count must exceed half of rein[0] - rein[1] and stay below rein[0].
        assertTrue(n + " / " + rein[0], n > (rein[0] - rein[1]) / 2 && n < rein[0]);
        assertTrue(m.compute.isEnabled());
    }

    @Test
    public void laSegmentationSansRoiDemandeUneRoi() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 4, 9);
        m.imp.killRoi();
        clic(fen, "Segmentation");
        Window erreur = fenetre("Error");
        assertTrue(textes(erreur).contains("Create a Roi"));
        clic(erreur, "OK");
        fermee("Error");
        assertFalse(visible("Processing ..."));
        assertNull(m.runner);
        assertNull(m.resultat);
    }

    /** n pixels de 1.5 x 1.5 mm, espaces de e mm, en ml ; une fraction de .5 tout juste arrondit en dessous. */
    static int ml(int n, float e) {
        // Worked: n = 1000, e = 2 gives 1 * 2 * 2.25 = 4.5, whose fraction is not above 0.5, so 4;
        // n = 10000, e = 4 gives 90.
        float ml = (float) n / 1000 * e * 1.5f * 1.5f;
        return ml - (int) ml > 0.5 ? (int) ml + 1 : (int) ml;
    }

    @Test
    public void computeDonneLeVolumeEnMl() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 3, 10);
        segmenter(6);
        clic(fen, "Compute");
        Window info = fenetre("Information");
        int n = m.calcul();
        // The volume uses 4 mm at first; setting field 1 to 8 must recompute it with 8.
        assertTrue(textes(info), textes(info).contains("Kidney volume : " + ml(n, 4) + " ml"));
        TextField espace = composants(info, TextField.class).get(1);
        surEdt(() -> espace.setText("8"));
        calme();
        assertTrue(textes(info), textes(info).contains("Kidney volume : " + ml(n, 8) + " ml"));
        surEdt(() -> espace.setText("huit"));
        calme();
        // A non-numeric spacing shows "Error fields" and disables the first button.
        assertTrue(textes(info).contains("Error fields"));
        assertFalse(composants(info, Button.class).get(0).isEnabled());
        surEdt(() -> espace.setText("4"));
        calme();
        clic(info, "OK");
        // OK in the Information window also closes the Volume Manager.
        fermee("Volume Manager");
    }

    @Test
    public void computeSansEspacementsDonneLaSurface() throws Exception {
        SerieDicom serie = new SerieDicom(96, 96);
        // Slice Thickness, Spacing Between Slices and Pixel Spacing are nulled, so Compute shows
        // an area in pixels equal to n.
        serie.tags.put("0018,0050", null);
        serie.tags.put("0018,0088", null);
        serie.tags.put("0028,0030", null);
        preparer(fantome(serie), 3, 10);
        segmenter(6);
        int n = m.calcul();
        clic(fen, "Compute");
        Window aire = fenetre("Kidney area");
        assertTrue(textes(aire), textes(aire).contains("Area : " + n + " pixels"));
        clic(aire, "OK");
        fermee("Volume Manager");
    }

    /** Les valeurs du carre 5 x 5 autour de (x, y) sur la coupe du resultat, bout a bout. */
    String carre(int x, int y) {
        ImageProcessor ip = m.resultat.getProcessor();
        StringBuilder s = new StringBuilder();
        // x is the outer loop, so the 25 values run column by column, each followed by a space.
        for (int i = x - 2; i <= x + 2; i++)
            for (int j = y - 2; j <= y + 2; j++) s.append(ip.getPixel(i, j)).append(' ');
        return s.toString();
    }

    @Test
    public void lEditionDuResultatEstCompteeParCompute() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 3, 10);
        segmenter(6);
        PolygonRoi roi = (PolygonRoi) m.resultat.getRoi();
        int n = roi.getNCoordinates();
        int x0 = roi.getPolygon().xpoints[0], y0 = roi.getPolygon().ypoints[0];
        // A right click on the first vertex removes it; Escape undoes that, and a second right
        // click leaves n - 1 points.
        clicImage(m.canvasRes, x0, y0, MouseEvent.BUTTON3);
        assertEquals(n - 1, m.resultat.getRoi().getPolygon().npoints);
        touche(m.canvasRes, KeyEvent.VK_ESCAPE);
        assertEquals(n, m.resultat.getRoi().getPolygon().npoints);
        clicImage(m.canvasRes, x0, y0, MouseEvent.BUTTON3);
        assertEquals(n - 1, m.resultat.getRoi().getPolygon().npoints);

        // Les cavites : un carre de parenchyme, sous le centre du rein.
        touche(m.canvasRes, KeyEvent.VK_T);
        // T switches to cavity mode.
        assertTrue(m.cbCav.getState());
        String noir = "0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 ";
        String avant = carre(48, 66);
        assertFalse(avant.contains(" 0 "));
        // A left click in cavity mode sets the 5 x 5 square around (48, 66) to 0; Escape restores
        // it.
        clicImage(m.canvasRes, 48, 66, MouseEvent.BUTTON1);
        assertEquals(noir, carre(48, 66));
        touche(m.canvasRes, KeyEvent.VK_ESCAPE);
        assertEquals(avant, carre(48, 66));
        clicImage(m.canvasRes, 48, 66, MouseEvent.BUTTON1);
        // A right click after a left click also restores the square.
        clicImage(m.canvasRes, 48, 66, MouseEvent.BUTTON3);
        assertFalse(carre(48, 66).contains(" 0 "));
        clicImage(m.canvasRes, 48, 66, MouseEvent.BUTTON1);
        touche(m.canvasRes, KeyEvent.VK_R);
        // After R, pixel (48, 48) must stay non-zero.
        assertTrue(m.resultat.getProcessor().getPixel(48, 48) != 0);
        clicImage(m.canvasRes, 48, 66, MouseEvent.BUTTON1);
        touche(m.canvasRes, KeyEvent.VK_T);
        // T again goes back to ROI mode.
        assertTrue(m.cbRoi.getState());

        clic(fen, "Compute");
        Window info = fenetre("Information");
        // Compute stores the edited polygon for slice 6, index 5, with n - 1 points and computes
        // the volume from the edited result.
        assertEquals(n - 1, ((Roi) m.allRoi.get(5)).getPolygon().npoints);
        assertTrue(textes(info), textes(info).contains("Kidney volume : " + ml(m.calcul(), 4) + " ml"));
    }

    @Test
    public void lEditionResteSurSaCoupeQuandLaSourceRecule() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 3, 10);
        segmenter(6);
        PolygonRoi roi = (PolygonRoi) m.resultat.getRoi();
        Object coupe4 = m.allRoi.get(3);
        clicImage(m.canvasRes, roi.getPolygon().xpoints[0], roi.getPolygon().ypoints[0], MouseEvent.BUTTON3);
        defiler(m.sb, 5);
        // Scrolling the source to slice 5 must not move the edit: index 5 keeps it and index 3 is
        // still the same object.
        assertEquals(roi.getNCoordinates() - 1, ((Roi) m.allRoi.get(5)).getPolygon().npoints);
        assertSame(coupe4, m.allRoi.get(3));
    }

    @Test
    public void restartAboutEtFermeture() throws Exception {
        preparer(fantome(new SerieDicom(96, 96)), 3, 10);
        segmenter(6);
        clic(fen, "Restart");
        // Restart asks for confirmation in "MRU Volume Manager".
        clic("MRU Volume Manager", "OK");
        fermee("MRU Volume Manager");
        calme();
        // After the restart, First Image is shown, Compute is disabled and Result is gone; a
        // second segmentation then works.
        assertTrue(m.premImage.isShowing());
        assertFalse(m.compute.isEnabled());
        assertFalse(visible("Result"));
        choisir(4, 9);
        segmenter(6);
        assertNotNull(m.allRoi.get(5));

        MenuItem about = m.fen.getMenuBar().getMenu(0).getItem(0);
        // About is posted as an action on the first item of the first menu.
        poster(fen, new ActionEvent(about, ActionEvent.ACTION_PERFORMED, "About"));
        Window apropos = fenetre("About");
        assertTrue(textes(apropos), textes(apropos).contains("version"));
        clic(apropos, "OK");
        fermee("About");

        poster(fen, new WindowEvent(fen, WindowEvent.WINDOW_CLOSING));
        // Cancel keeps the window open; OK closes it and clears m.fen.
        clic("MRU Volume Manager", "Cancel");
        fermee("MRU Volume Manager");
        assertTrue(fen.isShowing());
        poster(fen, new WindowEvent(fen, WindowEvent.WINDOW_CLOSING));
        clic("MRU Volume Manager", "OK");
        fermee("Volume Manager");
        calme();
        assertNull(m.fen);
    }
}
