/*
 * Runs Concatenation_image directly, with no dialog, on a synthetic three-level 16-bit stack. It
 * checks that automatic mode gives each interior ROI pixel one of the image's levels, read back
 * with the 32768 shift.
 */
package vol.Filtre_2D_3D;

import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.util.TreeSet;

import org.junit.Test;

public class KMeansTest {

    /** Une pile 16 bits a trois niveaux, en bandes verticales, avec un rectangle de ROI. */
    static ImagePlus troisNiveaux(int[] niveaux) {
        ImageStack pile = new ImageStack(42, 30);
        // Band index (x + s) / 15 moves each boundary one column per slice, e.g. x = 14 is level 0
        // on slice 0 and level 1 on slice 1; x + s is at most 44, so the index stays 0 to 2.
        for (int s = 0; s < 4; s++) {
            ShortProcessor sp = new ShortProcessor(42, 30);
            for (int y = 0; y < 30; y++)
                for (int x = 0; x < 42; x++) sp.set(x, y, niveaux[(x + s) / 15]);
            pile.addSlice(sp);
        }
        ImagePlus imp = new ImagePlus("trois niveaux", pile);
        imp.setRoi(3, 3, 36, 24);
        return imp;
    }

    @Test
    public void leModeAutomatiqueClasseSurLesNiveauxDeLImage() {
        ImagePlus imp = troisNiveaux(new int[] {100, 400, 900});
        Concatenation_image c = new Concatenation_image(imp, new double[] {3, 0.05, 0.9, 10, 10, 10, 1, 3, 0});
        // KMeans.config is static and holds the last run, so it is read after run returns.
        c.run(imp.getProcessor());

        assertEquals(3, KMeans.config.numberOfClusters);
        ImageStack res = c.getImgPlusGlobal().getStack();
        assertEquals(4, res.getSize());
        TreeSet<Integer> valeurs = new TreeSet<Integer>();
        for (int s = 1; s <= res.getSize(); s++) {
            ImageProcessor ip = res.getProcessor(s);
            // The ROI covers x 3 to 38 and y 3 to 26; the loops stay one pixel inside it.
            for (int y = 4; y < 26; y++)
                for (int x = 4; x < 38; x++) valeurs.add(ip.get(x, y));
        }
        // 100, 400 and 900 plus 32768.
        assertEquals("[32868, 33168, 33668]", valeurs.toString());
    }
}
