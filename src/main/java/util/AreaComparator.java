package util;

import app.norlalia.DetectionBoxes;
import app.translate2.ReadingOrder;

import com.velvevex.core.DetectedBox;
import com.velvevex.data.HistoryBubbleEntity;

import java.util.Comparator;

/**
 * The app's box orderings, one per kind: history bubbles, detected boxes, reading-order rows and
 * columns, and detector candidates.
 */
public final class AreaComparator implements Comparator<Object> {
    public final int kind;

    public AreaComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 1:
                // History bubbles in the order they were read.
                return Integer.compare(((HistoryBubbleEntity) a).bubbleIndex, ((HistoryBubbleEntity) b).bubbleIndex);
            case 2:
                // Largest box first.
                return Float.compare(((DetectedBox) b).rect.area(), ((DetectedBox) a).rect.area());
            case 3: {
                // Top to bottom, then left to right, before boxes are grouped into rows.
                int byTop = Float.compare(((DetectedBox) a).rect.top, ((DetectedBox) b).rect.top);
                return byTop != 0 ? byTop : Float.compare(((DetectedBox) a).rect.left, ((DetectedBox) b).rect.left);
            }
            case 4:
                // Rows top to bottom.
                return Float.compare(((ReadingOrder.RowGroup) a).top, ((ReadingOrder.RowGroup) b).top);
            case 5:
            case 6:
                // Boxes of one row left to right.
                return Float.compare(((DetectedBox) a).rect.left, ((DetectedBox) b).rect.left);
            case 7: {
                // Right to left, then top to bottom, before boxes are grouped into columns.
                int byRight = Float.compare(((DetectedBox) b).rect.right, ((DetectedBox) a).rect.right);
                return byRight != 0 ? byRight : Float.compare(((DetectedBox) a).rect.top, ((DetectedBox) b).rect.top);
            }
            case 8:
                // Columns right to left.
                return Float.compare(((ReadingOrder.ColumnGroup) b).right, ((ReadingOrder.ColumnGroup) a).right);
            case 9:
                // Boxes of one column top to bottom.
                return Float.compare(((DetectedBox) a).rect.top, ((DetectedBox) b).rect.top);
            case 10:
                // Highest score first, so it wins the suppression.
                return Float.compare(((DetectionBoxes.Candidate) b).score, ((DetectionBoxes.Candidate) a).score);
            default:
                throw new IllegalStateException("Unknown comparator kind " + kind);
        }
    }
}
