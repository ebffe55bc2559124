/*
 * Shows a dialog for moving string items between an "available" list on the left and a "chosen"
 * list on the right. Init lays out the widgets through the GenericDlg helpers, and SetDefaultValue
 * fills both AWT lists from the caller's LinkedLists. actionPerformed moves the selected item with
 * the arrow buttons, refills both lists on reset, and closes the dialog on ok or cancel. Unless ok
 * was pressed, GetResultList and GetDataList return the caller's lists rather than copies of what
 * is displayed.
 */
package vol.gui;

import java.awt.GridBagConstraints;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import vol.Message;
import vol.tools.Debug;

/** this class defined a selection Dialog box 
  *   multiple or unique selection
  */
public class ListSelectionDlg extends GenericDlg
{
  private static Debug dg = new Debug("ListSelectionnerDlg");
  private static Message _msg = new Message();
  
/** default explication text */
  protected String Info_Text = "";
       
  /**
   * Collects the ids returned by AddList, AddButton and AddGroup, in creation order.
   */
  protected LinkedList _ListId = null;
  
  /**
   * Starts true, and only the ok branch of actionPerformed sets it false, so reset or cancel
   * leaves the caller's lists as the result.
   */
  private boolean isCanceled = true;

  /**
   * actionPerformed compares each event's action command against these strings, so they must stay
   * distinct from one another.
   */
  private final String ADD    = "->";
  private final String REMOVE = "<-";
  private final String OK     = "  ok  ";
  private final String RESET  = "reset";
  private final String CANCEL  = "cancel";
 
  //list box Symbolics
  protected LinkedList _ListData   = null;
  protected List       _ListDataDlg = null;
  protected LinkedList _ListGet  = null;
  protected List       _ListGetDlg = null;

  //constant grid position
  static private int[] info_grid         = {0,0,3,1,0,10};
  static private int[] left_label_grid   = {0,1,1,1,0,0};
  static private int[] right_label_grid  = {2,1,1,1,0,0};
  static private int[] list_data_grid    = {0,2,1,2,45,0};
  static private int[] add_grid          = {1,2,1,1,10,40};
  static private int[] remove_grid       = {1,3,1,1,0,40};
  static private int[] list_get_grid    = {2,2,1,2,45,0};
  static private int[] buttons_grid        = {0,4,3,1,0,10};

  /** Constructor for multiple selection
    * @param title Title of the dialog
    * @param info_text explication of the meaning of selected data
    * @param list_data list of selectable data
    * @param list_get possible preselected data
    */
  public ListSelectionDlg(String title,String info_text,LinkedList list_data, LinkedList list_get)
  {
    super(title);
    Info_Text = info_text;
    _ListData = list_data;
    _ListGet = list_get;
    // A null preselection becomes an empty list so that SetDefaultValue and GetResultList can read
    // it without a null check.
    if(_ListGet == null) 
       { _ListGet = new LinkedList();}
    _ListId = new LinkedList();
    Init();
  }
  
  /** specify dialog parameters */
  private void Init()
  {   setSize(500,600);
      String id = "";
      //explication text
      String text_explication = _msg.toMultiLine(Info_Text,65);
      AddMessage("Explication ",text_explication,LEFT,info_grid);
      _c.fill = GridBagConstraints.VERTICAL;
      AddMessage(null,"Information available",CENTER,left_label_grid);    
      _c.fill = GridBagConstraints.BOTH;
      id = AddList("",null,list_data_grid);
      _ListId.add(id);
      // The cast assumes AddList created a java.awt.List for this id; the reference is kept so
      // handlers can edit items directly.
      _ListDataDlg = (List)GetComponent(id);
      id = AddButton(ADD,add_grid,CENTER);
      _ListId.add(id);
      id = AddButton(REMOVE,remove_grid,CENTER);
      _ListId.add(id);
      
      _c.fill = GridBagConstraints.VERTICAL;
      AddMessage(null,"Information choosen",CENTER,right_label_grid);    
      _c.fill = GridBagConstraints.BOTH;
      id = AddList("",null,list_get_grid);
      _ListId.add(id);
      _ListGetDlg = (List)GetComponent(id);
      
      String[] ids = 
        AddGroup(BUTTON,null,
                 new String[]{OK,RESET,CANCEL},
                 3,buttons_grid,GridBagConstraints.CENTER);
      for (int i=0; i<ids.length; i++) {_ListId.add(ids[i]);}

      // Must come after both lists are created, because it fills them.
      SetDefaultValue();
      SetDefaultListener();
  }
  
  public LinkedList GetResultList()
  {
   // On cancel this is the caller's own list object; otherwise it is a new list of the right-hand
   // items in displayed order.
   if(isCanceled) { return _ListGet;}
   String[] t = _ListGetDlg.getItems();
   LinkedList l = new LinkedList();
   for (int i=0; i<t.length; i++) {l.add(t[i]);}
   return l;
  }
  
  public LinkedList GetDataList()
  {
   if(isCanceled) { return _ListData;}
   String[] t = _ListDataDlg.getItems();
   LinkedList l = new LinkedList();
   for (int i=0; i<t.length; i++) {l.add(t[i]);}
   return l;
  }

 /** indicates if the user cancel the modification */  
  public boolean wasCanceled() { return isCanceled;}

  /** listener for user's action */
  public void actionPerformed(ActionEvent e)
  { 
    String name = e.getActionCommand();
    if(name.equals(OK) || name.equals(CANCEL))
    { 
      // Ok and cancel both close the dialog; only ok marks the result as accepted.
      isCanceled = name.equals(CANCEL);
      dispose();
    }
    else if(name.equals(RESET)){  SetDefaultValue();}
    else if(name.equals(ADD) || name.equals(REMOVE))
    { 
      // Defaults to moving from left to right, and REMOVE swaps source and target. For example,
      // with "a" selected on the left, "->" removes it there and appends it at the end of the
      // right list.
      List adding = _ListGetDlg;
      List removing = _ListDataDlg;
      if(name.equals(REMOVE))
        { adding = _ListDataDlg; removing = _ListGetDlg;}
      int item = removing.getSelectedIndex();
      // A negative index means there is no single selection, so nothing is moved.
      if(item <0) { return;}
      // The name is read before the removal, which drops the selection.
      String item_name = removing.getSelectedItem();
      removing.remove(item);
      adding.add(item_name);
    }
  }

  /** Initialize default data  */
  protected void SetDefaultValue()
  {
   // Refilling from the stored lists undoes every move since opening, because moves change only
   // the widgets. Each element must be a String, or the cast fails.
   _ListDataDlg.removeAll();
   for (int i=0; i<_ListData.size(); i++)
   {
     String val = (String)_ListData.get(i);
     _ListDataDlg.add(val);
   }
   _ListGetDlg.removeAll();
   for (int i = 0; i<_ListGet.size(); i++)
   {
    String value = (String)_ListGet.get(i);
    _ListGetDlg.add(value);
   }
  }
    
}
