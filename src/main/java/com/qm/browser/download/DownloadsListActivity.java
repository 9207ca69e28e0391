/*
 * Shows download tasks in an expandable list with two groups: group 0 is backed by the adapter's
 * downloading list and group 1 by its downloaded list. Each time a group opens, the other is
 * collapsed, and the delete-all toolbar icon is switched between enabled and disabled art
 * according to whether the open group has items, using skinned drawables when a skin id is set.
 * The activity registers with DownloadManager in onCreate and unregisters in onDestroy. Download
 * events either update the per-task views the adapter holds or rebuild the whole list through
 * refreshData. Long-pressing a child row offers a detail dialog or deletion of that one task.
 */
package com.qm.browser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qm.browser.config.AppConfig;
import com.qm.browser.stats.ActivityHelper;
import com.qm.browser.main.BrowserApp;
import com.qm.browser.skin.SkinManager;
import com.qm.browser.utils.DialogUtils;
import com.qm.browser.utils.LogUtils;
import com.shiguang.browser.R;

import java.util.List;

public class DownloadsListActivity extends ExpandableListActivity implements
    DownloadEventListener {

  private Context mContext;
  
  private static final String        TAG = DownloadsListActivity.class.getName();
  
  /**
   * Checkbox state of the delete-all confirmation for downloaded tasks; it is passed as the fourth
   * deleteTask argument, and because it is a field the next dialog opens with the last choice.
   */
  private boolean                   ischeck = true;
  /**
   * Same role as ischeck, but for the single-item delete dialog of a downloaded task.
   */
  private boolean                   ischeckitem = true;
  private boolean                   issdcardok = true;
  /**
   * Scratch record for refreshData: the index of the group that was expanded is set to 1; both
   * entries stay 0 when neither group was open.
   */
  private int[]                     group = new int[2];
  
  private static final int          CONTEXT_MENU_DETAIL = 1;
  private static final int          CONTEXT_MENU_DELETE = 2;

  private DownloadListAdapter       mAdapter;
  /**
   * Public static handle to the most recently created screen, set in onCreate and reset to null in
   * onDestroy; volatile so a write is visible to other threads.
   */
  public static volatile DownloadsListActivity INSTANCE = null;
  /**
   * Context menu last built for a child row, kept so that list-rebuilding events can close it
   * before positions change.
   */
  private ContextMenu               mMenu = null;
  
  /** -------- If use skin ,we must be set background-------- **/
  private int                       mSkinId = 0;
  private RelativeLayout            mLayout;
  private RelativeLayout            mTitle;
  private RelativeLayout            mTool;
  private FrameLayout               mContent;
  private ImageView                 mBack;
  private ImageView                 mHome;
  private ImageView                 mDeleteAlll;
  
  /**
   * Group targeted by the last delete-all dialog; its confirm listener reads this when clicked,
   * and it is -1 until a dialog has been shown.
   */
  private int                       mCurGroup = -1;
  /**
   * Resource id of the icon currently on the delete-all button, written to the saved state and
   * reapplied on recreation; fillData changes the icon without updating it.
   */
  private int                       mDrawableId = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    BrowserApp.getOrCreate(this);
    BrowserApp.getInstance().initContext();
    BrowserApp.getInstance().initModules();
    LogUtils.writeErrorLog(this);
    mContext = this;
    INSTANCE = this;
    super.onCreate(savedInstanceState);

    // Must precede setContentView, otherwise Android rejects the feature request.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.download_list);
    this.getApplicationContext();

    ExpandableListView listView =(ExpandableListView) findViewById(android.R.id.list);
    listView.setDivider(null);
    // Long-pressing a row now calls onCreateContextMenu.
    registerForContextMenu(listView);

    // Initialised before fillData and before getInstance is used for addListener and the click
    // handlers.
    DownloadManager.init(this.getApplicationContext(), false, false);
    ActivityHelper.startSession(this);
    
    mBack = (ImageView)findViewById(R.id.download_back);
    mHome = (ImageView)findViewById(R.id.download_home);
    mDeleteAlll = (ImageView)findViewById(R.id.download_delete);
    
    mLayout = (RelativeLayout)findViewById(R.id.download_layout);
    mTitle = (RelativeLayout)findViewById(R.id.title);
    mTool = (RelativeLayout)findViewById(R.id.download_toolbar);
    mContent = (FrameLayout)findViewById(R.id.download_list_content);
    
    // mSkinId is still 0 here, so fillData installs the unskinned disabled icon; the skin branch
    // below overwrites it.
    fillData();

    mSkinId = AppConfig.getSkinId(0);
    // A nonzero skin id with no wallpaper bitmap falls back to 0 and shows a toast, so every later
    // icon choice uses the unskinned drawables.
    if (0 != mSkinId) {
      Bitmap skinBitmap = SkinManager.getInstance().getWallpaperBitmap();
      if (null != skinBitmap) {
        Drawable skinDrawable = new BitmapDrawable(getResources(), skinBitmap);
        mLayout.setBackgroundDrawable(skinDrawable);
        mTitle.setBackgroundResource(R.drawable.skin_title_bg);
        mTool.setBackgroundResource(R.drawable.skin_tool_bg);
        
        mBack.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_prev_btn_bg_skin));
        mHome.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_home_btn_bg_skin));
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
        mContent.setBackgroundResource(R.drawable.skin_mid);
      } else {
        mSkinId = 0;
        Toast.makeText(DownloadsListActivity.this, R.string.skin_add_error, Toast.LENGTH_SHORT).show();
      }

    }
    
    // The expand listener is attached further down, so expanding here does not trigger its icon
    // logic; the icon and mDrawableId are therefore set by hand.
    if (mAdapter.getDownloadingList().size()>0) {
      getExpandableListView().expandGroup(0);
      
      if (0 != mSkinId) {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
        mDrawableId = R.drawable.tool_bar_delete_btn_bg_skin;
      } else {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
        mDrawableId = R.drawable.tool_bar_delete_btn_bg;
      }
      
    }
    
    DownloadManager.getInstance().addListener(this);

    // With no group open (no downloading tasks), the delete-all button shows its disabled art.
    if (!getExpandableListView().isGroupExpanded(0) && !getExpandableListView().isGroupExpanded(1)) {
      
      if (0 != mSkinId) {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
        mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
      } else {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
        mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
      }
      
      
    }
    
    if (!getExpandableListView().isGroupExpanded(0) && !getExpandableListView().isGroupExpanded(1)) {
      
      if (0 != mSkinId) {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
        mDrawableId = R.drawable.ic_btn_toobar_delete_disable_skin;
      } else {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
        mDrawableId = R.drawable.ic_btn_toobar_delete_shadow;
      }
    }
    
    // After recreation, the icon id saved by onSaveInstanceState replaces the choices made above.
    if (null != savedInstanceState) {
      String recovery = savedInstanceState.getString("recovery");
      if (null != recovery && recovery.equals("recovery")) {
        mDeleteAlll.setImageDrawable(getResources().getDrawable(savedInstanceState.getInt("DrawableId")));
      }
    }

    
    // A confirmation appears only when the open group has tasks; with nothing open or an empty
    // group, the click does nothing.
    mDeleteAlll.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {

        View.OnClickListener DeleteListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            
            final List<DownloadTask> downloadingList = mAdapter.getDownloadingList();
            final List<DownloadTask> downloadedList = mAdapter.getDownloadedList();
            // mCurGroup is read when the user confirms, which happens after it was assigned below,
            // so the loop works on the group whose dialog was shown. Downloading tasks pass false
            // as the fourth argument, while downloaded tasks pass the dialog checkbox state.
            if (mCurGroup == 0) {

              for (DownloadTask d : downloadingList) {
                DownloadManager.getInstance().deleteTask(d, d.getFileName() ,false,false,false);
              }
            }
            
            if (mCurGroup == 1) {

              for (DownloadTask d : downloadedList) {
                DownloadManager.getInstance().deleteTask(d, d.getFileName() ,false,ischeck,false);
              }
            }
            
            // Rebuilds the adapter so that the deleted tasks disappear from the list.
            refreshData();
          }
        };

        CompoundButton.OnCheckedChangeListener CheckListener = new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ischeck = isChecked;
          }
        };
        
        if (getExpandableListView().isGroupExpanded(0) && mAdapter.getDownloadingList().size()>0) {
          DialogUtils.showCommonAlert(mContext, mContext.getString(R.string.replace_empty),
              mContext.getString(R.string.replace_emptyConfirm), DeleteListener,null);
          // Assigning after the show call still works, because the confirm listener runs only on a
          // later click.
          mCurGroup = 0;
        }
        
        // The expand listener collapses the other group whenever one opens, so this dialog and the
        // one above do not compete when the user has switched groups.
        if (getExpandableListView().isGroupExpanded(1) && mAdapter.getDownloadedList().size()>0) {
          DialogUtils.showDeleteConfirm(mContext, mContext.getString(R.string.replace_empty), mContext.getString(R.string.replace_deletedownloadfiles), DeleteListener,
              null, CheckListener, ischeck);
          mCurGroup = 1;
        }
        
      }
    });

    mBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        DownloadsListActivity.this.finish();
      }
    });

    mHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Asks the caller to open a new tab at about:start. When hosted inside a parent activity,
        // the result is set on the parent instead of this child.
        Intent intent = new Intent();
        intent.putExtra("EXTRA_ID_NEW_TAB", true);
        intent.putExtra("EXTRA_ID_URL", "about:start");
        if (getParent() != null) {
          getParent().setResult(Activity.RESULT_OK, intent);
        } else {
          setResult(Activity.RESULT_OK, intent);
        }
        finish();
      }
    });
    
    // Keeps one group open at a time and picks the delete icon from the size of the group that
    // opened. refreshData's re-expansion also runs through here.
    listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      @Override
      public void onGroupExpand(int groupPosition) {
        // 下载中
        if (groupPosition == 0) {
          listView.collapseGroup(1);

          if (mAdapter.getDownloadingList().size()==0) {
            
            if (0 != mSkinId) {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
              mDrawableId=R.drawable.ic_btn_toobar_delete_disable_skin;
            } else {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
              mDrawableId=R.drawable.ic_btn_toobar_delete_shadow;
            }
            
          } else {
            
            if (0 != mSkinId) {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
              mDrawableId=R.drawable.tool_bar_delete_btn_bg_skin;
            } else {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
              mDrawableId=R.drawable.tool_bar_delete_btn_bg;
            }
            
          }
        }
        // 已下载
        if (groupPosition == 1) {
          listView.collapseGroup(0);

          if (mAdapter.getDownloadedList().size() == 0) {
            
            if (0 != mSkinId) {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
              mDrawableId=R.drawable.ic_btn_toobar_delete_disable_skin;
            } else {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
              mDrawableId=R.drawable.ic_btn_toobar_delete_shadow;
            }
            
          } else {
            
            if (0 != mSkinId) {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg_skin));
              mDrawableId=R.drawable.tool_bar_delete_btn_bg_skin;
            } else {
              mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.tool_bar_delete_btn_bg));
              mDrawableId=R.drawable.tool_bar_delete_btn_bg;
            }
            
          }
        }
      }
    });
    
    
    listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
      @Override
      public void onGroupCollapse(int groupPosition) {
        // The icon is disabled only if the collapse leaves nothing open. The collapse fired by the
        // expand listener sees the other group already expanded, so it does not override the icon
        // just chosen.
        if ((groupPosition == 0 && !getExpandableListView().isGroupExpanded(1))
            || (groupPosition == 1 && !getExpandableListView().isGroupExpanded(0))) {
          
          if (0 != mSkinId) {
            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
            mDrawableId=R.drawable.ic_btn_toobar_delete_disable_skin;
          } else {
            mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow));
            mDrawableId=R.drawable.ic_btn_toobar_delete_shadow;
          }
          
        }
      }
    });
    
  }

  /**
   * This flag is only read and written through these accessors; nothing in this class changes it.
   */
  public boolean isIssdcardok() {
    return issdcardok;
  }

  public void setIssdcardok(boolean issdcardok) {
    this.issdcardok = issdcardok;
  }
  
  /**
   * Public entry point that simply triggers the same rebuild used after deletions.
   */
  public void notifyDataChanged() {
    
    refreshData();
    
  }
  
  /**
   * Remembers which group was open, replaces the adapter, and then reopens that group.
   */
  public void refreshData() {

    if( getExpandableListView().isGroupExpanded(0)) {
      group[0] = 1;
      group[1] = 0;
    }else if( getExpandableListView().isGroupExpanded(1)) {
      group[0] = 0;
      group[1] = 1;
    }else{
      group[0] = 0;
      group[1] = 0;
    }
    // The replacement adapter starts with every group collapsed, hence the re-expansion below;
    // that expansion goes through the expand listener, which restores the delete icon that
    // fillData reset to disabled.
    fillData();
    if( group[0] == 1) {
      getExpandableListView().expandGroup(0);
    }else if(group[1] == 1) {
      getExpandableListView().expandGroup(1);
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem aItem) {

    // Menu items exist only for child rows (see onCreateContextMenu), so childPos is an index into
    // the list of group groupPos.
    ExpandableListView.ExpandableListContextMenuInfo info =
        (ExpandableListView.ExpandableListContextMenuInfo) aItem.getMenuInfo();

    final int groupPos =
        ExpandableListView.getPackedPositionGroup(info.packedPosition);
    final int childPos =
        ExpandableListView.getPackedPositionChild(info.packedPosition);

    final List<DownloadTask> downloadingList = mAdapter.getDownloadingList();
    final List<DownloadTask> downloadedList = mAdapter.getDownloadedList();

    switch (aItem.getItemId()) {
      case CONTEXT_MENU_DETAIL:
        // The dialog is shown first, and its window content is then replaced by the custom detail
        // layout, whose OK button cancels it.
        final AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setCanceledOnTouchOutside(false);
        ad.setTitle(mContext.getText(R.string.replace_workDetail));
        ad.show();
        
        Window window = ad.getWindow();
        window.setContentView(R.layout.download_detail);
        
        final TextView filename_value = (TextView)window.findViewById(R.id.filename_value);
        final TextView filesize_value = (TextView)window.findViewById(R.id.filesize_value);
        final TextView savedir_value = (TextView)window.findViewById(R.id.savedir_value);
        final TextView downloadurl_value = (TextView)window.findViewById(R.id.downloadurl_value);
        
        final TextView filename_tag = (TextView)window.findViewById(R.id.filename_tag);
        final TextView filesize_tag= (TextView)window.findViewById(R.id.filesize_tag);
        final TextView savedir_tag = (TextView)window.findViewById(R.id.savedir_tag);
        final TextView downloadurl_tag = (TextView)window.findViewById(R.id.downloadurl_tag);
        
        filename_tag.getPaint().setFakeBoldText(true);
        filesize_tag.getPaint().setFakeBoldText(true);
        savedir_tag.getPaint().setFakeBoldText(true);
        downloadurl_tag.getPaint().setFakeBoldText(true);

        DownloadTask d = null;
        if (groupPos == 0) {
          d = downloadingList.get(childPos);
        }
        else {
          d = downloadedList.get(childPos);
        }
        
        filename_value.setText(d.getFileName());
        // Decimal units of 1000 are used, truncated to two digits: 12,345 bytes gives 12, then 3
        // and 4, which displays as 12.34K. 2,345,678 bytes displays as 2.34M, and exactly
        // 1,000,000 still takes the K branch as 1000.00K.
        if (d.getTotalLength() <= 1000000) {
          filesize_value.setText(d.getTotalLength()/1000+"."+d.getTotalLength()%1000/100+d.getTotalLength()%100/10+"K");
        } else {
          filesize_value.setText(d.getTotalLength()/1000000+"."+d.getTotalLength()%1000000/100000+d.getTotalLength()%100000/10000+"M");
        }
        savedir_value.setText(d.getFolder().getAbsolutePath()+"/"+d.getFileName());
        downloadurl_value.setText(d.getUrl());
        
        Button ok_btn = (Button)window.findViewById(R.id.ok);
        ok_btn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ad.cancel();
          }
        });
        
        break;
      case CONTEXT_MENU_DELETE:

        // Downloading tasks are deleted with true as the third argument and no checkbox;
        // downloaded tasks instead get a dialog whose checkbox feeds ischeckitem.
        if (groupPos == 0) {
          
          final View.OnClickListener DeleteListener = new View.OnClickListener() {
      
            @Override
            public void onClick(View v) {
              DownloadManager.getInstance().deleteTask(downloadingList.get(childPos), downloadingList.get(childPos).getFileName() ,true,false,false);
              refreshData();
            }
          };
          
          DialogUtils.showCommonAlert(mContext, mContext.getString(R.string.replace_deletedownload),
              mContext.getString(R.string.replace_deletedownloadConfirm), DeleteListener,null);

        } else {
          
          final CompoundButton.OnCheckedChangeListener CheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              ischeckitem = isChecked;
            }
          };
          
          final View.OnClickListener DeleteListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              // The task is fetched by childPos from the list captured when the menu item was
              // chosen, at the time the user confirms.
              DownloadManager.getInstance().deleteTask(downloadedList.get(childPos), downloadedList.get(childPos).getFileName() ,false,ischeckitem,false);
              refreshData();
            }
          };
          
          DialogUtils.showDeleteConfirm(mContext, mContext.getString(R.string.replace_deletedownload), mContext.getString(R.string.replace_deletedownloadedConfirm), DeleteListener,null,
              CheckListener,ischeckitem);

        }
        break;

      default:
        break;
    }

    // The superclass result is returned whichever item was handled.
    return super.onContextItemSelected(aItem);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    // Marker that onCreate checks before reapplying DrawableId.
    outState.putString("recovery", "recovery");
    outState.putInt("DrawableId", mDrawableId);

    super.onSaveInstanceState(outState);
  }
  
  /**
   * Builds a new adapter on every call and installs it, which discards expansion state. It then
   * resets the delete icon to the disabled art of the current skin mode without touching
   * mDrawableId.
   */
  private void fillData() {

    mAdapter = new DownloadListAdapter(this);
    setListAdapter(mAdapter);
    if (0 != mSkinId) {
      mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_disable_skin));
    } else {
      mDeleteAlll.setImageDrawable(getResources().getDrawable(R.drawable.ic_btn_toobar_delete_shadow)); 
    }
  }

  @Override
  protected void onDestroy() {

    // Unregistering stops download events from reaching this destroyed screen, and the static
    // handle and menu reference are released.
    DownloadManager.getInstance().removeListener(this);
    INSTANCE = null;
    mMenu = null;
    super.onDestroy();
  }

  // for context menu

  @Override
  public void onCreateContextMenu(ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo) {
    
    // The cast holds because only the expandable list is registered for context menus. Group
    // headers get no items, and the menu is remembered only for child rows.
    super.onCreateContextMenu(menu, v, menuInfo);
    int type = ExpandableListView.getPackedPositionType(((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).packedPosition);
    if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
      menu.add(0, CONTEXT_MENU_DETAIL, 0, R.string.DownloadListActivity_Detail);
      menu.add(1, CONTEXT_MENU_DELETE, 0, R.string.DownloadListActivity_Delete);
      mMenu = menu;
    }
  }

  /**
   * Events are dispatched by comparing their name strings; data is expected to be the DownloadTask
   * involved.
   */
  @Override
  public void onDownloadEvent(String evt, Object data) {

    if (evt.equals("EVT_DOWNLOAD_ON_PROGRESS") || evt.equals("EVT_DOWNLOAD_ON_RESTART")) {
      if (data != null) {
        DownloadTask task = ((DownloadTask) data);
        // Progress and restart events pass status 1 to updateProgress, and pause events pass 2.
        // The status label shows the pause text while progress arrives.
        mAdapter.updateProgress(task.getDownloadId(), 1, task.getPercent(), task.getDownloadedLength());

        TextView sizeView = mAdapter.getSizeViews().get(task.getDownloadId());
        ProgressBar pb = mAdapter.getProgressBars().get(task.getDownloadId());

        TextView statusView = mAdapter.getStatusViews().get(task.getDownloadId());
        if (null != statusView) {
          statusView.setText(R.string.replace_pause);
        }
        
        if (pb != null) {
          // With a known total, the bar shows the percent. With an unknown total, it steps by 10
          // on each event and wraps from 100 to 0, for example 90, 100, 0, 10.
          if (task.getTotalLength() > 0) {
            pb.setMax(100);
            pb.setProgress(task.getPercent());
          } else {
            pb.setMax(100);
            if (pb.getProgress() != 100) {
              pb.setProgress(pb.getProgress()+10);
            } else {
              pb.setProgress(0);
            }
          }
        }

        if (sizeView != null) {
          
          // The unit is chosen from the total, so both values share it: 800,000 of 2,000,000 bytes
          // shows as 0.80M/2.00M, and 1,234,567 of 5,000,000 shows as 1.23M/5.00M.
          if (task.getTotalLength() > 0) {
            
            if (task.getTotalLength() > 1000000) {
              sizeView.setText(task.getDownloadedLength()/1000000+"."+task.getDownloadedLength()%1000000/100000+task.getDownloadedLength()%100000/10000+"M/"+
                  task.getTotalLength()/1000000+"."+task.getTotalLength()%1000000/100000+task.getTotalLength()%100000/10000+"M");
            } else {
              sizeView.setText(task.getDownloadedLength()/1000+"."+task.getDownloadedLength()%1000/100+task.getDownloadedLength()%100/10+"K/"+
                  task.getTotalLength()/1000+"."+task.getTotalLength()%1000/100+task.getTotalLength()%100/10+"K");
            }
            
          } 
          
          else {
            
            // total length unknown: pick the unit from the downloaded length
            if (task.getDownloadedLength() > 1000000) {
              sizeView.setText(task.getDownloadedLength()/1000000+"."+task.getDownloadedLength()%1000000/100000+task.getDownloadedLength()%100000/10000+"M");
            } else {
              sizeView.setText(task.getDownloadedLength()/1000+"."+task.getDownloadedLength()%1000/100+task.getDownloadedLength()%100/10+"K");
            }
            
          }
        }
      }
    }

    else if (evt.equals("EVT_DOWNLOAD_ON_ERROR")) {

      // Unlike the other events, the error branch does not check data for null before using it.
      final DownloadTask task = (DownloadTask) data;
      // The size view of the failed task shows the failure text, and its status label switches to
      // the continue text.
      TextView sizeView = mAdapter.getSizeViews().get(task.getDownloadId());
      if (sizeView != null) {
        sizeView.setText(getString(R.string.DownloadNotification_DownloadFailed));
      }
      TextView statusView = mAdapter.getStatusViews().get(
          task.getDownloadId());
      if (null != statusView) {
        statusView.setText(R.string.Commons_Continue);
      }

    }

    else if (evt.equals("EVT_DOWNLOAD_ON_START") || evt.equals("EVT_DOWNLOAD_ON_FINISHED") || evt.equals("EVT_DOWNLOAD_ON_NEWDOWNLOADITEM")) {
      // These events change which tasks each group holds, so an open context menu is closed first,
      // because its position would point into the old lists. The list is then rebuilt.
      if (mMenu != null) {
        mMenu.close();
        mMenu = null;
      }
      refreshData();
    }

    else if (evt.equals("EVT_DOWNLOAD_ON_PAUSE")) {
      // A paused task shows the continue label, and the adapter records status 2 with its current
      // percent and length.
      if (data != null) {
        DownloadTask task = (DownloadTask) data;
        TextView statusView = mAdapter.getStatusViews().get(task.getDownloadId());
        if (statusView != null) {
          statusView.setText(R.string.Commons_Continue);
        }
        mAdapter.updateProgress(task.getDownloadId(), 2, task.getPercent(), task.getDownloadedLength());
      }
    }

  }
}
