package ru.zentevex.anybalanceproviderupdater;

public interface VersionsListener {
    /**
     * Receives the loaded versions as a two-dimensional string array.
     */
    void onVersionsLoaded(String[][] result);
}
