/*
 * Drives the Filtre 2D 3D plug-in through its own dialogs on a phantom slice and checks the
 * "Fonctions de croyances" image it produces. The static helpers do the shared work: cadre opens
 * IM06.dcm with a fixed rectangle ROI, starts the plug-in and types the class count. The others
 * pick a mode, enter class values, answer warnings and read back the set of pixel values inside
 * the ROI. On a 16-bit image each output pixel is a class value plus 32768, the same shift
 * KMeans.config removes. toutFermer runs after each test so no window from one test is found by
 * the next.
 */
package vol.Filtre_2D_3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vol.Utilisateur.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.FolderOpener;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import vol.SerieDicom;

/** Plugins > Filtre 2D 3D sur une coupe 16 bits du fantome, avec une ROI rectangle. */
public class Filtre2D3DTest {

    @After
    public void fermer() {
        toutFermer();
    }

    /** Le dossier du fantome, ecrit pour le test. */
    static File fantome() throws Exception {
        imageJ();
        File dossier = Files.createTempDirectory("serie").toFile();
        SerieDicom.fantome(dossier);
        return dossier;
    }

    /** Ouvre la coupe, lance le plug-in comme ImageJ et rend son cadre, le nombre de classes donne. */
    static Window cadre(String classes) throws Exception {
        // The series is written to a fresh temporary folder on each call, so tests never share
        // files.
        return cadre(IJ.openImage(new File(fantome(), "IM06.dcm").getPath()), classes);
    }

    static Window cadre(ImagePlus imp, String classes) {
        imp.show();
        imp.setRoi(new Roi(12, 18, 58, 60));
        // The plug-in runs on its own thread so the test thread stays free to look up and drive
        // its dialog.
        new Thread(() -> IJ.runPlugIn("vol.Filtre_2D_3D.Filtre_2D_3D", "")).start();
        Window f = fenetre("Paramètres du filtre ");
        List<JTextField> champs = composants(f, JTextField.class);
        // Field index 7 is where every test here puts the number of classes.
        surEdt(() -> champs.get(7).setText(classes));
        return f;
    }

    /** Les valeurs de "Fonctions de croyances" dans la ROI, bord de la fenetre du filtre exclu. */
    static TreeSet<Integer> resultat() {
        fenetre("Fonctions de croyances");
        ImageProcessor ip = WindowManager.getImage("Fonctions de croyances").getProcessor();
        TreeSet<Integer> valeurs = new TreeSet<Integer>();
        // The ROI spans x 12 to 69 and y 18 to 77; these bounds skip its outermost ring of pixels.
        for (int y = 19; y < 77; y++)
            for (int x = 13; x < 69; x++) valeurs.add(ip.get(x, y));
        // A TreeSet keeps distinct values in ascending order, so toString gives "[a, b, c]", which
        // the tests compare as plain strings.
        return valeurs;
    }

    /** Clique OK dans l'avertissement, qui doit contenir ce texte. */
    static void avertissement(String texte) {
        Window avert = fenetre("Avertissement");
        // The window's text is the failure message, so a wrong warning shows what was actually
        // displayed.
        assertTrue(textes(avert), textes(avert).contains(texte));
        clic(avert, "OK");
        fermee("Avertissement");
    }

    /** Saisit les valeurs des classes dans le cadre "Valeurs". */
    static void valeurs(String... saisies) {
        calme();
        List<JTextField> champs = composants(fenetre("Valeurs"), JTextField.class);
        // The number of value fields must equal the number of entries given, which ties the
        // "Valeurs" dialog to the class count typed earlier.
        assertEquals(saisies.length, champs.size());
        surEdt(() -> {
            for (int i = 0; i < saisies.length; i++) champs.get(i).setText(saisies[i]);
        });
    }

    @Test
    public void automatiqueMontreLesClassesDesKMeans() throws Exception {
        Window f = cadre("3");
        clic(f, "Automatique (K-Means)");
        clic(f, "Valider");
        TreeSet<Integer> valeurs = resultat();
        int[] c = KMeans.config.classe;
        // Every ROI pixel must be one of the three centres plus 32768, so the output holds the
        // K-means classes and nothing else.
        assertEquals("[" + (c[0] + 32768) + ", " + (c[1] + 32768) + ", " + (c[2] + 32768) + "]", valeurs.toString());
        // The first two centres are checked against the phantom's levels with a tolerance of 10;
        // the third only by range.
        assertEquals(50, c[0], 10);
        assertEquals(500, c[1], 10);
        assertTrue(c[2] > 720 && c[2] < 1000);
    }

    @Test
    public void manuelleMontreLesValeursSaisies() throws Exception {
        Window f = cadre("3");
        clic(f, "Manuelle");
        valeurs("60", "480", "800");
        clic(f, "Valider");
        // 60, 480 and 800 each gain 32768: 32828, 33248 and 33568.
        assertEquals("[32828, 33248, 33568]", resultat().toString());
    }

    @Test
    public void sansNombreDeClassesLeFiltreAvertit() throws Exception {
        Window f = cadre("");
        clic(f, "Automatique (K-Means)");
        // An empty class count draws one warning when Automatique is chosen and another on
        // Valider, and no result image is shown.
        avertissement("Vous avez oublié de spécifier le nombre de classes");
        clic(f, "Valider");
        avertissement("Il manque un des paramètres du filtre");
        calme();
        assertFalse(visible("Fonctions de croyances"));
    }

    @Test
    public void changerDeModeOuDeNombreDeClassesAvantValider() throws Exception {
        Window f = cadre("3");
        // Valider before any mode is chosen is refused with a warning.
        clic(f, "Valider");
        avertissement("Choisissez la détermination du cadre de discernement");
        clic(f, "Manuelle");
        calme();
        clic(f, "Automatique (K-Means)");
        clic(f, "Manuelle");
        valeurs("60", "480", "800");
        // Three values were already entered; lowering the count to 2 makes Valider refuse until
        // Manuelle is reopened and two values are typed.
        surEdt(() -> composants(f, JTextField.class).get(7).setText("2"));
        clic(f, "Valider");
        avertissement("Le nombre de classes a changé");
        clic(f, "Manuelle");
        valeurs("60", "800");
        clic(f, "Valider");
        assertEquals("[32828, 33568]", resultat().toString());
    }

    @Test
    public void uneValeurQuiNEstPasUnNombreAvertit() throws Exception {
        Window f = cadre("trois");
        clic(f, "Manuelle");
        avertissement("Le nombre de classes n'est pas un nombre");
        List<JTextField> champs = composants(f, JTextField.class);
        surEdt(() -> {
            // Field 1 gets a comma decimal while the class count becomes 3, so the next Manuelle
            // opens the values dialog.
            champs.get(1).setText("0,05");
            champs.get(7).setText("3");
        });
        clic(f, "Manuelle");
        valeurs("60", "", "800");
        clic(f, "Valider");
        avertissement("Une des valeurs n'est pas un nombre");
        // Even with a dot decimal in field 1, the empty second value keeps the warning and no
        // result image appears.
        surEdt(() -> champs.get(1).setText("0.05"));
        clic(f, "Valider");
        avertissement("Une des valeurs n'est pas un nombre");
        assertFalse(visible("Fonctions de croyances"));

        // La case de fermeture ferme le cadre, pas ImageJ.
        poster(f, new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        fermee("Paramètres du filtre ");
        // Closing the dialog must leave the ImageJ instance running.
        assertNotNull(IJ.getInstance());
    }

    /**
     * Un seul niveau de decision a 99 % : chaque pixel de la ROI prend une des classes ou garde sa
     * valeur, sur une coupe 16 bits, sur la meme en 8 bits (sans decalage), et sur toute la pile.
     */
    @Test
    public void unSeulNiveauDeDecisionGardeLesAutresPixels() throws Exception {
        File dossier = fantome();
        ImagePlus huit = IJ.openImage(new File(dossier, "IM06.dcm").getPath());
        new ImageConverter(huit).convertToGray8();
        // The 16-bit slice uses offset 32768; the 8-bit copy uses offset 0 with values inside 0 to
        // 255; the third run uses the whole folder as a stack.
        unNiveau(IJ.openImage(new File(dossier, "IM06.dcm").getPath()), 32768, "60", "480", "800");
        unNiveau(huit, 0, "3", "150", "240");
        unNiveau(FolderOpener.open(dossier.getPath()), 32768, "60", "480", "800");
    }

    static void unNiveau(ImagePlus imp, int decalage, String... classes) {
        // The copy is taken before the plug-in runs, so kept pixels are compared with the
        // untouched input.
        ImagePlus source = imp.duplicate();
        Window f = cadre(imp, "3");
        List<JTextField> champs = composants(f, JTextField.class);
        surEdt(() -> {
            // Fields 4 and 5 get 99 and 100, the settings this test uses for its single decision
            // level.
            champs.get(4).setText("99");
            champs.get(5).setText("100");
        });
        clic(f, "Manuelle");
        valeurs(classes);
        clic(f, "Valider");
        fenetre("Fonctions de croyances");
        ImagePlus res = WindowManager.getImage("Fonctions de croyances");
        assertEquals(source.getStackSize(), res.getStackSize());
        int gardes = 0;
        for (int z = 1; z <= source.getStackSize(); z++) {
            ImageProcessor ip = res.getStack().getProcessor(z), avant = source.getStack().getProcessor(z);
            for (int y = 19; y < 77; y++)
                for (int x = 13; x < 69; x++) {
                    // Removing the offset puts output back in input units, e.g. 32828 - 32768 = 60
                    // on the 16-bit runs.
                    int v = ip.get(x, y) - decalage;
                    // A pixel that is not a class value must equal the source pixel at the same
                    // place; gardes counts these.
                    if (!Arrays.asList(classes).contains(String.valueOf(v))) {
                        assertEquals("coupe " + z + " (" + x + ", " + y + ")", avant.get(x, y), v);
                        gardes++;
                    }
                }
        }
        // At least one pixel must keep its value, so the run cannot have classified the whole ROI.
        assertTrue(gardes > 0);
        // Closing between runs keeps the next lookup of "Fonctions de croyances" from finding this
        // run's image.
        toutFermer();
    }
}
