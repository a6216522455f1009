package ru.zentevex.anybalanceproviderupdater;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** Loading the catalogue from the stand-in site, marking favourites. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    @Test
    public void loadingTheCatalogueSavesTheProvidersOfTheCheckedCategoriesAndTheirIcons() throws Exception {
        MainActivity activity = withFavourites();
        assertEquals("4", db("SELECT count(*) FROM providers"));
        assertEquals("5", db("SELECT version FROM providers WHERE name = 'НетЛайн' AND category = 'internet'"));
        assertEquals("http://anybalance.ru/providers/netline/", db("SELECT url FROM providers WHERE name = 'НетЛайн'"));
        show(activity, 3);
        assertEquals("ВебСеть", rowText(activity, "ВебСеть", R.id.textProvName));
        runIconServices();
        File icon = new File(app().getFilesDir(), db("SELECT icon FROM providers WHERE name = 'НетЛайн'"));
        waitFor(icon::exists);
        assertEquals("netline.png", icon.getName());
    }
}
