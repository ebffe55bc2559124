package vol.Filtre_2D_3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vol.Utilisateur.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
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

    /** Ouvre la coupe, lance le plug-in comme ImageJ et rend son cadre, le nombre de classes donne. */
    static Window cadre(String classes) throws Exception {
        imageJ();
        File dossier = Files.createTempDirectory("serie").toFile();
        SerieDicom.fantome(dossier);
        ImagePlus imp = IJ.openImage(new File(dossier, "IM06.dcm").getPath());
        imp.show();
        imp.setRoi(new Roi(12, 18, 58, 60));
        new Thread(() -> IJ.runPlugIn("vol.Filtre_2D_3D.Filtre_2D_3D", "")).start();
        Window f = fenetre("Paramètres du filtre ");
        List<JTextField> champs = composants(f, JTextField.class);
        surEdt(() -> champs.get(7).setText(classes));
        return f;
    }

    /** Les valeurs de "Fonctions de croyances" dans la ROI, bord de la fenetre du filtre exclu. */
    static TreeSet<Integer> resultat() {
        fenetre("Fonctions de croyances");
        ImageProcessor ip = WindowManager.getImage("Fonctions de croyances").getProcessor();
        TreeSet<Integer> valeurs = new TreeSet<Integer>();
        for (int y = 19; y < 77; y++)
            for (int x = 13; x < 69; x++) valeurs.add(ip.get(x, y));
        return valeurs;
    }

    @Test
    public void automatiqueMontreLesClassesDesKMeans() throws Exception {
        Window f = cadre("3");
        clic(f, "Automatique (K-Means)");
        clic(f, "Valider");
        TreeSet<Integer> valeurs = resultat();
        int[] c = KMeans.config.classe;
        assertEquals("[" + (c[0] + 32768) + ", " + (c[1] + 32768) + ", " + (c[2] + 32768) + "]", valeurs.toString());
        assertEquals(50, c[0], 10);
        assertEquals(500, c[1], 10);
        assertTrue(c[2] > 720 && c[2] < 1000);
    }

    @Test
    public void manuelleMontreLesValeursSaisies() throws Exception {
        Window f = cadre("3");
        clic(f, "Manuelle");
        List<JTextField> valeurs = composants(fenetre("Valeurs"), JTextField.class);
        assertEquals(3, valeurs.size());
        String[] saisies = {"60", "480", "800"};
        surEdt(() -> {
            for (int i = 0; i < 3; i++) valeurs.get(i).setText(saisies[i]);
        });
        clic(f, "Valider");
        assertEquals("[32828, 33248, 33568]", resultat().toString());
    }

    @Test
    public void sansNombreDeClassesLeFiltreAvertit() throws Exception {
        Window f = cadre("");
        clic(f, "Automatique (K-Means)");
        Window avert = fenetre("Avertissement");
        assertTrue(textes(avert).contains("Vous avez oublié de spécifier le nombre de classes"));
        clic(avert, "OK");
        fermee("Avertissement");
        clic(f, "Valider");
        avert = fenetre("Avertissement");
        assertTrue(textes(avert).contains("Il manque un des paramètres du filtre"));
        clic(avert, "OK");
        fermee("Avertissement");
        calme();
        assertFalse(visible("Fonctions de croyances"));
    }
}
