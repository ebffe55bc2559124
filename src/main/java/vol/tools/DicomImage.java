package vol.tools;

import ij.IJ;
import ij.ImagePlus;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** class that manage a Dicom image. */
public class DicomImage
{
 private static Debug debug = new Debug("DicomImage ");
 /** constant string used for image property :
  *  the dicom file properties is described by a text line
  *  clef : value
  */
  private static final String TAG_INFO = "Info";
 
 /** type of image */
 public final static String IMAGE_TYPE_GRAY8  = "gray (8 bits)";
 public final static String IMAGE_TYPE_GRAY16 = "gray (16 bits)";
 public final static String IMAGE_TYPE_GRAY32 = "gray (32 bits)";
 public final static String IMAGE_TYPE_COLOR_256  = "color (256)";
 public final static String IMAGE_TYPE_COLOR_RGB  = "color (RGB)";
 public final static String UNKNOWN = "unknown";
 /** Image */
 public ImagePlus Image = null;

 /** properties of image */
 public DicomImageProp Prop = null;
   
 /** constructor
   * @param path path of an image
   */
 public DicomImage(String path)
 {
  // Without the DICM marker, Image and Prop stay null. Check ExistImage before GetDicomProperty,
  // which reads Prop.
  if(DicomImage.IsDicomImage(path))
  {
   Image = (ImagePlus)IJ.runPlugIn("ij.plugin.DICOM", path );
   // A null Image gives an empty table, since SetHeaderTable returns at once on null.
   Prop = new DicomImageProp(Image);
  }
 }

 /** return if an image exist 
  *  @return true if image is not null 
  */
 public boolean ExistImage()
 { if(Image == null) {  return false;} else { return true; }}

 /** return a dicom property (name and value)
   * @param tag given tag key */
 public String[] GetDicomProperty(String tag)
 {
  String[] res = new String[2];
  res[0] = Prop.GetDicomName(tag);
  res[1] = Prop.GetDicomValue(tag);
  return res;
 }
 
 /** return image height
  *  @return image height
  */
 public int GetHeight()
 { if(Image == null) {  return 0;} else { return Image.getHeight(); }}

 /** return image width
  *  @return image width
  */
  public int GetWidth()
 { if(Image == null) {  return 0;} else { return Image.getWidth(); }}

 /** return image type 
  *  @return image type
  */
  public int GetType()
 { if(Image == null) {  return 0;} else { return Image.getType(); }}

  /** this method checks whether this image is in DICOM format or not */
    public static boolean IsDicomImage(String path) {
        // A DICOM Part 10 file has a 128-byte preamble followed by the four ASCII bytes "DICM".
        int ID_OFFSET = 128;
        String DICM = "DICM";
        byte[] b = new byte[4];
        try {
            DataInputStream reader = new DataInputStream(new FileInputStream(path));
            reader.skip(ID_OFFSET);
            // A file shorter than 132 bytes leaves part of b zero, so the compare fails instead of
            // throwing.
            reader.read(b);
            reader.close();
        } catch (IOException e) {
            debug.Println("Error path is not a Dicom Image: path=" + path);
            return false;
        }
        String res = new String(b);
        return res.equals(DICM);
    }
 /**
  * return type as a String (order is defined in ij.ImagePlus)
  * public static final int GRAY8=0, GRAY16=1, GRAY32=2, COLOR256=3, COLOR_RGB=4;
  */

 static public String ConvertType(int imageType)
 {
	String text = "";

        // Codes 0 to 4 follow the ImagePlus type constants; anything else is "unknown".
        switch(imageType)
        {
           case ImagePlus.GRAY8 : text = IMAGE_TYPE_GRAY8; break;
           case ImagePlus.GRAY16 : text = IMAGE_TYPE_GRAY16; break;
           case ImagePlus.GRAY32 : text = IMAGE_TYPE_GRAY32; break;
           case ImagePlus.COLOR_256 : text = IMAGE_TYPE_COLOR_256; break;
           case ImagePlus.COLOR_RGB : text = IMAGE_TYPE_COLOR_RGB; break;
           default : text = UNKNOWN; break;
         }
        return text;
 }

}
