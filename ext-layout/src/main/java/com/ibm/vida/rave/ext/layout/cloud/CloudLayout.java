package com.ibm.vida.rave.ext.layout.cloud;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Dispatcher;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.graphicUtils.Canvas;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.ext.layout.cloud.nativeImpl.GraphicContextUtil;

/**
 * Word Cloud layout generator.
 * <p>
 * Lays out an array of words, using a canvas element to determine the
 * rendered size of text.
 */

public class CloudLayout<T extends CloudDataNode> {
    private com.ibm.vida.rave.core.util.Runnable _step;

    private static int[] zeroArray(int n) {
        int[] a = new int[n];
        int i = -1;
        while (++i < n) {
            a[i] = 0;
        }
        return a;
    }

    private static void cloudBounds(double[][] bounds, CloudDataNode d) {
        double[] b0 = bounds[0], b1 = bounds[1];
        if (d.x + d.x0 < b0[0])
            b0[0] = d.x + d.x0;
        if (d.y + d.y0 < b0[1])
            b0[1] = d.y + d.y0;
        if (d.x + d.x1 > b1[0])
            b1[0] = d.x + d.x1;
        if (d.y + d.y1 > b1[1])
            b1[1] = d.y + d.y1;
    }

    private final static int WORD_LETTER_MAX_LENGTH = 50;
    private final static double CONSTANT_LAYOUT = 0.5;
    private final static double cloudRadians = Math.PI / 180;
    private final static int context_width = 64;
    private final static int context_height = 2048;
    private final static double DIMENSION_INCREASE_PERCENT = 2.0;
    private final static double AREA_INCREASE_PERCENT = 1.4;

    private int ci = -1;
    private double[][] cbounds = null;
    private double ratio = 1;

    private int[] _size = new int[] { 256, 256 };
    private int[] _areaSize = new int[] { 0, 0 };

    private ValueFunction<Object, String> _text = cloudText;
    private ValueFunction<Object, String> _font = cloudFont;
    private ValueFunction<Object, ? extends Number> _fontSize = cloudFontSize;
    private ValueFunction<Object, String> _fontStyle = cloudFontNormal;
    private ValueFunction<Object, String> _fontWeight = cloudFontNormal;
    private ValueFunction<Object, Integer> _rotate = cloudRotate;
    private ValueFunction<Object, Integer> _padding = cloudPadding;
    private SingleValueFunction<SingleValueFunction<Double[], Double>, int[]> _spiral = _archimedeanSpiral();

    private ArrayEx<T> _words;

    private double _timeInterval = Double.POSITIVE_INFINITY;
    @SwiftWeak(false)
    private Dispatcher<CloudLayout<T>> _event = Rave.dispatch("word", "end", "step");
    private Object _timer = null;
    private RenderingContext _context;
    private final static String ARCHIMEDEAN = "archimedean";

    private Integer _paddingValue = null;
    private String _fontWeightValue = null;
    private Integer _rotateValue = null;
    private String _fontStyleValue = null;
    private String _fontValue = null;
    private Double _fontSizeValue = null;
    private String _textValue = null;
    private static Boolean _isRandomised = true;

    public CloudLayout() {
        Canvas canvas;

        if (GraphicContextUtil.isDocumentDefined()) {
            canvas = Rave.canvas.create(1, 1);
            ratio = Math.sqrt(canvas.getContext("2d").getImageData(0, 0, 1, 1).data.length >> 2);
            canvas.width = context_height / ratio;
            canvas.height = context_height / ratio;
        } else
            canvas = Rave.canvas.create(context_height, context_height);
        _context = canvas.getContext("2d");
        RenderingContext context = _context;
        _context.strokeStyle = "red";
        context.fillStyle = "red";
        _context.textAlign = "center";
    }

    public CloudLayout<T> on(String type, RunFunction<CloudLayout<T>> listener) {
        _event.on(type, listener);
        return this;
    }

    /**
     * Tests the tag's sprite against the occupancy board. Both are bitmaps packed 32 pixels per
     * int, with the most significant bit leftmost. Returns true as soon as any set bit of the
     * sprite meets a set bit of the board.
     */
    private boolean cloudCollide(T tag, int[] board, int sw) {
        int _sw = sw;
        // The board row stride is in ints, so the pixel width is divided by 32. For example, a
        // width of 256 gives 8 ints per row.
        _sw >>= 5;
        ArrayEx<Integer> sprite = tag.sprite;
        // tag.width is always a multiple of 32 (see cloudSprite), so w is the exact number of ints
        // in one sprite row.
        int w = (int) tag.width >> 5;
        int lx = tag.x - (w << 4);
        int sx = (int) (lx & 0x7f);
        int msx = 32 - sx;
        int h = (int) (tag.y1 - tag.y0);
        // Index of the board int where the sprite's top-left row starts. The sprite is centred on
        // tag.x, so lx is tag.x minus half the sprite width.
        int x = (int) (tag.y + tag.y0) * _sw + (lx >> 5);
        int j = -1;
        int last;
        int _sprite;
        int _board;
        while (++j < h) {
            last = 0;
            int i = -1;
            // Runs to i == w, one int past the sprite row, so the bits carried over from the last
            // sprite word are also tested.
            while (++i <= w) {
                // Reads outside the board or the sprite count as empty instead of throwing.
                _board = x + i < board.length ? board[x + i] : 0;
                _sprite = sprite != null && j * w + i < sprite.size() ? sprite.get(j * w + i) : 0;
                // Each sprite word is shifted right by sx and combined with the spilled low bits
                // of the previous word. This lines the sprite up with the board's int boundaries.
                if ((((last << msx) | (i < w ? (last = _sprite) >>> sx : 0)) & _board) != 0) {
                    return true;
                }
            }
            x += _sw;
        }
        return false;
    }

    /**
     * True when the tag's box overlaps the rectangle bounds[0] (min corner) to bounds[1] (max
     * corner).
     */
    private boolean collideRects(T a, double[][] bounds) {
        boolean test1 = a.x + a.x1 > bounds[0][0];
        boolean test2 = a.x + a.x0 < bounds[1][0];
        boolean test3 = a.y + a.y1 > bounds[0][1];
        boolean test4 = a.y + a.y0 < bounds[1][1];

        return test1 && test2 && test3 && test4;
    }

    /**
     * Starts the layout algorithm.
     * <p>
     * Runs the layout algorithm on the configured words.
     *
     * @public
     * @returns {CloudLayout} A reference to the layout being executed.
     */
    public CloudLayout<T> start() {
        // stop() disposes the context, so a restarted layout needs a new one before sprites are
        // drawn.
        initContext();
        CloudLayout<T> cloud = this;

        // The cloud bounds and the word cursor restart for every run.
        cbounds = null;
        ci = -1;
        final int n = words().size();

        final ArrayEx<T> tags = new ArrayEx<T>();

        // Resets every per-word layout field, because the same nodes may be laid out again by a
        // later start().
        ArrayEx<T> data = words().map(new ArrayEx.ArrayValueFunction<T, T>() {
            @Override
            public T getValue(T d, int i, ArrayEx<T> array) {
                d.text = cloud._text.getValue(this, d, i, 0);
                // Text longer than 50 characters is cut to 49 characters plus "...", so a single
                // word cannot exceed the sprite canvas as often.
                if (d.text != null && d.text.length() > WORD_LETTER_MAX_LENGTH)
                    d.text = d.text.substring(0, WORD_LETTER_MAX_LENGTH - 1) + "...";
                d.font = cloud._font.getValue(this, d, i, 0);
                d.style = cloud._fontStyle.getValue(this, d, i, 0);
                d.weight = cloud._fontWeight.getValue(this, d, i, 0);
                d.rotate = cloud._rotate.getValue(this, d, i, 0);
                // The font size is rounded to whole pixels. The sprite height is later derived
                // from it as size * 2.
                double fontSize = cloud._fontSize.getValue(this, d, i, 0).doubleValue();
                long roundedFontsize = Math.round(fontSize);
                d.size = (int) roundedFontsize;

                d.padding = cloud._padding.getValue(this, d, i, 0);
                d.y1 = 0;
                d.x1 = 0;

                d.y0 = 0;
                d.x0 = 0;
                d.height = 0;
                d.width = 0;
                d.sprite = null;

                int zero = 0;
                d.yoff = zero;
                d.xoff = zero;
                d.x = d.y = zero;
                return d;
            }
        });

        // Measures and rasterises every word. This may enlarge _size, so it must run before the
        // board is allocated.
        cloudSprite(data);
        // Places the largest words first, ordered by the longer of width and height, while the
        // board is still mostly empty.
        data.sort(new Comparator<T>() {

            @Override
            public int compare(T a, T b) {
                return (int) (Math.max(b.width, b.height) - Math.max(a.width, a.height));
            }
        });

        // Occupancy bitmap with (width / 32) ints per row. For example, a 256 x 256 board needs 8
        // * 256 = 2048 ints.
        final int[] board = zeroArray((_size[0] >> 5) * _size[1]);
        _step = new com.ibm.vida.rave.core.util.Runnable() {

            @Override
            public void run() {
                // A zero or negative size ends the layout at once, with no words placed.
                if (cloud._size[0] > 0 && cloud._size[1] > 0) {
                    T d1;
                    double start = Lang.now();
                    int x_diff = cloud._size[0] - cloud._areaSize[0] >> 1;
                    int y_diff = cloud._size[1] - cloud._areaSize[1] >> 1;

                    // Each tick places words until the time budget runs out. With an infinite
                    // interval, all words are placed in one call.
                    while (Lang.now() - start < cloud._timeInterval) {
                        // A null _timer means stop() was called, so the loop ends even mid-run.
                        if (++cloud.ci >= n || cloud._timer == null)
                            break;
                        d1 = data.get(cloud.ci);
                        d1.x = x_diff + (int) (cloud._areaSize[0] * (getRandom() + CONSTANT_LAYOUT)) >> 1;
                        d1.y = y_diff + (int) (cloud._areaSize[1] * (getRandom() + CONSTANT_LAYOUT)) >> 1;

                        // Words that got no sprite (empty text, or too large for the sprite
                        // canvas) never set hasText and are skipped.
                        if (d1.hasText && cloud.place(board, d1, cloud.cbounds)) {
                            tags.push(d1);
                            cloud._event.get("word").fire(cloud, d1);

                            // The first placed word creates the bounds. Later words widen them.
                            // Bounds are kept in board coordinates, before the shift below.
                            if (cloud.cbounds != null) {
                                cloudBounds(cloud.cbounds, d1);
                            } else {
                                cloud.cbounds = new double[][] { { d1.x + d1.x0, d1.y + d1.y0 },
                                        { d1.x + d1.x1, d1.y + d1.y1 } };
                            }
                            // Reported positions are relative to the board centre.
                            d1.x -= cloud._size[0] >> 1;
                            d1.y -= cloud._size[1] >> 1;
                        }
                    }

                    // "step" fires on every tick, even one that placed no word.
                    cloud._event.get("step").fire(cloud, tags, cloud.cbounds);
                    // The end is detected only after the cursor passes the last word, so "end"
                    // fires exactly once per completed run.
                    if (cloud.ci >= n) {
                        cloud.stop();
                        cloud._event.get("end").fire(cloud, tags, cloud.cbounds);
                    }
                } else {
                    cloud.stop();
                    cloud._event.get("end").fire(cloud, tags, cloud.cbounds);
                }
            }
        };

        // Cancels the timer of a previous run so two runs never share this layout's state.
        if (_timer != null) {
            EventQueue.clearInterval(_timer);
        }

        // A finite interval spreads the work over repeated ticks. An infinite one uses a single
        // deferred call.
        if (cloud._timeInterval != Double.POSITIVE_INFINITY)
            _timer = EventQueue.setInterval(_step, 0);
        else
            _timer = EventQueue.setTimeout(_step, 0);
        return cloud;
    }

    // Fetches a monochrome sprite bitmap for each word, drawing them in batches.
    private void cloudSprite(ArrayEx<T> data) {
        int startIndex = 0;
        boolean cannotLayout = false;
        int area = 0;
        double maxHeight = 0;
        double maxWidth = 0;
        do {
            int index, maxIndex = index = startIndex;
            // The sprite canvas is 2048 device pixels square. Its size in canvas units is divided
            // by the pixel ratio.
            double canvasWidth = context_height / ratio, canvasHeight = context_height / ratio;
            _context.clearRect(0, 0, canvasWidth, canvasHeight);
            int x = 0, y = 0, maxh = 0, n = data.size();

            --index;
            while (++index < n) {
                T d = data.get(index);
                // Words that already have a sprite, or no text, are not drawn again in later
                // batches.
                if (d.sprite != null || d.text == null || d.text.length() == 0)
                    continue;
                _context.save();
                // The font size is scaled down by the ratio, so the glyphs come out at d.size
                // device pixels.
                _context.font = d.style + " normal " + d.weight + " " + (int) ((d.size + 1) / ratio)
                        + "px/normal " + d.font;
                // The height is twice the font size to leave room for ascenders, descenders and
                // padding.
                double w = _context.measureText(d.text).width * ratio, h = d.size << 1;
                // The rotated bounding box is used. For example, w = 96, h = 40 at 30 degrees
                // gives w = 128 (103 rounded up to 32) and h = 82.
                if (d.rotate != 0) {
                    double sr = Math.sin(d.rotate * cloudRadians), cr = Math.cos(d.rotate * cloudRadians);
                    double wcr = w * cr, wsr = w * sr, hcr = h * cr, hsr = h * sr;
                    w = (int) (Math.max(Math.abs(wcr + hsr),
                            Math.abs(wcr - hsr)) + 0x1f) >> 5 << 5;
                    h = (int) Math.max(Math.abs(wsr + hcr), Math.abs(wsr - hcr));
                } else {
                    // The width is rounded up to a multiple of 32 so a sprite row is a whole
                    // number of ints. For example, 70 becomes 96.
                    w = (int) (w + 0x1f) >> 5 << 5;
                }
                // A word that cannot fit even on an empty sprite canvas stops the batch. The outer
                // loop then skips it.
                if (w >= canvasWidth || h >= canvasHeight) {
                    cannotLayout = true;
                    break;
                }
                if (h > maxh)
                    maxh = (int) h;
                // Row packing: when the word would overflow the 2048-pixel row, it starts a new
                // row below the tallest word so far.
                if (x + w >= context_height) {
                    x = 0;
                    y += maxh;
                    maxh = 0;
                }
                // The canvas is full. The remaining words are drawn in the next batch, starting at
                // maxIndex.
                if (y + h >= context_height)
                    break;
                // textAlign is centred, so the text is drawn at the centre of its w x h cell.
                _context.translate((x + ((int) w >> 1)) / ratio, (y + ((int) h >> 1)) / ratio);
                if (d.rotate != 0)
                    _context.rotate(d.rotate * cloudRadians);
                _context.fillText(d.text, 0, 0);
                // Stroking with a line width of 2 * padding grows the ink by padding pixels on
                // every side, which keeps words apart.
                if (d.padding != 0) {
                    _context.lineWidth = 2 * d.padding;
                    _context.strokeText(d.text, 0, 0);
                }
                _context.restore();
                d.width = w;
                d.height = h;
                d.xoff = x;
                d.yoff = y;
                // The box is symmetric about the word's centre, for example x0 = -48 and x1 = 48
                // for w = 96.
                d.x1 = (int) w >> 1;
                d.y1 = (int) h >> 1;
                d.x0 = -d.x1;
                d.y0 = -d.y1;
                d.hasText = true;
                x += w;

                maxWidth = Math.max(maxWidth, w);
                maxHeight = Math.max(maxHeight, h);
            }
            maxIndex = index;

            // Reads back the whole batch at once. The pixels are RGBA, 4 bytes each.
            byte[] pixels = _context.getImageData(0, 0, canvasWidth, canvasHeight).data;
            ArrayEx<Integer> sprite = new ArrayEx<Integer>();

            // Walks this batch's words backwards and cuts each one's bitmap out of the shared
            // pixel buffer.
            while (--index >= startIndex) {
                T d = data.get(index);

                if (!d.hasText)
                    continue;
                double w = d.width;
                int w32 = (int) w >> 5;
                double h = d.y1 - d.y0;
                // Zero the buffer
                for (int i = 0; i < h * w32; i++) {
                    sprite.set(i, 0);
                }
                if (d.xoff == null) {
                    startIndex = maxIndex;
                    break;
                }
                x = d.xoff;
                y = d.yoff;
                // seen is never reset between rows, so only the blank rows at the top of the cell
                // are trimmed.
                int seen = 0;
                int seenRow = -1;
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        int k = w32 * j + (i >> 5);
                        // Reads the red channel of pixel (x + i, y + j) on a 2048-pixel-wide grid.
                        // Any red ink sets the bit 31 - (i % 32) of the packed row.
                        int m = pixels[((y + j) * 2048 + (x + i)) << 2] != 0 ? 1 << (31 - (i % 32)) : 0;
                        sprite.set(k, sprite.get(k) | m);
                        seen |= m;
                    }
                    if (seen != 0)
                        seenRow = j;
                    else {
                        // A blank leading row moves the sprite's top down by one and rescans the
                        // same j.
                        d.y0++;
                        h--;
                        j--;
                        y++;
                    }
                }
                d.y1 = d.y0 + seenRow;
                // Copies only this word's rows out of the reused scratch buffer.
                d.sprite = sprite.slice(0, (int) ((d.y1 - d.y0) * w32));
                // The required board area is each word's box enlarged by 40%.
                area += d.width * d.height * AREA_INCREASE_PERCENT;

            }

            // The next batch resumes at the first word not drawn. A word too big for the canvas is
            // skipped by the extra increment.
            startIndex = maxIndex;
            if (cannotLayout) {
                startIndex++;
            }

        } while (startIndex < data.size());

        if (_size[0] > 0 && _size[1] > 0) {
            _updateBoardSize(area, maxWidth, maxHeight);
        }
    }

    /**
     * Grows the board so its area is at least the required area, and each side is at least twice
     * the largest word. The board never shrinks here.
     */
    public void _updateBoardSize(int area, double maxWidth, double maxHeight) {
        // Scales both sides by sqrt(area / current area), which keeps the aspect ratio. For
        // example, 256 x 256 with an area of 131072 gives 363 x 363.
        int newWidth = (int) Math.ceil(_size[0] * Math.sqrt(ObjectConverter.toDouble(area) / (_size[0] * _size[1])));
        int newHeight = (int) Math.ceil(_size[1] * Math.sqrt(ObjectConverter.toDouble(area) / (_size[0] * _size[1])));
        if (newWidth > _size[0] || newHeight > _size[1]) {
            size(new int[] { newWidth, newHeight });
        }

        // Words are seeded inside this area. It is the size before the max-word growth below.
        _areaSize[0] = _size[0];
        _areaSize[1] = _size[1];

        // For example, a widest word of 300 needs 600. On a 363-wide board that scales both sides
        // by 1.653, giving 600 x 600.
        double widthRequired = maxWidth * DIMENSION_INCREASE_PERCENT;
        double heightRequired = maxHeight * DIMENSION_INCREASE_PERCENT;

        if (widthRequired > _size[0] || heightRequired > _size[1]) {
            double widthPercent = widthRequired / _size[0];
            double heightPercent = heightRequired / _size[1];
            double increasePercent = Math.max(widthPercent, heightPercent);
            if (increasePercent > 1) {
                size(new int[] { (int) Math.ceil(_size[0] * increasePercent), (int) Math.ceil(_size[1] * increasePercent) });
            }
        }
    }

    /**
     * Stops running the layout algorithm.
     *
     * @public
     * @returns {CloudLayout} A reference to the layout being executed.
     */
    public CloudLayout<T> stop() {
        // The timer is cleared before the context is disposed, so a pending tick sees _timer ==
        // null and exits.
        if (_timer != null) {
            EventQueue.clearInterval(_timer);
            _timer = null;
        }
        disposeContext();
        return this;
    }

    /**
     * _isRandomised is static, so turning it off affects every CloudLayout. When it is off, every
     * random draw is 0.5.
     */
    public static double getRandom() {
        if (!_isRandomised)
            return CONSTANT_LAYOUT;

        return Rave.random.randomizer().randomize();
    }

    /**
     * Moves the tag along the spiral from its seed point until it fits. On success, it ORs its
     * sprite into the board.
     */
    private boolean place(int[] board, T tag, double[][] bounds) {
        int startX = tag.x;
        int startY = tag.y;
        // The search stops once both spiral offsets exceed the board diagonal.
        double maxDelta = Math.sqrt(_size[0] * _size[0] + _size[1] * _size[1]);
        SingleValueFunction<Double[], Double> s = __spiral(_size);
        // Picks the spiral direction at random. With randomisation off it is always -1.
        double dT = (getRandom() < CONSTANT_LAYOUT) ? 1 : -1;
        // Starts one step back so the first spiral position evaluated is t = 0.
        double t = -dT;
        Double[] dxdy;
        int dx;
        int dy;
        // The spiral functions shown never return null, so the loop ends only by fitting or by
        // passing maxDelta.
        while ((dxdy = s.getValue(t += dT)) != null) {
            dx = dxdy[0].intValue();
            dy = dxdy[1].intValue();

            if (Math.min(dx, dy) > maxDelta)
                break;

            tag.x = startX + dx;
            tag.y = startY + dy;

            // The tag must lie fully inside the board. Every tag after the first must also avoid
            // set board bits and touch the current cloud's bounding box.
            if (tag.x + tag.x0 < 0 || tag.y + tag.y0 < 0 || tag.x + tag.x1 >= _size[0] || tag.y + tag.y1 >= _size[1]
                    || (bounds != null && cloudCollide(tag, board, _size[0])
                            || ((bounds != null && !collideRects(tag, bounds))))) {
                continue;
            } else {
                ArrayEx<Integer> sprite = tag.sprite;
                int w = (int) tag.width >> 5;
                int sw = size()[0] >> 5;
                int lx = tag.x - (w << 4);
                int sx = (int) (lx & 0x7f);
                int msx = 32 - sx;
                int h = (int) (tag.y1 - tag.y0);
                int x = (int) (tag.y + tag.y0) * sw + (lx >> 5);
                int last;
                int j = -1;

                while (++j < h) {
                    last = 0;
                    int i = -1;
                    while (++i <= w) {
                        // The same shifted-sprite alignment as cloudCollide, ORed into the board
                        // to mark these pixels as taken.
                        board[x + i] |= (last << msx) | (i < w ? (last = sprite.get(j * w + i)) >>> sx : 0);
                    }
                    x += sw;
                }

                // The sprite is dropped once it is stamped into the board.
                tag.sprite = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the maximum time interval the layout algorithm can run.
     *
     * @public
     * @returns {Double} The current maximum time interval.
     */
    public Double timeInterval() {
        return _timeInterval;
    }

    /**
     * Sets the maximum time interval the layout algorithm can run.
     *
     * <p>
     * The time interval value is specified in milliseconds.
     *
     * @param x
     *            The maximum time interval the layout algorithm can run. If
     *            null, the interval is infinite. Defaults to infinity.
     *
     * @public
     * @returns {CloudLayout} Returns the {@link CloudLayout} for chaining.
     */
    public CloudLayout<T> timeInterval(Double x) {
        // null means no time limit.
        _timeInterval = x == null ? Double.POSITIVE_INFINITY : x;
        return this;
    }

    /**
     * Sets the data associated with the layout process and encapsulates it.
     * <p>
     * The array specified must be the data associated with the layout process.
     *
     * @param array
     *            The array of words to be laid out.
     *
     * @public
     * @returns {CloudLayout} Returns the {@link CloudLayout} for chaining.
     */
    public CloudLayout<T> words(ArrayEx<T> array) {
        _words = array;
        return this;
    }

    /**
     *
     * Returns the data associated with the layout process.
     *
     * @public
     * @returns {ArrayEX&lt;{@link CloudDataNode}&gt;} The data associated with
     *          the layout process.
     */
    public ArrayEx<T> words() {
        return _words;
    }

    /**
     * Gets the dimensions of the target canvas where the words are laid out.
     * <p>
     * The first index of the array indicates the width and the second the
     * height. Defaults to [256, 256].
     *
     * @public
     * @returns {int[]} Returns the canvas dimensions.
     *
     */
    public int[] size() {
        return _size;
    }

    /**
     * The array is stored as given, not copied, so later changes to it resize the layout.
     */
    public CloudLayout<T> size(int[] newSize) {
        _size = newSize;
        return this;
    }

    /**
     * Sets the font of the text to be used with the layout process.
     * <p>
     * The <code>value</code> is a string type attribute giving the font name.
     * See the CSS <em>font-family</em> property for possible values.
     *
     * @param value
     *            The font of the words. Defaults to serif.
     *
     * @public
     * @returns {CloudLayout} Returns the {@link CloudLayout} for chaining.
     *
     */
    public CloudLayout<T> font(final String value) {
        _font = new ValueFunction<Object, String>() {

            @Override
            public String getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _fontValue = value;
        return this;
    }

    public CloudLayout<T> font(ValueFunction<Object, String> value) {
        _font = value;
        _fontValue = null;
        return this;
    }

    /**
     * Returns the constant if one was set with a string, otherwise the function.
     */
    public Object font() {
        return _fontValue != null ? _fontValue : _font;
    }

    public Object fontStyle() {
        return _fontStyleValue != null ? _fontStyleValue : _fontStyle;
    }

    /**
     * Sets the style of the text to be used with the layout process.
     * <p>
     * The <code>value</code> is a string type attribute giving the font style
     * of the text. See the CSS <em>font-style</em> property for possible values.
     *
     * @param value
     *            The style of the words. Defaults to &lsquo;normal&rsquo;.
     *
     * @public
     * @returns {CloudLayout} Returns the {@link CloudLayout} for chaining.
     */
    public CloudLayout<T> fontStyle(final String value) {
        _fontStyle = new ValueFunction<Object, String>() {

            @Override
            public String getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _fontStyleValue = value;
        return this;
    }

    public CloudLayout<T> fontStyle(ValueFunction<Object, String> fontStyleFn) {
        _fontStyle = fontStyleFn;
        _fontStyleValue = null;
        return this;
    }

    /**
     * Gets the rotation associated with the layout process.
     *
     * @public
     * @returns {Integer | ValueFunction&lt;Object, Integer&gt;} The rotation
     *          value, or the {@link ValueFunction} if one is defined.
     */
    public Object rotate() {
        return _rotateValue != null ? _rotateValue : _rotate;
    }

    public CloudLayout<T> rotate(final int value) {
        _rotate = new ValueFunction<Object, Integer>() {

            @Override
            public Integer getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _rotateValue = value;
        return this;
    }

    /**
     * Sets the rotation applied to the word.
     * <p>
     * A rotation of 0 corresponds to no rotation, that is, when the text is
     * read horizontally from left to right.
     *
     * @param _rotateFn
     *            The function giving the amount to rotate the text by.
     *            Defaults to a random multiple of 30 degrees.
     *
     * @return {@link CloudLayout}&lt;{@link CloudDataNode}&gt; Returns this at
     *         configuring the layout.
     *
     */
    public CloudLayout<T> rotate(ValueFunction<Object, Integer> _rotateFn) {
        _rotate = _rotateFn;
        _rotateValue = null;
        return this;
    }

    /**
     * Gets the text associated with the layout process.
     *
     * @public
     * @returns The text of the layout process.
     */
    public Object text() {
        return _textValue != null ? _textValue : _text;
    }

    /**
     * Sets the text to be laid out.
     *
     * @param value
     *            The text to be laid out.
     *
     * @return {@link CloudLayout}&lt;{@link CloudDataNode}&gt; Returns this
     *         after configuring the layout.
     */
    public CloudLayout<T> text(final String value) {
        _text = new ValueFunction<Object, String>() {

            @Override
            public String getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _textValue = value;

        return this;
    }

    public CloudLayout<T> text(ValueFunction<Object, String> value) {
        _text = value;
        _textValue = null;

        return this;
    }

    public SingleValueFunction<SingleValueFunction<Double[], Double>, int[]> spiral() {
        return _spiral;
    }

    /**
     * Sets the spiral used to position the words with respect to the canvas
     * size.
     * <p>
     * If name is "archimedean", use an Archimedean spiral. Otherwise, use a
     * rectangular spiral.
     *
     * @param name
     *            The spiral to use, either 'archimedean' or 'rectangular'.
     *            Defaults to archimedean.
     *
     * @return {@link CloudLayout}&lt;{@link CloudDataNode}&gt; Returns this
     *         after configuring the layout.
     */
    public CloudLayout<T> spiral(String name) {
        if (ARCHIMEDEAN.equals(name)) {
            _spiral = _archimedeanSpiral();
        } else {
            _spiral = _rectangularSpiral();
        }
        return this;
    }

    // === Utilities.

    // Note that the arg n var is referred to as "size", due to use for the size
    // of the canvas.
    private static final SingleValueFunction<SingleValueFunction<Double[], Double>, int[]> _archimedeanSpiral() {
        return new SingleValueFunction<SingleValueFunction<Double[], Double>, int[]>() {

            @Override
            public SingleValueFunction<Double[], Double> getValue(int[] size) {
                // The x spread is scaled by width / height so the spiral fills the board's shape.
                // A zero height is treated as 1.
                final double aspect = size[0] / (double) (size[1] != 0 ? size[1] : 1);

                return new SingleValueFunction<Double[], Double>() {

                    @Override
                    public Double[] getValue(Double t) {
                        // Slows the spiral: each step of t turns 0.1 radians.
                        t *= 0.1;
                        Double x = aspect * t * Math.cos(t);
                        Double y = t * Math.sin(t);
                        Double[] result = { x, y };

                        return result;
                    }
                };
            }
        };
    }

    /**
     * The step state lives in x and y and advances on every call. Each placement gets a fresh
     * spiral from __spiral, starting at the origin.
     */
    private static final SingleValueFunction<SingleValueFunction<Double[], Double>, int[]> _rectangularSpiral() {
        return new SingleValueFunction<SingleValueFunction<Double[], Double>, int[]>() {

            @Override
            public SingleValueFunction<Double[], Double> getValue(int[] size) {
                final double x[] = { 0 };
                final double y[] = { 0 };

                double dy = 4;
                // The horizontal step keeps the board aspect. For example, a 512 x 256 board steps
                // 8 in x and 4 in y.
                double dx = dy * size[0] / size[1];

                return new SingleValueFunction<Double[], Double>() {

                    @Override
                    public Double[] getValue(Double t) {
                        // The switch picks the step direction from t. Run lengths grow 1, 1, 2, 2,
                        // 3, 3. For example, t = 0..6 gives right, up, left, left, down, down,
                        // right.
                        double sign = (t < 0 ? -1 : 1);

                        // See triangular numbers: T_n = n * (n + 1) / 2.
                        switch (((int) (Math.sqrt(1 + 4 * sign * t) - sign)) & 3) {
                            case 0:
                                x[0] += dx;
                                break;
                            case 1:
                                y[0] += dy;
                                break;
                            case 2:
                                x[0] -= dx;
                                break;
                            default:
                                y[0] -= dy;
                                break;
                        }

                        Double[] result = { x[0], y[0] };

                        return result;
                    }
                };
            }
        };
    }

    // Applies the current spiral to the given canvas size.
    private SingleValueFunction<Double[], Double> __spiral(int[] arg) {

        return _spiral.getValue(arg);
    }

    public CloudLayout<T> fontSize(ValueFunction<Object, ? extends Number> fontSizeFn) {
        _fontSize = fontSizeFn;
        _fontSizeValue = null;
        return this;
    }

    public Object fontSize() {
        return _fontSizeValue != null ? _fontSizeValue : _fontSize;
    }

    /**
     * Sets the font-size of the text associated with the layout process.
     *
     * @public
     * @param value
     *            The font size of the words.
     * @return {@link CloudLayout} Returns this after configuring the layout.
     */
    public CloudLayout<T> fontSize(final Number value) {
        _fontSize = new ValueFunction<Object, Number>() {

            @Override
            public Number getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _fontSizeValue = ObjectConverter.toDouble(value);
        return this;
    }

    public Object padding() {
        return _paddingValue != null ? _paddingValue : _padding;
    }

    public CloudLayout<T> padding(final int value) {
        _padding = new ValueFunction<Object, Integer>() {

            @Override
            public Integer getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _paddingValue = value;
        return this;
    }

    /**
     * Gets if the layout process is configured randomly.
     *
     * @public
     * @returns Whether the layout process uses random values.
     */
    public boolean isRandomised() {
        return _isRandomised;
    }

    /**
     * Sets whether the layout algorithm uses random values between 0 and 1.
     * When disabled, the constant value 0.5 is used instead. This is useful
     * for unit testing as it will produce the same output each time.
     * 
     * @param value
     *            Whether the layout algorithm uses random values.
     * 
     * @return {@link CloudLayout}&lt;{@link CloudDataNode}&gt; Returns this
     *         after configuring the layout.
     */
    public CloudLayout<T> isRandomised(boolean value) {
        // The field is static, so this changes randomisation for all layouts, not only this one.
        _isRandomised = value;

        return this;
    }

    /**
     * Sets the padding applied around the text in a word cloud.
     *
     * @param paddingFn
     *            The function giving the amount to pad the text. Additional
     *            white space is applied around the word as half the padding
     *            value. Defaults to 1.
     *
     * @return {@link CloudLayout} Returns this after configuring the layout.
     */
    public CloudLayout<T> padding(ValueFunction<Object, Integer> paddingFn) {
        _padding = paddingFn;
        _paddingValue = null;
        return this;
    }

    /**
     * Sets the font weight of the text associated with the layout process.
     *
     * @public
     * @param fontWeightFn
     *            The function giving the font weight of the words.
     * @return {@link CloudLayout} Returns this after configuring the layout.
     */
    public CloudLayout<T> fontWeight(ValueFunction<Object, String> fontWeightFn) {
        _fontWeight = fontWeightFn;
        _fontWeightValue = null;
        return this;
    }

    public Object fontWeight() {
        return _fontWeightValue != null ? _fontWeightValue : _fontWeight;
    }

    public CloudLayout<T> fontWeight(final String value) {
        _fontWeight = new ValueFunction<Object, String>() {

            @Override
            public String getValue(Object context, Object data, int index, int groupIndex) {
                return value;
            }
        };
        _fontWeightValue = value;
        return this;
    }

    private static final ValueFunction<Object, String> cloudText = new ValueFunction<Object, String>() {

        @Override
        public String getValue(Object context, Object data, int index, int groupIndex) {
            return ((CloudDataNode)data).text;
        }
    };

    private static final ValueFunction<Object, String> cloudFont = new ValueFunction<Object, String>() {
        @Override
        public String getValue(Object context, Object data, int index, int groupIndex) {
            return "serif";
        }
    };

    private static final ValueFunction<Object, String> cloudFontNormal = new ValueFunction<Object, String>() {
        @Override
        public String getValue(Object context, Object data, int index, int groupIndex) {
            return "normal";
        }
    };

    private static final ValueFunction<Object, Double> cloudFontSize = new ValueFunction<Object, Double>() {
        @Override
        public Double getValue(Object context, Object data, int index, int groupIndex) {
            // The default font size is the square root of the value. For example, a value of 100
            // gives size 10.
            return Math.sqrt(((CloudDataNode)data).value);
        }
    };

    private static final ValueFunction<Object, Integer> cloudRotate = new ValueFunction<Object, Integer>() {
        @Override
        public Integer getValue(Object context, Object data, int index, int groupIndex) {
            // For a draw in [0, 1) this gives -90, -60, -30, 0, 30 or 60 degrees. With
            // randomisation off it is always 0.
            return ((int) (getRandom() * 6) - 3) * 30;
        }
    };
    private static final ValueFunction<Object, Integer> cloudPadding = new ValueFunction<Object, Integer>() {
        @Override
        public Integer getValue(Object context, Object data, int index, int groupIndex) {
            return 1;
        }
    };

    /**
     * Recreates the sprite context after stop() disposed it. It does nothing while a context
     * exists.
     */
    private void initContext() {
        if (_context == null) {
            Canvas canvas;
            if (GraphicContextUtil.isDocumentDefined()) {
                canvas = Rave.canvas.create(1, 1);
                _context = canvas.getContext("2d");

                // Device pixel ratio: a 1 x 1 canvas that returns 16 bytes holds 4 pixels, giving
                // ratio 2.
                ratio = Math.sqrt(_context.getImageData(0, 0, 1, 1).data.length >> 2);
                Rave.canvas.disposeContext(_context);
                _context = null;

                canvas.width = context_height / ratio;
                canvas.height = context_height / ratio;
            } else {
                canvas = Rave.canvas.create(context_height, context_height);
            }
            _context = canvas.getContext("2d");
            RenderingContext context = _context;
            _context.strokeStyle = "red";
            context.fillStyle = "red";
            _context.textAlign = "center";
        }
    }

    /**
     * Calling this twice is harmless. The second call finds _context null.
     */
    private void disposeContext() {
        if (_context != null) {
            Rave.canvas.disposeContext(_context);
            _context = null;
        }
    }
}
