/*
 * Opens a folder of DICOM images as one ImageJ stack. Open lists the folder picked in an ImageJ
 * OpenDialog, skips office and text files, and loads every other file as a DicomImage into a
 * SortList that groups images sharing the sort_key_token values. It then asks for a group when
 * more than one forms and for the import options in a DicomStackOpenerDialog. ProcessList reads
 * each image's position tag to tell a single-position series, a sagittal, coronal or axial volume,
 * or a multi-position series apart, orders the images, and builds the stack. The dialog gd is
 * shared state and must be shown before ProcessList, SetTitle and GetMoreInfo read it.
 */
package vol;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.io.OpenDialog;
import ij.process.ImageProcessor;
import ij.util.StringSorter;

import java.awt.image.ColorModel;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;

import vol.gui.BdChoixSlice;
import vol.gui.ProgressBarUI;
import vol.tools.Debug;
import vol.tools.DicomImage;
import vol.tools.DicomImageProp;
import vol.tools.DicomImageStack;
import vol.tools.DicomKeys;
import vol.tools.SortList;

/**
 * Implementing DicomKeys gives unqualified access to tag constants such as DICOM_TAG_PERSONN_ID
 * and DICOM_TAG_STUDY.
 */
public class OpenDicomStack implements DicomKeys
{
	private static Debug debug = new Debug("Open_dicom_stack ");
	/**
	 * Building this instance runs Message.Load, which reads the language file once; checkForErrors
	 * takes its texts from it.
	 */
	private static vol.Message _msg = new vol.Message();
	
	String directory,name;
	ImagePlus imp;
	/**
	 * Stays 0 until ProcessList sorts. It is then the gap between the two smallest sort values, or
	 * 1 when fewer than two exist.
	 */
	float espaceSlice =0f;
	
	/**
	 * Images that differ on any of these keys end up in different groups. Because the constructor
	 * opens at once, a change here only affects later calls to Open.
	 */
	public String[] sort_key_token = new String[]{SortList.SIZE,SortList.TYPE,DICOM_TAG_PERSONN_ID,DICOM_TAG_PERSONN_NAME,DICOM_TAG_STUDY};
	private DicomStackOpenerDialog gd = null;
	/**
	 * The whole open runs here; getImp returns null when any step was canceled or failed.
	 */
	public OpenDicomStack(String arg)
	{
		imp = Open(arg);
		if (imp == null)return;
	}
	public String getDirectory(){return directory;}
	public String getName(){return name;}
	public ImagePlus getImp(){return imp;}
	public float getEspaceSlice(){return espaceSlice;}
	
	/**
	 * Returns null when no folder or file is chosen, the folder cannot be listed, the progress bar
	 * is canceled, sort errors are refused, or either dialog is canceled. directory and name take
	 * the dialog's values, which may be null.
	 */
	public ImagePlus Open(String arg)
	{
		directory = "";
		name = "";
		String[] list = null;
		SortList dicom_list = null;
		OpenDialog od = new OpenDialog("Image Sequence...", arg);
		directory = od.getDirectory();
		name = od.getFileName();
		if (directory==null)
			return null;
		
		debug.Println("getting files from "+directory);
		list = new File(directory).list();
		if (name==null || list==null)
			return null;
		
		// Files are fed to the SortList in name order.
		StringSorter.sort(list);
		

		//Barre de progression
		ProgressBarUI progress_bar = new ProgressBarUI(null,"Processing ...");
		progress_bar.SetText("Opening "+list.length+" dicom images");
		progress_bar.showDialog();
				
		//on lit toute les images. on les sort au prealable
		dicom_list = new SortList(sort_key_token);
		for (int i=0; i<list.length; i++)
		{
			// A false return from SetValue means the user canceled, which ends the open.
			if(!progress_bar.SetValue((double)i/(double)list.length))
			{
				debug.Println("cancel was ask: -> abort process");
				return null;
			}
			
			if (endsDocumentText(list[i]))continue;
			
			String path = directory+Prefs.separator+list[i];
			DicomImage imp = new DicomImage(path);
			dicom_list.AddImage(imp);
			
		}
		
		progress_bar.dispose();
		
		//on verifie qu'il n'y a pas d'erreur de sort
		if (checkForErrors(dicom_list))
		{
			debug.Println("error found: cancel was ask -> abort");
			return null;
		}
				
		//on choisit la liste si necessaire
		LinkedList listImage = null;
		if (dicom_list.GetSize()==1)
		{
			listImage = dicom_list.GetListOfDicomImage(0);
		}
		else
		{
			listImage = ChooseListDialog(dicom_list);
			if (listImage==null)
			{
				debug.Println("canceled ask: no list -> abort");
				return null;
			}
				
		}
		
		//on choisi les image a traiter
		debug.Println("processing the image choosen");
		if (!ListImageDialog(listImage))
		{
			debug.Println("canceled ask: -> abort ");
			return null;
		}
		
		
		
		return ProcessList(listImage);
	}
	
	
	// vrai si le fichier est un document (.txt, .doc, .ppt ...)
	private boolean endsDocumentText(String txt) {
		
		// The test is case-sensitive: "report.doc" is skipped, "REPORT.DOC" is not.
		boolean res= false;
		String[] donnee = new String[] {".txt",".doc",".xls",".ppt",".pot",".pps"};
		//Boucle pour tester les differentes extensions
		for(int i =0;i<donnee.length;i++){
			res|=txt.endsWith(donnee[i]);
		}
		return res;
	}
	
	
	
	/**
	 * Returns the group picked by the user, or null on cancel.
	 */
	private LinkedList ChooseListDialog(SortList list)
	{
		ChooseDialog dialog = new ChooseDialog(list);
		
		dialog.showDialog();
		
		if (dialog.wasCanceled())
			return null;
		
		return dialog.DicomUserList();
		
	}
	
	
	private boolean ListImageDialog(LinkedList list_image)
	{
		// gd must exist before ProcessList, SetTitle and GetMoreInfo read its settings. The dialog is
		// modal: its choices are read only after OK, and Cancel ends the open.
		gd = new DicomStackOpenerDialog(list_image);
		gd.showDialog();
		return !gd.wasCanceled();
	}
	
	
	
	
	
	
	private ImagePlus ProcessList(LinkedList listImage)
	{
		if (listImage==null)
		{
			debug.Println("Alerte: list image is null");
			return null;
		}
		
		DicomImageStack stack = null;
		// Slot 0 of the image list is never read as an image: start is at least 1 and end at most
		// size-1. With Start 1, Total 10 and 6 entries, images 1 to 5 are used; Start 2 and Total 3
		// use images 2 to 4.
		int start = gd.Start, 
		nb = gd.Total, 
		list_size = listImage.size()-1,
		end;
		
		if (start < 1)start=1;
		end = start+nb-1;
		if (end>list_size) end = list_size;
		// Happens when the list holds only slot 0 or Total is 0 or less; Total 0 with Start 1
		// gives end 0.
		if (start>end){
			IJ.error("Fatal error: image range is not correct \n"
			+ "Image Start at "+ start + "end finish at "+end);
			return null;
		}

		// The first image of the range sets the type, color model, size and title of the whole
		// stack. HalfSize halves by integer division, so a width of 513 gives 256.
		DicomImage dicom_imp = (DicomImage)listImage.get(start);
		ImagePlus imp = dicom_imp.Image;
		String Title = SetTitle(dicom_imp);
		
		int type = imp.getType();

		ColorModel cm = imp.getProcessor().getColorModel();
		
		int width=imp.getWidth();
		int height=imp.getHeight();
		if (gd.HalfSize)
			stack = new DicomImageStack(width/2, height/2, cm);
		else
			stack = new DicomImageStack(width, height, cm);
		

		// Opposite extremes, so the first processor read sets both bounds.
		double
		min = Double.MAX_VALUE,
		max = -Double.MAX_VALUE;
		double count = 0.0;
		double speed = 5.0;
		IJ.showProgress(0.0);

		
		//===================== tri selon position =================
		
		ArrayList listeAcquisition = new ArrayList();
		boolean isDynamic = false;
		ImageStack ims = null;
		ArrayList xPosition = new ArrayList();
		ArrayList yPosition = new ArrayList();
		ArrayList zPosition = new ArrayList();
		// Each distinct "x\y\z" position, and that of each image from start to end.
		ArrayList positions = new ArrayList();
		ArrayList positionImages = new ArrayList();
		boolean volSag = false;
		boolean volCor = false;
		boolean volAxi = false;
		boolean dyn2D = false;
		boolean dyn3D = false;
		// The "i" variables keep the largest coordinate per axis and the "a" variables the
		// smallest, so each Diff below is that axis's spread; x values 10, 12 and 15 give xi 15,
		// xa 10 and xDiff 5.
		float xi = -10000;
		float xa = 10000;
		float yi = -10000;
		float ya = 10000;
		float zi = -10000;
		float za = 10000;
		for (int i=start; i<=end; i++)
		{
			dicom_imp = (DicomImage)listImage.get(i);
			imp = dicom_imp.Image;
			
			// remplissage des arraylist des position // coloc pixel - geometrie
			if (ims == null)
				ims = new ImageStack(imp.getWidth(), imp.getHeight(), imp.getProcessor().getColorModel());
			
			// Tag 0020,0032 is the DICOM Image Position (Patient), "x\y\z"; "-120.5\80\33" splits
			// into x "-120.5", y "80" and z "33".
			String valDicom = new String(dicom_imp.Prop.GetDicomValue("0020,0032"));
			String xPos = valDicom.substring(0,valDicom.indexOf("\\"));
			valDicom = valDicom.substring(valDicom.indexOf("\\")+1);
			String yPos = valDicom.substring(0,valDicom.indexOf("\\"));
			valDicom = valDicom.substring(valDicom.indexOf("\\")+1);
			String zPos = valDicom;
			
			ImageProcessor ip = imp.getProcessor();
            ImageProcessor ip2 = ip.duplicate();
			// Counts distinct values per axis; because each axis list only grows when a new value
			// appears, an axis with one value per image keeps index i aligned with image start+i.
			if (!xPosition.contains(new Float(xPos)))
			{
				xPosition.add(new Float(xPos));
				if (xi < new Float(xPos))xi = new Float(xPos);
				if (xa > new Float(xPos))xa = new Float(xPos);
			}
				
			if (!yPosition.contains(new Float(yPos)))
			{	
				yPosition.add(new Float(yPos));
				if (yi < new Float(yPos))yi = new Float(yPos);
				if (ya > new Float(yPos))ya = new Float(yPos);
			}
			
			// The preview stack gets one slice per distinct position, so slice k of the choice
			// dialog matches positions index k-1.
			String position = new Float(xPos) + "\\" + new Float(yPos) + "\\" + new Float(zPos);
			positionImages.add(position);
			if (!positions.contains(position))
			{
				positions.add(position);
				ims.addSlice("Stack 3D", ip2);
			}
					
			if (!zPosition.contains(new Float(zPos)))
			{
				zPosition.add(new Float(zPos));
				if (zi < new Float(zPos))zi = new Float(zPos);
				if (za > new Float(zPos))za = new Float(zPos);
			}
		}
		float xDiff = xi - xa;
		float yDiff = yi - ya;
		float zDiff = zi - za;
		
		ArrayList aTrier = new ArrayList();
		LinkedList listImageRes = new LinkedList();
		
	
		// All images share one position, so this is a time series at one place and it is ordered
		// by time below.
		if ((xPosition.size()==1)&&(yPosition.size()==1)&&(zPosition.size()==1))
		{
			dyn2D = true;
			listImageRes = listImage;
			ims = null;
		}
		else
		{
			// Every axis changes with every image: the axis with the strictly largest spread is
			// the slice axis. Ties fall through to axial, e.g. xDiff = yDiff = 5 with zDiff 2.
			if (( xPosition.size() == end-start+1) && ( yPosition.size() == end-start+1) && ( zPosition.size() == end-start+1))
			{
				if ((xDiff>yDiff)&&(xDiff>zDiff))
				{
					//Plan sagittal
					volSag = true;
					ims = null;
					listImageRes = listImage;
					aTrier = xPosition;
				
				}
				else
				{
					if ((yDiff>xDiff)&&(yDiff>zDiff))
					{
						//Plan coronal
						volCor = true;
						ims = null;
						listImageRes = listImage;
						aTrier = yPosition;
						
					}						
					else
					{
						//Plan axial
						volAxi = true;
						ims = null;
						listImageRes = listImage;
						aTrier = zPosition;
						
					}
				}
			}
			else
			{
				// Otherwise the first axis, in order x, y, z, that has a distinct value for each
				// image is the one sorted on.
				if ( xPosition.size() == end-start+1)
				{
					//Plan sagittal
					volSag = true;
					ims = null;
					listImageRes = listImage;
					aTrier = xPosition;
					
				}	
				else
				{
					if ( yPosition.size() == end-start+1)
					{
						//Plan coronal
						volCor = true;
						ims = null;
						listImageRes = listImage;
						aTrier = yPosition;
					
					}	
					else
					{
						if ( zPosition.size() == end-start+1)
						{
							//Plan axial
							volAxi=true;
							
							ims = null;
							listImageRes = listImage;
							aTrier = zPosition;
							
						}
						else
						{
							//dynamique 3D : l'utilisateur choisit la coupe
							dyn3D = true;
							ImagePlus implus = new ImagePlus("Choose your slice",ims);
							
							BdChoixSlice bdChoix = new BdChoixSlice(implus);
							int sliceNumber = bdChoix.getSlice();
							// A slice number of 0 (the dialog closed without OK) ends this open.
							if (sliceNumber==0)
								return null;
							bdChoix = null;
							
							implus.hide();
							implus = null;
							System.gc();
							
							// Both sides go through Float, so "33" and "33.0" compare equal.
							String slicePosition = (String)positions.get(sliceNumber-1);
							listImageRes = new LinkedList();
							listImageRes.add(null);
							for (int i=start; i<=end; i++)
							{
								if (positionImages.get(i-start).equals(slicePosition))
									listImageRes.add(listImage.get(i));
							}
							// The chosen images fill listImageRes from slot 1.
							start = 1;
							end = listImageRes.size()-1;
						}
					}
				}
			}
		}
			
		
			
		
		// Time keys for single-position and chosen-position series; a value that fails to parse is
		// dropped by the empty catch, so a list can be shorter than the image count.
		ArrayList tempsAcq = new ArrayList();
		ArrayList tempsTrig = new ArrayList();
		if ((dyn3D)||(dyn2D))
		{
			for (int i=start; i<=end; i++)
			{
				dicom_imp = (DicomImage)listImageRes.get(i);
				imp = dicom_imp.Image;
				
				//===================== STACK DYNAMIQUE / TEMPORELLE ================================
				
				DicomImageProp prop = dicom_imp.Prop;
				try{
					String tpsAcq = prop.GetDicomValue(DICOM_TAG_IMAGE_TIME);
					tempsAcq.add(new Float( tpsAcq));
				}catch (Exception timeA){};
				try{
					String tpsTrigger = prop.GetDicomValue("0018,1060");
					tempsTrig.add(new Float(tpsTrigger));
				}catch (Exception timeT){};
			}
			if (tempsTrig.size()==0)
			{
				aTrier = tempsAcq;
			}
			else
			{
				// With acquisition and trigger times both present, the trigger time is added in
				// thousandths: acquisition 101500 with trigger 250 gives 101500.25, which
				// separates images sharing an acquisition time.
				if(tempsAcq.size()<=1)
				{
					aTrier = tempsTrig;
				}
				else
				{
					ArrayList trigAcq = new ArrayList();
					for (int i=0; i<=tempsAcq.size()-1; i++)
					{
						trigAcq.add(new Float (((Float)tempsAcq.get(i)).floatValue() + ((Float)tempsTrig.get(i)).floatValue()/1000f));
					}
					aTrier =  trigAcq;
				}
			}
		}
		
		// tri par insertion : newOrder garde l'indice d'origine de chaque valeur triee
		ArrayList resultat = new ArrayList();
		ArrayList newOrder = new ArrayList();
		// Insertion sort: each value goes before the first sorted value that is not smaller, and
		// newOrder records its original index in the same slot. For [30, 10, 20] the sorted values
		// are [10, 20, 30] and newOrder is [1, 2, 0]; an equal value lands before earlier equal
		// ones.
		for (int i=0; i<aTrier.size(); i++)
		{
			int cpt=0;
			while ((cpt<resultat.size()) && ((Float)resultat.get(cpt)).floatValue() < ((Float)aTrier.get(i)).floatValue())
				cpt++;
			resultat.add(cpt,aTrier.get(i));
			newOrder.add(cpt,new Integer(i));
		}
		
		try{
		espaceSlice = ((Float)resultat.get(1)).floatValue()-((Float)resultat.get(0)).floatValue();
		}
		catch(Exception e){espaceSlice = 1f;}
		
		for (int i=0; i<newOrder.size(); i++)
		{
			// Adding start maps a sort index back to its slot in listImageRes. If no key was read,
			// nothing is added and the method returns null.
			dicom_imp = (DicomImage)listImageRes.get(((Integer)newOrder.get(i)).intValue()+start);
			imp = dicom_imp.Image;
			
			ImageProcessor ip = imp.getProcessor();
			// GrayScale converts each slice to 8-bit with scaling, then HalfSize shrinks it to the
			// stack size; min and max span all slices after these changes.
			if (gd.GrayScale)
				ip = ip.convertToByte(true);
			if (gd.HalfSize)
				ip = ip.resize(width/2, height/2);
			if (ip.getMin()<min) min = ip.getMin();
			if (ip.getMax()>max) max = ip.getMax();
			stack.Add(dicom_imp, ip);
		}
		
		IJ.showProgress(1.0);
		IJ.showStatus("done");
		ImagePlus imagePlus = null;
		if (stack.getSize()>0)
		{
			Vector keys = GetMoreInfo();
			stack.SetUserKeys(keys);
			// The key label is a static of DicomImageStack, so it holds for every stack.
			DicomImageStack.USER_KEYS_PROPERTIES = "Info";
			imagePlus = stack.CreateImagePlus(Title);
			if (imagePlus.getType()==ImagePlus.GRAY16 || imagePlus.getType()==ImagePlus.GRAY32)
				imagePlus.getProcessor().setMinAndMax(min,max);
			// The middle slice is selected before resetMinAndMax, so the display range comes from
			// that slice's pixels; the view then goes back to slice 1.
			imagePlus.setSlice(imagePlus.getImageStackSize()/2);
			imagePlus.getProcessor().resetMinAndMax();
			imagePlus.setSlice(1);
			imagePlus.show();
		}
		return imagePlus;
	}
	
	
	
	/**
	 * Appends element 1 of each checked property, e.g. "Dicom Stack ; <name>" when only
	 * PersonnName is set.
	 */
	private String SetTitle(DicomImage imp)
	{
		String[] res;
		String title = "Dicom Stack";
		if (gd.PersonnID)
		{
			res = imp.GetDicomProperty(DICOM_TAG_PERSONN_ID);
			title += " ; " + res[1];
		}
		if (gd.PersonnName)
		{
			res = imp.GetDicomProperty(DICOM_TAG_PERSONN_NAME);
			title += " ; " + res[1];
		}
		if (gd.StudyDescrip)
		{
			res = imp.GetDicomProperty(DICOM_TAG_STUDY);
			title += " ; " + res[1];
		}
		return title;
	}
	
	/**
	 * The three optional keys come first, then the position tag, which is always stored, then the
	 * first part of SplitKey_Name for each tag line picked in the dialog.
	 */
	private Vector GetMoreInfo()
	{
		String line;
		
		int size = 3;
		if (gd._DicomTagList != null)
			size+= gd._DicomTagList.size();
		Vector keys = new Vector(size);
		if (gd.PersonnID)
			keys.addElement(DICOM_TAG_PERSONN_ID);
		if (gd.PersonnName)
			keys.addElement(DICOM_TAG_PERSONN_NAME);
		if (gd.StudyDescrip)
			keys.addElement(DICOM_TAG_STUDY);
		
		//mandatory key
		keys.addElement("0020,0032");
		
		if (gd._DicomTagList != null)
		for (int i=0; i< gd._DicomTagList.size(); i++)
		{
			line = (String)gd._DicomTagList.get(i);
			keys.addElement((DicomImageProp.SplitKey_Name(line))[0]);
		}
		
		keys.trimToSize();
		
		return keys;
	}
	
	
	
	/**
	 * Returns true to abort. An empty list only shows an error; sort errors list the missing keys
	 * and ask whether to continue, and any answer other than Yes aborts.
	 */
	protected boolean checkForErrors(SortList dicom_list)
	{
		if (dicom_list.GetSize()==0)
		{
			ImageJ instance = IJ.getInstance();
			JOptionPane.showMessageDialog(instance, _msg.err_no_image_found, "Error ", JOptionPane.ERROR_MESSAGE);
			return true;
		}
		if(dicom_list.HasError())
		{
			// Wraps the header and the key list at 60 characters per line.
			String text = _msg.toMultiLine(_msg.err_open_stack_key_has_errors +":",60);
			
			LinkedList errors = dicom_list.GetErrors();
			String s_errors = "";
			for (Iterator iter = errors.iterator(); iter.hasNext();)
			{
				s_errors += iter.next() + " ";
				
			}
			
			text += _msg.toMultiLine(s_errors,60);
			text += _msg.question_continue +"?";
			int res = JOptionPane.showConfirmDialog(IJ.getInstance(), text,_msg.err_open_stack_while_loading,JOptionPane.YES_NO_OPTION,JOptionPane.ERROR_MESSAGE);
			return (res!=JOptionPane.YES_OPTION);
		}
		
		return false;
	}
	
	
}
