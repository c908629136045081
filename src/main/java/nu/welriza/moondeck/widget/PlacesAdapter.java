package nu.welriza.moondeck.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import nu.welriza.moondeck.app.App;
import nu.welriza.moondeck.app.pre.R;
import nu.welriza.moondeck.foursquare2.Category;
import nu.welriza.moondeck.foursquare2.Venue;
import nu.welriza.moondeck.maps.ChirpUtils;
import nu.welriza.moondeck.util.ImageCache;

/**
 * Adapter class for a list of places.
 * 
 *  Implements filtering and check-ins.
 */
public class PlacesAdapter extends BaseAdapter {

	/**
	 * Used to handle list item clicks in PlacesAdapter.
	 */
	public static interface Listener {
	
		/**
		 * Handle instant check-in (shortcut button in PlacesLayout)
		 * 
		 * @param place The place to instant check-in at
		 */
		abstract void instantClick(Place place);
		
		/**
		 * Handle a normal click (just clicking the item)
		 * 
		 * @param place The place that was clicked 
		 */
		abstract void normalClick(Place place);
		
	}
	
	/**
	 * Simple serializable class that can contain a generic object to 
	 * represent a place to check-in as well as some related information.
	 */
	public static class Place implements Serializable {
		private static final long serialVersionUID = -6625905840694940092L;
		/**
		 * Constructor
		 * 
		 * @param name The name of the place (also used for filtering)
		 * @param id An unique ID for the place (can be 0 but that will make checking for it inside a list harder)
		 * @param data Some serializable object you can set to reference the place in your own model
		 * @param image_url If applicable a URL to an image related to the place
		 */
		public Place(String name, long id, Serializable data, String image_url)
		{
			// Lowercased with a fixed locale, the same way setFilter lowercases the filter, so
			// matching ignores case and doesn't depend on the device language. The name must not
			// be null.
			this.filterable = name.toLowerCase(Locale.US);
			this.id = id;
			this.data = data;
			this.image_url = image_url;
		}
		
		/**
		 * The lowercased name used for filtering.
		 */
		String filterable;
		
		/**
		 * A unique identifier you can use to represent this place, used so we don't add items with duplicate IDs.
		 */
		long id;
		
		/**
		 * The URL of an image relating to this place.
		 */
		String image_url;
		
		/**
		 * The serializable object relating to this place.
		 */
		public Serializable data;
		
		/**
		 * Return the lat coordinate of this place or 666.0f if the place has no such information.
		 * 
		 * @return The lat coordinate of this place or 666.0f if the place has no such information.
		 */
		public float lat() {
			// 666 is outside the valid latitude range (±90), so callers can tell "no location"
			// from a real value. It is also returned when data is not a Venue.
			float lat = 666.0f;
			if (data instanceof Venue && ((Venue) data).location != null) {
				lat = ((Venue) data).location.lat;
			}
			return lat;
		}
		
		/**
		 * Return the lon coordinate of this place or 666.0f if the place has no such information.
		 * 
		 * @return The lon coordinate of this place or 666.0f if the place has no such information.
		 */
		public float lon() {
			float lng = 666.0f;
			if (data instanceof Venue && ((Venue) data).location != null) {
				lng = ((Venue) data).location.lng;
			}
			return lng;
		}
		
		/**
		 * Return the name of this place, or an empty string if the place is not a Venue.
		 * 
		 * @return The name of this place or an empty string.
		 */
		public String name() {
			// This is the Venue's own name, not the name passed to the constructor, so it can
			// differ from what filtering uses.
			String name = "";
			if (data instanceof Venue) {
				name = ((Venue) data).name;
			}
			return name;
		}
		
	}
	
	/**
	 * The layout used in the listview. It wraps an icon, a text box (with the part matching
	 * the current filter in bold) and a check-in button.
	 * 
	 */
	public class PlacesLayout extends LinearLayout implements View.OnClickListener {
		
		/**
		 * The image view for the place icon.
		 */
		ImageView iv;
		
		/**
		 * The text box showing the place name.
		 */
		TextView text;
		
		/**
		 * A button used for check-in.
		 */
		Button button;
		
		/**
		 * The current place represented by this row.
		 */
		Place place;
		
		/**
		 * Constructor, setup all children and callbacks.
		 */
		public PlacesLayout() {
			super(PlacesAdapter.this.context);
			
			setOrientation(LinearLayout.HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(0xff2A2A2A);
			
			iv = new ImageView(PlacesAdapter.this.context);
			
			text = new TextView(PlacesAdapter.this.context);
			text.setTextSize(18);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setHeight(App.dp(90));
			text.setPadding(App.dp(14), 0, App.dp(25), 0);
			text.setMaxLines(2);
			
			button = new Button(PlacesAdapter.this.context);
			
			addView(iv, new LinearLayout.LayoutParams(48, 48));
			((LinearLayout.LayoutParams) iv.getLayoutParams()).leftMargin = App.dp(15);
			((LinearLayout.LayoutParams) iv.getLayoutParams()).rightMargin = App.dp(20);
			addView(text);
			((LinearLayout.LayoutParams) text.getLayoutParams()).weight = 1.0f;
			addView(button);
			button.setOnClickListener(this);
			button.setVisibility(View.GONE);
			
			setOnClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if (listener != null) {
				// A button click with instant check-in disabled falls back to a normal click. With
				// no listener set, every click is ignored.
				if (v == button && can_instant_checkin) {
					listener.instantClick(place);
				} else {
					listener.normalClick(place);
				}
			}
		}
		
		/**
		 * Set the backing data model representing the contents of this row.
		 * 
		 * @param place The place stored in the listview that the row represent.
		 */
		public void setPlace(Place place) {
			// Rows are recycled, so the place is replaced on every bind. The row click and the
			// image callback in addPlace read this field to find the row's current place.
			this.place = place;
			if (place.data instanceof Venue) {
				Venue venue = (Venue) place.data;
				
				// The filter is already lowercased by setFilter. Only the first match in the name
				// is made bold.
				if (filter != null && filter.length() > 0 && place.filterable.contains(filter)) {					
					String filter_string = "";

					String s = venue.name;
					
					// For example, the name "Central Park" with the filter "park" gives start 8
					// and end 12, which produces "Central <b>Park</b>".
					int start = s.toLowerCase(Locale.US).indexOf(filter);
					int end = start + filter.length();
					
					// The name's own pieces are escaped, so only the added <b> is read as markup.
					if (start > 0) {
						filter_string += TextUtils.htmlEncode(s.substring(0, start));
					}
					
					filter_string += "<b>" + TextUtils.htmlEncode(s.substring(start, end)) + "</b>";
					
					if (end < s.length()) {
						filter_string += TextUtils.htmlEncode(s.substring(end, s.length()));
					}
					
					text.setText(Html.fromHtml(filter_string));
					
				} else {
					
					text.setText(venue.name);
					
				}
				
				
				button.setBackgroundResource(R.drawable.icon_row_checkin);
				
				// Before the download finishes this lookup returns null and the icon is cleared.
				// The download callback in addPlace sets the icon later on any visible row.
				iv.setImageBitmap(image_cache.get(place.image_url));
			}
		}
		
	}
		
	/**
	 * The callback for check-ins in the list.
	 */
	Listener listener;
	
	/**
	 * Controls if short-checkin is enabled.
	 */
	public boolean can_instant_checkin = true;
	
	/**
	 * The current filter for adapter.
	 */
	String filter;
	
	/**
	 * The list of items that satisfy the current filter.
	 */
	ArrayList<Place> filtered = new ArrayList<Place>();
	
	/**
	 * A cache of images used in this list.
	 */
	HashMap<String, Bitmap> image_cache = new HashMap<String, Bitmap>();
	
	/**
	 * The original list of items to filter from.
	 */
	ArrayList<Place> original = new ArrayList<Place>();
	
	/**
	 * The reference of the containing listview.
	 */
	ListView listview;
	
	/**
	 * Used to create new PlacesLayout instances.
	 */
	Context context;
	
	/**
	 * Constructor taking a context, used to create new PlacesLayout instances.
	 * 
	 * @param context The Context used to create new PlacesLayout instances
	 */
	public PlacesAdapter(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Add a Place to the adapter.
	 * 
	 * @param place The place to add
	 */
	public void addPlace(final Place place) {
		
		// Don't add items with the same id
		for (Place p : original) {
			// Linear scan; the first place with a given id is kept and later ones are dropped
			// silently.
			if (p.id == place.id) { return; }
		}
		
		original.add(place);
		// This is the overridden version, which rebuilds the filtered list so the new place
		// appears only if it matches the current filter.
		notifyDataSetChanged();
		if (place.image_url != null) {
			ImageCache.get_image(place.image_url, new ImageCache.Listener() {
				
				@Override
				protected void onDownloadComplete(Bitmap bitmap) {
					// Cached so rows bound later get the bitmap. Visible rows are matched by URL,
					// not by place, so every row sharing this image is updated.
					image_cache.put(place.image_url, bitmap);
					if (listview != null) {
						for (int i = 0; i < listview.getChildCount(); i++) {
							View v = listview.getChildAt(i);
							if (v instanceof PlacesLayout) {
								PlacesLayout l = (PlacesLayout) v;
								if (l.place.image_url != null) {
									if (l.place.image_url.equals(place.image_url)) {
										l.iv.setImageBitmap(bitmap);
									}
								}
								
							}
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * Quick helper to add a Place to the list using a Foursquare2 Venue.
	 * 
	 * @param foursquare_venue The foursquare Venue to add
	 */
	public void addVenue(Venue foursquare_venue) {
		String cat = null;
		Category category = ChirpUtils.primary_category(foursquare_venue);
		
		if (category != null) {
			// With no primary category there is no image URL, and addPlace skips the download.
			cat = category.icon;
		}
		
		// The id is the hash of the venue ID string. Two venues whose ID strings hash alike count
		// as duplicates, and only the first is added.
		addPlace(new PlacesAdapter.Place(foursquare_venue.name, foursquare_venue.id.hashCode(), foursquare_venue, cat));
	}
	
	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Object getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so it changes whenever the filter changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The adapter only ever creates PlacesLayout rows, so any recycled view is one.
		PlacesLayout view = (PlacesLayout) convertView;
		
		// Kept so the image download callback can reach the visible rows. This assumes the parent
		// is a ListView.
		this.listview = (ListView) parent;
		
		if (view == null) {
			view = new PlacesLayout();
		}
		
		view.setPlace(filtered.get(position));
		
		return view;
	}

	/**
	 * Check if a place matches the current filter.
	 * 
	 * @param item Place to filter
	 * @return True if it matches the filter
	 */
	public boolean matchesFilter(Place item) {
		// A filter that is only whitespace shows everything. Otherwise the filter is matched
		// as-is, including any spaces.
		if (filter == null || filter.trim().length() == 0) { return true; }
		return item.filterable.contains(filter);
	}

	@Override
	public void notifyDataSetChanged() {
		// Every data change goes through setFilter, so the filtered list always tracks the
		// original list.
		setFilter(filter);
	}
	
	/**
	 * Set the filter on the adapter, pass null to remove filtering.
	 * 
	 * @param str The new filter string to apply
	 */
	public void setFilter(String str) {
		this.filter = str;
		// Lowercased once here so matchesFilter and setPlace can compare directly against the
		// lowercased names.
		if (filter != null) { this.filter = this.filter.toLowerCase(Locale.US); }
		filtered.clear();
		for(Place item : original) {
			if(matchesFilter(item)) {
				filtered.add(item);
			}
		}
		// Calls super because this class's notifyDataSetChanged calls setFilter; calling the
		// override here would loop forever.
		super.notifyDataSetChanged();
	}
	
	/**
	 * Set a callback for Place item clicks.
	 * 
	 * @param listener The callback to invoke
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
}
