package vol.Filtre_2D_3D;

import ij.ImageStack;

import java.util.Arrays;

/**
 * K-means a une dimension sur les valeurs des pixels (algorithme de Lloyd), sans hasard : les
 * centres partent de min + (max - min) * (i + 0.5) / k. Les pixels de Concatenation_image sont
 * decales de +32768 ; config.classe rend les centres dans les unites de l'image (centre - 32768,
 * arrondi), en ordre croissant, comme les valeurs du mode manuel.
 */
class KMeans {

    static class Config {
        int numberOfClusters;
        int[] classe;
    }

    /** Resultat de la derniere classification, lu par Concatenation_image. */
    static Config config = new Config();

    static final int ITERATION_MAX = 100;
    static final int DECALAGE = 32768;

    private int nbr_classes;

    public KMeans(int nbr_classes_a) {
        nbr_classes = nbr_classes_a;
    }

    public void run(ImageStack stack) {
        int nbr_pixels = stack.getWidth() * stack.getHeight();
        float[] valeurs = new float[nbr_pixels * stack.getSize()];
        for (int s = 1; s <= stack.getSize(); s++) {
            System.arraycopy((float[]) stack.getProcessor(s).convertToFloat().getPixels(), 0, valeurs, (s - 1) * nbr_pixels, nbr_pixels);
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : valeurs) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        double[] centres = new double[nbr_classes];
        for (int i = 0; i < nbr_classes; i++) centres[i] = min + (max - min) * (i + 0.5) / nbr_classes;

        int[] appartenance = new int[valeurs.length];
        Arrays.fill(appartenance, -1);
        boolean change = true;
        for (int iteration = 0; change && iteration < ITERATION_MAX; iteration++) {
            change = false;
            double[] somme = new double[nbr_classes];
            int[] effectif = new int[nbr_classes];
            for (int p = 0; p < valeurs.length; p++) {
                int proche = 0;
                for (int c = 1; c < nbr_classes; c++) {
                    if (Math.abs(valeurs[p] - centres[c]) < Math.abs(valeurs[p] - centres[proche])) proche = c;
                }
                if (appartenance[p] != proche) {
                    appartenance[p] = proche;
                    change = true;
                }
                somme[proche] += valeurs[p];
                effectif[proche]++;
            }
            // Un centre qui perd tous ses pixels garde sa valeur.
            for (int c = 0; c < nbr_classes; c++) {
                if (effectif[c] > 0) centres[c] = somme[c] / effectif[c];
            }
        }

        Config resultat = new Config();
        resultat.numberOfClusters = nbr_classes;
        resultat.classe = new int[nbr_classes];
        Arrays.sort(centres);
        for (int c = 0; c < nbr_classes; c++) resultat.classe[c] = (int) Math.round(centres[c] - DECALAGE);
        config = resultat;
    }
}
