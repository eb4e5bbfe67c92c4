/*
 * Lays text out as vertical columns that read right to left, and draws the result on an Android
 * Canvas. fitText cleans up the input and calls layout many times to find a font size that fits
 * the box. layout breaks each paragraph into columns, moves punctuation so it does not start or
 * end a column badly, swaps brackets, dashes and the ellipsis for vertical forms, and gives each
 * glyph a center point and a rotate flag. draw then paints each glyph centered on its point. No
 * state is shared between calls.
 */
package text.vertical;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 统一竖排排版：自动换列 + 行尾标点避让 + 标点字形替换 + 拉丁字母旋转。 */
public final class VerticalTextLayout {

  /**
   * One placed character; draw centers it on (x, y) and turns it 90 degrees about that point when
   * rotated is set.
   */
  public static final class Glyph {
    public final char character;
    public final boolean rotated;
    public final float x; // 列中心 X
    public final float y; // 字中心 Y

    public Glyph(char character, boolean rotated, float x, float y) {
      this.character = character;
      this.rotated = rotated;
      this.x = x;
      this.y = y;
    }
  }

  public static final class Line {
    public final List<Glyph> glyphs;

    /**
     * Wraps the given list as a read-only view, without copying it, so the caller must not change
     * that list afterwards.
     */
    public Line(ArrayList<Glyph> glyphs) {
      this.glyphs = Collections.unmodifiableList(glyphs);
    }
  }

  public static final class LayoutResult {
    public final float fontSize;
    /**
     * Set when the caller asked for it, or when the column block is wider or taller than the box
     * by more than 0.5.
     */
    public final boolean overflow;
    public final List<Line> lines;

    public LayoutResult(float fontSize, boolean overflow, List<Line> lines) {
      this.fontSize = fontSize;
      this.overflow = overflow;
      this.lines = Collections.unmodifiableList(lines);
    }
  }

  public static LayoutResult layout(
      String content,
      float originX,
      float originY,
      float maxWidth,
      float maxHeight,
      float fontSize,
      boolean allowOverflow) {
    final float side = fontSize;
    final float columnSpacing = side * 1.22f;
    final float charSpacing = side * 1.06f;
    // For example, size 20 gives a char spacing of 21.2, and a height of 100 gives floor(100.5 /
    // 21.2) = 4 chars per column; the minimum of 1 ensures the cursor always moves forward.
    final int charsPerColumn = Math.max(1, (int) Math.floor((maxHeight + 0.5f) / charSpacing));

    ArrayList<String> bins = new ArrayList<>();
    // The -1 limit keeps empty paragraphs, and each one becomes an empty column.
    for (String paragraph : content.split("\n", -1)) {
      if (paragraph.isEmpty()) {
        bins.add("");
        continue;
      }
      int cursor = 0;
      int total = paragraph.length();
      while (cursor < total) {
        int next = Math.min(total, cursor + charsPerColumn);
        // Only a chunk that is not the paragraph's last and has at least two chars is adjusted, so
        // at least one char always stays in the column.
        if (next < total && next - cursor > 1) {
          // 下一列开头是闭合标点时，回退一字让它随标点换列
          if ("，。！？、；：）》」』】…,.!?;:)]}%～—".indexOf(paragraph.charAt(next)) >= 0) {
            // With 4 per column, "一二三四，五" would put '，' at the top of column two; stepping back
            // makes the first column "一二三", so "四，" moves to the next column together.
            next--;
          }
          // 列尾不留开启标点
          while (next - cursor > 1 && "（《「『【([{$".indexOf(paragraph.charAt(next - 1)) >= 0) {
            next--;
          }
        }
        // Guards against an empty chunk, which would make the loop run forever.
        if (next <= cursor) next = cursor + 1;
        bins.add(paragraph.substring(cursor, next));
        cursor = next;
      }
    }

    int columnCount = bins.size();
    float layoutWidth = columnCount * columnSpacing;
    int maxLen = 0;
    for (String bin : bins) if (bin.length() > maxLen) maxLen = bin.length();
    float layoutHeight = maxLen * charSpacing;
    boolean overflow =
        allowOverflow || layoutWidth > maxWidth + 0.5f || layoutHeight > maxHeight + 0.5f;

    // 布局方块内水平居中
    float centerX = originX + (maxWidth + layoutWidth) * 0.5f;
    // Centers the block vertically only when it fits; if the block is taller, it starts at originY
    // and runs below the box.
    float startY = originY + Math.max(0f, (maxHeight - layoutHeight) * 0.5f);

    ArrayList<Line> lines = new ArrayList<>(columnCount);
    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
      String bin = bins.get(columnIndex);
      // centerX is the block's right edge (the box center plus half the block width), so column 0
      // is the rightmost one; with a column spacing of 24.4, its center is 12.2 to the left of
      // that edge.
      float columnX = centerX - (columnIndex + 0.5f) * columnSpacing;
      ArrayList<Glyph> glyphs = new ArrayList<>(bin.length());
      for (int charIndex = 0; charIndex < bin.length(); charIndex++) {
        char ch = bin.charAt(charIndex);
        char mapped;
        // Maps brackets, dashes and the ellipsis to their vertical presentation forms; every other
        // char is kept as it is.
        switch (ch) {
          case '(':
          case '（':
            mapped = '︵';
            break;
          case ')':
          case '）':
            mapped = '︶';
            break;
          case '〈':
            mapped = '︿';
            break;
          case '〉':
            mapped = '﹀';
            break;
          case '《':
            mapped = '︽';
            break;
          case '》':
            mapped = '︾';
            break;
          case '「':
            mapped = '﹁';
            break;
          case '」':
            mapped = '﹂';
            break;
          case '『':
            mapped = '﹃';
            break;
          case '』':
            mapped = '﹄';
            break;
          case '【':
            mapped = '︻';
            break;
          case '】':
            mapped = '︼';
            break;
          case '〔':
            mapped = '︹';
            break;
          case '〕':
            mapped = '︺';
            break;
          case '{':
          case '｛':
            mapped = '︷';
            break;
          case '}':
          case '｝':
            mapped = '︸';
            break;
          case '—':
          case '―':
          case '─':
            mapped = '︱';
            break;
          case '…':
            mapped = '︙';
            break;
          default:
            mapped = ch;
            break;
        }
        // Checks the original char, not the mapped one; only ASCII letters and these few symbols
        // lie sideways in the column.
        boolean rotate =
            ch == '～'
                || ch == '~'
                || ch == '-'
                || ch == '–'
                || ch == '='
                || (ch >= 'A' && ch <= 'Z')
                || (ch >= 'a' && ch <= 'z');
        glyphs.add(new Glyph(mapped, rotate, columnX, startY + (charIndex + 0.5f) * charSpacing));
      }
      lines.add(new Line(glyphs));
    }
    return new LayoutResult(fontSize, overflow, lines);
  }

  public static void draw(Canvas canvas, LayoutResult result, Paint fillPaint, Paint strokePaint) {
    if (canvas == null || result == null || fillPaint == null) return;
    List<Line> lines = result.lines;
    if (lines.isEmpty()) return;
    float textSize = result.fontSize;
    // This changes the caller's paints: their text size is set to the layout size and they are
    // center-aligned.
    fillPaint.setTextSize(textSize);
    fillPaint.setTextAlign(Paint.Align.CENTER);
    Paint.FontMetrics metrics = fillPaint.getFontMetrics();
    // Moves the baseline so the glyph's visual middle sits on y; for example, ascent -18 and
    // descent 4 put the baseline 7 below the center.
    float baseline = -(metrics.ascent + metrics.descent) * 0.5f;
    if (strokePaint != null) {
      strokePaint.setTextSize(textSize);
      strokePaint.setTextAlign(Paint.Align.CENTER);
    }
    char[] one = new char[1];
    for (Line line : lines) {
      for (Glyph glyph : line.glyphs) {
        one[0] = glyph.character;
        float x = glyph.x;
        float y = glyph.y;
        if (glyph.rotated) {
          canvas.save();
          // Turns the canvas about the glyph center; restore undoes this before the next glyph is
          // drawn.
          canvas.rotate(90f, x, y);
          if (strokePaint != null) {
            // The stroke is drawn first so the fill covers its inner half.
            canvas.drawText(one, 0, 1, x, y + baseline, strokePaint);
          }
          canvas.drawText(one, 0, 1, x, y + baseline, fillPaint);
          canvas.restore();
        } else {
          if (strokePaint != null) {
            canvas.drawText(one, 0, 1, x, y + baseline, strokePaint);
          }
          canvas.drawText(one, 0, 1, x, y + baseline, fillPaint);
        }
      }
    }
  }

  public static LayoutResult fitText(
      String content,
      float originX,
      float originY,
      float maxWidth,
      float maxHeight,
      float minSize,
      float maxSize,
      float paddingRatio) {
    // The ratio is clamped to [0.5, 2] and scales the upper size limit, which never drops below
    // the minimum.
    float minimumSize = Math.max(1f, minSize);
    float ratio = Math.max(0.5f, Math.min(2.0f, paddingRatio));
    float maximumSize = Math.max(minimumSize, maxSize * ratio);
    String text = content == null ? "" : content.replace("\r\n", "\n").replace('\r', '\n').trim();
    if (text.isEmpty()) {
      return new LayoutResult(minimumSize, false, Collections.<Line>emptyList());
    }
    if (maxWidth <= 0f || maxHeight <= 0f) {
      // A box with no size is laid out at the minimum size, inside a box clamped to at least 1,
      // with overflow forced on.
      return layout(
          text, originX, originY, Math.max(1f, maxWidth), Math.max(1f, maxHeight), minimumSize, true);
    }

    LayoutResult lower = layout(text, originX, originY, maxWidth, maxHeight, minimumSize, false);
    // If even the minimum size overflows, that result is returned with its overflow flag set.
    if (lower.overflow) return lower;
    LayoutResult upper = layout(text, originX, originY, maxWidth, maxHeight, maximumSize, false);
    if (!upper.overflow) {
      // A ratio below 1 shrinks the size a second time; for example, max 40 with ratio 0.8 gives
      // an upper size of 32, and the returned size is 25.6.
      if (ratio < 1f) {
        return layout(
            text,
            originX,
            originY,
            maxWidth,
            maxHeight,
            Math.max(minimumSize, maximumSize * ratio),
            false);
      }
      return upper;
    }
    // 二分查找不溢出的最大字号
    LayoutResult best = lower;
    float lo = minimumSize;
    float hi = maximumSize;
    // lo always fits and hi always overflows; after 16 halvings the gap is (max - min) / 65536.
    for (int i = 0; i < 16; i++) {
      float size = (lo + hi) * 0.5f;
      LayoutResult candidate =
          layout(text, originX, originY, maxWidth, maxHeight, size, false);
      if (!candidate.overflow) {
        best = candidate;
        lo = size;
      } else {
        hi = size;
      }
    }
    if (ratio < 1f) {
      // Shrinks the best size found (lo), not best, and builds a new layout at that size.
      float shrunk = Math.max(minimumSize, lo * ratio);
      return layout(text, originX, originY, maxWidth, maxHeight, shrunk, false);
    }
    return best;
  }
}
