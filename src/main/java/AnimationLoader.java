/*
 * Loads animation sprites into a shared cache keyed by integer id, following a fixed plan of step
 * ids split into groups. Callers run countLevels first so the per-type unlock counts and the
 * preferred slot are set. They then walk a group chunk by chunk with loadChunk, which hands each
 * step to loadStep. In group 2, several index ranges load only when unlock rules allow it, checked
 * against Config.unlocks and the Actor tables. getAnimation and getAnimationById read from the
 * same cache, and flushPending builds a second sprite for ids that loadStep recorded in the
 * pending range.
 */
import java.util.Hashtable;

public class AnimationLoader {
	
	/**
	 * Maps an Integer id to its Sprite. An id is created once and kept across groups, so an id
	 * planned in several groups is built only the first time it is reached.
	 */
	private static Hashtable animationCache = new Hashtable();
	
	// Animations that flushPending creates again
	public static int[] pendingIds;
	/**
	 * Number of valid entries in pendingIds; flushPending counts it back down to zero.
	 */
	public static int pendingCount;
	
	// Animation load plan, grouped in chunks of 50
	private final static int[][] stepTable = {{589845,589846,589847,589848,589849,589850,589851,589852,655423,655424,655425,655432,655426,655427,655428,655429,655430,655431,655433},{655471,655472},{655460,655461,655462,655463,655457,524289,524290,524291,524292,524293,524294,524295,524296,524297,524298,524299,524300,524301,524302,524303,524304,524305,524306,524307,524308,524309,524310,524311,524312,524313,524314,524315,524316,524317,524318,524319,524320,524321,524322,524323,524324,524325,524326,524327,524328,524329,524330,524331,524332,524333,524334,524335,524336,524337,524338,524339,524340,524341,524342,524343,524344,524345,524346,524347,524348,524349,524350,524351,524352,524353,524354,524355,524356,524357,524358,524359,524360,524361,524362,524363,524364,524365,524366,524367,524368,524369,655502,655501,524370,524371,524372,524373,524374,524375,524376,524377,524378,524379,524380,524381,524382,524383,524384,524385,524386,524387,524388,524389,524390,524391,524392,524393,524394,524395,524396,524397,524398,524399,524400,524401,524402,589824,589825,589826,589827,589828,589829,589830,589831,589832,589833,589834,655485,589835,589837,589836,589838,589839,589840,589841,589842,589843,589844,589845,589846,589847,589848,589849,589850,589851,589852,589853,589854,589855,589856,589857,589858,589859,589860,589861,589862,589863,589864,589865,589866,589867,589868,589869,589870,589871,589872,589873,589874,589875,589876,589877,589878,589879,589880,589881,589882,589883,589884,589885,655464,589886,589887,589888,589889,589890,589891,589892,589893,589894,589895,589896,589897,589898,589899,589900,589901,589902,589903,589904,589905,589906,589907,589908,589909,589910,589911,589912,589913,589914,589915,589916,589917,589918,589919,589920,589921,589922,589923,589924,589925,589926,589927,589928,589929,589930,589931,589932,589933,589934,589935,589936,589937,589938,589939,589940,589941,589942,589943,589944,589945,589946,589947,589948,589949,589950,589951,589952,589953,589954,589955,589956,589957,589958,589959,589960,589961,589962,589963,589964,589965,589966,589967,589968,589969,589970,589971,589972,589973,589974,589975,589976,589977,589978,589979,589980,655360,655361,655362,655363,655364,655365,655366,655367,655368,655369,655370,655371,655372,655373,655374,655375,655376,655377,655378,655379,655380,655381,655382,655383,655484,655493,655434,655497,655496,655489},{-1,655499,655500,655384,655385,655360,655361,655362,655386,655387,589842,589843,589844,655388,589845,589846,589847,589848,589849,589850,589851,589852,589853,589854,589855,589856,589857,589858,589859,589860,589861,589862,589863,589864,589865,589866,655389,655390,655391,655392,655393,655394,655395,655396,655397,655398,655399,655400,655401,655402,655403,655404,655405,655406,655407,655408,655409,655410,655411,655412,655413,655414,655415,655416,655417,655419,655418,655420,655421,655422},{655434,655474,655476,655473,655482,655465,655466,655467,655477,655475,655478,655468,655469,655470,655479,655481,655480}};
	/**
	 * Each first/last pair bounds an inclusive index range inside group 2, found by id at class
	 * initialisation. loadStep tests the ranges in the order A, B, C, D, E, F, so the first
	 * matching range decides a step's rule.
	 */
	private final static int firstStepA = indexOfStep(2,589900);
	private final static int lastStepA = indexOfStep(2,589922);
	private final static int firstStepB = indexOfStep(2,589925);
	private final static int lastStepB = indexOfStep(2,589950);
	private final static int firstStepC = indexOfStep(2,589951);
	private final static int lastStepC = indexOfStep(2,589959);
	private final static int firstPendingStep = indexOfStep(2,589963);
	private final static int lastPendingStep = indexOfStep(2,589973);
	private final static int firstStepD = indexOfStep(2,655363);
	private final static int lastStepD = indexOfStep(2,655493);
	private final static int firstStepE = indexOfStep(2,589876);
	private final static int lastStepE = indexOfStep(2,589895);
	private final static int firstStepF = indexOfStep(2,524314);
	private final static int lastStepF = indexOfStep(2,524349);

	private static int[] levelCounts; // per type, number of entries unlocked up to the current level
	private static int preferredSlot; // type of the entry unlocked exactly at the current level, or -1
	private static int level;

	/**
	 * Returns the position of the first occurrence of stepId in the row. It returns -1 when the id
	 * is absent or is -1 itself, so a later duplicate in the row is never returned.
	 */
	private static int indexOfStep(int group, int stepId) {
		int[] steps = stepTable[group];
		for (int idx=0; idx<steps.length; idx++) {
			if (stepId == -1) return -1;
			if (stepId == steps[idx]) return idx;
		}
		return -1;
	}

	// Counts the entries of each type unlocked up to the given level
	// and remembers the type unlocked exactly at that level
	public static void countLevels(int minLevel, int minId) {
		// Sized 11, so every counted type below 10000 in Config.unlocks must be between 0 and 10.
		levelCounts = new int[11];
		preferredSlot = -1;
		// Config.unlocks is read as triples: level first, then type, and the third value is not
		// used here. Types of 10000 or more are not counted. Example: triples (0,3,…) and (2,5,…)
		// with countLevels(2,0) give levelCounts[3]=1, levelCounts[5]=1 and preferredSlot=5.
		for (int idx = 0; idx < Config.unlocks.length/3; idx++) {
			if (minLevel >= Config.unlocks[3*idx] && Config.unlocks[3*idx+1] < 10000) {
				levelCounts[Config.unlocks[3*idx+1]]++;
				// Level 0 never sets a preferred slot. When several entries unlock exactly at
				// minLevel, the last one in the array wins.
				if (minLevel > 0 && minLevel == Config.unlocks[3*idx] && minId == 0) {
					preferredSlot = Config.unlocks[3*idx+1];
				}
			}
		}
	}
	
	// Unloading a group keeps its animations cached: later screens share them with other groups
	public static void unloadChunk(int group) {
	}

	public static void setLevel(int level) {
		AnimationLoader.level = level;
	}
	
	public static int chunkCount(int group) {
		// Example: group 1 has two steps, so 1 + 2/50 gives 1 chunk.
		return 1 + stepTable[group].length / 50;
	}

	public static void loadChunk(int group, int chunk, int param) {
		// Chunk c covers step indexes 50c to 50c+49, and indexes past the end of the row are
		// skipped.
		for (int step=chunk*50; step < (chunk+1)*50; step++) {
			if (step < stepTable[group].length)
				loadStep(group, step, param);
		}
	}
	
	public static void loadStep(int group, int stepIndex, int param) {
		// Determine animation animId based on group and step index
		StatusText.logWhen(stepIndex >= 0 && stepIndex < stepTable[group].length,"Illegal loading step");
		// logWhen above only reports a bad index and does not stop execution, so this return keeps
		// the array access in range for indexes at or past the end.
		if (stepIndex >= stepTable[group].length) return;
		int stepId = stepTable[group][stepIndex];
		// -1 marks an empty slot in the plan and loads nothing.
		if (stepId == -1) return;
		
		// Load the step if the current level demands it
		if (group == 2) {
			// param is passed through as the level to the rule checks. Ranges A and B compare
			// against the frames counted by countLevels, so countLevels must have run first.
			if (stepIndex >= firstStepA && stepIndex <= lastStepA) {
				if (!matchesRules(stepId,Actor.frameIds)) return;
			}
			else if (stepIndex >= firstStepB && stepIndex <= lastStepB) {
				if (!matchesRules(stepId,Actor.hitFrameIds)) return;
			}
			else if (stepIndex >= firstStepC && stepIndex <= lastStepC) {
				if (!canLoadStep(param,stepId)) return;
			}
			else if (stepIndex >= firstStepD && stepIndex <= lastStepD) {
				// Range D loads only when param is 1000 or more.
				if (param < 1000) return;
			}
			else if (stepIndex >= firstStepE && stepIndex <= lastStepE) {
				if (!hasSpecialStep(stepId,param)) return;
			}
			else if (stepIndex >= firstStepF && stepIndex <= lastStepF) {
				if (!hasFlagStep(param)) return;
			}
		}
		
		// Check if the step has already been loaded
		Integer id = new Integer(stepId);
		Sprite s = (Sprite)animationCache.get(id);
		// A cached id returns here, before the pending bookkeeping, so a step is never recorded as
		// pending twice.
		if (s!= null) return;
		
		// Get the image and create the animation
		s = new Sprite(ImageCache.getFrameSet(stepId), true);
		 
		// Steps in the pending range are remembered for flushPending
		if (stepIndex >= firstPendingStep && stepIndex <= lastPendingStep) {
			// The pending array is created on first use with ten slots. Pending steps beyond ten
			// are not recorded.
			if (pendingIds == null) {
				pendingIds = new int[10];
				pendingCount = 0;
			}
			if (pendingCount < pendingIds.length) {
				pendingIds[pendingCount++] = stepId;
			}
		}
		
		// Stored under the same Integer key that getAnimation and getAnimationById later look up.
		animationCache.put(id, s);
	}

	public static void flushPending() {
		// Takes ids from the end, so the last one recorded is built first. It leaves pendingCount
		// at zero but keeps the array for later loads.
		if (pendingIds != null)
			while (pendingCount > 0) {
				Sprite sprite = new Sprite(ImageCache.getFrameSet(pendingIds[--pendingCount]), true);
				sprite.cacheImages();
				// The new instance is not put into animationCache
			}
	}
	
	public static void noopB(int i) {
		if (i == 0) return;
	}

	public static void noopC(int i) {
		return;
	}
	
	public static Sprite getAnimation(int animId) {
		// -1 means no animation and returns null without a warning. Any other uncached id logs a
		// warning and also returns null.
		if (animId == -1) return null;

		Sprite s = (Sprite)animationCache.get(new Integer(animId));
		if (s == null) {
			StatusText.log("Warning: Animation "+animId+" has not been loaded");
		}
		return s;
	}

	public static Sprite getAnimationById(Integer id) {
		// Same lookup as getAnimation, but the caller's Integer is used directly as the key, so id
		// must not be null.
		if (id.intValue() == -1) return null;
		
		Sprite s = (Sprite)animationCache.get(id);
		if (s == null) {
			StatusText.log("Warning: Animation "+id+" has not been loaded");
		}
		return s;
	}
	
	public static Sprite buildAnimation(int[] ids) {
		// Every id must already be cached and must not be -1, because each getAnimation result is
		// dereferenced for its track.
		FrameSet[] parts = new FrameSet[ids.length];
		for (int i=0; i<ids.length; i++) {
			parts[i] = getAnimation(ids[i]).getTrack();
		}
		return new Sprite(parts,true);
	}

	// Loads the step only if it is the aura of the preferred slot and that aura is not loaded yet
	private static boolean canLoadStep(int minLevel, int stepId) {
		// At level 0, two fixed step ids are accepted whatever the preferred slot is.
		if (minLevel == 0 && (stepId == 589955 || stepId == 589952)) return true;
		if (preferredSlot != -1) {
			// getAnimationById logs a warning on this path whenever the aura is not cached yet,
			// and that is exactly the case in which loading is allowed.
			Sprite s = getAnimationById(Actor.auraIds[preferredSlot]);
			if (s == null) {
				// Only the aura id of the preferred slot passes. Other steps in the range are
				// rejected, and so is any step once that aura is cached.
				if (Actor.auraIds[preferredSlot].intValue() == stepId) {
					return true;
				} else {
					noopC(stepId);
					return false;
				}
			}
		}
		return false;
	}
	
	// Checks whether the step is one of the frames of the entries counted so far
	private static boolean matchesRules(int stepId, Integer[][] levels) {
		// levels must have no more than 11 rows, the size of levelCounts. For each type with at
		// least one unlock, the entry at index count-1 is compared; for example, levelCounts[3]=2
		// compares stepId with levels[3][1].
		for (int idx = 0; idx < levels.length; idx++) {
			// A type 4 unlock also accepts one extra fixed step id.
			if (idx == 4 && levelCounts[idx] > 0 && stepId == 589913)
				return true;
			if (levelCounts[idx] > 0 && 
			(levels[idx][levelCounts[idx]-1].intValue() == stepId ||
			(levels == Actor.frameIds && levels[idx][0].intValue() == stepId))) {
				return true;
			}
			// For Actor.hitFrameIds only, type 1 with two or more unlocks also matches rows 9 and
			// 10 at the same position.
			if (levels == Actor.hitFrameIds && idx == 1 && levelCounts[idx] > 1 &&
			(levels[9][levelCounts[idx]-1].intValue() == stepId || levels[10][levelCounts[idx]-1].intValue() == stepId)) {
				return true;
			}
		}
		return false;
	}

	// stepId is guaranteed not -1
	private static boolean hasSpecialStep(int stepId, int minLevel) {
		// Scans every unlock reached at minLevel. A type of 10000 or more selects row target-10000
		// of Config.customerTable, and columns 8, 9 and 10 of that row are compared with stepId.
		for (int idx = 0; idx < Config.unlocks.length/3; idx++) {
			if (minLevel >= Config.unlocks[3*idx]) {
				int target = Config.unlocks[3*idx+1];
				if (target >= 10000) {
					if (stepId == Config.customerTable[target-10000][8] ||
					stepId == Config.customerTable[target-10000][10] ||
					stepId == Config.customerTable[target-10000][9]) {
						return true;
					}
				} else if (stepId == 589895 && target == 4) {
					return true;
				}
			}
		}
		return false;
	}

	// True if an entry of type 2 is unlocked up to the given level
	private static boolean hasFlagStep(int minLevel) {
		for (int idx = 0; idx < Config.unlocks.length/3; idx++) {
			// This early exit needs Config.unlocks ordered by ascending level: a type 2 entry
			// listed after an entry with a higher level is never reached.
			if (Config.unlocks[3*idx] > minLevel) {
				return false;
			} else if (Config.unlocks[3*idx+1] == 2) {
				return true;
			}
		}
		return false;
	}
	
}
