/*
 * Checks main-screen behaviour that needs no network: the tab strip, category checkboxes stored in
 * the categoryes table, the toolbar items of each page, back navigation and the stored theme. The
 * helpers tabs and visibleItems turn the screen into one string each, so a single assertEquals
 * compares the whole state. Tests that set MainActivity's static flags rely on AppHost.launch
 * clearing them at the next launch.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** Jobs of the main screen that need no network: start, categories, favourites, back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static String tabs(MainActivity activity) {
        idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.append(i == 0 ? "" : ",").append(tabs.getTabAt(i).getText());
        return titles.toString();
    }

    @Test
    public void firstStartShowsTheTwoTabsAndAsksForCategories() {
        MainActivity activity = launch();
        assertEquals("Категории,Избранное", tabs(activity));
        // Page 0 is the categories page and page 1 favourites; a checked category adds its page
        // after them, which is why other tests show page 2.
        assertEquals(0, MainActivity.pager.getCurrentItem());
        assertEquals(app().getString(R.string.toast_choose_category), toast());
    }

    @Test
    public void checkingACategoryAddsItsTabAndUncheckingRemovesIt() {
        MainActivity activity = launch();
        tap(activity, "Интернет");
        assertEquals("1", db("SELECT checked FROM categoryes WHERE category = 'internet'"));
        assertEquals("Категории,Избранное,Интернет", tabs(activity));
        tap(activity, "Интернет");
        assertEquals("0", db("SELECT checked FROM categoryes WHERE category = 'internet'"));
        assertEquals("Категории,Избранное", tabs(activity));
    }

    static String visibleItems(MainActivity activity) {
        // The menu is rebuilt first so that visibility reflects the current page and any static
        // flag set just before the call.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Resource entry names are used so the expected string lists ids such as category_load
            // instead of titles; the order is the menu's own.
            if (menu.getItem(i).isVisible()) items.append(activity.getResources().getResourceEntryName(menu.getItem(i).getItemId())).append(' ');
        }
        return items.toString().trim();
    }

    @Test
    public void eachTabShowsItsOwnMenuItems() {
        MainActivity activity = launch();
        tap(activity, "Интернет");
        assertEquals("category_load settings", visibleItems(activity));
        show(activity, 1);
        assertEquals("update_my_providers load_files_providers_new load_files_providers_all settings", visibleItems(activity));
        show(activity, 2);
        assertEquals("update_providers_list settings", visibleItems(activity));
        // Setting the flags without a relaunch still changes the result, because visibleItems
        // invalidates the menu; the theme items and change_provider_version then appear as well.
        MainActivity.skipConnectionCheck = true;
        MainActivity.TEST_MODE = true;
        assertEquals("update_providers_list settings theme_light theme_dark change_provider_version", visibleItems(activity));
    }

    @Test
    public void loadingTheCatalogueWithNoCategoryCheckedOnlyAsksForOne() {
        MainActivity activity = launch();
        // Cleared so that the toast read below can only come from this menu action, not from the
        // one launch already showed.
        ShadowToast.reset();
        menu(activity, R.id.category_load);
        assertEquals(app().getString(R.string.toast_choose_category), toast());
        // No dialog at all shows the load stopped before asking for confirmation.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backFromACategoryTabReturnsToFavouritesThenLeaves() {
        MainActivity activity = launch();
        tap(activity, "Интернет");
        show(activity, 2);
        // The first back press moves from the category page to favourites; only the second one
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, MainActivity.pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theDarkThemeIsStoredAndAppliedToBothScreens() {
        MainActivity activity = launch();
        // With skipConnectionCheck set, theme_dark is expected to be visible; menu reports the
        // visibility it had before the tap.
        MainActivity.skipConnectionCheck = true;
        assertTrue(menu(activity, R.id.theme_dark));
        assertEquals("Тёмная", PreferenceManager.getDefaultSharedPreferences(app()).getString("theme", null));
        // The second launch reads the stored theme; both it and the settings screen opened from it
        // must use the dark styles.
        MainActivity dark = launch();
        assertEquals(R.style.Theme_New_Dark, dark.getThemeResId());
        assertEquals(R.style.ThemeSettingsDark, SettingsTest.openSettings(dark).getActivity().getThemeResId());
    }

    @Test
    public void testModeWritesDummyVersionsToFavourites() throws Exception {
        MainActivity activity = withFavourites("Связь Мобайл", "НетЛайн");
        // TEST_MODE is set only after withFavourites, so the catalogue load ran in the normal
        // mode; the menu item then changes Связь Мобайл's version while НетЛайн keeps 5.
        MainActivity.TEST_MODE = true;
        assertTrue(menu(activity, R.id.change_provider_version));
        assertEquals("0.11", db("SELECT version FROM providers WHERE name = 'Связь Мобайл'"));
        assertEquals("5", db("SELECT version FROM providers WHERE name = 'НетЛайн'"));
    }
}
