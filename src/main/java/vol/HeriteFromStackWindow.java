package vol;

import ij.ImagePlus;
import ij.gui.StackWindow;

import java.awt.Scrollbar;

public class HeriteFromStackWindow extends StackWindow {

  ImagePlus imp;
  
  /**Constructor method, storage in <code>imp</code> variable*/
  public HeriteFromStackWindow(ImagePlus imp) {
  	
    super(imp);
    this.imp = imp;
  }


  /**Method <code>getScrollBar</code> returns the slice selector of the window*/
  public Scrollbar getScrollBar() {
    // Exposes StackWindow's protected slice scrollbar so outside code can read or move it.
    return sliceSelector;
  }

}
