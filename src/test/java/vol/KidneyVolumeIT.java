/*
 * Integration test against an ImageJ whose plugins folder comes from the plugins.dir property. It
 * checks that the built jar is there and that the Kidney Volume and Filtre 2D 3D commands are
 * registered. It then checks that Kidney Volume, given a path, opens the 12-slice, 96-pixel-wide
 * phantom in the Volume Manager.
 */
package vol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Menus;
import ij.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** ImageJ demarre sur target/imagej (plugins.dir) et trouve les deux commandes dans le jar. */
public class KidneyVolumeIT {

    @Test
    public void kidneyVolumeOuvreLaSerieEtLeVolumeManager() throws Exception {
        new ImageJ();
        assertTrue(new File(System.getProperty("plugins.dir"), "plugins/Kidney_Volume.jar").isFile());
        assertEquals("KidneyVolume_", Menus.getCommands().get("Kidney Volume"));
        assertEquals("vol.Filtre_2D_3D.Filtre_2D_3D", Menus.getCommands().get("Filtre 2D 3D"));

        File premier = SerieDicom.fantome(Files.createTempDirectory("serie").toFile());
        // Runs on its own thread so the test can answer the options dialog; the path is in
        // brackets so ImageJ's option parsing keeps any spaces in it.
        new Thread(() -> IJ.run("Kidney Volume", "path=[" + premier.getPath() + "]")).start();
        Utilisateur.clic(Utilisateur.options(null, null, false), "ok");
        assertNotNull(Utilisateur.fenetre("Volume Manager"));
        ImagePlus imp = WindowManager.getCurrentImage();
        assertEquals(12, imp.getStackSize());
        assertEquals(96, imp.getWidth());
    }
}
