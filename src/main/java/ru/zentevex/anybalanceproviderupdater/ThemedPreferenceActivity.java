/*
 * Gives PreferenceActivity screens AppCompat features by passing content views, menus, the title
 * and lifecycle calls to one AppCompatDelegate, created on first use. getActionBarCompat returns
 * that delegate's support action bar. setContentView with a layout id also picks the settings
 * theme and status bar colour from MainActivity.currentTheme. MainActivity must therefore have set
 * that field earlier in the same process.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate delegate;

    private AppCompatDelegate getDelegate() {
        if(delegate == null){
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getActionBarCompat() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The delegate's view factory and onCreate must come before super.onCreate, so that
        // AppCompat can inflate its widgets and set up its decor.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    /**
     * Only this overload applies the theme; the View overloads below pass straight to the
     * delegate. A currentTheme matching neither word keeps the current theme and the indigo
     * colour.
     */
    @Override
    public void setContentView(int resId) {
        // удостоверимся что правильная тема загружена до того как что-то другое произошло
        if(MainActivity.currentTheme.contains(getString(R.string.light)))
            setTheme(R.style.ThemeSettingsLight);
        // переопределим строку состояния для версии Lollipop и выше
        int statusColor = R.color.md_indigo_700;
        if(MainActivity.currentTheme.contains(getString(R.string.dark))) {
            setTheme(R.style.ThemeSettingsDark);
            statusColor = R.color.md_grey_700;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(statusColor));
        }
        getDelegate().setContentView(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
