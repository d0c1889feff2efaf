/*
 * Keeps one record per named store in a file reached through X.m_sys. openRecordStore loads the
 * file into m_file, addRecord and setRecord rewrite the file whole and then replace m_file, and
 * getRecord copies from m_file without reading the file again.
 */
package javax.microedition.rms;

import x.X;

/**
 * One store is one file holding record 1: a 4-byte big-endian length, then the record's bytes.
 */
public class RecordStore
{
   String m_name;
   /**
    * The file's bytes, or null while the store has no record.
    */
   byte[] m_file;

   public int addRecord(byte[] data,int offset,int numBytes) throws RecordStoreException
   {
      write(data,offset,numBytes);
      // Every add replaces the single record and returns ID 1, so a second add overwrites the
      // first.
      return 1;
   }

   public void closeRecordStore()
   {
   }

   public int getNumRecords()
   {
      return m_file==null ? 0 : 1;
   }

   /**
    * Copies record 1 into buffer at offset and returns its length.
    */
   public int getRecord(int recordId,byte[] buffer,int offset)
   {
      int n=m_file.length-4;

      // The record ID is not checked, and buffer needs n bytes free from offset or arraycopy
      // throws.
      System.arraycopy(m_file,4,buffer,offset,n);
      return n;
   }

   /**
    * A missing store is created empty when create is true; otherwise this throws.
    */
   public static RecordStore openRecordStore(String name,boolean create) throws RecordStoreException
   {
      RecordStore store=new RecordStore();
      byte[] b=new byte[4];

      store.m_name=name;
      // Read first into 4 bytes for the length header, then into 4+n bytes for header and record.
      if(X.m_sys.xFileRead(name,b))
      {
         // Big-endian: bytes 00 00 01 02 give 258; the &255 masks stop the lower bytes from
         // sign-extending.
         int n=(b[0]<<24)|((b[1]&255)<<16)|((b[2]&255)<<8)|(b[3]&255);

         store.m_file=new byte[4+n];
         X.m_sys.xFileRead(name,store.m_file);
      }
      else if(!create) throw new RecordStoreException();
      return store;
   }

   public void setRecord(int recordId,byte[] data,int offset,int numBytes) throws RecordStoreException
   {
      write(data,offset,numBytes);
   }

   private void write(byte[] data,int offset,int numBytes) throws RecordStoreException
   {
      byte[] b=new byte[4+numBytes];

      // Big-endian to match openRecordStore; e.g. 258 is written as 00 00 01 02.
      b[0]=(byte)(numBytes>>24);
      b[1]=(byte)(numBytes>>16);
      b[2]=(byte)(numBytes>>8);
      b[3]=(byte)numBytes;
      System.arraycopy(data,offset,b,4,numBytes);
      if(!X.m_sys.xFileWrite(m_name,b)) throw new RecordStoreException();
      // Set only after the write succeeds, so a failed write leaves the old record readable.
      m_file=b;
   }
}
