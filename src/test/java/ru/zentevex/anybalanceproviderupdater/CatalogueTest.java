/*
 * Drives the app through AppHost the way a user does to load the provider catalogue for the
 * checked categories and to mark favourites, then reads the providers table directly to see what
 * was stored. Icon downloads are only queued while the catalogue loads, so a test that needs the
 * icon file has to call runIconServices first. The last test skips the screens and calls
 * DbFunctions directly to check how an archive name is taken from a provider URL.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** Loading the catalogue from the stand-in site, marking favourites. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    @Test
    public void loadingTheCatalogueSavesTheProvidersOfTheCheckedCategoriesAndTheirIcons() throws Exception {
        MainActivity activity = withFavourites();
        assertEquals("4", db("SELECT count(*) FROM providers"));
        // The internet row of НетЛайн keeps version 5 from the catalogue; the version tests later
        // expect a newer post with 6.
        assertEquals("5", db("SELECT version FROM providers WHERE name = 'НетЛайн' AND category = 'internet'"));
        assertEquals("http://anybalance.ru/providers/netline/", db("SELECT url FROM providers WHERE name = 'НетЛайн'"));
        show(activity, 3);
        assertEquals("ВебСеть", rowText(activity, "ВебСеть", R.id.textProvName));
        // Without running the queued service starts here the icon file never appears, and waitFor
        // fails after its 30 seconds.
        runIconServices();
        File icon = new File(app().getFilesDir(), db("SELECT icon FROM providers WHERE name = 'НетЛайн'"));
        waitFor(icon::exists);
        assertEquals("netline.png", icon.getName());
    }

    @Test
    public void loadingOneCategoryTakesOnlyThatTabsProviders() throws Exception {
        MainActivity activity = launch();
        tap(activity, "Сотовая связь");
        tap(activity, "Интернет");
        show(activity, 2);
        // On category page 2 this item loads only that tab's category, so the internet category
        // checked above gets no rows, as the next two counts show.
        menu(activity, R.id.update_providers_list);
        answer(Dialog.BUTTON_POSITIVE);
        waitFor(() -> app().getString(R.string.toast_wait_downloads_icons).equals(toast()));
        assertEquals("2", db("SELECT count(*) FROM providers WHERE category = 'cell'"));
        assertEquals("0", db("SELECT count(*) FROM providers WHERE category <> 'cell'"));
        assertEquals("ТелеВолна", rowText(activity, "ТелеВолна", R.id.textProvName));
    }

    @Test
    public void aTappedProviderBecomesAFavourite() throws Exception {
        MainActivity activity = withFavourites("ВебСеть");
        assertEquals("1", db("SELECT checked FROM providers WHERE name = 'ВебСеть'"));
        assertEquals("0", db("SELECT checked FROM providers WHERE name = 'НетЛайн'"));
        assertEquals(1, list(activity).getCount());
        assertEquals("v.2", rowText(activity, "ВебСеть", R.id.textProvCurrentVer));
        assertFalse(visible(list(activity).getChildAt(0).findViewById(R.id.checkBox1)));
    }

    @Test
    public void theArchiveNameComesFromTheProvidersUrl() {
        DbFunctions db = new DbFunctions(app()).open();
        // Each row ends with the icon file, the provider URL and the category.
        db.saveProviders(new String[][]{
                {"A", "1", "0", "a.png", "http://anybalance.ru/download?id=alpha&key=k1", "cell"},
                {"B", "1", "0", "b.png", "http://anybalance.ru/providers/beta/", "cell"},
                {"C", "1", "0", "c.png", "http://anybalance.ru/providers/gamma", "cell"}});
        // The three URLs cover the rule: an id query parameter gives its value, a providers path
        // ending in a slash gives its last segment, and the same path without the slash gives an
        // empty string.
        assertEquals("alpha", db.getProviderUrl("A"));
        assertEquals("beta", db.getProviderUrl("B"));
        assertEquals("", db.getProviderUrl("C"));
        db.close();
    }
}
