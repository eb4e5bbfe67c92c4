/*
 * Orders detected text boxes for reading. Null boxes and boxes without a rectangle are dropped,
 * then a direction is taken from an explicit setting, the source language or a vote among vertical
 * boxes. Manga order groups boxes into columns and the default order into rows, placing each box
 * in the existing group where it scores best. Vertical-strip order sorts by two axis keys and only
 * ever extends the last row. ColumnGroup and RowGroup keep edge bounds and running sums so mean
 * centre and mean size are the sum divided by the count.
 */
package app.translate2;

import util.AreaComparator;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.ReadingDirection;
import com.velvevex.core.RectBox;
import com.velvevex.core.SourceLang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ReadingOrder {

    /**
     * An explicit non-AUTO direction wins over the language, and a known language wins over the
     * box vote. boxes must not be null.
     */
    public static ReadingDirection resolveDirection(ReadingDirection direction, SourceLang lang, List<DetectedBox> boxes) {
        if (direction != null && direction != ReadingDirection.AUTO) {
            return direction;
        }
        if (lang == SourceLang.JA) {
            return ReadingDirection.RTL_MANGA;
        }
        if (lang == SourceLang.KO) {
            return ReadingDirection.VERTICAL_STRIP;
        }
        if (lang == SourceLang.EN) {
            return ReadingDirection.LTR_COMIC;
        }
        // Unknown language: treat the page as manga when at least half of the boxes are vertical.
        if (!boxes.isEmpty()) {
            int verticalCount = 0;
            for (DetectedBox box : boxes) {
                if (box != null && box.vertical) {
                    verticalCount++;
                }
            }
            if (verticalCount * 2 >= boxes.size()) {
                return ReadingDirection.RTL_MANGA;
            }
        }
        return ReadingDirection.LTR_COMIC;
    }

    public static List sortBoxes(ReadingDirection direction, SourceLang lang, List boxes) {
        // Returns an empty list for empty input, and returns the filtered list as is for zero or
        // one valid box without resolving a direction.
        if (boxes.isEmpty()) {
            return Collections.emptyList();
        }
        ArrayList<DetectedBox> validBoxes = new ArrayList<>(boxes.size());
        for (DetectedBox box : (List<DetectedBox>) boxes) {
            if (box != null && box.rect != null) {
                validBoxes.add(box);
            }
        }
        if (validBoxes.size() <= 1) {
            return validBoxes;
        }
        // Resolved over the filtered boxes only, so dropped entries do not vote.
        ReadingDirection resolved = resolveDirection(direction, lang, validBoxes);
        switch (resolved) {
            case RTL_MANGA:
                {
                    // Group boxes into columns, then read column by column.
                    ArrayList<DetectedBox> sorted = new ArrayList<>(validBoxes);
                    // Boxes join columns greedily in this order, so the comparator decides which
                    // box seeds each column.
                    sorted.sort(new AreaComparator(7));
                    ArrayList<ColumnGroup> columns = new ArrayList<>();
                    for (DetectedBox box : sorted) {
                        ColumnGroup best = null;
                        float bestScore = -1.0F;
                        for (ColumnGroup column : columns) {
                            // Overlap is negative when the spans are disjoint; the ratio is taken
                            // against the narrower of the column span and the box width.
                            float overlap = Math.min(column.right, box.rect.right) - Math.max(column.left, box.rect.left);
                            float minWidth = Math.min(column.right - column.left, box.rect.width());
                            float overlapRatio;
                            if (minWidth > 0.0F) {
                                overlapRatio = overlap / minWidth;
                            } else {
                                overlapRatio = 0.0F;
                            }
                            float centerX = box.rect.centerX();
                            float centerXSum = column.centerXSum;
                            ArrayList columnBoxes = column.boxes;
                            float distance = Math.abs(centerX - centerXSum / columnBoxes.size());
                            float tolerance = Math.max(column.widthSum / columnBoxes.size(), box.rect.width()) * 0.55F;
                            float score;
                            // A column is a candidate if it overlaps by at least 0.3 or its mean
                            // centre lies within tolerance; the score then subtracts a small
                            // distance penalty. Example: a column spanning 100 to 200 and a box
                            // from 210 to 260 give a ratio of -0.17, a distance of 85 and a
                            // tolerance of 55, so the score is -1.
                            if (!(overlapRatio >= 0.3F) && !(distance <= tolerance)) {
                                score = -1.0F;
                            } else {
                                score = overlapRatio - distance / Math.max(1.0F, tolerance + 1.0F) * 0.1F;
                            }
                            if (score > bestScore) {
                                best = column;
                                bestScore = score;
                            }
                        }
                        // A negative best score, possible when a near but non-overlapping column
                        // wins, starts a new column instead.
                        if (best != null && bestScore >= 0.0F) {
                            best.addBox(box);
                            continue;
                        }
                        columns.add(new ColumnGroup(box));
                    }
                    columns.sort(new AreaComparator(8));
                    ArrayList result = new ArrayList<>(validBoxes.size());
                    for (ColumnGroup column : columns) {
                        column.boxes.sort(new AreaComparator(9));
                        result.addAll(column.boxes);
                    }
                    return result;
                }
            case VERTICAL_STRIP:
                {
                    // Boxes are appended to the last row only while they stay on the same line.
                    ArrayList<DetectedBox> sorted = new ArrayList<>(validBoxes);
                    // Sorted by the first axis key, with ties broken by the second; rows are then
                    // built in this order.
                    sorted.sort(Comparator.comparingDouble(new AxisExtractor(0)).thenComparingDouble(new AxisExtractor(1)));
                    ArrayList<RowGroup> rows = new ArrayList<>();
                    for (DetectedBox box : sorted) {
                        RowGroup lastRow;
                        if (rows.isEmpty()) {
                            lastRow = null;
                        } else {
                            lastRow = rows.get(rows.size() - 1);
                        }
                        if (lastRow != null) {
                            // Only the last row is checked, so a box never rejoins an earlier row.
                            float overlap = Math.min(lastRow.bottom, box.rect.bottom) - Math.max(lastRow.top, box.rect.top);
                            float minHeight = Math.min(lastRow.heightSum / lastRow.boxes.size(), box.rect.height());
                            boolean sameRow;
                            if (!(minHeight <= 0.0F)) {
                                boolean overlapsEnough = overlap / minHeight >= 0.5F;
                                // Example: a row from 100 to 150 and a box from 110 to 160 give
                                // 40/50 = 0.8 and a top gap of 10 <= 20, so it joins; a box with
                                // top 130 gives 0.4 and starts a row.
                                boolean topsAligned = Math.abs(box.rect.top - lastRow.top) <= minHeight * 0.4F;
                                sameRow = overlapsEnough && topsAligned;
                            } else {
                                // A zero or negative height never joins, so such a box always
                                // starts its own row.
                                sameRow = false;
                            }
                            if (sameRow) {
                                lastRow.addBox(box);
                                continue;
                            }
                        }
                        rows.add(new RowGroup(box));
                    }
                    ArrayList result = new ArrayList<>(validBoxes.size());
                    for (RowGroup row : rows) {
                        row.boxes.sort(new AreaComparator(6));
                        result.addAll(row.boxes);
                    }
                    return result;
                }
            // Also reached by any resolved direction other than manga and vertical strip.
            default:
                {
                    // Group boxes into rows, then read row by row.
                    ArrayList<DetectedBox> sorted = new ArrayList<>(validBoxes);
                    sorted.sort(new AreaComparator(3));
                    ArrayList<RowGroup> rows = new ArrayList<>();
                    for (DetectedBox box : sorted) {
                        RowGroup best = null;
                        float bestScore = -1.0F;
                        for (RowGroup row : rows) {
                            float overlap = Math.min(row.bottom, box.rect.bottom) - Math.max(row.top, box.rect.top);
                            // Same scheme as the columns, turned vertical, with a 0.35 overlap
                            // threshold and half the mean height as tolerance.
                            float minHeight = Math.min(row.bottom - row.top, box.rect.height());
                            float overlapRatio;
                            if (minHeight > 0.0F) {
                                overlapRatio = overlap / minHeight;
                            } else {
                                overlapRatio = 0.0F;
                            }
                            float centerY = box.rect.centerY();
                            float centerYSum = row.centerYSum;
                            ArrayList rowBoxes = row.boxes;
                            float distance = Math.abs(centerY - centerYSum / rowBoxes.size());
                            float tolerance = Math.max(row.heightSum / rowBoxes.size(), box.rect.height()) * 0.5F * 1.0F;
                            float score;
                            if (!(overlapRatio >= 0.35F) && !(distance <= tolerance)) {
                                score = -1.0F;
                            } else {
                                // Example: a row from 100 to 140 and a box from 110 to 150 give a
                                // ratio of 0.75, a distance of 10 and a tolerance of 20, so the
                                // score is about 0.70 and the box joins.
                                score = overlapRatio - distance / Math.max(1.0F, tolerance + 1.0F) * 0.1F;
                            }
                            if (score > bestScore) {
                                best = row;
                                bestScore = score;
                            }
                        }
                        if (best != null && bestScore >= 0.0F) {
                            best.addBox(box);
                            continue;
                        }
                        rows.add(new RowGroup(box));
                    }
                    rows.sort(new AreaComparator(4));
                    ArrayList result = new ArrayList<>(validBoxes.size());
                    for (RowGroup row : rows) {
                        row.boxes.sort(new AreaComparator(5));
                        result.addAll(row.boxes);
                    }
                    return result;
                }
        }
    }

    /**
     * Edges start from the first box and only widen, so later boxes are matched against the union
     * span; the list always holds at least one box, so the means never divide by zero.
     */
    public static final class ColumnGroup {

        public final ArrayList boxes;
        public float centerXSum;
        public float left;
        public float right;
        public float top;
        public float widthSum;

        public ColumnGroup(final DetectedBox box) {
            this.boxes = new ArrayList();
            RectBox rect = box.rect;
            this.left = rect.left;
            this.right = rect.right;
            this.top = rect.top;
            this.addBox(box);
        }

        /**
         * Sums let the callers take mean centre and width as sum over count without walking the
         * list.
         */
        public final void addBox(final DetectedBox box) {
            this.boxes.add(box);
            this.centerXSum += box.rect.centerX();
            this.widthSum += box.rect.width();
            RectBox rect = box.rect;
            float edge = rect.left;
            if (edge < this.left) {
                this.left = edge;
            }

            edge = rect.right;
            if (edge > this.right) {
                this.right = edge;
            }

            edge = rect.top;
            if (edge < this.top) {
                this.top = edge;
            }

        }
    }

    /**
     * Edges start from the first box and only widen; the list always holds at least one box, so
     * mean height and centre never divide by zero.
     */
    public static final class RowGroup {

        public final ArrayList boxes;
        public float bottom;
        public float centerYSum;
        public float heightSum;
        public float left;
        public float top;

        public RowGroup(final DetectedBox box) {
            this.boxes = new ArrayList();
            RectBox rect = box.rect;
            this.top = rect.top;
            this.bottom = rect.bottom;
            this.left = rect.left;
            this.addBox(box);
        }

        /**
         * top and bottom become the union of the member boxes, which the row tests above compare
         * each new box against.
         */
        public final void addBox(final DetectedBox box) {
            this.boxes.add(box);
            this.centerYSum += box.rect.centerY();
            this.heightSum += box.rect.height();
            RectBox rect = box.rect;
            float edge = rect.top;
            if (edge < this.top) {
                this.top = edge;
            }

            edge = rect.bottom;
            if (edge > this.bottom) {
                this.bottom = edge;
            }

            edge = rect.left;
            if (edge < this.left) {
                this.left = edge;
            }

        }
    }
}
