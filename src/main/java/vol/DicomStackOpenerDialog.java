/*
 * Shows a summary of a DICOM stack and lets the user choose how many images to open, where to
 * start, and display and title options. On construction it loads the stored preferences. Each
 * component id is appended to _ListId in creation order. SetDefaultValue and SaveResults then
 * reach the option fields by fixed positions 0 to 6. The list passed in holds a key table
 * (String[][]) at index 0 and DicomImage objects after it. After OK or cancel closes the dialog,
 * the caller reads the public option fields and wasCanceled.
 */
package vol;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import vol.gui.GenericDlg;
import vol.gui.ListSelectionDlg;
import vol.tools.Debug;
import vol.tools.DicomImage;

public class DicomStackOpenerDialog extends GenericDlg{

	private static Debug debug = new Debug("DicomStackOpenerDialog ");//Debug

    /** Message construction (help and explication texts)*/
    private static Message _msg = new Message();
    
    /** USER CHOICE VARIABLE */
	public LinkedList _NoChoosenList = null ;
	/**
	 * Both lists stay null until the user confirms the tag selection dialog opened by the Info
	 * button.
	 */
	public LinkedList _DicomTagList = null ;
    
	/**
	 * Total starts at the list size minus one because element 0 is the key table, not an image.
	 */
	public int Total;
	public int Start;
	public boolean GrayScale = false ;
	public boolean HalfSize = false ;
	public boolean PersonnID = false;
	public boolean PersonnName = false;
	/**
	 * Every flag initialiser here is overwritten in the constructor by the stored preference bits.
	 */
	public boolean StudyDescrip = true;

	protected final String USER_PREFERENCE = "DicomStackOpenerDialog";
	/**
	 * Holds ids in the order total, start, the two display checkboxes, the three title checkboxes,
	 * then the More, OK and cancel buttons.
	 */
	protected LinkedList _ListId = null ; 
    
	protected final String CANCEL = "cancel";
    protected final String OK = "  ok  ";
    protected final String MORE = "Info...";
    
	/**** Title Message /label *****************/
    protected String [] TextPref = { "Convert to 8-bits", "Open 1/2 Size" } ;
	/**
	 * The label order must stay id, description, name, because positions 4, 5 and 6 of _ListId map
	 * to PersonnID, StudyDescrip and PersonnName.
	 */
	protected String [] TextTitle ={"Personn id", "Study Description", "Personn name"}  ;
	/**** Grid Bag *****************************/
	
	static protected int[] info_grid = {0, 0, 2, 1, 0, 50};
    static protected int[] total_grid = {0, 1, 1, 1, 0, 10};
    static protected int[] start_grid = {1, 1, 1, 1, 0, 0} ;
    static protected int[] pref_grid = {0, 2, 2, 1, 0, 10};
	static protected int[] title_grid = {0, 3, 2, 1, 0, 10};
    static protected int[] more_label_grid = {0, 4, 1, 1, 70, 10} ;
    static protected int[] more_grid = {1, 4, 1, 1, 30, 10} ;
    static protected int[] ok_grid = {0, 5, 1, 1, 0, 10};
    static protected int[] cancel_grid = {1, 5, 1, 1, 0, 0};

	/** private variable ************************************/
    private LinkedList _List ;
    private boolean isCanceled = true;

	
    public DicomStackOpenerDialog(LinkedList list){
		
    	super("Dicom Image Opener");
    	
		// The preferences must be loaded before _Prop is read below.
		UserPreferencies.load();
		_List = list; 
		_ListId = new LinkedList();
		Total = _List.size() - 1;
		Start = 1 ;
		// A single stored int holds the five flags, read at indexes 0 to 4 in the same order
		// SaveResults writes them.
		int pref = UserPreferencies._Prop.getSetInt(USER_PREFERENCE, 0) ;
		GrayScale = UserPreferencies.toBoolean(pref,0);
		HalfSize = UserPreferencies.toBoolean(pref,1);
		PersonnID = UserPreferencies.toBoolean(pref,2);
		StudyDescrip = UserPreferencies.toBoolean(pref,3);
		PersonnName = UserPreferencies.toBoolean(pref,4);
		
		
		// Init runs last because SetDefaultValue copies the fields set above into the new
		// components.
		Init()	;
	}
    
    /** method returning an information to know if the action of the user was a push on the Cancel Button*/
    public boolean wasCanceled() {
        return isCanceled;
    }//end of boolean wasCanceled()

    
    /** Definition of the actions makes on the buttons*/
    public void actionPerformed(ActionEvent e){
    	
    	String name = e.getActionCommand();
    	// On OK, the component values are read into the fields before dispose.
    	if ( name.equals(OK) ) {
    		isCanceled = false ;
    		SaveResults();
    		dispose() ; 	
    	}
    	if (name.equals(CANCEL) ) {
    		isCanceled = true ;
    		dispose() ; 	
    	}
    	if ( name.equals(MORE) ) {
    		LaunchMoreInformation();
    	}
    		
    }//end of actionPerformed(ActionEvent e)
    
    private void Init(){

    	setSize(400,400);

    	//Declaration of the liste of keys used (Linked List)
    	String [] ids = null;
    	
    	/*************************************************************************/
    	
    	String id="" ;
		
    	String stack_title = PrintStackTitle();
        AddMessage("Information on the stack",stack_title,LEFT,info_grid);
    	
        // The initial value is the image count; for example, a key table plus 20 images gives 20.
        id = AddNumericField("total :",_List.size()-1, 0, total_grid) ;
        _ListId.add(id);
        
        id = AddNumericField("Start at:", 1, 0, start_grid) ;
        _ListId.add(id);
        
        ids = AddGroup(CHECKBOX, "Display Option",TextPref, 2, pref_grid) ;
        AddToList(ids) ;
        
        ids = AddGroup(CHECKBOX, "Title content",TextTitle, 2, title_grid) ;
        AddToList(ids) ;
        /*************************************************************************/
        
        _c.fill = GridBagConstraints.NONE;
        // Fill is set to NONE only for this label and then restored to BOTH for the components
        // added after it.
        AddMessage(null,""+_msg.more_information+": ",RIGHT, more_label_grid);
        _c.fill = GridBagConstraints.BOTH;
        
        id= AddButton(MORE, more_grid,LEFT);
        _ListId.add(id);
        
        id = AddButton(OK,ok_grid,LEFT);
        _ListId.add(id);
        
        id = AddButton(CANCEL,cancel_grid,RIGHT);
        _ListId.add(id);
        
        // Replaces the initial field values with Total and Start, and the checkbox states with the
        // loaded preferences.
        SetDefaultValue();
    	SetDefaultListener();
    }
    
    
    private void LaunchMoreInformation(){
    	
    	// Built on first use from the properties of the image at index 1, so this needs at least
    	// one image in the list.
    	if ( _NoChoosenList == null ){
    		DicomImage imp = (DicomImage) _List.get(1);
    		_NoChoosenList = imp.Prop.GetListKey_Name();
    	}
    	
    	ListSelectionDlg list_dlg = new ListSelectionDlg("Stack information",  _msg.list_selection_explication,_NoChoosenList,_DicomTagList);
    	list_dlg.showDialog();
    	
    	// If the user cancels, both previous lists are kept unchanged.
    	if ( list_dlg.wasCanceled() )
    		return ;
    	
    	// The old lists are emptied and then replaced by the lists returned from the selection
    	// dialog.
    	if ( _DicomTagList != null )_DicomTagList.clear();
    	if ( _NoChoosenList != null )_NoChoosenList.clear();
    	
    	_DicomTagList = list_dlg.GetResultList();
    	_NoChoosenList = list_dlg.GetDataList();
    		
    }

    /** Sets the dialog fields from the current option values */
    private void SetDefaultValue(){
    	
		SetNumber((String) _ListId.get(0), Total);
		SetNumber((String) _ListId.get(1), Start);
		SetBoolean((String) _ListId.get(2), GrayScale);
		SetBoolean((String) _ListId.get(3), HalfSize);
		SetBoolean((String) _ListId.get(4), PersonnID);
		SetBoolean((String) _ListId.get(5), StudyDescrip);
		SetBoolean((String) _ListId.get(6), PersonnName);
	}
    
    private void SaveResults(){
    	
		// GetNumber's value is cast to int, so any fraction is truncated.
		Total = (int)GetNumber((String) _ListId.get(0) ) ;
		Start = (int)GetNumber((String) _ListId.get(1));
		GrayScale = GetBoolean((String) _ListId.get(2));
		HalfSize = GetBoolean((String) _ListId.get(3));
		PersonnID = GetBoolean((String) _ListId.get(4));
		StudyDescrip = GetBoolean((String) _ListId.get(5));
		PersonnName = GetBoolean((String) _ListId.get(6));
		
		
		
		// The array order must match the indexes used when reading the preferences in the
		// constructor.
		UserPreferencies.SaveBooleans( USER_PREFERENCE, new boolean []{GrayScale, HalfSize, PersonnID, StudyDescrip, PersonnName });
	}
    

    
    private String PrintStackTitle(){
    	
    	int number = _List.size() - 1;
    	// Element 0 is an array of key/value pairs, and each pair is printed as one "key : value"
    	// line.
    	String[][] info = (String[][])_List.get(0);
    	
        String title = "" ;
        
        title += "There are " + number + " images in the stack \n";
        
        for (int i = 0 ; i < info.length ; i++)
            title +=info[i][0] + " : " + info[i][1]+"\n" ;

       return title ; 
        
    }
    
    private void AddToList(String [] id){
    	
    	// A null id array is only logged, and _ListId is left unchanged.
    	if ( id == null){
    		debug.Println("ids is null");
    		return ;
    	}
    	for (int i = 0 ; i < id.length ; i++)
	       _ListId.add(id[i]);
    }
    	



}/*End of class DicomStackOpenerDialog*/
