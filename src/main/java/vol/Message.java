package vol;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import vol.tools.Debug;

/**
 * classe qui gere toutes les chaines de texte qui peuvent s'afficher
 * a l'ecran. ce texte etant contenu dans un fichier, il suffit de le
 * charger pour changer la langue.
 */
public class Message
{
	
	private static Debug dg = new Debug("UroIrmMessage ");
	
	private static boolean isLoaded = false;
	
	public static final String language_key = "language";
	
	public static String folder_localisation = "uroirm" + File.separator + "Langue";
	
	public static String LANGUAGE = "English", 
	END_NB_POINT = " points on this plot :  ", POINT_DELETED = " points deleted  ", NONE_POINT = " NONE point deleted ", COMMENT_ZOOM = "for zooming : please select with the mouse an area of the plot what you want to see",
	ERASE = " DELETED ";
	
	public static String select_file = "Select a file in the folder...", question_give_name = "Give a name", question_save_result = " Save the points of the plot ", question_save_rep_roi ="Please give the directory in which the exam will be saved", question_continue ="Do you wish to continue",
	comm_first_evaluation =  " Give the first point ", comm_second_evaluation = " Give the SECOND point ", comm_no_point_selected = "No point selected : Choose one ", comm_no_point = "There is no point delete : nothing will be done", comm_no_point_found = " point to be deleted not found",comm_choose_stack="The folder seems to contain several type of Dicom Image, this plugins has sorted them in stack of image that have some dicom tag in common. You can change the ";
	
	
	
	public static String err_zoom_small_dim = " The area selected is too small . ", err_dimScale = "The scale dimension are wrong.", err_anormal_time = "The time isn't normal", err_roi_list_empty = "The ROI list is empty.", err_name_exists = "the name existe already", err_no_data_save = "The data won't be saved.", err_minmax = " Invalide scale. the default scale will be loaded" ,
	err_no_image = "There are no images open.", err_no_stack = "There must be at least a stack of 2 images ", err_no_roi= "NO Roi on the image", err_no_roi_selected = "At least one ROI in the list must be selected.", 
	err_no_image_found="No Dicom images were found", err_open_stack_while_loading = "Error while loading dicom image", err_open_stack_key_has_errors="The sort could not be executed correctly. the following dicom keys were not found";
	
	
	public static String list_selection_explication = "Each Dicom image have a header which contains many information. With this dialog, you are able to choose the information to store in the Image Stack. Once the image stack is created, you have access to these information by CTRL + I.";
	
	public static String tip_info_result_display = "to delete press D or DELETE";
	
	public static String more_information = "For further information, click here";
	
	public static String help_sort_list = "For measure security, a sort on images have been processed. This sort on dicom images is based on the comparaison of properties of images between them. For instance: the default properties are: the size, the color type, the name and id of the patient, and the study description. Once the sort is processed, all images from the same stack have these same properties. So if you decided to desactive on of these properties, you will lose the unicity of this one for the stack of images. For instance, a patient has had 2 medical tests the same day but for a different study. The images of these 2 tests were stored in the same directory, and you decide to get ride of the property \"study description\", the sort will create only one stack which all the images of the 2 tests. We strongly recommand not to mix different dicom images of medical tests.";

	
	/**
	 * Building an instance is what triggers loading the language file.
	 */
	public Message()
	{
		Load();
	}
	
	
	/**
	 * Lit le fichier de langue en fonction du dictionnaire contenu dans les preferences.
	 * Le fichier n'est lu qu'une seule fois.
	 */
	public static boolean Load()
	{
		// The texts are static, so one successful load serves every Message instance.
		if (isLoaded)
			return true;
		
		//recherche les preference dans le fichier
		UserPreferencies.load();

		//recherche la langue souhaite
		String file = UserPreferencies._Prop.getString(language_key,LANGUAGE);
		//si la langue n'existe pas on met l'anglais par défaut
		UserPreferencies._Prop.save(language_key,file);
		
		// The language name from the preferences, saved back just above so the key always exists,
		// becomes the file name. With "English" this reads English.txt in the uroirm/Langue folder
		// under the UroIrm path.
		String path = UserPreferencies.GetUroIrmPath()+File.separator+folder_localisation+File.separator+file+".txt";
		
		BufferedReader entree = null;
		try
		{
			//ouvre le flux
			entree = new BufferedReader(new FileReader(path));
			
			//lit le fichier et charge les données
			Message.LoadValue(entree);
			
			//ferme le flux
			entree.close();
		}
		catch (FileNotFoundException e)
		{
			dg.Println("error: "+e);
			return false;
		}
		catch (IOException e)
		{
			dg.Println("error: "+e);
			return false;
		}
		catch (NullPointerException e)
		{
			dg.Println("error: "+e);
			return false;
		}
		
		// Set only after a full read, so a failed load is retried on the next call. Fields read
		// before the failure stay overwritten.
		isLoaded = true;
		
		return true;
	}
	
	
	/**
	 * Convertit le texte passe en parametre en texte multi ligne
	 * @param text : String
	 * @param line_width : int. Longueur de chaque ligne
	 * @return String
	 */
	public static String toMultiLine(String text, int line_width)
	{
		String res = ""; 
		
		// Splits on newlines. Each output line ends with "\n", including the last.
		StringTokenizer lines = new StringTokenizer(text, "\n");
		while(lines.hasMoreTokens())
		{
			String line = lines.nextToken();
			// Lines strictly shorter than line_width are kept whole. Blank lines are dropped
			// because StringTokenizer skips empty tokens.
			if (line.length() < line_width)
			{
				res += line + "\n";
			}
			else
			{
				String new_line = "";
				StringTokenizer words = new StringTokenizer(line, " ");
				while(words.hasMoreTokens())
				{
					String word = words.nextToken();
					// A word joins the current line only while the line, counting the joining
					// space, stays within line_width. A word longer than line_width is never
					// split. With width 10, "aaa bbb ccc dd" gives " aaa bbb\nccc dd\n".
					if ( new_line.length() + 1 + word.length() <= line_width)
					{
						new_line += " "+word;
					}
					else
					{
						// A first word longer than line_width starts the line, with no blank line
						// before it.
						if (!new_line.equals("")) res += new_line + "\n";
						new_line = word;
					}
					
				}
				res += new_line + "\n";
				
				words = null;
			}
		}	
		
		lines = null;
		return res;
	}
	
	
	/**
	 * Affecte les données contenues dans le flux passé en paramètre 
	 * a la classe.
	 * @param entree BufferedReader
	 * @throws IOException
	 */
	private static void LoadValue(BufferedReader entree)
	throws IOException
	{
		// Each field takes the next line of the file, so the language file must list its 35 texts
		// in exactly this order. Past the end of the file readLine returns null, so a short file
		// leaves the remaining fields null.
		LANGUAGE=entree.readLine();
		END_NB_POINT=entree.readLine();
		POINT_DELETED=entree.readLine();
		NONE_POINT=entree.readLine();
		COMMENT_ZOOM=entree.readLine();
		ERASE=entree.readLine();
		select_file=entree.readLine();
		question_give_name=entree.readLine();
		question_save_result=entree.readLine();
		question_save_rep_roi=entree.readLine();
		question_continue=entree.readLine();
		comm_first_evaluation=entree.readLine();
		comm_second_evaluation=entree.readLine();
		comm_no_point_selected=entree.readLine();
		comm_no_point=entree.readLine();
		comm_no_point_found=entree.readLine();
		comm_choose_stack=entree.readLine();
		err_zoom_small_dim=entree.readLine();
		err_dimScale=entree.readLine();
		err_anormal_time=entree.readLine();
		err_roi_list_empty=entree.readLine();
		err_name_exists=entree.readLine();
		err_no_data_save=entree.readLine();
		err_minmax=entree.readLine();
		err_no_image=entree.readLine();
		err_no_stack=entree.readLine();
		err_no_roi=entree.readLine();
		err_no_roi_selected=entree.readLine();
		err_no_image_found=entree.readLine();
		err_open_stack_while_loading=entree.readLine();
		err_open_stack_key_has_errors=entree.readLine();
		list_selection_explication=entree.readLine();
		tip_info_result_display=entree.readLine();
		more_information=entree.readLine();
		help_sort_list=entree.readLine();
	}

	
	/**
	 * Affiche une infofenetre qui contient le texte passé en paramètre.
	 * @param cadre
	 * @param message
	 */
	public void DisplayHelp(Dialog cadre,String message)
	{
		// Non-modal and owned by cadre, so the caller keeps working while the help stays open.
		JDialog frame = new JDialog(cadre, "Help", false);
				
		frame.setSize(300,500);
		
		//creer un panel
		JPanel p = new JPanel(new BorderLayout());
		
		//creation de la zone de texte . differents reglages a faire 
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setFont(new Font("SansSerif", Font.PLAIN, 15));
		// The text area wraps at word boundaries itself, so the message needs no toMultiLine call.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		//mise sur un scrollpanel
		JScrollPane areaScrollPane = new JScrollPane(textArea);
		// BorderLayout.CENTER stretches the scroll pane to fill the 300x500 dialog, whatever this
		// preferred size.
		areaScrollPane.setPreferredSize(new Dimension(100, 100));
		
		textArea.setText(message);

		//add le scrollpanel dans le panel
		p.add(areaScrollPane, BorderLayout.CENTER);
		p.setOpaque(true);
			
		frame.getContentPane().add(p);
		frame.show();
		
	}
	
}
