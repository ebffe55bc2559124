package vol.gui;

import ij.IJ;
import ij.gui.GUI;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import vol.tools.Debug;

/** 
  * non modal dialog displaying a message, a progress bar and a cancel button */
public class ProgressBarUI extends JDialog implements ActionListener,Runnable
{
 private static Debug debug = new Debug("ProgressBarUI ");

 /** boolean indicate if the user click on the cancel button */
 protected boolean canceled = false;

 /** Main frame of the dialog (border) */
 protected JPanel _MainPane = new JPanel(new FlowLayout(FlowLayout.CENTER,10,10));

 /** panel containing the current message */
 protected JPanel _Message = new JPanel(new GridLayout(1,1,10,5));

 /** cancel Button */
 protected JButton _Cancel = null;

 /** Progress bar */
 protected JProgressBar _ProgressBar = null;

 /** constructor without owner
   * @param title title of the dialog
   */
 public ProgressBarUI(String title) 
 { 
   this(null,title);
 }
 
 /** constructor 
   * @param parent        owner of the dialog (can be null)
   * @param title title of the dialog
   */
 public ProgressBarUI(Frame parent,String title) 
 { 
   super(parent,title);
   Init();
 }

 /** center and show the dialog */
 public void showDialog()
 { 
        GUI.center(this);
        show();
        IJ.wait(250);
 }
 
 /** Allow the user to cancel the treatment */
 public void SetCanceled(boolean set)
 {
   if(set && _Cancel == null)
   {
     _Cancel = new JButton("cancel");
     _Cancel.addActionListener(this);
     _MainPane.add(_Cancel);
   }
   else 
   { 
    if(_Cancel != null) 
      { _MainPane.remove(_Cancel); _Cancel=null;}
   }
 }

 /** delete dialog */
 public void dispose()
 {
  // Fields are nulled after disposal, so SetValue and SetSensibility do nothing afterwards.
  // SetValue still reports the cancel state.
  super.dispose(); 
  if(_Message != null) {_Message.removeAll(); }
  if(_MainPane != null) {_MainPane.removeAll();}
  _MainPane = null;
  _Message = null;
  _ProgressBar = null;
  _Cancel = null;  
 }

 /** set the dialog with a wait cursor */
 public void ChangeCursor()
 {
  getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
 }

 /** set the current text of the dialog 
  *  message can have more than one line (use of token : \n)
  *  @param text new current text
  */
 public void SetText(String text)
 {
   if(text == null) {return;}
   GridLayout grid = (GridLayout)_Message.getLayout();
   Component[] labels = _Message.getComponents();
   StringTokenizer tok = new StringTokenizer(text,"\n");
   int count = 0;
   // One row more than the number of lines: "a\nb" gives 3 rows. The tokenizer drops empty lines,
   // so "a\n\nb" also shows two labels.
   grid.setRows(tok.countTokens()+1);
   while(tok.hasMoreTokens())
   {
    String line = tok.nextToken(); 
    JLabel l = null;
    // Existing labels are reused in order, and new ones are added only when the text has more
    // lines.
    if(count < labels.length) { l = (JLabel)labels[count]; count++; }
    else { l = new JLabel(); _Message.add(l);}
    l.setText(line);
   }
   // Surplus labels are removed from the end, so the remaining indexes stay valid during the loop.
   for (int i=labels.length-1; i>=count; i--) { _Message.remove(i);}
   _Message.repaint();
 }
 
 /** Specify the sensibility of the progression bar
  * @param n sensibility 
  */
 public void SetSensibility(int n)
 { if(_ProgressBar != null) { _ProgressBar.setMaximum(n); }}
 
  /** Listener for user's action */
  public void actionPerformed(ActionEvent e)
  { 
   Object source = e.getSource();
   // The flag is set before disposal, so every later SetValue returns false.
   if(source== _Cancel) { canceled = true; dispose();}
  }
  
  /** modify the current value of the progression bar 
    * @param val current value in percent
    * @return return false if the user has canceled it
    */
 public boolean SetValue(double val)
 {
  if(_ProgressBar != null)
  {
   int old_value = _ProgressBar.getValue();
   // val is scaled by the maximum: with 1000, 0.25 gives 250 and 1.0 gives 1000.
   int value = (int)(val*_ProgressBar.getMaximum());
   // The bar is only set when the integer value changes, so small steps do not trigger updates.
   if(old_value != value)
   { 
    _ProgressBar.setValue(value);
   }
  }
  return (!canceled);
 } 
  
  /** Initialize this dialog */
  protected void Init()
  {
      setSize (250,130);
      setModal(false);
      setResizable(false);
      getContentPane().add(_MainPane);
      _MainPane.add(_Message);
      // Maximum is 10 here and is raised to 1000 by SetSensibility at the end of Init.
      _ProgressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,10);
      _ProgressBar.setPreferredSize(new Dimension(150,20));
      _ProgressBar.setStringPainted(true);
      SetValue(0);
      _MainPane.add(_ProgressBar);
      SetCanceled(true);
      ChangeCursor();
      SetSensibility(1000);
  }

 // runnable element
 Thread runner;
 public void showDialog(boolean t)
 { 
        GUI.center(this);
        if(t) { go();}
        show();
        IJ.wait(250);
 }

 /** start the thread animating the waiting message */
 public void go()
 { runner = new Thread(this); runner.start();}

 public void run()
 { int value = 0;
   try
   { while(!this.isVisible()){}
     while(this.isVisible())
     { 
         // Cycles from one to five dots, one step per second, until the dialog is hidden or
         // disposed.
         if(value == 0)  { SetText("Work in progress."  ); runner.sleep(1000);}
         else if(value == 1){ SetText("Work in progress.." ); runner.sleep(1000);}
         else if(value == 2){ SetText("Work in progress..."); runner.sleep(1000);}
         else if(value == 3){ SetText("Work in progress...."); runner.sleep(1000);}
         else { SetText("Work in progress....."); runner.sleep(1000);}
         value ++;
         if(value > 4) { value = 0;}
      }
  }
   catch(Exception ex) { }
   runner.stop();
 }


  
}
