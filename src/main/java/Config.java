/**
 * Holds fixed tuning data as static int tables with no logic, so what each slot means depends on
 * how the tables are indexed. Most are flat arrays read in fixed-width groups or arrays of rows,
 * so a change to a row's width or a table's length must match that indexing.
 */
public class Config
{
	/**
	 * Three rows of two values; RANGES below has the same shape, with the first value of each pair
	 * the smaller.
	 */
	public static final int[][] PRESETS = new int[][] { { 12, 4 }, { 8, 4 }, { 10, 5 } };
	public static final int[][] RANGES = new int[][] { { 110, 150 }, { 110, 130 }, { 110, 120 } };
	/**
	 * Read in pairs: the same seven second values follow 12 and then 24, giving 14 pairs.
	 */
	public final static int[] LEVEL_LAYOUT = { 12, 1, 12, 4, 12, 2, 12, 0, 12, 3, 12, 7, 12, 5, 24, 1, 24, 4, 24, 2, 24,
	        0, 24, 3, 24, 7, 24, 5 };
	/**
	 * Rows hold groups of three, so their lengths are multiples of three; rows 6 and 8 are empty
	 * and yield no groups.
	 */
	public final static int[][] rollTable = new int[][] { { 30, 1, 1000, 30, 2, 1000 },
	        { 20, 0, 1000, 20, 2, 1000, 20, 3, 1000 }, { 30, 0, 1000, 20, 1, 1000 },
	        { 15, 0, 1000, 15, 2, 1000, 15, 1, 1000 }, { 10, 0, 1000, 10, 1, 1000, 10, 2, 1000 },
	        { 5, 0, 1000, 5, 1, 1000, 5, 2, 1000 }, {}, { 30, 0, 1000, 30, 1, 1000, 30, 2, 1000 }, {} };
	public final static int MAX_LEVEL = 12;
	/**
	 * 36 + 12 = 48, and COLUMNS is 48 / 12 = 4; changing MAX_LEVEL shifts both.
	 */
	public final static int SLOT_COUNT = 36 + MAX_LEVEL;
	public final static int COLUMNS = SLOT_COUNT / 12;
	/**
	 * Read in pairs; where the first value is not 27, the second counts up from 0 to 36, and each
	 * 27 is paired with the next value from 1000 to 1010.
	 */
	public static final int[] LEVEL_TABLE = new int[] { 0, 0, 8, 1, 9, 2, 27, 1000, 1, 3, 8, 4, 16, 5, 27, 1001, 0, 6,
	        7, 7, 8, 8, 27, 1002, 1, 9, 2, 10, 5, 11, 27, 1003, 3, 12, 12, 13, 15, 14, 27, 1004, 5, 15, 9, 16, 16, 17,
	        27, 1005, 1, 18, 2, 19, 5, 20, 27, 1006, 3, 21, 12, 22, 15, 23, 27, 1007, 5, 24, 9, 25, 16, 26, 27, 1008, 1,
	        27, 2, 28, 5, 29, 27, 1009, 3, 30, 12, 31, 15, 32, 27, 1010, 5, 33, 9, 34, 16, 35, 22, 36, };
	/**
	 * STARS_FULL and STARS_HALF both hold 37 entries, so one index is valid in either.
	 */
	public final static int[] STARS_FULL = new int[] { 156, 220, 250, 300, 480, 460, 670, 1020, 880, 1160, 1180, 1100,
	        640, 820, 1300, 850, 1100, 1000, 1700, 1600, 1800, 1600, 1400, 1700, 1900, 1000, 1500, 1300, 1400, 1100,
	        1200, 1400, 1500, 2200, 1600, 2000, 2600,
	};
	public final static int[] STARS_HALF = new int[] { 80, 100, 150, 150, 200, 250, 350, 350, 400, 450, 500, 520, 350,
	        370, 650, 600, 550, 620, 650, 650, 550, 650, 700, 650, 700, 550, 720, 700, 450, 700, 700, 800, 700, 700, 800,
	        900, 1000, };
	public static final int[] SCREEN_SIZE = new int[] { 10, 208 };
	/**
	 * Rows have 1, 3 or 5 values; QUEST_SCRIPT uses machineTimes[1][0] + 1000, which is 4000 +
	 * 1000 = 5000.
	 */
	public static final int[][] machineTimes = new int[][] { { 4000, 3000, 2000 }, { 4000, 3500, 3000, 2000, 2000 },
	        { 5000, 4500, 4000 }, { 10000, 8000, 6000 }, { 0 }, { 0 }, { 3000, 2500, 2000 }, { 3000, 2500, 2000 }, { 0 },
	        { 4000, 3500, 3000, 2000, 2000 }, { 4000, 3500, 3000, 2000, 2000 }, };
	/**
	 * Nine rows of eleven values; in each row the first three fall by 20000 each, and -1 fills
	 * slots that some rows lack.
	 */
	public static final int[][] customerTable = new int[][] { { 160000, 140000, 120000, 10, 1, 3000, 10, 253, 589879,
	        589880, 589881 }, { 120000, 100000, 80000, 15, 1, 2500, 15, 254, 589873, 589874, 589875 },
	        { 100000, 80000, 60000, 5, 1, 1500, 20, 255, 589886, 589887, 589888 },
	        { 150000, 130000, 110000, 8, 1, 2000, 25, 256, 589889, 589890, 589891 },
	        { 80000, 60000, 40000, 30, 1, 1000, 50, 257, 589876, 589877, 589878 },
	        { 90000, 70000, 50000, 25, 1, 1500, 40, 258, 589892, 589893, 589894 },
	        { 110000, 90000, 70000, 20, 1, 2000, 25, 259, 589885, 655464, -1 },
	        { 130000, 110000, 90000, 20, 1, 3500, 30, 260, 589882, 589883, 589884 },
	        { 140000, 120000, 100000, 20, 1, 1000, 25, -1, 589882, -1, -1 }, };
	/**
	 * Read in pairs; the first values cover 288 to 304, each once.
	 */
	public static final int[] spinTable = new int[] { 288, 0, 294, 17, 289, 1, 298, 14, 297, 0, 292, 15, 300, 0, 290,
	        3, 293, 5, 302, 4, 304, 10, 295, 1, 303, 0, 296, 2, 301, 26, 299, 14, 291, 4 };
	/**
	 * Eleven rows of six; SPEED_TABLE, machineTimes and ANIM_TABLE also have eleven entries.
	 */
	public final static int[][] WEIGHTS = new int[][] { { 0, 0, 0, 100, 0, 0 }, { 0, 0, 100, 50, 0, 0 },
	        { 0, 0, 25, 25, 75, 0 }, { 0, 0, 50, 50, 50, 100 }, { 75, 50, 50, 50, 50, 50 },
	        { 50, 75, 50, 50, 50, 50 }, { 40, 40, 60, 50, 75, 20 }, { 40, 40, 60, 50, 75, 20 },
	        { 40, 40, 60, 50, 80, 20 }, { 40, 40, 60, 50, 80, 20 }, { 40, 40, 50, 50, 90, 20 }, };
	/**
	 * Read in groups of three.
	 */
	public final static int[] unlocks = new int[] { 0, 8, 234, 0, 1, 213, 1, 10000, 246, 2, 2, 218, 3, 0, 221, 4, 5,
	        233, 5, 4, 235, 6, 1, 214, 7, 1, 215, 8, 10002, 247, 9, 1, 216, 11, 10003, 248, 12, 7, 224, 14, 3, 227, 15,
	        6, 230, 17, 10004, 249, 18, 0, 222, 19, 2, 219, 20, 1, 217, 21, 6, 231, 23, 10007, 250, 24, 3, 228, 25, 7,
	        225, 26, 10006, 251, 27, 2, 220, 29, 10005, 252, 30, 0, 223, 31, 3, 229, 33, 7, 226, 35, 6, 232, };
	/**
	 * Every row has an even length and is read as pairs; customerTable[1][5] + 1000 gives 3500. Static
	 * fields initialize in textual order, so this table must stay below customerTable and
	 * machineTimes.
	 */
	public final static int[][] QUEST_SCRIPT = new int[][] {
	        { 5, 300, 0, 200, 3, 1, 5, 1500, 0, 213, 5, 600, 3, 0, 5, 1500, 0, 234, 5, 250, 4, -1, 6, 0,
	                5, 600, 0, 202, 0, 203, 7, 2 },
	        { 5, 250, 3, -1, 5, 1500, 1, -1, 5, 600, 4, -1 },
	        { 5, customerTable[1][5] + 1000, 0, 204, 11, 3 },
	        { 22, 3, 5, machineTimes[1][0] + 1000, 17, 0, 0, 205, 8, 4, 19, 0, 0, 211, 8, 9, 20, 0 },
	        { 5, 500, 0, 206, 9, 5 },
	        { 5, 200, 0, 207, 10, 6 },
	        { 6, 0, 6, 0, 5, 500, 0, 236, 21, 11 },
	        { 5, 200, 12, 0 },
	        { 5, 200, 14, 0, 4, -1, 16, 7, 15, 0 },
	        { 0, 212, 18, 10 },
	        { 0, 204, 11, -1 },
	        { 0, 237, 21, 12 },
	        { 5, 1500, 0, 239, 11, 13 },
	        { 22, 13, 5, machineTimes[1][0] + 1000, 17, 0, 0, 238, 8, 14, 19, 0, 0, 211, 8, 9, 20, 0 },
	        { 5, 500, 0, 240, 11, 15 },
	        { 22, 15, 5, machineTimes[1][0] + 1000, 17, 0, 0, 241, 8, 16, 19, 0, 0, 211, 8, 9, 20, 0 },
	        { 5, 200, 9, 17 },
	        { 5, 500, 0, 242, 9, 18 },
	        { 5, 1500, 0, 209 }, };
	/**
	 * Rows of four values each.
	 */
	public final static int[][] achievementGoals = new int[][] { { 0, 100, 57, 86 }, { 2, 50, 58, 87 }, { 3, 25, 59, 88 },
	        { 4, 25, 60, 89 }, { 6, 25, 61, 90 }, { 7, 50, 62, 91 }, { 8, 50, 63, 92 }, { 9, 1, 64, 93 },
	        { 13, 75, 65, 94 }, { 14, 75, 66, 95 }, { 15, 50, 67, 96 }, { 16, 50, 68, 97 }, { 17, 10, 69, 98 },
	        { 18, 5, 70, 99 }, { 19, 12, 83, 109 }, { 19, 24, 82, 109 }, { 19, 36, 81, 109 }, { 19, 48, 80, 109 },
	        { 21, 3, 79, 108 }, { 20, 5, 84, 110 }, { 20, 10, 85, 110 }, { 22, 5, 75, 104 }, { 23, 5, 76, 105 },
	        { 1, 5, 78, 107 }, { 24, 10, 77, 106 }, { 25, 1, 71, 100 }, { 26, 1, 72, 101 }, { 27, 1, 73, 102 },
	        { 40, 1, 74, 103 }, };
	/**
	 * Each row starts with one lead value; the first and last rows follow it with groups of three,
	 * the others with pairs.
	 */
	public final static int[][] stageScripts = new int[][] {
	        {
	                -1, 0, 655465, 172, 0, 655466, 173, 0, 655467, 174, 0,
	        655477, 175, 0, 655475, 176, 0, 655478, 177,
	        },
	        { 12, 3, 146, }, { 13, 3, 153, }, { 16, 5, 138, },
	        { 21, 3, 147, }, { 25, 4, 139, 3, 140, 4, 141, 3, 142, 4, 143, 3, 144, }, { 26, 5, 145, },
	        { 150, 2, 148, 1, 149, 2, 150, 1, 151, 2, 152, }, { 151, 2, 154, 1, 155, 2, 156, },
	        { 152, 2, 157, 1, 158, 2, 159, 1, 160, }, { 153, 2, 161, 1, 162, 2, 163, 1, 164, },
	        { 154, 2, 165, 1, 166, 2, 167, 1, 168, 6, 169, 2, 170, 1, 171, },
	        { 36, 0, 655468, 179, 0, 655469, 180, 0, 655470, 181, 0, 655479, 182, 0, 655481, 183, 0, 655480, 184, },
	};
	public final static int[] SPEED_TABLE = new int[] { 60, 100, 180, 70, 80, 90, 100, 100, 100, 100, 100, };
	/**
	 * Twelve rows of three: the first values run 124 to 135 and the last values are all 100.
	 */
	public final static int[][] questions = new int[][] { { 124, 0, 100 }, { 125, 2, 100 }, { 126, 0, 100 },
	        { 127, 2, 100 }, { 128, 1, 100 }, { 129, 2, 100 }, { 130, 2, 100 }, { 131, 1, 100 }, { 132, 2, 100 },
	        { 133, 0, 100 }, { 134, 1, 100 }, { 135, 1, 100 }, };
	/**
	 * Rows of two values, in runs of four, four and three identical entries.
	 */
	public final static int[][] ANIM_TABLE = new int[][] { { 250, 4 }, { 250, 4 }, { 250, 4 }, { 250, 4 }, { 300, 5 },
	        { 300, 5 }, { 300, 5 }, { 300, 5 }, { 400, 6 }, { 400, 6 }, { 400, 6 }, };
}
