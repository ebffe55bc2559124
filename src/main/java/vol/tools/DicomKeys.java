/*
 * Shared constants: the key/value separator and the DICOM tags, written as group,element, that
 * DicomImageStack reads.
 */
package vol.tools;

public
interface DicomKeys {
    public String DICOM_SEPARATOR = ":";
    public String DICOM_TAG_PERSONN_NAME = "0010,0010";
    public String DICOM_TAG_PERSONN_ID = "0010,0020";
    public String DICOM_TAG_STUDY = "0008,1030";
    public String DICOM_TAG_IMAGE_DATE = "0008,0023";
    public String DICOM_TAG_IMAGE_TIME = "0008,0033";
}
