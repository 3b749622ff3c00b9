/*
 * Builds the JavaFX FileChooser through the dialog's chooser supplier and checks its filter list,
 * selected filter, title, initial name and initial folder, without showing a window.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.stage.FileChooser;

import melvotra.util.FileFilters;

// The chooser that the dialog shows, as its supplier builds it; no window is opened
class guiJFXFileChooserTest {
    /**
     * JUnit creates this folder for each test and deletes it afterwards.
     */
    @TempDir
    Path d_dir;

    private static List<String> descriptions(FileChooser ch) {
        return ch.getExtensionFilters().stream().map(FileChooser.ExtensionFilter::getDescription).collect(Collectors.toList());
    }

    @Test
    void buildsTheChooserWithItsFiltersTitleNameAndFolder() {
        // Three levels below the temporary folder, none of which exist.
        File missing = d_dir.resolve("not/made/yet").toFile();
        FileChooser ch = new guiJFXFileChooser("/elsewhere/clip.avi", missing.getPath(), "Save Video", true, true, true,
                FileFilters.EXT_FILTER_AVI, FileFilters.EXT_FILTER_WMV).d_chooserSrc.get();
        // Each filter in order, then a combined Allowed Files entry holding both extensions, then
        // All Files; the combined entry is the one selected.
        assertEquals(List.of("Audio-Video Interlaced", "Windows Media Format", "Allowed Files", "All Files"), descriptions(ch));
        assertEquals(List.of("*.avi", "*.wmv"), ch.getExtensionFilters().get(2).getExtensions());
        assertSame(ch.getExtensionFilters().get(2), ch.getSelectedExtensionFilter());
        assertEquals("Save Video", ch.getTitle());
        // Only the name from the given path is used, not its /elsewhere folder.
        assertEquals("clip.avi", ch.getInitialFileName());
        // the nearest folder that exists
        assertEquals(d_dir.toFile(), ch.getInitialDirectory());
    }

    @Test
    void combinesOnlyMoreThanOneExtension() {
        // A single PNG filter with these flags gives no combined entry and no All Files.
        FileChooser one = new guiJFXFileChooser(null, null, null, true, true, false, FileFilters.EXT_FILTER_PNG).d_chooserSrc.get();
        assertEquals(List.of("PNG Files"), descriptions(one));
        FileChooser ifc = new guiJFXFileChooser(null, null, null, true, false, false, FileFilters.EXT_FILTER_IFC).d_chooserSrc.get();
        assertEquals(List.of("Industry Foundation Classes (BIM)", "Allowed Files"), descriptions(ifc));
        // listed, not selected
        assertEquals(null, ifc.getSelectedExtensionFilter());
        // With no filters, the list holds only All Files.
        FileChooser none = new guiJFXFileChooser(null, null, null, true, true, false).d_chooserSrc.get();
        assertEquals(List.of("All Files"), descriptions(none));
    }
}
