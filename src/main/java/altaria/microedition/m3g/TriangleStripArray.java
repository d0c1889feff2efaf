/*
 * Turns strip lengths, with either explicit indices or consecutive indices from a start value,
 * into one short index array. Strips are joined into a single strip by repeating the last index of
 * one strip and the first index of the next, with one more repeat when needed so that each strip
 * starts at an even position. When idx holds exactly three indices per stride entry, they are
 * stored as a plain triangle list and m_triangles is set.
 */
package altaria.microedition.m3g;

public class TriangleStripArray extends IndexBuffer
{

  void create( short offset, int[] idx, int[] stride )
  {
    int i;
    int n=stride.length;
    // one index triple per strip: store as plain triangles
    if ( idx != null && idx.length==n*3 )
    {
	short[] idx16 = new short[idx.length];
	for ( i=0; i<idx.length; i++) idx16[i]=(short) idx[i];
	m_short=idx16;
	m_n=idx.length;
	m_triangles=true;
	return;
    }
    int tstriplen = 0;
    int size = 0;
    
    // strips are joined by degenerate triangles, keeping each strip on an even start
    for ( i=0; i<n-1; i++)
      {
      int a = stride[i];
      size+=a;
      tstriplen+=2+a;
      if ( (tstriplen&1)!=0 ) tstriplen++;
      }
    tstriplen+=stride[n-1];
    size+=stride[n-1];
    // Zero total indices returns with no index array set.
    if ( size == 0 )
      return;
    short[] tstrip = new short[tstriplen];

    int u,v=0,w=0;

    
    tstriplen=0;
    for ( u=0; u<n; u++)
      {
      if ( u != 0 )
	{
	tstrip[tstriplen]=tstrip[tstriplen-1];
	tstriplen++;
	if ( (tstriplen&1)==0 )
	  {
	  tstrip[tstriplen]=tstrip[tstriplen-1];
	  tstriplen++;
	  }
	if ( idx != null )
	  tstrip[tstriplen]=(short)idx[w];
	else
	  tstrip[tstriplen]=offset;

	tstriplen++;
	}

      for ( v=stride[u]; v>0; v-- )
	{ 
	if ( idx == null )
	  {
	  tstrip[tstriplen]=offset;
	  offset++;
	  }
	else
	  {
	  tstrip[tstriplen]=(short)idx[w];
	  w++;
	  }
	tstriplen++;
	}
      }

    m_n=tstriplen;
    m_short=tstrip;
  }

  TriangleStripArray( )
  {
  }

  public TriangleStripArray( int[] idx, int[] stride )
  {
    create( (short) 0, idx, stride );
  }

  public TriangleStripArray( int startindex, int[] stride )
  {
    create( (short) startindex, null, stride );
  }

}
