package melvotra.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JTextField;

/**
 * A text field holding a value. Typed text is taken on Enter, on leaving the field and when the
 * value is read; text that does not parse or falls outside the valid range is refused, and the
 * field shows the last good value again.
 */
public class ValueField<T> extends JTextField {
    private static final long serialVersionUID = 1L;
    private final Function<String, T> d_parse;
    private final Function<T, String> d_format;
    private final Predicate<T> d_valid;
    private T d_value;

    public ValueField(Function<String, T> parse, Function<T, String> format, Predicate<T> valid) {
        super(8);
        d_parse = parse;
        d_format = format;
        d_valid = valid;
        addActionListener(e -> commit());
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commit();
            }
        });
    }

    public T getValue() {
        commit();
        return d_value;
    }

    public void setValue(T value) {
        d_value = value;
        setText(value == null ? "" : d_format.apply(value));
    }

    private void commit() {
        T value = null;
        try {
            value = d_parse.apply(getText().trim());
        } catch (RuntimeException e) {
            //not a value: refused below
        }
        setValue(value != null && d_valid.test(value) ? value : d_value);
    }
}
