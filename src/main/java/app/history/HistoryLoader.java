/*
 * Runs history work off the main thread, with the job picked by kind. Kind 0 reads stored history
 * pages, groups them under date headers and hands the flattened header-and-entry list to the main
 * thread through DispatchRunnable. Any other kind clears all history: it deletes thumbnail files,
 * removes the rows, empties the shared bitmap cache and then posts HistoryTask kind 3 to the main
 * thread. HistoryTask kind 2 queues the clear on the io executor.
 */
package app.history;

import app.concurrent.AppExecutors;
import app.ui2.DispatchRunnable;

import com.velvevex.R;
import com.velvevex.data.HistoryPageEntity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HistoryLoader implements Runnable {
    /**
     * 0 loads and groups history, and any other value clears it.
     */
    public final int kind;
    public final HistoryPage controller;
    public final com.velvevex.App app;

    public HistoryLoader(HistoryPage controller, com.velvevex.App app, int i) {
        this.kind = i;
        this.controller = controller;
        this.app = app;
    }

    @Override
    public final void run() {
        java.util.List emptyList;
        switch (this.kind) {
            case 0:
                HistoryPage controller = this.controller;
                com.velvevex.App app = this.app;
                // Once the page is released nothing is read and nothing is posted.
                if (!controller.released) {
                    // Reads at most 300 pages, starting at offset 0, so any older pages are not
                    // shown.
                    List<HistoryPageEntity> value = app.database.mangaDao().listHistoryPages(300, 0);
                    // A null or empty result still posts an empty list, so the page is refreshed
                    // to its empty state.
                    if (value == null || value.isEmpty()) {
                        emptyList = Collections.emptyList();
                    } else {
                        ZoneId systemDefault = ZoneId.systemDefault();
                        LocalDate now = LocalDate.now(systemDefault);
                        // Today and yesterday are calendar dates in the default zone, not 24-hour
                        // windows, so a page saved at 23:30 the day before counts as yesterday
                        // even at 00:10.
                        LocalDate yesterday = now.minusDays(1L);
                        int year = now.getYear();

                        // 使用 LinkedHashMap 保持日期分组的顺序
                        java.util.LinkedHashMap groupedMap = new java.util.LinkedHashMap();
                        for (HistoryPageEntity entity : (java.util.List<HistoryPageEntity>) value) {
                            LocalDate pageDate = Instant.ofEpochMilli(entity.createdAt).atZone(systemDefault).toLocalDate();
                            String title;
                            boolean isToday = pageDate.equals(now);

                            if (isToday) {
                                title = controller.ui.context.getString(R.string.history_today);
                            } else {
                                boolean isYesterday = pageDate.equals(yesterday);
                                if (isYesterday) {
                                    title = controller.ui.context.getString(R.string.history_yesterday);
                                } else {
                                    // Dates earlier than yesterday use the short formatter within
                                    // the current year and the full formatter otherwise.
                                    boolean isSameYear = pageDate.getYear() == year;
                                    if (isSameYear) {
                                        title = HistoryPage.dateFormatter.format(pageDate);
                                    } else {
                                        title = HistoryPage.fullDateFormatter.format(pageDate);
                                    }
                                }
                            }
                            
                            // Pages are grouped by title text, and the LinkedHashMap keeps each
                            // title where it first appeared in the DAO order. Pages with the same
                            // title merge into one group even when they are not next to each
                            // other.
                            java.util.List page = (java.util.List) groupedMap.computeIfAbsent(title, key -> new ArrayList());
                            page.add(entity);
                        }

                        // Sized for one row per page plus one header per group, for example 7 rows
                        // for 5 pages in 2 groups.
                        java.util.ArrayList historyPages = new ArrayList(value.size() + groupedMap.size());
                        for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) groupedMap.entrySet()) {
                            // Header rows carry a title and no entity, and entry rows carry an
                            // entity and no title.
                            historyPages.add(new HistoryPage.ListItem(true, (String) entry.getKey(), null));
                            for (HistoryPageEntity entity : (java.util.List<HistoryPageEntity>) entry.getValue()) {
                                historyPages.add(new HistoryPage.ListItem(false, null, entity));
                            }
                        }
                        emptyList = historyPages;
                    }
                    AppExecutors.runOnMain(new DispatchRunnable(10, controller, emptyList));
                    break;
                }
                break;
            default:
                HistoryPage controller2 = this.controller;
                com.velvevex.App app2 = this.app;
                com.velvevex.data.MangaDao dao = app2.database.mangaDao();
                // Thumbnails must go first, because their paths are read from the rows that
                // clearHistory removes.
                deleteThumbnails(dao);
                dao.clearHistory();
                // Evicting stops bitmaps of the deleted thumbnails from being shown again out of
                // memory.
                HistoryPage.bitmapCache.evictAll();
                AppExecutors.runOnMain(new HistoryTask(controller2, 3));
                break;
        }
    }

    /**
     * Deletes the thumbnail file of every history page, read 1000 pages at a time. Only regular
     * files are deleted, and the result of delete is ignored, so a failed delete does not stop a
     * clear.
     */
    public static void deleteThumbnails(com.velvevex.data.MangaDao dao) {
        int offset = 0;
        List<HistoryPageEntity> pages = dao.listHistoryPages(1000, offset);
        while (pages != null && !pages.isEmpty()) {
            for (HistoryPageEntity historyPageEntity : pages) {
                String str = historyPageEntity.thumbnailPath;
                if (str != null && !str.isEmpty()) {
                    java.io.File file = new java.io.File(historyPageEntity.thumbnailPath);
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            // The offset grows by the number of rows read, so each batch starts after the last
            // one.
            offset += pages.size();
            // A batch shorter than 1000 ends the loop without another query. With 2300 pages the
            // reads start at 0, 1000 and 2000, and the last batch of 300 stops it. With exactly
            // 2000 pages, a third query returns empty.
            pages = pages.size() < 1000 ? null : dao.listHistoryPages(1000, offset);
        }
    }
}
