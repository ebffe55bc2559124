package vol.Filtre_2D_3D;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.Rectangle;

/**
 * Per-slice belief data for a 2D ROI: each pixel's distances to the classes, the neighbour
 * weighting matrix and the fused masses. Pixel arrays are ROI-relative, indexed (y - start_y) *
 * width + (x - start_x).
 */
class Composante_2D implements Cloneable
{
    
    public    int[][]  distance_euclidienne;
    public   double[][]  Affaiblissement;
    public   double[][]  Masse_fusion;


    int nbr_classes;

    // Dimension de l'image : taille. La taille peut etre celle d'une ROI.
    // Les dimensions de l'image sont conservees, mais la surface a filtrer n'est
    // plus l'image complete. Elle est comprise entre start_x, start_y et stop_x, stop_y.

    int taille_filtre;
    int width;
    int height;
    int nbr_pixels;

    // pixel de depart/arrivees x et y a filtrer
    int     start_x = 0;
    int     start_y = 0;
    int     stop_x = 0;
    int     stop_y = 0;




    public    Composante_2D(ImageProcessor ip_a, int nbr_classes_a, int taille_filtre_a)
    {
        nbr_classes   = nbr_classes_a;  // nombre de classes --> taille du vecteur de croyance
        taille_filtre = taille_filtre_a; // taille du filtre --> dimension de la matrice d'affaiblissement

        Rectangle r = ip_a.getRoi();
        width = r.width;
        height = r.height;
        nbr_pixels = width * height;

        start_x = r.x;
        start_y = r.y;
        // stop_x and stop_y are exclusive bounds.
        stop_x = r.x + r.width;
        stop_y = r.y + r.height;

        distance_euclidienne    = new int[nbr_pixels][nbr_classes];
        Affaiblissement         = new double[taille_filtre][taille_filtre];
        // One column per class plus a last column for the ignorance mass.
        Masse_fusion            = new double[width*height][nbr_classes_a+1];

    }

    /*
    ! public void    calcul_distance_euclidienne : procedure commune au niveau inferieur et superieur vaut donc
    ! pour l'initialisation du filtre ou si on veut changer de valeur (d)eps et la relancer.
    ! Il s'agit de calculer la distance euclidienne de chaque pixel par rapport aux classes fournies par le K_means
    !
    ! .. Parametres
    !       imp_a          : l'image en cours de filtrage
    !       Slice_concerne : numero du slice a filtrer
    !       Image_type     : mode de l'image affichee par ImageJ  ici 1:GRAY_16_BITS
    !       classe_a[a]    : les a classes fournies par K_means
    */
    public void     calcul_distance_euclidienne(ImagePlus imp_a, int Slice_concerne_a, int[] classe_a, int Image_type_a)
    {
        // Changes the current slice of imp_a as a side effect.
        imp_a.setSlice(Slice_concerne_a);
        ImageProcessor slice_courant = imp_a.getProcessor();


        // Lecture image source
        for (int j=0;j<height;j++)
        {
            for (int i=0;i<width;i++)
            {
                // The distance is the absolute grey-level difference, with the pixel value
                // truncated to int. For type 1 the +32768 shift puts pixels on the same scale as
                // classes found on the shifted concatenated image.
                for (int a=0; a<nbr_classes; a++)
                {
                    // calcul de la distance euclidienne
                    if (Image_type_a == ImagePlus.GRAY16)
                            distance_euclidienne[j*width + i][a] =  Math.abs(  (int) slice_courant.getPixelValue(start_x + i,start_y + j)+32768-classe_a[a]);// decalage ROI
                    else
                            distance_euclidienne[j*width + i][a] =  Math.abs(  (int) slice_courant.getPixelValue(start_x + i,start_y + j)-classe_a[a]);// decalage ROI
                }
            }
        }
    }




    /*
    !calcul_fusion_niveau_inf : cette procedure fait la fusion des donnees pour chaque pixel dans un seul plan
    .. Parametres :
    !  .  Affaiblissement  : matrice d'affaiblissement
    !  .  Masse_fusion     : matrice de fusion = N fusions successives
    !  -- Pour pouvoir eliminer les effets de bord, on va utiliser un parcour minimal des pixels
    !  -- via les bornes debut_parcours_x/y_a et fin_parcours_x/y_a.
    */
    public void     calcul_fusion_niveau_inf(int debut_parcours_y_a,int fin_parcours_y_a,int debut_parcours_x_a,int fin_parcours_x_a,int decalage_a, double Gamma_a)
    {
        int     current_voisin_x=0;         // ATTENTION A COMMENCER A 0
        int     current_voisin_y=0;         // ATTENTION A COMMENCER A 0
        double  somme=0;
        double  somme_normalisation =0;


        double[][] Masse_voisins;       // stockage des masses de chaque decision pour un pixel
        Masse_voisins = new double[taille_filtre * taille_filtre][nbr_classes+1];

     	// Bounds are absolute image coordinates. They must keep the whole window inside the ROI,
     	// i.e. start + decalage_a <= debut and fin <= stop - decalage_a. decalage_a must equal
     	// (taille_filtre - 1) / 2 so the window matches Affaiblissement.
     	for (int j=debut_parcours_y_a ; j< fin_parcours_y_a ; j++)
        {
            for (int i = debut_parcours_x_a; i <  fin_parcours_x_a ; i++)
	        {
                // ==> Initialiser la matrice de Masse_voisins <==
                for (int k=0; k< taille_filtre * taille_filtre; k++)
                    Masse_voisins[k][nbr_classes] =  1.0;               // mettre la masse "d'ignorance" a 1

                current_voisin_y = 0;
                for (int a = (j - decalage_a); a < (j + decalage_a +1); a++)
                {
                    current_voisin_x = 0;
                    for (int b=(i-decalage_a); b < (i+decalage_a +1); b++)
                    {
                        // Each neighbour's class masses sum to its Affaiblissement weight and the
                        // rest is ignorance. Example: weight 0.8, Gamma 0.1, distances 0 and 10
                        // give masses 0.585 and 0.215, ignorance 0.2.
                        somme_normalisation=0;
                        for (int d=0; d< nbr_classes; d++)
                        {
                            somme_normalisation+=Math.exp(-1*Gamma_a*distance_euclidienne[(a-start_y)*width + (b-start_x)][d]);
                        }
                        for (int c=0; c< nbr_classes; c++)
                        {

                            Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][c] = ( Affaiblissement[current_voisin_x][current_voisin_y] * Math.exp(-1*Gamma_a*distance_euclidienne[(a-start_y)*width + (b-start_x)][c]) ) / somme_normalisation;

                            // L'ignorance reduit sa masse au fur et a mesure des calculs
                            Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][nbr_classes]=Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][nbr_classes]-Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][c];
                        }
                        current_voisin_x++;
                    }
                    current_voisin_y++;
                }

                // ==> Lancer les fusions successives du pixel concerne <==

                double[] Pixel_courant;
                Pixel_courant = new double[nbr_classes+1];    // valeur de la masse globale a un instant donne


                // copier les premieres masses comme reference
                for (int a=0; a< nbr_classes+1;a++)
                    Masse_fusion[i-start_x + (j-start_y) * width][a] = Masse_voisins[0][a];  // il faut consever la valeur de ref

                // Dempster combination of the running result with each neighbour in turn, starting
                // from the top-left neighbour of the window.
                for (int b=1; b< taille_filtre * taille_filtre; b++)
                {
                    somme=0.0;

                    // somme is the conflict: mass one source gives to a class times mass the other
                    // gives to a different class. It must be taken from the masses before this
                    // step's update.
                    for (int d=0; d< nbr_classes; d++) // compute sum
                        for (int e=0; e< nbr_classes; e++ )
                            if (d!=e)
                                somme+=Masse_voisins[b][d]*Masse_fusion[i-start_x + (j-start_y) * width][e];

                    // Updating class c reads only its own value and the ignorance, so updating in
                    // place holds as long as the ignorance is updated after this loop.
                    for (int c=0; c< nbr_classes ; c++ )      // merge a prioris masses two by two
                        Masse_fusion[i-start_x + (j-start_y) * width][c] =
                        ((    ((Masse_fusion[i-start_x + (j-start_y) * width][c] * Masse_voisins[b][c]) + (Masse_fusion[i-start_x + (j-start_y) * width][c] * Masse_voisins[b][nbr_classes]) + (Masse_voisins[b][c] * Masse_fusion[i-start_x + (j-start_y) * width][nbr_classes]))   /   (1.0 - somme)));

                    // L'ignorance reduit sa masse au fur et a mesure des calculs
                    Masse_fusion[i-start_x + (j-start_y) * width][nbr_classes] = (Masse_fusion[i-start_x + (j-start_y) * width][nbr_classes] * Masse_voisins[b][nbr_classes]) / (1.0 - somme);

                }

	        }
        }

    }   // public void     calcul_fusion_niveau_inf

    /**
     * i_a and j_a are absolute image coordinates; valeur_pixel must already be on the scale of
     * classe_a, since no offset is added here.
     */
    public void     update_distance_euclidienne(int[] classe_a, int   i_a, int   j_a, double    valeur_pixel)
    {
        for (int a=0; a<nbr_classes; a++)
        {
            // calcul de la distance euclidienne
            distance_euclidienne[(j_a - start_y)*width + (i_a - start_x)][a] =  Math.abs(  (int) valeur_pixel-classe_a[a]);
        }
    }


    /**
     * Recomputes the fused masses of one pixel, given in absolute coordinates, with the same steps
     * as calcul_fusion_niveau_inf. Its window must also lie inside the ROI, and its neighbours'
     * distances must be current.
     */
    public void     update_fusion_masse(int   decalage_a, int     i_a, int   j_a , double Gamma_a)
    {
        int     current_voisin_x=0;                 // ATTENTION A COMMENCER A 0
        int     current_voisin_y=0;                 // ATTENTION A COMMENCER A 0
        double  somme_normalisation = 0.0;
        double  somme = 0.0;
        double[][] Masse_voisins;                   // stockage des masses de chaque decision pour un pixel
        Masse_voisins = new double[taille_filtre * taille_filtre][nbr_classes+1];

        // ==> Initialiser la matrice de Masse_voisins <==
        for (int k=0; k< taille_filtre * taille_filtre; k++)
            Masse_voisins[k][nbr_classes] =  1.0;               // mettre la masse "d'ignorance" a 1

        current_voisin_y = 0;
        for (int a = (j_a - decalage_a); a < (j_a + decalage_a +1); a++)
        {
            current_voisin_x = 0;

            for (int b=(i_a-decalage_a); b < (i_a+decalage_a +1); b++)
            {
                somme_normalisation=0;
                for (int d=0; d< nbr_classes; d++)
                {
                    somme_normalisation+=Math.exp(-1*Gamma_a*distance_euclidienne[(a-start_y)*width + (b-start_x)][d]);
                }
                for (int c=0; c< nbr_classes; c++)
                {
                    Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][c] = ( Affaiblissement[current_voisin_x][current_voisin_y] * Math.exp(-1*Gamma_a*distance_euclidienne[(a-start_y)*width + (b-start_x)][c]) ) / somme_normalisation;

                    // L'ignorance reduit sa masse au fur et a mesure des calculs
                    Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][nbr_classes]=Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][nbr_classes]-Masse_voisins[ current_voisin_x + (current_voisin_y) * taille_filtre ][c];
                }
                current_voisin_x++;
            }

            current_voisin_y++;
        }

        // ==> Lancer les fusions successives du pixel concerne <==

        double[] Pixel_courant;
        Pixel_courant = new double[nbr_classes+1];    // valeur de la masse globale a un instant donne


        // copier les premieres masses comme reference
        for (int a=0; a< nbr_classes+1;a++)
            Masse_fusion[i_a-start_x + (j_a-start_y) * width][a] = Masse_voisins[0][a];  // il faut consever la valeur de ref

        for (int b=1; b< taille_filtre * taille_filtre; b++)
        {
            somme=0.0;

            for (int d=0; d< nbr_classes; d++) // compute sum
                for (int e=0; e< nbr_classes; e++ )
                    if (d!=e)
                          somme+=Masse_voisins[b][d]*Masse_fusion[i_a-start_x + (j_a-start_y) * width][e];

            for (int c=0; c< nbr_classes ; c++ )  // merge a prioris masses two by two
                Masse_fusion[i_a-start_x + (j_a-start_y) * width][c] =
                ((    ((Masse_fusion[i_a-start_x + (j_a-start_y) * width][c] * Masse_voisins[b][c]) + (Masse_fusion[i_a-start_x + (j_a-start_y) * width][c] * Masse_voisins[b][nbr_classes]) + (Masse_voisins[b][c] * Masse_fusion[i_a-start_x + (j_a-start_y) * width][nbr_classes]))   /   (1.0 - somme)));

            // L'ignorance reduit sa masse au fur et a mesure des calculs
            Masse_fusion[i_a-start_x + (j_a-start_y) * width][nbr_classes] = (Masse_fusion[i_a-start_x + (j_a-start_y) * width][nbr_classes] * Masse_voisins[b][nbr_classes]) / (1.0 - somme);
        }
    }   // public void     update_fusion_masse




    public void     calcul_matrice_affaiblissement(double Alpha_a, double Fiabilite_a)
    {
        // Integer division already truncates, so the centre is taille_filtre/2: 1 for size 3, and
        // off-centre for even sizes.
        int pixel_ref_x = Math.round(taille_filtre/2);
        int pixel_ref_y = Math.round(taille_filtre/2);
        int val_puissance = 0;

        // Carres alignes par rapport au centre
        for (int j=0;j<taille_filtre;j++)
        {
            for (int i=0;i<taille_filtre;i++)
            {
                // formule empirique qui n'est valable que pour une matrice carree (i.e taillex = tailley)
                // de toute facon, il faut un "chanfrein" pour avoir un nombre "naturel"
                // eviter les matrices d'affaiblissement d'ordre 2 !
                // Car sinon : les "coins" deviennent tres "contributif" et cela empeche l'algorithme de converger
                if ( Math.abs(pixel_ref_x - i) > Math.abs(pixel_ref_y - j)) val_puissance  = Math.abs(pixel_ref_x - i);
                else  val_puissance  = Math.abs(pixel_ref_y - j);

                // The weight falls with the square ring (Chebyshev distance) around the centre.
                // Example: size 5, Alpha 0.9, Fiabilite 0.5 gives 0.9 at the centre, 0.45 on the
                // first ring and 0.225 on the outer one.
                Affaiblissement[i][j] = Alpha_a * Math.pow(Fiabilite_a, val_puissance);

            }
        }

    }




}
