/*
 * Shows a window of filter settings for an ImageJ plugin and passes them, with the image given to
 * setup, to a Concatenation_image, then shows the image that object returns. setup stores the
 * image and run builds and centres the window. Choosing Manuelle opens a second frame with one
 * field per class. Valider reads the eight main fields, in the order they sit in the content pane,
 * into Parametres_Filtre. In manual mode it also reads that second frame's fields into
 * Classes_Filtre, so Manuelle must be chosen after the class count is typed and before Valider.
 */
package vol.Filtre_2D_3D;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class Filtre_2D_3D extends JFrame implements PlugInFilter
 {

     public int setup(String arg, ImagePlus imp)
     {
        this.imp = imp;
        // ImageJ will hand this plugin only 8-bit grayscale or 16-bit images; the image itself is
        // read later, when Valider is pressed.
        return DOES_8G + DOES_16;
    }
   
    public void run(ImageProcessor ip)
    {      
        initComponents();
        // Called after initComponents, so this size replaces the one pack gave. The absolute
        // bounds set there reach at most x 280 and y 417, which fit in 300 by 480.
        setSize(300,480);  //Fixe la taille de la fenêtre
        Dimension screenSize =  Toolkit.getDefaultToolkit().getScreenSize();  //Get the resolution size
        // Centres the window: on a 1920 by 1080 screen the origin is ((1920-300)/2, (1080-480)/2)
        // = (810, 300).
        setLocation((screenSize.width - this.getWidth())/2,(screenSize.height - this.getHeight())/2);
                
        this.show();
    }
        

    /**
     * Builds every widget with a null layout and fixed bounds, fills the fields with defaults
     * (filter size 3, Gamma 0.05, Alpha 0.9, 50, 80, 10 and 10 iterations), wires the listeners
     * and allocates Parametres_Filtre. The order of the getContentPane().add calls for text fields
     * fixes which slot of Parametres_Filtre each value lands in.
     */
    private void initComponents()
    {//GEN-BEGIN:initComponents
        jTextField1 = new JTextField();
        buttonGroup1 = new ButtonGroup();
        JF_Saisie_classes = new JFrame();
        Pas_classes = new JDialog();
        jOP_Pas_classes = new JOptionPane();
        Taille_filtre = new JLabel();
        Gamma = new JLabel();
        Alpha = new JLabel();
        Fiabilite = new JLabel();
        Dec_init = new JLabel();
        Dec_decis = new JLabel();
        Iteration_max = new JLabel();
        T_Taille_filtre = new JTextField();
        T_Gamma = new JTextField();
        T_Alpha = new JTextField();
        T_Fiabilite = new JTextField();
        T_Dec_init = new JTextField();
        T_Dec_decis = new JTextField();
        T_Iteration_max = new JTextField();
        Det_Cadre = new JLabel();
        Separateur1 = new JSeparator();
        Separateur2 = new JSeparator();
        Disc_man = new JRadioButton();
        Disc_Auto = new JRadioButton();
        Bt_Valider = new JButton();
        Bt_Annuler = new JButton();
        Nombre_classe = new JLabel();
        Nombre_classes = new JTextField();

        jTextField1.setText("jTextField1");

        // With no layout manager, the class rows added later by the Manuelle handler appear only
        // where their own bounds put them.
        JF_Saisie_classes.getContentPane().setLayout(null);

        JF_Saisie_classes.setLocationRelativeTo(JF_Saisie_classes);
        JF_Saisie_classes.setResizable(false);

        // Pas_classes is never shown itself; it only serves as the parent of the warning dialogs.
        Pas_classes.setLocationRelativeTo(this);

        getContentPane().setLayout(null);

        setTitle("Paramètres du filtre ");
        setResizable(false);
        addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent evt)
            {
                formMouseMoved(evt);
            }
        });

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                exitForm(evt);
            }
        });

        Taille_filtre.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Taille_filtre.setText("Taille du filtre (n*n) : ");
        getContentPane().add(Taille_filtre);
        Taille_filtre.setBounds(10, 20, 170, 25);

        Gamma.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Gamma.setText("Valeur du paramètre Gamma : ");
        getContentPane().add(Gamma);
        Gamma.setBounds(10, 50, 170, 25);

        Alpha.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Alpha.setText("Valeur du paramètre Alpha : ");
        getContentPane().add(Alpha);
        Alpha.setBounds(10, 80, 170, 25);

        Fiabilite.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Fiabilite.setText("Fiabilité (%) : ");
        getContentPane().add(Fiabilite);
        Fiabilite.setBounds(10, 110, 170, 25);

        Dec_init.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Dec_init.setText("Décision initiale (%) :");
        getContentPane().add(Dec_init);
        Dec_init.setBounds(10, 140, 170, 25);

        Dec_decis.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Dec_decis.setText("Décroissance de la décision (%) :");
        getContentPane().add(Dec_decis);
        Dec_decis.setBounds(10, 170, 190, 25);

        Iteration_max.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Iteration_max.setText("Nombre maximum d'itérations : ");
        getContentPane().add(Iteration_max);
        Iteration_max.setBounds(10, 200, 170, 25);

        T_Taille_filtre.setText("3");
        getContentPane().add(T_Taille_filtre);
        T_Taille_filtre.setBounds(240, 20, 40, 20);

        T_Gamma.setText("0.05");
        getContentPane().add(T_Gamma);
        T_Gamma.setBounds(240, 50, 40, 20);

        T_Alpha.setText("0.9");
        getContentPane().add(T_Alpha);
        T_Alpha.setBounds(240, 80, 40, 20);

        T_Fiabilite.setText("50");
        getContentPane().add(T_Fiabilite);
        T_Fiabilite.setBounds(240, 110, 40, 20);

        T_Dec_init.setText("80");
        T_Dec_init.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                T_Dec_initActionPerformed(evt);
            }
        });

        getContentPane().add(T_Dec_init);
        T_Dec_init.setBounds(240, 140, 40, 20);

        T_Dec_decis.setText("10");
        getContentPane().add(T_Dec_decis);
        T_Dec_decis.setBounds(240, 170, 40, 20);

        T_Iteration_max.setText("10");
        getContentPane().add(T_Iteration_max);
        T_Iteration_max.setBounds(240, 200, 40, 20);

        Det_Cadre.setFont(new Font("Comic Sans MS", Font.BOLD, 11));
        Det_Cadre.setText("Détermination du cadre de discernement");
        getContentPane().add(Det_Cadre);
        Det_Cadre.setBounds(32, 250, 216, 17);
        getContentPane().add(Separateur1);
        Separateur1.setBounds(0, 245, 300, 2);
        getContentPane().add(Separateur2);
        Separateur2.setBounds(0, 270, 300, 2);

        Disc_man.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Disc_man.setText("Manuelle");
        // Grouping makes Manuelle and Automatique exclusive. Neither starts selected, a case
        // Valider reports.
        buttonGroup1.add(Disc_man);
        Disc_man.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // A class count that is not a number fails while the rows are being built and ends
                // up here as a warning; no rows are added in that case.
                try
                {
                    Disc_manActionPerformed(evt);
                }
                catch(NumberFormatException e)
                {
                    jOP_Pas_classes.showMessageDialog(Pas_classes,
                            "Le nombre de classes n'est pas un nombre","Avertissement",JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        Disc_man.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                Disc_manMouseClicked(evt);
            }
        });

        getContentPane().add(Disc_man);
        Disc_man.setBounds(205, 330, 71, 25);

        Disc_Auto.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Disc_Auto.setText("Automatique (K-Means)");
        buttonGroup1.add(Disc_Auto);
        Disc_Auto.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                Disc_AutoActionPerformed(evt);
            }
        });

        Disc_Auto.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                Disc_AutoMouseClicked(evt);
            }
        });

        getContentPane().add(Disc_Auto);
        Disc_Auto.setBounds(20, 330, 150, 25);

        Bt_Valider.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Bt_Valider.setText("Valider");
        Bt_Valider.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Any parameter or class value that will not parse lands here, and Valider stops
                // before classifying. Slots of Parametres_Filtre parsed before the bad field keep
                // their new values.
                try
                {
                    Bt_ValiderActionPerformed(evt);
                }
                catch(NumberFormatException e)
                {
                    jOP_Pas_classes.showMessageDialog(Pas_classes,
                            "Une des valeurs n'est pas un nombre","Avertissement",JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        getContentPane().add(Bt_Valider);
        Bt_Valider.setBounds(120, 390, 71, 27);

        Bt_Annuler.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Bt_Annuler.setText("Annuler");
        Bt_Annuler.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                Bt_AnnulerActionPerformed(evt);
            }
        });

        getContentPane().add(Bt_Annuler);
        Bt_Annuler.setBounds(200, 390, 75, 27);

        Nombre_classe.setFont(new Font("Comic Sans MS", Font.PLAIN, 11));
        Nombre_classe.setText("Nombre de classes : ");
        getContentPane().add(Nombre_classe);
        Nombre_classe.setBounds(10, 285, 120, 25);
        // Nombre_classes is the eighth and last text field added to the content pane, so its value
        // goes to Parametres_Filtre[7], the slot Valider uses as the class count.
        getContentPane().add(Nombre_classes);
        Nombre_classes.setBounds(240, 285, 40, 20);

        pack();

        // One slot per text field in the content pane: seven filter settings plus the class count.
        // jTextField1 is never added there, so it is not counted. Adding another field to the pane
        // would overrun this array in Valider.
        Parametres_Filtre = new double[8];

    }//GEN-END:initComponents

    /**
     * Empty handler; pressing Enter in the initial-decision field does nothing.
     */
    private void T_Dec_initActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_T_Dec_initActionPerformed
    }//GEN-LAST:event_T_Dec_initActionPerformed

    private void Bt_AnnulerActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_Bt_AnnulerActionPerformed
        //Fermer la fenêtre
        this.dispose();
    }//GEN-LAST:event_Bt_AnnulerActionPerformed

    /**
     * Builds the class entry frame from the count typed in Nombre_classes, one label and one field
     * per class. Valider later reads that frame and expects exactly that many pairs.
     */
    private void Disc_manActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_Disc_manActionPerformed
        if(this.Disc_man.isSelected())
        {
            // An empty count gets a warning instead of a frame.
            if(this.Nombre_classes.getText().equals(Vide)!=true)
            {
                // Read as Valider reads it: a decimal is truncated, and text that is no number
                // fails here and is reported by the listener.
                int Nbr_classes = (int) Double.parseDouble(Nombre_classes.getText());
                int i;
                // The rows of an earlier choice are dropped, so the frame holds one row per class.
                this.JF_Saisie_classes.getContentPane().removeAll();
                // Each row is 30 pixels below the previous one. For 3 classes the labels "Classe 0
                // :" to "Classe 2 :" sit at y 10, 40 and 70, with their fields at x 120.
                for(i=0;i<Nbr_classes;i++)
                {
                    JLabel JLabel_temp = new JLabel("Classe "+i+" :");
                    JLabel_temp.setFont(new Font("Comic Sans MS",Font.PLAIN,11));
                    JLabel_temp.setBounds(10,10+30*i,60,20);

                    JTextField JTextField_temp = new JTextField();
                    JTextField_temp.setBounds(120,10+30*i,40,20);

                    this.JF_Saisie_classes.getContentPane().add(JLabel_temp);
                    this.JF_Saisie_classes.getContentPane().add(JTextField_temp);
                }

                // The height leaves room for every row plus a margin: 3 classes give 40 + 90 =
                // 130.
                this.JF_Saisie_classes.setSize(180,40+30*Nbr_classes);
                this.JF_Saisie_classes.setVisible(true);
                this.JF_Saisie_classes.setTitle("Valeurs");
            }
            else
            {
                this.jOP_Pas_classes.showMessageDialog(this.Pas_classes,
                        "Vous avez oublié de sp\u00e9cifier le nombre de classes","Avertissement",JOptionPane.WARNING_MESSAGE);
            }
        }
    }//GEN-LAST:event_Disc_manActionPerformed

    /**
     * Reads all settings and runs the classifier. Steps: check that no main field is empty, parse
     * them into Parametres_Filtre, require a mode, and in manual mode parse the class fields into
     * Classes_Filtre. Then build and run a Concatenation_image on the stored image.
     */
    private void Bt_ValiderActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_Bt_ValiderActionPerformed
        // Récupérer les parametres du filtre
        int Current_JText_Field_number = 0;
        JTextField Current_JTextField;
        // Taken once here, in the order the widgets were added in initComponents.
        Component [] allComponents = this.getContentPane().getComponents();

        // The class count must be filled in even when Automatique is chosen, because it is one of
        // the eight values parsed below.
        if(this.T_Taille_filtre.getText().equals(Vide)!=true && this.T_Gamma.getText().equals(Vide)!=true
            && this.T_Alpha.getText().equals(Vide)!=true && this.T_Fiabilite.getText().equals(Vide)!=true
            && this.T_Dec_init.getText().equals(Vide)!=true && this.T_Dec_decis.getText().equals(Vide)!=true
            && this.T_Iteration_max.getText().equals(Vide)!=true && this.Nombre_classes.getText().equals(Vide)!=true)
        {
            // Labels, buttons and separators are skipped. Only text fields advance the slot,
            // giving 0 filter size, 1 Gamma, 2 Alpha, 3 reliability, 4 initial decision, 5
            // decision decrease, 6 maximum iterations and 7 class count.
            for (int i=0; i < allComponents.length; i++)
            {
                if (allComponents[i] instanceof JTextField)
                {
                    Current_JTextField = (JTextField) allComponents[i];
                    Parametres_Filtre[Current_JText_Field_number]= Double.parseDouble(Current_JTextField.getText());
                    Current_JText_Field_number = Current_JText_Field_number +1;
                }
            }
        }
        else
        {
            this.jOP_Pas_classes.showMessageDialog(this.Pas_classes,
                    "Il manque un des param\u00e8tres du filtre","Avertissement",JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The manual path runs whenever Automatique is not selected, once Manuelle is.
        if(this.Disc_Auto.isSelected()!=true)
        {
            if(this.Disc_man.isSelected()!=true)
            {
                this.jOP_Pas_classes.showMessageDialog(this.Pas_classes,
                        "Choisissez la d\u00e9termination du cadre de discernement","Avertissement",JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Récupérer les classes pour la classification manuelle
            Current_JText_Field_number = 0;
            // The count is truncated, so a typed 4.7 gives 4 classes, matching how the Manuelle
            // handler read it.
            Classes_Filtre = new int[(int) Parametres_Filtre[7]];
            allComponents = this.JF_Saisie_classes.getContentPane().getComponents();
            // The entry frame holds a label and a field per class; a count changed since it was
            // built must be given again with Manuelle.
            if(allComponents.length != 2*Classes_Filtre.length)
            {
                this.jOP_Pas_classes.showMessageDialog(this.Pas_classes,
                        "Le nombre de classes a chang\u00e9 : choisissez Manuelle de nouveau","Avertissement",JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Fields come in row order, so Classes_Filtre[i] receives the value typed beside
            // "Classe i :".
            for(int i=0; i < allComponents.length; i++)
            {
                if (allComponents[i] instanceof JTextField)
                {
                    Current_JTextField = (JTextField) allComponents[i];
                    // Class values must be whole numbers: "2.0" is rejected here with the same
                    // warning as a bad parameter.
                    Classes_Filtre[Current_JText_Field_number]= Integer.parseInt(Current_JTextField.getText());
                    Current_JText_Field_number = Current_JText_Field_number +1;
                }
            }
            // The three-argument constructor receives the manual class values along with the
            // settings.
            this.Classification = new Concatenation_image(imp, this.Parametres_Filtre, this.Classes_Filtre);
            this.Classification.run(imp.getProcessor());             // Lancer le fusionneur/classifieur
        }
        else
        {
            // Automatique uses the two-argument constructor, with no class values.
            this.Classification = new Concatenation_image(imp, this.Parametres_Filtre);
            this.Classification.run(imp.getProcessor());
        }
        // The result of either mode is shown to the user.
        this.Classification.getImgPlusGlobal().show();
        // The entry frame is closed after a run. The main window stays open, so Valider can be
        // pressed again with changed values.
        this.JF_Saisie_classes.dispose();
    }//GEN-LAST:event_Bt_ValiderActionPerformed

    /**
     * Selecting Automatique closes any open class entry frame. A missing count gets a warning here
     * but is only enforced when Valider is pressed.
     */
    private void Disc_AutoActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_Disc_AutoActionPerformed
        if(this.Disc_Auto.isSelected())
        {
            if(this.Nombre_classes.getText().equals(Vide))
            {
                this.jOP_Pas_classes.showMessageDialog(this.Pas_classes,
                        "Vous avez oublié de sp\u00e9cifier le nombre de classes","Avertissement",JOptionPane.WARNING_MESSAGE);
            }
            this.JF_Saisie_classes.dispose();
        }
    }//GEN-LAST:event_Disc_AutoActionPerformed

    /**
     * Empty handler; clicks on Manuelle are handled through its action listener instead.
     */
    final void Disc_manMouseClicked(MouseEvent evt) {//GEN-FIRST:event_Disc_manMouseClicked

    }//GEN-LAST:event_Disc_manMouseClicked

    /**
     * Empty handler; clicks on Automatique are handled through its action listener instead.
     */
    final void Disc_AutoMouseClicked(MouseEvent evt) {//GEN-FIRST:event_Disc_AutoMouseClicked

    }//GEN-LAST:event_Disc_AutoMouseClicked

    /**
     * Empty handler; mouse movement over the window has no effect.
     */
    final void formMouseMoved(MouseEvent evt) {//GEN-FIRST:event_formMouseMoved

    }//GEN-LAST:event_formMouseMoved

    /**
     * Closing this window with its title-bar button disposes of the frame, as Annuler does.
     */
    final void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
        this.dispose();

    }//GEN-LAST:event_exitForm

    // Variables declaration - do not modify
    private JLabel Alpha;
    private JButton Bt_Annuler;
    private JButton Bt_Valider;
    private JRadioButton Disc_Auto;
    private JRadioButton Disc_man;
    private JLabel Det_Cadre;
    private JLabel Dec_decis;
    private JLabel Dec_init;
    private JLabel Fiabilite;
    private JLabel Gamma;
    private JLabel Nombre_classe;
    private JLabel Iteration_max;
    /**
     * Second window holding the per-class rows, rebuilt by the Manuelle handler and read by
     * Valider.
     */
    private JFrame JF_Saisie_classes;
    private JTextField Nombre_classes;
    private JDialog Pas_classes;
    /**
     * Used only to call showMessageDialog for the warnings.
     */
    private JOptionPane jOP_Pas_classes;
    private JSeparator Separateur1;
    private JSeparator Separateur2;
    private JTextField T_Alpha;
    private JTextField T_Dec_decis;
    private JTextField T_Dec_init;
    private JTextField T_Fiabilite;
    private JTextField T_Gamma;
    private JTextField T_Iteration_max;
    private JTextField T_Taille_filtre;
    private JLabel Taille_filtre;
    private ButtonGroup buttonGroup1;
    private JTextField jTextField1;
    // End of variables declaration//GEN-END:variables
    private String Vide = "";
    /**
     * Image received in setup; Valider runs the classifier on its processor.
     */
    private ImagePlus imp;
    /**
     * Classifier from the last Valider, replaced on each run.
     */
    private Concatenation_image Classification;
    /**
     * Eight values in content-pane order, with index 7 holding the class count.
     */
    private double [] Parametres_Filtre;
    /**
     * Filled only in manual mode. In automatic mode it may still hold an earlier run's values, but
     * they are not passed on.
     */
    private int [] Classes_Filtre;

}
