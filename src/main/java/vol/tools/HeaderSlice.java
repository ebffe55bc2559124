/*
 * Holds one slice's header as string pairs and converts it to and from the one-line text kept in a
 * slice label. toString writes " key : value " pieces joined by '#', and Load reads that form
 * back; DicomImageStack uses the pair to read, change and rewrite labels.
 */
package vol.tools;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public
class HeaderSlice extends Hashtable {
    final
    private static Debug debug = new Debug("HeaderSlice ");
    
    final public static String ID = "id";
    final public static String TIME = "time";
    
    final public static String ETAT = "status";
    final public static String ENABLE = "enable";
    final public static String DISABLE = "disable";
    final public static char KEY_SEPARATOR = '#';
    final public static char SEPARATOR = ':';
    
    
    public
    String toString() {
        // id, time and status always come first in that order, and other keys follow in hash
        // order; a missing fixed key prints "null", which Load reads back as that string.
        String title = "";
        
        title += PrintKey(ID);
        title += KEY_SEPARATOR;
        title += PrintKey(TIME);
        title += KEY_SEPARATOR;
        title += PrintKey(ETAT);
        
        String key;
        for(Enumeration e = keys(); e.hasMoreElements(); ) {
            key = (String) e.nextElement();
            if (key.equals(ID) || key.equals(TIME) || key.equals(ETAT))
                continue;
            title += KEY_SEPARATOR;
            title += PrintKey(key);
        }
        return title;
    }
    
    public
    void Load(String header) {
        // Splits on '#', then at each piece's first ':', trimming both sides: " id : 3 # status :
        // enable " gives id = 3 and status = enable. Pieces without a colon are logged and
        // skipped, and existing entries are overwritten, not cleared.
        String text;
        if (header == null || header.equals(""))
            return;
        String token_tag = "#";
        
        StringTokenizer lines = new StringTokenizer(header, token_tag);
        while(lines.hasMoreTokens()) {
            text = lines.nextToken().trim();
            int sep = text.indexOf(':');
            if (sep < 0) {
                debug.Println("error in header : "+text);
                continue;
            }
            String key = text.substring(0, sep).trim();
            String value = "";
            if (sep+1 < text.length())
                value = text.substring(sep+1).trim();
            put(key, value);
        }
    }
    
    private
    String PrintKey(String key) {
        String text = " "+key+" "+SEPARATOR+" "+((String)this.get(key))+" ";
        return text;
    }
    
}
