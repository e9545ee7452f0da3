package com.galsanix.pillapp;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

public class ListadosActivity extends TabActivity  {

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // key_tab is the index of the tab added below (0 pacientes, 1 medicamentos, 2 horarios).
        // Callers must always send it, because the code reads it from getExtras() with no null
        // check.
        int tab = getIntent().getExtras().getInt("key_tab");

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        
        // From API 11 the action bar menu is built once, so each tab change invalidates it and
        // onCreateOptionsMenu rebuilds it from the newly shown tab.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {			
			@Override
			public void onTabChanged(String tabId) {
				
				// Llama al método onCreateOptionsMenu para crear la barra de menú de la acción
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
			}
		});

        // Initialize a TabSpec for each tab and add it to the TabHost
        intent = new Intent().setClass(this, PacientesActivity.class);
        spec = tabHost.newTabSpec("pacientes").setIndicator(getString(R.string.pacientes),
                          res.getDrawable(R.drawable.ic_tab_perfil))
                      .setContent(intent);
        tabHost.addTab(spec);
        
        // Do the same for the other tabs
        intent = new Intent().setClass(this, MedicamentosActivity.class);
        spec = tabHost.newTabSpec("medicamentos").setIndicator(getString(R.string.medicamentos),
                          res.getDrawable(R.drawable.ic_tab_pildora))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, DosisActivity.class);
        spec = tabHost.newTabSpec("horarios").setIndicator(getString(R.string.horarios),
                          res.getDrawable(R.drawable.ic_tab_dosis))
                      .setContent(intent);
        tabHost.addTab(spec);


        // This must run after every addTab, since the index only refers to tabs already added.
        tabHost.setCurrentTab(tab);			// establece la pestaña
        
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Deberá usarse la función de la activity actual
		getCurrentActivity().onOptionsItemSelected(item);
		return true;
	}
	
	/**
	 * The current tab's activity fills the menu. Returning true keeps the menu shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Deberá usarse la función de la activity actual
		getCurrentActivity().onCreateOptionsMenu(menu);			
		return true;
	}

}
