package eltabex.domain;

import java.awt.Color;
import java.io.Serializable;

/** How a face looks: a named colour, whose alpha is its opacity */
public class Surface implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String d_name;
    private final Color d_color;

    public Surface(String name, Color color) {
        d_name = name;
        d_color = color;
    }

    public String getName() {
        return d_name;
    }

    public Color getColor() {
        return d_color;
    }
}
