/*
 * Stacks the region of interest of every slice side by side in one 16-bit strip, converts that
 * strip to float and clusters it with KMeans to get class centres, then runs Filtre_Croyance_3D on
 * the original stack with those centres. The second constructor takes the centres from the caller,
 * so run skips filling the strip and skips clustering. Either way run stores the filter's output
 * stack in imgPlusGlobal, which stays null until run has been called.
 */
package vol.Filtre_2D_3D;

import ij.ImagePlus;
import ij.plugin.filter.Duplicater;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackConverter;

import java.awt.Rectangle;

class Concatenation_image {
    ImagePlus imp;

    ImagePlus imgPlusGlobal;
    /**
     * Parameter vector length; index 7 holds the class count read by both constructors.
     */
    static int Nbr_parametres = 9;
    private double[] Parametres_Filtre = new double[Nbr_parametres]; // construit un tableau pour les parametres
    private int[] Classes_Filtre;
    private boolean Man_vs_auto;
    private int Nbr_classe;

    public ImagePlus getImgPlusGlobal() {
         return imgPlusGlobal;
    }

    public Concatenation_image(ImagePlus imp, double[] Parametres_Filtre_a) {

        this.imp = imp;
        this.Parametres_Filtre = Parametres_Filtre_a;
        this.Man_vs_auto = false;
        Nbr_classe = (int) Parametres_Filtre_a[7];
    }

    public Concatenation_image(ImagePlus imp, double[] Parametres_Filtre_a, int[] Classes_Filtre_a) {
        

        this.imp = imp;
        this.Parametres_Filtre = Parametres_Filtre_a;
        this.Man_vs_auto = true;
        this.Nbr_classe = (int) Parametres_Filtre_a[7];
        this.Classes_Filtre = Classes_Filtre_a;
    }

    public void run(ImageProcessor ip) {

        Rectangle r = ip.getRoi();
        int width = r.width;
        int height = r.height;
        int nbr_slices = imp.getStackSize();
     
        int position_x = 0;
        int nbr_pixels = width * height;

        float valeur_pixel = 0;
        // Slice i (1-based) fills columns (i-1)*width to i*width-1; for a 100x50 region over 3
        // slices the strip is 300x50 and slice 2 covers columns 100 to 199.
        ShortProcessor ip_concatene = new ShortProcessor(width * nbr_slices, height); // Concateation selon X decalage = width

        // ATTENTION ! les slices de l'ImagePlus commencent a l'indice 1
        if (!Man_vs_auto) {
            for (int i = 1; i < nbr_slices + 1; i += 1) {
                // concatenation
                imp.setSlice(i);
                ImageProcessor ip_work = imp.getProcessor();
                for (int j = r.y; j < (r.y + r.height); j += 1) {
                    for (int k = r.x; k < (r.x + r.width); k += 1) {
                        valeur_pixel = ip_work.getPixelValue(k, j);
                        // The 32768 offset moves a value read as -32768 to 0, so signed 16-bit
                        // values fit the unsigned range of a ShortProcessor.
                        ip_concatene.putPixelValue(k + position_x - r.x, j - r.y, valeur_pixel + 32768);
                    }
                }
                // Advances the column offset by one region width, so the next slice lands just to
                // the right of this one.
                position_x += r.width;
            }
// end of loop concatenation
        }
        ImagePlus imp_concatene = new ImagePlus("Image concaténée", ip_concatene);
        // Scaling stays off during this conversion, so KMeans clusters the offset pixel values
        // rather than rescaled ones.
        ImagePlus imp_concatene_float = convertToFloatStack(imp_concatene);

        if (!Man_vs_auto) {
            // k_means
            KMeans classification = new KMeans(Nbr_classe);
            classification.run(imp_concatene_float.getStack());
            // The class count and centres are read from the static KMeans.config, so they reflect
            // the clustering run just above.
            Filtre_Croyance_3D Filtre_croyance = new Filtre_Croyance_3D(imp, KMeans.config.numberOfClusters, KMeans.config.classe, Parametres_Filtre);
            Filtre_croyance.run(imp.getProcessor());

            imgPlusGlobal = new ImagePlus("Fonctions de croyances", Filtre_croyance.getImgPGlobal().getStack());

        } else {

            Filtre_Croyance_3D Filtre_croyance = new Filtre_Croyance_3D(imp, Nbr_classe, Classes_Filtre, Parametres_Filtre);
            Filtre_croyance.run(imp.getProcessor());
            imgPlusGlobal = new ImagePlus("Fonctions de croyances", Filtre_croyance.getImgPGlobal().getStack());

        }

    }

    /**
     * Works on a duplicate so the caller's image is left unchanged, and restores the global
     * ImageConverter scaling flag in finally, even when the RGB-stack exception is thrown.
     */
    private static final ImagePlus convertToFloatStack(final ImagePlus imp) {
        // Duplicate the input image
        final ImagePlus sp1 = duplicate(imp);

        // Disable scaling during the conversion, restored afterwards
        final boolean doScalingOriginal = ImageConverter.getDoScaling();
        try {
            ImageConverter.setDoScaling(false);
            if (sp1.getType() == ImagePlus.COLOR_RGB) {
                // A single RGB image is split into an RGB stack
                if (sp1.getStackSize() > 1)
                    // This is not supported
                    throw new RuntimeException("Unsupported image type: stack of COLOR_RGB");

                // A single RGB image becomes a three-slice stack, which the branch below then
                // converts with StackConverter.
                final ImageConverter ic = new ImageConverter(sp1);
                ic.convertToRGBStack();
            }

            if (sp1.getStackSize() > 1) {
                // Off-load to ImageJ
                StackConverter sc = new StackConverter(sp1);
                sc.convertToGray32();
            } else {
                // Off-load to ImageJ
                ImageConverter ic = new ImageConverter(sp1);
                ic.convertToGray32();
            }
        } finally {
            // Reset
            ImageConverter.setDoScaling(doScalingOriginal);
        }

        return sp1;
    }

    /**
     * Copies the whole stack under the original title plus a "-duplicate" suffix.
     */
    private static final ImagePlus duplicate(final ImagePlus imp) {
        final Duplicater duplicater = new Duplicater();
        duplicater.setup(null, imp);
        return duplicater.duplicateStack(imp, imp.getTitle() + "-duplicate");
    }
}
