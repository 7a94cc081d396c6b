package com.e1c.fts.api.model;

/**
 * Type of an attribute value. The declaration order is relied on by EnumMap and EnumSet users.
 */
public enum FtsType {
	Unknown,
	Byte,
	Int16,
	Int32,
	Int64,
	Float32,
	Float64,
	Decimal128,
	BigInteger,
	BigDecimal,
	Uuid,
	Text,
	Binary,
	Base64,
	Boolean,
	Xml,
	HtmlPage,
	HtmlPart,
	DateTime,
	Uri
}
