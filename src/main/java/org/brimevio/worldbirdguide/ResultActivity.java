/*
 * Shows the birds recorded near a location. It puts the result fragment into its loading state,
 * reads latitude and longitude from the intent, and asks BirdService for both the bird list and
 * the location's name. It also enables the Up button, which closes the screen.
 */
package org.brimevio.worldbirdguide;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import org.brimevio.worldbirdguide.data.Global;

public class ResultActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		// Uses the platform fragment manager because ResultFragment extends android.app.Fragment.
		// The fragment's view exists after setContentView, which showLoading needs.
		ResultFragment resultFragment = (ResultFragment)getFragmentManager().findFragmentById(R.id.fragmentResult);
		resultFragment.showLoading();
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getFloat returns 0.0f when a key is absent.
		float latitude = extras.getFloat("latitude");
		float longitude = extras.getFloat("longitude");
		// Passes the "old_title" extra through unchanged along with the fragment and coordinates.
		BirdService.getBirds(this, resultFragment, latitude, longitude, extras.getString("old_title"));
		BirdService.getLocationName(this, this, latitude, longitude);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Global.initUIL(getApplicationContext());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
        // Up finishes the activity instead of building a new parent screen.
        case android.R.id.home:
            finish();

            result = true;
        	break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
}
