/*
 * Keeps database change records as text lines in a TipLogger rooted at a folder whose path is
 * resolved to a full path at construction. Each FtsLogRecord is written as one digit for its event
 * value, a tab, then its record text, and each line read back is split at its first tab into event
 * and text. Reads collect matching records into one list, writes report the logger's counts and
 * times, and removeLogFiles deletes the files the logger lists for a time range, sorting each path
 * by outcome. close releases the logger.
 */
package com.e1c.fts.changes;

import com.e1c.base.collection.ILineList;
import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.FsException;
import com.e1c.base.io.IAsyncFlusher;
import com.e1c.base.log.ITipLogger;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.io.Fs;
import com.e1c.core.log.TipLogger;
import com.e1c.fts.api.changes.FtsLogEvent;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.changes.IFtsDbChangeLog;

import java.io.Closeable;
import java.util.Enumeration;

/**Лог изменений на уровне БД. Реализован поверх TipLogger. */
public class FtsDbChangeLog implements IFtsDbChangeLog, Closeable
	{
	protected String logFolderPath;
    protected TipLogger tipLogger;
    
    public FtsDbChangeLog(String logFolderPath, IAsyncFlusher asyncFlusher){
        // The resolved full path is both kept in the field and handed to the logger, so both refer
        // to the same folder.
        this.logFolderPath = Fs.getFullPath( logFolderPath );
        tipLogger = new TipLogger(this.logFolderPath, asyncFlusher);
        }

    /**Проверяет наличие записей изменений, начиная от заданной точки*/
    public boolean hasRecordsSince(IDateTime point){
        return tipLogger.hasRecordsSince(point);
        }

    /**Считает записи изменений, начиная от заданной точки*/
    public long countRecordsSince(IDateTime point){
        return tipLogger.countRecordsSince(point);
        }
    
    /**Читает записи изменений, начиная от заданной точки включительно и до опорной точки, не включая её,
     * но не более maxCount записей. Результат помещается целиком в одну коллекцию. */
    public ILineList<FtsLogRecord> readToList(IDateTime fromInclusive, IDateTime toExclusive, int maxCount){
        // Starts with room for 256 records and grows as needed; the logger applies the range and
        // the maxCount limit.
        LineList<FtsLogRecord> list = new LineList<>(256);
        // Each logger line is decoded back into event and text before it is added.
        tipLogger.forEach(fromInclusive, toExclusive, maxCount, (rec) -> list.add(convertRecord(rec)) );
        return list;
        }
    
    /**Записывает информацию об изменённых объектах в лог изменений */
    public WriteResults writeRecords(Enumeration<FtsLogRecord> records){
        // Records are encoded with their event prefix before the logger sees them, and the
        // logger's result fields are then copied into the API's WriteResults.
        ITipLogger.WriteResult writeResult = tipLogger.writeRecords(En.map(records, (rec)->convertRecord(rec)));
        WriteResults results = new WriteResults();
        results.countRecords = writeResult.countRecords;
        results.endTime = writeResult.endTime;
        results.startTime = writeResult.startTime;
        results.throttleWaitTime = writeResult.throttleWaitTime;
        return results;
        }

    /**Удаляет файлы между точками*/
    public RemoveFilesResult removeLogFiles(IDateTime fromInclusive, IDateTime toInclusive){
        // One entry per point in the range, each of which may carry several file paths.
        Enumeration<ITipLogger.LogFilesAtPoint> requiredFiles = tipLogger.listRequiredFiles(fromInclusive, toInclusive);
        RemoveFilesResult result = new RemoveFilesResult(fromInclusive, toInclusive);
        while( requiredFiles.hasMoreElements() ){
            ITipLogger.LogFilesAtPoint filesAtPoint = requiredFiles.nextElement();
            // Each file's failure is caught and recorded, so one failure does not stop deletion of
            // the rest.
            for( String filePath : filesAtPoint.filePaths ){
                try{
                    Fs.deleteFile(filePath);
                    result.removedFiles.add( filePath );
                    } catch (FileNotFoundException ex){
                        // A file that is already gone is listed apart from files whose deletion
                        // failed for other file system reasons.
                        result.notFoundFiles.add( filePath );
                    } catch (FsException ex){
                        result.failedToRemoveFiles.add( filePath );
                        }
                }
            }
        return result;
        }
    
    protected String convertRecord(FtsLogRecord record){
        // Room for the two-character event prefix plus the text, with one spare character.
        StringBuilder sb = new StringBuilder(record.record.length() + 3);
        sb.append( logEventToString(record.event) );
        sb.append( record.record );
        return sb.toString();
        }
    
    protected FtsLogRecord convertRecord(ITipLogger.Record record){
        // splitRecord returns two parts for any input, so both indexes are present.
        String[] parts = splitRecord( record.text );
        return new FtsLogRecord( stringToLogEvent( parts[0] ), parts[1] );
        }

    /**
     * Splits a stored line after its first tab. For example, "3\tdoc" has its tab at 1, which
     * becomes 2, giving "3\t" and "doc". Lines shorter than two characters or with no tab get the
     * prefix "0\t", so they decode as event value 0 with the whole line as text.
     */
    protected String[] splitRecord(String record){
        int len = record.length();
        if( len < 2 )
            return new String[]{ "0\t", record };
        int tabIndex = record.indexOf('\t');
        if( tabIndex < 0 )
            return new String[]{ "0\t", record };
        tabIndex++;
        return new String[]{ record.substring(0, tabIndex), record.substring(tabIndex) };
        }

    protected String logEventToString(FtsLogEvent ev){
        // The event is held in one character, so it reads back as the same value only for values 0
        // to 9; value 4, for example, becomes "4\t".
        return new String(new char[]{ (char)('0' + ev.value), '\t' });
        }

    protected FtsLogEvent stringToLogEvent(String ev){
        // Only the first character is read, for example '3' minus '0' gives 3.
        return FtsLogEvent.valueOf( ev.charAt(0) - '0' );
        }

    @Override
    public void close() {
        // Releases the logger's resources; the log cannot be used after this.
        tipLogger.close();
        }
    
    }
