package vol.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class BdChoixSlice extends Dialog implements ActionListener
{
	ImagePlus imp;
	
	ImageCanvas ic;
	Panel canevas;
	Label labelSlice;
	Button ok, previous, next;
	int sliceNumber = 0, nb;

	//constructeur
	public BdChoixSlice(ImagePlus image)
	{
		// Modal, so show() at the end of the constructor blocks until hide() runs on OK; the
		// chosen slice is ready once the constructor returns.
		super(IJ.getInstance(), "3D Dynamic Stack Detected", true); // modal
		imp = image;
		setLayout(new BorderLayout());
		add(new Panel(), BorderLayout.EAST);
		// The canvas wraps a new ImagePlus of the current processor, so it is rebuilt on every
		// slice change.
		ic = new ImageCanvas( new ImagePlus("Image", imp.getProcessor()) );
		// apercu seul : pas de listener souris sur le canvas
		ic.removeMouseListener(ic);
		ic.removeMouseMotionListener(ic);
		canevas = new Panel();
		canevas.add(ic);
		add(canevas, BorderLayout.CENTER);
		add(new Panel(), BorderLayout.WEST);
		nb = imp.getStackSize();
		labelSlice = new Label("Slice " + imp.getCurrentSlice() + "/" + nb, Label.CENTER);
		
		add(labelSlice, BorderLayout.NORTH);
			
		previous = new Button("Previous");
		previous.addActionListener(this);
		next = new Button("Next");
		next.addActionListener(this);		
		ok = new Button("OK");
		ok.addActionListener(this);
		
		Panel onDiraitLeSud = new Panel(new GridLayout(1, 5, 5, 5)); // rows columns hgap vgap
		onDiraitLeSud.add(previous);
		onDiraitLeSud.add(next);
		onDiraitLeSud.add(new Panel());
		onDiraitLeSud.add(ok);
		
		setSize(imp.getWidth()+24, imp.getHeight()+94);
		setLocation(100, 200);
		setResizable(false);
		add(onDiraitLeSud, BorderLayout.SOUTH);	
		// Closing the window leaves the slice at 0, which ends the open.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				hide();
			}
		});
		show();
	}

	// ne fait rien
	public  void repaint()
	{
	}
	
	//gestion des evenements
	public void actionPerformed(ActionEvent e)
	{
		if ( e.getActionCommand() == "Previous" )
		{
			int temp = imp.getCurrentSlice();
			// Slices are numbered from 1; on the first slice Previous does nothing.
			if ( temp > 1 )
			{
				imp.setSlice(temp-1);
				labelSlice.setText("Slice " + (temp-1) + "/" + nb); // mise a jour du cpt
				canevas.remove(ic);
				ic = new ImageCanvas( new ImagePlus("Image", imp.getProcessor()) );
				ic.removeMouseListener(ic);
				ic.removeMouseMotionListener(ic);
				canevas.add(ic);
				// The shown dialog is laid out again, so the new canvas takes the old one's place.
				validate();
			}
		}
		else if ( e.getActionCommand() == "Next" )
		{
			int temp = imp.getCurrentSlice();
			// On the last slice Next does nothing.
			if ( temp < nb )
			{
				imp.setSlice(temp+1);
				labelSlice.setText("Slice " + (temp+1) + "/" + nb);
				canevas.remove(ic);
				ic = new ImageCanvas( new ImagePlus("Image", imp.getProcessor()) );
				ic.removeMouseListener(ic);
				ic.removeMouseMotionListener(ic);
				canevas.add(ic);
				validate();
			}
		}
		else // cas ou on tappe ok
		{
			sliceNumber = imp.getCurrentSlice();
			hide();
		}
	}
	
	/**
	 * Returns 0 until OK has been pressed, otherwise a slice from 1 to nb.
	 */
	public int getSlice()
	{
		return sliceNumber;
	}


}
