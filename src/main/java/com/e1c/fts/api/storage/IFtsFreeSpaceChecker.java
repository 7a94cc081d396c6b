package com.e1c.fts.api.storage;

import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;

public interface IFtsFreeSpaceChecker
{
	/**
	 * May query the disk.
	 */
	void checkFreeSpace() throws FtsFreeSpaceNotEnoughException;

	/**
	 * Uses the last known result only.
	 */
	void checkFreeSpaceFast() throws FtsFreeSpaceNotEnoughException;
}
