/*
 * Builds a JavaFX FileChooser from the given name, folder, title and extension filters, and hands
 * the superclass a lambda that creates and configures it. The list constructor holds all the setup
 * logic, and the varargs constructor only turns its array into a list and delegates. Filters are
 * added in a fixed order: the caller's filters first, then an optional combined "Allowed Files"
 * filter, then an optional "All Files" filter.
 */
package melvotra.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import melvotra.Intl;

public class guiJFXFileChooser extends SynchronousJFXFileChooser {
    /**
     * allowAllFiles is unboxed on every call, and addCombinedFileFilter is unboxed whenever
     * filters is non-null, so both must be non-null in those cases.
     */
    public guiJFXFileChooser(String initialFileName, String initialDir, String dialogTitle, Boolean addCombinedFileFilter, Boolean useCombinedFileFilter, Boolean allowAllFiles, List<FileChooser.ExtensionFilter> filters) {
        super(() -> {
            FileChooser ch = new FileChooser();
            if (initialFileName != null) {
                File initFile = new File(initialFileName);
                // Only the name part is kept, so "/tmp/out.mov" becomes "out.mov"; the folder
                // comes from initialDir alone.
                ch.setInitialFileName(initFile.getName());
            }
            if (initialDir != null && !initialDir.isEmpty()) {
                ch.setInitialDirectory(guiUtil.getValidInitialFileChooserFolder(new File(initialDir)));
            }
            if (dialogTitle != null) {
                ch.setTitle(dialogTitle);
            }
            if (filters != null) {
                ch.getExtensionFilters().addAll(filters);
                if (addCombinedFileFilter) {
                    List<String> allExts = new ArrayList<>();
                    filters.forEach(filt -> allExts.addAll(filt.getExtensions()));
                    // The combined filter needs at least two extensions in total: two filters with
                    // one extension each qualify, a single "*.mov" filter does not.
                    if (allExts.size() > 1) {
                        FileChooser.ExtensionFilter allFilt = new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), allExts);
                        ch.getExtensionFilters().add(allFilt);
                        if (useCombinedFileFilter) {
                            ch.setSelectedExtensionFilter(allFilt);
                        }
                    }
                }
            }
            if (allowAllFiles || (filters == null || filters.isEmpty())) {
                //fall back to an "All Files" filter when requested or when no filters were given
                ch.getExtensionFilters().add(new FileChooser.ExtensionFilter(Intl.intl("All Files"), "*"));
            }

            return ch;
        });
    }

    public guiJFXFileChooser(String initialFileName, String initialDir, String dialogTitle, Boolean addCombinedFileFilter, Boolean useCombinedFileFilter, Boolean allowAllFiles, FileChooser.ExtensionFilter...filters) {
        // An empty varargs call gives an empty list, which triggers the "All Files" fallback.
        this(initialFileName, initialDir, dialogTitle, addCombinedFileFilter, useCombinedFileFilter, allowAllFiles, Arrays.stream(filters).collect(Collectors.toList()));
    }
}
