package vol;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import vol.gui.GenericDlg;
import vol.tools.Debug;
import vol.tools.DicomImage;
import vol.tools.SortList;

/**
 * Lets the user choose which keys split the images into stacks, then pick one resulting stack.
 */
public class ChooseDialog extends GenericDlg{

    private static Debug debug = new Debug("Choose Dialog ");//Debug

    /** Message construction (help and explication texts)*/
    private static Message _msg = new Message();

    /** Initialisation of different Buttons*/
    protected String combo_id = null;
    protected String nb_stack_id = null ;
    protected String message_id = null ;
    protected String ok_id = null;
    protected String cancel_id = null;

    /** KEYS initialisation*/
    protected String[] keys_ids = null;
    private boolean[] keys_val = null;

    /**Lists initializing*/
    private SortList List ;
    private SortList UserList = null;
    /** The stack chosen in the combo when the dialog closed*/
    private int choix = 0;

    /**Buttons initializing*/
    protected boolean isCanceled = true;
    protected final String OK = "  ok  ";
    protected final String CANCEL = "cancel";
    protected final String MORE_INFORMATION = "More Information";

    /** Bounds defining*/
    static private int [] explication_grid = {0,0,2,1,0,35};
    static private int [] nb_stack_grid = {0,1,1,1,50,5};
    static private int [] choice_grid = {1,1,1,1,50,0};
    static private int [] keys_grid = {0,2,1,1,0,50} ;
    static private int [] info_grid = {1,2,1,1,0,0} ;
    static private int [] ok_grid = {0,4,1,1,0,10};
    static private int [] cancel_grid = {1,4,1,1,0,0};

    /** Allow to return the List with the sort made by the user*/
    public LinkedList DicomUserList() {

        // Combo entries are added in UserList order ("stack i"), so the index chosen at ok is also
        // the stack index in UserList.
        return UserList.GetListOfDicomImage(choix);

    }//end of LinkedList_DicomUserList

    /** Method returning an information to know if the action of the user was a push on the Cancel Button*/
    public boolean wasCanceled() {
        return isCanceled;
    }//end of boolean wasCanceled()

    /**Constructor method of the window <code>ChooseDialog</code> with the interface parameters
    * @param list
     */
    public ChooseDialog(SortList list) {
        super("Option Dicom List");
        List = list;
        Init();
    }//end of constructor method

    /* methode correspondant a une action : appui sur un bouton ok/cancel */
    public void actionPerformed(ActionEvent event) {

        String source = event.getActionCommand();

        if (source.equals(OK) || source.equals(CANCEL)) {
            // isCanceled starts true, so it stays true unless OK is pressed.
            isCanceled = source.equals(CANCEL);
            // Read before dispose, which clears the component table.
            choix = GetSelectIndex(combo_id);
            dispose();
        }
        else
            if (source.equals(MORE_INFORMATION))
                _msg.DisplayHelp(this,_msg.help_sort_list);

        debug.Println("action performed " + source);

    }//end of actionPerformed

    /** method correspondant a une action : changment d'etat */
    public void itemStateChanged(ItemEvent e) {

        int id = 0, i = 0;
        boolean new_state = false;
        Object source = e.getSource();
        String text;

        if (source == GetComponent(combo_id)) {

            // A selection change also delivers a DESELECTED event for the old item; only the new
            // selection is handled.
            if (e.getStateChange() != ItemEvent.SELECTED)
                return ;

            id = GetSelectIndex(combo_id);

            // While the combo is being rebuilt it can be empty and report no selection.
            if (id < 0)
                return ;

            text = StackInfo(id);
            SetMessage(message_id, text);

            return ;

        }  	// fin combo_id

        if (keys_ids != null) {

            // The empty loop body only finds which checkbox fired; i equals the array length if
            // none matched.
            for (i = 0 ; i < keys_ids.length && source != GetComponent(keys_ids[i]) ; i++);

            if (i < keys_ids.length)
                UpDateKeySelection();

            return ;
        } //fin keys_list

    }//end of itemStateChange

    /** Property getting information from the imahe keys*/
    private String StackInfo(int id){

        String text = "stack n°:" + id + "\n";
        String[][] key;
        int nb_images = 0;

        // Init calls this before UserList exists, so the first panel text holds only the header.
        if (UserList == null)
            return text;

        key = UserList.GetKey(id);

        // The first element of each stack list is the key table, so a list of 11 entries holds 10
        // images.
        nb_images = (UserList.GetListOfDicomImage(id) == null ? 0 : UserList.GetListOfDicomImage(id).size()-1);
        text += "nb images: " + nb_images + "\n";

        for (int i = 0 ; i < key.length ; i++)
            text += key[i][0] + " : " + key[i][1] + "\n";

        return text;

    }//end of StackInfo(int id)

    /**Initialisation of the dialog variables and buttons, text for the stack list*/
    private void Init(){

        String text ;
        Vector ListKeys;
        String[] keys;
        String id;

        setSize(450,400);
        ListKeys = GetKeyLabel();
        keys = new String[ListKeys.size()];

        for (int i= 0 ; i < keys.length ; i++)
            keys[i] = (String)ListKeys.elementAt(i);

        // Every key starts checked, so the first grouping uses all keys.
        keys_val = new boolean[keys.length];

        for (int i = 0 ; i < keys_val.length ; i++)
            keys_val[i] = true;


        /** Return the explication of the dialog*/
        text = _msg.toMultiLine(_msg.comm_choose_stack,55);
        id = AddMessage("Explication",text,LEFT,explication_grid);
        JPanel info_panel = (JPanel)GetComponent(id);
        GridLayout g = (GridLayout)info_panel.getLayout();
        // One extra row makes room for the "more information" box added below.
        g.setRows(g.getRows()+1);
        Box b = Box.createHorizontalBox();
        id = CreateComponent(LABEL,""+_msg.more_information+":  ");
        b.add((JLabel)GetComponent(id));
        id = CreateComponent(BUTTON,MORE_INFORMATION);
        b.add((JButton)GetComponent(id));
        info_panel.add(b);

        nb_stack_id = AddMessage(null,"",CENTER,nb_stack_grid);

        String[] items = { "default"} ;/** initialisation var*/

        combo_id = AddCombo("Choose the stack",items,0,choice_grid);/** Choosing button*/

        keys_ids = AddGroup(CHECKBOX,"Change the key",keys,1,keys_grid);

        // keys_ids, keys_val and List.KEY_TOKEN share one order; UpDateKeySelection maps a checked
        // box i to KEY_TOKEN[i].
        for (int i = 0 ; i < keys_val.length ; i++)/** keys checkbox panel*/
            SetBoolean(keys_ids[i],keys_val[i]);

        message_id = AddMessage("Information on the stack", StackInfo(0), LEFT, info_grid);

        ok_id = AddButton(OK,ok_grid, LEFT);
        cancel_id = AddButton(CANCEL,cancel_grid, RIGHT);

        // Runs before SetDefaultListener, so rebuilding the combo here triggers no handlers.
        UpDateKeySelection();/**Mise a jour des composants*/
        SetDefaultListener();
    }//end of method initialisation

    /** Builds the key labels, marking the keys that were not found*/
    protected Vector GetKeyLabel()
    {
        LinkedList item_list = List.GetListOfKey();
        // Element 0 of the key list is the key table; its row order gives the label order.
        String[][] origin_keys = (String[][])item_list.get(0);
        Vector selected_keys = new Vector();
        LinkedList error_list = List.GetErrors();

        for (int i = 0 ; i < origin_keys.length ; i++) {
            String key = origin_keys[i][0];
            boolean error_key = false;

            if (error_list != null) {
                // Stops at the first match; a key found in the error list is labelled but still
                // kept.
                for(Iterator iter = error_list.iterator() ; iter.hasNext() && !error_key ;) {
                    String val = (String)iter.next();
                    if (key.equals(val))
                        error_key = true;
                }
            }

            if (error_key)
                selected_keys.addElement(key + " (not found)");
            else
                selected_keys.addElement(key);
        }

        return selected_keys;
    }//end of GetKeyLabel

    /**Update of the key component and their names*/

    private void UpDateKeySelection() {

        int count = 0;
        for (int i = 0 ; i < keys_ids.length ; i++) {
            keys_val[i] = GetBoolean(keys_ids[i]);
            if (keys_val[i])
                count++;
        }

        // With no box checked, user_keys is empty.
        String[] user_keys = new String[count];
        count = 0;
        for (int i = 0 ; i < keys_val.length ; i++)
            if (keys_val[i]) {
                user_keys[count] = List.KEY_TOKEN[i];
                count++;
            }


        if (UserList != null)
            UserList.Clear();/**Remove all element from the list*/

        UserList = new SortList(user_keys);

        // Every image of the original list is regrouped, so earlier user groupings never compound.
        for (int i= 0 ; i < List.GetSize() ; i++) {
            LinkedList list = List.GetListOfDicomImage(i);
            Iterator iter = list.iterator();
            // Skips the key table stored as the first element.
            iter.next();// the first element is the key table
            while(iter.hasNext())
                UserList.AddImage((DicomImage)iter.next());
        }
        //begin
        JComboBox c = (JComboBox)GetComponent(combo_id);
        c.removeAllItems();/**Remove all items from the combo*/

        for ( int i=0 ; i < UserList.GetSize() ; i++)
        {
            // Adding the first item to the empty combo selects it, which refreshes the stack text
            // through itemStateChanged.
            c.addItem("stack " + i);/**Adding of new item in the combo var : pattern*/
        }
        //end

        if (nb_stack_id != null)
            SetMessage(nb_stack_id, "Number of Stack: "+ UserList.GetSize() );/**Affect the number of stack*/

        if (message_id != null)
            SetMessage(message_id, StackInfo(0));/**Affect the result of the stack information*/

    }//end of UpDateKeySelection
}//end of Class ChooseDialog
