package vol;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Dialog that shows the voxel spacings and recomputes the volume in ml whenever a spacing field
 * changes.
 */
public class BdResVolume extends Dialog implements ActionListener,TextListener {

	String thickness;
	String pixel;
	String between;
	TextField tf1,tf2,tf3,tf4;
	int pixels;
	Label resultat;
	String stock_result;
	Button valid;
	
	
	
	/**Constructor method <code>BdResVolume</code> has several arguments
	*@param <code>owner
	 * @param thickness : Slice Thickness, value in <code>thickness<code>
	 * @param spaceBetween : Space between slice, value in <code>spaceBetween<code>
	 * @param sizeheight : Pixel Spacing (Height), value in <code>sizeheight<code>
	 * @param sizewidth : Pixel Spacing (Width), value in  <code>sizewidth<code>
	 * @param res : initial result (kidney volume in ml)
	 * @param size : number of pixels of the kidney
	  */
	public BdResVolume(Frame owner, boolean modal, String thickness,String spaceBetween,String sizeheight,String sizewidth,String res,int size) {
		super(owner,"Information",modal);
		pixels = size;
		// The caller's result is kept until a computation succeeds, so getResult returns res if
		// the fields never parse.
		this.stock_result=new String(res);	
		setSize(340,225);
		setLocation (350,200);
		
		tf1 = new TextField(thickness);
		// Only tf2, tf3 and tf4 have listeners and enter the product; tf1 is shown but never
		// changes the result.
		tf2 = new TextField(spaceBetween); tf2.addTextListener(this);
		tf3 = new TextField(sizeheight);tf3.addTextListener(this);
		tf4 = new TextField(sizewidth);tf4.addTextListener(this);
		
		//Layout (panel Haut, panel droite, panel gauche, panel Centre, panel Bas)
		setLayout(new BorderLayout(5,5));
		
		add(new Panel(),BorderLayout.NORTH);
		
		//{{{ Centre
		Panel Centre = new Panel(); 
		Centre.setLayout(new GridLayout(4,2,5,5));
		Centre.add(new Label("Slice Thickness :",Label.RIGHT));
		Centre.add(tf1);
		Centre.add(new Label("Spacing Between Slices :",Label.RIGHT));
		Centre.add(tf2);
		Centre.add(new Label("Pixel Spacing (Height) :",Label.RIGHT));
		Centre.add(tf3);
		Centre.add(new Label("Pixel Spacing (Width) :",Label.RIGHT));
		Centre.add(tf4);
		
		add(new Panel(),BorderLayout.EAST);
		add(new Panel(),BorderLayout.WEST);
		add(Centre,BorderLayout.CENTER);
		//}}}
		
		//{{{ **************************** Panel Bas ******************************
		Panel Sud = new Panel();
		Sud.setLayout(new GridLayout(3,1,5,5));
		
		Sud.add(new Panel());
		
		//{{{ Bas
		valid = new Button("OK");
		
                
		try{
			
		// Volume is pixels / 1000 * spacing between slices * pixel height * pixel width. For
		// example, 5000 pixels with 2.0, 0.5 and 0.5 gives 5 * 2 * 0.5 * 0.5 = 2.5.
		float result =  (float)pixels/(float)1000*(new Float(tf2.getText())).floatValue()*(new Float(tf3.getText())).floatValue()*(new Float(tf4.getText())).floatValue();
		
		// A fraction above 0.5 rounds up, and exactly 0.5 rounds down, so 2.5 becomes 2. intValue
		// truncates toward zero, so negative values are not rounded away from zero.
		if ((result - new Float(result).intValue()) > 0.5)
			result = new Float(result).intValue() + 1;
		else
			result = new Float(result).intValue();
		
		stock_result = new String(String.valueOf((int)result));
		
		resultat= new Label("Kidney volume : "+stock_result+" ml",Label.CENTER);
		
		}
		catch(Exception except){
			
			resultat= new Label("Error fields",Label.CENTER);
			valid.setEnabled(false);
		}
		
		Sud.add(resultat);
		
		Panel pan_val = new Panel();
		pan_val.setLayout(new GridLayout(1,3,5,5));
		pan_val.add(new Panel());
		pan_val.add(new Panel());
		
		valid.addActionListener (this);	
		pan_val.add(valid);
	
		
		Sud.add(pan_val);
		add(Sud,BorderLayout.SOUTH);
		
		setResizable(false);
		
		// With modal true, show blocks until OK hides the dialog, so the getters can be read right
		// after construction.
		show();

	}
	
	
	/**Method <code>actionPerformed</code> hides Dialog when a button is pushed
	*@param <code>e
	*/
	public void actionPerformed(ActionEvent e){
		
		// Hidden rather than disposed, so the fields and result stay readable.
		hide();
	}
	/**Method <code>getTextField1</code> used to recieve Slice~s thickness i.e getting <code>tf1</code> textfield
	 * @return <code> TextField1<code>
	 */
	public String getTextField1(){return tf1.getText();}
	
	/**Method <code>getTextField2</code> used to recieve Slice~s spaces i.e getting <code>tf2</code> textfield
	 * @return <code> TextField2<code>
	 */
	public String getTextField2(){return tf2.getText();}
	
	/**Method <code>getTextField3</code> used to recieve Slice~s sizeheight i.e getting <code>tf3</code> textfield
	 * @return <code> TextField3<code>
	 */
	public String getTextField3(){return tf3.getText();}
	
	public String getResult(){return stock_result;}
	
	
	/**Method <code>textValueChanged</code> recomputes the volume when a field changes
	 * @param <code>e
	 */
	public void textValueChanged(TextEvent e){
	
	try{
	
	float result =  (float)pixels/(float)1000*(new Float(tf2.getText())).floatValue()*(new Float(tf3.getText())).floatValue()*(new Float(tf4.getText())).floatValue();
		
		if ((result - new Float(result).intValue()) > 0.5)
			result = new Float(result).intValue() + 1;
		else
			result = new Float(result).intValue();
		
		// stock_result changes only on success, so a bad field leaves the last good value in place
		// while OK is disabled.
		stock_result = new String(String.valueOf((int)result));
		
		
		resultat.setText("Kidney volume : "+stock_result+" ml");
		valid.setEnabled(true);
		}
		catch(Exception except){
			
			resultat.setText("Error fields");
			valid.setEnabled(false);
		}
	}
}
