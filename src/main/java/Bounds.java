// An integer origin plus six short values.
public class Bounds
{
	/**
	 * Narrowed to short by the constructor's casts, as are the other five fields below.
	 */
	int originX;
	int originY;

	short minX;
	short minY;
	short maxX;
	short maxY;
	short depth;
	short height;

	/**
	 * The casts keep only the low 16 bits of the six trailing arguments, so 40000 is stored as
	 * -25536; the origins keep their full int range.
	 */
	Bounds( int originX, int originY, int minX, int minY, int maxX, int maxY, int depth, int height )
	{
		this.originX = originX;
		this.originY = originY;
		this.minX    = (short)( minX );
		this.minY    = (short)( minY );
		this.maxX    = (short)( maxX );
		this.maxY    = (short)( maxY );
		this.depth   = (short)( depth );
		this.height  = (short)( height );
	}
}
