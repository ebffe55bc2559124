import ij.plugin.PlugIn;

import vol.Filtre_2D_3D.UroIrmVolFctCroy_OV;

public class KidneyVolume_ implements PlugIn{

	/**Constructor method, This class is called when the plugin is loading. 
	*@justification : <code>KidneyVolume_</code>
	 */
 	public KidneyVolume_(){
 }


 /**Main fonction, creates the instance of the plugin
	*@justification : <code>run</code>
	*@param arg (argument)  
	 */
	public void run(String arg){
		// No reference is kept; the argument string is passed through unchanged.
		new UroIrmVolFctCroy_OV(arg);
	}


}
