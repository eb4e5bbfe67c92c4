/*
 * Turns raw scored candidate boxes into numbered detections for one image. postProcess runs a
 * fixed pipeline: it drops low scores, clips each box to the image, and drops boxes that are too
 * small or that fall in the top band, the bottom band or the preferred area. It then thins
 * overlaps by greedy suppression, optionally merges neighbouring boxes of the same orientation,
 * filters again and numbers the survivors from 1. Every threshold comes from one DetectionParams
 * instance, and intersectionArea, isSuppressed, isTall and toDetections supply the geometry and
 * conversion steps the pipeline calls.
 */
package app.norlalia;

import com.velvevex.core.DetectedBox;
import com.velvevex.core.RectBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import util.AreaComparator;

public final class DetectionBoxes {

    /**
     * Mutable thresholds read by postProcess; minWidth and minHeight are checked both before
     * suppression and again after merging, and the two merge ratios only matter when mergeEnabled
     * is true.
     */
    public static final class DetectionParams {
        /**
         * Candidates scoring strictly below this are discarded before any clipping.
         */
        public float scoreThreshold = 0.30f;
        public float iouThreshold = 0.45f;
        /**
         * Fraction of the smaller box's area that must lie inside an already kept box for the
         * smaller box to be dropped, even when IoU is low.
         */
        public float containThreshold = 0.85f;
        public float minHeight = 12f;
        public float minWidth = 8f;
        /**
         * Height divided by width at or above this marks a box as tall; a box 20 wide and 30 high
         * gives 1.5, so it is tall.
         */
        public float ratioThreshold = 1.30f;
        public boolean mergeEnabled = true;
        /**
         * A merge needs the gap between two boxes to be at most this fraction of the larger extent
         * across the gap.
         */
        public float mergeGapRatio = 0.85f;
        /**
         * A merge needs the shared extent along the other axis to be at least this fraction of the
         * smaller box's extent.
         */
        public float mergeOverlapRatio = 0.35f;
    }

    /**
     * Raw model output before filtering; mask, classIndex and flags pass through unchanged unless
     * the candidate is merged with others.
     */
    public static final class Candidate {
        public final RectBox box;
        public final float score;
        public final byte[] mask;
        public final int classIndex;
        public final int flags;

        /**
         * Builds a candidate with no mask, class 0 and flags 0.
         */
        public Candidate(RectBox box, float score) {
            this(box, score, null, 0, 0);
        }

        public Candidate(RectBox box, float score, byte[] mask, int classIndex, int flags) {
            this.box = box;
            this.score = score;
            this.mask = mask;
            this.classIndex = classIndex;
            this.flags = flags;
        }
    }

    /**
     * Intermediate result between merging and numbering; ratioOk records whether the box counts as
     * tall.
     */
    public static final class Detection {
        public final RectBox box;
        public final float score;
        public final boolean ratioOk;
        public final byte[] mask;
        public final int classIndex;
        public final int flags;

        public Detection(RectBox box, float score, boolean ratioOk, byte[] mask, int classIndex, int flags) {
            this.box = box;
            this.score = score;
            this.ratioOk = ratioOk;
            this.mask = mask;
            this.classIndex = classIndex;
            this.flags = flags;
        }
    }

    /**
     * Returns the overlap area of two boxes, or 0 when they do not overlap or only share an edge;
     * for (0,0,10,10) and (5,5,20,20) the overlap is 5 by 5, so 25.
     */
    public static float intersectionArea(RectBox a, RectBox b) {
        float left = Math.max(a.left, b.left);
        float top = Math.max(a.top, b.top);
        float right = Math.min(a.right, b.right);
        float bottom = Math.min(a.bottom, b.bottom);
        if (right <= left || bottom <= top) {
            return 0f;
        }
        return (right - left) * (bottom - top);
    }

    /**
     * Null or empty boxes are always suppressed; after that the top band, the bottom band and the
     * preferred area are tested in that order, each only when its size is positive.
     */
    public static boolean isSuppressed(
        RectBox box,
        int imageHeight,
        float topSuppressHeight,
        float bottomSuppressHeight,
        RectBox preferredArea
    ) {
        if (box == null) {
            return true;
        }
        float area = box.area();
        if (area <= 0f) {
            return true;
        }

        // A box is dropped by the top band if its centre lies above the band edge or at least half
        // its area falls inside the band; a box spanning 0 to 40 with a band of 30 has its centre
        // at 20, so it is dropped.
        if (topSuppressHeight > 0f) {
            if (box.centerY() < topSuppressHeight) {
                return true;
            }
            RectBox topRegion = new RectBox(box.left, 0f, box.right, topSuppressHeight);
            if (intersectionArea(box, topRegion) / area >= 0.5f) {
                return true;
            }
        }

        // The bottom band is measured up from imageHeight, so it is skipped when the image height
        // is not positive.
        if (bottomSuppressHeight > 0f && imageHeight > 0) {
            float bottomStart = imageHeight - bottomSuppressHeight;
            if (box.centerY() > bottomStart) {
                return true;
            }
            RectBox bottomRegion = new RectBox(box.left, bottomStart, box.right, imageHeight);
            if (intersectionArea(box, bottomRegion) / area >= 0.5f) {
                return true;
            }
        }

        if (preferredArea != null && preferredArea.area() > 0) {
            float intersection = intersectionArea(box, preferredArea);
            // A box that does not touch the preferred area is kept without further checks.
            if (intersection <= 0f) {
                return false;
            }
            boolean inside =
                box.centerX() >= preferredArea.left
                    && box.centerX() <= preferredArea.right
                    && box.centerY() >= preferredArea.top
                    && box.centerY() <= preferredArea.bottom;
            float containment = intersection / area;
            float iouWithHand = box.iou(preferredArea);
            // Any one of three tests is enough: the centre lies inside the area, at least 45% of
            // the box lies inside it, or its IoU with the area is at least 0.35.
            if (inside || containment >= 0.45f || iouWithHand >= 0.35f) {
                return true;
            }
        }

        return false;
    }

    /**
     * Zero or negative sizes count as not tall, which also avoids dividing by a zero width.
     */
    public static boolean isTall(RectBox box, float ratioThreshold) {
        if (box == null || box.width() <= 0f || box.height() <= 0f) {
            return false;
        }
        return (box.height() / box.width()) >= ratioThreshold;
    }

    /**
     * Expects a non-null candidate list and params, and returns an empty list when there are no
     * candidates, when the image size is not positive or when nothing survives filtering.
     */
    public static List<DetectedBox> postProcess(
        ArrayList<Candidate> candidates,
        int imageWidth,
        int imageHeight,
        float topSuppressHeight,
        float bottomSuppressHeight,
        RectBox preferredArea,
        DetectionParams p
    ) {
        if (candidates.isEmpty() || imageWidth <= 0 || imageHeight <= 0) {
            return Collections.emptyList();
        }

        ArrayList<Candidate> clipped = new ArrayList<>(candidates.size());
        for (Candidate c : candidates) {
            if (c == null || c.box == null || c.score < p.scoreThreshold) {
                continue;
            }
            RectBox b = c.box;
            // Each coordinate is clamped to the image, so a box from -10 to 50 horizontally on a
            // 40-wide image becomes 0 to 40; a box lying fully outside collapses and is dropped.
            float left = Math.max(0f, Math.min(b.left, (float) imageWidth));
            float top = Math.max(0f, Math.min(b.top, (float) imageHeight));
            float right = Math.max(0f, Math.min(b.right, (float) imageWidth));
            float bottom = Math.max(0f, Math.min(b.bottom, (float) imageHeight));
            RectBox clippedBox = right <= left || bottom <= top ? null : new RectBox(left, top, right, bottom);
            if (clippedBox == null
                || clippedBox.width() < p.minWidth
                || clippedBox.height() < p.minHeight
                || isSuppressed(clippedBox, imageHeight, topSuppressHeight, bottomSuppressHeight, preferredArea)) {
                continue;
            }
            // The size and suppression tests use the clipped box, so any part hanging outside the
            // image does not count towards them.
            clipped.add(new Candidate(clippedBox, c.score, c.mask, c.classIndex, c.flags));
        }

        if (clipped.isEmpty()) {
            return Collections.emptyList();
        }

        // Non-maximum suppression: drop boxes that overlap or are mostly contained in an already kept box
        List<Candidate> nmsSelected;
        if (clipped.isEmpty()) {
            nmsSelected = Collections.emptyList();
        } else {
            ArrayList<Candidate> sorted = new ArrayList<>(clipped);
            // The comparator decides which box of an overlapping pair survives, because each
            // candidate is only tested against boxes already selected.
            sorted.sort(new AreaComparator(10));
            ArrayList<Candidate> selected = new ArrayList<>(sorted.size());

            for (Candidate candidate : sorted) {
                boolean drop = false;
                for (Candidate keep : selected) {
                    if (candidate.box.iou(keep.box) >= p.iouThreshold) {
                        drop = true;
                        break;
                    }
                    // Containment is measured against the smaller of the two areas: a 10 by 10 box
                    // inside a 100 by 100 kept box has IoU 0.01 but containment 1.0, so it is
                    // dropped at the default 0.85.
                    float minArea = Math.min(candidate.box.area(), keep.box.area());
                    if (minArea > 0f) {
                        float intersection = intersectionArea(candidate.box, keep.box);
                        if (intersection / minArea >= p.containThreshold) {
                            drop = true;
                            break;
                        }
                    }
                }
                if (!drop) {
                    selected.add(candidate);
                }
            }
            nmsSelected = selected;
        }

        List<Detection> detections;
        if (p.mergeEnabled) {
            int n = nmsSelected.size();
            // With zero or one box there is nothing to merge, so the boxes convert directly.
            if (n <= 1) {
                detections = toDetections(nmsSelected, p.ratioThreshold);
            } else {
                // Orientation is computed once per box and reused both for the pair tests and for
                // the group results.
                boolean[] tall = new boolean[n];
                for (int i = 0; i < n; i++) {
                    tall[i] = isTall(nmsSelected.get(i).box, p.ratioThreshold);
                }

                int[] parent = new int[n];
                for (int i = 0; i < n; i++) {
                    parent[i] = i;
                }

                // Union-find (with path halving) over neighbouring boxes of the same orientation
                for (int i = 0; i < n; i++) {
                    for (int j = i + 1; j < n; j++) {
                        RectBox first = nmsSelected.get(i).box;
                        RectBox second = nmsSelected.get(j).box;
                        boolean shouldMerge;
                        // Boxes of different orientation are never joined, so all members of a
                        // group share the same tall flag.
                        if (tall[i] != tall[j]) {
                            shouldMerge = false;
                        } else if (tall[i]) {
                            // Tall boxes sit side by side, so they must share enough vertical
                            // extent and their horizontal gap is limited; two boxes 20 wide and 60
                            // high at x 0 to 20 and 30 to 50 with equal tops overlap fully and
                            // have a gap of 10, within 20 times 0.85 = 17, so they merge.
                            float overlap = Math.min(first.bottom, second.bottom) - Math.max(first.top, second.top);
                            float minHeight = Math.min(first.height(), second.height());
                            if (minHeight <= 0f || (overlap / minHeight) < p.mergeOverlapRatio) {
                                shouldMerge = false;
                            } else {
                                // The gap is negative when the boxes already overlap horizontally,
                                // which passes the limit for any non-negative ratio.
                                float gap = Math.max(second.left - first.right, first.left - second.right);
                                float maxWidth = Math.max(first.width(), second.width());
                                shouldMerge = gap <= maxWidth * p.mergeGapRatio;
                            }
                        } else {
                            // Wide boxes use the same rule with the axes swapped: horizontal
                            // overlap first, then the vertical gap.
                            float overlap = Math.min(first.right, second.right) - Math.max(first.left, second.left);
                            float minWidth = Math.min(first.width(), second.width());
                            if (minWidth <= 0f || (overlap / minWidth) < p.mergeOverlapRatio) {
                                shouldMerge = false;
                            } else {
                                float gap = Math.max(second.top - first.bottom, first.top - second.bottom);
                                float maxHeight = Math.max(first.height(), second.height());
                                shouldMerge = gap <= maxHeight * p.mergeGapRatio;
                            }
                        }
                        if (shouldMerge) {
                            // Both roots are found with path halving before linking, so chains of
                            // pairwise matches join transitively even when the first and last
                            // boxes would not merge directly.
                            int rootA = i;
                            while (parent[rootA] != rootA) {
                                rootA = parent[rootA] = parent[parent[rootA]];
                            }
                            int rootB = j;
                            while (parent[rootB] != rootB) {
                                rootB = parent[rootB] = parent[parent[rootB]];
                            }
                            if (rootA != rootB) {
                                parent[rootB] = rootA;
                            }
                        }
                    }
                }

                // Maps each root to its member indices; indices are added in ascending order, so
                // each list starts with its lowest index and is never empty.
                HashMap<Integer, List<Integer>> groups = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    int root = i;
                    while (parent[root] != root) {
                        root = parent[root] = parent[parent[root]];
                    }
                    ((List<Integer>) groups.computeIfAbsent(root, new app.common.KindedFunction(6))).add(i);
                }

                ArrayList<Detection> merged = new ArrayList<>(groups.size());
                ArrayList<List<Integer>> groupLists = new ArrayList<>(groups.values());
                // HashMap order is not defined, so groups are sorted by their lowest member index,
                // which keeps the output in the same order as the suppression result.
                groupLists.sort(Comparator.comparingInt(new ListFirstIntFunction()));
                for (List<Integer> list : groupLists) {
                    // A lone box keeps its own box, score, mask, class and flags.
                    if (list.size() == 1) {
                        int idx = list.get(0);
                        Candidate c = nmsSelected.get(idx);
                        merged.add(new Detection(c.box, c.score, tall[idx], c.mask, c.classIndex, c.flags));
                        continue;
                    }

                    // A group of several boxes becomes the bounding box of all its members, with
                    // the highest member score.
                    float left = Float.MAX_VALUE;
                    float top = Float.MAX_VALUE;
                    float right = -Float.MAX_VALUE;
                    float bottom = -Float.MAX_VALUE;
                    float maxScore = 0f;
                    int tallCount = 0;
                    for (int idx : list) {
                        Candidate c = nmsSelected.get(idx);
                        RectBox b = c.box;
                        if (b.left < left) left = b.left;
                        if (b.top < top) top = b.top;
                        if (b.right > right) right = b.right;
                        if (b.bottom > bottom) bottom = b.bottom;
                        if (c.score > maxScore) maxScore = c.score;
                        if (tall[idx]) {
                            tallCount++;
                        }
                    }
                    RectBox mergedBox = new RectBox(left, top, right, bottom);
                    // An all-tall group stays tall; otherwise the merged box itself is tested, so
                    // a wide group whose union is tall is marked tall. Mask, class and flags are
                    // not carried into a merged detection.
                    boolean ratioOk = tallCount == list.size() || isTall(mergedBox, p.ratioThreshold);
                    merged.add(new Detection(mergedBox, maxScore, ratioOk, null, 0, 0));
                }
                detections = merged;
            }
        } else {
            detections = toDetections(nmsSelected, p.ratioThreshold);
        }

        // The suppression tests run again because merged boxes can reach into a band or into the
        // preferred area.
        ArrayList<DetectedBox> result = new ArrayList<>(detections.size());
        // Ids are consecutive from 1 over the kept detections only, so entries dropped by this
        // filter leave no gaps in the numbering.
        int id = 1;
        for (Detection d : detections) {
            if (d.box == null
                || d.box.width() < p.minWidth
                || d.box.height() < p.minHeight
                || isSuppressed(d.box, imageHeight, topSuppressHeight, bottomSuppressHeight, preferredArea)) {
                continue;
            }
            result.add(new DetectedBox(id++, d.box, d.ratioOk, 0, 0, d.score, d.mask, d.classIndex, d.flags));
        }
        return result;
    }

    /**
     * Converts each candidate to a detection in the same order and marks it tall by isTall.
     */
    public static ArrayList<Detection> toDetections(List<Candidate> candidates, float ratioThreshold) {
        ArrayList<Detection> detections = new ArrayList<>(candidates.size());
        for (Candidate c : candidates) {
            detections.add(new Detection(c.box, c.score, isTall(c.box, ratioThreshold), c.mask, c.classIndex, c.flags));
        }
        return detections;
    }
}
