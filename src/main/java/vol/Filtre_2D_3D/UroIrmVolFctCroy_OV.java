/*
 * Measures a kidney volume on a DICOM MRI stack. The user marks a first and last slice and draws a
 * rectangle; Segmentation starts a worker thread that classifies the limited stack with
 * Concatenation_image, keeps the largest region per slice, smooths it with morphology, traces one
 * contour per slice with the wand and, in the default path, refines each slice in 2D. The result
 * opens beside the source, and this object's mouse and key handlers edit its contours or cavity
 * pixels. Per-slice state sits in vectors indexed by slice number minus one. Compute counts
 * non-zero pixels inside the contours and converts them to a rounded volume.
 */
package vol.Filtre_2D_3D;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.gui.Wand;
import ij.measure.Measurements;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import vol.BdResVolume;
import vol.BdVolume;
import vol.HeriteFromStackWindow;
import vol.OpenDicomStack;
import vol.gui.ProgressBarUI;
import vol.tools.DicomImage;

/**
 * One object serves as listener for the manager frame, its buttons and checkboxes, both stack
 * scrollbars and the result canvas. As Runnable, it runs traitement on the segmentation worker
 * thread. Most handlers check modifInter and the ROI checkbox to choose between contour editing
 * and cavity painting.
 */
public class UroIrmVolFctCroy_OV implements AdjustmentListener,
        ActionListener,
        Measurements,
        WindowListener,
        MouseListener,
        MouseMotionListener,
        KeyListener,
        ItemListener,
        Runnable {

    /**
     * Incremented by actionPerformed, mouseClicked, keyPressed and itemStateChanged, one per
     * event.
     */
    int le_compteur = 0;
    /**
     * Set when the frame opens; actionPerformed subtracts it from end_time when Compute runs.
     */
    long init_time = 0;
    long end_time = 0;
    ImagePlus imp;
    /**
     * Full-length segmented stack in the second window; null before the first segmentation and
     * again after raz or close.
     */
    ImagePlus resultat = null;
    /**
     * Copy of the source slices premImg through dernImg, carrying the user's rectangle as its ROI;
     * the 3D and 2D passes read from it.
     */
    ImagePlus limitedStack = null;
    ImageCanvas canvas;
    ImageCanvas canvasRes;
    Frame fen;
    Button oK;
    /**
     * Set once Segmentation launches; while false, adjustmentValueChanged skips all ROI syncing
     * between the two windows.
     */
    boolean clicOk = false;
    Button compute;
    Button premImage;
    Button dernImage;
    Button restart;
    /**
     * 1-based slice numbers taken from the source window; createLimitedStack swaps them when
     * needed so that premImg is not greater than dernImg.
     */
    int premImg;
    int dernImg;
    Panel panPrincipal;
    /**
     * sb belongs to the source window and sb2 to the result window; their values are 1-based slice
     * numbers, hence the "- 1" used whenever a per-slice vector is indexed.
     */
    Scrollbar sb;
    Scrollbar sb2;
    /**
     * Scrollbar maximum minus one, used as the initial vector capacity and, in the constructor, as
     * the count of placeholder entries.
     */
    int numberImage;
    /**
     * Boolean per slice; adjustmentValueChanged restores a stored contour only where this is true.
     */
    Vector isImageRoiDone;
    /**
     * Contour per full-stack slice, null where no kidney region was found or outside the chosen
     * slice range.
     */
    Vector allRoi;
    /**
     * Thinned copies of allRoi built by allegeROI; these are what the result window shows and
     * edits.
     */
    Vector allRoiAllege;
    Vector areaValue;
    /**
     * Seed point per limited slice written by epurationDilate; a (0,0) pair tells initRoi that no
     * region was kept on that slice.
     */
    ArrayList aLxVal;
    ArrayList aLyVal;
    int xVal;
    int yVal;
    /**
     * Voxel sizes parsed from the DICOM header by initSizeValue; a failed parse zeroes all four,
     * which makes Compute report a plain pixel count.
     */
    float sliceThickness;
    float pixelSpacingH;
    float pixelSpacingW;
    float sliceSpacing;
    String side;
    /**
     * Written by reorder from the sorted position list: maxYPos gets the largest value and minYPos
     * the second largest.
     */
    Double maxYPos;
    Double minYPos;
    /**
     * Target grey levels built by the latest couleur or couleur2 call; epurationDilate reads its
     * second-to-last entry.
     */
    ArrayList nouvelleCouleurs;
    /**
     * Contour-cut state in ROI mode: the two clicked vertices and their indices, relative to the
     * ROI bounds.
     */
    Point premPoint = null;
    int indPremPoint = 0;
    Point dernPoint = null;
    int indDernPoint = 0;
    /**
     * True when the second cut vertex had the lower index, so the two indices were swapped; it
     * changes where mouseClicked inserts new points.
     */
    boolean permutation = false;
    boolean isInRoi = false;
    /**
     * Index of the vertex under the mouse at press time, -1 if none; set in mousePressed and
     * cleared in mouseReleased.
     */
    int indicePtPress = -1;
    /**
     * Press position relative to the ROI bounds, used by mouseDragged to shift the whole contour.
     */
    Point drag = null;
    /**
     * False while a new contour is being clicked point by point, which routes left clicks to the
     * polyline-building branch.
     */
    boolean hasRoi = true;
    Point pointNewRoi = null;
    /**
     * Marks a contour edit not yet stored in allRoi; it is flushed on slice change, on switching
     * to Cavities and before Compute.
     */
    boolean isModified = false;
    /**
     * Snapshots for Escape in ROI mode: mousePressed moves save into oldSave and captures the
     * current ROI into save.
     */
    Roi save = null,  oldSave = null;
    /**
     * Copy of the result slice taken on each press or click in Cavities mode; Escape puts it back.
     */
    ImageProcessor ipSave = null;
    boolean isPressed = false;
    /**
     * When true, traitement3D classifies with two classes, epurationDilate skips region growing
     * and traitement skips the 2D refinement.
     */
    boolean porc = false;
    Panel leftButton;
    Panel leftModify;
    Panel left;
    Panel bas;
    Label lab1;
    Label lab2;
    Checkbox cbRoi;
    Checkbox cbCav;
    /**
     * True while the ROI/Cavities panel replaces the slice buttons, that is, after Segmentation
     * and until Restart.
     */
    boolean modifInter = false;
    /**
     * Which button is held in Cavities mode, so mouseDragged paints black or restores source
     * pixels.
     */
    boolean mouseRight = false,  mouseLeft = false;
    Thread runner;
    ProgressBarUI progress_bar;
    /**
     * Set by a left click that starts a cut or a new contour and cleared by any right click; while
     * set, dragging does not move vertices or the contour.
     */
    boolean dragOff = false;
    /**
     * Slice spacing reported by OpenDicomStack, used by initSizeValue when the header field it
     * reads into sliceSpacing is empty.
     */
    float espaceCoupes;

    /**
     * Loads the stack named by arg, builds the manager frame and binds to the source window's
     * scrollbar. If loading returns no image, construction stops early, leaving fen null and no
     * listeners attached.
     */
    public UroIrmVolFctCroy_OV(String arg) {
        // Closing every ImageJ window first means the only stack windows on screen are the one
        // loaded here and, later, the result.
        WindowManager.closeAllWindows();
        imp = null;
        OpenDicomStack ods = new OpenDicomStack(arg);
        // The directory and name are captured now because ods is dropped a few lines down, while
        // initSizeValue needs this path at the end.
        String dir = ods.getDirectory() + ods.getName();
        imp = ods.getImp();
        if (imp == null) {
            return;
        }
        IJ.setTool(Toolbar.RECTANGLE);
        espaceCoupes = ods.getEspaceSlice();
        ods = null;
        System.gc();
        fen = new Frame("Volume Manager");
        fen.setSize(380, 175);
        fen.setResizable(false);
        fen.setBackground(Color.lightGray);
        fen.addWindowListener(this);

        leftButton = new Panel();
        leftButton.setLayout(new GridLayout(3, 1, 5, 5));
        oK = new Button("Segmentation");
        oK.addActionListener(this);
        // Buttons unlock in sequence: Last Image enables after First Image, and Segmentation after
        // Last Image.
        oK.setEnabled(false);
        premImage = new Button("First Image");
        premImage.addActionListener(this);
        dernImage = new Button("Last Image");
        dernImage.addActionListener(this);
        dernImage.setEnabled(false);
        leftButton.add(premImage);
        leftButton.add(dernImage);
        leftButton.add(oK);
        leftModify = new Panel();
        leftModify.setLayout(new GridLayout(5, 1, 5, 5));
        leftModify.add(new Panel());
        leftModify.add(new Label("Modify :", Label.LEFT));
        CheckboxGroup cbg = new CheckboxGroup();
        cbRoi = new Checkbox("ROI", cbg, true);
        cbRoi.addItemListener(this);
        cbCav = new Checkbox("Cavities", cbg, false);
        cbCav.addItemListener(this);
        leftModify.add(cbRoi);
        leftModify.add(cbCav);
        leftModify.add(new Panel());
        Panel centreInfo = new Panel();
        centreInfo.setLayout(new GridLayout(4, 1, 5, 5));
        centreInfo.add(new Panel());
        lab1 = new Label("Give parameters for the segmentation", Label.CENTER);
        lab2 = new Label("Wait for the First Image of the kidney", Label.CENTER);
        centreInfo.add(lab1);
        centreInfo.add(lab2);
        centreInfo.add(new Panel());
        bas = new Panel();
        bas.setLayout(new GridLayout(1, 5));
        restart = new Button("Restart");
        restart.addActionListener(this);
        // Restart stays hidden until a segmentation has run, so raz is reached from it with a
        // result present.
        restart.setVisible(false);
        bas.add(restart);
        bas.add(new Panel());
        bas.add(new Panel());
        bas.add(new Panel());
        compute = new Button("Compute");
        compute.addActionListener(this);
        bas.add(compute);
        panPrincipal = new Panel();
        panPrincipal.setLayout(new BorderLayout());
        left = new Panel();
        left.setLayout(new GridLayout(1, 1));
        left.add(leftButton);
        panPrincipal.add(new Panel(), BorderLayout.NORTH);
        panPrincipal.add(left, BorderLayout.WEST);
        panPrincipal.add(centreInfo, BorderLayout.CENTER);
        panPrincipal.add(bas, BorderLayout.SOUTH);
        fen.add(panPrincipal);
        MenuBar m = new MenuBar();
        Menu file = new Menu("Menu");
        MenuItem aPropos = new MenuItem("About");
        aPropos.addActionListener(this);
        m.add(file);
        file.add(aPropos);
        fen.setMenuBar(m);
        setIco();
        // HeriteFromStackWindow gives the stack window whose scrollbar is taken below; every slice
        // change in the source window goes through adjustmentValueChanged.
        HeriteFromStackWindow ss = new HeriteFromStackWindow(imp);
        setIco(ss);
        sb = ss.getScrollBar();
        sb.addAdjustmentListener(this);
        numberImage = sb.getMaximum() - 1;
        isImageRoiDone = new Vector(numberImage);
        allRoi = new Vector(numberImage);
        areaValue = new Vector(numberImage);
        compute.setEnabled(false);
        // Placeholder entries keep the vectors indexable by slice minus one before any
        // segmentation; traitement replaces them with fresh empty vectors.
        for (int i = 0; i < numberImage; i++) {
            isImageRoiDone.add(new Boolean(false));
            allRoi.add(null);
            areaValue.add(null);
        }
        sb.setValue(0);
        imp.setSlice(sb.getValue());
        init_time = (new GregorianCalendar()).getTimeInMillis();
        fen.show();

        // Runs after the frame is shown, so the voxel sizes are read while the user starts
        // choosing slices.
        initSizeValue(dir);

    }

    /**
     * Returns the manager frame, null when loading failed or after close.
     */
    public Frame getFen() {
        return fen;
    }

    /**
     * Gives the manager frame the ImageJ main window icon when ImageJ is running and has one;
     * otherwise the frame keeps its default.
     */
    public void setIco() {
        ImageJ ij = IJ.getInstance();
        if (ij != null) {
            Image img = ij.getIconImage();
            if (img != null) {
                fen.setIconImage(img);
            }
        }
    }

    /**
     * Same as setIco for a stack window: the ImageJ icon is applied when present, nothing happens
     * otherwise.
     */
    public void setIco(HeriteFromStackWindow hfsw) {
        ImageJ ij = IJ.getInstance();
        if (ij != null) {
            Image img = ij.getIconImage();
            if (img != null) {
                hfsw.setIconImage(img);
            }
        }
    }

    /**
     * Reads three header fields from the DICOM file at dir and parses them into the four size
     * fields. A field that cannot be read becomes "No value", whose parse fails; any parse failure
     * zeroes all four sizes together, so Compute either has every size or none.
     */
    public void initSizeValue(String dir) {
        DicomImage di = new DicomImage(dir);
        String s1, s2, s3;
        try {
            s1 = di.Prop.GetDicomValue("0018,0050");
        } catch (Exception e) {
            s1 = "No value";
        }
        try {
            s2 = di.Prop.GetDicomValue("0018,0088");
        } catch (Exception e) {
            s2 = "No value";
        }
        try {
            s3 = di.Prop.GetDicomValue("0028,0030");
        } catch (Exception e) {
            s3 = "No value";
        }
        // An empty or missing spacing field falls back to the spacing supplied by OpenDicomStack,
        // written as a decimal string so the parse below accepts it.
        if (s2 == null || s2.equals("")) {
            float diff = espaceCoupes;
            s2 = new String((new Double(diff)).toString());
        }

        try {
            sliceThickness = Float.parseFloat(s1);
            sliceSpacing = Float.parseFloat(s2);
            // The third field holds two numbers separated by a backslash; for "0.7\0.8"
            // pixelSpacingH becomes 0.7 and pixelSpacingW 0.8. Without a backslash, indexOf
            // returns -1 and the substring throws, which lands in the catch.
            pixelSpacingH = Float.parseFloat(s3.substring(0, s3.indexOf("\\")));
            pixelSpacingW = Float.parseFloat(s3.substring(s3.indexOf("\\") + 1,
                    s3.length()));
        } catch (Exception e) {
            sliceThickness = 0f;
            sliceSpacing = 0f;
            pixelSpacingH = 0f;
            pixelSpacingW = 0f;}
    }

    /**
     * Sorts the slices by a position value read from the Info property and rebuilds the stack and
     * its Info text in that order. Any exception, such as a missing Info entry, leaves the image
     * untouched.
     */
    public void reorder() {
        try {
            imp.repaintWindow();
            int stackSize = imp.getStackSize();
            String info = (String) imp.getProperty("Info");
            info = info.substring(info.indexOf("#Image Number") - 1);
            Vector val = new Vector(stackSize);
            for (int i = 0; i < stackSize; i++) {
                // For each image block, the value kept is the text between the first and second
                // backslash after "Image Position (Patient)", that is, the second of the listed
                // coordinates.
                info = info.substring(info.indexOf("#Image Number"));
                info = info.substring(info.indexOf("Image Position (Patient)"));
                info = info.substring(info.indexOf("\\") + 1);
                val.add(new Double(info.substring(0,
                        info.indexOf("\\"))));
            }

            Vector nombre = new Vector(stackSize);
            for (int i = 0; i < stackSize; i++) {
                nombre.add(new Integer(i));
            }
            Vector tri = new Vector(stackSize);
            Vector triOrdre = new Vector(stackSize);
            // Insertion sort: each value goes before the first larger one, and triOrdre receives
            // the original index at the same place. A value equal to an existing one lands before
            // it, so positions [5, 2, 9] give tri [2, 5, 9] and triOrdre [1, 0, 2].
            for (int i = 0; i < stackSize; i++) {
                double d = ((Double) val.elementAt(i)).doubleValue();
                int j = 0;
                while ((j < tri.size()) && (d > ((Double) tri.get(j)).doubleValue())) {
                    j++;
                }
                tri.add(j, new Double(d));
                triOrdre.add(j, nombre.get(i));
            }
            maxYPos = (Double) tri.lastElement();
            minYPos = (Double) tri.elementAt(stackSize - 2);
            ImageStack is = imp.getImageStack();
            ImageStack stackResultat = new ImageStack(is.getWidth(),
                    is.getHeight(),
                    is.getColorModel());
            int temp;
            for (int i = 0; i < stackSize; i++) {
                temp = ((Integer) triOrdre.get(i)).intValue();
                // Stack slices are 1-based while triOrdre holds 0-based indices, hence the + 1.
                stackResultat.addSlice(is.getSliceLabel(temp + 1),
                        is.getPixels(temp + 1));
            }
            info = (String) imp.getProperty("Info");
            Vector lesInfos = new Vector(stackSize);
            String stringRes = info.substring(0, info.indexOf("#Image Number"));

            info = info.substring(info.indexOf("#Image Number"));

            // Splits the Info text after its header into one chunk per image, each running from
            // one "#Image Number" up to the next; the last chunk takes the rest.
            for (int i = 0; i < (stackSize - 1); i++) {
                lesInfos.add(info.substring(0, info.indexOf("#Image Number",
                        (1))));
                info = info.substring(info.indexOf("#Image Number", 1));
            }
            lesInfos.add(info);
            for (int i = 0; i < stackSize; i++) {
                temp = ((Integer) triOrdre.get(i)).intValue();
                // Each chunk is appended in sorted order, with the first occurrence of its old
                // 1-based number text replaced by its new position.
                stringRes = stringRes +
                        ((String) lesInfos.get(temp)).replaceFirst(new Integer(temp + 1).toString(),
                        new Integer(i + 1).toString());
            }
            imp.setProperty("Info", stringRes);
            imp.setStack(imp.getTitle(), stackResultat);
            // The display range is reset on the middle slice, then the view returns to slice 1.
            imp.setSlice(new Integer(imp.getStackSize() / 2));
            imp.getProcessor().resetMinAndMax();
            imp.setSlice(1);
        } catch (Exception e) {
        }
    }

    /**
     * Releases the result, the stacks and the per-slice data, then disposes of the frame; fen is
     * null afterwards.
     */
    public void close() {
        // Hiding the result is guarded because close can run before any segmentation, from the
        // window-close dialog.
        if (resultat != null) {
            resultat.hide();
        }
        resultat = null;
        limitedStack = null;
        oK = null;
        compute = null;
        premImage = null;
        dernImage = null;
        // Detaching from the source scrollbar keeps later scrolls away from handlers that would
        // read the vectors nulled below.
        sb.removeAdjustmentListener(this);
        try {
            imp.killRoi();
        } catch (Exception es) {
        }
        isImageRoiDone = null;
        allRoi = null;
        allRoiAllege = null;
        areaValue = null;
        aLxVal = null;
        aLyVal = null;
        fen.dispose();
        fen = null;
    }

    /**
     * Drops the result window and all per-slice data before a new segmentation or a restart.
     * resultat must be non-null, since it is hidden without a check.
     */
    private void raz() {
        resultat.hide();
        resultat = null;
        limitedStack = null;
        isImageRoiDone = null;
        allRoi = null;
        allRoiAllege = null;
        areaValue = null;
        aLxVal = null;
        aLyVal = null;
    }

    /**
     * Asks for confirmation before tearing down; cancelling leaves the frame open because close is
     * what disposes of it.
     */
    public void windowClosing(WindowEvent e) {
        boolean quit = true;
        GenericDialog gd = new GenericDialog("MRU Volume Manager", this.fen);
        gd.addMessage("Are you sure you want to quit the manager ?");
        gd.showDialog();
        quit = !gd.wasCanceled();
        if (quit) {
            this.close();
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Dispatches on the action command, which is the button or menu label. The final else handles
     * the one remaining registered label, Compute.
     */
    public void actionPerformed(ActionEvent e) {
        le_compteur++;
        if (e.getActionCommand().equals("Segmentation")) {
            // Segmentation needs a selection on the source image; createLimitedStack copies it and
            // traitement3D takes its bounding rectangle as the working area.
            if (imp.getRoi() == null) {
                BdVolume bv = new BdVolume(fen,
                        true,
                        "Create a Roi",
                        "Error");
            } else {
                lab1.setText("Roi Mofication :");
                lab2.setText("Modify ROI by drag, click on points");
                clicOk = true;
                // A second run discards the previous result and vectors before the worker rebuilds
                // them.
                if (resultat != null) {
                    raz();
                }
                // Segmentation runs on its own thread, which uses the progress dialog, so the
                // dialog is set up first; traitement disposes it when it is done.
                progress_bar = new ProgressBarUI(fen, "Processing ...");
                progress_bar.SetCanceled(false);
                progress_bar.setDefaultCloseOperation(progress_bar.DO_NOTHING_ON_CLOSE);
                progress_bar.SetText("Work in progress");
                progress_bar.setModal(true);
                // traitement runs on this thread and reads progress_bar, which is why the dialog
                // exists before start.
                runner = new Thread(this, "segmentation");
                runner.start();
                progress_bar.showDialog(true);
                restart.setVisible(true);
                // The slice buttons give way to the ROI/Cavities chooser, and modifInter routes
                // mouse and key events on the result canvas to editing.
                left.remove(leftButton);
                left.add(leftModify, 0);
                modifInter = true;
                left.repaint();
                fen.validate();
            }
        } else if (e.getActionCommand().equals("First Image")) {
            // The current 1-based source slice; premImg may end up above dernImg, which
            // createLimitedStack corrects.
            premImg = imp.getCurrentSlice();
            lab1.setText("Give parameters for the segmentation");
            if (!dernImage.isEnabled()) {
                lab2.setText("Image selected, give last one");
            } else {
                lab2.setText("First Image selected");
            }
            dernImage.setEnabled(true);
        } else if (e.getActionCommand().equals("Last Image")) {
            dernImg = imp.getCurrentSlice();
            lab1.setText("Give parameters for the segmentation");
            if (!oK.isEnabled()) {
                lab2.setText("Image selected, make a ROI, click Segmentation");
            } else {
                lab2.setText("Last Image selected");
            }
            oK.setEnabled(true);
        } else if (e.getActionCommand().equals("Restart")) {
            boolean quit = true;
            GenericDialog gd = new GenericDialog("MRU Volume Manager", this.fen);
            gd.addMessage("Are you sure you want to restart ?");
            gd.showDialog();
            quit = !gd.wasCanceled();
            if (quit) {
                lab1.setText("Give parameters for the segmentation");
                lab2.setText("Select new First/Last Image or modify ROI");
                clicOk = false;
                restart.setVisible(false);
                raz();
                left.remove(leftModify);
                left.add(leftButton);
                left.repaint();
                this.razMouseEvent();
                modifInter = false;
                fen.validate();
                compute.setEnabled(false);
            }
        } else if (e.getActionCommand().equals("About")) {
            BdVolume bv = new BdVolume(fen,
                    true,
                    "UroIrmVolFctCroy version 1.1.5b by Alex Sample",
                    "About");
        } else {
            try {
                // A pending contour edit is stored for the slice sb shows before counting, so
                // calcul sees it.
                if (isModified) {
                    isModified = false;
                    allRoi.set(sb.getValue() - 1, resultat.getRoi());
                    allRoiAllege.set(sb.getValue() - 1, resultat.getRoi());
                }
                int valeur = calcul();
                String temp = null;
                float ml;
                // Any zero size, including the all-zero state left by a failed header parse,
                // switches to reporting the raw pixel count.
                if (sliceThickness != 0 &&
                        sliceSpacing != 0 &&
                        pixelSpacingH != 0 &&
                        pixelSpacingW != 0) {
                    // Pixel count times the voxel volume, divided by 1000. For example 20000
                    // pixels at 0.8 by 0.8 with spacing 5 give 20000 × 0.64 × 5 / 1000 = 64.
                    ml = (valeur * pixelSpacingH * pixelSpacingW * sliceSpacing) / 1000;
                    float roundMl;
                    // Rounds by the fractional part: 64.6 becomes 65, while 64.5 and 64.4 become
                    // 64.
                    if (ml - (new Float(ml)).intValue() > 0.5) {
                        roundMl = (new Float(ml)).intValue() + 1;
                    } else {
                        roundMl = (new Float(ml)).intValue();
                    }

                    BdResVolume bdrv = new BdResVolume(fen,
                            true,
                            String.valueOf(sliceThickness),
                            String.valueOf(sliceSpacing),
                            String.valueOf(pixelSpacingH),
                            String.valueOf(pixelSpacingW),
                            String.valueOf(roundMl),
                            valeur);
                    temp = new String(bdrv.getResult());
                    bdrv = null;
                } else {
                    BdVolume bv = new BdVolume(fen,
                            true,
                            "Area : " + String.valueOf(valeur) + " pixels",
                            "Kidney area");
                    ml = valeur;
                    temp = String.valueOf(valeur);
                }
                // The manager closes once the result dialog returns, so the user cannot edit after
                // measuring.
                this.close();
                end_time = (new GregorianCalendar()).getTimeInMillis();
                long diff_time = end_time - init_time;
                // The elapsed milliseconds are wrapped in a Date and the text after its first
                // colon is cut out; 125000 ms yields "02:05" as minutes and seconds.
                Date d = new Date(diff_time);
                String temps = new String(d.toString());
                temps = temps.substring(temps.indexOf(":") + 1,
                        temps.indexOf(":") + 6);
            } catch (Exception emf) {
                this.close();
            }
        }
    }

    /**
     * Places a rectangle on the left half of the middle chosen slice from column and row mean
     * intensities and sets it on the source image. With premImg 10 and dernImg 20 the slice used
     * is 15.
     */
    public void localisationRD() {
        int xMin = 0;
        int xMax = 0;
        int yMin = 0;
        int yMax = 0;
        int slice = ((dernImg - premImg) / 2) + premImg;
        imp.setSlice(slice);
        ImageProcessor image = imp.getProcessor();
        int width = image.getWidth();
        int height = image.getHeight();
        boolean flag = true;
        int moyenne = 0;
        // Finds xMin as the first column from the left whose mean passes 220. The running value is
        // not reset between columns, so each test divides that column's sum plus the previous
        // result by the height.
        for (int i = 0; (i < (width / 2)) && flag; i++) {
            for (int j = 0; j < height; j++) {
                moyenne += image.getPixel(i, j);
            }
            moyenne /= height;
            if (moyenne > 220) {
                xMin = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        // From xMin onward, the first column whose running mean drops below 180 becomes xMax.
        for (int i = xMin; (i < (width / 2)) && flag; i++) {
            for (int j = 0; j < height; j++) {
                moyenne += image.getPixel(i, j);
            }
            moyenne /= height;
            if (moyenne < 180) {
                xMax = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        // Rows are averaged over the left half only: yMin is the first row above 210, yMax the
        // next row from there below 160.
        for (int i = 0; (i < height) && flag; i++) {
            for (int j = 0; j < (width / 2); j++) {
                moyenne += image.getPixel(j, i);
            }
            moyenne /= (width / 2);
            if (moyenne > 210) {
                yMin = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        for (int i = yMin; (i < height) && flag; i++) {
            for (int j = 0; j < (width / 2); j++) {
                moyenne += image.getPixel(j, i);
            }
            moyenne /= (width / 2);
            if (moyenne < 160) {
                yMax = i;
                flag = false;
            }
        }
        // The box starts 10 pixels above yMin and is 20 pixels wider and taller than the spans
        // found.
        Roi resultat = new Roi(xMin, yMin - 10, xMax - xMin + 20, yMax - yMin + 20);
        imp.setRoi(resultat);
    }

    /**
     * Mirror of localisationRD on the right half: columns are scanned from the right edge inward,
     * and rows are averaged over the right half.
     */
    public void localisationRG() {
        int xMin = 0;
        int xMax = 0;
        int yMin = 0;
        int yMax = 0;
        int slice = ((dernImg - premImg) / 2) + premImg;
        imp.setSlice(slice);
        ImageProcessor image = imp.getProcessor();
        int width = image.getWidth();
        int height = image.getHeight();
        boolean flag = true;
        int moyenne = 0;
        for (int i = width - 1; (i > (width / 2)) && flag; i--) {
            for (int j = 0; j < height; j++) {
                moyenne += image.getPixel(i, j);
            }
            moyenne /= height;
            if (moyenne > 220) {
                xMin = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        // The second column scan starts 30 columns inside xMin and moves left until the running
        // mean drops below 180.
        for (int i = xMin - 30; (i > (width / 2)) && flag; i--) {
            for (int j = 0; j < height; j++) {
                moyenne += image.getPixel(i, j);
            }
            moyenne /= height;
            if (moyenne < 180) {
                xMax = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        for (int i = 0; (i < height) && flag; i++) {
            for (int j = (width / 2); j < width; j++) {
                moyenne += image.getPixel(j, i);
            }
            moyenne /= (width / 2);
            if (moyenne > 210) {
                yMin = i;
                flag = false;
            }
        }
        flag = true;
        moyenne = 0;
        for (int i = yMin; (i < height) && flag; i++) {
            for (int j = (width / 2); j < width; j++) {
                moyenne += image.getPixel(j, i);
            }
            moyenne /= (width / 2);
            if (moyenne < 160) {
                yMax = i;
                flag = false;
            }
        }
        // Here xMin is the right edge and xMax the left, so the box begins 10 pixels left of xMax
        // and is 30 pixels taller than the row span.
        Roi resultat = new Roi(xMax - 10, yMin - 10, xMin - xMax + 20, yMax - yMin + 30);
        imp.setRoi(resultat);
    }

    /**
     * Keeps the source and result windows on the same slice once segmentation has started.
     * Whichever scrollbar moved, any pending edit is saved for the slice just left, then the
     * stored contour for the new slice is shown in both windows and copied into save and oldSave
     * for Escape.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        if (clicOk) {
            // A slice change abandons any half-done cut or new contour and puts the editor back in
            // ROI mode.
            if (resultat != null) {
                razMouseEvent();
                cbRoi.setState(true);
            }
            if (isModified) {
                isModified = false;
                // When the result scrollbar moved, sb still holds the slice that was being edited.
                if (e.getSource() == sb2) {
                    allRoi.set(sb.getValue() - 1, resultat.getRoi());
                    allRoiAllege.set(sb.getValue() - 1, resultat.getRoi());
                } else {
                    // sb2 still shows the edited slice: this handler moves the result afterwards.
                    allRoi.set(sb2.getValue() - 1, resultat.getRoi());
                    allRoiAllege.set(sb2.getValue() - 1, resultat.getRoi());
                }
            }
            if (e.getSource() == sb) {
                // Slices never segmented, or whose contour is null, get their ROIs cleared in both
                // windows and lose the Escape snapshots.
                if (isImageRoiDone.elementAt(sb.getValue() - 1).equals(new Boolean(true))) {
                    if (allRoi.elementAt(sb.getValue() - 1) != null) {
                        imp.setRoi((Roi) allRoi.elementAt(sb.getValue() - 1));
                        if (resultat != null) {
                            resultat.setSlice(sb.getValue());
                            resultat.setRoi((Roi) allRoiAllege.elementAt(sb.getValue() - 1));
                            // save and oldSave get clones, so Escape restores the stored contour
                            // as it was on arrival.
                            save = (Roi) ((Roi) allRoiAllege.elementAt(sb.getValue() - 1)).clone();
                            oldSave = (Roi) ((Roi) allRoiAllege.elementAt(sb.getValue() - 1)).clone();
                        }
                    } else {
                        imp.killRoi();
                        if (resultat != null) {
                            resultat.setSlice(sb.getValue());
                            resultat.killRoi();
                            save = null;
                            oldSave = null;
                        }
                    }
                } else {
                    imp.killRoi();
                    if (resultat != null) {
                        resultat.setSlice(sb.getValue());
                        resultat.killRoi();
                        save = null;
                        oldSave = null;
                    }
                }
                // The source window follows the same slice, so cavity restoring reads the matching
                // original pixels.
                imp.setSlice(sb.getValue());
            } else {
                if (isImageRoiDone.elementAt(sb2.getValue() - 1).equals(new Boolean(true))) {
                    if (allRoi.elementAt(sb2.getValue() - 1) != null) {
                        imp.setRoi((Roi) allRoi.elementAt(sb2.getValue() - 1));
                        if (resultat != null) {
                            resultat.setSlice(sb2.getValue());
                            resultat.setRoi((Roi) allRoiAllege.elementAt(sb2.getValue() - 1));
                            save = (Roi) ((Roi) allRoiAllege.elementAt(sb2.getValue() - 1)).clone();
                            oldSave = (Roi) ((Roi) allRoiAllege.elementAt(sb2.getValue() - 1)).clone();
                        }
                    } else {
                        imp.killRoi();
                        if (resultat != null) {
                            resultat.setSlice(sb2.getValue());
                            resultat.killRoi();
                            save = null;
                            oldSave = null;
                        }
                    }
                } else {
                    imp.killRoi();
                    if (resultat != null) {
                        resultat.setSlice(sb2.getValue());
                        resultat.killRoi();
                        save = null;
                        oldSave = null;
                    }
                }
                imp.setSlice(sb2.getValue());
            }
        }
        // Focus goes back to the result canvas so that keyPressed receives Escape, R and T.
        if (resultat != null) {
            canvasRes.requestFocus();
        }
    }

    /**
     * Shrinks white regions on each of the first ss slices: a white pixel stays white only when
     * none of the 25 pixels of its 5×5 neighbourhood is 0. The scan covers the rectangle widened
     * by 5 on each side; everything else in the new slices stays 0, so a white band 3 pixels wide
     * disappears entirely.
     */
    public ImageStack erosionPile(ImageStack dilate, int ss, int start_x, int stop_x, int start_y, int stop_y) {
        ImageStack stack = new ImageStack(dilate.getWidth(), dilate.getHeight());
        for (int cpt = 0; cpt < ss; cpt++) {
            ImageProcessor ip = dilate.getProcessor(cpt + 1);
            ImageProcessor ip2 = ip.createProcessor(ip.getWidth(), ip.getHeight());
            for (int i = start_x - 5; i < stop_x + 5; i++) {
                for (int j = start_y - 5; j < stop_y + 5; j++) {
                    if (ip.getPixel(i, j) == 255) {
                        ip2.putPixel(i, j, 255);
                        for (int k = i - 2; k < i + 3; k++) {
                            for (int l = j - 2; l < j + 3; l++) {
                                if (ip.getPixel(k, l) == 0) {
                                    ip2.putPixel(i, j, 0);
                                }
                            }
                        }
                    }
                }
            }
            stack.addSlice(new Integer(cpt).toString(), ip2);
        }
        return stack;
    }

    /**
     * Grows white regions: any non-zero pixel becomes 255, and a 0 pixel becomes 255 when its 5×5
     * neighbourhood holds a 255. Output is binary within the widened rectangle and 0 outside it.
     */
    public ImageStack dilatationPile(ImageStack resultatCroyance3D8bitsEpure, int ss, int start_x, int stop_x,
            int start_y, int stop_y) {
        ImageStack stack = new ImageStack(resultatCroyance3D8bitsEpure.getWidth(), resultatCroyance3D8bitsEpure.getHeight());
        for (int cpt = 0; cpt < ss; cpt++) {
            ImageProcessor ip = resultatCroyance3D8bitsEpure.getProcessor(cpt + 1);
            ImageProcessor ip2 = ip.createProcessor(ip.getWidth(), ip.getHeight());
            for (int i = start_x - 5; i < stop_x + 5; i++) {
                for (int j = start_y - 5; j < stop_y + 5; j++) {
                    if (ip.getPixel(i, j) == 0) {
                        for (int k = i - 2; k < i + 3; k++) {
                            for (int l = j - 2; l < j + 3; l++) {
                                if (ip.getPixel(k, l) == 255) {
                                    ip2.putPixel(i, j, 255);
                                }
                            }
                        }
                    } else {
                        ip2.putPixel(i, j, 255);
                    }
                }
            }
            stack.addSlice(new Integer(cpt).toString(), ip2);
        }
        return stack;
    }

    /**
     * Grows then shrinks with the same 5×5 square, a closing: black holes and gaps that the square
     * cannot fit into are filled, while the outer extent of white regions comes back to about its
     * original size.
     */
    public ImageStack fermeture(ImageStack resultatCroyance3D8bitsEpure, int ss, int start_x, int stop_x,
            int start_y, int stop_y) {
        ImageStack dilate = dilatationPile(resultatCroyance3D8bitsEpure, ss, start_x, stop_x, start_y, stop_y);
        ImageStack erode = erosionPile(dilate, ss, start_x, stop_x, start_y, stop_y);
        return erode;
    }

    /**
     * Maps classifier labels to spread grey levels over the rectangle. The distinct values of the
     * first slice are sorted, then spaced by 256/(n-1), with the second level forced to 0 and 256
     * clamped to 255; four labels give 0, 0, 170, 255. A single label divides by zero here, and a
     * value not found on the first slice maps to the last level.
     */
    public ImageStack couleur(ImageStack resultatCroyance3D,
            int ss,
            int start_x,
            int stop_x,
            int start_y,
            int stop_y) {
        ArrayList listeCouleurs = new ArrayList();
        ArrayList couleursOrdre = new ArrayList();
        nouvelleCouleurs = new ArrayList();
        ImageStack stack = new ImageStack(resultatCroyance3D.getWidth(), resultatCroyance3D.getHeight());
        for (int cpt = 0; cpt < ss; cpt++) {
            ImageProcessor ip = resultatCroyance3D.getProcessor(cpt + 1);
            ip = ip.convertToByte(true);
            if (cpt == 0) {
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        Integer val = new Integer(ip.getPixel(i, j));

                        if (!listeCouleurs.contains(val)) {
                            listeCouleurs.add(val);
                        }
                    }
                }
                int d;
                int j;
                for (int i = 0; i < listeCouleurs.size(); i++) {
                    d = ((Integer) listeCouleurs.get(i)).intValue();
                    j = 0;
                    while ((j < couleursOrdre.size()) && (d > ((Integer) couleursOrdre.get(j)).intValue())) {
                        j++;
                    }
                    couleursOrdre.add(j, new Integer(d));
                }
                int ecart = 256 / (couleursOrdre.size() - 1);
                int val;
                for (int i = 0; i < couleursOrdre.size(); i++) {
                    val = i * ecart;
                    if (i == 1) {
                        val = 0;
                    }
                    if (val == 256) {
                        val = 255;
                    }
                    nouvelleCouleurs.add(new Integer(val));
                }
            }
            int valpx;
            int indice;
            for (int j = start_x; j < stop_x; j++) {
                for (int k = start_y; k < stop_y; k++) {
                    valpx = ip.getPixel(j, k);
                    indice = 0;
                    while ((indice < couleursOrdre.size() - 1) && (valpx != ((Integer) couleursOrdre.get(indice)).intValue())) {
                        indice++;
                    }
                    ip.putPixel(j, k, ((Integer) nouvelleCouleurs.get(indice)).intValue());
                }
            }
            stack.addSlice(new Integer(cpt).toString(), ip);
        }
        return stack;
    }

    /**
     * Runs the Concatenation_image classifier on imgP with nbClasses classes and returns the stack
     * it produces. The other parameter slots hold fixed values, and index 7 carries the class
     * count.
     */
    public ImageStack appelCroyance(int nbClasses, ImagePlus imgP) {
        IJ.showStatus("Work in progress");
        double[] Parametres_Filtre = new double[9];
        Parametres_Filtre[0] = Double.parseDouble("3");
        Parametres_Filtre[1] = Double.parseDouble("0.05");
        Parametres_Filtre[2] = Double.parseDouble("0.9");
        Parametres_Filtre[3] = Double.parseDouble("10");
        Parametres_Filtre[4] = Double.parseDouble("10");
        Parametres_Filtre[5] = Double.parseDouble("10");
        Parametres_Filtre[6] = Double.parseDouble("1");
        Parametres_Filtre[7] = Double.parseDouble(String.valueOf(nbClasses));

        Concatenation_image Classification = new Concatenation_image( imgP, Parametres_Filtre);

        Classification.run(imgP.getProcessor());

        ImageStack Image_resultat = Classification.getImgPlusGlobal().getImageStack();
        return Image_resultat;
    }

    /**
     * Copies source slices premImg through dernImg into limitedStack, fixing their order first.
     * For premImg 12 and dernImg 18 the copy has 7 slices and shows slice 4.
     */
    public void createLimitedStack() {
        ImageStack impStack = imp.getStack();
        ImageStack res = new ImageStack(impStack.getWidth(), impStack.getHeight(), impStack.getColorModel());
        // The swap is written back to the fields, since reconstruction also loops from premImg to
        // dernImg.
        if (premImg > dernImg) {
            int temp = dernImg;
            dernImg = premImg;
            premImg = temp;
        }
        for (int i = premImg; i <= dernImg; i++) {
            ImageProcessor ip = impStack.getProcessor(i);
            ImageProcessor ip2 = ip.duplicate();
            res.addSlice("Limited stack", ip2);
        }

        limitedStack =
                new ImagePlus("Stack avec le rein", res);
        limitedStack.setSlice((dernImg - premImg) / 2 + 1);
        limitedStack.getProcessor().resetMinAndMax();
        // The source selection goes onto the copy, so later getProcessor().getRoi() calls on
        // limitedStack return the user's rectangle.
        limitedStack.setRoi(imp.getRoi());
    }

    /**
     * Rebuilds a full-length stack: source slices outside the chosen range, as 8-bit, around the
     * processed slices of imgS. It also inserts a null contour and a true flag at the front for
     * each earlier slice and appends them for each later one, so allRoi moves from limited-stack
     * indices to full-stack indices.
     */
    public ImageStack reconstruction(ImageStack imgS) {
        ImageStack toReturn = new ImageStack(imgS.getWidth(), imgS.getHeight(), imgS.getColorModel());
        for (int i = 1; i < premImg; i++) {
            ImageProcessor ip = imp.getStack().getProcessor(i);
            ImageProcessor ip2 = ip.convertToByte(true).duplicate();
            // With premImg 5, contours that initRoi stored at 0, 1, 2 end up at 4, 5, 6 after four
            // insertions at the front.
            allRoi.add(i - 1, null);
            isImageRoiDone.add(i - 1, new Boolean(true));
            toReturn.addSlice("No kidney", ip2);
        }
        int valIS = 1;
        for (int i = premImg; i <= dernImg; i++) {
            ImageProcessor ip = imgS.getProcessor(valIS);
            ImageProcessor ip2 = ip.duplicate();
            toReturn.addSlice("Kidney", ip2);
            valIS++;
        }
        for (int i = dernImg + 1; i <= imp.getStackSize(); i++) {
            ImageProcessor ip = imp.getStack().getProcessor(i);
            ImageProcessor ip2 = ip.convertToByte(true).duplicate();
            allRoi.add(null);
            isImageRoiDone.add(new Boolean(true));
            toReturn.addSlice("No kidney", ip2);
        }
        return toReturn;
    }

    /**
     * Worker-thread body of a segmentation. The order matters: createLimitedStack sets the data
     * and rectangle that traitement3D reads, its initRoi fills allRoi by limited index for
     * traitement2D, reconstruction then shifts allRoi to full-stack indices, and allegeROI must
     * come last to match that indexing.
     */
    public void traitement() {
        numberImage = sb.getMaximum() - 1;
        // Fresh empty vectors: initRoi and reconstruction insert by position, so the constructor's
        // placeholder nulls must not remain.
        isImageRoiDone = new Vector(numberImage);
        allRoi = new Vector(numberImage);
        areaValue = new Vector(numberImage);

        createLimitedStack();


        IJ.showStatus("Traitement 3D");
        ImageStack to2D = traitement3D();


        if (porc) {
            // In this branch reconstruction is called for its effect on allRoi and isImageRoiDone;
            // the displayed stack is a copy of the source slices.
            reconstruction(to2D);
            ImageStack imsR = new ImageStack(imp.getStack().getWidth(), imp.getStack().getHeight(), imp.getStack().getColorModel());
            for (int i = 1; i <= imp.getStackSize(); i++) {
                imsR.addSlice("Pig Result", imp.getStack().getProcessor(i).duplicate());
            }
            resultat = new ImagePlus("Result", imsR);
        } else {
            progress_bar.SetValue(0.5);
            IJ.showStatus("Traitement 2D");
            ImageStack resultatFinal = traitement2D(to2D);
            ImageStack resultatStackComplete = reconstruction(resultatFinal);
            resultat = new ImagePlus("Result", resultatStackComplete);
        }
        allegeROI();

        HeriteFromStackWindow ss = new HeriteFromStackWindow(resultat);
        setIco(ss);
        sb2 = ss.getScrollBar();
        sb2.addAdjustmentListener(this);
        // The result window is placed 10 pixels to the right of the source window, top edges
        // aligned.
        resultat.getWindow().setLocation((int) (imp.getWindow().getLocation().getX()) +
                imp.getWindow().getWidth() +
                10,
                (int) (imp.getWindow().getLocation().getY()));
        ImageWindow win = resultat.getWindow();
        canvasRes = win.getCanvas();
        try {
            // Removes the canvas's first mouse and motion listeners so clicks and drags reach only
            // this object's handlers; if there is none, the exception is ignored.
            MouseListener ml = canvasRes.getMouseListeners()[0];
            canvasRes.removeMouseListener(ml);
            MouseMotionListener mml = canvasRes.getMouseMotionListeners()[0];
            canvasRes.removeMouseMotionListener(mml);
        } catch (Exception ex) {
        }
        canvasRes.addMouseListener(this);
        canvasRes.addMouseMotionListener(this);
        canvasRes.addKeyListener(this);

        imp.killRoi();
        // The display opens on slice 1 of both windows with that slice's contour, if any, and its
        // Escape snapshots.
        Roi premiereRoi = ((Roi) allRoi.elementAt(0));
        imp.setSlice(1);
        resultat.setSlice(1);
        if (premiereRoi != null) {
            imp.setRoi(premiereRoi);
            try {
                resultat.setRoi((Roi) allRoiAllege.elementAt(0));
                save = (Roi) ((Roi) allRoiAllege.elementAt(0)).clone();
                oldSave = (Roi) ((Roi) allRoiAllege.elementAt(0)).clone();
            } catch (Exception es) {
            }
        }
        resultat.getWindow().setCursor(Cursor.CROSSHAIR_CURSOR);
        canvasRes.requestFocus();
        progress_bar.SetValue(1.0);
        resultat.show();
        compute.setEnabled(true);
        progress_bar.dispose();
        progress_bar = null;
        runner.stop();
        runner = null;
    }

    /**
     * Builds allRoiAllege, parallel to allRoi, with each contour thinned for editing; null entries
     * stay null.
     */
    public void allegeROI() {
        allRoiAllege = new Vector();
        for (int i = 0; i < allRoi.size(); i++) {
            if (allRoi.elementAt(i) != null) {
                PolygonRoi roi_traite = new PolygonRoi(((Roi) allRoi.elementAt(i)).getPolygon(), Roi.POLYGON);
                Rectangle r = roi_traite.getBounds();
                int start_x = r.x;
                int start_y = r.y;
                // The coordinate arrays are relative to the bounds, so start_x and start_y are
                // added back to get image coordinates.
                int[] Xcoord = roi_traite.getXCoordinates();
                int[] Ycoord = roi_traite.getYCoordinates();
                int nb = roi_traite.getNCoordinates();
                // Half the vertex count plus one is enough room for every fifth vertex; with 23
                // vertices, indices 0, 5, 10, 15 and 20 are kept.
                int[] xAllege = new int[(nb / 2) + 1];
                int[] yAllege = new int[(nb / 2) + 1];
                int val = 0;
                // keep one vertex out of five
                for (int j = 0; j < nb; j += 5) {
                    xAllege[val] = Xcoord[j] + start_x;
                    yAllege[val] = Ycoord[j] + start_y;
                    val++;
                }
                // Fewer than three kept vertices (a contour of at most 10 vertices) cannot form a
                // polygon, so the untouched polygon is stored instead.
                if (val >= 3) {
                    PolygonRoi prfinal = new PolygonRoi(xAllege, yAllege, val, Roi.POLYGON);
                    allRoiAllege.add(prfinal);
                } else {
                    allRoiAllege.add(roi_traite);
                }
            } else {
                allRoiAllege.add(null);
            }
        }
    }

    /**
     * Returns a one-slice 8-bit copy of limited slice cpt (0-based) in which every pixel outside
     * the contour is set to 40, with the display range reset to the new data.
     */
    public ImageStack fillOutsideFat(int cpt, PolygonRoi rRoi) {
        ImageStack is = limitedStack.getStack();
        ImageProcessor ip = is.getProcessor(cpt + 1);
        ImageProcessor ip2 = ip.convertToByte(true).duplicate();
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                if (!rRoi.contains(i, j)) {
                    ip2.putPixel(i, j, 40);
                }
            }
        }
        ip2.resetMinAndMax();
        ImageStack is2 = new ImageStack(is.getWidth(), is.getHeight(), is.getColorModel());
        is2.addSlice(new Integer(cpt).toString(), ip2);
        return is2;
    }

    /**
     * Like fillOutsideFat, but the outside is filled with the brightest value inside the contour
     * minus 15. When that would be under 220 (maximum under 235), 255 is used instead: a maximum
     * of 250 gives 235 outside, one of 200 gives 240.
     */
    public ImageStack fillOutsideCavities(int cpt, PolygonRoi rRoi) {
        ImageStack is = limitedStack.getStack();
        ImageProcessor ip = is.getProcessor(cpt + 1);
        ImageProcessor ip2 = ip.convertToByte(true).duplicate();
        int max = 0;
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                if (rRoi.contains(i, j)) {
                    if (ip2.getPixel(i, j) > max) {
                        max = ip2.getPixel(i, j);
                    }
                }
            }
        }
        if (max - 15 < 220) {
            max = 255;
        }
        for (int i = 0; i < ip.getWidth(); i++) {
            for (int j = 0; j < ip.getHeight(); j++) {
                if (!rRoi.contains(i, j)) {
                    ip2.putPixel(i, j, max - 15);
                }
            }
        }
        // The display range runs from 0 to the adjusted maximum, which the scaled 8-bit conversion
        // inside the classifier may depend on.
        ip2.setMinAndMax(0, max );
        ImageStack is2 = new ImageStack(is.getWidth(), is.getHeight(), is.getColorModel());
        is2.addSlice(new Integer(cpt).toString(), ip2);
        return is2;
    }

    /**
     * Refines each limited slice that has a contour. The fat and cavity images are each classified
     * into two classes and remapped; the cavity map goes through fermeture_2D. On an 8-bit copy of
     * the slice, cavity pixels are blackened and widened, then fat pixels are blackened. Slices
     * without a contour pass through as 8-bit.
     */
    public ImageStack traitement2D(ImageStack to2D) {
        ImageStack stack_result = new ImageStack(to2D.getWidth(), to2D.getHeight(), to2D.getColorModel());
        int ss = to2D.getSize();
        for (int cpt = 0; cpt < ss; cpt++) {
            // Progress runs from 0.5 to 1 over the slices; slice 5 of 10 reports 0.5 + 0.4/2 =
            // 0.7.
            progress_bar.SetValue(0.5 + ((cpt / (double) ss) / 2));
            IJ.showStatus("Traitement de l'image " + String.valueOf(cpt + 1) + " sur " + String.valueOf(ss));
            PolygonRoi rRoi = ((PolygonRoi) allRoi.elementAt(cpt));
            if (rRoi != null) {
                ImageStack resultat_2D_fill_Fat = fillOutsideFat(cpt, rRoi);
                ImageStack resultat_2D_fill_Cav = fillOutsideCavities(cpt, rRoi);

                ImagePlus toFctCroyFat = new ImagePlus("Pour les fonctions de croyance", resultat_2D_fill_Fat);
                ImagePlus toFctCroyCav = new ImagePlus("Pour les fonctions de croyance", resultat_2D_fill_Cav);
                toFctCroyFat.setRoi(((Roi) allRoi.elementAt(cpt)));
                toFctCroyCav.setRoi(((Roi) allRoi.elementAt(cpt)));

                ImageStack res_croy_2D_Fat = appelCroyance(2, toFctCroyFat);
                ImageStack res_croy_2D_Cav = appelCroyance(2, toFctCroyCav);

                // The user's rectangle on limitedStack bounds every pixel scan on this slice.
                Rectangle r = limitedStack.getProcessor().getRoi();
                int width = r.width;
                int height = r.height;
                int start_x = r.x;
                int start_y = r.y;
                int stop_x = r.x + r.width;
                int stop_y = r.y + r.height;

                ImageStack res_Croy_2D_8bits_Fat = couleur2(res_croy_2D_Fat, 1, start_x, stop_x, start_y, stop_y);
                ImageStack res_Croy_2D_8bits_Cav = couleur2(res_croy_2D_Cav, 1, start_x, stop_x, start_y, stop_y);

                ImageProcessor res_fermeture = fermeture_2D(res_Croy_2D_8bits_Cav, start_x, stop_x, start_y, stop_y);

                Roi tempRoi = toFctCroyCav.getRoi();

                limitedStack.setSlice(cpt + 1);
                ImageProcessor ip2 = limitedStack.getProcessor();
                ip2 = ip2.convertToByte(true).duplicate();

                // cavity pixels: white in the closed image with something non-black on the ring at distance 3
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        if ((tempRoi.contains(i, j)) && (res_fermeture.getPixel(i, j) == 255) &&
                                ((res_fermeture.getPixel(i - 3, j - 3) != 0) ||
                                (res_fermeture.getPixel(i - 3, j - 2) != 0) ||
                                (res_fermeture.getPixel(i - 3, j - 1) != 0) ||
                                (res_fermeture.getPixel(i - 3, j) != 0) ||
                                (res_fermeture.getPixel(i - 3, j + 1) != 0) ||
                                (res_fermeture.getPixel(i - 3, j + 2) != 0) ||
                                (res_fermeture.getPixel(i - 3, j + 3) != 0) ||
                                (res_fermeture.getPixel(i + 3, j - 3) != 0) ||
                                (res_fermeture.getPixel(i + 3, j - 2) != 0) ||
                                (res_fermeture.getPixel(i + 3, j - 1) != 0) ||
                                (res_fermeture.getPixel(i + 3, j) != 0) ||
                                (res_fermeture.getPixel(i + 3, j + 1) != 0) ||
                                (res_fermeture.getPixel(i + 3, j + 2) != 0) ||
                                (res_fermeture.getPixel(i + 3, j + 3) != 0) ||
                                (res_fermeture.getPixel(i - 2, j - 3) != 0) ||
                                (res_fermeture.getPixel(i - 2, j + 3) != 0) ||
                                (res_fermeture.getPixel(i - 1, j - 3) != 0) ||
                                (res_fermeture.getPixel(i - 1, j + 3) != 0) ||
                                (res_fermeture.getPixel(i , j - 3) != 0) ||
                                (res_fermeture.getPixel(i , j + 3) != 0) ||
                                (res_fermeture.getPixel(i + 1, j - 3) != 0) ||
                                (res_fermeture.getPixel(i + 1, j + 3) != 0) ||
                                (res_fermeture.getPixel(i + 2, j - 3) != 0) ||
                                (res_fermeture.getPixel(i + 2, j + 3) != 0) )) {
                            ip2.putPixel(i, j, 0);
                        }
                    }
                }
                // Any non-zero pixel with a black pixel in its 5×5 neighbourhood turns black in
                // the copy, widening each blackened area by 2 pixels.
                ImageProcessor ip = ip2.duplicate();

                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        if (ip2.getPixel(i, j) != 0) {
                            for (int k = i - 2; k < i + 3; k++) {
                                for (int l = j - 2; l < j + 3; l++) {
                                    if (ip2.getPixel(k, l) == 0) {
                                        ip.putPixel(i, j, 0);
                                    }
                                }
                            }
                        }
                    }
                }

                ImageProcessor processorFat = res_Croy_2D_8bits_Fat.getProcessor(1);
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        // A pixel goes black where the fat map is 0 and its full 3×3 neighbourhood
                        // lies inside the contour, so contour-edge pixels are spared.
                        if (tempRoi.contains(i, j) && processorFat.getPixel(i, j) == 0 &&
                                tempRoi.contains(i - 1, j) &&
                                tempRoi.contains(i + 1, j) &&
                                tempRoi.contains(i - 1, j - 1) &&
                                tempRoi.contains(i, j - 1) &&
                                tempRoi.contains(i + 1, j - 1) &&
                                tempRoi.contains(i - 1, j + 1) &&
                                tempRoi.contains(i, j + 1) &&
                                tempRoi.contains(i + 1, j + 1)) {
                            ip.putPixel(i, j, 0);
                        }
                    }
                }
                stack_result.addSlice("Result", ip);
            } else {
                ImageStack is = limitedStack.getStack();
                ImageProcessor ip = is.getProcessor(cpt + 1);
                ip = ip.convertToByte(true);
                stack_result.addSlice(";)", ip);
            }
        }
        return stack_result;
    }

    /**
     * First pass on the whole limited stack inside the user's rectangle: classification, remapping
     * to grey levels, largest-region selection with growing, closing, then contour tracing into
     * allRoi. Progress moves from 0.1 to 0.45.
     */
    public ImageStack traitement3D() {
        IJ.showStatus("Traitement 3D : Fonction de croyance");
        progress_bar.SetValue(0.1);
        ImageStack resultatCroyance3D;
        // Three classes by default; the porc path uses two.
        if (!porc) {
            resultatCroyance3D = appelCroyance(3, limitedStack);
        } else {
            resultatCroyance3D = appelCroyance(2, limitedStack);
        }
        int ss = resultatCroyance3D.getSize();
        progress_bar.SetValue(0.25);
        // The source image still carries the user's selection, and the limited stack shares its
        // coordinates.
        Rectangle r = imp.getProcessor().getRoi();
        int width = r.width;
        int height = r.height;
        int start_x = r.x;
        int start_y = r.y;
        int stop_x = r.x + r.width;
        int stop_y = r.y + r.height;
        IJ.showStatus("Traitement 3D : Re-echantillonage");
        ImageStack resultatCroyance3D8bits = couleur2(resultatCroyance3D, ss, start_x, stop_x, start_y, stop_y);
        progress_bar.SetValue(0.35);
        IJ.showStatus("Traitement 3D : Epuration");
        ImageStack resultatCroyance3D8bitsEpure = epurationDilate(resultatCroyance3D8bits, ss, start_x, stop_x,
                start_y, stop_y);
        progress_bar.SetValue(0.45);
        IJ.showStatus("Traitement 3D : Fermeture");
        ImageStack resultatCroyance3D8bitsEpureFerme = fermeture(resultatCroyance3D8bitsEpure, ss, start_x, stop_x,
                start_y, stop_y);
        initRoi(resultatCroyance3D8bitsEpureFerme, ss);
        return resultatCroyance3D8bitsEpureFerme;
    }

    /**
     * Maps classifier values over the rectangle to evenly spaced grey levels. The distinct
     * non-zero values of the middle slice are sorted and spaced by 256/(n-1), 256 clamped to 255:
     * three values give 0, 128, 255. Zero pixels, and pixels outside the rectangle, keep their
     * scaled 8-bit conversion.
     */
    public ImageStack couleur2(ImageStack resultatCroyance3D,
            int ss,
            int start_x,
            int stop_x,
            int start_y,
            int stop_y) {
        ArrayList listeCouleurs = new ArrayList();
        ArrayList couleursOrdre = new ArrayList();
        nouvelleCouleurs = new ArrayList();
        // the classes present are read on the middle slice
        int vals = resultatCroyance3D.getSize() / 2;
        ImageProcessor ip2 = resultatCroyance3D.getProcessor(vals + 1);
        for (int i = start_x; i < stop_x; i++) {
            for (int j = start_y; j < stop_y; j++) {
                Integer val = new Integer(ip2.getPixel(i, j));
                if (!listeCouleurs.contains(val) && val.intValue() != 0) {
                    listeCouleurs.add(val);
                }
            }
        }
        ip2 = ip2.convertToByte(true);
        ImageStack stack = new ImageStack(ip2.getWidth(), ip2.getHeight(), ip2.getColorModel());
        int d;
        int j;
        for (int i = 0; i < listeCouleurs.size(); i++) {
            d = ((Integer) listeCouleurs.get(i)).intValue();
            j = 0;
            while ((j < couleursOrdre.size()) && (d > ((Integer) couleursOrdre.get(j)).intValue())) {
                j++;
            }
            couleursOrdre.add(j, new Integer(d));
        }
        // One distinct value makes n-1 zero; the catch sets the step to 255 and that value maps to
        // 0. With none the step is -256 and the level list stays empty, but no pixel is then
        // looked up.
        int ecart;
        try {
            ecart = 256 / (couleursOrdre.size() - 1);
        } catch (ArithmeticException ae) {
            ecart = 255;
        }
        int val;
        for (int i = 0; i < couleursOrdre.size(); i++) {
            val = i * ecart;
            if (val == 256) {
                val = 255;
            }
            nouvelleCouleurs.add(new Integer(val));
        }
        int valpx;
        int indice;
        for (int cpt = 0; cpt < ss; cpt++) {
            ImageProcessor ip = resultatCroyance3D.getProcessor(cpt + 1);
            ImageProcessor ip8bits = ip.convertToByte(true);
            for (int x = start_x; x < stop_x; x++) {
                for (int k = start_y; k < stop_y; k++) {
                    // Values are matched in the classifier's own bit depth, the same depth the
                    // middle-slice list was read in; one missing from that list maps to the last
                    // level.
                    valpx = ip.getPixel(x, k);
                    if (valpx != 0) {
                        indice = 0;
                        while ((indice < couleursOrdre.size() - 1) && (valpx != ((Integer) couleursOrdre.get(indice)).intValue())) {
                            indice++;
                        }
                        ip8bits.putPixel(x, k, ((Integer) nouvelleCouleurs.get(indice)).intValue());
                    }
                }
            }
            stack.addSlice(new Integer(cpt).toString(), ip8bits);
        }
        return stack;
    }

    /**
     * Despite the loop shape, this shrinks white: a 255 pixel survives only when its 5×5
     * neighbourhood has no 0, and every other output pixel is 0. The scan covers the rectangle
     * widened by 5 on each side.
     */
    public ImageProcessor dilatation_2D(ImageProcessor toDilate, int start_x, int stop_x, int start_y, int stop_y) {
        ImageProcessor resultat = toDilate.createProcessor(toDilate.getWidth(), toDilate.getHeight());
        for (int i = start_x - 5; i < stop_x + 5; i++) {
            for (int j = start_y - 5; j < stop_y + 5; j++) {
                if (toDilate.getPixel(i, j) == 255) {
                    resultat.putPixel(i, j, 255);
                    for (int k = i - 2; k < i + 3; k++) {
                        for (int l = j - 2; l < j + 3; l++) {
                            if (toDilate.getPixel(k, l) == 0) {
                                resultat.putPixel(i, j, 0);
                            }
                        }
                    }
                }
            }
        }
        return resultat;
    }

    /**
     * Grows white within the rectangle itself: a non-zero pixel becomes 255, and a 0 pixel becomes
     * 255 when a 255 lies in its 5×5 neighbourhood. Pixels outside the rectangle stay 0.
     */
    public ImageProcessor erosion_2D(ImageProcessor toErode, int start_x, int stop_x, int start_y, int stop_y) {
        ImageProcessor resultat = toErode.createProcessor(toErode.getWidth(), toErode.getHeight());
        for (int i = start_x; i < stop_x; i++) {
            for (int j = start_y; j < stop_y; j++) {
                if (toErode.getPixel(i, j) == 0) {
                    for (int k = i - 2; k < i + 3; k++) {
                        for (int l = j - 2; l < j + 3; l++) {
                            if (toErode.getPixel(k, l) == 255) {
                                resultat.putPixel(i, j, 255);
                            }
                        }
                    }
                } else {
                    resultat.putPixel(i, j, 255);
                }
            }
        }
        return resultat;
    }

    /**
     * Shrinks then grows slice 1 with a 5×5 square, an opening: white parts too narrow to hold the
     * square vanish, while the rest returns close to its shape.
     */
    public ImageProcessor fermeture_2D(ImageStack res_croy_2D, int start_x, int stop_x, int start_y, int stop_y) {
        ImageProcessor toDilate = res_croy_2D.getProcessor(1);
        ImageProcessor toErode = dilatation_2D(toDilate, start_x, stop_x, start_y, stop_y);
        ImageProcessor toReturn = erosion_2D(toErode, start_x, stop_x, start_y, stop_y);
        return toReturn;
    }

    /**
     * Traces one contour per limited slice from the seeds epurationDilate recorded, which must
     * therefore run first. A (0,0) seed stores a null contour; otherwise the wand outlines the
     * region under the seed and the polygon is stored at position cpt. Exceptions are swallowed,
     * adding nothing for that slice.
     */
    public void initRoi(ImageStack resultatCroyance3D8bitsEpureFerme, int ss) {
        for (int cpt = 0; cpt < ss; cpt++) {
            ImageProcessor ip = resultatCroyance3D8bitsEpureFerme.getProcessor(cpt + 1);
            try {
                if (((Integer) aLxVal.get(cpt)).intValue() == 0 && ((Integer) aLyVal.get(cpt)).intValue() == 0) {
                    isImageRoiDone.add(cpt, new Boolean(true));
                    allRoi.add(cpt, null);
                } else {
                    Wand wd = new Wand(ip);
                    wd.autoOutline(((Integer) aLxVal.get(cpt)).intValue(), ((Integer) aLyVal.get(cpt)).intValue());
                    // Setting the polygon on a throwaway ImagePlus and reading it back with getRoi
                    // gives the Roi that is stored.
                    ImagePlus temp = new ImagePlus("temporaire", ip);
                    PolygonRoi prt1 = new PolygonRoi(wd.xpoints, wd.ypoints, wd.npoints, Roi.POLYGON);
                    temp.setRoi(prt1);
                    isImageRoiDone.add(cpt, new Boolean(true));
                    allRoi.add(cpt, temp.getRoi());
                }
            } catch (Exception pe) {
            }
        }
    }

    /**
     * Keeps the largest white region of each slice and records a pixel of it as the seed for
     * initRoi, (0,0) when there is none. Outside the porc path, two further passes grow that
     * region by one pixel each into the neighbouring grey class.
     */
    public ImageStack epurationDilate(ImageStack resultatCroyance3D8bits, int ss, int start_x, int stop_x,
            int start_y, int stop_y) {
        ImageStack stack = new ImageStack(resultatCroyance3D8bits.getWidth(), resultatCroyance3D8bits.getHeight());
        aLxVal = new ArrayList();
        aLyVal = new ArrayList();
        for (int cpt = 0; cpt < ss; cpt++) {
            IJ.showStatus("Epuration de l'image " + String.valueOf(cpt + 1) + " sur " + String.valueOf(ss));
            ImageProcessor ip = resultatCroyance3D8bits.getProcessor(cpt + 1);
            double aire = 0;
            int val_X = 0;
            int val_Y = 0;
            int[] xInit = {0, 1, 1, 0};
            int[] yInit = {0, 0, 1, 1};
            // pr starts as a 1×1 square at the origin so the contains test has a polygon before
            // any region is found; afterwards it is the current winner, whose pixels are skipped.
            PolygonRoi pr = new PolygonRoi(xInit, yInit, 4, Roi.POLYGON);
            // keep only the largest white region of the slice
            for (int j = start_y; j < stop_y; j++) {
                for (int i = start_x; i < stop_x; i++) {
                    // A white pixel outside the current winner starts a new region; tracing it
                    // with the wand and measuring the area decides whether it replaces the winner.
                    if (ip.getPixel(i, j) == 255 && !pr.contains(i, j)) {
                        Wand wd = new Wand(ip);
                        wd.autoOutline(i, j);
                        ImagePlus temp = new ImagePlus("temporaire", ip);
                        PolygonRoi prt1 = new PolygonRoi(wd.xpoints, wd.ypoints, wd.npoints, Roi.POLYGON);
                        temp.setRoi(prt1);
                        ImageStatistics stats = temp.getStatistics();
                        if (aire < stats.area && temp.getRoi().contains(i, j)) {
                            // When a larger region turns up, the previous winner is re-traced from
                            // its seed and painted black, so one white region remains.
                            if (aire != 0) {
                                wd.autoOutline(val_X, val_Y);
                                PolygonRoi prt2 = new PolygonRoi(wd.xpoints, wd.ypoints, wd.npoints, Roi.POLYGON);
                                ip.setColor(Color.BLACK);
                                ip.fillPolygon(prt2.getPolygon());
                                ip.setColor(Color.WHITE);
                            }
                            if (aire == 0) {
                                pr = prt1;
                            }
                            aire = stats.area;
                            val_X = i;
                            val_Y = j;
                            ip.setColor(Color.WHITE);
                            ip.fillPolygon(prt1.getPolygon());
                            pr = prt1;
                        } else {
                            // A smaller region is painted black at once, so the scan does not meet
                            // its pixels again.
                            ip.setColor(Color.BLACK);
                            ip.fillPolygon(prt1.getPolygon());
                            ip.setColor(Color.WHITE);
                        }
                    }
                }
            }
            aLxVal.add(new Integer(val_X));
            aLyVal.add(new Integer(val_Y));
            stack.addSlice(new Integer(cpt).toString(), ip);
        }
        ImageStack stack2 = new ImageStack(stack.getWidth(), stack.getHeight());
        if (!porc) {
            for (int cpt = 0; cpt < ss; cpt++) {
                ImageProcessor ip = stack.getProcessor(cpt + 1);
                ImageProcessor ip2 = ip.createProcessor(ip.getWidth(), ip.getHeight());
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        // White stays white; a pixel at the second-highest grey level turns white
                        // when one of its 3×3 neighbours is white. If couleur2 produced 0, 128,
                        // 255, that level is 128.
                        if (ip.getPixel(i, j) == 255) {
                            ip2.putPixel(i, j, 255);
                        } else if (ip.getPixel(i, j) ==
                                ((Integer) nouvelleCouleurs.get(nouvelleCouleurs.size() - 2)).intValue()) {
                            for (int k = i - 1; k < i + 2; k++) {
                                for (int l = j - 1; l < j + 2; l++) {
                                    if (ip.getPixel(k, l) == 255) {
                                        ip2.putPixel(i, j, 255);
                                    }
                                }
                            }
                        }
                    }
                }
                stack2.addSlice(new Integer(cpt).toString(), ip2);
            }
            stack = new ImageStack(stack2.getWidth(), stack2.getHeight());
            for (int cpt = 0; cpt < ss; cpt++) {
                ImageProcessor ip = stack2.getProcessor(cpt + 1);
                ImageProcessor ip2 = ip.createProcessor(ip.getWidth(), ip.getHeight());
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        if (ip.getPixel(i, j) == 255) {
                            ip2.putPixel(i, j, 255);
                        } else if (ip.getPixel(i, j) ==
                                ((Integer) nouvelleCouleurs.get(nouvelleCouleurs.size() - 2)).intValue()) {
                            for (int k = i - 1; k < i + 2; k++) {
                                for (int l = j - 1; l < j + 2; l++) {
                                    if (ip.getPixel(k, l) == 255) {
                                        ip2.putPixel(i, j, 255);
                                    }
                                }
                            }
                        }
                    }
                }
                stack.addSlice(new Integer(cpt).toString(), ip2);
            }
            return stack;
        }
        return stack;
    }

    /**
     * Sums, over all result slices, the non-zero pixels inside each slice's contour. A contour of
     * 300 pixels holding 40 black pixels adds 260; slices without a contour add nothing.
     */
    public int calcul() {
        int total = 0;
        int ss = resultat.getStackSize();
        for (int cpt = 0; cpt < ss; cpt++) {
            resultat.setSlice(cpt + 1);
            int val = 0;
            int valNoir = 0;
            Roi rr = (Roi) allRoi.elementAt(cpt);
            if (rr != null) {
                // The contour is put on the source image only to obtain its bounding rectangle
                // from the processor.
                imp.setRoi(rr);
                Rectangle r = imp.getProcessor().getRoi();
                int width = r.width;
                int height = r.height;
                int start_x = r.x;
                int start_y = r.y;
                int stop_x = r.x + r.width;
                int stop_y = r.y + r.height;
                ImageProcessor ip = resultat.getProcessor();
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        if (rr.contains(i, j) && ip.getPixel(i, j) != 0) {
                            val++;
                        }
                        if (rr.contains(i, j) && ip.getPixel(i, j) == 0) {
                            valNoir++;
                        }
                    }
                }
            } else {
                val = 0;
            }
            total += val;
        }
        return total;
    }

    public void setSide(String s) {
        side = s;
    }

    public void toFront() {
        fen.toFront();
    }

    /**
     * Main editing entry on the result canvas. In ROI mode a left click selects cut vertices, adds
     * points or builds a new contour, and a right click deletes a vertex, removes the contour or
     * closes what was built. In Cavities mode a left click paints a 5×5 square black, and a right
     * click restores it from the source slice.
     */
    public void mouseClicked(MouseEvent e) {
        le_compteur++;
        canvasRes.requestFocus();
        if (modifInter && cbRoi.getState()) {
            lab1.setText("Roi Mofication :");
            // Any click in ROI mode marks the slice as edited, so its contour is stored on the
            // next slice change.
            isModified = true;
            if (oldSave != null) {
                save = (Roi) oldSave.clone();
            }
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (resultat.getRoi() != null && hasRoi) {
                    Rectangle rect = resultat.getRoi().getBounds();
                    int origX = (int) rect.getX();
                    int origY = (int) rect.getY();
                    if (premPoint == null) {
                        // Points are stored relative to the ROI bounds, matching the relative
                        // arrays that Test_point compares against.
                        premPoint = new Point(canvasRes.offScreenX(e.getX()) - origX,
                                canvasRes.offScreenY(e.getY()) - origY);
                        int test;
                        try {
                            PolygonRoi pr = (PolygonRoi) resultat.getRoi();
                            test = Test_point(premPoint, pr.getXCoordinates(), pr.getYCoordinates());
                        } catch (ClassCastException cce) {
                            test = -1;
                        }
                        indPremPoint = test;
                        // A click more than one pixel from every vertex, or on a non-polygon ROI,
                        // selects nothing.
                        if (test == -1) {
                            premPoint = null;
                        } else {
                            IJ.beep();
                            lab2.setText("Point selected, give next one");
                            try {
                                save = (Roi) resultat.getRoi().clone();
                            } catch (Exception ex) {
                            }
                        }
                    } else if (dernPoint == null) {
                        dernPoint = new Point(canvasRes.offScreenX(e.getX()) - origX,
                                canvasRes.offScreenY(e.getY()) - origY);
                        PolygonRoi pr = (PolygonRoi) resultat.getRoi();
                        int test = Test_point(dernPoint, pr.getXCoordinates(), pr.getYCoordinates());
                        // The second click must hit a different vertex, otherwise it is dropped
                        // and the user can try again.
                        if (test != -1 && !dernPoint.equals(premPoint)) {
                            dragOff = true;
                            IJ.beep();
                            lab2.setText("Add points from the second to the first point");
                            indDernPoint = test;
                            if (indPremPoint > indDernPoint) {
                                int temp = indDernPoint;
                                indDernPoint = indPremPoint;
                                indPremPoint = temp;
                                permutation = true;
                            } else {
                                permutation = false;
                            }
                            // remove the shorter part of the contour between the two selected points
                            int val = indDernPoint - indPremPoint - 1;
                            int nb = pr.getNCoordinates();
                            int[] X = pr.getXCoordinates();
                            int[] Y = pr.getYCoordinates();
                            // The branch that deletes fewer vertices wins. With 20 vertices and
                            // indices 3 and 8, dropping the 4 between beats dropping 15 outside,
                            // and new points go after index 3. With indices 2 and 17, the 5
                            // outside go and vertices 2 to 17 are kept, renumbered 0 to 15.
                            if (val < indPremPoint + (nb - indDernPoint)) {
                                int[] nX = new int[nb - val];
                                int[] nY = new int[nb - val];
                                int taille = 0;
                                for (int i = 0; i <= indPremPoint; i++) {
                                    nX[i] = X[i] + origX;
                                    nY[i] = Y[i] + origY;
                                    taille++;
                                }
                                for (int i = indDernPoint; i < nb; i++) {
                                    nX[i - val] = X[i] + origX;
                                    nY[i - val] = Y[i] + origY;
                                    taille++;
                                }
                                indDernPoint = indPremPoint + 1;
                                PolygonRoi newPR = new PolygonRoi(nX, nY, taille, Roi.POLYGON);
                                resultat.setRoi(newPR);
                                return;
                            }
                            int[] nX = new int[indDernPoint - indPremPoint + 1];
                            int[] nY = new int[indDernPoint - indPremPoint + 1];
                            int taille = 0;
                            for (int i = indPremPoint; i <= indDernPoint; i++) {
                                nX[i - indPremPoint] = X[i] + origX;
                                nY[i - indPremPoint] = Y[i] + origY;
                                taille++;
                            }
                            indPremPoint = 0;
                            indDernPoint = taille - 1;
                            PolygonRoi newPR = new PolygonRoi(nX, nY, taille, Roi.POLYGON);
                            resultat.setRoi(newPR);
                            return;
                        }
                        dernPoint = null;
                    } else {
                        Point temp = new Point(canvasRes.offScreenX(e.getX()) - origX,
                                canvasRes.offScreenY(e.getY()) - origY);
                        PolygonRoi pr = (PolygonRoi) resultat.getRoi();
                        int[] X = pr.getXCoordinates();
                        int[] Y = pr.getYCoordinates();
                        int size = pr.getNCoordinates();
                        int[] nX = new int[size + 1];
                        int[] nY = new int[size + 1];
                        // The test identifies the case where only the stretch between the cut
                        // vertices was kept: new points are appended after its last vertex, or
                        // placed before its first when the cut vertices were clicked in reverse
                        // order.
                        if (indPremPoint == 0 && indDernPoint != 1) {
                            if (permutation) {
                                nX[0] = temp.x + origX;
                                nY[0] = temp.y + origY;
                                for (int i = 0; i < size; i++) {
                                    nX[i + 1] = X[i] + origX;
                                    nY[i + 1] = Y[i] + origY;
                                }
                            } else {
                                int i;
                                for (i = 0; i < size; i++) {
                                    nX[i] = X[i] + origX;
                                    nY[i] = Y[i] + origY;
                                }
                                nX[i] = temp.x + origX;
                                nY[i] = temp.y + origY;
                            }
                        } else {
                            // Otherwise the point goes right after indPremPoint. When the vertices
                            // were swapped, the index advances so the following point lands after
                            // this one, and the added points follow click order.
                            int i;
                            for (i = 0; i <= indPremPoint; i++) {
                                nX[i] = X[i] + origX;
                                nY[i] = Y[i] + origY;
                            }
                            nX[i] = temp.x + origX;
                            nY[i] = temp.y + origY;
                            i++;
                            for (; i < size + 1; i++) {
                                nX[i] = X[i - 1] + origX;
                                nY[i] = Y[i - 1] + origY;
                            }
                            if (permutation) {
                                indPremPoint++;
                            }
                        }
                        PolygonRoi newPR = new PolygonRoi(nX, nY, size + 1, Roi.POLYGON);
                        lab2.setText("Point added, give next one or click right button");
                        resultat.setRoi(newPR);
                    }
                } else {
                    // Without a closed contour, left clicks build an open polyline: the first
                    // click is held in pointNewRoi, the second makes a two-point line, and later
                    // clicks append to the existing line.
                    dragOff = true;
                    lab2.setText("ROI definition, click on image");
                    hasRoi = false;
                    if (resultat.getRoi() != null) {
                        Rectangle rect = resultat.getRoi().getBounds();
                        int origX = (int) rect.getX();
                        int origY = (int) rect.getY();
                        int[] X = ((PolygonRoi) resultat.getRoi()).getXCoordinates();
                        int[] Y = ((PolygonRoi) resultat.getRoi()).getYCoordinates();
                        int[] nX = new int[X.length + 1];
                        int[] nY = new int[Y.length + 1];
                        for (int i = 0; i < X.length; i++) {
                            nX[i] = X[i] + origX;
                            nY[i] = Y[i] + origY;
                        }
                        nX[X.length] = canvasRes.offScreenX(e.getX());
                        nY[Y.length] = canvasRes.offScreenY(e.getY());
                        PolygonRoi newPR = new PolygonRoi(nX, nY, nX.length, Roi.POLYLINE);
                        resultat.setRoi(newPR);
                        return;
                    }
                    if (pointNewRoi == null) {
                        int[] nX = new int[1];
                        int[] nY = new int[1];
                        nX[0] = canvasRes.offScreenX(e.getX());
                        nY[0] = canvasRes.offScreenY(e.getY());
                        pointNewRoi = new Point(nX[0], nY[0]);
                    } else {
                        int[] nX = new int[2];
                        int[] nY = new int[2];
                        nX[0] = pointNewRoi.x;
                        nY[0] = pointNewRoi.y;
                        nX[1] = canvasRes.offScreenX(e.getX());
                        nY[1] = canvasRes.offScreenY(e.getY());
                        PolygonRoi newPR = new PolygonRoi(nX, nY, 2, Roi.POLYLINE);
                        resultat.setRoi(newPR);
                    }
                }
            } else {
                dragOff = false;
                // A right click on a closed contour with no cut in progress can delete a vertex
                // or, on a double click, the whole contour; during a cut it ends the cut.
                if (hasRoi && resultat.getRoi() != null) {
                    if (premPoint == null && dernPoint == null) {
                        try {
                            save = (Roi) resultat.getRoi().clone();
                        } catch (Exception ex) {
                        }
                        Rectangle rect = resultat.getRoi().getBounds();
                        int origX = (int) rect.getX();
                        int origY = (int) rect.getY();
                        Point p = new Point(canvasRes.offScreenX(e.getX()) - origX,
                                canvasRes.offScreenY(e.getY()) - origY);
                        PolygonRoi pr;
                        int test;
                        try {
                            pr = (PolygonRoi) resultat.getRoi();
                            test = Test_point(p, pr.getXCoordinates(), pr.getYCoordinates());
                        } catch (ClassCastException cce) {
                            test = -1;
                            pr = null;
                        }
                        // A contour keeps at least three vertices; vertices after the deleted one
                        // shift down by one.
                        if (test != -1 && pr.getNCoordinates() > 3) {
                            int[] X = pr.getXCoordinates();
                            int[] Y = pr.getYCoordinates();
                            for (int i = 0; i < test; i++) {
                                X[i] += origX;
                                Y[i] += origY;
                            }
                            for (int i = test; i < X.length - 1; i++) {
                                X[i] = X[i + 1] + origX;
                                Y[i] = Y[i + 1] + origY;
                            }
                            PolygonRoi newPR = new PolygonRoi(X, Y, X.length - 1, Roi.POLYGON);
                            lab2.setText("Point deleted");
                            resultat.setRoi(newPR);
                            return;
                        }
                        if (e.getClickCount() > 1) {
                            try {
                                save = (Roi) resultat.getRoi().clone();
                            } catch (Exception ex) {
                            }
                            resultat.killRoi();
                            lab2.setText("ROI deleted");
                            hasRoi = false;
                        }
                    } else {
                        premPoint = null;
                        dernPoint = null;
                        lab2.setText("ROI closed");
                    }
                } else {
                    // Closing a polyline into a polygon needs at least three points; fewer points
                    // discard the drawing.
                    try {
                        PolygonRoi newPR = new PolygonRoi(((PolygonRoi) resultat.getRoi()).getPolygon(), Roi.POLYGON);
                        if (newPR.getNCoordinates() >= 3) {
                            hasRoi = true;
                            pointNewRoi = null;
                            lab2.setText("ROI closed");
                            resultat.setRoi(newPR);
                        } else {
                            resultat.killRoi();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            // Snapshot for Escape, taken before any cavity edit.
            ipSave = resultat.getProcessor().duplicate();
            if (modifInter) {
                try {
                    int valX = canvasRes.offScreenX(e.getX());
                    int valY = canvasRes.offScreenY(e.getY());
                    if (resultat.getRoi().contains(valX, valY)) {
                        if (e.getButton() != MouseEvent.BUTTON1) {
                            // restore the original pixels around the click
                            ImageProcessor impro = resultat.getProcessor();
                            // The source is on the same slice as the result, so the right-click
                            // restore reads the matching original pixels, converted to 8 bits the
                            // same way as the result.
                            ImageProcessor temp = imp.getProcessor().duplicate().convertToByte(true);
                            for (int i = valX - 2; i <= valX + 2; i++) {
                                for (int j = valY - 2; j <= valY + 2; j++) {
                                    impro.putPixel(i, j, temp.getPixel(i, j));
                                }
                            }
                            resultat.setProcessor("Result", impro);
                            return;
                        }
                        ImageProcessor impro = resultat.getProcessor();
                        colorPixels(valX, valY, impro, 0);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * In ROI mode, rotates the Escape snapshots and records the press point, the vertex within one
     * pixel of it and whether it lies inside the contour; mouseDragged uses all three. In Cavities
     * mode, snapshots the slice and notes the button held.
     */
    public void mousePressed(MouseEvent e) {
        canvasRes.requestFocus();
        if (modifInter && cbRoi.getState()) {
            try {
                oldSave = (Roi) save.clone();
                save = (Roi) resultat.getRoi().clone();
                isPressed = true;
            } catch (Exception ex) {
            }
            try {
                Rectangle rect = resultat.getRoi().getBounds();
                int origX = (int) rect.getX();
                int origY = (int) rect.getY();
                drag = new Point(canvasRes.offScreenX(e.getX()) - origX, canvasRes.offScreenY(e.getY()) - origY);
                PolygonRoi pr = (PolygonRoi) resultat.getRoi();
                indicePtPress = Test_point(drag, pr.getXCoordinates(), pr.getYCoordinates());
                if (pr.contains(canvasRes.offScreenX(e.getX()), canvasRes.offScreenY(e.getY()))) {
                    isInRoi = true;
                } else {
                    isInRoi = false;
                }
            } catch (Exception except) {
            }
        } else {
            ipSave = resultat.getProcessor().duplicate();
            if (modifInter) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    mouseLeft = true;
                } else {
                    mouseRight = true;
                }
            }
        }
    }

    /**
     * Clears the press state so that a drag started later does not move a vertex or the contour.
     */
    public void mouseReleased(MouseEvent e) {
        if (modifInter && cbRoi.getState()) {
            indicePtPress = -1;
            isInRoi = false;
        } else if (modifInter) {
            mouseLeft = false;
            mouseRight = false;
        }
    }

    /**
     * In ROI mode, drags the pressed vertex or, when the press was inside the contour, the whole
     * contour; dragOff blocks both during a cut or while building a new contour. In Cavities mode,
     * paints or restores 5×5 squares along the drag, inside the contour.
     */
    public void mouseDragged(MouseEvent e) {
        if (modifInter && cbRoi.getState() && !dragOff) {
            try {
                PolygonRoi plr = (PolygonRoi) resultat.getRoi();
                Rectangle rect = plr.getBounds();
                int origX = (int) rect.getX();
                int origY = (int) rect.getY();
                if (indicePtPress != -1) {
                    // move the pressed vertex
                    isModified = true;
                    int[] X = plr.getXCoordinates();
                    int[] Y = plr.getYCoordinates();
                    // The vertex arrays are relative to the bounds; every vertex but the dragged
                    // one is shifted back to image coordinates, and the dragged one takes the
                    // mouse position.
                    for (int i = 0; i < indicePtPress; i++) {
                        X[i] += origX;
                        Y[i] += origY;
                    }
                    X[indicePtPress] = canvasRes.offScreenX(e.getX());
                    Y[indicePtPress] = canvasRes.offScreenY(e.getY());
                    for (int i = indicePtPress + 1; i < X.length; i++) {
                        X[i] += origX;
                        Y[i] += origY;
                    }
                    resultat.killRoi();
                    PolygonRoi p = new PolygonRoi(X, Y, X.length, Roi.POLYGON);
                    resultat.setRoi(p);
                    return;
                }
                if (isInRoi) {
                    // move the whole ROI
                    isModified = true;
                    // drag is relative to the bounds as they were at press time, so relative
                    // vertex plus mouse minus drag equals the old position plus the mouse travel.
                    // Bounds at x 100, press at 110, vertex at 105: with the mouse at 115 the
                    // vertex goes to 5 + (115 - 10) = 110.
                    int diffX = canvasRes.offScreenX(e.getX()) - drag.x;
                    int diffY = canvasRes.offScreenY(e.getY()) - drag.y;
                    int[] X = plr.getXCoordinates();
                    int[] Y = plr.getYCoordinates();
                    for (int i = 0; i < X.length; i++) {
                        X[i] += diffX;
                        Y[i] += diffY;
                    }
                    resultat.killRoi();
                    PolygonRoi p = new PolygonRoi(X, Y, X.length, Roi.POLYGON);
                    resultat.setRoi(p);
                    return;
                }
            } catch (Exception ex) {
            }
        } else if (modifInter) {
            try {
                int valX = canvasRes.offScreenX(e.getX());
                int valY = canvasRes.offScreenY(e.getY());
                if (resultat.getRoi().contains(valX, valY)) {
                    if (mouseLeft) {
                        ImageProcessor impro = resultat.getProcessor();
                        colorPixels(valX, valY, impro, 0);
                    } else if (mouseRight) {
                        ImageProcessor impro = resultat.getProcessor();
                        ImageProcessor temp = imp.getProcessor().duplicate().convertToByte(true);
                        for (int i = valX - 2; i <= valX + 2; i++) {
                            for (int j = valY - 2; j <= valY + 2; j++) {
                                impro.putPixel(i, j, temp.getPixel(i, j));
                            }
                        }
                        resultat.setProcessor("Result", impro);
                        return;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes val into the 5×5 square centred on (valX, valY) and sets the processor back on the
     * result so the display refreshes.
     */
    public void colorPixels(int valX, int valY, ImageProcessor impro, int val) {
        for (int i = valX - 2; i <= valX + 2; i++) {
            for (int j = valY - 2; j <= valY + 2; j++) {
                impro.putPixel(i, j, val);
            }
        }
        resultat.setProcessor("Result", impro);
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Clears cut, drag and new-contour state and returns to closed-contour editing; used on slice
     * change, Restart, Escape and mode switches.
     */
    public void razMouseEvent() {
        premPoint = null;
        indPremPoint = 0;
        dernPoint = null;
        indDernPoint = 0;
        indicePtPress = -1;
        drag = null;
        hasRoi = true;
        pointNewRoi = null;
    }

    /** Index of the first vertex within one pixel of p, or -1. */
    private int Test_point(Point p, int[] X, int[] Y) {
        int dim = X.length;
        int i = 0;
        // Inclusive one-pixel box per axis: point (10,10) matches a vertex at (11,9) but not one
        // at (12,10). Vertices are tested in order, so the lowest matching index wins.
        while ((i < dim) && (X[i] > p.x + 1 || Y[i] > p.y + 1 || X[i] < p.x - 1 || Y[i] < p.y - 1)) {
            i++;
        }
        if (i == dim) {
            i = -1;
        }
        return i;
    }

    /**
     * Keyboard shortcuts on the result canvas. In ROI mode Escape restores save and resets editing
     * state, and T switches to Cavities. In Cavities mode Escape restores the last snapshot, R
     * reloads the whole slice from the source, discarding its cavity edits, and T switches back to
     * ROI.
     */
    public void keyPressed(KeyEvent e) {
        le_compteur++;
        if (modifInter && cbRoi.getState()) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                if (save != null) {
                    resultat.setRoi((Roi) save.clone());
                }
                razMouseEvent();
            } else if (e.getKeyCode() == KeyEvent.VK_T) {
                cbCav.setState(true);
                changementItem();
            }
        } else if (modifInter) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                resultat.setProcessor("Result", ipSave);
            } else if (e.getKeyCode() == KeyEvent.VK_R) {
                resultat.setProcessor("Result", imp.getProcessor().duplicate().convertToByte(true));
            } else if (e.getKeyCode() == KeyEvent.VK_T) {
                cbRoi.setState(true);
                changementItem();
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void itemStateChanged(ItemEvent e) {
        le_compteur++;
        changementItem();
    }

    /**
     * Applies the checkbox state. Entering ROI mode turns the shown ROI back into a polygon so its
     * vertices can be picked. Entering Cavities mode first stores any pending contour edit, then
     * shows the contour as a freehand ROI and snapshots the slice. Failures, for instance with no
     * ROI shown, are ignored.
     */
    public void changementItem() {
        try {
            if (modifInter && cbRoi.getState()) {
                razMouseEvent();
                PolygonRoi prRoi = new PolygonRoi(resultat.getRoi().getPolygon(), Roi.POLYGON);
                resultat.setRoi(prRoi);
                lab1.setText("Roi Mofication :");
                lab2.setText("Modify ROI by drag, click on points or ROI");
            } else {
                if (isModified) {
                    isModified = false;
                    allRoi.set(sb.getValue() - 1, resultat.getRoi());
                    allRoiAllege.set(sb.getValue() - 1, resultat.getRoi());
                }
                PolygonRoi prRoi = new PolygonRoi(resultat.getRoi().getPolygon(), Roi.FREEROI);
                resultat.setRoi(prRoi);
                lab1.setText("Cavities Mofication : Add or Remove cavities");
                lab2.setText("Right Button : Add, Left Button : Remove");
                if (resultat != null) {
                    razMouseEvent();
                }
                ipSave = resultat.getProcessor().duplicate();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Entry point of the segmentation thread started by Segmentation.
     */
    public void run() {
        traitement();
    }

    /**
     * Variant of traitement2D: each slice with a contour is filled outside at level 40, classified
     * into four classes and remapped; pixels inside the contour, away from its border, that fall
     * in the two lowest levels are blackened. Four classes give levels 0, 85, 170, 255, hence the
     * tests on 0 and 85.
     */
    public ImageStack traitement2DCortex(ImageStack to2D) {
        ImageStack stack_result = new ImageStack(to2D.getWidth(), to2D.getHeight(), to2D.getColorModel());
        int ss = to2D.getSize();
        for (int cpt = 0; cpt < ss; cpt++) {
            progress_bar.SetValue(0.5 + ((cpt / (double) ss) / 2));
            IJ.showStatus("Traitement de l'image " + String.valueOf(cpt + 1) + " sur " + String.valueOf(ss));
            PolygonRoi rRoi = ((PolygonRoi) allRoi.elementAt(cpt));
            if (rRoi != null) {
                ImageStack resultat_2D_fill_Cav = fillOutsideFat(cpt, rRoi);
                ImagePlus toFctCroyCav = new ImagePlus("Pour les fonctions de croyance", resultat_2D_fill_Cav);
                toFctCroyCav.setRoi(((Roi) allRoi.elementAt(cpt)));
                ImageStack res_croy_2D_Cav = appelCroyance(4, toFctCroyCav);
                Rectangle r = limitedStack.getProcessor().getRoi();
                int width = r.width;
                int height = r.height;
                int start_x = r.x;
                int start_y = r.y;
                int stop_x = r.x + r.width;
                int stop_y = r.y + r.height;
                ImageStack res_Croy_2D_8bits_Cav = couleur2(res_croy_2D_Cav, 1, start_x, stop_x, start_y, stop_y);
                ImageProcessor res_fermeture = res_Croy_2D_8bits_Cav.getProcessor(1).duplicate();
                Roi tempRoi = toFctCroyCav.getRoi();
                limitedStack.setSlice(cpt + 1);
                ImageProcessor ip2 = limitedStack.getProcessor();
                ip2 = ip2.convertToByte(true).duplicate();
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        // nearBorder with 3 spares pixels whose neighbourhood reaches outside the
                        // contour.
                        if (tempRoi.contains(i, j) && !nearBorder(i, j, 3, tempRoi) &&
                                (res_fermeture.getPixel(i, j) == 0 || res_fermeture.getPixel(i, j) == 85)) {
                            ip2.putPixel(i, j, 0);
                        }
                    }
                }
                ImageProcessor ip = ip2.duplicate();
                stack_result.addSlice("Result", ip);
            } else {
                ImageStack is = limitedStack.getStack();
                ImageProcessor ip = is.getProcessor(cpt + 1);
                ip = ip.convertToByte(true);
                stack_result.addSlice(";)", ip);
            }
        }
        return stack_result;
    }

    /**
     * True when a pixel of the square from i-n to i+n-1 and j-n to j+n-1 lies outside reg; for n 3
     * that is a 6×6 block, reaching one pixel less on the right and bottom.
     */
    public boolean nearBorder(int i, int j, int n, Roi reg) {
        for (int c1 = i - n; c1 < i + n; c1++) {
            for (int c2 = j - n; c2 < j + n; c2++) {
                if (!reg.contains(c1, c2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills each limited slice outside its contour and classifies runs of consecutive slices
     * together. A slice whose contour holds fewer than 15 pixels above 210 or a maximum under 200
     * ends the current run: the run is classified with two classes and added, then that slice
     * follows unclassified. The assembled stack is shown in a window and returned.
     */
    public ImageStack fillOutside2() {
        int ss = limitedStack.getStack().getSize();
        ImageStack is = limitedStack.getStack();
        ImageStack is2 = new ImageStack(is.getWidth(), is.getHeight(), is.getColorModel());
        ImageStack tempStack = new ImageStack(is.getWidth(), is.getHeight(), is.getColorModel());
        for (int cp = 0; cp < ss; cp++) {
            ImageProcessor ip = is.getProcessor(cp + 1);
            ImageProcessor ip2 = ip.duplicate().convertToByte(true);
            PolygonRoi rRoi = (PolygonRoi) allRoi.elementAt(cp);
            boolean val = true;
            if (rRoi != null) {
                int max = 0;
                int sup210 = 0;
                for (int i = 0; i < ip.getWidth(); i++) {
                    for (int j = 0; j < ip.getHeight(); j++) {
                        if (rRoi.contains(i, j)) {
                            if (ip2.getPixel(i, j) > max) {
                                max = ip2.getPixel(i, j);
                            }
                            if (ip2.getPixel(i, j) > 210) {
                                sup210++;
                            }
                        }
                    }
                }
                // Failing slices get 255 - 15 = 240 outside the contour; passing ones get their
                // maximum minus 15.
                if (sup210 < 15 || max < 200) {
                    max = 255;
                    val = false;
                }
                int temp = 235;
                for (int i = 0; i < ip.getWidth(); i++) {
                    for (int j = 0; j < ip.getHeight(); j++) {
                        if (!rRoi.contains(i, j)) {
                            ip2.putPixel(i, j, max - 15);
                        }
                    }
                }
                ip2.setMinAndMax(100, 204);
            }
            // Slices without a contour keep val true and join the current run.
            if (val) {
                tempStack.addSlice(new Integer(cp).toString(), ip2);
            } else {
                if (tempStack.getSize() != 0) {
                    ImagePlus toFctCroy = new ImagePlus("stack", tempStack);
                    toFctCroy.setRoi(limitedStack.getRoi());
                    ImageStack res_croy_2D = appelCroyance(2, toFctCroy);
                    Rectangle r = limitedStack.getProcessor().getRoi();
                    int width = r.width;
                    int height = r.height;
                    int start_x = r.x;
                    int start_y = r.y;
                    int stop_x = r.x + r.width;
                    int stop_y = r.y + r.height;
                    ImageStack res_Croy_2D_8bits = couleur2(res_croy_2D, res_croy_2D.getSize(), start_x, stop_x,
                            start_y, stop_y);
                    for (int i = 0; i < res_Croy_2D_8bits.getSize(); i++) {
                        is2.addSlice(new Integer(cp).toString(), res_Croy_2D_8bits.getProcessor(i + 1));
                    }
                    is2.addSlice(new Integer(cp).toString(), ip2);
                    tempStack = new ImageStack(is.getWidth(), is.getHeight(), is.getColorModel());
                    continue;
                }
                is2.addSlice(new Integer(cp).toString(), ip2);
            }
        }
        ImagePlus impFill = new ImagePlus("fill", is2);
        impFill.show();
        return is2;
    }

    /**
     * Blackens, on an 8-bit copy of each limited slice, the pixels inside its contour that the
     * fillOutside2 result marks 255. The slice count comes from that result, and the stack is
     * shown before it is returned.
     */
    public ImageStack traitement2D2(ImageStack to2D) {
        ImageStack stack_result = new ImageStack(to2D.getWidth(), to2D.getHeight(), to2D.getColorModel());
        int ss = to2D.getSize();
        ImageStack res_Croy_2D_8bits = fillOutside2();
        ss = res_Croy_2D_8bits.getSize();
        Rectangle r = limitedStack.getProcessor().getRoi();
        int width = r.width;
        int height = r.height;
        int start_x = r.x;
        int start_y = r.y;
        int stop_x = r.x + r.width;
        int stop_y = r.y + r.height;
        for (int cp = 0; cp < ss; cp++) {
            ImageProcessor ip2 = limitedStack.getStack().getProcessor(cp + 1).duplicate();
            // 8-bit slices go through a 16-bit copy so that the scaled conversion back to 8 bits
            // also applies to them.
            if (limitedStack.getType() == ImagePlus.GRAY8) {
                ip2 = ip2.convertToShort(true);
            }
            ip2 = ip2.convertToByte(true);
            PolygonRoi tempRoi = (PolygonRoi) allRoi.elementAt(cp);
            ImageProcessor res_fermeture = res_Croy_2D_8bits.getProcessor(cp + 1).duplicate();
            // A slice with a null contour throws inside the loop; the exception is swallowed and
            // the slice is added unchanged.
            try {
                for (int i = start_x; i < stop_x; i++) {
                    for (int j = start_y; j < stop_y; j++) {
                        if (tempRoi.contains(i, j) && res_fermeture.getPixel(i, j) == 255) {
                            ip2.putPixel(i, j, 0);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            stack_result.addSlice("label", ip2);
        }
        ImagePlus impResultat2D = new ImagePlus("Res Croy 2D", stack_result);
        impResultat2D.show();
        return stack_result;
    }
}
