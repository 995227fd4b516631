/*
 * Lays out, animates and paints a J2ME menu list, moves keyboard focus through it, and reports
 * item events; items may be plain entries, gauges, multi-value choices or whole sub-lists shown
 * one page at a time. Static setup comes first: setFonts and setArrows, plus setPageArrows for
 * pagers and optionally initBackdrop. Then addOption sizes the per-item arrays, the item setters
 * fill them, and setSize or setPaintOrigin runs layoutContent, which writes positions into itemY
 * and the scroll geometry. Each frame the caller passes key events to handleKey, calls update to
 * advance animations and collect a pending event, and paints with drawOption or paintAtOrigin.
 * Events travel through eventPending and the shared two-int m_eventData array, and in selStyle 3
 * keys, updates and painting go to the focused sub-list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DefaultMenuForm implements MenuOption {
    /**
     * Static, so one setting applies to every form: -1 turns line highlighting off, and 0, 1 or 2
     * make paintItemText fill behind wrapped lines that start with "A.", "B." or "C."; every
     * addOption call resets it to -1.
     */
    public static int highlightMode;
    /**
     * Set by scrollToItem and cleared by the next resetFocus, which zeroes itemScrollAccum only
     * when this flag was not set.
     */
    private boolean keepScroll;
    private static Sprite topArrow;
    private static Sprite bottomArrow;
    /**
     * Tallest frame of any arrow animation plus 2 px, measured in setArrows; the second layout
     * pass reserves this much above and below the list for the arrows.
     */
    private static int topArrowHeight;
    private static int bottomArrowHeight;
    /**
     * Continuous scroll direction for selStyle 1: 0 idle, 1 raises scrollOffset (KEY_NUM8), 2
     * lowers it (KEY_NUM2).
     */
    private int scrollState;
    /**
     * Pixels of content hidden above the list; scrolling clamps it to 0..contentHeight -
     * renderHeight.
     */
    private int scrollOffset;
    private int scrollRemainder;
    /**
     * Milliseconds left over from earlier updates that did not yet add up to a whole pixel of
     * scrolling.
     */
    private int scrollDelayCounter;
    private static int defaultIndex = -1;
    private static boolean fastMode = false;
    /**
     * Height of all rows together, taken in layoutItems as the last item's y plus its height;
     * compared with renderHeight to decide scrolling and arrows.
     */
    private int contentHeight;
    /**
     * Arrow centres relative to the paint origin; only the layout pass that reserves arrow space
     * sets them.
     */
    private int arrowX;
    private int topY;
    private int bottomY;
    /**
     * Orders a key release against update: update sets 1 after a press, so a later release stops
     * scrolling at once, while a release arriving first sets 2, which lets update scroll one step
     * before stopping.
     */
    private int quietFrames;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    private static int leftArrowWidth;
    private static int rightArrowWidth;
    /**
     * Scratch marquee state for scrollText: the title and the focused item copy their own offset,
     * direction and timer in, run scrollText and copy the results back.
     */
    private int textScrollOffset;
    private int textScrollDir;
    private int textScrollAccum;
    /**
     * Fonts shared by all forms; addOption passes them to setItemFonts as title, text and value
     * fonts, so setFonts must run before addOption.
     */
    private static TextRenderer charFontLarge;
    private static TextRenderer charFontMedium;
    protected static TextRenderer charFontLambda;
    private TextRenderer titleFont;
    private int titleFontHeight;
    private TextRenderer textFont;
    private int textFontHeight;
    private TextRenderer valueFont;
    private int valueFontHeight;
    /**
     * Font wrapLines measures with when it is not wrapping item labels; wrapTextWithFont sets it
     * and wrapLines clears it once wrapping ends.
     */
    private static Font charFont;
    /**
     * Font wrapLines uses for item labels; layoutItemColumns sets it before each wrap and
     * wrapLines clears it afterwards.
     */
    private static TextRenderer measureFont;
    private int style;
    private boolean highlightEnabled;
    private boolean imageCentered;
    private boolean showTitleBar;
    private boolean titleGradient;
    private int gradientTopFrom;
    private int gradientTopTo;
    private int gradientFocusFrom;
    private int gradientFocusTo;
    private int highlightColor;
    private boolean bHasTabKey;
    private int accentColor;
    /**
     * Side inset of the list and vertical gap around it; setStyle makes both 1 when the frame is
     * drawn and 9 and 11 otherwise.
     */
    private int topAreaInset;
    private int pageWidth;
    /**
     * Screen region from setViewport, or the whole screen from addOption; layoutItems keeps the
     * list above yClip + height - bottomOffset, and a title bar is painted across xClip..xClip +
     * width.
     */
    private int xClip;
    private int yClip;
    private int width;
    private int height;
    private int bottomOffset;
    /**
     * Layout kind from addOption: 0 gives fixed-height rows with a shared icon column, 1
     * word-wrapped text snapped to whole lines, 3 a pager showing one sub-list at a time.
     */
    private int selStyle;
    /**
     * Paint position stored by setPaintOrigin and used by paintAtOrigin; layoutItems also reads
     * originY to find the form's bottom edge.
     */
    private int originX;
    private int originY;
    /**
     * Size handed to layout, already reduced by 8 when the frame is drawn.
     */
    private int areaWidth;
    private int areaHeight;
    private int itemCount;
    /**
     * Holds one event until update returns it: slot 0 is 1 for an activated or changed item and 0
     * otherwise, and slot 1 is that item's softkey value or, for 0, the key code. While an event
     * waits handleKey ignores new input, and update returns this same array object each time.
     */
    private boolean eventPending;
    private final int[] m_eventData = new int[2];
    private int m_GridXOffset;
    private int m_GridYOffset;
    /**
     * Key codes set by setFocus, -1 when unset: slot 0 activates the focused item and is shown as
     * a softkey unless that item's itemAligns entry is 1; in selStyle 0 slot 1 raises a plain
     * event 0.
     */
    private final int[] softkeyFuncs = new int[2];
    private boolean hasTitle;
    private int titleAlign;
    private int titleScrollOffset;
    private int titleScrollDir;
    private int titleScrollAccum;
    /**
     * layoutTitle copies title into the one-entry titleLine and, when not measuring, sets title to
     * null, so later layouts keep using titleLine.
     */
    private String title;
    private String[] titleLine;
    private Image titleImage;
    private Sprite titleAnim;
    private int titleX;
    private int titleHeight;
    /**
     * Width of the title text box including 5 px padding per side; titleImageWidth is the title
     * image or animation width plus 10, or 0 without one.
     */
    private int titleScrollWidth;
    private int titleImageWidth;
    /**
     * List area inside the form: listX and listY are its offset, listWidth its width and
     * renderHeight the visible height that scrolling and clipping use.
     */
    private int listX;
    private int listY;
    private int listWidth;
    private int renderHeight;
    private int layoutMode;
    /**
     * -1 marks an empty slot; setGaugeItem writes 4, setChoiceItem 5 and setSubList 7, other types
     * come from the caller, and isFocusable accepts 0, 3, 4, 5 and 7.
     */
    private int[] itemTypes;
    /**
     * Four ints per item from layout: x offset in the list, y offset in the content, width and
     * height; item 2, for example, uses entries 8 to 11.
     */
    private int[] itemY;
    /**
     * selStyle 1 only: the number of wrapped lines of each item that sit beside its icon and are
     * indented by its width.
     */
    private int[] queueItemsCount;
    /**
     * Width of each item's label box including 10 px padding; imageW is the width of its icon
     * column.
     */
    private int[] itemW;
    private int[] imageW;
    private Image[][] choiceIconImage;
    private Sprite[] choiceIconAni;
    private String[] entries;
    /**
     * Wrapped label lines; entries keeps the raw label until a non-measuring layout moves it here,
     * after which layouts reuse these lines.
     */
    private String[][] choiceLabel;
    private int[] desktopItemAligns;
    private int highlight;
    /**
     * This class only allocates it, so each entry stays 0 here; a 1 blocks activation and value
     * changes and hides softkey 0, and any non-zero value picks icon frame 2.
     */
    private int[] itemAligns;
    private int[] itemSoftkeys;
    /**
     * Whole rows that fit in renderHeight, set only for selStyle 0 and used by scrollToItem to
     * centre the focus.
     */
    private int visibleRows;
    private int rowH;
    private int itemScrollOffset;
    private int itemScrollDir;
    private int itemScrollAccum;
    /**
     * Widths of the right-aligned value text and value icon columns of choice and gauge items,
     * filled by layoutItemColumns.
     */
    private int[] choiceLabelSize;
    private int[] choiceIconSize;
    /**
     * Current value per choice or gauge item, with choiceBarSize giving the number of values: the
     * option count for a choice, maxValue + 1 for a gauge; both arrays are allocated on first use
     * and shared by the two kinds.
     */
    private int[] itemValues;
    private int[] choiceBarSize;
    private String[][] choiceValue;
    private Image[][] choiceValueImage;
    private Sprite[] choiceValueAni;
    /**
     * Allocated only when addOption gets type 3, so setSubList and the paging code need that type.
     */
    private DefaultMenuForm[] pSubList;
    /**
     * True when more than one sub-list exists; it adds side arrows, narrows the list and enables
     * paging with 4 and 6.
     */
    private boolean hasPages;
    /**
     * Shared animated backdrop created by initBackdrop; while it is null, backgrounds fall back to
     * gradients.
     */
    private static PatternBoard pattern;
    /**
     * Item that blinks when painted; markTimer is static and grows only while updateItem visits
     * this index.
     */
    private int markedIndex = -1;
    private static int markTimer;
    /**
     * Runs from 0 to 2000 ms and wraps; paintItem uses it for the focus colour pulse and
     * layoutContent restarts it.
     */
    private int tickCounter;
    private static boolean bArrowRefresh = true;
    private static int bkHorScrollY = 0;
    private static int bkHorScrollX = 0;
    private static int nUseXOffsetSet = 0;
    private static int nUseYOffsetSet = 0;

    /**
     * Stores the shared fonts; forms pick them up in later addOption calls, not immediately.
     */
    public static void setFonts( TextRenderer p_cf_first,TextRenderer p_cf_second,TextRenderer p_cf_third )
    {
        charFontLarge = p_cf_first;
        charFontMedium = p_cf_second;
        charFontLambda = p_cf_third;
    }

    /**
     * Selects each animation of both sprites in turn so the reserved heights fit the tallest
     * frames; the sprites stay on their last animation until clearOptions or update selects
     * another.
     */
    public static void setArrows(Sprite up,Sprite down)
    {
        topArrow = up;
        bottomArrow = down;
        topArrowHeight = 0;
        for( int i=0;i<up.getAnimationCount();i++ ) {
            up.setAnimation(i,-1,true);
            topArrowHeight = Math.max(topArrowHeight,up.getHeight() + 2);
        }
        bottomArrowHeight = 0;
        for( int i=0;i<down.getAnimationCount();i++ ) {
            down.setAnimation(i,-1,true);
            bottomArrowHeight = Math.max(bottomArrowHeight,down.getHeight() + 2);
        }
    }

    /**
     * Measures the widest frame of every left and right arrow animation plus 2 px; a pager with
     * several pages narrows its list by these widths.
     */
    public static void setPageArrows(Sprite left,Sprite right) {
        leftArrowWidth = 0;
        rightArrowWidth = 0;
        for( int i=0;i<left.getAnimationCount();i++ ) {
            left.setAnimation(i,-1,true);
            leftArrowWidth = Math.max(leftArrowWidth,left.getWidth() + 2);
        }
        for( int i=0;i<right.getAnimationCount();i++ ) {
            right.setAnimation(i,-1,true);
            rightArrowWidth = Math.max(rightArrowWidth,right.getWidth() + 2);
        }
        leftArrow = left;
        rightArrow = right;
    }

    /**
     * Must come before any item setter: it sizes every per-item array to count, marks each slot
     * empty, clears focus and scrolling, applies the shared fonts and style 3, and defaults the
     * viewport to the whole screen. alignFlags feeds both the list (bit 1 centres items
     * horizontally, bit 2 centres a short list vertically) and the title (bit 1 centres it).
     */
    public void addOption( int type,int count,int alignFlags ) {
        selStyle = type;
        highlight = -1;
        scrollOffset = 0;
        scrollState = 0;
        layoutMode = alignFlags;
        scrollDelayCounter = 0;
        // highlightMode is static, so this clears line highlighting for every form.
        highlightMode = -1;
        titleAlign = alignFlags;
        itemTypes = new int[ count ];
        for( int i=0;i<count;i++ ) {
            itemTypes[i] = -1;
        }
        entries = new String[ count ];
        choiceLabel = new String[ count ][];
        itemSoftkeys = new int[ count ];
        itemAligns = new int[ count ];
        choiceIconImage = new Image[ count ][];
        choiceIconAni = new Sprite[ count ];
        this.itemCount = count;
        titleScrollDir = 1;
        hasTitle = false;
        itemScrollDir = 1;
        // Only the pager type gets a sub-list array.
        if( type == 3 ) {
            pSubList = new DefaultMenuForm[ count ];
        }
        softkeyFuncs[0] = -1;
        softkeyFuncs[1] = -1;
        setItemFonts( charFontLarge,charFontMedium,charFontLambda );
        setStyle( 3 );
        width = GameCanvas.getScreenWidth();
        height = GameCanvas.getScreenHeight();
        bottomOffset = GameCanvas.getLineHeight();
    }

    /**
     * pos selects softkey slot 0 or 1; other values throw ArrayIndexOutOfBoundsException.
     */
    public void setFocus( int value,int pos ) {
        softkeyFuncs[pos] = value;
    }

    /**
     * Styles 1 to 7 are presets. Each leaves the fields it does not name as they were, so the
     * outcome can depend on the style set before; any other value changes no preset but still
     * recomputes the insets and records the value.
     */
    public void setStyle( int value ) {
        switch( value ) {
            case 1:
                highlightEnabled = true;
                gradientTopFrom = 0xFFFFFF;
                gradientTopTo = 0xFFFFFF;
                showTitleBar = false;
                titleGradient = false;
                accentColor = 0;
                highlightColor = 0x90C0D6;
                imageCentered = false;
                bHasTabKey = true;
                break;
            case 2:
                highlightEnabled = false;
                showTitleBar = true;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = false;
                bHasTabKey = true;
                break;
            case 3:
                highlightEnabled = true;
                gradientTopFrom = 0x4D1209;
                gradientTopTo = 0x62150A;
                showTitleBar = false;
                titleGradient = false;
                gradientFocusFrom = 0xCCCCFF;
                gradientFocusTo = 0x9999FF;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = false;
                bHasTabKey = true;
                break;
            case 4:
                highlightEnabled = true;
                gradientTopFrom = 0x4D1209;
                gradientTopTo = 0x62150A;
                showTitleBar = true;
                titleGradient = true;
                gradientFocusFrom = 0xCCCCFF;
                gradientFocusTo = 0x9999FF;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = true;
                bHasTabKey = false;
                break;
            case 5:
                highlightEnabled = true;
                gradientTopFrom = 0x4D1209;
                gradientTopTo = 0x62150A;
                showTitleBar = false;
                titleGradient = true;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = true;
                bHasTabKey = false;
                break;
            case 6:
                highlightEnabled = false;
                showTitleBar = false;
                titleGradient = true;
                gradientFocusFrom = 0xCCCCFF;
                gradientFocusTo = 0x9999FF;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = false;
                bHasTabKey = false;
                break;
            case 7:
                highlightEnabled = false;
                showTitleBar = false;
                titleGradient = true;
                gradientFocusFrom = 0xCCCCFF;
                gradientFocusTo = 0x9999FF;
                accentColor = 0xCFB448;
                highlightColor = 0xFFFF00;
                imageCentered = true;
                bHasTabKey = false;
                break;
            default:
                break;
        }
        // The frame drawn by drawOption takes 4 px per side, so framed styles keep only a 1 px
        // inset.
        if( imageCentered ) {
            topAreaInset = 1;
            pageWidth = 1;
        }
        else {
            topAreaInset = 9;
            pageWidth = 11;
        }
        style = value;
    }
    public int getStyle() {
    	return style;
    }
    /**
     * A title exists when text or icon is non-null; layoutTitle turns the text into titleLine on
     * the next layout.
     */
    public void setLabel( String text,Image icon,int alignFlags ) {
        hasTitle = text != null || icon != null;
        title = text;
        titleImage = icon;
        titleAlign = alignFlags;
    }

    /**
     * The animation alone also counts as a title; the static image is cleared.
     */
    public void setTitleAnim( String text,Sprite anim,int alignFlags ) {
        setLabel( text,(Image)null,alignFlags );
        hasTitle |= anim != null;
        titleAnim = anim;
    }

    /**
     * Writing over a filled slot runs deleteItem first, which releases its sprites and may move
     * focus away before the new type is stored.
     */
    public void addChoice( int index,int type,String label,Image[] icon,int softkey ) {
        if( itemTypes[index] != -1  ) {
            deleteItem( index );
        }
        itemTypes[index] = type;
        itemSoftkeys[index] = softkey;
        choiceIconImage[index] = icon;
        entries[index] = label;
    }

    /**
     * The animation is stored after addChoice, so the deleteItem run inside addChoice does not
     * release it.
     */
    public void setItemAnim( int index,int type,String label,Sprite anim,int softkey ) {
        addChoice( index,type,label,(Image[])null,softkey );
        choiceIconAni[index] = anim;
    }

    public void setItemHint( int id,int index,String heading,String text,Image[] images,int size,int softkey ) {
    }
    public void setItemAnimHint( int id,int index,String heading,String text,Sprite sprite,int size,int softkey ) {
    }

    /**
     * Creates a type 5 item starting at value 0; its value count is the larger of the text and
     * icon option counts. paintOptionItem indexes every option array by the current value, so each
     * supplied array needs that many entries.
     */
    public void setChoiceItem( int index,String label,Image[] icon,String[] choice,Image[] choiceIcons,int softkey ) {
        addChoice( index,5,label,icon,softkey );
        if( itemValues == null ) {
            itemValues = new int[ itemCount ];
            choiceBarSize = new int[ itemCount ];
        }
        itemValues[index] = 0;
        choiceBarSize[index] = choice != null ? choice.length : 0;
        if( choiceValue == null ) {
            choiceValue = new String[ itemCount ][];
        }
        choiceValue[index] = choice;
        choiceBarSize[index] = Math.max( choiceBarSize[index],(choiceIcons != null ) ? choiceIcons.length : 0 );
        if( choiceValueImage == null ) {
            choiceValueImage = new Image[ itemCount ][];
        }
        choiceValueImage[index] = choiceIcons;
        if( choiceValueAni == null ) {
            choiceValueAni = new Sprite[ itemCount ];
        }
    }

    /**
     * The value count also grows to the animation count, since the current value selects the
     * animation index.
     */
    public void setAnimChoiceItem( int index,String label,Sprite anim,String[] choice,Sprite choiceAnim,int softkey ) {
        setChoiceItem( index,label,(Image[])null,choice,(Image[])null,softkey );
        choiceBarSize[index] = Math.max( choiceBarSize[index],(choiceAnim != null ) ? choiceAnim.getAnimationCount() : 0 );
        choiceIconAni[index] = anim;
        choiceValueAni[index] = choiceAnim;
    }

    /**
     * Values run from 0 to maxValue, so choiceBarSize is maxValue + 1; maxValue 5, for example,
     * gives 6 values drawn as 5 bars. value is stored without clamping.
     */
    public void setGaugeItem( int index,String label,Image[] icon,int value,int maxValue,int softkey ) {
        addChoice( index,4,label,icon,softkey );
        if( itemValues == null ) {
            itemValues = new int[ itemCount ];
            choiceBarSize = new int[ itemCount ];
        }
        itemValues[index] = value;
        choiceBarSize[index] = maxValue + 1;
    }

    public void setAnimGaugeItem( int index,String label,Sprite icon,int value,int maxValue,int softkey ) {
        setGaugeItem( index,label,(Image[])null,value,maxValue,softkey );
        choiceIconAni[index] = icon;
    }

    /**
     * A null sub-list leaves the slot empty, so it is not focusable and does not count as a page.
     */
    public void setSubList( int index,DefaultMenuForm subList ) {
        if( itemTypes[index] != -1 ) {
            deleteItem( index );
        }
        if( subList != null ) {
            itemTypes[index] = 7;
        }
        else {
            itemTypes[index] = -1;
        }
        pSubList[index] = subList;
    }

    /**
     * If the focused item goes away, focus moves to the next focusable item; when that search
     * wraps to a lower index, the nearest focusable item above is taken instead. With items 0 to 4
     * focusable and 4 focused, the next is 0, which is lower, so focus goes to 3. The slot's
     * sprites are released and a sub-list in it is destroyed.
     */
    public void deleteItem( int index ) {
        if( itemTypes[index] != -1 && highlight == index ) {
            highlight = findNextFocusable( index );
            if( highlight < index ) {
                highlight = findPrevFocusable( index );
            }
        }
        if( choiceIconImage != null ) {
            choiceIconImage[index] = null;
        }
        if( choiceValueImage != null ) {
            choiceValueImage[index] = null;
        }
        if( choiceIconAni != null && choiceIconAni[index] != null ) {
            choiceIconAni[index].release();
            choiceIconAni[index] = null;
        }
        if( choiceValueAni != null && choiceValueAni[index] != null ) {
            choiceValueAni[index].release();
            choiceValueAni[index] = null;
        }
        entries[index] = null;
        choiceLabel[index] = null;
        itemTypes[index] = -1;
        if( choiceValue != null ) {
            choiceValue[index] = null;
        }
        if( pSubList != null && pSubList[index] != null ) {
            pSubList[index].destroy();
            pSubList[index] = null;
        }
    }

    /**
     * A parent pager calls this on each sub-list; layoutItems uses the region as the lowest point
     * the list may reach and as the span of a title bar.
     */
    public void setViewport( int x,int y,int clipWidth,int clipHeight,int bottom ) {
        this.xClip = x;
        this.yClip = y;
        this.width = clipWidth;
        this.height = clipHeight;
        this.bottomOffset = bottom;
    }

    /**
     * A null font keeps the current one; each height is cached for layout.
     */
    public void setItemFonts( TextRenderer f1,TextRenderer f2,TextRenderer f3 ) {
        if( f1 != null ) {
            titleFont = f1;
            titleFontHeight = f1.getHeight();
        }
        if( f2 != null ) {
            textFont = f2;
            textFontHeight = f2.getHeight();
        }
        if( f3 != null ) {
            valueFont = f3;
            valueFontHeight = f3.getHeight();
        }
    }

    /**
     * Measures without committing: layoutContent runs in measuring mode, which keeps labels and
     * the title text in their raw fields and skips focus and scroll setup. The title adds to the
     * width only when it has no full-width title bar.
     */
    public int getPreferredWidth( int availWidth ) {
        layoutContent( availWidth,Integer.MAX_VALUE,true );
        int titleWidth = 0;
        if( !showTitleBar ) {
            titleWidth = Math.max( titleWidth,titleScrollWidth + titleImageWidth );
        }
        int result;
        // Pager: the widest sub-list, asked for the width left after the side arrows and insets,
        // plus those margins.
        if( selStyle == 3 ) {
            if( imageCentered ) {
                availWidth -= 8;
            }
            int sideWidth = (hasPages ? leftArrowWidth + rightArrowWidth : 0) + (topAreaInset << 1);
            int maxWidth = 0;
            for( int count=0;count<itemCount;count++ ) {
                DefaultMenuForm pList = pSubList[ count ];
                if( pList != null ) {
                    maxWidth = Math.max( maxWidth,pList.getPreferredWidth(availWidth - sideWidth ) );
                }
            }
            result = Math.max( titleWidth,maxWidth + sideWidth );
        }
        else {
            // Widest row plus the margins, which equal areaWidth - listWidth; measuring skips the
            // step that stretches value items to the full list width, so they report their natural
            // width. With inset 9, availWidth 200 and a widest row of 120, the result is 200 -
            // (182 - 120) = 138.
            int count = 0;
            for( int i=0;i<itemCount;i++ ) {
                count = Math.max( count,itemY[i * 4 + 2] );
            }
            result = Math.max( titleWidth,areaWidth - (listWidth - count) );
        }
        // Adds back the 8 px of frame that layoutContent took off.
        if( imageCentered ) {
            result += 8;
        }
        return result;
    }

    /**
     * Measures like getPreferredWidth: a pager takes the tallest sub-list plus its title, and
     * other lists take the visible content height rounded down to whole rows plus everything
     * outside the list.
     */
    public int getPreferredHeight( int availWidth,int availHeight ) {
        layoutContent( availWidth,availHeight,true );
        int count;
        if( selStyle == 3 ) {
            if( imageCentered ) {
                availWidth -= 8;
                availHeight -= 8;
            }
            int sideWidth = (hasPages ? leftArrowWidth + rightArrowWidth : 0) + (topAreaInset << 1);
            int titleH = titleHeight;
            int maxHeight  = 0;
            for( int i=0;i<itemCount;i++ ) {
                DefaultMenuForm pList = pSubList[i];
                if( pList != null ) {
                    maxHeight = Math.max( maxHeight,pList.getPreferredHeight(availWidth - sideWidth,availHeight - titleH) );
                }
            }
            count = maxHeight + titleH;
        }
        else {
            // For selStyle 1 with 12 px text, lines are 17 px; renderHeight 120 and contentHeight
            // 60 give listHeight 51 and a result of areaHeight - 69.
            int listHeight = Math.min( renderHeight,contentHeight );
            if( selStyle == 1 ) {
                int lineHeight = textFontHeight + 5;
                listHeight = listHeight / lineHeight * lineHeight;
            }
            else if( selStyle == 0 ) {
                int rowHeight = rowH;
                listHeight = listHeight / rowHeight * rowHeight;
            }
            count = areaHeight - (renderHeight - listHeight);
        }
        if( imageCentered ) {
            count += 8;
        }
        return count;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    /**
     * Lays out for real: unlike measuring, this moves labels into choiceLabel, stretches value
     * items, sizes sub-lists and sets up focus and scrolling.
     */
    public void setSize( int firstWidth,int firstHeight ) {
        layoutContent( firstWidth,firstHeight,false );
    }

    /**
     * Shared by measuring and real layout; measureOnly stops after the geometry, so focus, scroll
     * and visibleRows keep their values.
     */
    private void layoutContent( int firstWidth,int firstHeight,boolean measureOnly ) {
        tickCounter = 0;
        // Room for the 4 px frame on each side.
        if( imageCentered ) {
            firstWidth -= 8;
            firstHeight -= 8;
        }
        areaWidth = firstWidth;
        areaHeight = firstHeight;
        // Paging, with its side arrows, is on only when at least two sub-lists exist.
        if( selStyle == 3 ) {
            int pages = 0;
            for( int i=0;i<pSubList.length;i++ ) {
                pages += pSubList[i] != null ? 1 : 0;
            }
            hasPages = pages > 1;
        }
        listX = topAreaInset;
        listWidth = firstWidth - (topAreaInset << 1);
        if( selStyle == 3 && hasPages ) {
            listWidth -= leftArrowWidth + rightArrowWidth;
            listX += leftArrowWidth;
        }
        // The title comes first because layoutItems places the list under titleHeight.
        layoutTitle( measureOnly );
        layoutItems( measureOnly );
        if( measureOnly ) {
            return;
        }
        if( selStyle == 0 ) {
            visibleRows  = renderHeight / rowH;
        }
        // A focusable highlight stays where it is; otherwise the forward search finds the first
        // focusable item after it, and the backward search from there lands on the nearest
        // focusable item before the original, wrapping round. With items 1 and 3 focusable out of
        // 4 and highlight 0, forward gives 1 and backward from 1 gives 3.
        if( highlight == -1 ) {
            highlight = 0;
        }
        highlight = findNextFocusable( highlight );
        if( highlight != -1 ) {
            highlight = findPrevFocusable( highlight );
        }
        // scrollToItem scrolls relative to the current offset, so it is zeroed first.
        scrollOffset = 0;
        scrollRemainder = 0;
        if( highlight != -1 ) {
            scrollToItem( highlight );
        }
        m_GridXOffset = Integer.MAX_VALUE;
        m_GridYOffset = Integer.MAX_VALUE;
    }

    /**
     * Lays out at the new size before storing the origin.
     */
    public void setPaintOrigin( int x,int y,int newWidth,int newHeight ) {
        setSize( newWidth,newHeight );
        originX = x;
        originY = y;
        m_GridXOffset = x;
        m_GridYOffset = y;
    }

    /**
     * Called by a pager's resetFocus on the page it shows: refreshes softkeys, stops scrolling,
     * restarts the title fade timer and the static blink timer, and returns both scroll arrows to
     * animation 0.
     */
    public void clearOptions() {
        resetFocus();
        scrollState = 0;
        titleScrollAccum = 0;
        markTimer = 0;
        topArrow.setAnimation( 0,-1,true );
        bottomArrow.setAnimation( 0,-1,true );
    }

    /**
     * Picks a new pattern on the shared backdrop, if one was created.
     */
    public static void updateBackdrop() {
        if( pattern != null ) {
            pattern.choosePattern();
        }
    }

    /**
     * Advances the shared backdrop by deltaTime ms, if one was created.
     */
    public static void animateBackdrop( int deltaTime ) {
        if( pattern != null ) {
            pattern.update( deltaTime );
        }
    }

    /**
     * Advances one frame by deltaTime ms and returns the pending event array, or null; call it
     * every frame so that queued events are delivered and continuous scrolling moves. A pager
     * returns whatever its focused page returns instead.
     */
    public int[] update( int deltaTime ) {
        tickCounter += deltaTime;
        if( tickCounter >= 2000 ) {
            tickCounter -= 2000;
        }
        if( scrollState != 0 && contentHeight > renderHeight ) {
            scrollDelayCounter += deltaTime;
            // Scrolls one line per 300 ms and keeps the leftover time: with 17 px lines and 50 ms,
            // 50 * 17 / 300 gives 2 px and 2 * 300 / 17 = 35 ms is spent, leaving 15 ms for the
            // next frame.
            int pX = scrollDelayCounter * (textFontHeight + 5) / 300;
            scrollDelayCounter -= pX * 300 / (textFontHeight + 5);
            if( scrollState == 2 ) {
                scrollOffset -= pX;
            }
            else if( scrollState == 1 ) {
                scrollOffset += pX;
            }
            // A release that came before this update ends scrolling after this step.
            if( quietFrames == 2 ) {
                scrollState = 0;
            }
            else {
                quietFrames = 1;
            }
            // Clamps to the scrollable range; the guard above ensures contentHeight exceeds
            // renderHeight, so the upper bound is positive.
            scrollOffset = Math.max( scrollOffset,0 );
            scrollOffset = Math.min( scrollOffset, contentHeight - renderHeight );
        }
        if( hasTitle ) {
            updateTitleScroll( deltaTime );
        }
        for ( int count=0;count<itemCount ;count ++ ) {
            updateItem( count,deltaTime );
        }
        topArrow.advance( deltaTime );
        bottomArrow.advance( deltaTime );
        // In selStyle 1 the arrows show animation 2 while scrolling their way and 0 otherwise;
        // other styles play animation 1 on a key press and return to 0 once it finishes.
        if( selStyle == 1 ) {
            int i  = scrollState == 2 ? 2 : 0;
            if( i != topArrow.getAnimation() ) {
                topArrow.setAnimation( i ,-1,true );
            }
            int j  = scrollState == 1 ? 2 : 0;
            if( j != bottomArrow.getAnimation() ) {
                bottomArrow.setAnimation( j,-1,true );
            }
        }
        else {
            if( topArrow.isFinished() ) {
                topArrow.setAnimation( 0,-1,true );
            }
            if( bottomArrow.isFinished() ) {
                bottomArrow.setAnimation( 0,-1,true );
            }
        }
        if( selStyle == 3 && hasPages && leftArrow != null ) {
            leftArrow.advance( deltaTime );
            if( leftArrow.isFinished() ) {
                leftArrow.setAnimation( 0,-1,true );
            }
            rightArrow.advance( deltaTime );
            if( rightArrow.isFinished() ) {
                rightArrow.setAnimation( 0,-1,true );
            }
        }
        // While a page is focused its result is returned directly, so this form's own pending
        // event and backdrop animation are not handled in that call.
        if( selStyle == 3 && highlight != -1 ) {
            return pSubList[highlight].update( deltaTime );
        }
        if( highlightEnabled ) {
            animateBackdrop( deltaTime );
        }
        // The same array object is returned each time, so callers must read it before the next
        // event is queued.
        if ( eventPending ) {
            eventPending = false;
            return m_eventData;
        }
        return null;
    }

    /**
     * Paint order: title band gradient, background, frame, title, then items clipped to the list,
     * then scroll arrows over the original clip, which is restored at the end. A frame shifts
     * everything in by 4 px.
     */
    public void drawOption( Graphics g,int fx,int fy ) {
        if( imageCentered ) {
            fx += 4;
            fy += 4;
        }
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();
        int blackx = 0;
        int blacky = 0;
        int blackw = 0;
        int blackh = 0;
        int areaX = fx;
        int areaY = fy;
        int areaW = areaWidth;
        int areaH = areaHeight;
        // The title band spans the viewport when there is a title bar and the form width
        // otherwise.
        if( hasTitle ) {
            if( showTitleBar ) {
                blackx = xClip;
                blacky = yClip;
                blackw = width;
            }
            else {
                blackx = fx;
                blacky = fy;
                blackw = areaWidth;
            }
            blackh = titleHeight;
        }
        // With a title gradient the background starts below the title band.
        if( hasTitle && titleGradient ) {
            g.setClip( blackx,blacky,blackw,blackh );
            paintFocusGradient( g,blackx,blacky,blackw,blackh );
            areaY += blackh;
            areaH -= blackh;
        }
        if( highlightEnabled ) {
            paintBackground( g,areaX,areaY,areaW,areaH );
        }
        // Without a title bar the band is added back, so the frame surrounds the title as well.
        if( imageCentered ) {
            if( !showTitleBar && titleGradient ) {
                areaY -= blackh;
                areaH += blackh;
            }
            paintFrame( g,areaX - 4,areaY - 4,areaW + 8,areaH + 8 );
        }
        // Items are clipped below the title.
        int listTop = fy;
        if( hasTitle ) {
            int titleLeft = blackx + titleX;
            g.setClip( titleLeft,blacky,blackw,titleHeight );
            paintTitle( g,titleLeft,blacky,blackh );
            listTop += titleHeight;
        }
        g.setClip( fx,listTop,areaWidth,areaHeight - titleHeight );
        // vertically center a list that is shorter than its area
        if( (layoutMode & 2) != 0 && contentHeight < renderHeight && selStyle != 3 ) {
            fy += (renderHeight - contentHeight) >> 1;
        }
        // Rows are drawn only when they lie entirely inside the visible height, so a partly
        // scrolled row is skipped.
        if( selStyle == 0 ) {
            for( int index=0;index<itemCount;index++ ) {
                int j = fx + listX + itemY[index * 4 + 0];
                int k = itemY[index * 4 + 1] - scrollOffset;
                int l = itemY[index * 4 + 2];
                int i1 = itemY[index * 4 + 3];
                if( k >= 0 && k + i1 <= renderHeight ) {
                    int j1 = k + (fy + listY);
                    g.setClip( fx + listX,fy + listY,listWidth,renderHeight );
                    paintItem( g,index,j,j1,l,i1,fx );
                }
            }
        }
        else if( selStyle == 1 ) {
            // Rows are drawn when any part is visible; the list clip trims the rest.
            for( int index=0;index<itemCount;index++ ) {
                int k = listX + itemY[index * 4 + 0];
                int l = listY + itemY[index * 4 + 1] - scrollOffset;
                int i1 = itemY[index * 4 + 2];
                int j1 = itemY[index * 4 + 3];
                if( l + j1 >= listY && l < listY + renderHeight ) {
                    g.setClip( fx + listX,fy + listY,listWidth,renderHeight );
                    paintItem( g,index,fx + k,fy + l,i1,j1,fx );
                }
            }
        }
        else if( selStyle == 3 ) {
        	paintSubLists(g, fx, fy);
        }
        // An arrow shows while content is hidden on its side or while its press animation 1 plays.
        boolean bTop = scrollOffset > 0;
        boolean bBottom = scrollOffset + renderHeight < contentHeight;
        bTop |= topArrow.getAnimation() == 1;
        bBottom |= bottomArrow.getAnimation() == 1;
        if( bTop ) {
            int i1 = fx + arrowX;
            int j1 = fy + topY;
            int k1 = i1 - (topArrow.getWidth() >> 1);
            int l1 = j1 - (topArrow.getHeight() >> 1);
            g.setClip( clipx,clipy,clipw,cliph );
            topArrow.draw( g,k1 + topArrow.getOffsetX(),l1 + topArrow.getOffsetY() );
        }
        if( bBottom ) {
            int i1 = fx + arrowX;
            int j1 = fy + bottomY;
            int k1 = i1 - (bottomArrow.getWidth() >> 1);
            int l1 = j1 - (bottomArrow.getHeight() >> 1);
            g.setClip( clipx,clipy,clipw,cliph );
            bottomArrow.draw( g,k1 + bottomArrow.getOffsetX(),l1 + bottomArrow.getOffsetY() );
        }
        g.setClip( clipx,clipy,clipw,cliph );
        m_GridXOffset = fx;
        m_GridYOffset = fy;
    }

    public void paintAtOrigin( Graphics g ) {
        drawOption( g,originX,originY );
    }

    /**
     * eventType 0 handles game keys on press, 1 ends continuous scrolling on release and 3 matches
     * keyCode against the softkey slots; other types do nothing. A pager uses 4 and 6 to change
     * page, wrapping round, and then passes every key to the focused page.
     */
    public void handleKey( int keyCode,int eventType ) {
        if( selStyle == 3 ) {
            if( hasPages && eventType == 0 ) {
                int number = GameCanvas.mapKeyToGameKey( keyCode );
                if( number == Canvas.KEY_NUM4 ) {
                    int i1 = findPrevFocusable( highlight );
                    if( i1 != -1 ) {
                        scrollToItem( i1 );
                        resetFocus();
                    }
                    leftArrow.setAnimation( 1,1,true );
                }
                else if( number == Canvas.KEY_NUM6 ) {
                    int i1 = findNextFocusable( highlight );
                    if( i1 != -1 ) {
                        scrollToItem( i1 );
                        resetFocus();
                    }
                    rightArrow.setAnimation( 1,1,true );
                }
            }
            if( highlight != -1 ) {
                pSubList[highlight].handleKey( keyCode,eventType );
                return;
            }
        }
        // -1 means no event; 0 and 1 are stored in m_eventData below.
        int eventAction = -1;
        if( !eventPending ) {
            switch( eventType ) {
                case 0:
                {
                    int gameKey = GameCanvas.mapKeyToGameKey( keyCode );
                    // Left and right change a focused gauge or choice: a gauge clamps to
                    // 0..choiceBarSize - 1, while a choice wraps, so with 3 options, 0 minus 1
                    // becomes (-1 + 3) % 3 = 2. An event is raised only when the value actually
                    // changed.
                    if( selStyle == 0 && highlight != -1 && (itemTypes[highlight] == 4 || itemTypes[highlight] == 5) && itemAligns[highlight] != 1 ) {
                        int i1 = itemValues[highlight];
                        if( gameKey == Canvas.KEY_NUM4 ) {
                            itemValues[highlight]--;
                        }
                        else if( gameKey == Canvas.KEY_NUM6 ) {
                            itemValues[highlight]++;
                        }
                        if( itemTypes[highlight] == 4 ) {
                            itemValues[highlight] = Math.max( Math.min(itemValues[highlight],choiceBarSize[highlight] - 1 ), 0 );
                        }
                        else {
                            itemValues[highlight] = (itemValues[highlight] + choiceBarSize[highlight]) % choiceBarSize[highlight];
                        }
                        if( itemValues[highlight] != i1 ) {
                            eventAction = 1;
                        }
                    }
                    // Select activates a type 0 item or steps a gauge or choice forward, wrapping
                    // a gauge at its maximum back to 0; outside selStyle 0 it raises event 0
                    // carrying softkey slot 0 as the key code.
                    if( gameKey == Canvas.KEY_NUM5 ) {
                        if( selStyle == 0 ) {
                            if( highlight != -1 && itemAligns[highlight] != 1 ) {
                                if( itemTypes[highlight] == 0 ) {
                                    eventAction = 1;
                                }
                                else if( itemTypes[highlight] == 5 || itemTypes[highlight] == 4 ) {
                                    itemValues[highlight] = (itemValues[highlight] + 1) % choiceBarSize[highlight];
                                    eventAction = 1;
                                }
                            }
                        }
                        else {
                            eventAction = 0;
                            keyCode = softkeyFuncs[0];
                        }
                    }
                    else if( gameKey == Canvas.KEY_NUM2 ) {
                        // Up moves focus to the previous focusable item (wrapping) in selStyle 0
                        // and plays the top arrow if the list is still scrolled; in selStyle 1 it
                        // starts continuous upward scrolling.
                        if( selStyle == 0 ) {
                            int i1 = findPrevFocusable( highlight );
                            if( i1 != -1 ) {
                                scrollToItem( i1 );
                                if( scrollOffset > 0 ) {
                                    topArrow.setAnimation( 1,1,true );
                                }
                                resetFocus();
                            }
                        }
                        else if( selStyle == 1 ) {
                            scrollState = 2;
                            quietFrames = 0;
                        }
                    }
                    else if( gameKey == Canvas.KEY_NUM8 ) {
                        // Down mirrors up, moving focus forward or starting downward scrolling.
                        if( selStyle == 0 ) {
                            int i1x = findNextFocusable( highlight );
                            if( i1x != -1 ) {
                                scrollToItem( i1x );
                                if( scrollOffset + renderHeight < contentHeight ) {
                                    bottomArrow.setAnimation( 1,1,true );
                                }
                                resetFocus();
                            }
                        }
                        else if( selStyle == 1 ) {
                            scrollState = 1;
                            quietFrames = 0;
                        }
                    }
                    break;
                }
                // Release: stop now if update already ran since the press, else leave a mark for
                // update to stop after one step.
                case 1:
                    if( quietFrames == 1 ) {
                        scrollState = 0;
                    }
                    else {
                        quietFrames = 2;
                    }
                    break;
                // In selStyle 0 slot 1 raises event 0 and slot 0 activates the focused item, also
                // stepping a gauge or choice forward; every other style raises event 0 for any key
                // of this type.
                case 3:
                    if( selStyle == 0 ) {
                        if( keyCode == softkeyFuncs[1] ) {
                            eventAction = 0;
                        }
                        if( highlight != -1 && itemAligns[highlight] != 1 && keyCode == softkeyFuncs[0] ) {
                            if( itemTypes[highlight] == 4 || itemTypes[highlight] == 5 ) {
                                itemValues[highlight] = (itemValues[highlight] + 1) % choiceBarSize[highlight];
                            }
                            eventAction = 1;
                        }
                    }
                    else {
                        eventAction = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // Event 1 reports the focused item's softkey value so the caller can tell which item
        // acted.
        if( eventAction != -1 ) {
            eventPending = true;
            m_eventData[0] = eventAction;
            if( eventAction == 1 ) {
                m_eventData[1] = itemSoftkeys[highlight];
            }
            else {
                m_eventData[1] = keyCode;
            }
        }
    }

    /**
     * Focuses iVisible, or the next focusable item after it, and resets the label marquee; when
     * nothing is focusable it returns without changes. The scroll position follows the row of
     * iVisible and keeps it near the middle: 20 px rows, 200 px content, 5 visible rows and the
     * item at y 160 (row 8) give top row 6, clamped to 10 - 5 = 5, so scrollOffset becomes 100. A
     * list that fits is not scrolled.
     */
    public void scrollToItem( int iVisible ) {
        highlight = findNextFocusable( iVisible - 1 );
        if( highlight == -1 ) {
            return;
        }
        keepScroll = true;
        itemScrollAccum = 0;
        itemScrollOffset = 0;
        itemScrollDir = 0;
        if( contentHeight > renderHeight ) {
            int pX = scrollOffset / rowH;
            int pY = contentHeight / rowH;
            int value = itemY[iVisible * 4 + 1] / rowH;
            pX = Math.max( pX,value - (visibleRows >> 1) );
            pX = Math.min(pX,value - (visibleRows - 1 >> 1) );
            pX = Math.max( pX,0 );
            pX = Math.min(pX, pY - visibleRows);
            scrollOffset = pX * rowH;
        }
        else {
            scrollOffset = 0;
        }
        itemScrollDir = 0;
        itemScrollOffset = 0;
    }

    public int getFocusIndex() {
        return highlight;
    }

    public void setValue( int index,int value ) {
        itemValues[index] = value;
    }

    public int getValue( int index ) {
        return itemValues[index];
    }

    /**
     * Fills height rows in bands of blockheight, giving each band the colour interpolated at its
     * top row from colorFrom (row 0) to colorTo (row height - 1). From 0x4D1209 to 0x62150A over
     * 101 rows, row 50 gets red 77 + 50 * 21 / 100 = 87. Equal colours take a single fill.
     */
    public static void fillGradient( Graphics g,int x,int y,int width,int height,int colorFrom,int colorTo,int blockheight ) {
        if( colorFrom != colorTo ) {
            int colorR = 0xFF0000;
            int colorG = 0xFF00;
            int colorB = 0xFF;
            int r1 = (colorFrom & colorR) >> 16;
            int g1 = (colorFrom & colorG) >> 8;
            int b1 = (colorFrom & colorB);
            int avgR = ((colorTo & colorR) >> 16) - r1;
            int avgG = ((colorTo & colorG) >> 8) - g1;
            int avgB = (colorTo & colorB) - b1;
            // The last band is cut to the rows that remain.
            for( int part=0;part<height;part+=blockheight ) {
                if( part + blockheight > height ) {
                    blockheight = height - part;
                }
                g.setColor( r1 + (part * avgR) / (height - 1),g1 + (part * avgG) / (height - 1),b1 + (part * avgB) / (height - 1) );
                g.fillRect( x,y + part,width,blockheight );
            }
        }
        else {
            g.setColor( colorFrom );
            g.fillRect( x,y,width,height );
        }
    }

    /**
     * Wraps with a plain Font by placing it in the static charFont for wrapLines; no first lines
     * are narrowed.
     */
    public static String[] wrapTextWithFont( String text,Font font,int width ) {
        charFont = font;
        return wrapLines( text,width,0,0,false );
    }

    /**
     * Measures the title: the image or animation column (the animation wins when both exist), the
     * text box width capped to the space left, and the centring offset titleX.
     */
    private void layoutTitle( boolean measureOnly ) {
        if( hasTitle ) {
            int i = 0;
            int imageHeight = 0;
            if( titleImage != null ) {
                i = titleImage.getWidth() + 10;
                imageHeight = titleImage.getHeight();
            }
            if( titleAnim != null ) {
                i = titleAnim.getWidth() + 10;
                imageHeight = titleAnim.getHeight();
            }
            titleImageWidth = i;
            // Title height fits the taller of text and image plus 2 px.
            titleHeight = Math.max( titleFontHeight,imageHeight ) + 2;
            int i1 = i;
            // A title bar lays out against the viewport width, otherwise against the form width.
            int width =  showTitleBar ? this.width : areaWidth;
            int j = width - 10 - i;
            if( title != null ) {
                titleLine = new String[1];
                titleLine[0] = title;
            }
            int k = 0;
            boolean hasText = false;
            if( titleLine != null ) {
                for( int l=0;l<titleLine.length;l++ ) {
                    String s = titleLine[l];
                    k = Math.max( k,titleFont.stringWidth(s) );
                }
                hasText = true;
                if( !measureOnly ) {
                    title = null;
                }
            }
            if( hasText ) {
                // The text box is the text width capped at the space left, plus 10 px padding;
                // longer text scrolls inside it.
                titleScrollWidth = Math.min( k,width - i1 - 10 ) + 10;
                i1 += titleScrollWidth;
            }
            else {
                titleScrollWidth = 0;
            }
            titleX = 0;
            // Bit 1 of the alignment centres the image and text together.
            if( (titleAlign & 1) != 0 ) {
                titleX = (width - i1) >> 1;
            }
        }
        else {
            titleHeight = 0;
        }
    }

    /**
     * Places rows vertically and decides whether scroll arrows need space. k below is the height
     * available without arrows and l the height left after reserving both arrows, each bounded by
     * the form's bottom edge (originY + areaHeight) and the viewport limit i.
     */
    private void layoutItems( boolean measureOnly ) {
        int listTop;
        if( hasTitle ) {
            listTop = titleHeight;
            if( showTitleBar ) {
                listTop += pageWidth;
            }
        }
        else {
            listTop = pageWidth;
        }
        listY = listTop;
        int i = yClip + height - bottomOffset;
        int j = originY + areaHeight;
        int k = Math.min( j - listY - pageWidth,i - listY );
        int l = Math.min( j - pageWidth - bottomArrowHeight,i ) - listY - topArrowHeight;
        int iconColumnWidth = 0;
        int minRowHeight = 0;
        boolean hasValueItems = false;
        // selStyle 0 gives every row the same icon column and row height, so these are maxima over
        // every icon frame and choice value image.
        if( selStyle == 0 ) {
            for( int count=0;count<itemCount;count++ ) {
                int j1 = 5;
                Image[] img = choiceIconImage[count];
                if( img != null ) {
                    for( int k1=0;k1<img.length;k1++ ) {
                        if( img[k1] != null ) {
                            iconColumnWidth = Math.max( iconColumnWidth,img[k1].getWidth() + (j1 << 1) );
                            minRowHeight = Math.max( minRowHeight,img[k1].getHeight() + 2 );
                        }
                    }
                }
                Sprite anim = choiceIconAni[count];
                if( anim != null ) {
                    for( int i2=0;i2<anim.getAnimationCount();i2++ ) {
                        anim.setAnimation( i2,-1,true );
                        iconColumnWidth = Math.max( iconColumnWidth,anim.getWidth() + (j1 << 1) );
                        minRowHeight = Math.max( minRowHeight,anim.getHeight() + 2 );
                    }
                }
                hasValueItems |= itemTypes[count] == 4 || itemTypes[count] == 5;
                if( itemTypes[count] == 5 ) {
                    Image[] valueImg = choiceValueImage[count];
                    if( valueImg != null ) {
                        for( int k2=0;k2<valueImg.length;k2++ ) {
                            if( valueImg[k2] != null ) {
                                minRowHeight = Math.max( minRowHeight,valueImg[k2].getHeight() + 2 );
                            }
                        }
                    }
                    Sprite valueAnim = choiceValueAni[count];
                    if( valueAnim != null ) {
                        for( int i2=0;i2<valueAnim.getAnimationCount();i2++ ) {
                            valueAnim.setAnimation( i2,-1,true );
                            minRowHeight = Math.max( minRowHeight,valueAnim.getHeight() + 2 );
                        }
                    }
                }
            }
        }
        itemY = new int[ itemCount * 4 ];
        imageW = new int[itemCount];
        itemW = new int[itemCount];
        if( selStyle == 1 ) {
            queueItemsCount = new int[itemCount];
        }
        if( hasValueItems ) {
            choiceIconSize = new int[itemCount];
            choiceLabelSize = new int[itemCount];
        }
        // Rows are at least one value-font line plus 2 px tall; selStyle 1 works in text lines
        // spaced 5 px apart.
        if( selStyle == 0 ) {
            rowH = Math.max( minRowHeight,valueFontHeight + 2 );
        }
        else if( selStyle == 1 ) {
            rowH = textFontHeight + 5;
        }
        // A pager has no rows: each sub-list gets the area under the title (offset 4 px when
        // framed) and is laid out at the list width; measuring skips this.
        if( selStyle == 3 ) {
            if( !measureOnly ) {
                listY = titleHeight;
                renderHeight = areaHeight - titleHeight;
                int count = 0;
                int y = listY;
                int width = areaWidth;
                int height = renderHeight;
                if( imageCentered ) {
                    count += 4;
                    y += 4;
                }
                for( int n=0;n<itemCount;n++ ) {
                    DefaultMenuForm pList = pSubList[n];
                    if( pList != null ) {
                        pList.setViewport( count,y,width,height,bottomOffset );
                        pList.setSize( listWidth,height );
                    }
                }
            }
            return;
        }
        // Centring uses only bit 1 of layoutMode, since ownAlign is always 0 here.
        layoutItemColumns( iconColumnWidth,minRowHeight,measureOnly );
        for( int count=0;count<itemCount;count++ ) {
            int ownAlign = 0;
            if( ownAlign != 0 && (desktopItemAligns[count] & 1) != 0 || ownAlign == 0 && (layoutMode & 1) != 0 ) {
                itemY[count * 4 + 0] = (listWidth - itemY[count * 4 + 2]) >> 1;
            }
        }
        // a second pass makes room for the scroll arrows
        boolean pass1 = false;
        // The first pass uses the full height k; if content overflows, a second pass reserves room
        // for the arrows and places them. Outside measuring, styles with bHasTabKey also reserve
        // it when at least 3 rows fit in the reduced height l. The extra pass clears pass1, so at
        // most two passes run.
        do {
            if( pass1 ) {
                listY = listTop + topArrowHeight;
                renderHeight = l;
                arrowX = areaWidth >> 1;
                topY = listY - topArrowHeight + (topArrowHeight >> 1);
                bottomY = listY + renderHeight + (bottomArrowHeight >> 1);
            }
            else {
                renderHeight = k;
            }
            // selStyle 1 keeps 1 px free at top and bottom and, when not measuring, trims the
            // height to whole lines and centres the leftover: 100 px becomes 98, 98 % 17 = 13, so
            // listY moves down 6 and renderHeight becomes 85 for 17 px lines.
            if( selStyle == 1 ) {
                listY++;
                renderHeight -= 2;
                if( !measureOnly ) {
                    int lineHeight = textFontHeight + 5;
                    listY += renderHeight % lineHeight >> 1;
                    renderHeight = renderHeight / lineHeight * lineHeight;
                }
            }
            int k2 = 0;
            // Rows stack from y 0; in selStyle 1 each running total rounds up to a whole line, so
            // heights 40 and 17 with 17 px lines give y 0 and 51 and a contentHeight of 68.
            for( int l2=0;l2<itemCount;l2++ ) {
                itemY[l2 * 4 + 1] = k2;
                k2 += itemY[l2 * 4 + 3];
                if( selStyle == 1 && k2 != 0 ) {
                    k2 = ((k2 - 1) / (textFontHeight + 5) + 1) * (textFontHeight + 5);
                }
            }
            if( itemCount > 0 ) {
                contentHeight = itemY[(itemCount - 1) * 4 + 1] + itemY[(itemCount - 1) * 4 + 3];
            }
            if( pass1 ) {
                pass1 = false;
            }
            else if( contentHeight > renderHeight ) {
                pass1 = true;
            }
            else if( !measureOnly && bHasTabKey ) {
                if( selStyle == 0 && l / rowH >= 3 ) {
                    pass1 = true;
                }
                else if( selStyle == 1 && l / (textFontHeight + 5) >= 3 ) {
                    pass1 = true;
                }
            }
        }
        while( pass1 );
    }

    /**
     * Measures each item's width and height into itemY entries 2 and 3, wrapping labels in
     * selStyle 1. i2 accumulates the row width from the icon column, value columns and label box,
     * and k2 the row height.
     */
    private void layoutItemColumns( int iconColumnWidth,int minRowHeight,boolean measureOnly ) {
        for( int count=0;count<itemCount;count++ ) {
            int j1 = 5;
            int k1 = 0;
            int l1 = 0;
            // selStyle 0 uses the shared icon column; other styles size each icon from its first
            // image frame, or from the animation when one exists.
            if( selStyle != 0 ) {
                if( choiceIconImage[count] != null ) {
                    k1 = choiceIconImage[count][0].getWidth() + (j1 << 1);
                    l1 = choiceIconImage[count][0].getHeight();
                }
                if( choiceIconAni[count] != null ) {
                    k1 = choiceIconAni[count].getWidth() + (j1 << 1);
                    l1 = choiceIconAni[count].getHeight();
                }
            }
            else {
                k1 = iconColumnWidth;
                l1 = minRowHeight;
            }
            imageW[count] = k1;
            int i2 = 0;
            int k2 = l1;
            // A choice reserves its widest value icon and widest value text, each with 10 px
            // padding.
            if( itemTypes[count] == 5 ) {
                int l2 = 0;
                Image[] img = choiceValueImage[count];
                if( img != null ) {
                    for( int n=0;n<img.length;n++ ) {
                        if( img[n] != null ) {
                            l2 = Math.max( l2,img[n].getWidth() + (j1 << 1) );
                        }
                    }
                }
                Sprite anim = choiceValueAni[count];
                if( anim != null ) {
                    for( int i3=0;i3<anim.getAnimationCount();i3++ ) {
                        anim.setAnimation( i3,-1,true );
                        l2 = Math.max( l2,anim.getWidth() + (j1 << 1) );
                    }
                }
                choiceIconSize[count] = l2;
                int i3 = 0;
                if( choiceValue[count] != null ) {
                    for( int n=0;n<choiceValue[count].length;n++ ) {
                        String s = choiceValue[count][n];
                        if( s != null ) {
                            i3 = Math.max(i3,valueFont.stringWidth(s));
                        }
                    }
                    i3 += j1 << 1;
                }
                choiceLabelSize[count] = i3;
                i2 += l2+i3;
            }
            // A gauge draws choiceBarSize - 1 bars 9 px wide on a 10 px pitch, plus 10 px padding:
            // maxValue 5 gives 5 bars and 9 + 4 * 10 + 10 = 59 px.
            if( itemTypes[count] == 4 ) {
                int j3 = 9 + (choiceBarSize[count] - 2) * 10 + (j1 << 1);
                choiceIconSize[count] = j3;
                choiceLabelSize[count] = 0;
                i2 += j3;
            }
            int k3 = 0;
            int l3 = 0;
            // The lines beside the icon are its height in whole text lines, rounded up: a 30 px
            // icon with 12 px text spans (30 - 1) / 17 + 1 = 2 lines.
            if( selStyle == 1 ) {
                if( choiceIconImage[count] != null ) {
                    k3 = choiceIconImage[count][0].getWidth() + (j1 << 1);
                    l3 = (choiceIconImage[count][0].getHeight() - 1) / (textFontHeight + 5) + 1;
                }
                if( choiceIconAni[count] != null ) {
                    k3 = choiceIconAni[count].getWidth() + (j1 << 1);
                    l3 = (choiceIconAni[count].getHeight() - 1) / (textFontHeight + 5) + 1;
                }
                queueItemsCount[count] = l3;
            }
            if( selStyle == 0 ) {
                i2 += k1;
            }
            String[] items = choiceLabel[count];
            String s1  = entries[count];
            // The wrap width excludes the value columns, and the first l3 lines also lose the icon
            // width; measureFont is always textFont in this branch.
            if( s1 != null) {
                if( selStyle != 0 ) {
                    int i4  = listWidth - (j1 << 1) - i2;
                    measureFont = selStyle == 0 ? valueFont : textFont;
                    items = wrapLines( s1,i4,k3,l3,true );
                }
                else {
                    items = new String[1];
                    items[0]  = s1;
                }
            }
            if( items != null ) {
                int j4  = 0;
                for( int k4 =0;k4 <items.length;k4 ++ ) {
                    String s2 = items[k4];
                    int i5;
                    if( selStyle != 0 ) {
                        i5 = textFont.stringWidth( s2 );
                    }
                    else {
                        i5 = valueFont.stringWidth(s2);
                    }
                    if( k4 < l3 ) {
                        i5 += k3;
                    }
                    j4 = Math.max(j4,i5);
                }
                int l4 = Math.min( j4,listWidth - i2  - (j1 << 1));
                itemW[count] = l4  + (j1 << 1);
                i2 += itemW[count];
                int k5;
                if( selStyle != 0 ) {
                    k5 = textFontHeight * items.length + 5 * items.length;
                }
                else {
                    k5 = valueFontHeight + 2;
                }
                k2 = Math.max(k2,k5 );
                // Clearing the raw label makes later layouts reuse choiceLabel.
                if( !measureOnly ) {
                    entries[count] = null;
                }
                choiceLabel[count] = items;
            }
            else if( choiceIconImage[count] == null && choiceIconAni[count] == null ) {
                // An item with neither label nor icon takes no height.
                k2 = 0;
            }
            if( selStyle == 1 && items == null ) {
                i2 += k1;
            }
            // On real layout gauge and choice rows span the whole list, so their values sit at the
            // right edge.
            if( !measureOnly && (itemTypes[count] == 5 || itemTypes[count] == 4) ) {
                i2 = listWidth;
            }
            // Every visible selStyle 0 row gets the common row height.
            if( selStyle == 0 && k2 > 0 ) {
                k2 = rowH;
            }
            itemY[count * 4 + 2] = i2;
            itemY[count * 4 + 3] = k2;
        }
    }

    /**
     * Advances the title animation and scrolls overlong title text; without text the timer keeps
     * counting, and the title animation fade reads it.
     */
    private void updateTitleScroll( int deltaTime ) {
        if( titleAnim != null ) {
            titleAnim.advance( deltaTime );
        }
        String[] items;
        items = null;
        if( titleLine != null ) {
            items = titleLine;
        }
        if( items != null ) {
            textScrollAccum = titleScrollAccum;
            textScrollOffset = titleScrollOffset;
            textScrollDir = titleScrollDir;
            scrollText( deltaTime,titleFont.stringWidth(items[0]),titleScrollWidth - 10 );
            titleScrollOffset = textScrollOffset;
            titleScrollDir = textScrollDir;
            titleScrollAccum = textScrollAccum;
        }
        else {
            titleScrollAccum += deltaTime;
        }
    }

    /**
     * Advances the item's animations, runs the marquee for the focused item's first label line and
     * counts blink time for the marked item.
     */
    private void updateItem( int index,int deltaTime ) {
        if( choiceIconAni[index] != null && choiceIconAni[index] != null ) {
            choiceIconAni[index].advance( deltaTime );
        }
        if( choiceValueAni != null && choiceValueAni[index] != null) {
            choiceValueAni[index].advance(deltaTime);
        }
        if( index == highlight && choiceLabel[index] != null ) {
            textScrollAccum = itemScrollAccum;
            String[] items  = choiceLabel[index];
            if( items != null ) {
                textScrollOffset = itemScrollOffset;
                textScrollDir = itemScrollDir;
                scrollText( deltaTime,valueFont.stringWidth( items[0] ),itemW[index] - (5 << 1) );
                itemScrollOffset = textScrollOffset;
                itemScrollDir = textScrollDir;
            }
            itemScrollAccum = textScrollAccum;
        }
        if( index == markedIndex ) {
            markTimer += deltaTime;
        }
    }

    /**
     * Ping-pong marquee moving one pixel per 40 ms between -25 and overflow + 25. Since
     * paintItemText shifts by min(overflow, offset) and only for offsets of 0 or more, text 150 px
     * wide in a 100 px box (overflow 50) holds still for 50 steps, 2 s, at each end. Text that
     * fits is reset to offset 0.
     */
    private void scrollText( int deltaTime,int textWidth,int viewWidth ) {
        int i = textWidth - viewWidth;
        if( i <= 0 ) {
            textScrollOffset = 0;
        }
        else {
            int j = 25;
            int k = -j;
            int l = i + j;
            textScrollAccum -= deltaTime;
            while( textScrollAccum < 0 ) {
                if( textScrollDir == 1 ) {
                    textScrollOffset++;
                }
                else {
                    textScrollOffset--;
                }
                if( textScrollOffset > l ) {
                    textScrollOffset = l;
                    textScrollDir = 0;
                }
                else if( textScrollOffset < k ) {
                    textScrollOffset = k;
                    textScrollDir = 1;
                }
                // Several 40 ms steps can run in one call when deltaTime is large.
                textScrollAccum += 40;
            }
        }
    }

    private void paintFocusGradient(Graphics g,int x,int y,int width,int height) {
        fillGradient( g,x,y,width,height,gradientFocusFrom,gradientFocusTo,2 );
    }

    /**
     * The shared pattern, once created, paints itself without using the given bounds.
     */
    public void paintBackground( Graphics g,int x,int y,int width,int height ) {
        if( pattern != null ) {
            pattern.paint( g );
        }
        else {
            fillGradient( g,x,y,width,height,gradientTopFrom,gradientTopTo,1 );
        }
    }

    /**
     * Full-screen backdrop: a dark fill under the pattern, or the default gradient without one.
     */
    public static void paintBackdrop( Graphics g) {
        if( pattern != null ) {
            g.setColor( 0x060200 );
            g.fillRect( 0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight() );
            pattern.paintFrame( g );
        }
        else {
            fillGradient( g,0,0,GameCanvas.getScreenWidth(),GameCanvas.getScreenHeight(),0x4D1209,0x62150A,1);
        }
    }

    /**
     * Draws a 4 px border from four 1 px rings, the outer two and the innermost in 0xFF and the
     * third in gradientTopFrom, then restores the caller's clip.
     */
    private void paintFrame( Graphics g,int x,int y,int width,int height) {
        int x1 = g.getClipX();
        int y1 = g.getClipY();
        int w1 = g.getClipWidth();
        int h1 = g.getClipHeight();
        g.setClip( x,y,width,height );
        g.setColor( 0xFF );
        g.drawRect( x,y,width-1,height-1 );
        g.drawRect(x + 1,y + 1,width - 3,height - 3);

        g.drawRect(x + 3,y + 3,width - 7,height - 7  );
        g.setColor( gradientTopFrom );
        g.drawRect(x + 2, y + 2,width - 5,height - 5  );
        g.setClip( x1,y1,w1,h1 );
    }

    /**
     * The title reuses the item painters with index -2.
     */
    private void paintTitle( Graphics g,int x,int y,int titleH ) {
        int i = titleScrollWidth;
        int j = titleImageWidth;
        paintItemImage( g,-2,x,y,j,titleH );
        paintItemText( g,-2,x + j,y,i,titleH );
    }

    /**
     * Paints one row: focus bar, icon and label (hidden during the marked item's blinks), then the
     * value part of a choice or gauge.
     */
    private void paintItem( Graphics g,int index,int x,int y,int width,int height,int fx ) {
        int j = itemW[index];
        int k = imageW[index];
        // In selStyle 1 the icon sits inside the wrapped label lines, so the label starts at the
        // row's x instead of after the icon column.
        if( selStyle == 1 && j > 0 ) {
            k = 0;
        }
        // selStyle 0 paints the focus bar across the list width, pulsing its colour from (254,
        // 114, 0) to (255, 255, 0) over the first 1000 ms of tickCounter and back over the next
        // 1000; at 500 ms green is 114 + 500 * 141 / 1000 = 184.
        if( index == highlight && selStyle == 0 ) {
            g.setColor( highlightColor );
            // pulse the focus bar between orange and yellow
            int fromR = 254;
            int fromG = 114;
            int k1 = 0;
            int l1 = 255;
            int i2 = 255;
            int j2 = 0;
            int color;
            if( tickCounter < 1000 ) {
                color = (fromR + tickCounter * (l1 - fromR) / 1000 << 16) + (fromG + tickCounter * (i2 - fromG) / 1000 << 8)
                        + (k1 + tickCounter * (j2 - k1) / 1000);
            }
            else {
                int k2 = tickCounter - 1000;
                color = (l1 - k2 * (l1 - fromR) / 1000 << 16) + (i2 - k2 * (i2 - fromG) / 1000 << 8)
                        + (j2 - k2 * (j2 - k1) / 1000);
            }
            g.setColor( color  );
            g.fillRect( fx + listX,y,listWidth,height );
        }
        // Within each 3500 ms cycle the marked item is hidden from 300 to 499 ms of every 500 ms
        // during the first 1500 ms, giving three short blinks and then 2 s shown.
        int blinkTime = markTimer % 3500;
        boolean visible = !(blinkTime < 1500 && (blinkTime % 500) >= 300);
        if( markedIndex != index ||  visible ) {
            paintItemImage( g,index,x,y,imageW[index],height );
            paintItemText( g,index,x + k,y,j,height );
        }
        if( itemTypes[index] == 5 ) {
            paintOptionItem( g,index,x,y,width,height );
        }
        if( itemTypes[index] == 4 ) {
            paintValueBar( g,index,x,y,width,height );
        }
    }

    /**
     * Draws only the focused page at the list origin, then, with several pages, the side arrows
     * centred in the list height.
     */
    private void paintSubLists(Graphics g, int fx, int fy) {
        if( highlight != -1 ) {
            DefaultMenuForm pList = pSubList[highlight];
            g.setClip( fx + listX,fy + listY,listWidth,renderHeight );
            pList.drawOption( g,fx + listX,fy + listY );
        }
        if( hasPages ) {
            g.setClip( fx + listX - leftArrowWidth,fy + listY,listWidth + leftArrowWidth + rightArrowWidth,renderHeight );
            int i1 = fx + listX - leftArrowWidth + (leftArrowWidth >> 1);
            int i = fx + listX + listWidth + rightArrowWidth - leftArrowWidth + (leftArrowWidth >> 1);
            int j = fy + listY + (renderHeight >> 1);
            int k = i1 - (leftArrow.getWidth() >> 1);
            int l = j - (leftArrow.getHeight() >> 1);
            leftArrow.draw( g,k + leftArrow.getOffsetX(),l + leftArrow.getOffsetY() );
            k = i - (rightArrow.getWidth() >> 1);
            l = j - (rightArrow.getHeight() >> 1);
            rightArrow.draw( g,k + rightArrow.getOffsetX(),l + rightArrow.getOffsetY() );
        }
    }

    // itemIndex -2 paints the title
    private void paintItemImage( Graphics g,int itemIndex,int x,int y,int width,int height ) {
        // Icon frame: 0 normal, 1 focused, 2 when the item's itemAligns entry is non-zero, and 3
        // for a gauge or choice at value 0; the title and selStyle 1 always use 0.
        boolean isTitle = itemIndex == -2;
        int item;
        if( !isTitle && selStyle != 1 ) {
            item = itemAligns[itemIndex] == 0 ?  (highlight ==itemIndex ? 1 : 0) :  2;
            if( (itemTypes[itemIndex] == 5 || itemTypes[itemIndex] == 4) && itemValues[itemIndex] == 0 ) {
                item = 3;
            }
        }
        else {
            item = 0;
        }
        Image highlightedIcon = null;
        if( isTitle ) {
            highlightedIcon = titleImage;
        }
        else if( choiceIconImage[itemIndex] != null ) {
            highlightedIcon = choiceIconImage[itemIndex][item];
        }
        // Icons are centred in the given width; selStyle 0 rows and the title also centre them
        // vertically.
        if( highlightedIcon != null ) {
            int centerX = x + (width - highlightedIcon.getWidth() >> 1);
            int i = y;
            // In selStyle 1, if the label runs past the lines beside the icon, the icon is centred
            // in the band of those lines: 2 lines of 17 px make a 29 px band, so a 20 px icon sits
            // 4 px down; otherwise it is drawn at the row top.
            if( !isTitle && selStyle != 0 ) {
                if( choiceLabel[itemIndex] != null && choiceLabel[itemIndex].length > queueItemsCount[itemIndex] ) {
                    int j = queueItemsCount[itemIndex] * (textFontHeight + 5) - 5;
                    if( highlightedIcon.getHeight() > j ) {
                        j += 5;
                    }
                    i += j - highlightedIcon.getHeight() >> 1;
                }
            }
            else {
                i += height - highlightedIcon.getHeight() >> 1;
            }
            g.drawImage( highlightedIcon,centerX,i,Graphics.TOP | Graphics.LEFT );
        }
        Sprite animation;
        if( isTitle ) {
            animation = titleAnim;
        }
        else {
            animation = choiceIconAni[itemIndex];
        }
        // The animation is switched to the frame index chosen above before drawing.
        if( animation != null ) {
            if( item != animation.getAnimation() ) {
                animation.setAnimation( item,-1,true );
            }
            int centerX = x + (width - animation.getWidth() >> 1);
            int i = y;
            if( !isTitle && selStyle != 0 ) {
                if( choiceLabel[itemIndex] != null && choiceLabel[itemIndex].length > queueItemsCount[itemIndex] ) {
                    int j = queueItemsCount[itemIndex] * (textFontHeight + 5) - 5;
                    if( animation.getHeight() > j ) {
                        j += 5;
                    }
                    i += j - animation.getHeight() >> 1;
                }
            }
            else {
                i += height - animation.getHeight() >> 1;
            }
            int j = 700;
            // the title animation fades in
            if( isTitle && titleScrollAccum < 700 ) {
                animation.onFrameEnd();
                // The tint rises linearly with titleScrollAccum: 255 * 350 / 700 = 127 halfway
                // through.
                animation.drawTinted( g,centerX + animation.getOffsetX(),i + animation.getOffsetY(),255 * titleScrollAccum / 700 );
            }
            else {
                animation.draw( g,centerX + animation.getOffsetX(),i + animation.getOffsetY() );
            }
        }
    }

    /**
     * Draws an item's or the title's label. selStyle 1 items draw every visible wrapped line; the
     * title and other styles draw just the first line, scrolled by the marquee when it is too
     * wide.
     */
    private void paintItemText( Graphics g,int itemIndex,int x,int y,int width, int height ) {
        int padding = 5;
        String[] items;
        if( itemIndex == -2 ) {
            items = titleLine;
        }
        else {
            items = choiceLabel[itemIndex];
        }
        if( items != null ) {
            int xTextOffset = x + padding;
            int i;
            TextRenderer f;
            if( itemIndex == -2 ) {
                i = titleFontHeight;
                f = titleFont;
            }
            else if( selStyle != 0 ) {
                i = textFontHeight;
                f = textFont;
            }
            else {
                i = valueFontHeight;
                f = valueFont;
            }
            if( itemIndex != -2 && selStyle == 1 ) {
                int rowStep = i + 5;
                int firstLineHeight = y;
                int lineHeight = g.getClipY();
                int clipHeight = g.getClipHeight();
                int j = 0;
                if( firstLineHeight < lineHeight ) {
                    j = (lineHeight - firstLineHeight) / rowStep;
                }
                int k = lineHeight + clipHeight - (firstLineHeight + j * rowStep);
                int l = Math.min( j + (k == 0 ? 0 : (k - 1) / rowStep + 1 ),choiceLabel[itemIndex].length );
                int iconWidth = 0;
                int j1 = 0;
                if( selStyle == 1 ) {
                    iconWidth = imageW[itemIndex];
                    j1 = queueItemsCount[itemIndex];
                }
                for( int i1 = j;i1 < l;i1++ ) {
                    String s = choiceLabel[itemIndex][i1];
                    int k1 = xTextOffset;
                    int lineY = firstLineHeight + rowStep  * i1;
                    // Lines beside the icon are indented by its width; the rest are centred when
                    // layoutMode bit 1 is set, since b is always 0.
                    if( i1 < j1 ) {
                        k1 += iconWidth;
                    }
                    else {
                        int b = 0;
                        if( b != 0 && (desktopItemAligns[itemIndex] & 1) != 0 || b == 0 && (layoutMode & 1) != 0 ) {
                            k1 += (width - f.stringWidth( s ) >> 1) - padding;
                        }
                    }
                    // The fill covers one full line height, starting at the line's x.
                    if (highlightMode != -1) {
                	    g.setColor( 0x7CD1EA );
                        if(highlightMode==0&&s.startsWith("A.")){
                        	g.fillRect( k1,lineY,width,rowStep );
                        }else if(highlightMode==1&&s.startsWith("B.")){
                        	g.fillRect( k1,lineY,width,rowStep );
                        }else if(highlightMode==2&&s.startsWith("C.")){
                        	g.fillRect( k1,lineY,width,rowStep );
                        }
                    }
                    f.drawString( g,s,k1,lineY,Graphics.TOP | Graphics.LEFT );
                }
            }
            else {
                // A single line is centred vertically in the row.
                int textY  = y + ((height - i) >> 1);
                int firstLineWidth = f.stringWidth( items[0] );
                boolean bmax = firstLineWidth <= width - padding * 2;
                int lineWidth = g.getClipX();
                int lineHeight = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // Too-wide text is clipped to the padded text box, intersected with the current
                // clip, and shifted by the marquee offset, capped at the overflow; only the title
                // and the focused item move, and the clip is restored after drawing.
                if( !bmax ) {
                    int j = lineWidth + clipWidth;
                    int k = lineHeight + clipHeight;
                    int l = Math.max( lineWidth,xTextOffset );
                    int i1 = Math.max( lineHeight,y );
                    g.setClip( l,i1,Math.max( l,Math.min(j,xTextOffset + (width - padding * 2)) ) - l,
                            Math.max( i1,Math.min(k,y + height) ) - i1 );
                    if( itemIndex == -2 ) {
                        if( titleScrollOffset >= 0 ) {
                            xTextOffset -= Math.min( firstLineWidth - (titleScrollWidth - (padding << 1)),titleScrollOffset );
                        }
                    }
                    else if( itemIndex == highlight && itemScrollOffset >= 0 ) {
                        xTextOffset -= Math.min( firstLineWidth - (itemW[itemIndex] - (padding << 1)),itemScrollOffset );
                    }
                }
                f.drawString( g,items[0],xTextOffset,textY,Graphics.TOP | Graphics.LEFT );
                g.setClip( lineWidth,lineHeight,clipWidth,clipHeight );
            }
        }
    }

    /**
     * Draws choiceBarSize - 1 bars rising in height, their bottoms on the baseline of vertically
     * centred value text, red up to the current value and black beyond. With 5 bars and a 15 px
     * value font the heights are 3, 6, 9, 12 and 15.
     */
    private void paintValueBar( Graphics g,int index,int x,int y,int width,int height ) {
        int padding = 5;
        int i = x + width - choiceLabelSize[index] - choiceIconSize[index];
        int j = choiceBarSize[index] - 1;
        int k = itemValues[index];
        for( int indexSub = 1;indexSub <= j;indexSub ++ ) {
            int barX = i + (indexSub - 1) * 10 + padding;
            int i1 = y + (height + valueFontHeight >> 1);
            int j1 = valueFontHeight * indexSub / j;
            if( k >= indexSub ) {
                g.setColor( 0xFF0000 );
            }
            else {
                g.setColor( 0 );
            }
            g.fillRect( barX,i1 - j1,9,j1  );
        }
    }

    /**
     * Draws the current value's icon centred in the icon column, then its animation, then its text
     * after the icon column; the value indexes every option array, so each must cover it.
     */
    private void paintOptionItem( Graphics g,int index,int x,int y,int width,int height ) {
        int i = 5;
        int labelSize = choiceLabelSize[index];
        int iconSize = choiceIconSize[index];
        int valueX = x + width - labelSize - iconSize;
        int i1 = itemValues[index];
        if( choiceValueImage[index] != null ) {
            Image img = choiceValueImage[index][i1];
            if( img != null ) {
                g.drawImage( img,valueX + (iconSize >> 1),y + (height >> 1),Graphics.HCENTER | Graphics.VCENTER );
            }
        }
        if( choiceValueAni[index] != null ) {
            Sprite anim = choiceValueAni[index];
            if( i1 != anim.getAnimation() ) {
                anim.setAnimation( i1,-1,true );
            }
            anim.draw( g,valueX + anim.getOffsetX() + (iconSize - anim.getWidth() >> 1),y + anim.getOffsetY() + (height - anim.getHeight() >> 1) );
        }
        if( choiceValue[index] != null ) {
            String s = choiceValue[index][i1];
            if( s != null ) {
                int textX = valueX + iconSize + i;
                int textY = y + (height - valueFontHeight >> 1);
                valueFont.drawString( g,s,textX,textY,Graphics.TOP | Graphics.LEFT );
            }
        }
    }

    /**
     * Refreshes state after focus moves: clears the softkeys and shows again those slots that are
     * set, leaving out slot 0 when the focused item's itemAligns entry is 1. A pager instead
     * resets its focused page with clearOptions, and both page arrows return to animation 0.
     */
    private void resetFocus() {
        GameCanvas.clearSoftKeys();
        if( selStyle == 3 ) {
            if( highlight != -1 ) {
                pSubList[highlight].clearOptions();
            }
        } else {
        	int key = -1;
            if( itemTypes != null && highlight < itemTypes.length && highlight != -1 ) {
                int type = itemTypes[highlight];
            }
            int j = 0;
            if( itemAligns != null && highlight < itemAligns.length && highlight != -1 ) {
                j = itemAligns[highlight];
            }
            if( softkeyFuncs[0] != -1 && j != 1) {
                GameCanvas.showSoftKey( softkeyFuncs[0],0 );
            }
            if( softkeyFuncs[1] != -1  ) {
                GameCanvas.showSoftKey( softkeyFuncs[1],0 );
            }
            // selStyle 1 restarts at the top on each focus change.
            if( selStyle == 1 ) {
                scrollOffset = 0;
                scrollRemainder = 0;
            }
            // Right after scrollToItem the marquee timer is kept; any other focus change restarts
            // it.
            if( keepScroll ) {
                keepScroll = false;
            }
            else {
                itemScrollAccum = 0;
            }
        }
        if( selStyle == 3 && hasPages ) {
            leftArrow.setAnimation( 0,-1,true );
            rightArrow.setAnimation( 0,-1,true );
        }
    }

    /**
     * Circular search starting after startI that checks each index once, startI itself last;
     * startI -1 starts at 0. With 4 items and startI 2 the order is 3, 0, 1, 2. Returns -1 when
     * nothing is focusable or the list is empty.
     */
    private int findNextFocusable( int startI ) {
        if( itemCount == 0 ) {
            return -1;
        }
        int i = startI;
        for( int j=itemCount;j-->0; ) {
            i = (i + 1) % itemCount;
            if( isFocusable(i) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Mirror of findNextFocusable going backwards; startI -1 is treated as 0, so the search starts
     * at the last item.
     */
    private int findPrevFocusable( int startI ) {
        if( itemCount == 0 ) {
            return -1;
        }
        if( startI == -1 ) {
            startI = 0;
        }
        int i = startI;
        for( int j=itemCount;j-->0; ) {
            i = (i + itemCount - 1) % itemCount;
            if( isFocusable(i) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Types 0, 3, 4, 5 and 7 take focus; -1 and all others are skipped.
     */
    private boolean isFocusable( int i ) {
        return itemTypes[i] == 0 || itemTypes[i] == 3 || itemTypes[i] == 4 || itemTypes[i] == 5 || itemTypes[i] == 7;
    }

    /**
     * Splits text at the two-character tag of a backslash followed by n, then breaks each segment
     * greedily by character width: before the last space that fits, else after the last '.' or
     * '/', else just before the overflowing character. The first firstLines lines lose
     * firstLineWidth. With 10 px characters, width 50 and "ab cd ef" the lines are "ab cd" and
     * "ef". measureFont is used when useExtraWidth is set (its padding also comes off the width),
     * charFont otherwise, and that font is cleared at the end.
     */
    private static String[] wrapLines( String text,int width,int firstLineWidth,int firstLines, boolean useExtraWidth ) {
        String lineBreakTag = "\\n";
        char[] breakChars = { '.','/'};
        if( useExtraWidth ) {
            width -= measureFont.getPadding();
        }
        int i = 0;
        int j = 0;
        int k = text.length();
        Vector vector = new Vector();
        int i1 = 0;
        // Empty text still yields one empty line.
        if( text.length() == 0 ) {
            vector.addElement( text );
        }
        while( j < k ) {
            j = text.indexOf("\\n",i);
            if( j == -1 ) {
                j = k;
            }
            int j1 = 0;
            while( j1 == 0 ) {
                int k1 = i;
                int lineWidth = 0;
                int j2 = -1;
                int k2 = width;
                if( i1 < firstLines ) {
                    k2 -= firstLineWidth;
                }
                // Stops after the first character that makes the line too wide, so k1 ends one
                // past it.
                while( lineWidth <= k2 && k1 < j ) {
                    char c = text.charAt(k1);
                    if(useExtraWidth) {
                        lineWidth += measureFont.charWidth(c);
                    }
                    else {
                        lineWidth += charFont.charWidth(c);
                    }
                    k1++;
                    if( c == ' ' ) {
                        j2 = k1;
                    }
                }
                // The rest of the segment fits, so this is its last line.
                if( k1 == j && lineWidth <= k2 ) {
                    j1 = 1;
                }
                else if( j2 != -1 ) {
                    // Breaks before the last space; the space is skipped below.
                    k1 = j2 - 1;
                }
                else {
                    // No space: drop the overflowing character and look back for a '.' or '/' to
                    // break after.
                    k1--;
                    int found  = 0;
                    for( int l2=k1;l2>i&&found==0;l2-- ) {
                        char c = text.charAt(l2);
                        int l1 = breakChars.length;
                        while( --l1>=0&&found==0 ) {
                            if( c == breakChars[l1] ) {
                                k1 = l2+1;
                                found = 1;
                            }
                        }
                    }
                }
                vector.addElement( text.substring(i,k1) );
                i1++;
                // After a segment's last line, skip the two tag characters before the next
                // segment.
                if( j1 != 0 && k1 < k ) {
                    k1 += 2;
                }
                else if( j2 != -1 ) {
                    k1++;
                }
                i = k1;
            }
        }
        String[] aString = new String[vector.size()];
        for( int k3=0;k3<aString.length;k3++ ) {
            aString[k3] = (String)vector.elementAt( k3 );
        }
        if( useExtraWidth ) {
            measureFont = null;
        }
        else {
            charFont = null;
        }
        return aString ;
    }

    /**
     * Deletes every item, which releases sprites and destroys sub-lists recursively, then disposes
     * of and releases the title animation.
     */
    public void destroy() {
        if( itemTypes != null ) {
            for( int i=0;i<itemCount;i++ ) {
                deleteItem( i );
            }
        }
        if( titleAnim != null ) {
            titleAnim.dispose();
            titleAnim.release();
        }
    }

    /**
     * Chooses which item blinks; the initial -1 marks none.
     */
    public void setMarkedIndex( int i ) {
        markedIndex = i;
    }

    /**
     * Creates the shared pattern once; from then on backgrounds and the backdrop paint it instead
     * of gradients.
     */
    public static void initBackdrop() {
        if( pattern == null ) {
            pattern = new PatternBoard();
        }
    }

    /**
     * Writes the static highlightMode, so it changes line highlighting for every form.
     */
    public void setMode( int mode ) {
        highlightMode=mode;
    }
}
