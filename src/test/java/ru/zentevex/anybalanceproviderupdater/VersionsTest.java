/*
 * Covers the check for newer provider versions and the archive downloads started from the
 * favourites tab or a favourite's context menu. The check helper handles the storage permission
 * and waits for version_new to be written; downloads are waited for through their result toast.
 * Downloaded archives are compared byte for byte with the files kept under stubs/www, and
 * versions, dates and links are read back with AppHost.db. Further tests cover the offline path,
 * the check at start and a missing network.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.zentevex.internet.ProvidersDownloadTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zentevex.anybalanceproviderupdater.AppHost.*;

/** Checking the forum for new versions and downloading the archives. */
@RunWith(RobolectricTestRunner.class)
public class VersionsTest {
    File downloads;

    @Before
    public void deviceStorage() {
        downloads = downloads();
    }

    static String newVersion(String name) {
        // version_new stays null until a check records a newer post, which both check and the null
        // assertions rely on.
        return db("SELECT version_new FROM providers WHERE name = ?", name);
    }

    /** The check from the favourites tab; the first time the app asks for storage access. */
    static void check(MainActivity activity) throws InterruptedException {
        // The first tap only makes the activity request storage access; after the grant, the
        // second tap starts the check.
        menu(activity, R.id.update_my_providers);
        grantAsked(activity);
        menu(activity, R.id.update_my_providers);
        waitFor(() -> newVersion("НетЛайн") != null);
    }

    static byte[] archive(String name) throws Exception {
        // The path is relative to the working directory of the test run.
        return Files.readAllBytes(Paths.get("stubs/www/4pda.to/forum/dl", name));
    }

    @Test
    public void theCheckRecordsOnlyTheNewerPostAndTheTabShowsIt() throws Exception {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл");
        check(activity);
        // The link column holds the archive link of the newer post.
        assertEquals("https://4pda.to/forum/dl/netline-6.zip", db("SELECT link FROM providers WHERE name = 'НетЛайн'"));
        assertNull(newVersion("Связь Мобайл"));
        show(activity, 1);
        // The favourites row shows the new v.6 next to the current v.5.
        assertEquals("v.6", rowText(activity, "НетЛайн", R.id.textProvNewVer));
        assertEquals("v.5", rowText(activity, "НетЛайн", R.id.textProvCurrentVer));
    }

    @Test
    public void downloadingNewVersionsSavesTheArchiveUnderTheProvidersName() throws Exception {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл");
        check(activity);
        menu(activity, R.id.load_files_providers_new);
        // Polling on the prefix and then comparing the full text gives a clear failure when the
        // count is wrong.
        waitFor(() -> toast().startsWith("Загружено файлов"));
        assertEquals("Загружено файлов: 1", toast());
        // The archive is saved under the provider's URL name, netline, not under the server's file
        // name netline-6.
        assertArrayEquals(archive("netline-6.zip"), Files.readAllBytes(new File(downloads, "netline.zip").toPath()));
        assertEquals("6", db("SELECT version FROM providers WHERE name = 'НетЛайн'"));
        assertEquals("31.12.2099", db("SELECT version_date FROM providers WHERE name = 'НетЛайн'"));
        assertNull(newVersion("НетЛайн"));
        // Связь Мобайл had no newer version recorded, so downloading new versions writes no
        // archive for it.
        assertFalse(new File(downloads, "svyazmobile.zip").exists());
    }

    @Test
    public void downloadingAllTakesTheNewestPostOfEveryFavourite() throws Exception {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл", "ТелеВолна");
        // The storage permission is granted up front, since this test skips check and its request
        // step.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(activity, R.id.load_files_providers_all);
        waitFor(() -> toast().startsWith("Загружено файлов"));
        // Two files: Связь Мобайл at 10 and НетЛайн at 6, while ТелеВолна gets no archive, as the
        // last assertion checks.
        assertEquals("Загружено файлов: 2", toast());
        assertArrayEquals(archive("svyazmobile-10.zip"), Files.readAllBytes(new File(downloads, "svyazmobile.zip").toPath()));
        assertArrayEquals(archive("netline-6.zip"), Files.readAllBytes(new File(downloads, "netline.zip").toPath()));
        assertEquals("10", db("SELECT version FROM providers WHERE name = 'Связь Мобайл'"));
        assertFalse(new File(downloads, "televolna.zip").exists());
    }

    @Test
    public void aDownloadOfAnEmptyOrMissingTableCountsNoFiles() throws Exception {
        MainActivity activity = launch();
        // The task runs once with an empty table and once with null; both must report zero files.
        for (String[][] table : new String[][][]{new String[0][], null}) {
            // Cleared so that toast() stays null until the task reports.
            ShadowToast.reset();
            new ProvidersDownloadTask(activity, false).execute(table);
            waitFor(() -> toast() != null);
            assertEquals("Загружено файлов: 0", toast());
        }
    }

    /** Long press on a favourite, then an item of its context menu. */
    static void longPress(MainActivity activity, String name, String item) {
        ListView list = list(activity);
        int i = row(activity, name);
        // choose expects the opened context menu as the latest list dialog.
        list.showContextMenuForChild(list.getChildAt(i));
        idle();
        choose(item);
    }

    @Test
    public void oneFavouriteWithoutALinkIsCheckedThenDownloadedAndCanBeRemoved() throws Exception {
        MainActivity activity = withFavourites("Связь Мобайл", "ТелеВолна");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(activity, "Связь Мобайл", "Загрузить файл");
        waitFor(() -> toast().startsWith("Загружено файлов"));
        assertEquals("Загружено файлов: 1", toast());
        assertArrayEquals(archive("svyazmobile-10.zip"), Files.readAllBytes(new File(downloads, "svyazmobile.zip").toPath()));
        // A finance category is checked first so the test can show that removing a favourite
        // leaves the category selection unchanged.
        show(activity, 0);
        tap(activity, app().getString(R.string.finance));
        String checked = "SELECT group_concat(category) FROM categoryes WHERE checked = 1";
        String categories = db(checked);
        show(activity, 1);
        longPress(activity, "ТелеВолна", "Убрать из избранного");
        assertEquals("0", db("SELECT checked FROM providers WHERE name = 'ТелеВолна'"));
        assertEquals(categories, db(checked));
        assertEquals(1, list(activity).getCount());
    }

    @Test
    public void offlineTheCheckReadsTheBundledPagesAndTheDownloadOnlyWaits() throws Exception {
        MainActivity activity = withFavourites("НетЛайн", "Связь Мобайл");
        // With skipConnectionCheck set, the check still records the link; downloading new versions
        // raises the version to 6 but writes no netline.zip.
        MainActivity.skipConnectionCheck = true;
        check(activity);
        assertEquals("https://4pda.to/forum/dl/netline-6.zip", db("SELECT link FROM providers WHERE name = 'НетЛайн'"));
        menu(activity, R.id.load_files_providers_new);
        waitFor(() -> toast().startsWith("Загружено файлов"));
        assertEquals("6", db("SELECT version FROM providers WHERE name = 'НетЛайн'"));
        assertFalse(new File(downloads, "netline.zip").exists());
        // The bundled post holds both lines; downloading all takes the other one too.
        menu(activity, R.id.load_files_providers_all);
        waitFor(() -> "Загружено файлов: 2".equals(toast()));
        // The second line of the bundled post gives Связь Мобайл its date.
        assertEquals("01.03.2026", db("SELECT version_date FROM providers WHERE name = 'Связь Мобайл'"));
    }

    @Test
    public void aStartWithUpdateFromStartChecksAtOnce() throws Exception {
        // update_from_start is switched on through the settings of a launch that has a favourite;
        // the relaunch then opens on favourites and starts a check without any menu tap.
        SettingsTest.click(SettingsTest.openSettings(withFavourites("НетЛайн")), "update_from_start");
        // Granted before the relaunch so the check at start is not held up by a permission
        // request.
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        assertEquals(1, MainActivity.pager.getCurrentItem());
        waitFor(() -> newVersion("НетЛайн") != null);
    }

    @Test
    public void withoutANetworkTheCheckOnlySaysSo() throws Exception {
        MainActivity activity = withFavourites("НетЛайн");
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both mobile and Wi-Fi are reported disconnected, so no network type counts as connected.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        menu(activity, R.id.update_my_providers);
        assertEquals(app().getString(R.string.toast_never_internet), toast());
        // Half a second lets any started check write; version_new still being null shows that none
        // ran.
        Thread.sleep(500);
        idle();
        assertNull(newVersion("НетЛайн"));
    }
}
