package nu.welriza.moondeck.maps;

import nu.welriza.moondeck.foursquare2.Category;
import nu.welriza.moondeck.foursquare2.Venue;

public final class ChirpUtils {
	/**
	 * The venue's category marked primary, or null when it has none.
	 */
	public static Category primary_category(Venue venue) {
		if (venue.categories != null)
			for (Category c : venue.categories)
				if (c.primary)
					return c;
		return null;
	}
}
