/*
 * Stores string values by key in one device record store, with each key held as a record of the
 * form "#key#value". Each call opens the store, scans every record and closes it again, keeping no
 * cached state between calls. Lookups return "" when the key is absent or reading fails. Saves
 * overwrite matching records in place or append a new record, and return "" on success or the
 * exception message on failure.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData 
{
    /**
     * The record store is created on first use because every open passes true for
     * createIfNecessary.
     */
    private static String storeName = "SMadsserver";//name of the record store
    private static RecordStore recordStore;
    private SaveData( ) 
    {
    }
    public static String loadValue( String key )
    {
        String value = "";
        try 
        {
            recordStore = RecordStore.openRecordStore( storeName, true );
            // Every record is scanned with no early exit, so if a key appears more than once the
            // last match wins.
            for( int i = 1; i <= recordStore.getNumRecords(); ++i )
            {
                String forSearch = "#" + key + "#";
                byte[] data = recordStore.getRecord( i );
                String temp = new String( data );
                // A record is "#key#value", so only its start names its key.
                if( temp.startsWith( forSearch ) )
                {
                    // An empty result cannot be told apart from a missing key or a read error.
                    value = temp.substring(temp.indexOf( forSearch ) + forSearch.length() );
                }
            }
            recordStore.closeRecordStore( );
            return value;
        }
        catch( RecordStoreException e ) 
        {
            closeStore( );
            return "";
        }
    }
    /**
     * Rewrites every record that starts with this key. If none matches, it appends a new record.
     */
    public static String saveValue( String key, String newValue ) 
    {
        String resultRecord = "";
        try 
        {
            recordStore = RecordStore.openRecordStore( storeName, true );
            for( int i = 1; i <= recordStore.getNumRecords(); ++i )
            {
                String forSearch = "#" + key + "#";
                byte[] data = recordStore.getRecord(i);
                String temp = new String(data);
                if( temp.startsWith( forSearch ) )
                {
                    resultRecord = "#" + key + "#" + newValue;
                    // The record bytes are written with the platform default encoding, which
                    // loadValue's new String also uses to read them.
                    recordStore.setRecord(i, resultRecord.getBytes( ), 0, resultRecord.getBytes( ).length );
                }
            }
            // The store is closed before any append, because appendRecord opens it again itself.
            recordStore.closeRecordStore( );
            // resultRecord is reassigned only when a record matched, so it still holds the initial
            // literal exactly when no record has this key.
            if( resultRecord == "" )
            {
                return appendRecord( key, newValue );//in case of a new record
            }
            return "";
        }
        catch( RecordStoreException e ) 
        {
            closeStore( );
            return e.getMessage( );
        }
    }
    private static String appendRecord( String key, String value )
    {
        try 
        {
            recordStore = RecordStore.openRecordStore( storeName, true );
            String record =  "#" + key + "#" + value;
            recordStore.addRecord(record.getBytes( ), 0, record.getBytes( ).length );
            recordStore.closeRecordStore( );
            return "";
        } 
        catch (RecordStoreException e)
        {
            closeStore( );
            return e.getMessage( );
        }
    }
    /**
     * Closes the store after a failed read or write; a store that did not open stays as it is.
     */
    private static void closeStore( )
    {
        try 
        {
            if( recordStore != null )
            {
                recordStore.closeRecordStore( );
            }
        }
        catch( RecordStoreException e ) 
        {
        }
    }
}
