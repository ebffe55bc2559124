package vol;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Message box with one OK button. The two constructors differ only in owner type, so the box can
 * sit over either a frame or another dialog.
 */
public class BdVolume extends Dialog implements ActionListener{
	
	/** Constructor method of the <code>modal<code> window (the construction of all of the main interface)
	 * @param owner
	 * @param modal
	 * @param msg
	 * @param title
	 */
	public BdVolume(Frame owner, boolean modal, String msg, String title) 
			
	{
		super(owner,title,modal);
		
		setSize(260,100);
		setLocation (350,200);
		setLayout (new GridLayout(2,1,5,5));
		
		Panel panHaut = new Panel();
		Label label = new Label(msg);
		label.setAlignment(Label.CENTER);
		panHaut.add (label);
		
		Button val = new Button ("OK");
		val.addActionListener(this);
		
		Panel panBas = new Panel();
		panBas.setLayout (new GridLayout(1,3,5,5));
		panBas.add(new Panel());
		panBas.add(val);
		panBas.add(new Panel());
		
		add (panHaut);
		add (panBas);
		
		setResizable (false);
		// With modal true, show blocks the caller until OK hides the box.
		show();
	}

	/** Constructor method of the <code>modal<code> window (the construction of all of the main interface)
	 * @param owner
	 * @param modal
	 * @param msg
	 * @param title
	 */
	public BdVolume(Dialog owner, boolean modal, String msg, String title) 
			
	{
		super(owner,title,modal);
		
		setSize(260,100);
		setLocation (350,200);
		setLayout (new GridLayout(2,1,5,5));
		
		Panel panHaut = new Panel();
		Label label = new Label(msg);
		label.setAlignment(Label.CENTER);
		panHaut.add (label);
		
		Button val = new Button ("OK");
		val.addActionListener(this);
		
		Panel panBas = new Panel();
		panBas.setLayout (new GridLayout(1,3,5,5));
		panBas.add(new Panel());
		panBas.add(val);
		panBas.add(new Panel());
		
		add (panHaut);
		add (panBas);
		
		setResizable (false);
		show();
	}

	/** Method <code>actionPerformed</code> enable the action of the button to hide the <code>modal<code> window
	 * @param e
	 */
	public void actionPerformed(ActionEvent e){
		// The box is hidden, not disposed.
		hide();
	}
}
