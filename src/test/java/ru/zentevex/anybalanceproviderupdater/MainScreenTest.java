package ru.zentevex.anybalanceproviderupdater;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
}
