/*
 * Opens a Swing window holding a VideoCompressorPnl filled with the AVI compressors that
 * VideoCompressors reports, with a Save As button below it. Pressing the button takes the panel's
 * settings through save and prints the chosen compressor's description, quality, data rate and
 * keyframe interval. It then opens a file chooser and prints the file it returns.
 */
import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jscience.physics.units.SI;

import melvotra.Intl;
import melvotra.gui.guiJFXFileChooser;
import melvotra.gui.video.VideoCompressorPnl;
import melvotra.scene3d.nativebuffered.VideoCompressors;
import melvotra.util.FileFilters;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

/**
 * Example of the melvotra library: a window with the AVI compressors that the native side has, and
 * a button that saves the settings and asks where a video should go. It prints both.
 */
public class VideoCompressorExample {
    public static void main(String[] args) {
        // All Swing work, building the window included, runs on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            List<IVideoCompressor> compressors = new VideoCompressors().getCompressors(IVideoCompressors.Type.AVI);
            VideoCompressorPnl pnl = new VideoCompressorPnl(IVideoCompressors.Type.AVI, compressors,
                    () -> SI.KILO(SI.BIT).divide(SI.SECOND));
            JButton saveBtn = new JButton(Intl.intl("Save As"));
            saveBtn.addActionListener(e -> {
                IVideoCompressor c = pnl.save();
                // save can return null; then nothing is printed, but the file chooser still opens.
                if (c != null) {
                    System.out.println(c.get(IVideoCompressor.DESCRIPTION) + ": quality " + get(c, IVideoCompressor.QUALITY)
                            + ", data rate " + get(c, IVideoCompressor.DATARATE)
                            + ", keyframe interval " + get(c, IVideoCompressor.KEYFRAME_INTERVAL));
                }
                File file = new guiJFXFileChooser("movie.avi", System.getProperty("user.home"), Intl.intl("Save As"),
                        true, true, true, FileFilters.EXT_FILTER_AVI, FileFilters.EXT_FILTER_WMV).showSaveDialog();
                System.out.println("Chosen file: " + file);
            });
            JPanel btnPnl = new JPanel();
            btnPnl.add(saveBtn);
            JFrame frame = new JFrame(Intl.intl("Video Compressor"));
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.add(pnl, BorderLayout.CENTER);
            frame.add(btnPnl, BorderLayout.SOUTH);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * Gives a dash for any property the compressor does not support, without calling get for it.
     */
    private static Object get(IVideoCompressor c, IVideoCompressor.Prop<?> prop) {
        return c.isSupported(prop) ? c.get(prop) : "-";
    }
}
