package ru.zentevex.anybalanceproviderupdater;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import ru.zentevex.internet.GetIconsService;
import ru.zentevex.service.NotificationDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's and the user's part in the tests: the launcher, taps, menus, dialogs, granting a
 * permission, starting the services that the app asks for, and reading what the app stored.
 */
final class AppHost {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** The main screen of the last launch. */
    static ActivityController<MainActivity> main;

    static MainActivity launch() {
        MainActivity.skipConnectionCheck = false;
        MainActivity.TEST_MODE = false;
        NotificationDialog.cancelled = false;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return main.get();
    }

    static ProvidersFragment page(MainActivity activity) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ProvidersFragment page = (ProvidersFragment) f;
            if (page.pageNumber == MainActivity.pager.getCurrentItem()) return page;
        }
        throw new AssertionError("no page " + MainActivity.pager.getCurrentItem());
    }

    static ListView list(MainActivity activity) {
        ListView list = page(activity).getView().findViewById(R.id.listView1);
        shadowOf(list).populateItems();
        return list;
    }

    static void show(MainActivity activity, int pageNumber) {
        MainActivity.pager.setCurrentItem(pageNumber);
        idle();
    }

    /** The row showing the given name on the current page. */
    static int row(MainActivity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textProvName);
            if (text.getText().toString().equals(name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    static String rowText(MainActivity activity, String name, int viewId) {
        return ((TextView) list(activity).getChildAt(row(activity, name)).findViewById(viewId)).getText().toString();
    }

    static void tap(MainActivity activity, String name) {
        ListView list = list(activity);
        int i = row(activity, name);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Chooses a menu item as the user does; its android:onClick calls MainActivity. */
    static boolean menu(MainActivity activity, int itemId) {
        activity.invalidateOptionsMenu();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        boolean visible = toolbar.getMenu().findItem(itemId).isVisible();
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return visible;
    }

    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    /** Taps the item with the given text in the list dialog that is open. */
    static void choose(String item) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        }
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Grants the permission that the activity asked for last, as the user does in its dialog. */
    static void grantAsked(Activity activity) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
    }

    /** The Download folder that a device's external storage has. */
    static File downloads() {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        return downloads;
    }

    /** Runs the icon requests that the app queued, as the system runs an IntentService. */
    static void runIconServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (GetIconsService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(GetIconsService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** A value the app stored, read straight from its database. */
    static String db(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("providers.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * The user's way to favourites: the categories cell (page 2) and internet (page 3) are
     * checked, the catalogue is loaded from the stand-in site, and the given providers are
     * marked. Ends on the favourites tab.
     */
    static MainActivity withFavourites(String... names) throws InterruptedException {
        MainActivity activity = launch();
        tap(activity, app().getString(R.string.cell));
        tap(activity, app().getString(R.string.internet));
        menu(activity, R.id.category_load);
        answer(Dialog.BUTTON_POSITIVE);
        String done = app().getString(R.string.toast_wait_downloads_icons);
        waitFor(() -> done.equals(toast()));
        for (String name : names) {
            show(activity, db("SELECT category FROM providers WHERE name = ?", name).equals("cell") ? 2 : 3);
            tap(activity, name);
        }
        show(activity, 1);
        return activity;
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
