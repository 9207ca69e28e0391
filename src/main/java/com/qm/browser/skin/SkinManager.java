/*
 * Holds the app's skin state: the SkinItem list read from SkinDatabase, the current skin id saved
 * through AppConfig, and that skin's decoded wallpaper bitmap. Selecting a skin either applies a
 * wallpaper already on disk or bundled, or starts a SkinDownloadItem that reports back through
 * onImageLoaded. Both routes record the current skin and then notify the SkinRefreshListener and
 * every SkinChangeListener. getSkinItems must run before selectSkin, loadThumbnail or
 * setCurrentSkin, since they index skinItems. getInstance lazily builds a single instance, and
 * destroy cancels work, closes the database and clears that instance.
 */
package com.qm.browser.skin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.ImageUtils;
import com.shiguang.browser.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SkinManager 
{
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
	 * the toast is shown there.
	 */
	@SuppressLint("ShowToast")
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what)       {       				       				
				// Posted from onImageLoaded when a downloaded image cannot be decoded, so the
				// toast shows on the handler's thread.
				case errorWhat: {
					Toast.makeText(context, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
					break;
				}
						
			}
		}
	};

	private Context context;
    /**
     * Reset to null by destroy, so the next getInstance builds a fresh manager and reopens the
     * database.
     */
    private static SkinManager instance = null;
    private SkinDatabase database;
    private List<SkinItem> skinItems = null;
    /**
     * Used only inside loadSkinItemsFromDb, and set back to null once the cursor is closed.
     */
    private Cursor cursor = null;
    /**
     * A skin id (wapaid), not a list index; currentPosition holds the index into skinItems.
     */
    private int currentSkinId = 0;//default is 0
    /**
     * Downloads in progress. hasTaskFor scans it to avoid a second download for the same skin, and
     * entries are removed in onImageLoaded, removeTask or discardTask.
     */
    private List<SkinDownloadItem> downloadTasks = null;
    private List<SkinChangeListener> skinListeners = null;
    private SkinRefreshListener refreshListener = null;
    private int currentPosition = 0;
    private Bitmap wallpaperBitmap = null;
    private SkinListDownloader downloader;
    private final String thumbnailType = "thumbnail";
    /**
     * Stays true until startDownloader has launched the list download, which happens at most once
     * per instance.
     */
    private boolean downloaderPending;
    private final String wallpaperType = "wallpaper";
    private final int errorWhat = 2;
    
    /* 获取上次使用的皮肤对应的资源ID */
    
    public SkinManager(Context context) {
    		this.context = context;
        this.downloaderPending = true;
    	// Restores the skin id that setCurrentSkin saved through AppConfig; 0 is the wapaid of the
    	// built-in default row.
    	this.currentSkinId = AppConfig.getSkinId(0);
        this.database = new SkinDatabase(this.context);
        // Opened once here; the same SkinDatabase is handed to the list downloader and to every
        // download item.
        database.open();
        downloadTasks = new ArrayList<SkinDownloadItem>();
        skinListeners = new ArrayList<SkinChangeListener>();
    }
    
	@SuppressWarnings("resource")
	private Bitmap loadBitmap(String pathUrl) {
		Bitmap bitmap = null;
		try {
			if (pathUrl.equals("default")) {
				Drawable drawable = context.getResources().getDrawable(R.drawable.skin_listitem_default);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}else if(pathUrl.equals("thumbnail_default1")){
				Drawable drawable = context.getResources().getDrawable(R.drawable.skin_listitem_default1);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}else if(pathUrl.equals("thumbnail_default2")){
				Drawable drawable = context.getResources().getDrawable(R.drawable.skin_listitem_default2);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}else if(pathUrl.equals("wallpaper_default1")){
				Drawable drawable = context.getResources().getDrawable(R.drawable.skin_wallpaper_default1);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}else if(pathUrl.equals("wallpaper_default2")){
				Drawable drawable = context.getResources().getDrawable(R.drawable.skin_wallpaper_default2);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			}else{
				InputStream ins = new FileInputStream(pathUrl);
				bitmap = ImageUtils.decodeBitmapSafely(ins);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		}
		return bitmap;
	}
    
    public static SkinManager getInstance()
    {
        if(instance == null)
        {
        		// The context comes from DialogUtils.appContext when the first call is made.
        		instance = new SkinManager(DialogUtils.appContext);
        }
        return instance;
    }
    
    /**
     * If the stored wallpaper loads, it is applied right away. Otherwise a wallpaper download
     * starts, but only while SkinListActivity.INSTANCE is non-null. Downloads are not de-duplicated
     * here.
     */
    private void applySkin(int position)
    {
        // A null path means the wallpaper was never stored, so the method goes straight to the
        // download branch.
        String wallpaperPath = skinItems.get(position).getWallpaperPath();
        if(wallpaperPath != null)
        {
            wallpaperBitmap = loadBitmap(wallpaperPath);
            if(wallpaperBitmap != null)
            {
                // setCurrentSkin saves the new id before the listeners run, so they see it through
                // getCurrentSkinId.
                setCurrentSkin(position);
                if(refreshListener != null)
                {
                    refreshListener.onSetWallpaper();
                }
                for(SkinChangeListener listener : skinListeners)
                {
                    listener.onSkinChange(currentSkinId);
                }
                return;//已下载成功，跳出
            }
        }
        //没下载或下载的大图不存在则重新下载
        if(SkinListActivity.INSTANCE != null)
        {
            // The list activity is passed as the context here, while loadThumbnail passes the
            // manager's own context.
            SkinDownloadItem item = new SkinDownloadItem(SkinListActivity.INSTANCE,
                    database, position, skinItems.get(position).getSkinId(), 
                    skinItems.get(position).getWallpaperUrl(), wallpaperType);
            downloadTasks.add(item);
            item.startDownload();
        }
    }

    /**
     * 首先从数据库里加载数据
     */
    private List<SkinItem> loadSkinItemsFromDb()
    {
        // Decodes every row's thumbnail while reading, so this call does disk reads and bitmap
        // decoding for each skin.
        List<SkinItem> skinItems = new ArrayList<SkinItem>();
        cursor = database.queryAll();
        try
        {
            if(cursor.moveToFirst())
            {
                int id ;
                String name;
                String thumbnailUrl;
                String wallpaperUrl;
                String thumbnailPath;
                String wallpaperPath;
                int toolbarType  ;
                long createDate  ;
                boolean isDownload;
                while(!cursor.isAfterLast())
                {
                    id = cursor.getInt(cursor.getColumnIndex("wapaid"));
                    name = cursor.getString(cursor.getColumnIndex("name")); // name
                    thumbnailUrl = cursor.getString(cursor.getColumnIndex("thnaurl")); // thnaurl
                    wallpaperUrl = cursor.getString(cursor.getColumnIndex("wapaurl")); //wapaurl
                    thumbnailPath = cursor.getString(cursor.getColumnIndex("thnapath")); // thnapath
                    wallpaperPath = cursor.getString(cursor.getColumnIndex("wapapath")); //wapapath
                    toolbarType = cursor.getInt(cursor.getColumnIndex("toolbartype"));
                    createDate = cursor.getInt(cursor.getColumnIndex("createdate"));
                    isDownload = (cursor.getInt(cursor.getColumnIndex("isdownload")) == 0) ? false : true; //isdownload
                    BitmapDrawable drawable = null;
                    if(thumbnailPath!=null){
                    		Bitmap bitmap = loadBitmap(thumbnailPath);
                    		if(bitmap!=null){
                    			drawable = new BitmapDrawable(bitmap);
                    			bitmap = null;
                    		}
                    }
                    skinItems.add(new SkinItem(id,name,thumbnailUrl,wallpaperUrl,thumbnailPath,wallpaperPath,isDownload,toolbarType,createDate,drawable));
                    // Recomputes currentPosition as well. Rows are sorted by wapaid, so with ids 0
                    // to 4 stored, a saved id of 4 is the fifth row and gives position 4; if the
                    // saved id is absent, the previous position is kept.
                    if(id == currentSkinId)
                    {
                        currentPosition = skinItems.size() - 1;
                    }
                    cursor.moveToNext();
                }
                
                
            }
        }
        catch(Exception e)
        {
            // A failure partway through returns the items read up to that row.
            e.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
            {
                cursor.close();
                cursor = null;
            }
        }
        return skinItems;
    }
    
    public void loadThumbnail(int position)
    {
        int skinId = skinItems.get(position).getSkinId();
        String thumbnailUrl = skinItems.get(position).getThumbnailUrl();
        // hasTaskFor matches on skin id only, so a wallpaper download in progress for this skin
        // also blocks the thumbnail download.
        if(!hasTaskFor(skinId))
        {
            SkinDownloadItem item = new SkinDownloadItem(context,
                    database, position, skinId, thumbnailUrl,thumbnailType);
            downloadTasks.add(item);//添加到队列中
            item.startDownload();//执行异步任务
        }
    }
    
    public void setWallpaperBitmap(Bitmap bitmap)
    {
        wallpaperBitmap = bitmap;
    }
    
    public void removeTask(SkinDownloadItem item)
    {
        downloadTasks.remove(item);
    }
    
    public synchronized void onImageLoaded(
            SkinDownloadItem item,int id,int position,String imgPath,String type)
    {
        Bitmap bitmap = loadBitmap(imgPath);
        if(bitmap != null)
        {
            if(type.equals(thumbnailType))
            {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);
                // The bounds check covers a list that was cleared by release or replaced by
                // reloadSkinItems while the download ran.
                if(skinItems!=null&&position<skinItems.size())
                {
                    skinItems.get(position).setThumbnailPath(imgPath);
                    skinItems.get(position).setThumbnailDrawable(drawable);
                }
                downloadTasks.remove(item);
                if(refreshListener != null)
                {
                    refreshListener.onRefreshGridView();
                }
            }
            else if(type.equals(wallpaperType))
            {
                if((skinItems!=null)&&(position<skinItems.size()))
                {
                    skinItems.get(position).setWallpaperPath(imgPath);
                    skinItems.get(position).setDownloaded(true);
                    setCurrentSkin(position);
                }
                else
                {
					// With no list entry to update, the id and position from the download are
					// saved directly, as setCurrentSkin would do.
					this.currentPosition = position;
					this.currentSkinId = id;
					AppConfig.saveSkinId(this.currentSkinId);
                }
                setWallpaperBitmap(bitmap);
                downloadTasks.remove(item);
                if(refreshListener != null)
                {
                    refreshListener.onSetWallpaper();
                }
                for(SkinChangeListener listener : skinListeners)
                {
                    listener.onSkinChange(currentSkinId);
                }
            }
        }else{
        	downloadTasks.remove(item);
        	handler.sendEmptyMessage(errorWhat);
        }
    }
    
    public void setRefreshListener(SkinRefreshListener listener)
    {
        refreshListener = listener;
    }
    
    public void addSkinListener(SkinChangeListener listener)
    {
        // Duplicates are ignored, so a listener registered twice is still notified once.
        if(skinListeners==null){
            skinListeners = new ArrayList<SkinChangeListener>();
        }
        if(!skinListeners.contains(listener))
        {
            skinListeners.add(listener);
        }
    }
    
    public Bitmap getWallpaperBitmap()
    {
        // Loads lazily from the stored path for currentSkinId; for skin 0 that path is default,
        // which gives the bundled default drawable.
        if(wallpaperBitmap == null)
        {
            String wallpaperPath = null;
            try {
				wallpaperPath= database.getWallpaperPath(currentSkinId);
			} catch (Exception e) {
				e.printStackTrace();
			}
            if(wallpaperPath != null)
            {
                wallpaperBitmap = loadBitmap(wallpaperPath);
            }
        }
        return wallpaperBitmap;
    }

    public void discardTask(SkinDownloadItem item)
    {
        downloadTasks.remove(item);
    }
    
    public void removeSkinListener(SkinChangeListener listener)
    {
        if(skinListeners != null)
        {
            skinListeners.remove(listener);
        }
    }
    
    public boolean hasTaskFor(int skinId)
    {
        // Matches any task for the skin id, whether thumbnail or wallpaper.
        if(downloadTasks != null && downloadTasks.size() > 0)
        {
            for(SkinDownloadItem item : downloadTasks)
            {
                if(item.getId() == skinId){
                    return true;
                }
            }
        }
        return false;
    }
    
    public List<SkinItem> getSkinItems()
    {
        // Loaded from the database on the first call, and again after release has set the list to
        // null.
        if(skinItems == null)
        {
            skinItems = loadSkinItemsFromDb();//首先从本地读取数据
        }
        return skinItems;
    }
    /**
     * 选择皮肤
     * @param position
     */
    public void selectSkin(int position)
    {
    		int preSkinId = currentSkinId;
        // Position 0 is applied without loading a bitmap; the cached wallpaper is dropped instead.
        if(position == 0)//use default skin
        {
            setCurrentSkin(position);
            if(refreshListener != null)
            {
                refreshListener.onSetWallpaper();
            }
            for(SkinChangeListener listener : skinListeners)
            {
                listener.onSkinChange(currentSkinId);
            }
            //如果以前是皮肤时，则回收其bitmap内存
            if(preSkinId>2 && wallpaperBitmap!=null && !wallpaperBitmap.isRecycled())
            		 wallpaperBitmap.recycle();
            wallpaperBitmap = null;
        }
        else if(position < skinItems.size())
        {
            applySkin(position);
        }
    }
    /**
     * 加载到数据库
     */
    public void startDownloader()
    {
        if(downloaderPending)
        {
            // The refresh listener is captured now, so a listener set later through
            // setRefreshListener does not reach this downloader.
            downloader = new SkinListDownloader(this.context, database, refreshListener);
            new Thread(downloader).start();
            downloaderPending = false;
        }
    }
    
    /**
     * Needs skinItems loaded and position in range; the id is persisted through AppConfig so the
     * constructor can restore it.
     */
    public void setCurrentSkin(int position)
    {
        this.currentPosition = position;
        currentSkinId = skinItems.get(position).getSkinId();
        //本地存储当前应用的皮肤
        AppConfig.saveSkinId(currentSkinId);
    }
    
    /**
     * Called from SkinListDownloader's thread. The old list object is emptied before the field
     * points at the new one, so anything still holding the old list sees no items.
     */
    public void reloadSkinItems()
    {
        List<SkinItem> items = loadSkinItemsFromDb();
        skinItems.clear();
        skinItems = items;
    }

    public int getCurrentSkinId()
    {
        return currentSkinId;
    }
    
    public int getCurrentPosition()
    {
        return currentPosition;
    }
    
    /**
     * Stops item downloads and drops the list but keeps the instance, the database and the list
     * downloader; getSkinItems reloads the list later.
     */
    public void release()
    {
        if(downloadTasks != null && downloadTasks.size() >0 )
        {
            // Iterates over a copy so the loop is not disturbed if cancelling changes
            // downloadTasks.
            for(SkinDownloadItem item : new ArrayList<SkinDownloadItem>(downloadTasks))
            {
                item.cancelDownload();
            }
            downloadTasks.clear();
        }
        if(skinItems != null && skinItems.size() > 0)
        {
            skinItems.clear();
            skinItems = null;
        }
        refreshListener = null;
    }
    
    /**
     * Stops the list downloader and item downloads, closes the database and clears the singleton,
     * so the next getInstance starts from scratch.
     */
    public void destroy()
    {
        if(downloader != null)
        {
            downloader.cancel();
            downloader = null;
        }
        if(downloadTasks != null && downloadTasks.size() >0 )
        {
            for(SkinDownloadItem item : new ArrayList<SkinDownloadItem>(downloadTasks))
            {
                item.cancelDownload();
            }
            downloadTasks.clear();
        }
        if(database != null)
        {
            database.close();
        }
        
        // Same rule as selectSkin: bitmaps from the built-in skins 0 to 2 are resource drawables
        // and are not recycled.
        if(currentSkinId>2 && wallpaperBitmap!=null && !wallpaperBitmap.isRecycled())
   		 	wallpaperBitmap.recycle();
        instance = null;
    }
}
