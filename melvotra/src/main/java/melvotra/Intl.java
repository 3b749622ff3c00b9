package melvotra;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Translated UI text */
public class Intl {
    /**
     * The text in the default locale's language, from the eltabex.EltaBexIntl catalog. The text
     * itself is the key, and it is also the answer where there is no catalog or no entry for it.
     */
    public static String intl(String text) {
        try {
            return ResourceBundle.getBundle("eltabex.EltaBexIntl").getString(text);
        } catch (MissingResourceException e) {
            return text;
        }
    }
}
