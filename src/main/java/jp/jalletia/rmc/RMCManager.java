package jp.jalletia.rmc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Single shared entry point that gathers device and stored IDs and passes them to the native RMC
 * library.
 */
public class RMCManager {
    /**
     * SharedPreferencesのキーとなる文字列。
     */
    private static final String RMC_USER_ID = "rmc_user_id";
    /**
	 * ログ出力用TAG。
	 */
   	private static final String TAG = RMCManager.class.getSimpleName();

    /**
     * コンストラクタ。
     */
    private RMCManager() {
    }

    // ネイティブライブラリの読み込み
    static {
        // Runs when the class is loaded, before any native method below can be called.
        System.loadLibrary("jniproxy_rmc");
    }

    /**
     * インスタンス取得。
     * @return インスタンス
     */
    private static RMCManager instance_ = new RMCManager();
    public static RMCManager getInstance() {
        return instance_;
    }
    
    /**
     * 初期化処理。
     * @param initial_activity 最初のActiviy
     */
    public void create(Activity initial_activity) {
    	// JavaUtil must be created first, because the ID getters here read JavaUtil.getContext().
    	JavaUtil.create(initial_activity);
    	Class<? extends Activity> classObject =  initial_activity.getClass();
    	Package pkg = classObject.getPackage();
    	// The package name of the initial activity's class is what the native side is initialised
    	// with.
    	init(pkg.getName());
    }
    
    /**
     * RMCアプリの初期登録処理。
     * @param rmc_server_url RMCサーバURL
     * @param asp_user_id ASPユーザーID
     * @param asp_password ASPパスワード
     * @return ASP接続ユーザーID
     */
    public int rmc_app_init(String rmc_server_url,
                            String rmc_bl_scheme,
                            String asp_user_id,
                            String asp_password) {
    	// Device information and the stored user ID are read fresh on every call. The user ID is
    	// null until one has been saved.
    	String os_type = rmc_get_os_type();
    	String term_id = rmc_get_term_id();
    	String rmc_user_id = rmc_get_user_id();
    	// Resets the cached result and message so rmc_get_message() does not return the outcome of
    	// an earlier call.
    	m_rmcResult = 0;
    	m_rmcMessage = "";
    	JavaUtil.trace(TAG, "rmc_app_init() term_id:" + term_id + " os_type:" + os_type );
        return appInit(rmc_server_url,
        		rmc_bl_scheme,
        		os_type, term_id, rmc_user_id,
        		asp_user_id, asp_password);
    }

    /**
     * 認証済ミドルウェアの認証処理。
     * @param target_param_name1 CGI パラメータ
     * @param target_param_name2 CGI パラメータ
     * @return ASP接続ユーザーID
     */
    public int rmc_app_check(String target_param_name1, String target_param_name2) {
    	String os_type = rmc_get_os_type();
    	String term_id = rmc_get_term_id();
    	String rmc_user_id = rmc_get_user_id();
    	m_rmcResult = 0;
    	m_rmcMessage = "";
    	JavaUtil.trace(TAG, "rmc_app_check() term_id:" + term_id + "os_type:" + os_type);
    	return appCheck(target_param_name1, target_param_name2, os_type, term_id, rmc_user_id);
    }
    
    /**
     * アプリ起動処理。
     * @param url URL
     * @param launch_param 起動パラメータ
     * @return ASP接続ユーザーID
     */
    public int rmc_app_start(String launch_param, String url) {
    	String os_type = rmc_get_os_type();
    	String term_id = rmc_get_term_id();
    	String rmc_user_id = rmc_get_user_id();
    	m_rmcResult = 0;
    	m_rmcMessage = "";    	
    	JavaUtil.trace(TAG, "rmc_app_start() term_id:" + term_id + " os_type:" + os_type);
        return appStart(launch_param, url, os_type, term_id, rmc_user_id);
    }
    
    /**
     * アプリ停止処理。
     * @param launch_param 起動パラメータ（null可）
     * @param url URL（null可）
     * @return 0:正常終了 -1:エラー
     */
    public int rmc_app_end(String launch_param, String url, String phase) {
    	String os_type = rmc_get_os_type();
    	String term_id = rmc_get_term_id();
    	String rmc_user_id = rmc_get_user_id();
    	m_rmcResult = 0;
    	m_rmcMessage = "";    	
    	JavaUtil.trace(TAG, "rmc_app_end() term_id:" + term_id + " os_type:" + os_type);
        return appEnd(launch_param, url, os_type, term_id, rmc_user_id, phase);
    }

    /**
     * App起動情報登録処理。
     * @param url_scheme 自App固有のスキーム（nullや0バイト文字列の場合、スキームなしとみなす）
     * @return 処理結果情報
     */
    public int rmc_app_regist(String url_scheme) {
    	JavaUtil.trace(TAG, "rmc_app_regist() url_scheme:" + url_scheme);
    	return appRegist(url_scheme);
    }

    /**
     * 非同期の結果を取得。
     * @param obj 非同期の結果を受け取るオブジェクト
     * @return 0:未完了（リトライ中）、1:完了
     */
    public int check_connect_result(RMCResultObject obj) {
    	int ret;
    	ret=checkConnectResult(obj);
    	// Caches the latest result and message for rmc_get_message().
    	m_rmcResult = obj.getResult();
    	m_rmcMessage = obj.getMessage();
    	return ret;
    }
    
    /**
     * 非同期の結果を取得(イベント駆動).
     * 非同期処理の結果をイベント駆動型で通知.
     * @return 非同期処理の結果値
     */
    public int check_connect_result_event(){
    	//イベント通知処理
    	JavaUtilEvent.event_proc();
    	
    	// The completion flag returned by check_connect_result is ignored. The caller receives the
    	// result value written into obj.
    	RMCResultObject obj = new RMCResultObject( 0, "" );
    	check_connect_result(obj); 
    	int ret = obj.getResult();

        JavaUtil.trace(TAG, "ret:" + ret + "msg:" + obj.getMessage());

		return ret;
    }
    
    private int m_rmcResult = 0;
    private String m_rmcMessage = "";
    
    /**
     * メッセージを取得する。
     * check_connect_resultで取得した値を返す。
     * ・endメソッドの場合
     * 0:正常終了 -1:エラー
     * ・それ以外のメソッドの場合
     * ASP接続ユーザーID
     * @return メッセージ 
     */
    public String rmc_get_message() {
    	return m_rmcMessage;
    }

    /**
     * 端末IDを取得する。
     * @return 端末ID
     */
    public String rmc_get_term_id() {
    	// The terminal ID is the build serial and the ANDROID_ID setting joined by a comma, e.g.
    	// "S1,abc".
    	String android_id = Settings.Secure.getString(JavaUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    	return Build.SERIAL + "," + android_id;
    }

    /**
     * 端末情報を取得する。
     * @return 端末情報
     */
    public String rmc_get_os_type() {
    	// Formatted as "0;manufacturer;model;release", e.g. "0;M;X;12".
    	String os = "0;" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.VERSION.RELEASE;
    	return os;
    }

    /**
     *  SharedPreferencesに対して、RMCにより生成されたIDを保存する。
     *
     *  既に値を保存している場合は、"0"が渡された場合のみ保存内容をnullにする。
     *
     *  @param rmc_user_id 解析した連携先IDを渡す。"0"の場合、nullとして処理を行う
     *  @return 常に0
     */
    public int rmc_set_user_id(String rmc_user_id) {
        String old_rmc_user_id = rmc_get_user_id();
        // rmc_user_id must not be null, because equals is called on it. The string "0" means clear
        // the stored ID.
        if (rmc_user_id.equals("0")) {
        	rmc_user_id = null;
        }
        // Writes only when no ID is stored yet or when clearing. An existing ID is never replaced
        // by a different non-zero one.
        if (old_rmc_user_id == null || rmc_user_id == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(JavaUtil.getContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(RMC_USER_ID, rmc_user_id);
            // commit() writes synchronously, so the next rmc_get_user_id() sees the new value.
            editor.commit();
        }
        return 0;
    }

    /**
     *  SharedPreferencesから、IDを取得する。
     *
     *  RMCの連携で必須となるrmc_user_idを最初に取得するのに呼び出す。
     *
     *  @return 連携で必要なrmc_user_idの値を返す。
     */
    public String rmc_get_user_id() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(JavaUtil.getContext());
        // Returns null when no ID has been stored.
        return pref.getString(RMC_USER_ID, null);
    }
    
    /************************************** C++関数 **************************************/
    /**
     * Constructor
     */
    private static native void init(String package_name);
    
    /**
     * destructor
     */
    private static native void quit();

    /**
     * RMCアプリの初期登録処理。
     * @param rmc_server_url RMCサーバURL
     * @param os 端末情報
     * @param term_id 端末ID
     * @param rmc_user_id RMCユーザID
     * @param asp_user_id ASPユーザーID
     * @param asp_password ASPパスワード
     * @return ASP接続ユーザーID
     */
    private static native int appInit(String rmc_server_url,
    								  String rmc_bl_scheme,
                                      String os,
                                      String term_id,
                                      String rmc_user_id,
                                      String asp_user_id,
                                      String asp_password);

    /**
     * 認証済ミドルウェアの認証処理。
     * @param target_param_name1 CGI パラメータ
     * @param target_param_name2 CGI パラメータ
     * @param os 端末情報
     * @param term_id 端末ID
     * @param rmc_user_id RMCユーザID
     * @return ASP接続ユーザーID
     */
    private static native int appCheck(String target_param_name1, 
		                               String target_param_name2, 
		                               String os,
		                               String term_id, String rmc_user_id);

    /**
     * アプリ起動処理。
     * @param url URL
     * @param launch_param 起動パラメータ
     * @param os 端末情報
     * @param term_id 端末ID
     * @param rmc_user_id RMCユーザID 
     * @return ASP接続ユーザーID
     */
    private static native int appStart(String launch_param, String url, 
    		                               String os,
    		                               String term_id, String rmc_user_id);

    /**
     * アプリ停止処理。
     * @param launch_param 起動パラメータ（null可）
     * @param url URL（null可）
     * @param os 端末情報
     * @param term_id 端末ID
     * @param rmc_user_id RMCユーザID
     * @return 0:正常終了 -1:エラー
     */
    private static native int appEnd(String launch_param, String url,
    		                               String os,
    		                               String term_id, String rmc_user_id, String phase);

    /**
     * App起動情報登録処理。
     * @param url_scheme 自App固有のスキーム（nullや0バイト文字列の場合、スキームなしとみなす）
     * @return 0:正常終了 -1:エラー
     */
    private static native int appRegist(String url_scheme);
    
    
    /**
     * 非同期の結果を取得。
     * @return 0:未完了（リトライ中）、1:完了
     */
    private static native int checkConnectResult(RMCResultObject obj);

    /**
	 * BlowFish暗号化文字列を復号化します。
	 */
	private static native String decodeStringBlowFish( String str,  boolean url_code );

	private static native String encodeStringBlowFish(String str, boolean url_code);
    
}
