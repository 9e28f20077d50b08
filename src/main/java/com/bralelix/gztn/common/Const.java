/*
 * Holds app-wide constants: the server address and download paths, video type names, network and
 * paging sizes, request keys, list-view states and function indexes. Most are final. PIC_EXT,
 * BUF_SIZE and the three page sizes are plain statics, so any code may change them at run time and
 * every reader sees the change.
 */
package com.bralelix.gztn.common;

public class Const {	
	/**
	 * Has no trailing slash, while each path below starts with '/', so plain concatenation gives a
	 * single slash.
	 */
	public static final String SERVER = "http://app.server.example";
	public static final String QIMG_URL =  "/noPage/DownPhotoLink_Inf_UAllVideo";//资源描述图片（取播放列表上端ID）
	public static final String TIMG_URL =  "/noPage/DownPhoto_Upload";//主题图标（取主题列表ID）
	public static final String PIMG_URL =  "/nopage/DownPhotoLink_ImgWall";//图片墙标题图片（取图片墙列表ID）
	public static final String VIMG_URL =  "/nopage/DownPhotoLink_VideoInfo";//视频站缩略图（取视频列表ID）
	public static final String UPGRADE_URL =   "/app/Gztnly";//升级包 
	/**
	 * Scheme prefix only; a host and stream path must follow it.
	 */
	public static final String V_PROTOCOL = "rtmp://";//视频协议
	public static String PIC_EXT = ".jpg";//图片后缀
	/**
	 * VT_UALL and VT_VIDEOINFO equal the last segment of QIMG_URL and VIMG_URL after
	 * 'DownPhotoLink_'.
	 */
	public static final String VT_UALL = "Inf_UAllVideo";
	public static final String VT_REAL = "Real";
	public static final String VT_VIDEOINFO = "VideoInfo";
	public static final String UTF_8 = "utf-8";
	public static int BUF_SIZE = 2048;
	public static final int TIMEOUT_CONNECTION = 10000;	//连接超时10s	
	public static final int TIMEOUT_SOCKET = 25000;	//数据传输超时25s
	public static int PAGE_SIZE = 25; 			//普通分页大小
	public static int PAGE_SIZE_PW = 4; 		//图片墙分页大小
	public static int PAGE_SIZE_MAX = 1000;		//大量数据分页大小
	
	/**
	 * Each key's value is its own name, so a key can be logged or compared by its text.
	 */
	public static final String CHECK_REAL_VIDEO_ENABLE = "CHECK_REAL_VIDEO_ENABLE";//检查视频通道开关(是否有实时视频权限)
	public static final String VIDEO_URL = "VIDEO_URL";//获取登录用户权限的视频地址列表
	public static final String UPFILE_UALLVIDEO = "UpFile_UAllVideo";//视频列表上传附件
	public static final String UPFILE_INF_IMGS = "UpFile_INF_IMGS";//图片墙详细上传附件
	public static final String GET_QZKJ_VIDEOS = "GET_QZKJ_VIDEOS";//获取权限课程视频列表
	public static final String PICTURE_WALL = "PICTURE_WALL";//图片墙列表
	public static final String THEME_EDIT = "THEME_EDIT";//编辑主题
	public static final String THEME_ADD = "THEME_ADD";//新建主题
	public static final String THEME_DELETE = "THEME_DELETE";//删除主题
	public static final String JYGY_THEMELIST = "JYGY_THEMELIST";//教研共享主题列表
	public static final String JYGY_THEME_FILE = "JYGY_THEME_FILE";//教研共享主题文件列表
	public static final String MANAGE_CLASS = "MANAGE_CLASS";//班级管理列表
	public static final String MANAGE_SCHOOL = "MANAGE_SCHOOL";//在校管理列表
	public static final String CAMERA_OFCLASS = "CAMERA_OFCLASS";//班级摄像头
	public static final String STUDENT_OFCLASS = "STUDENT_OFCLASS";//学生列表
	public static final String TEACHER_OFCLASS = "TEACHER_OFCLASS";//班级教师列表
	public static final String TEACHER_OFSCHOOL = "TEACHER_OFSCHOOL";//在校教师列表
	public static final String VIDEOINFO_OFCLASS = "VIDEOINFO_OFCLASS";//班级视频列表
	public static final String CHANGE_PWD = "CHANGE_PWD";//更改密码
	public static final String GET_COMMENT = "GET_COMMENT";//评论列表
	public static final String SUB_COMMENT = "SUB_COMMENT";//提交评论
	
	/**
	 * The action values 1 to 3 overlap the data-state values 1 to 4 below, so an int alone does
	 * not tell which group it came from.
	 */
	public final static int LISTVIEW_ACTION_REFRESH = 1;//刷新操作
	public final static int LISTVIEW_ACTION_SCROLL = 2;	//滚动操作
	public final static int LISTVIEW_ACTION_SKIP= 3;	//跳转操作
	
	public final static int LISTVIEW_DATA_MORE = 1;		//有更多数据
	public final static int LISTVIEW_DATA_LOADING = 2;	//正在加载
	public final static int LISTVIEW_DATA_FULL = 3;		//数据写满
	public final static int LISTVIEW_DATA_EMPTY = 4;	//没有数据
	
	/**
	 * CS_ values run from 1 to 5, while FUNC_ values start at 0.
	 */
	public final static int CS_BS = 1;
	public final static int CS_WB = 2;
	public final static int CS_YE = 3;
	public final static int CS_AQ = 4;
	public final static int CS_JB = 5;
	
	/**
	 * Indexes run from 0 to 7 without gaps; FUNC_NONE is -1, outside that range.
	 */
	public final static int FUNC_SPGK = 0;	//视频广场
	public final static int FUNC_SPZL = 1;	//视频资料
	public final static int FUNC_SPZY = 2;	//视频站
	public final static int FUNC_SPLY = 3;	//视频留影
	public final static int FUNC_ZPQ = 4;	//图片墙
	public final static int FUNC_QZKJ = 5;	//权重课件
	public final static int FUNC_KFZX = 6;	//开放中心
	public final static int FUNC_XTGL = 7;	//系统管理
	public final static int FUNC_NONE = -1;	//无效
			
}
