/*
 * Browses folders from the import folder and lets the user pick a KML file to hand to
 * HomeActivity. getFileDir lists one directory into three parallel lists of names, paths and
 * sizes, folders first, and writes the path into path_edit, which also holds the current location.
 * The adapter reads those lists, so each later getFileDir call is followed by notifyDataChange.
 * The back key and the toolbar arrow climb to the parent folder until path_edit equals rootPath.
 * Picking a file starts HomeActivity and sends its path as a KML_DATA message.
 */
package com.brilenor.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilenor.R;
import com.brilenor.tools.MyContance;
import com.brilenor.tools.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileManagerActivity extends AppCompatActivity {

    private ListView lv_show_file;
    private TextView path_edit;
    private FileListAdapter adapter;
    private Toolbar myToolbar;
    /**
     * Compared as text with path_edit, so only the exact string / counts as the top, where back
     * navigation stops.
     */
    private String rootPath = "/";
    private List<String> items = null;
    private List<String> paths = null;
    private List<String> sizes = null;

    private Bitmap mIcon_folder;
    private Bitmap mIcon_video;

    /**
     * Message code under which the chosen file path goes to HomeActivity.elseHandler.
     */
    public static final int KML_DATA = 0x10;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            File f = new File(path_edit.getText().toString());
            // At the top the key gets the default handling; elsewhere the parent folder is listed
            // and true marks the key as consumed.
            if (rootPath.equals(path_edit.getText().toString())) {
                return super.onKeyDown(keyCode, event);
            } else {
                getFileDir(f.getParent());
                notifyDataChange();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iniView();
        iniData();
        iniActionbar();
        iniEvent();
    }


    private void iniData() {
        adapter = new FileListAdapter();
        // 文件夹的icon
        mIcon_folder = BitmapFactory.decodeResource(
                getResources(), R.drawable.folder);
        mIcon_video = BitmapFactory.decodeResource(
                getResources(), R.drawable.video);

    }

    private void iniView() {
        setContentView(R.layout.activity_file_manager);
        path_edit = (TextView) findViewById(R.id.tv_file_manager_find_file);
        lv_show_file = (ListView) findViewById(R.id.lv_file_manager_show_file);
        myToolbar = (Toolbar) findViewById(R.id.tb_file_manager);

        String ini_path = MyContance.ROOT_PATH + MyContance.IMPORT_PATH + "/";
        // Runs before iniData builds the adapter, so this first listing needs no notifyDataChange.
        getFileDir(ini_path);
    }

    private void iniActionbar() {
        setTitle("导入KML文件");
        myToolbar.setTitleTextColor(Color.WHITE);
        myToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        myToolbar.setNavigationIcon(R.drawable.back);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File f = new File(path_edit.getText().toString());
                // Unlike the back key, the arrow at the top opens HomeActivity explicitly and
                // closes this screen.
                if (rootPath.equals(path_edit.getText().toString())) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), HomeActivity.class);
                    startActivity(intent);
                    finish();
                } else {

                    getFileDir(f.getParent());
                    notifyDataChange();
                }
            }
        });
    }

    private void iniEvent() {
        lv_show_file.setAdapter(adapter);
        // 添加点击
        lv_show_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A row position indexes paths directly because getFileDir appends to items, paths
                // and sizes together.
                File f = new File(paths.get(position));
                if (f.isDirectory()) {
                    getFileDir(f.getPath());
                    notifyDataChange();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(FileManagerActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // The path is queued on HomeActivity's static handler right after
                    // startActivity, and this screen finishes so back does not return to it.
                    HomeActivity.elseHandler.obtainMessage(KML_DATA, paths.get(position)).sendToTarget();
                    FileManagerActivity.this.finish();
                }
            }

        });
    }

    private void notifyDataChange() {
        adapter.notifyDataSetChanged();
    }

    private void getFileDir(String filePath) {
        //设置当前路径
        path_edit.setText(filePath);

        //定义集合存放数据
        items = new ArrayList<String>();
        paths = new ArrayList<String>();
        sizes = new ArrayList<String>();
        //创建对象
        File f = new File(filePath);
        //遍历文件夹下所有文件对象
        File[] files = f.listFiles();
        // listFiles yields null for a path that is not a readable directory; the lists then stay
        // empty and the screen shows no rows.
        if (files != null) {
            // Two passes put all folders before the files; inside each pass the order is whatever
            // listFiles returns.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    items.add(files[i].getName());
                    paths.add(files[i].getPath());
                    // Folders get an empty size so the three lists keep equal lengths.
                    sizes.add("");
                }
            }

            for (int i = 0; i < files.length; i++) {
                // Only regular files for which Tool.getMIMEType returns kml are listed; other
                // files stay hidden.
                if (files[i].isFile() && "kml".equals(Tool.getMIMEType(files[i]))) {
                    items.add(files[i].getName());
                    paths.add(files[i].getPath());
                    sizes.add(Tool.fileSizeMsg(files[i]));
                }
            }
        }
    }


    /**
     * Its count comes from items while rows are drawn from paths and sizes, so all three must stay
     * in step.
     */
    private class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            // Rows are recycled: a fresh row stores its three views in a ViewHolder tag, and a
            // reused row reads them back instead of calling findViewById again.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.file_list_items, null);
                mHolder = new ViewHolder();
                mHolder.f_title = (TextView) convertView
                        .findViewById(R.id.tv_file_manager_file_title);
                mHolder.f_text = (TextView) convertView
                        .findViewById(R.id.tv_file_manager_file_size);
                mHolder.f_icon = (ImageView) convertView
                        .findViewById(R.id.iv_file_manager_file_icon);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // 设置文件名
            File f = new File(paths.get(position));
            // The title comes from the path; the folder test below asks the file system again at
            // draw time rather than relying on the empty size entry.
            mHolder.f_title.setText(f.getName());
            // 先判断是否是文件夹类型
            if (f.isDirectory()) {
                mHolder.f_icon.setImageBitmap(mIcon_folder);
                mHolder.f_text.setText("");
            } else {
                mHolder.f_text.setText(sizes.get(position));
                mHolder.f_icon.setImageBitmap(mIcon_video);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView f_title;
            TextView f_text;
            ImageView f_icon;
        }
    }

}
