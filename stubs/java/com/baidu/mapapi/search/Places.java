// Part of the Baidu Map SDK 2.x search stand-in (not an SDK class): the place list MKSearch answers
// from, read once from the classpath resource /places.txt (UTF-8 lines
// "name|address|city|latitude|longitude", '#' starts a comment line).
package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Places {
	private static final double EARTH_RADIUS = 6371000;

	static final class Place {
		final String name;
		final String address;
		final String city;
		final int latE6;
		final int lngE6;

		Place(String name, String address, String city, int latE6, int lngE6) {
			this.name = name;
			this.address = address;
			this.city = city;
			this.latE6 = latE6;
			this.lngE6 = lngE6;
		}

		GeoPoint point() {
			return new GeoPoint(latE6, lngE6);
		}
	}

	private static List<Place> sPlaces;

	private Places() {
	}

	static synchronized List<Place> all() {
		if (sPlaces == null) sPlaces = load();
		return sPlaces;
	}

	private static List<Place> load() {
		List<Place> places = new ArrayList<Place>();
		InputStream in = Places.class.getResourceAsStream("/places.txt");
		if (in == null) return places;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				String[] f = line.split("\\|");
				if (f.length < 5) continue;
				try {
					int latE6 = (int) Math.round(Double.parseDouble(f[3].trim()) * 1E6);
					int lngE6 = (int) Math.round(Double.parseDouble(f[4].trim()) * 1E6);
					places.add(new Place(f[0].trim(), f[1].trim(), f[2].trim(), latE6, lngE6));
				} catch (NumberFormatException e) {
					// a malformed line is skipped
				}
			}
		} catch (IOException e) {
			// whatever was read so far is kept
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return places;
	}

	/**
	 * The first place whose name contains key, else whose address contains key, else whose name
	 * key contains. A non-empty city keeps only places whose city it contains (or that contain it),
	 * unless that leaves none. Null when nothing matches.
	 */
	static Place find(String key, String city) {
		if (key == null || key.trim().length() == 0) return null;
		key = key.trim();
		List<Place> candidates = all();
		if (city != null && city.trim().length() > 0) {
			String c = city.trim();
			List<Place> inCity = new ArrayList<Place>();
			for (Place p : candidates) {
				if (c.contains(p.city) || p.city.contains(c)) inCity.add(p);
			}
			if (!inCity.isEmpty()) candidates = inCity;
		}
		for (Place p : candidates) {
			if (p.name.contains(key)) return p;
		}
		for (Place p : candidates) {
			if (p.address.contains(key)) return p;
		}
		for (Place p : candidates) {
			if (p.name.length() > 0 && key.contains(p.name)) return p;
		}
		return null;
	}

	/**
	 * The place nearest to point, or null when the list is empty.
	 */
	static Place nearest(GeoPoint point) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : all()) {
			double d = distance(point, p.point());
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/**
	 * Great-circle (haversine) distance in metres.
	 */
	static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
