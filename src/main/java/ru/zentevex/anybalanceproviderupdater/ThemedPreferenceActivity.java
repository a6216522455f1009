package ru.zentevex.anybalanceproviderupdater;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * PreferenceActivity that routes content, menu, title and lifecycle calls through a lazily created
 * delegate.
 */
public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private android.support.v7.app.e delegate;

    private android.support.v7.app.e getDelegate() {
        if(delegate == null){
            delegate = android.support.v7.app.e.a(this, null);
        }
        return delegate;
    }

    public android.support.v7.app.a_2 getActionBarCompat() {
        return getDelegate().c();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().e();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Both delegate calls must stay before super.onCreate.
        getDelegate().d();
        getDelegate().a(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().f();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().b(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().g();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().i();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    @SuppressWarnings("RedundantCast")
    public void setContentView(int resId) {
        // удостоверимся что правильная тема загружена до того как что-то другое произошло
        if(MainActivity.currentTheme.contains(getString(R.string.light)))
            setTheme(R.style.ThemeSettingsLight);
        // переопределим строку состояния для версии Lollipop и выше
        int statusColor = (int) R.color.md_indigo_700;
        if(MainActivity.currentTheme.contains(getString(R.string.dark))) {
            setTheme(R.style.ThemeSettingsDark);
            statusColor = (int) R.color.md_grey_700;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(statusColor));
        }
        getDelegate().c(resId);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }
}
