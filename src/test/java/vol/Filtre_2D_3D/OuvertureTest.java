/*
 * Tests how DICOM series open through Kidney Volume. SerieDicom writes files into a fresh
 * temporary folder per test. They are opened either directly with ouvrir or through the
 * kidneyVolume dialogs: series choice, the options dialog and the dynamic 3D position picker.
 * Order, count and type are checked through pixel (0,0) of each slice, which uni fills with a
 * value that marks the slice. Cancel and error paths check that the opening thread ends and that
 * no image or Volume Manager is left. Tag keys are DICOM group,element pairs.
 */
package vol.Filtre_2D_3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vol.Utilisateur.*;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.List;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import vol.SerieDicom;
import vol.tools.DicomImageStack;

/** Plugins > Kidney Volume : l'ouverture d'une serie DICOM (vol.OpenDicomStack). */
public class OuvertureTest {

    File dossier;

    @Before
    public void dossier() throws Exception {
        dossier = Files.createTempDirectory("serie").toFile();
    }

    @After
    public void fermer() {
        toutFermer();
    }

    /** Une image 8 x 8 d'une seule valeur. */
    static short[] uni(int valeur) {
        // 64 values fill the 8 x 8 images that SerieDicom(8, 8) writes.
        short[] p = new short[64];
        java.util.Arrays.fill(p, (short) valeur);
        return p;
    }

    /** La valeur du pixel (0,0) de chaque coupe. */
    static String valeurs(ImagePlus imp) {
        StringBuilder s = new StringBuilder();
        // Values are joined by spaces and the trailing space is trimmed, giving e.g. "100 103
        // 109".
        for (int i = 1; i <= imp.getStackSize(); i++) s.append((int) imp.getStack().getProcessor(i).getPixelValue(0, 0)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void uneSerieCoronaleSOuvreTrieeSelonY() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        // Spacing Between Slices (0018,0088) is given a null value for this series.
        serie.tags.put("0018,0088", null);
        // Files are written in shuffled y order; pixel value 100 + y records each slice's
        // position.
        int[] y = {15, 0, 27, 3, 9, 21};
        for (int i = 0; i < y.length; i++) serie.coupe(dossier, "IM" + i, uni(100 + y[i]), y[i]);

        UroIrmVolFctCroy_OV m = manager(ouvrir(new File(dossier, "IM0")));
        // Sorted y is 0, 3, 9, 15, 21, 27, which gives these values; the spacing must be 3, the
        // first gap.
        assertEquals("100 103 109 115 121 127", valeurs(m.imp));
        assertEquals(3f, m.sliceSpacing, 0);
        String info = (String) m.imp.getProperty("Info");
        // The info must carry image number 6 at position y 27, the last slice, and no Slice
        // Thickness line.
        assertTrue(info, info.contains("#Image Number:6\nImage Position (Patient): 0\\27.0\\0"));
        assertFalse(info, info.contains("Slice Thickness"));
    }

    @Test
    public void deuxSeriesLaSecondeChoisieSOuvre() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        for (int i = 0; i < 6; i++) serie.coupe(dossier, "a" + i, uni(100), 4 * i);
        // Patient ID (0010,0020) changes for the next four files, which makes a second series.
        serie.tags.put("0010,0020", "ID0002");
        for (int i = 0; i < 4; i++) serie.coupe(dossier, "b" + i, uni(200), 4 * i);

        kidneyVolume(new File(dossier, "a0"));
        Window choix = fenetre("Option Dicom List");
        JComboBox<?> combo = composants(choix, JComboBox.class).get(0);
        assertEquals(2, combo.getItemCount());
        // Index 1 is the second series: four slices of 200.
        surEdt(() -> combo.setSelectedIndex(1));
        clic(choix, "ok");
        clic(options(null, null, false), "ok");
        ImagePlus imp = manager(fenetre("Volume Manager")).imp;
        assertEquals(4, imp.getStackSize());
        assertEquals("200 200 200 200", valeurs(imp));
    }

    @Test
    public void uneSerieDynamique2DSOrdonneSelonLeTemps() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        int[] rang = {2, 0, 4, 1, 3};
        for (int i = 0; i < rang.length; i++) {
            // Rank r gets Content Time 120000 + 10 * (r / 2) and Trigger Time 100 r; ranks 0 and 1
            // share a content time, as do 2 and 3, so only the trigger time separates them.
            serie.tags.put("0008,0033", String.valueOf(120000 + 10 * (rang[i] / 2)));
            serie.tags.put("0018,1060", String.valueOf(100 * rang[i]));
            serie.image(dossier, "IM" + i, uni(10 * (rang[i] + 1)), "0\\0\\0");
        }
        // Files IM0 to IM4 hold ranks 2, 0, 4, 1, 3, yet they open as 10 to 50 in rank order.
        assertEquals("10 20 30 40 50", valeurs(manager(ouvrir(new File(dossier, "IM0"))).imp));
        toutFermer();

        // Les images 2 a 4 seulement.
        kidneyVolume(new File(dossier, "IM0"));
        // With 3 and 2 in the options, the files used are IM1 to IM3, ranks 0, 4 and 1, hence 10
        // 20 50.
        clic(options("3", "2", false), "ok");
        assertEquals("10 20 50", valeurs(manager(fenetre("Volume Manager")).imp));
    }

    /** 4 temps (trigger 100 t) aux 3 positions "x\y\z" donnees, IMtp ; la valeur est 100 (p + 1) + t. */
    static void dynamique3D(File dossier, String... positions) throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        // Times are written from 3 down to 0, so file order runs against time order.
        for (int t = 3; t >= 0; t--) {
            serie.tags.put("0018,1060", String.valueOf(100 * t));
            for (int p = 0; p < 3; p++) serie.image(dossier, "IM" + t + p, uni(100 * (p + 1) + t), positions[p]);
        }
    }

    @Test
    public void uneSerieDynamique3DOuvreLaPositionChoisieSelonLeTemps() throws Exception {
        dynamique3D(dossier, "0\\0\\0", "0\\4\\0", "0\\8\\0");
        kidneyVolume(new File(dossier, "IM00"));
        clic(options(null, null, false), "ok");
        Window bd = fenetre("3D Dynamic Stack Detected");
        calme();
        // The preview bounds are saved to check that Next neither moves nor resizes it.
        Rectangle apercu = composants(bd, ImageCanvas.class).get(0).getBounds();
        clic(bd, "Next");
        calme();
        assertEquals(apercu, composants(bd, ImageCanvas.class).get(0).getBounds());
        clic(bd, "OK");
        // After one Next the second position, p = 1, is kept: 200 to 203 over the four times.
        assertEquals("200 201 202 203", valeurs(manager(fenetre("Volume Manager")).imp));
        toutFermer();

        // Une serie axiale, des images 4 a 9 seulement (temps 1 et 2).
        File axiale = Files.createTempDirectory("serie").toFile();
        dynamique3D(axiale, "0\\0\\0", "0\\0\\4", "0\\0\\8");
        kidneyVolume(new File(axiale, "IM00"));
        // Of 12 images, three per time, images 4 to 9 are times 1 and 2; one Next again picks p =
        // 1, giving 201 202.
        clic(options("6", "4", false), "ok");
        bd = fenetre("3D Dynamic Stack Detected");
        clic(bd, "Next");
        calme();
        clic(bd, "OK");
        assertEquals("201 202", valeurs(manager(fenetre("Volume Manager")).imp));
    }

    @Test
    public void unDossierSansImageDicomNOuvreRien() throws Exception {
        Files.write(new File(dossier, "notes.txt").toPath(), "rien".getBytes());
        // Neither a text file nor 300 zero bytes is a DICOM image.
        Files.write(new File(dossier, "rien.dat").toPath(), new byte[300]);
        Thread t = kidneyVolume(new File(dossier, "rien.dat"));
        Window erreur = fenetre("Error ");
        assertTrue(textes(erreur), textes(erreur).contains("No Dicom images were found"));
        clic(erreur, "OK");
        // join waits at most ATTENTE; the thread must have ended once the error is dismissed.
        t.join(ATTENTE);
        assertFalse(t.isAlive());
        assertFalse(visible("Volume Manager"));
        assertNull(WindowManager.getCurrentImage());
    }

    @Test
    public void lesOptionsDebutTotalHuitBitsEtInfo() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        // Six slices 4 mm apart, with values 100 to 105.
        for (int i = 0; i < 6; i++) serie.coupe(dossier, "IM" + i, uni(100 + i), 4 * i);
        kidneyVolume(new File(dossier, "IM0"));
        Window opt = options("3", "2", true);
        clic(opt, "Info...");
        Window info = fenetre("Stack information");
        List tags = composants(info, List.class).get(0);
        int i = 0;
        while (!tags.getItem(i).startsWith("0018,0050")) i++;
        tags.select(i);
        clic(info, "->");
        calme();
        clic(info, "ok");
        fermee("Stack information");
        clic(opt, "ok");
        ImagePlus imp = manager(fenetre("Volume Manager")).imp;
        assertEquals(3, imp.getStackSize());
        assertEquals(ImagePlus.GRAY8, imp.getType());
        // With 3 and 2 and the 8-bit box, the stack has three 8-bit slices, and the info holds the
        // Slice Thickness tag picked in the Info dialog.
        assertTrue(((String) imp.getProperty("Info")).contains("Slice Thickness: 4"));
    }

    @Test
    public void annulerLOuvertureNOuvreRien() throws Exception {
        SerieDicom.fantome(dossier);
        Thread t = kidneyVolume(new File(dossier, "IM01.dcm"));
        // Cancel in the options must end the thread with nothing opened.
        clic(options(null, null, false), "cancel");
        t.join(ATTENTE);
        assertFalse(t.isAlive());
        assertFalse(visible("Volume Manager"));
        assertNull(WindowManager.getCurrentImage());

        // Fermer le choix de la coupe d'une serie dynamique 3D.
        File dynamique = Files.createTempDirectory("serie").toFile();
        dynamique3D(dynamique, "0\\0\\0", "0\\4\\0", "0\\8\\0");
        t = kidneyVolume(new File(dynamique, "IM00"));
        clic(options(null, null, false), "ok");
        Window bd = fenetre("3D Dynamic Stack Detected");
        // Closing the position picker by its close box must also end the thread.
        poster(bd, new WindowEvent(bd, WindowEvent.WINDOW_CLOSING));
        t.join(ATTENTE);
        assertFalse(t.isAlive());
        assertFalse(visible("Volume Manager"));
    }

    @Test
    public void desImagesSansIdDePatientFontUneAutreSerie() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        for (int i = 0; i < 3; i++) serie.coupe(dossier, "a" + i, uni(100), 4 * i);
        // The last two files have a null Patient ID; after Yes in the error dialog they are listed
        // as a second series.
        serie.tags.put("0010,0020", null);
        for (int i = 0; i < 2; i++) serie.coupe(dossier, "b" + i, uni(200), 4 * i);

        kidneyVolume(new File(dossier, "a0"));
        clic(fenetre("Error while loading dicom image"), "Yes");
        Window choix = fenetre("Option Dicom List");
        assertEquals(2, composants(choix, JComboBox.class).get(0).getItemCount());
    }

    @Test
    public void supprimerUneCoupeRecalculeLesTempsDeLaPile() throws Exception {
        SerieDicom serie = new SerieDicom(8, 8);
        // The fourth slice has no Content Time.
        String[] temps = {"120030", "120010", "120020", null};
        for (int i = 0; i < 4; i++) {
            serie.tags.put("0008,0033", temps[i]);
            serie.coupe(dossier, "IM" + i, uni(100), 4 * i);
        }
        ImagePlus imp = manager(ouvrir(new File(dossier, "IM0"))).imp;
        DicomImageStack pile = (DicomImageStack) imp.getStack();
        imp.setSlice(2);
        IJ.run(imp, "Delete Slice", "");
        // After each deletion, the stack's first and last time properties are compared with the
        // per-image times of the slices that remain.
        assertEquals(pile.GetImageTime(2).toString(), pile.GetStackProp(DicomImageStack.FIRST_TIME_KEY));
        imp.setSlice(1);
        IJ.run(imp, "Delete Slice", "");
        assertEquals(pile.GetImageTime(1).toString(), pile.GetStackProp(DicomImageStack.FIRST_TIME_KEY));
        assertEquals(pile.GetImageTime(1).toString(), pile.GetStackProp(DicomImageStack.LAST_TIME_KEY));
    }
}
