/*
 * Shows provider categories as swipeable pages and starts the network tasks that fetch the
 * catalog, check versions and download provider files. onCreate applies the stored theme before
 * inflating the layout, opens the database, adds missing categories and reads the checked ones
 * into static fields that the pager adapter uses. The database is closed in onPause and reopened
 * in onResume. Handlers that start network tasks test the network first, and the version check and
 * download also need the storage permission. The static theme and flags are also read by
 * ThemedPreferenceActivity and ActivitySettings.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import ru.zentevex.internet.ProvidersCatalogTask;
import ru.zentevex.internet.ProvidersDownloadTask;
import ru.zentevex.internet.VersionCheckTask;

/**
 * Main screen with one tab per row of providerCategories. Row i is page i: column 1 is its title
 * and column 0 is passed to getProvidersPage.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity {
    /**
     * When true, updateProviders and load_files_providers_new_click skip the NetworkChecker test;
     * showUpdateDialog always tests.
     */
    public static boolean skipConnectionCheck = false;
    public static int COL_VERSION = 1;
    public static int COL_DATE = 2;
    public static int COL_LINK = 3;
    public static int COL_COUNT = 4;
    public static int COL_NAME = 0;

    /**
     * Текущая тема приложения
     */
    static String currentTheme;

    /**
     * Включает в~работу всякие логи
     */
    public static boolean DEBUG;

    /**
     * Включает отладочные привилегии
     */
    public static boolean TEST_MODE;

    /**
     * Массив категорий полученный из~БД
     */
    public static String[][] providerCategories;
    static ViewPager pager;

    /**
     * Адаптер для страниц с провайдерами
     */
    public static PagerAdapter categories;

    /**
     * Количество категорий полученных из БД
     */
    public static int categoryCount;

    /**
     * Плашка с закладках
     */
    public static TabLayout tabLayout;
    SharedPreferences preferences;
    /**
     * Opened in onCreate and onResume, and closed in onPause.
     */
    DbFunctions providerDatabase;

    /**
     * Below Android M, permissions are granted at install and this returns true. From M on, a
     * missing permission is requested with requestCode and false is returned, so the caller skips
     * its work on this call; the user's answer arrives later.
     */
    private boolean requestPermissionIfNeeded(int requestCode, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * Any duration other than LENGTH_SHORT is shown as LENGTH_LONG; message is a string resource
     * id.
     */
    void showToast(int duration, int message) {
        String description = getString(message);
        Toast.makeText(getApplicationContext(), description, duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    void logAction(String message) {
        if (DEBUG) {
            Log.d(MainActivity.class.getSimpleName(), message);
        }
    }

    /**
     * showProgress goes both to getMyProviders and to VersionCheckTask. The check starts only when
     * at least one provider is returned and the storage permission is already granted. Request
     * code 200 is shared with load_files_providers_new_click.
     */
    public void updateProviders(boolean showProgress) {
        if (!skipConnectionCheck) {
            if (!new NetworkChecker().isOnline(this)) return;
        }
        String[][] providers = providerDatabase.getMyProviders(showProgress);
        if (providers.length == 0) {
            showToast(Toast.LENGTH_SHORT, R.string.toast_not_providers_to_update);
        } else {
            if (requestPermissionIfNeeded(200, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new VersionCheckTask(MainActivity.this, showProgress).execute(providers);
            }
        }
    }

    /**
     * Page 0 loads the catalog with the filter "all". Any other page passes its tab title; for
     * example, page 2 passes providerCategories[2][1].
     */
    public void loadCategory(int item) {
        if (item == 0) {
            new ProvidersCatalogTask(MainActivity.this, "all").execute();
        } else {
            new ProvidersCatalogTask(MainActivity.this, categories.getPageTitle(item)).execute();
        }
    }

    /**
     * Offers the load dialog only when getCategoriesFiltered("all") returns at least one row;
     * otherwise it asks the user to choose a category.
     */
    public void category_load_click(MenuItem menuItem) {
        String[][] data = providerDatabase.getCategoriesFiltered("all");
        if (data.length == 0) {
            Toast.makeText(MainActivity.this, R.string.toast_choose_category, Toast.LENGTH_SHORT).show();
        } else showUpdateDialog();
    }

    /**
     * notifyDataSetChanged rebuilds every page because getItemPosition returns POSITION_NONE, so
     * the new versions show at once.
     */
    public void change_provider_version(MenuItem menuItem) {
        logAction("change_provider_version");
        providerDatabase.setDummyVersions();
        categories.notifyDataSetChanged();
    }

    /**
     * Page 0 always gets the generic load message. For other pages, that page's provider count
     * chooses between the update and the load wording. The page is read when the dialog opens, and
     * loadCategory uses that value even if the user swipes before confirming.
     */
    void showUpdateDialog() {
        if (!new NetworkChecker().isOnline(this)) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        int currentPage = pager.getCurrentItem();
        int description = R.string.alert_load_list_providers_changed_category;
        if (currentPage != 0) {
            Cursor cursor = providerDatabase.getProvidersPage(currentPage, providerCategories[currentPage][0]);
            description = cursor.getCount() > 0 ?
                    R.string.alert_update_list_providers_this_category : R.string.alert_load_list_providers_this_category;
            cursor.close();
        }
        builder.setMessage(description);
        builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadCategory(currentPage);
            }
        });
        builder.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }


    public void load_files_providers_all_click(MenuItem menuItem) {
        updateProviders(true);
    }

    /**
     * Here the permission is checked before the network, the reverse of updateProviders. A null or
     * empty list of providers with newer versions only shows a toast.
     */
    public void load_files_providers_new_click(MenuItem menuItem) {
        if (requestPermissionIfNeeded(200, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (!skipConnectionCheck) {
                if (!new NetworkChecker().isOnline(this)) return;
            }
            String[][] providers = providerDatabase.getProvidersWithNewVersion();
            if (providers == null || providers.length <= 0) {
                Toast.makeText(getApplicationContext(), R.string.toast_not_new_version_to_download,
                        Toast.LENGTH_SHORT).show();
            } else new ProvidersDownloadTask(MainActivity.this, false).execute(providers);
        }
    }

    /**
     * Изменяет тему приложения и закрашивает строку статуса
     */
    void applyTheme() {
        // Must run before setContentView so the theme applies to the inflated views. Themes are
        // matched with contains, so a stored name holding neither word keeps the activity's
        // default theme and the indigo status colour.
        currentTheme = preferences.getString("theme", getString(R.string.light));
        if(currentTheme.contains(getString(R.string.light))) setTheme(R.style.Theme_New_light);
        int statusColor = R.color.md_indigo_700;
        if(currentTheme.contains(getString(R.string.dark))) {
            setTheme(R.style.Theme_New_Dark);
            statusColor = R.color.md_grey_700;
        }
        // переопределим  внешний вид строки состояния при Lollipop и выше
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(statusColor));
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any page after the second returns to page 1; on page 0 or 1 the activity
        // handles back normally.
        if(pager.getCurrentItem() > 1) {
            pager.setCurrentItem(1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        applyTheme();
        setContentView(R.layout.activity_main_pager_a);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(101);
        notificationManager.cancel(ProvidersDownloadTask.notificationId);
        providerDatabase = new DbFunctions(this);
        providerDatabase.open();
        // Missing categories are added before the checked ones are read, so getCheckedCategories
        // sees the full set.
        providerDatabase.addMissingCategories();
        providerCategories = providerDatabase.getCheckedCategories();
        categoryCount = providerCategories.length;
        categories = new ProviderPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(categories);
        // Posted so setupWithViewPager runs after the tab layout has been attached and laid out.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(pager);
            }
        });
        setSupportActionBar(toolbar);
        int toastId = R.string.toast_choose_category;
        // With categories present, the pager opens on page 1 and that page's providers decide the
        // outcome. A non-empty page returns with no toast, calling updateProviders(false) only
        // when update_from_start is set and the service extra is not true. An empty page shows the
        // favourites hint, and no categories at all leaves page 0 with the choose-category hint.
        if(providerDatabase.getCategoriesFiltered("all").length != 0 ) {
            pager.setCurrentItem(1);
            toastId = R.string.toast_change_providers_to_favorite;
            Cursor favourites = providerDatabase.getProvidersPage(1, "");
            int favouriteCount = favourites.getCount();
            favourites.close();
            if(favouriteCount != 0) {
                if (getIntent().getBooleanExtra("service", false)) return;
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                if( preferences.getBoolean("update_from_start", false)) {
                    updateProviders(false);
                }
                return;
            }
        }
        showToast(Toast.LENGTH_LONG, toastId);
    }

    @Override
    protected void onPause() {
        providerDatabase.close();
        super.onPause();
    }

    @Override
    public void onResume() {
        providerDatabase.open();
        super.onResume();
        // A theme changed on another screen takes effect only after a reload. The user is told
        // once, and currentTheme is updated so the hint does not repeat.
        String nTheme = preferences.getString("theme", getString(R.string.light));
        if(!currentTheme.equals(nTheme)) {
            currentTheme = nTheme;
            showToast(Toast.LENGTH_LONG, R.string.toast_reload_to_change);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void settings_click(MenuItem i) {
        Intent settings = new Intent(MainActivity.this, ActivitySettings.class);
        startActivity(settings);
    }

    public void theme_dark(MenuItem menuItem) {
        // commit writes synchronously, so the recreated activity reads the new theme in
        // applyTheme.
        preferences.edit().putString("theme", getString(R.string.dark)).commit();
        logAction("theme_dark");
        recreate();
    }

    public void theme_light(MenuItem menuItem) {
        preferences.edit().putString("theme", getString(R.string.light)).commit();
        logAction("theme_light");
        recreate();
    }

    public void update_my_providers_click(MenuItem menuItem) {
        updateProviders(false);
    }

    public void update_providers_list_click(MenuItem menuItem) {
        showUpdateDialog();
    }

    /**
     * Page count and titles come from the static category fields set in onCreate; each page is a
     * ProvidersFragment made from its index.
     */
    private class ProviderPagerAdapter extends FragmentStatePagerAdapter {
        public ProviderPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
            return categoryCount;
        }
        // всегда пересоздавать страницы при обновлении данных
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return providerCategories[position][1];
        }
        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            return ProvidersFragment.newInstance(i);
        }
    }
}
