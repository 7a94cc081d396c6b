package com.e1c.lucene.text;

import com.e1c.meta.Dto;

/**
 * How found text fragments are cut and highlighted.
 */
@Dto
public class FragmentConfig implements Cloneable {

	/**
	 * The text field the fragments are taken from.
	 */
	public String fieldName = "content";

	/**
	 * Size of one fragment, in characters.
	 */
	public int fragmentSize = 100;

	public int maxNumFragments = 3;

	/**
	 * Put between fragments when they are joined.
	 */
	public String delimiter = "... ";

	/**
	 * Put before and after each found word.
	 */
	public String preTag = "<b>";
	public String postTag = "</b>";

	@Override
	public FragmentConfig clone() {
		try {
			return (FragmentConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
