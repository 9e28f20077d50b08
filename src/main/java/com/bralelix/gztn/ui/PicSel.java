/*
 * Lets the user check photos found under DCIM, or take a new one, and passes the checked ones to
 * PicUpload through AppContext.setSelPics. readLocalPics runs on a background thread, queries
 * MediaStore and posts what it finds to a main-thread handler that appends it and redraws the
 * grid. takePhoto builds a timestamped path under V_DIR and launches the camera; onActivityResult
 * then uses that same photoPath to register the new file and put it first in the grid.
 */
package com.bralelix.gztn.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralelix.gztn.AppContext;
import com.bralelix.gztn.R;
import com.bralelix.gztn.adapter.PicSelAdapter;
import com.bralelix.gztn.bean.LocalPic;
import com.bralelix.gztn.common.Const;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 照片选择模块
 */
public class PicSel extends BaseActivity{
	public final static int TAKE_PHOTO = 1;
	/**
	 * Resolved once when the class loads, from the external storage root.
	 */
	public final static String V_DIR = Environment.getExternalStorageDirectory().toString()
			+"/DCIM/Camera/感知童年/照片";
	
	private AppContext appCtx;
	private Button retBtn;
	private Button uploadBtn;
	private ImageView camBtn;
	
	private GridView grid;
	private List<LocalPic> data;
	private PicSelAdapter psAdapter;
	
	private Handler handler;
	private String photoPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_sel);
		appCtx = (AppContext) this.getApplication();
		if(savedInstanceState != null)
			photoPath = savedInstanceState.getString("photoPath");
		retBtn = (Button) findViewById(R.id.ret);
		uploadBtn = (Button) findViewById(R.id.upload);
		camBtn = (ImageView) findViewById(R.id.cam);
		
		grid = (GridView) findViewById(R.id.grid);
		data = new ArrayList<LocalPic>(30);
		psAdapter = new PicSelAdapter(this, data);
		grid.setAdapter(psAdapter);
		
		retBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();		
			}
		});
		
		camBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		
		uploadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is read from each LocalPic's checked flag, not from the grid's views.
				List<LocalPic> sel = new ArrayList<LocalPic>();
				for(LocalPic tmp : data ){
					if(tmp.isChecked()){
						sel.add(tmp);
					}
				}
				if(sel.size()==0){
					Toast.makeText(PicSel.this, "至少选择一张照片！", Toast.LENGTH_SHORT).show();
				}else{
					appCtx.setSelPics(sel);
					Intent intent = new Intent(PicSel.this, PicUpload.class);
					startActivity(intent);
				}
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tap flips the model flag and the check icon of the tapped cell directly,
				// without notifying the adapter; the flag is what the upload button reads.
				LocalPic target = data.get(position);

				ImageView iv = (ImageView) view.findViewById(R.id.check);
				
				if( target.isChecked() ){
					target.setChecked(false);
					iv.setVisibility(View.INVISIBLE);
				}else{
					target.setChecked(true);
					iv.setVisibility(View.VISIBLE);
				}
			}
		});
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// 1 means the media query returned no cursor; 2 means data has changed and the
				// grid must redraw, after adding the photos the query found, if it carries them.
				switch(msg.what){
				case 1:
					Toast.makeText(PicSel.this, "无可用照片！", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					if(msg.obj != null)
						data.addAll((List<LocalPic>) msg.obj);
					psAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		new Thread(){
			public void run() {
				readLocalPics();
			}
		}.start();
	}
	
	private void readLocalPics(){
		Uri uri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;		
		//从外部存储媒体库查询图片路径和大小
	    String projection[] ={MediaStore.Images.ImageColumns.DATA, 
	    		MediaStore.Images.ImageColumns.SIZE};
	    Cursor cursor = getContentResolver().query(
	    		uri, projection, null, null, null);
	    // A null cursor means the query could not run, reported as message 1; an empty result
	    // still sends message 2 with an empty list.
	    if( cursor != null ){
	    	List<LocalPic> found = new ArrayList<LocalPic>();
	    	while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Only paths containing /DCIM are kept: a file under DCIM/Camera is listed, one
				// under Download is not. V_DIR lies under DCIM, so photos taken here qualify once
				// scanned.
				if(path.contains("/DCIM")){
					LocalPic pi = new LocalPic();
					pi.setPath(path);
					pi.setSize(cursor.getInt(1));
					found.add(pi);
				}
			}
	        cursor.close();
	        handler.sendMessage(handler.obtainMessage(2, found));
	    }else{
	    	handler.sendEmptyMessage(1);
	    }
	}
	
	private void takePhoto() {
		//输出路径和文件名初始化
		File fdir = new File(V_DIR);
		if(!fdir.exists()){//文件夹不存在,新建
			fdir.mkdirs();
		}
		
		// The file name is a 14-digit timestamp down to the second plus Const.PIC_EXT.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String pname = sdf.format(new Date()) + Const.PIC_EXT;
		photoPath = V_DIR + "/" + pname;
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		//照片输出到photoPath
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		// The result arrives in onActivityResult under request code TAKE_PHOTO.
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for a camera result that arrives after the system has recreated this screen.
		outState.putString("photoPath", photoPath);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		switch (requestCode) {
			case TAKE_PHOTO: {
				if (resultCode == RESULT_OK) {
					//通知系统扫描媒体文件
					Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					// The scan broadcast lets the media store index the new file, so later
					// readLocalPics queries can find it.
					intent.setData(Uri.parse("file://"+photoPath));
					sendBroadcast(intent);
					
					LocalPic pi = new LocalPic();
					pi.setPath(photoPath);
					// The new photo goes first in the list with no size set; message 2 carries no
					// list here, so the handler only redraws.
					data.add(0, pi);
					handler.sendEmptyMessage(2);
				}
				break;
			}
			default:
				break;
		}
	}
}
