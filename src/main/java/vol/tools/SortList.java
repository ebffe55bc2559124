package vol.tools;

import java.util.Iterator;
import java.util.LinkedList;

// maintenant une key est : 

// LinkedList [ key []]

public class SortList implements DicomKeys
{
       // program
      private static Debug  debug = new Debug( "SortList ");


      //______________________________ public _________________________

     

      public static final String HEADER_KEY = "Info";


      // _________ key token _______ // special key

      public static String SIZE = "size";
      public static String TYPE = "type";

      /**
       * Default key: image size, pixel type, then two DICOM tags given as "group,element". This is
       * an instance field, so each SortList can have its own key.
       */
      public String[] KEY_TOKEN = { SIZE, TYPE, DICOM_TAG_PERSONN_ID, DICOM_TAG_STUDY};//default key 

      public static final String KEY_ERROR = "invalid key";

      // key error value
      public static final int KEY_ERROR_FATAL  = -1;
      public static final int KEY_ERROR_DICOM  = -2;
      public static final int KEY_ERROR_NONE   = 0;
	    
         //____________________________ private _________________________
      private LinkedList List; // linked list of LinkedList ( [0] key  [i] images) she must have the same length 
      

      //______________________________ code _________________________

      public SortList( String[] key_token){
	    // A null argument keeps the default tokens. The array passed in is stored by reference,
	    // not copied.
	    if ( key_token != null) KEY_TOKEN = key_token; // specific token key given

	    List = new LinkedList();

	    debug.Print( "Key mask: ", KEY_TOKEN);
      }

      // clear the list
      public void Clear()
      {
            List.clear();
      }

      // add one element in the list, you should insert only one time same image !
	  // return true if was introduced in the list, false if was reject
      public boolean AddImage( DicomImage image)
      {
	    // Rejects null images and images that report no pixel data.
	    if ( image == null || !image.ExistImage()) return false; 
	    
	    //generate key
	    String key[][] = createKey( image);
	    
	    //controle key validity	    
	    switch( IsValidKey( key))
		{
		case KEY_ERROR_FATAL: return false;
		// There is no break here, so a DICOM key error falls through and the image is still added.
		// The message is printed only while no stored key has an error yet.
		case KEY_ERROR_DICOM: if ( !HasError()) debug.Println( "Error in dicom key");
		case KEY_ERROR_NONE: break; // pass
		default: return false;
		}


	    


	    //key doesn't exist ?
	    int index = ContainsKey( key); 
	    LinkedList list_image = null;
	    
	    // add 
	    if ( index < 0) // new key
		{
		    list_image = new LinkedList();
		    // Element 0 of every group is its key and the images follow it. GetKey and
		    // GetListOfKey depend on this layout.
		    list_image.add( key);
		    List.add( list_image);		 

		}
	    else list_image = GetListOfDicomImage( index);	

	    list_image.add( image); // add the element 
	    
	    return true;

      }

	  // generate key value
	  public String[][] createKey( DicomImage imp)
	  {
		// Each row is { name, value }, in the same order as KEY_TOKEN.
		String[][] key = new String[KEY_TOKEN.length][2];
		
		for (int i = 0; i < KEY_TOKEN.length; i++)
		    {// initialize
			if ( KEY_TOKEN[i].equals(  SIZE))
			    {
				key[i][0] = SIZE;
				int w = imp.GetWidth();
				int h = imp.GetHeight();
				// A zero dimension marks the size as an error, which IsValidKey treats as fatal.
				if ( w == 0 || h == 0) key[i][1] = KEY_ERROR;
				else  key[i][1] = String.valueOf( imp.GetWidth()) +" x "+ String.valueOf( imp.GetHeight());
			    } 
			else if ( KEY_TOKEN[i].equals( TYPE))
			    {
				key[i][0] = TYPE;
				key[i][1] = DicomImage.ConvertType( imp.GetType());
			    }
			else 
			    {
				String[] aux = imp.GetDicomProperty( KEY_TOKEN[i]);				
			
				// If the property has no name, the tag string itself is used as the name.
				if ( aux[0] == null) key[i][0] = KEY_TOKEN[i]; // default name ???
				else key[i][0] = aux[0];
				// A missing or empty tag value is only a non-fatal DICOM error.
				if ( aux[1] == null || aux[1].equals( "")) key[i][1] = KEY_ERROR;
				else key[i][1] = aux[1];
			    }
		    }
		return key;
	  }

      //is key valid key ?
       public static int IsValidKey( String key[][])
	  {
          
	    if ( key == null ) return KEY_ERROR_FATAL;
	    for ( int i = 0; i < key.length; i++)
		{
		    // Returns at the first failing entry. A fatal size or type entry wins only if no plain
		    // key error comes before it; the default tokens put size and type first.
		    if ( key[i][0].equals( SIZE) && key[i][1].equals( KEY_ERROR)) return KEY_ERROR_FATAL;
		    if ( key[i][0].equals( TYPE) && key[i][1].equals( DicomImage.UNKNOWN)) return KEY_ERROR_FATAL;
		    if ( key[i][1].equals( KEY_ERROR)) return KEY_ERROR_DICOM;
		}
	    // all is ok
        return KEY_ERROR_NONE;                
      }

	  // return index if list contain this key, -1 if doesn't exist
      public int ContainsKey( String[][] key)
      {
            for( int i = 0; i < List.size(); i++)
	      {	       	    				
				String[][] aux_key = GetKey( i);
				if ( aux_key.length != key.length) continue;
				boolean same = true;
				for( int j = 0; j < key.length; j++)
					{
						// Both keys follow KEY_TOKEN, so entries at the same position are the same tag,
						// named by the tag string where an image lacks it; names and values must match.
						if ( !aux_key[j][0].equals( key[j][0]) || !aux_key[j][1].equals( key[j][1])) {same = false; break;}
					}			 
				if ( same) return i;	    
	      }
	    return -1;
      }
 
      // return key from index, null is the index is incorrect
      public String[][] GetKey( int id)
      {
            LinkedList aux;       
	    
            try{ aux = (LinkedList) List.get( id);}
            catch( IndexOutOfBoundsException ew) {  return null; }

	    // Element 0 is the key, as stored by AddImage.
	    return (String [][]) aux.get( 0);
      }



      // return List of key 
      public LinkedList GetListOfKey()
      {
	    LinkedList res = new LinkedList();

	    for( int i = 0; i < List.size(); i++)
	      {
                String[][] text = GetKey( i);
                res.add( text);
	      }

	    return res;
      }

      // gets size of the list
      public int GetSize()
      {
            return List.size();
      }

      // has error ?
      public boolean HasError()
      {
	    // Rebuilds the key list on every call, so the cost grows with the number of groups.
	    LinkedList keys = GetListOfKey();
	    for ( Iterator iter = keys.iterator(); iter.hasNext(); )
		if ( IsValidKey( (String[][])iter.next()) != KEY_ERROR_NONE) return true;
	    return false;
      }

      // get errors key, null is no error
      public LinkedList GetErrors()
      {
	    LinkedList keys = GetListOfKey();
	    String[][] key;
	    LinkedList res = new LinkedList();

	    for( Iterator iter = keys.iterator(); iter.hasNext(); )
		{
		    key = (String [][]) iter.next();
		    if ( IsValidKey( key) == KEY_ERROR_NONE) continue;
	
		    
		   
		    for ( int i = 0; i < key.length; i++)
			{
			    // Each entry name is listed once, however many keys fail on it.
			    if ( res.contains( key[i][0])) continue;// already exist
			    boolean error = key[i][0].equals( SIZE) && key[i][1].equals( KEY_ERROR);
			    error |= key[i][0].equals( TYPE) && key[i][1].equals( DicomImage.UNKNOWN);
			    error |= key[i][1].equals( KEY_ERROR);
			    if ( error) res.add( key[i][0]);
			}
		        
		}
	    keys = null;
	    // Returns null, not an empty list, when there are no errors.
	    if ( res.size() > 0) return res;
	    return null;
      }

      // return linked of dicom image with this index, null is index not valid
      public LinkedList GetListOfDicomImage( int i)
      {
            // The returned list is the live group: the key is at index 0 and images from index 1.
            // Changes to it change this SortList.
            try{ return (LinkedList) List.get( i);}
            catch( IndexOutOfBoundsException ew) {     return null; }
           
      }

      
     

      // debug 
      public void Print()
      {
            debug.Println( " Print size"+ List.size());
            LinkedList key_list = GetListOfKey();
            for ( int i = 0; i < key_list.size(); i++)
            {
		debug.Println( " Key value ");		
		String[][] key = (String[][]) key_list.get( i);
		for( int j = 0; j < key.length; j++)
		    debug.Println( key[j][0] + " : " + key[j][1]);
            }
      }

}
