/*
 * Holds the four lighting colours as RGBA floats and a shininess value. Colours arrive as packed
 * ARGB ints through setColor and are unpacked by color, which also sets the defaults in the
 * constructor.
 */
package altaria.microedition.m3g;

public class Material extends Object3D
{
	public static final int AMBIENT=0x00000400;
	public static final int DIFFUSE=0x00000800;
	public static final int EMISSIVE=0x00001000;
	public static final int SPECULAR=0x00002000;

	float m_shininess;

	//RGBA
	float[] m_ambient;
	float[] m_diffuse;
	float[] m_specular;
	float[] m_emissive;

	/**
	 * Unpacks ARGB into RGBA order, each channel divided by 255.
	 */
	private void color(int a,float[] res)
	{
		res[0]=((a>>16)&255)/(float)255;	//r
		res[1]=((a>>8)&255)/(float)255;		//g
		res[2]=(a&255)/(float)255;		//b
		res[3]=((a>>24)&255)/(float)255;	//a
	}

	@Override
	public Object3D duplicate()
	{
		Material self=new Material();
		// New arrays from the constructor receive copies, so the duplicate shares no colour arrays
		// with this one.
		System.arraycopy(m_ambient,0,self.m_ambient,0,4);
		System.arraycopy(m_diffuse,0,self.m_diffuse,0,4);
		System.arraycopy(m_emissive,0,self.m_emissive,0,4);
		System.arraycopy(m_specular,0,self.m_specular,0,4);
		self.m_shininess=m_shininess;
		return self;
	}

	public Material()
	{
		m_ambient=new float[4];
		m_diffuse=new float[4];
		m_specular=new float[4];
		m_emissive=new float[4];
		// 0x33 is 51, giving 0.2 per channel; 0xcc gives 0.8 for diffuse.
		color(0xff333333,m_ambient);
		color(0xffcccccc,m_diffuse);
		color(0xff000000,m_specular);
		color(0xff000000,m_emissive);
	}

	public void setColor(int target,int argb)
	{
		// Target may combine constants, such as AMBIENT|DIFFUSE; each named colour is set.
		if ((target&AMBIENT)!=0)
		{
			color(argb,m_ambient);
		}
		if ((target&DIFFUSE)!=0)
		{
			color(argb,m_diffuse);
		}
		if ((target&SPECULAR)!=0)
		{
			color(argb,m_specular);
		}
		if ((target&EMISSIVE)!=0)
		{
			color(argb,m_emissive);
		}
	}
	public void setShininess(float a)
	{
		m_shininess=a;
	}
}
