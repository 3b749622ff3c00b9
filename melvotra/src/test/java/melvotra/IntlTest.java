/*
 * Checks Intl.intl under a chosen default locale. Simplified Chinese uses the catalog and falls
 * back to the English text, while Germany gets the text unchanged. Every catalog key's translation
 * must keep the key's <%N> markers and format arguments, and the default locale is put back after
 * each test.
 */
package melvotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IntlTest {
    /**
     * Read when the test instance is made, before any test changes the default.
     */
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

    @Test
    void translationsSayWhatTheirKeysSay() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        assertEquals("%s 不是一个有效的FDS色彩名称", Intl.intl("%s is not a valid FDS color name."));
        assertEquals("存储在压缩的 ZIP中", Intl.intl("Store in compressed ZIP"));
        assertEquals("文件已存在。是否覆盖？", Intl.intl("File already exists. Overwrite?"));
        assertEquals("冻结<%1> 当 <%至少> <%4> 的<%6> <%8停用>的时候.", Intl.intl("Freeze <%1> when <%at least> <%4> of <%6> <%8deactivate>."));
        assertEquals("冻结<%1> 当 <%3至少> <%4> 的<%6> <%8激活的时候>。", Intl.intl("Freeze <%1> when <%3at least> <%4> of <%6> <%8activate>."));
        assertEquals("<%3>为真时存在。", Intl.intl("Exist when <%3> is true."));
        assertEquals("解冻， 当<%3任何一个 > <%4> <%6关闭>的时候。", Intl.intl("Unfreeze when <%3any of> <%4> <%6deactivates>."));
    }

    /** The slot numbers of a text's <%N...> markers, sorted, each marked where it is left open */
    private static List<String> markers(String text) {
        List<String> found = new ArrayList<>();
        // Captures the digits after <% and whether a > closes the marker before another < or the
        // end of the text; <%at least> has no digits and is not counted, and <%6 foo <%7> gives 6
        // left open and 7.
        Matcher m = Pattern.compile("<%(\\d+)[^<>]*(>?)").matcher(text);
        while (m.find()) {
            found.add(m.group(1) + (m.group(2).isEmpty() ? " left open" : ""));
        }
        // Sorted as strings on both sides alike, so only the set of markers must match, not their
        // order.
        Collections.sort(found);
        return found;
    }

    @Test
    void translationsKeepTheMarkersAndArgumentsOfTheirKeys() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        // A Formatter specifier: an optional n$ index in group 1, then flags, width, precision and
        // conversion in group 2.
        Pattern spec = Pattern.compile("%(\\d+\\$)?([-#+ 0,(]*\\d*(?:\\.\\d+)?[a-zA-Z%])");
        for (String key : Collections.list(ResourceBundle.getBundle("eltabex.EltaBexIntl").getKeys())) {
            String text = Intl.intl(key);
            assertEquals(markers(key), markers(text), key);
            // Markers such as <%8deactivate> would read as a %8d specifier, so keys with markers
            // skip the argument check.
            if (key.contains("<%")) {
                continue;
            }
            // a value for each of the key's arguments, and each as the key shows it
            List<Object> args = new ArrayList<>();
            List<String> shown = new ArrayList<>();
            Matcher m = spec.matcher(key);
            for (int next = 0; m.find(); ) {
                char conversion = m.group(2).charAt(m.group(2).length() - 1);
                // %% and %n take no argument and do not advance next.
                if (conversion == '%' || conversion == 'n') {
                    continue;
                }
                // Zero-based: %2$s names argument 1, while plain specifiers take 0, 1, 2 in turn.
                int index = m.group(1) == null ? next++ : Integer.parseInt(m.group(1).replace("$", "")) - 1;
                // Floating conversions get 1234.5 plus the index, d, x and o get 7000 plus the
                // index, and the rest get a string; for %s of %d the values are «0» and 7001.
                Object arg = "fgeE".indexOf(conversion) >= 0 ? 1234.5 + index : "dxo".indexOf(conversion) >= 0 ? 7000 + index : "«" + index + "»";
                while (args.size() <= index) {
                    args.add(null);
                }
                args.set(index, arg);
                try {
                    shown.add(String.format(Locale.ROOT, "%" + m.group(2), arg));
                } catch (RuntimeException notAFormat) {
                    // A specifier the test can't fill, such as %X given a string, drops the whole
                    // key from the check.
                    shown = null;
                    break;
                }
            }
            if (shown == null || shown.isEmpty()) {
                continue;
            }
            // A translation that drops an argument's specifier leaves that text out, and one that
            // asks for a different type throws.
            String translated = String.format(Locale.ROOT, text, args.toArray());
            for (String arg : shown) {
                assertTrue(translated.contains(arg), key + " -> " + translated);
            }
        }
    }
}
