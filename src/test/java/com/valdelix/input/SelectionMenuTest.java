/*
 * Checks the text-selection action menu that UniTextSelectionUI.showMenu opens: how JSON entries
 * become menu items, and what picking or hiding reports to Unity. Also covers the dark toolbar
 * style in night mode, no menu below API 23, and refusal of malformed payloads.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectionMenuTest {

    /**
     * Builds one menu entry as JSON; the title is not escaped, so the titles here hold no quotes.
     */
    private static String entry(int standard, boolean own, boolean keep, String title) {
        return "{\"Standard\":" + standard + ",\"Own\":" + own + ",\"Keep\":" + keep + ",\"Title\":\"" + title + "\"}";
    }

    @Test
    public void pickedEntryReportsActionThenDismissal() {
        final UnityHost host = UnityHost.start();
        UniTextSelectionUI.showMenu(7, 10, 20, 100, 30,
                "{\"Entries\":[" + entry(1, false, false, "Copy") + "," + entry(-1, true, false, "Define") + "]}");
        // "Define" is entry 1, so its item id is Menu.FIRST + 1.
        host.actionMode.getMenu().performIdentifierAction(Menu.FIRST + 1, 0);

        // Unity hears the action with the entry index and then the dismissal, and the host's
        // action mode is gone.
        assertEquals(Arrays.asList("_UniTextSelectionUI OnMenuAction 7|1", "_UniTextSelectionUI OnMenuDismissed 7"),
                UnityHost.messages);
        assertNull(host.actionMode);
    }

    @Test
    public void standardEntriesTakeFrameworkIdsAndTitlesUnlessOwn() {
        final UnityHost host = UnityHost.start();
        // Standard values 0 to 5 map to cut, copy, paste, select all, paste as plain text and
        // share, with framework titles unless the entry is Own; 9 has no mapping, so it gets
        // Menu.FIRST + 6 and its own title.
        UniTextSelectionUI.showMenu(1, 0, 0, 50, 20, "{\"Entries\":[" + entry(0, false, false, "x") + ","
                + entry(1, true, false, "Copy it") + "," + entry(2, false, false, "x") + ","
                + entry(3, false, false, "x") + "," + entry(4, false, false, "x") + ","
                + entry(5, false, false, "Share") + "," + entry(9, false, false, "Define") + "]}");

        final Menu menu = host.actionMode.getMenu();
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            items.add(item.getItemId() + " " + item.getTitle());
        }
        assertEquals(Arrays.asList(android.R.id.cut + " Cut", android.R.id.copy + " Copy it",
                android.R.id.paste + " Paste", android.R.id.selectAll + " Select all",
                android.R.id.pasteAsPlainText + " Paste as plain text", android.R.id.shareText + " Share",
                (Menu.FIRST + 6) + " Define"), items);
    }

    @Test
    public void keptEntryLeavesMenuOpenAndOnlyItsOwnTokenHidesIt() {
        final UnityHost host = UnityHost.start();
        UniTextSelectionUI.showMenu(3, 0, 0, 50, 20, "{\"Entries\":[" + entry(3, false, true, "x") + "]}");
        // The kept entry reports OnMenuAction 3|0 but leaves the menu open.
        host.actionMode.getMenu().performIdentifierAction(android.R.id.selectAll, 0);
        // A hideMenu with token 2 leaves menu 3 alone.
        UniTextSelectionUI.hideMenu(2);
        assertNotNull(host.actionMode);

        UniTextSelectionUI.hideMenu(3);
        assertNull(host.actionMode);
        // Closing through hideMenu sends no dismissal message.
        assertEquals(Arrays.asList("_UniTextSelectionUI OnMenuAction 3|0"), UnityHost.messages);
    }

    @Test
    @Config(qualifiers = "night")
    public void menuInNightModeOverALightThemeTakesTheDarkToolbarStyle() {
        final UnityHost host = UnityHost.start();
        host.getTheme().applyStyle(android.R.style.Theme_DeviceDefault_Light, true);
        final TypedValue isLight = new TypedValue();
        UniTextSelectionUI.showMenu(5, 0, 0, 50, 20, "{\"Entries\":[" + entry(1, false, false, "x") + "]}");
        host.getTheme().resolveAttribute(android.R.attr.isLightTheme, isLight, true);
        // isLightTheme resolving to 0 shows that showMenu put a dark style on the activity's
        // theme, despite the light one applied first.
        assertEquals(0, isLight.data);
    }

    @Test
    public void menuStaysOffBelowApi23() {
        final UnityHost host = UnityHost.start();
        final int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 22 and restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            UniTextSelectionUI.showMenu(6, 0, 0, 50, 20, "{\"Entries\":[" + entry(1, false, false, "x") + "]}");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(host.actionMode);
    }

    @Test
    public void malformedMenuPayloadIsRefused() {
        UnityHost.start();
        // An entry with only Standard, lacking Own, Keep and Title, is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> UniTextSelectionUI.showMenu(4, 0, 0, 50, 20, "{\"Entries\":[{\"Standard\":1}]}"));
    }
}
