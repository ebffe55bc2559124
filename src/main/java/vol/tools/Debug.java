/*
 * Writes debug text to the console or the ImageJ log, each line prefixed with the instance title.
 * Output appears only when both the class-wide DEBUG flag and the instance's Activate flag are
 * true, and nothing shown here changes DEBUG from false.
 */
package vol.tools;

import ij.IJ;

import java.util.StringTokenizer;

/** Class to make for debugging 
  */
public class Debug
{

  /** constant debug indicates if it is a debug mode */
  private static boolean DEBUG = false;
  
  /**
   * A per-instance switch, public so that a caller can silence a single logger.
   */
  public boolean Activate = true;
 
  private String title="debug ";
  
  public Debug(String title)
  {
    this.title = title;
  }
  
  public Debug() {}
  public void Println(String text) 
  {
    Print(text+"\n");
  }
  
  /** method that prints on standard output
    * @param text message for console 
    */
  public void Print(String text)
  {
    if(!DEBUG || !Activate) { return;}

    StringTokenizer tok = new StringTokenizer(text,"\n");
    String line = "";
    while (tok.hasMoreTokens())
    {
      String t = ""; 
      line = tok.nextToken().trim();
      // A line that is blank after trimming is printed without the title.
      if(!line.equals("")) {t = title + line;}
      else { t = line; }
      System.out.println(t);
    }
  }

  /**
   * Prints only when the test fails, and still obeys both flags.
   */
  public void Assert(boolean test,String text) 
  {
    if(test) return;
    Println(text);
    
  }
  
  public void Write(String text)
  {
    if(!DEBUG || !Activate) { return;}
    // Frames the text between a title header and an "End of" footer, indenting each line with a
    // tab and an arrow.
    String to_print = title+"\n";
    StringTokenizer tok = new StringTokenizer(text,"\n");
    while (tok.hasMoreTokens()) 
      to_print += "\t-> "+tok.nextToken()+"\n";    
    to_print += "End of "+title+"\n";
    IJ.write(to_print);  
  }
  
  public void Print(String title,String[] val)
  {
    if(!DEBUG || !Activate) { return;}
    String text = title;
    if(val != null)
    {    
      text += "[";
      // Joins every element except the last with " , " and then appends the last. For example,
      // {"a","b"} gives "title[a , b]", an empty array gives "title[]" and null gives "titlenull".
      for (int i=0; i<val.length-1;i++) {text+= val[i]+" , ";}
      if(val.length != 0) {text += val[val.length-1];}
      text += "]";
    }else { text += "null";}
    this.Println(text);
  } 
  public void Println(String title,float[] val)
  {
    if(!DEBUG || !Activate) { return;}
    String text = title;
    if(val != null)
    {    
      text += "[";
      for (int i=0; i<val.length-1;i++) {text+= val[i]+" , ";}
      if(val.length != 0) {text += val[val.length-1];}
      text += "]";
    }else { text += "null";}
    this.Println(text);
  }  
  public void Println(String title,int[] val)
  {
    if(!DEBUG || !Activate) { return;}
    String text = title;
    if(val != null)
    {    
      text += "[";
      for (int i=0; i<val.length-1;i++) {text+= val[i]+" , ";}
      if(val.length != 0) {text += val[val.length-1];}
      text += "]";
    }else { text += "null";}
    this.Println(text);
  }
  
}
