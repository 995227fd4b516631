/*
 * Runs one shop day as a screen driven by tick(ms). Keys from handleKey are queued and replayed at
 * the start of the next tick, so every state change happens there. tick then advances one of three
 * things: the open message, the open panel, or update(). It returns result, which stays 0 until
 * the end-of-day choice sets it. targets lists the four seats and then the drawn actors, and
 * selected indexes it for key, act, update and follow. Gameplay steps go through event(), which
 * posts them to GameEngine and counts them in seen for runTutorial, while pay() raises money and
 * shown catches up as the coin effects land.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The shop day (GameEngine mode 0). The machines and customer kinds are those that Config.unlocks
 * opens up to the day, the day's own unlock introduced on its first play. The shop is open for
 * RANGES[tier] seconds; each of the four seats is taken again PRESETS[tier] seconds after it was
 * left, and the phone rings now and then with an order or a quiz. The player moves the selection
 * over the seats and the machines and acts on the selected one, holding up to two items: hand the
 * menu, start a machine, take what it made, serve the order, collect the price and tip; the bin
 * (type 8) takes an item, the counter (type 5) keeps one. Once the shop has closed and every seat
 * is free, the money is held against STARS_HALF: 101 with the money, or retry (102) / leave
 * (101 with nothing). Day 0 played for the first time runs the tutorial Config.QUEST_SCRIPT
 * before the shop opens. A message or pop-up freezes the shop while it is open.
 */
public class GameScreen extends IdleScreen {
    /**
     * Static, so each new GameScreen replaces the one that an earlier day loaded.
     */
    public static Sprite selector;
    /** Customers who left unserved this day. */
    static int lost;
    public int mode;

    /**
     * Day index from the engine's view x; it selects the STARS_HALF and STARS_FULL entries and
     * which unlock triples apply.
     */
    int day;
    private int tier;
    private int fillings;
    int goal;
    int money;
    /**
     * Money as displayed: it trails money while coin effects are in flight and is set equal to it
     * once fx is idle or the day ends.
     */
    private int shown;
    /**
     * Coin landings still expected; pay adds three per payment, and each landing moves shown by an
     * equal share of the remaining gap.
     */
    private int coins;
    /**
     * Highest star level passed so far (0 none, 1 goal, 2 STARS_FULL); only a rise fires the
     * fireworks and the banner.
     */
    private int reached;
    private int bannerTime;
    /**
     * Value tick hands back to the engine: 0 while playing, 101 or 102 once the end message is
     * answered.
     */
    int result;
    boolean finished;
    boolean won;

    /**
     * Indexed by type 0..10: type 2 is a FrameCycler, 4 the phone, 5 the counter Hero, the rest
     * Machines; inactive ones stay here but are left out of drawn.
     */
    Actor[] actors = new Actor[11];
    PhoneCall phone;
    Customer[] seats = new Customer[4];
    Chocolate[] hand = { new Chocolate(), new Chocolate() };
    /**
     * Customer kinds allowed today, indexed by kind; kind 1 is always set, the others come from
     * unlock entries of 10000 + kind.
     */
    private boolean[] kinds = new boolean[9];
    /**
     * Active actors sorted by getTypeIndex; this is both the update order and the paint order.
     */
    private Vector drawn = new Vector();
    /**
     * Selection ring: seats 0..3 first, then the drawn actors in the same order, so a selected
     * value of 0..3 always means a seat.
     */
    Vector targets = new Vector();
    int selected;
    private int scrollX;
    private int scrollY;

    /**
     * Milliseconds the shop has been open; it does not run while the tutorial is active.
     */
    int clock;
    int length;
    /**
     * Per-seat countdown in ms until a free seat is taken again; it only counts down while the
     * seat is empty.
     */
    private int[] vacant = new int[4];
    /**
     * Countdown in ms to the next phone call, redrawn after each ring as 10000 plus nextRandom() %
     * 20000.
     */
    private int ring;

    private Sprite background;
    private Sprite layout;
    private EffectManager fx;
    private FireworkEffect fireworks;

    ProgressBar dialog;
    Panel panel;
    /**
     * Machine that receives the closing panel's item; null only for the phone quiz panel, which
     * closePanel handles without it.
     */
    private Machine panelMachine;
    private int question;
    /**
     * Actor unlocked on this day, faded in through freshAlpha; null when nothing, or only a
     * customer kind, was unlocked.
     */
    private Actor fresh;
    /**
     * Grows by ms / 4 per tick, so starting from 1 it reaches 255 after about one second of ticks.
     */
    private int freshAlpha = 1;
    private Vector keys = new Vector();

    /**
     * Current QUEST_SCRIPT row, or -1 when no tutorial runs; while it is 0 or more, the shop clock
     * and seat arrivals are held.
     */
    int row = -1;
    private int step;
    private int wait;
    /**
     * How many times each gameplay event number has happened without yet being consumed by a
     * tutorial wait; event numbers must be below 22.
     */
    private int[] seen = new int[22];

    public GameScreen(GameEngine engine) {
        day = engine.getViewX();
        // Tier rises at day 12 and again at day 24: day 5 gives 0, day 12 gives 1, day 30 gives 1
        // + 1 = 2.
        tier = (day >= 12 ? 1 : 0) + (day >= 24 ? 1 : 0);
        fillings = engine.getTargetX();
        Chocolate.setScale(engine.getTargetY());
        goal = Config.STARS_HALF[day];
        lost = 0;
        selector = AnimationLoader.getAnimation(524367);
        background = AnimationLoader.getAnimation(524368);
        layout = AnimationLoader.getAnimation(524369);
        fx = new EffectManager(0, 48, 0);
        EffectManager.setCamera(this);
        fireworks = new FireworkEffect();
        // Clearing the queue here means the first event() call finds its own event at index 0, not
        // one left from an earlier screen.
        GameEngine.events.removeAllElements();
        if (day == 0 && engine.getViewY() == 0) {
            row = 0;
        }

        for (int type = 0; type < 11; type++) {
            if (type == 2) {
                actors[type] = new FrameCycler();
            } else if (type == 4) {
                actors[type] = phone = new PhoneCall();
            } else if (type == 5) {
                actors[type] = new Hero();
            } else {
                actors[type] = new Machine();
            }
            actors[type].init(type);
        }
        kinds[1] = true;
        // unlocks holds triples (day, type, text), and the scan stops at the first triple for a
        // later day, so the triples must be sorted by day; a machine type listed n times by today
        // has nextFrame called n times.
        for (int i = 0; i < Config.unlocks.length && Config.unlocks[i] <= day; i += 3) {
            int type = Config.unlocks[i + 1];
            if (type >= 10000) {
                kinds[type - 10000] = true;
            } else {
                actors[type].nextFrame();
            }
            // Only today's unlocks are announced, and only on a first play outside the tutorial;
            // when there are several, the last one's message and actor win.
            if (Config.unlocks[i] == day && engine.getViewY() == 0 && row < 0) {
                showMessage(Config.unlocks[i + 2]);
                fresh = type < 10000 ? actors[type] : null;
            }
        }
        // the second and third slots of the type-1 machine come with its upgrades
        for (int type = 9; type < 11; type++) {
            // isActive is tested before the lookup; frame f of machine 1 is looked up at
            // frameIds[type][f - 1], and a -1 there leaves that extra slot unset.
            if (actors[1].isActive() && Actor.frameIds[type][actors[1].getFrame() - 1].intValue() != -1) {
                actors[type].setFrame(actors[1].getFrame());
                actors[type].onLoaded(false);
            }
        }
        // The outer loop runs over type index, so drawn is sorted by getTypeIndex rather than by
        // type; an active actor whose index is outside 0..10 is never drawn or selectable.
        for (int index = 0; index < 11; index++) {
            for (int type = 0; type < 11; type++) {
                if (actors[type].isActive() && actors[type].getTypeIndex() == index) {
                    actors[type].updateSprites();
                    drawn.addElement(actors[type]);
                }
            }
        }
        actors[2].setFillings(fillings);
        if (fresh != null) {
            fresh.setAlpha(freshAlpha);
        }

        for (int i = 0; i < 4; i++) {
            seats[i] = new Customer(i);
            targets.addElement(seats[i]);
            // Seats start staggered by PRESETS[tier][1] seconds: with 3, the first arrivals come
            // at 0, 3000, 6000 and 9000 ms.
            vacant[i] = i * Config.PRESETS[tier][1] * 1000;
        }
        for (int i = 0; i < drawn.size(); i++) {
            targets.addElement(drawn.elementAt(i));
        }
        // Opening time is RANGES[tier][0] seconds plus nextRandom() modulo the range width plus
        // one; for example, a range of 60 to 90 adds a remainder taken modulo 31.
        length = (Config.RANGES[tier][0]
                + MathUtil.nextRandom() % (Config.RANGES[tier][1] - Config.RANGES[tier][0] + 1)) * 1000;
        ring = 10000 + MathUtil.nextRandom() % 20000;
        // Sets the initial scroll for selection 0, the first seat.
        follow();
    }

    public static void onLevelEnd() {
        lost++;
    }

    /**
     * Uses the score font anchored at 17, which is Graphics.TOP | Graphics.HCENTER.
     */
    public static void drawLabel(Graphics g, int mode, int value, int x, int y, int anchor) {
        GameEngine.scoreHandler.drawString(g, Integer.toString(value), x, y, 17);
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    /** The day's money once it has reached the goal, else 0. */
    public int getPhase() {
        return won ? money : 0;
    }

    /**
     * True only after the day has ended with the goal met and money above zero.
     */
    public boolean isStageOver() {
        return finished && getPhase() > 0;
    }

    /**
     * Keys are only queued here; tick replays them through key() before updating, so input takes
     * effect between updates rather than during one.
     */
    public synchronized boolean handleKey(int code, int type) {
        super.handleKey(code, type);
        keys.addElement(new int[] { code, type });
        return false;
    }

    /**
     * Sets the soft keys for whatever is in front. A lost day's end message shows 2 and 7,
     * matching the codes that key() turns into 102 and 101. Other messages show 1, a panel only
     * plays its beep, and the open shop shows 9.
     */
    public void onEnter() {
        GameCanvas.clearSoftKeys();
        if (dialog != null && finished && !won) {
            GameCanvas.showSoftKey(2, 0);
            GameCanvas.showSoftKey(7, 0);
        } else if (dialog != null) {
            GameCanvas.showSoftKey(1, 0);
        } else if (panel != null) {
            panel.playBeep();
        } else {
            GameCanvas.showSoftKey(9, 0);
        }
    }

    /**
     * Keys are handled first, so a key that closes a panel or message takes effect before this
     * tick's advance.
     */
    public int tick(int ms) {
        super.tick(ms);
        while (keys.size() > 0) {
            int[] key = (int[]) keys.elementAt(0);
            keys.removeElementAt(0);
            key(key[0], key[1]);
        }
        if (fresh != null && freshAlpha < 255) {
            freshAlpha = Math.min(255, freshAlpha + ms / 4);
            fresh.setAlpha(freshAlpha);
        }
        // an open message or pop-up freezes the shop
        if (dialog != null) {
            dialog.advance(ms);
            // State 0 is a closed message; the soft keys are then reset for whatever is now in
            // front.
            if (dialog.getState() == 0) {
                dialog = null;
                onEnter();
            }
        } else if (panel != null) {
            // A negative gauge result means the panel is still open; any other value is its
            // result.
            int r = panel.tickGauge(ms);
            if (r >= 0) {
                closePanel(r);
            }
        } else if (!finished) {
            update(ms);
        }
        return result;
    }

    private void update(int ms) {
        // During the tutorial the script drives arrivals and clock stays put, so the full opening
        // time is still left once it ends.
        if (row >= 0) {
            runTutorial(ms);
        } else {
            clock += ms;
        }
        if (row < 0 && clock < length) {
            // a seat is taken again PRESETS[tier][0] +- [1] seconds after it was left
            for (int i = 0; i < 4; i++) {
                // vacant is decremented only while the seat is free, so the delay runs from when
                // the last customer left.
                if (!seats[i].isActive() && (vacant[i] -= ms) <= 0) {
                    spawn(i);
                    // With PRESETS[tier] = {8, 3}, the next delay is 5000 ms plus nextRandom() %
                    // 6001.
                    vacant[i] = (Config.PRESETS[tier][0] - Config.PRESETS[tier][1]) * 1000
                            + MathUtil.nextRandom() % (Config.PRESETS[tier][1] * 2000 + 1);
                }
            }
            // Counts down only while the phone is active and idle (state 0); when chance(25)
            // holds, the call carries no order.
            if (phone.isActive() && phone.getState() == 0 && (ring -= ms) <= 0) {
                ring = 10000 + MathUtil.nextRandom() % 20000;
                int kind = randomKind();
                phone.startRinging(MathUtil.chance(25) ? null : order(kind), kind);
            }
        }
        Object target = targets.elementAt(selected);
        for (int i = 0; i < drawn.size(); i++) {
            Actor a = (Actor) drawn.elementAt(i);
            a.update(ms);
            a.setSelected(a == target, 1);
        }
        boolean empty = true;
        // Index 4 stands for the phone's caller, so the loop covers five customers.
        for (int i = 0; i < 5; i++) {
            Customer c = i < 4 ? seats[i] : phone.getCaller();
            c.update(ms, fx);
            // Walkouts happen only once customer kind 6 is unlocked.
            if (kinds[6]) {
                c.tryWalkout(ms, tier, 4);
            }
            c.checkOrders(hand[0], hand[1]);
            // The phone's caller is marked when the phone itself is the selected target.
            c.setWarning(c == target || i == 4 && phone == target);
            empty &= !c.isActive();
        }

        // Each coin landing (fx result 2) closes an equal share of the gap: with money 30, shown 0
        // and coins 3, the steps are 10, 10 and 10, ending exactly at 30. The coins > 0 test
        // guards the division.
        if (fx.advance(ms) == 2 && coins > 0) {
            shown += (money - shown) / coins--;
        }
        if (fx.isIdle()) {
            shown = money;
            coins = 0;
        }
        fireworks.advance(ms);
        bannerTime -= ms;
        // Level 2 comes at STARS_FULL and level 1 at goal; the banner then shows text 186 +
        // reached for three seconds.
        int level = money >= Config.STARS_FULL[day] ? 2 : money >= goal ? 1 : 0;
        if (level > reached) {
            reached = level;
            fireworks.init(3000, 0);
            bannerTime = 3000;
        }

        // The day ends only after closing time, with all four seats and the phone caller empty.
        if (row < 0 && clock >= length && empty) {
            finished = true;
            won = money >= goal;
            shown = money;
            showMessage(won ? 186 : 50);
        }
        follow();
    }

    private void key(int code, int type) {
        int key = GameCanvas.mapKeyToGameKey(code);
        if (dialog != null) {
            // Key 5 stands in for the message's main soft key: 1, or 2 on a lost day's end
            // message, so 5 retries there.
            if (type == 0 && key == Canvas.KEY_NUM5) {
                code = finished && !won ? 2 : 1;
                type = 3;
            }
            // For soft-key events (type 3): during the day, 1 closes the message. At the end, 1
            // after a win or 7 after a loss leaves with 101, and 2 after a loss retries with 102.
            if (type != 3) {
                dialog.handleKey(code, type);
            } else if (!finished && code == 1) {
                dialog.cancel();
            } else if (finished && (won ? code == 1 : code == 7)) {
                result = 101;
            } else if (finished && !won && code == 2) {
                result = 102;
            }
        } else if (panel != null) {
            panel.onEvent(code, type);
        } else if (type == 0 && !finished) {
            int n = targets.size();
            if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM4) {
                // Keys 2 and 4 step back and 6 and 8 step forward, wrapping: with 12 targets,
                // stepping back from 0 goes to 11.
                selected = (selected + n - 1) % n;
            } else if (key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM8) {
                selected = (selected + 1) % n;
            } else if (key == Canvas.KEY_NUM5) {
                act(targets.elementAt(selected));
            }
        }
    }

    /**
     * The phone is matched by identity before the actor-type tests; every actor that is neither
     * the bin nor the counter is treated as a Machine.
     */
    private void act(Object target) {
        if (target instanceof Customer) {
            serve((Customer) target);
        } else if (target == phone) {
            // States 1 and 2 answer the ring, and if answering leaves state 5, a random quiz
            // question opens with no machine behind it; any other state serves the caller like a
            // seat.
            if (phone.getState() == 1 || phone.getState() == 2) {
                phone.answerPhone();
                if (phone.getState() == 5) {
                    question = MathUtil.nextRandom() % Config.questions.length;
                    openPanel(new ChoiceScreen(question), null);
                }
            } else {
                serve(phone.getCaller());
            }
        } else if (((Actor) target).getType() == 8) {
            // the bin takes a held item
            Chocolate held = hand[0].isPresent() ? hand[0] : hand[1];
            // The first filled hand is used; if both hands are empty, nothing happens.
            if (held.isPresent()) {
                held.reset();
                actors[8].onTick(1);
            }
        } else if (target instanceof Hero) {
            // the counter keeps one item: put the held one there, or take it back
            Hero hero = (Hero) target;
            Chocolate held = hand[0].isPresent() ? hand[0] : hand[1];
            Chocolate free = freeHand();
            // There are three cases. An empty counter takes the held item. A full counter gives
            // its item back to a free hand. With both hands full, the counter item is swapped with
            // hand 0.
            if (!hero.getItem().isPresent() && held.isPresent()) {
                hero.tryAttach(held);
            } else if (hero.getItem().isPresent() && free != null) {
                free.copyFrom(hero.getItem());
                hero.getItem().reset();
            } else if (hero.getItem().isPresent()) {
                hero.swapItem(hand[0]);
            }
        } else {
            Machine m = (Machine) target;
            Chocolate free = freeHand();
            // State 4 hands over the finished item only if a hand is free, and state 0 starts the
            // machine; other states ignore the key.
            if (m.getState() == 4 && free != null) {
                free.copyFrom(m.takeOutput());
                event(21);
            } else if (m.getState() == 0) {
                start(m);
            }
        }
    }

    private void start(Machine m) {
        // Type 0 needs a bare chocolate in hand and type 3 a bare filled one, or nothing opens.
        // Types 6 and 7 load special 9 or 10 without a panel. Other types offer the three base
        // items 0..2.
        switch (m.getType()) {
        case 0:
            if (hand[0].isBareChocolate() || hand[1].isBareChocolate()) {
                openPanel(new WrappedOrder(hand[0], hand[1]), m);
            }
            break;
        case 3:
            if (hand[0].isBareFilled() || hand[1].isBareFilled()) {
                openPanel(new PairGrid(hand[0], hand[1]), m);
            }
            break;
        case 2:
            openPanel(new PuzzleGrid(fillings, seats, phone.getCaller()), m);
            break;
        case 6:
        case 7:
            m.beginLoad(m.getType() == 6 ? 9 : 10);
            event(10);
            break;
        default:
            ItemGrid grid = new ItemGrid(3);
            grid.setItems(new Chocolate[] { new Chocolate(0, -1, -1), new Chocolate(1, -1, -1),
                    new Chocolate(2, -1, -1) });
            openPanel(grid, m);
            break;
        }
    }

    private void serve(Customer c) {
        // State 1 gets the menu, and state 4 pays and leaves. In state 2 or 3, a matching held
        // item is served, but only in state 3. Otherwise the first held special, of type 9 or
        // above, is spent for 25 patience.
        if (c.getState() == 1) {
            c.giveMenu();
            event(7);
        } else if (c.getState() == 4) {
            pay(c, c.getTip());
            c.cashCollected();
            c.finishEarly();
            event(9);
        } else if (c.getState() == 2 || c.getState() == 3) {
            for (int i = 0; i < 2; i++) {
                if (c.getState() == 3 && hand[i].isPresent() && hand[i].sameAs(c.getOrder())) {
                    c.giveOrder();
                    hand[i].reset();
                    event(8);
                    return;
                }
            }
            // a special from machine 6 or 7 calms a waiting customer
            for (int i = 0; i < 2; i++) {
                if (hand[i].getType() >= 9) {
                    c.addPatience(25);
                    hand[i].reset();
                    return;
                }
            }
        }
    }

    private void pay(Customer c, int amount) {
        money += amount;
        // Three coins per payment, matching the three coin effects drawn, so shown reaches money
        // on the third landing; the coin target is clamped to the screen.
        coins += 3;
        c.drawPrice(fx, amount, scrollX, scrollY);
        // the coins fly to the money counter (world position, packed as x + y * screen width)
        c.drawCoins(fx, 3, Math.min(GameCanvas.getScreenWidth() - 1, Math.max(0, 4 - scrollX)),
                Math.max(0, 4 - scrollY));
    }

    private Chocolate freeHand() {
        // Hand 0 is preferred; returns null when both hands hold an item.
        return !hand[0].isPresent() ? hand[0] : !hand[1].isPresent() ? hand[1] : null;
    }

    private void openPanel(Panel p, Machine m) {
        panel = p;
        panelMachine = m;
        onEnter();
    }

    /**
     * The panel is cleared before onEnter, so the soft keys reflect the shop again.
     */
    private void closePanel(int r) {
        Panel p = panel;
        panel = null;
        onEnter();
        // Kind 2 is the quiz: result 0 pays the question's price to the caller and checks
        // achievement 28 + question, and the call ends either way.
        if (p.getKind() == 2) {
            if (r == 0) {
                pay(phone.getCaller(), Config.questions[question][2]);
                Achievements.getInstance().checkGoal(28 + question);
            }
            phone.hangUpPhone();
        } else if (r != 9999) {
            // A result of 9999 leaves everything unchanged. Otherwise a kind-4 result r becomes a
            // chocolate of type 3 + r, so r = 2 gives type 5. Any other kind must be an ItemGrid,
            // whose selected item is taken.
            Chocolate c = p.getKind() == 4 ? new Chocolate(3 + r, -1, -1) : ((ItemGrid) p).getSelectedItem();
            // wrapping (0) and decorating (1) use up the bare item held
            for (int i = 0; i < 2 && p.getKind() < 2; i++) {
                // Only the first held bare item of the same type is used up.
                if (hand[i].getType() == c.getType() && (hand[i].isBareChocolate() || hand[i].isBareFilled())) {
                    hand[i].reset();
                    break;
                }
            }
            // Every non-quiz panel is opened by start() with its machine, so panelMachine is set
            // here.
            panelMachine.loadBuffer(c);
            event(10);
        }
    }

    private void spawn(int seat) {
        int kind = randomKind();
        seats[seat].reset(kind, order(kind), seat, tier);
    }

    /** A regular customer kind unlocked by the day (kind 6 only walks out, kind 8 never comes). */
    private int randomKind() {
        int kind;
        // The loop always terminates, because kinds[1] is set in the constructor.
        do {
            kind = MathUtil.nextRandom() % 8;
        } while (!kinds[kind] || kind == 6);
        return kind;
    }

    private Chocolate order(int kind) {
        // filled only with the filling machine, wrapped only with the wrapper, decorated only with
        // the decorator
        return Chocolate.generate(0, kind, fillings, actors[2].isActive(), actors[0].isActive(),
                actors[3].isActive());
    }

    /**
     * While the message is open, tick freezes the shop until the message's state returns to 0.
     */
    private void showMessage(int text) {
        dialog = new ProgressBar(GameCanvas.getScreenWidth() * 7 / 10, GameCanvas.getScreenHeight() >> 1, 0,
                GameCanvas.getScreenHeight() / 12, text, -1, 1);
        dialog.setMenuPosition(1, 0);
        onEnter();
    }

    /** Posts a gameplay event; the tutorial counts it (see runTutorial). */
    private void event(int e) {
        GameEngine.postEvent(e);
        // Counts only the first queued event and then empties the queue, so it relies on the queue
        // holding just the event posted here.
        if (GameEngine.events.size() > 0) {
            seen[((Integer) GameEngine.events.elementAt(0)).intValue()]++;
            GameEngine.events.removeAllElements();
        }
    }

    /**
     * QUEST_SCRIPT rows of (op, arg): 0 message, 5 wait ms, 6 a customer comes in, 11 go to row
     * (-1 ends); 7, 8, 9, 10, 16, 18 and 21 go to row arg once the gameplay event of the same
     * number has happened (7 menu handed, 8 order served, 9 money collected, 10 machine started,
     * 21 item taken), and wait until then; other ops do nothing. The end of a row ends the tutorial.
     */
    private void runTutorial(int ms) {
        // wait keeps counting down while a message is open. The loop stops when a message opens, a
        // wait is set, or an event op is still pending, so an op-0 message holds the script until
        // it is dismissed.
        wait -= ms;
        while (row >= 0 && wait <= 0 && dialog == null) {
            int[] ops = Config.QUEST_SCRIPT[row];
            // Running off a row's end ends the tutorial; the clock and arrivals start on the next
            // update.
            if (step >= ops.length) {
                row = -1;
                return;
            }
            int op = ops[step];
            int arg = ops[step + 1];
            step += 2;
            if (op == 0) {
                showMessage(arg);
            } else if (op == 5) {
                wait = arg;
            } else if (op == 6) {
                for (int i = 0; i < 4; i++) {
                    if (!seats[i].isActive()) {
                        spawn(i);
                        break;
                    }
                }
            } else if (op == 11) {
                row = arg;
                step = 0;
            } else if (op == 7 || op == 8 || op == 9 || op == 10 || op == 16 || op == 18 || op == 21) {
                // If the event has not been seen, the step is rewound so the next tick checks
                // again; if it has, one occurrence is consumed and the script jumps. For example,
                // a row (0, m, 7, 3) shows message m and goes to row 3 once the message closes and
                // a menu is handed.
                if (seen[op] == 0) {
                    step -= 2;
                    return;
                }
                seen[op]--;
                row = arg;
                step = 0;
            }
        }
    }

    private Bounds cell(Actor a) {
        // Actors 9 and 10 are painted in the cell of frame 1, the type-1 machine's place.
        return background.getFrameBounds(a.getType() >= 9 ? 1 : a.getType());
    }

    /** Scrolls the shop so that the selection is in view. */
    private void follow() {
        // Centres the selection horizontally, clamped to the background's edges. With screen width
        // 240, background width 480 and offset 0, scrollX stays within -240..0, and a cell at x
        // 300 gives 120 - 300 = -180. The vertical scroll is fixed.
        Object target = targets.elementAt(selected);
        Bounds b = target instanceof Customer ? layout.getFrameBounds(9 + ((Customer) target).getSeat())
                : cell((Actor) target);
        int w = GameCanvas.getScreenWidth();
        int left = background.getOffsetX();
        scrollX = Math.min(left, Math.max(w - background.getWidth() + left, w / 2 - b.getX()));
        scrollY = background.getOffsetY();
    }

    public void paint(Graphics g) {
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight();
        // Paint order: backdrop, then actors in drawn order at their cells, customers and caller,
        // effects, fireworks, the shown/goal counter, the two hands at one and three quarters of
        // the width, the banner, and finally panel and message on top.
        g.setClip(0, 0, w, h);
        g.setColor(0x5a3218);
        g.fillRect(0, 0, w, h);
        background.draw(g, scrollX, scrollY);
        for (int i = 0; i < drawn.size(); i++) {
            Actor a = (Actor) drawn.elementAt(i);
            Bounds b = cell(a);
            a.paint(g, scrollX + b.getX(), scrollY + b.getY(), true);
        }
        for (int i = 0; i < 5; i++) {
            (i < 4 ? seats[i] : phone.getCaller()).paint(g, scrollX, scrollY, layout);
        }
        fx.draw(g);
        fireworks.draw(g);
        GameEngine.scoreHandler.drawString(g, shown + "/" + goal, 4, 4, 20);
        for (int i = 0; i < 2; i++) {
            hand[i].drawFull(g, w * (1 + 2 * i) / 4, h - 24);
        }
        if (bannerTime > 0) {
            GameEngine.menuHandler.drawString(g, GameCanvas.getLocalizedText(186 + reached), w / 2, h / 3, 17);
        }
        if (panel != null) {
            panel.paint(g);
        }
        if (dialog != null) {
            // The fade behind a message follows its progress: 200 gives alpha 64, and 100 gives
            // 32.
            ScriptRunner.fadeAlpha = dialog.getProgress() * 64 / 200;
            ScriptRunner.renderFade(g);
            dialog.paint(g);
        }
    }
}
