package melvotra.gui;

import java.awt.BorderLayout;

import javax.swing.JSlider;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** A slider of a value from 0 to 1 that shows the value, in percent, beside it */
public class guiSliderVal extends guiPanel {
    private static final long serialVersionUID = 1L;
    private final JSlider d_slider = new JSlider(0, 100);
    private final guiLabel d_valueLbl = new guiLabel("");
    private float d_value;

    public guiSliderVal() {
        setLayout(new BorderLayout(6, 0));
        add(d_slider, BorderLayout.CENTER);
        add(d_valueLbl, BorderLayout.EAST);
        d_slider.addChangeListener(e -> {
            //the value keeps its precision until the user moves the slider
            if (d_slider.getValue() != Math.round(d_value * 100)) {
                d_value = d_slider.getValue() / 100f;
            }
            showValue();
        });
        setValue(0f);
    }

    public float getValue() {
        return d_value;
    }

    public void setValue(float value) {
        d_value = value;
        d_slider.setValue(Math.round(value * 100));
        showValue();
    }

    private void showValue() {
        d_valueLbl.setText(Global.format(new UnitDouble(d_value, Unit.ONE).convert(NonSI.PERCENT)));
    }
}
