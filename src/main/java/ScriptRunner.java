/*
 * Drives a scene graph loaded from a binary resource: each scene index is a menu slot, a group of
 * choices or a two-way branch, and byte-coded ops move between scenes. advance is called with
 * elapsed time; it feeds host and menu results into applyOp, which sets targetIndex and keeps a
 * back-stack. runQueue then builds the target over several frames: it unloads the old kind, runs
 * host load and init steps, and parses menu forms from the resource, stepping for at most 50 ms
 * per call before it commits the new scene. render draws either host loading progress or the scene
 * with a timed full-screen overlay, and keyEvent is ignored during transitions and overlays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptRunner {
    private ScriptHost host;
    private byte[] data;
    /**
     * Maps an op code (index) to a target scene index, with -1 meaning no scene change.
     */
    private short[] opcodes;
    private int groupCount;

    /**
     * Per-scene start offset into data for that scene's menu, group table or branch pair.
     */
    private short[] dataOffsets;
    /**
     * Per-scene kind byte, with -1 meaning no kind; scenes sharing a kind are loaded and unloaded
     * together.
     */
    private byte[] kinds;
    /**
     * Scene currently shown, or -1 before the first one is entered.
     */
    private int currentIndex = -1;
    /**
     * Scene requested by applyOp or load; it stays set until runQueue commits it and resets it to
     * -1.
     */
    public static int targetIndex = -1;
    private DefaultMenuForm currentItem;
    private short[] currentChoices;
    private short[] currentFollow;

    /**
     * Parsed menu forms for item slots, built lazily by parseItem and cleared by releaseItem.
     */
    private DefaultMenuForm[] items;
    /**
     * Per item slot, flat (softkey, op) pairs read by parseItem and matched in advance.
     */
    private short[][] extras;
    /**
     * Choice op lists for group scenes, indexed by scene - groupStart.
     */
    private short[][] groupTable;
    /**
     * Two-entry branch op pairs for branch scenes, indexed by scene - totalSlots.
     */
    private short[][] childTable;
    /**
     * Scene indices below firstGroup are item slots, the next childCount indices are groups, and
     * the rest up to totalSlots plus the table size are branches.
     */
    private int firstGroup;
    private int groupStart;
    private int childCount;
    private int totalSlots;
    private int itemCount;
    private boolean inFollowUp;
    private boolean hasPending;
    /**
     * Back-stack of scene indices pushed by applyOp and popped by op -3 or when a stacked scene is
     * re-entered.
     */
    private short[] history;
    private int stackDepth;
    /**
     * True while runQueue is spreading a scene load over frames; input and the fade overlay are
     * suspended.
     */
    public static boolean transitioning;
    /**
     * Step total for the current phase: prepCount + transitionCount + pendingChoices.length, then
     * the pending image count in the remote phase.
     */
    private int totalSteps;
    private int stepIndex;
    private int prepCount;
    private int transitionCount;
    /**
     * Share of the 0..100 progress range reserved for the remote image phase; the first phase uses
     * 100 - rate.
     */
    private int rate;
    /**
     * True during the second loading phase that drains ImageCache pending work.
     */
    private boolean usingRemote;
    private short[] pendingChoices;
    /**
     * Saved focus index per item slot, so returning to a menu restores its position.
     */
    private byte[] itemState;
    /**
     * When nonzero, the start of a minimum three-second load for kind-2 targets; it is set only if
     * zero and cleared by any transition to another kind.
     */
    private static long lastStartMillis;
    private static boolean enabled;
    /**
     * -1 when idle; otherwise counts down from 250 while the overlay grows before leaving a
     * fadesOut scene.
     */
    private int holdTimer;
    /**
     * Counts down from 250 after entering a fadesIn scene while the overlay fades away; -1 or 0
     * means inactive.
     */
    private int fadeTimer;
    /**
     * Overlay colour and alpha used by renderFade; alpha is reset to 0 after each draw, so it must
     * be set every frame.
     */
    public static int fadeColor;
    public static int fadeAlpha;
    /**
     * Set by enter for fadesIn scenes and consumed by advance to start fadeTimer after runQueue
     * returns.
     */
    private boolean pendingFade ;
    static {
        enabled = false;
    }
    /**
     * The static pixelBuffer is allocated here, so renderFade needs at least one constructed
     * instance before it runs.
     */
    public ScriptRunner(int index, ScriptHost host) {
        this.holdTimer = -1;
        this.fadeTimer = 0;
        this.pendingFade = false;
        this.load(index, host);
        initPixelBuffer();
    }
    private static int[] pixelBuffer;
    /**
     * 1024 ints form one 32x32 tile, matching the block size and scanline length used by
     * renderFade.
     */
    private static void initPixelBuffer() {
        pixelBuffer = new int[1024];
    }

    /**
     * The listed scene indices get a fade-in overlay after they are entered, via pendingFade.
     */
    private boolean fadesIn(int scene) {
        return scene == 29 || scene == 30 || scene == 24 || scene == 40 || scene == 39 || scene == 38;
    }
    
    /**
     * Leaving any of the listed scene indices first runs a 250-unit hold while the overlay grows,
     * before runQueue starts.
     */
    private boolean fadesOut(int scene) {
        return scene == 29 || scene == 30 || scene == 24 || scene == 40 || scene == 39 || scene == 38 || scene == 17;
    }
    
    /**
     * Timers take priority: while holdTimer or fadeTimer is counting, nothing else runs. Otherwise
     * a pending target is processed, and only if there is none do host and menu updates run.
     * Timers are clamped at 0 so the next call falls through.
     */
    public void advance(int n) {
        if (this.holdTimer > 0) {
            this.holdTimer -= n;
            this.holdTimer = Math.max(this.holdTimer, 0);
            return;
        }
        if (this.fadeTimer > 0) {
            this.fadeTimer -= n;
            this.fadeTimer = Math.max(this.fadeTimer, 0);
            return;
        }
        if (ScriptRunner.targetIndex != -1) {
            // holdTimer == -1 starts a hold only once: after it reaches 0, the next call skips
            // this branch and runs runQueue. While transitioning, no new hold starts.
            if (this.holdTimer == -1 && !ScriptRunner.transitioning && this.fadesOut(currentIndex)) {
                this.holdTimer=250;
                return;
            }
            // runQueue may only advance a multi-frame load. pendingFade is set only when a scene
            // is actually committed, so the fade starts right after the commit.
            this.runQueue();
            this.holdTimer = -1;

            if(pendingFade){
                this.fadeTimer=250;
                pendingFade=false;
            }else{
                this.fadeTimer = -1;
            }
            return;
        }
        // The host returns an op each frame, and -1 does nothing.
        this.applyOp(this.host.update(ScriptRunner.this.currentIndex, n));
        if (this.currentItem != null) {
            final int[] optionInfo = this.currentItem.update(n);
            // Focus is saved every frame so that leaving the menu by any route keeps its position.
            this.itemState[this.currentIndex] = (byte) this.currentItem.getFocusIndex();
            if (optionInfo != null) {
                // optionInfo[0] == 1 carries an op to apply directly, and 0 carries a softkey id
                // that is matched against the slot's extras pairs.
                if (optionInfo[0] == 1) {
                    this.applyOp(optionInfo[1]);
                }
                else if (optionInfo[0] == 0) {
                    // Every pair whose softkey matches is applied, not only the first.
                    boolean b = false;
                    final short[] array = this.extras[this.currentIndex];
                    if (array != null) {
                        for (int i = 0; i < array.length;) {
                            final short softkey = array[i++];
                            final short op = array[i++];
                            if (softkey == optionInfo[1]) {
                                this.applyOp(op);
                                b = true;
                            }
                        }
                    }
                    // An unmatched softkey acts as Back (op -3) only if GameCanvas ranks it
                    // priority 2.
                    if (!b) {
                        this.handleKind2(optionInfo[1]);
                    }
                }
            }
        }
    }

    /**
     * During loading, progress runs 0..100-rate in the first phase and 100-rate..100 in the remote
     * phase. For example, with rate 20, stepIndex 5 and totalSteps 10, the first phase gives 40
     * and the remote phase gives 90.
     */
    public void render(Graphics graphics) {
        if (ScriptRunner.transitioning) {
            final int n = 100 - this.rate;
            if (this.usingRemote) {
                this.host.paintAt(graphics, n + this.stepIndex * this.rate / this.totalSteps, this.kinds[ScriptRunner.targetIndex]);
            }
            else {
                int n2 = this.stepIndex * n / this.totalSteps;
                // For these target indices the first-phase progress value passed to the host stays
                // 0.
                if (ScriptRunner.targetIndex == 38 || ScriptRunner.targetIndex == 39||ScriptRunner.targetIndex == 37) {
                    n2 = 0;
                }
                this.host.paintAt(graphics, n2, this.kinds[ScriptRunner.targetIndex]);
            }
            return;
        }
        else {
            this.host.paintScene(this.currentIndex, graphics);
            if (this.currentItem != null && this.currentIndex != -1) {
                this.host.paintMenu(this.currentIndex, graphics, this.currentItem);
            }
            // A hold raises alpha from 0 to 255 as holdTimer falls; for example, holdTimer 100
            // gives 255*150/250 = 153. A fade lowers it from 255 toward 0 with fadeTimer.
            if (this.holdTimer >= 0 || this.fadeTimer > 0) {
                this.fadeColor = 0x30303;
                if (this.holdTimer >= 0) {
                    this.fadeAlpha = 255 * (250 - this.holdTimer) / 250;
                }
                else {
                    this.fadeAlpha = 255 * this.fadeTimer / 250;
                }
            }
        }
        renderFade(graphics);
    }

    /**
     * Color must sit in the low 24 bits, because it is ORed with the alpha shifted into the top
     * byte.
     */
    public static final void fillPixels(final int alpha, final int color) {
        for (int i = 0; i < pixelBuffer.length; ++i) {
            pixelBuffer[i] = (alpha << 24 | color);
        }
    }
    /**
     * Does nothing when alpha is 0 or less, and clamps it to 255. It tiles the screen with the
     * 32x32 buffer using alpha blending and clips edge tiles to the remaining width and height.
     */
    public static void renderFade(Graphics graphics) {
        if (fadeAlpha <= 0) {
            return;
        }
        fadeAlpha = Math.min(255, fadeAlpha);
        fillPixels(fadeAlpha, fadeColor);
        int blockW = 32;
        int blockH = 32;
        int screenW = GameCanvas.getScreenWidth();
        int screenH = GameCanvas.getScreenHeight();
        for (int xx = 0; xx < screenW; xx += blockW) {
            for (int yy = 0; yy < screenH; yy += blockH) {
                graphics.drawRGB(pixelBuffer, 0, blockW, xx, yy, Math.min(blockW, screenW - xx), Math.min(blockH, screenH - yy), true);
            }
        }
        // Cleared so the overlay lasts a single frame unless a caller sets fadeAlpha again.
        fadeAlpha = 0;
    }

    /**
     * The menu sees the key before the host; both are skipped while loading or while an overlay
     * timer runs.
     */
    public void keyEvent(int key, int phase) {
        if (ScriptRunner.transitioning) {
            return;
        }
        if (holdTimer >= 0 || fadeTimer>0) {
            return;
        }
        if (this.currentItem != null) {
            this.currentItem.handleKey(key, phase);
        }
        if (this.host != null) {
            this.host.onKey(this.currentIndex, key, phase);
        }
    }

    public void onShow() {
    	this.host.reset();
    }

    public void onHide() {
    	this.host.finish();
    }

    /**
     * Parses the header and scene tables and eagerly loads every group and branch table. Item
     * menus are parsed only later, during transitions.
     */
    private void load(int resId, ScriptHost board) {
        host = board;
        byte[] bytes = data = GameCanvas.getResourceBytes(resId);
        // Header bytes 0 and 1 are unsigned counts, followed by opcodeCount big-endian shorts.
        int opcodeCount = bytes[0] & 255;
        groupCount = bytes[1] & 255;
        int off = 2;
        opcodes = new short[opcodeCount];
        for (int i = 0; i < opcodeCount; i++) {
            opcodes[i] = (short) (((bytes[off++] & 255) << 8) | (bytes[off++] & 255));
        }
        // One header byte after the opcode table is skipped.
        off++;
        firstGroup = bytes[off++] &255;
        groupStart = firstGroup;
        childCount = bytes[off++] &255;
        totalSlots = firstGroup + childCount;
        int extra = bytes[off++] &255;
        int len0 = firstGroup + childCount + extra;
        kinds = new byte[len0];
        for (int i = 0; i < len0; i++) {
            kinds[i] = bytes[off++];
        }
        dataOffsets = new short[len0];
        for (int i = 0; i < len0; i++) {
            dataOffsets[i] = (short) (((bytes[off++] & 255) << 8) | (bytes[off++] & 255));
        }
        // Read without advancing off; it queues the first scene, so the first advance call runs
        // runQueue to enter it.
        ScriptRunner.targetIndex = bytes[off] & 255;
        items = new DefaultMenuForm[firstGroup];
        extras = new short[firstGroup][];
        groupTable = new short[childCount][];
        childTable = new short[extra][];
        itemState = new byte[firstGroup];
        int offsetBase = firstGroup;
        for (int i = 0; i < childCount; i++) {
            loadGroupTable(offsetBase + i);
        }
        for (int i = 0; i < extra; i++) {
            loadChildTable(offsetBase + childCount + i);
        }
        itemCount = extra;
        // Sized to the scene count, so the stack can hold one entry per scene.
        history = new short[firstGroup + extra + childCount];
        stackDepth = 0;
        hasPending = false;
    }

    /**
     * Loops until no target is pending. A call either starts a load (and returns), runs up to 50
     * ms of load steps (and returns), or finishes and commits. A commit can set a new target
     * through a branch scene, which repeats the loop.
     */
    private void runQueue() {
        while (targetIndex != -1) {
            if (!transitioning) {
                byte fromKind = -1;
                if (currentIndex != -1) {
                    fromKind = kinds[currentIndex];
                }
                byte toKind = kinds[targetIndex];
                if (currentIndex != -1) {
                    if (fromKind != -1) {
                        // Slots of the old kind are released only when the new kind differs and
                        // the host does not report fromKind as inside toKind.
                        if (fromKind != toKind && !host.isInside(fromKind, toKind)) {
                            host.unloadKind(fromKind, toKind);
                            for (int i = kinds.length; --i >= 0; ) {
                                if (kinds[i] == fromKind && isItemSlot(i)) {
                                    if (items[i] != null) {
                                        //TODO 移除关联值
                                    }
                                    releaseItem(i);
                                }
                            }
                        }
                    } else if (isItemSlot(currentIndex)) {
                        if (items[currentIndex] != null) {
                            //TODO 移除关联值
                        }
                        releaseItem(currentIndex);
                    }
                    host.onLeave(currentIndex, targetIndex);
                    clearCurrent();
                }
                prepCount = 0;
                // Staying within one kind, or a kindless target, parses at most the target's own
                // missing menu. A kind change parses every unbuilt item slot of the new kind.
                if (toKind == -1 || toKind == fromKind) {
                	int idx = ScriptRunner.targetIndex;
                    if(isItemSlot(idx) && items[idx] == null){
                    	pendingChoices = new short[]{(short)idx};
                    }else{
                    	pendingChoices = new short[0];
                    }
                } else {
                    // Kind-level load steps are skipped when the host reports the new kind as
                    // inside the old one.
                    if (!host.isInside(toKind, fromKind)) {
                        prepCount = host.loadStepCount(toKind);
                    }
                    int count = 0;
                    for (int i = 0; i < kinds.length; i++) {
                        if (kinds[i] == toKind && isItemSlot(i) && items[i] == null) {
                            count++;
                        }
                    }
                    pendingChoices = new short[count];
                    int pos = 0;
                    for (int i = 0; i < kinds.length; i++) {
                        if (kinds[i] == toKind && isItemSlot(i) && items[i] == null) {
                            pendingChoices[pos++] = (short) i;
                        }
                    }
                }
                transitionCount = host.initStepCount(ScriptRunner.targetIndex);
                // For example, prep 3, init 2 and 4 menus give 9 steps: step 4 runs
                // initStep(target, 1) and step 6 parses pendingChoices[1]. With 0 steps, the scene
                // commits immediately.
                totalSteps = prepCount + transitionCount + pendingChoices.length;
                this.rate = host.getCount(ScriptRunner.targetIndex);
                if (totalSteps > 0) {
                    host.setLoading(ScriptRunner.targetIndex, true);
                    stepIndex = 0;
                    transitioning = true;
                    host.setActive(transitioning);
                    // For kind-2 targets, completion also waits until three seconds have passed
                    // since lastStartMillis. For other targets the value is 0, so the time check
                    // always passes.
                    if (kinds[targetIndex] == 2) {
                        if (lastStartMillis == 0L) {
                            lastStartMillis = System.currentTimeMillis();
                        }
                    } else {
                    	lastStartMillis = 0;
                    }
                    usingRemote = false;
                    GameCanvas.clearSoftKeys();
                    return;
                }
            } else {
                if (stepIndex >= totalSteps && System.currentTimeMillis() - lastStartMillis >= 3000L) {
                    // When the first phase ends, a second phase starts with the ImageCache pending
                    // count. It runs only once per load, because usingRemote stays true.
                    if(!usingRemote){
                        totalSteps = ImageCache.getPendingCount();
                        if (totalSteps > 0) {
                            stepIndex = 0;
                            usingRemote = true;
                            return;
                        }
                    }
                    host.setLoading(ScriptRunner.targetIndex, false);
                    transitioning = false;
                    host.setActive(transitioning);
                    GameEngine.markTime();
                } else {
                    // Steps run until about 50 ms have passed, so loading spreads across frames.
                    // Once all steps are done, while the kind-2 wait is still running, each call
                    // returns at once.
                    long start = System.currentTimeMillis();
                    do {
                        if(stepIndex>=totalSteps) return;
                        if (usingRemote) {
                            ImageCache.processNextPending();
                        } else if (stepIndex < prepCount) {
                            host.loadStep(kinds[targetIndex], stepIndex);
                        } else if (stepIndex < prepCount + transitionCount) {
                            host.initStep(targetIndex, stepIndex - prepCount);
                        } else {
                            parseItem(ScriptRunner.this.pendingChoices[stepIndex - ScriptRunner.this.prepCount - ScriptRunner.this.transitionCount]);
                        }
                        stepIndex++;
                    } while (stepIndex < totalSteps && (System.currentTimeMillis() - start) < 50);
                    return;
                }
            }
            // Commit: targetIndex is cleared before enter, so any op applied during enter or
            // followBranch can queue another scene.
            int from = currentIndex;
            currentIndex = targetIndex;
            targetIndex = -1;
            // If the entered scene is already on the stack, it and everything above it are
            // dropped. For example, stack [3,7,9] and entering 7 leave depth 1.
            int s = stackDepth;
            while (--s >= 0) {
                if (history[s] == currentIndex) {
                    stackDepth = s;
                    break;
                }
            }
            enter(currentIndex);
            host.onEnter(from, currentIndex, currentItem);
            if (currentFollow != null) {
            	followBranch(currentIndex);
            }
        }
        // Runs only after the loop exits with no pending target, that is, after a commit.
        if(currentIndex == 24){
            AnimationLoader.flushPending();
        }
        GameEngine.markTime();
    }

    /**
     * Drops references to the leaving scene's menu, choices and branch; forms stay cached in items
     * unless released.
     */
    private void clearCurrent() {
        currentItem = null;
        currentChoices = null;
        currentFollow = null;
        GameCanvas.clearSoftKeys();
    }

    private void enter(int scene) {
        if(fadesIn(scene)){
            //TODO 改成配置
            pendingFade=true;
        }
    	DefaultMenuForm.updateBackdrop();
        // The scene index range decides whether the scene shows a menu, a choice group or an
        // immediate branch.
        if (scene < firstGroup) {
            loadItem(scene);
        } else if (scene < firstGroup + childCount) {
            loadGroup(scene);
        } else {
            loadChild(scene);
        }
    }

    private boolean isItemSlot(int index) {
        return index < firstGroup;
    }

    /**
     * Expects items[scene] to have been built by parseItem during the transition.
     */
    private void loadItem(int scene) {
        currentItem = items[scene];
        // Forward navigation opens at the first entry; a return via Back or via the stack top
        // restores the saved focus.
        if (inFollowUp) {
            currentItem.scrollToItem(0);
        } else {
            currentItem.scrollToItem(itemState[currentIndex] & 255);
        }
        host.setupMenu(scene, currentItem, 2);
        currentItem.clearOptions();
        host.setupMenu(scene, currentItem, 3);
        // hasPending decides whether applyOp pushes this scene onto the history stack when leaving
        // it.
        hasPending = host.isMenuEnabled(scene);
    }

    private void loadGroup(int scene) {
        if (groupTable[scene - groupStart] == null) {
            loadGroupTable(scene);
        }
        currentChoices = groupTable[scene - groupStart];
        hasPending = host.isMenuEnabled(scene);
    }

    /**
     * Branch scenes set hasPending false, so they are never pushed and Back skips over them.
     */
    private void loadChild(int scene) {
        if (childTable[scene - totalSlots] == null) {
            loadChildTable(scene);
        }
        currentFollow = childTable[scene - totalSlots];
        hasPending = false;
    }

    /**
     * Applies entry 0 when the host reports the scene locked, otherwise entry 1; a -1 entry does
     * nothing.
     */
    private void followBranch(int scene) {
        if (host.isLocked(scene)) {
            applyOp(currentFollow[0]);
        }
        else {
            applyOp(currentFollow[1]);
        }
    }

    /**
     * Builds a scene's menu form from its data block; it returns without building anything if the
     * host reports no script menu. Strings come from 32-bit big-endian label ids, and media from
     * readMedia, whose shared scratch arrays are read right after each call.
     */
    private void parseItem(int scene) {
    	if(!host.hasScriptMenu(scene)) return;
        byte[] bytes = data;
        int off = dataOffsets[scene];
        // Block header: item count, stage type and align flags, then a style byte and the title
        // id.
        byte itemCount = bytes[off++];
        Vector opVec = new Vector<Object>();
        Image[][] arrImg = new Image[1][];
        Sprite[] sprite = new Sprite[1];
        byte type = bytes[off++];
        byte alignFlags = bytes[off++];
        DefaultMenuForm menu = new DefaultMenuForm();
        host.setupMenu(scene, menu, 0);
        host.showStage(scene,menu,type, itemCount,alignFlags);

        byte style = bytes[off++];
        host.bindTo(scene,menu,style);
        int titleId =
                ((bytes[off++] & 255) << 24)
                        | ((bytes[off++] & 255) << 16)
                        | ((bytes[off++] & 255) << 8)
                        | (bytes[off++] & 255);
        String title = host.getLabel(scene, titleId, -1);
        off = readMedia(bytes, off, 1, arrImg, sprite);
        Image titleIco =  arrImg[0]==null?null:arrImg[0][0] ;
        Sprite titleSprite =  sprite[0]  ;
        byte titleAlign = bytes[off++];
        // The title is shown if it has text or any media; a sprite goes to showText, otherwise the
        // icon to showImage.
        if ((title != null && title.length() != 0) || titleSprite != null || titleIco != null) {
            if (titleSprite != null) {
                host.showText(scene,menu, title, titleSprite, titleAlign);
            }
            else {
                host.showImage(scene,menu, title, titleIco, titleAlign);
            }
        }
        // Two (softkey, op) byte pairs follow; an op of 255 means no binding, but showValue is
        // still called for both slots 0 and 1.
        byte extra = bytes[off++];
        int cmd = bytes[off++] & 255;
        if (cmd != 255) {
            opVec.addElement(new Integer(extra));
            opVec.addElement(new Integer(cmd));
        }
        host.showValue(scene,menu, extra, 0);
        extra = bytes[off++];
        cmd = bytes[off++] & 255;
        if (cmd != 255) {
        	opVec.addElement(new Integer(extra));
        	opVec.addElement(new Integer(cmd));
        }
        host.showValue(scene,menu, extra, 1);
        // Each item starts with a kind byte that selects its layout.
        for (int i = 0; i < itemCount; i++) {
            byte kind = bytes[off++];
            final int TEXT_LIST = 1;
            final int LIST = 2;
            final int PROGRESS = 3;
            final int TITLE = 4;
            final int TEXT = 0;
            switch (kind) {
                // Layout: label id, 4 media, sub-label count n, n label ids, n media, softkey byte
                // (255 becomes -1).
                case TEXT_LIST:// 文本列表 item
                {
                    {
                        // texts
                        titleId =
                                ((bytes[off++] & 255) << 24)
                                        | ((bytes[off++] & 255) << 16)
                                        | ((bytes[off++] & 255) << 8)
                                        | (bytes[off++] & 255);
                        title = host.getLabel(scene,titleId, i);
                        {
                            // ico sprite
                            off = readMedia(bytes, off, 4,arrImg,sprite);
                            Image[] ico = arrImg[0];
                            Sprite mySprite = sprite[0];
                            byte len3 = bytes[off++];
                            String[] subTexts = new String[len3];
                            for (int k = 0; k < len3; k++) {
                                int titleId2 =
                                        ((bytes[off++] & 255) << 24)
                                                | ((bytes[off++] & 255) << 16)
                                                | ((bytes[off++] & 255) << 8)
                                                | (bytes[off++] & 255);
                                subTexts[k] = host.getLabel(scene,titleId2, i);// 子列表项
                            }
                            {
                                off = readMedia(bytes, off, len3,arrImg,sprite);//len3==subTexts.length
                                Image[] ico2 = arrImg[0];
                                Sprite mySprite2 = sprite[0];
                                // next
                                int intExtra = bytes[off++] & 255;
                                int softkey = intExtra != 255 ? intExtra:-1;
                                host.showDetailed(scene,menu,i,title,mySprite,ico,subTexts,mySprite2,ico2,softkey);
                            }
                        }
                    }
                    break;
                }
                // Layout: label id, 4 media, value byte, max byte, softkey byte.
                case LIST: // 选择列表 item
                {
                    {
                        // texts
                        titleId =
                                ((bytes[off++] & 255) << 24)
                                        | ((bytes[off++] & 255) << 16)
                                        | ((bytes[off++] & 255) << 8)
                                        | (bytes[off++] & 255);
                        title = host.getLabel(scene,titleId, i);
                        {
                            // imgs sprite
                            off = readMedia(bytes, off, 4,arrImg,sprite);
                        	Image[] myImgs = arrImg[0];
                            Sprite mySprite = sprite[0];
                            int value = bytes[off++]&255;
                            int maxValue = bytes[off++]&255;
                            // next
                            int intExtra = bytes[off++] & 255;
                            int softkey = intExtra != 255 ? intExtra:-1;
                            host.showList(scene,menu,i,title,mySprite,myImgs,value,maxValue,softkey);
                            
                        }
                    }
                    break;
                }
                // Layout: state byte, two label ids, 3 media, size byte, softkey byte.
                case PROGRESS: // 播放进度 item
                {
                	int myState = bytes[off++]&255;
                    // string1
                    titleId =
                            ((bytes[off++] & 255) << 24)
                                    | ((bytes[off++] & 255) << 16)
                                    | ((bytes[off++] & 255) << 8)
                                    | (bytes[off++] & 255);
                    title = host.getLabel(scene,titleId, i);
                    // string2
                    titleId =
                            ((bytes[off++] & 255) << 24)
                                    | ((bytes[off++] & 255) << 16)
                                    | ((bytes[off++] & 255) << 8)
                                    | (bytes[off++] & 255);
                    String title2 = host.getLabel(scene,titleId, i);
                    {
                        // imgs sprite
                        off = readMedia(bytes, off, 3,arrImg,sprite);
                        Image[] myImgs = arrImg[0];
                        Sprite mySprite = sprite[0]  ;
                        int progressSize = bytes[off++] & 255;
                        // next
                        int intExtra = bytes[off++] & 255;
                        int softkey = intExtra != 255 ? intExtra:-1;

                        host.showDialog(scene,menu,i,myState,title,title2,mySprite,myImgs,progressSize,softkey);
                    }
                    break;
                }
                // Layout: label id and 1 media, with no softkey byte; showFull gets mode 1 and
                // softkey -1.
                case TITLE://title
                {
                    {
                        // texts
                        titleId =
                                ((bytes[off++] & 255) << 24)
                                        | ((bytes[off++] & 255) << 16)
                                        | ((bytes[off++] & 255) << 8)
                                        | (bytes[off++] & 255);
                        title = host.getLabel(scene,titleId, i);
                        // imgs sprite
                        off = readMedia(bytes, off, 1,arrImg,sprite);
                        Image[] myImg = arrImg[0];
                        Sprite mySprite = sprite[0];
                        //TODO 如果文字为空不显示
                        host.showFull(scene,menu,i,1,title,mySprite,myImg,-1);
                    }
                    break;
                }
                // Layout: label id, 3 media, softkey byte; showFull gets mode 0.
                case TEXT://text
                {
                    // texts
                    titleId =
                            ((bytes[off++] & 255) << 24)
                                    | ((bytes[off++] & 255) << 16)
                                    | ((bytes[off++] & 255) << 8)
                                    | (bytes[off++] & 255);
                    title = host.getLabel(scene,titleId, i);
                    // imgs sprite
                    off = readMedia(bytes, off, 3,arrImg,sprite);
                    Image[] myImg = arrImg[0];
                    Sprite mySprite = sprite[0]  ;
                    //TODO 如果文字为空不显示

                    int intExtra = bytes[off++] & 255;
                    int softkey = intExtra != 255 ? intExtra:-1;

                    host.showFull(scene,menu,i,0,title,mySprite,myImg,softkey);
                    break;
                }
            }
        }
        host.setupMenu(scene, menu, 1);

        host.bind(scene, menu);
        menu.scrollToItem(0);
        items[scene] = menu;
        // Stored as a flat array of pairs, e.g. two bindings give [key1, op1, key2, op2]. The
        // signed softkey byte is kept and the op is unsigned.
        if (opVec.size() > 0) {
            short[] arrOps = new short[opVec.size()];
            for (int j = 0; j < opVec.size(); j++) {
            	arrOps[j] = ((Integer) opVec.elementAt(j)).shortValue();
            }
            extras[scene] = arrOps;
        }
    }

    /*
     * Reads imgCount media entries (int id followed by a type byte) starting at off.
     * Types 2 and 3 produce a sprite in sprites[0]; otherwise images[0] receives
     * one image per entry. Returns the offset after the entries.
     */
    private static int readMedia(byte[] bytes, int off,int imgCount, Image[][] images,Sprite[] sprites) {
    // Each entry takes five bytes, so the result is always off + 5*imgCount; for example, 4
    // entries advance 20 bytes. Outputs are cleared first so a previous call's media never leaks
    // through.
    images[0] = null; 
    sprites[0] = null;
		int[] ids = new int[imgCount];
		byte[] flags = new byte[imgCount];
		int flag = 0;
		int hasId = 0;
		for (int j3 = 0; j3 < imgCount; j3++) {
			ids[j3] =
					((bytes[off++] & 255) << 24)
							| ((bytes[off++] & 255) << 16)
							| ((bytes[off++] & 255) << 8)
							| (bytes[off++] & 255);
			hasId |= ids[j3] != -1 ? 1 : 0;
			flags[j3] = bytes[off++];
			flag |= (flags[j3] == 2
					|| flags[j3] == 3)
					? 1
					: 0;
		}
		// If every id is -1, both outputs stay null.
		if (hasId != 0) {
			if (flag != 0) {
				// Any entry of type 2 or 3 turns all ids into a single Sprite, and no image array
				// is produced.
				sprites[0] = new Sprite(ImageCache.getSprites(ids,false), true);
			} else {
				// Type 0 loads through GameCanvas, type 1 through ImageCache, and any other type
				// leaves a null slot.
				images[0] = new Image[imgCount];
				Image image = null;
				for (int j3 = 0 ; j3 < imgCount; j3++) {
					if (flags[j3] == 0) {
						image = GameCanvas.loadImage(ids[j3]);
					} else if (flags[j3] == 1) {
						image = ImageCache.getImage(ids[j3], 0, 1024);
					}else{
						image = null;
					}
					images[0][j3] = image;
				}
			}
		}
        return off;
    }

    /**
     * Layout: count byte, then that many op bytes; 255 becomes -1 so applyOp ignores it.
     */
    private void loadGroupTable(int scene) {
        byte[] bytes = data;
        int off = dataOffsets[firstGroup + (scene - groupStart)];
        int len = bytes[off++] & 255;
        short[] ids = new short[len];
        for (int i = 0; i < len; i++) {
            ids[i] = (short) (bytes[off++] & 255);
            if (ids[i] == 255) {
                ids[i] = -1;
            }
        }
        groupTable[scene - groupStart] = ids;
    }

    /**
     * Two op bytes, the locked and unlocked branches; 255 becomes -1.
     */
    private void loadChildTable(int scene) {
        byte[] bytes = data;
        int off = dataOffsets[firstGroup + childCount + (scene - totalSlots)];
        short[] arr = new short[2];
        arr[0] = (short) (bytes[off++] & 255);
        arr[1] = (short) (bytes[off] & 255);
        if (arr[0] == 255) {
            arr[0] = -1;
        }
        if (arr[1] == 255) {
            arr[1] = -1;
        }
        childTable[scene - totalSlots] = arr;
    }

    /**
     * prev is the history top, or -1 if the stack is empty; it serves both Back and the re-visit
     * check.
     */
    private void applyOp(int code) {
        short prev = -1;
        if (stackDepth > 0) {
            prev = history[stackDepth - 1];
        }
    	// -1 does nothing, -2 applies the current group's first choice, -3 goes back, and other
    	// negatives are ignored.
    	if(code == -1) return;
        else if (code == -2) {
            if (currentChoices != null && currentChoices.length > 0) {
                applyOp(currentChoices[0]);
            }
            return;
        } else if (code == -3) {
            inFollowUp = false;
            targetIndex = prev;
            if (stackDepth > 0) stackDepth--;
            return;
        }else if (code < 0) return;
        
        else if (code >= 0) {
    	    // Non-negative codes index opcodes; a target of -1 changes no scene, but onOp is still
    	    // called.
    	    short exec = opcodes[code];
            // Opcode target 7 is redirected to scene 17.
            if (exec == 7) {
                exec = 17;
            }
            if (exec != -1) {
                inFollowUp = true;
                targetIndex = exec;
                if (isItemSlot(currentIndex)) {
                    itemState[currentIndex] = (byte) currentItem.getFocusIndex();
                }
                // Going to the scene on top of the stack pops it instead of pushing, so A→B→A does
                // not grow the stack. Otherwise the current scene is pushed only if hasPending.
                if (prev == exec) {
                    inFollowUp = false;
                    stackDepth--;
                }
                else if (hasPending) {
                    history[stackDepth++] = (short) currentIndex;
                }
            }
            host.onOp(currentIndex, code);
        }
    }

    /**
     * Maps a softkey with priority 2 to Back.
     */
    private void handleKind2(int id){
        if(GameCanvas.getPriority(id) == 2){
            applyOp(-3);
        }
    }

    /**
     * Destroys and forgets a slot's form, so a later transition parses it again.
     */
    private void releaseItem(int index) {
        if (items[index] != null) {
            items[index].destroy();
            items[index] = null;
        }
    }

    /**
     * Percentage of the current phase; for example, 3 of 12 steps gives 25. It restarts at 0 when
     * the remote phase begins and is -1 when not loading.
     */
    public int getPercent(){
        if(ScriptRunner.transitioning){
            return this.stepIndex *100/this.totalSteps;
        }
        return -1;
    }

}
