package com.e1c.fts.query;

/**
 * Restricts a value to one attribute, e.g. title:word.
 */
public class AttrQuery extends TextQueryAbstract {
}
