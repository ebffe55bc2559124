package vol;

import vol.tools.Debug;
import vol.tools.UserProperties;

public class UserPreferencies
{
  private static Debug debug = new Debug("UroIrmUserPreferencies ");
  public static final String URO_IRM_FOLDER = "UroIrm";  
  public static final String USER_PREF_FILE = "UroIrmPref.txt";
  
  public static final String   s = UserProperties.folder_separator;
  

  
  private static boolean isLoaded=false;
  
  public static final String[][] DefaultKeys = {
      {    "version","2"},
     { "language","English"} 
   };

  
  public static UserProperties _Prop = null;

  
  public static boolean load(){
    
    // Once a load has succeeded the file is not read again; a failed load leaves isLoaded false,
    // so the next call retries.
    if (isLoaded) return true;
    
    
    // _Prop must exist before GetDefaultFilePath, which asks it for the plugins folder.
    if (_Prop == null) CreateProp();
        

    String file = GetDefaultFilePath();
    // Only NoError counts as success; values from the file win and defaults fill only the
    // missing keys.
    if (_Prop.ForceLoad(file)==UserProperties.NoError)
    {
      // add default values if not already in the _Prop list
      for (int i=0;i<DefaultKeys.length;i++)  if (!_Prop.containsKey(DefaultKeys[i][0]))
          _Prop.put(DefaultKeys[i][0],DefaultKeys[i][1]);
      
      debug.Println("loading config file OK");
      isLoaded=true;
    }
    else// load fail restore default
    {
      // On failure every default key is reset and isLoaded stays false, so save() refuses to
      // write.
      for (int i=0;i<DefaultKeys.length;i++) _Prop.put(DefaultKeys[i][0],DefaultKeys[i][1]);      
    }

    
    // Indexes 0 and 1 of DefaultKeys are taken to be version and language.
    debug.Println("Version used: " +  _Prop.get(DefaultKeys[0][0]) );
    debug.Println("Language used: " +  _Prop.get(DefaultKeys[1][0]) );
    
    return isLoaded;
  }  

  public static boolean IsLoaded(){return isLoaded;}
  
  /**
     * path of the default configuration file;  "UroIrmPref.txt" at the directory UroIrm
   */
  public static String  GetDefaultFilePath(){
    return GetUroIrmPath()+ s + USER_PREF_FILE;}
  


  /**
   * concatenates to GetImageJPluginsFolder() the working one
   *
   * @return String
   */
  public static String GetUroIrmPath()
  {
    return    _Prop.GetImageJPluginsFolder()
              + s + URO_IRM_FOLDER;
  }


  
  public static boolean save(){
    if (! isLoaded) return false;
    return (_Prop.Save()==UserProperties.NoError);
  }  

  // extract the boolean at position bit from the int val
  public static boolean toBoolean(int val, int bit){
      
    int mask=0;
    mask = 1 << bit;
    return (val & mask) > 0;
  }
  
  // converts an array of boolean to an int   using their index as bit position an offset
  public static int toInt(boolean bit[], int offset)
  {
    int res = 0;  
    for (int i=0;i<bit.length;i++){ 
      // Example: {true,false,true} with offset 1 gives 2 + 8 = 10.
      if (bit[i])  res += (1<< (i+offset));
      }  
    return res;
  }


  public static boolean SaveBooleans(String key, boolean[] bit){
    int res = toInt( bit,0); 
    return _Prop.save(key,res);
  } 
  
  
  private static void CreateProp(){
    _Prop = new UserProperties();
    for (int i=0;i<DefaultKeys.length;i++)
      _Prop.put(DefaultKeys[i][0],DefaultKeys[i][1]);    
  }  

  
  
  
  
}
