/*
 * Keeps 41 integer counters and one unlocked flag per row of Config.achievementGoals, all in one
 * shared instance returned by getInstance. Counters change through recordStat (add one), recordMax
 * (keep the highest) or checkGoal (set to 1 once), and each of these then calls tryUnlock.
 * tryUnlock compares counters with goal rows, where [0] is the counter index and [1] the
 * threshold, and queues newly unlocked goal indexes for pollUnlocked. load and save use the same
 * layout: 41 ints, then one boolean per goal.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Achievements
{
    private int[] stats = new int[41];
    /**
     * Indexed like Config.achievementGoals, so saved data only lines up while that table keeps the
     * same length.
     */
    private boolean[] unlocked;
    /**
     * Created on the first unlock; holds Integer goal indexes in the order they were unlocked.
     */
    private Vector pendingUnlocks;
    private int lastUnlocked;
    private static Achievements instance = null;

    protected Achievements() {
        int i;
        for (i = 0; i < 41; ++i) {
            this.stats[i] = 0;
        }
        this.unlocked = new boolean[Config.achievementGoals.length];
        for (i = 0; i < Config.achievementGoals.length; ++i) {
            this.unlocked[i] = false;
        }
        this.pendingUnlocks = null;
    }

    public static Achievements getInstance() {
        if (instance == null) {
            instance = new Achievements();
        }
        return instance;
    }

    /**
     * A read failure part way through keeps the values already read and leaves the rest as they
     * were.
     */
    public void load(DataInputStream in) {
        try {
            for (int i = 0; i < 41; ++i) {
                this.stats[i] = in.readInt();
            }
            for (int i = 0; i < Config.achievementGoals.length; ++i) {
                this.unlocked[i] = in.readBoolean();
            }
        } catch (Exception e) {
        }
    }

    public void save(DataOutputStream out) {
        try {
            for (int i = 0; i < 41; ++i) {
                out.writeInt(this.stats[i]);
            }
            for (int i = 0; i < Config.achievementGoals.length; ++i) {
                out.writeBoolean(this.unlocked[i]);
            }
        } catch (Exception e) {
        }
    }

    public void reset() {
        for (int i = 0; i < 41; ++i) {
            this.stats[i] = 0;
        }
        for (int i = 0; i < Config.achievementGoals.length; ++i) {
            this.unlocked[i] = false;
        }
    }

    /**
     * An index of -1 or 41 and above is not counted, but tryUnlock still runs for it.
     */
    public boolean recordStat(int stat) {
        if (stat != -1 && stat < 41) {
            this.stats[stat]++;
        }
        return this.tryUnlock(stat);
    }

    public boolean checkGoal(int goal) {
        boolean allSet = true;
        // Only a counter still at 0 is set, so repeating a goal changes nothing.
        if (goal != -1 && goal < 41 && this.stats[goal] == 0) {
            this.stats[goal] = 1;
        }
        // stat 40 is reached once all twelve goals 28..39 are set
        for (int i = 0; i < 12; ++i) {
            if (this.stats[28 + i] != 0) continue;
            allSet = false;
        }
        if (allSet) {
            return this.recordMax(40, 1);
        }
        return false;
    }

    public boolean recordMax(int stat, int value) {
        if (stat != -1 && stat < 41 && value > this.stats[stat]) {
            this.stats[stat] = value;
        }
        return this.tryUnlock(stat);
    }

    /**
     * Scans goals from the last index down and unlocks at most one per call. If two goals on the
     * same counter pass their thresholds together, only the higher index unlocks now, and the
     * other unlocks on the next call for that counter. Example: goal {5, 10} with stats[5] == 10
     * unlocks and returns true.
     */
    public boolean tryUnlock(int stat) {
        int i = Config.achievementGoals.length;
        while (--i >= 0) {
            if (this.unlocked[i] || Config.achievementGoals[i][0] != stat || this.getStatValue(stat) < Config.achievementGoals[i][1]) continue;
            this.unlocked[i] = true;
            if (this.pendingUnlocks == null) {
                this.pendingUnlocks = new Vector();
            }
            this.pendingUnlocks.addElement(new Integer(i));
            return true;
        }
        return false;
    }

    /**
     * Removes the oldest queued goal and remembers it for getLastUnlocked; returns -1 when nothing
     * is queued.
     */
    public int pollUnlocked() {
        if (this.pendingUnlocks == null || this.pendingUnlocks.size() == 0) {
            return -1;
        }
        Integer t = (Integer)this.pendingUnlocks.elementAt(0);
        this.pendingUnlocks.removeElementAt(0);
        this.lastUnlocked = t;
        return this.lastUnlocked;
    }

    public int getLastUnlocked() {
        return this.lastUnlocked;
    }

    public boolean isUnlocked(int achievement) {
        return this.unlocked[achievement];
    }

    /**
     * Counters 20 and 21 are compared and shown after integer division by 3600, so a raw 7199
     * reads as 1.
     */
    public int getStatValue(int stat) {
        if (stat == 20 || stat == 21) {
            return this.stats[stat] / 3600;
        }
        return this.stats[stat];
    }

    /**
     * Each call wraps the cached frame set in a new Sprite.
     */
    public Sprite getUnlockedIcon() {
        return new Sprite(ImageCache.getFrameSet(655494), true);
    }

    public Sprite getCountRecord() {
        return new Sprite(ImageCache.getFrameSet(655498), false);
    }

    public Sprite getLockedIcon() {
        return new Sprite(ImageCache.getFrameSet(655495), true);
    }
}
