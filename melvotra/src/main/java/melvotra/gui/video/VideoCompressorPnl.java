/*
 * Swing panel for choosing a video compressor and editing its quality, target data rate and
 * keyframe interval. Compressors are listed in order of their description. When the selection
 * changes, the controls are first written back into the previously selected compressor, and then
 * the new compressor's values are loaded into them. An optional setting whose checkbox is off is
 * stored as the negative of its value, so the number survives while unused. The Configure and
 * About buttons open dialogs on the selected compressor.
 */
package melvotra.gui.video;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.InvisibleSplitPane;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSliderVal;
import melvotra.gui.guiUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Global;
import melvotra.util.IntVR;
import melvotra.util.theUtil;
import melvotra.video.IVideoCompressor;
import melvotra.video.IVideoCompressors;

/** Video compressor option panel */
public class VideoCompressorPnl extends guiPanel {
    private static final long serialVersionUID = -5781393488300368134L;
    static {
        //install unit labels: they change shared unit objects for the whole program, once, when
        //this class loads
        SI.GIGA(SI.BIT).label("Gb");
        SI.MEGA(SI.BIT).label("Mb");
        SI.KILO(SI.BIT).label("Kb");
        SI.GIGA(NonSI.BYTE).label("GB");
        SI.MEGA(NonSI.BYTE).label("MB");
        SI.KILO(NonSI.BYTE).label("KB");
    }

    /**
     * The caller's list is copied before sorting, so its order is left unchanged; datarateUnit
     * sets the unit the data rate field works in.
     */
    public VideoCompressorPnl(IVideoCompressors.Type type, List<IVideoCompressor> compressors, IUnitSrc datarateUnit) {
        //sort video compressors into ascending description order
        List<IVideoCompressor> clist = new ArrayList<>(compressors);
        // The comparison ignores case, so "apple" sorts before "Banana".
        clist.sort((c1, c2) -> c1.get(IVideoCompressor.DESCRIPTION).compareToIgnoreCase(c2.get(IVideoCompressor.DESCRIPTION)));

        //construct display
        d_compressorsList = new JList<>(theUtil.toArray(clist, IVideoCompressor.class));
        d_compressorsList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = -7603744802181756378L;
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The superclass call applies the selection and focus styling, and the text is
                // then replaced with the description.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                IVideoCompressor c = (IVideoCompressor)value;
                setText(c.get(IVideoCompressor.DESCRIPTION));
                return this;
            }
        });
        d_compressorsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_compressorsList.addListSelectionListener(e -> {
            // Events fired while the selection is still moving are skipped, so syncSelection runs
            // once the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            syncSelection();
        });
        JScrollPane compressorSP = new JScrollPane(d_compressorsList);
        compressorSP.setPreferredSize(new Dimension(200, 100));

        //the quality slider & it's disabled default value
        d_quality = new guiSliderVal();
        guiLabel defQualityLbl = new guiLabel(Intl.intl("Default Quality:"));
        d_defQualityLbl = new guiLabel("");
        // These controls are registered under the QUALITY key, which syncCompressor later passes
        // to setGroupEnabled so they are enabled or disabled together.
        group(IVideoCompressor.QUALITY, d_quality, defQualityLbl, d_defQualityLbl);

        //datarate checkbox & field
        d_dataRateCB = new guiCheckBox(Intl.intl("Specify target data rate:"));
        // The data rate field is checked against a lower bound of 0 in bits per second, while
        // values are shown and entered in datarateUnit.
        d_dataRateFld = ValueFields.udFld(datarateUnit, UnitDoubleVR.above(0.0, SI.BIT.divide(SI.SECOND), false));
        group(IVideoCompressor.DATARATE, d_dataRateCB, d_dataRateFld);

        //keyframe interval field and it's disabled default value
        d_keyframeCB = new guiCheckBox(Intl.intl("Keyframe interval:"));
        d_keyframeFld = ValueFields.intFld(IntVR.above(1, true));
        guiLabel framesLbl = new guiLabel(Intl.intl("frames"));
        guiLabel defKeyframeLbl = new guiLabel(Intl.intl("Default Keyframe Interval:"));
        d_defKeyframeLbl = new guiLabel("");
        group(IVideoCompressor.KEYFRAME_INTERVAL, d_keyframeCB, d_keyframeFld, framesLbl, defKeyframeLbl, d_defKeyframeLbl);

        //configure & about buttons
        d_configureBtn = new JButton(Intl.intl("Configure..."));
        // The handler reads d_selCompressor when clicked, so it acts on whichever compressor is
        // selected at that moment.
        d_configureBtn.addActionListener(e -> d_selCompressor.showPropsDlg(VideoCompressorPnl.this));
        d_aboutBtn = new JButton(Intl.intl("About..."));
        d_aboutBtn.addActionListener(e -> d_selCompressor.showAboutDlg(VideoCompressorPnl.this));

        //link fields & label with checkboxes
        guiUtil.link(d_dataRateCB, d_dataRateFld);
        guiUtil.link(d_keyframeCB, d_keyframeFld, framesLbl);

        //default sub-pnl
        guiPanel defPnl = new guiPanel();
        defPnl.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(12,12,12,12)
        ));
        GridBagHelper gb = new GridBagHelper(defPnl);
        gb.addRow(defQualityLbl, d_defQualityLbl);
        gb.addRow(defKeyframeLbl, d_defKeyframeLbl);
        gb.finalizeRows();

        //button panel
        guiPanel btnPnl = new guiPanel();
        gb = new GridBagHelper(btnPnl);
        gb.add(d_configureBtn, d_aboutBtn);
        gb.finalizeRows();

        //quality slider panel
        guiPanel qualityRow = new guiPanel();
        gb = new GridBagHelper(qualityRow);
        gb.addRow(Intl.intl("Quality:"), d_quality, 1.0, 0);
        
        //info panel
        guiPanel infoPnl = new guiPanel();
        gb = new GridBagHelper(infoPnl);
        gb.addRow(qualityRow, 1.0, 0);
        gb.addRow(d_dataRateCB, d_dataRateFld, 1.0);
        gb.addRow(d_keyframeCB, d_keyframeFld, 1.0, framesLbl);
        gb.addFilledRow(defPnl);
        gb.addRow(btnPnl, GridBagHelper.Anchor.CENTER, 0.0, 0);
        gb.finalizeRows();
        // Setting the minimum size to the preferred size stops the split pane from shrinking the
        // info panel below its laid-out width.
        infoPnl.setMinimumSize(infoPnl.getPreferredSize());

        //put them all together
        InvisibleSplitPane split = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, compressorSP, infoPnl);
        setLayout(new BorderLayout());
        add(split, BorderLayout.CENTER);

        // Selecting index 0 fires the selection listener, which loads the first compressor into
        // the controls.
        if (!clist.isEmpty()) {
            d_compressorsList.setSelectedIndex(0);
        } else {
            //no compressors to choose from
            setEnabled(false);
        }
    }
    private final JList<IVideoCompressor> d_compressorsList;
    private final guiSliderVal d_quality;
    private final guiLabel d_defQualityLbl;
    private final guiCheckBox d_dataRateCB;
    private final ValueField<UnitDouble> d_dataRateFld;
    private final guiCheckBox d_keyframeCB;
    private final ValueField<Integer> d_keyframeFld;
    private final guiLabel d_defKeyframeLbl;
    private final JButton d_configureBtn, d_aboutBtn;
    /**
     * The compressor whose settings the controls currently show; it stays null until something is
     * first selected.
     */
    private IVideoCompressor d_selCompressor;
    /**
     * A cleared selection, or reselecting the same compressor, changes nothing, so d_selCompressor
     * and the controls keep their last values.
     */
    private void syncSelection() {
        IVideoCompressor compressor = d_compressorsList.getSelectedValue();
        if (compressor != null && compressor != d_selCompressor) {
            if (d_selCompressor != null) {
                // Edits are saved into the old compressor before the switch, because the controls
                // are about to be overwritten.
                save(d_selCompressor);
            }
            d_selCompressor = compressor;
            syncCompressor(compressor);
        }
    }
    private void syncCompressor(IVideoCompressor compressor) {
        syncButtons(compressor);
        //sync individual panels
        boolean hasQuality = compressor.isSupported(IVideoCompressor.QUALITY);
        setGroupEnabled(IVideoCompressor.QUALITY, hasQuality);
        if (hasQuality) {
            // Quality is read as a dimensionless fraction, for example 0.75 puts the slider at
            // 0.75; the default is shown as a percent, so 0.5 appears as 50%.
            d_quality.setValue((float)compressor.get(IVideoCompressor.QUALITY).abs().get(Unit.ONE));
            d_defQualityLbl.setText(Global.format(compressor.getDefault(IVideoCompressor.QUALITY).abs().convert(NonSI.PERCENT)));
        } else {
            // For an unsupported quality setting the slider is reset to 1.0 and the default label
            // is blanked.
            d_quality.setValue(1.0f);
            d_defQualityLbl.setText("");
        }
        boolean hasKeyframe = compressor.isSupported(IVideoCompressor.KEYFRAME_INTERVAL);
        setGroupEnabled(IVideoCompressor.KEYFRAME_INTERVAL, hasKeyframe);
        if (hasKeyframe) {
            int kf = compressor.get(IVideoCompressor.KEYFRAME_INTERVAL); 
            // A stored value of -30 leaves the checkbox off with 30 in the field; 0 counts as on.
            d_keyframeCB.setSelected(kf >= 0);
            d_keyframeFld.setValue(Math.abs(kf));
            d_defKeyframeLbl.setText(Integer.toString(Math.abs(compressor.getDefault(IVideoCompressor.KEYFRAME_INTERVAL))));
        } else {
            d_keyframeCB.setSelected(false);
            d_keyframeFld.setValue(null);
            d_defKeyframeLbl.setText("");
        }
        boolean hasDatarate = compressor.isSupported(IVideoCompressor.DATARATE);
        setGroupEnabled(IVideoCompressor.DATARATE, hasDatarate);
        if (hasDatarate) {
            UnitDouble dr = compressor.get(IVideoCompressor.DATARATE);
            // A negative data rate means the checkbox is off, and the field shows its magnitude.
            d_dataRateCB.setSelected(dr.getValueNoUnit() >= 0.0);
            d_dataRateFld.setValue(dr.abs());
        } else {
            d_dataRateCB.setSelected(false);
            d_dataRateFld.setValue(null);
        }
    }
    @Override
    public void addNotify() {
        // syncButtons does nothing until the panel is displayable, so a compressor selected during
        // construction gets its buttons updated here.
        super.addNotify();
        //buttons are only synced while displayable, so sync them now that we're attached
        if (d_selCompressor != null) {
            syncButtons(d_selCompressor);
        }
    }
    private void syncButtons(IVideoCompressor compressor) {
        if (isDisplayable()) {
            // Each button is enabled only if the compressor reports that it has that dialog for
            // this panel.
            d_aboutBtn.setEnabled(compressor.hasAboutDlg(this));
            d_configureBtn.setEnabled(compressor.hasPropsDlg(this));
        }
    }
    //
    // Public API
    //
    public void load(IVideoCompressor compressor) {
        // Selecting null clears the list, which syncSelection ignores, so the previous compressor
        // and its controls remain.
        if (compressor == null) {
            d_compressorsList.setSelectedIndex(-1);
        } else {
            // Matching uses equals. A compressor not in the list clears the selection, and a match
            // first saves the current edits into the old compressor through the listener.
            d_compressorsList.setSelectedValue(compressor, true);
        }
    }
    /**
     * Writes the controls into the selected compressor and returns that same object, or returns
     * null if nothing has been selected yet.
     */
    public IVideoCompressor save() {
        IVideoCompressor result = d_selCompressor;
        if (result == null) {
            return null;
        }
        save(result);
        return result;
    }
    /**
     * Only settings the compressor supports are written. An unchecked optional field is stored
     * negated, so 30 frames with the checkbox off becomes -30, which syncCompressor turns back
     * into an unchecked 30.
     */
    private void save(IVideoCompressor result) {
        //copy over UI data
        if (result.isSupported(IVideoCompressor.DATARATE)) {
            UnitDouble value = d_dataRateFld.getValue();
            if (!d_dataRateCB.isSelected()) {
                value = value.negate();
            }
            result.set(IVideoCompressor.DATARATE, value);
        }
        if (result.isSupported(IVideoCompressor.KEYFRAME_INTERVAL)) {
            int kf = d_keyframeFld.getValue();
            if (!d_keyframeCB.isSelected()) {
                kf = -kf;
            }
            result.set(IVideoCompressor.KEYFRAME_INTERVAL, kf);
        }
        // The slider's float is stored as a dimensionless quality, so 0.8 becomes 80%.
        if (result.isSupported(IVideoCompressor.QUALITY)) {
            //ONE = 100.0%
            result.set(IVideoCompressor.QUALITY, new UnitDouble(d_quality.getValue(), Unit.ONE));
        }
    }
}
