package altaria.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import x.X;

public class Loader
{
	/**
	 * Capacity of the object table; slot 0 is never filled because index 0 means a null reference.
	 */
	static final int OMAX=200;

	static final boolean TRACE=false;
	static byte[] m_ba;
	static int m_bi;
	static Object3D[] m_objects;
	static boolean[] m_oref;
	static int m_oi;

	private static void objectsAdd(Object3D a)
	{
		// Table indices are given in load order and must match the indices other objects use to
		// refer to this one. More than OMAX-1 objects overflows the table and the load yields
		// null.
		m_objects[m_oi++]=a;
	}

	private static Object3D getObject(int a)
	{
		if (a==0)
		{
			return null;
		}
		// A referenced object is not a root, so it is left out of the returned array.
		m_oref[a]=true;
		return m_objects[a];
	}

	public static Object3D[] load(String a) throws IOException
	{
		Object3D[] oo=null;
		InputStream ii=null;

		try
		{
			ii=X.m_sys.xResOpen(a);
			if (ii==null)
			{
				return null;
			}
			int m=ii.read();
			if (m==0x89 || m==0xff)
			{
				oo=loadImage(ii,m);
			}
			else
			if (m==0xab)
			{
				m_objects=new Object3D[OMAX];
				m_oref=new boolean[OMAX];
				m_oi=1;

				for(int i=1;i<12;i++)
				{
					ii.read();
				}

				for(;;)
				{
					int ct=ii.read();
					// read() returns -1 at end of stream, which is 0xffffffff.
					if (ct==0xffffffff)
					{
						m_ba=null;
						ii.close();

						// objects never referenced by another object are the roots
						int count=0;
						for(int i=1;i<m_oi;i++)
						{
							if (m_objects[i]!=null && !m_oref[i])
							{
								count++;
							}
						}

						Object3D[] res=new Object3D[count];
						int ri=0;
						// Roots are returned newest first, so the last loaded root is at index 0.
						for(int i=m_oi-1;i!=0;i--)
						{
							Object3D o=m_objects[i];
							if (o!=null && !m_oref[i])
							{
								res[ri++]=o;
							}
						}

						m_objects=null;
						return res;
					}
					int len=readInt(ii);
					int dl=readInt(ii);

					m_bi=0;

					if (ct==0x00)
					{
						m_ba=readSection(ii,dl);
					}
					else
					if (ct==0x01)
					{
						// The section length counts 13 bytes besides the data: the type byte, the
						// two header ints and the trailing int read after the data; e.g. len 113
						// leaves 100 compressed bytes.
						len=len-13;
						byte[] ba=readSection(ii,len);
						Inflater inf=new Inflater();
						inf.setInput(ba,0,len);
						ByteArrayOutputStream bo=new ByteArrayOutputStream();
						byte[] buf=new byte[8192];
						// Output is capped at the declared size dl; a stalled inflater stops the
						// loop and the size check below rejects the section.
						try
						{
							while(!inf.finished() && bo.size()<dl)
							{
								int r=inf.inflate(buf,0,Math.min(buf.length,dl-bo.size()));
								if (r==0 && (inf.needsInput() || inf.needsDictionary()))
								{
									break;
								}
								bo.write(buf,0,r);
							}
						}
						finally
						{
							inf.end();
						}
						// The IOException is caught in load, which then returns null.
						if (bo.size()!=dl)
						{
							throw new IOException("Unable to decompress data.");
						}
						m_ba=bo.toByteArray();
					}
					else
					{
						throw new IOException("Unknown compression scheme.");
					}

					// Trailing int of each section is read and ignored.
					readInt(ii);

					m_bi=0;
					while(m_bi<dl)
					{
						int ot=readByte();
						int olen=readInt();

						int cm=m_bi+olen;

						if (ot==0)
						{
							// Type 0 takes an index without storing an object, so later file
							// indices still match table slots; its null slot is skipped when
							// collecting roots.
							m_oi++;
						}
						else
						if (ot==0x01)
						{
							AnimationController sself=new AnimationController();
							loadObject3D(sself);
							objectsAdd(sself);
							sself.m_speed=readFloat();
							sself.m_weight=readFloat();
							sself.m_activeIntervalStart=readInt();
							sself.m_activeIntervalEnd=readInt();
							sself.m_referenceSequenceTime=readFloat();
							sself.m_referenceWorldTime=readInt();
						}
						else
						if (ot==0x02)
						{
							AnimationTrack sself=new AnimationTrack();
							loadObject3D(sself);
							objectsAdd(sself);
							sself.m_keyframe=(KeyframeSequence)readObj();
							sself.m_controller=(AnimationController)readObj();
							sself.m_propertyId=readInt();
						}
						else
						if (ot==0x03)
						{
							Appearance sself=new Appearance();
							loadObject3D(sself);
							sself.setLayer(readByte());
							sself.setCompositingMode((CompositingMode)readObj());
							sself.setFog((Fog)readObj());
							sself.setPolygonMode((PolygonMode)readObj());
							sself.setMaterial((Material)readObj());
							int p=readInt();
							for(int i=0;i<p;i++)
							{
								sself.setTexture(i,(Texture2D)readObj());
							}
							objectsAdd(sself);
						}
						else
						if (ot==0x04)
						{
							Background sself=new Background();
							loadObject3D(sself);
							sself.setColor(readRgba());
							sself.setImage((Image2D)readObj());
							sself.setImageMode(readByte(),readByte());
							sself.setCrop(readInt(),readInt(),readInt(),readInt());
							sself.setDepthClearEnable(readBoolean());
							sself.setColorClearEnable(readBoolean());
							objectsAdd(sself);
						}
						else
						if (ot==0x05)
						{
							Camera sself=new Camera();
							loadNode(sself);
							int et=readByte();
							if (et==48)
							{
								Transform tt=new Transform();
								tt.set(readMatrix());
							}
							else
							{
								float v=readFloat();
								float aspect=readFloat();
								float in=readFloat();
								float out=readFloat();
								if (et!=49)
								{
									sself.setPerspective(v,aspect,in,out);
								}
							}
							objectsAdd(sself);
						}
						else
						if (ot==0x06)
						{
							CompositingMode sself=new CompositingMode();
							loadObject3D(sself);
							sself.setDepthTestEnable(readBoolean());
							sself.setDepthWriteEnable(readBoolean());
							sself.setColorWriteEnable(readBoolean());
							sself.setAlphaWriteEnable(readBoolean());
							// This byte is read and ignored; blending is set to a fixed mode.
							readByte();

							sself.setBlending(68);
							// Maps the byte 0..255 to 0..1; e.g. 128 gives about 0.502.
							sself.setAlphaThreshold(readByte()/(float)255);
							sself.setDepthOffsetFactor(readFloat());
							sself.setDepthOffsetUnits(readFloat());
							objectsAdd(sself);
						}
						else
						if (ot==0x08)
						{
							PolygonMode sself=new PolygonMode();
							loadObject3D(sself);
							sself.setCulling(readByte());
							sself.setShading(readByte());
							sself.setWinding(readByte());
							sself.setTwoSidedLightingEnable(readBoolean());
							sself.setLocalCameraLightingEnable(readBoolean());
							sself.setPerspectiveCorrectionEnable(readBoolean());
							objectsAdd(sself);
						}
						else
						if (ot==0x09)
						{
							Group sself=new Group();
							loadGroup(sself);
							objectsAdd(sself);
						}
						else
						if (ot==0x0a)
						{
							Image2D sself=new Image2D();
							loadObject3D(sself);
							int ft=readByte();
							boolean isMutable=readBoolean();
							int w=readInt();
							int h=readInt();
							if (isMutable==false)
							{
								// Palette bytes are read and discarded.
								int plen=readCount(1);
								if (plen>0)
								{
									byte[] pal=new byte[plen];
									readFully(pal);
								}
								int nr=readInt();

								// create receives the section buffer and the current offset; m_bi
								// is not advanced past the pixels here, the jump to cm skips them.
								sself.create(ft,w,h,m_ba,m_bi,nr);
							}
							else
							{
								sself.create(ft,w,h);
							}
							objectsAdd(sself);
						}
						else
						if (ot==0x0b)
						{
							TriangleStripArray sself=new TriangleStripArray();
							loadObject3D(sself);

							int et=readByte();
							short onInit=0;
							int[] idx=null;
							int op=0;
							if (et==0)
							{
								op=readInt();
							}
							else
							if (et==1)
							{
								op=readByte();
							}
							else
							if (et==2)
							{
								op=readShort();
							}
							else
							if (et==0x80)
							{
								// Explicit index lists come as 4-, 2- or 1-byte entries; readCount
								// is given the matching entry width.
								op=readCount(4);
								idx=new int[op];
								for(int i=0;i<op;i++)
								{
									idx[i]=readInt();
								}
								op=0;
							}
							else
							if (et==0x81)
							{
								op=readCount(1);
								idx=new int[op];
								for(int i=0;i<op;i++)
								{
									idx[i]=readByte();
								}
								op=0;
							}
							else
							if (et==0x82)
							{
								op=readCount(2);
								idx=new int[op];
								for(int i=0;i<op;i++)
								{
									idx[i]=readShort()&0xffff;
								}
								op=0;
							}

							int opp=readCount(4);
							int[] zz=new int[opp];
							for(int i=0;i<opp;i++)
							{
								zz[i]=readInt();
							}

							if (idx==null)
							{
								sself.create((short)op,null,zz);
							}
							else
							{
								sself.create(onInit,idx,zz);
							}

							objectsAdd(sself);
						}
						else
						if (ot==0x0c)
						{
							Light sself=new Light();
							loadNode(sself);
							sself.setAttenuation(readFloat(),readFloat(),readFloat());
							sself.setColor(readRgb());
							sself.setMode(readByte());
							sself.setIntensity(readFloat());
							sself.setSpotAngle(readFloat());
							sself.setSpotExponent(readFloat());
							objectsAdd(sself);
						}
						else
						if (ot==0x0d)
						{
							Material sself=new Material();
							loadObject3D(sself);
							sself.setColor(Material.AMBIENT,readRgb());
							sself.setColor(Material.DIFFUSE,readRgba());
							sself.setColor(Material.EMISSIVE,readRgb());
							sself.setColor(Material.SPECULAR,readRgb());
							sself.setShininess(readFloat());
							readBoolean();
							objectsAdd(sself);
						}
						else
						if (ot==0x0e)
						{
							Mesh sself=new Mesh();
							loadMesh(sself);
							objectsAdd(sself);
						}
						else
						if (ot==0x10)
						{
							SkinnedMesh sself=new SkinnedMesh();
							loadMesh(sself);
							objectsAdd(sself);

							Group op=(Group)readObj();
							sself.m_skeleton=op;
							// A null skeleton reference throws here and fails the whole load.
							op.render(op.cat(null),1.0f);
							op.skeletonize();

							for(int oi=0,ok=readInt();oi<ok;oi++)
							{
								Node node=(Node)readObj();
								int firstVertex=readInt();
								int vertexCount=readInt();
								sself.addTransform(node,readInt(),firstVertex,vertexCount);
							}
						}
						else
						if (ot==0x11)
						{
							Texture2D sself=new Texture2D();
							loadTransformable(sself);
							sself.setImage((Image2D)readObj());

							sself.setBlendColor(readRgb());
							sself.setBlending(readByte());
							sself.setWrapping(readByte(),readByte());
							int f1=readByte();
							int f2=readByte();
							if (f2==210)
							{
								f2=209;
							}
							sself.setFiltering(f1,f2);
							objectsAdd(sself);
						}
						else
						if (ot==0x13)
						{
							loadKeyframe();
						}
						else
						if (ot==0x14)
						{
							loadVertexArray();
						}
						else
						if (ot==0x15)
						{
							VertexBuffer sself=new VertexBuffer();
							loadObject3D(sself);

							sself.setDefaultColor(readRgba());

							VertexArray zz=(VertexArray)readObj();

							float[] bias={readFloat(),readFloat(),readFloat()};

							float scale=readFloat();
							sself.setPositions(zz,scale,bias);

							sself.setNormals((VertexArray)readObj());
							sself.setColors((VertexArray)readObj());

							for(int i=0,iiLen=readInt();i<iiLen;i++)
							{
								VertexArray zzz=(VertexArray)readObj();
								float[] bias2={readFloat(),readFloat(),readFloat()};
								float scale2=readFloat();
								sself.setTexCoords(i,zzz,scale2,bias2);
							}

							objectsAdd(sself);
						}
						else
						if (ot==0xff)
						{
							loadXref();
						}
						else
						if (ot==0x16)
						{
							World sself=new World();
							objectsAdd(sself);

							loadGroup(sself);

							Object3D zt=readObj();
							// A missing or wrong-typed reference is replaced by a new default
							// object.
							if ((zt instanceof Camera)==false)
							{
								zt=new Camera();
							}
							sself.setActiveCamera((Camera)zt);

							zt=readObj();
							if ((zt instanceof Background)==false)
							{
								zt=new Background();
							}
							sself.setBackground((Background)zt);
						}
						else
						{
							// A type read here as nothing (fog, sprite, morphing mesh) still takes
							// its index, so later indices match table slots.
							objectsAdd(null);
						}

						// Jumps to the end recorded in the object header however much was parsed,
						// so skipped or unread trailing fields never shift the next object.
						m_bi=cm;
					}
				}
			}
			else
			{
				return null;
			}
		}
		catch(Exception e)
		{
			// any load failure yields null
		}
		finally
		{
			if (ii!=null)
			{
				ii.close();
			}
		}

		return oo;
	}


	private static void loadGroup(Group a)
	{
		loadNode(a);

		for(int i=0,iiLen=readInt();i<iiLen;i++)
		{
			Object3D o=readObj();
			if (o!=null)
			{
				a.addChild((Node)o);
			}
		}
	}

	public static Object3D[] loadImage(InputStream ii,int m) throws IOException
	{
		int aa=ii.available();

		// The format byte was already consumed, so it is put back in front of the rest; e.g. 999
		// available bytes give a 1000-byte buffer.
		byte[] ba=new byte[aa+1];
		ba[0]=(byte)m;
		X.xReadFully(ii,ba,1,aa);

		Object3D[] oo=new Object3D[1];

		Image2D qq=new Image2D();
		X.m_sys.xImageDecode(qq,ba);
		oo[0]=qq;

		return oo;
	}

	private static void loadKeyframe()
	{
		KeyframeSequence a=new KeyframeSequence();
		loadObject3D(a);
		objectsAdd(a);

		a.m_interpolation=readByte();
		a.m_repeatMode=readByte();

		int et=readByte();

		a.m_duration=readInt();
		a.m_validRangeFirst=readInt();
		a.m_validRangeLast=readInt();
		a.m_componentCount=readInt();
		a.m_keyframeCount=readInt();
		// Each keyframe is a time int plus componentCount floats; the long product avoids overflow
		// and bounds the allocation by the bytes left.
		if (a.m_componentCount<0 || a.m_keyframeCount<0 || ((long)a.m_componentCount+1)*a.m_keyframeCount>m_ba.length-m_bi)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}
		// e.g. 3 components and 10 keyframes give 40 floats.
		a.m_v=new float[(a.m_componentCount+1)*a.m_keyframeCount];
		int vi=0;
		if (et==0)
		{
			for(int ot=0;ot<a.m_keyframeCount;ot++)
			{
				a.m_v[vi++]=readInt();
				for(int i=0;i<a.m_componentCount;i++)
				{
					a.m_v[vi++]=readFloat();
				}
			}
		}
	}

	private static void loadMesh(Mesh a)
	{
		loadNode(a);

		VertexBuffer s1=(VertexBuffer)readObj();

		// Each submesh is two 4-byte references, hence the width of 8.
		int count=readCount(8);
		IndexBuffer[] it=new IndexBuffer[count];
		Appearance[] app=new Appearance[count];

		for(int i=0;i<count;i++)
		{
			it[i]=(IndexBuffer)readObj();
			app[i]=(Appearance)readObj();
		}

		a.create(s1,it,app);
	}

	private static void loadNode(Node a)
	{
		loadTransformable(a);
		a.setRenderingEnable(readBoolean());
		a.setPickingEnable(readBoolean());
		a.setAlphaFactor(readByte()/(float)255);
		a.setScope(readInt());
		boolean oz=readBoolean();
		if (oz)
		{
			// These fields are read only to keep the read position aligned.
			readByte();
			readByte();
			readInt();
			readInt();
		}
	}

	private static void loadObject3D(Object3D a)
	{
		a.setUserID(readInt());

		for(int i=0,iiLen=readInt();i<iiLen;i++)
		{
			a.addAnimationTrack((AnimationTrack)readObj());
		}

		// User parameters are an int plus a byte block each, read and dropped.
		int opp=readInt();
		for(int i=0;i<opp;i++)
		{
			readInt();

			byte[] ba=new byte[readCount(1)];
			readFully(ba);
		}
	}

	private static void loadTransformable(Transformable a)
	{
		loadObject3D(a);

		boolean oc=readBoolean();
		if (oc)
		{
			float tx=readFloat();
			float ty=readFloat();
			float tz=readFloat();
			// Identity values are skipped: zero translation, unit scale and zero angle.
			if (tx!=0 || ty!=0 || tz!=0)
			{
				a.setTranslation(tx,ty,tz);
			}

			float sx=readFloat();
			float sy=readFloat();
			float sz=readFloat();
			if (sx!=1 || sy!=1 || sz!=1)
			{
				a.setScale(sx,sy,sz);
			}

			float dd=readFloat();
			float ax=readFloat();
			float ay=readFloat();
			float az=readFloat();
			if (dd!=0)
			{
				a.setOrientation(dd,ax,ay,az);
			}
		}

		boolean oMatrix=readBoolean();
		if (oMatrix)
		{
			Transform dd=new Transform();
			dd.set(readMatrix());
			a.m_tr=dd;
		}
	}

	private static void loadVertexArray()
	{
		VertexArray res=new VertexArray();
		loadObject3D(res);

		int ct=readByte();
		int cc=readByte();
		int rw=readByte();
		int len=readShort();

		// Type 1 means 1-byte components, any other 2 bytes; a negative count from the signed
		// short is rejected.
		if (len<0 || (long)len*cc*(ct==0x01?1:2)>m_ba.length-m_bi)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}

		res.create(len,cc,ct);

		if (ct==0x01)
		{
			byte[] ba=new byte[len*cc];

			if (rw==0x00)
			{
				readFully(ba);
			}
			else
			{
				// Nonzero rw stores deltas as running sums; e.g. deltas 5,3,-2 give 5,8,6.
				int oaccu=0;
				for(int i=0;i<ba.length;i++)
				{
					oaccu+=readByte();
					ba[i]=(byte)oaccu;
				}
			}

			res.set(0,len,ba);
		}
		else
		{
			short[] ba=new short[len*cc];

			if (rw==0x00)
			{
				for(int i=0;i<ba.length;i++)
				{
					ba[i]=(short)readShort();
				}
			}
			else
			{
				short oaccu=0;
				for(int i=0;i<ba.length;i++)
				{
					oaccu+=(short)readShort();
					ba[i]=oaccu;
				}
			}

			res.set(0,len,ba);
		}

		objectsAdd(res);
	}

	private static void loadXref()
	{
		String ot=readUtf();

		InputStream ii=X.m_sys.xResOpen(ot);
		if (ii==null)
		{
			// A reference that can't be opened still takes its index.
			objectsAdd(null);
			return;
		}

		try
		{
			int aa=ii.available();
			byte[] ba=new byte[aa];
			X.xReadFully(ii,ba,0,ba.length);
			Image2D ic=new Image2D();
			X.m_sys.xImageDecode(ic,ba);
			objectsAdd(ic);
		}
		catch (IOException e)
		{
			objectsAdd(null);
		}
		finally
		{
			try { ii.close(); } catch (IOException e) {}
		}
	}

	private static void printExtent(VertexArray a,float loc,float[] values)
	{
	}

	static private boolean readBoolean()
	{
		// Only a byte of exactly 1 counts as true.
		return readByte()==1;
	}

	static private int readCount(int size)
	{
		int n=readInt();
		// Division keeps n*size from overflowing when checking against the bytes left.
		if (n<0 || n>(m_ba.length-m_bi)/size)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}
		return n;
	}

	private static byte[] readSection(InputStream ii,int n) throws IOException
	{
		if (n<0)
		{
			throw new IOException("Invalid section length.");
		}
		// Initial capacity is capped so a huge declared length does not preallocate.
		ByteArrayOutputStream bo=new ByteArrayOutputStream(Math.min(n,8192));
		byte[] buf=new byte[8192];
		// read may return fewer bytes than asked, so loop until n are in.
		while(bo.size()<n)
		{
			int r=ii.read(buf,0,Math.min(buf.length,n-bo.size()));
			if (r<0)
			{
				throw new IOException("Unexpected end of data.");
			}
			bo.write(buf,0,r);
		}
		return bo.toByteArray();
	}

	static private int readByte()
	{
		return ((int)m_ba[m_bi++])&0xff;
	}

	static private float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}

	static private void readFully(byte[] ba)
	{
		System.arraycopy(m_ba,m_bi,ba,0,ba.length);
		m_bi+=ba.length;
	}

	private static int readInt(InputStream i) throws IOException
	{
		int a=i.read();
		int b=i.read();
		int c=i.read();
		int d=i.read();
		// Little-endian: the first byte read is the least significant.
		return (d<<24)|(c<<16)|(b<<8)|a;
	}

	static final int readInt()
	{
		byte[] b=m_ba;
		int i=m_bi;
		int a=((int)b[i++])&0xff;
		int b1=((int)b[i++])&0xff;
		int c=((int)b[i++])&0xff;
		int d=((int)b[i++])&0xff;
		m_bi=i;
		return (d<<24)|(c<<16)|(b1<<8)|a;
	}

	private static float[] readMatrix()
	{
		float[] m=new float[16];
		for(int i=0;i<16;i++)
		{
			m[i]=readFloat();
		}
		return m;
	}

	static private Object3D readObj()
	{
		return getObject(readInt());
	}

	static private int readRgb()
	{
		int i=m_bi;
		m_bi+=3;
		byte[] ba=m_ba;
		// Alpha is forced opaque; readRgba takes alpha from the fourth byte.
		int a=0xff000000;
		a=a|(((int)ba[i++])&0xff)<<16;
		a=a|(((int)ba[i++])&0xff)<<8;
		a=a|(((int)ba[i++])&0xff);
		return a;
	}

	static private int readRgba()
	{
		int i=m_bi;
		m_bi+=4;
		byte[] ba=m_ba;
		int a=ba[i+3]<<24;
		a=a|(((int)ba[i++])&0xff)<<16;
		a=a|(((int)ba[i++])&0xff)<<8;
		a=a|(((int)ba[i++])&0xff);
		return a;
	}

	static private int readShort()
	{
		int i=m_bi;
		byte[] b=m_ba;
		int a=((int)b[i++])&0xff;
		byte b1=b[i++];
		m_bi=i;
		// The high byte stays signed, so the result ranges -32768..32767; bytes 0xff 0xff give -1.
		return a|(b1<<8);
	}

	static private String readUtf()
	{
		StringBuffer b=new StringBuffer();
		for(;;)
		{
			// Each byte becomes one char; the zero terminator is consumed but not appended.
			int a=((int)m_ba[m_bi++])&0xff;
			if (a==0)
			{
				break;
			}
			char z=(char)a;
			b.append(z);
		}
		return b.toString();
	}
}
