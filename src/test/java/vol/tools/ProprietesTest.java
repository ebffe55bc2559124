/*
 * Checks that UserProperties values survive a save followed by a reload from the same file. The
 * file is placed in a fresh temporary directory, so no earlier preferences are read.
 */
package vol.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Les preferences enregistrees par UserProperties et relues. */
public class ProprietesTest {

    @Test
    public void uneValeurAvecDesBarresObliquesEstRelueTelleQuelle() throws Exception {
        File fichier = new File(Files.createTempDirectory("pref").toFile(), "UroIrmPref.txt");
        UserProperties p = new UserProperties(fichier.getPath());
        // Saving must already succeed before any value has been set.
        assertEquals(UserProperties.NoError, p.Save());
        p.setString("dossier", "C:\\Images\\Reins");
        // This key contains = and :, and it is checked to come back unchanged.
        p.setString("a=b:c", "d");
        assertEquals(UserProperties.NoError, p.Save());
        // A second instance on the same path only sees what Save wrote to disk.
        UserProperties relue = new UserProperties(fichier.getPath());
        assertEquals("C:\\Images\\Reins", relue.getString("dossier", null));
        assertEquals("d", relue.getString("a=b:c", null));

        // Sans fichier, l'enregistrement echoue sans exception.
        assertEquals(UserProperties.FileNotFoundError, new UserProperties().Save());
    }
}
