/*
 * Shows a paged list of saved location results from either the local ResultDao or a remote server,
 * and lets the user select, rename, delete, upload or download them. Worker threads fetch each
 * page and post it to a main-thread handler, which appends to or replaces showDatas and refreshes
 * the adapter. showDatas holds the rows, selectedData holds the selection flags, and isLocalData
 * decides which source every action uses. Uploads first write the stored points of a result to a
 * KML file and then send that file as a multipart POST. Downloads save a remote KML into the
 * import folder.
 */
package com.brilenor.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilenor.R;
import com.brilenor.bean.LatLng;
import com.brilenor.bean.RemoteData;
import com.brilenor.dao.ResultDao;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;
import com.brilenor.widget.AutoListView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row in showDatas is a String array. Index 0 is the key used in selectedData, in DAO calls
 * and as the epoch-millisecond time shown. Index 1 is a display name or null. For remote rows,
 * index 2 is the server file address.
 */
public class ShowResult extends AppCompatActivity implements AutoListView.OnRefreshListener, AutoListView.OnLoadListener {
    private AutoListView lv_show_result;
    private boolean is_uploading = false;
    private MyAdapter myAdapter;
    private ResultDao resultDao;
    private Notification.Builder builder;
    private Notification build;
    private NotificationManager nm;
    private Toolbar toolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: iniView finds the toolbar, list and button views that iniActionBar,
        // iniData and iniEvent use. The first getLocalData runs with both page counters still 0,
        // so it loads offset 0.
        iniView();
        iniActionBar();
        iniData();
        iniEvent();
        getLocalData(DATA_REFRESH);
    }

    //删除全部
    private void delAll() {
        AlertDialog dialog = new AlertDialog.
                Builder(this).
                setIcon(R.drawable.ask).
                setTitle("警告").
                setMessage("你真要清空全部的数据吗?").
                setNegativeButton("取消", null).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The DAO delete runs off the main thread. getLocalData then starts its own thread
                // and posts DATA_REFRESH, so the list itself is replaced on the main thread by the
                // handler.
                new Thread() {
                    public void run() {
                        resultDao.delAll();
                        getLocalData(DATA_REFRESH);
                    }
                }.start();
            }
        }).
                create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.show_result_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete-all item is handled here; every other item goes to the superclass.
        if (item.getItemId() == R.id.menu_show_result_del_all) {
            delAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void iniActionBar() {

        // The activity title is set before setSupportActionBar, so the toolbar shows it once it
        // becomes the action bar.
        setTitle("我的定位结果:本地数据");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigating back opens HomeActivity explicitly and finishes this activity,
                // instead of popping the back stack.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Resets both page counters and clears the selection. Callers follow it with a DATA_REFRESH
     * load, which then starts again at offset 0.
     */
    private void clearData() {
        localPageNumber = 0;
        remotePageNumber = 0;
        selectedData.clear();
    }

    private void notifyDataChange() {
        myAdapter.notifyDataSetChanged();
    }

    private void iniData() {
        resultDao = ResultDao.getInstance(getApplicationContext());
        myAdapter = new MyAdapter();
        lv_show_result.setAdapter(myAdapter);
        lv_show_result.setOnRefreshListener(this);
        lv_show_result.setOnLoadListener(this);
    }

    /**
     * Posts the stored credentials with a start offset and page size as a form, parses the JSON
     * array in the reply into rows, and posts them to the handler under the given type. A non-200
     * reply, or any exception including a parse failure, posts NETWORK_ERROR with an empty list
     * instead.
     */
    private void getRemoteData(final int type) {
        new Thread() {
            public void run() {
                try {

                    URL url = new URL(MyContance.DOMAIN + "/app_data.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // If a credential is missing from storage, the string "no" is sent in its
                    // place.
                    String username = Tool.getString(getApplicationContext(), MyContance.USER_NAME, "no");
                    String password = Tool.getString(getApplicationContext(), MyContance.PASSWORD, "no");
                    // The offset is the page number times the page size. For example,
                    // remotePageNumber 2 with pageSize 10 gives start "20".
                    String start = "" + remotePageNumber * pageSize;
                    String data = "username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") +
                            "&start=" + URLEncoder.encode(start, "utf-8") + "&page_size=" + URLEncoder.encode(pageSize + "", "utf-8");
                    // The body is URL-encoded and therefore ASCII only, so its character count
                    // equals the byte count written below.
                    conn.setRequestProperty("Content-Length", data.length() + "");
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data.getBytes());
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = Tool.decodeStream(inputStream);
                        List<String[]> msg_obj = new ArrayList<>();
                        Gson gson = new Gson();
                        JsonParser jsonParser = new JsonParser();
                        print(result);
                        // The reply must be a top-level JSON array. Anything else throws here and
                        // ends in the NETWORK_ERROR branch.
                        JsonArray jsonArray = jsonParser.parse(result).getAsJsonArray();
                        Iterator<JsonElement> iterator = jsonArray.iterator();
                        while (iterator.hasNext()) {
                            JsonElement element = iterator.next();
                            String key = element.toString();
                            RemoteData showData = gson.fromJson(key, RemoteData.class);
                            String[] tmp = new String[3];
                            tmp[0] = showData.getTrue_name();
                            // Index 1 is set to null when the file name equals the true name. The
                            // adapter and getRemoteInfo then fall back to index 0.
                            tmp[1] = showData.getTrue_name().equals(showData.getFile_name()) ? null : showData.getFile_name();
                            tmp[2] = showData.getFile_addr();
                            msg_obj.add(tmp);
                        }
                        // The handler was created on the main thread, so the list of rows is
                        // handed over to that thread here.
                        handler.obtainMessage(type, msg_obj).sendToTarget();
                    } else {
                        handler.obtainMessage(NETWORK_ERROR, new ArrayList<String[]>()).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    List<String[]> msg_obj = new ArrayList<>();
                    handler.obtainMessage(NETWORK_ERROR, msg_obj).sendToTarget();
                }
            }
        }.start();
    }

    //根据当前数据集合查找远程地址
    private String[] getRemoteInfo(String key) {
        // Returns the remote address and a save name for the row whose key matches. The save name
        // is index 1, or the key itself when index 1 is null. If no row matches, both entries stay
        // null.
        String[] res = new String[2];
        for (int i = 0; i < showDatas.size(); i++) {
            if (key.equals(showDatas.get(i)[0])) {
                res[0] = showDatas.get(i)[2];
                res[1] = (showDatas.get(i)[1] == null) ? showDatas.get(i)[0] : showDatas.get(i)[1];
                break;
            }

        }
        return res;
    }

    private void print(Object str) {
        System.out.println(str);
    }

    /**
     * Builds a non-cancelable dialog with a rotating image. It stays open until the handler
     * dismisses it on DATA_REFRESH or NETWORK_ERROR and sets loadingDialog back to null.
     */
    private void showLoading() {
        View dialog_view = View.inflate(this, R.layout.loading, null);
        ImageView img_loading = (ImageView) dialog_view.findViewById(R.id.img_loading);
        TextView tv_loading_show_status = (TextView) dialog_view.findViewById(R.id.tv_loading_show_status);
        tv_loading_show_status.setText("努力加载中....");
        AnimationSet animationSet = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(2000);
        // A repeat count of 5 means six turns of 2000 ms each, so the image spins for about 12
        // seconds and then holds its last frame because of setFillAfter.
        rotateAnimation.setRepeatCount(5);
        rotateAnimation.setFillAfter(true);
        animationSet.addAnimation(rotateAnimation);
        img_loading.setAnimation(animationSet);
        loadingDialog = new AlertDialog.Builder(this).setView(dialog_view).setCancelable(false).create();
        loadingDialog.show();
    }

    private void getLocalData(final int type) {
        new Thread() {
            public void run() {
                // The offset is localPageNumber times pageSize, so page 1 asks the DAO for up to
                // 10 rows starting at "10". Both values are passed as strings.
                String start = "" + localPageNumber * pageSize;
                List<String[]> ten = resultDao.getTen(start, "" + pageSize);
                handler.obtainMessage(type, ten).sendToTarget();
            }
        }.start();
    }

    /**
     * Maps a row key to the string "true" or "false". Every check compares with "true", so a
     * missing key counts as unselected.
     */
    private HashMap<String, String> selectedData = new HashMap<>();
    /**
     * Chooses the source used by refresh, load-more, item clicks, delete, and the upload/download
     * button.
     */
    private boolean isLocalData = true;//当前状态
    /**
     * A single static Toast is reused, so a new message replaces the shown text rather than
     * queuing another toast.
     */
    private static Toast myToast;

    private void makeToast(String tag) {
        if (myToast == null)
            myToast = Toast.makeText(getApplicationContext(), tag, Toast.LENGTH_SHORT);
        else
            myToast.setText(tag);
        myToast.show();
    }

    //AlertDaialog
    private AlertDialog loadingDialog;
    /**
     * The handler switches only on DATA_LOAD, DATA_REFRESH and NETWORK_ERROR. A message with any
     * other code does nothing.
     */
    private static final int DATA_LOAD = 0;
    private static final int DATA_REFRESH = 1;
    private static final int DEL_OK = 2;
    private static final int DATA_REMOTE_REFRESH = 3;
    private static final int DATA_REMOTE_LOAD = 4;
    private static final int NETWORK_ERROR = 6;
    private int remotePageNumber = 0;
    private int localPageNumber = 0;
    private int pageSize = 10;//每次加载或者刷新的数据行数
    /**
     * Replaced as a whole on refresh and error, appended to on load-more. The adapter and all key
     * lookups read it directly.
     */
    private List<String[]> showDatas = new ArrayList<>();

    //数据的显示
    public static final int SHOW_DATA = 14;

    private void iniEvent() {
        // Row clicks open a view/edit menu, but only in local mode.
        lv_show_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isLocalData) {
                    makeToast("请切换回本地数据");
                } else {
                    // Only writes the selected keys to standard output; it does not change what
                    // the click does.
                    for (String key : selectedData.keySet()) {
                        if ("true".equals(selectedData.get(key))) {
                            System.out.println(key + ":" + selectedData.get(key));
                        }
                    }
                    // List position 0 and the position after the last row are skipped, so data row
                    // i sits at position i+1. With 10 rows, positions 1 to 10 map to indexes 0 to
                    // 9, and 11 is ignored.
                    if (position == 0 || position-1==showDatas.size()) {
                        //点的是头尾
                        return;
                    } else {
                        //显示对话框来查看和编辑
                        final String tmp_id=showDatas.get(position-1)[0];
                        // Menu index 0 views the row and index 1 renames it. The switch below
                        // depends on this order.
                        final String[] list_items = {"查看", "编辑"};
                        new AlertDialog.Builder(ShowResult.this).setTitle("菜单").setIcon(R.drawable.menu_list).setItems(list_items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0://查看
                                        // Starts HomeActivity and posts SHOW_DATA, carrying the
                                        // row key, to its static elseHandler. This activity then
                                        // finishes.
                                        Intent intent = new Intent();
                                        intent.setClass(ShowResult.this, HomeActivity.class);
                                        startActivity(intent);
                                        HomeActivity.elseHandler.obtainMessage(SHOW_DATA, tmp_id).sendToTarget();
                                        finish();
                                        break;
                                    case 1://编辑
                                        // Opens the rename dialog for the key captured when the
                                        // row was clicked.
                                        print(tmp_id);
                                        reNameResult(tmp_id);
                                        break;
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                    }
                }
            }
        });
        // A logged-out user is offered the login screen. Otherwise at least one row must be
        // selected, and the button uploads in local mode and downloads in remote mode.
        iv_show_result_down_up.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLogin()) {
                    // This early check only decides whether to show a toast or a dialog. The
                    // dialog callbacks scan the selection again when the user confirms.
                    boolean hasupload = false;
                    for (String key : selectedData.keySet()) {
                        if ("true".equals(selectedData.get(key))) {
                            hasupload = true;
                            break;
                        }
                    }
                    if (!hasupload) {
                        makeToast("没有选中要上传的数据");
                        return;
                    } else {
                        // The same button uploads in local mode and downloads in remote mode;
                        // switchRemoteLocal swaps its icon to match.
                        if (isLocalData) {
                            //1.弹出对话框,询问是否确定上传
                            new AlertDialog.Builder(ShowResult.this).
                                    setIcon(R.drawable.ask).
                                    setTitle("确认上传").
                                    setMessage("你确认要上传所选的这些数据吗？").
                                    setNegativeButton("取消", null).
                                    setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Each selected key starts its own upload thread, with
                                            // the row's name from getinfo as the file description.
                                            boolean hasupload = false;
                                            for (String key : selectedData.keySet()) {
                                                if ("true".equals(selectedData.get(key))) {
                                                    hasupload = true;
                                                    // getinfo returns index 1, which may be null, or the
                                                    // key itself when no row matches. uploadFile omits
                                                    // the fileinfo field when it gets null.
                                                    uploadFile(key, getinfo(key));
                                                }
                                            }
                                            if (!hasupload)
                                                makeToast("没有选中要上传的数据");
                                        }
                                    }).create().show();
                        } else {
                            //询问是否下载
                            new AlertDialog.Builder(ShowResult.this).
                                    setIcon(R.drawable.ask).
                                    setTitle("确认下载").
                                    setMessage("你确认要下载所选的这些数据吗？").
                                    setNegativeButton("取消", null).
                                    setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Each selected row starts its own download, using the
                                            // address and name that getRemoteInfo finds in the
                                            // current page.
                                            boolean hasupload = false;
                                            for (String key : selectedData.keySet()) {
                                                if ("true".equals(selectedData.get(key))) {
                                                    hasupload = true;
                                                    String[] remoteinfo = getRemoteInfo(key);
                                                    downloadKml(remoteinfo);
                                                }

                                            }
                                            if (!hasupload)
                                                makeToast("没有选中要下载的数据");
                                        }
                                    }).create().show();
                        }
                    }
                } else {
                    //没有登陆,询问登陆
                    AlertDialog dialog = new AlertDialog.
                            Builder(ShowResult.this).
                            setIcon(R.drawable.ask).
                            setTitle("询问").
                            setMessage("上传数据需要登陆，现在要登陆吗？").
                            setNegativeButton("取消", null).
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // doLogin opens LoginActivity and finishes this activity.
                                    new Thread() {
                                        public void run() {
                                            doLogin();
                                        }
                                    }.start();
                                }
                            }).
                            create();
                    dialog.show();


                }
            }
        });
    }

    //下载远程文件
    private void downloadKml(String[] data) {
        // data[0] is the server-relative address and data[1] the base file name. The download is
        // skipped when either is an empty string.
        String url = data[0];
        String saveName = data[1];
        if (!"".equals(url) && !"".equals(saveName)) {
            // Drops the first character of the address before joining it to MyContance.DOMAIN. For
            // example, "a/b.kml" becomes DOMAIN + "/b.kml".
            url = MyContance.DOMAIN + url.substring(1, url.length());
            String saveFolder = MyContance.ROOT_PATH + MyContance.IMPORT_PATH;
            // The save name becomes a .kml path inside the import folder. For example, name "park"
            // gives saveFolder + "/park.kml".
            saveName = saveFolder + "/" + saveName + ".kml";
            // A name whose path resolves outside the import folder, for example one containing
            // "../", is refused with the failure toast.
            if (!isInsideFolder(new File(saveFolder), new File(saveName))) {
                makeToast("下载失败!");
                return;
            }
            print(url + "," + saveName);
            // The HTTP download runs asynchronously, and the result is reported by a toast from
            // its callbacks.
            HttpUtils http = new HttpUtils();
            http.download(url, saveName
                    , new RequestCallBack<File>() {
                        @Override
                        public void onSuccess(ResponseInfo<File> responseInfo) {
                            // The toast shows MyContance.APP_BASE_PATH joined to the import path,
                            // not the ROOT_PATH that is used when saving.
                            makeToast("已保存到:" + MyContance.APP_BASE_PATH + MyContance.IMPORT_PATH);
                        }


                        @Override
                        public void onFailure(HttpException e, String s) {
                            makeToast("下载失败!");
                        }
                    }
            );
        }

    }


    private boolean isInsideFolder(File folder, File target) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so the comparison is made
            // on the real locations.
            String base = folder.getCanonicalPath();
            String path = target.getCanonicalPath();
            // A separator is appended to the base so that a sibling such as "/data/import2/x" does
            // not pass for base "/data/import".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the target is treated as outside the folder.
            return false;
        }
    }

    //获取文件相关信息
    private String getinfo(String key) {
        // Looks up the row with this key in showDatas and returns its index 1 (its name, possibly
        // null). If no row matches, the key comes back unchanged.
        for (int i = 0; i < showDatas.size(); i++) {
            if (key.equals(showDatas.get(i)[0])) {
                key = showDatas.get(i)[1];
                break;
            }

        }
        return key;
    }

    //重命名
    private void reNameResult(final String tmp_id) {
        // An empty or whitespace-only entry is ignored. Any other name is written through the DAO
        // on a worker thread.
        View dialog_view = View.inflate(ShowResult.this, R.layout.show_result_re_name_tag, null);
        final EditText et_re_name = (EditText) dialog_view.findViewById(R.id.et_show_result_re_name);
        new AlertDialog.Builder(ShowResult.this).
                setTitle("更改名称").
                setIcon(R.drawable.ask).
                setView(dialog_view).
                setNegativeButton("取消", null).
                setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            public void run() {
                                // The text is read on the worker thread after the dialog closes.
                                // It has already been trimmed, so "  x " is stored as "x".
                                String new_name = et_re_name.getText().toString().trim();
                                if (!"".equals(new_name)) {
                                    resultDao.updateinfo(tmp_id, new_name);
                                    // the selection and the page count belong to the main thread
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            clearData();
                                            getLocalData(DATA_REFRESH);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }).create().show();
    }


    private Handler handler = new Handler() {
        // Runs on the main thread. msg.obj is always a List of String arrays, as posted by
        // getLocalData and getRemoteData and by the network-error paths in both remote methods.
        public void handleMessage(android.os.Message msg) {
            List<String[]> newData = (List<String[]>) msg.obj;
            switch (msg.what) {
                case DATA_LOAD://上拉加载
                    // Every newly loaded key is marked unselected. A key already in the map is
                    // reset to "false" by this put.
                    for (int i = 0; i < newData.size(); i++) {
                        selectedData.put(newData.get(i)[0], "false");
                    }
                    lv_show_result.onLoadComplete();
                    showDatas.addAll(newData);
                    lv_show_result.setResultSize(newData.size());
                    notifyDataChange();
                    break;
                case DATA_REFRESH://刷新
                    // A refresh may follow switchRemoteLocal, so a pending loading dialog is
                    // closed here.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    for (int i = 0; i < newData.size(); i++) {
                        selectedData.put(newData.get(i)[0], "false");
                    }
                    lv_show_result.onRefreshComplete();
                    // The list is replaced, not merged, so rows from earlier pages drop out of
                    // view.
                    showDatas = newData;
                    lv_show_result.setResultSize(newData.size());
                    notifyDataChange();
                    break;
                case NETWORK_ERROR:
                    // The toast asks the user to retry after a network timeout.
                    makeToast("网络超时!,请重试!");
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    lv_show_result.onLoadComplete();
                    lv_show_result.onRefreshComplete();
                    // The list is told the page size here, not 0, even though the error list is
                    // empty.
                    lv_show_result.setResultSize(pageSize);
                    // The posted error list is always empty, so the list view shows no rows after
                    // an error.
                    showDatas = newData;
                    notifyDataChange();
                    break;
            }
        }
    };

    private ImageView iv_show_result_down_up;

    private void iniNotify() {
        // Reuses the NotificationManager from HomeActivity's static field and posts the built
        // notification under id 0.
        nm = HomeActivity.nm;
        builder = new Notification.Builder(this);
        builder.setTicker("正在上传").//显示在状态栏的文字
                setSmallIcon(R.drawable.logo).
                setContentTitle("努力导入中...").
                setContentText("正在导入").
                setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.big_logo));
        build = builder.build();
        nm.notify(0, build);
    }


    private void iniView() {
        // Must run before any other setup, because every view field is looked up here after the
        // layout is set.
        setContentView(R.layout.activity_show_result);
        lv_show_result = (AutoListView) findViewById(R.id.lv_show_result_display);
        iv_show_result_down_up = (ImageView) findViewById(R.id.iv_show_result_down_up);
        toolbar = (Toolbar) findViewById(R.id.toolbar_show_result);
    }

    @Override
    public void onLoad() {
        // The page counter is incremented before the fetch. For example, after the first page (0)
        // it becomes 1 and the next request starts at offset 10.
        if (isLocalData) {
            localPageNumber++;
            getLocalData(DATA_LOAD);
        } else {
            remotePageNumber++;
            getRemoteData(DATA_LOAD);
        }
    }

    @Override
    public void onRefresh() {
        // Clears the page counters and selection first, so the refresh fetches page 0 and builds
        // the selection again from its rows.
        clearData();
        if (isLocalData) {
            getLocalData(DATA_REFRESH);
        } else {
            getRemoteData(DATA_REFRESH);
        }
    }

    public void deleteSelecedOne(View view) {
        // Called with the clicked View, like the other public View-argument methods here.
        boolean hasdata = false;
        //至少选中一条才可删除
        for (String key : selectedData.keySet()) {
            if ("true".equals(selectedData.get(key))) {
                hasdata = true;
                break;
            }
        }
        if (!hasdata) {
            makeToast("请至少选择一条数据");
        } else {
            AlertDialog dialog = new AlertDialog.
                    Builder(ShowResult.this).
                    setIcon(R.drawable.ask).
                    setTitle("提示").
                    setMessage("你真的删除选中的数据吗？").
                    setNegativeButton("取消", null).
                    setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The selected keys are collected into a comma-separated list, such as
                            // "a,b,", for the remote delete.
                            String ids = "";
                            for (String key : selectedData.keySet()) {
                                if ("true".equals(selectedData.get(key))) {
                                    // Local rows are deleted one by one through the DAO on the
                                    // main thread, before the refresh below reads the table.
                                    if (isLocalData)
                                        delData(key);
                                    ids += key + ",";
                                }
                            }
                            // After local deletes the list reloads at once. Remote deletes reload
                            // only once the server confirms.
                            if (isLocalData) {
                                onRefresh();
                            } else {
                                //删除远程
                                if (!"".equals(ids)) {
                                    // The trailing comma is cut off, so "a,b," becomes "a,b".
                                    ids = ids.substring(0, ids.length() - 1);
                                    delRemoteData(ids);
                                }
                            }
                        }
                    }).
                    create();
            dialog.show();
        }
    }

    private void delRemoteData(final String ids) {
        new Thread() {
            public void run() {
                try {

                    // The request is built like the one in getRemoteData, but it sends the keys to
                    // delete instead of a page offset.
                    URL url = new URL(MyContance.DOMAIN + "/app_deldata.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    String username = Tool.getString(getApplicationContext(), MyContance.USER_NAME, "no");
                    String password = Tool.getString(getApplicationContext(), MyContance.PASSWORD, "no");
                    String data = "username=" + URLEncoder.encode(username, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8") +
                            "&deldata=" + URLEncoder.encode(ids, "utf-8");
                    conn.setRequestProperty("Content-Length", data.length() + "");
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data.getBytes());
                    if (conn.getResponseCode() == 200) {
                        InputStream in = conn.getInputStream();
                        String result = Tool.decodeStream(in);
                        print(result);
                        // Any reply containing "ok" counts as success and triggers onRefresh on
                        // the main thread. A non-200 reply or any other body changes nothing on
                        // screen.
                        if (result.indexOf("ok") != -1)
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onRefresh();
                                }
                            });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an exception the handler is sent an empty list, which clears the list
                    // view and shows the timeout toast.
                    List<String[]> msg_obj = new ArrayList<>();
                    handler.obtainMessage(NETWORK_ERROR, msg_obj).sendToTarget();
                }
            }

        }.start();
    }

    public void selectedAllNone(View view) {
        //如果已经选择过则取消
        boolean isselect = false;
        // Works as one toggle: if anything is selected, everything is cleared, otherwise
        // everything is selected. With three rows and one checked, all three become unchecked.
        for (String key : selectedData.keySet()) {
            if ("true".equals(selectedData.get(key))) {
                isselect = true;
                break;
            }
        }
        // Only values of existing keys are replaced while iterating. The map's structure is
        // unchanged, so the keySet loop does not fail.
        if (isselect) {
            for (String key : selectedData.keySet()) {
                selectedData.put(key, "false");
            }
        } else {
            for (String key : selectedData.keySet()) {
                selectedData.put(key, "true");
            }
        }
        notifyDataChange();
    }

    public void switchRemoteLocal(View view) {
        // Remote data needs stored login details. Without them, the user is offered the login
        // screen instead.
        if (!isLogin()) {
            AlertDialog dialog = new AlertDialog.
                    Builder(ShowResult.this).
                    setIcon(R.drawable.ask).
                    setTitle("询问").
                    setMessage("加载远程数据需要登陆，现在要登陆吗？").
                    setNegativeButton("取消", null).
                    setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread() {
                                public void run() {
                                    doLogin();
                                }
                            }.start();
                        }
                    }).
                    create();
            dialog.show();
        } else {
            //已登陆,在本地与远程之间切换
            clearData();
            // The dialog covers the switch and closes when the handler receives the first page or
            // an error.
            showLoading();
            // Flips the source, updates the title, and swaps the button icon (download in remote
            // mode, upload in local mode). Then it loads page 0 from the new source.
            if (isLocalData) {
                setTitle("我的定位结果：远程数据");
                isLocalData = false;
                iv_show_result_down_up.setImageResource(R.drawable.download_selected);
                getRemoteData(DATA_REFRESH);
            } else {
                setTitle("我的定位结果：本地数据");
                isLocalData = true;
                iv_show_result_down_up.setImageResource(R.drawable.upload_selected);
                getLocalData(DATA_REFRESH);
            }

        }
    }

    private void uploadFile(final String tmp_id, final String file_info) {
        new Thread() {
            public void run() {
                // The KML is cached in the app's private files directory as "<key>.txt". If that
                // file already exists, it is sent as it is without rebuilding it from the DAO.
                String path = getApplicationContext().getFilesDir() + "/" + tmp_id + ".txt";
                File existingFile = new File(path);
                // Points are read from the DAO only when the file has to be built.
                if (!existingFile.exists()) {
                    List<LatLng> select = resultDao.select(tmp_id);
                    File file = new File(path);
                    try {
                        // The XML header and opening tags are written first with a fresh stream.
                        // The FileWriter below then appends to the same file.
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        String header = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document id=\"root_doc\">\n<Folder><name>download_area</name>\n" +
                                "\t<Placemark>\n\t<name>Rectangle #1</name>\n\t<Style><LineStyle><color>ff0000ff</color></LineStyle><PolyStyle><fill>0</fill></PolyStyle></Style>\n\t<Polygon><outerBoundaryIs><LinearRing><coordinates>\n\t";
                        fileOutputStream.write(header.getBytes());
                        fileOutputStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    String lineData = "";
                    FileWriter writer = null;
                    try {
                        // Append mode keeps the header just written. Without it, the coordinates
                        // would overwrite the header.
                        writer = new FileWriter(path, true);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    if (writer == null) {
                        return;
                    }
                    for (int i = 0; i < select.size(); i++) {
                        // Coordinates are written in blocks of 20. For 45 points, writes happen at
                        // i=20 (points 0–19) and i=40 (points 20–39), and the last write below
                        // sends points 40–44.
                        if (i % 20 == 0 && i != 0) {
                            try {
                                writer.write(lineData);
                                lineData = "";
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // KML expects longitude before latitude, so each point is written as
                        // "lng,lat" followed by a space.
                        lineData += (select.get(i).getLng() + "," + select.get(i).getLat() + " ");
                    }
                    try {
                        writer.write(lineData);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // Closes the coordinates, ring, polygon, placemark, folder, document and kml
                    // elements opened by the header.
                    String footer = "\n\t</coordinates></LinearRing></outerBoundaryIs></Polygon>\n</Placemark>\n</Folder>\n</Document></kml>";
                    try {
                        writer.write(footer);
                        writer.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                final File uploadFile = new File(path);
                RequestParams requestParams = new RequestParams();
                // The row key goes as "filetime", along with the stored user name, and as the file
                // name "<key>.txt".
                requestParams.addBodyParameter("filetime", tmp_id);
                String userName = Tool.getString(getApplicationContext(), MyContance.USER_NAME, "");
                requestParams.addBodyParameter("username", userName);
                // The description is sent only when getinfo found a name.
                if (file_info != null)
                    requestParams.addBodyParameter("fileinfo", file_info);
                requestParams.addBodyParameter("file", uploadFile);
                HttpUtils http = new HttpUtils();
                http.send(HttpRequest.HttpMethod.POST, MyContance.DOMAIN + "/upload.php", requestParams,
                        new RequestCallBack<Object>() {
                            @Override
                            public void onSuccess(ResponseInfo<Object> responseInfo) {
                                try {
                                    // A successful reply must be JSON with a "msg" field, which is
                                    // shown as a toast. If it cannot be parsed, only the stack
                                    // trace is printed.
                                    JSONObject jsonObject = new JSONObject(responseInfo.result.toString());
                                    String msg = jsonObject.getString("msg");
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onFailure(HttpException e, String s) {
                                // Any HTTP failure shows the same generic upload-error toast,
                                // whatever the cause.
                                Toast.makeText(getApplicationContext(), "上传出错", Toast.LENGTH_SHORT).show();
                            }
                        });

            }

        }.start();
    }

    //是否登陆
    private boolean isLogin() {
        // Login counts only when the stored flag is true and both the user name and password are
        // non-empty.
        boolean b = Tool.getBoolean(getApplicationContext(), MyContance.IS_LOGIN, false);
        if (b) {
            String user_name = Tool.getString(getApplicationContext(), MyContance.USER_NAME, "");
            if (!"".equals(user_name)) {
                String password = Tool.getString(getApplicationContext(), MyContance.PASSWORD, "");
                if (!"".equals(password)) {
                    return true;
                }

            }
        }

        return false;
    }

    private void doLogin() {
        // Opens LoginActivity and finishes this one, so this list is built anew when the user
        // comes back.
        Intent intent = new Intent();
        intent.setClass(ShowResult.this, LoginActivity.class);
        startActivity(intent);
        ShowResult.this.finish();
    }

    private String showTrueTime(String time) {
        // The key is read as epoch milliseconds and formatted as yyyy-MM-dd HH:mm:ss in the
        // device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A key that is not a number throws NumberFormatException here.
        long lt = new Long(time);
        Date date = new Date(lt);
        String res = simpleDateFormat.format(date);
        return res;
    }

    // Deletes at once, so that the refresh after it reads the rows that are left.
    private void delData(String id) {
        resultDao.del(id);
    }

    //适配器
    private class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count comes straight from showDatas. getItem and getItemId return placeholders,
            // so the click handler reads showDatas by position instead.
            return showDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The key is captured per bind, so a recycled view's checkbox always toggles the row
            // it currently shows.
            final String tmp_id = showDatas.get(position)[0];
            View view;
            // Recycled views are reused, and every field is set again below so no state carries
            // over from an earlier row.
            if (convertView == null) {
                view = View.inflate(getApplicationContext(), R.layout.show_result_tag, null);
            } else {
                view = convertView;
            }
            TextView tvcontainer = (TextView) view.findViewById(R.id.tv_show_result_tag);
            TextView tv_show_time = (TextView) view.findViewById(R.id.tv_show_result_time);
            final CheckBox cb = (CheckBox) view.findViewById(R.id.cb_show_result_tag_select);
            // The title falls back to the formatted time when the row has no name, so a nameless
            // row shows the time twice.
            tvcontainer.setText((showDatas.get(position)[1] == null) ? showTrueTime(tmp_id) : showDatas.get(position)[1]);
            tv_show_time.setText(showTrueTime(tmp_id));
            // The checkbox is set from selectedData each time, because a recycled view may still
            // show another row's state.
            if ("true".equals(selectedData.get(tmp_id))) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            //设置点击
            cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the map is toggled. The checkbox has already changed itself, so the
                    // adapter is not notified.
                    if ("true".equals(selectedData.get(tmp_id)))
                        selectedData.put(tmp_id, "false");
                    else
                        selectedData.put(tmp_id, "true");

                }
            });
            return view;
        }
    }
}
