package vol.tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// edit UserProperties, you must save
public class UserProperties extends Properties
{
    private static Debug debug = new Debug( "UserProperties");


    // ************************************** divers **************************

    //directory separator

    public static final String folder_separator = File.separator;

    // *************************************** data ****************************
    //return values
    public static final int FileNotFoundError   = -1;
    public static final int IOError             = -2;
    public static final int NoError             = 1;

    // ************************************** variable ***************************
    
    private String FilePath;
    
    // ************************************ functions ***************************

    

     // construtor
    public UserProperties(){}
    public UserProperties( String file_path)
    { 
	Load(file_path);
    }

    /**
     * An empty file also counts as not loaded.
     */
    public boolean IsLoaded(){ return size() != 0;}

    // get file path
    public String GetFilePath(){return FilePath;}

    // load  file

    // return FileNotFoundError or IOError or NoError
    public int Load( String file_path)
    {
	// Earlier entries are dropped even if the new file fails to load.
	Clear(); // clear
	FilePath = file_path;
	FileInputStream f = null;
	try
	    {
		f= new FileInputStream( FilePath);
		load( f);
		f.close(); f  = null;
		return NoError;
	    } catch ( FileNotFoundException e)
		{
		    return FileNotFoundError;
		}
	    catch ( IOException e1)
		{ 
		    try { f.close(); } catch ( IOException e2) { }
		    return IOError;
		}
	
    }
	
	
	
    // force load a file, if does not exist, create and save
    public int  ForceLoad( String file_path)
    {
	int res = Load( file_path);
	
	
	switch ( res)
	    {
	    case IOError : 
		return res;
	    case NoError :
		return res;
	    case FileNotFoundError :
		
		// A missing file is created from the current entries, which are empty after a failed Load.
		// Save's result is returned.
		return Save();
	    default:
		
		return res;
	    }
    }
	
	    
	
    // save data

    // return FileNotFoundError or IOError or NoError
    public int Save( )
    {

	// save without path
	if ( FilePath == null || FilePath.equals("")) return FileNotFoundError;
		
	try
	    {
		FileOutputStream fos= new FileOutputStream( FilePath);
		BufferedOutputStream bos = new BufferedOutputStream( fos);
		// store() writes Latin-1 with the escapes that load() reads back (backslashes, '=' and ':'
		// in keys, other characters as unicode escapes), after a date comment, and reports a
		// failed write.
		store( bos, null);
		// Closing flushes the buffered data into the file.
		bos.close();
		return NoError;
	    }
	catch ( FileNotFoundException e) { return FileNotFoundError; }
	catch ( IOException e1) { return IOError; }
 
    }

    public  void Clear()
    {
	FilePath = "";
	super.clear();
    }
    
    public String toString()
    {
	return "File path  "+FilePath+"\n Table " + super.toString();
    }

    
    

    // ************************************ Properties functions *******************************


  
    public String getString( String key, String default_value)
    {
	String s = getProperty( key);
	if ( s==null)
	    return default_value;
	else
	    return s;
    }

    
    
    // get Integer property

    public int getSetInt(String key, int defaultValue)
    {
	String s= getProperty( key);
	if ( s!= null)     
	    {
		// Integer.decode also accepts "0x", "#" and a leading 0 for octal, so "010" reads as 8. An
		// unparsable value returns the default and is not overwritten.
		try{   return Integer.decode(s).intValue(); }
		catch ( NumberFormatException e)
		    { 
			return defaultValue;
		    }
	    } 
	else
	    {
		// The default is stored only in memory; Save must be called to keep it.
		setInt(key, defaultValue);
		return defaultValue;
	    }
    }

    public int getInt(String key, int defaultValue)
    {
	String s= getProperty( key);
	if ( s!= null)     
	    {
		try{   return Integer.decode(s).intValue(); }
		catch ( NumberFormatException e)
		    { 
		        
			return defaultValue;
		    }
	    } 
	else
	    {
		return defaultValue;
	    }
    }
	

    
    public void setInt( String key, int value)
    {
	setString(key, String.valueOf(value));
    }
      

    public void setString( String key, String value)
    {
	if (containsKey(key)) remove( key);
	put( key, value );
    }


    // destroy old properties
    public boolean save( String key, String value)
    {
	// Writes the whole table to the file, not just this key.
	setString( key, value);
	return (Save() == UserProperties.NoError);
    }

    public boolean save( String key, int value)
    {
	setInt( key, value);
	return (Save() == UserProperties.NoError);
    }


    public String GetImageJPluginsFolder() {	
    	// The plugins.dir system property comes first. Otherwise the working directory is used on
    	// Windows and the user home elsewhere, and "plugins" is appended in every case.
    	String pluginsDir = System.getProperty("plugins.dir");
    	if (pluginsDir==null || pluginsDir.equals("")) {
    		String homeDir = System.getProperty("user.dir");
    		String userHome = System.getProperty("user.home");
    		String osName = System.getProperty("os.name");
            if (osName.indexOf("Windows",0) > -1)
    			pluginsDir = homeDir;
    		else
    			pluginsDir = userHome;
    	}
        
        pluginsDir += folder_separator+"plugins";
    	return pluginsDir;
    }
    
}
