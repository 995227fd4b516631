public class SineTable 
{
	private static int[] sineTable;
	
	private static void buildSineTable() {
		// Generate sine base table
		// Size is a power of 4
		int size = 256;
		sineTable = new int[size];
		
		int i = 0;
		
		int fix_sin = 0;
		int fix_cos = 0x8000;
		
		// Step of 2 * pi / 256 in 1/0x8000 units
		int alphacou = 804;
		int alphasin = 804;
		
		    for(;i < (size >> 2); i++) 
		    {
		        sineTable[i] = fix_sin;

		        fix_cos -= (fix_sin * alphacou) >> 15;
		        fix_sin += (fix_cos * alphasin) >> 15;
		    }
		    sineTable[i++] = 0x8000;
		    for(; i <= (size >> 1); i++) 
		    {
		        sineTable[i] = sineTable[(size >> 2) - (i - (size >> 2))];
		    }
		    for(;i < size; i++) 
		    {
		        sineTable[i] = -sineTable[i - (size >> 1)];
		     }
		
	}
	
	/**
	 * Returns the sine of the given angle
	 * @param angle - 0x10000 is a full turn
	 * @returns sin(angle) * 0x8000
	 */
	public static final int sin(int angle)
	{
		int size = 256;
		int bitmask = size - 1;
		
		// Lazy static initialization
		if (sineTable == null) buildSineTable();
		int alpha = angle & bitmask;
		int index = (angle >> 8) & bitmask;
	
		// Linear interpolation
		return (sineTable[(index + 1) & bitmask] * alpha
					+ sineTable[index] * (size - alpha))
							>> 8;
	}

	public static final int cos(int angle)
	    {
	        return sin(angle + 0x4000);
	    }

}
