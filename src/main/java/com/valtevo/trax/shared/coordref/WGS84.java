/*
 * Computes distances between Coords in metres. getDistance iterates on the ellipsoid and falls
 * back to the spherical getDistanceFast when the iteration does not settle within 100 rounds.
 * getKmPerLong gives the east-west scale at a latitude.
 */
package com.valtevo.trax.shared.coordref;

import com.valtevo.trax.shared.shape.Coord;

/**
 * Distances on the WGS84 ellipsoid, in metres.
 */
public class WGS84 {
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double B = A * (1 - F);
	/**
	 * (2a + b) / 3 is about 6371009 m; the spherical formula uses it as its radius.
	 */
	private static final double MEAN_RADIUS = (2 * A + B) / 3;

	private static final WGS84 INSTANCE = new WGS84();

	public static WGS84 getInstance() {
		return INSTANCE;
	}

	/** @return kilometres per degree of longitude at the given latitude */
	public static double getKmPerLong(double lat) {
		double phi = Math.toRadians(lat);
		double e2 = F * (2 - F);
		double sin = Math.sin(phi);
		// The prime-vertical radius times cos φ gives the radius of the parallel. Multiplying by
		// π/180 turns it into metres per degree, and dividing by 1000 into km: 111.32 at the
		// equator and about 55.80 at 60°.
		return Math.PI * A * Math.cos(phi) / (180 * Math.sqrt(1 - e2 * sin * sin)) / 1000;
	}

	/** Vincenty's inverse formula; falls back to the fast distance where it does not converge. */
	public double getDistance(Coord from, Coord to) {
		double l = Math.toRadians(to.getLon() - from.getLon());
		double u1 = Math.atan((1 - F) * Math.tan(Math.toRadians(from.getLat())));
		double u2 = Math.atan((1 - F) * Math.tan(Math.toRadians(to.getLat())));
		double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
		double lambda = l, sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM;
		int iterations = 100;
		double lambdaP;
		do {
			double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			// Coincident points give sinSigma 0, which the next lines would divide by, and their
			// distance is 0.
			if (sinSigma == 0) return 0;
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;
			// cosSqAlpha is 0 only for lines along the equator, and cos2SigmaM is set to 0 there
			// to avoid dividing by zero.
			cos2SigmaM = cosSqAlpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			double c = F / 16 * cosSqAlpha * (4 + F * (4 - 3 * cosSqAlpha));
			lambdaP = lambda;
			lambda = l + (1 - c) * F * sinAlpha
					* (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iterations > 0);
		// iterations reaches 0 only when all 100 rounds ran without lambda settling to within
		// 1e-12, as can happen for nearly antipodal points.
		if (iterations == 0) return getDistanceFast(from, to);
		double uSq = cosSqAlpha * (A * A - B * B) / (B * B);
		double a = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double b = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = b * sinSigma * (cos2SigmaM + b / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- b / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		return B * a * (sigma - deltaSigma);
	}

	public double getDistanceFast(Coord from, Coord to) {
		return getDistanceFast(from.getLat(), from.getLon(), to.getLat(), to.getLon());
	}

	/** Haversine distance on a sphere of the mean radius. */
	public double getDistanceFast(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Math.min stops rounding from pushing the asin argument past 1, which would give NaN.
		return 2 * MEAN_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
