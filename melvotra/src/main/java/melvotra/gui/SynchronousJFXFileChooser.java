package melvotra.gui;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.stage.FileChooser;

/**
 * Shows a JavaFX file chooser from any thread, a Swing one included, and waits for the user to
 * close it. The chooser is made by the supplier, on the JavaFX thread, each time it is shown.
 */
public class SynchronousJFXFileChooser {
    private static boolean d_platformStarted;
    final Supplier<FileChooser> d_chooserSrc;

    public SynchronousJFXFileChooser(Supplier<FileChooser> chooserSrc) {
        d_chooserSrc = chooserSrc;
    }

    /** The chosen file, or null when the dialog is cancelled */
    public File showOpenDialog() {
        return show(ch -> ch.showOpenDialog(null));
    }

    /** The chosen file, or null when the dialog is cancelled */
    public File showSaveDialog() {
        return show(ch -> ch.showSaveDialog(null));
    }

    private File show(Function<FileChooser, File> dialog) {
        startPlatform();
        FutureTask<File> task = new FutureTask<>(() -> dialog.apply(d_chooserSrc.get()));
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else if (SwingUtilities.isEventDispatchThread()) {
            //Swing keeps painting while it waits; the exit is queued so it comes after the enter
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            Platform.runLater(() -> {
                task.run();
                SwingUtilities.invokeLater(loop::exit);
            });
            loop.enter();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new IllegalStateException("The file chooser failed", e.getCause());
        }
    }

    /** JavaFX starts once, and keeps running when a dialog closes */
    private static synchronized void startPlatform() {
        if (d_platformStarted) {
            return;
        }
        Platform.setImplicitExit(false);
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            //started by the program itself
        }
        d_platformStarted = true;
    }
}
