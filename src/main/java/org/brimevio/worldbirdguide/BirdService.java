/*
 * Runs the app's network requests on background threads: a bird list, a place name, resource links
 * and a wallpaper image. Each request stores its OS thread id in a static "last…ThreadId" field
 * when it starts, and checks before touching the UI that the id is still its own. So only the
 * newest request of each kind delivers a result, and older ones are dropped without notice. JSON
 * responses are read in full on the worker thread, then parsed and applied on the main looper,
 * where toasts, fragments and the action bar may be touched. Failures are shown as toasts.
 */
package org.brimevio.worldbirdguide;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.brimevio.worldbirdguide.data.Bird;
import org.brimevio.worldbirdguide.data.Global;
import org.json.JSONArray;
import org.json.JSONObject;

public class BirdService {
	/**
	 * Filled with latitude and longitude through %s, so the floats are inserted in their
	 * Float.toString form.
	 */
	public static String birdsUrl = "http://birdservice.example/ebird/birds.php?lat=%s&lng=%s";
	/**
	 * Thread id of the most recent getBirds worker, or -1 until one starts; a worker whose id no
	 * longer matches when its response arrives discards that response.
	 */
	public static int lastGetBirdsThreadId = -1;

	public static String locationNameUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s";
	/**
	 * Same newest-request check for getLocationName; getBirds also resets it to -1 on failure, so
	 * a pending place-name result fails its check and cannot overwrite the title getBirds
	 * restores.
	 */
	public static int lastGetLocationNameThreadId = -1;

	// used to identify and distinguish against new setWallpaper calls.
	public static int lastSetWallpaperThreadId = -1;

	public static String resourcesUrl = "http://birdservice.example/ebird/get_resources.php?species_id=%s";
	public static int lastGetResourcesThreadId = -1;

	/**
	 * Downloads the image at url, shrinks it when either side exceeds 2048 pixels and installs it
	 * as the system wallpaper, with toasts before the download, on success and on any Throwable.
	 * Only the most recent call finishes; earlier threads stop at one of the id checks.
	 */
	public static void setWallpaper(final Context context, final String url) {
		// A Toast must be shown from the main thread, so it is posted to the main looper instead
		// of being shown from the worker.
		Handler waitingHandler = new Handler(Looper.getMainLooper());
		waitingHandler.post(new Runnable() {

			public void run() {
				Toast.makeText(context, "Downloading...", Toast.LENGTH_LONG)
						.show();
			}
		});

		new Thread(new Runnable() {

			public void run() {
				try {
					int myThreadId = android.os.Process.myTid();
					// Registers this call as the newest, so any earlier wallpaper thread now fails
					// its id checks.
					lastSetWallpaperThreadId = myThreadId;

					HttpClient httpClient = new DefaultHttpClient();
					URI imageURI = new URI(url);
					HttpGet httpRequest = new HttpGet();
					httpRequest.setURI(imageURI);
					HttpResponse httpResponse = httpClient.execute(httpRequest);

					InputStream inputStream = httpResponse.getEntity()
							.getContent();

					BitmapFactory.Options o = new BitmapFactory.Options();
					// The first pass reads only the image dimensions and allocates no pixels.
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(inputStream, null, o);

					final int REQUIRED_SIZE = 2048;

					int width_tmp = o.outWidth, height_tmp = o.outHeight;

					// The bounds pass has consumed the stream, so the image is requested a second
					// time below for the real decode.
					inputStream.close();

					// Decode with inSampleSize
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					// Integer division picks the subsample factor: a 5000x3000 image gives max(2,
					// 1) = 2. Images no larger than 2048 on both sides give 0, which the decoder
					// treats as no subsampling.
					o2.inSampleSize = Math.max(width_tmp / REQUIRED_SIZE,
							height_tmp / REQUIRED_SIZE);
					o2.inJustDecodeBounds = false;
					// RGB_565 stores two bytes per pixel instead of four, which halves the decoded
					// bitmap's memory; dithering smooths the reduced colour depth.
					o2.inPreferredConfig = Bitmap.Config.RGB_565;
					o2.inDither = true;
					
					// Skips the second download when a newer call started during the first one.
					if (myThreadId == lastSetWallpaperThreadId) {
						inputStream = httpClient.execute(httpRequest)
								.getEntity().getContent();
						System.gc();
						Bitmap myBitmap = BitmapFactory.decodeStream(
								inputStream, null, o2);
						inputStream.close();
						// Checked again after the long decode; a superseded thread only recycles
						// its bitmap.
						if (myThreadId == lastSetWallpaperThreadId) {
							if (width_tmp > REQUIRED_SIZE
									|| height_tmp > REQUIRED_SIZE) {
								Matrix m = new Matrix();
								RectF orig = new RectF(0, 0, width_tmp,
										height_tmp);
								RectF target = new RectF(0, 0, REQUIRED_SIZE,
										REQUIRED_SIZE);
								// A CENTER fit into a 2048x2048 square gives one uniform scale,
								// min(2048/width, 2048/height), read from matrix entries 0 and 4.
								// That scale comes from the original size but is applied to the
								// subsampled bitmap: 5000x3000 decodes to about 2500x1500, and the
								// scale 0.4096 gives about 1024x614.
								m.setRectToRect(orig, target,
										Matrix.ScaleToFit.CENTER);

								float[] values = new float[9];
								m.getValues(values);

								System.gc();
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap,
										(int) (myBitmap.getWidth() * values[0]),
										(int) (myBitmap.getHeight() * values[4]),
										true);
								// The full-size bitmap is freed as soon as the scaled copy exists,
								// so only one large bitmap stays alive.
								myBitmap.recycle();
								myBitmap = scaledBitmap;
							}

							WallpaperManager wpm = WallpaperManager
									.getInstance(context);
							wpm.setBitmap(myBitmap);

							Handler successHandler = new Handler(
									Looper.getMainLooper());
							successHandler.post(new Runnable() {

								public void run() {
									Toast.makeText(context, "Wallpaper Set",
											Toast.LENGTH_LONG).show();
								}
							});
						}
						// Reached both after installing and when superseded, so the decoded bitmap
						// is freed in either case.
						myBitmap.recycle();
					}
				} catch (Throwable t) {
					// Catching Throwable also covers an OutOfMemoryError from a large decode;
					// every failure ends in this one toast.
					Handler errorHandler = new Handler(Looper.getMainLooper());
					errorHandler.post(new Runnable() {

						public void run() {
							Toast.makeText(
									context,
									"Unable to set wallpaper. Please try another image, or check your free storage space and internet connectivity.",
									Toast.LENGTH_LONG).show();

						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches the resource list for speciesId and hands it to resourceFragment. The "data" array
	 * becomes {name, url} pairs for updateUrls, then the "css" array becomes {host, css} pairs for
	 * updateCss. A missing key or field makes the parse fail with a toast; because the urls are
	 * delivered first, a bad css section still leaves the urls applied.
	 */
	public static void getResources(final Context context,
			final ResourceFragment resourceFragment, final int speciesId) {
		final String url = String.format(resourcesUrl, speciesId);

		new Thread(new Runnable() {

			public void run() {
				try {
					int myThreadId = android.os.Process.myTid();
					lastGetResourcesThreadId = myThreadId;

					URL contentUrl = new URL(url);
					URLConnection urlConnection = contentUrl.openConnection();

					InputStream responseStream = urlConnection
							.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(responseStream, "UTF-8"));

					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					try {
						// readLine strips line breaks, so lines are joined with no separator; JSON
						// parsing tolerates this because raw line breaks can only be whitespace
						// between tokens.
						while ((inputStr = streamReader.readLine()) != null)
							responseStrBuilder.append(inputStr);
					} finally {
						// Closing in finally releases the stream even if reading fails, and the
						// exception still reaches the outer catch.
						responseStream.close();
					}

					final String jsonStr = responseStrBuilder.toString();

					// Older requests stop here. Parsing is posted to the main thread so the
					// fragment can be updated directly.
					if (myThreadId == lastGetResourcesThreadId) {
						Handler handler = new Handler(Looper.getMainLooper());

						handler.post(new Runnable() {

							public void run() {
								try {
									JSONObject json = new JSONObject(jsonStr);

									List<String[]> urls = new ArrayList<String[]>();
									JSONArray jsonUrls = json
											.getJSONArray("data");
									for (int i = 0; i < jsonUrls.length(); i++) {
										JSONObject jsonChild = jsonUrls
												.getJSONObject(i);
										urls.add(new String[] {
												jsonChild.getString("name"),
												jsonChild.getString("url") });
									}

									resourceFragment.updateUrls(urls);

									List<String[]> css = new ArrayList<String[]>();
									JSONArray jsonCss = json
											.getJSONArray("css");
									for (int i = 0; i < jsonCss.length(); i++) {
										JSONObject jsonChild = jsonCss
												.getJSONObject(i);
										css.add(new String[] {
												jsonChild.getString("host"),
												jsonChild.getString("css") });
									}

									resourceFragment.updateCss(css);
								} catch (Exception e) {
									Toast.makeText(
											context,
											"Unable to connect to service. Please check internet connectivity or try again later.",
											Toast.LENGTH_LONG).show();
								}
							}
						});

					}
				} catch (Exception e) {
					// Network and I/O failures on the worker thread are reported through the main
					// looper.
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {

						public void run() {
							Toast.makeText(
									context,
									"Unable to connect to service. Please check internet connectivity or try again later.",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Reverse-geocodes latitude and longitude into a short place title. The title is stored with
	 * Global.setLastLocationReceived and set as the activity's action bar title; if no place can
	 * be built, the coordinates are used instead.
	 */
	public static void getLocationName(final Context context, final Activity activity,
			final float latitude, final float longitude) {
		final String url = String.format(locationNameUrl, latitude, longitude);

		new Thread(new Runnable() {

			public void run() {
				try {
					int myThreadId = android.os.Process.myTid();
					lastGetLocationNameThreadId = myThreadId;

					URL contentUrl = new URL(url);
					URLConnection urlConnection = contentUrl.openConnection();

					InputStream responseStream = urlConnection
							.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(responseStream, "UTF-8"));

					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					try {
						while ((inputStr = streamReader.readLine()) != null)
							responseStrBuilder.append(inputStr);
					} finally {
						responseStream.close();
					}

					final String jsonStr = responseStrBuilder.toString();

					if (myThreadId == lastGetLocationNameThreadId) {
						Handler handler = new Handler(Looper.getMainLooper());

						handler.post(new Runnable() {

							public void run() {
								String admin1 = "";
								String admin2 = "";
								String country = "";
								try {
									JSONObject json = new JSONObject(jsonStr);
									
									// Only the first result's address components are read; an
									// empty results array throws, leaving all three parts empty so
									// the coordinate fallback applies.
									JSONArray addresses = json.getJSONArray("results")
													   .getJSONObject(0)
													   .getJSONArray("address_components");

									for (int i = 0; i < addresses.length(); i++) {
										JSONObject jsonChild = addresses.getJSONObject(i);

										// The types array is matched as its serialized text, so a
										// component is recognised when any of its type strings
										// contains the searched name.
										String types = jsonChild.getJSONArray("types")
												.toString().toLowerCase();
										String longName = jsonChild.getString("long_name").trim();

										// Checked in this order, so a component tagged with
										// several of these types fills only the first matching
										// part.
										if (types.indexOf("administrative_area_level_1") != -1) {
											admin1 = longName;
										} else if (types.indexOf("administrative_area_level_2") != -1) {
											admin2 = longName;
										} else if (types.indexOf("country") != -1) {
											country = longName;
										}
									}
								} catch (Exception e) {
								}

								// Prefers the first-level area over the second, then appends the
								// country. Area "Otago" with country "New Zealand" gives "Otago,
								// New Zealand", and a country alone gives just the country.
								String location = "";
								if (!admin1.equals("")) {
									location = admin1;
								} else {
									location = admin2;
								}

								if (!location.equals("") && !country.equals("")) {
									location += ", ";
								}

								location += country;

								if (location.equals("")) {
									// no location could be found so just return
									// lat lng numbers
									location = String.format("%.6f, %.6f",
											latitude, longitude);
								}
						
								// Saved so that onResume can show this title again when the
								// activity returns.
								Global.setLastLocationReceived(context, location);
								
								activity.getActionBar().setTitle(location);
							}
						});

					}
				} catch (Exception e) {
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {

						public void run() {
							Toast.makeText(
									context,
									"Unable to connect to service. Please check internet connectivity or try again later.",
									Toast.LENGTH_LONG).show();

						}
					});
				}
			}
		}).start();
	}

	/**
	 * Fetches sightings near latitude and longitude and posts them to fragmentResult. The JSON
	 * array holds one object per species plus an optional "_adjusted_radius" entry whose count is
	 * the search radius. That radius and the coordinates are stored in Global, where
	 * MapsActivity.drawMarker reads them back. oldLocation is the title restored if the fetch or
	 * the parse fails.
	 */
	public static void getBirds(final Context context,
			final ResultFragment fragmentResult, final float latitude,
			final float longitude, final String oldLocation) {
		final String url = String.format(birdsUrl, latitude, longitude);

		new Thread(new Runnable() {

			public void run() {
				try {
					int myThreadId = android.os.Process.myTid();
					lastGetBirdsThreadId = myThreadId;

					URL contentUrl = new URL(url);
					URLConnection urlConnection = contentUrl.openConnection();

					InputStream responseStream = urlConnection
							.getInputStream();
					BufferedReader streamReader = new BufferedReader(
							new InputStreamReader(responseStream, "UTF-8"));

					StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					try {
						while ((inputStr = streamReader.readLine()) != null)
							responseStrBuilder.append(inputStr);
					} finally {
						responseStream.close();
					}

					final String jsonStr = responseStrBuilder.toString();

					if (myThreadId == lastGetBirdsThreadId) {
						Handler handler = new Handler(Looper.getMainLooper());

						handler.post(new Runnable() {

							public void run() {
								try {
									JSONArray json = new JSONArray(jsonStr);

									SimpleDateFormat sdf = new SimpleDateFormat(
											"yyyy-MM-dd");

									List<Bird> birds = new ArrayList<Bird>();
									// Stays -1 when the response has no radius entry; drawMarker
									// treats -1 as no search area and draws only a marker.
									int radius = -1;

									// collect the birds; the special
									// "_adjusted_radius" entry carries the radius
									for (int i = 0; i < json.length(); i++) {
										JSONObject jsonChild = json
												.getJSONObject(i);

										String vernacularName = jsonChild
												.getString("vernacular_name");
										int count = jsonChild.getInt("count");

										if (vernacularName
												.equals("_adjusted_radius")) {
											radius = count;
										} else {
											// A "lastseen" value not in yyyy-MM-dd form makes
											// sdf.parse throw, which abandons the whole list.
											Bird bird = new Bird(
													jsonChild.getInt("species_id"),
													jsonChild.getString("scientific_name"), vernacularName, count,
													sdf.parse(jsonChild.getString("lastseen")),
													jsonChild.getString("months"));

											birds.add(bird);
										}
									}

									// With the fragment detached there is nothing to show, so the
									// throw sends control to the failure branch, which then only
									// restores the stored location.
									if (fragmentResult.getActivity() == null) {
										throw new Exception();
									}

							
									// Stored before drawMarker is called, because drawMarker reads
									// the radius and coordinates back from Global.
									Global.setLastReceivedRadius(context, radius);
									Global.setLastReceivedLatitude(context, latitude);
									Global.setLastReceivedLongitude(context, longitude);
									
									if (fragmentResult.getActivity() instanceof MapsActivity) {
										((MapsActivity) fragmentResult
												.getActivity()).drawMarker();
									}

									fragmentResult.hideLoading();
									fragmentResult.postResults(birds);
								} catch (Exception e) {
									// Invalidates any pending place-name request so its result
									// cannot replace oldLocation.
									lastGetLocationNameThreadId = -1;

									Global.setLastLocationReceived(context, oldLocation);
									
									if (fragmentResult.getActivity() != null) {
										fragmentResult.hideLoading();
										Toast.makeText(
												context,
												"Unable to connect to service. Please check internet connectivity or try again later.",
												Toast.LENGTH_LONG).show();
										fragmentResult.getActivity()
												.getActionBar()
												.setTitle(oldLocation);
										if (fragmentResult.getActivity() instanceof MapsActivity) {
											((MapsActivity) fragmentResult
													.getActivity())
													.drawMarker();
										}
									}
								}
							}
						});

					}
				} catch (Exception e) {
					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {

						public void run() {
							Toast.makeText(
									context,
									"Unable to connect to service. Please check internet connectivity or try again later.",
									Toast.LENGTH_LONG).show();
							// As in the parse-failure branch, the pending place-name result is
							// discarded, and the previous title and marker are restored.
							lastGetLocationNameThreadId = -1;

							Global.setLastLocationReceived(context, oldLocation);
							
							if (fragmentResult.getActivity() != null) {
								fragmentResult.getActivity()
										.getActionBar().setTitle(oldLocation);
								if (fragmentResult.getActivity() instanceof MapsActivity) {
									((MapsActivity) fragmentResult
											.getActivity())
											.drawMarker();
								}
							}
						}
					});
				}
			}
		}).start();
	}
}
