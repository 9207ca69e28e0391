/*
 * Shows download tasks in a two-group expandable list: group 0 holds tasks not marked completed,
 * and group 1 holds those with status 4. The constructor waits on the DownloadManager and then
 * calls refreshLists, which splits the manager's tasks into the two lists that getChild,
 * getChildrenCount and getGroup read. Each downloading row registers its size text, progress bar
 * and operate label in maps keyed by id, which are exposed through getters, and its button pauses
 * or requeues the task. Completed rows call openFile, which finds the file in one of two download
 * directories and opens or installs it by a MIME type taken from the extension.
 */
package com.qm.browser.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.utils.FeatureSwitch;
import com.qm.browser.utils.StorageDirs;
import com.shiguang.browser.BuildConfig;
import com.shiguang.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private DownloadDatabase engine;

    private List<DownloadTask> downloadingList;
    private List<DownloadTask> downloadedList;

    /**
     * Keyed by download id and filled as downloading rows are built. A row is inflated anew on
     * every getChildView call, so each put replaces the view stored for that id, and this class
     * never removes entries.
     */
    private Map<Integer,ProgressBar> progressBars;
    private Map<Integer,TextView> sizeViews;
    private Map<Integer,TextView> statusViews;

    private boolean enabled = true;

    public DownloadListAdapter(Context context){
        this.context = context;
        downloadingList = new ArrayList<>();
        downloadedList = new ArrayList<>();

        progressBars = new Hashtable<>();
        sizeViews = new Hashtable<>();
        statusViews = new Hashtable<>();

        // refreshLists reads the manager's task list only once here, so awaitLoaded runs before it
        // and blocks the constructor until it returns.
        engine = DownloadManager.getInstance().getEngine();
        DownloadManager.getInstance().awaitLoaded();

        refreshLists();
    }

    private View buildDownloadingView(final int position) {
        LayoutInflater layoutfl = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The position indexes downloadingList through getChild, and getChildView only calls this
        // when that list is non-empty.
        final DownloadTask dlingTask = (DownloadTask) getChild(0, position);

        View downlistView = layoutfl.inflate(R.layout.dlingchilds, null);

        TextView filename = (TextView) downlistView.findViewById(R.id.down_name);
        filename.setText(dlingTask.getFileName());

        int downed = 0;
        int percent = 0;

        // Debug builds show the percent stored on the task, which updateProgress writes. Other
        // builds compute it from the lengths, e.g. 2500000 of 10000000 bytes gives
        // 2500000*100L/10000000 = 25. The 100L makes the product a long, so a length above about
        // 21 million bytes cannot overflow int, and a total of 0 yields 0 instead of a division by
        // zero.
        if(BuildConfig.DEBUG && dlingTask != null) {
            downed = dlingTask.getDownloadedLength();
            percent = dlingTask.getPercent();
        } else {
            downed = dlingTask.getDownloadedLength();
            int size = dlingTask.getTotalLength();
            if (size == 0) {
                percent = 0;
            }else{
                percent = (int)(dlingTask.getDownloadedLength()*100L/size);
            }
        }

        TextView size = (TextView) downlistView.findViewById(R.id.down_pro);
        // The unit is chosen by total length and used for both numbers, in steps of 1000, with two
        // decimals truncated digit by digit. Downed 2345678 gives 2, 3 and 4, shown as "2.34M",
        // and 1050000 keeps its zero as "1.05M". In the K branch, 12345 shows as "12.34K".
        if(dlingTask.getTotalLength() > 1000000) {
            size.setText(downed/1000000+"."+(downed%1000000)/100000
                    +(downed%100000)/10000+"M/"
                    +dlingTask.getTotalLength()/1000000+"."
                    +(dlingTask.getTotalLength()%1000000)/100000+
                    +(dlingTask.getTotalLength()%100000)/10000+"M");
        } else {
            size.setText(downed/1000+"."+(downed%1000)/100
                    +(downed%100)/10+"K/"
                    +dlingTask.getTotalLength()/1000+"."
                    +(dlingTask.getTotalLength()%1000)/100+
                    +(dlingTask.getTotalLength()%100)/10+"K");
        }
        // The size view, progress bar and operate label are stored under the task's id, so the
        // getters reach the current row's views without rebuilding it.
        sizeViews.put(dlingTask.getDownloadId(), size);

        ProgressBar progressBar = (ProgressBar) downlistView.findViewById(R.id.down_pb);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(percent);
        progressBars.put(dlingTask.getDownloadId(), progressBar);

        LinearLayout pause= (LinearLayout) downlistView.findViewById(R.id.operate);
        final TextView operateText = (TextView) downlistView.findViewById(R.id.operate_text);

        // status 0: waiting, 1: running, 2/3/5: can be continued
        if(dlingTask.getStatus() == 0){
            // Statuses other than 0, 1, 2, 3 and 5 leave the label as the layout inflates it.
            operateText.setText(R.string.replace_waiting);
        } else if(dlingTask.getStatus() == 1){
            operateText.setText(R.string.replace_pause);
        } else if(dlingTask.getStatus() == 2
                || dlingTask.getStatus() == 3
                || dlingTask.getStatus() == 5){
            operateText.setText(R.string.Commons_Continue);
        }

        statusViews.put(dlingTask.getDownloadId(), operateText);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task is fetched again by position when clicked. The click therefore acts on
                // whatever task holds that index in downloadingList at that moment, not
                // necessarily dlingTask.
                DownloadTask task = (DownloadTask) getChild(0, position);
                if(task.getStatus() == 1
                        || task.getStatus() == 0) {
                    // Running or waiting tasks are paused, and the label flips to continue at
                    // once, without waiting for a status change.
                    DownloadManager.getInstance().pauseTask(task, true, true, false);
                    operateText.setText(R.string.Commons_Continue);
                } else if (task.getStatus() == 2
                        || task.getStatus() == 3
                        || task.getStatus() == 5) {
                    // The label is set before queueTask, from the active count at that moment:
                    // with more than two active tasks it shows waiting, otherwise pause.
                    if(DownloadManager.getInstance().countActiveTasks()>2){
                        operateText.setText(R.string.replace_waiting);
                    }else{
                        operateText.setText(R.string.replace_pause);
                    }
                    DownloadManager.getInstance().queueTask(task, task.getDownloadId(), true);
                }
            }
        });

        return downlistView;
    }

    /**
     * get mime type
     * @param file
     * @return Returns the Mime Type
     */

    private String getMimeType(File file) {
        String result = "";
        String extension = file.getName();
        extension = extension.substring(extension.lastIndexOf(".") + 1, extension.length()).toLowerCase();
        String type;
        if (extension.equals("m4a") || extension.equals("mp3") || extension.equals("mid")
                || extension.equals("xmf") || extension.equals("ogg") || extension.equals("wav")) {
            type = "audio";
        } else if(extension.equals("3gp") || extension.equals("mp4")) {
            type = "video";
        } else if(extension.equals("jpg") || extension.equals("gif") || extension.equals("png")
                || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("tif")) {
            type = "image";
        } else if (extension.equals("webp")) {
            type = "image/webp";
            //This part is to get the mime type for apk if it is an apk
        } else if (extension.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*";
        }
        if (!extension.equals("apk") && !extension.equals("webp")) {
            result = type + "/*";
        } else {
            //Do Nothing as the Mime Types are different for an webp & apk
            result = type;
        }
        return result;
    }

    /**
     * Open the Files according to the file types
     *
     * @param filename, file name
     */
    private void openFile(String filename) {
        // The external downloads dir is checked first and the internal one second, so if both
        // contain the name the internal copy wins. If neither does, file stays null, new
        // File(null, filename) resolves the bare name, and the exists check decides.
        File file = null;
        try {
            if(new File(StorageDirs.getExternalDownloadsDir(), filename).exists()){
                file = StorageDirs.getExternalDownloadsDir();
            }
            if(new File(StorageDirs.getDownloadsDir(), filename).exists()){
                file = StorageDirs.getDownloadsDir();
            }
            file = new File(file,filename);
            if (!file.exists()) {
                Toast.makeText(context, context.getString(R.string.replace_not_find_file),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);

            String type = getMimeType(file);

            if (type.equals("*/*")) {
                Toast.makeText(context, context.getString(R.string.replace_noway), Toast.LENGTH_SHORT).show();
            } else if (type.equalsIgnoreCase("application/vnd.android.package-archive") && FeatureSwitch.isEnabled()) {
                DownloadManager.getInstance().getApkNotifier().startInstallFlow(filename);
            } else {
                intent.setDataAndType(Uri.fromFile(file), type);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent(context,DownloadWarningDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DOWNLOAD_WARNING_TYPE", 4);
            context.startActivity(intent);
        }
    }

    private View buildDownloadedView(final int position) {

        final DownloadTask dledTask = (DownloadTask) getChild(1, position);

        LayoutInflater layoutfl = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View downlistView = layoutfl.inflate(R.layout.dledchilds, null);

        TextView fileName = (TextView) downlistView.findViewById(R.id.dled_filename);
        fileName.setText(dledTask.getFileName());

        TextView filesize = (TextView) downlistView.findViewById(R.id.dled_filesize);
        // Shows only the total length, in the same truncated two-decimal format as downloading
        // rows. 999999 bytes gives "999.99K", and exactly 1000000 still falls in the K branch as
        // "1000.00K".
        if(dledTask.getTotalLength() > 1000000) {
            filesize.setText(dledTask.getTotalLength()/1000000+"."+(dledTask.getTotalLength()%1000000)/100000
                    +(dledTask.getTotalLength()%100000)/10000+"M");
        } else {
            filesize.setText(dledTask.getTotalLength()/1000+"."+(dledTask.getTotalLength()%1000)/100
                    +(dledTask.getTotalLength()%100)/10+"K");
        }

        if(true == dledTask.getFileName().contains(".apk")){
            LinearLayout install = (LinearLayout) downlistView.findViewById(R.id.setup);
            TextView isText = (TextView) downlistView.findViewById(R.id.setup_text);
            isText.setText(R.string.replace_install);
            install.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFile(dledTask.getFileName());
                }
            });
        }else{
            LinearLayout install = (LinearLayout) downlistView.findViewById(R.id.setup);
            TextView isText = (TextView) downlistView.findViewById(R.id.setup_text);
            isText.setText(R.string.Main_MenuOpen);
            install.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openFile(dledTask.getFileName());
                }
            });
        }

        return downlistView;
    }

    /**
     * Splits the manager's tasks by status: 4 goes to downloaded, everything else, including null
     * entries, goes to downloading. Both lists are emptied first, so a second call does not add
     * the tasks again. The downloaded list is then reversed, which shows it in the opposite of the
     * manager's order.
     */
    public void refreshLists(){
        downloadingList.clear();
        downloadedList.clear();
        for(DownloadTask task:DownloadManager.getInstance().getTasks()){
            // status 4: completed
            if(task!=null && task.getStatus()==4){
                downloadedList.add(task);
            }else{
                downloadingList.add(task);
            }
        }
        Collections.reverse(downloadedList);
    }

    /**
     * Every task in downloadingList with a matching id gets the new percent and length. No view is
     * touched, so the values show only when the row is rebuilt, and the stored percent is
     * displayed only in debug builds.
     */
    public void updateProgress(int id,int status, int percent,int dled){
        for(int i=0;i<downloadingList.size();i++){
            if(downloadingList.get(i).getDownloadId() == id){
                downloadingList.get(i).setPercent(percent);
                downloadingList.get(i).setDownloadedLength(dled);
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so a caller's changes alter what the next
     * rebuild shows.
     */
    public List<DownloadTask> getDownloadingList(){
        return downloadingList;
    }

    public List<DownloadTask> getDownloadedList(){
        return downloadedList;
    }

    /**
     * Holds the last progress bar built for each id; a bar from a replaced row stays in use until
     * it is overwritten.
     */
    public Map<Integer,ProgressBar> getProgressBars(){
        return progressBars;
    }

    public Map<Integer,TextView> getSizeViews(){
        return sizeViews;
    }

    public Map<Integer,TextView> getStatusViews(){
        return statusViews;
    }

    /**
     * Group 0 reads downloadingList and group 1 reads downloadedList, and any other group gives
     * null. An empty list still reports one child, but getChildView never calls this for it.
     */
    public Object getChild(int groupPosition, int childPosition) {
        DownloadTask task = null;
        switch (groupPosition) {
            case 0:
                task = downloadingList.get(childPosition);
                break;

            case 1:
                task = downloadedList.get(childPosition);
                break;

            default:
                break;
        }
        return task;
    }

    public long getChildId(int groupPosition, int childPosition) {
        long childId= 0;
        switch (groupPosition) {
            case 0:
                childId= childPosition;
                break;

            case 1:
                // Downloaded ids follow the downloading count, e.g. with 3 downloading tasks,
                // downloaded child 0 gets id 3. With none downloading, the placeholder row counts,
                // so the offset is 1.
                childId= getChildrenCount(0) + childPosition;
                break;

            default:
                break;
        }
        return childId;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call builds a new row. An empty group gets a blank
        // LinearLayout to fill the single placeholder slot reported by getChildrenCount.
        if (groupPosition == 0) {
            if (!(downloadingList.size() == 0)) {
                return buildDownloadingView(childPosition);
            } else {
                return new LinearLayout(context);
            }
        } else {
            if (!(downloadedList.size() == 0)) {
                return buildDownloadedView(childPosition);

            } else {
                return new LinearLayout(context);
            }
        }
    }

    public int getChildrenCount(int groupPosition) {
        int childCount= 0;
        if(groupPosition == 0){
            // An empty group reports one child, so a placeholder row appears under its header.
            childCount= downloadingList.size() == 0? 1 : downloadingList.size();
        } else {
            childCount= downloadedList.size() == 0? 1 : downloadedList.size();
        }
        return childCount;
    }

    public Object getGroup(int groupPosition) {
        String group = "";
        switch (groupPosition) {
            case 0:
                // An empty list shows "（0）" explicitly, because getChildrenCount would report the
                // placeholder as 1.
                group = downloadingList.size() == 0 ? context.getString(R.string.replace_downloading) + ("（0）") : context.getString(R.string.replace_downloading)+("（" + getChildrenCount(groupPosition) + "）");
                break;

            case 1:
                group = downloadedList.size() == 0 ? context.getString(R.string.replace_downloaded) + ("（0）") :context.getString(R.string.replace_downloaded)+("（" + getChildrenCount(groupPosition) + "）");
                break;

            default:
                break;
        }
        return group;
    }

    public int getGroupCount() {
        // Two groups: 0 for unfinished tasks and 1 for completed ones, matching the switch cases
        // in getChild and getGroup.
        return 2;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        LayoutInflater layoutfl = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View downlistView = layoutfl.inflate(R.layout.groups, null, false);

        TextView group = (TextView) downlistView
                .findViewById(R.id.download_status);
        group.setText((String) getGroup(groupPosition));

        ImageView imageView = (ImageView) downlistView
                .findViewById(R.id.download_navi);
        // All four bitmaps are decoded on every call. The collapse image shows when the group is
        // expanded and the expand image when it is collapsed.
        Bitmap open = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.download_collapse_his);
        Bitmap close = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.download_expand_his);
        imageView.setImageBitmap(open);
        if (!isExpanded) {
            imageView.setImageBitmap(close);
        }

        ImageView iv = (ImageView) downlistView
                .findViewById(R.id.download_fold);
        Bitmap downloadedIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.downloaded);
        Bitmap downloadingIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.downloading);
        // Group 0 gets the downloading icon, and every other group gets the downloaded one.
        if (groupPosition == 0) {
            iv.setImageBitmap(downloadingIcon);
        } else {

            iv.setImageBitmap(downloadedIcon);
        }
        return downlistView;
    }

    /**
     * The ids from getGroupId and getChildId are derived from positions.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
