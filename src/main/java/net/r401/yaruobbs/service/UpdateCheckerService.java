/*
 * Refreshes every cached item of the queued category one by one, reporting progress through the
 * inherited notification. execute() reads the cached list for the category key from
 * HistoryDatabase and fetches each item with ItemLoader half a second apart. It stamps each
 * fetched item with the time and writes it back. BaseIntentService.onHandleIntent then turns the
 * returned status into the closing notification.
 */
package net.r401.yaruobbs.service;

import types.ServiceStatus;

import app.support.AppUtil;
import app.support.Logger;

import java.util.ArrayList;
import java.util.List;

import app.history.HistoryDatabase;
import app.history.ItemLoader;

import net.r401.yaruobbs.R;
import net.r401.yaruobbs.data.model.Item;

public class UpdateCheckerService extends BaseIntentService {

    @Override
    public ServiceStatus execute() {
        repository = HistoryDatabase.getInstance(getApplicationContext());

        title = getString(R.string.queue_check);
        message = getString(R.string.queue_start);

        // CHECKING only posts the start message; the tap target and broadcast 1001 come at the end.
        updateNotification(ServiceStatus.CHECKING);

        if (!AppUtil.isNetworkAvailable(getApplicationContext()))
            return ServiceStatus.ERROR_NO_LINE;

        Item tmp = new Item(queue.category.getKey());

        Logger.logTagged(TAG, "get items");
        ArrayList<Item> items = null;

        // A RuntimeException while reading the cache ends the job with ERROR_PROGRAM before any
        // fetch.
        try {
            List<Item> tmpItems = repository.getCacheItemList(tmp).items;
            items = new ArrayList<>(tmpItems);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return ServiceStatus.ERROR_PROGRAM;
        }
        ItemLoader itemLoader = new ItemLoader(getApplicationContext());

        int progress = 1;
        for (Item base: items) {
            try {
                // An interrupt only cuts the wait short; the loop carries on with the fetch.
                Thread.sleep(500); //0.5秒待機
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            title = base.name;
            message = getString(R.string.queue_now_checking);
            // progress starts at 1 and is shown before the fetch, so with 3 items the bar reads
            // 1/3, 2/3 and 3/3 while each item loads.
            notificationBuilder.setProgress(items.size(), progress++, false);
            updateNotification(ServiceStatus.CHECKING);

            // Taken before the fetch, so lastWritten records when the request began.
            long modified = System.currentTimeMillis();
            try {
                Item tmpItem = itemLoader.fetch(base);
                tmpItem.lastWritten = modified;
                repository.setCacheItem(tmpItem);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // One failing item stops the loop; items after it stay unfetched, while earlier
                // ones are already saved.
                return ServiceStatus.ERROR_PROGRAM;
            }
        }
        title = getString(R.string.queue_check);
        message = getString(R.string.queue_finished);

        updateNotification(ServiceStatus.SUCCESS);

        // SUCCESS has no case in onHandleIntent, so the queue_finished message stays and the job
        // closes as PROC_END with its tap target.
        return ServiceStatus.SUCCESS;
    }

}
