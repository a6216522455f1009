package ru.zentevex.anybalanceproviderupdater;

public interface VersionsListener {
    /**
     * Receives the loaded versions as a two-dimensional string array, or null when the check
     * found nothing.
     */
    void onVersionsLoaded(String[][] result);
}
