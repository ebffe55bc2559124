/*
 * Extends an ImageJ image stack so that each slice carries DICOM properties next to its pixels.
 * Values held in common live once in the stack-wide Prop, and differing values live in _ImageProp,
 * whose entry at index 0 is a null placeholder so that entry n belongs to slice n. Images must
 * enter through Add, which briefly unlocks the otherwise blocked addSlice overrides and then
 * splits the new image's properties between the two stores, while deleteSlice keeps both stores
 * aligned. Per-slice headers are kept as text in the slice labels, and toString writes sections
 * that the protected Set...(String) methods parse back.
 */
package vol.tools;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.awt.image.ColorModel;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

public
class DicomImageStack extends ImageStack implements DicomKeys {
    
    private static Debug debug = new Debug("DicomImageStack ");
    
    /**
     * Property name under which CreateImagePlus stores the user-key report on the ImagePlus.
     */
    public static String USER_KEYS_PROPERTIES = "Info";
    
    /**
     * Stack-wide keys holding the earliest and latest valid image time, kept by UpdateTimeProperty
     * and UpdateStackProperty.
     */
    static public final String FIRST_TIME_KEY = "start time";
    static public final String LAST_TIME_KEY = "end time";
    
    /**
     * Entry n is the property set of slice n, so this list must grow and shrink together with the
     * slices.
     */
    protected LinkedList _ImageProp = null;
    protected DicomImageProp Prop = null;
    /**
     * Ordered list of distinct, non-empty keys that selects which values PrintUserKeys reports.
     */
    protected Vector UserKeys = null;
    
    /* the _Lock constraints that all images must be added using Add methods ... */
    protected boolean _Lock = true;
    
    public DicomImageStack(int width, int height, ColorModel cm ) {
        super(width, height, cm);
        Init();
    }
    
    /**
     * Sets up empty stores; the null added at index 0 is what makes _ImageProp 1-based.
     */
    private
    void Init() {
        Prop = new DicomImageProp();
        _ImageProp = new LinkedList();
        _ImageProp.add(null);
        UserKeys = new Vector();
    }
    
    /**
     * Empties and then drops all three stores, so afterwards any method reading Prop, _ImageProp
     * or UserKeys meets null.
     */
    public void Clear() {
        debug.Println("clear stack");
        if (Prop != null)
            Prop.clear();
        if (_ImageProp != null)
            _ImageProp.clear();
        if (UserKeys != null)
            UserKeys.clear();
        Prop = null;
        _ImageProp = null;
        UserKeys = null;
    }
    
    static
    public
    boolean IsDicomImageStack(ImagePlus imp) {
        // Null gives false.
        Object o;      
        if (imp == null)
            return false;
        o = imp.getStack();
        // Exact class match: a subclass of DicomImageStack gives false.
        return (o.getClass() == DicomImageStack.class);
    }
    
    static
    public DicomImageStack ExtractStack(ImagePlus imp) {
        // Returns the stack cast to this class, or null when imp is null or holds a stack of
        // another class.
        if (imp == null)
            return null;
        try {
            return (DicomImageStack) imp.getStack();
        }
        catch (ClassCastException e) {
            debug.Println("it is not a Dicom Image Stack ");
            return null;
        }
    }
    
    public
    ImagePlus CreateImagePlus(String title) {
        // The ImagePlus is built first, then every slice label is rewritten with the default
        // header and the user-key report is attached under USER_KEYS_PROPERTIES.
        ImagePlus imp = new ImagePlus(title, this);
        SetDefaultImageHeader();
        imp.setProperty(USER_KEYS_PROPERTIES, PrintUserKeys());
        return imp;
    }
    
    public
    Vector GetUserKeys() {
        return UserKeys;
    }
    
    public
    LinkedList GetAllDicomValues() {
        LinkedList res;
        LinkedList l;
        DicomImageProp prop;
        
        // The list of stack-wide key names is extended with the names from the first image's set;
        // if slice 1 has no set, only the stack-wide names are returned.
        res = Prop.GetListKey_Name();
        prop = GetImageProp(1);
        if (prop == null) {
            debug.Println("WARNING: first image does not have DicomImageProp");
            return res;
        }
        l = prop.GetListKey_Name();
        for(int i = 0; i < l.size(); i++)
            res.add(l.get(i));
        return res;
    }
    
    public
    DicomImageProp GetStackProp() {
        return Prop;
    }
    
    public
    String GetStackProp(String key) {
        return (String) Prop.get(key);
    }
    
    
    // les numeros des images commencent a 1, _ImageProp contient null a l'indice 0
    public
    DicomImageProp GetImageProp(int num) {
        if (!IsValidSlice(num))
            return null;
        return (DicomImageProp) _ImageProp.get(num);
    }
    
    // si null alors cette cle n'existe pas encore ...
    public
    DicomImageProp GetImageProp(int num, String key) {
        DicomImageProp prop;
        
        // Stack-wide values win: a key found in Prop is answered from there even when the image
        // has its own entry.
        if (Prop.containsKey(key))
            return Prop;
        prop = GetImageProp(num);
        if (prop == null)
            return null;
        if (prop.containsKey(key))
            return prop;
        return null;
        
    }
    
    public
    UroIrmTime GetImageTime(int id) {
        // Builds the acquisition time of slice id from its DICOM date and time tags, each looked
        // up first stack-wide and then per image; null when either one is missing or empty.
        DicomImageProp prop;
        UroIrmTime time;
        String tpsString = "";
        String dateString = "";
        
        prop = GetImageProp(id, DICOM_TAG_IMAGE_TIME);
        if (prop != null)
            tpsString = prop.GetDicomValue(DICOM_TAG_IMAGE_TIME);
        prop = GetImageProp(id, DICOM_TAG_IMAGE_DATE);
        if (prop != null)
            dateString = prop.GetDicomValue(DICOM_TAG_IMAGE_DATE);
        if (tpsString.equals("") || dateString.equals("")) {
            debug.Println("GetImageTime: no time found");
            return null;
        }
        time = ConvertDicomTime(dateString, tpsString);
        return time;
    }
    
    public
    boolean IsValidSlice(int slice) {
        // Valid slice numbers run from 1 to getSize(), so 0 and negative numbers are always
        // refused.
        if ((slice <= 0) || (slice > super.getSize()))
            return false;
        else
            return true;
    }
    
    public
    boolean SetImageProp(int num, String key, String value) {
        // Writes only into the slice's own property set, never into Prop; false for an invalid
        // slice.
        DicomImageProp prop;
        
        prop =  GetImageProp(num);
        if (prop == null)
            return false;
        else {
            prop.put(key, value);
            return true;
        }
    }
    
    public
    void SetStackProp(String key, String value) {
        Prop.put(key, value);
    }
    
    public
    void SetUserKeys(Vector keys) {
        // Keeps the distinct, non-null, non-empty strings in first-seen order, e.g. {"a", "", "b",
        // "a"} gives {"a", "b"}; elements that are not strings make the cast fail.
        String key;
        
        UserKeys.removeAllElements();
        for(int i = 0; i < keys.size(); i++) {
            key = (String)keys.elementAt(i);
            if ((key != null) && !key.equals("") && (UserKeys.indexOf(key, 0) < 0))
                UserKeys.addElement(key);
        }
        UserKeys.trimToSize();
    }
    
    public
    String PrintUserKeys() {
        
        // Builds the Info text: a stack section with the stack-wide values of the user keys and an
        // images section with each image's values, each reading EMPTY when nothing matched.
        String text = "";
        String info = "";
        
        info = PrintStackProp(UserKeys);
        
        text=text+ "============ Stack info ============ \n";
        if ((info != null) && !info.equals("")) {
            text=text+info;
        }
        else {
            text=text+" EMPTY";
        }
        text=text+"\n";
        
        info = PrintImagesProp(UserKeys);
        
        text=text+ "============ Images Info ============ \n";
        if ((info != null) && !info.equals(""))
            text=text+info;
        else {
            text=text+" EMPTY";
        }
        text=text+"\n";
        return text;
    }
    
    public
    String PrintStackProp(Vector sub_list) {
        return Prop.ValueOf(sub_list);
    }
    
    public
    String PrintImagesProp(Vector sub_list) {
        DicomImageProp prop;
        String res;
        String text = "";
        
        // Images whose lookup gives nothing are left out, so the numbers can skip; the "#Image
        // Number:" marker does not contain the one SetImagesProp searches for.
        for(int i = 1; i < _ImageProp.size(); i++) {
            prop = (DicomImageProp) _ImageProp.get(i);
            res = prop.ValueOf(sub_list);
            if ((res != null) && !res.equals("")) {
                text += "#Image Number:"+i+"\n";
                text += res + "\n";
            }
        }
        return text;
    }
    
    // entete par defaut de chaque slice : id, etat et temps relatif au debut du stack
    public
    void SetDefaultImageHeader() {
        HeaderSlice header;
        UroIrmTime first_time;
        UroIrmTime time, diff;
        
        // The start is the stack-wide FIRST_TIME_KEY, so each slice's time is stored as its
        // difference from the earliest valid image.
        first_time = new UroIrmTime((String)Prop.get(FIRST_TIME_KEY));
        for(int i = 1; i <= super.getSize(); i++) {
            header = new HeaderSlice();
            header.put(HeaderSlice.ID, String.valueOf(i));
            header.put(HeaderSlice.ETAT, HeaderSlice.ENABLE);
            time = GetImageTime(i);
            diff = UroIrmTime.Diff(time, first_time);
            header.put(HeaderSlice.TIME, diff.toString());
            // Every label is rewritten, replacing the "id: n" title given by Add, so the id here
            // is 1-based and equals the slice number.
            SetHeaderSlice(i, header);
        }
    }
    
    // les donnees sont stockees dans setSliceLabel
    public
    HeaderSlice GetHeaderSlice(int slice) {
        HeaderSlice header;
        String slice_title;
        
        // Returns a freshly parsed copy of the label; changes to it have no effect until passed to
        // SetHeaderSlice. A label "id: 0" written by Add loads as id = 0.
        if (!IsValidSlice(slice))
            return null;
        slice_title = super.getSliceLabel(slice);
        header = new HeaderSlice();
        header.Load(slice_title);
        return header;
    }
    
    public
    String GetHeaderSliceValue(int slice, String key) {
        HeaderSlice header;
        
        header = GetHeaderSlice(slice);
        if (header == null)
            return null;
        else
            return (String)header.get(key);
    }
    
    public
    boolean SetHeaderSlice(int slice, HeaderSlice header) {
        if (!IsValidSlice(slice))
            return false;
        super.setSliceLabel(header.toString(), slice);
        return true;
    }
    
    public
    boolean SetHeaderSlice(int slice, String key, String value) {
        HeaderSlice header;
        
        // Read-modify-write of one entry: the label is parsed, changed and written back whole, so
        // the other entries survive.
        header = GetHeaderSlice(slice);
        if (header == null)
            return false;
        header.put(key, value);
        return SetHeaderSlice(slice, header);
    }
    
    
    public
    void addSlice(String label, ImageProcessor ip, int n) {
        // While _Lock is set the inherited ways of adding a slice only log and add nothing, so no
        // slice can arrive without its entry in _ImageProp.
        if (_Lock)
            debug.Println("Using obsolete functions addSlice: please use Add");
        else
            super.addSlice(label, ip, n);
    }
    
    public
    void addSlice(String label, Object pixels) {
        if (_Lock)
            debug.Println("Using obsolete functions addSlice: please use Add");
        else
            super.addSlice(label, pixels);
    }
    
    public
    void addSlice(String label, ImageProcessor ip) {
        if (_Lock)
            debug.Println("Using obsolete functions addSlice: please use Add");
        else
            super.addSlice(label, ip);
    }
    
    public
    void addUnsignedShortSlice(String label, Object pixels) {
        if (_Lock)
            debug.Println("Using obsolete functions addUnsignedShortSlice: please use Add");
        else
            super.addUnsignedShortSlice(label, pixels);
    }
    
    
    public
    void Add(DicomImage imp, ImageProcessor ip) {
        String title;
        // The title counts slices before the addition, so the first slice is titled "id: 0".
        title = "id: "+super.getSize();
        // _Lock is cleared only around the base call, letting it through the overrides;
        // AddStackProperty then appends the entry for the new slice n.
        _Lock = false;
        super.addSlice(title, ip);
        _Lock = true;
        AddStackProperty(imp);
    }
    
    
    public
    void deleteLastSlice() {
        deleteSlice(getSize());
    }
    
    // le numero des images commence a 1
    public
    void deleteSlice(int n) {
        if (!IsValidSlice(n))
            return;
        // Pixels and property entry are removed together to keep entry n matched to slice n; with
        // no slice left the stack-wide values are wiped, otherwise only the time bounds are
        // recomputed, and keys already moved out of Prop stay per-image.
        super.deleteSlice(n);
        _ImageProp.remove(n);
        if (super.getSize() == 0)
            Prop.clear();
        else
            UpdateStackProperty();
    }
    
    public
    boolean IsDicomTagCommon(String dicom_tag) {
        // True only for a DICOM key stored stack-wide in Prop.
        if (DicomImageProp.IsDicomKey(dicom_tag))
            return Prop.containsKey(dicom_tag);
        else
            return false;
    }
    
    public
    String toString() {
        String text = "";
        // The images section uses the markers SetImagesProp splits on, and the user keys come one
        // per line as SetUserKeys(String) reads them.
        text = text+"Stack Prop: \n"+StackPropToString()+"\n";
        text = text+"Images Prop print :\n"+ImagesPropToString()+"\n";
        text = text+"User keys:\n"+UserKeysToString()+"\n";
        return text;
    }
    
    protected
    String StackPropToString() {
        return Prop.toString();
    }
    
    protected
    String UserKeysToString() {
        String text = "";
        for(int i = 0; i < UserKeys.size(); i++)
            text+=UserKeys.elementAt(i)+"\n";
        return text;
    }
    
    protected
    String ImagesPropToString() {
        DicomImageProp prop;
        String text = "";
        String res;
        
        for(int i = 1; i < _ImageProp.size(); i++) {
            prop = (DicomImageProp) _ImageProp.get(i);
            res = prop.toString();
            // Every image gets its marker, even with an empty block, so the blocks stay aligned
            // with the slices.
            if (res != null) {
                text += "#ImageJ Image Number:"+i+"\n";
                text += res + "\n";
            }
        }
        return text;
    }
    
    
    protected
    void SetUserKeys(String text) {
        String key;
        StringTokenizer tok;
        
        // Inverse of UserKeysToString: one key per line, trimmed, with blank lines and duplicates
        // dropped.
        UserKeys.removeAllElements();
        tok = new StringTokenizer(text, "\n");
        while (tok.hasMoreTokens()) {
            key = tok.nextToken().trim();
            if (!key.equals("") && (UserKeys.indexOf(key, 0) < 0))
                UserKeys.addElement(key);
        }
    }
    
    protected
    void SetStackProp(String text) {
        String key, line, value;
        int index;
        StringTokenizer tok;
        
        // Old values are dropped first. Each line is split at its first colon, so a value may hold
        // colons: "start time : 10:20:05" gives key "start time" and value "10:20:05".
        Prop.clear();
        
        tok = new StringTokenizer(text, "\n");
        while (tok.hasMoreTokens()) {
            line = tok.nextToken();
            index = line.indexOf(":");
            if (index < 0)
                continue;
            key = line.substring(0, index).trim();
            value = line.substring(index+1).trim();
            Prop.put(key, value);
        }
    }
    
    protected
    void SetImagesProp(String text) {
        DicomImageProp prop;
        String bloc;
        String tag_name = "#ImageJ Image Number:";
        String line;
        StringTokenizer tok;
        
        // Previous entries are always discarded, even when text holds no block.
        _ImageProp.clear();
        
        // element fictif a l'indice 0 : les images commencent a 1
        _ImageProp.add(null);
        
        tok = new StringTokenizer(text, "\n");
        bloc = "";
        boolean premier = true;
        while (tok.hasMoreTokens()) {
            line = tok.nextToken();
            // A marker line closes the block gathered before it. ImagesPropToString writes the
            // marker before its block, so the first marker has no block before it and is skipped.
            // Each later marker flushes the previous image, even an empty one, and the last block
            // is flushed after the loop.
            if (line.indexOf(tag_name) < 0)
                bloc += line+"\n";
            else {
                if (!premier || !bloc.equals(""))
                    _ImageProp.add(new DicomImageProp(bloc));
                premier = false;
                bloc = "";
            }
        }
        if (!premier || !bloc.equals("")) {
            _ImageProp.add(new DicomImageProp(bloc));
        }
    }
    
    protected
    UroIrmTime ConvertDicomTime(String dateString, String tpsString) {
        int indice_point;
        int hour, minute, seconde, year, month, day;
        int time_aux = 0 ;
        int date_aux = 0;
        UroIrmTime t = new UroIrmTime();
        
        // Any fraction after the dot is dropped, and the integers split by powers of ten: time
        // "143025.50" becomes 143025, giving hour 14, minute 30, second 25; a YYYYMMDD date splits
        // the same way. A non-integer string returns the default-constructed UroIrmTime, and no
        // field is range-checked.
        tpsString = tpsString.trim();
        dateString = dateString.trim();
        
        indice_point = tpsString.indexOf(".");
        try {
            if (indice_point < 0)
                time_aux = Integer.parseInt(tpsString);
            else
                time_aux = Integer.parseInt(tpsString.substring(0, indice_point));
            date_aux = Integer.parseInt(dateString);
        }   catch (NumberFormatException e) {
            debug.Println("ConvertDicomTime: Error in convertion of time; date: "+dateString+" time: "+ tpsString);
            return t;
        }
        year = date_aux/10000;
        month = (date_aux-(year*10000))/100;
        day = date_aux-(year*10000)-(month*100);
        hour = time_aux/10000;
        minute = (time_aux-(hour*10000))/100;
        seconde = time_aux-(hour*10000)-(minute*100);
        t.SetFullDate(year, month, day,
                hour, minute, seconde);
        return t;
    }
    
    protected
    void UpdateStackProperty() {
        UroIrmTime first = null, last = null, time;
        
        // Bounds are found again over the remaining images, in one pass, and stored only for the
        // keys that already exist. Images without a valid time are skipped, as when they were added.
        for(int i = 1; i <= super.getSize(); i++) {
            time = GetImageTime(i);
            if (time == null || !time.IsValid())
                continue;
            if (first == null || time.compare(first) < 0)
                first = time;
            if (last == null || time.compare(last) > 0)
                last = time;
        }
        if (first != null && Prop.containsKey(FIRST_TIME_KEY))
            Prop.put(FIRST_TIME_KEY, first.toString());
        if (last != null && Prop.containsKey(LAST_TIME_KEY))
            Prop.put(LAST_TIME_KEY, last.toString());
    }
    
    
    
    protected
    void AddStackProperty(DicomImage imp) {
        
        LinkedList no_more_common;
        DicomImageProp prop;
        
        // When Prop.CheckForDicomKeys() is true, each stack value equal to the image's is dropped
        // from the image, and each DICOM key whose value differs or is absent in the image stops
        // being common. Such a key leaves Prop and is copied into every earlier image, while the
        // new image keeps its own value. Otherwise the image's set is passed to Prop.Add and then
        // emptied. Either way the set becomes the new slice's entry.
        prop = imp.Prop;
        // Time bounds are updated first, so they are already in Prop when it is walked below.
        UpdateTimeProperty(prop);
        if (Prop.CheckForDicomKeys())
        {
            String key, value, image_value;
            Enumeration e;
            
            no_more_common = new LinkedList();
            e = Prop.keys();
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                value = (String)Prop.get(key);
                image_value = (String) prop.get(key);
                // E.g. with Prop holding name A, a new image with A loses its copy, while one with
                // B gives A to every earlier image and keeps B itself.
                if (value.equals(image_value)) {
                    prop.remove(key);
                }
                else {
                    if (DicomImageProp.IsDicomKey(key))
                        no_more_common.add(key);
                }
            }
            // Keys are collected and removed only after the loop, because Prop is being enumerated
            // there.
            for(int i = 0; i < no_more_common.size(); i++) {
                key = (String)no_more_common.get(i);
                value = (String) Prop.get(key);
                Prop.remove(key);
                for(int j = 1; j < _ImageProp.size(); j++) {
                    ((DicomImageProp)_ImageProp.get(j)).put(key, value);
                }
            }
            no_more_common = null;
        }
        else {
            Prop.Add(prop);
            prop.clear();
        }
        _ImageProp.add(prop);
    }
    
    
    private
    void UpdateTimeProperty(DicomImageProp prop) {
        // Widens the stored first and last bounds to include this image's time; stored bounds are
        // compared by rebuilding UroIrmTime from their strings.
        UroIrmTime time, first, last;
        String first_time, last_time;
        String tpsString, dateString;
        
        tpsString = prop.GetDicomValue(DICOM_TAG_IMAGE_TIME);
        dateString = prop.GetDicomValue(DICOM_TAG_IMAGE_DATE);
        // A missing or unparseable date or time leaves both bounds untouched.
        if (tpsString == null || dateString == null)
            return;
        time = ConvertDicomTime(dateString, tpsString);
        if (!time.IsValid())
            return;
        if (!Prop.containsKey(FIRST_TIME_KEY))
            Prop.put(FIRST_TIME_KEY, time.toString());
        else {
            first_time = (String)Prop.get(FIRST_TIME_KEY);
            first = new UroIrmTime(first_time);
            if (time.compare(first) < 0)
                Prop.put(FIRST_TIME_KEY, time.toString());
        }
        if (!Prop.containsKey(LAST_TIME_KEY))
            Prop.put(LAST_TIME_KEY, time.toString());
        else {
            last_time = (String)Prop.get(LAST_TIME_KEY);
            last = new UroIrmTime(last_time);
            if (time.compare(last) > 0)
                Prop.put(LAST_TIME_KEY, time.toString());
        }
    }
    
}
