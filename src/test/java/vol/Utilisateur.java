package vol;

import ij.IJ;
import ij.ImageJ;
import ij.WindowManager;
import ij.gui.ImageCanvas;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import vol.Filtre_2D_3D.UroIrmVolFctCroy_OV;

/**
 * Agit comme l'utilisateur sur les fenetres ouvertes : attend une fenetre par son titre, clique
 * ses boutons et lit ses textes. Les clics passent par la file d'evenements sans l'attendre, si
 * bien qu'un dialogue modal qu'ils ouvrent se repond ensuite depuis le fil du test.
 */
public class Utilisateur {

    public static final long ATTENTE = 60000;

    /** La fenetre visible de ce titre, attendue au plus ATTENTE ms. */
    public static Window fenetre(String titre) {
        long fin = System.currentTimeMillis() + ATTENTE;
        Window w;
        while ((w = trouver(titre)) == null) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("pas de fenetre \"" + titre + "\"");
            pause(50);
        }
        return w;
    }

    /** Vrai si une fenetre de ce titre est visible. */
    public static boolean visible(String titre) {
        return trouver(titre) != null;
    }

    /** La fenetre visible de ce titre, ou null. */
    private static Window trouver(String titre) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && titre.equals(titre(w))) return w;
        }
        return null;
    }

    /** Attend que la fenetre de ce titre ne soit plus visible. */
    public static void fermee(String titre) {
        long fin = System.currentTimeMillis() + ATTENTE;
        while (visible(titre)) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("\"" + titre + "\" reste ouverte");
            pause(50);
        }
    }

    /** Clique le bouton de ce libelle (aux espaces pres) dans la fenetre de ce titre. */
    public static void clic(String titre, final String libelle) {
        clic(fenetre(titre), libelle);
    }

    public static void clic(Container c, final String libelle) {
        for (final Component b : composants(c, Component.class)) {
            if (b instanceof Button && libelle.equals(((Button) b).getLabel().trim())) {
                poster(b, new ActionEvent(b, ActionEvent.ACTION_PERFORMED, libelle));
                return;
            }
            if (b instanceof AbstractButton && libelle.equals(((AbstractButton) b).getText().trim())) {
                EventQueue.invokeLater(() -> ((AbstractButton) b).doClick());
                return;
            }
        }
        throw new AssertionError("pas de bouton \"" + libelle + "\"");
    }

    /** Poste l'evenement comme le ferait le systeme, sans l'attendre. */
    public static void poster(Component c, AWTEvent e) {
        c.getToolkit().getSystemEventQueue().postEvent(e);
    }

    /** Un clic de souris (appui, relache, clic) au pixel (x, y) de l'image du canevas. */
    public static void clicImage(ImageCanvas c, int x, int y, int bouton) {
        int masque = bouton == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        int[] ids = {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED};
        for (int id : ids)
            poster(c, new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? masque : 0,
                    c.screenX(x), c.screenY(y), 1, false, bouton));
        calme();
    }

    /**
     * Une touche pressee sur le composant, remise a ses ecouteurs sur la file d'evenements : une
     * touche postee irait a la fenetre qui a le focus, telle la fenetre "ROI Manager" qu'ImageJ
     * ouvre sur T.
     */
    public static void touche(Component c, int code) {
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
        surEdt(() -> {
            for (KeyListener l : c.getKeyListeners()) l.keyPressed(e);
        });
        calme();
    }

    /** Deplace la barre de defilement comme la souris, ses ecouteurs compris. */
    public static void defiler(Scrollbar sb, int valeur) {
        surEdt(() -> sb.setValue(valeur));
        poster(sb, new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, valeur));
        calme();
    }

    /** Le gestionnaire derriere la fenetre "Volume Manager". */
    public static UroIrmVolFctCroy_OV manager(Window fen) {
        return (UroIrmVolFctCroy_OV) fen.getWindowListeners()[0];
    }

    /** Les textes des etiquettes de la fenetre, bout a bout. */
    public static String textes(Container c) {
        StringBuilder s = new StringBuilder();
        for (Component l : composants(c, Component.class)) {
            if (l instanceof Label) s.append(((Label) l).getText()).append('\n');
            if (l instanceof JLabel) s.append(((JLabel) l).getText()).append('\n');
        }
        return s.toString();
    }

    /** Les composants de ce type, dans l'ordre de l'arbre. */
    public static <T extends Component> List<T> composants(Container c, Class<T> type) {
        List<T> l = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) l.add(type.cast(k));
            if (k instanceof Container) l.addAll(composants((Container) k, type));
        }
        return l;
    }

    /** Attend que la file d'evenements ait traite tout ce qui la precede. */
    public static void calme() {
        pause(100);
        surEdt(() -> { });
    }

    /** Execute sur la file d'evenements et attend la fin. */
    public static void surEdt(Runnable r) {
        try {
            EventQueue.invokeAndWait(r);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Demarre ImageJ une fois, qui heberge les plug-ins. */
    public static void imageJ() {
        if (IJ.getInstance() == null) new ImageJ();
    }

    /** Lance Plugins > Kidney Volume comme ImageJ, dans un fil a part, sur ce fichier choisi. */
    public static Thread kidneyVolume(File fichier) {
        imageJ();
        Thread t = new Thread(() -> IJ.runPlugIn("KidneyVolume_", fichier.getPath()));
        t.start();
        return t;
    }

    /**
     * Regle le dialogue "Dicom Image Opener" (total et debut si non null, conversion en 8 bits,
     * jamais la demi-taille) ; le bouton "ok" ou "cancel" le ferme ensuite.
     */
    public static Window options(String total, String debut, boolean huitBits) {
        Window w = fenetre("Dicom Image Opener");
        List<TextField> champs = composants(w, TextField.class);
        List<JCheckBox> cases = composants(w, JCheckBox.class);
        surEdt(() -> {
            if (total != null) champs.get(0).setText(total);
            if (debut != null) champs.get(1).setText(debut);
            cases.get(0).setSelected(huitBits);
            cases.get(1).setSelected(false);
        });
        return w;
    }

    /** Ouvre la serie avec les options par defaut et attend que le "Volume Manager" soit pret. */
    public static Window ouvrir(File fichier) throws InterruptedException {
        Thread t = kidneyVolume(fichier);
        clic(options(null, null, false), "ok");
        t.join(ATTENTE);
        return fenetre("Volume Manager");
    }

    /** Ferme toutes les fenetres, pour le test suivant. */
    public static void toutFermer() {
        int[] ids = WindowManager.getIDList();
        for (int i = 0; ids != null && i < ids.length; i++) WindowManager.getImage(ids[i]).changes = false;
        surEdt(() -> {
            WindowManager.closeAllWindows();
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static String titre(Window w) {
        if (w instanceof Frame) return ((Frame) w).getTitle();
        return w instanceof Dialog ? ((Dialog) w).getTitle() : null;
    }
}
