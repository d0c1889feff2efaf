/*
 * Parses a resource into an array of 3D objects: either a single image, or a stream of sections
 * whose objects are decoded one by one into a shared index table. Section bytes are buffered in
 * m_ba with cursor m_bi, and every little-endian read helper advances that cursor. Objects refer
 * to each other by table index through readObj, which also marks the target as referenced. When
 * the stream ends, the unreferenced objects are returned as roots. All state is static, so calls
 * to load must not overlap.
 */
package altaria.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import x.X;

public class Loader
{
	/**
	 * Capacity of the object table; a file with more objects overruns it, and the exception is
	 * caught in load, which then returns null.
	 */
	static final int OMAX=200;

	static final boolean TRACE=false;
	/**
	 * Bytes of the section being parsed; every no-argument read helper takes from here.
	 */
	static byte[] m_ba;
	/**
	 * Read cursor into m_ba.
	 */
	static int m_bi;
	/**
	 * Maps a file object index to its decoded object; slot 0 stays empty because index 0 means a
	 * null reference.
	 */
	static Object3D[] m_objects;
	/**
	 * Parallel to m_objects; set by getObject when another object refers to that slot.
	 */
	static boolean[] m_oref;
	/**
	 * Next free index; starts at 1 for each load.
	 */
	static int m_oi;

	private static void objectsAdd(Object3D a)
	{
		m_objects[m_oi++]=a;
	}

	/**
	 * Resolves an index read from the file; 0 yields null without marking anything, and any other
	 * value also flags the slot as referenced so it is not returned as a root.
	 */
	private static Object3D getObject(int a)
	{
		if (a==0)
		{
			return null;
		}
		m_oref[a]=true;
		return m_objects[a];
	}

	/**
	 * Dispatches on the first byte: 0x89 or 0xff goes to loadImage, 0xab goes to section parsing,
	 * and anything else returns null. Any exception while parsing is swallowed, so the result is
	 * then null.
	 */
	public static Object3D[] load(String a) throws IOException
	{
		Object3D[] result=null;
		InputStream stream=null;

		try
		{
			stream=X.m_sys.xResOpen(a);
			if (stream==null)
			{
				return null;
			}
			int m=stream.read();
			if (m==0x89 || m==0xff)
			{
				result=loadImage(stream,m);
			}
			else
			if (m==0xab)
			{
				m_objects=new Object3D[OMAX];
				m_oref=new boolean[OMAX];
				m_oi=1;

				// Skips the 11 bytes that follow the first one before the first section begins.
				for(int i=1;i<12;i++)
				{
					stream.read();
				}

				for(;;)
				{
					int compression=stream.read();
					// read() returns -1 at end of stream, which ends the file and starts root
					// collection.
					if (compression==0xffffffff)
					{
						m_ba=null;
						stream.close();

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
						// Walks backwards, so roots come out in reverse index order. For example,
						// if object 3 refers to 1 and 2, and 4 refers to nothing, the result is
						// [4, 3].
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
					int len=readInt(stream);
					int dataLength=readInt(stream);

					// m_bi is reset here so that readCount, called during decompression setup,
					// sees a fresh section.
					m_bi=0;

					if (compression==0x00)
					{
						m_ba=readSection(stream,dataLength);
					}
					else
					if (compression==0x01)
					{
						// 13 equals the compression byte, the two ints just read and the int read
						// after the data, leaving only the compressed payload length.
						len=len-13;
						byte[] ba=readSection(stream,len);
						Inflater inf=new Inflater();
						inf.setInput(ba,0,len);
						ByteArrayOutputStream bo=new ByteArrayOutputStream();
						byte[] buf=new byte[8192];
						// Output is capped at the declared dataLength; a stalled inflater stops the loop
						// and the size check below rejects the section.
						try
						{
							while(!inf.finished() && bo.size()<dataLength)
							{
								int r=inf.inflate(buf,0,Math.min(buf.length,dataLength-bo.size()));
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
						if (bo.size()!=dataLength)
						{
							throw new IOException("Unable to decompress data.");
						}
						m_ba=bo.toByteArray();
					}
					else
					{
						throw new IOException("Unknown compression scheme.");
					}

					// Discards the int that follows each section's data.
					readInt(stream);

					m_bi=0;
					// Each object is a type byte, a length int and a body; the body is parsed by
					// type, and m_bi then jumps to objectEnd so that unread trailing fields are
					// skipped.
					while(m_bi<dataLength)
					{
						int objectType=readByte();
						int objectLength=readInt();

						int objectEnd=m_bi+objectLength;

						if (objectType==0)
						{
							// Reserves an index while leaving its slot null.
							m_oi++;
						}
						else
						if (objectType==0x01)
						{
							AnimationController self=new AnimationController();
							loadObject3D(self);
							objectsAdd(self);
							self.m_speed=readFloat();
							self.m_weight=readFloat();
							self.m_activeIntervalStart=readInt();
							self.m_activeIntervalEnd=readInt();
							self.m_referenceSequenceTime=readFloat();
							self.m_referenceWorldTime=readInt();
						}
						else
						if (objectType==0x02)
						{
							AnimationTrack self=new AnimationTrack();
							loadObject3D(self);
							objectsAdd(self);
							self.m_keyframe=(KeyframeSequence)readObj();
							self.m_controller=(AnimationController)readObj();
							self.m_propertyId=readInt();
						}
						else
						if (objectType==0x03)
						{
							Appearance self=new Appearance();
							loadObject3D(self);
							self.setLayer(readByte());
							self.setCompositingMode((CompositingMode)readObj());
							self.setFog((Fog)readObj());
							self.setPolygonMode((PolygonMode)readObj());
							self.setMaterial((Material)readObj());
							int p=readInt();
							for(int i=0;i<p;i++)
							{
								self.setTexture(i,(Texture2D)readObj());
							}
							objectsAdd(self);
						}
						else
						if (objectType==0x04)
						{
							Background self=new Background();
							loadObject3D(self);
							self.setColor(readRgba());
							self.setImage((Image2D)readObj());
							// Java evaluates arguments left to right, so the two bytes are
							// consumed in file order; the same applies to setCrop and the other
							// multi-read calls below.
							self.setImageMode(readByte(),readByte());
							self.setCrop(readInt(),readInt(),readInt(),readInt());
							self.setDepthClearEnable(readBoolean());
							self.setColorClearEnable(readBoolean());
							objectsAdd(self);
						}
						else
						if (objectType==0x05)
						{
							Camera self=new Camera();
							loadNode(self);
							// 48 reads a matrix, and every other value reads four floats;
							// perspective is applied only when the value is neither 48 nor 49.
							int projection=readByte();
							if (projection==48)
							{
								Transform transform=new Transform();
								transform.set(readMatrix());
							}
							else
							{
								float fovy=readFloat();
								float aspect=readFloat();
								float near=readFloat();
								float far=readFloat();
								if (projection!=49)
								{
									self.setPerspective(fovy,aspect,near,far);
								}
							}
							objectsAdd(self);
						}
						else
						if (objectType==0x06)
						{
							CompositingMode self=new CompositingMode();
							loadObject3D(self);
							self.setDepthTestEnable(readBoolean());
							self.setDepthWriteEnable(readBoolean());
							self.setColorWriteEnable(readBoolean());
							self.setAlphaWriteEnable(readBoolean());
							// A byte is skipped here and blending is always set to REPLACE,
							// whatever the file holds.
							readByte();

							self.setBlending(CompositingMode.REPLACE);
							// Converts the byte to 0..1; for example, 128 gives about 0.502.
							self.setAlphaThreshold(readByte()/(float)255);
							self.setDepthOffsetFactor(readFloat());
							self.setDepthOffsetUnits(readFloat());
							objectsAdd(self);
						}
						else
						if (objectType==0x08)
						{
							PolygonMode self=new PolygonMode();
							loadObject3D(self);
							self.setCulling(readByte());
							self.setShading(readByte());
							self.setWinding(readByte());
							self.setTwoSidedLightingEnable(readBoolean());
							self.setLocalCameraLightingEnable(readBoolean());
							self.setPerspectiveCorrectionEnable(readBoolean());
							objectsAdd(self);
						}
						else
						if (objectType==0x09)
						{
							Group self=new Group();
							loadGroup(self);
							objectsAdd(self);
						}
						else
						if (objectType==0x0a)
						{
							Image2D self=new Image2D();
							loadObject3D(self);
							int format=readByte();
							boolean isMutable=readBoolean();
							int w=readInt();
							int h=readInt();
							// Immutable images carry pixel data; mutable ones are created empty at
							// the given size.
							if (isMutable==false)
							{
								int plen=readCount(1);
								if (plen>0)
								{
									byte[] pal=new byte[plen];
									readFully(pal);
								}
								int length=readInt();

								// create receives the section buffer and the current offset; m_bi
								// is not advanced past the pixels here, the jump to objectEnd skips
								// them.
								self.create(format,w,h,m_ba,m_bi,length);
							}
							else
							{
								self.create(format,w,h);
							}
							objectsAdd(self);
						}
						else
						if (objectType==0x0b)
						{
							TriangleStripArray self=new TriangleStripArray();
							loadObject3D(self);

							int encoding=readByte();
							short offset=0;
							int[] idx=null;
							int op=0;
							// Encodings 0, 1 and 2 store a single start index as an int, byte or
							// short. 0x80, 0x81 and 0x82 store an explicit index list whose entry
							// width is passed to readCount for the bounds check.
							if (encoding==0)
							{
								op=readInt();
							}
							else
							if (encoding==1)
							{
								op=readByte();
							}
							else
							if (encoding==2)
							{
								op=readShort();
							}
							else
							if (encoding==0x80)
							{
								op=readCount(4);
								idx=new int[op];
								for(int i=0;i<op;i++)
								{
									idx[i]=readInt();
								}
								op=0;
							}
							else
							if (encoding==0x81)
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
							if (encoding==0x82)
							{
								op=readCount(2);
								idx=new int[op];
								for(int i=0;i<op;i++)
								{
									// readShort sign-extends, so the mask restores an unsigned
									// index; for example, 0xffff gives 65535 rather than -1.
									idx[i]=readShort()&0xffff;
								}
								op=0;
							}

							// Strip lengths are read after the index data in every encoding.
							int stripCount=readCount(4);
							int[] stripLengths=new int[stripCount];
							for(int i=0;i<stripCount;i++)
							{
								stripLengths[i]=readInt();
							}

							if (idx==null)
							{
								self.create((short)op,null,stripLengths);
							}
							else
							{
								self.create(offset,idx,stripLengths);
							}

							objectsAdd(self);
						}
						else
						if (objectType==0x0c)
						{
							Light self=new Light();
							loadNode(self);
							self.setAttenuation(readFloat(),readFloat(),readFloat());
							self.setColor(readRgb());
							self.setMode(readByte());
							self.setIntensity(readFloat());
							self.setSpotAngle(readFloat());
							self.setSpotExponent(readFloat());
							objectsAdd(self);
						}
						else
						if (objectType==0x0d)
						{
							Material self=new Material();
							loadObject3D(self);
							self.setColor(Material.AMBIENT,readRgb());
							self.setColor(Material.DIFFUSE,readRgba());
							self.setColor(Material.EMISSIVE,readRgb());
							self.setColor(Material.SPECULAR,readRgb());
							self.setShininess(readFloat());
							readBoolean();
							objectsAdd(self);
						}
						else
						if (objectType==0x0e)
						{
							Mesh self=new Mesh();
							loadMesh(self);
							objectsAdd(self);
						}
						else
						if (objectType==0x10)
						{
							SkinnedMesh self=new SkinnedMesh();
							loadMesh(self);
							objectsAdd(self);

							Group skeleton=(Group)readObj();
							self.m_skeleton=skeleton;
							// Rendering the skeleton once before skeletonize prepares its node
							// transforms. A missing skeleton throws, and the whole load then
							// returns null.
							skeleton.render(skeleton.cat(null),1.0f);
							skeleton.skeletonize();

							for(int i=0,n=readInt();i<n;i++)
							{
								Node node=(Node)readObj();
								int firstVertex=readInt();
								int vertexCount=readInt();
								self.addTransform(node,readInt(),firstVertex,vertexCount);
							}
						}
						else
						if (objectType==0x11)
						{
							Texture2D self=new Texture2D();
							loadTransformable(self);
							self.setImage((Image2D)readObj());

							self.setBlendColor(readRgb());
							self.setBlending(readByte());
							self.setWrapping(readByte(),readByte());
							int levelFilter=readByte();
							int imageFilter=readByte();
							// Nearest image filtering is replaced with linear before filtering is
							// applied.
							if (imageFilter==Texture2D.FILTER_NEAREST)
							{
								imageFilter=Texture2D.FILTER_LINEAR;
							}
							self.setFiltering(levelFilter,imageFilter);
							objectsAdd(self);
						}
						else
						if (objectType==0x13)
						{
							loadKeyframe();
						}
						else
						if (objectType==0x14)
						{
							loadVertexArray();
						}
						else
						if (objectType==0x15)
						{
							VertexBuffer self=new VertexBuffer();
							loadObject3D(self);

							self.setDefaultColor(readRgba());

							VertexArray positions=(VertexArray)readObj();

							// The array initializer reads the three bias floats in order, before
							// the scale float.
							float[] bias={readFloat(),readFloat(),readFloat()};

							float scale=readFloat();
							self.setPositions(positions,scale,bias);

							self.setNormals((VertexArray)readObj());
							self.setColors((VertexArray)readObj());

							for(int i=0,n=readInt();i<n;i++)
							{
								VertexArray texCoords=(VertexArray)readObj();
								float[] bias2={readFloat(),readFloat(),readFloat()};
								float scale2=readFloat();
								self.setTexCoords(i,texCoords,scale2,bias2);
							}

							objectsAdd(self);
						}
						else
						if (objectType==0xff)
						{
							loadXref();
						}
						else
						if (objectType==0x16)
						{
							// Added before its children are read; the index it receives is still
							// the next slot, because loadGroup adds nothing.
							World self=new World();
							objectsAdd(self);

							loadGroup(self);

							Object3D ref=readObj();
							// A missing or wrongly typed camera or background reference is
							// replaced by a default-constructed one, so the world always has both.
							if ((ref instanceof Camera)==false)
							{
								ref=new Camera();
							}
							self.setActiveCamera((Camera)ref);

							ref=readObj();
							if ((ref instanceof Background)==false)
							{
								ref=new Background();
							}
							self.setBackground((Background)ref);
						}
						else
						{
							// A type read here as nothing (fog, sprite, morphing mesh) still takes
							// its index, so later indices match table slots.
							objectsAdd(null);
						}

						m_bi=objectEnd;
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
			if (stream!=null)
			{
				stream.close();
			}
		}

		return result;
	}


	private static void loadGroup(Group a)
	{
		// Null child references are skipped, so the group gets only the children that resolve.
		loadNode(a);

		for(int i=0,n=readInt();i<n;i++)
		{
			Object3D o=readObj();
			if (o!=null)
			{
				a.addChild((Node)o);
			}
		}
	}

	/**
	 * m has already been consumed from the stream, so it is put back as byte 0. The rest is sized
	 * by available(), which assumes the whole resource is available at once.
	 */
	public static Object3D[] loadImage(InputStream stream,int m) throws IOException
	{
		int available=stream.available();

		byte[] ba=new byte[available+1];
		ba[0]=(byte)m;
		X.xReadFully(stream,ba,1,available);

		Object3D[] result=new Object3D[1];

		Image2D image=new Image2D();
		X.m_sys.xImageDecode(image,ba);
		result[0]=image;

		return result;
	}

	/**
	 * Reads a keyframe sequence with (componentCount+1) floats per keyframe: a time followed by
	 * the components. Values are filled only for encoding 0.
	 */
	private static void loadKeyframe()
	{
		KeyframeSequence a=new KeyframeSequence();
		loadObject3D(a);
		objectsAdd(a);

		a.m_interpolation=readByte();
		a.m_repeatMode=readByte();

		int encoding=readByte();

		a.m_duration=readInt();
		a.m_validRangeFirst=readInt();
		a.m_validRangeLast=readInt();
		a.m_componentCount=readInt();
		a.m_keyframeCount=readInt();
		// The long cast keeps the product from overflowing. The limit allows one byte per value,
		// so, for example, 3 components and 10 keyframes need 40 bytes to remain.
		if (a.m_componentCount<0 || a.m_keyframeCount<0 || ((long)a.m_componentCount+1)*a.m_keyframeCount>m_ba.length-m_bi)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}
		a.m_v=new float[(a.m_componentCount+1)*a.m_keyframeCount];
		int vi=0;
		if (encoding==0)
		{
			for(int k=0;k<a.m_keyframeCount;k++)
			{
				a.m_v[vi++]=readInt();
				for(int i=0;i<a.m_componentCount;i++)
				{
					a.m_v[vi++]=readFloat();
				}
			}
		}
	}

	/**
	 * Each submesh is a pair of index buffer and appearance, read in turn; readCount(8) bounds the
	 * count by two 4-byte references per pair.
	 */
	private static void loadMesh(Mesh a)
	{
		loadNode(a);

		VertexBuffer vb=(VertexBuffer)readObj();

		int count=readCount(8);
		IndexBuffer[] indexBuffers=new IndexBuffer[count];
		Appearance[] appearances=new Appearance[count];

		for(int i=0;i<count;i++)
		{
			indexBuffers[i]=(IndexBuffer)readObj();
			appearances[i]=(Appearance)readObj();
		}

		a.create(vb,indexBuffers,appearances);
	}

	private static void loadNode(Node a)
	{
		loadTransformable(a);
		a.setRenderingEnable(readBoolean());
		a.setPickingEnable(readBoolean());
		a.setAlphaFactor(readByte()/(float)255);
		a.setScope(readInt());
		// Alignment data, when present, is read and discarded.
		boolean hasAlignment=readBoolean();
		if (hasAlignment)
		{
			readByte();
			readByte();
			readInt();
			readInt();
		}
	}

	/**
	 * Reads the fields shared by all objects: user ID, animation tracks, then user parameters,
	 * which are skipped by ID and length-prefixed bytes.
	 */
	private static void loadObject3D(Object3D a)
	{
		a.setUserID(readInt());

		for(int i=0,n=readInt();i<n;i++)
		{
			a.addAnimationTrack((AnimationTrack)readObj());
		}

		int paramCount=readInt();
		for(int i=0;i<paramCount;i++)
		{
			readInt();

			byte[] ba=new byte[readCount(1)];
			readFully(ba);
		}
	}

	private static void loadTransformable(Transformable a)
	{
		loadObject3D(a);

		boolean hasComponents=readBoolean();
		if (hasComponents)
		{
			float tx=readFloat();
			float ty=readFloat();
			float tz=readFloat();
			// Only non-identity parts are applied: zero translation, unit scale and zero angle
			// leave the defaults untouched.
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

			float angle=readFloat();
			float ax=readFloat();
			float ay=readFloat();
			float az=readFloat();
			if (angle!=0)
			{
				a.setOrientation(angle,ax,ay,az);
			}
		}

		boolean hasMatrix=readBoolean();
		if (hasMatrix)
		{
			Transform matrix=new Transform();
			matrix.set(readMatrix());
			// An explicit matrix is stored directly in m_tr rather than through a setter.
			a.m_tr=matrix;
		}
	}

	private static void loadVertexArray()
	{
		VertexArray res=new VertexArray();
		loadObject3D(res);

		int componentSize=readByte();
		int componentCount=readByte();
		int encoding=readByte();
		int vertexCount=readShort();

		// The bound allows 1 byte per component for size 1 and 2 bytes otherwise, computed in long
		// to avoid overflow.
		if (vertexCount<0 || (long)vertexCount*componentCount*(componentSize==0x01?1:2)>m_ba.length-m_bi)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}

		res.create(vertexCount,componentCount,componentSize);

		if (componentSize==0x01)
		{
			byte[] ba=new byte[vertexCount*componentCount];

			if (encoding==0x00)
			{
				readFully(ba);
			}
			else
			{
				// Nonzero encoding stores deltas as running sums; e.g. deltas 5,3,-2 give 5,8,6.
				int sum=0;
				for(int i=0;i<ba.length;i++)
				{
					sum+=readByte();
					ba[i]=(byte)sum;
				}
			}

			res.set(0,vertexCount,ba);
		}
		else
		{
			short[] ba=new short[vertexCount*componentCount];

			if (encoding==0x00)
			{
				for(int i=0;i<ba.length;i++)
				{
					ba[i]=(short)readShort();
				}
			}
			else
			{
				// The sum is a short, so it wraps at 16 bits just as the byte sum wraps when cast.
				short sum=0;
				for(int i=0;i<ba.length;i++)
				{
					sum+=readShort();
					ba[i]=sum;
				}
			}

			res.set(0,vertexCount,ba);
		}

		objectsAdd(res);
	}

	/**
	 * Reads a zero-terminated name, opens it as a resource and decodes it as an image. Failure to
	 * read still consumes an index so that later references stay aligned.
	 */
	private static void loadXref()
	{
		String uri=readUtf();

		InputStream stream=X.m_sys.xResOpen(uri);
		if (stream==null)
		{
			// A reference that can't be opened still takes its index.
			objectsAdd(null);
			return;
		}

		try
		{
			int available=stream.available();
			byte[] ba=new byte[available];
			X.xReadFully(stream,ba,0,ba.length);
			Image2D image=new Image2D();
			X.m_sys.xImageDecode(image,ba);
			objectsAdd(image);
		}
		catch (IOException e)
		{
			objectsAdd(null);
		}
		finally
		{
			try { stream.close(); } catch (IOException e) {}
		}
	}

	private static void printExtent(VertexArray a,float loc,float[] values)
	{
	}

	static private boolean readBoolean()
	{
		return readByte()==1;
	}

	/**
	 * Rejects negative counts and any count whose items of the given byte size could not fit in
	 * the remaining section bytes; for example, with 100 bytes left and size 4, the maximum is 25.
	 */
	static private int readCount(int size)
	{
		int n=readInt();
		if (n<0 || n>(m_ba.length-m_bi)/size)
		{
			throw new IndexOutOfBoundsException("Count exceeds section data.");
		}
		return n;
	}

	/**
	 * Reads exactly n bytes in chunks of at most 8192, throwing if the stream ends first.
	 */
	private static byte[] readSection(InputStream stream,int n) throws IOException
	{
		if (n<0)
		{
			throw new IOException("Invalid section length.");
		}
		ByteArrayOutputStream bo=new ByteArrayOutputStream(Math.min(n,8192));
		byte[] buf=new byte[8192];
		while(bo.size()<n)
		{
			int r=stream.read(buf,0,Math.min(buf.length,n-bo.size()));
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
		return m_ba[m_bi++]&0xff;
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
		// Little-endian: the first byte read is the lowest.
		return (d<<24)|(c<<16)|(b<<8)|a;
	}

	static final int readInt()
	{
		byte[] b=m_ba;
		int i=m_bi;
		int a=b[i++]&0xff;
		int b1=b[i++]&0xff;
		int c=b[i++]&0xff;
		int d=b[i++]&0xff;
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

	/**
	 * Three bytes become an opaque ARGB value, with alpha forced to 0xff.
	 */
	static private int readRgb()
	{
		int i=m_bi;
		m_bi+=3;
		byte[] ba=m_ba;
		int a=0xff000000;
		a=a|(ba[i++]&0xff)<<16;
		a=a|(ba[i++]&0xff)<<8;
		a=a|(ba[i++]&0xff);
		return a;
	}

	static private int readRgba()
	{
		int i=m_bi;
		m_bi+=4;
		byte[] ba=m_ba;
		// The fourth byte becomes alpha; the shift by 24 discards the sign extension of the byte.
		int a=ba[i+3]<<24;
		a=a|(ba[i++]&0xff)<<16;
		a=a|(ba[i++]&0xff)<<8;
		a=a|(ba[i++]&0xff);
		return a;
	}

	static private int readShort()
	{
		int i=m_bi;
		byte[] b=m_ba;
		int a=b[i++]&0xff;
		byte b1=b[i++];
		m_bi=i;
		// The high byte stays signed, so the result is a sign-extended 16-bit value; for example,
		// bytes 0xff, 0xff give -1.
		return a|(b1<<8);
	}

	static private String readUtf()
	{
		StringBuffer b=new StringBuffer();
		for(;;)
		{
			// Each byte becomes one char, up to a zero byte, which is consumed but not appended.
			int a=m_ba[m_bi++]&0xff;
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
