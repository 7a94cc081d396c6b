package com.e1c.lucene.document;

import com.e1c.meta.Stateless;

/**
 * Packed points hold their dimensions one after another, bytesPerDim bytes each.
 */
@Stateless
public class PointTools {

	/**
	 * Splits a packed point into one array per dimension, e.g. 8 bytes with 4 bytes per dimension
	 * give two arrays of 4 bytes.
	 */
	public static byte[][] unpack(byte[] packed, int bytesPerDim) {
		int numDims = packed.length / bytesPerDim;
		byte[][] result = new byte[numDims][];
		for (int dim = 0; dim < numDims; dim++) {
			result[dim] = new byte[bytesPerDim];
			System.arraycopy(packed, dim * bytesPerDim, result[dim], 0, bytesPerDim);
		}
		return result;
	}
}
