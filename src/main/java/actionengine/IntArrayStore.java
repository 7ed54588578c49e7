/*
 * Stores an int array as one RMS record, written as consecutive 4-byte values through
 * DataOutputStream, and reads it back with DataInputStream. Each method opens the named store,
 * creating it if absent, and always passes the handle to closeStore in finally. The success paths
 * close the store themselves and null the handle, so it is not closed twice. All exceptions are
 * swallowed, so callers see defaults rather than errors.
 */
package actionengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/*
 * 
 *   用这个类以整数数组的形式读写记录存储
 */
  public final  class IntArrayStore
  {

 
  
     /**
      * The passed array only sets the result length. The method returns null when the store has no
      * records. If reading fails part-way, for example because the record holds fewer ints, the
      * values not yet read stay 0 and the partly filled array is returned.
      */
     final int[] loadInts( int [] array, String storeName, int recordID)
	{

		int [] result = new int[ array.length];
		RecordStore gameRS = null;
		try
		{

		 

			byte[] data = null;
			DataInputStream dataInputStream = null;
			ByteArrayInputStream byteInputStream = null;
			gameRS = RecordStore.openRecordStore( storeName, true );
			if ( gameRS.getNumRecords() != 0 )
			{
				data = gameRS.getRecord( recordID );

				byteInputStream = new ByteArrayInputStream( data );
				dataInputStream = new DataInputStream( byteInputStream );

				for ( int i = 0; i < result.length; i++ )
				{
					result[i] = dataInputStream.readInt();
				}
				dataInputStream.close();
				dataInputStream = null;
				byteInputStream.close();
				byteInputStream = null;

				// Closing and nulling here keeps closeStore in finally from closing the store a
				// second time.
				gameRS.closeRecordStore();
				gameRS = null;
			}
			else return null;
		}
		catch ( Exception e )
		{
		}
		finally
		{
			closeStore( gameRS );
		}
		
		return result;
	}

	 	final void saveInts(int [] array, String storeName, int recordID)
	{

		RecordStore gameRS = null;
		try
		{
			gameRS = RecordStore.openRecordStore( storeName, true );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );

			for ( int i = 0; i < array.length; i++ )
			{
				dos.writeInt(array[i] );
			}

			byte[] data = baos.toByteArray();

			int nRecords = gameRS.getNumRecords();
			// A new record is added when the store holds fewer records than recordID. Example: in
			// an empty store, recordID 1 takes the add path and RMS assigns id 1. Otherwise the
			// existing record is overwritten.
			if ( nRecords < recordID )
			{
				gameRS.addRecord( data, 0, data.length );
			}
			else
			{
				gameRS.setRecord( recordID, data, 0, data.length );
			}
			gameRS.closeRecordStore();
			gameRS = null;

			dos.close();
			dos = null;
			baos.close();
			baos = null;

		}
		catch ( Exception e )
		{
		}
		finally
		{
			closeStore( gameRS );
		}
	}

	/**
	 * Returns false both for an empty record and when getRecordSize throws, such as for an id that
	 * does not exist.
	 */
	final boolean hasRecord( String storeName, int recordID)
	{
		RecordStore gameRS = null;
		boolean hasRecord = false;
		try
		{
			gameRS = RecordStore.openRecordStore( storeName, true );
			if ( gameRS.getRecordSize( recordID ) == 0 )
			{
				hasRecord = false;
			} else 
			{
				hasRecord = true;
			}
		} catch ( Exception e ) 	{
		}
		finally
		{
			closeStore( gameRS );
		}
		return hasRecord;
	}

	// closes a store that an error or an early return left open
	private static void closeStore( RecordStore gameRS )
	{
		// Errors on close are ignored so that cleanup never throws.
		try
		{
			if ( gameRS != null )
			{
				gameRS.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
	}

}
