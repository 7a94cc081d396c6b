package com.e1c.base.text;

import com.e1c.base.BytesSegment;

/**
 * Binary data held as text in an encoding such as hex or Base64.
 */
public interface IHexData {

	/**
	 * The bytes the text encodes.
	 * 
	 * @throws com.e1c.base.exception.IllegalFormatException when the text is not a valid encoding
	 */
	BytesSegment getDecodedBytes();
}
