/*
 * Shows one page of providers as a list, with the page index read from the fragment arguments and
 * the rows queried from the local database. onCreate opens the database, runs the page query and
 * builds the adapter. onResume queries again and swaps the new cursor in, and onDestroy closes the
 * cursor, the database and the adapter's own database handle. Page 1 gets a context menu to load a
 * provider's file or drop it from favourites, while every other page toggles a row's checkbox on
 * tap.
 */
package ru.zentevex.anybalanceproviderupdater;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import ru.zentevex.internet.ProvidersDownloadTask;
import ru.zentevex.internet.VersionCheckTask;

public class ProvidersFragment extends Fragment {
	int pageNumber;
	DbFunctions database;
	public Cursor cursor;
	public ProviderCursorAdapter adapter;
	
	/**
	 * Returns true below API 23, where permissions are granted at install time, or when the
	 * permission is already held. Otherwise it starts the runtime request under the given code and
	 * returns false, so the caller skips its action and the user has to repeat it after answering.
	 */
	private boolean requestPermission(int request, String permission){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // runtime permissions (API 23+) & if permission not granted
            if (ContextCompat.checkSelfPermission(getContext(),permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission},request);
                return false;
            }
		}
		return true;
	}

	/**
	 * The page index goes into the arguments bundle, which onCreate reads back; the system keeps
	 * arguments when it recreates the fragment.
	 */
	public static ProvidersFragment newInstance (int pageNumber){
		ProvidersFragment pageFragment = new ProvidersFragment();
		Bundle args = new Bundle();
		args.putInt("arg_page_number", pageNumber);
		pageFragment.setArguments(args);
		return pageFragment;
	}
	
		
	@Override
	public void onDestroy(){
		// Closes the three resources opened in onCreate, so it depends on onCreate having run.
		cursor.close();
		database.close();
		adapter.dbFunctions.close();
		super.onDestroy();
	}
	@Override
	public void onCreate(Bundle savedInstanceState){		
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		database = new DbFunctions(getActivity());
		database.open();	
		pageNumber = getArguments().getInt("arg_page_number");		
		log("pageNumber "+pageNumber);
		log("title[pageNumber][0] "+MainActivity.providerCategories[pageNumber][0]);
		cursor = database.getProvidersPage(pageNumber, MainActivity.providerCategories[pageNumber][0]);
		String[] from ;
		int[] to;
		
		// Page 1 binds the current and new versions beside the name; every other page binds the
		// name only.
		if (pageNumber == 1){
			from = new String[] {"name", "version", "version_new"}; 
			to = new int[] { R.id.textProvName, R.id.textProvCurrentVer, R.id.textProvNewVer};
		}else{
			from = new String[] {"name"}; 
			to = new int[] {R.id.textProvName};
		}
		adapter = new ProviderCursorAdapter (getActivity(), R.layout.fragment_item, cursor, from, to, 0, pageNumber);
		
		
	}

	void log (String s){
		if (MainActivity.DEBUG) Log.d( ProvidersFragment.class.getSimpleName(), s);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView");
		View rootView = inflater.inflate(R.layout.fragment, null);
		ListView lvMain = (ListView) rootView.findViewById(R.id.listView1);
		lvMain.setAdapter(adapter);
		// Only page 1 registers the context menu; the other pages handle row taps instead, and
		// query again if the adapter holds no rows yet.
		if (pageNumber == 1 ) registerForContextMenu(lvMain);
		else {
			if (adapter.getCount() == 0) {
				cursor = database.getProvidersPage(pageNumber, MainActivity.providerCategories[pageNumber][0]);
				adapter.changeCursor(cursor);
			}			
			lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unused")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int positionInList,
						long id) {
					// A tap on the row flips its checkbox first, so onCheckToggled receives the new
					// state together with the row id.
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
					cb.setChecked(!cb.isChecked());
			    	adapter.onCheckToggled(id, cb);
				}});
		}
		return rootView;
	}
	
	@Override
	public void onPause(){
		super.onPause();		
	}
	@Override
	public void onResume(){
		log("onResume");
		// Querying on every resume picks up rows that background tasks changed while the page was
		// hidden, such as new versions or saved catalog rows.
		cursor = database.getProvidersPage(pageNumber, MainActivity.providerCategories[pageNumber][0]);
    	adapter.changeCursor(cursor);
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu (Menu m, MenuInflater inf){
		inf.inflate(R.menu.main, m);
		super.onCreateOptionsMenu(m, inf);
	}
	
	@Override
	public void onPrepareOptionsMenu (Menu m){
		// Columns follow the item order below: category_load, update_my_providers,
		// load_files_providers_new, load_files_providers_all, update_providers_list, settings.
		boolean visible[][] = {{true, false, false, false, false, true},
				{false, true, true, true, false, true},				 
				{false, false, false, false, true, true}};
		// pages other than 0 and 1 use the last row
		int row = (pageNumber == 0 || pageNumber == 1) ? pageNumber : 2;
		
		// On an empty page the update and load items stay visible but disabled, and the list item
		// reads as a first load. For example, page 3 with no rows shows only that item and
		// settings.
		boolean list = cursor.getCount() > 0;
		
		m.findItem(R.id.category_load).setVisible(visible[row][0]);
		m.findItem(R.id.update_my_providers).setVisible(visible[row][1]).setEnabled(list);
		m.findItem(R.id.load_files_providers_new).setVisible(visible[row][2]).setEnabled(list);
		m.findItem(R.id.load_files_providers_all).setVisible(visible[row][3]).setEnabled(list);
		m.findItem(R.id.update_providers_list).setVisible(visible[row][4]).setTitle(list? R.string.update_providers_list : R.string.load_providers_list);		
		
		m.findItem(R.id.settings).setVisible(visible[row][5]);
		m.findItem(R.id.theme_light).setVisible(MainActivity.skipConnectionCheck);
		m.findItem(R.id.theme_dark).setVisible(MainActivity.skipConnectionCheck);
		m.findItem(R.id.change_provider_version).setVisible(MainActivity.TEST_MODE);
		super.onPrepareOptionsMenu(m);
	};
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  menu.add(0, 1, 0, R.string.load_file);
	  menu.add(0, 3, 0, R.string.remove_from_favorite);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  // Every added page is asked in turn; only the favourites page registers this menu.
	  if (pageNumber != 1) return false;
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	  // Row 0 of the result is the provider row for the pressed list id, and the whole table is
	  // handed to the download or version task.
	  String[][] prov = database.getProviderById(info.id);
	  switch (item.getItemId()) {
	    case 1: // load file
	    	// If the storage permission must first be requested, nothing loads and the item still
	    	// counts as handled. A provider with a link is downloaded through
	    	// ProvidersDownloadTask with its progress dialog; one without a link goes to
	    	// VersionCheckTask.
	    	if (requestPermission(200, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
	    		if (MainActivity.skipConnectionCheck || new NetworkChecker().isOnline(getActivity())) {
	    			if (prov[0][MainActivity.COL_LINK] != null) new ProvidersDownloadTask(getActivity(), false).execute(prov);
	    			else new VersionCheckTask(getActivity(), true).execute(prov);
	    		}
	    	}
	      return true;
	    case 3: // remove from favorites
	    	// Unchecking the row on page 1 removes it from favourites, and MainActivity.categories
	    	// is notified so views bound to it refresh.
	    	database.setChecked(pageNumber, info.id, false);
	    	MainActivity.categories.notifyDataSetChanged();
	      return true;
	  }
	  return true;
	}
	
}
