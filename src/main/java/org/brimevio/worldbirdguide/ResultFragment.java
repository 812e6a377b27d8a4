/*
 * Displays a grid of bird results, one cell per Bird. Each cell shows a thumbnail, the name, the
 * last-seen date, a count, and a twelve-bar monthly chart scaled to the bird's highest monthly
 * value. postResults replaces the list and refreshes the grid, and showLoading clears the grid and
 * shows a loading message. Tapping a cell opens ResourceActivity with the species id and names
 * stored on the cell.
 */
package org.brimevio.worldbirdguide;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.brimevio.worldbirdguide.data.Bird;

public class ResultFragment extends Fragment {
	/**
	 * null means no results, so the adapter reports zero items.
	 */
	List<Bird> results = null;
	GridView gridview = null;
	ResultAdapter adapter = null;
	
	DisplayImageOptions imageOptions = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_result, container, false);
		
		gridview = (GridView)v.findViewById(R.id.gvResult);
		adapter = new ResultAdapter(getActivity());
		gridview.setAdapter(adapter);
		
		// Thumbnails are cached in memory and on disc and fade in over 500 ms.
		imageOptions = new DisplayImageOptions.Builder()
	    	.cacheInMemory(true)
	    	.cacheOnDisc(true)
	    	.displayer(new FadeInBitmapDisplayer(500))
	    	.build();
		
		return v;
	}
	
	/**
	 * Returns 0 before onCreateView has built the adapter.
	 */
	public int getResultCount() {
		return (adapter == null) ? 0 : adapter.getCount();
	}
	
	/**
	 * Clears any earlier results before showing the message. It needs the fragment's view to
	 * exist.
	 */
	public void showLoading() {
		postResults(null);
		
		getView().findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
	}
	
	public void hideLoading() {
		getView().findViewById(R.id.loadingMessage).setVisibility(View.GONE);
	}
	
	/**
	 * Attaching the adapter again after invalidating makes the grid rebuild every cell from the
	 * new list.
	 */
	public void postResults(List<Bird> results) {
		this.results = results;
		adapter.notifyDataSetChanged();
		gridview.invalidateViews();
		gridview.setAdapter(adapter);
	}
	
	public class ResultAdapter extends BaseAdapter implements View.OnClickListener {
    	private LayoutInflater mInflater;
    	private DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	private NumberFormat nf = NumberFormat.getInstance();
    	
    	int currentMonth = -1;
    	
    	/**
    	 * Bar heights in dp. The minimum is set to 2 the first time a month has a value, and the
    	 * maximum is measured from the layout in getView.
    	 */
    	Float minMonthHeightDp = null;
    	Float maxMonthHeightDp = null;
    	
    	public ResultAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    		
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(new Date());
    		
    		// Calendar.MONTH counts from 0, so adding 1 matches the 1 to 12 keys passed to
    		// processMonth.
    		currentMonth = cal.get(Calendar.MONTH) + 1;
    	}
    	
		@Override
		public int getCount() {
			return (results == null) ? 0 : results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Sets one bar's height in proportion to the bird's largest monthly value. For example,
		 * with a maximum of 30 dp, a value of 5 against a largest value of 20 gives 7.5 dp, which
		 * is 15 px at density 2. A value of 1 would give 1.5 dp, raised to the 2 dp minimum.
		 */
		private void processMonth(Bird bird, int month, View monthView) {
			Map<Integer, Float> months = bird.getMonths();
			
			Float monthVal = months.get(month);
			
			if (monthVal == null) {
				// INVISIBLE keeps the bar's space, so the remaining bars stay in their month
				// positions.
				monthView.setVisibility(View.INVISIBLE);
			} else {
				if (minMonthHeightDp == null) {
					minMonthHeightDp = 2f;
				}
				
				float maxMonthVal = bird.getMonthsMaxVal();
				
				monthVal = (maxMonthHeightDp * monthVal) / maxMonthVal;

				if (monthVal < minMonthHeightDp) {
					monthVal = minMonthHeightDp;
				}
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)monthView.getLayoutParams();
				// Converts dp to pixels, and adding 0.5 before the int cast rounds to the nearest
				// pixel.
				params.height = (int) (TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, monthVal,
						getResources().getDisplayMetrics()) + 0.5f);
				monthView.setLayoutParams(params);
				// The current month's bar gets its own colour.
				monthView.setBackgroundColor((month == currentMonth) ? 0xff8ff5c6 : 0xff848484);
				
				monthView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.bird_result, parent, false);
			}

			Bird bird = (Bird) getItem(position);

			TextView txtName = (TextView)convertView.findViewById(R.id.txtName);
			TextView txtLastSeen = (TextView)convertView.findViewById(R.id.txtLastSeen);
			TextView txtCount = (TextView)convertView.findViewById(R.id.txtCount);
			ImageView imgThumb = (ImageView) convertView.findViewById(R.id.imgThumb);
			
			// Clears the thumbnail first, so a recycled cell does not show the previous bird while
			// the new image loads.
			imgThumb.setImageResource(android.R.color.transparent);
			ImageLoader.getInstance().displayImage(bird.getImageUrl(), imgThumb, imageOptions);
			txtName.setText(bird.getVernacularName());
			
			txtLastSeen.setText(sdf.format(bird.getLastSeen()));
			txtCount.setText(nf.format(bird.getCount()));
			
			// The tags are keyed by string resource ids and read back by onClick, so one listener
			// serves every cell.
			convertView.setTag(R.string.TAG_SPECIES_ID, bird.getSpeciesId());
			convertView.setTag(R.string.TAG_VERNACULAR_NAME, bird.getVernacularName());
			convertView.setTag(R.string.TAG_SCIENTIFIC_NAME, bird.getScientificName());
			
			convertView.setOnClickListener(this);
			
			if (maxMonthHeightDp == null) {
				// Measured once from the layout height of the first cell's month1 bar, converted
				// from pixels to dp. This runs before processMonth overwrites that height.
				maxMonthHeightDp = convertView.findViewById(R.id.month1).getLayoutParams().height / mInflater.getContext().getResources().getDisplayMetrics().density;
			}
			
			processMonth(bird, 1, convertView.findViewById(R.id.month1));
			processMonth(bird, 2, convertView.findViewById(R.id.month2));
			processMonth(bird, 3, convertView.findViewById(R.id.month3));
			processMonth(bird, 4, convertView.findViewById(R.id.month4));
			processMonth(bird, 5, convertView.findViewById(R.id.month5));
			processMonth(bird, 6, convertView.findViewById(R.id.month6));
			processMonth(bird, 7, convertView.findViewById(R.id.month7));
			processMonth(bird, 8, convertView.findViewById(R.id.month8));
			processMonth(bird, 9, convertView.findViewById(R.id.month9));
			processMonth(bird, 10, convertView.findViewById(R.id.month10));
			processMonth(bird, 11, convertView.findViewById(R.id.month11));
			processMonth(bird, 12, convertView.findViewById(R.id.month12));

			return convertView;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ResourceActivity.class);
			// The species id tag was stored as an Integer, so it is unboxed before being put in
			// the intent.
			intent.putExtra("species_id", ((Integer)v.getTag(R.string.TAG_SPECIES_ID)).intValue());
			intent.putExtra("vernacular_name", (String)v.getTag(R.string.TAG_VERNACULAR_NAME));
			intent.putExtra("scientific_name", (String)v.getTag(R.string.TAG_SCIENTIFIC_NAME));
							
			startActivity(intent);
		}
    }
}
