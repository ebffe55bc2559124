package vol.tools;

import ij.ImagePlus;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

/** this class manage the parameters of Dicom images
  * It allows to manage the values of the parameters of the dicom image 
  */
public class DicomImageProp extends Hashtable
{

 /**
  * Keys and values are Strings. keys() has no fixed order, so ValueOf(null), toString and
  * GetListKey_Name list entries in no set order.
  */
 private static Debug debug = new Debug("DicomImageProp ");
  
 /** constant String seperator : clef:value */ 
 private static final String DICOM_SEPARATOR = ":";

 /** constant string used for image property :
  *  the dicom file properties is described by a text line
  *  clef : value
  */
  private static final String IMAGE_PLUS_DICOM_PROP = "Info";

  
  public DicomImageProp()
  {
    super();
  }
  
  public DicomImageProp(ImagePlus impSource)
  {
   this();
   SetHeaderTable(impSource);
  }
  
  public DicomImageProp(String text_prop)
  {
   this();
   SetHeaderTable(text_prop); 
  }
  /**  
    * Set Dicom Data with the dicom properties of the image
    * PropDicom DicomImage Image->Properties
    ********************************************************************************************************/
   public void SetHeaderTable(ImagePlus imp)
   {
        if (imp==null)
            return;
        clear();                                           //Empty InfosTable
        String image_header = (String)imp.getProperty(IMAGE_PLUS_DICOM_PROP);

        if ((image_header==null)||(image_header.equals(""))) { debug.Println("error: no property Info"); return;}
        java.util.StringTokenizer tok = new StringTokenizer(image_header, "\n");
        //detokenize le string se casse en mots de colonnes
        while (tok.hasMoreTokens())
        {
              String line = tok.nextToken().trim();//chaque ligne est detokenize
              int key_sep = line.indexOf(" ");
              String key="";
              String value="";
              // The header is split at the first space: "0028,0010  Rows: 512" gives key
              // "0028,0010" and value "Rows: 512". A line without a space is skipped.
              if(key_sep > 0) { key = line.substring(0,key_sep); if(key_sep == line.length()) {value="";} else {value = line.substring(key_sep+1);}}                
              // The first occurrence of a key wins and later duplicates are ignored, unlike the
              // text version, where later lines overwrite earlier ones.
              if(!key.equals("") && !containsKey(key.trim()))
              { 
                put(key.trim(),value.trim());
              } // Put pair clef,Value in InfoTable
        }
        return;
    }

  /**
    * Set Dicom Data with a text made of lines key:value
    ********************************************************************************************************/
   public void SetHeaderTable(String text)
   {
        // text must not be null; the tokenizer throws on null.
        clear();                                          //Empty InfosTable
        String sep = DICOM_SEPARATOR;
        StringTokenizer lines = new StringTokenizer(text, "\n");
        //detokenize le string se casse en mots de colonnes
        while (lines.hasMoreTokens())
        {
          String line = lines.nextToken();//chaque ligne est detokenize
          int mark = line.indexOf(sep);
          // Lines without ':' or starting with it are skipped. The split is at the first colon, so
          // "a:b:c" gives key "a" and value "b:c".
          if(mark > 0)
          {
            String key = line.substring(0,mark);
            String value = line.substring(mark+sep.length());
            put(key.trim(),value.trim());
          }
        }
    }  

  /** return dicom value with map key
    * @param list_tag : ordered list of Dicom Keys (all keys if null)
    * @return concatenation of all values present in the map, one per line
    */    
  public String ValueOf(Vector list_tag)
  {
    String text = "";
    if(list_tag == null) 
    { 
      Enumeration en = keys();
      while(en.hasMoreElements())
      {
        String key = (String)en.nextElement();
        // Only the values are written, one per line, without keys.
        text += get(key) + "\n";
      }
      return text;
    }
    for (int i=0; i<list_tag.size(); i++)
    {
      String key = (String)list_tag.elementAt(i);
      // Missing tags are skipped, so the result can have fewer lines than list_tag.
      if(containsKey(key)) { text += get(key) +"\n"; }
    }
    return text;
  }

  /** dump map data 
    * @return return parameters map for toString Method
    */
  public String toString()
  {
    String text = "";
    Enumeration en = keys();
    while(en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      text += key +DICOM_SEPARATOR+ get(key) + "\n";
    }
    return text;
  }
  
  /** display properties in the console */
  public void Affiche()
  { debug.Println("ProImageDicom affiche : \n"+toString());}

  /** return dicom property name if the property exists (! separator : does not belong to )
    * @param key given key (format of dicom key : group,name)=(4,4) and the model can be 0x0000,0x0000
    * @return dicom name of the property
    */
  public String GetDicomName(String key)
  {
    // ! separator : peut ne pas exister 
   String line = (String)get(key);
   // For the value "Rows: 512", position 0 gives "Rows" and position 1 gives "512". A missing key
   // returns null, not the fallback text.
   try { return this.GetData(line,0,DICOM_SEPARATOR);} 
   catch(Exception e) { return "Non renseigné";}         
  }
  /** return dicom property value if the property exists (! separator : does not belong to )
    * @param key given key (format of dicom key : group,name)=(4,4) and the model can be 0x0000,0x0000
    * @return dicom value of the property
    */
    public String GetDicomValue(String key)
  {
   String line = (String)get(key);
   // The fallback appears when the value has no colon: "Rows" holds one field, so position 1
   // throws.
   try { return this.GetData(line,1,DICOM_SEPARATOR);} 
   catch(Exception e) { return "Non renseigné";}         
  }
  /** check if a key is a dicom key 
    * @param key given key
    * @return true if the model of the key is Group,Name and size length is 9
    */
  public static boolean IsDicomKey(String key)
  {
    // The model is four characters, a comma, four characters, e.g. "0028,0010". Digits are not
    // checked, and a null key throws.
    String k = key.trim();
    int coma = k.indexOf(',');
    if(coma == 4 && k.length() == 9)
    { return true;}
    return false;
  }
  
 
 /** Split dicom Key with Name. 
   * @return res[0] Dicom Key, res[1] Name
   */
  public static String[] SplitKey_Name(String line)
  {
    int index = line.indexOf(DICOM_SEPARATOR);
    // null when there is no ':' or the part before it is not a DICOM key.
    if(index <0) { return null;}

    String key = line.substring(0,index).trim();
    if(!IsDicomKey(key)) { return null;}

    String res[] = new String[2];
    res[0] = key; res[1] = line.substring(index+DICOM_SEPARATOR.length()).trim();
    return res;
  }

  /** return linkedList of Key=name */
  public LinkedList GetListKey_Name()
  {
   LinkedList list = new LinkedList();
   Enumeration e = keys();
   while (e.hasMoreElements())
   {
     String key = (String)e.nextElement();
     if(IsDicomKey(key))
     {
       // Entries read "group,element:name"; non-DICOM keys are left out.
       String value = key+DICOM_SEPARATOR+GetDicomName(key);
       list.add(value);
     }
   }
   return list;
  }
  

  /** add each parameters in p in the current hashmap.
   * @param p Dicom Parameters
   */
  public void Add(DicomImageProp p)
  {
    Enumeration e = p.keys();
    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String val = (String)p.get(key);
      // Keys already present are overwritten by the values of p.
      this.put(key,val); 
    }
  }
  /** return true if at least one key is a dicom key */
  public boolean CheckForDicomKeys()
  {
    Enumeration e = keys();
    while(e.hasMoreElements())
    { 
      String key = (String)e.nextElement();
      if(IsDicomKey(key))
    { return true; }
  }
    return false;
  }

  /** get the field pos in the line with respect to the token 
    * field start at 0 (size 3 : 0,1,2)
    * first word is a valid field.
   * @param line line to decompose
   * @param pos field stl = (500,stl) and pos == 0 will return the id of the parameter
    */
  private String GetData(String line,int pos,String token)
  {
   String res = "";
   if(line == null) { return null;}
   try
   {
    // Every character of the trimmed token is a delimiter, and repeated delimiters collapse, so
    // "a::b" at position 1 gives "b".
    StringTokenizer tok = new StringTokenizer(line,token.trim());
    // pos beyond the count returns "". pos equal to the count throws NoSuchElementException, which
    // is not caught here.
    if(pos > tok.countTokens()) { return "";}
    for (int i=0; i< pos; i++) { tok.nextToken();}
    res  = tok.nextToken().trim();
    return res;
   }
   catch (java.lang.NullPointerException e)
     {debug.Println(" (GetData) line "+line+" pos "+pos+ " token "+token); return ""; }        
  }
  
}
