/*
 * Keeps the process-wide list of download tasks, runs at most three of them at a time, and writes
 * each status change to a download database through that database's worker thread. The static init
 * and getInstance methods build a single instance from a stored Context. That instance opens the
 * database and asks it to load the stored tasks, and a latch is released once they arrive;
 * awaitLoaded and the add paths wait on that latch. Tasks report back through finishTask,
 * errorTask, abortTask, reportProgress and resumeTask, which update status, notifications and
 * listeners. Those callbacks then try to start a status-0 queued task and, failing that, a waiting
 * task through startNextTask. Most scans and changes lock on the tasks list, and release pauses
 * everything, stops the database thread and clears the static state.
 */
package com.qm.browser.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.qm.browser.statistics.Statistics;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

public final class DownloadManager
{
  interface TaskLoadCallback
  {
    void onTasksLoaded(List<DownloadTask> taskList);
  }

  private static final String taskClassName = DownloadTask.class.getName();
  /**
   * Created by init on the calling thread; every listener event is posted through it, so listeners
   * run on that thread's looper.
   */
  private static Handler mainHandler = null;

  public static DownloadDatabase engine;
  /**
   * Counted down once the stored tasks arrive; it is null before the first instance exists and
   * again after release.
   */
  private static CountDownLatch loadLatch = null;
  private static TaskLoadCallback loadCallback = null;
  /**
   * Shared between the instance and the loader callback, and also used as the lock object; release
   * sets it to null.
   */
  private static List<DownloadTask> tasks;
  private static DownloadManager instance = null;
  private Notification notification;
  private NotificationManager notificationManager;
  /**
   * Must be set by init before the constructor or getInstance runs, since both read it.
   */
  private static Context context = null;
  private final String warningTypeKey = "DOWNLOAD_WARNING_TYPE";
  private ApkDownloadNotifier apkNotifier = null;
  private SDCardStateMonitor sdCardMonitor = null;
  /**
   * Set by release so the delete and pause paths stop starting the next waiting task during
   * shutdown.
   */
  private boolean shuttingDown = false;
  private boolean schedulingPaused = false;
  private List<DownloadEventListener> listeners;

  private DownloadManager()
  {
    // The constructor builds an empty task list, which stays in use if the loader later hands back
    // null.
    listeners = new ArrayList<DownloadEventListener>();
    tasks = new ArrayList<DownloadTask>();
    notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    apkNotifier = new ApkDownloadNotifier(context);
    addListener(this.apkNotifier);
    registerReceivers();
  }

  private void logEvent(int category, int action, String data, int extra)
  {
    Statistics.getInstance().recordEvent(category, action, data, extra);
  }

  /**
   * Asks the media scanner to index the file, but only while external storage is mounted; any
   * exception is swallowed so a failed scan never breaks the finish path.
   */
  public static void scanFile(Context context, File file) {
    try {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
      }
    } catch (Exception e1) {
    }
  }

  public static void init(Context appContext, boolean replaceContext, boolean lazy)
  {
    // The first context passed in is kept unless replaceContext forces a new one.
    if ((context == null) || (replaceContext))
      context = appContext;
    if (mainHandler == null)
      mainHandler = new Handler();
    // With lazy set, creation waits for the first getInstance call; otherwise the instance, latch
    // and database load start here.
    if ((!lazy) && (instance == null))
    {
      instance = new DownloadManager();
      loadLatch = new CountDownLatch(1);
      startEngine(instance);
    }
  }

  public static void startEngine(DownloadManager manager)
  {
    engine = new DownloadDatabase(context, manager);
    engine.open();
    // the stored tasks are loaded asynchronously; awaitLoaded() blocks until this callback runs
    loadCallback = new TaskLoadCallback()
    {
      @Override
      public void onTasksLoaded(List<DownloadTask> loadedTasks)
      {
        // A null result keeps the empty list built by the constructor, so callers never see a null
        // list after loading.
        if (loadedTasks != null)
          DownloadManager.tasks = loadedTasks;
        if (DownloadManager.loadLatch != null)
          DownloadManager.loadLatch.countDown();
      }
    };
    // The load runs on the database thread, and the latch created just before startEngine is
    // counted down only through this callback.
    engine.getDbThread().requestLoad(loadCallback);
  }

  public static DownloadManager getInstance()
  {
      // Returns null until init has stored a context, so callers must handle a missing manager.
      if (context == null)
        return null;
      if (instance == null)
      {
        instance = new DownloadManager();
        loadLatch = new CountDownLatch(1);
        startEngine(instance);
      }
      return instance;
  }

  private void showStartNotification(DownloadTask downloadTask)
  {
    // A task whose isInvisible() returns 1 never gets a notification from this or the other
    // notification methods.
    if (downloadTask.isInvisible() != 1)
    {
      notification = new Notification(R.drawable.download_anim, context.getString(R.string.DownloadNotification_DownloadStart), System.currentTimeMillis());
      notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
      notification.contentView.setTextViewText(R.id.notification_name, downloadTask.getFileName());
      Intent listIntent = new Intent(context.getApplicationContext(), DownloadsListActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, listIntent, 0);
      notification.contentIntent = pendingIntent;
      if (notification.contentView != null)
        notificationManager.notify(downloadTask.getDownloadId(), notification);
    }
  }

  /**
   * Relies on the notification field having been set by showStartNotification or
   * showResultNotification earlier.
   */
  private void updateProgressNotification(DownloadTask downloadTask)
  {
    if (downloadTask.isInvisible() != 1)
    {
      Intent listIntent = new Intent(context.getApplicationContext(), DownloadsListActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, listIntent, 0);
      // A new content view each time: the field may hold another task's notification, and actions would pile up over a long download.
      notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
      notification.contentView.setTextViewText(R.id.notification_name, downloadTask.getFileName());
      // The bar's maximum is the total length and its position the downloaded length; for example,
      // 250 of 1000 bytes shows a quarter full.
      notification.contentView.setProgressBar(R.id.notification_progress, downloadTask.getTotalLength(), downloadTask.getDownloadedLength(), false);
      notification.contentIntent = pendingIntent;
      notificationManager.notify(downloadTask.getDownloadId(), notification);
    }
  }

  private void showResultNotification(DownloadTask downloadTask)
  {
    if (downloadTask.isInvisible() != 1)
    {
      // Removes the progress notification under the same id before posting the result.
      if (this.notification != null)
        this.notificationManager.cancel(downloadTask.getDownloadId());
      String title = "";
      // The first true check of isFinished, isStopped or isCancelled picks the title, else the
      // complete text is used; errorTask calls markFinished first, so its tasks take the
      // isFinished title.
      if (downloadTask.isFinished())
        title = this.context.getString(R.string.DownloadNotification_DownloadFailed);
      else
        if (downloadTask.isStopped())
          title = this.context.getString(R.string.DownloadNotification_DownloadCanceled);
        else
          if (downloadTask.isCancelled())
            title = this.context.getString(R.string.DownloadNotification_DownloadPaused);
          else
            title = this.context.getString(R.string.DownloadNotification_DownloadComplete);
      notification = new Notification(R.drawable.stat_sys_download, title, System.currentTimeMillis());
      // The result notification goes away when tapped.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
      notification.contentView.setTextViewText(R.id.notification_name, title);
      notification.contentView.setViewVisibility(R.id.notification_progress, View.GONE);
      Intent listIntent = new Intent(context.getApplicationContext(), DownloadsListActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, listIntent, 0);
      notification.contentIntent = pendingIntent;
      notificationManager.notify(downloadTask.getDownloadId(), notification);
    }
  }

  private void registerReceivers()
  {
    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    filter.setPriority(1000);
    filter.addAction("android.intent.action.MEDIA_SHARED");
    filter.addAction("android.intent.action.MEDIA_MOUNTED");
    filter.addAction("android.intent.action.MEDIA_UNMOUNTED");
    filter.addAction("android.intent.action.MEDIA_CHECKING");
    filter.addAction("android.intent.action.MEDIA_EJECT");
    filter.addAction("android.intent.action.MEDIA_REMOVED");
    // The file data scheme is added because media broadcasts carry a file URI.
    filter.addDataScheme("file");
    this.sdCardMonitor = new SDCardStateMonitor();
    context.registerReceiver(this.sdCardMonitor, filter);
  }

  public ApkDownloadNotifier getApkNotifier()
  {
    return this.apkNotifier;
  }

  /**
   * Scans every stored row and returns the file name of the first row whose URL matches, ignoring
   * case; it returns null for a null URL, for no match or on any query error, and the cursor is
   * closed in every case.
   */
  public String findFileName(String url)
  {
    String fileName = null;
    if (url != null)
    {
      Cursor cursor = null;
      try
      {
        try
        {
          cursor = this.engine.queryAll();
          if (cursor != null)
          {
            if (cursor.moveToFirst())
              do
              {
                String rowUrl = cursor.getString(cursor.getColumnIndex("url"));
                if (url.equalsIgnoreCase(rowUrl))
                {
                  fileName = cursor.getString(cursor.getColumnIndex("filename"));
                  break;
                }
              }
              while (cursor.moveToNext());
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
          return fileName;
        }
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    return fileName;
  }

  public void addTask(DownloadTask task)
  {
    synchronized (tasks)
    {
      tasks.add(task);
    }
  }

  /**
   * Marks the task as status 4 (the value pauseAll and release skip), persists its length and
   * status, lets the scheduler fill the freed slot, then notifies, rescans the file and logs it.
   */
  public void finishTask(DownloadTask downloadTask, int totalLength)
  {
    synchronized (tasks)
    {
      downloadTask.setStatus(4);
      downloadTask.setTotalLength(totalLength);
      downloadTask.setPaused(false);
      this.engine.getDbThread().requestUpdateTotalLength(downloadTask);
      this.engine.getDbThread().requestUpdateStatus(downloadTask);
      // A status-0 queued task takes priority; a waiting task is started only when none is queued
      // and both auto-download flags are set.
      if (!startQueuedTask())
        if ((DownloadAutoController.downloadActive) && (DownloadAutoController.autoDialogShowing))
          startNextTask();
      showResultNotification(downloadTask);
      notifyListeners("EVT_DOWNLOAD_ON_FINISHED", downloadTask);
      File download = new File(downloadTask.getFolder().getAbsolutePath() + "/" + downloadTask.getFileName());
      scanFile(context, download);
      String url = downloadTask.getUrl();
      if ((url != null) && (!url.equals("")))
      {
        // If the name has no dot, lastIndexOf gives -1 and the whole name becomes the suffix; for
        // example, "a.tar.gz" gives "gz".
        int lastIndex = downloadTask.getFileName().lastIndexOf(".");
        String suffix = downloadTask.getFileName().substring(lastIndex + 1, downloadTask.getFileName().length());
        logEvent(7, 1, downloadTask.getUrl() + "!,!" + suffix, 0);
      }
    }
  }

  /**
   * Applies the same three-running limit as createTask but updates an existing row instead of
   * inserting one: below the limit the task starts as status 1, otherwise it waits at status 0.
   */
  public void queueTask(DownloadTask downloadTask, int index, boolean force)
  {
    if (downloadTask != null)
    {
      int runningCount = countActiveTasks();
      int runningLimit = 3;
      if (runningCount < runningLimit)
      {
        downloadTask.setStatus(1);
        this.engine.getDbThread().requestUpdateStatus(downloadTask);
        downloadTask.start(null);
      }
      else
      {
        downloadTask.setStatus(0);
        this.engine.getDbThread().requestUpdateStatus(downloadTask);
      }
    }
  }

  public void deleteTask(DownloadTask downloadTask, String fileName, boolean startNext, boolean deleteFiles, boolean deleteAllSameName) {
     // Falls back to the external downloads folder when the database has no folder for this id;
     // partial data lives in a fileName + ".dt" file, checked both there and in the internal
     // downloads folder.
     String folderPath = engine.getFolderPath(downloadTask.getDownloadId());
      File downloadFolderFile;
      if (folderPath == null)
        downloadFolderFile = StorageDirs.getExternalDownloadsDir();
      else {
        downloadFolderFile = new File(folderPath);
      }
      File defaultdown = StorageDirs.getDownloadsDir();
      File tempFile = new File(downloadFolderFile, fileName + ".dt");
      File bakTemp = new File(defaultdown, fileName + ".dt");
      synchronized (tasks) {
        List<DownloadTask> matched = new ArrayList<>();
        // Matches are collected first and removed in a second loop, so the indexed scan never runs
        // over a list that is shrinking; running matches are paused with saveState true so nothing
        // new starts mid-delete.
        if (deleteAllSameName) {
          for (int i = 0; i < tasks.size(); i++) {
             DownloadTask task = tasks.get(i);
            if ((task != null) &&
              (task.getFileName() != null) &&
              (task.getFileName().equals(fileName))) {
              matched.add(task);
              if (task.getStatus() == 1)
                pauseTask(task, true, true, false);
            }
          }
          Iterator iter = matched.iterator();
          while (iter.hasNext()) {
             DownloadTask task = (DownloadTask)iter.next();
            if (task != null) {
              this.notificationManager.cancel(task.getDownloadId());
              tasks.remove(task);
            }
          }
          if (tempFile.exists())
            tempFile.delete();
          if (bakTemp.exists())
            bakTemp.delete();
        } else {
          this.tasks.remove(downloadTask);
          // A running task is stopped rather than having its temp file removed here; a task that
          // is not running has its temp files deleted directly.
          if (downloadTask.getStatus() == 1)
            downloadTask.stop();
          else {
            if (tempFile.exists())
              tempFile.delete();
            if (bakTemp.exists())
              bakTemp.delete();
          }
        }
        // deleteFiles also removes the finished file itself from both folders.
        if (deleteFiles) {
          File finishedFile = new File(downloadFolderFile, downloadTask.getFileName());
          if (finishedFile.exists())
            finishedFile.delete();
          File finishedBakFile = new File(defaultdown, downloadTask.getFileName());
          if (finishedBakFile.exists())
            finishedBakFile.delete();
        }
        // Both the row for this id and any rows sharing its file name are queued for deletion.
        this.engine.getDbThread().requestDelete(downloadTask);
        this.engine.getDbThread().requestDeleteByFilename(downloadTask);
        this.notificationManager.cancel(downloadTask.getDownloadId());
      }
      // Scheduling runs after the lock is released, and only if the caller asked for it and
      // shutdown has not begun.
      if ((startNext) && 
        (!startQueuedTask()) && 
        (DownloadAutoController.downloadActive) && 
        (DownloadAutoController.autoDialogShowing) && 
        (!this.shuttingDown))
        startNextTask();
    }

  /**
   * Sets status 2, clears the paused flag and cancels the transfer; with saveState true the call
   * only pauses, as pauseAll, release and deleteTask need, otherwise it may start the next task.
   */
  public void pauseTask(DownloadTask downloadTask, boolean showResult, boolean byUser, boolean saveState)
  {
    if (downloadTask != null)
    {
      downloadTask.setStatus(2);
      downloadTask.setPaused(false);
      this.engine.getDbThread().requestUpdateStatus(downloadTask);
      downloadTask.cancel(showResult);
      notifyListeners("EVT_DOWNLOAD_ON_PAUSE", downloadTask);
    }
    if ((!saveState) && (!startQueuedTask()) && (DownloadAutoController.downloadActive) && (DownloadAutoController.autoDialogShowing) && (!this.shuttingDown))
      startNextTask();
  }

  /**
   * Adding a listener that is already registered does nothing, so it receives each event only
   * once.
   */
  public synchronized void addListener(DownloadEventListener listener)
  {
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  /**
   * The list is read when the posted runnable runs, not when it is posted, so a listener added or
   * removed in between is included or skipped accordingly.
   */
  public synchronized void notifyListeners(String event, Object data)
  {
    this.mainHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        Iterator iterator = DownloadManager.this.listeners.iterator();
        while (iterator.hasNext())
        {
          DownloadEventListener listener = (DownloadEventListener)iterator.next();
          listener.onDownloadEvent(event, data);
        }
      }
    });
  }

  /**
   * Storage state 0 checks free space on external storage and warns with type 3; any other state,
   * including read-only, checks the data partition and warns with type 5.
   */
  public void startDownloadDialog(String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String refer)
  {
    if (getStorageState() == 0)
    {
      if (hasEnoughExternalSpace(contentLength))
      {
        Intent dialogIntent = new Intent(this.context, DownloadDialog.class);
        dialogIntent.putExtra("url", url);
        dialogIntent.putExtra("userAgent", userAgent);
        dialogIntent.putExtra("contentDisposition", contentDisposition);
        dialogIntent.putExtra("mimetype", mimeType);
        dialogIntent.putExtra("contentLength", contentLength);
        dialogIntent.putExtra("referer", refer);
        // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(dialogIntent);
      }
      else
      {
        Intent warningIntent = new Intent(this.context, DownloadWarningDialog.class);
        warningIntent.putExtra(this.warningTypeKey, 3);
        warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(warningIntent);
      }
    }
    else if (hasEnoughDataSpace(contentLength))
    {
      Intent dialogIntent = new Intent(this.context, DownloadDialog.class);
      dialogIntent.putExtra("url", url);
      dialogIntent.putExtra("userAgent", userAgent);
      dialogIntent.putExtra("contentDisposition", contentDisposition);
      dialogIntent.putExtra("mimetype", mimeType);
      dialogIntent.putExtra("contentLength", contentLength);
      dialogIntent.putExtra("referer", refer);
      dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(dialogIntent);
    }
    else
    {
      Intent warningIntent = new Intent(this.context, DownloadWarningDialog.class);
      warningIntent.putExtra(this.warningTypeKey, 5);
      warningIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(warningIntent);
    }
  }

  /**
   * Returns silently if the database already has the URL or an in-memory task has exactly the same
   * file name; for taskType 0 the toast is shown before the file-name check.
   */
  public void createTask(String url, String userAgent, String contentDisposition, String mimeType, String fileName, long contentLength, int taskType, int taskFlags, File target, String refer)
  {
    if (this.engine.hasRecord(url)) {
      return;
    }
    if (taskType == 0) {
      Toast.makeText(this.context, this.context.getString(R.string.download_tasks_added), Toast.LENGTH_SHORT).show();
    }
    synchronized (tasks) {
      Iterator iterator = DownloadManager.tasks.iterator();
      while (iterator.hasNext()) {
        DownloadTask task = (DownloadTask)iterator.next();
        if ((task != null) && (task.getFileName() != null) && 
          (task.getFileName().equals(fileName))) {
          return;
        }
      }
    }
    // The random id in the range 0 to Integer.MAX_VALUE - 1 is also used as the notification id.
    int id = new Random().nextInt(Integer.MAX_VALUE);
    DownloadTask downloadTask = new DownloadTask(this, url, id, fileName, userAgent, "", "", (int)contentLength, taskType, taskFlags, target, refer);
    int runningCount = countActiveTasks();
    int runningLimit = 3;
    // For example, with three tasks already at status 1 the new one is stored as status 0 and
    // waits for startQueuedTask.
    if (runningCount < runningLimit) {
      // The status is set before the insert so the stored row carries it.
      downloadTask.setStatus(1);
      this.engine.getDbThread().requestInsert(downloadTask);
      downloadTask.start(null);
    }
    else {
      downloadTask.setStatus(0);
      this.engine.getDbThread().requestInsert(downloadTask);
    }
    String suffix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    logEvent(7, 6, url + "!,!" + suffix, 0);
    addTask(downloadTask);
    notifyListeners("EVT_DOWNLOAD_ON_NEWDOWNLOADITEM", downloadTask);
  }

  public void addDownload(String url, String userAgent, String contentDisposition, String mimeType, String fileName, long contentLength, int taskType, int taskFlags, String refer)
  {
    // Waits for the stored tasks so the duplicate checks in createTask see them.
    awaitLoaded();
    File target = null;
    // Prefers the external downloads folder, then the internal one, and otherwise passes null as
    // the target.
    if (StorageDirs.getExternalDownloadsDir() != null) {
      target = StorageDirs.getExternalDownloadsDir();
    } else if (StorageDirs.getDownloadsDir() != null) {
      target = StorageDirs.getDownloadsDir();
    }
    createTask(url, userAgent, contentDisposition, mimeType, fileName, contentLength, taskType, taskFlags, target, refer);
  }

  public void setSchedulingPaused(boolean paused)
  {
    this.schedulingPaused = paused;
  }

  public boolean hasEnoughExternalSpace(long contentLength)
  {
    boolean enough = false;
    try
    {
      File storageDir = Environment.getExternalStorageDirectory();
      StatFs statFs = new StatFs(storageDir.getPath());
      long blockSize = statFs.getBlockSize();
      long availableBlocks = statFs.getAvailableBlocks();
      // Strictly less than the free bytes: with 4096-byte blocks and 1000 free blocks, 4096000
      // bytes is refused; any StatFs error also reports false.
      enough = contentLength < availableBlocks * blockSize;
      return enough;
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    return enough;
  }

  /**
   * Compares file names ignoring case, unlike createTask, and shows one alert for the first match;
   * it returns true as soon as the alert is shown, while the replacement happens only on
   * confirmation.
   */
  public boolean handleDuplicate(final String fileName, final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength, final String refer)

  {
    boolean duplicate = false;
    Iterator iterator = DownloadManager.tasks.iterator();
    while (iterator.hasNext())
    {
      final DownloadTask task = (DownloadTask)iterator.next();
      if ((iterator == null) || (!fileName.equalsIgnoreCase(task.getFileName()))) {
        continue;
      }
      DialogUtils.showCommonAlert(DialogUtils.currentActivity, this.context.getString(R.string.replace_hint), this.context.getString(R.string.replace_recover), new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          // On confirmation every task with that name is deleted along with its temp files, then
          // the download is added again with taskType 0 and flags 0.
          DownloadManager.this.deleteTask(task, task.getFileName(), true, false, true);
          DownloadManager.this.addDownload(url, userAgent, contentDisposition, mimeType, fileName, contentLength, 0, 0, refer);
        }
      }
      , null);
      duplicate = true;
      break;
    }
    return duplicate;
  }

  /**
   * Returns the first task whose URL matches exactly, or null.
   */
  public DownloadTask findTaskByUrl(String url)
  {
    synchronized (tasks) {
      Iterator iterator = tasks.iterator();
      while (iterator.hasNext()) {
         DownloadTask task = (DownloadTask)iterator.next();
        if ((task != null) && 
          (task.getUrl() != null) && 
          (task.getUrl().equals(url))) {
          return task;
        }
      }
    }
    return null;
  }

  /**
   * The start notification is always refreshed, but the restart event fires only for a task at
   * status 1.
   */
  public void resumeTask(DownloadTask downloadTask)
  {
    int status = downloadTask.getStatus();
    showStartNotification(downloadTask);
    if (status == 1)
      notifyListeners("EVT_DOWNLOAD_ON_RESTART", downloadTask);
  }

  public void abortTask(DownloadTask downloadTask, int downloadedLength)
  {
    // Saves the task's own downloaded length under its id before showing the result.
    this.engine.updateDownloaded(downloadTask.getDownloadId(), downloadTask.getDownloadedLength());
    showResultNotification(downloadTask);
    notifyListeners("EVT_DOWNLOAD_ON_ABORT", downloadTask);
  }

  /**
   * Does nothing unless showResult is set; progress updates go through reportProgress instead.
   */
  public void refreshNotification(DownloadTask downloadTask, int downloadedLength, boolean showResult)
  {
    if (showResult)
      showResultNotification(downloadTask);
  }

  public synchronized void removeListener(DownloadEventListener downloadListener)
  {
    if (this.listeners.contains(downloadListener))
      this.listeners.remove(downloadListener);
  }

  public boolean hasEnoughDataSpace(long contentLength)
  {
    StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
    long blockSize = statFs.getBlockSize();
    // Same strict comparison as hasEnoughExternalSpace, but errors from StatFs are not caught
    // here.
    return statFs.getAvailableBlocks() * blockSize > contentLength;
  }

  public DownloadDatabase getEngine()
  {
    return this.engine;
  }

  public void reportProgress(DownloadTask downloadTask)
  {
    updateProgressNotification(downloadTask);
    notifyListeners("EVT_DOWNLOAD_ON_PROGRESS", downloadTask);
  }

  /**
   * Pauses every task not at status 4 without starting others, and clears each task's
   * notification.
   */
  public void pauseAll()
  {
    if (instance != null)
    {
      synchronized (tasks)
      {
        Iterator iterator = tasks.iterator();
        while (iterator.hasNext())
        {
          DownloadTask task = (DownloadTask)iterator.next();
          if ((task != null) && (task.getStatus() != 4))
            pauseTask(task, false, true, true);
          this.notificationManager.cancel(task.getDownloadId());
        }
      }
    }
  }

  /**
   * Status 3 is saved and markFinished is called before the result notification is built, which
   * decides its title.
   */
  public void errorTask(DownloadTask task)
  {
    synchronized (tasks) {
      task.setStatus(3);
      this.engine.getDbThread().requestUpdateStatus(task);
      task.markFinished();
      showResultNotification(task);
      if ((!startQueuedTask()) && (DownloadAutoController.downloadActive) && (DownloadAutoController.autoDialogShowing))
        startNextTask();
      notifyListeners("EVT_DOWNLOAD_ON_ERROR", task);
    }
  }

  /**
   * Order matters: the receiver and listener are removed and tasks paused before the database
   * thread is closed and quit, then all static fields are cleared so a later init builds a fresh
   * instance.
   */
  public void release() {
    if (instance != null) {
      this.shuttingDown = true;
      removeListener(this.apkNotifier);
      this.apkNotifier = null;
      context.unregisterReceiver(sdCardMonitor);
      synchronized (tasks) {
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
          DownloadTask task = (DownloadTask)it.next();
          if ((task != null) && (task.getStatus() != 4)) {
            pauseTask(task, false, true, true);
          }
          this.notificationManager.cancel(task.getDownloadId());
        }
        this.engine.getDbThread().requestClose();
        this.engine.getDbThread().requestQuit();
        mainHandler = null;
        context = null;
        tasks = null;
        this.loadLatch = null;
        this.loadCallback = null;
        this.engine = null;
        instance = null;
        return;
      }
    }
  }

  /**
   * An interrupt ends the wait quietly, so the caller may continue before the stored tasks are
   * loaded.
   */
  public void awaitLoaded()
  {
    try
    {
      if (this.loadLatch != null)
        this.loadLatch.await();
    }
    catch (InterruptedException interruptedException)
    {
    }
  }

  /**
   * Returns the live shared list, which is null after release; callers iterating it should lock on
   * it as the methods here do.
   */
  public List<DownloadTask> getTasks()
  {
    return tasks;
  }

  /**
   * Maps external storage state to 0 when mounted, 2 when mounted read-only and 1 otherwise.
   */
  public int getStorageState()
  {
    int storageState = 1;
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state)) {
      storageState = 0;
    }
    else if ("mounted_ro".equals(state)) {
      storageState = 2;
    }
    return storageState;
  }

  /**
   * Counts tasks at status 1; this is the figure checked against the limit of three.
   */
  public int countActiveTasks()
  {
    int count = 0;
    synchronized (tasks)
    {
      Iterator iterator = tasks.iterator();
      while (iterator.hasNext())
      {
        DownloadTask task = (DownloadTask)iterator.next();
        if ((task != null) && (task.getStatus() == 1))
          count++;
      }
    }
    return count;
  }

  /**
   * Moves every status-2 task to status 5 with the paused flag set, which is what
   * countPendingTasks and startNextTask look for.
   */
  public void restorePausedTasks()
  {
    awaitLoaded();
    if (tasks != null)
      synchronized (tasks)
      {
        Iterator iterator = tasks.iterator();
        while (iterator.hasNext())
        {
          DownloadTask task = (DownloadTask)iterator.next();
          if ((task != null) && (task.getStatus() == 2))
          {
            task.setStatus(5);
            task.setPaused(true);
            this.engine.getDbThread().requestUpdateStatus(task);
          }
        }
      }
  }

  /**
   * A task started by startNextTask keeps its paused flag, so it is counted here even while
   * running.
   */
  public int countPendingTasks()
  {
    int count = 0;
    synchronized (tasks)
    {
      Iterator it = tasks.iterator();
      while (it.hasNext())
      {
        DownloadTask task = (DownloadTask)it.next();
        if ((task != null) && ((task.getStatus() == 5) || (task.isPaused()))) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Acts only when no task is at status 1; it sets autoEnabled even if no waiting task was found.
   */
  public void startNextTask()
  {
    if (countActiveTasks() <= 0) {
      synchronized (tasks)
      {
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
          DownloadTask task = (DownloadTask) it.next();
          if ((task == null) || ((task.getStatus() != 5) && (!task.isPaused())))
            continue;
          // start only the first waiting task
          notifyListeners("EVT_DOWNLOAD_ON_PROGRESS", task);
          task.setStatus(1);
          this.engine.getDbThread().requestUpdateStatus(task);
          task.start(null);
          // The flag is set after start, which lets pauseRunningTasks find this task later.
          task.setPaused(true);
          break;
        }
      }
      DownloadAutoController.autoEnabled = true;
    }
  }

  /**
   * Only tasks that are running and carry the paused flag are paused; pauseTask clears the flag,
   * so it is set again afterwards to keep them eligible for startNextTask.
   */
  public void pauseRunningTasks()
  {
    synchronized (tasks) {
      Iterator it = tasks.iterator();
      while (it.hasNext()) {
        DownloadTask task = (DownloadTask)it.next();
        if ((task != null) && (task.getStatus() == 1) && (task.isPaused())) {
          notifyListeners("EVT_DOWNLOAD_ON_PAUSE", task);
          pauseTask(task, true, false, true);
          task.setPaused(true);
        }
      }
    }
  }

  public boolean startQueuedTask()
  {
    boolean started = false;
    synchronized (tasks) {
      Iterator i = tasks.iterator();
      while (i.hasNext()) {
        DownloadTask task = (DownloadTask)i.next();
        // countActiveTasks takes the same lock again, which Java allows for the thread that
        // already holds it; a status-0 task is skipped whenever three tasks are already running.
        if ((task == null) || (task.getStatus() != 0) || (countActiveTasks() >= 3))
          continue;
        notifyListeners("EVT_DOWNLOAD_ON_PROGRESS", task);
        task.setStatus(1);
        this.engine.getDbThread().requestUpdateStatus(task);
        task.start(null);
        // Only the first eligible task starts; the return value tells callers whether to try
        // startNextTask.
        started = true;
        break;
      }
    }
    return started;
  }

  public boolean isSchedulingPaused()
  {
    return this.schedulingPaused;
  }
}
