package melvotra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntlTest {
    private final Locale d_locale = Locale.getDefault();

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(d_locale);
    }

    @Test
    void translatesFromTheCatalogUnderZhCN() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("另存为", Intl.intl("Save As"));
        // the English text where the catalog has no entry
        assertEquals("Specify target data rate:", Intl.intl("Specify target data rate:"));
    }

    @Test
    void givesTheTextItselfElsewhere() {
        Locale.setDefault(Locale.GERMANY);
        assertEquals("Save As", Intl.intl("Save As"));
    }
}
