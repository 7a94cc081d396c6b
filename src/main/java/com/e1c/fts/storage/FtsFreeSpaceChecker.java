/*
 * Decides whether the disk holding a folder is short of space and throws when it is. The full
 * check reads total and free space at most once per second and caches the result under the
 * object's lock. The fast check only reads that cached flag. Space is short when under ten percent
 * of the disk is free, a rule subclasses can replace by overriding calcFreeSpaceNotEnough.
 */
package com.e1c.fts.storage;

import com.e1c.core.io.Fs;
import com.e1c.fts.api.exception.FtsFreeSpaceNotEnoughException;
import com.e1c.fts.api.storage.IFtsFreeSpaceChecker;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

@Threadsafe
public class FtsFreeSpaceChecker
    implements IFtsFreeSpaceChecker
{
    protected final String checkFolder;
    protected final long minUpdatePeriod = 1000;

    protected long lastCheckTime;
    protected double lastFreeSpacePercent;
    protected long lastFreeSpace;
    protected boolean isFreeSpaceNotEnough;

    public FtsFreeSpaceChecker(String checkFolder)
    {
        this.checkFolder = Objects.requireNonNull(checkFolder);
        // With lastCheckTime at 0 the first full check always queries the disk, and until then the
        // fast check reports enough space.
        lastCheckTime = 0;
        lastFreeSpace = 0;
        isFreeSpaceNotEnough = false;
        lastFreeSpacePercent = 0;
    }

    @Override
    public void checkFreeSpace()
        throws FtsFreeSpaceNotEnoughException
    {
        // Queries the disk at most once per minUpdatePeriod.
        if (updatedFreeSpaceNotEnough())
            throw newFreeSpaceNotEnoughException();
    }

    @Override
    public void checkFreeSpaceFast()
        throws FtsFreeSpaceNotEnoughException
    {
        // Uses the last computed result without querying the disk.
        if (isFreeSpaceNotEnough())
            throw newFreeSpaceNotEnoughException();
    }

    public boolean isFreeSpaceNotEnough() {
        synchronized (this) {
            return isFreeSpaceNotEnough;
        }
    }

    public synchronized long getLastCheckTime() {
        return lastCheckTime;
    }

    protected boolean updatedFreeSpaceNotEnough() {
        final long time = System.currentTimeMillis();
        long delta = time - getLastCheckTime();
        if (delta < minUpdatePeriod) {
            return isFreeSpaceNotEnough();
        }
        // The disk is read outside the lock, so concurrent callers may query it at the same time;
        // the last one to enter the block sets the stored values.
        final long total = Fs.getTotalSpace(checkFolder);
        final long free = Fs.getFreeSpace(checkFolder);
        // For 40 GB free of 500 GB the percent is 8.0, below 10, so space counts as short.
        final double percent = free  * 100.0 / total;
        synchronized (this) {
            lastFreeSpacePercent = percent;
            lastFreeSpace = free;
            lastCheckTime = time;

            isFreeSpaceNotEnough = calcFreeSpaceNotEnough(lastFreeSpacePercent, total, free);

            return isFreeSpaceNotEnough;
        }
    }

    protected boolean calcFreeSpaceNotEnough(final double freeSpacePercent, final long totalSpace, final long freeSpace) {
        return freeSpacePercent < 10.0;
    }

    protected FtsFreeSpaceNotEnoughException newFreeSpaceNotEnoughException() {
        throw new FtsFreeSpaceNotEnoughException("Disk free space limit has been reached.");
    }

}
