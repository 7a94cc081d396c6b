/*
 * Information part of the in-process facade, offering only a boolean ping.
 */
package com.e1c.fts.api.facade;

public interface IFtsInfoFacade
{
	boolean ping();
}
