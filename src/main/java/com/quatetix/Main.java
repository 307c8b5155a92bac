/*
 * Shows the downloads stored for the configured industry code as a list. Finished items can be
 * opened, unfinished ones paused or resumed, and items deleted in an edit mode. Most list changes
 * take the same path: the records are reloaded from DBHelper into contentInfoList, then
 * initListView rebuilds the adapter so holders points at the new rows. While the activity is
 * resumed, a Timer posts message 1 every three seconds to myHandler, which compares each row with
 * the database and then either rebuilds the list or moves a progress bar. Opening runs decryptFile
 * then openFile, and deleting an unfinished item also notifies the platform from a UDSThread.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.org.xhrd.android.fbreader.FBReader;
import com.xhrd.XHRD.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	
	/**
	 * Replaced, not mutated, on each reload from the database; item-click positions index into
	 * whichever list was last handed to the adapter.
	 */
	private ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
	/**
	 * Built in onCreate from the certificate and key files under the configured cert base path;
	 * only decryptFile uses it.
	 */
	private DRMAgent m_pDRMAgent ;
	private ContentItemAdapter myAdapter;
	/**
	 * View holders of the current adapter, read again by initListView; stays null until
	 * initListView first runs (onResume does so), and updateUI skips a null or empty list.
	 */
	private ArrayList<ContentItemAdapter.ContentItemViewHolder> holders=null;
	private ListView lv;
	private Button btnRefresh;
	private Button btnEdit;
	private Button btnDelete;
	private Button btnSelectAll;
	private Button btnCancel;
	
	private ImageButton btn_mybookshelf,btn_mysubscrition,btn_latestNews,btn_aboutus;
	/**
	 * True while edit mode is shown; item clicks then change no status and the timer refresh is
	 * skipped, so checkbox state is not lost to a rebuild.
	 */
	private boolean bIsManager = false;
	
	private TextView myText;
	private DBHelper mDB;
	
	/**
	 * The no-argument Handler binds to the thread creating the activity, so updateUI can touch
	 * views even though MyTask fires on the Timer's own thread.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch(msg.what){
			case 1:
				if(!bIsManager){
					updateUI();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * A new adapter is built each time instead of notifying the old one, so holders must be
	 * fetched again here or updateUI would keep updating rows no longer on screen.
	 */
	private void initListView() {
		myAdapter = new ContentItemAdapter(Main.this, contentInfoList);
		holders = myAdapter.getHolders();
		lv.setAdapter(myAdapter);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
	
	     /*路径为默认路径且未插入SD卡时，提示并退出*/
		if(ConfigInfo.getHomeDir().equals("/sdcard/xhrd4/"))
        {
            // This check runs only when the home directory is the default path. The dialog
            // finishes the activity only when its button is pressed, so onCreate carries on in the
            // meantime.
            if( !avaiableMedia() ){
                new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("没有插入SD存储卡，无法下载或阅读本地内容，请检查安装后重试！")
                .setPositiveButton("确定",new DialogInterface.OnClickListener(){
			    	@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}	
                }).show();
            }
        }
		
		System.out.println("[main:]---->on create");
		/*创建menu*/
		initMenu();
		
		/*初始化listview的内容*/
		mDB = DBHelper.getInstance(this);
		// Only records matching the configured industry code are listed, here and in every later
		// reload.
		contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());

		/*列表为空跳转到浏览*/

		 if(contentInfoList.isEmpty()&&(!ConfigInfo.getHomeDir().equals("/sdcard/xhrd4/")||avaiableMedia()) )
		{
			// The browser opens only when nothing is stored yet and storage is usable, meaning a
			// custom home directory or a mounted card.
			Intent intent = new Intent(this,WebBrowser.class);
			startActivity(intent);
		}
		
		/*设置界面标题*/
		myText=(TextView) findViewById(R.id.TextViewUserName);
		myText.setText(ConfigInfo.getMainTitle());

		m_pDRMAgent = new DRMAgent(ConfigInfo.getCertBasePath()+"DeviceCert",ConfigInfo.getCertBasePath()+"DeviceKey");
		
		lv = (ListView)findViewById(R.id.ButtonSelectAll);
		
		// This adapter leaves holders unset; onResume rebuilds the list through initListView
		// straight after onCreate.
		ContentItemAdapter adapter = new ContentItemAdapter(Main.this, contentInfoList);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ContentInfo cInfo;
				// In edit mode a click changes no download status.
				if(bIsManager == false)
				{
					cInfo = contentInfoList.get(position);
					
					// Status moves on click: done opens the file, waiting becomes paused in the
					// database only, downloading becomes paused with service tag 1, and paused or
					// failed becomes downloading with tag 2.
					if(cInfo.getStatus()==ContentInfo.DOWN_DONE)
					{	
						String file = decryptFile(cInfo);
						
						/*打开文件*/
						if(file != null){
							openFile(file,cInfo.getOriginFileType());
						}
						
					}
					//下载等待------>下载暂停
					else if(cInfo.getStatus()==ContentInfo.DOWN_WAIT)
					{
						// The row may be stale, so the record is read again by guid. It is changed
						// only if the database still says waiting, and no service call is made for
						// this change.
						ArrayList<ContentInfo> ccInfos =  mDB.getContentRecordByGuid(cInfo.getProductGuid()) ;
						if(!ccInfos.isEmpty())
						{
							ContentInfo ccInfo = ccInfos.get(0);
							//数据库中再判断一次
							if(ccInfo.getStatus()==ContentInfo.DOWN_WAIT)
							{
								cInfo.setStatus(ContentInfo.DOWN_PAUSE);
								mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
								System.out.println(position+" WAIT------>PAUSE");
							}
							System.out.println(position+" not really wait.");
						}
					}
					//下载中------>下载暂停
					else if(cInfo.getStatus()==ContentInfo.DOWN_ING)
					{
						cInfo.setStatus(ContentInfo.DOWN_PAUSE);
						// cInfo is the same object as contentInfoList.get(position), so the extra
						// put on the intent already carries the new status.
						mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
								
						Intent intent = new Intent();
						intent.putExtra("tag", "1");///1：下载暂停
						intent.putExtra("cInfo", contentInfoList.get(position));
						intent.setAction("com.quatetix.industryservice.DownloadService");
						intent.setPackage(getPackageName());
						startService(intent);
					
						System.out.println(position+" DOWNING------>PAUSE");
					}
					//下载暂停------>下载中
					else if(contentInfoList.get(position).getStatus()==ContentInfo.DOWN_PAUSE)
					{
						cInfo.setStatus(ContentInfo.DOWN_ING);
						mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());

						Intent intent = new Intent();
						intent.putExtra("tag", "2");///2：下载继续
						intent.putExtra("cInfo", contentInfoList.get(position));
						intent.setAction("com.quatetix.industryservice.DownloadService");
						intent.setPackage(getPackageName());
						startService(intent);
					
						System.out.println(position+" PAUSE------>DOWNING");
					}
					//下载失败------>下载中
					else if(contentInfoList.get(position).getStatus()==ContentInfo.DOWN_FAIL)
					{
						// Same recheck as for waiting rows: if the database no longer says failed,
						// the click does nothing.
						ArrayList<ContentInfo> ccInfos =  mDB.getContentRecordByGuid(cInfo.getProductGuid()) ;
						if(!ccInfos.isEmpty())
						{
							ContentInfo ccInfo = ccInfos.get(0);
							//数据库中再判断一次
							if(ccInfo.getStatus()==ContentInfo.DOWN_FAIL)
							{
								cInfo.setStatus(ContentInfo.DOWN_ING);
								mDB.updateContentRecord(cInfo.getProductGuid(), "Status", cInfo.getStatus());
								
								Intent intent = new Intent();
								intent.putExtra("tag", "2");///2：下载继续
								intent.putExtra("cInfo", contentInfoList.get(position));
								intent.setAction("com.quatetix.industryservice.DownloadService");
								intent.setPackage(getPackageName());
								startService(intent);
								
								System.out.println(position+" fail------>DOWNING");
							}
						}
					}

					//更改完状态后，重新获取数据库中的内容，刷新显示
					contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
					// Reloaded after every branch, even when nothing changed, so the rows match
					// the database.
					initListView();
				}
			}		
		});

		btnRefresh = (Button) findViewById(R.id.ImageButtonRefresh);
		btnRefresh.setVisibility(View.VISIBLE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
				initListView();
			}
		});
		
		btnEdit = (Button) findViewById(R.id.by_author);
		btnEdit.setText(" 编辑 ");
		btnEdit.setVisibility(View.VISIBLE);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Entering edit mode swaps the visible buttons, reloads the records and marks
				// every row to show an unchecked box.
				bIsManager = true;
				btnDelete.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnSelectAll.setVisibility(View.VISIBLE);
				btnEdit.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.GONE);
				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
				
				for(int i=0;i<contentInfoList.size();i++)
				{
					contentInfoList.get(i).setisShowCheckBox(true);
					contentInfoList.get(i).setIsChecked(false);
				}
				initListView();
			}		
		});

		btnSelectAll = (Button) findViewById(R.id.recent);
		btnSelectAll.setText(" 全选 ");
		btnSelectAll.setVisibility(View.GONE);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the in-memory list is marked; there is no reload here, and the rebuild just
				// redraws the rows with their boxes checked.
				for(int i=0;i<contentInfoList.size();i++)
				{
					contentInfoList.get(i).setIsChecked(true);
				}
				initListView();
			}		
		});

		btnDelete = (Button) findViewById(R.id.library_tree_item_name);
		btnDelete.setText(" 删除 ");
		btnDelete.setVisibility(View.GONE);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Walks the list as loaded before deleting. Records are removed from the database
				// and disk, not from this list, so the indices stay valid during the loop.
				for(int i=0;i<contentInfoList.size();i++)
				{
					ContentInfo cInfo = contentInfoList.get(i);
					if(true==cInfo.getIsChecked())
					{
						/*1.数据库中删除*/
						mDB.deleteContentRecord(cInfo.getProductGuid());
						/* 2. 未下载完成的，通知平台*/
						if(cInfo.getStatus()!=ContentInfo.DOWN_DONE){
							// Unfinished items are reported from a separate thread because Android
							// forbids network I/O on the UI thread. Finished items are not
							// reported.
							UDSThread uds = new UDSThread(cInfo);
							uds.start();
							}
						
						/* 3. 删掉文件*/
						FileDirectory.deleteContent(ConfigInfo.getHomeDir(),cInfo);
						System.out.println("remove "+i );
					}	
				}
				/*删除完成后重新获取数据库列表*/
				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
				// After deleting, the screen stays in edit mode, so every remaining row shows its
				// box again, unchecked.
				for(int i=0;i<contentInfoList.size();i++)
				{
					contentInfoList.get(i).setisShowCheckBox(true);
					contentInfoList.get(i).setIsChecked(false);
				}
				initListView();
			}			
		});

		btnCancel = (Button) findViewById(R.id.Edit);
		btnCancel.setText(" 取消 ");
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel throws away any checks by reloading fresh records, whose checkbox flags
				// come straight from the database.
				bIsManager = false;
				btnDelete.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnSelectAll.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.VISIBLE);
				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
				initListView();
			}		
		});
	}

	/**
	 * Looks up the tab buttons and attaches navigation to the latest-news, about-us and
	 * subscription buttons.
	 */
	private void initMenu(){
		btn_mybookshelf = (ImageButton) findViewById(R.id.ImageButtonMyBookshelf);
		btn_mysubscrition = (ImageButton) findViewById(R.id.ImageButtonMySubscription);
		btn_aboutus = (ImageButton) findViewById(R.id.ImageButtonAboutUs);
		btn_latestNews = (ImageButton) findViewById(R.id.ImageButtonLatestNews);

		btn_latestNews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this,HomeActivity.class);	
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//清除目标页面之上的页面，并复用已有的目标页面
				startActivity(intent);
			}
		});

		btn_aboutus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this,AboutUs.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//如果页面已存在，直接移到最顶部
				startActivity(intent);
			}
		});
		btn_mysubscrition.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Main.this,WebBrowser.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//如果页面已存在，直接移到最顶部
				startActivity(intent);
			}
		});
}
	
	/**
	 * Returns the path to open, or null after an error. Paths: for category "c1", guid "g" and
	 * type ".epub", the output is getCOPath(home,"c1")+"g.epub". The content file is named after
	 * the last part of the CO URL, and the rights file after the RO URL under the RO directory. A
	 * missing rights file or a nonzero DRM code shows a dialog and returns null, and an exception
	 * returns null silently.
	 */
	private String decryptFile(ContentInfo cInfo){
		int rv = 0;
		String filePath = FileDirectory.getCOPath(ConfigInfo.getHomeDir(),cInfo.getCategoryId())+cInfo.getProductGuid() + cInfo.getOriginFileType();
		String sCOFile = FileDirectory.getCOPath(ConfigInfo.getHomeDir(),cInfo.getCategoryId()) + FileDirectory.getFileNameByURL(cInfo.getCoUrl());
		String sROFile = FileDirectory.getRoPath(ConfigInfo.getHomeDir())  + FileDirectory.getFileNameByURL(cInfo.getRoUrl());
		
		File roFile = new File(sROFile);
		// The rights file must exist even for content that is not .dcf, because this check comes
		// before the extension test.
		if(!roFile.exists())
		{
			System.out.println(sROFile+"  ROFILE dosenot exist.");
			System.out.println("DRM:DRM_VerifyPIN error:"+rv);
			///对话框提示出错信息  文件损坏或不完整  返回
			new AlertDialog.Builder(this).setTitle("错误")
		    .setMessage("文件损坏或不完整，请删除后重新下载...")
		    .setPositiveButton("返回",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.dismiss();
				}
			}).show();
			return null;
		}
		
		/*判断是否是dcf文件,如果是则解密*/
		if(sCOFile.endsWith(".dcf")){
			System.out.println("DRM " + sCOFile + sROFile);
		try{
			//文件解密 filePath为解密后文件的路径+文件名称+文件格式
			rv = m_pDRMAgent.DRM_VerifyPIN("123456".getBytes());
			// Both DRM calls return 0 on success; any other value is shown to the user as an error
			// code and stops the decryption.
			if(rv!=0)
			{
				System.out.println("DRM:DRM_VerifyPIN error:"+rv);
				///对话框提示出错信息  系统错误码 ，请联系客服解决  返回
				new AlertDialog.Builder(this).setTitle("错误")
			    .setMessage("系统错误码" +rv+", 请联系客服解决...")
			    .setPositiveButton("返回",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				}).show();
				return null;
			}
			// Decrypts the whole content object with the rights object into filePath, the path the
			// caller then opens.
			rv = m_pDRMAgent.DRM_DecryptWholeFile(sCOFile, sROFile,filePath);
			if(rv!=0)
			{
				System.out.println("DRM:DecryptWholeFile error:"+rv);
				new AlertDialog.Builder(this).setTitle("错误")
			    .setMessage("系统错误码" +rv+", 请联系客服解决...")
			    .setPositiveButton("返回",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				}).show();
				return null;
			}
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}else{
		// Content that is not .dcf is opened in place from where it was downloaded.
		filePath = sCOFile;
	}
	return filePath;
    }
	
	/**
	 * The type is matched case-insensitively on its first characters only, so ".PDF" and ".pdf"
	 * both match. PDF and video go to any installed viewer through ACTION_VIEW with a file Uri,
	 * and a missing viewer produces a dialog. EPUB goes to the in-app reader activity.
	 */
	private void openFile(String file, String fileType){
		System.out.println("openfile:PATH:"+file);
	    /*判断文件类型*/
		if(fileType.regionMatches(true, 0, ".pdf", 0, 4)){//PDF
			String type = "application/pdf";
			File f = new File(file);
			Intent intent1 = new Intent();
	        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent1.setAction(Intent.ACTION_VIEW);
	        intent1.setDataAndType(Uri.fromFile(f), type);
        try {  
            startActivity(intent1); 
        }catch (ActivityNotFoundException e) {  
            ///提示用户安装
            new AlertDialog.Builder(this).setTitle("提醒")
            .setMessage("您尚未安装pdf阅读器，无法开启该文档，请您安装后再试")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }})
            .show();
        }
		}else if(fileType.regionMatches(true, 0, ".epub", 0, 5)){//EPUB
			// Uri.parse on a plain path yields a Uri with no scheme, unlike the Uri.fromFile used
			// for the other types.
			Uri uri = Uri.parse(file);
			Intent intent2 = new Intent(this, FBReader.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.setAction(Intent.ACTION_VIEW);
			intent2.setData(uri);
			startActivity(intent2);
		}else if(fileType.regionMatches(true, 0, ".mp4", 0, 4) || fileType.regionMatches(true, 0, ".3gp", 0, 4)){/*mp4或者3gp*/
			String type;
			String filetype;
			// Tested again to pick the MIME type and the name shown in the dialog; anything that
			// reached here and is not .mp4 is .3gp.
			if(fileType.regionMatches(true, 0, ".mp4", 0, 4)){
				type = "video/mp4";
				filetype="mp4";
			}
			else{
				type = "video/3gpp";
				filetype = "3gp";
			}
			File f = new File(file);
			Intent intent1 = new Intent();
	        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent1.setAction(Intent.ACTION_VIEW);
	        intent1.setDataAndType(Uri.fromFile(f), type);
	        try {  
	            startActivity(intent1); 
	        }catch (ActivityNotFoundException e) {  
	            ///提示用户安装
	            new AlertDialog.Builder(this).setTitle("提醒")
	            .setMessage("您尚未安装" + filetype + "播放器，无法播放该视频，请您安装后再试")
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.dismiss();
	                }})
	            .show();
	        }
		}else{
			// The extension shown is taken from the file path after its last dot, e.g.
			// "/x/book.txt" gives ".txt".
			Toast.makeText(Main.this, "文件格式暂不支持（格式为" + file.substring(file.lastIndexOf("."),file.length()) + "）", Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Compares each row's on-screen status with its database record. The list is rebuilt when
	 * waiting or failed turns into downloading or done, or when downloading turns into failed,
	 * error, done or paused. Otherwise a downloading row only has its bar moved, e.g. a database
	 * progress of 40 sets the bar to 40.
	 */
	private void updateUI(){
		if(holders!=null&&!holders.isEmpty())
        {
            for(ContentItemAdapter.ContentItemViewHolder oneHolder : holders)
            {
            	ContentInfo ccInfo = oneHolder.getCInfo();
            	// Each changed row found in this pass triggers its own full reload, so several
            	// changes mean several reloads in one tick.
            	if(ccInfo.getStatus()==ContentInfo.DOWN_WAIT)
            	{
            		//listview中为等待
            		ArrayList<ContentInfo> cInfos =  mDB.getContentRecordByGuid(ccInfo.getProductGuid()) ;
					if(!cInfos.isEmpty())
					{
						ContentInfo cInfo = cInfos.get(0);
						//数据库中为下载中
						if(cInfo.getStatus()==ContentInfo.DOWN_ING)
						{
							System.out.println("[Main:------>]wait----ing");
							contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
							// Rebuilding replaces holders, and the loop keeps going over the old
							// holder list that was read at its start.
							initListView();
						}
						else if(cInfo.getStatus()==ContentInfo.DOWN_DONE)
            			{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
            			}
					}
            	}
            	else if(ccInfo.getStatus()==ContentInfo.DOWN_FAIL)
            	{
            		ArrayList<ContentInfo> cInfos =  mDB.getContentRecordByGuid(ccInfo.getProductGuid()) ;
					if(!cInfos.isEmpty())
					{
						ContentInfo cInfo = cInfos.get(0);
						//数据库中为下载中
						if(cInfo.getStatus()==ContentInfo.DOWN_ING)
						{
							System.out.println("[Main:------>]fail----ing");
							contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
							initListView();
						}
            			else if(cInfo.getStatus()==ContentInfo.DOWN_DONE)
            			{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
            			}
					}
            	}
            	else if(ccInfo.getStatus()==ContentInfo.DOWN_ING)
            	{
            		ArrayList<ContentInfo> cInfos =  mDB.getContentRecordByGuid(ccInfo.getProductGuid()) ;
					if(!cInfos.isEmpty())
					{
						ContentInfo cInfo = cInfos.get(0);
						if(cInfo.getStatus()==ContentInfo.DOWN_FAIL)
						{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
						}
            			else if(cInfo.getStatus()==ContentInfo.DOWN_ERROR_RES)
						{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
						}
            			else if(cInfo.getStatus()==ContentInfo.DOWN_DONE)
            			{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
            			}
						else if(cInfo.getStatus()==ContentInfo.DOWN_PAUSE)
						{
            				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
            				initListView();
						}
						else{
							// Any other database status, such as still downloading, keeps the row
							// and only moves its progress bar.
							oneHolder.prgBar.setProgress(cInfo.getProgress());
						}
					}
            	}
            }
        }
	}

	/**
	 * Created in onResume and cancelled in onPause; a cancelled Timer cannot be scheduled again,
	 * so each resume needs a new one.
	 */
	private Timer timer;
	
	@Override
	protected void onPause(){
		// onPause always follows an onResume, so timer is set by the time this runs.
		timer.cancel();
		System.out.println(" Main"+"-----> on Pause");
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		/*设置界面标题*/
		myText=(TextView) findViewById(R.id.TextViewUserName);
		myText.setText(ConfigInfo.getMainTitle());

		// Resuming leaves edit mode by swapping the buttons back; the reload below clears the
		// checkboxes.
		if(bIsManager == true)
		{
			bIsManager = false;
			btnDelete.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnSelectAll.setVisibility(View.GONE);
			btnEdit.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
		}

		/*失败的改为等待；失败和等待的都更新下载时间*/
		
		ArrayList<ContentInfo> wait_cInfos =  mDB.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_WAIT,ConfigInfo.getIndustryCode()) ;
        // The waiting list was read before failed rows are turned into waiting, so it holds only
        // rows that were already waiting; both groups get the current time as DownloadTime.
        ArrayList<ContentInfo> fail_cInfos =  mDB.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_FAIL,ConfigInfo.getIndustryCode()) ;

        if( fail_cInfos != null&&!fail_cInfos.isEmpty())
        {
            for(ContentInfo cInfo : fail_cInfos)
            {
                System.out.println("[Main---DownService]"+"-------failInfos");
                
                mDB.updateContentRecord(cInfo.getProductGuid(), "DownloadTime", System.currentTimeMillis());
        		mDB.updateContentRecord(cInfo.getProductGuid(), "Status", ContentInfo.DOWN_WAIT);
            }
        }
        
        if( wait_cInfos != null&&!wait_cInfos.isEmpty())
        {
            for(ContentInfo cInfo : wait_cInfos)
            {
                System.out.println("[Main---DownService]"+"-------waitInfos");
                
                mDB.updateContentRecord(cInfo.getProductGuid(), "DownloadTime", System.currentTimeMillis());
            }
        }

        /*如果所有线程全都处于wait状态，那么就主动触发一次下载服务*/
        ArrayList<ContentInfo> ing_cInfos = mDB.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_ING,ConfigInfo.getIndustryCode()) ;
        if( ing_cInfos == null || ing_cInfos.isEmpty()){

        	// Queried again so that rows just moved from failed to waiting count as well.
        	wait_cInfos =  mDB.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_WAIT,ConfigInfo.getIndustryCode()) ;
        	if( wait_cInfos != null && !wait_cInfos.isEmpty()){
        		System.out.println("ing_cInfos is empty.  wait_cInfos is not empty.");
        		// Tag 6 is sent only when no row is downloading and at least one is waiting.
        		Intent intent = new Intent();
					intent.putExtra("tag", "6");///6:所有线程都wait，主动触发
					intent.setAction("com.quatetix.industryservice.DownloadService");
					intent.setPackage(getPackageName());
					startService(intent);
        	}
        }
		contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
		initListView();

		System.out.println(" Main"+"-----> on Resume");
		
		  timer = new Timer();    //创建一个定时器
		  // First run immediately, then every 3000 ms at a fixed rate until onPause cancels it.
		  timer.scheduleAtFixedRate(new MyTask(),0,3000);

		super.onResume();
	}
	
	private class MyTask extends TimerTask{ //定时通知界面刷新下载状态
		public void run(){
		// what = 1 is the only value myHandler acts on.
		Message myMessage = new Message();
		myMessage.what = 1;
		myHandler.sendMessage(myMessage);
		}
	}

	/**
	 * The superclass runs first, and false is returned in every case. Back in edit mode only
	 * leaves edit mode; otherwise it finishes the activity.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		super.onKeyDown(keyCode, event);
		if( keyCode == KeyEvent.KEYCODE_BACK ){
			if( bIsManager ){
				bIsManager = false;
				btnDelete.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnSelectAll.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.VISIBLE);
				contentInfoList = mDB.getContentRecordByIndustryCode(ConfigInfo.getIndustryCode());
				initListView();
			}
			else{
				finish();
				System.out.println("press fanhui.");
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
	    System.out.println(" Main"+"-----> on Stop");
		super.onStop();
	}

	@Override
	protected void onStart() {
	    System.out.println(" Main"+"-----> on Start");
		super.onStart();
	}

	//判断是否插入SD卡
	private boolean avaiableMedia(){
        // Only MEDIA_MOUNTED counts; a card mounted read-only returns false.
        String status = Environment.getExternalStorageState();
        if(status.equals(Environment.MEDIA_MOUNTED) )
            return true;
        else
            return false;
	}
	
	//UDS线程：当本地删除下载内容后，向平台发送通知
	class UDSThread extends Thread{
		/**
		 * The deleted record whose status and URLs build the notification; one thread is started
		 * per unfinished item deleted.
		 */
		private ContentInfo cInfo;
		public UDSThread(ContentInfo cInfo){
			this.cInfo = cInfo;
		}
		@Override
		public void run()
		{
			super.run();
			/* 1. 向平台传送用户删除该文档的消息 */
			 String reponseUrl = ConfigInfo.getResUrl(cInfo,ContentInfo.PLAT_FAIL);
			 // The URL is built from the deleted record with status PLAT_FAIL.
			 System.out.println("the responseUrl is "+ reponseUrl);

			 try{
				// A malformed URL throws here and ends up in the catch below.
				URL rurl = new URL(reponseUrl);
				HttpURLConnection conRespon = (HttpURLConnection )rurl.openConnection();
				try{
					// getResponseCode sends the request; the code is only logged, and the
					// connection is closed in finally whether or not reading it throws.
					int responnum = 	conRespon.getResponseCode();
					System.out.println("the responseCode of the updateDownloadTask is  "+ responnum);
				}finally{
					conRespon.disconnect();
				}
				/* 网络连接不上，或者连接出错 */
			}catch (Exception e){
				// Failures are only logged; the local deletion has already happened and is not
				// undone.
				e.printStackTrace();
				System.out.println("the responseCode of the updateDownloadTask --- Exception  ");
			}

		}
	}
}
