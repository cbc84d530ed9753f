package com.chemaxon.clustering.wards;

/** Stand-in for the library's Lance-Williams merge rules: the dissimilarity of a cluster k to a merged a+b. */
public interface LanceWilliamsMerges {

	/**
	 * Stand-in plumbing.
	 *
	 * @return the dissimilarity of k to a+b from those of k to a, k to b and a to b, and the cluster sizes
	 */
	double merge(double dka, double dkb, double dab, int na, int nb, int nk);

	/** Ward's rule: ((na+nk) dka + (nb+nk) dkb - nk dab) / (na+nb+nk). */
	final class Wards implements LanceWilliamsMerges {

		@Override
		public double merge(final double dka, final double dkb, final double dab, final int na, final int nb,
				final int nk) {
			return ((na + nk) * dka + (nb + nk) * dkb - nk * dab) / (na + nb + nk);
		}
	}
}
