/*
 * Builds a modal dialog whose parts are laid out on a GridBagLayout and reached later through
 * string keys. Each Add method loads the shared constraints from a six-entry array, creates its
 * component through CreateComponent, which files it in _ComponentList under a key made of its type
 * name and a running counter, and returns that key. The Get and Set methods look a key up and cast
 * it to the expected component class, turning an unknown key or a wrong class into
 * IllegalArgumentException. Message panels also keep an ordered list of their label keys in
 * _MessageList. SetDefaultListener has to run after the components are added, and dispose or flush
 * empties the tables, so the dialog cannot be reused after them.
 */
package vol.gui;

import ij.IJ;
import ij.gui.GUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.TitledBorder;

import vol.tools.Debug;

public class GenericDlg extends JDialog implements ActionListener, ItemListener, TextListener {
    private static Debug dg = new Debug("GenericDlg ");
    /**
     * Maps each key returned by CreateComponent to its component.
     */
    protected Hashtable _ComponentList = null;
    /**
     * Maps the key of each panel made by AddMessage to a Vector of its label keys, in display
     * order.
     */
    protected Hashtable _MessageList = null;
    protected Container _Container = null;
    /**
     * _c is one constraints object shared by every add, so settings left in it, such as anchor and
     * fill, carry over to the next component.
     */
    protected GridBagLayout _Grid = null;
    protected GridBagConstraints _c = null;
    /**
     * CENTER, LEFT and RIGHT are the align codes that SetAlign turns into GridBagConstraints
     * anchors.
     */
    public static final int CENTER = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    /**
     * The type names below are both the argument to CreateComponent and the prefix of every key it
     * returns, which is what SetDefaultListener matches on.
     */
    public static final String BUTTON = "button";

    public static final String CHECKBOX = "checkbox";

    public static final String RADIOBUTTON = "radiobutton";

    public static final String LABEL = "label";

    public static final String COMBO = "combo";

    public static final String LIST = "list";

    public static final String TEXTFIELD = "text_field";

    public static final String NUMERICFIELD = "numeric_field";
    public static final String PANEL = "panel";
    /**
     * Shared by all types, so keys stay unique across types: a first button gets "button0", and a
     * checkbox made next gets "checkbox1".
     */
    private long component_count = 0;

    public GenericDlg(String title) {
        // If IJ.getInstance() gives null, the other constructor falls back to a new Frame as
        // owner.
        this(IJ.getInstance(), title);
    }

    public GenericDlg(Frame parent, String title) {
        // The third argument makes the dialog modal.
        super((parent == null) ? new Frame() : parent, title, true);
        dg.Activate = false;
        InitGenericDlg();
    }

    public void showDialog() {
        if (IJ.isMacintosh()) setResizable(false);
        GUI.center(this);
        // As the dialog is modal, show() blocks until it is hidden, so the code after it runs only
        // once the user is done.
        show();
        IJ.wait(250);
    }

    public void dispose() {
        super.dispose();
        // After this both tables and _c are null, so any later Add, Get or Set call on this dialog
        // fails.
        setVisible(false);
        if (_ComponentList != null)
            _ComponentList.clear();

        if (_MessageList != null)
            _MessageList.clear();

        _ComponentList = null;
        _MessageList = null;
        _Container = null;
        _Grid = null;
        _c = null;
    }

    public void SetNumber(String key, double d)
            throws IllegalArgumentException {
        try {
            TextField t = (TextField) GetComponent(key);
            // Whole values are written with no decimal part: 3.0 gives "3" and 2.5 gives "2.5";
            // 1e10 overflows the int cast to Integer.MAX_VALUE, the test fails and "1.0E10" is
            // written.
            if ((int) d == d)
                t.setText(String.valueOf((int) d));
            else
                t.setText(String.valueOf(d));
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }

    }

    /**
     * Works on any JToggleButton, so it serves both check boxes and radio buttons.
     */
    public void SetBoolean(String key, boolean b)
            throws IllegalArgumentException {
        try {
            JToggleButton r = (JToggleButton) GetComponent(key);
            r.setSelected(b);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }

    }

    /**
     * Fills a message panel with one JLabel per line of text, reusing the labels it already has,
     * adding new ones after the last of them, and removing labels left over.
     */
    public void SetMessage(String key, String text)
            throws IllegalArgumentException {
        // A key that was never registered by AddMessage, or null text, is ignored silently rather
        // than rejected.
        if (!_MessageList.containsKey(key) || text == null)
            return;

        JPanel p = (JPanel) GetComponent(key);
        GridLayout g = (GridLayout) p.getLayout();
        Vector list_of_ids = (Vector) _MessageList.get(key);
        int last_count = list_of_ids.size();
        // StringTokenizer skips empty tokens, so blank lines vanish: "a\n\nb" gives two labels.
        StringTokenizer lines = new StringTokenizer(text, "\n");
        g.setColumns(1);
        // Rows not held by message labels are kept; for a new panel from AddMessage rows and
        // labels are both 0, so three lines give three rows.
        int no_labels_rows = g.getRows() - last_count;
        g.setRows(lines.countTokens() + no_labels_rows);
        // find last label rang
        int last_label_rang = -1;
        // The loop finds the highest position of any of this panel's labels among its children;
        // with no labels it stays -1 and the first new label goes in at index 0.
        Component list_components[] = p.getComponents();
        for (int i = 0; i < list_of_ids.size(); i++) {
            JLabel l = (JLabel) GetComponent((String) list_of_ids.elementAt(i));
            int rang = 0;
            for (rang = 0; rang < list_components.length; rang++)
                if (list_components[rang] == l)
                    break;
            if (rang != list_components.length && rang > last_label_rang)
                last_label_rang = rang;

        }
        last_label_rang++;
        int count = 0;
        try {
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                JLabel l = null;
                // The first last_count lines reuse the existing labels in order, and only the
                // extra lines create new ones.
                if (count < last_count) {
                    l = (JLabel) GetComponent((String) list_of_ids.elementAt(count));
                } else {
                    String id = CreateComponent(LABEL, "");

                    list_of_ids.addElement(id);
                    l = (JLabel) GetComponent(id);
                    p.add(l, (last_label_rang));
                    last_label_rang++;
                }
                l.setText(line);
                count++;
            }

            // Each pass removes the element at index count, and the removal shifts the next one
            // into that place: with 4 labels and 1 line, three passes remove labels 1, 2 and 3.
            for (int i = count; i < last_count; i++) {
                String name = (String) list_of_ids.elementAt(count);
                JLabel val = (JLabel) GetComponent(name);
                _ComponentList.remove(name);
                list_of_ids.removeElement(name);
                p.remove(val);
            }
            p.repaint();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }

    }

    public void SetText(String key, String text)
            throws IllegalArgumentException {
        try {
            JTextField t = (JTextField) GetComponent(key);
            t.setText(text);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
    }

    /**
     * Returns the Vector stored in _MessageList itself, so changes to it change the panel's
     * record.
     */
    public Vector GetMessageIds(String key) throws IllegalArgumentException {
        if (!_MessageList.containsKey(key))
            throw new IllegalArgumentException("invalid key" + key);
        try {
            return (Vector) _MessageList.get(key);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
    }

    /**
     * Joins the label texts, each followed by "\n", so two labels "a" and "b" give "a\nb\n".
     */
    public String GetMessage(String key) throws IllegalArgumentException {
        Vector ids = GetMessageIds(key);
        String message = "";
        try {
            for (int i = 0; i < ids.size(); i++) {
                String id = (String) ids.elementAt(i);
                JLabel l = (JLabel) GetComponent(id);
                message += l.getText() + "\n";
            }

        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        return message;
    }

    public double GetNumber(String key) throws IllegalArgumentException {
        String val = "";
        try {
            // Only works on the AWT TextField that numeric fields use; input such as "12.5abc" is
            // cut to "12.5" before parsing, and text with no leading number gives 0.
            TextField d = (TextField) GetComponent(key);
            val = ExtractNum(d.getText().trim());
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        double res = 0;
        // A prefix that is still no number, such as "-" or "1.2.3", gives 0 as well.
        try {
            if (val != null && !val.equals("")) res = Double.parseDouble(val);
        } catch (NumberFormatException e) {
            res = 0;
        }
        return res;
    }

    public String GetSelectItem(String key) throws IllegalArgumentException {
        String text = "";
        try {
            JComboBox d = (JComboBox) GetComponent(key);
            // With an empty combo nothing is selected and null is returned.
            text = (String) d.getSelectedItem();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        return text;

    }

    public int GetSelectIndex(String key) throws IllegalArgumentException {
        int index = -1;
        try {
            JComboBox d = (JComboBox) GetComponent(key);
            // Gives -1 when nothing is selected.
            index = d.getSelectedIndex();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        return index;

    }

    public String GetText(String key) throws IllegalArgumentException {
        String text = "";
        try {
            // Reads an AWT TextField, which is what numeric fields use; the JTextField made by
            // AddField is not that class and is reported as an invalid key.
            TextField d = (TextField) GetComponent(key);
            text = d.getText();
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        return text;

    }

    public boolean GetBoolean(String key) throws IllegalArgumentException {
        boolean res = false;
        try {
            JToggleButton r = (JToggleButton) GetComponent(key);
            res = r.isSelected();
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        catch (ClassCastException e1) {
            throw new IllegalArgumentException("invalid key: " + key);
        }
        return res;

    }

    /**
     * Returns "" when the constraints array has fewer than six entries, and nothing is added.
     */
    public String AddButton(String label, int constr[]) {
        if (!SetConstraints(constr))
            return "";
        String id = CreateComponent(BUTTON, label);
        JButton b = (JButton) GetComponent(id);
        _Container.add(b, _c);
        return id;
    }

    public String AddButton(String label, int constr[], int align) {
        // Anchor and fill are saved and restored around the call so that only this button is
        // aligned and kept at its own size instead of stretching with the default fill of BOTH.
        int cur = _c.anchor;
        int fill = _c.fill;
        _c.anchor = SetAlign(align);
        _c.fill = GridBagConstraints.NONE;
        String val = AddButton(label, constr);
        _c.anchor = cur;
        _c.fill = fill;
        return val;
    }

    /**
     * Uses an AWT List; each string is appended in the order given, and a null array leaves the
     * list empty.
     */
    public String AddList(String label, String list[], int constr[]) {
        if (!SetConstraints(constr))
            return "";
        String id = CreateComponent(LIST, label);
        List l = (List) GetComponent(id);
        _Container.add(l, _c);
        if (list != null) {
            for (int i = 0; i < list.length; i++)
                l.add(list[i]);
        }
        return id;
    }

    public String AddField(String label, String default_text, int constr[]) {
        // The panel is placed in the grid by AddPanel, and the label and the text field sit side
        // by side in it.
        String p_id = AddPanel(constr);
        if (p_id == null)
            return "";
        JPanel p = (JPanel) GetComponent(p_id);
        String id = CreateComponent(TEXTFIELD, default_text);
        JTextField t = (JTextField) GetComponent(id);
        // The field's width in columns comes from the length of the default text.
        t.setColumns(default_text.length());
        t.setEditable(true);
        p.setLayout(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel(label));
        p.add(t);
        // The panel is already in the content pane from AddPanel; adding it again moves it to the
        // end of the child list with the current constraints.
        _Container.add(p, _c);
        return id;
    }

    public String AddNumericField(String label, double value, int width, int constr[]) {
        String p_id = AddPanel(constr);
        if (p_id == null)
            return "";
        JPanel p = (JPanel) GetComponent(p_id);
        // The field starts empty and SetNumber writes the value, so whole numbers show with no
        // decimal part.
        String id = CreateComponent(NUMERICFIELD, null);
        TextField t = (TextField) GetComponent(id);
        t.setColumns(width);
        t.setEditable(true);
        SetNumber(id, value);
        p.setLayout(new FlowLayout(FlowLayout.LEFT));
        p.add(new JLabel(label));
        p.add(t);
        return id;
    }

    public String AddPanel(int constr[]) {
        if (!SetConstraints(constr))
            return null;
        String id = CreateComponent(PANEL, "");
        JPanel p = (JPanel) GetComponent(id);
        _Container.add(p, _c);
        return id;
    }

    /**
     * The returned key is the panel's key, which SetMessage, GetMessage and RemoveComponent take.
     */
    public String AddMessage(String border_title,
                             String message,
                             int align, int constr[]) {
        String p_id = AddPanel(constr);
        if (p_id == null)
            return "";
        JPanel p = (JPanel) GetComponent(p_id);
        if (border_title != null && !border_title.equals(""))
            p.setBorder(new TitledBorder(border_title));
        // Zero rows with one column lets the row count follow the number of labels.
        p.setLayout(new GridLayout(0, 1));
        Vector v = new Vector();
        // Registering the empty Vector has to come before SetMessage, which returns at once for
        // keys not in _MessageList.
        _MessageList.put(p_id, v);
        SetMessage(p_id, message);
        return p_id;
    }

    public String AddRadioButton(String label, int constr[]) {
        if (!SetConstraints(constr))
            return "";

        String id = CreateComponent(RADIOBUTTON, label);
        JRadioButton r = (JRadioButton) GetComponent(id);
        _Container.add(r, _c);
        return id;

    }

    public String AddCheckBox(String label, int constr[]) {
        if (!SetConstraints(constr))
            return "";
        String id = CreateComponent(CHECKBOX, label);
        JCheckBox c = (JCheckBox) GetComponent(id);
        _Container.add(c, _c);
        return id;

    }

    /**
     * Items are added in array order; the combo is not editable, so only listed items can be
     * chosen.
     */
    public String AddCombo(String label, String list[], int default_pos, int constr[]) {
        String p_id = AddPanel(constr);
        if (p_id == null)
            return "";
        JPanel p = (JPanel) GetComponent(p_id);

        p.setLayout(new FlowLayout());
        if (label != null)
            p.add(new JLabel(label));
        String id = CreateComponent(COMBO, null);
        JComboBox c = (JComboBox) GetComponent(id);
        p.add(c);
        c.setEditable(false);
        for (int i = 0; i < list.length; i++)
            c.addItem(list[i]);

        return id;
    }

    public String[] AddGroup(String type, String label,
                             String names[], int columns, int constr[]) {
        return AddGroup(type, label, names, columns, constr, GridBagConstraints.WEST);
    }

    public String[] AddGroup(String type, String label,
                             String names[], int columns, int constr[], int anchor) {
        // A column count of 0 returns null before the division by columns below.
        if (columns == 0)
            return null;
        String p_id = AddPanel(constr);
        if (p_id == null)
            return null;
        JPanel p = (JPanel) GetComponent(p_id);
        if (label != null && !label.trim().equals(""))
            p.setBorder(new TitledBorder(label));
        p.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = anchor;
        String id_values[] = new String[names.length];
        // Example: 6 names in 3 columns give 2 rows, weightx 33 and weighty 50; a part row counts,
        // so 2 names in 3 columns give 1 row.
        int row = (names.length + columns - 1) / columns;
        int weightx = 100 / columns;
        int weighty = 100 / row;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = weightx;
        c.weighty = weighty;

        // Types outside this set, such as combo, list or panel, create nothing and leave null at
        // that place in the returned array.
        for (int i = 0; i < names.length; i++) {
            boolean type_ok = false;
            if (type.equals(LABEL) ||
                    type.equals(BUTTON) ||
                    type.equals(CHECKBOX) ||
                    type.equals(RADIOBUTTON) ||
                    type.equals(NUMERICFIELD) ||
                    type.equals(TEXTFIELD))
                type_ok = true;
            if (type_ok) {
                String id = CreateComponent(type, names[i]);
                if (id.equals(""))
                    dg.Println("type error");
                else {
                    Component elem = (Component) GetComponent(id);
                    p.add(elem, c);
                    id_values[i] = id;
                    // Elements fill a row left to right and wrap to the next row once gridx
                    // reaches columns: with 3 columns the fourth name goes to column 0, row 1.
                    c.gridx++;
                    if (c.gridx >= columns) {
                        c.gridx = 0;
                        c.gridy++;
                    }
                }
            }
        }
        return id_values;
    }

    /**
     * As dispose empties the tables, the dialog cannot take new components or be read after this.
     */
    public void CloseDlg() {
        setVisible(false);
        dispose();
    }

    public void actionPerformed(ActionEvent ev) {
        String name = ev.getActionCommand();
        dg.Println("action Performed " + name);
    }

    public void itemStateChanged(ItemEvent e) {
        dg.Println("item Changed ");
    }

    public void textValueChanged(TextEvent e) {
        // Attached only to numeric fields by SetDefaultListener, so the source is an AWT
        // TextField.
        TextField source = (TextField) e.getSource();
        String t = source.getText().trim();
        if (!t.equals("")) {
            String real_value = ExtractNum(t);
            // The field is rewritten only when the trimmed text differs from its number prefix:
            // "12a" becomes "12", "a" becomes empty, and " 12" keeps its space since the
            // comparison uses the trimmed text.
            if (real_value != null && !t.equals(real_value)) {
                source.setText(real_value);
                // setText fires another text event, but then text and prefix match, so it stops
                // there.
                source.setCaretPosition(real_value.length());
            }
        }
    }

    /**
     * LEFT gives WEST, RIGHT gives EAST, and any other value, CENTER included, gives CENTER.
     */
    protected int SetAlign(int align) {
        int alignement = GridBagConstraints.CENTER;
        if (align == LEFT)
            alignement = GridBagConstraints.WEST;
        if (align == RIGHT)
            alignement = GridBagConstraints.EAST;
        return alignement;
    }

    /**
     * Unlike dispose, the window stays and _MessageList is kept.
     */
    protected void flush() {
        if (_ComponentList != null)
            _ComponentList.clear();
        _ComponentList = null;
        _Container = null;
        _Grid = null;
        _c = null;
    }

    /**
     * Splits on newlines with empty lines dropped: "a\n\nb" gives {"a", "b"} and an empty string
     * an empty array.
     */
    protected String[] ConvertMultiLine(String label) {
        StringTokenizer tok = new StringTokenizer(label, String.valueOf('\n'));
        String line[] = new String[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            line[i] = tok.nextToken();
            i++;
        }
        return line;
    }

    /**
     * The entries go in order to gridx, gridy, gridwidth, gridheight, weightx and weighty;
     * anything past the sixth is ignored.
     */
    protected boolean SetConstraints(int constr[]) {
        if (constr.length < 6)
            return false;
        _c.gridx = constr[0];
        _c.gridy = constr[1];
        _c.gridwidth = constr[2];
        _c.gridheight = constr[3];
        _c.weightx = constr[4];
        _c.weighty = constr[5];
        return true;
    }

    /**
     * Keeps a leading digit or sign and the run of digits and dots after it, so "12.5abc" gives
     * "12.5" and "-3x" gives "-3". Returns "" when there is no match.
     */
    protected String ExtractNum(String s) {
        if (s.length() == 0)
            return "";
        char c = s.charAt(0);
        // A sign is accepted only in first place, so "+" alone is returned as "+".
        if ((c >= '0' && c <= '9') || (c == '-' || c == '+')) {
            int count = 1;
            while (count < s.length()) {
                c = s.charAt(count);
                // Dots are not counted, so "1.2.3" passes whole and only fails later when parsed.
                if (c >= '0' && c <= '9' || c == '.') {
                    count++;
                } else
                    break;
            }
            String text = s.substring(0, count);
            dg.Println("numeric val " + text + " original " + s);
            return text;
        }
        return "";
    }

    private void InitGenericDlg() {
        _Container = getContentPane();
        _Grid = new GridBagLayout();
        _c = new GridBagConstraints();
        // Fill BOTH is the default for every add; only the aligned AddButton changes it, and only
        // for its own call.
        _c.fill = GridBagConstraints.BOTH;

        _Container.setLayout(_Grid);
        _ComponentList = new Hashtable();
        _MessageList = new Hashtable();
        setSize(300, 200);
    }

    /**
     * Must be called after the components are added, as only components already in the table get
     * this dialog as listener; calling it twice adds the dialog twice.
     */
    public void SetDefaultListener() {
        Enumeration en = _ComponentList.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // Radio button keys contain "button" too, so the first test already covers them;
            // buttons, check boxes and radio buttons get both action and item events.
            if (key.indexOf(BUTTON) >= 0 ||
                    key.indexOf(CHECKBOX) >= 0 ||
                    key.indexOf(RADIOBUTTON) >= 0) {
                AbstractButton b = (AbstractButton) _ComponentList.get(key);
                b.addActionListener(this);
                b.addItemListener(this);
            } else {
                if (key.indexOf(COMBO) >= 0) {
                    JComboBox b = (JComboBox) _ComponentList.get(key);
                    b.addItemListener(this);
                } else {
                    // Text field keys such as "text_field4" do not contain "numeric_field", so
                    // only numeric fields get the text listener that trims input to a number.
                    if (key.indexOf(NUMERICFIELD) >= 0) {
                        TextField b = (TextField) _ComponentList.get(key);
                        b.addActionListener(this);
                        b.addTextListener(this);
                    } else {
                        if (key.indexOf(LIST) >= 0) {
                            List b = (List) _ComponentList.get(key);
                            b.addItemListener(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unknown type names create nothing, return "" and leave the counter unchanged.
     */
    protected String CreateComponent(String c, String label) {
        String text = c + component_count;
        Object o = null;
        if (c.equals(BUTTON))
            o = new JButton(label);
        if (c.equals(CHECKBOX))
            o = new JCheckBox(label);
        if (c.equals(RADIOBUTTON))
            o = new JRadioButton(label);
        if (c.equals(COMBO))
            o = new JComboBox();
        // Numeric fields and lists are AWT components; all other types are Swing ones.
        if (c.equals(NUMERICFIELD))
            o = new TextField(label);
        if (c.equals(LIST))
            o = new List();
        if (c.equals(LABEL))
            o = new JLabel(label);
        if (c.equals(TEXTFIELD))
            o = new JTextField(label);
        if (c.equals(PANEL))
            o = new JPanel();
        if (o != null) {
            _ComponentList.put(text, o);
            component_count++;
            return text;
        }
        return "";
    }

    public Object GetComponent(String key)
            throws IllegalArgumentException {

        // Unknown keys throw here, so callers never get null for a missing key.
        if (_ComponentList.containsKey(key)) {
            dg.Println("key found " + key);
            return _ComponentList.get(key);
        } else
            throw new IllegalArgumentException("invalid key: " + key);
    }

    /**
     * Removes a component from its parent and from the table; returns false if the key is unknown
     * or the component has no parent, and then the key stays in the table.
     */
    public boolean RemoveComponent(String key) {
        Component comp = null;
        Container parent = null;
        if (_ComponentList.containsKey(key)) {
            comp = (Component) GetComponent(key);
            parent = comp.getParent();
        }
        // For a message panel its label keys are dropped from the table and its labels taken off
        // the panel before the panel itself goes.
        if (_MessageList.containsKey(key)) {
            JPanel p = (JPanel) comp;
            Vector list = (Vector) _MessageList.get(key);
            for (int i = 0; i < list.size(); i++) {
                _ComponentList.remove(list.elementAt(i));
            }

            _MessageList.remove(key);
            p.removeAll();

        }
        if (comp != null && parent != null) {
            parent.remove(comp);
            _ComponentList.remove(key);
            return true;
        }
        return false;

    }

    public String toString() {
        String text = "";
        Enumeration en = _ComponentList.keys();
        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();
            // Hashtable enumeration order is not fixed, so entries come in no set order.
            text += "[" + key + "]" + _ComponentList.get(key).toString() + "\n \n";
        }
        return text;
    }
}
