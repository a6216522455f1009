/*
 * Binds rows from a Cursor into fragment_item views for three kinds of list chosen by listType: 0
 * for categories, 1 for favourites and any other value for one category's providers. The adapter
 * opens its own DbFunctions, so checkbox taps and matching pending versions are written straight
 * back to the database. A tap on a checkbox goes through onCheckToggled, which also rebuilds
 * MainActivity's tabs when the tapped row is a category.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProviderCursorAdapter extends SimpleCursorAdapter {

    DbFunctions dbFunctions;
    private LayoutInflater inflater;
    private int listType;

    /**
     * Mirrors the checked column by cursor position; it is filled in the constructor and updated
     * on each toggle.
     */
    public ArrayList<Boolean> checkedStates = new ArrayList<>();

    public Cursor cursor;

    public ProviderCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int listType) {
        // Passes fragment_item as the layout, whatever layout argument is given.
        super(context, R.layout.fragment_item, c, from, to, flags);

        dbFunctions = new DbFunctions(context);
        dbFunctions.open();
        this.cursor = c;
        this.inflater = LayoutInflater.from(context);
        this.listType = listType;
        checkedStates.clear();
        // Reads every row to seed checkedStates and leaves the cursor on the last row. Every row
        // needs a non-null checked value, because equals is called on it.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            boolean ch = cursor.getString(cursor.getColumnIndex("checked")).equals("1");
            checkedStates.add(i, ch);
        }
    }

    /**
     * Saves the box state to the table picked by listType and mirrors it at the tapped row's
     * position. For categories it also rebuilds the tabs. Any exception is printed, and categories
     * is notified either way.
     */
    public void onCheckToggled(long itemId, CheckBox checkBox) {
        try {
            dbFunctions.setChecked(listType, itemId, checkBox.isChecked());
            // Finds the row by id, because the tapped row's position is not passed in.
            for (int i = 0; i < checkedStates.size(); i++) if (getItemId(i) == itemId) checkedStates.set(i, checkBox.isChecked());
            if (listType == 0) {
                MainActivity.providerCategories = dbFunctions.getCheckedCategories();
                MainActivity.categoryCount = MainActivity.providerCategories.length;
                String[] titles = dbFunctions.getCategoryNames();
                int maxpos = MainActivity.tabLayout.getTabCount();
                // Category _id values start at 1, so id 3 gives index 2 into titles and into the
                // tab order.
                int index = (int) itemId - 1;
                logMessage(maxpos + "; " + index);
                // Clamps to the tab count, so a large index appends at the end. For example, index
                // 5 with 3 tabs gives 3. A removal takes the place where the add put the tab,
                // which is within the tabs there are now.
                int newpos = index < maxpos ? index : maxpos;

                if (checkBox.isChecked()) {
                    TabLayout.Tab tab = MainActivity.tabLayout.newTab();
                    tab.setText(titles[index]);
                    MainActivity.tabLayout.addTab(tab, newpos);
                    logMessage("add tab " + newpos + "; " + titles[index]);
                } else {
                    // Math.min keeps the removal within the current tabs: with 3 tabs and newpos
                    // 3, the tab at 2 is removed.
                    MainActivity.tabLayout.removeTabAt(Math.min(newpos, maxpos - 1));
                }
                // Reattaches the pager so that the tabs match its pages after the change.
                MainActivity.tabLayout.setupWithViewPager(MainActivity.pager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainActivity.categories.notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // Final, so that each click listener toggles the row it was bound with.
        final long itemId = getItemId(cursor.getPosition());

        // The holder caches views and column indexes on the reused view. The indexes come from the
        // first cursor bound, so any later cursor needs the same column layout.
        ProviderViewHolder holder = (ProviderViewHolder) view.getTag();
        if (holder == null) {
            holder = new ProviderViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textProvName);
            holder.nameColumnIndex = cursor.getColumnIndex("name");
            holder.versionView = (TextView) view.findViewById(R.id.textProvNewVer);
            holder.versionColumnIndex = cursor.getColumnIndex("version_new");
            holder.iconView = (ImageView) view.findViewById(R.id.iconP);
            view.setTag(holder);
        }

        holder.nameView.setText(cursor.getString(holder.nameColumnIndex));

        // Provider lists show the installed version as "v." plus the version, or N/D when none is
        // stored, and load the icon from the app's files directory.
        if (listType != 0) {
            if (listType == 1) {
                view.findViewById(R.id.llVer).setVisibility(View.VISIBLE);
            }
            String prov_ver = cursor.getString(cursor.getColumnIndex("version"));
            ((TextView) view.findViewById(R.id.textProvCurrentVer)).setText(prov_ver != null ? "v." + prov_ver : "N/D");
            String newVersion = cursor.getString(cursor.getColumnIndex("version_new"));
            if (newVersion != null) {
                // When the two versions match, the pending value is also cleared in the database
                // during binding, and the label is blanked.
                if (prov_ver != null && prov_ver.equals(newVersion)) {
                    // the installed version is already the newest one
                    dbFunctions.clearNewVersion(cursor.getString(cursor.getColumnIndex("name")));
                    holder.versionView.setText("");
                } else {
                    holder.versionView.setText("v." + cursor.getString(holder.versionColumnIndex));
                }
            }
            holder.iconView.setImageDrawable(Drawable.createFromPath(context.getFilesDir() + "/" + cursor.getString(cursor.getColumnIndex("icon"))));
        } else {
            try {
                // Category icons are assets named after the category key plus .png; a missing
                // asset leaves the icon as it was.
                InputStream icon = context.getAssets().open(cursor.getString(cursor.getColumnIndex("category")) + ".png");
                Drawable d = Drawable.createFromStream(icon, null);
                icon.close();
                holder.iconView.setImageDrawable(d);
            } catch (IOException e) {
            }
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
        // Favourites show no checkbox, so no click listener is attached for them.
        if (listType == 1) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setChecked(cursor.getString(cursor.getColumnIndex("checked")).equals("1"));
        }
        if (listType != 1) checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onCheckToggled reads the state that this click produced, so it must run before
                // the box is set back below.
                onCheckToggled(itemId, checkBox);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    /**
     * Discards every message.
     */
    void logMessage(String message) {
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = inflater.inflate(R.layout.fragment_item, viewGroup, false);
        return view;
    }

    /**
     * Keeps the looked-up views and column indexes so that bindView does not search for them again
     * on a reused view.
     */
    class ProviderViewHolder {

        TextView nameView;
        ImageView iconView;
        TextView versionView;
        int nameColumnIndex;
        int versionColumnIndex;


    }
}
