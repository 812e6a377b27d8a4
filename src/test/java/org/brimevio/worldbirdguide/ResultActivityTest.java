/*
 * Drives ResultActivity against StubServer for a latitude and longitude passed as extras. It
 * covers the grid of birds around Wellington, with names, last-seen dates, counts, thumbnails and
 * monthly bars, and the search values saved to Global. It checks the numeric title far from any
 * named place. It also checks failure: an unreachable service shows a toast, and an unreadable
 * answer restores the previous title and stores no radius.
 */
package org.brimevio.worldbirdguide;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.brimevio.worldbirdguide.data.Global;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest extends AppTestBase {
	/**
	 * An address under the reserved .example domain, which never resolves. The two %s placeholders
	 * take latitude and longitude.
	 */
	private static final String UNREACHABLE = "http://birdservice.example/none?%s%s";

	private static ResultActivity start(float latitude, float longitude) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
				.putExtra("latitude", latitude).putExtra("longitude", longitude).putExtra("old_title", "Old place");
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	private static String title(ResultActivity activity) {
		return activity.getActionBar().getTitle().toString();
	}

	private static ResultFragment results(ResultActivity activity) {
		return (ResultFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentResult);
	}

	/**
	 * Height of one month's bar, or 0 when the bar is hidden. It also checks that the current
	 * month's bar has its own colour and every other month has the shared one.
	 */
	private static int barHeight(View row, int month) {
		View bar = row.findViewById(new int[] { R.id.month1, R.id.month2, R.id.month3, R.id.month4, R.id.month5, R.id.month6,
				R.id.month7, R.id.month8, R.id.month9, R.id.month10, R.id.month11, R.id.month12 }[month - 1]);
		if (bar.getVisibility() != View.VISIBLE) {
			return 0;
		}
		int current = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertEquals(month == current ? 0xff8ff5c6 : 0xff848484, ((ColorDrawable) bar.getBackground()).getColor());
		return bar.getLayoutParams().height;
	}

	@Test
	public void showsTheBirdsAroundThePlace() throws Exception {
		ResultActivity activity = start(-41.295334f, 174.78383f);
		View loading = activity.findViewById(R.id.loadingMessage);
		GridView grid = (GridView) activity.findViewById(R.id.gvResult);

		// More than one child means the grid has laid out its rows. The name check waits for the
		// place lookup.
		waitUntil(() -> grid.getChildCount() > 1 && title(activity).equals("Wellington, New Zealand"));
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(7, grid.getAdapter().getCount());
		View tui = grid.getChildAt(0);
		assertEquals("Tui", ((TextView) tui.findViewById(R.id.txtName)).getText().toString());
		assertEquals("2026-10-08", ((TextView) tui.findViewById(R.id.txtLastSeen)).getText().toString());
		assertEquals("15", ((TextView) tui.findViewById(R.id.txtCount)).getText().toString());
		// Tui: m1 3, m3 6, m10 6 on 40 dp bars
		int[] tuiBars = new int[12];
		for (int m = 1; m <= 12; m++) {
			tuiBars[m - 1] = barHeight(tui, m);
		}
		// Bars scale to the bird's largest month count, 6 for the Tui. For example, m1: 3 / 6 × 40
		// = 20, and m3 and m10: 6 / 6 × 40 = 40.
		assertArrayEquals(new int[] { 20, 0, 40, 0, 0, 0, 0, 0, 0, 40, 0, 0 }, tuiBars);
		// Red-billed Gull: m1 25, m2 40, m6 1, which stays 2 dp high
		View gull = grid.getAdapter().getView(5, null, grid);
		assertEquals("Red-billed Gull", ((TextView) gull.findViewById(R.id.txtName)).getText().toString());
		assertEquals(25, barHeight(gull, 1));
		// 1 / 40 × 40 = 1 is raised to the 2 dp minimum.
		assertEquals(2, barHeight(gull, 6));
		ImageView thumb = (ImageView) tui.findViewById(R.id.imgThumb);
		waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
		// The search is saved with a 10 km radius and the exact float coordinates.
		assertEquals(10, Global.getLastReceivedRadius(activity));
		assertEquals(-41.295334f, Global.getLastReceivedLatitude(activity), 0);
		assertEquals(174.78383f, Global.getLastReceivedLongitude(activity), 0);

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void farFromEveryPlaceTheTitleIsTheNumbers() throws Exception {
		// A point in the open ocean, far from any named place.
		ResultActivity activity = start(0.5f, -30f);

		waitUntil(() -> !title(activity).equals(activity.getString(R.string.app_name)));
		// With no place name, the title is the coordinates with six decimals each.
		assertEquals("0.500000, -30.000000", title(activity));
		// The radius is stored once the search has finished, even though it found nothing.
		waitUntil(() -> Global.getLastReceivedRadius(activity) != -1);
		assertEquals(0, results(activity).getResultCount());
	}

	@Test
	public void unreachableServiceToastsAndBringsTheOldTitleBack() throws Exception {
		// Both requests go to the unreachable address.
		BirdService.birdsUrl = UNREACHABLE;
		BirdService.locationNameUrl = UNREACHABLE;
		ResultActivity activity = start(-41.295334f, 174.78383f);

		waitUntil(() -> title(activity).equals("Old place"));
		assertTrue(ShadowToast.showedToast("Unable to connect to service. Please check internet connectivity or try again later."));
		// The restored old title is also stored as the last place name.
		assertEquals("Old place", Global.getLastLocationReceived(activity));
	}

	@Test
	public void unreadableAnswerBringsTheOldTitleBack() throws Exception {
		// The birds request goes to a URL whose answer is not a bird list. So no results are shown
		// and no radius is ever stored.
		BirdService.birdsUrl = "http://images.example/ebird/get_image.php?species_id=1&lat=%s&lng=%s";
		BirdService.locationNameUrl = UNREACHABLE;
		ResultActivity activity = start(-41.295334f, 174.78383f);

		waitUntil(() -> title(activity).equals("Old place"));
		assertEquals(0, results(activity).getResultCount());
		assertEquals(-1, Global.getLastReceivedRadius(activity));
	}
}
