package vol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Ecrit des images DICOM de test : explicit VR little endian, 16 bits MONOCHROME2, avec les tags
 * que le code lit. Les valeurs par defaut de tags se changent (ou s'enlevent avec null) dans tags.
 */
public class SerieDicom {

    public final int largeur, hauteur;
    public final Map<String, String> tags = new TreeMap<String, String>();

    public SerieDicom(int largeur, int hauteur) {
        this.largeur = largeur;
        this.hauteur = hauteur;
        tags.put("0010,0010", "Patient^Test");
        tags.put("0010,0020", "ID0001");
        tags.put("0008,1030", "Reins");
        tags.put("0008,0023", "20261201");
        tags.put("0008,0033", "120000");
        tags.put("0018,1060", "0");
        tags.put("0018,0050", "4");
        tags.put("0018,0088", "4");
        tags.put("0028,0030", "1.5\\1.5");
    }

    /** Ecrit une coupe (pixels ligne par ligne) a la position y donnee, en coupe coronale. */
    public File coupe(File dossier, String nom, short[] pixels, double y) throws IOException {
        return image(dossier, nom, pixels, "0\\" + y + "\\0");
    }

    /** Ecrit une image a la position "x\y\z" donnee. */
    public File image(File dossier, String nom, short[] pixels, String position) throws IOException {
        Map<String, String> t = new TreeMap<String, String>(tags);
        t.put("0020,0032", position);
        t.put("0008,0060", "MR");
        ByteArrayOutputStream corps = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : t.entrySet()) {
            if (e.getValue() != null) texte(corps, e.getKey(), vr(e.getKey()), e.getValue());
        }
        court(corps, "0028,0002", 1);
        texte(corps, "0028,0004", "CS", "MONOCHROME2");
        court(corps, "0028,0010", hauteur);
        court(corps, "0028,0011", largeur);
        court(corps, "0028,0100", 16);
        court(corps, "0028,0101", 16);
        court(corps, "0028,0102", 15);
        court(corps, "0028,0103", 0);
        entete(corps, "7FE0,0010", "OW");
        corps.write(new byte[2]);
        ecrireInt(corps, pixels.length * 2, 4);
        for (short p : pixels) ecrireInt(corps, p, 2);

        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        texte(meta, "0002,0010", "UI", "1.2.840.10008.1.2.1");
        ByteArrayOutputStream fichier = new ByteArrayOutputStream();
        fichier.write(new byte[128]);
        fichier.write("DICM".getBytes(StandardCharsets.US_ASCII));
        entete(fichier, "0002,0000", "UL");
        ecrireInt(fichier, 4, 2);
        ecrireInt(fichier, meta.size(), 4);
        meta.writeTo(fichier);
        corps.writeTo(fichier);
        File f = new File(dossier, nom);
        FileOutputStream out = new FileOutputStream(f);
        fichier.writeTo(out);
        out.close();
        return f;
    }

    /**
     * Le fantome de rein : 96 x 96, 12 coupes coronales (y = 4 * i) ; graisse a 50, une bande de
     * tissu a 500, un ellipsoide de rein a 720 sur les coupes du milieu avec un coeur de cavites a
     * 1000, un bruit leger. Rend le premier fichier ecrit.
     */
    public static File fantome(File dossier) throws IOException {
        return fantome(dossier, new SerieDicom(96, 96));
    }

    /** Le fantome, ecrit avec les tags de cette serie de 96 x 96. */
    public static File fantome(File dossier, SerieDicom serie) throws IOException {
        java.util.Random bruit = new java.util.Random(7);
        for (int z = 0; z < 12; z++) {
            short[] p = new short[96 * 96];
            for (int y = 0; y < 96; y++) {
                for (int x = 0; x < 96; x++) {
                    double rein = rein(x, y, z);
                    double v = 50;
                    if (x >= 16 && x < 22) v = 500;
                    if (rein <= 1) v = rein <= 0.25 ? 1000 : 720;
                    p[y * 96 + x] = (short) Math.round(v + bruit.nextGaussian() * 5);
                }
            }
            serie.coupe(dossier, String.format("IM%02d.dcm", z + 1), p, 4 * z);
        }
        return new File(dossier, "IM01.dcm");
    }

    /** Nombre de pixels du rein (cavites comprises) et des cavites seules, sur toutes les coupes. */
    public static int[] volumesFantome() {
        int[] n = new int[2];
        for (int z = 0; z < 12; z++)
            for (int y = 0; y < 96; y++)
                for (int x = 0; x < 96; x++) {
                    if (rein(x, y, z) <= 1) n[0]++;
                    if (rein(x, y, z) <= 0.25) n[1]++;
                }
        return n;
    }

    /** Au plus 1 dans le rein, au plus 0.25 dans ses cavites. */
    private static double rein(int x, int y, int z) {
        return Math.pow((x - 48) / 14.0, 2) + Math.pow((y - 48) / 22.0, 2) + Math.pow((z - 5.5) / 3.6, 2);
    }

    private static String vr(String tag) {
        if (tag.equals("0010,0010")) return "PN";
        if (tag.equals("0008,0033")) return "TM";
        if (tag.equals("0008,0023")) return "DA";
        if (tag.startsWith("0010") || tag.startsWith("0008,1")) return "LO";
        return tag.equals("0008,0060") ? "CS" : "DS";
    }

    private static void entete(ByteArrayOutputStream o, String tag, String vr) {
        ecrireInt(o, Integer.parseInt(tag.substring(0, 4), 16), 2);
        ecrireInt(o, Integer.parseInt(tag.substring(5), 16), 2);
        o.write(vr.charAt(0));
        o.write(vr.charAt(1));
    }

    private static void texte(ByteArrayOutputStream o, String tag, String vr, String valeur) {
        byte[] b = valeur.getBytes(StandardCharsets.ISO_8859_1);
        int n = b.length + (b.length % 2);
        entete(o, tag, vr);
        ecrireInt(o, n, 2);
        o.write(b, 0, b.length);
        if (n > b.length) o.write(vr.equals("UI") ? 0 : ' ');
    }

    private static void court(ByteArrayOutputStream o, String tag, int valeur) {
        entete(o, tag, "US");
        ecrireInt(o, 2, 2);
        ecrireInt(o, valeur, 2);
    }

    private static void ecrireInt(ByteArrayOutputStream o, int v, int octets) {
        for (int i = 0; i < octets; i++) o.write((v >> (8 * i)) & 0xff);
    }
}
