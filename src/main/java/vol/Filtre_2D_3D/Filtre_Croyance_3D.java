/*
 * Relabels the pixels of an ImageJ image or stack with the class values given to the constructor,
 * using Dempster–Shafer combination of evidence from neighbouring pixels and, for stacks, from the
 * slices above and below. The constructor stores the parameters. run then sends a single image to
 * Filtre_Croyance_2D_E_FAST and a stack to Filtre_Croyance_3D_E, and each path stores its result
 * in imgPGlobal for getImgPGlobal. Each path turns class distances into per-class masses plus an
 * ignorance mass and combines them. A pixel takes its strongest class when that mass beats a
 * decision threshold. Passes repeat until no pixel changes or the pass limit is reached, and then
 * the threshold is lowered and the passes start again until it reaches zero or below.
 */
package vol.Filtre_2D_3D;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Rectangle;

class Filtre_Croyance_3D {
    /**
     * Source image. The stack path moves its current slice with setSlice, so after run it is left
     * on the last slice.
     */
    ImagePlus imp;
    
    //Declaration des parametres du filtre
    private double Gamma=0;
    /**
     * Alpha and Fiabilite are passed to calcul_matrice_affaiblissement. The stack path passes 0.15
     * times Alpha for the slices above and below.
     */
    private double Alpha=0;
    /**
     * Stored as a fraction, so a reliability of 90 in the parameter array becomes 0.9.
     */
    private double Fiabilite=0;
    /**
     * Threshold in percent, compared with the winning mass times 100. The filter methods lower it
     * in place: the 2D path leaves it at zero or below, while the stack path restores it from a
     * copy for each slice.
     */
    private double Decision_initiale =0;
    /**
     * Amount taken off the threshold after each round. The rounds end only when the threshold
     * reaches zero or below, so a positive value is needed for them to end when the threshold
     * starts above zero.
     */
    private double Decroissance_decision =0;
    private double Taille_voxel=0;
    
    //Declaration des variables du filtre
    private int width;
    private int height;
    /**
     * Set by run from the stack size. The stack path uses it to tell the first, middle and last
     * slices apart, so it must be set before Filtre_Croyance_3D_E is called.
     */
    private int nbr_stacks;
    /**
     * Side of the square neighbourhood window. The window loops span 2*(taille_filtre/2)+1
     * positions per axis, which matches the taille_filtre*taille_filtre rows of Masse_voisins only
     * when the size is odd.
     */
    private int taille_filtre=0;
    /**
     * Limit on relabelling passes per threshold round. Every round runs at least one pass.
     */
    private int Iteration_max=0;
    private int Image_type=0;
    public int nbr_classes =0;
    /**
     * Class value for each class index, already shifted for 16-bit images. A pixel assigned to
     * class k is written with classe[k].
     */
    int [] classe;
    
        
        /**
         * Result of the filter; it stays null until one of the two filter paths has completed.
         */
        public ImagePlus imgPGlobal;

	public ImagePlus getImgPGlobal() {
		return imgPGlobal;
	}

   /* 
    //  ********** Constructeur **********          
                           */
    
    public Filtre_Croyance_3D(ImagePlus imp, int nbr_classes_a, int [] classe_a,double [] Parametres_filtre_a){
        
        this.imp=imp;
        
        nbr_classes = nbr_classes_a;
        
        // Sized from nbr_classes, so classe_a must hold at least that many values; any extra
        // values are ignored.
        classe = new int[nbr_classes];
        
        // Parameter layout: 0 window size, 1 Gamma, 2 Alpha, 3 reliability in percent, 4 initial
        // threshold in percent, 5 threshold decrement, 6 pass limit. Index 6 is the highest read,
        // so the array needs at least seven entries.
        taille_filtre = (int)Parametres_filtre_a[0];
        Gamma = Parametres_filtre_a[1];
        Alpha = Parametres_filtre_a[2];
        Fiabilite = (Parametres_filtre_a[3]/100.00);
        Decision_initiale = Parametres_filtre_a[4];
        Decroissance_decision = Parametres_filtre_a[5];
        Iteration_max = (int)Parametres_filtre_a[6];
        
        
        Image_type = imp.getType();
        
        for (int i=0; i<nbr_classes;i++) {
            // For 16-bit images each class value is shifted by 32768, so class 100 becomes 32868,
            // to match the offset the filter adds to source pixels before comparing them.
            if (Image_type==ImagePlus.GRAY16) classe[i]=classe_a[i]+32768;
            else classe[i]=classe_a[i];
        }
    }
    
    /*
    //  ********** Routines du determination de la methode **********          
                 
    // La routine va determiner s'il s'agit d'une image en 2D simple ou en 3D
    // selon le nombre de slices de l'image
    */
    
    public void run(ImageProcessor ip){
        
        
       // One slice goes to the 2D filter with the given processor. A stack goes to the 3D filter,
       // which replaces ip with each slice's own processor.
       nbr_stacks = imp.getStackSize();
       
       if (nbr_stacks ==1){
	   Filtre_Croyance_2D_E_FAST(ip);
       }
       
       
       else{
           Filtre_Croyance_3D_E(ip);
       }       
    }
    
    /*
    //  ********** Routines du fitre en 2D **********                                
     */
    
    public void Filtre_Croyance_2D_E_FAST(ImageProcessor ip) {
        
        //Recuperation des coordonnees de la ROI ...........................................
        Rectangle r = ip.getRoi();
        // Stop values are exclusive. The distance and conflict arrays are indexed relative to the
        // ROI as (y-start_y)*width_ROI+(x-start_x).
        int start_x = r.x;
        int start_y = r.y;
        int stop_x = r.x + r.width;
        int stop_y = r.y + r.height;
        int width_ROI = r.width;
        int height_ROI = r.height;
        
        
        //Declaration des variables propres au filtre .........................................
         width = ip.getWidth();
         height = ip.getHeight();
        
        // ip2 receives every visited pixel of a pass and becomes the source of the next pass.
        // Pixels outside the traversal bounds are never written and stay zero.
        ShortProcessor ip2 = new ShortProcessor(width,height);
        ImageStack ims_conflit = new ImageStack(width, height);
        ImageStack ims_resultat_FC = new ImageStack(width, height);
        
        int nombre_iteration_max = Iteration_max;
        int nbr_pixels = width_ROI*height_ROI;
        
        int [][] distance_euclidienne = new int[nbr_pixels][nbr_classes];
        double [][] Masse_voisins = new double [taille_filtre*taille_filtre][nbr_classes + 1];
        double [] Masse_fusion = new double [nbr_classes + 1];
        double [][] Affaiblissement = new double[taille_filtre][taille_filtre];
        double [] pixels_image_conflit = new double[nbr_pixels];
        
        double conflit_max = 0.;
        double conflit_min = 1.;
        double bet_max = 0.;
        
        
        int Classe_retenu =0;
        int nbr_iteration=0;
        boolean image_stable=true;
        
        // Integer division makes this half the window width, for example 2 for a window 5 pixels
        // wide; Math.round is given an int that is already whole.
        int pixel_ref_x=Math.round(taille_filtre/2);
        int pixel_ref_y=Math.round(taille_filtre/2);
        
        int Val_puissance=0;
        int decalage = pixel_ref_x;
        
        
        //Bornes de parcours pour prendre en compte les bords de l'image..........................
        int debut_parcours_x = start_x+decalage;
        int fin_parcours_x = stop_x-decalage;
        int debut_parcours_y = start_y+decalage;
        int fin_parcours_y = stop_y-decalage;
        
        //Creation des slices d'image de type composante.........................................
        Composante_2D slice_principal = new Composante_2D(ip, nbr_classes, taille_filtre);
        
        //Calcul des distances et de la matrice d'affaiblissement de chaque composante................................................
        slice_principal.calcul_distance_euclidienne(imp, 1, classe, Image_type);
        slice_principal.calcul_matrice_affaiblissement(Alpha,Fiabilite);
        Affaiblissement = slice_principal.Affaiblissement;
        
        
        
        
        // Only the source pixels of a 16-bit image are shifted to the scale of classe; ip2, read
        // after the first pass, already holds values on that scale.
        int decalage_valeur = (Image_type==ImagePlus.GRAY16) ? 32768 : 0;
        
        // Each round runs passes at one threshold and then lowers it. With a threshold of 90 and a
        // decrement of 10, the rounds use 90, 80, ..., 10, nine rounds in all.
        do{
            // The pass budget is reset for each round.
            nombre_iteration_max=Iteration_max;
            ImageProcessor ipconflit;
            
            do {
                
                image_stable = true;
                ipconflit = new ByteProcessor(width,height);
                
                // The local copy fixes the distances read during this pass. Any change
                // update_distance_euclidienne makes to slice_principal's distances takes effect
                // only on the next pass.
                for (int i=0; i<nbr_pixels; i++){
                    for (int j=0; j<nbr_classes;j++){
                        distance_euclidienne[i][j] = slice_principal.distance_euclidienne[i][j];
                    }
                }
               
                int current_voisin_x=0;
                int current_voisin_y=0;
                double somme_normalisation=0.;
                for (int j=debut_parcours_y; j<fin_parcours_y; j++){
                    for (int i=debut_parcours_x; i<fin_parcours_x; i++){
                        
                        // The last slot of each neighbour row is the ignorance mass. It starts at
                        // 1 and each class mass is subtracted from it, leaving 1 minus the total
                        // class mass.
                        for (int k=0;k<taille_filtre*taille_filtre;k++) Masse_voisins[k][nbr_classes]=1.;
                        current_voisin_y=0;
                        for (int a=(j-decalage); a<((j+decalage)+1); a++){
                            current_voisin_x=0;
                            for (int b=(i-decalage); b<((i+decalage)+1); b++){
                                somme_normalisation=0.;
                                for (int d=0;d<nbr_classes;d++) {
                                    // The exponentials are summed over the classes so that the
                                    // class masses share out the neighbour's weight from the
                                    // matrix.
                                    somme_normalisation = somme_normalisation + Math.exp(-Gamma*distance_euclidienne[(a-start_y)*width_ROI+(b-start_x)][d]);
                                }
                                for (int c=0;c<nbr_classes;c++) {
                                    // Worked case with Gamma 1, distances 0 and 2, and weight 0.8:
                                    // the exponentials 1 and 0.135 give masses of about 0.705 and
                                    // 0.095, leaving 0.2 for ignorance.
                                    Masse_voisins[current_voisin_x+current_voisin_y*taille_filtre][c]=Affaiblissement[current_voisin_x][current_voisin_y]*Math.exp(-Gamma*distance_euclidienne[(a-start_y)*width_ROI+(b-start_x)][c])/somme_normalisation;
                                    Masse_voisins[current_voisin_x+current_voisin_y*taille_filtre][nbr_classes]=Masse_voisins[current_voisin_x+current_voisin_y*taille_filtre][nbr_classes]-Masse_voisins[current_voisin_x+current_voisin_y*taille_filtre][c];
                                }
                                current_voisin_x++;  
                            }
                            current_voisin_y++;
                        }
                        
                        double [] Pixel_courant = new double[nbr_classes+1];
                        
                        double somme=0.;
                        // Fusion starts from the first window position and folds the others in one
                        // at a time.
                        for (int a=0;a<nbr_classes+1;a++) Masse_fusion[a]=Masse_voisins[0][a];
                        for (int b=1;b<(taille_filtre*taille_filtre);b++){
                            
                            
                            somme = 0.;
                            // somme is the conflict, the mass that the two sources put on
                            // different classes. Ignorance never conflicts.
                            for (int d=0;d<nbr_classes;d++){
                                for (int e=0;e<nbr_classes;e++){
                                    if (d!=e) somme=somme+Masse_voisins[b][d]*Masse_fusion[e];
                                }
                            }
                            
                             for (int c=0;c<nbr_classes;c++){
                                // Normalised combination. For A 0.6, B 0.2, ignorance 0.2 and A
                                // 0.5, B 0.3, ignorance 0.2, the conflict is 0.28, giving A 0.722,
                                // B 0.222 and ignorance 0.056.
                                Masse_fusion[c]=(Masse_fusion[c]*Masse_voisins[b][c]+Masse_fusion[c]*Masse_voisins[b][nbr_classes]+Masse_voisins[b][c]*Masse_fusion[nbr_classes])/(1-somme);
                            }
                            // The ignorance mass survives only where both sources are ignorant.
                            Masse_fusion[nbr_classes]=Masse_fusion[nbr_classes]*Masse_voisins[b][nbr_classes]/(1-somme);
                            
                        }
                         
                    // The conflict of the last fold is scaled to 0–255 against the extremes seen
                    // so far, which are kept across passes and rounds. With min 0.1 and max 0.5, a
                    // conflict of 0.3 maps to 127.5.
                    if (somme>conflit_max) conflit_max = somme;
                    if (somme<conflit_min) conflit_min = somme;
                    pixels_image_conflit[(j-start_y)*width_ROI+(i-start_x)]=(255*(somme-conflit_min))/(conflit_max-conflit_min);
                        
                        
                    // The strict comparison gives ties to the lower class index. If no mass is
                    // above zero, the class from the previous pixel is kept.
                    bet_max=0.0;
                        for (int a=0;a<nbr_classes;a++){
                            if (Masse_fusion[a]>bet_max) {
                                bet_max = Masse_fusion[a];
                                Classe_retenu = a;
                            }
                        }
                        
                        //Test qui determine si la masse de la classe retenue est superieure a notre niveau de decision, et si la valeur du pixel n'est pas deja = a la classe retenu (permet d'eviter les problemes d'images stables). Si les conditions sont verifiees alors un des pixels de l'image a ete modifie (plus d'image stable)
                        if (Masse_fusion[Classe_retenu]*100>Decision_initiale && (int)ip.getPixelValue(i, j)+decalage_valeur!=classe[Classe_retenu]) {
                            image_stable=false;
                            // The pixel gets the class value, and its class distances are updated
                            // to that value for the next pass.
                            ip2.putPixelValue(i, j, classe[Classe_retenu]);
                            slice_principal.update_distance_euclidienne(classe, i, j, classe[Classe_retenu]);
                        }
                        else ip2.putPixelValue(i, j, ip.getPixelValue(i, j)+decalage_valeur);
                        
                    }
                    
                }
                
                    // From here on, ip and ip2 are the same processor. Each pixel's old value is
                    // read before that pixel is overwritten in the pass.
                    ip=ip2;
                    decalage_valeur=0;
                    nbr_iteration++;
                    nombre_iteration_max--;
                    
                    // The whole ROI is copied into a new conflict image each pass; the margin
                    // keeps the zeros it started with.
                    for (int j=start_y; j<stop_y; j++){
                        for (int i=start_x; i<stop_x; i++){
                            ipconflit.putPixelValue(i,j,pixels_image_conflit[(j-start_y)*width_ROI+(i-start_x)]);
                        }
                    }
                    ims_conflit.addSlice("Image de conflit", ipconflit);
                
                
            }while (nombre_iteration_max>0 && image_stable==false);
            
            // The last pass's conflict image is appended again when the passes of a round end.
            ims_conflit.addSlice("Image de conflit",ipconflit);

            // Lowering the threshold lets weaker winning masses relabel pixels in the next round.
            Decision_initiale=Decision_initiale - Decroissance_decision;
            
        }while (Decision_initiale > 0);
        
        // Only ip2 from the final pass of the last round reaches the result, as a stack with one
        // slice.
        ims_resultat_FC.addSlice("Resultat du filtre de croyance", ip2);
        ImagePlus Img_P_Resultat_FC = new ImagePlus("Resultat du FC", ims_resultat_FC);
        this.imgPGlobal = new ImagePlus("Resultat", ims_resultat_FC);
    }

    /*
    //  ********** Routines du fitre en 3D **********                                
     */
    
    public void Filtre_Croyance_3D_E(ImageProcessor ip) {
        
        //Recuperation des coordonnees de la ROI ...........................................
        Rectangle r = ip.getRoi();
        // ROI bounds, exclusive stops and ROI-relative indexing are the same as in the 2D path.
        int start_x = r.x;
        int start_y = r.y;
        int stop_x = r.x + r.width;
        int stop_y = r.y + r.height;
        int width_ROI = r.width;
        int height_ROI = r.height;
        
        
        //Declaration des variables propres au filtre .........................................
         width = ip.getWidth();
         height = ip.getHeight();
        
        ImageStack ims_conflit = new ImageStack(width, height);
        ImageStack ims_resultat_FC = new ImageStack(width, height);
        
        int nombre_iteration_max = Iteration_max;
        int nbr_pixels = width_ROI*height_ROI;
        
        int [][] distance_euclidienne = new int[nbr_pixels][nbr_classes];
        double [][] Masse_voisins = new double [taille_filtre*taille_filtre][nbr_classes + 1];
        double [] Masse_fusion = new double [nbr_classes + 1];
        double [][] Masse_fusion_centre = new double [width_ROI*height_ROI][nbr_classes + 1];
        double [][] Affaiblissement = new double[taille_filtre][taille_filtre];
        double [] pixels_image_conflit = new double[width_ROI*height_ROI];
        
        double conflit_max = 0.;
        double conflit_min = 1.;
        double bet_max = 0.;
        
        
        int Classe_retenu =0;
        int nbr_iteration=0;
        boolean image_stable=true;
        
        int pixel_ref_x=Math.round(taille_filtre/2);
        int pixel_ref_y=Math.round(taille_filtre/2);
        
        int Val_puissance=0;
        int decalage = pixel_ref_x;
        
        
        //Bornes de parcours pour prendre en compte les bords de l'image..........................
        int debut_parcours_x = start_x+decalage;
        int fin_parcours_x = stop_x-decalage;
        int debut_parcours_y = start_y+decalage;
        int fin_parcours_y = stop_y-decalage;
        
        int slice_inf=0;
        int slice_sup=3;
        
        // Copy of the starting threshold, restored for each slice because the rounds of one slice
        // lower the field.
        double Decision_initiale_temp=Decision_initiale;
        
        // Marks the first pass of a slice, which has no earlier distances to compare against.
        boolean first_boucle = true;
           
        //Creation des slices d'image de type composante.........................................
        Composante_2D slice_inferieur = new Composante_2D(ip, nbr_classes, taille_filtre);
        Composante_2D slice_central = new Composante_2D(ip, nbr_classes, taille_filtre);
        Composante_2D slice_superieur = new Composante_2D(ip, nbr_classes, taille_filtre);
        
        
        // Slices are filtered in order. Each slice gets its own ip2 and adds exactly one slice to
        // the result stack.
        for (int nbr_slices=1; nbr_slices<nbr_stacks+1;nbr_slices++){
        //Calcul des distances et de la matrice d'affaiblissement de chaque composante................................................
        ShortProcessor ip2 = new ShortProcessor(width,height);
        
        
        imp.setSlice(nbr_slices);
        ip = imp.getProcessor();
        Decision_initiale = Decision_initiale_temp;
        // The 16-bit shift is reset for each slice because the first pass of each slice reads the
        // raw slice again.
        int decalage_valeur = (Image_type==ImagePlus.GRAY16) ? 32768 : 0;
        
        // Slice numbers 0 and nbr_stacks+1 are passed at the ends of the stack. Those neighbour
        // components are not read in the fusion for the slice they would lie outside.
        slice_inferieur.calcul_distance_euclidienne(imp,nbr_slices-1, classe, Image_type);
        slice_central.calcul_distance_euclidienne(imp,nbr_slices, classe, Image_type);
        slice_superieur.calcul_distance_euclidienne(imp,nbr_slices+1, classe, Image_type);
        // setSlice swaps the pixels of imp's processor, which ip is, so the central slice is set
        // back.
        imp.setSlice(nbr_slices);
        
        // Neighbouring slices get 0.15 times Alpha, while the central slice gets the full value.
        slice_inferieur.calcul_matrice_affaiblissement(0.15*Alpha,Fiabilite);
        slice_central.calcul_matrice_affaiblissement(Alpha,Fiabilite);
        slice_superieur.calcul_matrice_affaiblissement(0.15*Alpha,Fiabilite);
        
        // Each component's in-plane fusion over the interior is computed once per slice and read
        // back from its Masse_fusion array. Only the central component is refreshed later, through
        // update_fusion_masse.
        slice_inferieur.calcul_fusion_niveau_inf(debut_parcours_y, fin_parcours_y, debut_parcours_x, fin_parcours_x, decalage, Gamma);        
        slice_superieur.calcul_fusion_niveau_inf(debut_parcours_y, fin_parcours_y, debut_parcours_x, fin_parcours_x, decalage, Gamma);
        slice_central.calcul_fusion_niveau_inf(debut_parcours_y, fin_parcours_y, debut_parcours_x, fin_parcours_x, decalage, Gamma);
        
          // Resetting the flag skips the refresh scan on the first pass of the new slice.
          first_boucle=true;
        do{
            nombre_iteration_max=Iteration_max;
            ImageProcessor ipconflit;
            
            do {
                image_stable = true;
                ipconflit = new ByteProcessor(width,height);
                boolean modify = false;
                    
                    Affaiblissement = slice_central.Affaiblissement;
                    
                    
                    // Mise a jour de la fusion des masses autour des pixels dont les distances ont change
                    if (!first_boucle) {
                        // For each interior pixel, the window is scanned for a class distance that
                        // differs from the copy taken at the previous pass. Setting c, b and a to
                        // their limits ends all three loops at the first difference, so modify
                        // ends true only when one is found.
                        for (int j=debut_parcours_y; j<fin_parcours_y; j++){
                            for (int i=debut_parcours_x; i<fin_parcours_x; i++){
                                for (int a=(j-decalage); a<((j+decalage)+1); a++){
                                    for (int b=(i-decalage); b<((i+decalage)+1); b++){
                                        for (int c=0; c<nbr_classes;c++){
                                            if (slice_central.distance_euclidienne[(a-start_y)*width_ROI+(b-start_x)][c]!=distance_euclidienne[(a-start_y)*width_ROI+(b-start_x)][c]) {
                                                modify = true;
                                                c = nbr_classes;
                                                a = height;
                                                b = width;
                                            }
                                           else modify=false;
                                        }
                                    }
                                }
                                // Only pixels whose windows changed have their central fusion
                                // recomputed.
                                if (modify) slice_central.update_fusion_masse(decalage, i, j, Gamma);
                            }

                        }
                    }
                    
                            
                
                // The copy becomes the reference that the next pass's scan compares against.
                for (int i=0; i<nbr_pixels; i++){
                    for (int j=0; j<nbr_classes;j++){
                        distance_euclidienne[i][j] = slice_central.distance_euclidienne[i][j];
                    }
                }
                // This takes a reference, not a copy, so the fusion reflects the refreshes just
                // made.
                Masse_fusion_centre = slice_central.Masse_fusion;
               
                int current_voisin_x=0;
                int current_voisin_y=0;
                double somme=0.;
                double somme_normalisation=0.;
                for (int j=debut_parcours_y; j<fin_parcours_y; j++){
                    for (int i=debut_parcours_x; i<fin_parcours_x; i++){
                        
                        // The first slice has no slice below, so the central fusion is combined
                        // only with the slice above.
                        if (nbr_slices==1){
                            double [] P1 = new double[nbr_classes+1];
                            double [] P2 = new double[nbr_classes+1];
                            for (int a=0;a<nbr_classes+1;a++) {
                                P1[a]=Masse_fusion_centre[(i-start_x)+(j-start_y)*width_ROI][a];
                                P2[a]=slice_superieur.Masse_fusion[(i-start_x)+(j-start_y)*width_ROI][a];
                            }
                            somme = 0.;
                            for (int d=0;d<nbr_classes;d++){
                                for (int e=0;e<nbr_classes;e++){
                                    if (d!=e) somme=somme+P1[d]*P2[e];
                                }
                            }

                             for (int c=0;c<nbr_classes;c++){
                                Masse_fusion[c]=(P1[c]*P2[c]+P1[c]*P2[nbr_classes]+P2[c]*P1[nbr_classes])/(1-somme);
                            }
                            Masse_fusion[nbr_classes]=P1[nbr_classes]*P2[nbr_classes]/(1-somme);
                          }
                        
                        // The last slice has no slice above, so the slice below is combined only
                        // with the centre.
                        if (nbr_slices==nbr_stacks){
                          double [] P1 = new double[nbr_classes+1];
                            double [] P2 = new double[nbr_classes+1];
                          for (int a=0;a<nbr_classes+1;a++) {
                                P1[a]=slice_inferieur.Masse_fusion[(i-start_x)+(j-start_y)*width_ROI][a];
                                P2[a]=Masse_fusion_centre[(i-start_x)+(j-start_y)*width_ROI][a];
                            }
                            
                              
                            somme = 0.;
                            for (int d=0;d<nbr_classes;d++){
                                for (int e=0;e<nbr_classes;e++){
                                    if (d!=e) somme=somme+P1[d]*P2[e];
                                }
                            }

                             for (int c=0;c<nbr_classes;c++){
                                Masse_fusion[c]=(P1[c]*P2[c]+P1[c]*P2[nbr_classes]+P2[c]*P1[nbr_classes])/(1-somme);
                            }
                            Masse_fusion[nbr_classes]=P1[nbr_classes]*P2[nbr_classes]/(1-somme);                            
                        }
                        
                        // Middle slices combine the slice below with the centre, and then that
                        // result with the slice above. The conflict kept for the image is the one
                        // from the second combination.
                        if (nbr_slices>1 && nbr_slices<nbr_stacks){
                         double [] P1 = new double[nbr_classes+1];
                            double [] P2 = new double[nbr_classes+1];
                          for (int a=0;a<nbr_classes+1;a++) {
                                P1[a]=slice_inferieur.Masse_fusion[(i-start_x)+(j-start_y)*width_ROI][a];
                                P2[a]=Masse_fusion_centre[(i-start_x)+(j-start_y)*width_ROI][a];
                            }
                            
                              
                            somme = 0.;
                            for (int d=0;d<nbr_classes;d++){
                                for (int e=0;e<nbr_classes;e++){
                                    if (d!=e) somme=somme+P1[d]*P2[e];
                                }
                            }

                             for (int c=0;c<nbr_classes;c++){
                                Masse_fusion[c]=(P1[c]*P2[c]+P1[c]*P2[nbr_classes]+P2[c]*P1[nbr_classes])/(1-somme);
                            }
                            Masse_fusion[nbr_classes]=P1[nbr_classes]*P2[nbr_classes]/(1-somme);
                            
                            for (int a=0;a<nbr_classes+1;a++) {
                                P1[a]=Masse_fusion[a];
                                P2[a]=slice_superieur.Masse_fusion[(i-start_x)+(j-start_y)*width_ROI][a];
                            }

                            
                              
                            somme = 0.;
                            for (int d=0;d<nbr_classes;d++){
                                for (int e=0;e<nbr_classes;e++){
                                    if (d!=e) somme=somme+P1[d]*P2[e];
                                }
                            }

                             for (int c=0;c<nbr_classes;c++){
                                Masse_fusion[c]=(P1[c]*P2[c]+P1[c]*P2[nbr_classes]+P2[c]*P1[nbr_classes])/(1-somme);
                            }
                            Masse_fusion[nbr_classes]=P1[nbr_classes]*P2[nbr_classes]/(1-somme);
                        }
                            
                        pixels_image_conflit[(j-start_y)*width_ROI+(i-start_x)]=somme;
                    if (somme>conflit_max) conflit_max = somme;
                    if (somme<conflit_min) conflit_min = somme;
                    // Scaled to 0–255 as in the 2D path. The running extremes are shared across
                    // all slices.
                    pixels_image_conflit[(j-start_y)*width_ROI+(i-start_x)]=(255*(somme-conflit_min))/(conflit_max-conflit_min);
                        
                        
                    bet_max=0.0;
                        for (int a=0;a<nbr_classes;a++){
                            if (Masse_fusion[a]>bet_max) {
                                bet_max = Masse_fusion[a];
                                Classe_retenu = a;
                            }
                        }
                        
                        // Same decision rule as in the 2D path, using the fused masses of the
                        // three slices.
                        if (Masse_fusion[Classe_retenu]*100>Decision_initiale && (int)ip.getPixelValue(i, j)+decalage_valeur!=classe[Classe_retenu]) {
                            image_stable=false;
                            ip2.putPixelValue(i, j, classe[Classe_retenu]);
                            // The updated distances make the next pass's scan refresh the fusion
                            // around this pixel.
                            slice_central.update_distance_euclidienne(classe, i, j, classe[Classe_retenu]);
                        }
                        else ip2.putPixelValue(i, j, ip.getPixelValue(i, j)+decalage_valeur);
                        
                    }
                    
                }
                
                    // As in the 2D path, ip and ip2 become one processor from here on.
                    ip=ip2;
                    decalage_valeur=0;
                    nbr_iteration++;
                    nombre_iteration_max--;
                    
                    for (int j=start_y; j<stop_y; j++){
                        for (int i=start_x; i<stop_x; i++){
                            ipconflit.putPixelValue(i,j,pixels_image_conflit[(j-start_y)*width_ROI+(i-start_x)]);
                        }
                    }
                    // Later passes, including those in later rounds for this slice, run the
                    // refresh scan.
                    first_boucle=false;
                
                    
            }while (nombre_iteration_max>0 && image_stable==false);
            
            // Unlike the 2D path, a single conflict image is kept for each round.
            ims_conflit.addSlice("Image de conflit",ipconflit);

            Decision_initiale=Decision_initiale - Decroissance_decision;
            
            // A positive threshold starts another round. Otherwise the slice's final ip2 is
            // appended to the result and the round loop ends.
            if (Decision_initiale > 0);
            else {
                ims_resultat_FC.addSlice("Resultat du filtre de croyance", ip2);
                break;
            }
               
        }while (true);
       
            
        }
        
        ImagePlus Img_P_Resultat_FC = new ImagePlus("Resultat du FC", ims_resultat_FC);
        // The result stack holds one filtered slice per input slice, in input order.
        this.imgPGlobal = new ImagePlus("Resultat", ims_resultat_FC);
    }
}
