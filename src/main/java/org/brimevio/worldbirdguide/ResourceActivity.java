/*
 * Shows the web resources for one bird species chosen on the results screen. It reads the species
 * id and the two names from the launching intent, hands them to the fragment in its layout, and
 * then starts loading. The Up button and the back key both pass through here, and the fragment
 * gets the first chance at a back press.
 */
package org.brimevio.worldbirdguide;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

public class ResourceActivity extends FragmentActivity {

	/**
	 * Kept so each back press can be offered to the fragment before the activity handles it.
	 */
	ResourceFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resource);
		
		Bundle extras = getIntent().getExtras();
		int speciesId = extras.getInt("species_id");
		String vernacularName = extras.getString("vernacular_name");
		String scientificName = extras.getString("scientific_name");
		
		// The fragment is declared in activity_resource, so it exists once setContentView returns.
		// The setters must run before updateTitle, which reads their values.
		fragment = (ResourceFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentResource);
		fragment.setSpeciesId(speciesId);
		fragment.setVernacularName(vernacularName);
		fragment.setScientificName(scientificName);
		fragment.updateTitle();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
        // The Up arrow simply finishes, returning to whichever screen launched this one.
        case android.R.id.home:
            finish();

            result = true;
        	break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }

	@Override
	public void onBackPressed() {
		// The fragment returns true when it used the press itself. Otherwise the default behaviour
		// finishes the activity.
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
